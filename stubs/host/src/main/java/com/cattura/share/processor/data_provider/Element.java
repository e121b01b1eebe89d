/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider;

/** A piece of the data that processors and forms pass around, with its id and name. */
public abstract class Element
{
    public enum TYPE {AUDIO_FORMAT, VIDEO_FRAME, ASSET}

    private String _id;
    private String _name;

    public String getID() {return _id;}

    public void setID(final String id) {_id = id;}

    public void setName(final String name) {_name = name;}
}
