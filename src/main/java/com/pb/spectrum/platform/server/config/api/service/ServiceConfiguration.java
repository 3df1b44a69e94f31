/*
 * Holds a service's name and attribute map as given; the map is neither copied nor checked, so it
 * may be null, as for a service with no attributes.
 */
package com.pb.spectrum.platform.server.config.api.service;

import java.util.Map;

/**
 * A service's name and its configuration attributes.
 */
public class ServiceConfiguration {

    private final String name;
    private final Map<String, String> attributes;

    public ServiceConfiguration(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
