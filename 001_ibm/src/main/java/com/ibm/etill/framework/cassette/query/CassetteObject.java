/*
 * Represents one cassette object in a query reply, identified by an id and a key, and serializes
 * it as a CassetteObject XML element. Its body comes in one of two mutually exclusive forms: a raw
 * byte array given to the constructor, or a set of properties added afterwards. Once content bytes
 * are supplied, adding properties throws, so toXml and the size estimate only ever see one form.
 * Content bytes are written URL-encoded inside a PackagedContent child element.
 */
package com.ibm.etill.framework.cassette.query;

import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.xml.parser.TXElement;
import com.ibm.etill.xml.parser.TXText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class CassetteObject implements XDMConstants {
    private static final String COPYRIGHT =
        " Licensed Materials - Property of IBM " +
        "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
        "  US Government Users Restricted Rights - Use, duplication or " +
        " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private String objectID = null;

    private String key = null;

    private Hashtable objectProperties = new Hashtable();

    /**
     * Set only by the constructor. When it is non-null it switches the object into
     * packaged-content mode for its whole lifetime.
     */
    private byte[] packagedContent = null;

    /**
     * Standard description string for standard CharSet
     */
    private static String ISO8859_1 = "ISO8859_1";

    /**
     * Constructor for a CassetteObject including packaged content
     */
    public CassetteObject(String objectID, String key, byte[] packagedContent) {
        // Both values are written as required attributes in toXml, so a null is rejected at
        // construction.
        if (objectID == null) {
        	throw new ETillCassetteException();
        }
        if (key == null) {
        	throw new ETillCassetteException();
        }
        this.objectID = objectID;
        this.key = key;
        this.packagedContent = packagedContent;
    }

    /**
     * Constructor for a CassetteObject that does not have a PackagedContent element
     *
     */
    public CassetteObject(String objectID, String key) {
        this(objectID, key, null);
    }

    /**
     * Convenience form that passes null for all display details and the required flag.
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
        // Properties are refused once content bytes exist, even an empty array. This keeps the
        // property table empty in content mode, matching toXml, which ignores properties there.
        if (packagedContent != null) {
        	throw new ETillCassetteException();
        }
        // A duplicate id throws rather than replacing the earlier property.
        if (objectProperties.get(propertyID) != null) {
        	throw new ETillCassetteException();
        }
        // A null value adds nothing and raises no error.
        if (value != null) {
	    CassetteProperty newProperty = new CassetteProperty(propertyID, value,
                                                                displayType, displayName, displayLength,
                                                                displayDescription, displayMode, displayHelp,
                                                                required);
	    objectProperties.put(propertyID, newProperty);
        }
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
     * Returns an XDM representation of this CassetteObject
     * @return com.ibm.etill.xml.parser.TXElement
     */
    public TXElement toXml() {
        TXElement xmlObject = new TXElement("CassetteObject");

        setRequiredAttribute(xmlObject, "objectId", objectID);
        setRequiredAttribute(xmlObject, "key",      key);

        // The content check comes first, so an empty byte array still produces a PackagedContent
        // element with empty text.
        if (packagedContent != null) {
        	// add PackagedContent element including content
            TXElement xmlContent = new TXElement("PackagedContent");
            xmlContent.setAttribute("content", "Cassette Object");
            xmlContent.setAttribute("transform", "URLEncoded");
            try {
	            // The bytes are decoded as ISO8859_1, which maps each byte to one character, and
	            // then URL-encoded with the same charset. For example, the bytes of "a b&" become
	            // "a+b%26".
	            String encodedValue = URLEncoder.encode(new String(packagedContent,ISO8859_1), ISO8859_1);
	            TXText encoded = new TXText(encodedValue);
	            xmlContent.appendChild(encoded);
	        } catch (UnsupportedEncodingException e) {
	            // charset not available on this platform
	            xmlContent.appendChild(new TXText("*UNSUPPORTED ENCODING*"));
	        }
            // The PackagedContent element is attached even when the encoding failed, so it then
            // carries the placeholder text.
            xmlObject.appendChild(xmlContent);
        } else {
        	// build object using Object Properties
	        for (Enumeration properties = objectProperties.elements(); properties.hasMoreElements() ; )  {
	            // Reached only in property mode. Children follow Hashtable enumeration order.
	            CassetteProperty property = (CassetteProperty)properties.nextElement();
	            xmlObject.appendChild(property.toXml());
        	}
        }
        return xmlObject;
    }

    /**
     * Return the approximate size of this object once formatted as an XDM CassetteObject element
     * @return integer size in bytes
     */
    public int getApproximateXDMSize() {
        // In content mode the property loop adds nothing, because addProperty refuses properties
        // there.
        int size = 52;    // size in bytes of this element
        for (Enumeration e = objectProperties.elements(); e.hasMoreElements(); )  {
            CassetteProperty cassetteProperty = (CassetteProperty)e.nextElement();
            size += cassetteProperty.getApproximateXDMSize();
        }
        // Counts the raw byte length plus a fixed 84, not the length after URL encoding. For
        // example, 100 bytes give 52 + 100 + 84 = 236.
        if (packagedContent != null) {
        	size += packagedContent.length + 84;
        }
        return size;
    }
}
