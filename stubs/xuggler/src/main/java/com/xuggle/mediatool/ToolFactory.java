/* Stand-in for Xuggler's ToolFactory (not served here). */
package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;

public final class ToolFactory
{
    private ToolFactory() {}

    /** Throws IllegalArgumentException when no format fits the file's extension. */
    public static IMediaWriter makeWriter(final String url)
    {
        final IContainer container = IContainer.makeOutput(url);
        if (container == null) throw new IllegalArgumentException("No output format for " + url);
        return new IMediaWriter(container);
    }

    public static IMediaReader makeReader(final String url) {return new IMediaReader(url);}
}
