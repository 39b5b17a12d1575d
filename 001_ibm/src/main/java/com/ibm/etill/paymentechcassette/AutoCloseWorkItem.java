package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;

/**
 * This class implements a batch automatic close work item.
 */
public final class AutoCloseWorkItem extends CassetteWorkItem {

    private static final String COPYRIGHT =
        " Licensed Materials - Property of IBM " +
        "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
        "  US Government Users Restricted Rights - " +
        "Use, duplication or  disclosure restricted " +
        "by GSA ADP Schedule Contract with IBM Corp.";

   // Request
    private BatchCloseRequest batchCloseRequest = null;

    /** 
     * Construct a new batch auto-close work item and add it to the
     * supervisor service queue.
     */
    public AutoCloseWorkItem(BatchCloseRequest request, Cassette cassette) 
        throws ETillAbortOperation {

         // The superclass is built before the request is stored and before the item is queued, so
         // no service thread can see it half set up.
         super(request, cassette);

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech", 
               " BatchAutoClose.BatchAutoClose()");
        }

         //Store the request so we can do our work
         batchCloseRequest = request;

         //Queue up the item
         Supervisor.addItemToServiceQueue(this);

        if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("Paymentech", 
               " BatchAutoClose.BatchAutoClose()");
        }
        }

    /**
     * The main body of the Automatic Batch Close work item.
     * Issue the request and check the results.
     */
    public void doYourWork() throws ETillAbortOperation {

         if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech", 
                 " BatchAutoClose.doYourWork()");
         }

       // Set up a temporary API response
        short            primaryRc = 0;
        short            secondaryRc = 0;
      // Stays null when the failure came back in the response rather than as an exception, so the
      // log call may receive a null exception.
      Exception exceptionCaught = null;

        try {

          // The response is tied to the request's connection; the return codes are read from it
          // only after service() returns normally.
          APIResponse response = new APIResponse(batchCloseRequest.getConnection());

          //Issue the API call
          getCassette().service(batchCloseRequest, response);

          primaryRc = response.getPrimaryRC();
          secondaryRc = response.getSecondaryRC();

       }catch (ETillAbortOperation exception) {
          primaryRc = exception.getPrimaryRC();
          secondaryRc = exception.getSecondaryRC();
          exceptionCaught = exception;
       }

         // Check the results
       if (primaryRc != 0) {

          // Log the error
         if (Trace.isAnyoneTracing()) {
               Trace.traceErrorOccurred("Paymentech", 
                    "Automatic BatchClose failed.\n" + 
                 "\tPRC = " + primaryRc + "\n" + 
                 "\tSRC = " + secondaryRc);
         }

         // Logged whether or not tracing is on, with merchant, batch and account so the failed
         // batch can be identified.
         ErrorLog.logError("Paymentech",
            "3017",
            exceptionCaught,
             batchCloseRequest.getBatch().getMerchantName(),
                            batchCloseRequest.getBatchNumber(),
                            batchCloseRequest.getAccountNumber(),
                     Integer.toString(primaryRc),
                 Integer.toString(secondaryRc));

         // Rethrowing after logging lets the caller treat any nonzero primary code, from the
         // response or from a caught abort, as a failed close.
         throw new ETillAbortOperation(primaryRc, secondaryRc);
    }


   if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech",
                   " BatchAutoClose.doYourWork()");
   }
   }
}
