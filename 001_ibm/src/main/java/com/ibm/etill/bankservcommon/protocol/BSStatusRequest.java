/*
 * Describes a transaction status query: the merchant pin held by BSRequest, the merchant
 * transaction ID to look up and a rule set ID. It is built either from arguments or from a parsed
 * Hashtable, and setters can change the ID fields afterwards. toRequestString turns whichever
 * fields are non-null into name-value pairs. The objectName TRX_STATUS_CHECK is the same command
 * name that BSResponse.newObject maps to BSStatusResponse.
 */
package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServConstants;

import java.util.Hashtable;

public final class BSStatusRequest extends BSRequest {
    private static String Copyright() { return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";}

    /**
     * The TRXSTAT default survives only in the argument constructor; the Hashtable constructor
     * replaces it with whatever the BT_MERCH_RULE_SET_ID lookup returns.
     */
    private String merchantRuleSetID = "TRXSTAT";   /* Merchant Rule Set ID - up to 10 bytes (required)          */
                                                    /* Protocol Rule:  the merchant will be working with        */
                                                    /*              only transaction status rules               */
    private String merchantTransactionID;           /* Merchant Transaction ID - up to 20 bytes (required)      */

    /**
     * Definitions used only by the Hashtable constructor; the argument constructor and the setters
     * store values without them.
     */
    private static BSAlphanumericField merchantRuleSetIDField      = new BSAlphanumericField("BT_MERCH_RULE_SET_ID",1,10);
    private static BSAlphanumericField merchantTransactionIDField  = new BSAlphanumericField("SC_MERCH_TXN_ID",1,20);

    public BSStatusRequest(String merchantPin, String merchantTransactionID)
    {
        super(merchantPin);
        this.merchantTransactionID = merchantTransactionID;
        // objectName is assigned after super(...) returns, so this command name is the one the
        // instance ends up with.
        objectName = "TRX_STATUS_CHECK";
    }

    public BSStatusRequest(Hashtable parms)
    {
        super(parms);
        merchantRuleSetID        = getElementValue(parms,"BT_MERCH_RULE_SET_ID",merchantRuleSetIDField);
        // The transaction ID is read under SC_MERCH_TXN_ID, the same key toRequestString writes.
        merchantTransactionID    = getElementValue(parms,"SC_MERCH_TXN_ID",merchantTransactionIDField);
        objectName = "TRX_STATUS_CHECK";
    }

    public String getMerchantTransactionID()
    {
        return merchantTransactionID;
    }

    /**
     * Stored as given; a null here drops SC_MERCH_TXN_ID from the next request string.
     */
    public void setMerchantTransactionID(String value)
    {
        merchantTransactionID = value;
    }

    public String getMerchantRuleSetID()
    {
        return merchantRuleSetID;
    }

    /**
     * Changing the rule set ID changes the BT_MERCH_RULE_SET_ID value sent; a null value drops
     * that pair from the request.
     */
    public void setMerchantRuleSetID(String value)
    {
        merchantRuleSetID = value;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("BSStatusRequest [" + BankServConstants.LINE_SEPARATOR);

        sb.append("  merchantTransactionID = " + merchantTransactionID + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  merchantRuleSetID     = " + merchantRuleSetID + "," + BankServConstants.LINE_SEPARATOR);
        // The parent's rendering, with the pin data held by BSRequest, is appended after this
        // class's two fields.
        sb.append(indentString(super.toString()) + BankServConstants.LINE_SEPARATOR);

        sb.append("]" + BankServConstants.LINE_SEPARATOR);

        return sb.toString();
    }

    /**
     * Only non-null fields are written, so a missing pin yields a request without BT_MERCH_PIN
     * instead of an error. With the forLogging flag the pin is masked.
     */
    public String toRequestString(boolean forLogging)
    {
        StringBuffer sb = new StringBuffer();

        // Pairs are written in a fixed order: pin, transaction ID, then rule set ID.
        if (getMerchantPin() != null)
            addSingleValue(sb, "BT_MERCH_PIN", forLogging ? protect(getMerchantPin()) : getMerchantPin());

        if (getMerchantTransactionID() != null)
            addSingleValue(sb, "SC_MERCH_TXN_ID", getMerchantTransactionID());

        if (getMerchantRuleSetID() != null)
            addSingleValue(sb, "BT_MERCH_RULE_SET_ID", getMerchantRuleSetID());

        return sb.toString();
    }
}
