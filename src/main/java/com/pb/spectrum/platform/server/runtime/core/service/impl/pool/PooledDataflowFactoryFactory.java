package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

/**
 * Handed in by the caller: makes a new process factory for each service pool.
 */
public interface PooledDataflowFactoryFactory {

    PooledDataflowProcessFactory createFactory();
}
