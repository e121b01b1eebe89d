/* Stand-in for Xuggler's ConverterFactory (not served here). */
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.Xuggler;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class ConverterFactory
{
    private ConverterFactory() {}

    /** The image itself when it has the type already, else a copy drawn in that type. */
    public static BufferedImage convertToType(final BufferedImage image, final int type)
    {
        if (image.getType() == type) return image;
        final BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), type);
        final Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    public static IConverter createConverter(final BufferedImage image, final IPixelFormat.Type type)
    {
        Xuggler.load();
        return new IConverter(type);
    }
}
