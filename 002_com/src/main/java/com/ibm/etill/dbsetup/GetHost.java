/*
 * Task guide exit that reports the local machine's host name. go() ignores all of its arguments,
 * and an UnknownHostException yields an empty string.
 */
package com.ibm.etill.dbsetup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import sguide.SmartGuideExit;
import sguide.XVariableSet;

public class GetHost implements SmartGuideExit
{
    private static String Copyright()
    {
	return " (c) Copyright Sample Vendor 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Sample Vendor.";
    }

    private boolean debug = false;
    private String sClassName = "GetHost : ";

    public String go(XVariableSet  inpV, 	Hashtable   inpObjects,	String		inp) {
	return this.getHost();
    }

    public String getHost() {
	//
	// get host name
	//
	String sFname = new String("getHost() : ");
	String strHost = new String("");

	try {
	    // Host name resolution through InetAddress.getLocalHost can throw UnknownHostException,
	    // which is caught below so that strHost stays "".
	    InetAddress local = InetAddress.getLocalHost();
	    strHost = new String(local.getHostName());
	} catch (UnknownHostException ex) {
	    if (debug == true)
		System.out.println( sClassName+sFname+ex);
	}
	if (debug == true)
	    System.out.println( sClassName+sFname+" host = "+strHost);

	return strHost;
    }
}
