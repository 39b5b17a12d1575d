/*
 * Builds settlement records on demand from a header table and a list of detail tables, so
 * application type, retry state and blocking set before a call show up in the bytes. Every record
 * shares a five-byte prefix ending in its record type. getAllRecords orders them header,
 * parameter, details and trailer, and the trailer's count and totals are recomputed from the
 * details each time. In test mode a copy of the test parameters, filled in with the batch number,
 * date and application type, becomes the test record.
 */
package com.ibm.etill.visanetcassette.protocol;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Settlement batch for a VisaNet host: header, parameter, detail and trailer
 * records ('K' format, record type at byte 4), and in test mode a test record.
 *
 * Header fields: ACQUIRERBIN, AGENTBANK, AGENTCHAIN, MERCHANTNUMBER, STORE, TERMINAL,
 * BATCHDATE (MMDD), BATCHNUMBER, COUNTRY, CITY, MCC, MERCHANTNAME, LOCATION, STATE,
 * TIMEZONE, VNUMBER. Detail fields: TRANSACTIONCODE, PAN, AMOUNT, AUTHAMOUNT,
 * APPROVALCODE, AUTHSOURCE, ACI, TSN, LOCALDATE, LOCALTIME, TRANSACTIONID,
 * VALIDATIONCODE, AVS, RETRIEVALREF.
 */
public class VisaNetBatchRequest implements VisaNetFormatConstants {

    /**
     * Feeds both the header and the parameter record.
     */
    private Hashtable header;
    /**
     * Each element is a Hashtable of detail fields; its order is the order the detail records are
     * sent in.
     */
    private Vector details;
    private Hashtable testParameters;
    private char applicationType = '1';
    private boolean retryState = false;
    /**
     * Written into the header as "2" when on and "0" when off.
     */
    private boolean blocking = false;

    public VisaNetBatchRequest(Hashtable header, Vector details, Hashtable testParameters) {
        this.header = header;
        this.details = details;
        this.testParameters = testParameters;
    }

    public void setApplicationType(char type) throws VisaNetFormatException {
        if (type < '0' || type > '9')
            throw new VisaNetFormatException("Application type must be a digit: " + type);
        applicationType = type;
    }

    public void setRetryStateOn(boolean on) { retryState = on; }
    public void setBlockingOn(boolean on)   { blocking = on; }

    private static String f(Hashtable t, String name) {
        Object v = t.get(name);
        return (v == null) ? "" : v.toString();
    }

