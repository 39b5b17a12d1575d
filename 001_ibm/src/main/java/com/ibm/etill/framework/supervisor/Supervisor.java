package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.FrameworkBatch;
import com.ibm.etill.framework.payapi.FrameworkOrder;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.platform.PlatformCode;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Interface to perform interaction with the Framework
 * object supervisor.
 *
 */

final public class Supervisor
{
  static private String Copyright()
  {
    return " Licensed Materials - Property of Acme Widgets (c) Copyright Acme Widgets Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Widgets Inc.";
  }

  /**
   * Returns a new <i>Common Framework</i> supplied <code>String</code>
   * which is guaranteed to be unique.
   * @return a unique <code>String</code>.
   **/
  public static String getUniqueKey()
  {
    return FrameworkSupervisor.getUniqueKey();
  }

  /**
   * Creates a new <i>Payment</i> object from the Framework objects.
   * @param order The <i>Order</i> object which will contain the new
   * <i>Payment</i> object.
   * @param paymentNumber The payment number for the new <i>Payment</i> object.
   * @param amount The amount of the new <i>Payment</i> object.
   * @param protocolData The protocol-specific data for this <i>Payment</i> object.
   * @return Payment A new <i>Payment</i> object.
   * @exception ETillAbortOperation When the Framework could not create the
   * requested <i>Payment</i> object.
   **/

  public static Payment createPayment(Order order, String paymentNumber,
                               Amount amount, ParameterTable protocolData) throws ETillAbortOperation
  {
    // Only FrameworkOrder instances can carry framework payments; any other Order implementation,
    // or null, is rejected with ETillFrameworkException.
    if (order instanceof FrameworkOrder)
      return FrameworkSupervisor.createPayment((FrameworkOrder) order,
                 paymentNumber, amount, protocolData);
    else
      throw new ETillFrameworkException("Invalid Order Object");
  }

  /**
   * Creates a new <i>Credit</i> object from the Framework objects.
   * @param order The <i>Order</i> object which will contain the new
   * <i>Credit</i> object.
   * @param creditNumber The credit number for the new <i>Credit</i> object.
   * @param amount The amount of the new <i>Credit</i> object.
   * @param protocolData The protocol-specific data for this <i>Credit</i> object.
   * @return Credit A new <i>Credit</i> object.
   * @exception ETillAbortOperation When the Framework could not create the
   * requested <i>Credit</i> object.
   **/

  public static Credit createCredit(Order order, String creditNumber, Amount amount,
                             ParameterTable protocolData) throws ETillAbortOperation
  {
    if (order instanceof FrameworkOrder)
      return FrameworkSupervisor.createCredit((FrameworkOrder) order, creditNumber, amount,
                 protocolData);
    else
      throw new ETillFrameworkException("Invalid Order Object");
  }

  /**
   * Creates a new <i>Batch</i> object from the Framework objects.
   * @param merchantNumber The merchant number of the merchant.
   * @param accountNumber The account number of the payment acceptance account.
   * @param paymentType The payment type dealt with in this batch.
   * @return Batch A new <i>Batch</i> object.
   * @exception ETillAbortOperation When the Framework could not create the
   * requested <i>Batch</i> object.
   **/

  public static Batch createBatch(String merchantNumber, String accountNumber, String paymentType)
         throws ETillAbortOperation
  {
    return FrameworkSupervisor.createBatch(merchantNumber, accountNumber, paymentType);
  }

  /**
   * Creates a <i>Batch</i> object from the Framework objects,
   * using the supplied batch number.
   * @param merchantNumber The merchant number of the merchant.
   * @param accountNumber Account number of the <i>Account</i> involved.
   * @param batchNumber The batch number of the <i>Batch</i> object.
   * @param paymentType The payment type dealt with in this <i>Batch</i>.
   * @param protocolData The protocol-specific data for this <i>Batch</i>.
   * @return Batch A new <i>Batch</i> object.
   * @exception ETillAbortOperation When the Framework could not create the
   * requested <i>Batch</i> object.
   **/

  public static Batch createBatch(String merchantNumber, String accountNumber, String batchNumber,
                           String paymentType, ParameterTable protocolData) throws ETillAbortOperation
  {
    return FrameworkSupervisor.createBatch(merchantNumber, accountNumber, batchNumber, paymentType,
               protocolData);
  }

  /**
   * Removes the supplied <i>Batch</i> from the cassette Database, deleting it.
   * @param batch The <i>Batch</i> object which will be removed.
   **/

  public static void removeBatch(Batch batch)
  {
    // A null or non-framework Batch is rejected rather than passed on.
    if (batch instanceof FrameworkBatch)
      FrameworkSupervisor.removeBatch((FrameworkBatch) batch);
    else
      throw new ETillFrameworkException("Invalid Batch Object!");
  }

