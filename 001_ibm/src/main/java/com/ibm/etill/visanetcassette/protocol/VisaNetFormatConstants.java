package com.ibm.etill.visanetcassette.protocol;

/**
 * Layout of the VisaNet records that the cassette and the simulators exchange.
 * Offsets count from the first byte of a record (the record format byte).
 */
public interface VisaNetFormatConstants {

    // Separator of variable-length fields and of test parameters.
    public static final byte FIELD_SEPARATOR = (byte) 0x1C;
    // Separator of records inside one settlement block.
    public static final byte RECORD_SEPARATOR = (byte) 0x1D;

    /**
     * The first byte of a record tells auth request, auth response, batch or test apart.
     */
    public static final char FORMAT_AUTH_REQUEST   = 'D';
    public static final char FORMAT_AUTH_RESPONSE  = 'E';
    /**
     * Shared by all batch records and the batch response; byte 4 tells them apart.
     */
    public static final char FORMAT_BATCH          = 'K';
    public static final char FORMAT_TEST           = 'T';
    public static final char TEST_KIND_AUTH        = 'A';
    public static final char TEST_KIND_BATCH       = 'B';

    // Batch record types (byte 4 of a batch record).
    public static final char BATCH_HEADER    = 'H';
    public static final char BATCH_PARAMETER = 'P';
    /**
     * Same letter as FORMAT_AUTH_REQUEST but read at byte 4, so the two never clash.
     */
    public static final char BATCH_DETAIL    = 'D';
    /**
     * Same letter as FORMAT_TEST, but it is read at byte 4 of a 'K' record.
     */
    public static final char BATCH_TRAILER   = 'T';
    public static final char BATCH_RESPONSE  = 'R';

    // Auth response ('E'): offsets (store and terminal at 4 and 8).
    public static final int AUTHRSP_RETURNED_ACI     = 3;
    public static final int AUTHRSP_AUTH_SOURCE      = 12;
    /**
     * The TSN takes bytes 13..16, so the response code follows at 17.
     */
    public static final int AUTHRSP_TSN              = 13;
    public static final int AUTHRSP_RESPONSE_CODE    = 17;
    public static final int AUTHRSP_APPROVAL_CODE    = 19;
    public static final int AUTHRSP_LOCAL_DATE       = 25;
    public static final int AUTHRSP_LOCAL_TIME       = 31;
    public static final int AUTHRSP_RESPONSE_TEXT    = 37;
    public static final int AUTHRSP_AVS_RESULT       = 53;
    public static final int AUTHRSP_RETRIEVAL_REF    = 54;
    public static final int AUTHRSP_TRANSACTION_ID   = 66;
    public static final int AUTHRSP_VALIDATION_CODE  = 81;
    /**
     * The end of the validation code: 81 + 4.
     */
    public static final int AUTHRSP_FIXED_LENGTH     = 85;

    // Batch response ('K' ... 'R'): offsets.
    public static final int BATCHRSP_TRANS_DATE     = 5;
    public static final int BATCHRSP_BATCH_NUMBER   = 9;
    /**
     * Two bytes at 12..13; the response text starts at 14.
     */
    public static final int BATCHRSP_RESPONSE_CODE  = 12;
    public static final int BATCHRSP_RESPONSE_TEXT  = 14;
    public static final int BATCHRSP_ERROR_TYPE     = 23;
    public static final int BATCHRSP_ERROR_RECORD   = 24;
    public static final int BATCHRSP_ERROR_RECTYPE  = 28;
    public static final int BATCHRSP_ERROR_FIELD    = 29;
    public static final int BATCHRSP_ERROR_DATA     = 31;
    /**
     * The end of the error data: 31 + 32.
     */
    public static final int BATCHRSP_LENGTH         = 63;

    // Largest number of data bytes in one settlement block.
    public static final int SETTLEMENT_BLOCK_SIZE = 512;
}
