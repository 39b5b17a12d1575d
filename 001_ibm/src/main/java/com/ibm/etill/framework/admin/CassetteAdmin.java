package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.Trace;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The Cassette object encapsulates the behavior required to interact with the Cassette
 * objects in the payment system.
 */
public abstract class CassetteAdmin extends AdminObject 
{
	/**
	 * Base for cassette admin objects: names the cassette class and holds the loaded Cassette
	 * instance.
	 */
	protected static String Copyright()
	{
		return " Licensed Materials - Property of Acme Software (c) Copyright Acme Software 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Software.";
	}

	protected String  companyPkgName = null;		///< fully qualified package name
	protected String  cassetteName = null;			///< name of the cassette
	protected String  fullyQualifiedName = null;	///< name of cassette class to instantiate

	// class static attributes
	protected static boolean initialized = false;
	protected Cassette cassette = null;
	/**
	 * Static, so one collection is shared across all cassettes; the code shown never fills it.
	 */
	protected static Hashtable cassetteCollection = new Hashtable();
	protected static Vector uninitializedCassetteCollection = new Vector();

	protected Hashtable configuredMerchants = null; ///< list of configured merchants.

	protected ThreadGroup protocolThreadGroup = null; ///<  Thread Group for protocol threads.
	/**
	 * Package-private, unlike the fields around it, so other classes in this package can reach it
	 * directly.
	 */
	Vector protocolComPoints = null; ///< Collection of the Commpoints used by protocol threads.

	/**
	 * Per-instance flag, separate from the static initialized flag.
	 */
	protected boolean batchesInitialized = false; ///< set to true if the batches are already started for this cassette.


	protected CassetteAdmin()
	{
	}

	public String toString()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "CassetteAdmin.toString");
		String s = new String();
		String lineSeparator = System.getProperty("line.separator");

		// The label says PAYMENTSYSTEMNAME but the value is cassetteName.
		s= "PAYMENTSYSTEMNAME" + " = " + cassetteName + lineSeparator
			+ "COMPANYPKGNAME" + " = " + companyPkgName + lineSeparator;

        if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "CassetteAdmin.toString");
        return s;
	}

	public String getCompanyPackageName()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "CassetteAdmin.getCompanyPackageName");
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "CassetteAdmin.getCompanyPackageName");
		return companyPkgName;
	}

	public String getFullyQualifiedCassetteName()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "CassetteAdmin.getFullyQualifiedCassetteName");
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "CassetteAdmin.getFullyQualifiedCassetteName");
		return fullyQualifiedName;
	}

	public String getCassetteName()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "CassetteAdmin.getCassetteName");
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "CassetteAdmin.getCassetteName");
		return cassetteName;
	}

	public int getTraceSetting()
	{
		// Always returns 0 here; no trace level is kept per cassette.
		return 0;
	}

	/**
	 * Null until a cassette instance is assigned; AdminObject.processExtension calls service on it
	 * through request.getCassette().getCassette().
	 */
	public Cassette getCassette()
	{
		return cassette;
	}
}
