/*
 * Holds the shared field templates from which the Paymentech online and batch records are built
 * and parsed. Each constant is a prototype PaymentechField. Builders call copy(value) on it to get
 * a filled field, and parsers such as PaymentechRFRResponse pass arrays of them to read incoming
 * bytes field by field in array order. Each constructor call gives a name, two sizes, three flags,
 * a pad byte and, on some fields, one more flag. Because the templates are interface constants,
 * any implementing class, such as PaymentechRequest or PaymentechRFRResponse, uses them
 * unqualified.
 */
package com.ibm.etill.paymentechcassette.protocol;

/**
 * Field templates of the Paymentech online authorization and batch records. Each message
 * builds its fields with FIELD_X.copy(value). Alphanumeric fields are left justified and
 * padded with blanks; numeric fields are right justified and padded with zeros.
 * <P>
 * Record lengths (carriage return included): auth request detail 72 bytes before the AVS
 * data, auth response 67, and every batch file record 97 (header, detail, address, extension,
 * totals, trailer), which the batch host reads back in 97-byte chunks.
 */
public interface PaymentechFormatConstants
{
    // Separators
    PaymentechField FIELD_SEP        = new PaymentechAlphanumericField("FieldSeparator", 1, 1, false, false, true, (byte)' ');
    /**
     * Both separators are one-byte, blank-padded templates. The RFR detail layout ends with
     * FIELD_SEP, four bytes of merchant space and FIELD_RECORD_SEP.
     */
    PaymentechField FIELD_RECORD_SEP = new PaymentechAlphanumericField("RecordSeparator", 1, 1, false, false, true, (byte)' ');

