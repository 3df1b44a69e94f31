/*
 * Gives the generic queue receiver the request type, so the factory can hand it out as a
 * MicroFlowRequestReceiver. Receiving, the timeout and closing all come from HazelcastReceiver.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.hazelcast;

import com.hazelcast.collection.IQueue;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.MicroFlowRequestReceiver;

public class HazelcastRequestReceiver extends HazelcastReceiver<MicroFlowRequest>
        implements MicroFlowRequestReceiver {

    HazelcastRequestReceiver(IQueue<MicroFlowRequest> queue, long timeout) {
        super(queue, timeout);
    }

}
