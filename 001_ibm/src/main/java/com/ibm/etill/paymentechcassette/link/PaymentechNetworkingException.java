package com.ibm.etill.paymentechcassette.link;

/**
 * A failure talking to a Paymentech host. The secondary return code tells which (30000 no
 * answer after the retries, 30001 cannot connect, 30002 write failed, 30003 connection
 * failed, 30005 link terminated, 30006 link stopped, 30010 answer not understood).
 */
public class PaymentechNetworkingException extends Exception
{
    private short secondaryReturnCode;

    public PaymentechNetworkingException(short secondaryReturnCode)
    {
        // The code is also put in the message, so logs show it without calling
        // getSecondaryReturnCode.
        super("Paymentech networking failure " + secondaryReturnCode);
        this.secondaryReturnCode = secondaryReturnCode;
    }

    public short getSecondaryReturnCode()
    {
        return secondaryReturnCode;
    }
}
