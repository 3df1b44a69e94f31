/*
 * Exercises the library from main, one step after another: sorting generated rows and pre-keyed
 * byte records, round-tripping a row through the serializer, exchanging a micro-flow request and
 * response over a loopback Hazelcast member, sending requests through pooled services behind a
 * gateway with monitoring and JMX, answering a remote component's call through an invoker, and
 * closing a Spring context while a dataflow stage runs. The Hazelcast member is the only resource
 * passed between methods, and main shuts it down before the pooling step starts.
 */
package example;

import com.g1.dcg.component.remote.RemoteComponent;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.SortColumn;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.runtime.api.monitors.service.LogEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.stream.VMInfo;
import com.pb.spectrum.platform.server.runtime.core.component.remote.RemoteComponentAspect;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceCacheAspect;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Dataflow;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast.HazelcastMicroFlowMessageFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file.UrlRequestPayload;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory.ListResponsePayload;
import com.pb.spectrum.platform.server.runtime.core.gateway.impl.DefaultGateway;
import com.pb.spectrum.platform.server.runtime.core.monitors.MonitorRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceRegisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.ServiceUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.PooledDataflowProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.service.monitor.ServiceRequestMonitor;
import com.pb.spectrum.platform.server.runtime.core.sort.DataMapSerializer;
import com.pb.spectrum.platform.server.runtime.core.sort.RowSorterFactory;
import com.pb.spectrum.platform.server.runtime.core.sort.RowSorterImpl;
import com.pb.spectrum.platform.server.runtime.core.sort.SerializerFactory;
import com.pb.spectrum.platform.server.runtime.core.sort.SortIndex;

import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.aspectj.lang.Aspects;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

/**
 * Plays a caller's part for every job of the library. Run it with the aspectjweaver javaagent.
 */
public class LibraryExample {

    /** A caller's remote component: its calls are answered by the invoker set on it. */
    @RemoteComponent
    public static class Greeter {
        /**
         * The body is the local answer; callRemoteComponent installs an invoker for this bean
         * before calling it, so the printed text tells which side answered.
         */
        public String greet(String name) {
            return "local " + name;
        }
    }

    /** A caller's dynamic stage, whose Spring context must outlive the dataflow runs using it. */
    public static class UpperCaseStage extends DynamicStage {
        /**
         * Upper-cases with the JVM's default locale, so the result for some letters depends on
         * that locale.
         */
        public String apply(String value) {
            return value.toUpperCase();
        }
    }

    /** A caller's pooled dataflow process factory: each process upper-cases the "name" field. */
    static class UpperCaseProcessFactory extends BasePoolableObjectFactory<PooledDataflowProcess>
            implements PooledDataflowProcessFactory {

        /**
         * The name is ignored, so every service built from this factory gets the same process.
         */
        public void setServiceName(String serviceName) {
        }

        /**
         * Empty, because the process built here uses no named stages.
         */
        public Set<String> getStageNames() {
            return Set.of();
        }

        /**
         * Each pooled process is a stateless lambda that keeps nothing between requests; it
         * returns one output row per input row, in input order.
         */
        public PooledDataflowProcess makeObject() {
            return request -> {
                List<DataMap> output = new ArrayList<>();
                for (DataMap row : request.getDataMaps()) {
                    // Cloned before the put below, so the output row starts from the row's
                    // original fields.
                    DataMap result = row.clone();
                    // put returns the previous name, which is upper-cased into the clone while the
                    // input row itself is left holding "processed"; for {name=ada} the output is
                    // {name=ADA}. A row without a name makes put return null, and toString then
                    // throws NullPointerException, so every row must carry a name.
                    result.put("name", row.put("name", "processed").toString().toUpperCase());
                    output.add(result);
                }
                return new ServiceResponse(output);
            };
        }
    }

    /**
     * The finally shuts the Hazelcast member down even if the exchange throws; none of the later
     * steps use it.
     */
    public static void main(String[] args) throws Exception {
        sortRows();
        sortPreKeyedRecords();
        serializeRow();
        HazelcastInstance hz = startMember();
        try {
            sendMicroFlowMessages(hz);
        } finally {
            hz.shutdown();
        }
        processThroughPools();
        callRemoteComponent();
        closeContextDuringRun();
        System.out.println("VMInfo: " + new VMInfo(false, 256, 1024, "-Xss1m", Map.of("LANG", "C"),
                Map.of("file.encoding", "UTF-8"), 30));
    }

