/*
 * Gives the generic queue receiver the response type, so the factory can hand it out as a
 * MicroFlowResponseReceiver. Receiving, the timeout and closing all come from HazelcastReceiver.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.collection.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponse;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowResponseReceiver;

public class HazelcastResponseReceiver extends HazelcastReceiver<MicroFlowResponse>
        implements MicroFlowResponseReceiver {

    HazelcastResponseReceiver(IQueue<MicroFlowResponse> queue, long timeout) {
        super(queue, timeout);
    }

}
