package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.admin.FrameworkMerchantAdmin;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.platform.PlatformCode;

import java.util.Vector;

/**
 * Base class for cassette part of the internal protocol, to be extended by all
 * protocol requests intended for cassette use. This class manages the obtaining
 * of locks on behalf of the cassette: on the entire eTill instance and the
 * cassette and, when an order is involved, on the merchant, the account (if a
 * batch lock is wanted) and the order associated with the cassette request.
 */
public class ProtocolRequest extends CassetteRequest
{
  private static String Copyright()
  {
    return " Licensed Materials - Property of ExampleCo " +
      "(c) Copyright ExampleCo 1997, 2001.  All Rights Reserved.   " +
         "US Government Users Restricted Rights - Use, duplication or  " + 
              "disclosure restricted by GSA ADP Schedule Contract " +
                             "with ExampleCo.";
  }
  /**
   * Changing this value makes previously serialized requests unreadable.
   */
  static final long serialVersionUID=5430684289413704815L;
  
  private Order order = null;
  private Cassette cassette = null;
  protected FrameworkMerchantAdmin merchant = null;
  protected FrameworkAccountAdmin account = null;
  /**
   * Defaults to true, so order requests with an account also lock it unless the cassette calls
   * setBatchLock(false).
   */
  private boolean batchLock = true;
  
  /**
   * Fully-initializing constructor for a ProtocolRequest. The merchant number
   * and order number values are used to obtain the Order object (from which
   * the Cassette, Merchant and Account objects are obtained).
   * 
   * @param token The protocol message token associated with the object request 
   * @param connection The communications connection over which the protocol 
   *                    messages flow
   * @param merchantNumber The merchant number that associates the merchant
   *                        ID with the order (cassette request)
   * @param orderNumber The merchant order number that associates the Order with 
   *                     the cassette request
   * @throws ETillAbortOperation Thrown if the order or its merchant is not found
  */
  protected ProtocolRequest(int token, ETillConnection connection,
                       String merchantNumber, String orderNumber) throws ETillAbortOperation
  {
    super(token, connection);
    
    // Obtain the Order object; if successful, obtain the Cassette, Merchant,
    //   and Account objects.
    
    order = PlatformCode.getMyPlatform().myRetrieveOrder(merchantNumber,
                                                        orderNumber);
    // With no order for this merchant and order number, the request ends before any cassette,
    // merchant or account lookup.
    if (order == null)
      throw new ETillAbortOperation((short) 2, (short) 204);
    cassette = order.getCassetteOrder().cassette();
    merchant = FrameworkMerchantAdmin.obtainObject(order.getMerchantNumber());
    // An account is looked up only when the order carries an account number. Otherwise account
    // stays null and a batch lock cannot be requested.
    if (order.getAccountNumber() != null)
      account = FrameworkAccountAdmin.obtainObject(order.getPaymentSystemName(),
                                                   order.getMerchantNumber(),
                                                   order.getAccountNumber());
    // The merchant check comes after the account lookup. Message 0208 is logged with the merchant
    // number as its insert before aborting.
    if (merchant == null)
    {
      Vector inserts = new Vector();
      inserts.addElement(order.getMerchantNumber());
      ErrorLog.log("PMFramework", "0208", inserts);
      throw new ETillAbortOperation((short) 2, (short) 602);
    }
  }

  /**
   * Constructor for a ProtocolRequest that is not associated with an order.
   * 
   * @param token The protocol message token associated with the cassette request
   * @param connection The communications connection over which the protocol 
   *                    messages flow
   * @param cassette The Cassette object that is the target of the request
   */
  protected ProtocolRequest(int token, ETillConnection connection,
                       Cassette cassette)
  {
    super(token, connection);
    
    // With no order, merchant and account stay null and obtainLocks locks only the eTill instance
    // and the cassette.
    this.cassette = cassette;
  }

  /**
   * Permits the cassette to specify whether or not a batch lock need be
   * obtained. A batch lock can only be requested when an Account object is
   * present; otherwise an ETillCassetteException is thrown.
   * 
   * @param batchLock true iff a batch lock is to be obtained
   */
  protected void setBatchLock(boolean batchLock)
  {
    // Turning the lock off is always allowed; turning it on needs an account.
    if (batchLock && account == null)
      throw new ETillCassetteException();
    this.batchLock = batchLock;
  }
  
  /**
   * (For cassette private (stack-side) use) Tells the cassette framework of
   * the locks needing to be obtained on behalf of the cassette. Read locks are
   * obtained on the ETill object of the local eTill instance and the Cassette
   * object and, if an operation on an order is being done, on the Merchant
   * object and, if a batch lock is wanted, the Account object; the Order
   * object is then locked for writing.
   */
  public void obtainLocks()
  {
    // Clearing first means calling this again does not add the same monitors twice.
    clearMonitors();
    if (order != null)
    {
      // Mode 1 is a read lock and mode 2 a write lock. Monitors are added from the whole instance
      // down to the order, and the order is added last.
      addMonitor(ETill.getReaderWriterMonitor(), 1);
      addMonitor(cassette.getReaderWriterMonitor(), 1);
      addMonitor(merchant.getReaderWriterMonitor(), 1);
      if (batchLock && account != null)
        addMonitor(account.getReaderWriterMonitor(), 1);
      addMonitor(order.getReaderWriterMonitor(), 2);
    }
    else
    {
      addMonitor(ETill.getReaderWriterMonitor(), 1);
      addMonitor(cassette.getReaderWriterMonitor(), 1);
    }
    // The superclass acquires the monitors listed above.
    super.obtainLocks();
  }

  /**
   * (For cassette private (stack-side) use) Returns the Order object associated
   * with the cassette request.
   * 
   * @return The Order object
   */
  public final Order getOrder()
  {
    return order;
  }
  

  /**
   * (For cassette private (stack-side) use) Returns the AccountAdmin object
   * that would be accessed for a batch operation.
   * 
   * @return The AccountAdmin object
   */
  public final AccountAdmin getAccount()
  {
    return account;
  }
}
