package com.ibm.etill.supervisor;

import com.ibm.etill.ETill;
import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.cassette.CassetteOrder;
import com.ibm.etill.cassette.CassetteTransaction;
import com.ibm.etill.config.CassetteProfile;
import com.ibm.etill.config.ETillProfile;
import com.ibm.etill.config.PaymentSystemProfile;
import com.ibm.etill.io.ComPoint;
import com.ibm.etill.io.FrameworkServerComPoint;
import com.ibm.etill.io.ServerSocketComPoint;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ETillRuntimeException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.ResourceBundleList;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Amount;
import com.ibm.etill.payapi.Batch;
import com.ibm.etill.payapi.BatchKey;
import com.ibm.etill.payapi.Credit;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.OrderKey;
import com.ibm.etill.payapi.Payment;
import com.ibm.etill.payapi.PaymentAPI;
import com.ibm.etill.platform.PlatformCode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Supervisor {
   /**
    *  Name: Copyright
    *
    *  Purpose:
    *    Only for copyright instrumentation
    */

   private static String Copyright() {
      return " (c) Copyright IBM Corporation 1997, 1998.";
   }

   // cache of the Orders currently in use
   private static final int orderCacheSize = 20;             // size of the Order cache
   private static Cache orderCache = new Cache(orderCacheSize); // cache of Orders


   // uniqueKeyLock protects uniqueKeyCounter from MP corruption
   private static Object uniqueKeyLock = new Object();

   // the key counter in memory
   private static long uniqueKeyCounter = System.currentTimeMillis() * 1000;




   /*
    * Order methods
    */

   /**
    *  Name: retrieveOrder
    *
    *  Purpose:
    *    Attempts to retrieve the Order in the cache, and if not found, attempts
    *    to retrieve it from persistent storage.  Returns null if unable to find
    *    the Order
    *
    *  Results:
    *    The requested Order, or null if it can't be found
    */

   public static synchronized Order retrieveOrder(String merchantName, String orderNumber)
   throws ETillAbortOperation {
      OrderKey key;
      Order order;

      // See if the Order is already in the cache
      key = new OrderKey(merchantName, orderNumber);
      order = (Order) orderCache.get(key);

      // A cache miss builds an empty Order and fills it from persistent storage; it is cached only
      // when found.
      if (order == null) {

         // The order was not in the cache, so create a new object and look for it in the
         // persistent store.
         order = new Order(key.getOrderNumber(), key.getMerchantNumber());

         if (order.retrieveOrder()) {
            // Object is retrieved from persistent storage. Place in cache
            orderCache.put(key, order);

            if (Trace.tracing()) {{
                  Trace.trace("Order added to cache: " + order.toString());
               }
            }
         } else {
            // Object was not found in persistent storage
            order = null;
         }

      } else if (Trace.tracing()) {Trace.trace("Order found in cache: " + order.toString());}


      return order;
   }




   /**
    *  Name: releaseOrder
    *
    *  Purpose:
    *    Used to indicate that an Order is no longer in use and can be removed from
    *    the cache if necessary
    *
    */

   public static synchronized void releaseOrder(Order order) {

      // Use the key
      OrderKey key = new OrderKey(order.getMerchantName(), order.getOrderNumber());

      orderCache.release(key);
   }


   /**
    *  Name: removeOrder
    *
    *  Purpose:
    *    Forces an Order out of the cache
    *
    */

   public static synchronized void removeOrder(Order order) {

      OrderKey key = new OrderKey(order.getMerchantName(), order.getOrderNumber());

      orderCache.force(key);
   }


   /**
    *  Name: releaseMerchantOrders
    *
    *  Purpose:
    *    Removes all cached Orders of the given merchant
    *
    */

   public static synchronized void releaseMerchantOrders(String merchantName) {
      orderCache.removeMerchantOrders(merchantName);
   }


   /**
    *  Name: createOrder
    *
    *  Purpose:
    *    Builds a new Order object.  If the Order is already in the cache or
    *    persistent storage, then an ETillAbortOperation is thrown.
    *
    *  Parameters:
    *    merchantName - the name of the merchant account to associate with the order
    *    orderNumber - the number of the order
    *    paymentSystemName - the name of the payment system to associate with the order
    *    amountValue - the value of the amount in the initial payment for the order
    *    amountCurrency - the currency of the amount in the initial payment for the order
    *    orderDescription - the description of the order in the initial payment
    *
    *  Results:
    *    The newly created Order.
    */

   public static synchronized Order createOrder(
         String merchantName,
         String orderNumber,
         String paymentSystemName,
         String amountValue,
         String amountCurrency,
         String amountExponent,
         byte[] orderDescription,
         String contentTypeCharset,
         short approveFlag,
         Hashtable protocolData) throws ETillAbortOperation {

      OrderKey key;
      Order order;

      // See if an Order for the given name and merchant is already in the cache
      key = new OrderKey(merchantName, orderNumber);
      order = (Order) orderCache.get(key);

      if (order == null) {
         // Order was not in the cache, look in persistent storage
         order = new Order(key.getOrderNumber(), key.getMerchantNumber());
         // A found Order is not cached here, since its existence alone causes the request to be
         // rejected below.
         if (!order.retrieveOrder()) {
            order = null;
         }
      } else {
         // Order WAS in cache, so release it from cache
         orderCache.release(key);
      }


      if (order != null) {
         // The order already exists.

         ErrorLog.logError(
               ETill.RB_ID, "0712", (Exception)null, key.getOrderNumber(), key.getMerchantNumber());

         if (Trace.tracing()){
            Trace.trace("ParameterError on a ReceivePayment command.  MerchantName = " +
                        merchantName + " and OrderNumber = " + orderNumber +
                        " matches those on an existing order");
         }

         // Rejected as a duplicate: this is the same key that was looked up in the cache and
         // storage above.
         throw new ETillAbortOperation( (short)8, (short)204);
      }


      // Order was not in the cache or persistent storage, create it
      order = new Order(orderNumber, merchantName);
      order.setPaymentSystemName(paymentSystemName);
      order.setAmount(new Amount(amountValue, amountCurrency, amountExponent));
      order.setOrderDescription(orderDescription);
      order.setContentTypeCharset(contentTypeCharset);
      order.setApproveFlag(approveFlag);
      // The cassette order is created only after the payment system name is set, because the
      // cassette is looked up by that name.
      order.createCassetteOrder();
      order.cassetteOrder.setProtocolData(protocolData);
      // The cache entry is made only once the order is fully built, so a failure in
      // createCassetteOrder leaves nothing cached.
      orderCache.put(key, order);
      return order;
   }




   /*
    * Payment methods
    */


   /**
    *  Name: createPayment
    *
    *  Purpose:
    *    Builds a new Payment object.  If the Payment is already in existence,
    *    it is reset and reused.  This ensures that there can only be one
    *    Payment with a given name at a time
    *
    *  Parameters:
    *    order - the Order that the Payment is a part of
    *    paymentName - the name of the Payment to build
    *    amount - the amount of the Payment
    *
    *  Results:
    *    The newly created or reused Payment.  An ETillAbortOperation is thrown
    *    if the existing Payment can't be reused.
    */

   public static synchronized Payment createPayment(Order order, String paymentName, Amount amount)
   throws ETillAbortOperation {

      Payment payment;

      // See if an Payment for the given name is already part of the Order
      payment = order.getPayment(paymentName);

      if (payment != null) {
         // Any state not listed below falls out of the switch and a new Payment replaces the
         // existing one under the same name.
         switch (payment.getCurrentState()) {
            // OK to reuse the Payment in these states
            case 0:
            case 4:
            case 5:
                  // A reused Payment keeps its object and is not marked as a new transaction,
                  // unlike a newly built one.
                  payment.resetPayment();
                  payment.setAmount(amount);
                  return payment;

            // Not OK to reuse the Payment in these states
            case 1:
            case 2:
            case 3:
            case 6:
                  // Payment keyed by name is in a State which requires me to
                  // throw a ParameterError for this ReceivePayment command.
                  ErrorLog.logError(
                        ETill.RB_ID, "0713", (Exception)null, paymentName,
                        order.getMerchantName(), order.getOrderNumber());
                  throw new ETillAbortOperation((short)8, (short)205);
         }

      }

      payment = new Payment(order, paymentName);
      payment.setAmount(amount);
      // The cassette payment is created before the Payment is registered on the order, so a
      // missing cassette leaves the order unchanged.
      payment.createCassettePayment();
      order.newPayment(paymentName, payment);
      payment.newTransaction = true;
      return payment;
   }


   /*
    * Credit methods
    */


   /**
    *  Name: createCredit
    *
    *  Purpose:
    *    Builds a new Credit object.  If the Credit is already in existence,
    *    it is reset and reused.  This ensures that there can only be one
    *    Credit with a given name at a time.
    *
    *  Parameters:
    *    order - the Order that the Credit is a part of
    *    creditName - the name of the Credit to build
    *    amount - the amount of the Credit
    *
    *  Results:
    *    The newly created or reused Credit.  An ETillAbortOperation is thrown
    *    if the existing Credit can't be reused.
    */

   public static synchronized Credit createCredit(Order order, String creditName, Amount amount)
   throws ETillAbortOperation {

      Credit credit;

      // See if an Credit for the given name is already part of the Order
      credit = order.getCredit(creditName);

      if (credit != null) {
         // Any state not listed falls out of the switch and a new Credit replaces the old one
         // under the same name.
         switch (credit.getCurrentState()) {
            // OK to reuse the Credit in these states
            case 0:
            case 3:
            case 4:
                  credit.resetCredit();
                  credit.setAmount(amount);
                  return credit;

            // Not OK to reuse the Credit in these states
            case 1:
            case 2:
            case 5:
                  // Credit keyed by name is in a State which requires me to
                  // throw a ParameterError for this ReceiveCredit  command.
                  ErrorLog.logError(
                        ETill.RB_ID, "0714", (Exception)null, creditName,
                        order.getMerchantName(), order.getOrderNumber());
                  throw new ETillAbortOperation((short)8, (short)206);
         }

      }

      credit = new Credit(order, creditName);
      credit.setAmount(amount);
      // The cassette credit is created before registration, so a missing cassette leaves the order
      // unchanged.
      credit.createCassetteCredit();
      order.newCredit(creditName, credit);
      credit.newTransaction = true;
      return credit;
   }


   /*
    * Cassette methods to reference "Active" cassettes.
    */

   // index of (active) cassettes being used.
   private static Hashtable cassetteCollection = new Hashtable(7);

   /**
    *  Name: newCassette
    *
    *  Purpose:
    *    Adds a cassette to the collection of active cassettes
    *
    *  Parameters:
    *    cassette - the Cassette object to add
    *
    */

   public static void newCassette(Cassette cassette, String paymentSystemName) {
      CassetteKey key = new CassetteKey(paymentSystemName);

      // A second cassette for the same payment system name replaces the first one in the
      // collection.
      cassetteCollection.put(key, cassette);
   }


   /**
    *  Name: releaseCassette
    *
    *  Purpose:
    *    Indicates that the collection no longer needs to maintain the cassette,
    *    and it can be garbage collected
    *
    *  Parameters:
    *    name - the name of the CRT/ET to release
    *
    */

   public static void releaseCassette(String paymentSystemName) {
      CassetteKey key;
      Cassette cassette;

      if (Trace.tracing()) {Trace.trace("SETCassette.java: enter releaseCassette " + paymentSystemName);}
      key = new CassetteKey(paymentSystemName);
      cassette = (Cassette) cassetteCollection.get(key);
      if (cassette != null) {
         cassetteCollection.remove (key);
      }
      if (Trace.tracing()) {Trace.trace("SETCassette.java: exit releaseCassette " + paymentSystemName);}
   }


   /**
    *  Name: lookUp
    *
    *  Purpose:
    *    Finds a cassette among those in the collections
    *
    *  Parameters:
    *    paymentSystemName - the name of the paymentSystem to lookup
    *
    *  Results:
    *    The named Cassette, if it is found.
    *
    *  Exceptions:
    *    ETillAbortOperation - thrown if the cassette couldn't be found.
    *
    */

   private static Cassette lookUp(String paymentSystemName)
   throws ETillAbortOperation {

      // See if the Cassette is active
      CassetteKey key = new CassetteKey(paymentSystemName);
      Cassette cassette = (Cassette) cassetteCollection.get(key);

      if (cassette == null) {
         Vector myVector;
         myVector = new Vector();
         myVector.addElement (paymentSystemName);
         ErrorLog.log(ETill.RB_ID, "0209", myVector);
         // An unknown or released payment system always ends in this abort, after logging its
         // name.
         throw new ETillAbortOperation((short)2, (short)202);
      }

      return cassette;
   }



   /**
    *  Name: cassette
    *
    *  Purpose:
    *    Provides a hook to get to a cassette.
    *
    *  Parameters:
    *    paymentSystemName - the name of the paymentSystem object to return
    *
    */

   public static Cassette cassette(String paymentSystemName)
   throws ETillAbortOperation {
      return lookUp(paymentSystemName);
   }


   /**
    *  Name: installedCassettes
    *
    *  Purpose:
    *    returns an enumeration of payment systems on this system
    *
    */

   public static Enumeration installedCassettes() {
      // Config records are read again on every call, so the result follows the current
      // configuration and not only the active cassettes.
      CassetteProfile.retrieveConfigRecords();

      return CassetteProfile.getConfigRecords();
   }


   /**
    *  Name: activeCassettes
    *
    *  Purpose:
    *    returns an enumeration of Cassette objects active on this system
    *
    */

   public static Enumeration activeCassettes() {
      return cassetteCollection.elements();
   }


   /**
    *  Name: createCassetteOrder
    *
    *  Purpose:
    *    Used to associate an Order object with an CassetteOrder
    *
    *  Parameters:
    *    order - the order object to associate the CassetteOrder object with
    *
    *  Results:
    *    The cassette order that was created by the Cassette
    *
    */

   public static CassetteOrder createCassetteOrder(Order order)
   throws ETillAbortOperation {
      return lookUp(order.getPaymentSystemName()).newCassetteOrder(order);
   }


   /**
    *  Name: resurrectCassetteOrder
    *
    *  Purpose:
    *    Resurrects an CassetteOrder object with an Order
    *
    *  Parameters:
    *    order - the order object to associate the CassetteOrder object with
    *
    *  Results:
    *    The cassette order that was created by the Cassette
    *
    */

   public static CassetteOrder resurrectCassetteOrder(Order order)
   throws ETillAbortOperation {
      return lookUp(order.getPaymentSystemName()).resurrectCassetteOrder(order);
   }


   /**
    *  Name: createCassettePayment
    *
    *  Purpose:
    *    Used to associate an Payment object with an CassetteTransaction
    *
    *  Parameters:
    *    payment - the payment object to associate the PaymentFormat object with
    *
    *  Results:
    *    The cassette transaction that was created by the Cassette
    *
    */

   public static CassetteTransaction createCassettePayment(Payment payment)
   throws ETillAbortOperation {
      return lookUp(payment.getOrder().getPaymentSystemName()).newCassettePayment(payment);
   }


   /**
    *  Name: resurrectCassettePayment
    *
    *  Purpose:
    *    Resurrects an CassetteTransaction object with an Payment
    *
    *  Parameters:
    *    payment - the payment object to associate the PaymentFormat object with
    *
    *  Results:
    *    The cassette transaction that was created by the Cassette
    *
    */

   public static CassetteTransaction resurrectCassettePayment(Payment payment)
   throws ETillAbortOperation {
      return lookUp(payment.getOrder().getPaymentSystemName()).resurrectCassettePayment(payment);
   }


   /**
    *  Name: createCassetteCredit
    *
    *  Purpose:
    *    Used to associate an Credit object with an CassetteTransaction
    *
    *  Parameters:
    *    credit - the credit object to associate the PaymentFormat object with
    *
    *  Results:
    *    The cassette transaction that was created by the Cassette
    *
    */

   public static CassetteTransaction createCassetteCredit(Credit credit)
   throws ETillAbortOperation {
      return lookUp(credit.getOrder().getPaymentSystemName()).newCassetteCredit(credit );
   }


   /**
    *  Name: resurrectCassetteCredit
    *
    *  Purpose:
    *    Resurrects an CassetteTransaction object with an Credit
    *
    *  Parameters:
    *    credit - the credit object to associate the PaymentFormat object with
    *
    *  Results:
    *    The cassette transaction that was created by the Cassette
    *
    */

   public static CassetteTransaction resurrectCassetteCredit(Credit credit)
   throws ETillAbortOperation {
      return lookUp(credit.getOrder().getPaymentSystemName()).resurrectCassetteCredit(credit);
   }


   /*
    * Batch methods
    */


   // batchCollection of all the batches
   public static Hashtable batchCollection = new Hashtable();


   /**
    *  Name: retrieveBatch
    *
    *  Purpose:
    *    Retrieve a batch
    *
    *  Parameters:
    *    merchantname - the merchant name
    *    accountNumber - the accountNumber
    *    batchID - the batchID
    *
    *  Results:
    *    The batch.
    *
    */

   public static Batch retrieveBatch(String merchantName, String accountNumber, int batchID) {
      BatchKey key = new BatchKey(merchantName, accountNumber, batchID);
      return (Batch) batchCollection.get(key);
   }


   /**
    *  Name: releaseBatch
    *
    *  Purpose:
    *    Indicates that the collection no longer needs to maintain the batch,
    *    and it can be garbage collected
    *
    *  Parameters:
    *    batch - the Batch to release
    *
    */

   public static void releaseBatch(Batch batch) {
      BatchKey key = new BatchKey(batch.getMerchantName(), batch.getAccountNumber(),
                                  batch.getBatchID());
      batchCollection.remove (key);
   }


   /**
    *  Name: batchesForaccount
    *
    *  Purpose:
    *    Retrieve all batches for a given a account name
    *
    *  Parameters:
    *    accountName - the account name
    *
    *  Results:
    *    The list of batches for the given account name.
    *
    */

   public static Vector batchesForAccount(String accountName) {

      Vector batchSubCollection = new Vector();

      for (Enumeration e = batchCollection.elements() ; e.hasMoreElements();) {
         Batch batch = (Batch) e.nextElement();
         // Matches on account number only, so batches of every merchant that share the account are
         // returned.
         if (batch.getAccountNumber().equals(accountName))
            batchSubCollection.addElement(batch);
      }

      return batchSubCollection;
   }


   /**
    *  Name: batchesForaccount
    *
    *  Purpose:
    *    Retrieve all batches for a given merchant name and an account name
    *
    *  Parameters:
    *    accountName - the account name
    *
    *  Results:
    *    The list of batches for the given merchant and account name.
    *
    */

   public static Vector batchesForAccount(String merchantName, String accountName) {
      Vector batchSubCollection = new Vector();

      for (Enumeration e = batchCollection.elements() ; e.hasMoreElements();) {
         Batch batch = (Batch) e.nextElement();
         if (batch.getAccountNumber().equals(accountName) &&
               batch.getMerchantName().equals(merchantName))
            batchSubCollection.addElement(batch);
      }

      return batchSubCollection;
   }



   /**
    *  Name: createBatch
    *
    *  Purpose:
    *    Create a new Batch.  Make sure that this is not already within the batch collection
    *
    *  Parameters:
    *    merchantname - the merchantname for the batch
    *    accountNumber - the accountNumber for the batch
    *    batchid - the batch id
    *    paymentSystemName - the name of the paymentSystem
    *
    *  Results:
    *    The Batch created
    *
    *  Exceptions:
    *    Any exceptions from the cassette on open batch
    *
    */

   public static synchronized Batch createBatch(
         String merchantName, String accountNumber, int batchID, String paymentSystemName)
   throws ETillAbortOperation {

      BatchKey key = new BatchKey(merchantName, accountNumber, batchID);

      // The check and the put happen in one synchronized method, but retrieveBatch and
      // releaseBatch do not take that lock.
      if ((Batch) batchCollection.get(key) != null) {
         ErrorLog.logError(
               ETill.RB_ID, "0715", (Exception)null, Integer.toString(batchID), merchantName,
               accountNumber);
         throw new ETillAbortOperation((short)8, (short)207);
      }

      // The cassette opens the batch first; if it throws, nothing is added to the collection.
      Batch batch = lookUp(paymentSystemName).createBatch(key);
      batchCollection.put(key, batch);
      return batch;
   }



   /*
    * System start and stop methods
    */




   // Constants

   private static final int ProtocolThreadPoolSize = 5;     // # of protocol threads desired
   private static final int     MaxPayAPIThreads = 3;       // maximum # of API threads desired

   // PayAPIThreads collection of payment API flows
   private static Vector payAPIThreads = new Vector();



   public static boolean complianceMode = false;		// set to true when -DeTill.compliance=1


   // Keep the threads in thread groups for easy class stop
   private static ThreadGroup payAPIThreadGroup    = new ThreadGroup("ETillPayAPIThreadGroup");
   private static ThreadGroup  protocolThreadGroup = new ThreadGroup("ETillProtocolThreadGroup");


   // There is at least one thread for the PaymentAPI
   private static int NumberAdditionalPayThreads = 1;



   private static Vector allComPoints = new Vector();


   /**
    *  Name: getProtocolThreadGroup
    *
    *  Purpose:
    *    Provides the caller with access to the protocolThreadGroup. This is for
    *    the cases of crt paths in which the cassettes are using independent thread group.
    *    The world.conf entry must contain a switch to denote if the thread group is
    *    different.
    *
    *  Parameters:
    *    no parameters
    *
    *  Exceptions:
    *    no exceptions raised.
    */

   public static ThreadGroup getProtocolThreadGroup() {
      return protocolThreadGroup;
   }


   /**
    *  Name: setupCassette
    *
    *  Purpose:
    *    Sets up the Cassette object for the given the CassetteProfile.
    *
    *  Parameters:
    *    cassetteProfile - the cassette profile that initializes the cassette
    *
    *  Results:
    *    0, or the platform's result of handling an ETillCassetteException.
    *
    */

   public static int setupCassette(
         CassetteProfile cassetteProfile, Vector batchesToClose)
   {
      Cassette cassette = null;         // the cassette
      String filename = null;         // fully qualified name of cassette
      String name = null;
      int rc = 0;         // the rc from handling a cassette exception

      try {

         filename = cassetteProfile.getFullyQualifiedCassetteName();
         name = cassetteProfile.getPaymentSystemName();

         if (Trace.tracing()) {
            Trace.trace("Loading cassette: " + filename);
         }

         // Construct and initialize the cassette
         cassette = (Cassette) Class.forName(filename).newInstance();
         // The cassette is registered before its config is read, so lookUp finds it while it is
         // initializing and it stays registered if a later step fails.
         newCassette(cassette, name);

         //Must create the resource bundle id before the messageIDs are needed below
         cassette.setMessageID(ResourceBundleList.createResourceBundle(name));
         cassette.readCassetteConfig();
         cassette.verifyConfig();
         cassette.initialize(filename, name);

         // perform recovery processing on the cassette
         for (Enumeration e = cassette.resurrectBatches(); e.hasMoreElements();){
            Batch batch = (Batch) e.nextElement();
            BatchKey key = new BatchKey(batch.getMerchantName(), batch.getAccountNumber(),
                                        batch.getBatchID());
            batchCollection.put(key, batch);
         }

         // This is the pool size for each ComPoint; with 2 ComPoints and the default 5, 10
         // protocol threads start for this cassette.
         int numProtocolThreadsParm = 5;
         plat: {
            String thePoolSizeParm = System.getProperty("eTill.ppoolsize");
            if (thePoolSizeParm != null) {

               try {
                  numProtocolThreadsParm = Integer.parseInt(thePoolSizeParm);
               } catch (NumberFormatException nfe) {
                  if (Trace.tracing()) Trace.trace("Non number value specified for eTill.ppoolsize");
                  // A non-numeric value is thrown again uncaught and stops startup of every
                  // remaining cassette.
                  throw nfe;
               }

               if (numProtocolThreadsParm <= 0) {
                  if (Trace.tracing()) Trace.trace("Negative number specified for eTill.ppoolsize");
                  // A zero or negative value is rejected, since it would start no protocol threads
                  // at all.
                  throw new ETillInitException("Negative number specified for eTill.ppoolsize", 0);
               }
            }
         }

         Vector myComPoints = cassette.createComPoints();

         if (myComPoints != null && myComPoints.size() != 0)
            for (int k = 0, n = myComPoints.size() ; k < n ; k++)
            {

               ComPoint cp = (ComPoint) myComPoints.elementAt(k);
               allComPoints.addElement(cp);

               for (int i = 0 ; i < numProtocolThreadsParm; i++)
               {
                  // The name holds the ComPoint index and the thread index, for example
                  // "XProtocolThread1:3".
                  String protocolThreadName = name + "ProtocolThread" + k + ":" + i;

                  if (Trace.tracing()) Trace.trace("Creating " + protocolThreadName);

                  new ProtocolThread(protocolThreadGroup, cp, cassette, protocolThreadName).start();
               }
            }

         // The cassette starts only after its protocol threads are running.
         cassette.start();

      } catch (ETillCassetteException e) {
         // Only cassette exceptions are left to the platform and may let startup go on; the other
         // failures below stop it.
         rc = PlatformCode.getMyPlatform().myHandleCassetteExceptionOnStartup(cassette);
      } catch (ETillAbortOperation e) {
         ErrorLog.logError(ETill.RB_ID, "0720", (Exception)e, filename);
         throw new ETillInitException("Cassette failed to load", 0);
      } catch (AbstractMethodError aME) {
         ErrorLog.logError(ETill.RB_ID, "0721", aME, filename);
         throw new ETillInitException("Cassette failed to load", 0);
      } catch (ClassNotFoundException e1) {
         ErrorLog.logError(ETill.RB_ID, "0722", (Exception)e1, filename);
         throw new ETillInitException("Cassette failed to load", 0);
      } catch (InstantiationException e2) {
         ErrorLog.logError(ETill.RB_ID, "0723", (Exception)e2, filename);
         throw new ETillInitException("Cassette failed to load", 0);
      } catch (IllegalAccessException e3) {
         ErrorLog.logError(ETill.RB_ID, "0724", (Exception)e3, filename);
         throw new ETillInitException("Cassette failed to load", 0);
      } catch (IllegalArgumentException e4) {
         ErrorLog.logError(ETill.RB_ID, "0725", (Exception)e4, filename);
         throw new ETillInitException("Cassette failed to load", 0);
      }
      return rc;
   }


   /**
    *  Name: systemStart
    *
    *  Purpose:
    *    To unpack the CassetteProfiles, and to "start" the cassettes.
    *    Also starts the PayAPI threads.
    *
    *  Exceptions:
    *    IOException - When an I/O error occurs
    *    ETillInitException - When a generic payment system error occurs
    *
    */

   public static void systemStart()
   throws IOException, ETillAbortOperation, ETillInitException {

      String compliance = System.getProperty("eTill.compliance");

      // Only the exact value "1" turns compliance mode on.
      if (compliance != null && compliance.equals("1"))
         complianceMode = true;

      Vector batchesToClose = null;
      int rc;


      // Setup the payment systems' cassettes
      CassetteProfile.retrieveConfigRecords();
      PaymentSystemProfile.retrieveConfigRecords();

      for (Enumeration e = CassetteProfile.getConfigRecords(); e.hasMoreElements();) {
         CassetteProfile cassetteProfile = (CassetteProfile) e.nextElement();
         // The rc is ignored, and a setup that throws stops the loop, so later cassettes are not
         // loaded.
         rc = setupCassette (cassetteProfile, batchesToClose);
      }

      // Get a socket and start it up
      ServerSocketComPoint serverComPoint =
         new FrameworkServerComPoint(ETillProfile.getConfigRecord().getPaymentAPIport());

      allComPoints.addElement(serverComPoint);

      // The socket is opened before the PaymentAPI threads that serve it are started.
      serverComPoint.open();

      // Start the PaymentAPI
      int NumberAdditionalPayThreads;
      int payAPIpoolSize = 3;
      plat:

      {
         String thePoolSize = System.getProperty("eTill.apoolsize");
         if (thePoolSize != null) {
            try {
               payAPIpoolSize = Integer.parseInt(thePoolSize);
            } catch (NumberFormatException nfe) {
               if (Trace.tracing()) Trace.trace("Non number value specified for eTill.apoolsize");
                  throw nfe;
            }

            if (payAPIpoolSize <= 0) {
               if (Trace.tracing()) Trace.trace("Negative number specified for eTill.apoolsize");
               throw new ETillInitException("Negative number specified for eTill.apoolsize", 0);
            }
         }
      }
      // The local variable hides the static field of the same name, which stays 1.
      NumberAdditionalPayThreads = payAPIpoolSize;

      for (int i = 0; i < NumberAdditionalPayThreads; i ++) {
         String PayAPIThName = "PayAPIThread" + i;

         if (Trace.tracing()) Trace.trace("Creating " + PayAPIThName);

         API myPayAPI =
            new PaymentAPI(PayAPIThName, serverComPoint);

         // All API threads go into one group, so systemShutdown can stop them together.
         Thread PayTh = new Thread(payAPIThreadGroup, myPayAPI, myPayAPI.getName());
          payAPIThreads.addElement(PayTh);
          PayTh.start();
      }
   }


   /**
    *  Name: systemShutdown
    *
    *  Purpose:
    *    Called when the system is ordered to stop.  Calls each cassette
    *    to shut down and stops the PaymentAPI and protocol threads.
    *
    */

   public static void systemShutdown() {

      Cassette currentCas;       // the current Cassette

      // Cleanly shutdown the cassettes.
      for (Enumeration e = activeCassettes(); e.hasMoreElements();) {
         currentCas = (Cassette) e.nextElement();

         if (Trace.tracing()) Trace.trace("Shutting down " + currentCas.getName());

         // Cassettes shut down before their threads are stopped, so they can finish cleanly while
         // the threads still run.
         currentCas.shutdown();
      }



      for (Enumeration e = allComPoints.elements(); e.hasMoreElements(); )
      {
         e.nextElement();
      }



      if (Trace.tracing()) Trace.trace("Killing all PaymentAPI threads.");
      try{
         // ThreadGroup.stop throws ThreadDeath in each thread; ServiceThread catches it to release
         // its resources.
         payAPIThreadGroup.stop();
      }catch(Exception e){}

      if (Trace.tracing()) Trace.trace("Killing all Protocol threads.");
      try{
         protocolThreadGroup.stop();
      }catch(Exception e){}
   }


   /**
    *  Name: HandleRuntimeError
    *
    *  Purpose:
    *    Performs a controlled shutdown of the system
    *
    */

   public static void handleRuntimeError(ETillRuntimeException thrown) {

      if (Trace.tracing()) Trace.trace("Fatal Error: Immediate termination");

      try {
         // Sleep
         Thread.currentThread().sleep(PlatformCode.getMyPlatform().getMyShutdownSleepValue());
      } catch (InterruptedException e) {}


      // Cassette exceptions are left to the platform; anything else exits.
      if (thrown instanceof ETillCassetteException) {
         ETillCassetteException e = (ETillCassetteException)thrown;
         PlatformCode.getMyPlatform().myHandleShutdownCassetteException(e);
      } else {
          // The primary error code becomes the process exit status.
          System.exit(thrown.getPrimaryErrorCode());
      }
   }


   /*
    *  Miscellaneous Methods
    */



   /**
    *  Name: getUniqueKey
    *
    *  Purpose:
    *    Provides a unique (pseudo-atomic) external reference.  Used for RT recovery
    *
    *  Results:
    *    The unique reference
    *
    */


   public static String getUniqueKey() {
      String result = null;

      synchronized(uniqueKeyLock) {
         // The increment happens under the lock, so no two callers get the same value from this
         // process.
         result = String.valueOf(uniqueKeyCounter++);
      }
      return result;
   }


}
