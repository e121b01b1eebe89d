/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

import java.io.File;
import java.util.Date;

/** A recorded media file with what is known of its streams. */
public class MediaAsset extends Asset
{
    private String      _mediaType;
    private Date        _creationDate;
    private Timestamp   _duration;
    private VideoFrame  _video;
    private AudioFormat _audio;

    public MediaAsset(final String mime, final File file) {update(mime, file);}

    public void setMediaType(final String mediaType) {_mediaType = mediaType;}

    public void setCreationDate(final Date creationDate) {_creationDate = creationDate;}

    public Timestamp getDuration() {return _duration;}

    public void setDuration(final Timestamp duration) {_duration = duration;}

    public void setVideo(final VideoFrame video) {_video = video;}

    public void setAudio(final AudioFormat audio) {_audio = audio;}

    @Override
    public String toString()
    {
        return "MediaAsset[" + getMime() + ", " + getFile() + ", " + _mediaType + ", duration " + _duration
               + ", " + _video + ", " + _audio + ", size " + getFile().length() + " B]";
    }
}
