/*
 * Keeps, for each merchant number, the BankServ ACH merchant PIN in a static in-memory table and
 * mirrors it in table BankServACHPaySys. initializeClass() fills the table from the database. The
 * admin methods createObject, modifyObject and deleteObject change the in-memory state at once,
 * but they only enlist the object with the thread's commit point. The Archivable methods
 * createRecord, updateRecord and deleteRecord, each given a connection, write the row. Each SQL
 * failure in those methods is logged and becomes ETillAbortOperation(14, 0). A failure while
 * loading becomes ETillInitException.
 */
package com.ibm.etill.bankservachcassette;

import com.ibm.etill.bankservcommon.BankServReturnCodes;
import com.ibm.etill.framework.admin.PaySystemAdmin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The BankServ ACH payment system of a merchant: the merchant PIN that BankServ assigned,
 * kept in table BankServACHPaySys.
 */
public class BankServACHPaymentSystem implements
    PaymentAPIConstants, BankServACHConstants, BankServReturnCodes, Archivable {

  //Collection of BankServACHPaymentSystem objects keyed on Merchant Number
  private static Hashtable paymentSystemCollection = new Hashtable();

  //The corresponding object from the framework
  PaySystemAdmin frameworkPaySystem = null;

  /** The Merchant Number of this payment system */
  private String merchantNumber = null;

  /** The merchant PIN assigned by BankServ, from the protocol data */
  private String merchantPIN = null;

  //Loads all payment systems from the database
  protected static void initializeClass() {
    // Adds or replaces entries keyed by merchant number. A second call refreshes rows that exist
    // in the database but keeps entries for merchants that have no row.
    retrieveAllRecords();
  }

  /**
   * Scans every framework pay system of the merchant and keeps the one whose cassette name is
   * BankServACH. If several match, the last one enumerated wins. If none match, frameworkPaySystem
   * stays null.
   */
  private BankServACHPaymentSystem(String merchantNumber){
    this.merchantNumber = merchantNumber;
    //From all the PaySystems that have this Merchant Number, find the BankServACH one.
    Hashtable frameworkPaySystems = PaySystemAdmin.getMerchantPaySystems(merchantNumber);
    Enumeration paySystems = frameworkPaySystems.elements();
    while(paySystems.hasMoreElements()){
      PaySystemAdmin frameworkPaySystem = (PaySystemAdmin)paySystems.nextElement();
      // Calling equals on the literal keeps a pay system with a null cassette name from throwing.
      if ("BankServACH".equals(frameworkPaySystem.getCassetteName())){
        this.frameworkPaySystem = frameworkPaySystem;
      }
    }
  }

  /**
   * The null guard is needed because Hashtable.get rejects a null key with NullPointerException.
   * An unknown merchant number also returns null.
   */
  protected static BankServACHPaymentSystem obtainObject(String merchantNum) {
    if (merchantNum == null)
      return null;
    return (BankServACHPaymentSystem)paymentSystemCollection.get(merchantNum);
  }

  /**
   * A payment system can be used once its merchant PIN is set.
   */
  public boolean objectValid () {
    // False for an object created without $MERCHANTPIN until a later modify supplies one.
    return merchantPIN != null;
  }

// CREATE

  protected static BankServACHPaymentSystem createObject (
      AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("BankServACH", "BankServACHPaymentSystem.createObject");
    }

    // Must not be null, because the Hashtable put that follows rejects a null key with
    // NullPointerException.
    String merchantNumber = (String)request.getValue("MERCHANTNUMBER");

    // Nothing checks for an existing entry. A create for a merchant number already in the table
    // replaces the earlier object in memory.
    BankServACHPaymentSystem paymentSystem = new BankServACHPaymentSystem(merchantNumber);

    // The PIN is optional at create time. When it is absent, the field stays null and
    // objectValid() returns false.
    String merchantPIN = (String)protocolKeywords.get("$MERCHANTPIN");
    if (merchantPIN != null) {
      paymentSystem.setMerchantPIN(merchantPIN);
    }

    //Add the new object to the collection.
    paymentSystemCollection.put(merchantNumber, paymentSystem);

    //Add this object to the commit record so that it will also be added to the database,
    // should the commit succeed.
    Supervisor.getThreadCommitPoint().addToCreateList(paymentSystem);

    // Codes (0, 0) report success. They are set only after the object is enlisted for the database
    // insert.
    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("BankServACH", "BankServACHPaymentSystem.createObject");
    }

    return paymentSystem;
  }

