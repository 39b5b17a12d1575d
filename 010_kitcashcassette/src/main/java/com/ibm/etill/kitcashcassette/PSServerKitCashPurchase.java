/*
 * Loads KitCash purchase rows and attaches each one's account number to the framework order it
 * belongs to. query turns each result row into an instance holding merchant, order and account
 * numbers. combineQueryResults indexes those instances by merchant/order pair, and for each
 * framework order with a matching pair, combine sets a cassette extension object that exposes the
 * account number. The constructor is private and only query calls it, so the purchase enumeration
 * has to come from query.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.xdm.PSServerFinancialObject;
import com.ibm.etill.framework.xdm.PSServerOrder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PSServerKitCashPurchase implements KitCashPurchaseConstants, PaymentAPIConstants {

  //--- merchant number ---
  private String merchantNumber;

  //--- order number ---
  private String orderNumber;

  //--- account number ---
  private String accountNumber;

  //--- constructors ---

  private PSServerKitCashPurchase(ResultSet results)
    throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashPurchase.PSServerKitCashPurchase");

    // Reads the row the result set is currently on; query calls this only after next() has
    // returned true.
    try {
      merchantNumber = ETillArchive.readString(results, "MERCHANTNUMBER");
      orderNumber = ETillArchive.readString(results, "ORDERNUMBER");
      accountNumber = ETillArchive.readString(results, "ACCOUNTNUMBER");
    }
    catch (SQLException e) {
      if (Trace.isAnyoneTracing())
	Trace.traceDebug(KitCashCassette.TRACEID,
			 "PSServerKitCashPurchase(ResultSet): " + e);

      // A failed read is logged and rethrown as ETillAbortOperation, so no purchase with some
      // columns unread reaches the Vector.
      ErrorLog.logError("PMFramework", "0205", e, e.toString());
      throw new ETillAbortOperation((short) 14,
				    (short) 512);
    }//end catch

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashPurchase.PSServerKitCashPurchase");
  }//end constructor

  //--- combination methods ---

  private static void combine(PSServerKitCashPurchase kitcashPurchase,
			      PSServerOrder order) {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashPurchase.combine");

    // Each matched order gets its own new extension object. Only the account number goes into it,
    // because merchant and order numbers are already on the order and serve as the match key.
    CassetteExtensionObject ceo = new CassetteExtensionObject();
    ceo.addProperty("accountnumber", kitcashPurchase.accountNumber, null);
    ((PSServerFinancialObject)order).setCassetteExtensionObject(ceo);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashPurchase.combine");
  }//end combine

  public static void combineQueryResults(Enumeration kitcashPurchases,
					 Enumeration orders) {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashPurchase.combineQueryResults");

    // Maps a merchant/order pair to its purchase, so each order is matched with one lookup instead
    // of a scan of every purchase.
    Hashtable map = new Hashtable();

    //--- initialize the hash table ---

    while (kitcashPurchases.hasMoreElements()) {
      PSServerKitCashPurchase kitcashPurchase =
	(PSServerKitCashPurchase)kitcashPurchases.nextElement();
      // The key uses merchant and order number but not account number. If two purchases share a
      // merchant/order pair, the later one replaces the earlier, and only its account number can
      // be attached.
      map.put(new OrderKey(kitcashPurchase.merchantNumber,
                           kitcashPurchase.orderNumber),
              kitcashPurchase);
    }//end while

    //--- combine the purchases into their orders ---

    while (orders.hasMoreElements()) {
      PSServerOrder order = (PSServerOrder)orders.nextElement();

      // The key is rebuilt from the order's own numbers. For example, merchant M1 with order O7
      // finds the row read with MERCHANTNUMBER M1 and ORDERNUMBER O7.
      PSServerKitCashPurchase kitcashPurchase =
	(PSServerKitCashPurchase)map.get(new OrderKey(order.getMerchantNumber(),
                                                      order.getOrderNumber()));
      // An order with no KitCash purchase row is left unchanged and gets no extension object.
      if (kitcashPurchase != null)
	combine(kitcashPurchase, order);
    }//end while

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashPurchase.combineQueryResults");
  }//end combineQueryResults

  //--- public static methods ---

  public static Vector query(ResultSet results)
    throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashPurchase.query");

    // Stays empty when the result set has no rows, and combineQueryResults then attaches nothing
    // to any order.
    Vector kitcashPurchases = new Vector();
    try {
      //--- turn the results into KitCash purchases ---
      while(results.next())
	kitcashPurchases.addElement(new PSServerKitCashPurchase(results));
    }//end try
    catch (SQLException e) {
      ErrorLog.logError("PMFramework", "0205", e, e.toString());
      throw new ETillAbortOperation((short) 14,
				    (short) 512);
    }//end catch

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashPurchase.query");
    // Elements are in the same order as the rows were read.
    return kitcashPurchases;
  }//end query

}//end PSServerKitCashPurchase
