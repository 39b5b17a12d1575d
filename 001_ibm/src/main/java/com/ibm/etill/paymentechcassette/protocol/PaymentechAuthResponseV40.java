package com.ibm.etill.paymentechcassette.protocol;

/**
 * An authorization response in the older (version 4.0) layout: the record ends after the
 * method of payment, without the recurring payment, stored value and CAVV answers.
 */
public class PaymentechAuthResponseV40 extends PaymentechAuthResponse
{
    private static final PaymentechField[] AUTH_RESPONSE_FIELDS_V40 = new PaymentechField[]
    {
         FIELD_REC_TYPE
        ,FIELD_FMT_CONSTANT
        ,FIELD_MER_ORDERNUM
        ,FIELD_RESPONSE_REASON_CODE
        ,FIELD_RESPONSE_DATE
        ,FIELD_AUTH_CODE
        ,FIELD_AVS_RESPONSE_CODE
        ,FIELD_CARD_SEC_RSP_CODE
        ,FIELD_PAN
        ,FIELD_EXPIRY
        ,FIELD_MOP
        ,FIELD_RECORD_SEP
    };

    public PaymentechAuthResponseV40(byte[] data) throws PaymentechFormatException
    {
        super();
        // Only setValues runs, so the CAVV code stays "". Indexes 3 to 7 match the full layout,
        // which lets setValues be shared.
        setValues(parseRecord(AUTH_RESPONSE_FIELDS_V40, data, 0, data.length));
    }
}
