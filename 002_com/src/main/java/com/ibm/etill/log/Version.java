/*
 * Supplies fixed product and API version constants and builds display strings from them. These
 * join the product name with the platform's version string and, in the full form, the API version
 * number.
 */
package com.ibm.etill.log;

import com.ibm.etill.platform.PlatformCode;

public final class Version {

    private static String Copyright() { return " (c) Copyright Sample Vendor Inc. 1997, 1998."; }

    private static final String productVersion = "1.2.20.0";
    public static final String productName = "Sample Vendor Payment Server";
    private static final String compID = "5648-B01";

    private static final String VERSION = "Version";
    public static final int apiVersion = 2;
    public static final String API_VERSION = "API Version";

    public static String getVersionString()
    {
	return productVersion;
    }

    public static String getApiVersionString()
    {
	return Integer.toString(apiVersion);
    }

    public static String getProductNameString()
    {
	// Parts are joined by single spaces, so the string ends with API Version followed by
	// apiVersion, here 2.
	return productName + " " + VERSION + " " +
	    PlatformCode.getMyPlatform().myGetVersionString() + " " +
	    API_VERSION + " " + getApiVersionString();
    }

    public static String getSimpleProductNameString()
    {
	return productName + " " + PlatformCode.getMyPlatform().myGetVersionString();
    }

}
