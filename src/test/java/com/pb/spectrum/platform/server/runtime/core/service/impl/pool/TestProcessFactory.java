/*
 * Wires a ServiceDataflowPoolManager to a fixed list of service configurations and to a new
 * TestProcessFactory on each request for a factory, and supplies pooled processes that transform
 * rows without running a real dataflow. The stages map gives each service name the stage names it
 * reports, which the tests use to link stage events to services.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Processes upper-case "name" into the response and overwrite the input; a "fail" key throws.
 */
public class TestProcessFactory extends BasePoolableObjectFactory<PooledDataflowProcess>
        implements PooledDataflowProcessFactory {

    /**
     * Maps a service name to its stage names; for a service missing from the map, getStageNames
     * returns null.
     */
    private final Map<String, Set<String>> stages;
    /**
     * Set by setServiceName and read by getStageNames, so the name has to be set first.
     */
    private String service;

    TestProcessFactory(Map<String, Set<String>> stages) {
        this.stages = stages;
    }

    public static ServiceDataflowPoolManager manager(File confDir, ProductEventRuntimePublisher publisher,
            List<ServiceConfiguration> services, Map<String, Set<String>> stages) throws Exception {
        // Every setter runs before initialize. The provider returns the same list each time, and
        // the factory factory makes a fresh TestProcessFactory on each call.
        ServiceDataflowPoolManager manager = new ServiceDataflowPoolManager();
        manager.setConfDir(confDir.getPath());
        manager.setServiceConfigurationProvider(() -> services);
        manager.setDataflowProcessFactoryFactory(() -> new TestProcessFactory(stages));
        manager.setEventDispatcher(publisher);
        manager.initialize();
        return manager;
    }

    public void setServiceName(String serviceName) {
        service = serviceName;
    }

    public Set<String> getStageNames() {
        return stages.get(service);
    }

    public PooledDataflowProcess makeObject() {
        // Each call builds a new process object, so tests can tell a reused process from a fresh
        // one by identity.
        return new PooledDataflowProcess() {
            public ServiceResponse process(ServiceRequest request) {
                List<DataMap> out = new ArrayList<>();
                for (DataMap row : request.getDataMaps()) {
                    // Rows before a "fail" row have already been changed when the exception is
                    // thrown.
                    if (row.containsKey("fail")) {
                        throw new IllegalStateException("fail");
                    }
                    DataMap copy = row.clone();
                    // put returns the old value: for "a", the input row now holds "done" and the
                    // copy gets "A". A row with no "name" makes put return null, so toString
                    // throws NullPointerException.
                    copy.put("name", row.put("name", "done").toString().toUpperCase());
                    out.add(copy);
                }
                return new ServiceResponse(out);
            }
        };
    }
}
