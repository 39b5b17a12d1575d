/*
 * Models one configuration entry for a cassette query reply and turns it into a
 * CassetteConfigObject XML element. The caller builds it with an id, a key and four status flags,
 * then adds properties and message numbers in any order before calling toXml. Each added property
 * is held as a CassetteProperty and becomes a child element. getApproximateXDMSize gives a rough
 * byte count from the same property table without building any XML.
 */
package com.ibm.etill.framework.cassette.query;

import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CassetteConfigObject implements XDMConstants {
    private static final String COPYRIGHT =
        " Licensed Materials - Property of IBM " +
        "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
        "  US Government Users Restricted Rights - Use, duplication or " +
        " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private String objectID;

    private String key;

    /**
     * The four status flags are stored exactly as given and only appear in toXml, where each is
     * written as "1" for true or "0" for false.
     */
    private boolean changesPending;

    private boolean enabled;

    private boolean active;

    private boolean valid;

    /**
     * Message numbers are kept in the order they were added, and duplicates are not filtered out.
     */
    private Vector messages = new Vector();

    /**
     * Maps a property id to its CassetteProperty. Only properties whose value was non-null get an
     * entry.
     */
    private Hashtable objectProperties = new Hashtable();

    public CassetteConfigObject(String objectID, String key, boolean changesPending,
    							boolean enabled, boolean active, boolean valid) {
        // The id and key are required because toXml writes both as required attributes. Rejecting
        // null here makes the object fail when it is built rather than later when it is
        // serialized.
        if (objectID == null) {
        	throw new ETillCassetteException();
        }
        if (key == null) {
        	throw new ETillCassetteException();
        }
        this.objectID = objectID;
        this.key = key;
        this.valid = valid;
        this.enabled = enabled;
        this.changesPending = changesPending;
        this.active = active;
    }

    /**
     * Short form for a property that has only a display type. Every other display detail and the
     * required flag are passed as null.
     */
    public void addProperty(String propertyID, Object value, Integer displayType) {
        addProperty(propertyID, value, displayType, null, null, null, null, null, null);
    }

    public void addProperty(String propertyID,
							Object value,
							Integer displayType,
                            String  displayName,
                            Integer displayLength,
                            String  displayDescription,
                            Integer displayMode,
                            String  displayHelp,
                            Boolean required) {
        // A duplicate id is an error rather than an overwrite. A null id fails earlier, because
        // Hashtable.get throws NullPointerException for a null key.
        if (objectProperties.get(propertyID) != null) {
        	throw new ETillCassetteException();
        }
        // A null value is dropped silently and leaves no entry. A later call with the same id and
        // a non-null value is therefore still accepted.
        if (value != null) {
	    CassetteProperty newProperty = new CassetteProperty(propertyID, value,
                                                                displayType, displayName, displayLength,
                                                                displayDescription, displayMode, displayHelp,
                                                                required);
	    objectProperties.put(propertyID, newProperty);
        }
    }

    public void addMessage(String messageNumber) {
        messages.addElement(messageNumber);
    }

    private static void setRequiredAttribute(TXElement xmlElement, String key, String value) {
        if (value == null) {
        	throw new ETillCassetteException();
        }
        xmlElement.setAttribute(key, value);
    }

    private static void setOptionalAttribute(TXElement xmlElement, String key, String value) {
        if (value != null) {
	    xmlElement.setAttribute(key, value);
        }
    }

    /**
     * Returns an XDM representation of this CassetteConfigObject
     * @return com.ibm.etill.xml.parser.TXElement
     */
    public TXElement toXml() {
        TXElement xmlObject = new TXElement("CassetteConfigObject");

        setRequiredAttribute(xmlObject, "objectId", objectID);
        setRequiredAttribute(xmlObject, "key",      key);
        setRequiredAttribute(xmlObject, "enabled",  enabled ? "1" : "0");
        setRequiredAttribute(xmlObject, "valid",    valid ? "1" : "0");
        setRequiredAttribute(xmlObject, "active", active ? "1" : "0");
        setRequiredAttribute(xmlObject, "changesPending", changesPending ? "1" : "0");

        String cassetteMsgs = null;
        // Joins the messages with commas and no spaces. For example, "A" then "B" gives "A,B", and
        // a single message gives just "A".
        for (Enumeration msgs = messages.elements() ; msgs.hasMoreElements() ;) {
            String msg = (String)msgs.nextElement();
            if (cassetteMsgs != null) {
                cassetteMsgs = cassetteMsgs + "," + msg;
            } else {
                cassetteMsgs = msg;
            }
        }
        // With no messages the joined string stays null, so the attribute is left out completely
        // instead of being written empty.
        setOptionalAttribute(xmlObject, "cassetteMsgs", cassetteMsgs);

        // Hashtable enumeration order is unspecified, so the child elements may not appear in the
        // order the properties were added.
        for (Enumeration properties = objectProperties.elements() ; properties.hasMoreElements() ; )  {
            CassetteProperty property = (CassetteProperty)properties.nextElement();
            xmlObject.appendChild(property.toXml());
        }
        return xmlObject;
    }

    /**
     * Return the approximate size of this object once transmitted as an XDM element
     * @return integer size in bytes
     */
    public int getApproximateXDMSize() {
        // The total is the fixed base plus each property's own estimate. Messages and attribute
        // lengths are not counted. For example, two properties estimated at 30 and 40 give 52 + 30
        // + 40 = 122.
        int size = 52;    // size in bytes of this element
        for (Enumeration e = objectProperties.elements(); e.hasMoreElements(); )  {
            CassetteProperty cassetteProperty = (CassetteProperty)e.nextElement();
            size += cassetteProperty.getApproximateXDMSize();
        }
        return size;
    }
}
