/*
 * Abstract admin object for one payment account: it holds the account's identity (cassette name,
 * merchant number, account number and display titles) and its per-account payment settings, such
 * as the auto-approve and auto-deposit values for accepting and receiving payments and the
 * approval-expiration options. Callers read and change these values through plain getters and
 * setters. batchesForAccount hands the three identity strings to FrameworkSupervisor to look up
 * the account's batches. accountCollection, initialized and approvalExpiryInMins are static, so
 * every instance of every subclass shares them.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;

import java.util.Hashtable;

public abstract class AccountAdmin extends AdminObject 
{
	protected static String Copyright()
	{
		return " Licensed Materials - Property of Acme Software (c) Copyright Acme Software 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Software.";	
	}

	protected String cassetteName = null;
	protected String merchantNumber = null;
	protected String accountNumber = null;
	protected String accountTitle = null;
	protected String financialInstitutionTitle = null;

	// Class Static Attributes
	protected static boolean initialized = false;
	/**
	 * Class-wide table shared by all account objects of any subclass; Hashtable synchronizes each
	 * single call, but not sequences of calls.
	 */
	protected static Hashtable accountCollection = new Hashtable();

	protected FrameworkPaySystemAdmin paymentSystem = null;
	protected FrameworkCassetteAdmin cassette = null;

	/**
	 * No method in this class assigns the monitor, so getReaderWriterMonitor returns null until a
	 * subclass sets it.
	 */
	protected ReaderWriterMonitor readerWriterMonitor = null;

	// GROWTH1

	protected short acceptPaymentAutoApprove = 0;
	protected boolean acceptPaymentAutoDeposit = false;
	protected short receivePaymentAutoApprove = 0;
	protected boolean receivePaymentAutoDeposit = false;
	/**
	 * Both support flags default to true, so an account allows accepting and receiving payments
	 * unless a setter turns one off.
	 */
	protected boolean supportReceivePayment = true;
	protected boolean supportAcceptPayment = true;

	/**
	 * The Boolean goes to AdminObject, which keeps its default of enabled = true when the argument
	 * is null.
	 */
	protected AccountAdmin(Boolean enabled)
	{
		super(enabled);
	}

	public String getCassetteName() 
	{
		return cassetteName;
	}

	public String getMerchantNumber()
	{
		return merchantNumber;
	}

	public String getAccountNumber()
	{
		return accountNumber;
	}

	public String getAccountTitle()
	{
		return accountTitle;
	}

	public String getFinancialInstitutionTitle()
	{
		return financialInstitutionTitle;
	}

	public short getAcceptPaymentAutoApprove()
	{
		return acceptPaymentAutoApprove;
	}

	public void setAcceptPaymentAutoApprove(short parm)
	{
		acceptPaymentAutoApprove = parm;
	}

	public boolean getAcceptPaymentAutoDeposit()
	{
		return acceptPaymentAutoDeposit;
	}

	public void setAcceptPaymentAutoDeposit(boolean parm)
	{
		acceptPaymentAutoDeposit = parm;
	}

	public short getReceivePaymentAutoApprove()
	{
		return receivePaymentAutoApprove;
	}

	public void setReceivePaymentAutoApprove(short parm)
	{
		receivePaymentAutoApprove = parm;
	}

	public boolean getReceivePaymentAutoDeposit()
	{
		return receivePaymentAutoDeposit;
	}

	public void setReceivePaymentAutoDeposit(boolean parm)
	{
		receivePaymentAutoDeposit = parm;
	}

	public boolean getSupportAcceptPayment()
	{
		return supportAcceptPayment;
	}

	public void setSupportAcceptPayment(boolean parm)
	{
		supportAcceptPayment = parm;
	}

	public boolean getSupportReceivePayment()
	{
		return supportReceivePayment;
	}

	public void setSupportReceivePayment(boolean parm)
	{
		supportReceivePayment = parm;
	}

	/**
	 To pick up the list of all Batch objects for this Account.
	 */
	public Hashtable batchesForAccount()
	{
		// If any of the three identity fields is still unset, null is passed through as part of
		// the lookup key.
		return FrameworkSupervisor.batchesForAccount(merchantNumber,
									cassetteName, accountNumber);
	}

	public ReaderWriterMonitor getReaderWriterMonitor()
	{
		return readerWriterMonitor;
	}

	public String toString()
	{
		// Uses the platform line separator, so the text differs between systems (for example
		// "\r\n" on Windows and "\n" on Unix).
		String lineSeparator = System.getProperty("line.separator");

		// The titles are left out of the dump. With supportApprovalExpiry false there is no
		// GROWTH2 line at all; with it true and approvalExpiration 30, the last line reads
		// "GROWTH2 = 30".
		String s = "CASSETTENAME = " + cassetteName + lineSeparator
			+ "MERCHANTNUMBER" + " = " + merchantNumber + lineSeparator
			+ "ACCOUNTNUMBER" + " = " + accountNumber + lineSeparator
			+ "GROWTH1" + ".acceptPaymentAutoApprove" + " = " + acceptPaymentAutoApprove + lineSeparator
			+ "GROWTH1" + ".acceptPaymentAutoDeposit" + " = " + acceptPaymentAutoDeposit + lineSeparator
			+ "GROWTH1" + ".receivePaymentAutoApprove" + " = " + receivePaymentAutoApprove + lineSeparator
			+ "GROWTH1" + ".receivePaymentAutoDeposit" + " = " + receivePaymentAutoDeposit + lineSeparator
			+ (supportApprovalExpiry? ("GROWTH2" + " = " + approvalExpiration + lineSeparator):"");

		return s;
	}

	// GROWTH2
	protected int approvalExpiration = 0;
	/**
	 * Controls only whether toString prints approvalExpiration; the expiration value itself is
	 * kept and returned either way.
	 */
	protected boolean supportApprovalExpiry = false;

	public int getApprovalExpiration()
	{
		return approvalExpiration;
	}

	public boolean getSupportApprovalExpiration()
	{
		return supportApprovalExpiry;
	}

	public void setApprovalExpiration(int parm)
	{
		approvalExpiration = parm;
	}

	public void setSupportApprovalExpiration(boolean parm)
	{
		supportApprovalExpiry = parm;
	}

	// Whether approval expiration is given in minutes
	protected static boolean approvalExpiryInMins = false;
	/**
	 * The setting is static, so it applies to approvalExpiration on every account object in the
	 * JVM, not to one account.
	 */
	public static boolean isApprovalExpiryInMins()
	{
		return approvalExpiryInMins;
	}
	public static void setApprovalExpiryInMins(boolean inMins)
	{
		approvalExpiryInMins = inMins;
	}

}
