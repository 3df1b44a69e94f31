package com.g1.dcg.stage.sort;

/**
 * Thrown when rows cannot be added or sorted.
 */
public class SortException extends Exception {

    public SortException(String message) {
        super(message);
    }

    public SortException(Throwable cause) {
        super(cause);
    }
}
