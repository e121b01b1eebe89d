/* Stand-in for Xuggler (not served here): loads JavaCPP FFmpeg's natives, which do the work. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.javacpp.Loader;

public final class Xuggler
{
    private static boolean _isLoaded = false;

    private Xuggler() {}

    public static synchronized void load()
    {
        if (_isLoaded) return;
        Loader.load(avutil.class);
        Loader.load(avcodec.class);
        Loader.load(avformat.class);
        Loader.load(swscale.class);
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        _isLoaded = true;
    }
}
