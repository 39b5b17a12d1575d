package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

import java.util.Hashtable;

/**
 * The PSCassette class is used by the PaymentServerClient class to represent the cassettes
 * installed in the Payment Server. A cassette is keyed by its name.
 */
public class PSCassette extends PSAdminObject {

	private static final String COPYRIGHT =
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSCassette(Element xmlCassette) {
		// super reads the flags and messages first. objectName and the cassette's own properties
		// are set afterwards.
		super(xmlCassette);
		objectName = "PSCassette";
		setProperty(xmlCassette, "cassette");
		setProperty(xmlCassette, "companyPkgName");

		processCassetteExtension(xmlCassette);
		// Each config object found gets this cassette as its parent.
		processCassetteConfigObjects(xmlCassette);

		// Keyed by the cassette name alone.
		objectKey = new PSObjectKey(getCassetteName());
	}

	protected static Hashtable processCollection(Element element) {
		return PSObject.processCollection(element, "PSCassette");
	}

	public String getCassetteName() {
		return (String)getPropertyValue("cassette");
	}
}
