/*
 * A process held in a service pool that turns one service request into a response.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

/**
 * A pooled, ready-to-run dataflow of one service.
 */
public interface PooledDataflowProcess {

    ServiceResponse process(ServiceRequest request) throws Exception;
}
