/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

/** A value between two bounds that the user picks; it starts at the lower one. */
public class Range extends Element
{
    private final int _min;
    private final int _max;
    private int _value;

    public Range(final int min, final int max)
    {
        _min = min;
        _max = max;
        _value = min;
    }

    public int getValue() {return _value;}
}
