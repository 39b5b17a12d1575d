/*
 * Keeps the single payment-server configuration in memory, loads it from its database records and
 * drives start and stop of the whole server. initializeClass reads every record through
 * PSServerPayServer, and each record replaces the shared static payServer, which obtainObject
 * returns only after loading succeeds. modifyObject applies host name and enabled changes, queues
 * the object on the thread's CommitPoint, commits and then calls processConfigurationChanges.
 * startObject launches a timer thread, starts merchants and then cassettes and queues a network
 * event; stopObject reverses that order. A new host name waits in actualETillHostname, marked
 * pending, until the next start copies it to eTillHostname.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.eventmgr.NetMgrEvent;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.platform.PlatformCode;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.TimerThread;
import com.ibm.etill.framework.xdm.PSServerPayServer;
import com.ibm.etill.framework.xdm.PSServerPayServerConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

/**
*	<p>FrameworkPayServer class.</p>
*	<b><i>Threads.</i></b>
*	<dd>
*	This is a passive object that executes within the threads invoking the public methods that access it.
*	</dd>
*	<b><i>Programming Notes.</i></b>
*	<dd>
*	This is a "passive" object -- it executes within the thread of the caller.  In other words,
*	no dispatcher loop is started for this object.
*	</dd>
*/
public final class	FrameworkPayServer
extends				PayServer
implements			PSServerPayServerConstants
{
	private static final	String		COPYRIGHT =
		" Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997,"
		+ " 2001.  All Rights Reserved.   US Government Users Restricted Rights"
		+ " - Use, duplication or  disclosure restricted by GSA ADP Schedule"
		+ " Contract with Acme Systems.";

	/**
	 * The table owner is read once, when the class loads; updateRecord binds the host name to the
	 * first placeholder and setCommonDatabaseFields binds the other five from index 2.
	 */
	private static final	String		sqlUpdate =
		"UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "ETillConfig" + " SET "
		+ "ETILLHOSTNAME" + "=?, "
		+ "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? ";

	/** The timer thread.  (1-of-1.) */
	public				TimerThread		tillTimer = null;
	/**
	 * Holds the configured host name, which may not be applied yet; eTillHostname holds the one in
	 * effect, and startObject copies this value over to it.
	 */
	private				String			actualETillHostname = null;

//***********************************************************************************************************
//	object initialization & destruction section
//***********************************************************************************************************

	/**
	 * Constructor for FrameworkPayServer class.
	 * Declared private because there is only one instance
	 * of this class.
	 */
	private FrameworkPayServer()
	{ }

//***********************************************************************************************************
//	server class initialization section
//***********************************************************************************************************

	/**
	 * Initialize the FrameworkPayServer class.
	 * Performed once only.
	 */
	public static void initializeClass()
	{
		// If loading throws ETillInitException, initialized stays false and obtainObject keeps
		// refusing callers.
		retrieveAllRecords("ETillConfig");
		initialized = true;
	}

	/** Method obtainObject.
	* @return FrameworkPayServer The object.
	*/
	public static FrameworkPayServer obtainObject()
	{
		// Calling this before initializeClass has completed throws ETillCassetteException instead
		// of returning the instance.
		if ( !initialized )
			throw new ETillCassetteException();
		return payServer;
	}

	/**
	* Initialize in memory all configurations for this domain.
	*/
	private static final void retrieveAllRecords(String tableName)
		throws ETillInitException
	{
		Enumeration work;
		try
		{
			work = PSServerPayServer.retrieveAllRecords().elements();
		}
		catch ( ETillAbortOperation e )
		{
			// A read failure becomes ETillInitException so that class initialization stops.
			throw new ETillInitException();
		}

		while ( work.hasMoreElements() )
		{
			PSServerPayServer reader = (PSServerPayServer) work.nextElement();
			// Each record builds a new instance and overwrites payServer, so with several records
			// the last one read is the one kept.
			AdminObject newInstance = retrieveObject(reader);
			newInstance.initializeCommon(reader);
		}
	}
	
	/** Modify the payment server configuration.
	* @param request Object that contains the changes to be made to this object.
	* @return ReturnCodeStructure Structure containing return and reason codes.
	* @throws ETillAbortOperation in case of error.
	*/
	public static ReturnCodeStructure modifyObject(AdminRequest request)
		throws ETillAbortOperation
	{
		// The return and reason codes are always zero; failures reach the caller only as
		// exceptions.
		ReturnCodeStructure rc = new ReturnCodeStructure( (short) 0, (short) 0 );
		CommitPoint commitPoint = PaymentServerThread.getCommitPoint();

		// A null value means the request left ENABLED out, and the enabled flag then stays as it
		// is.
		Boolean enabled = (Boolean) request.getValue("ENABLED");

		if ( payServer == null )
			throw new ETillFrameworkException();

		// The default is the current actualETillHostname, so a request without ETILLHOSTNAME
		// passes the same value back and sets nothing pending. A null value falls back to the
		// platform domain name.
		payServer.setETillHostname(
					(String) request.getValue(
					"ETILLHOSTNAME",
					payServer.actualETillHostname));

		if ( enabled != null )
			payServer.setEnabled(enabled.booleanValue());

		// The object is queued and committed before processConfigurationChanges runs, so the new
		// values are stored before anything reacts to them.
		commitPoint.addToUpdateList(payServer);
		commitPoint.commit();

		payServer.processConfigurationChanges();

		return rc;
	}

//***********************************************************************************************************
//	server class initialization section
//***********************************************************************************************************

	/**
	* Retrieve a single configuration in memory .
	*/
	private static FrameworkPayServer retrieveObject(PSServerPayServer reader)
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry("MPF", "FrameworkPayServer.retrieveObject");

		FrameworkPayServer instance = new FrameworkPayServer();
		// On a fresh instance actualETillHostname is null, so both host name fields get the
		// record's value and pending is not set.
		instance.setETillHostname(reader.getETillHostname());
		payServer = instance;

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit("MPF", "FrameworkPayServer.retrieveObject");
		return instance;
	}

