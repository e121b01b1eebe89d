/* Stand-in for Xuggler's IPixelFormat (not served here). */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avutil;

public final class IPixelFormat
{
    private IPixelFormat() {}

    public enum Type
    {
        /**
         * Xuggler's enum holds many more formats.
         */
        YUV420P(avutil.AV_PIX_FMT_YUV420P);

        public final int av;

        Type(final int av) {this.av = av;}

        static Type of(final int av)
        {
            for (final Type type : values()) if (type.av == av) return type;
            return null;
        }
    }
}
