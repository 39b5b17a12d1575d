package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechResponse;

/**
 * One detail record of a response file, parsed from its bytes.
 */
public class PaymentechRFRRecord extends PaymentechResponse
{
    public PaymentechRFRRecord(byte[] data) throws PaymentechFormatException
    {
        super();
        // The whole array is one detail record. data must not be null, since its length is read
        // before parseRecord's null check.
        parseRecord(PaymentechRFRResponse.RFR_RECORD_FIELDS, data, 0, data.length);
    }
}
