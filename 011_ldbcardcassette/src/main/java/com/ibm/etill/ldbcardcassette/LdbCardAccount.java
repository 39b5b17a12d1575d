package com.ibm.etill.ldbcardcassette;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.AdminObject;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import netverify.remote.client.Connection;
import netverify.remote.client.DriverManager;
import netverify.remote.client.Statement;
import netverify.remote.util.ICVException;

/**
 * Instances of class LdbCardAccount represent individual merchant accounts for the
 * LdbCard cassette.
 * 
 * @see Archivable
 * @see LdbCardConstants
 */

final public class LdbCardAccount implements LdbCardConstants, Archivable
  {
  /** Copyright statement */
  private static final String COPYRIGHT =
    "(c) Copyright Sample Vendor 2000 - All Rights Reserved.";

// Class Constants

  // LdbCard ICVerify node constants
  private static final String ICV_KEY_ACCOUNT = "Account";
  /**
   * Field names set on and read from the ICVerify statement. Each must match the name the engine
   * uses, so renaming one changes the request sent.
   */
  private static final String ICV_KEY_ADDRESS = "Address";
  private static final String ICV_KEY_AMOUNT = "Amount";
  private static final String ICV_KEY_APPROVAL = "ApprovalCode";
  private static final String ICV_KEY_CLERK = "Clerk";
  private static final String ICV_KEY_COMMENT = "Comment";
  private static final String ICV_KEY_EXPIRY = "Expiry";
  private static final String ICV_KEY_REASON = "DeclineReason";
  private static final String ICV_KEY_STATUS = "TransactionStatus";
  private static final String ICV_KEY_TYPE = "TransactionType";
  private static final String ICV_KEY_ZIP_CODE = "ZipCode";

  /**
   * Only an exact, case-sensitive match of TransactionStatus with ICV_VAL_APPROVED counts as
   * approval; every other status is handled as a decline. The other values select the
   * TransactionType of each request.
   */
  private static final String ICV_VAL_APPROVED = "Approved";
  private static final String ICV_VAL_BOOK = "Book";
  private static final String ICV_VAL_CREDIT = "Credit";
  private static final String ICV_VAL_SETTLE = "Settle";
  private static final String ICV_VAL_SHIP = "Ship";
  private static final String ICV_VAL_VOID = "Void";
  private static final String ICV_VAL_VOID_C = "CreditVoid";

  /**
   * Wrap the order and transaction numbers inside the ICVerify Comment field; authorizePayment
   * shows the resulting format.
   */
  private static final String ICV_ORDER_PREFIX = "<CMO>";
  private static final String ICV_ORDER_SEPARATOR = ":";
  private static final String ICV_ORDER_SUFFIX = "</CMO>";

// Class Variables

  /** List of all currently defined LdbCard accounts. */
  private static Hashtable clsAccountList = new Hashtable();

// Instance Variables

  private AccountAdmin objFrameworkAccount;

  /**
   * Merchant and account number identify the LDBCARDACCOUNT row and never change after
   * construction; update and delete find the row by both.
   */
  private String objMerchant;
  private String objAccount; 

  /**
   * objExp10 is the raw text looked up for objCurrency; objDoubleExp10 holds the same value
   * parsed, for convertAmount.
   */
  private String objCurrency;
  private String objExp10;

  /**
   * objPassword is held and stored as given; only getObscurePassword output goes to logs and
   * traces.
   */
  private String objUser;
  private String objPassword;

  private String objLdbCardId;
  private String objUrl;

  /**
   * Optional batch settings; null means not configured.
   */
  private Integer objBatchCloseTime;
  private Integer objMinBatchTotal;
  private Integer objMaxBatchSize;

  /**
   * Built once per account in initializeAccount and shared by all threads; convertAmount locks it.
   */
  private NumberFormat objFormatter;
  private double objDoubleExp10;
  
  /**
   * Null until startAccount and again after stopAccount. Every engine request locks on it, so the
   * requests of one account run one at a time.
   */
  private Connection objConnection;

// Class Methods

  /**
   * Resurrect all accounts from the framework's archive.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of SQL errors.
   */

  public static void resurrectAccounts()
    throws ETillAbortOperation
    {
    // Loads every LDBCARDACCOUNT row into the in-memory account list. An empty table leaves the
    // list empty and is not an error.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.resurrectAccounts()");

// Logic

    // Build the query
    String varQuery = new StringBuffer(" SELECT * FROM ")
      .append(ETillArchive.geteTillDatabaseOwner())
      .append(".")
      .append("LDBCARDACCOUNT")
      .toString();

    ETillArchive varArchive = new ETillArchive();
    // All account rows are read while holding the archive lock, so other archive work that takes
    // the same lock cannot interleave between beginQuery and endQuery.
    synchronized (ETillArchive.getArchiveLock()) {

      try {

        // Execute the query and create the objects returned (which will add themselves to the list)
        if (Trace.isAnyoneTracing())
          Trace.traceDatabaseRead("LdbCard", new StringBuffer("\n").append(varQuery).toString());
        ResultSet varResults = varArchive.beginQuery(varQuery);
        // Each constructor call registers the new account in clsAccountList through
        // initializeAccount, so the object needs no other reference. An exception from one row
        // stops the loop, and accounts built from earlier rows stay registered.
        while (varResults.next())
          new LdbCardAccount(varResults);

        }

      catch (SQLException e)
        {
        // Any SQLException from the query or from reading a row becomes abort 14/21000. The cause
        // itself goes only to the error log.
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount SQL Exception caught.\n")
            .append("\tPRC = ").append(14).append("\n")
            .append("\tSRC = ").append(21000).toString());
        // Log entry 2000 keeps the SQLException itself; the abort carries only the codes.
        ErrorLog.logError("LdbCard", "2000", e);
        throw new ETillAbortOperation((short) 14, (short) 21000);
        }

      finally
        {
        // endQuery runs on every path, including after an abort. Its own failure is only logged,
        // so it never replaces an exception already in flight, and after a successful read the
        // method still returns normally.
        try
          { varArchive.endQuery(); }
        catch (SQLException e1)
          {
          if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount SQL Exception caught.\n")
              .append("\tPRC = ").append(14).append("\n")
              .append("\tSRC = ").append(21001).toString());
          ErrorLog.logError("LdbCard", "2001", e1);
          }
        }

      }

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.resurrectAccounts()");
    }

  /**
   * Verify the integrity of all accounts with respect to the actual accounts used
   * for transaction processing.
   * <p>
   * For LdbCard, no such integrity problems can be detected (with the possible 
   * exception of URL as that could change), so this method is a no-op.
   * 
   * @return  <b>true</b> if all accounts verified; <b>false</b> if not.
   */

  public static boolean verifyAccounts()
    {
    // Always returns true; nothing here compares accounts with the LdbCard engine.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.verifyAccounts()");

    // Logic
    boolean result = true;

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.verifyAccounts()");
    return result;
    }

  /**
   * Initialize all accounts.
   * <p>
   * No special initialization is required for LdbCard, so this routine is a no-op.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of initialization errors.
   */

  public static void initializeAccounts()
    throws ETillAbortOperation
    {
    // Does nothing; each account is fully initialized as it is constructed.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.initializeAccounts()");

// Logic

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.initializeAccounts()");
    }

  /** 
   * Retrieve a particular LdbCardAccount given the merchant number.
   * 
   * @param  pmeParmMerchant  
   *           The merchant number of the desired account.
   *
   * @return  LdbCardAccount if it found a match; <b>null</b> if not.
   */

  public static LdbCardAccount retrieveAccount(String pmeParmMerchant)
    {
    // Lookup is by merchant number only, because the list holds at most one account per merchant.
    // Returns null for an unknown merchant, and for a deleted account even before the deletion
    // commits. A null argument throws NullPointerException from Hashtable.
    return (LdbCardAccount) clsAccountList.get(pmeParmMerchant);
    }
  
  /**
   * Validate an <b>InstallAccount</b> request before committing (creating) the new account.
   * 
   * @param  pmeParmRequest
   *           The account being created.
   * @param  pmeParmResponse
   *           The return class.
   * 
   * @exception  ETillAbortOperation
   *               Thrown if problems should occur.
   *
   * @see  AdminRequest
   * @see  APIResponse
   */

  public static void validateCreateRequest(AdminRequest pmeParmRequest, APIResponse pmeParmResponse)
    throws ETillAbortOperation
    {
    // Checks run in a fixed order and the first failure aborts. The order is: currency (3/10002),
    // user id (3/10003), password (3/10004), LdbCard id (3/10005), RMI URL (3/10006), unsupported
    // currency (7/10002), then duplicate merchant (8/203). For the four non-currency strings only
    // presence is tested.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.validateCreateRequest()");

// Logic

    // The parameter table may be missing entirely.
    ParameterTable varTable = ((APIRequest) pmeParmRequest).getProtocolData();
    // A null protocol table is reported as a missing currency, because the currency is checked
    // first.
    if ((varTable == null) || (varTable.get("$CURRENCY") == null))
      {
      // The only parmeters we have are required ones, and this is one of them. Without it
      // we can't do the needed configuration lookups and abort.
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Currency parameter is missing. \n")
          .append("\tPRC = ").append(3).append("\n")
          .append("\tSRC = ").append(10002).toString());
      throw new ETillAbortOperation((short) 3, (short) 10002);
      }

    // Now we can check the remaining required parameters.
    if (varTable.get("$USERID") == null)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount User ID parameter is missing. \n")
          .append("\tPRC = ").append(3).append("\n")
          .append("\tSRC = ").append(10003).toString());
      throw new ETillAbortOperation((short) 3, (short) 10003);
      }
    if (varTable.get("$PASSWORD") == null)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Password parameter is missing. \n")
          .append("\tPRC = ").append(3).append("\n")
          .append("\tSRC = ").append(10004).toString());
      throw new ETillAbortOperation((short) 3, (short) 10004);
      }
    if (varTable.get("$LDBCARDID") == null)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Merchant's LdbCard ID is missing. \n")
          .append("\tPRC = ").append(3).append("\n")
          .append("\tSRC = ").append(10005).toString());
      throw new ETillAbortOperation((short) 3, (short) 10005);
      }
    if (varTable.get("$LDBCARDRMIURL") == null)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount RMI URL of payment engine is missing. \n")
          .append("\tPRC = ").append(3).append("\n")
          .append("\tSRC = ").append(10006).toString());
      throw new ETillAbortOperation((short) 3, (short) 10006);
      }

    // Other than the currency code itself, we depend entirely upon the supervisor to perform
    // all other edits. This includes batch parameters and the account number (which the
    // supervisor determines whether it is a legal code or not).

    // Ensure the currency code is valid.
    String varCurrency = (String) varTable.get("$CURRENCY");
    // The currency code selects message entries named after it; a code "XYZ" reads "XYZ.Exp10" and
    // "XYZ.Language".
    String varExp10 = ErrorLog.lookupMessageText("LdbCard", varCurrency + ".Exp10");
    String varLanguage = ErrorLog.lookupMessageText("LdbCard", varCurrency + ".Language");
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("LdbCardAccount Currency values loaded. \n")
        .append("\tCurrency    = ").append(varCurrency).append("\n")
        .append("\tvarExp10    = ").append(varExp10).append("\n")
        .append("\tvarLanguage = ").append(varLanguage).toString());
    // Text beginning "Message text not found" is treated the same as a null or empty value. Both
    // Exp10 and Language must be defined for the currency; Country is optional and not checked
    // here.
    if ((varExp10 == null) || (varLanguage == null ) ||
      (varExp10.length() == 0) || (varLanguage.length() == 0) ||
      (varExp10.startsWith("Message text not found")) ||
      (varLanguage.startsWith("Message text not found")))
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Currency not supported. \n")
          .append("\tCurrency    = ").append(varCurrency).append("\n")
          .append("\tPRC         = ").append(7).append("\n")
          .append("\tSRC         = ").append(10002).toString());
      throw new ETillAbortOperation((short) 7, (short) 10002);
      }

    // Account and merchant numbers are edited by the supervisor. We check here that the
    // merchant does not already have an account, as otherwise later retrieval would not
    // be unique.

    // Ensure there is not already an account defined for this account so that uniqueness is preserved.
    ParameterTable varFwkTable = ((APIRequest) pmeParmRequest).getFrameworkKeywords();
    // These values come from the framework keywords here, while the public constructor reads the
    // same values through getValue on the request.
    String varMerchant = (String) varFwkTable.get("MERCHANTNUMBER");
    String varAccount = (String) varFwkTable.get("ACCOUNTNUMBER");
    // The comparison uses the merchant number only, matching how clsAccountList is keyed. A
    // merchant that already has an account is rejected even with a different account number. The
    // log entry names the merchant, the existing account number and the requested one.
    if (clsAccountList.containsKey(varMerchant))
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Abort due to definition ")
          .append(" of multiple accounts for the same merchant.\n")
          .append("\tPRC = ").append(8).append("\n")
          .append("\tSRC = ").append(203).toString());
      ErrorLog.logError("LdbCard", "2002",
        null,
        varMerchant,
        ((LdbCardAccount) clsAccountList.get(varMerchant)).getAccountNumber(),
        varAccount);
      throw new ETillAbortOperation((short) 8, (short) 203);
      }

    // Finish up. If this account just created passes the preliminary tests, we know
    // that it is not in our table, and probably legal to create.
    pmeParmResponse.setReturnCodes((short) 0, (short) 0);

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.validateCreateRequest()");
    }

  /**
   * Validate a <b>ModifyAccount</b> request before committing the changes to this account.
   * 
   * @param  pmeParmRequest
   *           The account being modified.
   * @param  pmeParmResponse
   *           The return class.
   * 
   * @exception  ETillAbortOperation
   *               Thrown if problems should occur.
   *
   * @see  AdminRequest
   * @see  APIResponse
   */

  public static void validateModifyRequest(AdminRequest pmeParmRequest, APIResponse pmeParmResponse)
    throws ETillAbortOperation
    {
    // Any currency value in a modify request aborts with 58/10002, even one equal to the current
    // currency. modifyAccount never re-runs initializeAccount, so a new currency would leave the
    // formatter and Exp10 on the old one. A null protocol table passes.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.validateModifyRequest()");

// Logic

  // The only consideration for validation in this routine is a change to the
  // currency code, which is not allowed. We do not otherwise edit in this routine.
      
    // All parameters are optional for a modify account, but the currency code may not
    // be given at all.
    ParameterTable varTable = ((APIRequest) pmeParmRequest).getProtocolData();
    if ((varTable != null) && (varTable.get("$CURRENCY") != null))
      {
      // Changing currencies is not supported for a LdbCard cassette.
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Currency is not allowed. \n")
          .append("\tPRC = ").append(58).append("\n")
          .append("\tSRC = ").append(10002).toString());
      throw new ETillAbortOperation((short) 58, (short) 10002);
      }  

    // Don't bother to validate anything else. The supervisor already did that.

    // Prepare return values and exit
    pmeParmResponse.setReturnCodes((short) 0, (short) 0);

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.validateModifyRequest()");
    }

