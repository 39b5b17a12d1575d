package com.ibm.etill.visanetcassette.link;

/**
 * Implemented by the object that owns the auth link, so the retransmitter can
 * send an auth and its test record again.
 */
public interface AuthSenderInterface {

    /**
     * The auth and its test record go out in one call. A failure throws
     * VisaNetNetworkingException.
     */
    void transmitAuth(byte[] authBytes, byte[] testBytes) throws VisaNetNetworkingException;
}
