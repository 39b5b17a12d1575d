package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

/**
 * The answer of the ABOUT command: the Payment Server version and the user who asked.
 */
public class PSAbout extends PSObject {

	private static final String COPYRIGHT =
		"(c) Copyright International Business Machines Corporation 1996,2005";

	protected PSAbout(Element xmlAbout) {
		objectName = "PSAbout";
		setProperty(xmlAbout, "userName");
		setProperty(xmlAbout, "version");
		// The key is built from the version after setProperty has stored it, so these lines must
		// keep this order.
		objectKey = new PSObjectKey((String)getPropertyValue("version"));
	}

	/**
	 * The user the command ran for, or null when it was not authenticated.
	 */
	public String getUserName() {
		return (String)getPropertyValue("userName");
	}
}
