/*
 * Abstract base for financial-object queries. Its constructor lets QueryRequest parse the command
 * and parameters, then pulls four filter lists from them: merchant numbers, states, payment types
 * and account numbers. Each state name is turned into an Integer through the state table the
 * subclass supplies. Subclasses add their keys to srcMapping through initializeSrcMapping and read
 * the lists through the protected getters. The copy constructor sets none of these lists.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.util.Hashtable;

/**
 * FinancialObjectQueryRequest
 *
 **/

public abstract class FinancialObjectQueryRequest extends QueryRequest
{
	private static final String COPYRIGHT =
		" Licensed Materials - Property of IBM "+
		"(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. "+
		"  US Government Users Restricted Rights - "+
		"Use, duplication or  disclosure restricted by GSA "+
		"ADP Schedule Contract with IBM Corp.";

//--------------------------------------------------------------------------
// FIELDS
//--------------------------------------------------------------------------

	private String[] merchantNumbers = null;

	private Integer[] states = null;

	private String[] paymentTypes = null;

	private String[] merchantAccounts = null;

	private Hashtable stateTable;

//--------------------------------------------------------------------------
// CONSTRUCTORS
//--------------------------------------------------------------------------

	public FinancialObjectQueryRequest(String command, Hashtable parameters, Hashtable stateTable, Hashtable srcMapping) throws ETillAbortOperation
	{
		super(command, parameters, srcMapping);
		// This must be set before convertStates runs two steps later, because it looks each name
		// up in this table.
		this.stateTable = stateTable;

		merchantNumbers = getNumericTokenListParameter("MERCHANTNUMBER");

		// A single unknown state name aborts the whole construction, so no partly filtered request
		// is built.
		states = convertStates(getStringListParameter("STATE"));

		paymentTypes = getCassetteListParameter("PAYMENTTYPE");

		merchantAccounts = getNumericTokenListParameter("ACCOUNTNUMBER");
	}

	/**
	 * Leaves all four lists and stateTable null, so the getters return null on a copy.
	 */
	protected FinancialObjectQueryRequest(QueryRequest originalRequest)
	{
		super(originalRequest);
	}

	protected static void initializeSrcMapping(Hashtable srcMapping)
	{
		// financial object parameters
		srcMapping.put("MERCHANTNUMBER", new Short(Short.parseShort("110")));
		// This is the same code convertStates passes as the second argument when it rejects a
		// state name.
		srcMapping.put("STATE", new Short(Short.parseShort("209")));
		srcMapping.put("PAYMENTTYPE", new Short(Short.parseShort("116")));
		srcMapping.put("ACCOUNTNUMBER", new Short(Short.parseShort("115")));

		// Chaining to the base mapping puts both the financial keys and the common keys into one
		// table.
		QueryRequest.initializeSrcMapping(srcMapping);
	}

	private Integer[] convertStates(String[] states) throws ETillAbortOperation
	{
		// The result keeps the input's order and length: for example, names A and B become their
		// two Integers in slots 0 and 1. An empty input gives an empty array, and a null input
		// throws NullPointerException.
		Integer[] result = new Integer[states.length];
		for (int i = 0; i < states.length; i++)
		{
			Integer temp = (Integer)stateTable.get(states[i]);
			if (temp == null)
			{
				throw new ETillAbortOperation((short)7, (short)209);
			}
			result[i] = temp;
		}
		return result;
	}

//--------------------------------------------------------------------------
// ACCESSOR METHODS
//--------------------------------------------------------------------------

	protected String[] getMerchantNumbers()
	{
		return merchantNumbers;
	}

	protected Integer[] getStates()
	{
		return states;
	}

	protected String[] getPaymentTypes()
	{
		return paymentTypes;
	}

	protected String[] getMerchantAccounts()
	{
		return merchantAccounts;
	}
}
