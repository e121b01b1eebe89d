/* Stand-in for Xuggler's IConverter (not served here): BufferedImage to picture through swscale. */
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * This stub makes IConverter a class, whereas Xuggler declares it as an interface that also turns
 * pictures back into images with toImage.
 */
public final class IConverter
{
    private final IPixelFormat.Type _type;

    IConverter(final IPixelFormat.Type type) {_type = type;}

    /** A picture of the image's size; the timestamp is in microseconds. */
    public IVideoPicture toPicture(BufferedImage image, final long timestamp)
    {
        // Any image type is first redrawn as BGR in this stub, whereas Xuggler's converters reject
        // an image that is not of their type.
        image = ConverterFactory.convertToType(image, BufferedImage.TYPE_3BYTE_BGR);
        final int w = image.getWidth();
        final int h = image.getHeight();
        final IVideoPicture picture = IVideoPicture.make(_type, w, h);
        final AVFrame frame = picture.getAVFrame();
        final SwsContext sws = swscale.sws_getCachedContext(null, w, h, avutil.AV_PIX_FMT_BGR24, w, h, _type.av,
                                                            swscale.SWS_BILINEAR, null, null, (DoublePointer) null);
        try (BytePointer src = new BytePointer(((DataBufferByte) image.getRaster().getDataBuffer()).getData());
             PointerPointer<BytePointer> srcSlice = new PointerPointer<>(src, null, null, null);
             IntPointer srcStride = new IntPointer(w * 3, 0, 0, 0)) {
            swscale.sws_scale(sws, srcSlice, srcStride, 0, h, frame.data(), frame.linesize());
        } finally {
            swscale.sws_freeContext(sws);
        }
        picture.setComplete(true, _type, w, h, timestamp);
        return picture;
    }
}
