package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
#BEGIN_NONSHIP#
BEGIN FUNCTION DESCRIPTION

	THIS CLASS WILL PROCESS THE QUERY ACCOUNT REQUEST


END FUNCTION DESCRIPTION
#END_NONSHIP#
**/

public class AccountQueryRequest extends QueryRequest implements PSServerAccountConstants
{
	private        static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";


	/**
	 * Each filter list stays null until the constructor reads its request parameter; a null list
	 * is passed to the where clause as it stands.
	 */
	private String[] cassetteNames = null;
	private String[] merchantNumbers = null;
	private String[] accountNumbers = null;

//Hashtable's Convert database column name and type into short
	private static Hashtable accountSrcMapping = new Hashtable();
	static	{
		// These numeric codes are the ones this mapping hands to initializeSrcMapping for each
		// column name; the same number may appear in other request classes for the same column.
		accountSrcMapping.put("MERCHANTNUMBER", new Short((short) 110));
		accountSrcMapping.put("CASSETTENAME", new Short((short) 615));
		accountSrcMapping.put("ACCOUNTNUMBER", new Short((short) 115));
		QueryRequest.initializeSrcMapping(accountSrcMapping);
	}

/**
#BEGIN_NONSHIP#
	BEGIN function DESCRIPTION

	This function constructs an AccountQueryRequest based on a user request

	END function DESCRIPTION

	RETURNS		AccountQueryRequest

	PARAMETERS:	String command		command requested (i.e. QUERY Account)
				Hashtable parameters	Set of name/value pairs specifying
														parameters for the command
	THROWS		ETillAbortOperation for invalid parameters

#END_NONSHIP#
**/
	public AccountQueryRequest(String command, Hashtable parameters) throws ETillAbortOperation
	{
		// The superclass must receive the mapping before the parameters are read, because the
		// getters below look up their names through it.
		super(command, parameters, accountSrcMapping);
		this.merchantNumbers = getNumericTokenListParameter("MERCHANTNUMBER");
		this.cassetteNames = getCassetteListParameter("CASSETTENAME");
		this.accountNumbers = getNumericTokenListParameter("ACCOUNTNUMBER");

		// The query runs inside the constructor, so every filter field has to be assigned before
		// this call.
		query();
	}

	public String[] getMerchantNumbers()
	{
		return merchantNumbers;
	}

	public String[] getCassetteNames()
	{
		return cassetteNames;
	}

	public String[] getAccountNumbers()
	{
		return accountNumbers;
	}

	/**
	#BEGIN_NONSHIP#
	BEGIN function DESCRIPTION

	This function constructs an AccountQueryRequest which can process keys + mutable
	
	END function DESCRIPTION

	RETURNS		AccountQueryRequest

	PARAMETERS:	NONE

	#END_NONSHIP#
	**/
		public AccountQueryRequest() throws ETillAbortOperation
		{
			// This constructor sets no filter fields, so whereCondition sees all three lists as
			// null.
			super(0);
	
			query();
		}

	/*****************
	 *FMT: query stmt
 	 ******************/
	protected String selectStatement()
	{
		return "*";
	}

	/*****************
	 *FMT: retrun query table name
 	 ******************/
	protected String tableName()
	{
		return new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append("ETACCOUNTCFG").toString();
	}


	/*****************
	 *FMT: query stmt 
 	 ******************/
	protected String fromClause()
	{
		return tableName();
	}


	/*****************
	 *FMT: query stmt with where clause
 	 ******************/
	public String whereCondition()
	{
		QueryCondition condition = new QueryCondition();
		// The column names used here must match those in ETACCOUNTCFG.
		condition.addTerm("MERCHANTNUMBER", getMerchantNumbers());
		condition.addTerm("CASSETTENAME", getCassetteNames());
		condition.addTerm("ACCOUNTNUMBER", getAccountNumbers());
		
		return condition.getCondition();
	}

	protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
	{
		// The returned count is the size of the vector built from this result set.
		this.objects = PSServerAccount.query(this, rs);
		return objects.size();
	}
}
