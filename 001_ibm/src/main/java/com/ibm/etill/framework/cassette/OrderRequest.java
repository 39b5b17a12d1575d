package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.admin.FrameworkMerchantAdmin;
import com.ibm.etill.framework.admin.MerchantAdmin;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class is used to deliver an API function request for an order
 * to a Supervisor work queue.  It is a vehicle for passing all of the
 * request information in a single object.
 * <p>
 *	Trace Characteristics:  MPF.
 */
public class OrderRequest extends APIRequest
{
	static final long serialVersionUID = 6704482563854291826L;

	/**
	 * This variable is used to hold a reference to the order for which
	 * the request is processed.
	 */
	private Order order = null;
	/**
	 * This variable is used to hold a reference to the account related
	 * to this request, or null for a request that is not a batch operation.
	 */
	private FrameworkAccountAdmin account = null;
	/**
	 * This variable is used to hold a reference to the merchant associated
	 * with this request.
	 */
	private com.ibm.etill.framework.admin.FrameworkMerchantAdmin merchant = null;
	/**
	 * This variable is used to hold the batch number 
	 * to which the order belongs, or null.
	 */
	private String batchNumber = null;

	/**
	 * This variable is used to track whether the working item is to be
	 * added as an operation to the batch
	 */
	private boolean batchOperation = false;

	/**
	 * This constructor is called to instantiate an OrderRequest object.
	 * @param token             an identifier assigned by the cassette to
	 *                          identify its request in callback routines. 
	 * @param connection        the ETills connection to the cassette.
	 * @param order             the order being sent with this request
	 * @param batchOperation    true if this request is to be added to 
	 *                          the batch using the order.
	 * @param batchNumber       the batch number of the order, or null.
	 * @param frameworkKeywords the ParameterTable object used to hold input
	 *                          keywords intended only for the framework.
	 *
	 * @throws ETillAbortOperation  if unable to obtain the merchant or
	 * 						        account objects needed to
	 * 							    construct the request.
	 */
	protected OrderRequest(int token, ETillConnection connection, 
	                               Order order, 
	                               boolean batchOperation,
								   String batchNumber,
	                               ParameterTable frameworkKeywords, 
								   ParameterTable protocolData)
								   throws ETillAbortOperation
	{
		super(token, connection, frameworkKeywords, protocolData);

		this.order = order;

		// Obtain the merchant and account objects, and fill in the
		// reference variables.
		//
		this.merchant = com.ibm.etill.framework.admin.FrameworkMerchantAdmin.obtainObject(
											order.getMerchantNumber());
		this.batchNumber = batchNumber;
		this.batchOperation = batchOperation;
		// The merchant is checked first, so an unknown merchant reports 602 even when the account
		// would also be missing.
		if (this.merchant == null)
		{
			// The merchant is not known to this process.  
			// The request fails.
			//
			ErrorLog.logError("PMFramework",
							  "0158",
							   null,
							   order.getMerchantNumber());
			throw new com.ibm.etill.framework.payapi.ETillAbortOperation(
								(short) 2,
								(short) 602);
		}
		// The account is looked up only for batch operations; otherwise account stays null and
		// getAccount and getAccountNumber return null.
		if(batchOperation)
        {
			this.account = FrameworkAccountAdmin.obtainObject(
				order.getPaymentSystemName(),
				order.getMerchantNumber(), 
				order.getAccountNumber());
			if (this.account == null)
			{
				// The account is not known to this process.  
				// The request fails.
				//
				ErrorLog.logError("PMFramework",
					"0159",
					null,
					order.getAccountNumber());
				throw new com.ibm.etill.framework.payapi.ETillAbortOperation(
					(short) 2,
					(short) 604);
			}
		}
		// This runs only after the lookups succeed, because defineMyLocks dereferences merchant
		// and, for batch operations, account.
		defineMyLocks();
	}

	/**
	 * This method defines the synchronization locks that are necessary to
	 * process the request.
	 */
	private void defineMyLocks()
	{
		addMonitor(ETill.getReaderWriterMonitor(), ReadLock);
		addMonitor(order.getCassetteOrder().cassette().getReaderWriterMonitor(),
			ReadLock);
		addMonitor(merchant.getReaderWriterMonitor(), ReadLock);
		// Keeps the global-to-specific lock order; the account is only read-locked, while the
		// order is write-locked last.
		if(batchOperation)
		{
			addMonitor(account.getReaderWriterMonitor(), ReadLock);
		}
		addMonitor(order.getReaderWriterMonitor(), WriteLock);
	}
	
	/**
	 * This public method can be used to retrieve a reference to the order object
	 * associated with this request.
     *
	 * @return a reference to the order object associated with this request
	 *         object.
	 */
	public final Order getOrder() 
	{ 
		return this.order; 
	}
	
	/**
	 * This public method can be used to retrieve a reference to the account object
	 * associated with this request.
	 *
     * @return a reference to the account object associated with this request
	 *         object, or null if there is none.
     */
	public final AccountAdmin getAccount()
	{
		return this.account;
	}
	
	/**
	 * This public method can be used to retrieve a reference to the merchant object
	 * associated with this request.
	 *
	 * @return a reference to the merchant object associated with this request
	 *         object.
	 */
	public final MerchantAdmin getMerchant() 
	{ 
		return this.merchant; 
	}
	
	/**
	 * This public method can be used to retrieve an account number
	 * associated with this request, or null if there is none.
	 *
	 * @return a reference to the account number associated with this request
	 * or null if there is none.
	 */
	public final String getAccountNumber() 
	{
		return this.account != null ? this.account.getAccountNumber() :
									  null;
	}

