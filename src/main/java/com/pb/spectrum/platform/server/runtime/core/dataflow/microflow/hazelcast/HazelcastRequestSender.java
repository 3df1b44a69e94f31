/*
 * Gives the generic queue sender the request type, so the factory can hand it out as a
 * MicroFlowRequestSender. Sending, the time-to-live and closing all come from HazelcastSender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.collection.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestSender;

public class HazelcastRequestSender extends HazelcastSender<MicroFlowRequest> implements MicroFlowRequestSender {

    HazelcastRequestSender(IQueue<MicroFlowRequest> queue, long timeToLive) {
        super(queue, timeToLive);
    }

}
