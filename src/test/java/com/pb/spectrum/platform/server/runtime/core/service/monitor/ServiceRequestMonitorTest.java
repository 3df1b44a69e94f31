/*
 * Checks that the ServiceRequestMonitor aspect publishes a LogEvent for a request sent through
 * DefaultGateway only when ServiceRequest monitoring is on for that service and the call succeeds.
 * It also checks that the event holds its own copies of the request and the response. Each test
 * builds the whole chain in process: a fresh publisher that feeds the event list, the pool manager
 * from TestProcessFactory, and the services S and T registered on it.
 */
package com.pb.spectrum.platform.server.runtime.core.service.monitor;

import static org.junit.Assert.*;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.DefaultGateway;
import com.pb.spectrum.platform.server.runtime.core.monitors.MonitorRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.TestProcessFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.Aspects;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceRequestMonitorTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final List<LogEvent> events = new ArrayList<>();
    private final MonitorRuntimeManager monitors = new MonitorRuntimeManager();
    private ServiceDataflowPoolManager manager;
    private final DefaultGateway gateway = new DefaultGateway();

    /**
     * The aspect is a singleton, so its dispatcher and monitor manager are set again here to point
     * at this test's event list. Only S is switched on or off, and T is never enabled. A key of
     * "name" gives a normal row; "fail" makes the process throw.
     */
    private ServiceResponse process(boolean monitored, String key) throws Exception {
        ProductEventRuntimePublisher publisher = new ProductEventRuntimePublisher();
        publisher.registerListener(events::add, LogEvent.class);
        var monitor = Aspects.aspectOf(ServiceRequestMonitor.class);
        monitor.setDispatcher(publisher);
        monitor.setMonitorRuntimeManager(monitors);
        monitors.setEnabled(MonitorType.ServiceRequest, "S", monitored);
        manager = TestProcessFactory.manager(dir.getRoot(), publisher, List.of(), Map.of());
        publisher.dispatch(new ServiceRegisteredEvent(new ServiceConfiguration("S", null)));
        publisher.dispatch(new ServiceRegisteredEvent(new ServiceConfiguration("T", null)));
        gateway.setServiceDataflowPoolManager(manager);
        return gateway.process(new ServiceRequest("S", List.of(new DataMap(Map.of(key, "a")))));
    }

    @Test
    public void monitoredCallLogsInputAndResponseCopy() throws Exception {
        ServiceResponse response = process(true, "name");
        assertEquals("A", response.getDataMaps().get(0).get("name"));
        // T goes through the same gateway but is not monitored, so exactly one event exists.
        ServiceResponse unmonitored = gateway.process(new ServiceRequest("T", List.of(new DataMap(Map.of("name", "b")))));
        assertEquals("B", unmonitored.getDataMaps().get(0).get("name"));
        assertEquals(1, events.size());
        // Processing overwrote the input row's "name" with "done", yet the logged request still
        // reads "a"; changing the returned row afterwards leaves the logged response at "A".
        assertEquals("a", events.get(0).getRequest().getDataMaps().get(0).get("name"));
        response.getDataMaps().get(0).put("name", "changed");
        assertEquals("A", events.get(0).getResponse().getDataMaps().get(0).get("name"));
    }

    @Test
    public void unmonitoredCallLogsNothing() throws Exception {
        assertEquals("A", process(false, "name").getDataMaps().get(0).get("name"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void failingCallLogsNothing() throws Exception {
        // The IllegalStateException from the process reaches the caller with its message intact,
        // and no event is sent.
        assertEquals("fail", assertThrows(IllegalStateException.class, () -> process(true, "fail")).getMessage());
        assertTrue(events.isEmpty());
        // The failed process went back to the pool: none is lent and one is idle.
        assertEquals("[numActive=0, numIdle=1]", manager.getPool("S").toString());
    }
}
