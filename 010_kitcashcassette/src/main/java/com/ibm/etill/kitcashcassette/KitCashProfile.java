/*
 * Holds the cassette's single KITCASHCONFIG row, the protocol port, as a static singleton.
 * retrieveConfigRecords must run first: under the archive lock it queries the table and builds the
 * profile from the first row, and fails if there is none. getProtocolPort, obtainObject and
 * toString all read that singleton. modifyObject sets a new port from admin parameters, adds the
 * object to the thread commit point's update list and commits; updateRecord writes the port back
 * with an UPDATE. createRecord and deleteRecord always throw, so the row can only be read or
 * updated.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.FrameworkReturnCodes;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.kitcashcassette.test.card.KitCashConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class KitCashProfile implements KitCashConstants, KitCashCassetteAdminConstants, FrameworkReturnCodes, Archivable {
private static String KITCASHCONFIG_TABLE = "KITCASHCONFIG";
/**
 * Null until retrieveConfigRecords succeeds; the static getters depend on it.
 */
private static KitCashProfile profile;
private int protocolPort;

//
// SQL Strings
//
private static String sqlUpdate = "UPDATE "+ETillArchive.geteTillDatabaseOwner()+"."+KITCASHCONFIG_TABLE+" SET "+"PROTOCOLPORT"+"=?";

/**
 * Reads PROTOCOLPORT from the result set's current row. A SQL failure is logged and rethrown as
 * ETillCassetteException.
 */
private KitCashProfile(ResultSet rs)
	throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashProfile.KitCashProfile");

	try
	{
		setProtocolPort(rs.getInt("PROTOCOLPORT"));
	}
	catch (SQLException e)
	{
	    ErrorLog.logError(KitCashCassette.TRACEID,"0098",e);
	    throw new ETillCassetteException("Failed to create a KitCashProfile Object");
	}

	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashProfile.KitCashProfile");
}
	//-----------------------------------------------------------------------------------------------------------
	// This object should never be created or deleted.
	//
	public void createRecord(
		Connection connection) throws ETillAbortOperation
	{
	    throw new ETillCassetteException("Cassette objects should never be created!");
	}
	public void deleteRecord(
		Connection connection) throws ETillAbortOperation
	{
	    throw new ETillCassetteException("Cassette objects should never be deleted!");
	}
	//-----------------------------------------------------------------------------------------------------------

public static int getProtocolPort() {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashProfile.getProtocolPort");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashProfile.getProtocolPort");
	// Requires retrieveConfigRecords to have run, since it dereferences the static profile.
	return profile.protocolPort;
}

	/**
	 * Modifies this record held by the KitCash cassette and commits the change.
	 */
	protected void modifyObject(AdminRequest request, ParameterTable inputParameters, APIResponse response) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashProfile.modifyObject");

		//
		// Get the data from the parameter table
		//
		setProtocolPort(((Integer)inputParameters.get("$PROTOCOLPORT")).intValue());

		// Registering for update before commit is what lets the commit include this object.
		Supervisor.getThreadCommitPoint().addToUpdateList(this);
		Supervisor.getThreadCommitPoint().commit();
		// Zero return codes are set only after the commit returns without throwing.
		response.setReturnCodes((short) 0, (short) 0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashProfile.modifyObject");

	}

	protected static KitCashProfile obtainObject()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashProfile.obtainObject");
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashProfile.obtainObject");
		return profile;
	}
/**
 * Reads the KitCash record from the database.
 */
public static void retrieveConfigRecords()
	throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashProfile.retrieveConfigRecords");
	ETillArchive archive = new ETillArchive();
	// get the read lock on the archive object
	synchronized (ETillArchive.getArchiveLock()) {
		try {
			// perform the query there should only be one record here
			String optionsQuery = "SELECT "+"PROTOCOLPORT"+" FROM "+ETillArchive.geteTillDatabaseOwner()+"."+KITCASHCONFIG_TABLE;
			ResultSet rs = archive.beginQuery(optionsQuery);
			// Read the record found in optionsQuery
			if (rs.next()) {
				// Only the first row is used; any further rows are ignored.
				profile = new KitCashProfile(rs);

				if (Trace.isAnyoneTracing())
				     Trace.traceDebug(KitCashCassette.TRACEID,"The KitCashProfile read from "+KITCASHCONFIG_TABLE+KitCashCassette.lineSeparator+profile.toString());
			} else {
				if (Trace.isAnyoneTracing())
					Trace.traceDebug(KitCashCassette.TRACEID, "No row was found in the " + KITCASHCONFIG_TABLE + " database table.");
				// A bare Exception sends the empty-table case through the same catch, so it is
				// logged as "0408" and converted like any other failure.
				throw new Exception();
			}
		} catch (Exception e) {
		    ErrorLog.logError(KitCashCassette.TRACEID, "0408", e);
			throw new ETillCassetteException("Failed to retrieve KitCash Config Records.");
		} finally {
			try
			{
				// endQuery runs whether or not the query succeeded. Its own SQLException is only
				// logged, so it cannot replace an exception already being thrown.
				archive.endQuery();
			}
			catch (SQLException e)
			{
				ErrorLog.logError(KitCashCassette.TRACEID, "0469", e);
			}
		}
	}
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashProfile.retrieveConfigRecords");
}
private void setProtocolPort(
	int newProtocolPort) throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashProfile.setProtocolPort");

	protocolPort = newProtocolPort;

	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashProfile.setProtocolPort");

}
public String toString() {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashProfile.toString");
	String toStringStr = new String();
	// Goes through the static getter, so it reports the singleton's port rather than this
	// instance's field.
	toStringStr = "PROTOCOLPORT"+" = "+getProtocolPort()+KitCashCassette.lineSeparator;
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashProfile.toString");
	return toStringStr;
}

/**
 * Updates the database record. This is the record held
 * by the KitCash cassette.
 */
public void updateRecord(Connection dbconn)
	throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashProfile.updateRecord");
	try
	{
		// sqlUpdate has no WHERE clause, so it sets PROTOCOLPORT on every row, in line with the
		// single-row table.
		PreparedStatement updateStatement = dbconn.prepareStatement(sqlUpdate);
		int param = 1;
		updateStatement.clearParameters();
		// param starts at 1 because JDBC parameter indexes are 1-based.
		ETillArchive.addInteger(new Integer(protocolPort),updateStatement,param++);
		if (Trace.isAnyoneTracing()) {
			Trace.traceDatabaseWrite(KitCashCassette.TRACEID, sqlUpdate);
		}
		updateStatement.executeUpdate();
		updateStatement.close();
	}
	catch (SQLException e) 
	{
	    ErrorLog.logError(KitCashCassette.TRACEID,"0203",e,null,null,e.toString());
	    // A database failure is logged with its text and surfaced as ETillAbortOperation with
	    // codes 14 and 0.
	    throw new ETillAbortOperation((short) 14, (short) 0);
	}
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashProfile.updateRecord");
}
}
