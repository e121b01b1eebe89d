/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

/** A plain value offered in a form's list. */
public class Primitive
{
    private final Object _value;

    public Primitive(final int value) {_value = value;}

    @Override
    public String toString() {return String.valueOf(_value);}
}
