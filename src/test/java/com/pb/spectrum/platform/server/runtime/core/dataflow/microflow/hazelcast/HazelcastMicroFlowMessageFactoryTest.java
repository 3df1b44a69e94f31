/*
 * Exercises HazelcastMicroFlowMessageFactory on one local Hazelcast member. Senders and receivers
 * made for the same id share a queue, requests and responses with the same id use separate queues,
 * and payloads come back equal after passing through Hazelcast. The member starts once for the
 * class and shuts down after it; the tests use different ids, so queues from one test do not feed
 * the other.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.g1.dcg.stage.DataMap;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file.UrlRequestPayload;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.file.UrlResponsePayload;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.memory.ListResponsePayload;

import java.io.Closeable;
import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HazelcastMicroFlowMessageFactoryTest {

    private static HazelcastInstance hz;
    private final HazelcastMicroFlowMessageFactory factory = new HazelcastMicroFlowMessageFactory();

    @BeforeClass
    public static void startMember() {
        // Usage reporting is off, the member binds to loopback only, and multicast and
        // auto-detection are off, so the member stays alone and does not look for or join other
        // members.
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getAutoDetectionConfig().setEnabled(false);
        hz = Hazelcast.newHazelcastInstance(config);
    }

    @AfterClass
    public static void stopMember() {
        hz.shutdown();
    }

    @Test
    public void messagesArriveEqualOnTheQueuesOfTheirId() throws Exception {
        factory.setHazelcastInstance(hz);
        // The receive timeout: on an empty queue, receive returns null after this many
        // milliseconds.
        factory.setTimeoutInMillis(500);
        URL in = new URL("file:/in.csv");
        List<URL> out = List.of(new URL("file:/out.csv"));
        DataMap row = new DataMap(Map.of("name", "a", "n", 1));
        // Two forms of UrlResponsePayload, with and without the extra map, and a
        // ListResponsePayload; all are compared with equals after the round trip.
        Serializable[] responses = {new UrlResponsePayload(in, out),
                new UrlResponsePayload(in, out, Map.of("b", new URL("file:/b.properties"))),
                new ListResponsePayload(List.of(row), List.of(List.of(row.clone())))};
        for (Serializable payload : responses) {
            factory.createResponseSender("a").send(new MicroFlowResponse(payload));
        }
        // A request on id "b" is sent first, to show that it does not land on the "a" request
        // queue.
        factory.createRequestSender("b").send(new MicroFlowRequest(new UrlRequestPayload(null)));
        var sender = factory.createRequestSender("a");
        sender.send(new MicroFlowRequest(new UrlRequestPayload(in)));
        // Sent between two real requests, yet the receiver gets the two real ones back to back and
        // then null, so a null send leaves nothing on the queue.
        sender.send(null);
        sender.send(new MicroFlowRequest(new UrlRequestPayload(null)));

        var requests = factory.createRequestReceiver("a");
        assertEquals(new UrlRequestPayload(in), requests.receive().getPayload());
        assertEquals(new UrlRequestPayload(null), requests.receive().getPayload());
        // The queue is now empty, so receive waits out the 500 ms timeout and returns null.
        assertNull(requests.receive());
        // The responses on "a" were sent before the requests but wait on their own queue, and they
        // come back in send order.
        var receiver = factory.createResponseReceiver("a");
        for (Serializable payload : responses) {
            assertEquals(payload, receiver.receive().getPayload());
        }
        assertEquals(new UrlRequestPayload(null), factory.createRequestReceiver("b").receive().getPayload());
    }

    @Test
    public void receiverTimesOutAndCloseDestroysTheQueue() throws Exception {
        factory.setHazelcastInstance(hz);
        factory.setTimeoutInMillis(100);
        var receiver = factory.createRequestReceiver("c");
        // Nothing has been sent yet, so this returns null after the 100 ms timeout.
        assertNull(receiver.receive());
        factory.createRequestSender("c").send(new MicroFlowRequest(new UrlRequestPayload(null)));
        ((Closeable) receiver).close();
        // The message sent just before close is gone: closing the receiver destroyed queue "c", so
        // a new receiver finds it empty.
        assertNull(factory.createRequestReceiver("c").receive());
    }
}
