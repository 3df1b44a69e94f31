package com.pb.spectrum.platform.server.config.api.monitors;

/**
 * The kinds of runtime monitor that can be turned on per name.
 */
public enum MonitorType {
    ServiceRequest
}
