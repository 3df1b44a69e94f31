package com.pb.spectrum.platform.server.common.eventing;

/**
 * The common type of the events published through ProductEventRuntimePublisher.
 */
public interface Event {
}
