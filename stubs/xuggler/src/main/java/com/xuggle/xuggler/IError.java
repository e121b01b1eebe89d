/* Stand-in for Xuggler's IError (not served here): an FFmpeg error code and its text. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avutil;

public final class IError
{
    private final int _errorNumber;

    private IError(final int errorNumber) {_errorNumber = errorNumber;}

    /** Null when the code is no error (zero or positive). */
    public static IError make(final int errorNumber)
    {
        return errorNumber < 0 ? new IError(errorNumber) : null;
    }

    public int getErrorNumber() {return _errorNumber;}

    public String getDescription()
    {
        final byte[] text = new byte[256];
        avutil.av_strerror(_errorNumber, text, text.length);
        int len = 0;
        while (len < text.length && text[len] != 0) len++;
        return new String(text, 0, len);
    }

    @Override
    public String toString() {return getErrorNumber() + ": " + getDescription();}
}