    /**
     * Builds 1000 rows whose city cycles through Oslo, Lima, Kyiv and null by id modulo 4, so 250
     * rows have a null city; amount is null when the first draw is 0 and otherwise is a second
     * draw below 500. The seed 7 gives the same rows on every run.
     */
    private static void sortRows() throws Exception {
        RowSorterFactory factory = new RowSorterFactory(100, 4, true, NullPrecedenceType.NULLS_LAST,
                Files.createTempDirectory("sort").toString());
        // City keeps DEFAULT null precedence, which per NullPrecedenceType defers to the global
        // setting; the factory is given NULLS_LAST. Amount, sorted descending, sets NULLS_FIRST
        // for itself.
        RowSorterImpl sorter = factory.createRowSorter(List.of(new SortColumn("city", 1),
                new SortColumn("amount", -1, NullPrecedenceType.NULLS_FIRST)), new DataMapFactory());
        String[] cities = {"Oslo", "Lima", "Kyiv", null};
        Random random = new Random(7);
        for (int i = 0; i < 1000; i++) {
            DataMap row = new DataMap();
            row.put("id", i);
            row.put("city", cities[i % 4]);
            row.put("amount", random.nextInt(10) == 0 ? null : random.nextInt(500));
            sorter.add(row);
        }
        sorter.sort();
        System.out.println("Sort: 1000 rows by city asc, amount desc (nulls first), threshold 100,"
                + " external cache 4, compressed; first and last rows:");
        // The loop prints the first three rows and leaves row holding the last one for the final
        // line; if the sorter returns no rows, that line prints null.
        Iterator<?> rows = sorter.getRowIterator();
        DataMap row = null;
        for (int i = 0; rows.hasNext(); i++) {
            row = (DataMap) rows.next();
            if (i < 3) {
                System.out.println("  " + row);
            }
        }
        System.out.println("  ... " + row);
    }

    /**
     * Adds five records, each a one-element key array with a byte payload, instead of DataMaps,
     * and reads them back through sort indexes rather than as rows.
     */
    private static void sortPreKeyedRecords() throws Exception {
        RowSorterImpl sorter = new RowSorterFactory(2, 4, false, NullPrecedenceType.NULLS_LAST,
                Files.createTempDirectory("sort").toString())
                .createRowSorter(List.of(new SortColumn("key", 1)), new DataMapFactory());
        String[] words = {"pear", "apple", "fig", "cherry", "banana"};
        for (String word : words) {
            // The word is both the only key, matching the single "key" sort column, and, as UTF-8
            // bytes, the payload that is decoded again with the same charset below.
            sorter.add(new Comparable[] {word}, word.getBytes(StandardCharsets.UTF_8));
        }
        sorter.sort();
        List<String> sorted = new ArrayList<>();
        // getData returns the payload stored with each key, so the list shows the words in the
        // order the sorter gives.
        for (Iterator<SortIndex> records = sorter.getSortIndexIterator(); records.hasNext();) {
            sorted.add(new String(records.next().getData(), StandardCharsets.UTF_8));
        }
        System.out.println("Pre-keyed records " + List.of(words) + " spilled past a threshold of 2 -> " + sorted);
    }

    /**
     * The row mixes a String, the library's Date and Time, a BigDecimal and a null value, so the
     * printed result shows how each kind comes back from deserialize; the byte count is printed
     * between the two rows.
     */
    private static void serializeRow() throws Exception {
        DataMapSerializer serializer = SerializerFactory.createSerializer(new DataMapFactory());
        DataMap row = new DataMap();
        row.put("name", "Ada");
        row.put("born", new Date(-4_575_340_800_000L));
        row.put("at", new Time(45_000_000L));
        row.put("balance", new BigDecimal("12.50"));
        // LinkedHashMap accepts a null value, so the "none" key stays in the row.
        row.put("none", null);
        byte[] bytes = serializer.serialize(row);
        System.out.println("Serialize: " + row + " -> " + bytes.length + " bytes -> " + serializer.deserialize(bytes));
    }

    /**
     * Binds the member to the loopback interface and turns off multicast and auto-detection
     * joining, so it starts as a cluster of one without looking for other members; phone-home and
     * logging are turned off as well.
     */
    private static HazelcastInstance startMember() {
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.logging.type", "none");
        config.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getAutoDetectionConfig().setEnabled(false);
        return Hazelcast.newHazelcastInstance(config);
    }

    /**
     * All four endpoints use the correlation id "job-1", which is what pairs each receiver with
     * its sender. Each send comes before its receive in this one thread, so no other thread has to
     * produce the message.
     */
    private static void sendMicroFlowMessages(HazelcastInstance hz) throws Exception {
        HazelcastMicroFlowMessageFactory factory = new HazelcastMicroFlowMessageFactory();
        factory.setHazelcastInstance(hz);
        factory.setTimeoutInMillis(5000);
        // Creating the URL does not open the file; only the URL travels as the payload.
        factory.createRequestSender("job-1").send(new MicroFlowRequest(new UrlRequestPayload(new URL("file:/data/in.csv"))));
        MicroFlowRequest request = factory.createRequestReceiver("job-1").receive();
        System.out.println("Micro-flow request received: " + request.getPayload());
        DataMap row = new DataMap(Map.of("name", "Ada"));
        factory.createResponseSender("job-1").send(new MicroFlowResponse(
                new ListResponsePayload(List.of(row), List.of(List.of(row)))));
        MicroFlowResponse response = factory.createResponseReceiver("job-1").receive();
        System.out.println("Micro-flow response received: " + response.getPayload());
    }

