package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Hashtable;

/**
  * The PSMerchantAccount class is used by the PaymentServerClient class
  * to represent merchant accounts in the Payment Server.
  *
  */
 
public class PSMerchantAccount extends PSAdminObject {

	private static final String COPYRIGHT = 
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSMerchantAccount(Element xmlMerchantAccount) {
	
		super(xmlMerchantAccount);
		objectName = "PSMerchantAccount";
		setProperty(xmlMerchantAccount, "cassette");
		setProperty(xmlMerchantAccount, "merchantNumber");
		setProperty(xmlMerchantAccount, "merchantAccount");
		setProperty(xmlMerchantAccount, "merchantAccountName");
		setProperty(xmlMerchantAccount, "financialInstName");
		// The four flags are kept as raw attribute text; no boolean conversion is done.
		setProperty(xmlMerchantAccount, "apApproveFlag");
		setProperty(xmlMerchantAccount, "apDepositFlag");
		setProperty(xmlMerchantAccount, "rpApproveFlag");
		setProperty(xmlMerchantAccount, "rpDepositFlag");
		setProperty(xmlMerchantAccount, "approvalExpiration");

		cassetteMessages = processMessages(xmlMerchantAccount, "cassetteMsgs");
		
		// Runs after the attributes, so an extension property with the same ID replaces the
		// attribute value.
		processCassetteExtension(xmlMerchantAccount);
		processCassetteConfigObjects(xmlMerchantAccount);

		// Part order is cassette, merchant, account. It differs from PSCredit, whose key starts
		// with the merchant number, so keys of the two classes line up only by chance.
		objectKey = new PSObjectKey(getCassetteName(), getMerchantNumber(), getMerchantAccountNumber());
	}

	protected static Hashtable processCollection(Element element) {
		// Accounts with the same three-part key collapse, and the later child wins.
		return PSObject.processCollection(element, "PSMerchantAccount");
	}

    /**
      *  Get the cassette name for this merchant account.  The cassette
      *  name is part of the primary key for this class.
      * 
      * @return a string representing the cassette name
      * 
      */
	public String getCassetteName() {
		return (String)getPropertyValue("cassette");
	}

    /**
      *  Get the merchant number for this merchant account.  The merchant
      *  number is part of the primary key for this class.
      * 
      * @return a string representing the merchant number
      * 
      */
	public String getMerchantNumber() {
		return (String)getPropertyValue("merchantNumber");
	}

    /**
      *  Get the merchant account number for this merchant account.
      *  The merchant account number is part of the primary key for this class.
      * 
      * @return a string representing the merchant account number
      * 
      */
	public String getMerchantAccountNumber() {
		return (String)getPropertyValue("merchantAccount");
	}

	public String getMerchantAccountTitle() {
		return (String)getPropertyValue("merchantAccountName");
	}

	/**
	 * Reads the financialInstName attribute.
	 */
	public String getFITitle() {
		return (String)getPropertyValue("financialInstName");
	}

	public String getAPApproveFlag() {
		return (String)getPropertyValue("apApproveFlag");
	}

	public String getAPDepositFlag() {
		return (String)getPropertyValue("apDepositFlag");
	}

	public String getRPApproveFlag() {
		return (String)getPropertyValue("rpApproveFlag");
	}

	public String getRPDepositFlag() {
		return (String)getPropertyValue("rpDepositFlag");
	}

	public String getApprovalExpiration() {
		return (String)getPropertyValue("approvalExpiration");
	}
}
