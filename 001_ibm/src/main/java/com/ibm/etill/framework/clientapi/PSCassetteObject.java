package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
  * The PSCassetteObject class is used by the PaymentServerClient class
  * to represent cassette proprietary objects from the Payment Server.
  *
  */
 

public class PSCassetteObject extends PSObject {

	private static final String COPYRIGHT = 
		"(c) Copyright International Business Machines Corporation 1996,2005";

	private String key = null;
	private byte[] content = null;
	private PSObject parent = null;

	public PSCassetteObject(Element xmlCassetteObject) {
    			
		// This constructor never calls a PSObject(Element) constructor; all state comes from the
		// lines below.
		objectName = xmlCassetteObject.getAttribute("objectId");

		NodeList properties = xmlCassetteObject.getChildNodes();
		for (int i=0; i < properties.getLength(); ++i) {
			if (properties.item(i) instanceof Element
					&& ((Element)properties.item(i)).getTagName().equals("CassetteProperty"))
				setProperty(new PSProperty((Element)properties.item(i)));
		}
		
		// Null when there is no PackagedContent child. The cast holds because that tag always goes
		// to processPackagedContent, which returns a byte array.
		content = (byte[])processElement(xmlCassetteObject, "PackagedContent");
		
		key = xmlCassetteObject.getAttribute("key");
		// One-part key taken from the key attribute; processCassetteObjects files this object
		// under it.
		objectKey = new PSObjectKey(key);
	}

    /**
      *  Get the key for this object.
      * 
      * @return key the PSCassetteObject key
      * 
      */
	public String getKey() {
		return key;
	}

    /**
      *  Get the byte array of content for this object.
      * 
      * @return byte array of contents
      * 
      */
	public byte[] getContent() {
		return content;
	}

    public PSObject getParent() {
        return parent;
    }

    public void setParent(PSObject parent) {
        this.parent = parent;
    }
}
