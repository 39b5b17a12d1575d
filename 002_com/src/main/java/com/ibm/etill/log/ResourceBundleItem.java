/*
 * Loads a named resource bundle when constructed and pairs it with a message prefix and the bundle
 * name, all read back through getters. A bundle that cannot be found is reported on standard
 * output and rethrown as a RuntimeException, so no object is ever built without a bundle.
 */
package com.ibm.etill.log;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ResourceBundleItem {

    private ResourceBundle resourceBundle;
    private String messagePrefix;
    private String BundleName;

    private static String Copyright() { return " (c) Copyright Sample Vendor Inc. 1997, 1998."; }

    private static String ETillErrorTagPrefix = "CEP";

    public ResourceBundleItem(String bundleName) {
	try {
	    resourceBundle = ResourceBundle.getBundle(bundleName);
	}
	catch (MissingResourceException ex) {
	    System.out.println("" + ex + " reading " + bundleName + " message file ");
	    throw new RuntimeException(ex.getMessage() + " reading " + bundleName);
	}

	/* set the message prefix, based on the bundle name */
	if ( bundleName.equals("IBMPaymentServer") ) {
	    // The name IBMPaymentServer gets the fixed suffix FW; any other name is appended
	    // unchanged, so bundle X gives the prefix CEPX.
	    messagePrefix = ETillErrorTagPrefix + "FW";
	}
	else {
	    messagePrefix = ETillErrorTagPrefix + bundleName;
	}
	BundleName = bundleName;
    }

    public ResourceBundle getResourceBundle() {
	return resourceBundle;
    }

    public String getBundleName() {
	return BundleName;
    }

    public String getMessagePrefix() {
	return messagePrefix;
    }

}
