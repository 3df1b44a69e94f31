package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

/**
 * Sends micro-flow requests.
 */
public interface MicroFlowRequestSender extends MicroflowSender<MicroFlowRequest> {
}
