package com.ibm.etill.paymentechcassette.link;

/**
 * Constants of the Paymentech link layer. The implementers use none by name.
 */
public interface PaymentechLLPConstants
{
}
