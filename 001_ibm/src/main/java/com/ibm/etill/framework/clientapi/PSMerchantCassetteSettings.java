package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Hashtable;

/**
  * The PSMerchantCassetteSettings class is used by the PaymentServerClient class
  * to represent cassette settings for a merchant in the Payment Server.
  *
  */
 
public class PSMerchantCassetteSettings extends PSAdminObject {

	private static final String COPYRIGHT = 
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSMerchantCassetteSettings(Element xmlMerchantCassetteSettings) {
	
		super(xmlMerchantCassetteSettings);
		objectName = "PSMerchantCassetteSettings";
		setProperty(xmlMerchantCassetteSettings, "cassette");
		setProperty(xmlMerchantCassetteSettings, "merchantNumber");

		cassetteMessages = processMessages(xmlMerchantCassetteSettings, "cassetteMsgs");
		
		// Extension properties are stored after the two attributes, so a matching ID replaces
		// them.
		processCassetteExtension(xmlMerchantCassetteSettings);
		processCassetteConfigObjects(xmlMerchantCassetteSettings);

		// A two-part key of cassette then merchant, so there is one settings object per pair.
		objectKey = new PSObjectKey(getCassetteName(), getMerchantNumber());
	}

	protected static Hashtable processCollection(Element element) {
		// Settings with the same pair collapse, and the later child wins.
		return PSObject.processCollection(element, "PSMerchantCassetteSettings");
	}

    /**
      *  Get the cassette name for this cassette setting.  The cassette
      *  name is part of the primary key for this class.
      * 
      * @return a string representing the cassette
      * 
      */
	public String getCassetteName() {
		return (String)getPropertyValue("cassette");
	}

    /**
      *  Get the merchant number for this cassette setting.  The merchant
      *  number is part of the primary key for this class.
      * 
      * @return a string representing the merchant number
      * 
      */
	public String getMerchantNumber() {
		return (String)getPropertyValue("merchantNumber");
	}
}
