package com.ibm.etill.visanetcassette.link;

/**
 * Thrown by the link layer when a request gets no usable answer from the host.
 * The secondary return code (30000-30023) tells what went wrong.
 */
public class VisaNetNetworkingException extends Exception {

    private short secondaryReturnCode;

    public VisaNetNetworkingException(short secondaryReturnCode) {
        super("VisaNet networking error " + secondaryReturnCode);
        // The code is put into the message, so logs show it without calling
        // getSecondaryReturnCode.
        this.secondaryReturnCode = secondaryReturnCode;
    }

    public short getSecondaryReturnCode() {
        return secondaryReturnCode;
    }
}
