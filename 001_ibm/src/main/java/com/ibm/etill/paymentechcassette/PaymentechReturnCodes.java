package com.ibm.etill.paymentechcassette;

/**
 * Return codes of the Paymentech cassette. The cassette writes its codes in place, so the
 * implementers use none of them by name.
 */
public interface PaymentechReturnCodes
{
}
