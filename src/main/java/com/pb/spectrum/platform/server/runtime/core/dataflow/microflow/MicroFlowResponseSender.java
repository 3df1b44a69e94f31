package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

/**
 * Sends micro-flow responses.
 */
public interface MicroFlowResponseSender extends MicroflowSender<MicroFlowResponse> {
}