    /**
     * One publisher is handed to both the monitor and the pool manager, and the registration
     * events are dispatched through it. The manager is initialized before those events are
     * dispatched, the gateway then calls both services, and JMX reads the pool state before and
     * after Quiet is unregistered.
     */
    private static void processThroughPools() throws Exception {
        ProductEventRuntimePublisher publisher = new ProductEventRuntimePublisher();
        // The listener is registered for LogEvent and its subclasses only.
        publisher.registerListener(event -> System.out.println("LogEvent: request "
                + event.getRequest().getDataMaps() + ", response " + event.getResponse().getDataMaps()), LogEvent.class);
        MonitorRuntimeManager monitors = new MonitorRuntimeManager();
        // Service-request monitoring is enabled for the name "Upper" and not for "Quiet".
        monitors.setEnabled(MonitorType.ServiceRequest, "Upper", true);
        // aspectOf returns the woven singleton aspect, so these setters configure the instance
        // that intercepts the calls.
        ServiceRequestMonitor monitor = Aspects.aspectOf(ServiceRequestMonitor.class);
        monitor.setMonitorRuntimeManager(monitors);
        monitor.setDispatcher(publisher);

        ServiceConfiguration upper = new ServiceConfiguration("Upper", Map.of("Upper", "2"));
        // Quiet is configured with null attributes, unlike Upper.
        ServiceConfiguration quiet = new ServiceConfiguration("Quiet", null);
        ServiceDataflowPoolManager manager = new ServiceDataflowPoolManager();
        manager.setConfDir(Files.createTempDirectory("conf").toString());
        // The provider lists both configurations, and the method reference creates a new process
        // factory each time one is asked for.
        manager.setServiceConfigurationProvider(() -> List.of(upper, quiet));
        manager.setDataflowProcessFactoryFactory(UpperCaseProcessFactory::new);
        manager.setEventDispatcher(publisher);
        manager.initialize();
        publisher.dispatch(new ServiceRegisteredEvent(upper));
        publisher.dispatch(new ServiceRegisteredEvent(quiet));

        DefaultGateway gateway = new DefaultGateway();
        gateway.setServiceDataflowPoolManager(manager);
        for (String service : new String[] {"Upper", "Quiet"}) {
            // Map.of is immutable, so the row is copied into a DataMap, and the list is wrapped in
            // an ArrayList so that the request holds a modifiable list.
            List<DataMap> input = List.of(new DataMap(Map.of("name", "ada")));
            System.out.println("Gateway " + service + ": " + input + " -> "
                    + gateway.process(new ServiceRequest(service, new ArrayList<>(input))).getDataMaps());
        }

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
        exporter.setServer(server);
        // Turned off so the manager is registered under its own name, without an identity suffix;
        // the fixed ObjectName below must match that name.
        exporter.setEnsureUniqueRuntimeObjectNames(false);
        exporter.registerManagedResource(manager);
        ObjectName name = new ObjectName("com.pb.spectrum.platform.runtime:manager=ServiceDataflowPoolManager");
        System.out.println("JMX PoolStatus: " + server.getAttribute(name, "PoolStatus"));
        System.out.println("JMX PoolSizes: " + server.getAttribute(name, "PoolSizes"));
        publisher.dispatch(new ServiceUnregisteredEvent(quiet));
        System.out.println("After unregistering Quiet, JMX PoolStatus: " + server.getAttribute(name, "PoolStatus"));
        // destroy unregisters the MBeans this exporter registered with the platform server.
        exporter.destroy();
    }

    /**
     * The invoker ignores the target and answers from the method name and the first argument: when
     * greet("Ada") is routed to it, the result is "remote greet Ada", while "local Ada" would mean
     * the body ran.
     */
    private static void callRemoteComponent() {
        Greeter greeter = new Greeter();
        Aspects.aspectOf(RemoteComponentAspect.class).setMethodInvoker(
                (method, arguments) -> "remote " + method.getName() + " " + arguments[0], greeter);
        System.out.println("Remote component: greet(\"Ada\") -> " + greeter.greet("Ada"));
    }

    /**
     * The context is refreshed before use and bound to the stage through the aspect; the stage
     * closes it mid-run, and isActive is printed inside the stage and again after run returns.
     */
    private static void closeContextDuringRun() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        UpperCaseStage stage = new UpperCaseStage();
        Aspects.aspectOf(ResourceCacheAspect.class).setRefCountContext(context, stage);
        Dataflow dataflow = new Dataflow();
        // The single stage runs on a pool thread; run blocks until it ends and rethrows its
        // failure, so the last print comes only after the close.
        dataflow.add(options -> {
            System.out.println("Dataflow stage: " + stage.apply(String.valueOf(options.get("input"))));
            context.close();
            System.out.println("Context closed during the run; active: " + context.isActive());
        });
        // The options map is immutable; the stage only reads "input" from it.
        dataflow.run(Map.of("input", "ada"));
        System.out.println("After the run; context active: " + context.isActive());
    }
}
