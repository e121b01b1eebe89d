/*
 * Turns a BufferedImage into a Xuggler video picture of a given pixel format, scaling it first
 * when the wanted size differs. Bad input or a conversion failure yields a Result holding no
 * picture. The caller then picks a fallback through or(), so no exception reaches it.
 */
package cattura.utils.media.xuggler.utilities;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class XugglerImageUtilities
{
    private XugglerImageUtilities() {}

    /** A picture, or none. */
    public static final class Result
    {
        private final IVideoPicture _picture;

        private Result(final IVideoPicture picture) {_picture = picture;}

        /** The picture, or the fallback (which may be null) when there is none. */
        public IVideoPicture or(final IVideoPicture fallback) {return _picture != null ? _picture : fallback;}
    }

    public static Result getIVideoPictureFromBufferedImage(final BufferedImage image, final IPixelFormat.Type type)
    {
        // Without a size the image's own size is used, so no scaling happens.
        return image == null ? new Result(null) : getIVideoPictureFromBufferedImage(image, type, image.getWidth(), image.getHeight());
    }

    /** The image, scaled to width x height when it has another size, as a picture of that type. */
    public static Result getIVideoPictureFromBufferedImage(BufferedImage image, final IPixelFormat.Type type,
                                                           final int width, final int height)
    {
        if (image == null || type == null || width <= 0 || height <= 0) return new Result(null);
        try {
            if (image.getWidth() != width || image.getHeight() != height) {
                // Scaling draws bilinearly into a new 3-byte BGR image, so 1920x1080 asked as
                // 1280x720 gives a 1280x720 BGR copy; an image already at the size keeps its own
                // type for the converter.
                final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
                final Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, 0, 0, width, height, null);
                g.dispose();
                image = scaled;
            }
            // The picture is made with timestamp 0.
            return new Result(ConverterFactory.createConverter(image, type).toPicture(image, 0));
        } catch (RuntimeException ex) {
            return new Result(null);
        }
    }
}
