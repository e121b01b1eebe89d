package cattura.utils.bytes;

import java.util.Arrays;

public final class PrimitiveUtils
{
    private PrimitiveUtils() {}

    public static byte[] deepCopy(final byte[] data)
    {
        return data == null ? null : Arrays.copyOf(data, data.length);
    }

    /** Swaps the two bytes of each 16-bit unit in the first length bytes, in place. */
    public static void toOppositeEndianness(final byte[] data, final int length)
    {
        for (int i = 0; i + 1 < length; i += 2) {
            final byte b = data[i];
            data[i] = data[i + 1];
            data[i + 1] = b;
        }
    }

    /** The bytes read as 16-bit samples, most significant byte first or last. */
    public static short[] toShortArr(final byte[] bytes, final boolean readMSBFirst)
    {
        final short[] out = new short[bytes.length / 2];
        for (int i = 0; i < out.length; i++) {
            final int hi = readMSBFirst ? bytes[2 * i] : bytes[2 * i + 1];
            final int lo = readMSBFirst ? bytes[2 * i + 1] : bytes[2 * i];
            out[i] = (short) ((hi << 8) | (lo & 0xFF));
        }
        return out;
    }
}