    /**
     * Prefix is format byte, application type, '.', 'Z', then the record type, which thus lands at
     * index 4, where the batch response check looks for it.
     */
    private ByteArrayOutputStream start(char recordType) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FORMAT_BATCH);
        out.write(applicationType);
        VisaNetRecord.write(out, ".Z");
        out.write(recordType);
        return out;
    }

    public VisaNetRecord getHeaderRecord() {
        ByteArrayOutputStream out = start(BATCH_HEADER);
        VisaNetRecord.numeric(out, f(header, "ACQUIRERBIN"), 6);
        VisaNetRecord.numeric(out, f(header, "AGENTBANK"), 6);
        VisaNetRecord.numeric(out, f(header, "AGENTCHAIN"), 6);
        VisaNetRecord.numeric(out, f(header, "MERCHANTNUMBER"), 12);
        VisaNetRecord.numeric(out, f(header, "STORE"), 4);
        VisaNetRecord.numeric(out, f(header, "TERMINAL"), 4);
        VisaNetRecord.alpha(out, f(header, "BATCHDATE"), 4);
        VisaNetRecord.numeric(out, f(header, "BATCHNUMBER"), 3);
        // Both flags are read when the header is built, so set them before calling getAllRecords.
        VisaNetRecord.write(out, blocking ? "2" : "0");
        VisaNetRecord.write(out, retryState ? "Y" : "N");
        return new VisaNetRecord(out.toByteArray());
    }

    public VisaNetRecord getParameterRecord() {
        ByteArrayOutputStream out = start(BATCH_PARAMETER);
        VisaNetRecord.numeric(out, f(header, "COUNTRY"), 3);
        VisaNetRecord.alpha(out, f(header, "CITY"), 9);
        VisaNetRecord.numeric(out, f(header, "MCC"), 4);
        VisaNetRecord.alpha(out, f(header, "MERCHANTNAME"), 25);
        VisaNetRecord.alpha(out, f(header, "LOCATION"), 11);
        VisaNetRecord.alpha(out, f(header, "STATE"), 2);
        VisaNetRecord.numeric(out, f(header, "TIMEZONE"), 3);
        VisaNetRecord.numeric(out, f(header, "VNUMBER"), 8);
        return new VisaNetRecord(out.toByteArray());
    }

    public VisaNetRecord[] getDetailRecords() {
        // One record per detail, in list order; an empty list gives an empty array.
        VisaNetRecord[] records = new VisaNetRecord[details.size()];
        for (int i = 0; i < records.length; i++) {
            Hashtable d = (Hashtable) details.elementAt(i);
            ByteArrayOutputStream out = start(BATCH_DETAIL);
            VisaNetRecord.alpha(out, f(d, "TRANSACTIONCODE"), 2);
            VisaNetRecord.alpha(out, f(d, "PAN"), 22);
            VisaNetRecord.numeric(out, f(d, "AMOUNT"), 12);
            VisaNetRecord.numeric(out, f(d, "AUTHAMOUNT"), 12);
            VisaNetRecord.alpha(out, f(d, "APPROVALCODE"), 6);
            VisaNetRecord.alpha(out, f(d, "AUTHSOURCE"), 1);
            VisaNetRecord.alpha(out, f(d, "ACI"), 1);
            VisaNetRecord.numeric(out, f(d, "TSN"), 4);
            VisaNetRecord.alpha(out, f(d, "LOCALDATE"), 6);
            VisaNetRecord.alpha(out, f(d, "LOCALTIME"), 6);
            VisaNetRecord.alpha(out, f(d, "TRANSACTIONID"), 15);
            VisaNetRecord.alpha(out, f(d, "VALIDATIONCODE"), 4);
            VisaNetRecord.alpha(out, f(d, "AVS"), 1);
            VisaNetRecord.alpha(out, f(d, "RETRIEVALREF"), 12);
            records[i] = new VisaNetRecord(out.toByteArray());
        }
        return records;
    }

    /** Trailer: record count (all records), hashing total and net deposit (credits subtract). */
    public VisaNetRecord getTrailerRecord() {
        long hash = 0, net = 0;
        for (int i = 0; i < details.size(); i++) {
            Hashtable d = (Hashtable) details.elementAt(i);
            // The leading "0" lets a blank amount parse as 0: "" becomes "0" and "150" becomes
            // "0150", i.e. 150. Any non-digit text throws NumberFormatException.
            long amount = Long.parseLong("0" + f(d, "AMOUNT").trim());
            hash += amount;
            // Only a code of exactly "CR" subtracts; e.g. a 500 sale and a 200 CR give hash 700
            // and net 300.
            net += "CR".equals(f(d, "TRANSACTIONCODE")) ? -amount : amount;
        }
        ByteArrayOutputStream out = start(BATCH_TRAILER);
        // The count adds header, parameter and trailer to the details, so two details give 5.
        VisaNetRecord.numeric(out, details.size() + 3, 9);
        VisaNetRecord.numeric(out, hash, 16);
        VisaNetRecord.numeric(out, net, 16);
        return new VisaNetRecord(out.toByteArray());
    }

    /** All records in sending order. */
    public VisaNetRecord[] getAllRecords() {
        // Every record is rebuilt on each call, so flag changes since the last call are picked up.
        VisaNetRecord[] detail = getDetailRecords();
        // Three extra slots for header, parameter and trailer; with no details the batch is just
        // those three.
        VisaNetRecord[] all = new VisaNetRecord[detail.length + 3];
        all[0] = getHeaderRecord();
        all[1] = getParameterRecord();
        System.arraycopy(detail, 0, all, 2, detail.length);
        // The trailer must be last: createSettlementBlocks sends the final record alone in the ETX
        // block.
        all[all.length - 1] = getTrailerRecord();
        return all;
    }

    public VisaNetTestRecord getTestRecord() {
        if (testParameters == null)
            return null;
        // Entries go into a shallow copy, so the caller's test parameters are left unchanged.
        Hashtable p = (Hashtable) testParameters.clone();
        p.put("BATCHNUM", f(header, "BATCHNUMBER"));
        p.put("BATCHDATE", f(header, "BATCHDATE"));
        p.put("APPTYPE", String.valueOf(applicationType));
        return new VisaNetTestRecord(TEST_KIND_BATCH, p);
    }

    /** Parses the host's answer held in bytes [start, end) of a packet. */
    public VisaNetBatchResponse createResponseObject(byte[] packet, int start, int end)
        throws VisaNetFormatException
    {
        // Fails with VisaNetFormatException unless the bytes hold a 'K' record with 'R' at index 4
        // and at least 63 bytes.
        return new VisaNetBatchResponse(packet, start, end);
    }
}
