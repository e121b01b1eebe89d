/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.forms;

import com.cattura.share.processor.data_provider.Element;

/** An element shown in a form under a label. */
public class ElementContainer extends Element
{
    private final String  _label;
    private final Element _element;

    public ElementContainer(final String label, final Element element)
    {
        _label = label;
        _element = element;
    }

    public Element getElement() {return _element;}
}
