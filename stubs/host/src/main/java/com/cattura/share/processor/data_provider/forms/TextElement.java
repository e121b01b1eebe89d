/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

public class TextElement extends Element
{
    public enum FORMAT {TEXT, NUMERIC}

    private final String _label;
    private final String _value;
    private final FORMAT _format;

    public TextElement(final String label, final String value, final FORMAT format)
    {
        _label = label;
        _value = value;
        _format = format;
    }

    public String getAsString() {return _value;}
}
