package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A service pool's settings; cloned so that each pool can change its copy.
 */
public class ServicePoolConfig extends GenericObjectPool.Config implements Cloneable {

    @Override
    public ServicePoolConfig clone() {
        try {
            return (ServicePoolConfig) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
