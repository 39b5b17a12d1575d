package com.ibm.etill.bankservcommon.communications;

import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.bankservcommon.protocol.BankServUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One scripted answer of the BankServ simulator, filled from the "<test>.<field>" entries of
 * the test response file. Fields:
 * <ul>
 * <li>TRAN.PARM.name, STAT.PARM.name, VOID.PARM.name, REPT.PARM.name: the name=value pairs of
 *     the transaction, status, void and report answers (void and report answers without pairs
 *     of their own use the transaction pairs);</li>
 * <li>DATASOURCE (PARM), URLENCODE (1 = URL-encode the values), DELAYRESP and DELAYSTAT
 *     (seconds before the transaction/report and the status answer), CONTENTTYPE (text/plain),
 *     HTTPRC (200), ENFORCERULES (1 = refuse duplicate transactions and voids).</li>
 * </ul>
 */
public class BankServTestResponse implements BankServConstants {

    /**
     * These defaults stay in force for every field the test response file gives no entry for.
     */
    private Integer testID;
    private String dataSource = "PARM";
    private boolean urlEncode = false;
    private int delayTransactionResponse = 0;
    private int delayStatusResponse = 0;
    private String contentType = "text/plain";
    private int httpResponseCode = 200;
    private boolean enforceRules = false;
    /**
     * Each table is keyed by the parameter name after its 10-character prefix. A later entry for
     * the same name replaces the earlier one.
     */
    private Hashtable transactionParms = new Hashtable();
    private Hashtable statusParms = new Hashtable();
    private Hashtable voidParms = new Hashtable();
    private Hashtable reportParms = new Hashtable();

    public BankServTestResponse(Integer testID) {
        this.testID = testID;
    }

    /**
     * An answer made up on the spot, with the same code and message for every request type.
     */
    public BankServTestResponse(Integer testID, String responseCode, String responseMessage) {
        this(testID);
        // The void and report tables stay empty, so those answers fall back to these transaction
        // pairs.
        update("TRAN.PARM.SR_RESPONSE_CODE", responseCode);
        update("TRAN.PARM.SR_RESP_MSG", responseMessage);
        update("STAT.PARM.SR_RESPONSE_CODE", responseCode);
        update("STAT.PARM.SR_RESP_MSG", responseMessage);
    }

    /**
     * Sets one field; unknown field names are ignored.
     */
    public void update(String field, String value) {
        // The 10 in substring is the length of each "XXXX.PARM." prefix: "TRAN.PARM.SR_RESP_MSG"
        // stores "SR_RESP_MSG". Numeric fields throw NumberFormatException on non-integers. A null
        // value throws for every field but DATASOURCE, since Hashtable refuses null values and the
        // others call trim. URLENCODE accepts only "1", while ENFORCERULES also accepts "true" in
        // any case.
        if (field.startsWith("TRAN.PARM."))
            transactionParms.put(field.substring(10), value);
        else if (field.startsWith("STAT.PARM."))
            statusParms.put(field.substring(10), value);
        else if (field.startsWith("VOID.PARM."))
            voidParms.put(field.substring(10), value);
        else if (field.startsWith("REPT.PARM."))
            reportParms.put(field.substring(10), value);
        else if (field.equals("DATASOURCE"))
            dataSource = value;
        else if (field.equals("URLENCODE"))
            urlEncode = value.trim().equals("1");
        else if (field.equals("DELAYRESP"))
            delayTransactionResponse = Integer.parseInt(value.trim());
        else if (field.equals("DELAYSTAT"))
            delayStatusResponse = Integer.parseInt(value.trim());
        else if (field.equals("CONTENTTYPE"))
            contentType = value.trim();
        else if (field.equals("HTTPRC"))
            httpResponseCode = Integer.parseInt(value.trim());
        else if (field.equals("ENFORCERULES"))
            enforceRules = value.trim().equals("1") || value.trim().equalsIgnoreCase("true");
    }

    /**
     * The answer to a debit; the merchant transaction ID is echoed when the test case sets none.
     */
    public String getTransactionResponse(String transactionID) {
        return buildResponse(transactionParms, "BT_MERCH_TXN_ID", transactionID);
    }

    public String getVoidTransactionResponse(String transactionID) {
        // The fallback applies only when no VOID.PARM entry exists at all. A single void pair
        // replaces every transaction pair.
        return buildResponse(voidParms.isEmpty() ? transactionParms : voidParms, "BT_MERCH_TXN_ID", transactionID);
    }

    public String getStatusResponse(String transactionID) {
        // Status has no fallback. An empty status table gives only the echoed SC_MERCH_TXN_ID, or
        // an empty string when transactionID is null.
        return buildResponse(statusParms, "SC_MERCH_TXN_ID", transactionID);
    }

    public String getReportResponse() {
        // Report answers never echo a transaction ID.
        return buildResponse(reportParms.isEmpty() ? transactionParms : reportParms, null, null);
    }

    private String buildResponse(Hashtable parms, String idField, String transactionID) {
        StringBuffer response = new StringBuffer();
        // Pairs come out in Hashtable key order, not in the order they were read.
        Enumeration names = parms.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            addValue(response, name, (String) parms.get(name));
        }
        // The echo never overrides an ID the test case set. It is appended after all the other
        // pairs.
        if (idField != null && transactionID != null && !parms.containsKey(idField))
            addValue(response, idField, transactionID);
        return response.toString();
    }

    private void addValue(StringBuffer response, String name, String value) {
        // The encoding choice applies to every pair, the echoed ID included.
        if (urlEncode)
            BankServUtils.addEncodedSingleValue(response, name, value);
        else
            BankServUtils.addSingleValue(response, name, value);
    }

    public int getDelayTransactionResponse() {
        return delayTransactionResponse;
    }

    public int getDelayStatusResponse() {
        return delayStatusResponse;
    }

    public String getContentType() {
        return contentType;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public boolean isEnforceRules() {
        return enforceRules;
    }

    public String toString() {
        return "BankServTestResponse [" + LINE_SEPARATOR
            + "  testID           = " + testID + "," + LINE_SEPARATOR
            + "  dataSource       = " + dataSource + "," + LINE_SEPARATOR
            + "  urlEncode        = " + urlEncode + "," + LINE_SEPARATOR
            + "  delays           = " + delayTransactionResponse + "/" + delayStatusResponse + "," + LINE_SEPARATOR
            + "  contentType      = " + contentType + "," + LINE_SEPARATOR
            + "  httpResponseCode = " + httpResponseCode + "," + LINE_SEPARATOR
            + "  enforceRules     = " + enforceRules + "," + LINE_SEPARATOR
            + "  transaction      = " + transactionParms + "," + LINE_SEPARATOR
            + "  status           = " + statusParms + "," + LINE_SEPARATOR
            + "  void             = " + voidParms + "," + LINE_SEPARATOR
            + "  report           = " + reportParms + LINE_SEPARATOR
            + "]";
    }
}
