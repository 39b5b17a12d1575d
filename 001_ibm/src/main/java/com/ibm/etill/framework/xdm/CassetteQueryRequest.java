package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
#BEGIN_NONSHIP#
BEGIN FUNCTION DESCRIPTION

	THIS CLASS WILL PROCESS THE QUERY CASSETTE REQUEST


END FUNCTION DESCRIPTION
#END_NONSHIP#
**/

public class CassetteQueryRequest extends QueryRequest implements PSServerCassetteConstants
{
	private        static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";


	/**
	 * Stays null until the constructor reads it; a null list is passed to the where clause as it
	 * stands.
	 */
	private String[] cassetteNames = null;

//Hashtable's Convert database column name and type into short
	private static Hashtable cassetteSrcMapping = new Hashtable();
	static	{
		cassetteSrcMapping.put("CASSETTENAME", new Short((short) 615));
		QueryRequest.initializeSrcMapping(cassetteSrcMapping);
	}

/**
#BEGIN_NONSHIP#
	BEGIN function DESCRIPTION

	This function constructs a CassetteQueryRequest based on a user request

	END function DESCRIPTION

	RETURNS		CassetteQueryRequest

	PARAMETERS:	String command		command requested (i.e. QUERY Cassette)
				Hashtable parameters	Set of name/value pairs specifying
														parameters for the command
	THROWS		ETillAbortOperation for invalid parameters

#END_NONSHIP#
**/
	public CassetteQueryRequest(String command, Hashtable parameters) throws ETillAbortOperation
	{
		// The mapping goes to the superclass before getCassetteListParameter reads the name.
		super(command, parameters, cassetteSrcMapping);
		this.cassetteNames = getCassetteListParameter("CASSETTENAME");

		query();
	}

	public String[] getCassetteNames()
	{
		return cassetteNames;
	}

	/**
	#BEGIN_NONSHIP#
	BEGIN function DESCRIPTION

	This function constructs an CassetteQueryRequest which can process keys + mutable
	
	END function DESCRIPTION

	RETURNS		CassetteQueryRequest

	PARAMETERS:	NONE

	#END_NONSHIP#
	**/
		public CassetteQueryRequest() throws ETillAbortOperation
		{
			// No cassette names are set here, so the query relies only on the LOADABLE term.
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
		return new StringBuffer().append(ETillArchive.geteTillDatabaseOwner()).append(".").append("ETCASSETTECFG").toString();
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
		// Cassette names are matched against PAYMENTSYSTEMNAME, not against a CASSETTENAME column.
		condition.addTerm("PAYMENTSYSTEMNAME", getCassetteNames());
		// Only rows with LOADABLE equal to 1 are returned, whatever names were requested.
		condition.addTerm("LOADABLE", new Integer(1));
		return condition.getCondition();
	}

	protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
	{
		this.objects = PSServerCassette.query(this, rs);
		return objects.size();
	}
}
