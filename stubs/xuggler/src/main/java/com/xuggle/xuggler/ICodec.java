/* Stand-in for Xuggler's ICodec (not served here), over FFmpeg's AVCodec. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.IntPointer;

import java.util.ArrayList;
import java.util.List;

public final class ICodec
{
    /**
     * Xuggler's enum lists many codecs, but only H.264 and AAC exist in this stub.
     */
    public enum ID
    {
        CODEC_ID_H264(avcodec.AV_CODEC_ID_H264),
        CODEC_ID_AAC(avcodec.AV_CODEC_ID_AAC);

        public final int av;

        ID(final int av) {this.av = av;}
    }

    public enum Type
    {
        CODEC_TYPE_VIDEO(avutil.AVMEDIA_TYPE_VIDEO),
        CODEC_TYPE_AUDIO(avutil.AVMEDIA_TYPE_AUDIO);

        public final int av;

        Type(final int av) {this.av = av;}
    }

    private final AVCodec _codec;

    ICodec(final AVCodec codec) {_codec = codec;}

    public String getName() {return _codec.name().getString();}

    private static List<Integer> list(final IntPointer values, final int end)
    {
        final List<Integer> out = new ArrayList<>();
        for (int i = 0; values != null && !values.isNull() && values.get(i) != end; i++) out.add(values.get(i));
        return out;
    }

    public Iterable<Long> getSupportedAudioChannelLayouts()
    {
        final List<Long> out = new ArrayList<>();
        for (int i = 0; _codec.channel_layouts() != null && _codec.channel_layouts().get(i) != 0; i++) {
            out.add(_codec.channel_layouts().get(i));
        }
        return out;
    }

    public Iterable<IAudioSamples.Format> getSupportedAudioSampleFormats()
    {
        final List<IAudioSamples.Format> out = new ArrayList<>();
        // Only S16 is reported here, even when the codec lists other sample formats; Xuggler
        // returns every format the codec supports.
        if (list(_codec.sample_fmts(), -1).contains(avutil.AV_SAMPLE_FMT_S16)) out.add(IAudioSamples.Format.FMT_S16);
        return out;
    }

    public Iterable<Integer> getSupportedAudioSampleRates() {return list(_codec.supported_samplerates(), 0);}

    public Iterable<IRational> getSupportedVideoFrameRates()
    {
        final List<IRational> out = new ArrayList<>();
        final AVRational rates = _codec.supported_framerates();
        for (int i = 0; rates != null && rates.getPointer(i).den() != 0; i++) out.add(IRational.of(rates.getPointer(i)));
        return out;
    }

    public Iterable<IPixelFormat.Type> getSupportedVideoPixelFormats()
    {
        final List<IPixelFormat.Type> out = new ArrayList<>();
        for (final int format : list(_codec.pix_fmts(), -1)) {
            if (IPixelFormat.Type.of(format) != null) out.add(IPixelFormat.Type.of(format));
        }
        return out;
    }

    @Override
    public String toString() {return getName();}
}
