/*
 * An event carrying the configuration of a registered service; the configuration is fixed at
 * construction and read back through getService.
 */
package com.pb.spectrum.platform.server.runtime.core.service;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

/**
 * Published when a service is registered.
 */
public class ServiceRegisteredEvent implements Event {

    private final ServiceConfiguration service;

    public ServiceRegisteredEvent(ServiceConfiguration service) {
        this.service = service;
    }

    public ServiceConfiguration getService() {
        return service;
    }
}