// Constructors

  /**
   * Protected constructor used during object resurrection.
   * 
   * @param pmeParmResults
   *          Result set pointing at a single LDBCARDACCOUNT row.
   *          
   * @exception  ETillAbortOperation
   *               Thrown in the event of SQL errors or errors creating the account.
   *
   * @see #resurrectAccounts
   */

  protected LdbCardAccount(ResultSet pmeParmResults)
     throws SQLException, ETillAbortOperation
    {
    // Columns are read by name, so their order in LDBCARDACCOUNT does not matter. Merchant,
    // account and currency must be read before initializeAccount runs.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.LdbCardAccount()");

// Logic

    objMerchant = ETillArchive.readString(pmeParmResults, "MerchantNumber");
    objAccount = ETillArchive.readString(pmeParmResults, "AccountNumber");

    objCurrency = ETillArchive.readString(pmeParmResults, "Currency");

    objUser = ETillArchive.readString(pmeParmResults, "UserId");
    objPassword = ETillArchive.readString(pmeParmResults, "Password");

    objLdbCardId = ETillArchive.readString(pmeParmResults, "LdbCardId");
    objUrl = ETillArchive.readString(pmeParmResults, "LdbCardRmiUrl");

    objBatchCloseTime = ETillArchive.readInteger(pmeParmResults, "BatchCloseTime");
    objMinBatchTotal = ETillArchive.readInteger(pmeParmResults, "MinBatchTotal");
    objMaxBatchSize = ETillArchive.readInteger(pmeParmResults, "MaxBatchSize");

    // Do standard account initialization
    initializeAccount();

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.LdbCardAccount()");
    }

  /**
   * Public constructor used by class <b>LdbCard</b> during account installation.
   * <p>
   * The request data is read before running through common initialization, and
   * the new account is added to the create list of the thread's commit point.
   * 
   * @param  pmeParmRequest
   *           The account being added.
   * @param  pmeParmResponse
   *           The return class.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of database errors.and miscellaneous other problems.
   */

  public LdbCardAccount(AdminRequest pmeParmRequest, APIResponse pmeParmResponse)
    throws ETillAbortOperation
    {
    // Requires validateCreateRequest to have passed; a null protocol table throws
    // NullPointerException at the first get below. initializeAccount runs before addToCreateList,
    // so a failed lookup or Exp10 parse queues nothing for commit.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.LdbCardAccount()");

// Logic

    // First grab from the parameter table those fields validated by the supervisor.
    ParameterTable varTable = ((APIRequest) pmeParmRequest).getProtocolData();
    objMerchant = (String) pmeParmRequest.getValue("MERCHANTNUMBER");
    objAccount = (String) pmeParmRequest.getValue("ACCOUNTNUMBER");

    // Next grab those parameters checked by the validate request routine.
    objCurrency = (String) varTable.get("$CURRENCY");
    objUser = (String) varTable.get("$USERID");
    objPassword = (String) varTable.get("$PASSWORD");
    objLdbCardId = (String) varTable.get("$LDBCARDID");
    objUrl = (String) varTable.get("$LDBCARDRMIURL");

    // Grab optional values with no default
    objBatchCloseTime = (Integer) varTable.get("$BATCHCLOSETIME", null);
    // An absent batch setting stays null, which the isXConfigured methods report as not
    // configured.
    objMinBatchTotal = (Integer) varTable.get("$MINBATCHTOTAL", null);
    objMaxBatchSize = (Integer) varTable.get("$MAXBATCHSIZE", null);

    // Rest of custom initialization done by initializeAccount()
    initializeAccount();

    // Add to commit list. The component edits have already passed (and passing of configuration
    //  edits is independent of the RMI account initialization).
    Supervisor.getThreadCommitPoint().addToCreateList(this);

    // Prepare return values and exit
    pmeParmResponse.setReturnCodes((short) 0, (short) 0);

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.LdbCardAccount()");
    }

  /**
   * Initialize an account which passed the creation tests.
   * <p>
   * This method is common code for both the public and protected constructors, and
   * so it is presumed that all required fields have been set with good values, and
   * that optional fields are set to be in an "undefined" state; <b>null</b> for
   * object references.
   *
   * @exception  ETillAbortOperation
   *               Thrown on SQL and other errors.
   */

  private void initializeAccount()
    throws ETillAbortOperation
    {
    // Shared by both constructors and must run after the fields are set. It needs merchant,
    // account and currency, and its last step puts the account in clsAccountList. An exception
    // from any lookup or from parsing Exp10 leaves the account unregistered.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.initializeAccount()");

// Logic

    // Lookup the framework account we are bound to. Having
    //  this backpointer for drill-down avoids headaches later.
    objFrameworkAccount = Admin.getAccountAdminObject("LdbCard", objMerchant, objAccount);
    // Look up the currency settings. This will
    //  allow us to format currency amounts for the LdbCard system.
    objExp10 =  // Validated when the account was created
      ErrorLog.lookupMessageText("LdbCard", objCurrency + ".Exp10");
    String varLanguage =  // Validated when the account was created
      ErrorLog.lookupMessageText("LdbCard", objCurrency + ".Language");
    String varCountry =  // May be null if derived only from language
      ErrorLog.lookupMessageText("LdbCard", objCurrency + ".Country");
    if (varCountry == null)
      varCountry = "";  // Locale handles this as "no country"
    // The locale decides the decimal and grouping separators of every amount sent to LdbCard. The
    // currency code only selects which language and country entries are looked up.
    objFormatter = NumberFormat.getInstance(new Locale(varLanguage, varCountry));
    // Throws NumberFormatException if the Exp10 text is not an integer. Account creation only
    // checked that this text exists and is not empty.
    int varExp10 = Integer.parseInt(objExp10);
    // A negative exponent fixes the fraction digits to its magnitude, so -2 always gives two
    // digits and -3 gives three. A zero or positive exponent gives none, so a scaled amount never
    // shows a fraction part. Minimum and maximum are set to the same value so trailing zeros are
    // kept rather than dropped.
    if (varExp10 < 0)
      {
      objFormatter.setMaximumFractionDigits(-varExp10);
      objFormatter.setMinimumFractionDigits(-varExp10);
      }
    else
      {
      objFormatter.setMaximumFractionDigits(0);
      objFormatter.setMinimumFractionDigits(0);
      }
    // Kept as a double so convertAmount can pass it to Math.pow on every call without converting
    // it again.
    objDoubleExp10 = varExp10;
    // Add this account to the list of accounts for transaction lookup
    addAccountToList();

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.initializeAccount()");
    }

  /**
   * Add this account to the class list of accounts for transaction lookup.
   * <p>
   * This method is extracted from main initialization only for code clarity.
   * We don't expect to use in by itself.
   *
   * @exception  ETillAbortOperation
   *               Thrown on errors.
   */

  private void addAccountToList()
    throws ETillAbortOperation
    {
    // The list is keyed by merchant number alone, and put silently replaces any account already
    // held for that merchant. Uniqueness therefore depends on validateCreateRequest having
    // rejected duplicates. During resurrection, two rows with the same merchant leave only the
    // later row in the list. The account is listed as soon as it is constructed, before the
    // supervisor commits its row.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.addAccountToList()");

// Logic

    // Add only by merchant; only one account number is allowed per merchant.
    clsAccountList.put(this.getMerchant(), this);

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.addAccountToList()");
    }

