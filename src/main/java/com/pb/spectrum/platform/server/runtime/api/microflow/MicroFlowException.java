package com.pb.spectrum.platform.server.runtime.api.microflow;

/**
 * Thrown when a micro-flow message cannot be sent or received.
 */
public class MicroFlowException extends Exception {

    public MicroFlowException(String message) {
        super(message);
    }

    public MicroFlowException(String message, Throwable cause) {
        super(message, cause);
    }
}
