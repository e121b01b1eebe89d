/* Stand-in for the host's plug-in API (not served here): sends an event on to the host. */
package com.cattura.share.processor.event;

public interface Dispatcher
{
    void send(String event, Object body);
}
