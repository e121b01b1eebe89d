/* Stand-in for Xuggler's IMediaWriter (not served here): encodes and writes streams to a file
 * through FFmpeg. The first encode opens every coder and writes the header; close() drains the
 * coders and writes the trailer. Timestamps are converted to microseconds. */
package com.xuggle.mediatool;

import com.xuggle.ferry.IBuffer;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class IMediaWriter
{
    private final IContainer            _container;
    private final List<IMediaListener>  _listeners = new CopyOnWriteArrayList<>();
    private boolean _forceInterleave = true;

    IMediaWriter(final IContainer container) {_container = container;}

    public IContainer getContainer() {return _container;}

    /**
     * In this stub inputIndex and streamId are ignored, and the returned coder stream index is
     * what encode calls must pass. In Xuggler, inputIndex is the index later passed to encodeVideo
     * for this stream, and streamId is a format-dependent id.
     */
    public int addVideoStream(final int inputIndex, final int streamId, final ICodec.ID codecId, final int width, final int height)
    {
        final IStreamCoder coder = _container.addVideoStream(codecId, width, height);
        return coder == null ? -1 : coder.getStream().getIndex();
    }

    /**
     * As in addVideoStream, this stub ignores inputIndex and streamId, unlike Xuggler.
     */
    public int addAudioStream(final int inputIndex, final int streamId, final ICodec.ID codecId, final int channels, final int sampleRate)
    {
        final IStreamCoder coder = _container.addAudioStream(codecId, channels, sampleRate);
        return coder == null ? -1 : coder.getStream().getIndex();
    }

    private IStreamCoder coderOf(final int streamIndex)
    {
        for (final IStreamCoder coder : _container.getStreamCoders()) {
            if (coder.getStream().getIndex() == streamIndex) return coder;
        }
        throw new IllegalArgumentException("No stream at index " + streamIndex);
    }

    private void writeHeaderOnce()
    {
        if (_container.isHeaderWritten()) return;
        final int ret = _container.writeHeader();
        if (ret < 0) throw new RuntimeException("Could not write the header of " + _container.getURL() + ": " + IError.make(ret));
    }

    private void write(final IPacket packet)
    {
        if (packet.isComplete()) _container.writePacket(packet, _forceInterleave);
    }

    public synchronized void encodeVideo(final int streamIndex, final IVideoPicture picture)
    {
        final IStreamCoder coder = coderOf(streamIndex);
        writeHeaderOnce();
        final IPacket packet = IPacket.make();
        try {
            final int ret = coder.encodeVideo(packet, picture, 0);
            if (ret < 0) throw new RuntimeException("Failed to encode video: " + IError.make(ret));
            write(packet);
        } finally {
            packet.delete();
        }
    }

    public void encodeVideo(final int streamIndex, final BufferedImage image, final long timestamp, final TimeUnit unit)
    {
        final IVideoPicture picture = ConverterFactory.createConverter(image, IPixelFormat.Type.YUV420P)
                                                      .toPicture(image, unit.toMicros(timestamp));
        try {
            encodeVideo(streamIndex, picture);
        } finally {
            picture.delete();
        }
    }

    public synchronized void encodeAudio(final int streamIndex, final IAudioSamples samples)
    {
        final IStreamCoder coder = coderOf(streamIndex);
        writeHeaderOnce();
        for (long consumed = 0; consumed < samples.getNumSamples(); ) {
            final IPacket packet = IPacket.make();
            try {
                final int ret = coder.encodeAudio(packet, samples, consumed);
                if (ret < 0) throw new RuntimeException("Failed to encode audio: " + IError.make(ret));
                consumed += ret;
                write(packet);
            } finally {
                packet.delete();
            }
        }
    }

    public void encodeAudio(final int streamIndex, final short[] samples, final long timestamp, final TimeUnit unit)
    {
        final IStreamCoder coder = coderOf(streamIndex);
        final byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        final IAudioSamples audio = IAudioSamples.make(IBuffer.make(null, bytes, 0, bytes.length), coder.getChannels(), IAudioSamples.Format.FMT_S16);
        audio.setComplete(true, samples.length / coder.getChannels(), coder.getSampleRate(), coder.getChannels(),
                          IAudioSamples.Format.FMT_S16, unit.toMicros(timestamp));
        encodeAudio(streamIndex, audio);
    }

    public synchronized void close() {_container.close();}

    public boolean willForceInterleave() {return _forceInterleave;}

    public void setForceInterleave(final boolean forceInterleave) {_forceInterleave = forceInterleave;}

    public boolean willMaskLateStreamExceptions() {return false;}

    public IPixelFormat.Type getDefaultPixelType() {return IPixelFormat.Type.YUV420P;}

    public IAudioSamples.Format getDefaultSampleFormat() {return IAudioSamples.Format.FMT_S16;}

    public IRational getDefaultTimebase() {return IRational.make(1, 1_000_000);}

    /**
     * This stub only stores listeners and never calls them. Xuggler's writer sends its listeners
     * events such as the header write, each encoded picture or audio sample, and the close.
     */
    public boolean addListener(final IMediaListener listener) {return _listeners.add(listener);}

    public boolean removeListener(final IMediaListener listener) {return _listeners.remove(listener);}

    public Collection<IMediaListener> getListeners() {return new ArrayList<>(_listeners);}
}
