/*
 * Exposes request values that are parsed once and kept in static fields, so every instance reads
 * and writes the same state. The first construction builds a CGI, which reads the form data, and
 * copies six values from it; later constructions change nothing. The other fields start as null,
 * or 0 for searchDate, and change only through their setters.
 */
package com.ibm.etill.gui;

public class 
ETillPaymentData
{
	/**
	 * Null until the first constructor call; the null test below makes that call the only one that
	 * parses the request.
	 */
	private static CGI cgi = null;

	// CGI Variable fields.
	private static String formAction = null;
	private static String formName = null;
	private static String databaseName = null; 
	private static String databaseOwner = null;
	private static String databaseUID = null;
	private static String databasePassword = null;
	private static String merchantNumber = null;
	private static String orderNumber = null;
	private static String accountNumber = null;
	private static String currentStates = null;
	private static String searchDateCondition = null;
	private static long   searchDate;

	public
	ETillPaymentData()
	{

		if (cgi == null) {
			cgi = new CGI();
			// Each get returns the trimmed value, or null when the field is absent or empty.
			formName = cgi.get("FORMNAME");
			databaseName = cgi.get("DatabaseName");
			databaseOwner = cgi.get("DatabaseOwner");
			databaseUID = cgi.get("DatabaseUID");
			databasePassword = cgi.get("DatabasePassword");
			merchantNumber = cgi.get("MerchantNumber");
		}
	}

	public String 
	getFormAction()
	{
		return formAction;
	}

	public void 
	setFormAction(String _s)
	{
		// Setters assign the static field, so the change shows through every instance.
		formAction = _s;
	}

	public String
	getFormName()
	{
		return formName;
	}

	public void 
	setFormName(String _s)
	{
		formName = _s;
	}

	public String
	getDatabaseName()
	{
		return databaseName;
	}

	public void
	setDatabaseName(String _s)
	{
		databaseName = _s;
	}

	public String
	getDatabaseOwner()
	{
		return databaseOwner;
	}

	public void
	setDatabaseOwner(String _s)
	{
		databaseOwner = _s;
	}

	public String
	getDatabaseUID()
	{
		return databaseUID;
	}

	public void 
	setDatabaseUID(String _s)
	{
		databaseUID = _s;
	}

	public String
	getDatabasePassword()
	{
		return databasePassword;
	}

	public void 
	setDatabasePassword(String _s)
	{
		databasePassword = _s;
	}

	public String
	getMerchantNumber()
	{
		return merchantNumber;
	}

	public void
	setMerchantNumber(String _s)
	{
		merchantNumber = _s;
	}

	public CGI
	getCGI()
	{
		// Returns the shared parser, for values that are not copied into fields.
		return cgi;
	}

	public String
	getOrderNumber()
	{
		return orderNumber;
	}

	public void
	setOrderNumber(String _s)
	{
		orderNumber = _s;
	}

	public String
	getAccountNumber()
	{
		return accountNumber;
	}

	public void
	setAccountNumber(String _s)
	{
		accountNumber = _s;
	}

	public String
	getCurrentStates()
	{
		return currentStates;
	}

	public void
	setCurrentStates(String _s)
	{
		currentStates = _s;
	}

	public String
	getSearchDateCondition()
	{
		return searchDateCondition;
	}

	public void
	setSearchDateCondition(String _s)
	{
		searchDateCondition = _s;
	}

	public long 
	getSearchDate()
	{
		return searchDate;
	}

	public void 
	setSearchDate(long _l)
	{
		searchDate = _l;

	}
}
