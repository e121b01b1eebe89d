/* Stand-in for the host's plug-in API (not served here): an event the host sends to a processor. */
package com.cattura.share.processor.event;

public class Event<T>
{
    private final String _name;
    private final T      _body;

    public Event(final String name, final T body)
    {
        _name = name;
        _body = body;
    }

    public String getName() {return _name;}

    public T getBody() {return _body;}
}