  /**
   * Retrieves a previously existing <i>Batch</i> object from the
   * Framework object pool.
   * @param merchantNumber The merchant number of the <i>Batch</i>.
   * @param batchNumber The batch number of the <i>Batch</i> to retrieve.
   * @return A reference to a <i>Batch</i> object.
   * @exception ETillAbortOperation If the Supervisor cannot locate the
   * <i>Batch</i> object.
   **/

  public static Batch retrieveBatch(String merchantNumber, String batchNumber)
         throws ETillAbortOperation
  {
    return FrameworkSupervisor.retrieveBatch(merchantNumber, batchNumber);
  }

  /**
   * Retrieves a previously existing <i>Order</i> object through the platform.
   * @param merchantNumber The merchant number of the <i>Order</i>.
   * @param orderNumber The order number of the <i>Order</i> to retrieve.
   * @return A reference to an <i>Order</i> object.
   * @exception ETillAbortOperation If the <i>Order</i> object cannot be retrieved.
   **/

  public static Order retrieveOrder(String merchantNumber, String orderNumber)
         throws ETillAbortOperation
  {
	PlatformCode platform = PlatformCode.getMyPlatform();
    return platform.myRetrieveOrder(merchantNumber, orderNumber);
  }

  /**
   * Loads an additional library through the current platform.
   * @param libraryToLoad The name of the library to load.
   */
  public static void loadLibrary(String libraryToLoad)
  {
	PlatformCode platform = PlatformCode.getMyPlatform();
	platform.loadLibrary(libraryToLoad);
  }

  /**
   * Releases an <i>Order</i> the caller is done with.  Currently does nothing.
   * @param order The <i>Order</i> that you are done with using.
   */
  public static void releaseOrder(Order order)
  {
  }

  /**
   * Removes the supplied <i>Order</i> from the cassette database.
   * @param order The <i>Order</i> object to remove.
   **/

  public static void removeOrder(Order order)
  {
    if (order instanceof FrameworkOrder)
      FrameworkSupervisor.removeOrder((FrameworkOrder) order);
    else
      throw new ETillFrameworkException("Invalid Order Object");
  }

  /**
   * Prunes the supplied <i>Order</i> from the cassette database.
   * This method also marks the order's payments and credits deleted in their batches.
   * @param order The <i>Order</i> object to prune.
   * @param commitPoint The CommitPoint to use while pruning the order.
   * @exception ETillAbortOperation If this <i>Order</i> could not be pruned from the database.
   **/

  public static void pruneOrder(Order order, CommitPoint commitPoint) throws ETillAbortOperation
  {
    // Mark the payments deleted in their batches before removing the order.
    for (Enumeration e = order.allPayments(); e.hasMoreElements(); )
    {
      Payment payment = (Payment) e.nextElement();
      Batch batch = null;
      // Payments not yet assigned to a batch have a null batch number and are skipped.
      if (payment.getBatchNumber() != null)
        batch = Supervisor.retrieveBatch(order.getMerchantNumber(), payment.getBatchNumber());
      if (batch != null)
      {
        // Payments are marked deleted in their batches before the order itself is removed, so
        // batch totals stay consistent with the pruned order.
        batch.markPaymentDeleted(payment);
      }
    }

    // Mark the credits deleted in their batches before removing the order.
    for (Enumeration e = order.allCredits(); e.hasMoreElements(); )
    {
      Credit credit = (Credit) e.nextElement();
      Batch batch = null;
      if (credit.getBatchNumber() != null)
        batch = Supervisor.retrieveBatch(order.getMerchantNumber(), credit.getBatchNumber());
      if (batch != null)
      {
        batch.markCreditDeleted(credit);
      }

    }
    // Removal is recorded on the commit point; the delete becomes durable only when that commit
    // point commits.
    Supervisor.removeOrder(order);
    commitPoint.addToDeleteList(order);
  }


  /**
   * This method prunes the supplied <i>Order</i> from the cassette database
   * using the current thread's CommitPoint.
   * For more info see pruneOrder(Order order, CommitPoint commitPoint).
   * @param order The <i>Order</i> object to prune.
   * @exception ETillAbortOperation If this <i>Order</i> could not be pruned from the database.
   **/
  public static void pruneOrder(Order order) throws ETillAbortOperation
  {
    pruneOrder(order, Supervisor.getThreadCommitPoint());
  }

