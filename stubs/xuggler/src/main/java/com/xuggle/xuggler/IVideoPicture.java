/* Stand-in for Xuggler's IVideoPicture (not served here): an FFmpeg AVFrame; pts in microseconds. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;

import java.lang.ref.Cleaner;

public final class IVideoPicture
{
    private static final Cleaner CLEANER = Cleaner.create();

    private AVFrame _frame;

    /** A picture that nothing deletes frees its frame once it is collected; av_frame_free nulls a freed one. */
    private IVideoPicture(final AVFrame frame)
    {
        _frame = frame;
        CLEANER.register(this, () -> avutil.av_frame_free(frame));
    }

    /** A picture with its planes allocated; null when FFmpeg can't allocate it. */
    public static IVideoPicture make(final IPixelFormat.Type type, final int width, final int height)
    {
        Xuggler.load();
        final AVFrame frame = avutil.av_frame_alloc();
        frame.format(type.av).width(width).height(height);
        if (avutil.av_frame_get_buffer(frame, 32) < 0) {
            avutil.av_frame_free(frame);
            return null;
        }
        return new IVideoPicture(frame);
    }

    /** A copy of the picture with its own planes. */
    public static IVideoPicture make(final IVideoPicture source)
    {
        final AVFrame src = source.getAVFrame();
        final IVideoPicture copy = make(IPixelFormat.Type.of(src.format()), src.width(), src.height());
        if (copy == null || avutil.av_frame_copy(copy._frame, src) < 0 || avutil.av_frame_copy_props(copy._frame, src) < 0) return null;
        return copy;
    }

    public void setComplete(final boolean isComplete, final IPixelFormat.Type type, final int width,
                            final int height, final long pts)
    {
        _frame.pts(pts);
    }

    public IPixelFormat.Type getPixelType() {return IPixelFormat.Type.of(_frame.format());}

    public int getWidth() {return _frame.width();}

    public int getHeight() {return _frame.height();}

    public long getPts() {return _frame.pts();}

    public void setQuality(final int quality) {_frame.quality(quality);}

    /** The AVFrame's native address. */
    public long getMyCPtr() {return _frame.address();}

    /** The AVFrame itself, for the stand-in's converter and coders. */
    public AVFrame getAVFrame() {return _frame;}

    public void release() {delete();}

    public synchronized void delete()
    {
        if (_frame == null) return;
        avutil.av_frame_free(_frame);
        _frame = null;
    }

    @Override
    public String toString() {return "IVideoPicture[" + getWidth() + "x" + getHeight() + ", pts " + getPts() + "]";}
}
