package com.pb.spectrum.platform.server.runtime.core.monitors;

import com.pb.spectrum.platform.server.common.eventing.Event;

/**
 * Hands an event on to whoever listens for it.
 */
public interface EventDispatcher {

    void dispatch(Event event);
}
