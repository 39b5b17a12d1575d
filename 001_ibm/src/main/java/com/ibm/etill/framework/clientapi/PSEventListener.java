/*
 * Turns an event listener registration element into an object with typed properties read from its
 * attributes, then keys it by merchant, cassette, listener URL and event type; processCollection
 * gathers such objects into a Hashtable by that key.
 */
package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.Hashtable;

/**
  * The PSEventListener class is used by the PaymentServerClient class
  * to represent event listener registrations in the Payment Server.
  *
  */
 
public class PSEventListener extends PSAdminObject {

	private static final String COPYRIGHT = 
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSEventListener(Element xmlEventListener) {
	
		super(xmlEventListener);
		objectName = "PSEventListener";
		setProperty(xmlEventListener, "eventType");
		setProperty(xmlEventListener, "merchantNumber");
		setProperty(xmlEventListener, "cassette");
		setProperty(xmlEventListener, "socksHost");
		// A non-numeric socksPort raises PaymentServerClientException; a missing or empty one
		// leaves the property unset.
		setProperty(xmlEventListener, "socksPort", TYPE_INTEGER);
		setProperty(xmlEventListener, "listenerURL");
		setProperty(xmlEventListener, "timeRegistered", TYPE_DATE);

		// A missing or empty eventType leaves getEventType() null, so toString() throws
		// NullPointerException; other null parts are simply dropped from the key.
		objectKey = new PSObjectKey(getMerchantNumber(), getCassetteName(), getListenerURL(), getEventType().toString());
	}

	protected static Hashtable processCollection(Element element) {
		// Only direct PSEventListener children are read, and a later one with an equal key
		// replaces the earlier.
		return PSObject.processCollection(element, "PSEventListener");
	}

	public String getEventType() {
		return (String)getPropertyValue("eventType");
	}

	public String getMerchantNumber() {
		return (String)getPropertyValue("merchantNumber");
	}

	public String getCassetteName() {
		return (String)getPropertyValue("cassette");
	}

	public String getSocksHost() {
		return (String)getPropertyValue("socksHost");
	}

	public Integer getSocksPort() {
		return (Integer)getPropertyValue("socksPort");
	}

	public String getListenerURL() {
		return (String)getPropertyValue("listenerURL");
	}

	public Date getTimeRegistered() {
		return (Date)getPropertyValue("timeRegistered");
	}
}
