/*
 * Builds the request for a settled batch's response file. The constructor lays out an
 * identification group and an end-of-file group, each closed by the record separator, and sets
 * them as the message record; in test mode it also attaches a test record. createResponseObject
 * turns the host's reply bytes into a PaymentechRFRResponse, which indexes the detail records by
 * merchant order number.
 */
package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * Request for the response file (RFR) of a settled batch: the presenter and submitter
 * identification, "RFR" and the batch date, followed by the end of file record.
 */
public class PaymentechRFRRequest extends PaymentechRequest
{
    public PaymentechRFRRequest(boolean inTestMode,
                                ParameterTable testParameters,
                                String batchDate,
                                PaymentechMerchantAccount merchantAccount)
                                throws PaymentechFormatException
    {
        super();
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechRFRRequest.PaymentechRFRRequest()");

        PaymentechGroup group = new PaymentechGroup(0);
        group.addField(FIELD_CONSTANT_NAME.copy("PID="));
        // merchantAccount must not be null, because its getters are called directly. Each ID is
        // zero-padded to six digits by its numeric template.
        group.addField(FIELD_PID.copy(merchantAccount.getPresentersID()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_PID_PWD.copy(merchantAccount.getPIDPassword()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("SID="));
        group.addField(FIELD_SID.copy(merchantAccount.getSubmittersID()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_SID_PWD.copy(merchantAccount.getSIDPassword()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("RFR"));
        // The " " given to each filler comes out as blanks of the filler's full width: 2 before
        // the date and 45 after it.
        group.addField(FIELD_FILLER2.copy(" "));
        group.addField(FIELD_DATE_CREATED.copy(batchDate));
        group.addField(FIELD_FILLER45.copy(" "));
        group.addField(PaymentechRecord.RECORD_SEPARATOR);

        // The end-of-file group is added after the identification group, so it is written second.
        PaymentechGroup eof = new PaymentechGroup(1);
        eof.addField(FIELD_EOF_CHARS.copy("EOFEOFEOF"));
        eof.addField(PaymentechRecord.RECORD_SEPARATOR);

        PaymentechRecord record = new PaymentechRecord();
        record.addGroup(group);
        record.addGroup(eof);
        setMessageRecord(record);

        // A simulated host keeps no response file, so the test record holds no answer.
        if (inTestMode)
            testRecord = new PaymentechTestRecord(testParameters, null);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechRFRRequest.PaymentechRFRRequest()");
    }

    public PaymentechResponse createResponseObject(byte[] data) throws PaymentechFormatException
    {
        // The data may be null. PaymentechRFRResponse then returns with no details, so
        // isGoodRFRResponse is false and every getter gives its default.
        return new PaymentechRFRResponse(data);
    }
}
