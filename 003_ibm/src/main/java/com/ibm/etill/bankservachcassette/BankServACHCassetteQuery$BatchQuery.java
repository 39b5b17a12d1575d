package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------------------
// inner class BatchQuery
//------------------------------------------------------------------------------------
final class BatchQuery extends QueryRequest 
{
	//local references
	private final BankServACHCassetteQuery owner;

	//local data
	private Hashtable	batches;

	//------------------------------------------------------------------------------------
	//
	// constructors
	//
	//------------------------------------------------------------------------------------

	/**
	* BatchQuery constructor
	*/
	public BatchQuery (

		BankServACHCassetteQuery owner, 
		BatchQueryRequest request

	) throws ETillAbortOperation {

		// The base is set up first so getOriginalRequest is available when query() builds the
		// WHERE condition.
		super(request);
		this.owner = owner;
		// Must exist before query() runs, since processQueryResults fills it during construction.
		this.batches = new Hashtable ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " BatchQuery.BatchQuery()");

		// Query runs inside the constructor; a failed query aborts construction with
		// ETillAbortOperation.
		query ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " BatchQuery.BatchQuery()");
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
			Trace.traceFunctionEntry ("BankServACH", " BatchQuery.selectStatement()");

		String select = "*";

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " BatchQuery.selectStatement()");

		return select;
	}

	/**
	* Returns the table or view name to be used in the query 'FROM' clause
	*/
	protected String tableName () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " BatchQuery.tableName()");

		// The view is qualified with the database owner to form "owner.view".
		String batchName = ETillArchive.geteTillDatabaseOwner () 
			+ "." + BankServACHConstants.VIEW_BATCHES;

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " BatchQuery.tableName()");

		return batchName;
	}

	/**
	* Returns the 'FROM' clause for our SQL queries
	*/
	protected String fromClause () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " BatchQuery.fromClause()");

		String batchName = tableName ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " BatchQuery.fromClause()");

		return batchName;
	}

	/** 
	* Returns the 'WHERE' condition of the original request, which expresses any
	* merchant and/or batch restrictions.
	*/
	public String whereCondition () {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " BatchQuery.whereCondition()");

		QueryRequest original = this.getOriginalRequest ();

		// Passed through unchanged; null means all batches.
		String where = original.whereCondition ();

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " BatchQuery.whereCondition()");

		return where;
	}

	/**
	* Takes the results of the query and converts them into the appropriate cassette objects
	* Returns the number of objects found.
	* Throws ETillAbortOperation if an error occurs
	*/
	protected int processQueryResults (ResultSet rs) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionEntry ("BankServACH", " BatchQuery.processQueryResults()");

		try {

			// loop through the data and create a BatchInfo for each unique batch
			while (rs.next()) {
				// One BatchInfo per row, read from the current cursor position.
				BatchInfo bi = new BatchInfo (this, rs);
				// Duplicate keys overwrite, so the count below is distinct batches, not rows.
				batches.put (bi.getKey(), bi);
			}

		} catch (SQLException sqle) {

			if (Trace.isAnyoneTracing()) 
				Trace.traceErrorOccurred ("BankServACH", 
					"BatchQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26002");

			// The SQLException is logged with its cause, since the thrown abort carries only the
			// codes.
			ErrorLog.logError ("BankServACH", "7003", sqle);
			throw new ETillAbortOperation ((short) 14, (short) 26002);

		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " BatchQuery.processQueryResults()");

		// Zero for an empty result; that is not treated as an error here.
		return batches.size();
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
			Trace.traceFunctionEntry ("BankServACH", " BatchQuery.combine()");

		Enumeration e = dataFromFramework.elements();
		while (e.hasMoreElements()) {
			PSServerBatch frameworkBatchInfo = (PSServerBatch) e.nextElement();
			// Keyed by merchant and batch number to match the keys BatchInfo produced from
			// database rows.
			BatchKey key = new BatchKey (frameworkBatchInfo.getMerchantNumber(), 
				frameworkBatchInfo.getBatchNumber());

			BatchInfo cassetteBatchInfo = (BatchInfo) batches.get (key);

			// Framework batches with no database counterpart are ignored.
			if (cassetteBatchInfo != null) 
				cassetteBatchInfo.combine (frameworkBatchInfo);
			// else corresponding cassette info not found -- do nothing
		}

		if (Trace.isAnyoneTracing()) 
			Trace.traceFunctionExit ("BankServACH", " BatchQuery.combine()");
	}

}
