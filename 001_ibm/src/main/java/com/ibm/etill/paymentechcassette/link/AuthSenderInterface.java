package com.ibm.etill.paymentechcassette.link;

/**
 * Sends the bytes of one authorization record to the online host; used by the
 * retransmitter to resend outstanding authorizations.
 */
public interface AuthSenderInterface
{
    /**
     * Throws PaymentechNetworkingException when the record cannot be sent.
     */
    void transmitAuth(byte[] authBytes) throws PaymentechNetworkingException;
}
