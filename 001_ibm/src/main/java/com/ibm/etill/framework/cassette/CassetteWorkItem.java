package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.admin.FrameworkMerchantAdmin;
import com.ibm.etill.framework.admin.MerchantAdmin;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.WorkItem;

import java.util.Vector;

/**
 * A unit of work directed at a cassette.
 * For specific work to be done, separate subclasses must be defined
 * that implement the doYourWork method.
 */

public abstract class
CassetteWorkItem extends CassetteRequest
implements WorkItem
{
   static final long serialVersionUID = 946914597412287756L;
    
   /**
    * This variable identifies the cassette object associated with
    * this work item.
   */
   private Cassette cassette;

   /**
    * This constructor is used to create a work item from a request,
    * taking over the request's token, connection and monitors.
    */
   protected
   CassetteWorkItem(CassetteRequest request, Cassette cassette)
   throws ETillAbortOperation
   {
      // The token and connection are taken from the request; the request's own monitors are copied
      // below.
      super(request.getToken(), request.getConnection());
      this.cassette = cassette;
      // Take a copy of the monitors of the original request
      this.monitors = ((Vector)request.monitors.clone());
   }
   
   /**
    * This constructor is used to create a work item that write-locks
    * the cassette.
    */
   protected
   CassetteWorkItem(int token, Cassette cassette)
   {
      // A work item created this way has no connection, so getConnection returns null.
      super(token, null);
      this.cassette = cassette;
      // The global monitor is read-locked before the cassette, following the
      // global-before-specific ordering that obtainLocks relies on.
      addMonitor(ETill.getReaderWriterMonitor(), ReadLock);
      addMonitor(cassette.getReaderWriterMonitor(), WriteLock);
   }

   /**
    * This constructor is used to create a work item that write-locks
    * the merchant.
    */
   protected
   CassetteWorkItem(int token, Cassette cassette, MerchantAdmin merchant)
   {
      // Lock order is global, then cassette, then merchant, with only the merchant write-locked.
      super(token, null);
      this.cassette = cassette;
      // The cast assumes the merchant passed in is a FrameworkMerchantAdmin.
      FrameworkMerchantAdmin tmpMerchant = (FrameworkMerchantAdmin)merchant;
      addMonitor(ETill.getReaderWriterMonitor(), ReadLock);
      addMonitor(cassette.getReaderWriterMonitor(), ReadLock);
      addMonitor(tmpMerchant.getReaderWriterMonitor(), WriteLock);
   }

   /**
    * This method is invoked to request that a thread process this request.
    * @throws ETillAbortOperation  if the work cannot be completed.
    */
   @Override
   public abstract void
   doYourWork()
   throws ETillAbortOperation;

	/**
	 * This method is used in framework code to determine the cassette
	 * object to which an API request is being directed.
	 * @return A reference to the cassette object associated with
	 *			this WorkItem.
	 */
	@Override
	public Cassette getCassette()
	{
		return this.cassette;
	}
}
