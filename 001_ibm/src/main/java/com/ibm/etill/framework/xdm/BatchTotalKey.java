package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.supervisor.GenericKey;

import java.util.Vector;

/**
 * Key for a batch total, made of merchant number, batch number, currency and amount exponent, all
 * stored as strings.
 */
public final class BatchTotalKey extends GenericKey {
	 static final long serialVersionUID = 7268032139794088353L;
	private        static String Copyright() {
		return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
	}

	/**
	#BEGIN_NONSHIP#
	BEGIN function DESCRIPTION

	This function constructs a BatchTotalKey object

	END function DESCRIPTION

	RETURNS		NONE

	PARAMETERS:	merchantNumber	merchant number
			batchNumber	batch number
			currency	currency
			amountExp10 	amountExp10

	#END_NONSHIP#
	**/
	public BatchTotalKey(String merchantNumber, String batchNumber, short currency, int amountExp10)
	{
		keys = new Vector(4);
		keys.addElement(merchantNumber);
		keys.addElement(batchNumber);
		// Numbers are stored as decimal text; for example, currency 840 becomes "840".
		keys.addElement(Integer.toString(currency));
		keys.addElement(Integer.toString(amountExp10));
		
		// The hash is computed once, so the key vector must not change after construction.
		this.hashcodeValue = calculateHashCode();
	}

	/**
	#BEGIN_NONSHIP#
	BEGIN function DESCRIPTION

	This function formats BatchTotalKey as a string

	END function DESCRIPTION

	RETURNS		string representation

	PARAMETERS:	NONE
	#END_NONSHIP#
	**/
	public String toString()
	{
		// The prefix reads "CreditKey" even though this is a BatchTotalKey.
		String s = new String("CreditKey: ");
		s += "MerchantName= " + elementAt(0) + SEPARATOR;
		s += "BatchNumber= " + elementAt(1) + SEPARATOR;
		s += "Currency= " + elementAt(2) + SEPARATOR;
		s += "AmountExp10= " + elementAt(3) + SEPARATOR;
		return s;
	}
}
