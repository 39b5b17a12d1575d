package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

//------------------------------------------------------------------------------------
// inner class CassetteAdminQuery
//------------------------------------------------------------------------------------
final class CassetteAdminQuery extends QueryRequest 
{
	//data members
	private final BankServACHCassetteQuery owner;

	/**
	 * Holds the last row read; stays null until a row is processed.
	 */
	private	CassetteAdminInfo cassetteAdminInfo;

	//------------------------------------------------------------------------------------
	//
	// constructors
	//
	//------------------------------------------------------------------------------------

	/**
	* CassetteAdminQuery constructor
	*/
	public CassetteAdminQuery (

		BankServACHCassetteQuery owner, 
		CassetteQueryRequest request

	) throws ETillAbortOperation {

		super(request);
		this.owner = owner;

		// Explicitly null so combine does nothing if no row was ever read.
		cassetteAdminInfo = null;

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " CassetteAdminQuery.CassetteAdminQuery()");

		// Runs the query during construction; fails with an abort unless exactly one configuration
		// row exists.
		query ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " CassetteAdminQuery.CassetteAdminQuery()");
	}

	//------------------------------------------------------------------------------------
	//
	// protected methods
	// 
	//------------------------------------------------------------------------------------

	/**
	* Returns the 'SELECT' statement for our SQL queries
	*/
	protected String selectStatement () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " CassetteAdminQuery.selectStatement()");

		String select = "*";

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " CassetteAdminQuery.selectStatement()");

		return select;
	}

	/**
	* Returns the table or view name to be used in the query 'FROM' clause
	*/
	protected String tableName () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " CassetteAdminQuery.tableName()");

		// Owner-qualified configuration view name, "owner.view".
		String cfgName = ETillArchive.geteTillDatabaseOwner () 
			+ "." + BankServACHConstants.VIEW_CASSETTE_CFG;

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " CassetteAdminQuery.tableName()");

		return cfgName;
	}

	/**
	* Returns the 'FROM' clause for our SQL queries
	*/
	protected String fromClause () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " CassetteAdminQuery.fromClause()");

		String cfgName = tableName ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " CassetteAdminQuery.fromClause()");

		return cfgName;
	}

	/** 
	* Returns no 'WHERE' condition; the cassette configuration view is queried
	* without restrictions.
	*/
	public String whereCondition () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " CassetteAdminQuery.whereCondition()");

		// no where clause required

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " CassetteAdminQuery.whereCondition()");

		// Null means the whole configuration view is read with no condition.
		return null;
	}

	/**
	* Takes the results of the query and converts them into the appropriate cassette objects
	* Returns the number of objects found.
	* Throws ETillAbortOperation if an error occurs or if not exactly one row is found
	*/
	protected int processQueryResults (ResultSet rs) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " CassetteAdminQuery.processQueryResults()");

		// result vector
		Vector v = new Vector();

		try {

			// loop through the data and create a CassetteAdminInfo for each row
			while (rs.next()) {			
				// Each row overwrites the field, so after the loop it holds the last row read.
				cassetteAdminInfo = new CassetteAdminInfo (this, rs);
				v.addElement (cassetteAdminInfo);
			}

		} catch (SQLException sqle) {

			if (Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred ("BankServACH", 
					"CassetteAdminQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26004");

			// The SQL error is logged with its cause; the abort carries the same codes used for
			// the row-count check below.
			ErrorLog.logError ("BankServACH", "7006", sqle);
			throw new ETillAbortOperation ((short) 14, (short) 26004);
		}

		// we SHOULD HAVE only one
		if (v.size() != 1)
			throw new ETillAbortOperation ((short) 14, (short) 26004);

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " CassetteAdminQuery.processQueryResults()");

		// Always 1 here, since any other count has already thrown.
		return v.size();
	}

	

	//------------------------------------------------------------------------------------
	//
	// public methods
	// 
	//------------------------------------------------------------------------------------
	/**
	* Takes an array of framework type objects and merges them with the cassette objects previously
	* created by this class into a data set to be returned
	*/
	public void combine (Vector dataFromFramework) {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " CassetteAdminQuery.combine()");

		Enumeration e = dataFromFramework.elements();
		while (e.hasMoreElements()) {
			// Each element must be a PSServerCassette or the cast throws ClassCastException.
			PSServerCassette frameworkCassetteInfo = (PSServerCassette) e.nextElement();

			// every framework object is merged into the single cassette admin info
			CassetteAdminInfo csi = this.cassetteAdminInfo;

			// Null only if no row was read, which processQueryResults already rejects.
			if (csi != null)
				csi.combine (frameworkCassetteInfo);
			// else nothing to combine
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " CassetteAdminQuery.combine()");
	}

}
