/* Stand-in for Xuggler's IAudioSamples (not served here): interleaved signed 16-bit samples. */
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

public final class IAudioSamples
{
    public enum Format {FMT_S16}

    short[] _data;
    private long    _numSamples;
    private int     _channels;
    private int     _sampleRate;
    private long    _pts;

    private IAudioSamples(final short[] data, final int channels)
    {
        _data = data;
        _channels = channels;
        _numSamples = data.length / channels;
    }

    /** Reads the buffer as little-endian samples; null for a bad buffer or channel count. */
    public static IAudioSamples make(final IBuffer buffer, final int channels, final Format format)
    {
        if (buffer == null || channels <= 0 || format != Format.FMT_S16) return null;
        final byte[] bytes = buffer.getByteArray(0, buffer.getBufferSize());
        final short[] data = new short[bytes.length / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
        }
        return new IAudioSamples(data, channels);
    }

    /** The pts is in microseconds. */
    public void setComplete(final boolean isComplete, final long numSamples, final int sampleRate,
                            final int channels, final Format format, final long pts)
    {
        _numSamples = Math.min(numSamples, _data.length / channels);
        _sampleRate = sampleRate;
        _channels = channels;
        _pts = pts;
    }

    public long getNumSamples() {return _numSamples;}

    public int getSampleRate() {return _sampleRate;}

    public int getChannels() {return _channels;}

    public Format getFormat() {return Format.FMT_S16;}

    public long getPts() {return _pts;}

    /** The samples' bytes, little-endian. */
    public IBuffer getData()
    {
        final byte[] bytes = new byte[getSize()];
        for (int i = 0; i < bytes.length / 2; i++) {
            bytes[2 * i] = (byte) _data[i];
            bytes[2 * i + 1] = (byte) (_data[i] >> 8);
        }
        return IBuffer.make(null, bytes, 0, bytes.length);
    }

    public int getSize() {return (int) (_numSamples * _channels * 2);}

    /** The samples are on the Java heap: the garbage collector frees them once nothing holds them. */
    public void delete() {}
}
