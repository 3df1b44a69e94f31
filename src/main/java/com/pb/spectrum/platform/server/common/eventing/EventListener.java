package com.pb.spectrum.platform.server.common.eventing;

/**
 * Receives the events of the classes it was registered for.
 */
public interface EventListener<T extends Event> {

    void handleEvent(T event);
}
