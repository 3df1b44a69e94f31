/*
 * Pairs one service request with its response for delivery through the event publisher. Both are
 * held by reference, not copied, so later changes to the request's list or rows, or to the
 * response's rows, show through the event.
 */
package com.pb.spectrum.platform.server.runtime.api.monitors.service;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * A monitored service call: its request as it came in and its response.
 */
public class LogEvent implements Event {

    private final ServiceRequest request;
    private final ServiceResponse response;

    public LogEvent(ServiceRequest request, ServiceResponse response) {
        this.request = request;
        this.response = response;
    }

    public ServiceRequest getRequest() {
        return request;
    }

    public ServiceResponse getResponse() {
        return response;
    }
}
