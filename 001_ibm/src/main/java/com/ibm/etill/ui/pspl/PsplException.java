package com.ibm.etill.ui.pspl;

/**
 * Thrown when a PSPL file cannot be found, read or understood.
 * Unchecked, since the PSPL accessors throw it without declaring it.
 */
public class PsplException extends RuntimeException {

    public PsplException() {
        super();
    }

    /**
     * PsplParser builds the message from the file's system ID and the cause.
     */
    public PsplException( String message ) {
        super( message );
    }
}
