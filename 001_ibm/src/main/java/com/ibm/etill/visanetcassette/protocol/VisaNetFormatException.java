package com.ibm.etill.visanetcassette.protocol;

/**
 * Thrown when a VisaNet record cannot be built or parsed.
 */
public class VisaNetFormatException extends Exception {

    /**
     * Only a message is carried; callers put the bad bounds or text into it.
     */
    public VisaNetFormatException(String message) {
        super(message);
    }
}
