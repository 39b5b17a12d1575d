package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.admin.FrameworkCassetteAdmin;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.WorkItem;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  As work items the transaction watchdog schedules work Items for
 *  processing.
 *
 *  The supervisor uses the fact that the implementer of this interface  
 *  is a WorkItem to schedule this task.
 */
public final class ApprovalExpirationWorkItem implements WorkItem 
{
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private FrameworkCassetteAdmin cassette = null;
    
     public Cassette getCassette() {
     	// Null when this item covers all cassettes, which toString reports as "all cassettes".
     	return cassette != null ? cassette.getCassette() : null;
      }

    
    private static final String SEPARATOR = System.getProperty("line.separator");
	    
    /**
     *  The facility to perform work (scheduled by the transaction retry supervisor).
     *
     *  @exception com.ibm.etill.framework.payapi.ETillAbortOperation 
     *     thrown when the work cannot be performed.
     */
    public void doYourWork() throws ETillAbortOperation
    {
      if (Trace.isAnyoneTracing()) {
    	Trace.traceFunctionEntry("MPF","ApprovalExpirationWorkItem.doYourWork");
    	if (Trace.isAnyoneTracing()) {
    	   Trace.traceDebug("MPF", "Current time = " + (new Date()).toString());
        }
      }
    		
    	try {
    		// A null cassette means one pass over every installed cassette; only active ones that
    		// support approval expiration are processed.
    		if (cassette == null) {
    			if (Trace.isAnyoneTracing())
    				Trace.traceDebug("MPF", "Processing doYourWork for all cassettes");
    			
    			Hashtable cassetteAdmins = FrameworkCassetteAdmin.getInstalledCassettes();
				Enumeration e = cassetteAdmins.elements();
				while(e.hasMoreElements())
				{
					/* get each installed cassette. */
					FrameworkCassetteAdmin fca = (FrameworkCassetteAdmin)e.nextElement();
					if (fca.getActive() && 
						fca.getCassette().isApprovalExpirationSupported()) {	
						// An abort from one cassette leaves the loop, so cassettes later in the
						// enumeration are skipped until the next scheduled run.
						processCassetteApprovalExpirations(fca);
					}
				}
    		}
		    else {
                if (Trace.isAnyoneTracing())
   		            Trace.traceDebug("MPF", "Processing doYourWork for " + cassette.getCassette().getName());

   		        // A single cassette is still skipped while inactive, and
   		        // processCassetteApprovalExpirations checks this again together with expiration
   		        // support.
   		        if (cassette.getActive())
					processCassetteApprovalExpirations(cassette);
		    }
        }	
    	catch(ETillAbortOperation eao) {
    		if (Trace.isAnyoneTracing())
    			Trace.traceErrorOccurred("MPF", eao.toString()); 
    		throw eao;	
    	}
        finally {
          try {
          	// Runs on every exit, including an abort, so the next expiration pass is always
          	// requested for the same cassette, or for all when it is null.
          	FrameworkSupervisor.scheduleApprovalExpiration(cassette, false);
          }
          catch(Exception ee) {
          	// A scheduling failure is only traced, so it never replaces an ETillAbortOperation
          	// already being thrown.
          	if (Trace.isAnyoneTracing())
    			Trace.traceErrorOccurred("MPF", ee.toString()); 
          }
       }
      if (Trace.isAnyoneTracing())
           Trace.traceFunctionExit("MPF","ApprovalExpirationWorkItem.doYourWork");		
  }
		
    /**
     * Returns a human recognizible string
     *
     * @return a human readable string describing the Approval Expiration Work Item.
     */
    public String toString()
    {
    	return super.toString() + SEPARATOR +
    	"ApprovalExpirationWorkItem for " +
    	(getCassette() != null ? getCassette().getName() : "all cassettes");
    } // end of toString
    
