/*
 * Request type that fills its static parameter mapping once from QueryRequest at class load and
 * passes command and parameters to the QueryRequest constructor. Every query-building, sizing and
 * result-reading method it overrides throws ETillFrameworkException, so an instance holds its
 * parsed parameters but yields no SQL text, size or row count.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
 *ErrorQueryRequest.java
 *
 *
 **/
 
public class ErrorQueryRequest extends QueryRequest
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

	private static Hashtable srcMapping = new Hashtable();

//--------------------------------------------------------------------------
// STATIC INITIALIZATION CODE
//--------------------------------------------------------------------------

	static
	{
		// Runs once when the class loads, before any constructor, so the table handed to super is
		// already filled; that one table is shared by every instance.
		QueryRequest.initializeSrcMapping(srcMapping);
	}

//--------------------------------------------------------------------------
// CONSTRUCTORS
//--------------------------------------------------------------------------

	public ErrorQueryRequest(String command, Hashtable parameters) throws ETillAbortOperation
	{
		// Parameter handling happens in QueryRequest against srcMapping; any ETillAbortOperation
		// it raises leaves this constructor unchanged.
		super(command, parameters, srcMapping);
	}

	public int getApproximateXDMSize()
	{
		// No throws clause is declared, so ETillFrameworkException is unchecked and reaches
		// callers without any catch being required of them.
		throw new ETillFrameworkException();
	}

//--------------------------------------------------------------------------
// ACCESSOR METHODS
//--------------------------------------------------------------------------

	protected String selectStatement()
	{
		throw new ETillFrameworkException();
	}

	protected String tableName()
	{
		throw new ETillFrameworkException();
	}	

	protected String fromClause()
	{
		throw new ETillFrameworkException();
	}

	public String whereCondition()
	{
		throw new ETillFrameworkException();
	}	
	
	/**
	 * The ResultSet is never read, so nothing is counted and no abort is raised from here.
	 */
	protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
	{
		throw new ETillFrameworkException();
	}	
			
}