//***********************************************************************************************************
//	start/stop section
//***********************************************************************************************************

	/**
	* Perform "online" startup of the FrameworkPayServer.
	* @throws ETillAbortOperation contains an error 
	*   because of which the "online" startup must be aborted.
	*/
	public void startObject()
		throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry("MPF", "FrameworkPayServer.startObject");

		// Startup runs only when the server is enabled and not already active, so a repeated call
		// does nothing.
		if ( !getEnabled() )
			return;

		if ( getActive() )
			return;

		if ( Trace.isAnyoneTracing() )
			Trace.traceDebug( "MPF",
				"FrameworkPayServer settings "
				+ System.getProperty("line.separator")
				+ toString() );

		// Each start creates a new timer thread and stores it in the public field that
		// getTillTimer also returns.
		tillTimer = new TimerThread("TimerThread");
		tillTimer.start();

		setActive(true);
		// This applies any waiting host name change and clears pending. The object is queued on
		// the caller's commit point here, but not committed.
		eTillHostname = actualETillHostname;
		setPending(false);
		PaymentServerThread.getCommitPoint().addToUpdateList(this);

		// Merchants start before cassettes, and stopObject stops them in the opposite order.
		startMerchants();
		startCassettes();

		// The event carries "1" for start; stopObject sends "0".
		NetMgrEvent ne = new NetMgrEvent(
				this,
				"FRAMEWORK",
				"1");
		PaymentServerThread.getCommitPoint().addToEventList(ne);

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit("MPF", "FrameworkPayServer.startObject");
	}

	private void startMerchants()
		throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry("MPF", "FrameworkPayServer.startMerchants");

		Enumeration merchants = FrameworkMerchantAdmin.getConfiguredMerchants().elements();
		while ( merchants.hasMoreElements() )
		{
			FrameworkMerchantAdmin merchant = (FrameworkMerchantAdmin) merchants.nextElement();
			merchant.startObject();
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit("MPF", "FrameworkPayServer.startMerchants");
	}

	private void startCassettes()
		throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry("MPF", "FrameworkPayServer.startCassettes");

		Enumeration cassettes = FrameworkCassetteAdmin.getInstalledCassettes().elements();
		while ( cassettes.hasMoreElements() )
		{
			FrameworkCassetteAdmin cassette = (FrameworkCassetteAdmin) cassettes.nextElement();
			try
			{
				// An ETillInitException from one cassette is handled through
				// handleRecoverableStartupError, and the loop goes on to the next cassette. Any
				// other ETillAbortOperation leaves the loop and aborts startup.
				cassette.startObject();
			}
			catch ( ETillInitException e )
			{
				cassette.handleRecoverableStartupError();
			}
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit("MPF", "FrameworkPayServer.startCassettes");
	}

	/**
	* Stop the FrameworkPayServer.
	*/
	public void stopObject()
		throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry("MPF", "FrameworkPayServer.stopObject");

		// Stopping applies only to an active server. The inactive flag is queued for writing
		// before cassettes and merchants are stopped.
		if ( !getActive() )
			return;

		setActive(false);
		PaymentServerThread.getCommitPoint().addToUpdateList(this);

		stopCassettes();
		stopMerchants();

		NetMgrEvent ne = new NetMgrEvent(
				this,
				"FRAMEWORK",
				"0");
		PaymentServerThread.getCommitPoint().addToEventList(ne);

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit("MPF", "FrameworkPayServer.stopObject");
	}

	private void stopCassettes()
		throws ETillAbortOperation
	{
		Enumeration cassettes = FrameworkCassetteAdmin.getInstalledCassettes().elements();
		while ( cassettes.hasMoreElements() )
		{
			FrameworkCassetteAdmin cassette = (FrameworkCassetteAdmin) cassettes.nextElement();
			cassette.stopObject();
		}
	}

	private void stopMerchants()
		throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry("MPF", "FrameworkPayServer.stopMerchants");

		Enumeration merchants = FrameworkMerchantAdmin.getConfiguredMerchants().elements();
		while ( merchants.hasMoreElements() )
		{
			FrameworkMerchantAdmin merchant = (FrameworkMerchantAdmin) merchants.nextElement();
			merchant.stopObject();
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit("MPF", "FrameworkPayServer.stopMerchants");
	}

