package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * PSServerPayment class: class that extends PSServerFinancialObject and
 * implements a payment object.
 * 
 * @see		com.ibm.etill.framework.xdm.PSServerOrder
 */
 
public final class PSServerPayment extends PSServerFinancialObject implements PSServerPaymentConstants
{

	private static String Copyright() 
	{
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

	// Required attributes:
	
	private String orderNumber;			// --> ORDERNUMBER
	private String merchantNumber;		// --> MERCHANTNAME
	private String paymentNumber;		// --> PAYMENTNUMBER
	private String paymentType;			// --> PAYMENTTYPE
	private String accountNumber;		// --> ACCOUNTNUMBER
	private String referenceNumber;		// --> REFERENCENUMBER
	private int amount;					// --> PAYMENTAMOUNT
	private int amountExp10;			// --> AMOUNTEXP10
	private short currency;				// --> CURRENCY
	private long timeStampCreated;		// --> PAYMENTTIMECREATED
	private long timeStampModified;		// --> PAYMENTTIMEMODIFY
	private String currentState;		// --> PAYMENTSTATE
	private String batchNumber;			// --> BATCHNUMBER

	// Optional attributes also mapped to database:
	private int depositAmount;			// --> DEPOSITAMOUNT

	// Growth column, tab-delimited string:
	private long approvalExpiry;		// --> PAYMENTGROWTH3
	private long approveTime;			// --> PAYMENTGROWTH3

	/**
	 * Gets the merchantNumber attribute of the PSServerPayment object.
	 */
	public String getMerchantNumber()
	{ return merchantNumber; }
	/**
	 * Gets the orderNumber attribute of the PSServerPayment object.
	 */
	public String getOrderNumber()
	{ return orderNumber; }
	/**
	 * Gets the paymentNumber attribute of the PSServerPayment object.
	 */
	public String getPaymentNumber()
	{ return paymentNumber; }
	/**
	 * Gets the accountNumber attribute of the PSServerPayment object.
	 */
	public String getAccountNumber()
	{ return accountNumber; }
	/**
	 * Gets the batchNumber attribute of the PSServerPayment object.
	 */
	public String getBatchNumber()
	{ return batchNumber; }
	/**
	 * Gets the paymentType attribute of the PSServerPayment object.
	 */
	public String getPaymentType()
	{ return paymentType; }
	
	/**
	 * Gets the timeCreated attribute of the PSServerPayment object.
	 */
	public Timestamp getTimeCreated()
	{ return new Timestamp(timeStampCreated); }

	//
	// Constructors:
	//
	/**
	 * Constructs an empty PSServerPayment object.
	 */
	public PSServerPayment()
	{
	}

	/**
	 * Construct a new PSPayment object from the current row of a ResultSet.
	 */
	private PSServerPayment(ResultSet rs)
		throws ETillAbortOperation
	{
		try {
			merchantNumber = rs.getString("MERCHANTNAME");
			orderNumber = rs.getString("ORDERNUMBER");
			paymentNumber = rs.getString("PAYMENTNUMBER");
			paymentType = rs.getString("PAYMENTTYPE");
			amount = rs.getInt("PAYMENTAMOUNT");
			amountExp10 = rs.getInt("AMOUNTEXP10");
			currency = rs.getShort("CURRENCY");
			depositAmount = rs.getInt("DEPOSITAMOUNT");
			accountNumber = rs.getString("ACCOUNTNUMBER");
			referenceNumber = rs.getString("REFERENCENUMBER");
			batchNumber = rs.getString("BATCHNUMBER");			
			Timestamp ts = rs.getTimestamp("PAYMENTTIMECREATED");
			// A null creation time leaves the field at 0 rather than failing the row.
			if (ts!=null) timeStampCreated = ts.getTime();
			ts = rs.getTimestamp("PAYMENTTIMEMODIFY");
			if (ts!=null) timeStampModified = ts.getTime();
			int i = rs.getInt("PAYMENTSTATE");
			try {
				// PAYMENTSTATE is stored as an index into XDMConstants.paymentStates; a negative
				// or too-large value yields the marker string instead of failing the whole row.
				currentState = XDMConstants.paymentStates[i];
			} catch(ArrayIndexOutOfBoundsException e) {
				currentState = "*UNRECOGNIZED_STATE*";
			}
			// PAYMENTGROWTH3 holds approveTime, then approvalExpiry, separated by a tab, each in
			// Timestamp.valueOf format (yyyy-mm-dd hh:mm:ss[.f...]). A null column leaves both at
			// 0.
			String s = rs.getString("PAYMENTGROWTH3");
			if (s != null) {
				StringTokenizer st = new StringTokenizer(s, "\t");
				if (st.hasMoreTokens()) {
					try {
						ts = Timestamp.valueOf(st.nextToken());
						if (ts!=null) approveTime = ts.getTime();
					} catch(IllegalArgumentException iae) {
						// An unparsable approval time is reset to 0 but parsing still goes on to
						// the expiry token, so one bad value does not lose the other.
						approveTime = 0L;
					}
					if (st.hasMoreTokens()) {
						try {
							// With a single token, or an unparsable second token, approvalExpiry
							// stays 0, which later reads back as the epoch Timestamp.
							ts = Timestamp.valueOf(st.nextToken());
							if (ts!=null) approvalExpiry = ts.getTime();
						} catch(IllegalArgumentException iae) {
							// do nothing
						}
					}
				}
			}
		} catch (SQLException se) {
			if (Trace.isAnyoneTracing())
				Trace.traceDebug("MPF","PSServerPayment.PSServerPayment(ResultSet): "+""+se+ 
					" received while constructing new PSServerPayment object");
			// Any SQL error while reading a column aborts the whole load; the same codes are
			// raised by query() so callers see one failure kind.
			throw new ETillAbortOperation((short) 14, (short) 512);
		}
	}

	/**
	 * Factory-style method that builds objects of this class from the rows of a query result.
	 */
	public static Vector query(PaymentQueryRequest request, ResultSet rs)
		throws ETillAbortOperation
	{
		Vector result = new Vector();
		try {
			// Rows are converted in cursor order; a failure on any row discards the rows already
			// built. An empty result set gives an empty Vector. The request argument is not read
			// here.
			while (rs.next()) {
				PSServerPayment newPayment = new PSServerPayment(rs);
				result.addElement(newPayment);
			}
			return result; 
		} catch (SQLException se) {
			throw new ETillAbortOperation((short) 14, (short) 512);
		} 
	}

	/**
	 * toXml method: construct an XML representation of PSPayment object
	 * (TXElement).
	 */
	public TXElement toXml(boolean withOrders) {
		TXElement xmlPayment = new TXElement("PSPayment");
		// The ID joins a type prefix with the three key parts, e.g. merchant M1, order 7, payment
		// 2 gives "P:M1:7:2"; the order reference below uses the same scheme with prefix "O".
		setRequiredAttribute(xmlPayment,"ID","P" + ":" + merchantNumber + ":" + orderNumber + ":" + paymentNumber);
		setRequiredAttribute(xmlPayment,"merchantNumber",merchantNumber);
		setRequiredAttribute(xmlPayment,"orderNumber",orderNumber);
		setRequiredAttribute(xmlPayment,"paymentNumber",paymentNumber);
		setRequiredAttribute(xmlPayment,"paymentType",paymentType);
		// Amount is an integer scaled by amountExp10, e.g. 1999 with exponent -2 means 19.99 in
		// the given currency.
		setRequiredAttribute(xmlPayment,"approveAmount",Integer.toString(amount));
		setRequiredAttribute(xmlPayment,"amountExp10",Integer.toString(amountExp10));
		setRequiredAttribute(xmlPayment,"currency",Amount.currencyAsString(currency));
		setRequiredAttribute(xmlPayment,"timeStampCreated",Long.toString(timeStampCreated));
		setRequiredAttribute(xmlPayment,"timeStampModified",Long.toString(timeStampModified));
		setRequiredAttribute(xmlPayment,"state",currentState);
		setRequiredAttribute(xmlPayment,"approveTime",Long.toString(approveTime));
		setRequiredAttribute(xmlPayment,"approvalExpiry",Long.toString(approvalExpiry));

		setOptionalAttribute(xmlPayment,"referenceNumber",referenceNumber);
		// depositAmount is always a non-null string, so this attribute appears even when the
		// column held 0 or was null.
		setOptionalAttribute(xmlPayment,"depositAmount",Integer.toString(depositAmount));
		setOptionalAttribute(xmlPayment,"batchNumber",batchNumber);
		setOptionalAttribute(xmlPayment,"merchantAccount",accountNumber);
		// The order reference is only emitted when the caller also appends the matching order
		// collection.
		if (withOrders) setOptionalAttribute(xmlPayment,"order","O" + ":" + merchantNumber + ":" + orderNumber);
		// Attributes of the base financial object are added after this class's own.
		super.toXml(xmlPayment);
		return xmlPayment;
	}

	/**
	 * toXmlKeysOnly method: construct an XML representation of object class keys,
	 * omitting the non-key attributes.
	 *
	 * @return	the top-level TXElement created to represent this object.
	 */
	public TXElement toXmlKeysOnly()
	{
		// Only the three key fields are written; they identify one payment together.
		TXElement xmlPayment = new TXElement("PaymentKey");
		setRequiredAttribute(xmlPayment,"merchantNumber",merchantNumber);
		setRequiredAttribute(xmlPayment,"orderNumber",orderNumber);
		setRequiredAttribute(xmlPayment,"paymentNumber",paymentNumber);
		return xmlPayment;
	}

	/**
	 * toXMLPaymentCollection method: construct an XML representation of a Payment collection
	 * (TXElement).
	 */
	public static TXElement toXMLPaymentCollection(Enumeration payments, boolean withOrders, Enumeration orders)
	{
		TXElement collection = new TXElement("PaymentCollection");
		int size = 0;

		while (payments.hasMoreElements()) {
			PSServerPayment payment = (PSServerPayment) payments.nextElement();
			TXElement xmlPayment = payment.toXml(withOrders);
			collection.appendChild(xmlPayment);
			size++;
		}
		if (withOrders) {
			// Orders are rendered from the separate enumeration, not from the payments, so the
			// caller must supply the orders matching these payments when withOrders is true.
			TXElement xmlOrderCollection = PSServerOrder.toXMLOrderCollection(orders, false, false);
			collection.appendChild(xmlOrderCollection);
		}
		setRequiredAttribute(collection,"withOrders",withOrders ? "1" : "0");
		// size counts the payment elements only, not the appended order collection.
		setRequiredAttribute(collection,"size",Integer.toString(size));
		return collection;
	}

	/**
	 * toXMLPaymentKeyCollection method: construct an XML representation of a Payment key collection
	 * (TXElement).
	 */
	public static TXElement toXMLPaymentKeyCollection(Enumeration payments)
	{
		TXElement collection = new TXElement("PaymentKeyCollection");
		int size = 0;

		while (payments.hasMoreElements()) {
			PSServerPayment payment = (PSServerPayment) payments.nextElement();
			TXElement xmlPayment = payment.toXmlKeysOnly();
			collection.appendChild(xmlPayment);
			size++;
		}
		setRequiredAttribute(collection,"size",Integer.toString(size));
		return collection;
	}

	/**
	 * getApproximateXDMObjectSize method: approximate size of the XML representation.
	 */
	protected int getApproximateXDMObjectSize()
	{
		// Fixed estimate used for sizing output; keep it roughly in line with the attributes toXml
		// writes.
		return 325;
	}
	/**
	 * getApproximateXDMKeySize method: approximate size of the XML key representation.
	 */
	protected int getApproximateXDMKeySize()
	{
		// Fixed estimate for the key-only element.
		return 85;
	}

	/**
	 * Gets the approval expiry Timestamp.
	 */
	public Timestamp getApprovalExpiry()
	{ return(new Timestamp(approvalExpiry)); }
	/**
	 * Gets the approval Timestamp.
	 */
	public Timestamp getApproveTime()
	{ return(new Timestamp(approveTime)); }

}
