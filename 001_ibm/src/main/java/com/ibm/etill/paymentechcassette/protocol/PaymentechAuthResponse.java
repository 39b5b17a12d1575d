package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * The answer of the Paymentech online host to an authorization request: the merchant order
 * number it belongs to (read by the link before parsing), the response reason code ("100" approved), the authorization code
 * and the AVS, card security and CAVV answers.
 */
public class PaymentechAuthResponse extends PaymentechResponse implements PaymentechFormatConstants
{
    /** Fields of an authorization response record. */
    protected static final PaymentechField[] AUTH_RESPONSE_FIELDS = new PaymentechField[]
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
        ,FIELD_RCRRNG_PMT_ADV_CODE
        ,FIELD_STORED_VALUE_CUR_BAL
        ,FIELD_STORED_VALUE_PRV_BAL
        ,FIELD_CAVV_RESPONSE_CODE
        ,FIELD_RECORD_SEP
    };

    /** Offset and length of the merchant order number in a response record. */
    private static final int MER_ORDERNUM_OFFSET = 2;

    private String responseReasonCode = "";
    private String responseDate = "";
    private String authorizationCode = "";
    private String avsResponseCode = "";
    private String securityValueResponse = "";
    private String cavvResponseCode = "";

    protected PaymentechAuthResponse()
    {
        super();
    }

    /**
     * Parses a response record received from the host.
     */
    public PaymentechAuthResponse(byte[] data) throws PaymentechFormatException
    {
        super();
        // Parses the whole buffer against the full field list. f is indexed in list order, so
        // f[14] is FIELD_CAVV_RESPONSE_CODE.
        PaymentechField[] f = parseRecord(AUTH_RESPONSE_FIELDS, data, 0, data.length);
        setValues(f);
        // Set here, not in setValues, because the V40 layout has no CAVV field; its list has only
        // 12 entries.
        cavvResponseCode = valueOf(f[14]);
    }

    /**
     * Builds the answer a host would give to the transaction, for test and loopback mode.
     * The $TEST.RESPONSEREASONCODE, $TEST.AUTHCODE, $TEST.AVSRESPONSECODE,
     * $TEST.CARDSECRESPONSECODE and $TEST.CAVVRESPONSECODE parameters choose the answers;
     * without them the authorization is approved.
     */
    public PaymentechAuthResponse(ParameterTable testParameters, PaymentechAuthTransaction authTrx)
        throws PaymentechFormatException
    {
        super();
        // Fields are added in the same order as AUTH_RESPONSE_FIELDS, so getField(14) and the
        // setValues indexes line up as for a parsed record.
        PaymentechGroup group = new PaymentechGroup(0);
        group.addField(FIELD_REC_TYPE.copy("P"));
        group.addField(FIELD_FMT_CONSTANT.copy("6"));
        group.addField(FIELD_MER_ORDERNUM.copy(authTrx.getOrderNumber()));
        group.addField(FIELD_RESPONSE_REASON_CODE.copy(testValue(testParameters, "$TEST.RESPONSEREASONCODE", "100")));
        // The response date is today's date in yyMMdd form, in the server's default time zone.
        group.addField(FIELD_RESPONSE_DATE.copy(new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date())));
        group.addField(FIELD_AUTH_CODE.copy(testValue(testParameters, "$TEST.AUTHCODE", "TEST01")));
        group.addField(FIELD_AVS_RESPONSE_CODE.copy(testValue(testParameters, "$TEST.AVSRESPONSECODE", "")));
        group.addField(FIELD_CARD_SEC_RSP_CODE.copy(testValue(testParameters, "$TEST.CARDSECRESPONSECODE", "")));
        group.addField(FIELD_PAN.copy(authTrx.getPAN()));
        group.addField(FIELD_EXPIRY.copy(authTrx.getExpiryDate()));
        group.addField(FIELD_MOP.copy(authTrx.getMOP()));
        group.addField(FIELD_RCRRNG_PMT_ADV_CODE.copy(""));
        group.addField(FIELD_STORED_VALUE_CUR_BAL.copy(""));
        group.addField(FIELD_STORED_VALUE_PRV_BAL.copy(""));
        group.addField(FIELD_CAVV_RESPONSE_CODE.copy(testValue(testParameters, "$TEST.CAVVRESPONSECODE", "")));
        group.addField(PaymentechRecord.RECORD_SEPARATOR);
        PaymentechRecord record = new PaymentechRecord();
        record.addGroup(group);
        setMessageRecord(record);
        // Values are read back from the built fields, the same way as for a received record.
        setValues(group.getFields());
        cavvResponseCode = valueOf(group.getField(14));
    }

    private static String testValue(ParameterTable testParameters, String key, String defaultValue)
    {
        // A null table means no test parameters, so every answer takes its default.
        Object value = (testParameters != null) ? testParameters.get(key) : null;
        // Any non-null value is used through toString; even an empty string overrides the default.
        return (value != null) ? value.toString() : defaultValue;
    }

    protected void setValues(PaymentechField[] f)
    {
        // f[3] to f[7] run from the reason code to the card security answer. These indexes are the
        // same in the full and the V40 field lists.
        responseReasonCode = valueOf(f[3]);
        responseDate = valueOf(f[4]);
        authorizationCode = valueOf(f[5]);
        avsResponseCode = valueOf(f[6]);
        securityValueResponse = valueOf(f[7]);
    }

    /**
     * Reads the merchant order number of a response packet, as the number the outstanding
     * authorization was registered under.
     * @exception ETillAbortOperation the packet holds no numeric order number
     */
    public static Integer getMerchantOrderNumber(byte[] packet) throws ETillAbortOperation
    {
        // The field's maximum width is the number of bytes read after the offset.
        int len = FIELD_MER_ORDERNUM.getMaxLength();
        // A packet shorter than 2 plus the field width is rejected before any read.
        if (packet == null || packet.length < MER_ORDERNUM_OFFSET + len)
            throw new ETillAbortOperation((short) 15, (short) 30010);
        try
        {
            // The bytes are decoded with the platform charset and trimmed. Leading zeros parse
            // away, so "0000012345" gives 12345.
            return new Integer(new String(packet, MER_ORDERNUM_OFFSET, len).trim());
        }
        catch (NumberFormatException e)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", "PaymentechAuthResponse: order number not numeric");
            // Uses the same codes as a short packet, so callers see one failure for any unreadable
            // order number.
            throw new ETillAbortOperation((short) 15, (short) 30010);
        }
    }

    public PaymentechRecord getResponseRecord()     { return getMessageRecord(); }
    public String getResponseReasonCode()           { return responseReasonCode; }
    public String getResponseDate()                 { return responseDate; }
    public String getAuthorizationCode()            { return authorizationCode; }
    public String getAVSResponseCode()              { return avsResponseCode; }
    public String getSecurityValueResponse()        { return securityValueResponse; }
    public String getCAVVResponseCode()             { return cavvResponseCode; }
}
