/*
 * Loads KitCash account rows from a database result set and attaches their bank connection details
 * to the matching framework accounts. query turns each row into an instance holding merchant
 * number, account number, bank host and bank port. combineQueryResults indexes those instances by
 * merchant/account pair, and combine sets a cassette extension object on each framework account
 * whose pair matches. The constructor is private and only query calls it, so the KitCash
 * enumeration given to combineQueryResults has to come from query's Vector.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerAdminObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PSServerKitCashAccount implements KitCashAccountConstants, PaymentAPIConstants {

  //--- merchant number ---
  private String merchantNumber;

  //--- account number ---
  private String accountNumber;

  //--- bank host name ---
  private String bankHostName;

  //--- bank port ---
  private int bankPort;

  //--- constructors ---

  private PSServerKitCashAccount(ResultSet results)
    throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashAccount.PSServerKitCashAccount");

    // Reads the row the result set is currently on, so the caller must already have advanced it
    // with next(); query does this once per row.
    try {
      merchantNumber = ETillArchive.readString(results, "MERCHANTNUMBER");
      accountNumber = ETillArchive.readString(results, "ACCOUNTNUMBER");
      bankHostName = ETillArchive.readString(results, "BANKHOSTNAME");
      bankPort = ETillArchive.readInteger(results, "BANKPORT");
    }
    catch (SQLException e) {
      if (Trace.isAnyoneTracing())
	Trace.traceDebug(KitCashCassette.TRACEID,
			 "PSServerKitCashAccount(ResultSet): " + e);

      // A failed column read is logged and rethrown as ETillAbortOperation, so a partly filled
      // account object is never handed back to query.
      ErrorLog.logError("PMFramework", "0205", e, e.toString());
      throw new ETillAbortOperation((short) 14,
				    (short) 512);
    }//end catch

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashAccount.PSServerKitCashAccount");
  }//end constructor

  //--- combination methods ---

  private static void combine(PSServerKitCashAccount kitcashAccount,
			      PSServerAccount account) {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashAccount.combine");

    // Each matched account gets its own new extension object. Only bank host and port go into it,
    // because the framework account already carries the merchant and account numbers used for
    // matching.
    CassetteExtensionObject ceo = new CassetteExtensionObject();
    ceo.addProperty("bankhostname", kitcashAccount.bankHostName, null);
    ceo.addProperty("bankport", new Integer(kitcashAccount.bankPort), null);
    ((PSServerAdminObject)account).setCassetteExtensionObject(ceo);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashAccount.combine");
  }//end combine

  public static void combineQueryResults(Enumeration kitcashAccounts,
					 Enumeration accounts) {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashAccount.combineQueryResults");

    // Maps a merchant/account pair to its KitCash account, so each framework account finds its row
    // with one lookup instead of a scan of every KitCash row.
    Hashtable map = new Hashtable();

    //--- initialize the hash table ---

    while (kitcashAccounts.hasMoreElements()) {
      PSServerKitCashAccount kitcashAccount =
	(PSServerKitCashAccount)kitcashAccounts.nextElement();
      // If two rows give equal keys, Hashtable.put keeps only the later one, so only that row's
      // bank details can be attached.
      map.put(new AccountKey(kitcashAccount.merchantNumber,
                             kitcashAccount.accountNumber),
              kitcashAccount);
    }//end while

    //--- combine the KitCash accounts into their accounts ---

    while (accounts.hasMoreElements()) {
      PSServerAccount account = (PSServerAccount)accounts.nextElement();

      // The key is rebuilt from the framework account's own numbers. For example, merchant M1 with
      // account A1 finds the row read with MERCHANTNUMBER M1 and ACCOUNTNUMBER A1.
      PSServerKitCashAccount kitcashAccount =
	(PSServerKitCashAccount)map.get(new AccountKey(account.getMerchantNumber(),
                                                       account.getAccountNumber()));
      // A framework account with no KitCash row is left unchanged and gets no extension object.
      if (kitcashAccount != null)
	combine(kitcashAccount, account);
    }//end while

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashAccount.combineQueryResults");
  }//end combineQueryResults


  //--- public static methods ---

  public static Vector query(ResultSet results)
    throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashAccount.query");

    // Stays empty when the result set has no rows, and combineQueryResults then attaches nothing.
    Vector kitcashAccounts = new Vector();
    try {
      //--- turn the results into KitCash accounts ---
      while(results.next())
	kitcashAccounts.addElement(new PSServerKitCashAccount(results));
    }//end try
    catch (SQLException e) {
      ErrorLog.logError("PMFramework", "0205", e, e.toString());
      throw new ETillAbortOperation((short) 14,
				    (short) 512);
    }//end catch

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashAccount.query");
    // Elements are in the same order as the rows were read.
    return kitcashAccounts;
  }//end query

}//end PSServerKitCashAccount
