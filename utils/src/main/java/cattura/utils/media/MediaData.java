package cattura.utils.media;

import javax.sound.sampled.AudioFormat;

public final class MediaData
{
    private MediaData() {}

    public static final class Utils
    {
        private Utils() {}

        public static final class Audio
        {
            private Audio() {}

            /** The playing time of that many PCM bytes. */
            public static long bytesToNs(final long numBytes, final AudioFormat fmt)
            {
                return (long) (numBytes * 1e9 / (fmt.getFrameSize() * (double) fmt.getFrameRate()));
            }

            /** The same format in the other byte order. */
            public static AudioFormat swapEndianness(final AudioFormat fmt)
            {
                return new AudioFormat(fmt.getEncoding(), fmt.getSampleRate(), fmt.getSampleSizeInBits(), fmt.getChannels(),
                                       fmt.getFrameSize(), fmt.getFrameRate(), !fmt.isBigEndian());
            }

            /** Bytes per sample of one channel. */
            public static int sampleSizeB(final AudioFormat fmt)
            {
                return fmt.getSampleSizeInBits() / Byte.SIZE;
            }
        }
    }
}
