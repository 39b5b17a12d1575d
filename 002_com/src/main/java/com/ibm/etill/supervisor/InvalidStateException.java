/*
 * Unchecked exception, built with or without a message, that adds no state of its own.
 */
package com.ibm.etill.supervisor;

/**
 * Invalid State
 *
 */
 public final class InvalidStateException extends RuntimeException {

    public InvalidStateException() {
    }

    public InvalidStateException(String s) {
        super(s);
    }
    
} // end InvalidStateException.java
