package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Hashtable;

/**
  * The PSMerchant class is used by the PaymentServerClient class
  * to represent merchants in the Payment Server.
  *
  */
 
public class PSMerchant extends PSAdminObject {

	private static final String COPYRIGHT = 
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSMerchant(Element xmlMerchant) {
	
		super(xmlMerchant);
		objectName = "PSMerchant";
		setProperty(xmlMerchant, "merchantNumber");
		setProperty(xmlMerchant, "merchantName");

		// A one-part key. Without a merchantNumber attribute the key has no parts.
		objectKey = new PSObjectKey(getMerchantNumber());
	}

	protected static Hashtable processCollection(Element element) {
		// Merchants with the same number collapse, and the later child wins.
		return PSObject.processCollection(element, "PSMerchant");
	}

    /**
      *  Get the merchant number for this merchant.  The merchant number
      *  is part of the primary key for this class.
      * 
      * @return a string representing the merchant number
      * 
      */
	public String getMerchantNumber() {
		return (String)getPropertyValue("merchantNumber");
	}

	/**
	 * Reads the merchantName attribute.
	 */
	public String getMerchantTitle() {
		return (String)getPropertyValue("merchantName");
	}
}