	/**
	 * This public method can be used to retrieve a the batch number
	 * associated with this request, or null if there is none.
	 *
	 * @return the batch number associated with this request
	 *         object or null if there is none.
	 */
	public final String getBatchNumber() 
	{
		return this.batchNumber;
	}

	/**
	 * This method implements the Serializable interface.  Its purpose
	 * is to serialize the object, but only the keys of the order, account
	 * and batch need to be sent across; the objects themselves are looked
	 * up again in the readObject routine.
	 *
	 * @throws ETillAbortOperation if an exception occurs.
	 */
	private void writeObject(ObjectOutputStream out)
		throws ETillAbortOperation
	{
		if(Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("MPF",
				"OrderRequest.writeObject");     
		}
		try
		{
			//
			// Write out the parameters.
			//
			out.writeBoolean(batchOperation);
			out.writeUTF(order.getMerchantNumber());
			out.writeUTF(order.getOrderNumber());
			out.writeUTF(order.getPaymentSystemName());
			// writeUTF cannot write null, so optional values are preceded by a presence flag.
			if(account != null)
			{
				out.writeBoolean(true);
				out.writeUTF(account.getAccountNumber());
			}
			else
			{	
				out.writeBoolean(false);
			}
			if(batchNumber != null)
			{
				out.writeBoolean(true);
				out.writeUTF(batchNumber);
			}
			else
			{
				out.writeBoolean(false);
			}
		}
		catch(IOException e)
		{
			if(Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("MPF",
					"OrderRequest.writeObject: " +
					"Exception: " + e.toString());
			}
			throw new ETillAbortOperation();
		}
		if(Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("MPF",
				"OrderRequest.writeObject");
		}
	}

   /**
    * This method implements the Serializable interface.  Its purpose
    * is to read back the fields from the serialized object, and move
    * them into local fields of this object.
    * @param in ObjectInputStream
    * @throws ETillAbortOperation if an exception occurs.
    */
	private void readObject(ObjectInputStream in)
	throws ETillAbortOperation
	{
   if(Trace.isAnyoneTracing())
   	Trace.traceFunctionEntry("MPF",
                                 "OrderRequest.readObject");
	try
	{
		this.batchOperation = in.readBoolean();
		String tmpMerchNum = in.readUTF();
		String tmpOrderNum = in.readUTF();
		String tmpCassette = in.readUTF();
		String tmpAcctNum = null;
		this.batchNumber = null;
		// Each optional value is read only when its presence flag is true, matching the layout
		// written by writeObject.
		if(in.readBoolean())
		{
			tmpAcctNum = in.readUTF();
		}
		if(in.readBoolean())
		{
			this.batchNumber = in.readUTF();
		}
		// Merchant and order numbers must be 1 to 9 characters; the batch number read above is not
		// length-checked.
		if(tmpMerchNum == null || tmpMerchNum.length() == 0 ||  
		   tmpMerchNum.length() > 9)
		{
			throw new ETillFrameworkException(
			"OrderRequest.readObject: invalid merchantNumber: " + 
			tmpMerchNum);
		}		
		if(tmpOrderNum == null || tmpOrderNum.length() == 0 ||  
		   tmpOrderNum.length() > 9)
		{
			throw new ETillFrameworkException(
			"OrderRequest.readObject: invalid orderNumber: "
			+ tmpOrderNum);
		}		
		if(tmpCassette == null || tmpCassette.length() == 0)
		{
			throw new ETillFrameworkException(
			"OrderRequest.readObject: invalid cassetteName: "
			+ tmpCassette);
		}		
		//
		// Get the needed objects.
		//
		this.merchant = FrameworkMerchantAdmin.obtainObject(tmpMerchNum);
		if(this.merchant == null)
		{
			if(Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("MPF",
				"OrderRequest.readObject: can't find merchant "
				+ tmpMerchNum);
			}
			// This process doesn't know about this merchant.
			throw new ETillAbortOperation();
		}
		this.order =
			Supervisor.retrieveOrder(tmpMerchNum, tmpOrderNum);
		if(this.order == null)
		{
			if(Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("MPF",
				   "OrderRequest.readObject: can't find order "
				   + tmpOrderNum + " for merchant " + tmpMerchNum);
			}
			// The named order is not known to be in the system.
			//
			throw new ETillAbortOperation();
		}
		// An absent account leaves account null, even when batchOperation is true, in which case
		// defineMyLocks would dereference a null account.
		if(tmpAcctNum == null)
		{
			this.account = null;  // No account to be found.
		}
		else
		{
			this.account =
				FrameworkAccountAdmin.obtainObject(tmpCassette,
					tmpMerchNum, tmpAcctNum);
			if(this.account == null)
			{
				if(Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("MPF",
					"OrderRequest.readObject: can't find account "
					+ tmpCassette + ":" + tmpMerchNum
					+ ":" + tmpAcctNum);
				}
				// This process doesn't know about this account.
				throw new ETillAbortOperation();            
			}
		}

		// The lock list is rebuilt because the superclass readObject left monitors empty.
		defineMyLocks();
	}
	catch(IOException e)
	{
		if(Trace.isAnyoneTracing())
		{
			Trace.traceErrorOccurred("MPF",
				"OrderRequest.readObject: Exception: " +
				e.toString());
		}
		throw new ETillAbortOperation();
	}
	if(Trace.isAnyoneTracing())
	{
		Trace.traceFunctionExit("MPF",
			"OrderRequest.readObject");
	}
}
}
