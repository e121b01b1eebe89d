/* Stand-in for Xuggler's ferry IBuffer (not served here): a copy of a byte range. */
package com.xuggle.ferry;

import java.util.Arrays;

public final class IBuffer
{
    private byte[] _data;

    private IBuffer(final byte[] data) {_data = data;}

    /** The owner is ignored: the bytes are copied. Null for a range outside the array. */
    public static IBuffer make(final Object owner, final byte[] data, final int offset, final int length)
    {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) return null;
        return new IBuffer(Arrays.copyOfRange(data, offset, offset + length));
    }

    public int getBufferSize() {return _data.length;}

    public byte[] getByteArray(final int offset, final int length)
    {
        return Arrays.copyOfRange(_data, offset, offset + length);
    }

    public void delete() {_data = new byte[0];}
}
