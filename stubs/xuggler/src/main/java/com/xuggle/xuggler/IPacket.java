/* Stand-in for Xuggler's IPacket (not served here): an FFmpeg AVPacket with its time base. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.BytePointer;

/**
 * A final class that extends nothing in this stub, whereas Xuggler's IPacket extends its
 * IMediaData base.
 */
public final class IPacket
{
    private AVPacket  _packet;
    private IRational _timeBase = IRational.make(1, 1_000_000);
    private boolean   _isComplete;

    private IPacket(final AVPacket packet) {_packet = packet;}

    public static IPacket make()
    {
        Xuggler.load();
        return new IPacket(avcodec.av_packet_alloc());
    }

    /** A packet holding a copy of the bytes. */
    public static IPacket make(final byte[] data, final int offset, final int length)
    {
        final IPacket packet = make();
        avcodec.av_new_packet(packet._packet, length);
        packet._packet.data().put(data, offset, length);
        return packet;
    }

    public AVPacket getAVPacket() {return _packet;}

    public void setComplete(final boolean isComplete) {_isComplete = isComplete;}

    public boolean isComplete() {return _isComplete && _packet.size() > 0;}

    public IRational getTimeBase() {return _timeBase;}

    public void setTimeBase(final IRational timeBase) {_timeBase = timeBase;}

    public int getStreamIndex() {return _packet.stream_index();}

    public void setStreamIndex(final int index) {_packet.stream_index(index);}

    public long getPts() {return _packet.pts();}

    public void setPts(final long pts) {_packet.pts(pts);}

    public long getDts() {return _packet.dts();}

    public void setDts(final long dts) {_packet.dts(dts);}

    public long getDuration() {return _packet.duration();}

    public void setDuration(final long duration) {_packet.duration(duration);}

    public int getSize() {return _packet.size();}

    public boolean isKeyPacket() {return (_packet.flags() & avcodec.AV_PKT_FLAG_KEY) != 0;}

    public void setKeyPacket(final boolean isKey)
    {
        _packet.flags(isKey ? _packet.flags() | avcodec.AV_PKT_FLAG_KEY : _packet.flags() & ~avcodec.AV_PKT_FLAG_KEY);
    }

    public synchronized void delete()
    {
        if (_packet == null) return;
        avcodec.av_packet_free(_packet);
        _packet = null;
    }

    @Override
    public String toString()
    {
        return _packet == null ? "IPacket[deleted]" : "IPacket[stream " + getStreamIndex() + ", size " + getSize()
                + ", pts " + getPts() + ", dts " + getDts() + ", tb " + _timeBase + ", key " + isKeyPacket() + "]";
    }
}
