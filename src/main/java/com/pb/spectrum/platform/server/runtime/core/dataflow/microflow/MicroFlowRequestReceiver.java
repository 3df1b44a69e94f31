package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

/**
 * Receives micro-flow requests.
 */
public interface MicroFlowRequestReceiver extends MicroflowReceiver<MicroFlowRequest> {
}
