package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;
import com.ibm.etill.framework.supervisor.WorkItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class implements the WorkItem to clean up KitCashPurchase objects that have been open
 * and unused for a specified period of time.
 */
public class KitCashCleanUp implements WorkItem
{
	/** The frequency at which this Timable work item should be run in minutes */
	private int interval;

	/**
	* This constructor will create a new instance of the KitCashCleanUp object, using
	* the suppiled interval time.
	* @param interval int The interval time in minutes.
	*/
	public KitCashCleanUp (
		int interval )
	{
		// First, check to see if tracing is enable.
		if ( Trace.isAnyoneTracing() )
		{	// Trace the fact we are in this method.
			Trace.traceFunctionEntry ( KitCashCassette.TRACEID, "KitCashCleanUp.KitCashCleanUp" );

		}	// End if enable the method entry/exit.

		// Set up the passed in interval time.
		this.interval = interval;

		// Next, check to see if tracing is enable.
		if ( Trace.isAnyoneTracing() )
		{	// Trace the fact we are leaving this method.
			Trace.traceFunctionExit ( KitCashCassette.TRACEID, "KitCashCleanUp.KitCashCleanUp" );

		}	// End if enable the method entry/exit.

	}	/* End of the constructor. */

	/**
	* This method will perform work item dectated by this object.
	*/
	public void doYourWork ( )
	{
		// Rescheduling sits inside the try; if prune fails, the catch block puts the work item back
		// on the timer queue so that the cleanup is retried.
		try
		{
			// First, check to see if tracing is enable.
			if ( Trace.isAnyoneTracing() )
			{	// Trace the fact we are in this method.
				Trace.traceFunctionEntry ( KitCashCassette.TRACEID, "KitCashCleanUp.doYourWork" );
	
			}	// End if enable the method
	
			// Perform the work for this object.
			prune ( );
	
			// Minutes become milliseconds, e.g. an interval of 60 gives 60*60*1000 = 3,600,000 ms.
			// The product is computed in int arithmetic before it is widened to long.
			long nextTimeToRun = System.currentTimeMillis () + (interval * 60 * 1000);
	
			// Reset the alarm call time. 
			Supervisor.addItemToTimerQueue ( new TimeableTransaction ( this, nextTimeToRun ) );
	
			// Display this object's timer information.
			System.out.println ( "KitCashCleanUp: next pruning: " + new Date(nextTimeToRun) );

		}	// End of the try

		catch ( ETillAbortOperation e )
		{
			// First, check to see if tracing is enable.
			if ( Trace.isAnyoneTracing() )
			{	 // Trace the failure.
				Trace.traceDebug ( KitCashCassette.TRACEID, 
											"Database cleanup operation failed.  Retry in " +
												interval + " minutes." );

			}	// End if enable the method entry/exit.

			// Log the error.
			ErrorLog.logError ( KitCashCassette.TRACEID, "0801", e );

			// Reset the alarm call time so that the cleanup runs again.
			Supervisor.addItemToTimerQueue ( new TimeableTransaction ( this, System.currentTimeMillis () + (interval * 60 * 1000) ) );

		}	/* End of the catch block. */

		// First, check to see if tracing is enable.
		if ( Trace.isAnyoneTracing() )
		{	// Trace the fact we are leaving this method.
			Trace.traceFunctionExit ( KitCashCassette.TRACEID, "KitCashCleanUp.doYourWork" );

		}	// End if enable the method

	}	/* End of the doYourWork () method. */

	/** 
	 * @return Cassette<p>Returns the KitCash cassette that is associated with this work item
	 */
	public Cassette getCassette() {

		// First, check to see if tracing is enable.
		if ( Trace.isAnyoneTracing() )
		{	// Trace the fact we are in this method.
			Trace.traceFunctionEntry ( KitCashCassette.TRACEID, "KitCashCleanUp.getCassette" );

		}	// End if enable the method

		// Next, check to see if tracing is enable.
		if ( Trace.isAnyoneTracing() )
		{	// Trace the fact we are leaving this method.
			Trace.traceFunctionExit ( KitCashCassette.TRACEID, "KitCashCleanUp.getCassette" );

		}	// End if enable the method

		// Return the appropriate value for this subclass's cassette.
		return ( Admin.getCassetteAdminObject ( KitCashCassette.TRACEID ).getCassette() );

	}	/* End of the getCassette () method. */

