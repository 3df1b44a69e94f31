package com.pb.spectrum.platform.server.config.api.service;

import java.util.List;

/**
 * Handed in by the caller: lists the configured services.
 */
public interface ServiceConfigurationProvider {

    List<ServiceConfiguration> listServices();
}
