/*
 * Sends an RFR request for a Paymentech batch and hands the outcome to that batch or to a matching
 * one. Each constructor ties the work item to the cassette found through Admin, a cassette batch
 * and a merchant number, and records whether it came from a pending operation or a batch close
 * request. doYourWork retrieves the account by merchant number, builds a request from the batch
 * creation date, sends it and turns each failure into a return code. A good response is matched to
 * the batch that holds its first merchant order number. The return code then picks which batch
 * method gets the outcome, and isPendingWorkItem is passed along each time.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.paymentechcassette.link.PaymentechNetworkingException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.util.Enumeration;
import java.util.Hashtable;

public class PaymentechRFRWorkItem extends CassetteWorkItem implements PaymentechConstants, PaymentechReturnCodes
{

  static final long    serialVersionUID = -4623438619897357404L;

  private static String Copyright()
  {
    return " Licensed Materials - Property of IBM "
        + "(c) "
        + "Copyright IBM Corporation 1997, 2001. "
        + " All Rights Reserved."
        + "   US Government Users Restricted Rights "
        + "- Use, duplication or  disclosure restricted "
        + "by GSA ADP Schedule Contract with IBM Corp.";
  } /*
     * Copyright()
     */

  // Fields
  public PaymentechBatch       cassetteBatch      = null;
  /**
   * Used to retrieve the account in doYourWork; comes from the pending operation or from the
   * framework batch behind the cassette batch.
   */
  public String                merchantNumber     = null;
  /**
   * True only when built from a pending operation; it is forwarded to every batch outcome method
   * so the batch can tell the two sources apart.
   */
  public boolean               isPendingWorkItem  = false;

  /**
   * Constructor PaymentechRFRWorkItem for a pending RFR operation.
   **/
  public PaymentechRFRWorkItem(PaymentechPendingOperation anRFROp,
                               PaymentechBatch cassetteBatch)
      throws ETillAbortOperation
  {

    // The superclass needs the cassette before any field is set, so it comes from the static
    // helper rather than an instance method.
    super(anRFROp.getAPIRequest(), thisCassette());

    this.cassetteBatch = cassetteBatch;
    this.merchantNumber = anRFROp.getMerchantNumber();
    isPendingWorkItem = true;

    if (Trace.isAnyoneTracing())
    {
      Trace.traceDebug("Paymentech", "Created a PaymentechRFRWorkItem");
    } 
  } // PaymentechRFRWorkItem

  /**
   * Constructor PaymentechRFRWorkItem for a batch close request.
   **/
  public PaymentechRFRWorkItem(BatchCloseRequest request,
                               PaymentechBatch cassetteBatch)
      throws ETillAbortOperation
  {

    super(request, thisCassette());

    this.cassetteBatch = cassetteBatch;
    // Read through the framework batch, so cassetteBatch must not be null here.
    this.merchantNumber = cassetteBatch.getFrameworkBatch().getMerchantNumber();
    isPendingWorkItem = false;

    if (Trace.isAnyoneTracing())
    {
      Trace.traceDebug("Paymentech", "Created a PaymentechRFRWorkItem");
    } 
  } // PaymentechRFRWorkItem

  /**
   * Each call asks Admin again, because no cassette is kept in a field.
   */
  public Cassette cassette()
  {
    return thisCassette();
  } // cassette

  /**
   * doYourWork
   */
  public void doYourWork()
  {

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("Paymentech", "PaymentechRFRWorkItem.doYourWork");
    }

    // Zero means every step so far succeeded; each failure sets its own value, and the switch
    // below matches on it.
    short returnCode = 0;

    // Build the request.
    PaymentechRFRRequest rfrRequest = null;
    PaymentechRFRResponse rfrResponse = null;
    PaymentechAccount cassetteAccount = null;
    
    // This is the default target for the outcome, replaced only when a good response ties to
    // another batch.
    PaymentechBatch rfrBatch = this.cassetteBatch;

    try
    {
      try
      {
        // Retrieve the account and use it to build the request...            
        cassetteAccount = PaymentechAccount.retrieveAccount(merchantNumber);
    
        rfrRequest = cassetteAccount.buildRFRRequest(cassetteBatch.getCreationDate());

      }
      catch (PaymentechFormatException formatException)
      {
        ErrorLog.logError("Paymentech", "3015", null, 
                          cassetteBatch.getFrameworkBatch().getMerchantNumber(), 
                          cassetteBatch.getFrameworkBatch().getBatchNumber());
        // A nonzero code skips sending, so cassetteAccount and rfrRequest are used only when both
        // were set.
        returnCode = 22016;
      } // getcassetteAccount gave format exception

      if (returnCode == 0)
      {
        // Send the request.
        try
        {
          PaymentechBatch tmpBatch = null;
      
          rfrResponse = cassetteAccount.sendRFRRequest(rfrRequest);
      
          if (rfrResponse.isGoodRFRResponse())
          {
            // 
            // See if we can tie this response to an outstanding batch.  If it does
            // not tie back to a batch, do not honor the request.
            // 
            String merchantOrderNumber = rfrResponse.getFirstMerchantOrderNumber();
            // The work item's own batch is checked first, before any other batch of the account.
            if (this.cassetteBatch.transactionInBatch(merchantOrderNumber))
            {
              if (Trace.isAnyoneTracing())
              {
                Trace.traceDebug("Paymentech", "RFR Response match");
              }
              tmpBatch = this.cassetteBatch;
            }
            else
            {   
              if (Trace.isAnyoneTracing())
              {
                Trace.traceDebug("Paymentech", "RFR Response does not match...looking for coresponding batch.");
              }
              // It does not match the batch this one was associated with.
              // Search for the batch that has the transaction in it.
              Hashtable batchCollection = cassetteAccount.frameworkAccount.batchesForAccount(); 
              // Walks every batch of the account to find one that holds the order number.
              Enumeration e = batchCollection.elements();
              while (e.hasMoreElements())
              {
                Batch fwBatch = (Batch)e.nextElement();
                PaymentechBatch ptBatch = (PaymentechBatch)fwBatch.getCassetteBatch();
                // A batch qualifies only with status 2 and the order number; the loop does not
                // stop, so if two batches qualify, the last one enumerated is used.
                if (fwBatch.getBatchStatus() == 2 
                    && ptBatch.transactionInBatch(merchantOrderNumber))
                {
                  tmpBatch = ptBatch;
                }
              }        
            }

            if (tmpBatch != null)
            {
              rfrBatch = tmpBatch;
            }
            else
            {
              // Can not find a batch for the response....generate error.
              ErrorLog.logError("Paymentech", "3021", null, merchantOrderNumber);
              // A good response that ties to no batch is logged with its order number and dropped,
              // and no batch method is called.
              return;
            }
          }
          else
          {
            // 22015 sends the outcome to noRFRDataAvailable in the switch below.
            returnCode = 22015;
          }
        }
        catch (PaymentechFormatException formatException)
        {
          returnCode = 22017;
        } // sendRFRRequest format exception
        
        catch (PaymentechNetworkingException networkException)
        {
          // The secondary code is matched against the 30000 cases below; for example 30004, or any
          // unlisted code, falls to the default branch.
          returnCode = networkException.getSecondaryReturnCode();
        }
      } // (returnCode == 0)
      else
      {
        // If return code is not 0, then its a problem in the account so we just continue
        // using the original batch reference in the WorkItem.
        rfrBatch = this.cassetteBatch;
      }
      
      switch (returnCode)
      {
        case 0:
          // Case 0 means sendRFRRequest returned normally, so rfrResponse is null only if that
          // call returned null.
          if (rfrResponse == null)
          {
            // Should not happen.
            throw new ETillCassetteException("RFR response is null");
          }
          else
          {
            rfrBatch.processRFRResponse(rfrResponse, isPendingWorkItem);
          }
          break;

        case 22015: // not a good RFR response
          rfrBatch.noRFRDataAvailable (isPendingWorkItem);
          break;

        case 22016: // request could not be built
          // true marks a failure building the request; the false passed for 22017 marks a failure
          // handling the response.
          rfrBatch.rfrFormatError(true, isPendingWorkItem);
          break;

        case 22017: // response could not be handled
          rfrBatch.rfrFormatError(false, isPendingWorkItem);
          break;

        // networking failures
        case 30000:
        case 30001:
        case 30002:
        case 30003:
        case 30005:
        case 30006:
        case 30007:
        case 30008:
          rfrBatch.rfrCommsFailure(isPendingWorkItem);
          break;

        default:
          ErrorLog.logError("Paymentech", "3022", null);
          if (Trace.isAnyoneTracing())
          {
            Trace.traceErrorOccurred("Paymentech", "PaymentechBatch: RFR received an unexpected return code. \n\tPRC = 15\n\tSRC = 4");
          }// tracing
          break;
      } // switch
    }
    catch (ETillAbortOperation e)
    {
      // Logged and traced but not rethrown, so doYourWork returns normally after any
      // ETillAbortOperation raised in the try.
      ErrorLog.logError("Paymentech", "3022", null);
      if (Trace.isAnyoneTracing())
      {
        Trace.traceErrorOccurred("Paymentech", "PaymentechBatch: RFR received an unexpected return code. \n\tPRC = "
            + e.getPrimaryRC() + "\n\tSRC = " + e.getSecondaryRC());
      }
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("Paymentech", "PaymentechRFRWorkItem.doYourWork");
    } // tracing

  } // doYourWork

  /**
   * static thisCassette
   */
  private static Cassette thisCassette()
  {

    // Ask Admin for access to the Paymentech Cassette.
    CassetteAdmin cassetteAdmin = Admin.getCassetteAdminObject("Paymentech");
    // The cassette is looked up through Admin under the name "Paymentech".
    Cassette myCassette = cassetteAdmin.getCassette();
    return myCassette;
    
  } // thisCassette

} // PaymentechRFRWorkItem
