package cattura.utils.media;

import cattura.utils.bytes.PrimitiveUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;

/** Chunks of primitive data. */
public final class PrimitiveStruct
{
    private PrimitiveStruct() {}

    public static final class Chunk
    {
        private Chunk() {}

        /** The first length bytes of data, at a position in the stream they come from. */
        public static class ByteArr
        {
            public final byte[] data;
            public final int    length;
            public final long   position;

            public ByteArr(final byte[] data, final int length, final long position)
            {
                this.data = data;
                this.length = length;
                this.position = position;
            }

            /** PCM bytes in the format they are written in. */
            public static class WithAudioMetadata
            {
                public byte[]      data;
                public AudioFormat fmt;

                public WithAudioMetadata(final byte[] data, final AudioFormat fmt)
                {
                    this.data = data;
                    this.fmt = fmt;
                }

                /** Shares the other's data. */
                public WithAudioMetadata(final WithAudioMetadata other)
                {
                    this(other.data, other.fmt);
                }

                /** Swaps the bytes of every sample and the format's byte order with them. */
                public void swapEndianness()
                {
                    PrimitiveUtils.toOppositeEndianness(data, data.length);
                    fmt = MediaData.Utils.Audio.swapEndianness(fmt);
                }
            }
        }

        public static final class Utils
        {
            private Utils() {}

            public static final class BoundedBuffer
            {
                private BoundedBuffer() {}

                /** Cuts what is put into chunks of capacity shorts, keeping the rest for the next put. */
                public static final class ShortArr
                {
                    private final short[] _buffer;
                    private int _fill;

                    public ShortArr(final int capacity)
                    {
                        _buffer = new short[capacity];
                    }

                    public synchronized List<short[]> put(final short[] values)
                    {
                        final List<short[]> full = new ArrayList<>();
                        for (int pos = 0; pos < values.length; ) {
                            final int n = Math.min(_buffer.length - _fill, values.length - pos);
                            System.arraycopy(values, pos, _buffer, _fill, n);
                            _fill += n;
                            pos += n;
                            if (_fill == _buffer.length) {
                                full.add(Arrays.copyOf(_buffer, _fill));
                                _fill = 0;
                            }
                        }
                        return full;
                    }

                    /** How many shorts wait for the next put to fill a chunk. */
                    public synchronized int size() {return _fill;}
                }
            }
        }
    }
}