// Archivable Method Implementation

  /** 
   * Create a LDBCARDACCOUNT row for this account.
   * 
   * @param pmeParmConnection
   *          Connection to archive database.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of SQL errors during creation.
   *
   * @see  Archivable
   */

  public void createRecord(java.sql.Connection pmeParmConnection)
    throws ETillAbortOperation
    {
    // Inserts all ten columns; the password is bound in full while the trace shows it only as
    // asterisks.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.createRecord()");

// Logic

    try
      {

      // LDBCARDACCOUNT SQL Statement constant
      String varQueryStmt = new StringBuffer(" INSERT INTO ")
          .append(ETillArchive.geteTillDatabaseOwner())
          .append(".")
          .append("LDBCARDACCOUNT")
        .append(" (")
          .append("MerchantNumber").append(", ")
          .append("AccountNumber").append(", ")
          .append("Currency").append(", ")
          .append("UserId").append(", ")
          .append("Password").append(", ")
          .append("LdbCardId").append(", ")
          .append("LdbCardRmiUrl").append(", ")
          .append("BatchCloseTime").append(", ")
          .append("MinBatchTotal").append(", ")
          .append("MaxBatchSize")
        .append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
        .toString();

      // Log data and execute
      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("LdbCard", new StringBuffer("\n").append(varQueryStmt).append("\n")
          .append("MerchantNumber").append(" = ").append(getMerchant()).append("\n")
          .append("AccountNumber").append(" = ").append(getAccountNumber()).append("\n")
          .append("Currency").append(" = ").append(getCurrency()).append("\n")
          .append("UserId").append(" = ").append(getUser()).append("\n")
          .append("Password").append(" = ").append(getObscurePassword()).append("\n")
          .append("LdbCardId").append(" = ").append(getLdbCardId()).append("\n")
          .append("LdbCardRmiUrl").append(" = ").append(getUrl()).append("\n")
          .append("BatchCloseTime").append(" = ").append(getBatchCloseTimeObject()).append("\n")
          .append("MinBatchTotal").append(" = ").append(getMinBatchTotalObject()).append("\n")
          .append("MaxBatchSize").append(" = ").append(getMaxBatchSizeObject()).toString());
      PreparedStatement varStatement = pmeParmConnection.prepareStatement(varQueryStmt);
      varStatement.clearParameters();
      // Parameter indexes 1 to 10 must stay aligned with the column list above.
      ETillArchive.addString(getMerchant(), varStatement, 1);
      ETillArchive.addString(getAccountNumber(), varStatement, 2);
      ETillArchive.addString(getCurrency(), varStatement, 3);
      ETillArchive.addString(getUser(), varStatement, 4);
      ETillArchive.addString(getPassword(), varStatement, 5);
      ETillArchive.addString(getLdbCardId(), varStatement, 6);
      ETillArchive.addString(getUrl(), varStatement, 7);
      ETillArchive.addInteger(getBatchCloseTimeObject(), varStatement, 8);
      ETillArchive.addInteger(getMinBatchTotalObject(), varStatement, 9);
      ETillArchive.addInteger(getMaxBatchSizeObject(), varStatement, 10);
      int varRows = varStatement.executeUpdate();
      varStatement.close();

      // If we did not create exactly one row, something is terribly wrong
      if (varRows != 1)
        {
        // Any row count other than exactly one is logged with merchant, account and count before
        // the exception is raised.
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Created too many rows.\n")
            .append("\tPRC = ").append(14).append("\n")
            .append("\tSRC = ").append(21002).toString());
        Vector varVector = new Vector();
        varVector.addElement(getMerchant());
        varVector.addElement(getAccountNumber());
        varVector.addElement(Integer.toString(varRows));
        ErrorLog.log("LdbCard", "2003", varVector);
        throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "2003", varVector));
        }

      }

    catch (SQLException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount SQLException caught.\n")
          .append("\tPRC = ").append(14).append("\n")
          .append("\tSRC = ").append(21003).toString());
      ErrorLog.logError("LdbCard", "2004", e, getMerchant(), getAccountNumber());
      throw new ETillAbortOperation((short) 14, (short) 21003);
      }

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.createRecord()");
    }

  /** 
   * Update a LDBCARDACCOUNT row for this account.
   * 
   * @param pmeParmConnection  Connection to archive database.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of SQL errors during modification.
   *
   * @see  Archivable
   */

  public void updateRecord(java.sql.Connection pmeParmConnection)
    throws ETillAbortOperation
    {
    // The SET values take placeholders 1 to 8 and the WHERE keys take 9 and 10. Merchant and
    // account number are never changed by an update, only used to find the row. Currency is
    // written back with its unchanged value.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.updateRecord()");

// Logic

    try
      {

      // LDBCARDACCOUNT SQL Statement constant
      String varQueryStmt = new StringBuffer(" UPDATE ")
          .append(ETillArchive.geteTillDatabaseOwner())
          .append(".")
          .append("LDBCARDACCOUNT")
        .append(" SET ")
          .append("Currency").append("=?, ")
          .append("UserId").append("=?, ")
          .append("Password").append("=?, ")
          .append("LdbCardId").append("=?, ")
          .append("LdbCardRmiUrl").append("=?, ")
          .append("BatchCloseTime").append("=?, ")
          .append("MinBatchTotal").append("=?, ")
          .append("MaxBatchSize").append("=?  ")
        .append(" WHERE ")
          .append("MerchantNumber").append("= ? AND ")
          .append("AccountNumber").append("= ?")
        .toString();
      // Log data and execute
      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("LdbCard", new StringBuffer("\n").append(varQueryStmt).append("\n")
          .append("Currency").append(" = ").append(getCurrency()).append("\n")
          .append("UserId").append(" = ").append(getUser()).append("\n")
          .append("Password").append(" = ").append(getObscurePassword()).append("\n")
          .append("LdbCardId").append(" = ").append(getLdbCardId()).append("\n")
          .append("LdbCardRmiUrl").append(" = ").append(getUrl()).append("\n")
          .append("BatchCloseTime").append(" = ").append(getBatchCloseTimeObject()).append("\n")
          .append("MinBatchTotal").append(" = ").append(getMinBatchTotalObject()).append("\n")
          .append("MaxBatchSize").append(" = ").append(getMaxBatchSizeObject()).append("\n")
          .append("MerchantNumber").append(" = ").append(getMerchant()).append("\n")
          .append("AccountNumber").append(" = ").append(getAccountNumber()).toString());
      PreparedStatement varStatement = pmeParmConnection.prepareStatement(varQueryStmt);
      varStatement.clearParameters();
      // Indexes must follow the SET order first and the WHERE order last; swapping them updates
      // the wrong columns or matches no row.
      ETillArchive.addString(getCurrency(), varStatement, 1);
      ETillArchive.addString(getUser(), varStatement, 2);
      ETillArchive.addString(getPassword(), varStatement, 3);
      ETillArchive.addString(getLdbCardId(), varStatement, 4);
      ETillArchive.addString(getUrl(), varStatement, 5);
      ETillArchive.addInteger(getBatchCloseTimeObject(), varStatement, 6);
      ETillArchive.addInteger(getMinBatchTotalObject(), varStatement, 7);
      ETillArchive.addInteger(getMaxBatchSizeObject(), varStatement, 8);
      ETillArchive.addString(getMerchant(), varStatement, 9);
      ETillArchive.addString(getAccountNumber(), varStatement, 10);
      int varRows = varStatement.executeUpdate();
      varStatement.close();

      // If we did not update exactly one row, something is terribly wrong
      if (varRows != 1)
        {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Modified too many rows.\n")
            .append("\tPRC = ").append(14).append("\n")
            .append("\tSRC = ").append(21004).toString());
        Vector varVector = new Vector();
        varVector.addElement(getMerchant());
        varVector.addElement(getAccountNumber());
        varVector.addElement(Integer.toString(varRows));
        ErrorLog.log("LdbCard", "2005", varVector);
        throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "2005", varVector));
        }

      }

    catch (SQLException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount SQLException caught.\n")
          .append("\tPRC = ").append(14).append("\n")
          .append("\tSRC = ").append(21005).toString());
      ErrorLog.logError("LdbCard", "2006", e, getMerchant(), getAccountNumber());
      throw new ETillAbortOperation((short) 14, (short) 21005);
      }

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.updateRecord()");
    }

  /**
   * Delete a LDBCARDACCOUNT row for this account.
   * 
   * @param pmeParmConnection  Connection to archive database.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of SQL errors during deletion.
   *               
   * @see  Archivable  
   */

  public void deleteRecord(java.sql.Connection pmeParmConnection)
    throws ETillAbortOperation
    {
    // Deletes by merchant and account number; exactly one matching row is required.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.deleteRecord()");

// Logic

    try
      {

      // LDBCARDACCOUNT SQL Statement constant
      String varQueryStmt = new StringBuffer(" DELETE FROM ")
          .append(ETillArchive.geteTillDatabaseOwner())
          .append(".")
          .append("LDBCARDACCOUNT")
        .append(" WHERE ")
          .append("MerchantNumber").append("= ? AND ")
          .append("AccountNumber").append("= ?")
        .toString();
      // Log data and execute
      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("LdbCard", new StringBuffer("\n").append(varQueryStmt).append("\n")
          .append("MerchantNumber").append(" = ").append(getMerchant()).append("\n")
          .append("AccountNumber").append(" = ").append(getAccountNumber()).toString());
      PreparedStatement varStatement = pmeParmConnection.prepareStatement(varQueryStmt);
      varStatement.clearParameters();
      ETillArchive.addString(getMerchant(), varStatement, 1);
      ETillArchive.addString(getAccountNumber(), varStatement, 2);
      int varRows = varStatement.executeUpdate();
      varStatement.close();

      // If we did not delete exactly one row, something is terribly wrong
      if (varRows != 1)
        {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Deleted too many rows.\n")
            .append("\tPRC = ").append(14).append("\n")
            .append("\tSRC = ").append(21006).toString());
        Vector varVector = new Vector();
        varVector.addElement(getMerchant());
        varVector.addElement(getAccountNumber());
        varVector.addElement(Integer.toString(varRows));
        ErrorLog.log("LdbCard", "2007", varVector);
        throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "2007", varVector));
        }

      }

    catch (SQLException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount SQLException caught.\n")
          .append("\tPRC = ").append(14).append("\n")
          .append("\tSRC = ").append(21007).toString());
      ErrorLog.logError("LdbCard", "2008", e, getMerchant(), getAccountNumber());
      throw new ETillAbortOperation((short) 14, (short) 21007);
      }

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.deleteRecord()");
    }

