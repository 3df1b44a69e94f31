/*
 * Immutable holder for one response payload; the payload has to be Serializable since it is
 * written as a field of this Serializable message. Nothing rejects a null payload.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;

/**
 * A micro-flow response message carrying one payload, e.g. a UrlResponsePayload.
 */
public class MicroFlowResponse implements Serializable {

    private final Serializable payload;

    public MicroFlowResponse(Serializable payload) {
        this.payload = payload;
    }

    public Serializable getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "MicroFlowResponse{payload=" + payload + '}';
    }
}
