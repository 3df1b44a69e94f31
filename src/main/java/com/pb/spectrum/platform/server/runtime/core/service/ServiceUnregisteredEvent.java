/*
 * An event carrying the configuration of an unregistered service; the configuration is fixed at
 * construction and read back through getService.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

/**
 * Published when a service is unregistered.
 */
public class ServiceUnregisteredEvent implements Event {

    private final ServiceConfiguration service;

    public ServiceUnregisteredEvent(ServiceConfiguration service) {
        this.service = service;
    }

    public ServiceConfiguration getService() {
        return service;
    }
}
