package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
  * The PSCassetteConfigObject class is used by the PaymentServerClient class
  * to represent cassette proprietary configuration objects from the
  * Payment Server.
  *
  */
 

public class PSCassetteConfigObject extends PSAdminObject {

	private static final String COPYRIGHT = 
		"(c) Copyright International Business Machines Corporation 1996,2005";

	private String key = null;
	private PSObject parent = null;

	public PSCassetteConfigObject(Element xmlConfigObject) {
		super(xmlConfigObject);
		// The name comes from the objectId attribute, not a fixed class name, so two config
		// objects can have different names.
		objectName = xmlConfigObject.getAttribute("objectId");

		NodeList properties = xmlConfigObject.getChildNodes();
		for (int i=0; i < properties.getLength(); ++i) {
			if (properties.item(i) instanceof Element
					&& ((Element)properties.item(i)).getTagName().equals("CassetteProperty"))
				setProperty(new PSProperty((Element)properties.item(i)));
		}
		
		// Runs after the property loop, so it sees the same element's children.
		cassetteMessages = processMessages(xmlConfigObject, "cassetteMsgs");
			
		key = xmlConfigObject.getAttribute("key");
		// The key is the single key attribute, so config objects under one parent share a table
		// entry only when that attribute matches.
		objectKey = new PSObjectKey(key);
	}

    /**
      *  Get the key for this cassette configuration object.
      * 
      * @return the key of this cassette configuration object
      * 
      */
	public String getKey() {
		return key;
	}

    public PSObject getParent() {
        return parent;
    }

    public void setParent(PSObject parent) {
        this.parent = parent;
    }
}
