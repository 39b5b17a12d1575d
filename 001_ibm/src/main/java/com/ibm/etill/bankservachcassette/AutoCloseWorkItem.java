/*
 * Runs an automatic batch close as a queued work item. The constructor stores the close request
 * and then adds this item to the Supervisor's service queue, so building one is all it takes to
 * schedule the close. doYourWork later passes the stored request and a fresh response to the
 * cassette's service method. A nonzero primary return code, whether it comes from the response or
 * from an abort, is traced, logged with the batch details and raised again as an abort.
 */
package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;

public final class AutoCloseWorkItem extends CassetteWorkItem
{
	private static
	final String COPYRIGHT =
	" Licensed Materials - Property of IBM " +
	"(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
	"  US Government Users Restricted Rights - Use, duplication or " +
	" disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Set once in the constructor and read by doYourWork for the connection, the service call and
	 * the error log details.
	 */
	private BatchCloseRequest batchCloseRequest = null;

/**
 *
 * Description: This is the constructor for the AutoCloseWorkItem object.
 * @param batchCloseRequest a BatchCloseRequest object.
 *
 *******************************************************************************
 */
	public  AutoCloseWorkItem( BatchCloseRequest batchCloseRequest, Cassette cassette )
	throws ETillAbortOperation
	{
		super( batchCloseRequest, cassette );

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "BankServACH", " BatchAutoClose.BatchAutoClose()" );

		// Stored before the item is queued below, so the field is already set by the time the
		// queued item is worked.
		this.batchCloseRequest = batchCloseRequest;

		/*----------------------------------*/
		/* Put work request into work queue */
		/*----------------------------------*/
		Supervisor.addItemToServiceQueue( this );

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "BankServACH", " BatchAutoClose.BatchAutoClose()" );

	}

/**
 *
 * Description: This is the worker bee method for the AutoCloseWorkItem
 *
 *******************************************************************************
 */

	public  void  doYourWork()
	throws   ETillAbortOperation
	{
		// Both codes start at 0, so a service call that leaves them at 0 ends the method normally;
		// exception stays null unless the abort path runs, and is passed to the error log as null
		// otherwise.
		short     prc = 0;
		short     src = 0;
		Exception exception    = null;

		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionEntry( "BankServACH", " BatchAutoClose.doYourWork()" );

		try {

			APIResponse response = new APIResponse( batchCloseRequest.getConnection() );

			getCassette().service( batchCloseRequest, response );

			prc = response.getPrimaryRC();
			src = response.getSecondaryRC();

		} catch( ETillAbortOperation e ) {

			// An abort carries its own code pair, and keeping the exception lets the error log
			// below record the cause.
			prc = e.getPrimaryRC();
			src = e.getSecondaryRC();
			exception = e;

		}

		// Only the primary code decides failure: prc 0 with src 27 still succeeds, while prc 14
		// with src 5 logs message 3015 with the merchant, batch and account, then throws a new
		// abort carrying 14 and 5.
		if( prc != 0 ) {
			if( Trace.isAnyoneTracing() )
				Trace.traceErrorOccurred( "BankServACH",
					"Automatic BatchClose failed.\n\tPRC = " + prc + "\n\tSRC = " + src );

			ErrorLog.logError( "BankServACH",
							   "3015",
							   exception,
							   batchCloseRequest.getBatch().getMerchantName(),
							   batchCloseRequest.getBatchNumber(),
							   batchCloseRequest.getAccountNumber(),
							   Integer.toString(prc),
							   Integer.toString(src) );

			throw new ETillAbortOperation( prc, src );
		}
		if( Trace.isAnyoneTracing() )
			Trace.traceFunctionExit( "BankServACH", " BatchAutoClose.doYourWork()" );

	}

} //end class AutoCloseWorkItem
