package com.ibm.etill.offlinecardcassette;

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

import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;

/**
 * Automatically sends a batch close request to the offline card cassette when the batch close time is reached.
 */
public final class OfflineCardAutoBCWorkItem extends CassetteWorkItem implements OfflineCardConstants
{    
    private static final String COPYRIGHT =
        " Licensed Materials - Property of Example Corp " +
        "(c) Copyright Example Corporation 1997, 2001.  All Rights Reserved. " +
        "  US Government Users Restricted Rights - " +
        "Use, duplication or  disclosure restricted by " +
        "GSA ADP Schedule Contract with Example Corp.";

    OfflineCardAccount objAccount = null;

    public OfflineCardAutoBCWorkItem(OfflineCardAccount argAccount)
        throws ETillAbortOperation
    {
        // The cassette is fetched before the account field is set, because the super call has to
        // come first.
        super(1208, fetchCassette() );
        objAccount = argAccount;
    }
    

    private static Cassette fetchCassette()
    {
        CassetteAdmin varCassetteAdmin = Admin.getCassetteAdminObject("OfflineCard");
        return varCassetteAdmin.getCassette();
    }


    /**
     * Closes the open batches of the account and puts this work item back on the timer queue.
     */
    private void queueWorkItem()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("OfflineCard",
                                     "OfflineCardAutoBCWorkItem.queueWorkItem");

        String                           varBatchNumber = null;
        BatchCloseRequest                varRequest     = null;
        Enumeration                      varOpenBatches = null;
        Batch                            varBatch       = null;        
        
        
        /** close open batches in input queue at close time
        */
        if( objAccount.getBatchCloseTime() != null )
        {
            // An abort while closing one batch ends the loop, so the rest of the batches wait for
            // the next run. The reschedule below still happens.
            try
            {
                varOpenBatches =
                    Supervisor.batchesForAccount(objAccount.getMerchantNumber(), "OfflineCard", objAccount.getAccountNumber()).elements();

                while(varOpenBatches.hasMoreElements())
                {
                    varBatch = (Batch)varOpenBatches.nextElement();
                    // The request is built with only the batch set, and it goes straight to the
                    // cassette rather than through the request queue.
                    varRequest = new BatchCloseRequest(null, varBatch, null, null);
                    ((OfflineCardCassette)fetchCassette()).service(varRequest, new APIResponse(null));
                }
            }
            catch(ETillAbortOperation varE)
            {
                // failures while closing batches are ignored
            }

            /**
             * Get the next batch close time
             */
            Calendar  varDateToClose = new GregorianCalendar();
            // setting the calendar to the coming midnight
            varDateToClose.set(Calendar.HOUR_OF_DAY, 24);
            // Setting HOUR_OF_DAY to 24 relies on the lenient GregorianCalendar rolling over to
            // 00:00 of the next day; the minute, second and millisecond fields are cleared so that
            // the time is exact.
            varDateToClose.set(Calendar.MINUTE, 0);
            varDateToClose.set(Calendar.SECOND, 0);
            varDateToClose.set(Calendar.MILLISECOND, 0);

            // The batch close time is added as minutes past midnight, so a value of 90 schedules
            // the next run for 01:30 tomorrow; a value over 1440 pushes the run past the following
            // day.
            varDateToClose.add(Calendar.MINUTE, objAccount.getBatchCloseTime());

            long varTimeToClose = varDateToClose.getTime().getTime();

            // The item reschedules itself here, so every run books the next one. With no batch
            // close time, nothing is queued and the automatic closing stops.
            TimeableTransaction    varTT       = new TimeableTransaction(this, varTimeToClose);

            Supervisor.addItemToTimerQueue(varTT);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("OfflineCard",
                                    "OfflineCardAutoBCWorkItem.queueWorkItem");
    }

    /**
     * This method defines the default action when the timer for this work item expires.
     */
    public void doYourWork()
    {
        // This runs each time the timer fires. The first run must be queued by the caller, because
        // the constructor does not schedule anything.
        queueWorkItem();
    }

}