    private static boolean first = true;
    /**
     * @param cassette The cassette to be processed; null if all cassettes are to be processed
     */
    public ApprovalExpirationWorkItem(FrameworkCassetteAdmin cassette)
    {
    	if (Trace.isAnyoneTracing()) {
    	  Trace.traceFunctionEntry("MPF",
    	  	"ApprovalExpirationWorkItem.ApprovalExpirationWorkItem"); 
        }
    	
    	this.cassette = cassette;
    	
    	
    	if (Trace.isAnyoneTracing()) {
    	  Trace.traceFunctionExit("MPF",
    	  	"ApprovalExpirationWorkItem.ApprovalExpirationWorkItem"); 
        }
    } // End of Constructor
          
   /**
     * Process all the expired approval payments. 
     *
     * @param cassette The particular installed cassette to be processed
     * @exception com.ibm.etill.framework.payapi.ETillAbortOperation thrown when an error  
     *     occurs calling the expiration code.
     */
    
   public void processCassetteApprovalExpirations(FrameworkCassetteAdmin cassette) 
   	throws ETillAbortOperation
   {
     if (Trace.isAnyoneTracing()) {
   		Trace.traceFunctionEntry(
   			"MPF","ApprovalExpirationWorkItem.doYourWork");
     }
   		
   	
   	
   	 Vector payments = null;
   	 APIResponse response;
   	 
   	 ApprovalExpirationRequest request = null;

   	try 
    { 
   	  if (cassette.getActive() && 
   	  	  cassette.getCassette().isApprovalExpirationSupported()) 
   	  {
        payments = cassette.getExpiredPaymentsForCassette(
   	   	cassette.getCassette().getName());
   	    // Payments are expired one at a time; an abort stops the loop, and payments already
   	    // handled in earlier iterations stay processed.
   	    for (int i = 0; i < payments.size(); i++) 
   	    {
   		   Payment payment = (Payment)payments.elementAt(i);
             
          request = new ApprovalExpirationRequest( null, payment );
           
  
          // Locks are taken before dependency validation and the cassette call so both see the
          // payment under lock.
          request.obtainLocks(); 
            
          FrameworkSupervisor.validateDependencies(
          payment.getOrder());
  
          response = new APIResponse ( null );  
    
          cassette.getCassette().service(request, response);
    
          // Locks are released after each payment; the finally block releases them again for the
          // last request on every exit path.
          request.releaseLocks();
            
          com.ibm.etill.framework.payapi.ReturnCodeStructure rc = 
          	response.getReturnCodeStructure();
            // A missing return code structure is treated as a failure, the same as a nonzero
            // primary code.
            if (rc == null)
            {
               if (Trace.isAnyoneTracing())
                   Trace.traceDebug("MPF", 
                   "Approval Expiration returns a null returncode" +
                   " at ApprovalExpirationWorkItem.doYourWork");
               throw new ETillAbortOperation(
               ); // Unable to process request
            } 
            if (response.getPrimaryRC() != 0)
            {
               throw new ETillAbortOperation(rc);
            }
            if (Trace.isAnyoneTracing())
   			   Trace.traceDebug("MPF","Payment expired: " + payment.toString());
      	 
    	} // end of for
       } // end of if 
    } // end of try
    catch (ETillAbortOperation eao) 
    { 
          if (Trace.isAnyoneTracing())
               Trace.traceDebug("MPF",
               "ETillAbortOperation(" + eao.getPrimaryRC() + "," + eao.getSecondaryRC() + ")" +
               " is thrown at ApprovalExpirationWorkItem.doYourWork");
       throw eao;
    } // end of catch
    finally {
      if (Trace.isAnyoneTracing())
    	 Trace.traceDebug("MPF",
      	 "ReleaseLocks at ApprovalExpirationWorkItem.doYourWork");
      if (request != null)
     	 request.releaseLocks();
    } // end of finally
    if (Trace.isAnyoneTracing())
   				Trace.traceFunctionExit("MPF",
   				"ApprovalExpirationWorkItem.doYourWork");		
  	} // end of processCassetteApprovalExpirations

}
