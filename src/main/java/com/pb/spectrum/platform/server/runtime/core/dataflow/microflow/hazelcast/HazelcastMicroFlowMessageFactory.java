/*
 * Builds the four endpoints of a microflow exchange (request sender and receiver, response sender
 * and receiver) on named Hazelcast queues. Each correlation id maps to one request queue and one
 * response queue. A sender and a receiver created for the same id and direction share one
 * distributed queue, because getQueue returns the same queue for the same name on any member.
 * setHazelcastInstance must be called before any create method. The timeout and time-to-live
 * values are copied into each endpoint when it is created, so later setter calls affect only
 * endpoints created afterwards.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.collection.IQueue;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowMessageFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;

public class HazelcastMicroFlowMessageFactory implements MicroFlowMessageFactory {

    private static final String MICROFLOW_QUEUE_PREFIX = "MicroFlow.";

    private HazelcastInstance hz;
    /**
     * A value of zero or less, including these -1 defaults, makes receivers block until a message
     * arrives and makes senders offer without waiting for room.
     */
    private long timeoutInMillis = -1;
    private long timeToLiveInMillis = -1;

    public void setHazelcastInstance(HazelcastInstance hz) {
        this.hz = hz;
    }

    public void setTimeoutInMillis(long value) {
        this.timeoutInMillis = value;
    }

    public void setTimeToLiveInMillis(long value) {
        this.timeToLiveInMillis = value;
    }

    @Override
    public MicroFlowRequestSender createRequestSender(String correlationId) {
        return new HazelcastRequestSender(getRequestQueue(correlationId), timeToLiveInMillis);
    }

    @Override
    public MicroFlowRequestReceiver createRequestReceiver(String correlationId) {
        return new HazelcastRequestReceiver(getRequestQueue(correlationId), timeoutInMillis);
    }

    @Override
    public MicroFlowResponseSender createResponseSender(String correlationId) {
        return new HazelcastResponseSender(getResponseQueue(correlationId), timeToLiveInMillis);
    }

    @Override
    public MicroFlowResponseReceiver createResponseReceiver(String correlationId) {
        return new HazelcastResponseReceiver(getResponseQueue(correlationId), timeoutInMillis);
    }

    private IQueue<MicroFlowRequest> getRequestQueue(String correlationId) {
        // The queue name is the prefix, the id and a direction suffix; for example, id abc gives
        // MicroFlow.abc.request here and MicroFlow.abc.response below, so the two directions never
        // share a queue.
        return hz.getQueue(MICROFLOW_QUEUE_PREFIX + correlationId + ".request");
    }

    private IQueue<MicroFlowResponse> getResponseQueue(String correlationId) {
        return hz.getQueue(MICROFLOW_QUEUE_PREFIX + correlationId + ".response");
    }

}
