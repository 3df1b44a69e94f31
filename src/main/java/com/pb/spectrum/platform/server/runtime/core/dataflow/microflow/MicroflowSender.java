package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

/**
 * Sends micro-flow messages of one kind to the other end of a correlation id.
 */
public interface MicroflowSender<T> {

    void send(T message) throws MicroFlowException;
}