// Account Administration Methods

  /**
   * Modify this account.
   * 
   * @param  pmeParmRequest
   *           The account being modified.
   * @param  pmeParmResponse
   *           The return class.
   * 
   * @exception  ETillAbortOperation
   *               Thrown if problems should occur.
   * 
   * @see  AdminRequest
   * @see  APIResponse
   */

  public void modifyAccount(AdminRequest pmeParmRequest, APIResponse pmeParmResponse)
    throws ETillAbortOperation
    {
    // Runs only when at least one of the seven modifiable keys is present. Otherwise it returns
    // success without queuing an update or marking the framework account pending. Currency is not
    // among these keys, since validateModifyRequest rejects it.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.modifyAccount()");

// Logic

    // If there is a parameter table with any of our keys, we have some changes to apply.
    ParameterTable varTable = ((APIRequest) pmeParmRequest).getProtocolData();
    if ((varTable != null) &&
      ((varTable.containsKey("$USERID")) ||
       (varTable.containsKey("$PASSWORD")) ||
       (varTable.containsKey("$LDBCARDID")) ||
       (varTable.containsKey("$LDBCARDRMIURL")) ||
       (varTable.containsKey("$BATCHCLOSETIME")) ||
       (varTable.containsKey("$MINBATCHTOTAL")) ||
       (varTable.containsKey("$MAXBATCHSIZE"))))
      {
      // Apply the new values, keeping the current ones where none are given
      objUser = (String) varTable.get("$USERID", objUser);
      // In-memory values change here, before the update is committed, so an account found through
      // retrieveAccount shows them at once. The database row follows only at commit.
      objPassword = (String) varTable.get("$PASSWORD", objPassword);
      objLdbCardId = (String) varTable.get("$LDBCARDID", objLdbCardId);
      objUrl = (String) varTable.get("$LDBCARDRMIURL", objUrl);
      objBatchCloseTime = (Integer) varTable.get("$BATCHCLOSETIME", objBatchCloseTime);
      objMinBatchTotal = (Integer) varTable.get("$MINBATCHTOTAL", objMinBatchTotal);
      objMaxBatchSize = (Integer) varTable.get("$MAXBATCHSIZE", objMaxBatchSize);
      // Add them to the commit list (all changes must be committed in a group by the supervisor
      //  in order to avoid in-memory/in-database inconsistencies).
      Supervisor.getThreadCommitPoint().addToUpdateList(this);
      // Mark the framework account as pending until the changes are committed.
      ((AdminObject)objFrameworkAccount).setPending(true);
      }  

    // Prepare return values and exit
    pmeParmResponse.setReturnCodes((short) 0, (short) 0);

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.modifyAccount()");
    }

  /**
   * Delete this account.
   * 
   * @param  pmeParmRequest
   *           The account being deleted.
   * @param  pmeParmResponse
   *           The return class.
   * 
   * @exception  ETillAbortOperation
   *               Thrown if problems should occur.
   * 
   * @see  AdminRequest
   * @see  APIResponse
   */

  public void deleteAccount(AdminRequest pmeParmRequest, APIResponse pmeParmResponse)
    throws ETillAbortOperation
    {
    // Removed from the lookup list at once, so retrieveAccount stops finding it before the row is
    // deleted at commit. The LdbCard connection is not released here.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.deleteAccount()");

// Logic

    // Remove ourselves from the static search list
    clsAccountList.remove(objMerchant);
    
    // Add this account to the delete list of the commit point.
    Supervisor.getThreadCommitPoint().addToDeleteList(this);

    // There is nothing to do here other than prepare return values.
    pmeParmResponse.setReturnCodes((short) 0, (short) 0);

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.deleteAccount()");
    }
  
  /**
   * Start this account.
   * 
   * @param  pmeParmRequest
   *           The account being started, which is always the object carrying the request.
   * @param  pmeParmResponse
   *           The standard return wrapper class.
   * 
   * @exception  ETillAbortOperation
   *               Thrown if problems should occur.
   * 
   * @see  AdminRequest
   * @see  APIResponse 
   */
  
  public void startAccount(AdminRequest pmeParmRequest, APIResponse pmeParmResponse)
    throws ETillAbortOperation
    {
    // Connects first, so if connect aborts no batch service threads are started. Every batch on
    // the framework account must carry an LdbCardBatch, or the cast below throws
    // ClassCastException.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.startAccount()");
    
// Logic
    
    // Connect to the LdbCard system for this account.
    connect();
    // Initialize the batches as they may have gone away as a result of our having
    //  gone away.
    Enumeration varEnumeration = objFrameworkAccount.batchesForAccount().elements();
    while (varEnumeration.hasMoreElements())
      {
      LdbCardBatch varBatch = (LdbCardBatch) ((Batch)varEnumeration.nextElement()).getCassetteBatch();
      varBatch.initializeServiceThreadsIfNecessary();
      }
    // Prepare return values and exit
    pmeParmResponse.setReturnCodes((short) 0, (short) 0);
    
// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.startAccount()");
    }

  /**
   * Stop this account.
   * 
   * @param  pmeParmRequest
   *           The account being stopped, which is always the object carrying the request.
   * @param  pmeParmResponse
   *           The standard return wrapper class.
   * 
   * @exception  ETillAbortOperation
   *               Thrown if problems should occur.
   *               
   * @see  AdminRequest
   * @see  APIResponse 
   */
  
  public void stopAccount(AdminRequest pmeParmRequest, APIResponse pmeParmResponse)
    throws ETillAbortOperation
    {
    // Only the connection reference is dropped; disconnect explains what that means for later
    // transaction calls.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.stopAccount()");

// Logic

    // Disconnect from the LdbCard system.
    disconnect();
    // Prepare return values and exit
    pmeParmResponse.setReturnCodes((short) 0, (short) 0);

// Clean Up

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.stopAccount()");
    }
  
// Instance Methods

  /**
   * Select (or create) the current batch and add a payment to it.
   * <p>
   * We probably shouldn't have to synchronize here, since this method
   * is called inside a synchronized account block, but we do so for 
   * extra insurance.
   * 
   * @param  pmeParmPayment 
   *           The LdbCardPayment we want to add to some batch.
   *           
   * @exception  ETillAbortOperation
   *               Thrown if problems should occur.
   *               
   * @see Batch
   * @see Payment
   * @see LdbCardBatch
   * @see LdbCardPayment
   */

  public synchronized void selectBatchAndAddPayment(Payment pmeParmPayment)
    throws ETillAbortOperation
    {
    // Decorate the batch with a LdbCard informational object. We expect a Payment object to
    //  come in here, so this is a safe cast.
    ((LdbCardBatch) selectBatch().getCassetteBatch()).addPayment(pmeParmPayment);
    }

  /**
   * Select (or create) the current batch and add a credit to it.
   * <p>
   * We probably shouldn't have to synchronize here, since this method
   * is called inside a synchronized account block, but we do so for 
   * extra insurance.
   * 
   * @param  pmeParmCredit 
   *           The LdbCardCredit we want to add to some batch.
   *           
   * @exception  ETillAbortOperation
   *               Thrown if problems should occur.
   *               
   * @see Batch
   * @see Credit
   * @see LdbCardBatch
   * @see LdbCardCredit
   */

  public synchronized void selectBatchAndAddCredit(Credit pmeParmCredit)
    throws ETillAbortOperation
    {
    // Decorate the batch with a LdbCard informational object. We expect a Credit object to
    //  come in here, so this is a safe cast.
    ((LdbCardBatch) selectBatch().getCassetteBatch()).addCredit(pmeParmCredit);
    }

  /**
   * Retrieve the batch for a payment and remove it from that batch.
   * <p>
   * We probably shouldn't have to synchronize here, since this method
   * is called inside a synchronized account block, but we do so for 
   * extra insurance.
   * 
   * @param  pmeParmPayment 
   *           The LdbCardPayment we want to remove from some batch.
   *           
   * @exception  ETillAbortOperation
   *               Thrown if the batch cannot be retrieved.
   *               
   * @see Batch
   * @see Payment
   * @see LdbCardBatch
   * @see LdbCardPayment
   */

  public synchronized void retrieveBatchAndRemovePayment(Payment pmeParmPayment)
    throws ETillAbortOperation
    {
    // Decorate the batch with a LdbCard informational object. We expect a Payment
    //  object to come in here, so this is a safe cast.
    ((LdbCardBatch) retrieveBatch(pmeParmPayment).getCassetteBatch()).removePayment(pmeParmPayment);
    }

  /**
   * Retrieve the batch for a credit and remove it from that batch.
   * <p>
   * We probably shouldn't have to synchronize here, since this method
   * is called inside a synchronized account block, but we do so for 
   * extra insurance.
   * 
   * @param  pmeParmCredit 
   *           The LdbCardCredit we want to remove from some batch.
   *           
   * @exception  ETillAbortOperation
   *               Thrown if the batch cannot be retrieved.
   *               
   * @see Batch
   * @see Credit
   * @see LdbCardBatch
   * @see LdbCardCredit
   */

  public synchronized void retrieveBatchAndRemoveCredit(Credit pmeParmCredit)
    throws ETillAbortOperation
    {
    // Decorate the batch with a LdbCard informational object. We expect a
    //  Credit object to come in here, so this is a safe cast.
    ((LdbCardBatch) retrieveBatch(pmeParmCredit).getCassetteBatch()).removeCredit(pmeParmCredit);
    }

  /**
   * The select batch routine selects the account's current (most recent)
   * batch to use for the associated transaction. If no open batch currently
   * exists for the account, then a new one will be created.
   * 
   * @return  Current batch associated with this account.
   *          
   * @exception  ETillAbortOperation
   *               Thrown if we had errors selecting or creating the batch.
   * 
   * @see  Batch
   */

  private synchronized Batch selectBatch()
    throws ETillAbortOperation
    {
    // Returns the single batch still open to new transactions, and creates one when none is open.
    // Two or more open batches abort with ETillCassetteException rather than choosing between
    // them. A created batch goes on the thread's commit create list, so it reaches the database
    // only when the surrounding work commits.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.selectBatch()");
        
    // Logic
    
    // Simply run through all the batches for the account looking for one that is still
    //  open to new transactions, and hence is the only one that can be safely used for new work.
    Hashtable varBatches = objFrameworkAccount.batchesForAccount();
    Batch varBatch = null;
    int varCandidates = 0;
    // Get all the batches
    Enumeration varEnumeration = varBatches.elements();
    // With at most one candidate, the Hashtable's iteration order does not matter. With two or
    // more, the method aborts below, so the batch picked in this loop is used only when it is the
    // only open one.
    while(varEnumeration.hasMoreElements())
      {
      Batch varNextBatch = (Batch) varEnumeration.nextElement();
      LdbCardBatch varLdbCardBatch = (LdbCardBatch) varNextBatch.getCassetteBatch();
      // We are looking for those still open to new transactions.
      if (! varLdbCardBatch.isBatchClosedToNewTransactions())
        {
        varCandidates ++; // Should end up with one
        varBatch = varNextBatch;
        }
      }
  
    // Make sure there wasn't more then one new batch waiting. Shouldn't be possilble.
    if (varCandidates > 1)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount More than one batch open for new transactions at the same time.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21008).toString());
      Vector varVector = new Vector();
      varVector.addElement(getMerchant());
      varVector.addElement(getAccountNumber());
      ErrorLog.log("LdbCard", "2009", varVector);
      throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "2009", varVector));
      }
    
    // If we couldn't find a candidate, we will have to create a new one.
    if (varBatch == null)
      {
      // Create batch, passing our merchant number and cassette class
      varBatch = Supervisor.createBatch(this.getMerchant(), this.getAccountNumber(), "LdbCard");
      // Mark it as okay for use within the framework
      varBatch.setCurrentState(1);
      // Get the batch's service threads going.
      LdbCardBatch varLdbCardBatch = (LdbCardBatch)varBatch.getCassetteBatch();
      // startAccount only reaches batches that exist when it runs, so a batch created afterwards
      // must start its own service threads here.
      varLdbCardBatch.initializeServiceThreadsIfNecessary();
      // Add the new batch to the creation list for commit (save the bother of an extra batch block)
      Supervisor.getThreadCommitPoint().addToCreateList(varBatch);
      }
  
