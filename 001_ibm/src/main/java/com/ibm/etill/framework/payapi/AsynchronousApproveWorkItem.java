/*
 * Runs an approve for an order's initial payment when the supervisor calls doYourWork, using the
 * order, cassette and keyword tables captured by the constructor. doYourWork builds the payment
 * amount, creates the payment, takes locks, validates the order's dependencies and has the
 * cassette service an ApproveRequest. A null return code structure or a nonzero primary code
 * aborts the work. On abort, pending updates are dropped, a payment created in this transaction is
 * removed from the order, and the order's persistent-fields indicator is reset and committed.
 * Locks are released in the finally block whenever a request was built.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.WorkItem;

/**
 *  As work items the transaction watchdog schedules work Items for
 *  processing.
 * 
 *  The supervisor uses the fact that the implementer of this interface  
 *  is a WorkItem to schedule this task.
 */
public final class AsynchronousApproveWorkItem implements WorkItem 
{
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    	
    /**
     * Cassette that services the approve; toString also reads its name.
     */
    private Cassette cassette;
    private FrameworkOrder order;
    /**
     * Passed unchanged to the ApproveRequest.
     */
    private com.ibm.etill.framework.payapi.ParameterTable frameworkKeywords;
    /**
     * Used both to create the payment and in the ApproveRequest.
     */
    private com.ibm.etill.framework.payapi.ParameterTable protocolData;
    
    private static final String SEPARATOR = System.getProperty("line.separator");
   
    
    public Cassette getCassette() { return cassette; }
    
     /**
     * Process the Asynchronous Approve
     * 
     * @param order The work item carries an order object.
     * @param cassette The particular cassette to be called.
     * @param frameworkKeywords framework keywords passed on to the approve request.
     * @param protocolData Application data
     */
    public AsynchronousApproveWorkItem(
       FrameworkOrder order, 
       Cassette cassette,
       ParameterTable frameworkKeywords,
       ParameterTable protocolData)
    {
    	if (Trace.isAnyoneTracing())
    		Trace.traceFunctionEntry("MPF","AsynchronousApproveWorkItem.AsynchronousApproveWorkItem"); 
    	
    	this.cassette = cassette;
    	this.order = order;
    	this.frameworkKeywords = frameworkKeywords;
    	this.protocolData = protocolData;
    	
    	
    	if (Trace.isAnyoneTracing())
    		Trace.traceFunctionExit("MPF","AsynchronousApproveWorkItem.AsynchronousApproveWorkItem");  
    } // End of Constructor
    
    
  public void doYourWork() throws com.ibm.etill.framework.payapi.ETillAbortOperation
  {
   	if (Trace.isAnyoneTracing())
   	   Trace.traceFunctionEntry("MPF","AsynchronousApproveWorkItem.doYourWork"); 
   		
   	APIResponse response;
   	
   	ApproveRequest request = null;
   	
   	Payment payment = null;

   	try 
    { 
   	 // Currency and exponent come from the order total, but the value is the initial payment
   	 // amount; for example, an order of 1999 * 10^-2 with an initial amount of 500 gives 500 *
   	 // 10^-2, that is 5.00.
   	 Amount amount = new Amount (order.getAmount().getCurrency(),
   	 	order.getInitialPaymentAmount(), order.getAmount().getAmountExp10());
   	 
   	 payment =
   	 	FrameworkSupervisor.createPayment(order, 
   			 order.getInitialPaymentNumber(), amount, this.protocolData);
            
          request = new ApproveRequest( 
          	null, 
          	payment, 
          	amount, 
          	order.getSplitsAllowed(), 
          	order.getDepositFlag(),
          	order.getBatchNumber(),
          	frameworkKeywords,
          	protocolData);
  
          // Locks are taken before validation and servicing, and the finally block releases them
          // even when service throws.
          request.obtainLocks(); 
            
          FrameworkSupervisor.validateDependencies(order);
  
          response = new APIResponse (null);  
    
          cassette.service(request, response);
            
          com.ibm.etill.framework.payapi.ReturnCodeStructure rc = 
          	response.getReturnCodeStructure();
            // With no return code structure there is nothing to pass on, so the abort is thrown
            // with its default codes.
            if (rc == null)
            {
               if (Trace.isAnyoneTracing())
                   Trace.traceDebug("MPF", 
                   "Asynchronous Approve returns a null returncode" +
                   " at AsynchronousApproveWorkItem.doYourWork");
               throw new com.ibm.etill.framework.payapi.ETillAbortOperation(
               ); // Unable to process request
            } 
            if (response.getPrimaryRC() != 0)
            {
               throw new com.ibm.etill.framework.payapi.ETillAbortOperation(rc);
            }
      	 
        } // end of try
    
    catch (ETillAbortOperation eao) 
    { 
          if (Trace.isAnyoneTracing())
               Trace.traceDebug("MPF",
               "ETillAbortOperation(" + eao.getPrimaryRC() + "," + eao.getSecondaryRC() + ")" +
               " is thrown at AsynchronousApproveWorkItem.doYourWork");
          
          /* No updates are to be commited. */
          PaymentServerThread.getCommitPoint().noCommit();
          
          // Only a payment created in this transaction is removed; a payment that already existed
          // stays on the order.
          if (payment!= null && payment.isNewTransaction()) 
          	order.deletePayment(payment);
          
          /* Reset the persistent fields key indicator, so that the database and order are consistent */
          if (order.getPersistentFieldsKey() != null) {
            order.setPersistentFieldsKeyIndicator(0);
          	PaymentServerThread.getCommitPoint().addToUpdateList(order);
          	PaymentServerThread.getCommitPoint().commit();
          }
       throw eao;
    } // end of catch
    finally {
      if (Trace.isAnyoneTracing())
    	 Trace.traceDebug("MPF",
      	 "ReleaseLocks at AsynchronousApproveWorkItem.doYourWork");
      // request stays null when building the amount, the payment or the request failed, so there
      // are no locks to release.
      if (request != null)
     	 request.releaseLocks();
    }
   
    if (Trace.isAnyoneTracing())
   				Trace.traceFunctionExit("MPF","AsynchronousApproveWorkItem.doYourWork");		
  	} // end of doYourWork after asynch Approve

   public String getMerchantNumber()
   {
   		// Despite the method's name, this returns the order's merchant name.
   		return order.getMerchantName();
   }
   
   public String getOrderNumber()
   {
   		return order.getOrderNumber();
   }
   
   /**
    * Reads order and cassette directly, so it throws a NullPointerException if either was null
    * when the item was constructed.
    */
   public String toString() 
   {
   	StringBuffer ps = 
   		new StringBuffer();
   	
   	ps.append("MerchantNumber = " + order.getMerchantName() + SEPARATOR);
   	ps.append("OrderNumber = " + order.getOrderNumber() + SEPARATOR);
   	ps.append("PaymentNumber = " + order.getInitialPaymentNumber() + SEPARATOR);
   	ps.append("CassetteName = " + cassette.getName() + SEPARATOR);
   	
   	return ps.toString();
   }
   
}
