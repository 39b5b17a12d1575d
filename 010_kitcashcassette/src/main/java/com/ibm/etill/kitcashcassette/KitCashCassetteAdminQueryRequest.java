package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.util.Enumeration;

/**
 * This class represents a request to locate the persistent KitCash cassette administration object whose data columns
 * are specified in a passed in query request.
 */
public class KitCashCassetteAdminQueryRequest extends QueryRequest implements KitCashCassetteAdminConstants {

/**
 * This variable contains the results returned from the query request.
 */
private PSServerKitCashCassetteAdmin cassette = null;

/**
 * Constructs a request to locate the persistent KitCash cassette administration whose data columns are 
 * specified in theCassetteQueryRequest object.
 * Immediately runs the query.
 */
public KitCashCassetteAdminQueryRequest (CassetteQueryRequest theCassetteQueryRequest, Enumeration enumeration)
													throws ETillAbortOperation {
	// The superclass is built from the framework request first, so the overridden fromClause,
	// selectStatement and whereCondition below have what they need when query() runs. The
	// enumeration argument is never read here.
	super(theCassetteQueryRequest);

if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.KitCashCassetteAdminQueryRequest");

	/* Run the query */
	query ();

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.KitCashCassetteAdminQueryRequest");
}

/**
 * Returns the from clause necessary to query the KitCash cassette administration object.
 *
 * @return String the from clause to perform the query.
 */
protected String fromClause ()
{

if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.fromClause");

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.fromClause");

	// The FROM clause is just the table name, so a change to tableName() changes the queried table
	// too.
	return tableName ();
}

/**
 * Returns the KitCash cassette administration object found by the query.
 */
public PSServerKitCashCassetteAdmin getKitCashCassette() {

if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.getKitCashCassette");

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.getKitCashCassette");

	// Stays null until processQueryResults has run, so callers must allow for null if the query
	// produced no result set.
	return cassette;

}

/**
 * Builds the KitCash cassette administration object from the result set of the query.
 *
 * @return int always 1.
 */
protected int processQueryResults (ResultSet theResultSet) throws ETillAbortOperation{

// Always returns 1, whatever the result set held; whether anything was found shows only in the
// cassette field.
if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.processQueryResults");

	/* Process the results from the query request and set the variable 'cassette'. */
	cassette = PSServerKitCashCassetteAdmin.query (theResultSet);

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.processQueryResults");

	return 1;
}

/**
 * Returns "*" indicating all columns are to be selected.
 *
 * @return String the string indicating all columns.
 */
protected String selectStatement ()
{

if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.selectStatement");

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.selectStatement");

	// Selecting every column leaves it to PSServerKitCashCassetteAdmin.query to pick the columns
	// it needs from the result set.
	return "*";
}

/**
 * Returns the name of the KitCash cassette persistent storage.
 * @return java.lang.String - that name
 */
protected String tableName() {

if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.tableName");

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.tableName");

	return "KITCASHCONFIG";
}

/**
 * No where condition is used; all rows are selected.
 * @return java.lang.String always null
 */
public String whereCondition() {

if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.whereCondition");

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteAdminQueryRequest.whereCondition");

	// Returning null means no condition, so every configuration row is read.
	return null;
}
}
