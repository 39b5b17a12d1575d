package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;

import java.util.Hashtable;

/**
 * Metadata to manage merchants.
 *
 * <p>This class is a subclass of AdminObject.
 * @see com.ibm.etill.framework.admin.AdminObject
 */
public abstract class MerchantAdmin extends AdminObject {

	protected static String Copyright() { return " Licensed Materials - Property of Acme (c) Copyright Acme Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; }

	/**
	 * The number assigned to the merchant
	 */
	protected String merchantNumber=null;

	/**
	 * The title of the merchant
	 */
	protected String merchantTitle=null;

	/**
	* boolean to determine if admin has been initialized 
	*/
	protected static boolean initialized=false;

	/**
	* The collection of merchants
	*/
	protected static Hashtable merchantCollection=new Hashtable();

	/**
	* The collection of cassettes configuration
	*/
	protected Hashtable configuredCassettes=new Hashtable();

	/**
	 * Left null here; nothing in this class assigns it, so any use must come after a subclass sets
	 * it.
	 */
	protected ReaderWriterMonitor readerWriterMonitor=null;

	/** 
	 * protected constructor to initialize the MerchantAdmin properly
	 */
	protected MerchantAdmin() {	}

	protected MerchantAdmin(Boolean Init) {
		super(Init);
	}

	/**
	 * Returns a String with information about the MerchantAdmin.
	 * @return String with all the information.
	 */ 
	public String toString () {
		// The trace check guards entry and exit separately, so tracing switched on mid-call can
		// log an exit with no matching entry.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","MerchantAdmin.toString");
  
		String s=new String();
		String lineSeparator=System.getProperty("line.separator");
		// Builds the two-line dump, one "NAME = value" pair per line using the platform line
		// separator; a null number or title prints as "null".
		s=new StringBuffer().append("MERCHANTNUMBER"+" = ").append(merchantNumber).append(lineSeparator).
			append("MERCHANTTITLE"+" = ").append(merchantTitle).append(lineSeparator).
			toString();
	
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF","MerchantAdmin.toString");

		return s;
	}

	/**
	 * Returns the merchant number.
	 * @return String containing the merchant number.
	 */
	public String getMerchantNumber() {
		return merchantNumber;
	}

	/**
	 * Returns the title of the merchant number 
	 * @return String containing the merchant title
	 */
	public String getMerchantTitle() {
		return merchantTitle;
	}

	/**
	 * Sets the merchant title.
	 * @param value String to set the title with.
	 * <blockquote><pre>
	 * @exception ETillAbortOperation
	 * </pre></blockquote>
	 */
  	public void setMerchantTitle(String value) throws ETillAbortOperation {
		// Stores the value as given, null included; nothing here throws the declared exception.
		merchantTitle=value;
  	}

}
