package com.pb.spectrum.platform.server.runtime.core.component.remote;

/**
 * Thrown by a method invoker to pass a remote component's own exception through: the cause is
 * rethrown to the caller unchanged instead of being taken as a failure of the component.
 */
public class RemoteComponentWrappedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteComponentWrappedException(Throwable cause) {
        super(cause);
    }
}
