/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.forms;

import java.util.ArrayList;
import java.util.List;

/** The choices of a form field; the user picks as MODE allows. */
public class ElementList<T>
{
    public enum MODE {SINGLE}

    private final String  _label;
    private final MODE    _mode;
    private final List<T> _items = new ArrayList<>();

    public ElementList(final String label, final MODE mode)
    {
        _label = label;
        _mode = mode;
    }

    public void add(final T item) {_items.add(item);}

    public List<T> getItems() {return _items;}
}
