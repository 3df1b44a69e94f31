/*
 * Tests ServiceDataflowPoolManager as built by TestProcessFactory.manager over a temporary conf
 * directory. A ServiceRegisteredEvent creates a pool for the service, and pool sizes come from the
 * service options or from the defaults in dataflow-pool-config.properties. Stage and service
 * events clear or close pools, and the manager is exported over JMX. Processes come from
 * TestProcessFactory, which makes a new object each time, so the identity of a borrowed process
 * shows whether its pool was cleared.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import static org.junit.Assert.*;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.stage.event.StageUnregisteredEvent;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

public class ServiceDataflowPoolManagerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final ProductEventRuntimePublisher publisher = new ProductEventRuntimePublisher();
    /**
     * A's own option "A"="3" gives its pool maxActive 3; B and D have no such entry, and C is not
     * listed at all, which the defaults test relies on.
     */
    private final List<ServiceConfiguration> services = List.of(
            new ServiceConfiguration("A", Map.of("A", "3", "x", "1")), new ServiceConfiguration("B", Map.of()),
            new ServiceConfiguration("D", Map.of("x", "2")));
    private ServiceDataflowPoolManager manager;

    /**
     * The manager is built on first use, so a test can write the properties file before initialize
     * reads it. The event carries a null configuration, and the pool is then looked up by name.
     */
    private ServicePool register(String name) throws Exception {
        if (manager == null) {
            manager = TestProcessFactory.manager(dir.getRoot(), publisher, services, Map.of("Outer", Set.of("Inner", "S")));
        }
        publisher.dispatch(new ServiceRegisteredEvent(new ServiceConfiguration(name, null)));
        return manager.getPool(name);
    }

    private void write(String properties) throws Exception {
        Files.writeString(new File(dir.getRoot(), "dataflow-pool-config.properties").toPath(), properties);
    }

    /**
     * When back is true the process is returned at once; when false it stays lent.
     */
    private static PooledDataflowProcess lend(ServicePool pool, boolean back) throws Exception {
        PooledDataflowProcess process = (PooledDataflowProcess) pool.borrowObject();
        if (back) {
            pool.returnObject(process);
        }
        return process;
    }

    @Test
    public void registeredServiceGetsAPool() throws Exception {
        ServicePool pool = register("A");
        DataMap row = new DataMap(Map.of("name", "a"));
        // TestProcessFactory upper-cases "name", so "a" becomes "A".
        assertEquals("A", lend(pool, true).process(new ServiceRequest("A", List.of(row))).getDataMaps().get(0).get("name"));
        assertEquals(3, pool.getMaxActive());
    }

    @Test
    public void propertiesFileSetsDefaults() throws Exception {
        // A keeps 3 from its own option, the listed services B and D get 8 rather than the file's
        // 5, and the unlisted C takes 5. The other file values show up in the default
        // configuration, while maxIdle, which the file does not set, reads 8.
        write("maxActive=5\nmaxWait=7\nwhenExhaustedAction=0\ntestOnBorrow=true");
        assertEquals(3, register("A").getMaxActive());
        assertEquals(8, register("B").getMaxActive());
        assertEquals(8, register("D").getMaxActive());
        assertEquals(5, register("C").getMaxActive());
        ServicePoolConfig c = manager.getDefaultConfiguration();
        assertTrue(c.maxWait == 7 && c.whenExhaustedAction == 0 && c.testOnBorrow && c.maxIdle == 8);
    }

    @Test
    public void stageEventsClearAndUnregisterCloses() throws Exception {
        ServicePool outer = register("Outer");
        ServicePool other = register("B");
        // Outer lists the stages Inner and S, and B lists none. Each lend returns its process, so
        // a pool that has not been cleared hands the same idle process back.
        Object kept = lend(other, true), first = lend(outer, true);
        // Unregistering stage S clears Outer, so its next process is a new one.
        publisher.dispatch(new StageUnregisteredEvent("S"));
        Object second = lend(outer, true);
        assertNotSame(first, second);
        // Registering the service Inner, which is also in Outer's stage set, clears Outer again,
        // while B keeps its idle process.
        register("Inner");
        assertNotSame(second, lend(outer, true));
        assertSame(kept, lend(other, true));

        // Unregistering Outer removes it from the manager and closes the pool, so later borrows
        // fail.
        publisher.dispatch(new ServiceUnregisteredEvent(new ServiceConfiguration("Outer", null)));
        assertNull(manager.getPool("Outer"));
        assertThrows(IllegalStateException.class, outer::borrowObject);
    }

    @Test
    public void clearWaitsForLentProcesses() throws Exception {
        ServicePool pool = register("A");
        PooledDataflowProcess lent = lend(pool, false);
        // clear runs on its own thread because it blocks while a process is lent. After 300 ms it
        // is still waiting, and it ends once the process is returned; the returned process is
        // dropped, not reused.
        Thread clear = new Thread(pool::clear);
        clear.start();
        clear.join(300);
        assertTrue(clear.isAlive());
        pool.returnObject(lent);
        clear.join(5000);
        assertFalse(clear.isAlive());
        assertNotSame(lent, lend(pool, true));
    }

    @Test
    public void jmx() throws Exception {
        register("A");
        AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        exporter.setServer(server);
        // Turned off so that the resource is exported under the fixed name built below, which the
        // reads use.
        exporter.setEnsureUniqueRuntimeObjectNames(false);
        exporter.registerManagedResource(manager);
        ObjectName name = new ObjectName("com.pb.spectrum.platform.runtime:manager=ServiceDataflowPoolManager");
        try {
            assertEquals(Map.of("A", 3), server.getAttribute(name, "PoolSizes"));
            assertEquals("[A[numActive=0, numIdle=0, totalRequests=0]]",
                    server.getAttribute(name, "PoolStatus").toString());
            // Changing the file and invoking refresh reloads the defaults, so maxActive then reads
            // 4.
            write("maxActive=4");
            server.invoke(name, "refresh", null, null);
            assertEquals(4, ((ServicePoolConfig) server.getAttribute(name, "DefaultConfiguration")).maxActive);
        }
        finally {
            // The platform MBean server lasts as long as the JVM, so the name is freed even when
            // an assertion fails.
            exporter.unregisterManagedResource(name);
        }
    }
}
