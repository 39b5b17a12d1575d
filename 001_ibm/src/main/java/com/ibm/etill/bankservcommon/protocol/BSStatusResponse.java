/*
 * Holds the reply to a status query. On top of the response code and message from BSResponse, it
 * carries an optional transaction status, reference number and consumer reference.
 * BSResponse.newObject builds it from the parsed table when RESPOND is TRX_STATUS_CHECK, while the
 * six-argument constructor builds one directly from values. Fields are exposed through getters
 * only; nothing changes them after construction.
 */
package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServConstants;

import java.util.Hashtable;

public final class BSStatusResponse extends BSResponse {
    private static String Copyright() { return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";}

    private String transactionStatus;       /* Transaction status - up to 10 bytes (optional)           */
    private String referenceNumber;         /* Bankserv reference number - up to 20 bytes (optional)    */
    private String consumerReference;       /* Consumer reference - up to 200 bytes (optional)          */
    private String merchantTransactionID;

    /**
     * Each definition's numeric arguments follow the byte size noted on the matching instance
     * field, for example 1 and 200 for the consumer reference.
     */
    private static BSAlphanumericField referenceNumberField    = new BSAlphanumericField("SC_REFERENCE_NUMBER",1,20);
    private static BSAlphanumericField transactionStatusField  = new BSAlphanumericField("SC_TRANSACTION_STATUS",1,10);
    private static BSAlphanumericField consumerReferenceField  = new BSAlphanumericField("CONSUMER_REFERENCE",1,200);

    public BSStatusResponse(Hashtable parms)
    {
        // super(parms) reads and checks the response code first, so a table without
        // SR_RESPONSE_CODE throws before any status field is read.
        super(parms);
        referenceNumber    = getElementValue(parms, "SC_REFERENCE_NUMBER", referenceNumberField);
        transactionStatus  = getElementValue(parms, "SC_TRANSACTION_STATUS", transactionStatusField);
        // All three status fields are optional; whatever the lookup returns, null included, is
        // stored.
        consumerReference  = getElementValue(parms,"CONSUMER_REFERENCE", consumerReferenceField);
    }

    public BSStatusResponse(String responseCode,
                            String responseMessage,
                            String transactionStatus,
                            String referenceNumber,
                            String consumerReference,
                            String transactionID)
    {
        // No field definition is applied on this path; values are stored exactly as passed,
        // including null.
        super(responseCode,responseMessage);
        this.transactionStatus  = transactionStatus;
        this.referenceNumber    = referenceNumber;
        this.consumerReference  = consumerReference;
    }

    public String getReferenceNumber()
    {
        return referenceNumber;
    }

    public String getTransactionStatus()
    {
        return transactionStatus;
    }

    public String getConsumerReference()
    {
        return consumerReference;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("BSStatusResponse [" + BankServConstants.LINE_SEPARATOR);

        sb.append("  referenceNumber       = " + referenceNumber + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  tranactionStatus      = " + transactionStatus + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  consumerReference     = " + consumerReference + "," + BankServConstants.LINE_SEPARATOR);
        // The parent's rendering, with code and message, is appended after this class's three
        // fields.
        sb.append(indentString(super.toString()) + BankServConstants.LINE_SEPARATOR);

        sb.append("]" + BankServConstants.LINE_SEPARATOR);

        return sb.toString();
    }
}
