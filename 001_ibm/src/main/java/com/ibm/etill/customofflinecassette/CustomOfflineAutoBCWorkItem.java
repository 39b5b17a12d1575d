package com.ibm.etill.customofflinecassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.util.Enumeration;

//************************************************************************************
// CLASS DESCRIPTION
//************************************************************************************
	// This class handles all work connected with automatic batch closing.
//************************************************************************************

public final class CustomOfflineAutoBCWorkItem extends CassetteWorkItem implements CustomOfflineConstants
	{

	private static final String COPYRIGHT					= " Licensed Materials - Property of Example Corp. (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

//########################################################################
// INSTANCE VARIABLES
//########################################################################

	//The account containing the CustomOfflineAccount for this work item.
	CustomOfflineAccount	objAccount			= null;

//########################################################################
// CONSTRUCTORS
//########################################################################

//====================================================================================
// Function: CustomOfflineAutoBCWorkItem()
//------------------------------------------------------------------------------------
// RESPONSIBILITIES
//------------------------------------------------------------------------------------
//  Purpose of this Method:
//		The constructor for this class.
//
//  How it works:
//		Simply calls the superclass' cosntructor and stores its arguments in instance
//	variables.
//
//------------------------------------------------------------------------------------

	public	CustomOfflineAutoBCWorkItem(CustomOfflineAccount argAccount)
		throws ETillAbortOperation
		{
		// Initialize superclass.
		super(1208, fetchCassette());

		// Set instance variables.
		objAccount	= argAccount;
		}

//########################################################################
// CLASS METHODS
//########################################################################

//===============================================================================
// Function: fetchCassette
//-------------------------------------------------------------------------------
// RESPONSIBILITIES
//
//	Purpose of this Method:
//		This function retrieves the current cassette object from the Admin
//		class so that it can be used in other static methods in this class.
//
//	How it works:
//		This function retrieves the current cassette object from the Admin
//		class by using the name of the cassette.
//
// INPUT
//		none
//
// OUTPUT
//		Cassette
//
// ERRORS
//		none
//
//-------------------------------------------------------------------------------

	private static Cassette fetchCassette()
		{
		//Obtain the cassette.
		CassetteAdmin varCassetteAdmin	= Admin.getCassetteAdminObject("CustomOffline");

		return varCassetteAdmin.getCassette();
		}


//########################################################################
// INSTANCE METHODS
//########################################################################

//===============================================================================
// Function: queueWorkItem
//-------------------------------------------------------------------------------
// RESPONSIBILITIES
//
//	Purpose of this Method:
//		This function closes the open batches and enters the item onto the queue.
//
//	How it works:
//		First, runs supervisor.batchesForAccount to read all the batches from the
//		table for this account.  Services a batch close request for each one.
//		Then creates a timeable transaction  designed to automatically timeout
//		and de-queue at the next scheduled time.
//
// INPUT
//		none
//
// OUTPUT
//		none
//
// ERRORS
//		none
//
//-------------------------------------------------------------------------------

	private void queueWorkItem()
		{
		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("CustomOffline", "CustomOfflineAutoBCWorkItem.queueWorkItem");

		//Close all open batches for this account.
		String varBatchNumber = null;
		Enumeration varOpenBatches = null;

		// With no close time set, no batches are closed and this item is not put back on the timer
		// queue, so automatic closing stops for the account until the work item is queued again.
		if (objAccount.getBatchCloseTime() != null)
			{
			try
				{
				// Every batch the supervisor returns for this merchant, cassette and account gets
				// a close request; an empty list closes nothing but still lets the item reschedule
				// itself below.
				varOpenBatches = Supervisor.batchesForAccount(objAccount.getMerchantNumber(), "CustomOffline", objAccount.getAccountNumber()).elements();
				while (varOpenBatches.hasMoreElements() == true)
					{
					//Request closing of this batch.
					Batch varBatch = (Batch) varOpenBatches.nextElement();
					// Only the batch is supplied; the other request arguments stay null for this
					// automatic close.
					BatchCloseRequest varRequest = new BatchCloseRequest(null, varBatch, null, null);
					((CustomOfflineCassette) fetchCassette()).service(varRequest, new APIResponse(null));
					}
				}
			catch (ETillAbortOperation varE)
				{
				//Ignore failures here.
				}

			//Now create a timeable transaction for ourselves for the next
			//close time.
			java.util.Calendar varDateToClose = new java.util.GregorianCalendar();
			// Setting the hour to 24 on a lenient GregorianCalendar rolls over to midnight at the
			// start of the next day. For example, running at 14:30 on one day gives 00:00 on the
			// following day.
			varDateToClose.set(java.util.Calendar.HOUR_OF_DAY, 24);
			varDateToClose.set(java.util.Calendar.MINUTE, 0);
			varDateToClose.set(java.util.Calendar.SECOND, 0);
			varDateToClose.set(java.util.Calendar.MILLISECOND, 0);
			// The close time is an offset in minutes past that midnight. For example, a value of
			// 120 moves 00:00 to 02:00 the next day, so the item fires once per day at that time.
			varDateToClose.add(java.util.Calendar.MINUTE, objAccount.getBatchCloseTime());
			// The timer queue takes the due time as epoch milliseconds.
			long varTimeToClose = varDateToClose.getTime().getTime();
			TimeableTransaction varTT =
				new TimeableTransaction(this, varTimeToClose);
			// A failure while closing batches is ignored above, so rescheduling still happens and
			// the next day's close is not lost.
			Supervisor.addItemToTimerQueue(varTT);
			}

		//Trace the function.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("CustomOffline", "CustomOfflineAutoBCWorkItem.queueWorkItem");
		}


//===============================================================================
// Function: doYourWork
//-------------------------------------------------------------------------------
// RESPONSIBILITIES
//
//	Purpose of this Method:
//		This function is invoked by the supervisor when it is time for the batch
//		to close for this account.
//
//	How it works:
//		Calls queueWorkItem, which closes the open batches of the account and
//		places this work item back on the timer queue for the next close time.
//
// INPUTS
//		none
//
// OUTPUTS
//		none
//
// ERRORS THROWN
//		none
//
//-------------------------------------------------------------------------------

	public void doYourWork()
		{
		// Each run closes the batches and queues the next run, which keeps the daily cycle going.
		queueWorkItem();
		return;
		}

	}
