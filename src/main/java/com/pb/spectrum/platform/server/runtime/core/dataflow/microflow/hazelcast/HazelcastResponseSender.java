/*
 * Gives the generic queue sender the response type, so the factory can hand it out as a
 * MicroFlowResponseSender. Sending, the time-to-live and closing all come from HazelcastSender.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.collection.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseSender;

public class HazelcastResponseSender extends HazelcastSender<MicroFlowResponse>
        implements MicroFlowResponseSender {

    HazelcastResponseSender(IQueue<MicroFlowResponse> queue, long timeToLive) {
        super(queue, timeToLive);
    }

}
