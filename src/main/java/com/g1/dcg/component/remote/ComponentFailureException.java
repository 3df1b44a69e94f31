package com.g1.dcg.component.remote;

/**
 * Thrown in place of a remote component's failure, so that the dataflow may go on processing.
 */
public class ComponentFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ComponentFailureException(Throwable cause) {
        super(cause);
    }
}
