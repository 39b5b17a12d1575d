/*
 * Parses an authorization answer and checks it before anything reads it: the record must be at
 * least the fixed length, start with the 'E' format byte and carry a numeric sequence number. Each
 * getter then reads a fixed offset through field(), trimming padded text; the CVV2 and CAVV
 * results come from the variable part instead. A static helper reads the sequence number straight
 * from raw bytes, before any response object is built.
 */
package com.ibm.etill.visanetcassette.protocol;

/**
 * Authorization response record ('E') of a VisaNet host.
 */
public class VisaNetAuthResponse extends VisaNetRecord {

    /** Parses the response held in bytes [start, end) of a packet. */
    public VisaNetAuthResponse(byte[] packet, int start, int end) throws VisaNetFormatException {
        super(packet, start, end);
        // Checking the length first keeps every fixed getter in range; the farthest, the
        // validation code, reads bytes 81 to 84, ending just below 85.
        if (data.length < AUTHRSP_FIXED_LENGTH || data[0] != FORMAT_AUTH_RESPONSE)
            throw new VisaNetFormatException("Not an authorization response: " + toString());
        try {
            // The four bytes at 13 must parse as an integer after trimming; an all-blank field
            // trims to "" and is rejected.
            Integer.parseInt(getTransactionSequenceNumber().trim());
        } catch (NumberFormatException e) {
            throw new VisaNetFormatException("Bad transaction sequence number in response");
        }
    }

    /** The sequence number of the auth response in bytes [start, end), or null. */
    public static String getTransactionSequenceNumber(byte[] packet, int start, int end) {
        // Returns null instead of throwing when the range is missing, outside the array or too
        // short for bytes 13 to 16; e.g. start 5 and end 20 give 15, below 17, so null.
        if (packet == null || end - start < AUTHRSP_TSN + 4 || start < 0 || end > packet.length)
            return null;
        return latin1(packet, start + AUTHRSP_TSN, 4);
    }

    public String getTransactionSequenceNumber() { return field(AUTHRSP_TSN, 4); }
    public String getReturnedACI()        { return field(AUTHRSP_RETURNED_ACI, 1).trim(); }
    public String getAuthSourceCode()     { return field(AUTHRSP_AUTH_SOURCE, 1).trim(); }
    /**
     * Left untrimmed so isApproved compares the exact two characters.
     */
    public String getResponseCode()       { return field(AUTHRSP_RESPONSE_CODE, 2); }
    public String getApprovalCode()       { return field(AUTHRSP_APPROVAL_CODE, 6).trim(); }
    public String getLocalTransDate()     { return field(AUTHRSP_LOCAL_DATE, 6); }
    public String getLocalTransTime()     { return field(AUTHRSP_LOCAL_TIME, 6); }
    public String getResponseText()       { return field(AUTHRSP_RESPONSE_TEXT, 16).trim(); }
    public String getAVSResultCode()      { return field(AUTHRSP_AVS_RESULT, 1).trim(); }
    public String getRetrievalRefNum()    { return field(AUTHRSP_RETRIEVAL_REF, 12).trim(); }
    public String getTransactionID()      { return field(AUTHRSP_TRANSACTION_ID, 15).trim(); }
    public String getValidationCode()     { return field(AUTHRSP_VALIDATION_CODE, 4).trim(); }
    /**
     * trimmed passes a null through, so an absent variable field stays null rather than throwing.
     */
    public String getCVV2ResultCode()     { return trimmed(variableField(1)); }
    public String getCAVVResultCode()     { return trimmed(variableField(2)); }

    /** Approved when the host answers 00 (approved) or 85 (no reason to decline). */
    public boolean isApproved() {
        String code = getResponseCode();
        return "00".equals(code) || "85".equals(code);
    }

    private static String trimmed(String s) {
        return (s == null) ? null : s.trim();
    }
}
