/*
 * Builds an ACH transaction request in one of three shapes, chosen by the merchant rule set ID.
 * ACHDEBIT carries buyer address and full check data. ACHDEBEX replaces bank details with a
 * consumer account reference. ACHVOID carries only an amount and the reference to void. Each shape
 * has its own constructor that fixes the rule set ID; the Hashtable constructor reads every field
 * from a parsed table, and setters can change any field, the rule set ID included. toRequestString
 * then branches on that ID to choose which fields become name-value pairs, masking sensitive ones
 * when the text is for logs.
 */
package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.log.Trace;

import java.util.Hashtable;

public class BSTransactionRequest extends BSRequest implements BankServConstants, BankServReturnCodes{
    private static String Copyright() { return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";}

    /**
     * All fields start null. Each constructor fills only the fields its rule set uses, and
     * toRequestString skips any field still null.
     */
    private String merchantTransactionID    = null;
    private String merchantRuleSetID        = null;
    private String checkRoutingNumber       = null;
    private String checkingAcctNumber       = null;
    private String checkNumber              = null;
    private String checkAmount              = null;
    private String streetAddress            = null;
    private String streetAddress2           = null;
    private String state                    = null;
    private String city                     = null;
    private String postalCode               = null;
    private String phoneNumber              = null;
    private String buyerName                = null;
    private String accountReference         = null;
    private String country                  = null;
    private String emailAddress             = null;
    private String transactionReference     = null; /* used for void only */

    /**
     * Field definitions applied only when values arrive through the Hashtable constructor. Most
     * lower bounds are 1; the postal code has bounds 5 and 9, and the state 2 and 2. Routing,
     * account, amount, check number, phone and postal code are declared as BSNumericField.
     */
    private static BSAlphanumericField merchantRuleSetIDField   = new BSAlphanumericField("BT_MERCH_RULE_SET_ID",1,10);
    private static BSAlphanumericField merchantTransactionIDField = new BSAlphanumericField("SC_MERCH_TXN_ID",1,20);
    private static BSAlphanumericField buyerNameField           = new BSAlphanumericField("AI_NAME",1,80);
    private static BSAlphanumericField streetAddressField       = new BSAlphanumericField("AI_STREET1",1,50);
    private static BSAlphanumericField streetAddress2Field      = new BSAlphanumericField("AI_STREET2",1,50);
    private static BSAlphanumericField cityField                = new BSAlphanumericField("AI_CITY",1,50);
    private static BSNumericField postalCodeField               = new BSNumericField("AI_ZIP",5,9);
    private static BSAlphanumericField stateField               = new BSAlphanumericField("AI_STATE",2,2);
    private static BSAlphanumericField countryField             = new BSAlphanumericField("AI_COUNTRY_CODE",1,2);
    private static BSNumericField phoneNumberField              = new BSNumericField("AI_PHONE",1,10);
    private static BSAlphanumericField emailAddressField        = new BSAlphanumericField("AI_EMAIL",1,49);
    private static BSNumericField checkRoutingNumberField       = new BSNumericField("CH_TRANSITROUTE",1,9);
    private static BSNumericField checkingAcctNumberField       = new BSNumericField("CH_ACCOUNT",1,17);
    private static BSNumericField checkAmountField              = new BSNumericField("CH_AMOUNT",1,13);
    private static BSNumericField checkNumberField              = new BSNumericField("CH_CHECK_NUM",1,8);
    private static BSAlphanumericField accountReferenceField    = new BSAlphanumericField("CONSUMER_REFERENCE",1,200);
    private static BSAlphanumericField transactionReferenceField = new BSAlphanumericField("VOID_REFERENCE_NO",1,20);

    /**
     * Leaves the pin and rule set ID unset, so they must be filled before toRequestString, which
     * throws while the pin is null.
     */
    public BSTransactionRequest()
	{
        super();
		objectName = "TRANSACTION";
    }

    /**
     * Void request: with pin, reference and amount set, toRequestString emits BT_MERCH_PIN,
     * BT_MERCH_RULE_SET_ID with ACHVOID, CH_AMOUNT and VOID_REFERENCE_NO. No merchant transaction
     * ID is set, so BT_MERCH_TXN_ID is left out. Its three-string signature is what tells it apart
     * from the five-string ACHDEBEX constructor.
     */
    public BSTransactionRequest(String merchantPin, String transactionReference, String checkAmount)
    {
        super(merchantPin);
        merchantRuleSetID = "ACHVOID";
        this.objectName = "TRANSACTION";
        this.transactionReference = transactionReference;
        this.checkAmount = checkAmount;
    }

    /**
     * Full debit request: sets every address and check field the ACHDEBIT branch writes. Any
     * argument passed as null is simply left out of the request string.
     */
    public BSTransactionRequest(String merchantPin,
                                String merchantTransactionID,
                                String buyerName,
                                String streetAddress,
                                String streetAddress2,
                                String city,
                                String state,
                                String postalCode,
                                String country,
                                String phoneNumber,
                                String emailAddress,
                                String checkRoutingNumber,
                                String checkingAcctNumber,
                                String checkNumber,
                                String checkAmount)
    {
        super(merchantPin);
        merchantRuleSetID = "ACHDEBIT";
        this.merchantTransactionID = merchantTransactionID;
        this.checkingAcctNumber = checkingAcctNumber;
        this.checkAmount = checkAmount;
        this.checkRoutingNumber = checkRoutingNumber;
        this.checkNumber = checkNumber;
        this.buyerName = buyerName;
        this.streetAddress = streetAddress;
        this.streetAddress2 = streetAddress2;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
        this.country = country;
        this.objectName = "TRANSACTION";
    }

    /**
     * Debit by consumer reference: instead of routing and account numbers, the request carries
     * accountReference, sent as CONSUMER_REFERENCE. The check number comes before the amount, as
     * in the full debit constructor.
     */
    public BSTransactionRequest(String merchantPin,
                                String merchantTransactionID,
                                String accountReference,
                                String checkNumber,
                                String checkAmount)
    {
        super(merchantPin);
        merchantRuleSetID = "ACHDEBEX";
        this.merchantTransactionID = merchantTransactionID;
        this.accountReference = accountReference;
        this.checkAmount = checkAmount;
        this.checkNumber = checkNumber;
        this.objectName = "TRANSACTION";
    }

    /**
     * Reads every field whatever the rule set, so values the chosen rule set ignores are still
     * kept and shown by toString but never sent. Each lookup passes its field definition, except
     * the email address, which uses the two-argument getElementValue.
     */
    public BSTransactionRequest(Hashtable parms)
    {
        super(parms);
    	merchantRuleSetID      = getElementValue(parms, "BT_MERCH_RULE_SET_ID", merchantRuleSetIDField);
        // The transaction ID is read from BT_MERCH_TXN_ID, the key toRequestString writes, while
        // BSStatusRequest uses SC_MERCH_TXN_ID.
        merchantTransactionID  = getElementValue(parms, "BT_MERCH_TXN_ID", merchantTransactionIDField);
        accountReference       = getElementValue(parms, "CONSUMER_REFERENCE", accountReferenceField);
        checkingAcctNumber     = getElementValue(parms, "CH_ACCOUNT", checkingAcctNumberField);
        checkAmount            = getElementValue(parms, "CH_AMOUNT", checkAmountField);
        checkRoutingNumber     = getElementValue(parms, "CH_TRANSITROUTE", checkRoutingNumberField);
        checkNumber            = getElementValue(parms, "CH_CHECK_NUM", checkNumberField);
        buyerName              = getElementValue(parms, "AI_NAME", buyerNameField);
        streetAddress          = getElementValue(parms, "AI_STREET1", streetAddressField);
        streetAddress2         = getElementValue(parms, "AI_STREET2", streetAddress2Field);
        city                   = getElementValue(parms, "AI_CITY", cityField);
        state                  = getElementValue(parms, "AI_STATE", stateField);
        postalCode             = getElementValue(parms, "AI_ZIP", postalCodeField);
        phoneNumber            = getElementValue(parms, "AI_PHONE", phoneNumberField);
        emailAddress           = getElementValue(parms, "AI_EMAIL");
        country                = getElementValue(parms, "AI_COUNTRY_CODE", countryField);
        transactionReference   = getElementValue(parms, "VOID_REFERENCE_NO", transactionReferenceField);
        // TRANSACTION is also the RESPOND value that BSResponse.newObject maps to
        // BSTransactionResponse.
        objectName = "TRANSACTION";
    }

    /**
     * Getters are final, so subclasses cannot change what toRequestString reads through them.
     */
    public final String getCountry()
    {
        return country;
    }

    public final String getEmailAddress()
    {
        return emailAddress;
    }

    public final String getCheckRoutingNumber()
    {
        return checkRoutingNumber;
    }

    public final String getCheckingAcctNumber()
    {
        return checkingAcctNumber;
    }

    public final String getCheckNumber()
    {
        return checkNumber;
    }

    public final String getMerchantTransactionID()
    {
        return merchantTransactionID;
    }

    public final String getStreetAddress()
    {
        return streetAddress;
    }

    public final String getStreetAddress2()
    {
        return streetAddress2;
    }

    public final String getPostalCode()
    {
        return postalCode;
    }

    public final String getPhoneNumber()
    {
        return phoneNumber;
    }

    public final String getBuyerName()
    {
        return buyerName;
    }

    public final String getCheckAmount()
    {
        return checkAmount;
    }

    public final String getAccountReference()
    {
        return accountReference;
    }

    public final String getMerchantRuleSetID()
    {
        return merchantRuleSetID;
    }

    public final String getState()
    {
        return state;
    }

    public final String getCity()
    {
        return city;
    }

    public final String getTransactionReference()
    {
        return transactionReference;
    }

    /**
     * Setters store values exactly as given, with no length or type check; only the Hashtable path
     * applies the field definitions.
     */
    public final void setCountry(String c)
    {
        this.country = c;
    }

    public final void setEmailAddress(String e)
    {
        this.emailAddress = e;
    }

    public final void setCheckRoutingNumber(String t)
    {
        this.checkRoutingNumber = t;
    }

    public final void setCheckingAcctNumber(String c)
    {
        this.checkingAcctNumber = c;
    }

    public final void setCheckNumber(String c)
    {
        this.checkNumber = c;
    }

    public final void setStreetAddress(String l1)
    {
        this.streetAddress = l1;
    }

    public final void setStreetAddress2(String l2)
    {
        this.streetAddress2 = l2;
    }

    public final void setPostalCode(String p)
    {
        this.postalCode = p;
    }

    public final void setPhoneNumber(String p)
    {
        this.phoneNumber = p;
    }

    public final void setBuyerName(String n)
    {
        this.buyerName = n;
    }

    /**
     * The amount stays a string; no conversion or format check happens in this class.
     */
    public final void setCheckAmount(String a)
    {
        this.checkAmount = a;
    }

    public final void setAccountReference(String ac)
    {
        this.accountReference = ac;
    }

    /**
     * Changing the rule set ID switches the toRequestString branch. The comparisons ignore case,
     * so "achvoid" still selects the void fields. An ID matching none of the three sends only pin,
     * rule set and transaction ID.
     */
    public final void setMerchantRuleSetID(String mr)
    {
        this.merchantRuleSetID = mr;
    }

    public final void setState(String s)
    {
        this.state = s;
    }

    public final void setCity(String c)
    {
        this.city = c;
    }

    public final void setMerchantTransactionID(String mt)
    {
        this.merchantTransactionID = mt;
    }

    public final void setTransactionReference(String tr)
    {
        this.transactionReference = tr;
    }

    /**
     * Lists all seventeen fields, including ones the current rule set does not send, then appends
     * the parent's rendering.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("BSTransactionRequest [" + BankServConstants.LINE_SEPARATOR);

        sb.append("  merchantTransactionID = " + merchantTransactionID + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  merchantRuleSetID     = " + merchantRuleSetID + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  checkRoutingNumber    = " + checkRoutingNumber + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  checkingAcctNumber    = " + checkingAcctNumber + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  checkNumber           = " + checkNumber + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  checkAmount           = " + checkAmount + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  buyerName             = " + buyerName + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  streetAddress         = " + streetAddress + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  streetAddress2        = " + streetAddress2 + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  city                  = " + city + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  state                 = " + state + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  postalCode            = " + postalCode + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  phoneNumber           = " + phoneNumber + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  accountReference      = " + accountReference + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  email                 = " + emailAddress + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  country               = " + country + "," + BankServConstants.LINE_SEPARATOR);
        sb.append("  transactionReference  = " + transactionReference + "," + BankServConstants.LINE_SEPARATOR);
        sb.append(indentString(super.toString()) + BankServConstants.LINE_SEPARATOR);

        sb.append("]" + BankServConstants.LINE_SEPARATOR);

        return sb.toString();
    }

    /**
     * This method constructs a request string that is in the form of
     * name-value string pairs (in accordance with the ACH protocol).
     *
     * @param  forLogging if true, then protect any sensitive data
     * @return name value string pair encoded request string
     */
    public String toRequestString(boolean forLogging)
    {
        // 330 is only the starting capacity; StringBuffer grows if the pairs need more room.
        StringBuffer sb = new StringBuffer(330);

        /* the merchant pin must exist */

        if (getMerchantPin() != null)
        {
            // Header pairs come first in every branch: pin (passed through protect when
            // forLogging), rule set ID, then merchant transaction ID, each only if non-null.
            addSingleValue(sb, "BT_MERCH_PIN", forLogging ? protect(getMerchantPin()) : getMerchantPin());

            if (getMerchantRuleSetID() != null)
                addSingleValue(sb, "BT_MERCH_RULE_SET_ID", getMerchantRuleSetID());

            if (getMerchantTransactionID() != null)
                addSingleValue(sb, "BT_MERCH_TXN_ID", getMerchantTransactionID());

            // From here on the rule set ID must be non-null, since equalsIgnoreCase is called on
            // it directly.
            if (getMerchantRuleSetID().equalsIgnoreCase("ACHDEBIT"))
            {
                // Example: a request built by the ACHDEBIT constructor with every argument
                // non-null writes the three header pairs, then thirteen pairs in this branch,
                // sixteen in all.
                if (getBuyerName() != null)
                    addSingleValue(sb, "AI_NAME", getBuyerName());

                if (getStreetAddress() != null)
                    addSingleValue(sb, "AI_STREET1", getStreetAddress());

                if (getStreetAddress2() != null)
                    addSingleValue(sb, "AI_STREET2", getStreetAddress2());

                if (getCity() != null)
                    addSingleValue(sb, "AI_CITY", getCity());

                if (getPostalCode() != null)
                    addSingleValue(sb, "AI_ZIP", getPostalCode());

                if (getState() != null)
                    addSingleValue(sb, "AI_STATE", getState());

                if (getCountry() != null)
                    addSingleValue(sb, "AI_COUNTRY_CODE", getCountry());

                if (getPhoneNumber() != null)
                    addSingleValue(sb, "AI_PHONE", getPhoneNumber());

                if (getEmailAddress() != null)
                    addSingleValue(sb, "AI_EMAIL", getEmailAddress());

                // For logs, routing, account and check numbers go through protect; address fields
                // are written as they are.
                if (getCheckRoutingNumber() != null)
                    if (forLogging)
                        addSingleValue(sb, "CH_TRANSITROUTE", protect(getCheckRoutingNumber()));
                    else
                        addSingleValue(sb, "CH_TRANSITROUTE", getCheckRoutingNumber());

                if (getCheckingAcctNumber() != null)
                    if (forLogging)
                        addSingleValue(sb, "CH_ACCOUNT", protect(getCheckingAcctNumber()));
                    else
                        addSingleValue(sb, "CH_ACCOUNT", getCheckingAcctNumber());

                // The amount is never masked, in any branch.
                if (getCheckAmount() != null)
                    addSingleValue(sb, "CH_AMOUNT", getCheckAmount());

                if (getCheckNumber() != null)
                    if (forLogging)
                        addSingleValue(sb, "CH_CHECK_NUM", protect(getCheckNumber()));
                    else
                        addSingleValue(sb, "CH_CHECK_NUM", getCheckNumber());
            }
            else if (getMerchantRuleSetID().equalsIgnoreCase("ACHDEBEX"))
            {
                // ACHDEBEX sends amount, check number and consumer reference, in that order. With
                // forLogging, only the pin and check number are masked.
                if (getCheckAmount() != null)
                    addSingleValue(sb, "CH_AMOUNT", getCheckAmount());

                if (getCheckNumber() != null)
                    if (forLogging)
                        addSingleValue(sb, "CH_CHECK_NUM", protect(getCheckNumber()));
                    else
                        addSingleValue(sb, "CH_CHECK_NUM", getCheckNumber());

                if (getAccountReference() != null)
                    addSingleValue(sb, "CONSUMER_REFERENCE", getAccountReference());
            }
            else if (getMerchantRuleSetID().equalsIgnoreCase("ACHVOID"))
            {
                // ACHVOID sends just the amount and the reference being voided.
                if (getCheckAmount() != null)
                    addSingleValue(sb, "CH_AMOUNT", getCheckAmount());

                if (getTransactionReference() != null)
                    addSingleValue(sb, "VOID_REFERENCE_NO", getTransactionReference());
            }
            // A rule set ID matching none of the branches still returns the header pairs alone.
            return sb.toString();
        }
        // Reached only when the pin is null. The error is traced when tracing is on, then thrown
        // as a BankServDataException either way.
        String errorText = "BSTransactionRequest.toRequestString().Required field BT_MERCH_PIN is missing";

        if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("BankServACH", errorText);

        throw new BankServDataException((short) 30009, errorText, null);
    }
}
