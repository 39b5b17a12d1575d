package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * PSServerPaymentSystem class: class that extends PSServerAdminObject and
 * implements a Payment System object.
 */
public final class PSServerPaymentSystem extends PSServerAdminObject implements PSServerPaymentSystemConstants
{


	private static String Copyright()
	{
		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

	// Required attributes:
	private String merchantNumber = null;	// --> MERCHANTNAME
	/**
	 * The payment system name doubles as the cassette name and the payment type.
	 */
	private String cassetteName = null;		// --> PAYMENTSYSTEMNAME


	public PSServerPaymentSystem()
	{
	}

	private PSServerPaymentSystem(ResultSet rs)
		throws ETillAbortOperation
	{
		try {
			merchantNumber = rs.getString("MERCHANTNAME");
			cassetteName = rs.getString("PAYMENTSYSTEMNAME");
			// Fields common to admin objects are read from the same row after this class's
			// columns.
			initializeAdminObject(rs);
		} catch (SQLException se) {
			if (Trace.isAnyoneTracing())
				Trace.traceDebug("MPF","PSServerPaymentSystem.PSServerPaymentSystem(ResultSet): "+""+se+ 
					" received while constructing new PSServerPaymentSystem object");
			// Uses the same abort codes as the payment loader so callers handle both alike.
			throw new ETillAbortOperation((short) 14, (short) 512);
		}
	}


	/**
	 * Get cassette name.
	 */
	public String getCassetteName()
	{
		return cassetteName;
	}

	/**
	 * Get merchant number.
	 */
	public String getMerchantNumber()
	{
		return merchantNumber;
	}

	/**
	 * Get payment type.
	 */
	public String getPaymentType()
	{
		// The payment type is the cassette name; there is no separate field for it.
		return cassetteName;
	}

	/**
	 * Factory-style method that builds objects of this class from the rows of a query result.
	 */
	public static Vector query(PaymentSystemQueryRequest request, ResultSet rs)
		throws ETillAbortOperation
	{
		Vector result = new Vector();
		try {
			// One object per row in cursor order; an empty result gives an empty Vector, and an
			// SQL error drops all rows read so far.
			while (rs.next()) {
				PSServerPaymentSystem newPaymentSystem = new PSServerPaymentSystem(rs);
				result.addElement(newPaymentSystem);
			}
			return result; 
		} catch (SQLException se) {
			throw new ETillAbortOperation((short) 14, (short) 512);
		} 
	}



	/**
	 * toXml method: construct an XML representation of a PSPaymentSystem object
	 * (TXElement).
	 */
	public TXElement toXml()
	{
		if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PSServerPaymentSystem.toXml");
		TXElement xml = new TXElement("PSMerchantCassetteSettings");

		setRequiredAttribute(xml,"cassette", getCassetteName());
		setRequiredAttribute(xml,"merchantNumber", getMerchantNumber());
		// Base admin attributes are appended after cassette and merchantNumber.
		super.toXml(xml);
		if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PSServerPaymentSystem.toXml");
		return xml;
	}

	/**
	 * toXml method: construct an XML representation of a Merchant Payment System collection
	 * (TXElement).  The collection consists of zero or more Merchant Payment System settings.
	 */
	public static TXElement toXMLPaymentSystemCollection(Enumeration paymentSystems)
	{
		// Unlike the payment collection, no size attribute is written; an empty enumeration yields
		// an empty element.
		TXElement collection = new TXElement("MerchantCassetteSettingsCollection");

		while (paymentSystems.hasMoreElements()) {
			PSServerPaymentSystem paymentSysetm = (PSServerPaymentSystem) paymentSystems.nextElement();
			TXElement xmlPaymentSystem = paymentSysetm.toXml();
			collection.appendChild(xmlPaymentSystem);
		}
		return collection;
	}


	/**
	 * Retrieve all Merchant Payment System information from the onboard store.
	 */
	public static Vector retrieveAllRecords()
		throws ETillAbortOperation
	{
		PaymentSystemQueryRequest queryRequest = new PaymentSystemQueryRequest();
		// The query request with no criteria set is relied on to return every merchant payment
		// system record.
		return queryRequest.getObjects();
	}


	protected int getApproximateXDMObjectSize()
	{
		// Fixed estimate of the XML size of one settings element.
		return(140);
	}

}
