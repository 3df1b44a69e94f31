/*
 * Immutable holder for one request payload; the payload must itself be Serializable because it is
 * a field of this Serializable message and is written with it. A null payload is accepted.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;

/**
 * A micro-flow request message carrying one payload, e.g. a UrlRequestPayload.
 */
public class MicroFlowRequest implements Serializable {

    private final Serializable payload;

    public MicroFlowRequest(Serializable payload) {
        this.payload = payload;
    }

    public Serializable getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "MicroFlowRequest{payload=" + payload + '}';
    }
}
