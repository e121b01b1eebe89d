package cattura.utils.media.xuggler;

import com.xuggle.ferry.IBuffer;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IRational;

import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

/** Makes and checks Xuggler packets and audio samples. */
public final class MediaDataUtils
{
    private MediaDataUtils() {}

    public static final class Packet
    {
        private Packet() {}

        public static final class Factory
        {
            private Factory() {}

            /**
             * A packet of a copy of the bytes, for the stream at streamIndex; timestamps are in
             * timeBase, a duration below zero means unknown, and flags holds the key-frame flag (1).
             * timeStamp is the packet's stamp in Xuggler's sense, its pts.
             */
            public static IPacket make(final byte[] data, final int offset, final int length, final int streamIndex,
                                       final IRational timeBase, final int flags, final long duration,
                                       final boolean isComplete, final long pts, final long dts, final long timeStamp)
            {
                final IPacket packet = IPacket.make(data, offset, length);
                packet.setStreamIndex(streamIndex);
                packet.setTimeBase(timeBase);
                packet.setKeyPacket((flags & 1) != 0);
                if (duration >= 0) packet.setDuration(duration);
                packet.setPts(pts);
                packet.setDts(dts);
                packet.setComplete(isComplete);
                return packet;
            }
        }

        public static final class Validate
        {
            private Validate() {}

            public static boolean assurePacketIsComplete(final IPacket packet)
            {
                return packet != null && packet.isComplete();
            }
        }
    }

    public static final class AudioSamples
    {
        private AudioSamples() {}

        public static int toBitDepth(final IAudioSamples.Format format) {return format == IAudioSamples.Format.FMT_S16 ? 16 : -1;}

        public static int toByteDepth(final IAudioSamples.Format format) {return toBitDepth(format) / Byte.SIZE;}

        public static final class Validate
        {
            private Validate() {}

            /** Signed PCM of the format's sample size. */
            public static boolean isMatch(final AudioFormat fmt, final IAudioSamples.Format format)
            {
                return fmt.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && fmt.getSampleSizeInBits() == toBitDepth(format);
            }
        }

        public static final class Factory
        {
            private Factory() {}

            /** Interleaved 16-bit samples (byteDepth 2) stamped at the timestamp, converted to microseconds. */
            public static IAudioSamples make(final short[] samples, final int sampleRate, final int byteDepth,
                                             final int channels, final long timestamp, final TimeUnit unit)
            {
                if (byteDepth != 2) throw new IllegalArgumentException("Only 16-bit samples: " + byteDepth + " B");
                final byte[] bytes = new byte[samples.length * 2];
                for (int i = 0; i < samples.length; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                final IAudioSamples out = IAudioSamples.make(IBuffer.make(null, bytes, 0, bytes.length), channels, IAudioSamples.Format.FMT_S16);
                out.setComplete(true, samples.length / channels, sampleRate, channels, IAudioSamples.Format.FMT_S16, unit.toMicros(timestamp));
                return out;
            }
        }

        public static final class Defaults
        {
            private Defaults() {}

            /** Samples per channel in one encoded frame: 1024 for AAC, the only audio codec here. */
            public static int encoderFrameSizeInSamples(final ICodec.ID codecID) {return 1024;}
        }
    }
}