 /**
   * This method prunes the given orders of a merchant from the cassette database.
   * The orders are pruned with an internal CommitPoint, so it is recommended to never call this
   * method from inside a CommitPoint of your own.
   * @param merchantNumber The merchant number of the orders.
   * @param orders The order numbers to prune.
   * @exception ETillAbortOperation If the orders could not be pruned from the database,
   * or an order is not found.
   **/
  public static void pruneOrders(String merchantNumber, Enumeration orders) throws ETillAbortOperation
  {
    FrameworkOrder order = null;
    int orderCount = 0;

    // A private commit point is used, so these deletes are committed here and not by the caller's
    // thread commit point.
    CommitPoint pruneCommitPoint = new CommitPoint();
    Hashtable ordersToRelease = new Hashtable();
    try
    {
      while (orders.hasMoreElements())
      {
        String orderID = (String)orders.nextElement();
        orderCount++;
        order = null;

        try
        {
          // A missing order throws ETillCassetteException; orders already pruned in this call are
          // still committed by the outer finally.
          order = FrameworkSupervisor.retrieveOrder(merchantNumber, orderID ,false);
          if (order != null)
          {
            pruneOrder(order, pruneCommitPoint);
          }
          else
          {
            throw new ETillCassetteException("Could not locate order when pruning!");
          }
        }
        finally
        {
          // The order is queued for release even if pruning it failed, so it is released on the
          // next commit.
          if (order != null)
            ordersToRelease.put(order, order);
        }

        // commit and release every ten orders
        if (orderCount %10 == 0 )
        {
          orderCount = 0;
          commitAndReleaseOrders(pruneCommitPoint, ordersToRelease);
        }
      }
    }
    finally
    {
      // Runs on success and on failure; with no orders left since the last batch, it commits an
      // empty commit point.
      commitAndReleaseOrders(pruneCommitPoint, ordersToRelease);
    }
  }

  private static void commitAndReleaseOrders(CommitPoint commitPoint, Hashtable orderList) throws ETillAbortOperation
  {
    // Orders are released only after the commit succeeds; if commit throws, the table keeps them
    // and they are not released here.
    commitPoint.commit();

    for (Enumeration objectsToRelease = orderList.elements(); objectsToRelease.hasMoreElements();)
    {
      FrameworkOrder order = (FrameworkOrder) objectsToRelease.nextElement();
      FrameworkSupervisor.releaseOrder(order);
    }
    orderList.clear();
  }

  public static Hashtable batchesForAccount(String merchantNumber, String paymentType, String accountNumber)
  {
    return FrameworkSupervisor.batchesForAccount(merchantNumber, paymentType, accountNumber);
  }


  /**
   * Returns a timestamp corresponding to the given date in milliseconds for use by Framework interfaces.
   *
   * @param date The date in milliseconds.
   * @return a <code>java.sql.Timestamp</code> corresponding to the
   *         supplied date in milliseconds.
   */
  public static java.sql.Timestamp getTimestamp(long date)
  {
    return FrameworkSupervisor.getTimestamp(date);
  }

  /**
   * Returns a reference to the <i>Cassette</i> object corresponding to
   * the supplied payment system.
   *
   * @param paymentSystem The name of the payment system for which a cassette is to be retrieved.
   * @return A reference to a <i>Cassette</i> object.
   * @exception ETillAbortOperation If the <i>Cassette</i> object
   * could not be retrieved.
   **/
  public static Cassette getCassette(String paymentSystem) throws ETillAbortOperation
  {
  	return FrameworkSupervisor.cassette(paymentSystem);
  }

  /**
   * This method gets the commitPoint owned by the current thread.
   * @return CommitPoint - commitPoint owned by current thread.
   */
  public static CommitPoint getThreadCommitPoint()
  {
    return PaymentServerThread.getCommitPoint();
  }

  /**
   * This method adds an item to the service list.  This is for
   * client/server transactions against a WorkItem.
   * @param item The item to be serviced.
   */
  public static void addItemToServiceQueue(WorkItem item)
  {
	// The return value is unused; the call is kept for its effect on the current thread's commit
	// point.
	Supervisor.getThreadCommitPoint();  // called for its effect on the current thread's commit point
    ServiceThread.addItemToList(item);
  }

  /**
   * This method adds an object to the TimerThread.  Upon expiration the
   * timesUp() method of the Timeable object will be invoked.
   * @param item The item to be timed.
   */
  public static void addItemToTimerQueue(TimeableTransaction item)
  {
    ETill.tillTimerThread().addItemToList(item);
  }

  /**
   * This method removes an item from the TimerThread, effectively rescinding
   * any requests for timeout.
   * @param item The item to remove
   */
  public static void removeItemFromTimerQueue(TimeableTransaction item)
  {
    ETill.tillTimerThread().removeItemFromList(item);
  }

  private static String padding = "000";
  /**
   * This method returns the exponent of a specified currency.
   * @param currency currency code of the currency being referred to, padded with
   * leading zeros to three characters.
   */
  public static String getExponentForCurrency( String currency )
  {
	  // The currency table is loaded lazily on first use; this check is not synchronized.
	  if ( FrameworkSupervisor.currencyToExponentTable == null )
	  	FrameworkSupervisor.initializeCurrencyToExponentTable();

	  // The code is left-padded with zeros to three characters, so "36" looks up "036"; a code
	  // longer than three characters makes substring throw. Returns null for an unknown code.
	  return (String)( FrameworkSupervisor.currencyToExponentTable.get(
							new String( padding.substring(0,3-currency.length()) + currency) ) );
  }
}