// MODIFY
  protected void modifyObject (AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("BankServACH", "BankServACHPaymentSystem.modifyObject");
    }

    // A missing keyword keeps the current PIN. The object is still enlisted below, so the update
    // rewrites the same value.
    String merchantPIN = (String)protocolKeywords.get("$MERCHANTPIN");
    if (merchantPIN != null) {
      setMerchantPIN(merchantPIN);
    }

    // Memory already holds the new PIN. The database row changes only when updateRecord runs with
    // a connection.
    Supervisor.getThreadCommitPoint().addToUpdateList(this);

    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("BankServACH", "BankServACHPaymentSystem.modifyObject");
    }
  }

// DELETE

  protected void deleteObject (AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("BankServACH", "BankServACHPaymentSystem.deleteObject");
    }

    // The table entry is removed by the request's merchant number. deleteRecord later deletes by
    // this object's own merchant number.
    String merchantNumber = (String)request.getValue("MERCHANTNUMBER");

    //Remove the object from the collection.
    paymentSystemCollection.remove(merchantNumber);

    // After this line the object is no longer reachable through obtainObject, but it stays
    // enlisted so its row can be deleted.
    Supervisor.getThreadCommitPoint().addToDeleteList(this);

    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("BankServACH", "BankServACHPaymentSystem.deleteObject");
    }
  }

  private void setMerchantPIN(String value) {merchantPIN = value;}

  public String getMerchantNumber() {return merchantNumber;}

  /** The merchant PIN assigned by BankServ */
  public String getMerchantPIN() {return merchantPIN;}

  // the PIN is masked
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("merchantNumber     =  ").append(merchantNumber).append("\n");
    // Prints a fixed mask instead of the PIN, so the trace output written by the record methods
    // does not carry it. A null PIN prints as null.
    buf.append("merchantPIN        =  ").append(merchantPIN == null ? null : "********").append("\n");
    return buf.toString();
  }

  //-----------------------------------------------------------------------
  // Database record manipulation
  //-----------------------------------------------------------------------

  private static String sqlCreate = new StringBuffer()
  .append("INSERT INTO ")
  .append(ETillArchive.geteTillDatabaseOwner())
  .append(".")
  .append("BankServACHPaySys")
  .append(" ( ")
  .append("MerchantNumber").append(",")
  .append("MerchantPIN")
  .append(")")
  .append("VALUES (?,?)")
  .toString();

  /**
   * Binds parameter 1 to MerchantNumber and parameter 2 to MerchantPIN, in the column order of
   * sqlCreate. index++ yields 1 and then 2.
   */
  public void createRecord(java.sql.Connection conn) throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("BankServACH", "BankServACHPaymentSystem.createRecord");
    }

      try {
        PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
        int index = 1;
        pstmt.clearParameters();

        ETillArchive.addString(this.merchantNumber, pstmt, index++);
        ETillArchive.addString(this.merchantPIN, pstmt, index++);

        if (Trace.isAnyoneTracing()) {
          Trace.traceDatabaseWrite("BankServACH", sqlCreate + "\n" + this.toString());
        }
        pstmt.executeUpdate();
        pstmt.close();

      } catch (SQLException sqlex) {
        // Logs with the merchant number, then aborts with primary code 14. deleteRecord uses the
        // same pattern, and updateRecord differs only in its error id.
        ErrorLog.logError("BankServACH", "6001", sqlex,
            this.merchantNumber, sqlex.toString());
            throw new ETillAbortOperation((short)14, (short)0);
      }

      if(Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("BankServACH", "BankServACHPaymentSystem.createRecord");
      }
  }

  /**
   * Built once when the class is initialized, so the owner prefix is whatever ETillArchive returns
   * at that moment. SET holds parameter 1, the PIN, and WHERE holds parameter 2, the merchant
   * number.
   */
  private static String sqlUpdate = new StringBuffer()
  .append("UPDATE ")
  .append(ETillArchive.geteTillDatabaseOwner())
  .append(".")
  .append("BankServACHPaySys")
  .append(" SET ")
  .append("MerchantPIN").append("=? ")
  .append("WHERE ")
  .append("MerchantNumber").append(" = ?")
  .toString();

  public void updateRecord(java.sql.Connection conn) throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("BankServACH", "BankServACHPaymentSystem.updateRecord");
    }

      try {
        PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
        int index = 1;
        pstmt.clearParameters();

        // The bind order follows sqlUpdate: the PIN goes to index 1 and the merchant number to
        // index 2.
        ETillArchive.addString(this.merchantPIN, pstmt, index++);
        ETillArchive.addString(this.merchantNumber, pstmt, index++);

        if (Trace.isAnyoneTracing()) {
          Trace.traceDatabaseWrite("BankServACH", sqlUpdate + "\n" + this.toString());
        }
        // The update count is not checked. If no row has this merchant number, zero rows change
        // and no error is raised.
        pstmt.executeUpdate();
        pstmt.close();

      } catch (SQLException sqlex) {
        ErrorLog.logError("BankServACH", "6002", sqlex,
            this.merchantNumber, sqlex.toString());
        throw new ETillAbortOperation((short)14, (short)0);
      }

      if(Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("BankServACH", "BankServACHPaymentSystem.updateRecord");
      }
  }

  /**
   * Deletes by merchant number only. With one placeholder, the delete binds index 1 directly.
   */
  private static String sqlDelete = new StringBuffer()
  .append("DELETE FROM ")
  .append(ETillArchive.geteTillDatabaseOwner())
  .append(".")
  .append("BankServACHPaySys")
  .append(" WHERE ")
  .append("MerchantNumber").append(" = ?")
  .toString();

  public void deleteRecord(java.sql.Connection conn) throws ETillAbortOperation  {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("BankServACH", "BankServACHPaymentSystem.deleteRecord");
    }

      try {
        PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
        pstmt.clearParameters();

        ETillArchive.addString(this.merchantNumber, pstmt, 1);

        if (Trace.isAnyoneTracing()) {
          Trace.traceDatabaseWrite("BankServACH", sqlDelete + "\n" + this.toString());
        }
        // As with update, deleting a merchant number that has no row affects zero rows silently.
        pstmt.executeUpdate();
        pstmt.close();

      } catch (SQLException sqlex) {
        ErrorLog.logError("BankServACH", "6003", sqlex,
            this.merchantNumber, sqlex.toString());
            throw new ETillAbortOperation((short)14, (short)0);
      }

      if(Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("BankServACH", "BankServACHPaymentSystem.deleteRecord");
      }
  }

  /**
   * Unlike the static statements, this SQL is built at call time. Each row goes through the
   * constructor, which scans the framework pay systems again for that merchant.
   */
  private static void retrieveAllRecords() {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("BankServACH", "BankServACHPaymentSystem.retrieveAllRecords");
    }

    String sqlRetrieve = new StringBuffer()
    .append("SELECT * FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("BankServACHPaySys")
    .toString();

    try {
      ETillArchive database = new ETillArchive();

      try {
        ResultSet rs = database.beginQuery(sqlRetrieve);

        // A row whose MerchantNumber reads as null would make the put below throw, so every stored
        // row needs a merchant number.
        while (rs.next()) {
          BankServACHPaymentSystem paymentSystem =
              new BankServACHPaymentSystem(ETillArchive.readString(rs, "MerchantNumber"));
          paymentSystem.setMerchantPIN(ETillArchive.readString(rs, "MerchantPIN"));

          paymentSystemCollection.put(paymentSystem.getMerchantNumber(), paymentSystem);

          if (Trace.isAnyoneTracing()) {
            Trace.traceDatabaseRead("BankServACH", paymentSystem.toString() );
          }
        }
      }
      finally { database.endQuery();}

    } catch (SQLException sqlex) {
      ErrorLog.logError("BankServACH", "6000", sqlex, sqlex.toString());
      // No throws clause declares this exception, so ETillInitException must be unchecked. It
      // propagates through initializeClass to its caller.
      throw new ETillInitException("SQL exception while reading BankServACHPaySys", 0);
    }

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("BankServACH", "BankServACHPaymentSystem.retrieveAllRecords");
    }
  }

  //-----------------------------------------------------------------------
  // Request Validation: the keyword values are checked by the cassette's validation table
  //-----------------------------------------------------------------------

  public static void validateCreateRequest(AdminRequest request, APIResponse response)
  throws ETillAbortOperation {
    // Accepts every create request by setting success codes (0, 0). No checks are made here.
    response.setReturnCodes((short)0, (short)0);
  }

  public static void validateModifyRequest(AdminRequest request, APIResponse response)
  throws ETillAbortOperation {
    // Like create validation, this always reports success.
    response.setReturnCodes((short)0, (short)0);
  }
}
