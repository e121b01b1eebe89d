/* Stand-in for Xuggler's IStream (not served here): one stream of a container. */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVStream;

public final class IStream
{
    private final AVStream _stream;

    IStream(final AVStream stream) {_stream = stream;}

    public int getIndex() {return _stream.index();}

    AVStream av() {return _stream;}
}
