/* Stand-in for Xuggler's IRational (not served here), over FFmpeg's AVRational. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avutil;

/**
 * This stub keeps only the two ints, without the getNumerator and getDenominator accessors or the
 * arithmetic of Xuggler's IRational.
 */
public final class IRational
{
    private final int _numerator;
    private final int _denominator;

    private IRational(final int numerator, final int denominator)
    {
        _numerator = numerator;
        _denominator = denominator;
    }

    public static IRational make(final int numerator, final int denominator)
    {
        return new IRational(numerator, denominator);
    }

    static IRational of(final AVRational r)
    {
        return new IRational(r.num(), r.den());
    }

    public AVRational toAV() {return avutil.av_make_q(_numerator, _denominator);}

    @Override
    public String toString() {return _numerator + "/" + _denominator;}
}
