/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

import java.util.concurrent.TimeUnit;

public class Timestamp
{
    private final long     _value;
    private final TimeUnit _unit;

    public Timestamp(final long value, final TimeUnit unit)
    {
        _value = value;
        _unit = unit;
    }

    public long toMillis() {return _unit.toMillis(_value);}

    @Override
    public String toString() {return toMillis() + " ms";}
}
