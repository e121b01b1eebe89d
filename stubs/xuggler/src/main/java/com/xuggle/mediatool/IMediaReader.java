/* Stand-in for Xuggler's IMediaReader (not served here): opens a media file to read its container. */
package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;

public class IMediaReader
{
    private final String _url;
    private IContainer   _container;

    IMediaReader(final String url) {_url = url;}

    public void open()
    {
        _container = IContainer.openInput(_url);
        if (_container == null) throw new RuntimeException("Could not open " + _url);
    }

    public IContainer getContainer()
    {
        if (_container == null) open();
        return _container;
    }

    public void close()
    {
        if (_container != null) _container.close();
        _container = null;
    }
}
