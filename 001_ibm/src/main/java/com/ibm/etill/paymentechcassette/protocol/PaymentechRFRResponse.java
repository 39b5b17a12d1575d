package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

import java.util.Hashtable;

/**
 * The response file of a settled batch. Its records end with a carriage return; the sale
 * and refund records ("S") carry the answer for one merchant order number, and an
 * extension record ("E") after one carries its CAVV answer. Header, totals, trailer and end
 * of file records are skipped.
 */
public class PaymentechRFRResponse extends PaymentechResponse implements PaymentechFormatConstants
{
    /** Fields of a response file detail record. */
    public static final PaymentechField[] RFR_RECORD_FIELDS = new PaymentechField[]
    {
         FIELD_REC_TYPE
        ,FIELD_DIVISION_NUM
        ,FIELD_MER_ORDERNUM
        ,FIELD_BATCH_ACTION_CODE
        ,FIELD_MOP
        ,FIELD_PAN
        ,FIELD_EXPIRY
        ,FIELD_TRX_AMOUNT
        ,FIELD_CURRENCY_CODE
        ,FIELD_RESPONSE_REASON_CODE
        ,FIELD_TRX_TYPE
        ,FIELD_CARD_SEC_RSP_CODE
        ,FIELD_RESPONSE_DATE
        ,FIELD_AUTH_CODE
        ,FIELD_AVS_RESPONSE_CODE
        ,FIELD_DEPOSIT_FLAG
        ,FIELD_FRAUD_INDICATOR
        ,FIELD_ENCRYPT_FLAG
        ,FIELD_RCRRNG_PMT_ADV_CODE
        ,FIELD_SEP
        ,FIELD_MER_SPACE4
        ,FIELD_RECORD_SEP
    };

    /**
     * These are positions in RFR_RECORD_FIELDS (order number at 2, reason at 9, up to deposit flag
     * at 15). Inserting or moving a field there shifts them.
     */
    private static final int IDX_ORDERNUM = 2, IDX_REASON = 9, IDX_CARDSEC = 11, IDX_DATE = 12,
                             IDX_AUTH = 13, IDX_AVS = 14, IDX_DEPOSIT = 15;
    /** Offset of the CAVV answer in an extension record. */
    private static final int EXT_CAVVRES_OFFSET = 86;

    /** Detail fields (PaymentechField[]) and CAVV answers (String) by merchant order number. */
    private Hashtable details = new Hashtable();
    private Hashtable cavvResponses = new Hashtable();
    /**
     * Kept apart from details because the Hashtable does not keep the order in which records
     * arrived.
     */
    private String firstMerchantOrderNumber = null;

    public PaymentechRFRResponse(byte[] data) throws PaymentechFormatException
    {
        super();
        if (data == null)
            return;
        String lastOrderNumber = null;
        int start = 0;
        while (start < data.length)
        {
            // A record ends at its carriage return, which is included in [start, stop). A last
            // record with no carriage return runs to the end of data.
            int end = PaymentechField.find((byte) '\r', data, start, data.length);
            int stop = (end < 0) ? data.length : end + 1;
            // The record type is its first byte. Header, totals, trailer and end of file records
            // match neither branch and are skipped.
            if (data[start] == 'S')
            {
                PaymentechField[] fields = parseRecord(RFR_RECORD_FIELDS, data, start, stop);
                // A later "S" record with the same order number replaces the earlier detail.
                // firstMerchantOrderNumber still keeps the first one.
                lastOrderNumber = valueOf(fields[IDX_ORDERNUM]);
                details.put(lastOrderNumber, fields);
                if (firstMerchantOrderNumber == null)
                    firstMerchantOrderNumber = lastOrderNumber;
            }
            else if (data[start] == 'E' && lastOrderNumber != null && start + EXT_CAVVRES_OFFSET < stop)
            {
                cavvResponses.put(lastOrderNumber, new String(data, start + EXT_CAVVRES_OFFSET, 1).trim());
            }
            start = stop;
        }
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("Paymentech", "PaymentechRFRResponse: " + details.size() + " detail records");
    }

    /**
     * True when the file holds at least one detail record.
     */
    public boolean isGoodRFRResponse()
    {
        // A file holding only header, totals and trailer records gives false.
        return firstMerchantOrderNumber != null;
    }

    public String getFirstMerchantOrderNumber()
    {
        return firstMerchantOrderNumber;
    }

    private String detail(String merchantOrderNumber, int index, String absent)
    {
        PaymentechField[] fields = (PaymentechField[]) details.get(merchantOrderNumber);
        // An order not in the file gets the given default, for example "000" as the reason code
        // and "" for the authorization code.
        return (fields != null) ? valueOf(fields[index]) : absent;
    }

    /**
     * "Y" when the host deposited the transaction; "N" when it did not or the file does not
     * list it.
     */
    public String getDepositFlag(String merchantOrderNumber)
    {
        return detail(merchantOrderNumber, IDX_DEPOSIT, "N");
    }

    public String getResponseReasonCode(String merchantOrderNumber)
    {
        return detail(merchantOrderNumber, IDX_REASON, "000");
    }

    public String getResponseDate(String merchantOrderNumber)
    {
        return detail(merchantOrderNumber, IDX_DATE, "");
    }

    public String getAuthCode(String merchantOrderNumber)
    {
        return detail(merchantOrderNumber, IDX_AUTH, "");
    }

    public String getAVSResponseCode(String merchantOrderNumber)
    {
        return detail(merchantOrderNumber, IDX_AVS, "");
    }

    public String getCardSecResponseCode(String merchantOrderNumber)
    {
        return detail(merchantOrderNumber, IDX_CARDSEC, "");
    }

    public String getCAVVResponseCode(String merchantOrderNumber)
    {
        String cavv = (String) cavvResponses.get(merchantOrderNumber);
        return (cavv != null) ? cavv : "";
    }
}
