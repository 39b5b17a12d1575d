package com.ibm.etill.paymentechcassette.protocol;

import java.text.ParsePosition;

/**
 * Superclass of the messages received from the Paymentech host.
 */
public abstract class PaymentechResponse extends PaymentechMessage
{
    public PaymentechResponse()
    {
        super();
    }

    /**
     * Parses data[start..stop) into the given fields and makes them the message record
     * (one group).
     * @return the parsed fields
     */
    protected PaymentechField[] parseRecord(PaymentechField[] layout, byte[] data, int start, int stop)
        throws PaymentechFormatException
    {
        if (data == null)
            throw new PaymentechFormatException(layout[0].getName(), null);
        // Fields are read from start, not from the beginning of data, so one record of a
        // multi-record file can be parsed in place.
        PaymentechField[] fields = PaymentechField.parseFields(layout, data, start, stop, new ParsePosition(start));
        PaymentechGroup group = new PaymentechGroup(0);
        group.addFields(fields);
        PaymentechRecord record = new PaymentechRecord();
        record.addGroup(group);
        // Each call replaces the message record; after parsing a response file it holds the last
        // detail record.
        setMessageRecord(record);
        return fields;
    }

    /**
     * The value of a parsed field without its padding, or "" if it has none.
     */
    protected static String valueOf(PaymentechField field)
    {
        // Trimming drops the blank or zero padding, so a field that is all blanks reads as "".
        return (field == null || field.getValue() == null) ? "" : field.getValue().trim();
    }
}