// Clean Up
  
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.selectBatch()");
    return varBatch;
    }

  /**
   * Retrieve a specific (existing) batch for a transaction.
   * <p>
   * This method is much simpler than selecting a new batch as we already know
   * the batch number of the one containing the desired transaction. We just
   * need to look in the table for it.
   * 
   * @param  pmeParmTransaction 
   *           Transaction whose target batch we are looking for.
   * 
   * @return  Desired batch containing this transaction.
   *          
   * @exception  ETillAbortOperation
   *               Thrown if something went wrong looking for the batch.
   * 
   * @see  Batch
   * @see  Transaction
   */

  private Batch retrieveBatch(Transaction pmeParmTransaction)
    throws ETillAbortOperation
    {
    // The batch number comes from the transaction itself. A null number aborts, with the order and
    // transaction numbers logged. Whatever Supervisor.retrieveBatch returns is passed back to the
    // caller as it is.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.retrieveBatch()");
    
// Logic

    // Ask the transaction for the batch number it now lives in
    String varBatchNumber = pmeParmTransaction.getBatchNumber();
    if (varBatchNumber == null)
      {
      // If the Transaction doesn't know its batch number, the transaction is
      //  in an orphaned state that cannot be recovered.
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Attempting to retrieve a batch for a transaction with a null batch number.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21009).toString());
      Vector varVector = new Vector();
      varVector.addElement(getMerchant());
      varVector.addElement(getAccountNumber());
      varVector.addElement(pmeParmTransaction.getOrder().getOrderNumber());
      varVector.addElement(pmeParmTransaction.getTransactionNumber());
      ErrorLog.log("LdbCard", "2010", varVector);
      throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "2010", varVector));
      }
    
    // Ask the supervisor to figure out what batch actually has that number.
    Batch varBatch = Supervisor.retrieveBatch(this.getMerchant(), varBatchNumber);
    
