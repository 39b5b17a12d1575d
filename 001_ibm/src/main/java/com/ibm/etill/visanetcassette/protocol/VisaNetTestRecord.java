package com.ibm.etill.visanetcassette.protocol;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Test record sent in test mode after an auth record or before a batch. It carries
 * the $TEST.* parameters of the request and the values a host needs to answer
 * (sequence number, batch number ...), so a simulator can build the response that
 * the test asks for.
 * Layout: 'T', kind ('A' auth, 'B' batch), then FS KEY=VALUE entries.
 */
public class VisaNetTestRecord extends VisaNetRecord {

    private char kind;
    private Hashtable parameters;

    /** Builds a test record of the given kind from its parameters. */
    public VisaNetTestRecord(char kind, Hashtable parameters) {
        // build runs before any field is set, which is why kind and parameters are passed to it.
        super(build(kind, parameters));
        this.kind = kind;
        this.parameters = parameters;
    }

    /** Parses the test record held in bytes [start, end) of a packet. */
    public VisaNetTestRecord(byte[] packet, int start, int end) throws VisaNetFormatException {
        super(packet, start, end);
        // The super constructor has already dropped trailing ETX/ETB and masked every byte to 7
        // bits.
        if (data.length < 2 || data[0] != FORMAT_TEST)
            throw new VisaNetFormatException("Not a test record: " + toString());
        kind = (char) data[1];
        if (kind != TEST_KIND_AUTH && kind != TEST_KIND_BATCH)
            throw new VisaNetFormatException("Unknown test record kind " + kind);
        parameters = new Hashtable();
        // Field 0 is the 'T' plus kind prefix. Entries follow until variableField returns null.
        for (int n = 1; ; n++) {
            String entry = variableField(n);
            if (entry == null)
                break;
            int eq = entry.indexOf('=');
            // The key must be non-empty. Only the first '=' splits, so a value may contain '=' or
            // be empty. A repeated key keeps its last value.
            if (eq <= 0)
                throw new VisaNetFormatException("Bad test parameter " + entry);
            parameters.put(entry.substring(0, eq), entry.substring(eq + 1));
        }
    }

    private static byte[] build(char kind, Hashtable parameters) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FORMAT_TEST);
        out.write(kind);
        // Hashtable order is unspecified, so entry order in the record can vary; the parser does
        // not rely on it.
        for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            separator(out);
            // A key or value containing FS would be split into two entries when parsed.
            write(out, key + "=" + parameters.get(key));
        }
        return out.toByteArray();
    }

    public String getTestParameter(String name) {
        return (String) parameters.get(name);
    }

    private String value(String name, String defaultValue) {
        String v = getTestParameter(name);
        return (v == null) ? defaultValue : v;
    }

    /**
     * The response a host gives to the request this record goes with, built from the
     * test parameters, with startBytes and endBytes free for framing.
     */
    public byte[] getResponseBytes(int startBytes, int endBytes) {
        VisaNetRecord response = new VisaNetRecord(kind == TEST_KIND_AUTH ? authResponse() : batchResponse());
        // Built without parity. The framing bytes are left zero for the caller to fill.
        return response.getBytes(false, startBytes, endBytes);
    }

    private byte[] authResponse() {
        Date now = new Date();
        String tsn = value("TSN", "0000");
        String code = value("$TEST.AUTHRESPONSECODE", "00");
        // Only "00" and "85" count as approvals and get a generated approval code. Any other code
        // defaults to an empty code and the text "DECLINE".
        boolean approved = code.equals("00") || code.equals("85");
        // The default is "T", then minutes and seconds, then the last TSN digit. At 14:07:32 with
        // TSN "0123" this gives "T07323".
        String approval = value("$TEST.APPROVALCODE",
            approved ? "T" + new SimpleDateFormat("mmss", Locale.US).format(now) + tsn.substring(tsn.length() - 1) : "");
        String text = value("$TEST.AUTHRESPONSETEXT", approved ? "APPROVAL " + approval : "DECLINE");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FORMAT_AUTH_RESPONSE);
        alpha(out, value("APPTYPE", "4"), 1);
        write(out, ".");
        alpha(out, value("$TEST.RETURNEDACI", "Y"), 1);
        numeric(out, value("STORE", "0"), 4);
        numeric(out, value("TERMINAL", "0"), 4);
        alpha(out, value("$TEST.AUTHSOURCECODE", "5"), 1);
        numeric(out, tsn, 4);
        alpha(out, code, 2);
        alpha(out, approval, 6);
        alpha(out, value("$TEST.LOCALTRXDATE", new SimpleDateFormat("MMddyy", Locale.US).format(now)), 6);
        alpha(out, value("$TEST.LOCALTRXTIME", new SimpleDateFormat("HHmmss", Locale.US).format(now)), 6);
        alpha(out, text, 16);
        alpha(out, value("$TEST.AVSRESULTCODE", "Y"), 1);
        // The default is two-digit year, day of year, hour and minute, then the TSN without its
        // first character. Day 45 at 09:30 with TSN "0123" gives the year digits, then "0450930",
        // then "123": 12 characters in all.
        alpha(out, value("$TEST.RETRIEVALREFNUM",
            new SimpleDateFormat("yyDDDHHmm", Locale.US).format(now) + value("TSN", "000").substring(1)), 12);
        alpha(out, value("$TEST.TRANSACTIONID", ""), 15);
        alpha(out, value("$TEST.VALIDATIONCODE", ""), 4);
        // The CVV2 and CAVV results follow the fixed part as separate FS fields.
        separator(out);
        alpha(out, value("$TEST.CVV2RESULTCODE", ""), 1);
        separator(out);
        alpha(out, value("$TEST.CAVVRESULTCODE", ""), 1);
        return out.toByteArray();
    }

    private byte[] batchResponse() {
        String code = value("$TEST.BATCHRESPONSECODE", "GB");
        boolean good = code.equals("GB");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "K");
        alpha(out, value("APPTYPE", "1"), 1);
        write(out, ".Z");
        // Written as one raw byte, not padded like the fields around it.
        out.write(BATCH_RESPONSE);
        alpha(out, value("BATCHDATE", ""), 4);
        numeric(out, value("BATCHNUM", "0"), 3);
        alpha(out, code, 2);
        // Only "GB" reads ACCEPTED and leaves the error flag blank. "QD" reads DUP BATCH and
        // anything else REJECTED; both set the flag to "E".
        alpha(out, good ? "ACCEPTED" : code.equals("QD") ? "DUP BATCH" : "REJECTED", 9);
        alpha(out, good ? "" : "E", 1);
        numeric(out, value("$TEST.ERRORRECORDNUM", "0"), 4);
        alpha(out, value("$TEST.ERRORRECORDTYPE", ""), 1);
        numeric(out, value("$TEST.ERRORFIELDNUM", "0"), 2);
        alpha(out, value("$TEST.ERRORDATA", ""), 32);
        return out.toByteArray();
    }
}
