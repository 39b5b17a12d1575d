package com.ibm.etill.visanetcassette.protocol;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Authorization request to a VisaNet host. The request keeps its field values and
 * builds the 'D' record (and, in test mode, the test record) each time it is asked,
 * so a new sequence number, application type or retry state goes into the bytes.
 *
 * Field names (keys of the fields table): ACQUIRERBIN, MERCHANTNUMBER, STORE, TERMINAL,
 * MCC, COUNTRY, CITY, TIMEZONE, TRANSACTIONCODE, PAN, EXPIRY, AMOUNT, ORIGINALAMOUNT,
 * AVSSTREET, AVSPOSTALCODE, CVV2, CAVV, XID, UCAF, TRANSACTIONTYPE, PURCHASEORDER.
 */
public class VisaNetAuthRequest implements VisaNetFormatConstants {

    private Hashtable fields;
    private Hashtable testParameters;
    /**
     * Stays '4' until setApplicationType is called.
     */
    private char applicationType = '4';
    private int transactionSequenceNumber = 0;
    private boolean retryState = false;

    /**
     * @param fields          the request's field values (String values; absent = blank)
     * @param testParameters  the $TEST.* parameters, or null when no test record is sent
     */
    public VisaNetAuthRequest(Hashtable fields, Hashtable testParameters) {
        this.fields = fields;
        this.testParameters = testParameters;
    }

    public void setApplicationType(char type) throws VisaNetFormatException {
        // Must be one digit because it is written as the single byte right after the format byte.
        if (type < '0' || type > '9')
            throw new VisaNetFormatException("Application type must be a digit: " + type);
        applicationType = type;
    }

    public void setRetryStateOn(boolean on) {
        retryState = on;
    }

    public void setTransactionSequenceNumber(int tsn) {
        transactionSequenceNumber = tsn;
    }

    public int getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    private String f(String name) {
        Object v = fields.get(name);
        // An absent field becomes an empty string, so a missing key gives a blank field and no
        // exception. The table itself must not be null.
        return (v == null) ? "" : v.toString();
    }

    /** The 'D' record as it stands now. */
    public VisaNetRecord getAuthRequestRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FORMAT_AUTH_REQUEST);
        out.write(applicationType);
        VisaNetRecord.write(out, ".");
        VisaNetRecord.numeric(out, f("ACQUIRERBIN"), 6);
        VisaNetRecord.numeric(out, f("MERCHANTNUMBER"), 12);
        VisaNetRecord.numeric(out, f("STORE"), 4);
        VisaNetRecord.numeric(out, f("TERMINAL"), 4);
        VisaNetRecord.numeric(out, f("MCC"), 4);
        VisaNetRecord.numeric(out, f("COUNTRY"), 3);
        VisaNetRecord.alpha(out, f("CITY"), 9);
        VisaNetRecord.numeric(out, f("TIMEZONE"), 3);
        VisaNetRecord.alpha(out, f("TRANSACTIONCODE"), 2);
        // The current sequence number and retry flag go in each time, so a record rebuilt after a
        // retry carries them.
        VisaNetRecord.numeric(out, transactionSequenceNumber, 4);
        VisaNetRecord.write(out, retryState ? "Y" : "N");
        String[] variable = { "PAN", "EXPIRY", "AMOUNT", "ORIGINALAMOUNT", "AVSSTREET", "AVSPOSTALCODE",
                              "CVV2", "CAVV", "XID", "UCAF", "TRANSACTIONTYPE", "PURCHASEORDER" };
        for (int i = 0; i < variable.length; i++) {
            // A separator is written even before an empty field, so every variable field keeps its
            // position.
            VisaNetRecord.separator(out);
            // Only AMOUNT and ORIGINALAMOUNT get a fixed width of 12. The other variable fields go
            // as they are.
            if (variable[i].endsWith("AMOUNT"))
                VisaNetRecord.numeric(out, f(variable[i]), 12);
            else
                VisaNetRecord.write(out, f(variable[i]));
        }
        return new VisaNetRecord(out.toByteArray());
    }

    /** The test record that goes with the request, or null outside test mode. */
    public VisaNetTestRecord getTestRecord() {
        if (testParameters == null)
            return null;
        // The clone keeps the per-request keys out of the shared testParameters table.
        Hashtable p = (Hashtable) testParameters.clone();
        // Gives four digits with leading zeros: 7 becomes "10007", then "0007". Only 0..9999 gives
        // exactly four digits.
        p.put("TSN", String.valueOf(10000 + transactionSequenceNumber).substring(1));
        p.put("STORE", f("STORE"));
        p.put("TERMINAL", f("TERMINAL"));
        p.put("APPTYPE", String.valueOf(applicationType));
        return new VisaNetTestRecord(TEST_KIND_AUTH, p);
    }

    /** Parses the host's answer held in bytes [start, end) of a packet. */
    public VisaNetAuthResponse createResponseObject(byte[] packet, int start, int end)
        throws VisaNetFormatException
    {
        return new VisaNetAuthResponse(packet, start, end);
    }
}
