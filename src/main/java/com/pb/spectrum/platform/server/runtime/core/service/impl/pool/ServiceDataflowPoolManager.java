/*
 * Keeps one commons-pool object pool of dataflow processes per service name, and keeps those pools
 * in step with service and stage lifecycle events and with configuration. Events create a pool
 * when a service registers, clear every pool that is or uses a named service or stage, and close a
 * pool when its service unregisters. A refresh reloads the default pool settings from a properties
 * file in the configured directory, rebuilds the per-service maximum sizes from each service's
 * attributes, and then drains and reconfigures every existing pool. A read-write lock lets pool
 * lookups run together, while refresh, creation and removal each run alone. initialize must run
 * after the setters, since creating a pool reads the sizes it loads.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.runtime:manager=ServiceDataflowPoolManager", description = "Service Dataflow Pool Manager")
public class ServiceDataflowPoolManager implements EventListener<Event> {

    private static final String DEFAULT_CONFIG_FILENAME = "dataflow-pool-config.properties";
    private static final String POOLSIZE_FILENAME = "dataflow-pool-sizes.properties";
    /**
     * Starting settings for every new or cleared pool; replaced as a whole on each refresh, and
     * this class clones it before making any per-service change.
     */
    private ServicePoolConfig defaultConfiguration = new ServicePoolConfig();
    /**
     * Maps a service name to its maximum number of active objects; it is null until the first
     * refresh, and pool creation and clearing both read it.
     */
    private Map<String, Integer> poolSizes;
    /**
     * Maps a service name to its live pool; it is a concurrent map because event handling and the
     * JMX getters iterate it outside the lock.
     */
    private Map<String, ServicePool> pooledServices = new ConcurrentHashMap<>();
    private PooledDataflowFactoryFactory dfFactoryFactory;
    private String confDir;
    /**
     * Set once initialize finishes its first refresh; from then on, refreshed sizes are kept only
     * for services that already have a pool.
     */
    private boolean initialized = false;
    /**
     * The read side guards getPool; the write side guards refresh, createPool and removePool, so a
     * lookup never sees a pool halfway through being replaced.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private ServiceConfigurationProvider serviceConfigurationProvider;

    public void setDataflowProcessFactoryFactory(PooledDataflowFactoryFactory factory) {
        dfFactoryFactory = factory;
    }

    public void setServiceConfigurationProvider(ServiceConfigurationProvider serviceConfigurationProvider) {
        this.serviceConfigurationProvider = serviceConfigurationProvider;
    }

    public void setConfDir(String confDir) {
        this.confDir = confDir;
    }

    /**
     * Subscribes this manager to the three event types that handleEvent dispatches on; the
     * publisher itself is not kept.
     */
    public void setEventDispatcher(ProductEventRuntimePublisher eventDispatcher) {
        eventDispatcher.registerListener(this, ServiceRegisteredEvent.class);
        eventDispatcher.registerListener(this, ServiceUnregisteredEvent.class);
        eventDispatcher.registerListener(this, StageUnregisteredEvent.class);
    }

    /**
     * Runs the first refresh without taking the lock, then marks the manager initialized so that
     * later size refreshes are filtered by the existing pools.
     */
    public void initialize() throws IOException {
        performRefresh();
        this.initialized = true;
    }

    //write lock
    @ManagedOperation(description = "Clear and refresh the service caches")
    public void refresh() throws IOException {
        Lock writeLock = lock.writeLock();
        try {
            writeLock.lock();
            performRefresh();
        }
        finally {
            writeLock.unlock();
        }
    }

    /**
     * Order matters: the defaults and pool sizes must be loaded before clearPools, which builds
     * each pool's new settings from them.
     */
    private void performRefresh() throws IOException {
        refreshDefaultConfiguration();
        refreshPoolSizes();
        clearPools();
    }

    //read lock
    public ServicePool getPool(String serviceName) {
        // Returns null when the service has no pool; handleEvent relies on that to decide whether
        // to create one.
        Lock readLock = lock.readLock();
        try {
            readLock.lock();
            return pooledServices.get(serviceName);
        }
        finally {
            readLock.unlock();
        }
    }

    @ManagedAttribute(description = "Returns default pool configuration")
    public ServicePoolConfig getDefaultConfiguration() {
        return this.defaultConfiguration;
    }

    @ManagedAttribute(description = "Returns configured pool sizes")
    public Map<String, Integer> getPoolSizes() {
        // Built afresh from the live pools' maxActive, so reading it leaves the configured sizes as
        // they are.
        Map<String, Integer> sizes = new HashMap<String, Integer>();
        for (String name : pooledServices.keySet()) {
            ServicePool pool = pooledServices.get(name);
            sizes.put(name, pool.getMaxActive());
        }
        return sizes;
    }

    @ManagedAttribute(description = "Returns configured pools' status")
    public List<ServicePool.PoolStatus> getPoolStatus() {
        // Takes a snapshot of each pool's counts, then sorts them by name (ties broken by the
        // counts) so the JMX view has a stable order.
        List<ServicePool.PoolStatus> status = new ArrayList<>();
        for (String name : pooledServices.keySet()) {
            ServicePool pool = pooledServices.get(name);
            status.add(pool.getPoolStatus());
        }
        Collections.sort(status);
        return status;
    }

    private ServicePoolConfig getPoolConfiguration(String serviceName) {
        // Clones the defaults and overrides only maxActive; for example, with poolSizes {"A"=4},
        // service "A" gets maxActive 4, while any service not listed keeps the default's value.
        ServicePoolConfig poolConfig = defaultConfiguration.clone();
        if (poolSizes.containsKey(serviceName)) {
            poolConfig.maxActive = poolSizes.get(serviceName);
        }
        return poolConfig;
    }

    public void handleEvent(Event event) {
        // Any failure, including one from closing or creating a pool, is rethrown unchecked,
        // wrapped in a RuntimeException.
        try {
            if (event instanceof StageUnregisteredEvent) {
                clearPoolsForStage(((StageUnregisteredEvent) event).getStageName());
            }
            else if (event instanceof ServiceRegisteredEvent) {
                ServiceRegisteredEvent registeredEvent = (ServiceRegisteredEvent) event;
                String serviceName = registeredEvent.getService().getName();
                // A pool already present for this name is kept rather than rebuilt, and the next
                // step still clears it.
                if (getPool(serviceName) == null) {
                   createPool(serviceName);
                }
                // Also clears any other pool whose stage set contains the newly registered
                // service's name, so its idle processes are discarded.
                clearPoolsForStage(registeredEvent.getService().getName());
            }
            else if (event instanceof ServiceUnregisteredEvent) {
                ServiceUnregisteredEvent unregisteredEvent = (ServiceUnregisteredEvent) event;
                removePool(unregisteredEvent.getService().getName());
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void clearPoolsForStage(String name) {
        // Iterates a copy of the pools so that pools added or removed meanwhile do not disturb the
        // loop; a pool matches when its own name or one of its stage names equals the given name.
        Collection<ServicePool> localPools = new ArrayList<ServicePool>(pooledServices.values());
        for (ServicePool pool : localPools) {
            if (pool.getName().equals(name) || pool.containsStage(name)) {
                clearPool(pool.getName());
            }
        }
    }


    //write lock
    private void createPool(String serviceName) throws Exception {
        Lock writeLock = lock.writeLock();
        try {
            writeLock.lock();
            // Removes and closes any existing pool under the same name first, so the map never
            // holds two pools for one name.
            closePool(serviceName);

            // Each pool gets its own factory instance, bound to this service name before the pool
            // is built.
            PooledDataflowProcessFactory pof = dfFactoryFactory.createFactory();
            pof.setServiceName(serviceName);
            ServicePool serviceDFPool = new ServicePool(serviceName, getPoolConfiguration(serviceName), pof);
            pooledServices.put(serviceName, serviceDFPool);
        }
        finally {
            writeLock.unlock();
        }
    }


    //write lock
    private void removePool(String name) throws Exception {
        Lock writeLock = lock.writeLock();
        try {
            writeLock.lock();
            closePool(name);
        }
        finally {
            writeLock.unlock();
        }
    }

    private void closePool(String name)
            throws Exception {
        // The entry is removed before closing, so lookups stop returning the pool even if close
        // throws.
        ServicePool pool = pooledServices.remove(name);
        if (pool != null) {
            pool.close();
        }
    }

    private void clearPools() {
        // Each clear waits until that pool's borrowed objects are returned, so a refresh can block
        // for as long as a dataflow stays checked out.
        for (String serviceName : pooledServices.keySet()) {
            clearPool(serviceName);
        }
    }
    private void clearPool(String serviceName) {
        ServicePool pool = pooledServices.get(serviceName);
        if (pool != null) {
            // Discards idle objects, then applies the refreshed defaults with the per-service
            // maxActive override, the same way getPoolConfiguration does.
            pool.clear();
            ServicePoolConfig config = defaultConfiguration.clone();
            if (poolSizes.containsKey(serviceName)) {
                config.maxActive = poolSizes.get(serviceName);
            }
            pool.setConfiguration(config);
        }
    }

    private void updatePoolSizes(Properties configProperties) {
        for (Object key : configProperties.keySet()) {
            // Before initialization every listed service keeps its size; afterwards a size is
            // stored only if that service already has a pool, and other services fall back to the
            // default maxActive.
            if (!initialized || pooledServices.containsKey(key)) {
                // The value must parse as an int; a non-numeric attribute throws
                // NumberFormatException, which ends the refresh.
                int size = Integer.valueOf(configProperties.getProperty((String) key));
                poolSizes.put((String) key, size);
            }
        }
    }

    @SystemMethod
    private void refreshPoolSizes() throws IOException {
        // at this point we load services from configuration and refresh pool sizes
        poolSizes = new HashMap<String, Integer>();
        Collection<ServiceConfiguration> services = serviceConfigurationProvider.listServices();
        // A null service list leaves poolSizes empty, so every pool then uses the default
        // maxActive.
        if (services != null) {
            Properties configProperties = new Properties();
            for (ServiceConfiguration service : services) {
                String serviceName = service.getName();
                Map<String, String> attributes = service.getAttributes();
                if (attributes != null && attributes.get(serviceName) != null) {
                    // The size comes from the attribute keyed by the service's own name; a service
                    // without that attribute gets the pool default of 8.
                    configProperties.put(serviceName, service.getAttributes().get(serviceName));
                }
                else {
                    configProperties.put(serviceName, String.valueOf(GenericObjectPool.DEFAULT_MAX_ACTIVE));
                }
            }
            updatePoolSizes(configProperties);
        }
    }

    private void refreshDefaultConfiguration() throws IOException {
        // If the file is missing from confDir, the defaults are reset to a fresh ServicePoolConfig
        // rather than keeping the previous ones.
        File configFile = new File(confDir, DEFAULT_CONFIG_FILENAME);
        if (configFile.exists()) {
            try (InputStream input = new FileInputStream(configFile)) {
                ServicePoolConfigReader reader = new ServicePoolConfigReader();
                defaultConfiguration = reader.load(input);
            }
        }
        else  {
            defaultConfiguration = new ServicePoolConfig();
        }
    }
}
