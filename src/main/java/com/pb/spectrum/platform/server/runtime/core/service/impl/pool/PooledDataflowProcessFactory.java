package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import java.util.Set;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Makes the pooled processes of one service and names the stages its dataflow uses.
 */
public interface PooledDataflowProcessFactory extends PoolableObjectFactory<PooledDataflowProcess> {

    void setServiceName(String serviceName);

    Set<String> getStageNames();
}
