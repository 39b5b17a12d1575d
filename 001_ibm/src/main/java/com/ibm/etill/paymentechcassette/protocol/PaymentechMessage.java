package com.ibm.etill.paymentechcassette.protocol;

/**
 * A Paymentech message: the record that is sent to or received from the host.
 */
public class PaymentechMessage
{
    /**
     * Null until a request builds its record or a response parses one. Each parseRecord call
     * replaces it.
     */
    private PaymentechRecord messageRecord = null;

    public PaymentechMessage()
    {
        super();
    }

    /**
     * Returns the record of this message, or null if none has been set.
     */
    public PaymentechRecord getMessageRecord()
    {
        return messageRecord;
    }

    public void setMessageRecord(PaymentechRecord record)
    {
        messageRecord = record;
    }
}
