/* Stand-in for Xuggler's IStreamCoder (not served here): an FFmpeg encoder of one output stream.
 * Input timestamps are microseconds; samples are interleaved S16, buffered to the frame size. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVOption;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.ShortPointer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class IStreamCoder
{
    public enum Flags
    {
        /**
         * Xuggler's enum holds many flags, but only QSCALE exists in this stub.
         */
        FLAG_QSCALE(avcodec.AV_CODEC_FLAG_QSCALE);

        public final int av;

        Flags(final int av) {this.av = av;}
    }

    static final AVRational MICROS = avutil.av_make_q(1, 1_000_000);

    private final IContainer     _container;
    private final IStream        _stream;
    private final AVCodec        _codec;
    private final AVCodecContext _ctx;
    private AVFrame _audioFrame;
    private int     _audioFill;
    private long    _nextAudioPts = Long.MIN_VALUE;
    private boolean _isOpen;

    IStreamCoder(final IContainer container, final IStream stream, final AVCodec codec)
    {
        _container = container;
        _stream = stream;
        _codec = codec;
        _ctx = avcodec.avcodec_alloc_context3(codec);
    }

    void setupVideo(final int width, final int height)
    {
        _ctx.width(width).height(height).pix_fmt(avutil.AV_PIX_FMT_YUV420P);
        _ctx.time_base(avutil.av_make_q(1, 1000)).framerate(avutil.av_make_q(30, 1));
    }

    void setupAudio(final int channels, final int sampleRate)
    {
        avutil.av_channel_layout_default(_ctx.ch_layout(), channels);
        _ctx.sample_rate(sampleRate).sample_fmt(_codec.sample_fmts().get(0));
        _ctx.time_base(avutil.av_make_q(1, sampleRate)).bit_rate(128_000);
    }

    /** Opens the encoder once; the container calls it before it writes the header. */
    synchronized int open()
    {
        if (_isOpen) return 0;
        if ((_container.getFormatFlags() & avformat.AVFMT_GLOBALHEADER) != 0) {
            _ctx.flags(_ctx.flags() | avcodec.AV_CODEC_FLAG_GLOBAL_HEADER);
        }
        int ret = avcodec.avcodec_open2(_ctx, _codec, (AVDictionary) null);
        if (ret < 0) return ret;
        avcodec.avcodec_parameters_from_context(_stream.av().codecpar(), _ctx);
        _stream.av().time_base(_ctx.time_base());
        if (_ctx.codec_type() == avutil.AVMEDIA_TYPE_AUDIO) {
            _audioFrame = avutil.av_frame_alloc();
            _audioFrame.nb_samples(_ctx.frame_size() > 0 ? _ctx.frame_size() : 1024).format(_ctx.sample_fmt())
                    .sample_rate(_ctx.sample_rate());
            avutil.av_channel_layout_copy(_audioFrame.ch_layout(), _ctx.ch_layout());
            ret = avutil.av_frame_get_buffer(_audioFrame, 0);
            if (ret < 0) return ret;
        }
        _isOpen = true;
        return 0;
    }

    private int receive(final IPacket packet)
    {
        final int ret = avcodec.avcodec_receive_packet(_ctx, packet.getAVPacket());
        packet.setComplete(ret == 0);
        if (ret == 0) {
            packet.setStreamIndex(_stream.getIndex());
            packet.setTimeBase(IRational.of(_ctx.time_base()));
        }
        return ret;
    }

    /** Encodes one picture (null drains); the packet is complete when the encoder emitted one. */
    public synchronized int encodeVideo(final IPacket packet, final IVideoPicture picture, final int suggestedBufferSize)
    {
        int ret = open();
        if (ret < 0) return ret;
        if (picture == null) {
            ret = avcodec.avcodec_send_frame(_ctx, null);
        } else {
            final AVFrame frame = picture.getAVFrame();
            final long pts = frame.pts();
            frame.pts(avutil.av_rescale_q(pts, MICROS, _ctx.time_base()));
            ret = avcodec.avcodec_send_frame(_ctx, frame);
            frame.pts(pts);
        }
        if (ret < 0 && ret != avutil.AVERROR_EOF()) return ret;
        receive(packet);
        return picture == null ? 0 : _ctx.width() * _ctx.height() * 3 / 2;
    }

    /** Takes samples from offset on, at most up to the end of the encoder's frame, and returns how
     * many it took; a full frame is encoded and the packet is complete when the encoder emitted one. */
    public synchronized int encodeAudio(final IPacket packet, final IAudioSamples samples, final long offset)
    {
        // As with video, the coder is opened here on first use instead of failing when it is not
        // open.
        int ret = open();
        if (ret < 0) return ret;
        packet.setComplete(false);
        final int frameSize = _audioFrame.nb_samples();
        if (_audioFill == 0) {
            avutil.av_frame_make_writable(_audioFrame);
            // A frame is stamped after the samples already taken, or later when the samples say so
            _audioFrame.pts(Math.max(_nextAudioPts, avutil.av_rescale_q(samples.getPts(), MICROS, _ctx.time_base()) + offset));
        }
        final int take = (int) Math.min(frameSize - _audioFill, samples.getNumSamples() - offset);
        final int channels = getChannels();
        final int inChannels = samples.getChannels();
        for (int c = 0; c < channels; c++) {
            final int inC = Math.min(c, inChannels - 1);
            if (_ctx.sample_fmt() == avutil.AV_SAMPLE_FMT_FLTP) {
                final float[] plane = new float[take];
                for (int i = 0; i < take; i++) plane[i] = samples._data[(int) (offset + i) * inChannels + inC] / 32768f;
                new FloatPointer(_audioFrame.data(c)).position(_audioFill).put(plane);
            } else {
                final ShortPointer data = new ShortPointer(_audioFrame.data(0));
                for (int i = 0; i < take; i++) {
                    data.put((long) (_audioFill + i) * channels + c, samples._data[(int) (offset + i) * inChannels + inC]);
                }
            }
        }
        _audioFill += take;
        if (_audioFill == frameSize) {
            _audioFill = 0;
            _nextAudioPts = _audioFrame.pts() + frameSize;
            ret = avcodec.avcodec_send_frame(_ctx, _audioFrame);
            if (ret < 0) return ret;
            receive(packet);
        }
        return take;
    }

    /** Sends what is buffered and the end of stream, and returns every packet still inside. */
    synchronized List<IPacket> drain()
    {
        final List<IPacket> packets = new ArrayList<>();
        if (!_isOpen) return packets;
        if (_audioFill > 0) {
            _audioFrame.nb_samples(_audioFill);
            _audioFill = 0;
            avcodec.avcodec_send_frame(_ctx, _audioFrame);
        }
        avcodec.avcodec_send_frame(_ctx, null);
        while (true) {
            final IPacket packet = IPacket.make();
            if (receive(packet) < 0) {
                packet.delete();
                return packets;
            }
            packets.add(packet);
        }
    }

    synchronized void free()
    {
        if (_audioFrame != null) avutil.av_frame_free(_audioFrame);
        _audioFrame = null;
        avcodec.avcodec_free_context(_ctx);
    }

    public IStream getStream() {return _stream;}

    public ICodec getCodec() {return new ICodec(_codec);}

    public ICodec.ID getCodecID()
    {
        for (final ICodec.ID id : ICodec.ID.values()) if (id.av == _ctx.codec_id()) return id;
        return null;
    }

    public ICodec.Type getCodecType()
    {
        return _ctx.codec_type() == avutil.AVMEDIA_TYPE_AUDIO ? ICodec.Type.CODEC_TYPE_AUDIO : ICodec.Type.CODEC_TYPE_VIDEO;
    }

    public int getChannels() {return _ctx.ch_layout().nb_channels();}

    public int getSampleRate() {return _ctx.sample_rate();}

    /**
     * Always S16 here, even when the encoder works in another format such as planar float; Xuggler
     * reports the coder's own sample format.
     */
    public IAudioSamples.Format getSampleFormat() {return IAudioSamples.Format.FMT_S16;}

    public int getAudioFrameSize() {return _ctx.frame_size();}

    public int getDefaultAudioFrameSize() {return 1024;}

    public int getWidth() {return _ctx.width();}

    public int getHeight() {return _ctx.height();}

    public IPixelFormat.Type getPixelType() {return IPixelFormat.Type.of(_ctx.pix_fmt());}

    public int getBitRate() {return (int) _ctx.bit_rate();}

    public int getBitRateTolerance() {return _ctx.bit_rate_tolerance();}

    public int getCodecTag() {return _ctx.codec_tag();}

    public char[] getCodecTagArray()
    {
        final int tag = getCodecTag();
        return new char[]{(char) (tag & 0xFF), (char) ((tag >> 8) & 0xFF), (char) ((tag >> 16) & 0xFF), (char) (tag >>> 24)};
    }

    public int getFlags() {return _ctx.flags();}

    /**
     * A string here, whereas Xuggler returns an IStreamCoder.Direction enum value.
     */
    public String getDirection() {return "ENCODING";}

    public IRational getFrameRate() {return IRational.of(_ctx.framerate());}

    public int getGlobalQuality() {return _ctx.global_quality();}

    /**
     * Always the no-timestamp value here, whereas Xuggler predicts the next timestamp from what
     * the coder has handled.
     */
    public long getNextPredictedPts() {return avutil.AV_NOPTS_VALUE;}

    /**
     * Always zero here, whereas Xuggler counts the frames the coder dropped.
     */
    public int getNumDroppedFrames() {return 0;}

    public int getNumPicturesInGroupOfPictures() {return _ctx.gop_size();}

    public boolean getAutomaticallyStampPacketsForStream() {return true;}

    public void setWidth(final int width) {_ctx.width(width);}

    public void setHeight(final int height) {_ctx.height(height);}

    public void setBitRate(final int bitRate) {_ctx.bit_rate(bitRate);}

    public void setFlag(final Flags flag, final boolean value)
    {
        _ctx.flags(value ? _ctx.flags() | flag.av : _ctx.flags() & ~flag.av);
    }

    /** Sets an option of the codec or of its private options; negative when unknown or rejected. */
    public int setProperty(final String name, final String value)
    {
        return avutil.av_opt_set(_ctx, name, value, avutil.AV_OPT_SEARCH_CHILDREN);
    }

    public int setProperty(final String name, final int value) {return setProperty(name, String.valueOf(value));}

    public Collection<String> getPropertyNames() {return propertyNames(_ctx);}

    public String getPropertyAsString(final String name) {return propertyAsString(_ctx, name);}

    static Collection<String> propertyNames(final Pointer obj)
    {
        final Collection<String> names = new LinkedHashSet<>();
        for (AVOption o = avutil.av_opt_next(obj, null); o != null && !o.isNull(); o = avutil.av_opt_next(obj, o)) {
            if (o.type() != avutil.AV_OPT_TYPE_CONST) names.add(o.name().getString());
        }
        return names;
    }

    static String propertyAsString(final Pointer obj, final String name)
    {
        final BytePointer value = new BytePointer((Pointer) null);
        if (avutil.av_opt_get(obj, name, avutil.AV_OPT_SEARCH_CHILDREN, value) < 0 || value.isNull()) return null;
        final String text = value.getString();
        avutil.av_free(value);
        return text;
    }
}