//***********************************************************************************************************
//	database maintenance section
//***********************************************************************************************************

	/**
	* Creating a configuration record is not supported.
	*/
	public void createRecord(Connection conn)
		throws ETillAbortOperation
	{
	    // createRecord is not valid
	}

	/**
	* Update an existing configuration.
	*/
	public void updateRecord(Connection conn)
		throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry("MPF", "FrameworkPayServer.updateRecord");

		try
		{
			PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
			pstmt.clearParameters();

			// The host name takes placeholder 1, and setCommonDatabaseFields returns the index
			// after the last parameter it binds.
			int index = 1;
			// The row stores the configured host name, not the one in effect, so a pending change
			// is saved even before the next start.
			ETillArchive.addString(actualETillHostname, pstmt, index++);
			index = setCommonDatabaseFields(conn, pstmt, index);

			if ( Trace.isAnyoneTracing() )
				Trace.traceDebug("MPF", toString());
			if ( Trace.isAnyoneTracing() )
				Trace.traceDatabaseWrite( "MPF", sqlUpdate );
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch ( SQLException e )
		{
			// Any SQL error, during prepare, bind or execute, comes back as return code 14 with
			// reason 0.
			throw new ETillAbortOperation(	(short) 14,
											(short) 0 );
		}

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit("MPF", "FrameworkPayServer.updateRecord");
	}

	/**
	* Delete an existing configuration.
	*/
	public void deleteRecord(Connection conn)
		throws ETillAbortOperation
	{
		// deleteRecord is not valid
	}

//***********************************************************************************************************
//	getter section
//***********************************************************************************************************

	/**
	* Retrieve the timer thread.
	*/
	public final TimerThread getTillTimer()
	{
		return tillTimer;
	}

	/**
	* Change the eTillHostname for this Payment Server.
	* If the value changes, set pending to true.
	*/
	public void setETillHostname(String hostname)
	{
		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry("MPF", "FrameworkPayServer.setETillHostName");

		// Example: the first call with "a" sets both fields to "a" and leaves pending alone. A
		// later call with "b" sets only the actual name to "b", so the two differ and pending
		// becomes true. Calling again with "a" does not clear pending; only startObject does.
		if ( hostname == null )
			hostname = PlatformCode.getMyPlatform().myGetDomainName();
		if ( actualETillHostname == null )
			actualETillHostname = eTillHostname = hostname;
		else
			actualETillHostname = hostname;
		if ( !actualETillHostname.equals(eTillHostname) )
			setPending(true);

		if ( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit("MPF", "FrameworkPayServer.setETillHostName");
	}

}
