/*
 * Keeps each listener together with the event class it was registered for. On dispatch, in
 * registration order, it calls each listener whose class the event is an instance of, so a
 * listener registered for Event receives every event.
 */
package com.pb.spectrum.platform.server.common.eventing;

import com.pb.spectrum.platform.server.runtime.core.monitors.EventDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches each event, in the caller's thread, to every listener registered for a class that
 * the event is an instance of.
 */
public class ProductEventRuntimePublisher implements EventDispatcher {

    /**
     * Copy-on-write: dispatch iterates a snapshot, so a listener registered during a dispatch is
     * not called for that event, and no ConcurrentModificationException arises.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public <T extends Event> void registerListener(EventListener<? super T> listener, Class<T> eventClass) {
        registrations.add(new Registration(listener, eventClass));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void dispatch(Event event) {
        // A listener registered twice is called twice; an exception thrown by a listener ends the
        // dispatch and skips the listeners after it.
        for (Registration registration : registrations) {
            if (registration.eventClass.isInstance(event)) {
                ((EventListener<Event>) registration.listener).handleEvent(event);
            }
        }
    }

    private static class Registration {
        private final EventListener<?> listener;
        private final Class<?> eventClass;

        Registration(EventListener<?> listener, Class<?> eventClass) {
            this.listener = listener;
            this.eventClass = eventClass;
        }
    }
}
