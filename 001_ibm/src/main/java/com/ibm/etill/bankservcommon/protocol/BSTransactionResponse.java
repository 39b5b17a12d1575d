package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServConstants;

import java.util.Hashtable;

/**
 * Parsed reply to a TRANSACTION request (debit or void); every field besides the response
 * code is optional and may be null.
 */
public final class BSTransactionResponse extends BSResponse {

    private String transactionReference;    /* BankServ reference number - up to 20 bytes (optional) */
    private String approvalCode;            /* Approval code - up to 20 bytes (optional)            */

    /**
     * These definitions are static and shared by every response. The 20 matches the byte limits
     * noted on the fields above.
     */
    private static BSAlphanumericField transactionReferenceField = new BSAlphanumericField("SR_REFERENCE_NO",1,20);
    private static BSAlphanumericField approvalCodeField         = new BSAlphanumericField("CH_APPROVAL_CODE",1,20);

    public BSTransactionResponse(Hashtable parms)
    {
        // The base class parses the common fields first. If it throws, these two are never read.
        super(parms);
        // A missing key leaves the value null, as the class comment allows.
        transactionReference  = getElementValue(parms, "SR_REFERENCE_NO", transactionReferenceField);
        approvalCode          = getElementValue(parms, "CH_APPROVAL_CODE", approvalCodeField);
    }

    public String getTransactionReference()
    {
        return transactionReference;
    }

    public String getApprovalCode()
    {
        return approvalCode;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("BSTransactionResponse [" + BankServConstants.LINE_SEPARATOR);

        sb.append("  transactionReference  = " + transactionReference + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  approvalCode          = " + approvalCode + "," + BankServConstants.LINE_SEPARATOR);
        sb.append(indentString(super.toString()) + BankServConstants.LINE_SEPARATOR);

        // Unlike the report header record, this text ends with a line separator after the bracket.
        sb.append("]" + BankServConstants.LINE_SEPARATOR);

        return sb.toString();
    }
}
