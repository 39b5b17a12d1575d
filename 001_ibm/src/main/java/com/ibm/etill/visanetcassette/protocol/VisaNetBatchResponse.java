package com.ibm.etill.visanetcassette.protocol;

/**
 * Batch response record ('K', record type 'R') of a VisaNet host:
 * GB = good batch, QD = duplicate batch, RB (or any other) = rejected batch.
 */
public class VisaNetBatchResponse extends VisaNetRecord {

    /** Parses the response held in bytes [start, end) of a packet. */
    public VisaNetBatchResponse(byte[] packet, int start, int end) throws VisaNetFormatException {
        super(packet, start, end);
        // Needs 63 bytes (error data ends at 31 + 32), 'K' first and 'R' as record type at index
        // 4.
        if (data.length < BATCHRSP_LENGTH || data[0] != FORMAT_BATCH || data[4] != BATCH_RESPONSE)
            throw new VisaNetFormatException("Not a batch response: " + toString());
    }

    public String getBatchTransDate()   { return field(BATCHRSP_TRANS_DATE, 4); }
    public String getBatchNumber()      { return field(BATCHRSP_BATCH_NUMBER, 3); }
    public String getResponseCode()     { return field(BATCHRSP_RESPONSE_CODE, 2); }
    public String getResponseText()     { return field(BATCHRSP_RESPONSE_TEXT, 9).trim(); }
    public String getErrorType()        { return field(BATCHRSP_ERROR_TYPE, 1).trim(); }
    public String getErrorRecordNum()   { return field(BATCHRSP_ERROR_RECORD, 4); }
    public String getErrorRecordType()  { return field(BATCHRSP_ERROR_RECTYPE, 1).trim(); }
    public String getErrorFieldNum()    { return field(BATCHRSP_ERROR_FIELD, 2); }
    public String getErrorData()        { return field(BATCHRSP_ERROR_DATA, 32).trim(); }

    /**
     * Codes are compared untrimmed. Anything other than GB or QD counts as a rejected batch.
     */
    public boolean isGoodBatch()        { return "GB".equals(getResponseCode()); }
    public boolean isDuplicateBatch()   { return "QD".equals(getResponseCode()); }
}