// Clean Up
  
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.retrieveBatch()");
    return varBatch;
    }

  /**
   * Returns the merchant number for this account.
   * 
   * @return merchant number.
   */

  public String getMerchant()
    {
    return objMerchant;
    }
  
  /**
   * Returns the account number for this account.
   * 
   * @return account number.
   */

  public String getAccountNumber()
    {
    return objAccount;
    }
  
  /**
   * Returns the currency for this account.
   * 
   * @return currency code.
   */

  public String getCurrency()
    {
    return objCurrency;
    }
  
  /**
   * Returns the user id for this account.
   * 
   * @return user id.
   */

  public String getUser()
    {
    return objUser;
    }

  /**
   * Returns the password for this account.
   * <p>
   * Used when storing the account in the database. Use
   * getObscurePassword() for logging.
   * 
   * @return user password.
   */

  public String getPassword()
    {
    return objPassword;
    }

  /**
   * Returns an obscure form of the password for this account.
   * <p>
   * We use this routine to log the account or present it
   * to the outside world. Every character of the password is
   * replaced by an asterisk.
   * 
   * @return obscure version of user password.
   */

  public String getObscurePassword()
    {
    // One asterisk per character, so "abc" gives "***" and the password's length still shows. A
    // null password throws NullPointerException.
    StringBuffer varBuffer = new StringBuffer();
    for (int x = 0; x < objPassword.length(); x++)
      varBuffer.append("*");
    return varBuffer.toString();
    }


  /**
   * Returns the LdbCard-specific ID for this account, which is
   * sent as the clerk of each transaction.
   * 
   * @return LdbCard merchant ID.
   */

  public String getLdbCardId()
    {
    return objLdbCardId;
    }

  /**
   * Returns the RMI URL of the LdbCard gateway engine used
   * with this account to process orders.
   * 
   * @return URL of the LdbCard engine
   */

  public String getUrl()
    {
    return objUrl;
    }

  /**
   * Does this account have a batch close time defined?
   *
   * @return  <b>true</b> if batch close is defined, <b>false</b> if not.
   */

  public boolean isBatchCloseTimeConfigured()
    {
    boolean result = true;
    if (objBatchCloseTime == null)
      result = false;
    return result;
    }

  /**
   * Get the batch close time.
   *
   * @return  Batch close time.
   *
   * @exception  ETillCassetteException
   *               Thrown in the event that the batch close time is not configured.
   */

  public int getBatchCloseTime()
    {
    // Throws ETillCassetteException when the value is unset, so callers that may see an
    // unconfigured account test isBatchCloseTimeConfigured first.
    if (! isBatchCloseTimeConfigured())
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Attempting to get BatchCloseTime but ")
          .append("BatchCloseTime is not Configured.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21011).toString());
      Vector varVector = new Vector();
      varVector.addElement(getMerchant());
      varVector.addElement(getAccountNumber());
      ErrorLog.log("LdbCard", "2013", varVector);
      throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "2013", varVector));
      }
    return objBatchCloseTime.intValue();
    }

  /**
   * Returns null when unset; used where a missing value must reach the database or trace as null
   * rather than abort.
   */
  public Integer getBatchCloseTimeObject()
    {
    return objBatchCloseTime;
    }

  /**
   * Does this account have a minimum batch total defined?
   *
   * @return  <b>true</b> if batch total size is defined, <b>false</b> if not.
   */

  public boolean isMinBatchTotalConfigured()
    {
    boolean result = true;
    if (objMinBatchTotal == null)
      result = false;
    return result;
    }

  /**
   * Get the minimum batch total.
   *
   * @return  Minimum batch total, in money value.
   *
   * @exception  ETillCassetteException
   *               Thrown in the event that the minimum batch total is not configured.
   */

  public int getMinBatchTotal()
    {
    // Throws ETillCassetteException when the value is unset; test isMinBatchTotalConfigured first.
    if (! isMinBatchTotalConfigured())
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Attempting to get MinBatchTotal but ")
          .append("MinBatchTotal is not Configured.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21012).toString());
      Vector varVector = new Vector();
      varVector.addElement(getMerchant());
      varVector.addElement(getAccountNumber());
      ErrorLog.log("LdbCard", "2014", varVector);
      throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "2014", varVector));
      }
    return objMinBatchTotal.intValue();
    }

  public Integer getMinBatchTotalObject()
    {
    return objMinBatchTotal;
    }

  /**
   * Does this account have a maximum batch size defined?
   *
   * @return  <b>true</b> if batch size is defined, <b>false</b> if not.
   */

  public boolean isMaxBatchSizeConfigured()
    {
    boolean result = true;
    if (objMaxBatchSize == null)
      result = false;
    return result;
    }

  /**
   * Get the maximum batch size.
   *
   * @return  Maximum batch size, in transactions.
   *
   * @exception  ETillCassetteException
   *               Thrown in the event that batch size is not configured.
   */

  public int getMaxBatchSize()
    {
    // Throws ETillCassetteException when the value is unset; test isMaxBatchSizeConfigured first.
    if (! isMaxBatchSizeConfigured())
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount Attempting to get MaxBatchSize but ")
          .append("MaxBatchSize is not Configured.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21013).toString());
      Vector varVector = new Vector();
      varVector.addElement(getMerchant());
      varVector.addElement(getAccountNumber());
      ErrorLog.log("LdbCard", "2015", varVector);
      throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "2015", varVector));
      }
    return objMaxBatchSize.intValue();
    }

  public Integer getMaxBatchSizeObject()
    {
    return objMaxBatchSize;
    }

  /**
   * Returns a textual representation of this account.
   * 
   * @return textual representation of account.
   */
  
  public String toString()
    {
    // Uses the obscured password and leaves out the currency. Unconfigured optional settings print
    // as "null".
    return new StringBuffer("Merchant       =  ")
      .append(this.getMerchant()).append("\n")
      .append("Account        =  ")
      .append(this.getAccountNumber()).append("\n")
      .append("User           =  ")
      .append(this.getUser()).append("\n")
      .append("Password       =  ")
      .append(this.getObscurePassword()).append("\n")
      .append("LdbCardId      =  ")
      .append(this.getLdbCardId()).append("\n")
      .append("Url            =  ")
      .append(this.getUrl()).append("\n")
      .append("BatchCloseTime =  ")
      .append(this.getBatchCloseTimeObject()).append("\n")
      .append("MinBatchTotal  =  ")
      .append(this.getMinBatchTotalObject()).append("\n")
      .append("MaxBatchSize   =  ")
      .append(this.getMaxBatchSizeObject()).append("\n")
      .toString();
    }
  
  /**
   * Establish a connection with LdbCard.
   * 
   *  @exception  ETillAbortOperation
   *               Thrown in the event of a problem creating the connection.
   */
  
  private void connect()
    throws ETillAbortOperation
    {
    // URL, user and password are passed as stored. An ICVException becomes abort 15/21010, and the
    // log shows the password only as asterisks.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.connect()");

    // Logic
        
    // Create a connection to the LdbCard engine.
    try
      {
      objConnection = DriverManager.getConnection(
        getUrl(),
        getUser(),
        getPassword());
      }
      
    catch (ICVException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount ICVException caught.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21010).toString());
      ErrorLog.logError("LdbCard", "2011", e, getMerchant(), getAccountNumber(), getUser(), getObscurePassword(), getUrl());
      // The chained exception, when present, is printed in full in addition to the logged one.
      if (e.getNextException() != null)
        ErrorLog.printStackTrace(e.getNextException());
      throw new ETillAbortOperation((short) 15, (short) 21010);
      }

    // Clean Up
      
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.connect()");
    }

  /**
   * Disconnect from LdbCard.
   * 
   *  @exception  ETillAbortOperation
   *               Thrown in the event of a problem ending the connection.
   */
  
  private void disconnect()
    throws ETillAbortOperation
    {
    // After this call, and before the first connect, every transaction method throws
    // NullPointerException when it synchronizes on objConnection.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.disconnect()");

    // Logic
        
    // There is no explicit way to drop the connection in LdbCard. We simply
    //  get rid of our reference to it.
    objConnection = null;

    // Clean Up
      
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.disconnect()");
    }

  /**
   * Run an authorization on a LdbCardPayment object. When an authorization is
   * successful, it will set in the LdbCardPayment a value indicating the approval
   * code; when an authorization is declined, the returned result will be property
   * noted in the order reason field.
   * <p>
   * We facilitate communication with LdbCard via the ICVerify system.
   * 
   * @param  pmeParmPayment
   *           LdbCardPayment we are authorizing with the acquiring bank.
   * 
   * @return  <b>true</b> if the authorization was okay; <b>false</b> if not.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of a problem obtaining authorization.
   */

  public boolean authorizePayment(LdbCardPayment pmeParmPayment)
    throws ETillAbortOperation
    {
    // Sends a Book request for the full transaction amount. On approval, the returned approval
    // code replaces the payment's and the reason is cleared. On decline, only the reason is set
    // and any earlier approval code is left as it was.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.authorizePayment()");

    // Variables
    boolean varStatus = false;
    Transaction varTransaction = pmeParmPayment.getFrameworkPayment();
    LdbCardOrder varOrder = (LdbCardOrder) varTransaction.getOrder().getCassetteOrder();
    
    // LdbCard field values (objects are for Statement class).
    String varType = ICV_VAL_BOOK;
    // The LdbCard id goes out as the Clerk of every request, so all transactions of this account
    // carry the same clerk.
    String varClerk = getLdbCardId();
    // The comment field ties the LdbCard record to the framework transaction: order 1001 and
    // transaction 2 give "<CMO>1001:2</CMO>". Every per-transaction method builds this same
    // format, so a change must be made in all of them together.
    String varComment = new StringBuffer(ICV_ORDER_PREFIX)
      .append(varTransaction.getOrderNumber())
      .append(ICV_ORDER_SEPARATOR)    
      .append(varTransaction.getTransactionNumber())
      .append(ICV_ORDER_SUFFIX)
      .toString();
    String varAccount = varOrder.getPan();
    // Sends the expiry without its first two characters, so a six-character value keeps its last
    // four. An expiry shorter than two characters throws StringIndexOutOfBoundsException, and a
    // null one throws NullPointerException. Either happens before any statement is created.
    String varExpiry = varOrder.getExpiry().substring(2);
    String varAmount = convertAmount(varTransaction.getAmount());
    String varAddress = varOrder.getAddress();
    // Address and postal code go out as empty strings when absent, so every request sets the same
    // keys.
    if (varAddress == null)
      varAddress = "";
    String varZipCode = varOrder.getPostalCode();
    if (varZipCode == null)
      varZipCode = "";

    // Logic
        
    // Create a statement for the specific transaction type and send
    //  in all the needed information. We pull info from the payment
    //  object, which itself merely delegates a lot of stuff to the
    //  underlying transaction.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.book()\n")
        .append("   TransactionType = ").append(varType).append("\n   ")
        .append(ICV_KEY_CLERK).append(" = ").append(varClerk).append("\n   ")
        .append(ICV_KEY_COMMENT).append(" = ").append(varComment).append("\n   ")
        .append(ICV_KEY_ACCOUNT).append(" = ").append(varOrder.getObscurePan()).append("\n   ")
        .append(ICV_KEY_EXPIRY).append(" = ").append(varExpiry).append("\n   ")
        .append(ICV_KEY_AMOUNT).append(" = ").append(varAmount).append("\n   ")
        .append(ICV_KEY_ADDRESS).append(" = ").append(varAddress).append("\n   ")
        .append(ICV_KEY_ZIP_CODE).append(" = ").append(varZipCode).append("\n").toString());
    
    // From this point on we may get an ICVerify-specific error.
    try
      {

      // Synchronize on the ICVerify connection since it isn't thread-safe.
      synchronized (objConnection)
        {

        // Create statement and set keys/values in statement
        Statement varStatement = objConnection.createTransactionStatement();
        varStatement.set(ICV_KEY_TYPE, varType);
        varStatement.set(ICV_KEY_CLERK, varClerk);
        varStatement.set(ICV_KEY_COMMENT, varComment);
        varStatement.set(ICV_KEY_ACCOUNT, varAccount);
        varStatement.set(ICV_KEY_EXPIRY, varExpiry);
        varStatement.set(ICV_KEY_AMOUNT, varAmount);
        varStatement.set(ICV_KEY_ADDRESS, varAddress);
        varStatement.set(ICV_KEY_ZIP_CODE, varZipCode);

        // Status, approval and reason are read from the same statement after execute and before
        // disconnect, all under the connection lock.
        varStatement.execute();
        // Extract the results to determine the transaction's status. This is an all-or-nothing proposition,
        //  so we test only for a resounding yes.
        if (varStatement.get(ICV_KEY_STATUS).equals(ICV_VAL_APPROVED))
          {
          varStatus = true;
          // Approval code is used at capture time
          pmeParmPayment.setApproval(varStatement.get(ICV_KEY_APPROVAL));
          pmeParmPayment.setReason(null);
          }
        else // must be declined
          {
          varStatus = false;
          // Note the decline reason for the log
          pmeParmPayment.setReason(varStatement.get(ICV_KEY_REASON));
          }
        varStatement.disconnect();
        }
  
      }
      
    catch (ICVException e)
      {
      // Every engine request shares error 2011 and abort 15/21010 with connect, so only the log's
      // trace shows which request failed. The user and URL are logged as they are; the password is
      // logged only as asterisks.
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount ICVException caught.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21010).toString());
      ErrorLog.logError("LdbCard", "2011", e, getMerchant(), getAccountNumber(), getUser(), getObscurePassword(), getUrl());
      if (e.getNextException() != null)
        ErrorLog.printStackTrace(e.getNextException());
      throw new ETillAbortOperation((short) 15, (short) 21010);
      }

    // Tracing the status after the fact will be a problem when this function
    //  comes in to the payment procssing thread and we change the payment
    //  object outside of the transaction block.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.book()\n")
        .append("   ApprovalCode = ").append(pmeParmPayment.getApproval()).append("\n   ")
        .append(ICV_KEY_REASON).append(" = ").append(pmeParmPayment.getReason()).append("\n").toString());

    // This will be used to update the payment
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.authorizePayment()");
    return varStatus;
    }
  
  /**
   * Run a capture on an already authorized LdbCardPayment object. When a capture is
   * successful, it will set in the LdbCardPayment a value indicating the approval
   * code; when a capture is declined, the returned result will be property
   * noted in the order reason field.
   * <p>
   * We facilitate communication with LdbCard via the ICVerify system.
   * 
   * @param  pmeParmPayment
   *           LdbCardPayment we are capturing.
   * @param  pmeParmAmount
   *           Amount to capture (total or partial).
   * 
   * @return  <b>true</b> if the capture was okay; <b>false</b> if not.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of a problem capturing payment.
   */

  public boolean capturePayment(LdbCardPayment pmeParmPayment, int pmeParmAmount)
    throws ETillAbortOperation
    {
    // Sends a Ship request for pmeParmAmount, which may be less than the transaction amount. It
    // passes the approval code stored by authorizePayment unchanged, even when that code is null.
    // Results update the payment as in authorizePayment.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.capturePayment()");

    // Variables
    boolean varStatus = false;
    Transaction varTransaction = pmeParmPayment.getFrameworkPayment();
    LdbCardOrder varOrder = (LdbCardOrder) varTransaction.getOrder().getCassetteOrder();
    
    // LdbCard field values (objects are for Statement class).
    String varType = ICV_VAL_SHIP;
    String varClerk = getLdbCardId();
    String varComment = new StringBuffer(ICV_ORDER_PREFIX)
      .append(varTransaction.getOrderNumber())
      .append(ICV_ORDER_SEPARATOR)    
      .append(varTransaction.getTransactionNumber())
      .append(ICV_ORDER_SUFFIX)
      .toString();
    String varAccount = varOrder.getPan();
    String varExpiry = varOrder.getExpiry().substring(2);
    String varAmount = convertAmount(pmeParmAmount);
    String varApproval = pmeParmPayment.getApproval();
    String varAddress = varOrder.getAddress();
    if (varAddress == null)
      varAddress = "";
    String varZipCode = varOrder.getPostalCode();
    if (varZipCode == null)
      varZipCode = "";

    // Logic
        
    // Create a statement for the specific transaction type and send
    //  in all the needed information. We pull info from the payment
    //  object, which itself merely delegates a lot of stuff to the
    //  underlying transaction.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.ship()\n")
        .append("   TransactionType = ").append(varType).append("\n   ")
        .append(ICV_KEY_CLERK).append(" = ").append(varClerk).append("\n   ")
        .append(ICV_KEY_COMMENT).append(" = ").append(varComment).append("\n   ")
        .append(ICV_KEY_ACCOUNT).append(" = ").append(varOrder.getObscurePan()).append("\n   ")
        .append(ICV_KEY_EXPIRY).append(" = ").append(varExpiry).append("\n   ")
        .append(ICV_KEY_AMOUNT).append(" = ").append(varAmount).append("\n   ")
        .append(ICV_KEY_APPROVAL).append(" = ").append(varApproval).append("\n   ")
        .append(ICV_KEY_ADDRESS).append(" = ").append(varAddress).append("\n   ")
        .append(ICV_KEY_ZIP_CODE).append(" = ").append(varZipCode).append("\n").toString());
    
    // From this point on we may get an ICVerify-specific error.
    try
      {

      // Synchronize on the ICVerify connection since it isn't thread-safe.
      synchronized (objConnection)
        {

        // Create statement and set keys/values in statement
        Statement varStatement = objConnection.createTransactionStatement();
        varStatement.set(ICV_KEY_TYPE, varType);
        varStatement.set(ICV_KEY_CLERK, varClerk);
        varStatement.set(ICV_KEY_COMMENT, varComment);
        varStatement.set(ICV_KEY_ACCOUNT, varAccount);
        varStatement.set(ICV_KEY_EXPIRY, varExpiry);
        varStatement.set(ICV_KEY_AMOUNT, varAmount);
        varStatement.set(ICV_KEY_APPROVAL, varApproval);
        varStatement.set(ICV_KEY_ADDRESS, varAddress);
        varStatement.set(ICV_KEY_ZIP_CODE, varZipCode);

        varStatement.execute();
        // Extract the results to determine the transaction's status. This is an all-or-nothing proposition,
        //  so we test only for a resounding yes.
        if (varStatement.get(ICV_KEY_STATUS).equals(ICV_VAL_APPROVED))
          {
          varStatus = true;
          pmeParmPayment.setApproval(varStatement.get(ICV_KEY_APPROVAL));
          pmeParmPayment.setReason(null);
          }
        else // must be declined
          {
          varStatus = false;
          // Note the decline reason for the log
          pmeParmPayment.setReason(varStatement.get(ICV_KEY_REASON));
          }
        varStatement.disconnect();
        }
  
      }
      
    catch (ICVException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount ICVException caught.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21010).toString());
      ErrorLog.logError("LdbCard", "2011", e, getMerchant(), getAccountNumber(), getUser(), getObscurePassword(), getUrl());
      if (e.getNextException() != null)
        ErrorLog.printStackTrace(e.getNextException());
      throw new ETillAbortOperation((short) 15, (short) 21010);
      }

    // Tracing the status after the fact will be a problem when this function
    //  comes in to the payment procssing thread and we change the payment
    //  object outside of the transaction block.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.ship()\n")
        .append("   ApprovalCode = ").append(pmeParmPayment.getApproval()).append("\n   ")
        .append(ICV_KEY_REASON).append(" = ").append(pmeParmPayment.getReason()).append("\n").toString());

    // This will be used to update the payment
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.capturePayment()");
    return varStatus;
    }

  /**
   * Run a void on an already authorized LdbCardPayment object. When a void is
   * successful, it will set in the LdbCardPayment a value indicating the approval
   * code; when a void is declined, the returned result will be property
   * noted in the order reason field.
   * <p>
   * We facilitate communication with LdbCard via the ICVerify system.
   * 
   * @param  pmeParmPayment
   *           LdbCardPayment we are voiding.
   * @param  pmeParmAmount
   *           Amount to void.
   *           
   * @return  <b>true</b> if the void was okay; <b>false</b> if not.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of a problem voiding a payment.
   */

  public boolean voidPayment(LdbCardPayment pmeParmPayment, int pmeParmAmount)
    throws ETillAbortOperation
    {
    // Sends a Void for pmeParmAmount with the payment's stored approval code. On approval, the
    // code returned by the void replaces that stored code.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.voidPayment()");

    // Variables
    boolean varStatus = false;
    Transaction varTransaction = pmeParmPayment.getFrameworkPayment();
    LdbCardOrder varOrder = (LdbCardOrder) varTransaction.getOrder().getCassetteOrder();
    
    // LdbCard field values (objects are for Statement class).
    String varType = ICV_VAL_VOID;
    String varClerk = getLdbCardId();
    String varComment = new StringBuffer(ICV_ORDER_PREFIX)
      .append(varTransaction.getOrderNumber())
      .append(ICV_ORDER_SEPARATOR)    
      .append(varTransaction.getTransactionNumber())
      .append(ICV_ORDER_SUFFIX)
      .toString();
    String varAccount = varOrder.getPan();
    String varExpiry = varOrder.getExpiry().substring(2);
    String varAmount = convertAmount(pmeParmAmount);
    String varApproval = pmeParmPayment.getApproval();
    String varAddress = varOrder.getAddress();
    if (varAddress == null)
      varAddress = "";
    String varZipCode = varOrder.getPostalCode();
    if (varZipCode == null)
      varZipCode = "";

    // Logic
        
    // Create a statement for the specific transaction type and send
    //  in all the needed information. We pull info from the payment
    //  object, which itself merely delegates a lot of stuff to the
    //  underlying transaction.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.void()\n")
        .append("   TransactionType = ").append(varType).append("\n   ")
        .append(ICV_KEY_CLERK).append(" = ").append(varClerk).append("\n   ")
        .append(ICV_KEY_COMMENT).append(" = ").append(varComment).append("\n   ")
        .append(ICV_KEY_ACCOUNT).append(" = ").append(varOrder.getObscurePan()).append("\n   ")
        .append(ICV_KEY_EXPIRY).append(" = ").append(varExpiry).append("\n   ")
        .append(ICV_KEY_AMOUNT).append(" = ").append(varAmount).append("\n   ")
        .append(ICV_KEY_APPROVAL).append(" = ").append(varApproval).append("\n   ")
        .append(ICV_KEY_ADDRESS).append(" = ").append(varAddress).append("\n   ")
        .append(ICV_KEY_ZIP_CODE).append(" = ").append(varZipCode).append("\n").toString());
    
    // From this point on we may get an ICVerify-specific error.
    try
      {

      // Synchronize on the ICVerify connection since it isn't thread-safe.
      synchronized (objConnection)
        {

        // Create statement and set keys/values in statement
        Statement varStatement = objConnection.createTransactionStatement();
        varStatement.set(ICV_KEY_TYPE, varType);
        varStatement.set(ICV_KEY_CLERK, varClerk);
        varStatement.set(ICV_KEY_COMMENT, varComment);
        varStatement.set(ICV_KEY_ACCOUNT, varAccount);
        varStatement.set(ICV_KEY_EXPIRY, varExpiry);
        varStatement.set(ICV_KEY_AMOUNT, varAmount);
        varStatement.set(ICV_KEY_APPROVAL, varApproval);
        varStatement.set(ICV_KEY_ADDRESS, varAddress);
        varStatement.set(ICV_KEY_ZIP_CODE, varZipCode);

        varStatement.execute();
        // Extract the results to determine the transaction's status. This is an all-or-nothing proposition,
        //  so we test only for a resounding yes.
        if (varStatement.get(ICV_KEY_STATUS).equals(ICV_VAL_APPROVED))
          {
          varStatus = true;
          pmeParmPayment.setApproval(varStatement.get(ICV_KEY_APPROVAL));
          pmeParmPayment.setReason(null);
          }
        else // must be declined
          {
          varStatus = false;
          // Note the decline reason for the log
          pmeParmPayment.setReason(varStatement.get(ICV_KEY_REASON));
          }
        varStatement.disconnect();
        }
  
      }
      
    catch (ICVException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount ICVException caught.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21010).toString());
      ErrorLog.logError("LdbCard", "2011", e, getMerchant(), getAccountNumber(), getUser(), getObscurePassword(), getUrl());
      if (e.getNextException() != null)
        ErrorLog.printStackTrace(e.getNextException());
      throw new ETillAbortOperation((short) 15, (short) 21010);
      }

    // Tracing the status after the fact will be a problem when this function
    //  comes in to the payment procssing thread and we change the payment
    //  object outside of the transaction block.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.void()\n")
        .append("   ApprovalCode = ").append(pmeParmPayment.getApproval()).append("\n   ")
        .append(ICV_KEY_REASON).append(" = ").append(pmeParmPayment.getReason()).append("\n").toString());

    // This will be used to update the payment
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.voidPayment()");
    return varStatus;
    }

  /**
   * Capture credit on a LdbCardCredit object. When a credit is
   * successful, it will set in the LdbCardCredit a value indicating the approval
   * code; when a credit is declined, the returned result will be property
   * noted in the order reason field.
   * <p>
   * We facilitate communication with LdbCard via the ICVerify system. 
   * 
   * @param  pmeParmCredit
   *           LdbCardCredit we are crediting.
   *           
   * @return  <b>true</b> if the credit was okay; <b>false</b> if not.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of a problem capturing the credit.
   */

  public boolean captureCredit(LdbCardCredit pmeParmCredit)
    throws ETillAbortOperation
    {
    // Sends a Credit for the full transaction amount; no approval code is sent. The approval
    // returned here is the one voidCredit later sends.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.captureCredit()");

    // Variables
    boolean varStatus = false;
    Transaction varTransaction = pmeParmCredit.getFrameworkCredit();
    LdbCardOrder varOrder = (LdbCardOrder) varTransaction.getOrder().getCassetteOrder();
    
    // LdbCard field values (objects are for Statement class).
    String varType = ICV_VAL_CREDIT;
    String varClerk = getLdbCardId();
    String varComment = new StringBuffer(ICV_ORDER_PREFIX)
      .append(varTransaction.getOrderNumber())
      .append(ICV_ORDER_SEPARATOR)    
      .append(varTransaction.getTransactionNumber())
      .append(ICV_ORDER_SUFFIX)
      .toString();
    String varAccount = varOrder.getPan();
    String varExpiry = varOrder.getExpiry().substring(2);
    String varAmount = convertAmount(varTransaction.getAmount());
    String varAddress = varOrder.getAddress();
    if (varAddress == null)
      varAddress = "";
    String varZipCode = varOrder.getPostalCode();
    if (varZipCode == null)
      varZipCode = "";

    // Logic
        
    // Create a statement for the specific transaction type and send
    //  in all the needed information. We pull info from the credit
    //  object, which itself merely delegates a lot of stuff to the
    //  underlying transaction.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.credit()\n")
        .append("   TransactionType = ").append(varType).append("\n   ")
        .append(ICV_KEY_CLERK).append(" = ").append(varClerk).append("\n   ")
        .append(ICV_KEY_COMMENT).append(" = ").append(varComment).append("\n   ")
        .append(ICV_KEY_ACCOUNT).append(" = ").append(varOrder.getObscurePan()).append("\n   ")
        .append(ICV_KEY_EXPIRY).append(" = ").append(varExpiry).append("\n   ")
        .append(ICV_KEY_AMOUNT).append(" = ").append(varAmount).append("\n   ")
        .append(ICV_KEY_ADDRESS).append(" = ").append(varAddress).append("\n   ")
        .append(ICV_KEY_ZIP_CODE).append(" = ").append(varZipCode).append("\n").toString());
    
    // From this point on we may get an ICVerify-specific error.
    try
      {

      // Synchronize on the ICVerify connection since it isn't thread-safe.
      synchronized (objConnection)
        {

        // Create statement and set keys/values in statement
        Statement varStatement = objConnection.createTransactionStatement();
        varStatement.set(ICV_KEY_TYPE, varType);
        varStatement.set(ICV_KEY_CLERK, varClerk);
        varStatement.set(ICV_KEY_COMMENT, varComment);
        varStatement.set(ICV_KEY_ACCOUNT, varAccount);
        varStatement.set(ICV_KEY_EXPIRY, varExpiry);
        varStatement.set(ICV_KEY_AMOUNT, varAmount);
        varStatement.set(ICV_KEY_ADDRESS, varAddress);
        varStatement.set(ICV_KEY_ZIP_CODE, varZipCode);

        varStatement.execute();
        // Extract the results to determine the transaction's status. This is an all-or-nothing proposition,
        //  so we test only for a resounding yes.
        if (varStatement.get(ICV_KEY_STATUS).equals(ICV_VAL_APPROVED))
          {
          varStatus = true;
          pmeParmCredit.setApproval(varStatement.get(ICV_KEY_APPROVAL));
          pmeParmCredit.setReason(null);
          }
        else // must be declined
          {
          varStatus = false;
          // Note the decline reason for the log
          pmeParmCredit.setReason(varStatement.get(ICV_KEY_REASON));
          }
        varStatement.disconnect();
        }
  
      }
      
    catch (ICVException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount ICVException caught.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21010).toString());
      ErrorLog.logError("LdbCard", "2011", e, getMerchant(), getAccountNumber(), getUser(), getObscurePassword(), getUrl());
      if (e.getNextException() != null)
        ErrorLog.printStackTrace(e.getNextException());
      throw new ETillAbortOperation((short) 15, (short) 21010);
      }

    // Tracing the status after the fact will be a problem when this function
    //  comes in to the payment procssing thread and we change the credit
    //  object outside of the transaction block.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.credit()\n")
        .append("   ApprovalCode = ").append(pmeParmCredit.getApproval()).append("\n   ")
        .append(ICV_KEY_REASON).append(" = ").append(pmeParmCredit.getReason()).append("\n").toString());

    // This will be used to update the credit
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.captureCredit()");
    return varStatus;
    }

  /**
   * Void credit on a LdbCardCredit object. When a void credit is
   * successful, it will set in the LdbCardCredit a value indicating the approval
   * code; when a void credit is declined, the returned result will be property
   * noted in the order reason field.
   * <p>
   * We facilitate communication with LdbCard via the ICVerify system. 
   * 
   * @param  pmeParmCredit
   *           LdbCardCredit we are voiding credit for.
   *           
   * @return  <b>true</b> if the void was okay; <b>false</b> if not.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of a problem voiding the credit.
   */

  public boolean voidCredit(LdbCardCredit pmeParmCredit)
    throws ETillAbortOperation
    {
    // Sends a CreditVoid for the full transaction amount rather than a caller-supplied one,
    // together with the approval code stored on the credit.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.voidCredit()");

    // Variables
    boolean varStatus = false;
    Transaction varTransaction = pmeParmCredit.getFrameworkCredit();
    LdbCardOrder varOrder = (LdbCardOrder) varTransaction.getOrder().getCassetteOrder();
    
    // LdbCard field values (objects are for Statement class).
    String varType = ICV_VAL_VOID_C;
    String varClerk = getLdbCardId();
    String varComment = new StringBuffer(ICV_ORDER_PREFIX)
      .append(varTransaction.getOrderNumber())
      .append(ICV_ORDER_SEPARATOR)    
      .append(varTransaction.getTransactionNumber())
      .append(ICV_ORDER_SUFFIX)
      .toString();
    String varAccount = varOrder.getPan();
    String varExpiry = varOrder.getExpiry().substring(2);
    String varAmount = convertAmount(varTransaction.getAmount());
    String varApproval = pmeParmCredit.getApproval();
    String varAddress = varOrder.getAddress();
    if (varAddress == null)
      varAddress = "";
    String varZipCode = varOrder.getPostalCode();
    if (varZipCode == null)
      varZipCode = "";

    // Logic
        
    // Create a statement for the specific transaction type and send
    //  in all the needed information. We pull info from the credit
    //  object, which itself merely delegates a lot of stuff to the
    //  underlying transaction.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.voidcredit()\n")
        .append("   TransactionType = ").append(varType).append("\n   ")
        .append(ICV_KEY_CLERK).append(" = ").append(varClerk).append("\n   ")
        .append(ICV_KEY_COMMENT).append(" = ").append(varComment).append("\n   ")
        .append(ICV_KEY_ACCOUNT).append(" = ").append(varOrder.getObscurePan()).append("\n   ")
        .append(ICV_KEY_EXPIRY).append(" = ").append(varExpiry).append("\n   ")
        .append(ICV_KEY_AMOUNT).append(" = ").append(varAmount).append("\n   ")
        .append(ICV_KEY_APPROVAL).append(" = ").append(varApproval).append("\n   ")
        .append(ICV_KEY_ADDRESS).append(" = ").append(varAddress).append("\n   ")
        .append(ICV_KEY_ZIP_CODE).append(" = ").append(varZipCode).append("\n").toString());
    
    // From this point on we may get an ICVerify-specific error.
    try
      {

      // Synchronize on the ICVerify connection since it isn't thread-safe.
      synchronized (objConnection)
        {

        // Create statement and set keys/values in statement
        Statement varStatement = objConnection.createTransactionStatement();
        varStatement.set(ICV_KEY_TYPE, varType);
        varStatement.set(ICV_KEY_CLERK, varClerk);
        varStatement.set(ICV_KEY_COMMENT, varComment);
        varStatement.set(ICV_KEY_ACCOUNT, varAccount);
        varStatement.set(ICV_KEY_EXPIRY, varExpiry);
        varStatement.set(ICV_KEY_AMOUNT, varAmount);
        varStatement.set(ICV_KEY_APPROVAL, varApproval);
        varStatement.set(ICV_KEY_ADDRESS, varAddress);
        varStatement.set(ICV_KEY_ZIP_CODE, varZipCode);

        varStatement.execute();
        // Extract the results to determine the transaction's status. This is an all-or-nothing proposition,
        //  so we test only for a resounding yes.
        if (varStatement.get(ICV_KEY_STATUS).equals(ICV_VAL_APPROVED))
          {
          varStatus = true;
          pmeParmCredit.setApproval(varStatement.get(ICV_KEY_APPROVAL));
          pmeParmCredit.setReason(null);
          }
        else // must be declined
          {
          varStatus = false;
          // Note the decline reason for the log
          pmeParmCredit.setReason(varStatement.get(ICV_KEY_REASON));
          }
        varStatement.disconnect();
        }
  
      }
      
    catch (ICVException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount ICVException caught.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21010).toString());
      ErrorLog.logError("LdbCard", "2011", e, getMerchant(), getAccountNumber(), getUser(), getObscurePassword(), getUrl());
      if (e.getNextException() != null)
        ErrorLog.printStackTrace(e.getNextException());
      throw new ETillAbortOperation((short) 15, (short) 21010);
      }

    // Tracing the status after the fact will be a problem when this function
    //  comes in to the payment procssing thread and we change the credit
    //  object outside of the transaction block.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.voidcredit()\n")
        .append("   ApprovalCode = ").append(pmeParmCredit.getApproval()).append("\n   ")
        .append(ICV_KEY_REASON).append(" = ").append(pmeParmCredit.getReason()).append("\n").toString());

    // This will be used to update the credit
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.voidCredit()");
    return varStatus;
    }

  /**
   * Settle a LdbCardBatch object. When a settlement is
   * successful, it will set in the LdbCardBatch a value indicating the approval
   * code; when a settlement is declined, the returned result will be property
   * noted in the batch reason field.
   * <p>
   * We facilitate communication with LdbCard via the ICVerify system.
   * 
   * @param  pmeParmBatch
   *           LdbCardBatch we are settling.
   * 
   * @return  <b>true</b> if the settlement was okay; <b>false</b> if not.
   * 
   * @exception  ETillAbortOperation
   *               Thrown in the event of a problem settling batches.
   */

  public boolean settleBatch(LdbCardBatch pmeParmBatch)
    throws ETillAbortOperation
    {
    // Sends only the type and clerk. Nothing in the request identifies pmeParmBatch; the result is
    // recorded on whichever batch object is passed in.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("LdbCard", "LdbCardAccount.settleBatch()");

    // Variables
    boolean varStatus = false;
    
    // LdbCard field values (objects are for Statement class).
    String varType = ICV_VAL_SETTLE;
    String varClerk = getLdbCardId();

    // Logic
        
    // Create a statement for the specific transaction type and send
    //  in all the needed information. 
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.settleBatch()\n")
        .append("   TransactionType = ").append(varType).append("\n   ")
        .append(ICV_KEY_CLERK).append(" = ").append(varClerk).append("\n").toString());
    
    // From this point on we may get an ICVerify-specific error.
    try
      {

      // Synchronize on the ICVerify connection since it isn't thread-safe.
      synchronized (objConnection)
        {

        // Create statement and set keys/values in statement
        Statement varStatement = objConnection.createTransactionStatement();
        varStatement.set(ICV_KEY_TYPE, varType);
        varStatement.set(ICV_KEY_CLERK, varClerk);

        varStatement.execute();
        // Extract the results to determine the transaction's status. This is an all-or-nothing proposition,
        //  so we test only for a resounding yes.
        if (varStatement.get(ICV_KEY_STATUS).equals(ICV_VAL_APPROVED))
          {
          varStatus = true;
          pmeParmBatch.setApproval(varStatement.get(ICV_KEY_APPROVAL));
          pmeParmBatch.setReason(null);
          }
        else // must be declined
          {
          varStatus = false;
          // Note the decline reason for the log
          pmeParmBatch.setReason(varStatement.get(ICV_KEY_REASON));
          }
        varStatement.disconnect();
        }
  
      }
      
    catch (ICVException e)
      {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("LdbCard", new StringBuffer("LdbCardAccount ICVException caught.\n")
          .append("\tPRC = ").append(15).append("\n")
          .append("\tSRC = ").append(21010).toString());
      ErrorLog.logError("LdbCard", "2011", e, getMerchant(), getAccountNumber(), getUser(), getObscurePassword(), getUrl());
      if (e.getNextException() != null)
        ErrorLog.printStackTrace(e.getNextException());
      throw new ETillAbortOperation((short) 15, (short) 21010);
      }

    // Tracing the status after the fact will be a problem when this function
    //  comes in to the payment procssing thread and we change the batch
    //  object outside of the transaction block.
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("LdbCard", new StringBuffer("ICVerifyTransaction.settle()\n")
        .append("   ApprovalCode = ").append(pmeParmBatch.getApproval()).append("\n   ")
        .append(ICV_KEY_REASON).append(" = ").append(pmeParmBatch.getReason()).append("\n").toString());

    // This will be used to update the batch
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("LdbCard", "LdbCardAccount.settleBatch()");
    return varStatus;
    }

  /** 
   * Convert the transaction amount to the LdbCard string
   * representation of that amount based on the known currency.
   * <p>
   * The NumberFormat instance is completely reusable. The
   * currency will not be changing for an account and there are
   * no interdependant state changes in the routines we use.
   * 
   * @param pmeParmAmount
   *          Amount we are about to report as part of a transaction.
   *          
   * @return Formatted amount.
   */

  private String convertAmount(int pmeParmAmount)
    {
    synchronized (objFormatter)
      {
      // Scales the integer amount by ten to the power objDoubleExp10, then formats it in the
      // account's locale. With an exponent of -2, 1234 becomes 12.34 and prints with exactly two
      // fraction digits, so 1200 prints as 12.00. An English locale also groups thousands, so
      // 123456 prints as 1,234.56. With an exponent of 0 the amount prints unscaled; with an
      // exponent of 2, 5 becomes 500. The lock is needed because NumberFormat is not synchronized
      // and one formatter serves every thread that uses this account.
      return objFormatter.format(pmeParmAmount * Math.pow(10, objDoubleExp10));
      }
    }

// End of Class LdbCardAccount
  }
