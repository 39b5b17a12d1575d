package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

/**
 * Name and version of one cassette, as the ABOUT command returns them.
 */
public class PSCassetteAbout extends PSObject {

	private static final String COPYRIGHT =
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSCassetteAbout(Element xmlCassetteAbout) {
		objectName = "PSCassetteAbout";
		setProperty(xmlCassetteAbout, "cassette");
		setProperty(xmlCassetteAbout, "version");
		// Keyed by cassette name; the version is only a property.
		objectKey = new PSObjectKey(getCassetteName());
	}

	public String getCassetteName() {
		return (String)getPropertyValue("cassette");
	}
}
