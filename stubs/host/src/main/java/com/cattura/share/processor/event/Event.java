/* Stand-in for the host's plug-in API (not served here): an event the host sends to a processor. */
package com.cattura.share.processor.event;

public class Event<T>
{
    private final T _body;

    public Event(final T body) {_body = body;}

    public T getBody() {return _body;}
}
