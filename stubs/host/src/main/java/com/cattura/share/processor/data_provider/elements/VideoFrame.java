/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

public class VideoFrame extends Element
{
    private int    _width;
    private int    _height;
    private double _fps;
    private String _sourceID;

    public VideoFrame() {}

    public VideoFrame(final int width, final int height, final double fps)
    {
        _width = width;
        _height = height;
        _fps = fps;
    }

    public int getWidth() {return _width;}

    public VideoFrame setWidth(final int width) {_width = width; return this;}

    public int getHeight() {return _height;}

    public VideoFrame setHeight(final int height) {_height = height; return this;}

    public double getFPS() {return _fps;}

    public void setSourceID(final String sourceID) {_sourceID = sourceID;}

    @Override
    public String toString() {return "VideoFrame[" + _width + "x" + _height + " @ " + _fps + " fps]";}
}
