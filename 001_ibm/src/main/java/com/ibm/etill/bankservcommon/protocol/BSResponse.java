/*
 * Base class for parsed replies. Every response carries a two-character response code and an
 * optional message. Subclasses fill these directly or from a parsed name-value Hashtable. The
 * static newObject factory reads the table's RESPOND entry and passes the whole table to the
 * matching subclass constructor. That constructor first runs this class's Hashtable constructor to
 * pull and check the shared fields, then reads its own. A missing or unknown value ends in a
 * BankServDataException.
 */
package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.framework.log.Trace;

import java.util.Hashtable;

public abstract class BSResponse extends BSObject {
    private static String Copyright() { return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";}

    private String responseCode;        /* ACH specific return code - 2 bytes (required)                             */
    private String responseMessage;     /* BankServACH response message - up to 255 bytes (optional)                 */

    /**
     * Field definitions passed to getElementValue. Their numeric arguments follow the byte sizes
     * noted on the instance fields: 2 and 2 for the code, 1 and 255 for the message.
     */
    private static BSAlphanumericField responseCodeField    = new BSAlphanumericField("SR_RESPONSE_CODE",2,2);
    private static BSAlphanumericField responseMessageField = new BSAlphanumericField("SR_RESP_MSG",1,255);

    /**
     * Used by subclasses that build a response from plain values; no field definition or null
     * check is applied on this path.
     */
    protected BSResponse(String rc, String rm)
    {
        responseCode = rc;
        responseMessage = rm;
    }

    protected BSResponse(Hashtable parms)
    {
        responseCode    = getElementValue(parms, "SR_RESPONSE_CODE", responseCodeField);
        responseMessage = getElementValue(parms, "SR_RESP_MSG", responseMessageField);

        // Only the code is required. A null message is kept as is, but a null code stops
        // construction, so a response parsed from a table never lacks a code.
        if (responseCode == null)
        {
            String errorText = "BSRequest.newObject.Required field SR_RESPONSE_CODE is missing";

            // The trace call is guarded so nothing is traced when no one is listening; the
            // exception is thrown either way.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("BankServACH", errorText);

            throw new BankServDataException((short) 30009, errorText, null);
        }
    }

    public final String getResponseCode()
    {
        return responseCode;
    }

    public final String getResponseMessage()
    {
        return responseMessage;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("BSResponse [" + BankServConstants.LINE_SEPARATOR);

        sb.append("  responseCode    = " + responseCode + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  responseMessage = " + responseMessage + "," + BankServConstants.LINE_SEPARATOR);
        sb.append(indentString(super.toString()) + BankServConstants.LINE_SEPARATOR);

        sb.append("]" + BankServConstants.LINE_SEPARATOR);

        return sb.toString();
    }

    /**
     * Dispatch is by exact, case-sensitive match: "TRANSACTION" builds a BSTransactionResponse,
     * while "transaction" falls through to the unrecognized-response error. The cast assumes the
     * table holds String values.
     */
    public static BSResponse newObject(Hashtable parms)
    {
        String object = (String) parms.get("RESPOND");

        if (object == null)
        {
            String errorText = "BSRequest.newObject.Command not found " + object;

            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("BankServACH", errorText);

            throw new BankServDataException((short) 30009, errorText, null);
        }

        if (object.equals("TRX_STATUS_CHECK"))
            return new BSStatusResponse(parms);

        if (object.equals("TRANSACTION"))
            return new BSTransactionResponse(parms);

        if (object.equals("REPORT"))
            return new BSReportResponse(parms);

        String errorText = "BSRequest.newObject.Unrecognized response: " + object;

        if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("BankServACH", errorText);

        throw new BankServDataException((short) 30009, errorText, null);
    }
}
