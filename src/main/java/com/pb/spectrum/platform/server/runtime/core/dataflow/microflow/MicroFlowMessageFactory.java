package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

/**
 * Creates the senders and receivers that carry the requests and responses of one correlation id.
 */
public interface MicroFlowMessageFactory {

    MicroFlowRequestSender createRequestSender(String correlationId);

    MicroFlowRequestReceiver createRequestReceiver(String correlationId);

    MicroFlowResponseSender createResponseSender(String correlationId);

    MicroFlowResponseReceiver createResponseReceiver(String correlationId);
}