	/**
	 * This method will remove all KitCash orders still in state 0 that were created more than a day ago.
	 *
	 * @exception ETillAbortOperation If the database can't be accessed.
	 */
	private void prune () throws ETillAbortOperation
	{
		// First, check to see if tracing is enable.
		if ( Trace.isAnyoneTracing() )
		{	// Trace the fact we are in this method.
			Trace.traceFunctionEntry ( KitCashCassette.TRACEID, "KitCashCleanUp.prune" );

		}	/* End if enable the method. */

		// Get the current date.
		Calendar aCalendary = new GregorianCalendar();

		// Set the time to now.
		aCalendary.setTime ( new Date () );

		// Substract one day from the current setting.
		aCalendary.add ( Calendar.DATE, -1 );

		// Construct the query to get all the KitCashPurchase objects that are to be deleted.
		String select = new String ( "SELECT MERCHANTNAME, ORDERNUMBER FROM " +
																ETillArchive.geteTillDatabaseOwner () + ".ETORDER " +
															"WHERE CURRENTSTATE = " + 0 + "  AND PAYMENTTYPE = 'KitCash' " +
															"  AND TIMECREATED < {ts '" +
															(new Timestamp (aCalendary.getTime ().getTime ())).toString() + "'} " );

		// Lock off the archive so that we can query the database.
		synchronized ( ETillArchive.getArchiveLock () )
		{	// Create the ETillArchive object.
			// All the work below is done while holding the archive lock, so other archive users
			// are blocked until every matching order has been deleted and committed.
			ETillArchive archive = new ETillArchive ();
			ResultSet results = null;

			try
			{	/* Perform the query. */
				// The statement selects KitCash orders in state 0 whose TIMECREATED is more than
				// one day before now, using a JDBC timestamp escape built from the calendar above.
				results = archive.beginQuery ( select );

				// Get the results of the query and process the elements.
				int count = 0;

				while ( results.next() == true )
				{	// Get the merchant name from the result set.
					String merchantName = results.getString ( "MERCHANTNAME" );
					String orderNumber = results.getString ( "ORDERNUMBER" );

					// Retrieve the purchase to be deleted.
					Order currentPurchase = Supervisor.retrieveOrder ( merchantName, orderNumber );

					// Add the objects to the delete list.
					Supervisor.getThreadCommitPoint ().addToDeleteList ( currentPurchase );
					// The order and its unique payment are queued together and committed once for
					// each row, so each order is removed with its payment and a later failure does
					// not undo rows already committed.
					Supervisor.getThreadCommitPoint ().addToDeleteList ( currentPurchase.getUniquePayment () );
					Supervisor.getThreadCommitPoint ().commit ( );

					// Up the count.
					count++;

				}

				System.out.println ( "\nKitCashCleanUp: delinquency pruning: " + count + " records pruned" );

			}	// End of the try block.

			catch ( SQLException e )
			{	/* Throw ETillAbortOperation for the caller. */
				// The SQLException is dropped and not passed on as the cause; the finally block
				// still ends the query.
				throw new ETillAbortOperation ();

			}	/* End of the catch block. */

			finally
			{
				try
				{	/* Make sure the query is complete. */
					// endQuery runs on success and on failure, and its own SQLException is only
					// logged, so it cannot hide the exception from the try block.
					archive.endQuery ();

				}	/* End of the try block. */

				catch (SQLException obj)
				{	/* Log the error */
					ErrorLog.logError ( KitCashCassette.TRACEID, "0469", obj );

				}	/* End of the catch block. */

			}	/* End of the finally block. */

		}	// End of the synchronized block.

		// Next, check to see if tracing is enable.
		if ( Trace.isAnyoneTracing() )
		{	// Trace the fact we are leaving this method.
			Trace.traceFunctionExit ( KitCashCassette.TRACEID, "KitCashCleanUp.prune" );

		}	/* End if enable the method. */

	}	/* End of the prune () method. */

}
