/*
 * Draws one line of text centred on a BufferedImage, disposing the Graphics2D even when drawing
 * throws.
 */
package cattura.utils.media.vos.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class ImageUtilities
{
    private ImageUtilities() {}

    /** Draws the text centred on the image; a null font means the image's default font. */
    public static void drawTextToCenterOfImage(final BufferedImage image, final Font font, final Color color, final String text)
    {
        final Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (font != null) g.setFont(font);
            g.setColor(color);
            final FontMetrics metrics = g.getFontMetrics();
            // drawString takes the baseline, so the line's box is centred and then moved down by
            // the ascent: for an image 200 high, font height 20 and ascent 15, y is 90 + 15 = 105.
            g.drawString(text, (image.getWidth() - metrics.stringWidth(text)) / 2,
                         (image.getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
        } finally {
            g.dispose();
        }
    }
}
