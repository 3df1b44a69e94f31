package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

/**
 * Receives micro-flow responses.
 */
public interface MicroFlowResponseReceiver extends MicroflowReceiver<MicroFlowResponse> {
}
