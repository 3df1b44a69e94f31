/*
 * Runs a service request on a process borrowed from that service's pool. The pool is found by the
 * request's service name through the pool manager, which setServiceDataflowPoolManager must supply
 * before process is called.
 */
package com.pb.spectrum.platform.server.runtime.core.gateway.impl;

import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServicePool;

/**
 * Runs each service request on a dataflow process lent by that service's pool.
 */
public class DefaultGateway {

    private ServiceDataflowPoolManager poolManager;

    public void setServiceDataflowPoolManager(ServiceDataflowPoolManager poolManager) {
        this.poolManager = poolManager;
    }

    public ServiceResponse process(ServiceRequest request) throws Exception {
        ServicePool pool = poolManager.getPool(request.getServiceName());
        // A null pool for the service name fails here with IllegalArgumentException, before
        // anything is borrowed.
        if (pool == null) {
            throw new IllegalArgumentException("No pool for service " + request.getServiceName());
        }
        PooledDataflowProcess process = (PooledDataflowProcess) pool.borrowObject();
        try {
            return process.process(request);
        }
        finally {
            // Returning the process in finally gives it back even when the request throws;
            // otherwise each failure would keep one process out of the pool.
            pool.returnObject(process);
        }
    }
}
