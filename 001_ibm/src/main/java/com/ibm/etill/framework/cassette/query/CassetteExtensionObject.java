/*
 * Collects extension properties for a cassette and serializes them as child elements of a
 * CassetteExtensionObject XML element. Unlike the config object, it has no id, key or attributes,
 * only a table of properties. The same table feeds both toXml and the size estimate.
 */
package com.ibm.etill.framework.cassette.query;

import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Enumeration;
import java.util.Hashtable;

public class CassetteExtensionObject implements XDMConstants {
    private static final String COPYRIGHT =
        " Licensed Materials - Property of IBM " +
        "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
        "  US Government Users Restricted Rights - Use, duplication or " +
        " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Maps a property id to its CassetteProperty. Only properties with non-null values are stored.
     */
    private Hashtable extensionProperties = new Hashtable();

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
        // Adding an id twice throws instead of replacing the first value. A null id makes
        // Hashtable.get throw NullPointerException.
        if (extensionProperties.get(propertyID) != null) {
        	throw new ETillCassetteException();
        }
        // A null value is skipped without an error, so that id remains free to be added later.
        if (value != null) {
	    CassetteProperty newProperty = new CassetteProperty(propertyID, value,
                                                                displayType, displayName, displayLength,
                                                                displayDescription, displayMode, displayHelp,
                                                                required);
	    extensionProperties.put(propertyID, newProperty);
        }
    }

    /**
     * Return an XML representation of this CassetteExtensionObject
     * @return com.ibm.etill.xml.parser.TXElement
     */
    public TXElement toXml() {
        TXElement xmlExtension = new TXElement("CassetteExtensionObject");

        // Children follow Hashtable enumeration order, not the order the properties were added.
        // With no properties the element is returned empty.
        for (Enumeration properties = extensionProperties.elements() ; properties.hasMoreElements() ; )  {
            CassetteProperty property = (CassetteProperty)properties.nextElement();
            xmlExtension.appendChild(property.toXml());
        }
        return xmlExtension;
    }

    /**
     * Return the approximate size of this object once transmitted as an XDM element
     * @return integer size in bytes
     */
    public int getApproximateXDMSize() {
        // The estimate is the fixed base plus the sum of the property estimates. An empty object
        // therefore reports 52.
        int size = 52;    // size in bytes of this element
        for (Enumeration e = extensionProperties.elements(); e.hasMoreElements(); )  {
            CassetteProperty cassetteProperty = (CassetteProperty)e.nextElement();
            size += cassetteProperty.getApproximateXDMSize();
        }
        return size;
    }
}
