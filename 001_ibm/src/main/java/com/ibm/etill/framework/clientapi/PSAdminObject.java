package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base of the administrative objects (merchants, cassettes, accounts, ...) that can be enabled,
 * activated and validated, and that carry Payment Server and cassette messages.
 */
public class PSAdminObject extends PSObject {

	private static final String COPYRIGHT =
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected Vector frameworkMessages = new Vector();
	protected Vector cassetteMessages = new Vector();

	protected PSAdminObject(Element xml) {
		setProperty(xml, "active", TYPE_BOOLEAN);
		setProperty(xml, "enabled", TYPE_BOOLEAN);
		setProperty(xml, "valid", TYPE_BOOLEAN);
		setProperty(xml, "changesPending", TYPE_BOOLEAN);
		// processMessages never returns null, so the two getters always have a vector to
		// enumerate.
		frameworkMessages = processMessages(xml, "paymentServerMsgs");
		cassetteMessages = processMessages(xml, "cassetteMsgs");
	}

	/**
	 * The server joins the messages of one attribute with ", "; they are split here again.
	 */
	protected Vector processMessages(Element xml, String attributeName) {
		Vector messages = new Vector();
		String value = xml.getAttribute(attributeName);
		// A missing or empty attribute gives an empty vector, not a vector holding one empty
		// message.
		if (value != null && !value.equals("")) {
			int start = 0;
			int end;
			// For example, "a, b, c" gives "a", "b", "c", and "a, " gives "a" and "". A message
			// that itself contains ", " is split too.
			while ((end = value.indexOf(", ", start)) != -1) {
				messages.addElement(value.substring(start, end));
				start = end + 2;
			}
			messages.addElement(value.substring(start));
		}
		return messages;
	}

	protected void processCassetteConfigObjects(Element element) {
		NodeList objects = element.getChildNodes();
		// Only direct child elements tagged CassetteConfigObject are taken; text nodes and other
		// tags are skipped.
		for (int i=0; i < objects.getLength(); ++i) {
			if (objects.item(i) instanceof Element
					&& ((Element)objects.item(i)).getTagName().equals("CassetteConfigObject")) {
				// processElement must return a PSCassetteConfigObject for this tag, or the cast
				// throws ClassCastException.
				PSCassetteConfigObject object = (PSCassetteConfigObject)processElement((Element)objects.item(i));
				object.setParent(this);
				cassetteObjects.put(object.objectKey, object);
			}
		}
	}

	private boolean getFlag(String propertyID) {
		// A missing flag reads as false.
		Boolean flag = (Boolean)getPropertyValue(propertyID);
		return flag != null && flag.booleanValue();
	}

	public boolean getActive() {
		return getFlag("active");
	}

	public boolean getEnabled() {
		return getFlag("enabled");
	}

	public boolean getValid() {
		return getFlag("valid");
	}

	public boolean getChangesPending() {
		return getFlag("changesPending");
	}

	/**
	 * Messages from the Payment Server about this object, each a String.
	 */
	public Enumeration getFrameworkMessages() {
		return frameworkMessages.elements();
	}

	/**
	 * Messages from the cassette about this object, each a String.
	 */
	public Enumeration getCassetteMessages() {
		return cassetteMessages.elements();
	}
}