    // Record header fields
    PaymentechField FIELD_REC_TYPE      = new PaymentechAlphanumericField("RecordType", 1, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_FMT_CONSTANT  = new PaymentechAlphanumericField("FormatConstant", 1, 1, false, false, true, (byte)' ');
    /**
     * Takes two bytes. PaymentechRequest writes "AB" here before the full address data and "AZ"
     * before postal code and country only.
     */
    PaymentechField FIELD_FORMAT_IND    = new PaymentechAlphanumericField("FormatIndicator", 2, 2, false, false, true, (byte)' ');
    /**
     * This is the only template here whose first flag is true and whose last flag is false.
     * PaymentechRFRRequest copies "PID=", "SID=" and "RFR" into it.
     */
    PaymentechField FIELD_CONSTANT_NAME = new PaymentechAlphanumericField("ConstantName", 1, 8, true, false, false, (byte)' ');

    // Transaction fields
    PaymentechField FIELD_MER_ORDERNUM      = new PaymentechAlphanumericField("MerchantOrderNumber", 1, 16, false, false, true, (byte)' ');
    PaymentechField FIELD_MOP               = new PaymentechAlphanumericField("MethodOfPayment", 2, 2, false, false, true, (byte)' ');
    /**
     * The card number, expiry, card security value and both passwords are the only templates that
     * carry the extra trailing true argument.
     */
    PaymentechField FIELD_PAN               = new PaymentechAlphanumericField("AccountNumber", 0, 19, false, false, true, (byte)' ', true);
    PaymentechField FIELD_EXPIRY            = new PaymentechAlphanumericField("ExpirationDate", 0, 4, false, false, true, (byte)' ', true);
    PaymentechField FIELD_DIVISION_NUM      = new PaymentechNumericField("DivisionNumber", 1, 6, false, true, true, (byte)'0');
    /**
     * Numeric templates are right justified and padded with '0', so in this twelve-digit field a
     * value of 1234 goes out as 000000001234.
     */
    PaymentechField FIELD_TRX_AMOUNT        = new PaymentechNumericField("Amount", 1, 12, false, true, true, (byte)'0');
    PaymentechField FIELD_CURRENCY_CODE     = new PaymentechNumericField("CurrencyCode", 1, 3, false, true, true, (byte)'0');
    PaymentechField FIELD_TRX_TYPE          = new PaymentechAlphanumericField("TransactionType", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_ENCRYPT_FLAG      = new PaymentechAlphanumericField("EncryptionFlag", 0, 3, false, false, true, (byte)' ');
    /**
     * The encryption flag has a three-byte template and a one-byte version 4.0 variant. RFR detail
     * records use the three-byte one.
     */
    PaymentechField FIELD_ENCRYPT_FLAG_V40  = new PaymentechAlphanumericField("EncryptionFlag", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_FRAUD_INDICATOR   = new PaymentechAlphanumericField("FraudIndicator", 0, 1, false, false, true, (byte)' ');
    /**
     * The action code is one byte in the auth request and two bytes in batch and RFR detail
     * records.
     */
    PaymentechField FIELD_AUTH_ACTION_CODE  = new PaymentechAlphanumericField("ActionCode", 1, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_BATCH_ACTION_CODE = new PaymentechAlphanumericField("ActionCode", 0, 2, false, false, true, (byte)' ');

    // Card security and Verified by Visa
    PaymentechField FIELD_CARD_SEC_PRESENCE = new PaymentechAlphanumericField("CardSecurityPresence", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_CV2               = new PaymentechAlphanumericField("CardSecurityValue", 0, 4, false, false, true, (byte)' ', true);
    /**
     * CAVV and XID each take up to 40 characters, the same sizes as FIELD_EXT_XID and
     * FIELD_EXT_CAVV in the extension record.
     */
    PaymentechField FIELD_CAVV              = new PaymentechAlphanumericField("CAVV", 0, 40, false, false, true, (byte)' ');
    PaymentechField FIELD_XID               = new PaymentechAlphanumericField("XID", 0, 40, false, false, true, (byte)' ');

    // Address verification data
    PaymentechField FIELD_AVS_TELEPHONE_TYPE = new PaymentechAlphanumericField("AVSTelephoneType", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_AVS_TELEPHONE      = new PaymentechAlphanumericField("AVSTelephone", 0, 14, false, false, true, (byte)' ');
    PaymentechField FIELD_AVS_NAME           = new PaymentechAlphanumericField("AVSName", 0, 30, false, false, true, (byte)' ');
    PaymentechField FIELD_AVS_ADDRESS1       = new PaymentechAlphanumericField("AVSAddress1", 0, 30, false, false, true, (byte)' ');
    PaymentechField FIELD_AVS_ADDRESS2       = new PaymentechAlphanumericField("AVSAddress2", 0, 28, false, false, true, (byte)' ');
    PaymentechField FIELD_AVS_CITY           = new PaymentechAlphanumericField("AVSCity", 0, 20, false, false, true, (byte)' ');
    PaymentechField FIELD_AVS_STATE          = new PaymentechAlphanumericField("AVSState", 0, 2, false, false, true, (byte)' ');
    /**
     * The postal code takes up to 10 characters and is written in both the "AB" and "AZ" AVS
     * layouts.
     */
    PaymentechField FIELD_ZIP                = new PaymentechAlphanumericField("AVSZip", 0, 10, false, false, true, (byte)' ');
    PaymentechField FIELD_COUNTRY_CODE       = new PaymentechAlphanumericField("AVSCountryCode", 0, 2, false, false, true, (byte)' ');

    // Response fields
    PaymentechField FIELD_RESPONSE_REASON_CODE = new PaymentechAlphanumericField("ResponseReasonCode", 0, 3, false, false, true, (byte)' ');
    PaymentechField FIELD_RESPONSE_DATE        = new PaymentechAlphanumericField("ResponseDate", 0, 6, false, false, true, (byte)' ');
    PaymentechField FIELD_AUTH_CODE            = new PaymentechAlphanumericField("AuthorizationCode", 0, 6, false, false, true, (byte)' ');
    PaymentechField FIELD_AVS_RESPONSE_CODE    = new PaymentechAlphanumericField("AVSResponseCode", 0, 2, false, false, true, (byte)' ');
    PaymentechField FIELD_CARD_SEC_RSP_CODE    = new PaymentechAlphanumericField("CardSecurityResponse", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_RCRRNG_PMT_ADV_CODE  = new PaymentechAlphanumericField("RecurringPaymentAdvice", 0, 2, false, false, true, (byte)' ');
    PaymentechField FIELD_STORED_VALUE_CUR_BAL = new PaymentechAlphanumericField("StoredValueCurrentBalance", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_STORED_VALUE_PRV_BAL = new PaymentechAlphanumericField("StoredValuePreviousBalance", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_CAVV_RESPONSE_CODE   = new PaymentechAlphanumericField("CAVVResponseCode", 0, 1, false, false, true, (byte)' ');
    /**
     * PaymentechRFRResponse returns the trimmed value of this byte and falls back to "N" when the
     * order number is not in the file.
     */
    PaymentechField FIELD_DEPOSIT_FLAG         = new PaymentechAlphanumericField("DepositFlag", 0, 1, false, false, true, (byte)' ');

    // Batch file header, trailer and totals
    PaymentechField FIELD_PID               = new PaymentechNumericField("PresenterID", 1, 6, false, true, true, (byte)'0');
    PaymentechField FIELD_PID_PWD           = new PaymentechAlphanumericField("PresenterPassword", 0, 8, false, false, true, (byte)' ', true);
    PaymentechField FIELD_SID               = new PaymentechNumericField("SubmitterID", 1, 6, false, true, true, (byte)'0');
    PaymentechField FIELD_SID_PWD           = new PaymentechAlphanumericField("SubmitterPassword", 0, 8, false, false, true, (byte)' ', true);
    /**
     * Both sizes are 6. PaymentechRFRRequest fills this field with the batch date.
     */
    PaymentechField FIELD_DATE_CREATED      = new PaymentechAlphanumericField("DateCreated", 6, 6, false, false, false, (byte)' ');
    PaymentechField FIELD_REVISION_NUM      = new PaymentechAlphanumericField("RevisionNumber", 0, 4, false, false, true, (byte)' ');
    /**
     * PaymentechMerchantAccount.getSubmissionNumber always returns "", which pads out to 11 blanks
     * here.
     */
    PaymentechField FIELD_SUBMISSION_NUM    = new PaymentechAlphanumericField("SubmissionNumber", 0, 11, false, false, true, (byte)' ');
    PaymentechField FIELD_BATCH_REC_COUNT   = new PaymentechNumericField("RecordCount", 1, 9, false, true, true, (byte)'0');
    PaymentechField FIELD_BATCH_ORDER_COUNT = new PaymentechNumericField("OrderCount", 1, 9, false, true, true, (byte)'0');
    /**
     * Record and order counts take 9 digits each, and the amount total takes 14, two more than a
     * single FIELD_TRX_AMOUNT.
     */
    PaymentechField FIELD_BATCH_AMOUNT_TOTAL = new PaymentechNumericField("AmountTotal", 1, 14, false, true, true, (byte)'0');
    /**
     * Both sizes are 9, the length of the "EOFEOFEOF" text that PaymentechRFRRequest writes.
     */
    PaymentechField FIELD_EOF_CHARS         = new PaymentechAlphanumericField("EOF", 9, 9, false, false, false, (byte)' ');

    // Extension record (Verified by Visa data in the batch file)
    PaymentechField FIELD_EXT_REC_TYPE = new PaymentechAlphanumericField("ExtRecordType", 1, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_EXT_MOP      = new PaymentechAlphanumericField("ExtMethodOfPayment", 2, 2, false, false, true, (byte)' ');
    PaymentechField FIELD_EXT_SEQ      = new PaymentechNumericField("ExtSequence", 1, 3, false, true, true, (byte)'0');
    PaymentechField FIELD_EXT_XID      = new PaymentechAlphanumericField("ExtXID", 0, 40, false, false, true, (byte)' ');
    PaymentechField FIELD_EXT_CAVV     = new PaymentechAlphanumericField("ExtCAVV", 0, 40, false, false, true, (byte)' ');
    PaymentechField FIELD_EXT_CAVVRES  = new PaymentechAlphanumericField("ExtCAVVResponse", 0, 1, false, false, true, (byte)' ');
    PaymentechField FIELD_EXT_FILTER   = new PaymentechAlphanumericField("ExtFiller", 0, 9, false, false, true, (byte)' ');

    // Fillers
    PaymentechField FIELD_FILLER2    = new PaymentechAlphanumericField("Filler2", 0, 2, false, false, true, (byte)' ');
    PaymentechField FIELD_FILLER18   = new PaymentechAlphanumericField("Filler18", 0, 18, false, false, true, (byte)' ');
    PaymentechField FIELD_FILLER35   = new PaymentechAlphanumericField("Filler35", 0, 35, false, false, true, (byte)' ');
    PaymentechField FIELD_FILLER45   = new PaymentechAlphanumericField("Filler45", 0, 45, false, false, true, (byte)' ');
    PaymentechField FIELD_FILLER47   = new PaymentechAlphanumericField("Filler47", 0, 47, false, false, true, (byte)' ');
    PaymentechField FIELD_MER_SPACE4 = new PaymentechAlphanumericField("MerchantSpace4", 0, 4, false, false, true, (byte)' ');
    PaymentechField FIELD_MER_SPACE8 = new PaymentechAlphanumericField("MerchantSpace8", 0, 8, false, false, true, (byte)' ');
}
