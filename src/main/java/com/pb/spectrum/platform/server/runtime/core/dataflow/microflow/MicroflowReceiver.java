package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import com.pb.spectrum.platform.server.runtime.api.microflow.MicroFlowException;

/**
 * Receives micro-flow messages of one kind sent for a correlation id.
 */
public interface MicroflowReceiver<T> {

    T receive() throws MicroFlowException;
}
