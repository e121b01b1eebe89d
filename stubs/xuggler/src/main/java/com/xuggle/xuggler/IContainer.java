/* Stand-in for Xuggler's IContainer (not served here): an FFmpeg muxer (format from the file's
 * extension) or demuxer. Packets are rescaled from their time base to their stream's. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.PointerPointer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IContainer
{
    private final AVFormatContext     _ctx;
    private final String              _url;
    private final boolean             _isOutput;
    private final List<IStreamCoder>  _coders = new ArrayList<>();
    private boolean _isHeaderWritten;
    private boolean _isOpened;
    private long    _durationUs;

    private IContainer(final AVFormatContext ctx, final String url, final boolean isOutput)
    {
        _ctx = ctx;
        _url = url;
        _isOutput = isOutput;
    }

    /** A muxer for the file; null when FFmpeg knows no format for its extension. */
    public static IContainer makeOutput(final String url)
    {
        Xuggler.load();
        final AVFormatContext ctx = new AVFormatContext(null);
        if (avformat.avformat_alloc_output_context2(ctx, null, null, url) < 0 || ctx.isNull()) return null;
        return new IContainer(ctx, url, true);
    }

    /** The file opened for reading; null when it can't be read. */
    public static IContainer openInput(final String url)
    {
        Xuggler.load();
        final AVFormatContext ctx = new AVFormatContext(null);
        if (avformat.avformat_open_input(ctx, url, null, null) < 0) return null;
        avformat.avformat_find_stream_info(ctx, (PointerPointer) null);
        final IContainer container = new IContainer(ctx, url, false);
        container._isOpened = true;
        return container;
    }

    private IStreamCoder addStream(final ICodec.ID id)
    {
        final AVCodec codec = id == null ? null : avcodec.avcodec_find_encoder(id.av);
        if (codec == null || codec.isNull()) return null;
        final AVStream stream = avformat.avformat_new_stream(_ctx, null);
        stream.id(_ctx.nb_streams() - 1);
        final IStreamCoder coder = new IStreamCoder(this, new IStream(stream), codec);
        _coders.add(coder);
        return coder;
    }

    public IStreamCoder addVideoStream(final ICodec.ID id, final int width, final int height)
    {
        final IStreamCoder coder = addStream(id);
        if (coder != null) coder.setupVideo(width, height);
        return coder;
    }

    public IStreamCoder addAudioStream(final ICodec.ID id, final int channels, final int sampleRate)
    {
        final IStreamCoder coder = addStream(id);
        if (coder != null) coder.setupAudio(channels, sampleRate);
        return coder;
    }

    public List<IStreamCoder> getStreamCoders() {return new ArrayList<>(_coders);}

    int getFormatFlags() {return _isOutput ? _ctx.oformat().flags() : 0;}

    /** Opens every coder and the file, then writes the header. */
    public synchronized int writeHeader()
    {
        if (_isHeaderWritten) return 0;
        for (final IStreamCoder coder : _coders) {
            final int ret = coder.open();
            if (ret < 0) return ret;
        }
        if ((getFormatFlags() & avformat.AVFMT_NOFILE) == 0) {
            final AVIOContext pb = new AVIOContext(null);
            final int ret = avformat.avio_open(pb, _url, avformat.AVIO_FLAG_WRITE);
            if (ret < 0) return ret;
            _ctx.pb(pb);
        }
        _isOpened = true;
        final int ret = avformat.avformat_write_header(_ctx, (AVDictionary) null);
        _isHeaderWritten = ret >= 0;
        return ret;
    }

    public int writePacket(final IPacket packet) {return writePacket(packet, true);}

    /** Returns the bytes written, or a negative code, also before the header is written. */
    public synchronized int writePacket(final IPacket packet, final boolean forceInterleave)
    {
        if (!_isHeaderWritten || packet == null || !packet.isComplete()) return -1;
        if (packet.getStreamIndex() < 0 || packet.getStreamIndex() >= _ctx.nb_streams()) return -1;
        final AVStream stream = _ctx.streams(packet.getStreamIndex());
        final int size = packet.getSize();
        avcodec.av_packet_rescale_ts(packet.getAVPacket(), packet.getTimeBase().toAV(), stream.time_base());
        packet.setTimeBase(IRational.of(stream.time_base()));
        if (packet.getPts() != avutil.AV_NOPTS_VALUE) {
            final long end = packet.getPts() + Math.max(0, packet.getDuration());
            _durationUs = Math.max(_durationUs, avutil.av_rescale_q(end, stream.time_base(), IStreamCoder.MICROS));
        }
        final int ret = forceInterleave ? avformat.av_interleaved_write_frame(_ctx, packet.getAVPacket())
                                        : avformat.av_write_frame(_ctx, packet.getAVPacket());
        return ret < 0 ? ret : size;
    }

    /** Writes what the coders still hold and the trailer, then frees everything. */
    public synchronized void close()
    {
        if (!_isOutput) {
            avformat.avformat_close_input(_ctx);
            return;
        }
        if (_isHeaderWritten) {
            for (final IStreamCoder coder : _coders) {
                for (final IPacket packet : coder.drain()) {
                    writePacket(packet, true);
                    packet.delete();
                }
            }
            avformat.av_write_trailer(_ctx);
            _isHeaderWritten = false;
        }
        if (_ctx.pb() != null && !_ctx.pb().isNull()) avformat.avio_closep(_ctx.pb());
        for (final IStreamCoder coder : _coders) coder.free();
        _coders.clear();
        _isOpened = false;
    }

    /** In microseconds. */
    public long getDuration() {return _isOutput ? _durationUs : _ctx.duration();}

    public boolean isHeaderWritten() {return _isHeaderWritten;}

    public boolean isOpened() {return _isOpened;}

    public String getURL() {return _url;}

    /**
     * A format name string here, whereas Xuggler returns an IContainerFormat object.
     */
    public String getContainerFormat() {return getFormat();}

    public String getFormat() {return (_isOutput ? _ctx.oformat().name() : _ctx.iformat().name()).getString();}

    /**
     * A string here, whereas Xuggler returns an IContainer.Type enum value.
     */
    public String getType() {return _isOutput ? "WRITE" : "READ";}

    public int getFlags() {return _ctx.flags();}

    public int getInputBufferLength() {return 0;}

    public int getMaxDelay() {return _ctx.max_delay();}

    /**
     * Always an empty string here, whereas Xuggler returns an IMetaData object holding the
     * container's tags.
     */
    public String getMetaData() {return "";}

    public int getReadRetryCount() {return 0;}

    public Collection<String> getPropertyNames() {return IStreamCoder.propertyNames(_ctx);}

    public String getPropertyAsString(final String name) {return IStreamCoder.propertyAsString(_ctx, name);}
}
