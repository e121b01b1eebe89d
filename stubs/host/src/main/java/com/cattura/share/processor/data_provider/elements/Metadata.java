/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public class Metadata extends Element
{
    private Map<String, Object> _values = new LinkedHashMap<>();

    public Metadata() {}

    public Metadata(final String key, final Object value) {put(key, value);}

    public Metadata put(final String key, final Object value)
    {
        _values.put(key, value);
        return this;
    }

    public Object get(final String key) {return _values.get(key);}

    @Override
    public String toString() {return "Metadata" + _values;}
}
