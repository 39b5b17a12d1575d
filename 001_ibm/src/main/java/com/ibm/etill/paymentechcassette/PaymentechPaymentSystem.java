/*
 * Keeps an in-memory registry, keyed by merchant number, of Paymentech pay systems that hold
 * presenter and submitter credentials, and mirrors it to the PaymentechPaySys table. At startup,
 * initializeClass reads every row into the registry. createObject, modifyObject and deleteObject
 * change the registry at once and enlist the object with the thread's commit point, so the
 * matching database change happens only if the commit succeeds. createRecord, updateRecord and
 * deleteRecord hold the SQL for those changes. startObject, stopObject and deleteObject pass the
 * call on to the merchant's PaymentechDivision objects, and each instance also links to the
 * framework pay system whose cassette name is "Paymentech".
 */
package com.ibm.etill.paymentechcassette;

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
 * A class that encapsulates a Paymentech payment system
 *
 */

public class PaymentechPaymentSystem implements
    PaymentAPIConstants, PaymentechConstants, PaymentechReturnCodes, Archivable {

  private static String Copyright() {
    return
        " Licensed Materials - Property of ExampleCo " +
        "(c) Copyright ExampleCo Inc. 1997, 2001.  " +
        "All Rights Reserved.   US Government Users" +
        " Restricted Rights - Use, duplication or  disclosure " +
        "restricted by GSA ADP Schedule Contract with ExampleCo Inc.";
  }

  //Collection of PaymentechPaymentSystem objects keyed on Merchant Number
  private static Hashtable paymentSystemCollection = new Hashtable();

  //The corresponding object from the framework
  PaySystemAdmin frameworkPaySystem = null;

  // Instance variables

  /** The Merchant Number of this payment system */
  private String merchantNumber = null;

  /** A Paymentech-specific field, from the protocol data */
  private String presenterID = null;

  /** A Paymentech-specific field, from the protocol data */
  private String presenterPassword = null;

  /** A Paymentech-specific field, from the protocol data */
  private String submitterID = null;

  /** A Paymentech-specific field, from the protocol data */
  private String submitterPassword = null;

  //Loads all payment systems from the database
  protected static void initializeClass() {

    // Must run before obtainObject can find anything, because the registry starts empty and only
    // this load and createObject put entries into it.
    retrieveAllRecords();
  }

  /**
   * Private, so instances come only from createObject and retrieveAllRecords. It sets the merchant
   * number and the framework link, and leaves all four credential fields null until the caller
   * sets them.
   */
  private PaymentechPaymentSystem(String merchantNumber){
    //Establish relationship to the corresponding object from the framework.
    //Since this is Paymentech, find it by cassette name.

    this.merchantNumber = merchantNumber;
    //From all the PaySystems that have this Merchant Number, find the Paymentech one.
    Hashtable frameworkPaySystems = PaySystemAdmin.getMerchantPaySystems(merchantNumber);
    // Walks every framework pay system of the merchant. If several have the cassette name
    // Paymentech, the last one the Hashtable enumerates wins. If none does, frameworkPaySystem
    // stays null.
    Enumeration paySystems = frameworkPaySystems.elements();
    while(paySystems.hasMoreElements()){
      PaySystemAdmin frameworkPaySystem = (PaySystemAdmin)paySystems.nextElement();
      if (frameworkPaySystem.getCassetteName().equals("Paymentech")){
        this.frameworkPaySystem = frameworkPaySystem;
      }
    }
  }

  /**
   * Returns null when no pay system is registered under merchantNum, for example before
   * initializeClass has run or after deleteObject has removed the entry.
   */
  protected static PaymentechPaymentSystem obtainObject(String merchantNum) {
    return (PaymentechPaymentSystem)paymentSystemCollection.get(merchantNum);
  }


  //-----------------------------------------------------------------------
  // Runtime
  //-----------------------------------------------------------------------

  /**
  * Start the pay system which causes all of its children divisions to
  * be started as well
  */

  public void startObject (AdminRequest request, APIResponse response)
  throws ETillAbortOperation {

    // Each trace call sits behind isAnyoneTracing, so no trace strings are built while tracing is
    // off.
    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.startObject");
    }

    // Divisions are looked up by the MERCHANTNUMBER in the request, not by this object's
    // merchantNumber field, so the two must match for the call to reach this pay system's own
    // divisions.
    Enumeration divisions = PaymentechDivision.getMerchantDivisions((String)request.getValue("MERCHANTNUMBER"));
    // The loop variable e and divisions are the same Enumeration, so each nextElement call on
    // divisions also moves e along.
    for (Enumeration e=divisions; e.hasMoreElements();){
      PaymentechDivision division = (PaymentechDivision)divisions.nextElement();
      division.startObject();
    }

    // Both return codes are set to zero only after every division has started. If a division call
    // throws, control never reaches this line.
    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.startObject");
    }
  }


  /**
  * Stop a pay system and all of its children divisions.
  */

  public void stopObject (AdminRequest request, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.stopObject");
    }

    // Uses the same request-keyed lookup and loop as startObject, stopping each division in the
    // order the enumeration yields them.
    Enumeration divisions = PaymentechDivision.getMerchantDivisions((String)request.getValue("MERCHANTNUMBER"));
    for (Enumeration e=divisions; e.hasMoreElements();){
      PaymentechDivision division = (PaymentechDivision)divisions.nextElement();
      division.stopObject();
    }

    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.stopObject");
    }
  }

  /**
   * Checks whether all presenter and submitter fields of this PaySystem are set.
   */
  public boolean objectValid () {

    // Valid only when all four credentials are non-null, and an empty string counts as set. For
    // example, a create that supplies only $PRESENTERID stores an object for which this returns
    // false.
    boolean objectValid = true;
    if ((this.presenterID == null)
      || (this.presenterPassword == null)
      || (this.submitterID == null)
      || (this.submitterPassword == null)) {
      objectValid = false;
    }
    return objectValid;
  }


//-----------------------------------------------------------------------
// Administration
//-----------------------------------------------------------------------

// CREATE

  protected static PaymentechPaymentSystem createObject (
      AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.createObject");
    }

    // The request's merchant number becomes the registry key. Creating twice with the same number
    // replaces the earlier entry, because Hashtable.put overwrites.
    String merchantNumber = (String)request.getValue("MERCHANTNUMBER");

    PaymentechPaymentSystem paymentSystem = new PaymentechPaymentSystem(merchantNumber);

    //-----------------------------
    //Paymentech unique parameters
    //-----------------------------
    String presenterID = (String)protocolKeywords.get("$PRESENTERID");
    String presenterPassword = (String)protocolKeywords.get("$PRESENTERPASSWORD");
    String submitterID = (String)protocolKeywords.get("$SUBMITTERID");
    String submitterPassword = (String)protocolKeywords.get("$SUBMITTERPASSWORD");

    //Todo: verify keyword values for correctness.

    if (presenterID != null) {
      // A credential is copied only when its keyword is present, so any keyword left out keeps
      // that field null in the new object.
      paymentSystem.setPresenterID(presenterID);
    }

    if (presenterPassword != null) {
      paymentSystem.setPresenterPassword(presenterPassword);
    }

    if (submitterID != null) {
      paymentSystem.setSubmitterID(submitterID);
    }

    if (submitterPassword != null) {
      paymentSystem.setSubmitterPassword(submitterPassword);
    }

    //Add the new object to the collection.
    paymentSystemCollection.put(merchantNumber, paymentSystem);

    //Add this object to the commit record so that it will also be added to the database,
    // should the commit succeed.
    Supervisor.getThreadCommitPoint().addToCreateList(paymentSystem);

    // The new object is already in the registry and visible to obtainObject here, even though its
    // database insert waits on the commit.
    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.createObject");
    }

    return paymentSystem;
  }

// MODIFY
  protected void modifyObject (AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.modifyObject");
    }

    //-----------------------------
    //Paymentech unique parameters
    //-----------------------------
    String presenterID = (String)protocolKeywords.get("$PRESENTERID");
    String presenterPassword = (String)protocolKeywords.get("$PRESENTERPASSWORD");
    String submitterID = (String)protocolKeywords.get("$SUBMITTERID");
    String submitterPassword = (String)protocolKeywords.get("$SUBMITTERPASSWORD");

    //Todo: verify keyword values for correctness.

    if (presenterID != null) {
      // Only keywords that are present overwrite fields. A missing keyword keeps the current
      // value, so a modify cannot reset a credential to null.
      setPresenterID(presenterID);
    }

    if (presenterPassword != null) {
      setPresenterPassword(presenterPassword);
    }

    if (submitterID != null) {
      setSubmitterID(submitterID);
    }

    if (submitterPassword != null) {
      setSubmitterPassword(submitterPassword);
    }

    //Add this object to the commit record so that it will also be modified on the database,
    // should the commit succeed.
    Supervisor.getThreadCommitPoint().addToUpdateList(this);

    // The in-memory fields have already changed by this point, while the database update waits on
    // the commit outcome.
    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.modifyObject");
    }

  }

// DELETE

  protected void deleteObject (AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.deleteObject");
    }

    // The registry key removed below comes from the request, not from this.merchantNumber, so it
    // is the entry the request names that disappears.
    String merchantNumber = (String)request.getValue("MERCHANTNUMBER");

    //Delete all children
    Enumeration divisions = PaymentechDivision.getMerchantDivisions((String)request.getValue("MERCHANTNUMBER"));
    // The child divisions are deleted before this pay system leaves the registry and before it
    // joins the delete list.
    for (Enumeration e=divisions; e.hasMoreElements();){
      PaymentechDivision division = (PaymentechDivision)divisions.nextElement();
      division.deleteObject();
    }

    //Remove the object from the collection.
    paymentSystemCollection.remove(merchantNumber);

    //Add this object to the commit record so that it will also be deleted from the database,
    // should the commit succeed.
    Supervisor.getThreadCommitPoint().addToDeleteList(this);

    // Sets both return codes to zero once the children, the registry entry and the commit
    // enlistment are all done.
    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.deleteObject");
    }
  }

// OBJECT PARAMETER ACCESS
  /** Sets the Presenter ID */
  private void setPresenterID(String value) {presenterID = value;}
  /** Sets the Presenter Password */
  private void setPresenterPassword(String value) {presenterPassword = value;}
  /** Sets the Submitter ID */
  private void setSubmitterID(String value) {submitterID = value;}
  /** Sets the Submitter Password */
  private void setSubmitterPassword(String value) {submitterPassword = value;}

  /** The value of the Merchant Number */
  public String getMerchantNumber() {return merchantNumber;}

  /** The value of the Presenter ID, from the protocol data */
  public String getPresenterID() {return presenterID;}

  /** The value of the Presenter Password, from the protocol data */
  public String getPresenterPassword() {return presenterPassword;}

  /** The value of the Submitter ID, from the protocol data */
  public String getSubmitterID() {return submitterID;}

  /** The value of the Submitter Password, from the protocol data */
  public String getSubmitterPassword() {return submitterPassword;}

  //-----------------------------------------------------------------------
  // Dump for troubleshooting (passwords are masked)
  //-----------------------------------------------------------------------
  public String toString() {
    // Builds a multi-line dump used by the database trace calls, one "name = value" line per
    // field.
    StringBuffer buf = new StringBuffer();
    buf.append("merchantNumber     =  ").append(merchantNumber).append("\n");
    buf.append("presenterID        =  ").append(presenterID).append("\n");
    // The conditional yields asterisks for a set password and null for an unset one, and
    // StringBuffer.append writes a null String as the text null.
    buf.append("presenterPassword  =  ").append(presenterPassword == null ? null : "********").append("\n");
    buf.append("submitterID        =  ").append(submitterID).append("\n");
    buf.append("submitterPassword  =  ").append(submitterPassword == null ? null : "********").append("\n");
    return buf.toString();
  }

  //-----------------------------------------------------------------------
  // Database record manipulation
  //-----------------------------------------------------------------------

  //***** CREATE *****

  private static String sqlCreate = new StringBuffer()
  .append("INSERT INTO ")
  .append(ETillArchive.geteTillDatabaseOwner())
  .append(".")
  .append("PaymentechPaySys")
  .append(" ( ")
  .append("MerchantNumber").append(",")
  .append("PresenterID").append(",")
  .append("PresenterPassword").append(",")
  .append("SubmitterID").append(",")
  .append("SubmitterPassword")
  .append(")")
  .append("VALUES (?,?,?,?,?)")
  .toString();

  /**
   * Inserts one PaymentechPaySys row from the current field values. The binding order must match
   * the column list in sqlCreate: merchant number, presenter ID, presenter password, submitter ID,
   * submitter password.
   */
  public void createRecord(java.sql.Connection conn) throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.createRecord");
    }

      try {

        PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
        // Starts at 1 because JDBC parameters are one-based. Each addString call uses the index
        // and then increments it, so five calls fill placeholders 1 to 5.
        int index = 1;
        pstmt.clearParameters();

        ETillArchive.addString(this.merchantNumber, pstmt, index++);
        ETillArchive.addString(this.presenterID, pstmt, index++);
        ETillArchive.addString(this.presenterPassword, pstmt, index++);
        ETillArchive.addString(this.submitterID, pstmt, index++);
        ETillArchive.addString(this.submitterPassword, pstmt, index++);

        if (Trace.isAnyoneTracing()) {
          Trace.traceDatabaseWrite("Paymentech", sqlCreate + "\n" + this.toString());
        }
        pstmt.executeUpdate();
        pstmt.close();

      } catch (SQLException sqlex) {
        // Every SQLException is logged with the merchant number and rethrown as
        // ETillAbortOperation, so callers see only the framework exception type.
        ErrorLog.logError("Paymentech", "9001", sqlex, null,
            this.merchantNumber, sqlex.toString());
            throw new ETillAbortOperation((short)14, (short)0);
      }

      if(Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.createRecord");
      }
  }

  //***** UPDATE *****
  //All fields except merchantNumber are updateable
  private static String sqlUpdate = new StringBuffer()
  .append("UPDATE ")
  .append(ETillArchive.geteTillDatabaseOwner())
  .append(".")
  .append("PaymentechPaySys")
  .append(" SET ")
  .append("PresenterID").append("=?, ")
  .append("PresenterPassword").append("=?, ")
  .append("SubmitterID").append("=?, ")
  .append("SubmitterPassword").append("=? ")
  .append("WHERE ")
  .append("MerchantNumber").append(" = ?")
  .toString();

  /**
   * Rewrites the four credential columns of the row whose MerchantNumber matches this object. The
   * merchant number itself is never changed here.
   */
  public void updateRecord(java.sql.Connection conn) throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.updateRecord");
    }

      try {

        PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
        int index = 1;
        pstmt.clearParameters();

        ETillArchive.addString(this.presenterID, pstmt, index++);
        ETillArchive.addString(this.presenterPassword, pstmt, index++);
        ETillArchive.addString(this.submitterID, pstmt, index++);
        ETillArchive.addString(this.submitterPassword, pstmt, index++);
        // The merchant number binds last because its placeholder sits in the WHERE clause after
        // the four SET columns. If no row has that number, executeUpdate changes nothing and
        // returns 0 without an exception, and that count is not checked.
        ETillArchive.addString(this.merchantNumber, pstmt, index++);

        if (Trace.isAnyoneTracing()) {
          Trace.traceDatabaseWrite("Paymentech", sqlUpdate + "\n" + this.toString());
        }
        pstmt.executeUpdate();
        pstmt.close();

      } catch (SQLException sqlex) {
        ErrorLog.logError("Paymentech", "9002", sqlex, null,
            this.merchantNumber, sqlex.toString());
        throw new ETillAbortOperation((short)14, (short)0);
      }

      if(Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.updateRecord");
      }

  }

  //***** DELETE *****

  private static String sqlDelete = new StringBuffer()
  .append("DELETE FROM ")
  .append(ETillArchive.geteTillDatabaseOwner())
  .append(".")
  .append("PaymentechPaySys")
  .append(" WHERE ")
  .append("MerchantNumber").append(" = ?")
  .toString();

  /**
   * Removes the row by merchant number alone, binding that one value to the single placeholder in
   * sqlDelete.
   */
  public void deleteRecord(java.sql.Connection conn) throws ETillAbortOperation  {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.deleteRecord");
    }

      try {

        PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
        int index = 1;
        pstmt.clearParameters();

        ETillArchive.addString(this.merchantNumber, pstmt, index++);

        if (Trace.isAnyoneTracing()) {
          Trace.traceDatabaseWrite("Paymentech", sqlDelete + "\n" + this.toString());
        }
        pstmt.executeUpdate();
        pstmt.close();

      } catch (SQLException sqlex) {
        ErrorLog.logError("Paymentech", "9003", sqlex, null,
            this.merchantNumber, sqlex.toString());
            throw new ETillAbortOperation((short)14, (short)0);
      }

      if(Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.deleteRecord");
      }
  }

  //***** RETRIEVE *****
  private static void retrieveAllRecords() {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.retrieveAllRecords");
    }

    // Built at call time rather than held in a static field like the other statements. SELECT *
    // works because each column is read back by name.
    String sqlRetrieve = new StringBuffer()
    .append("SELECT * FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("PaymentechPaySys")
    .toString();

    try {

      ETillArchive database = new ETillArchive();

      // The inner finally calls endQuery whether the row loop finishes or throws, before the outer
      // catch handles any SQLException.
      try {
        ResultSet rs = database.beginQuery(sqlRetrieve);

        // Each row goes through the private constructor, which also looks up the framework pay
        // system, before its credentials are set and it is put in the registry under its merchant
        // number.
        while (rs.next()) {
          PaymentechPaymentSystem paymentSystem =
              new PaymentechPaymentSystem(ETillArchive.readString(rs, "MerchantNumber"));
          paymentSystem.setPresenterID(ETillArchive.readString(rs, "PresenterID"));
          paymentSystem.setPresenterPassword(ETillArchive.readString(rs, "PresenterPassword"));
          paymentSystem.setSubmitterID(ETillArchive.readString(rs, "SubmitterID"));
          paymentSystem.setSubmitterPassword(ETillArchive.readString(rs, "SubmitterPassword"));

          paymentSystemCollection.put(paymentSystem.getMerchantNumber(), paymentSystem);

          if (Trace.isAnyoneTracing()) {
            Trace.traceDatabaseRead("Paymentech", paymentSystem.toString() );
          }
        }

      }
      finally { database.endQuery();}

    } catch (SQLException sqlex) {
      // ETillInitException is thrown with no throws clause, so it is unchecked and travels out
      // through initializeClass to its caller.
      ErrorLog.logError("Paymentech", "9000", sqlex, sqlex.toString());
      throw new ETillInitException("SQL exception while reading PaymentechPaySys", 0);
    }

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.retrieveAllRecords");
    }
  }

  //-----------------------------------------------------------------------
  // Request Validation
  //-----------------------------------------------------------------------

  public static void validateCreateRequest(AdminRequest request, APIResponse response)
  throws ETillAbortOperation {

    // Runs the shared checks first. It reaches the zero return codes only if validateCommon
    // returns normally.
    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.validateCreateRequest()");
    }

    //First doCommon validation
    validateCommon(request, response);

    //Now validate keywords that are unique to Create
    ParameterTable protocolKeywords = request.getProtocolData();

    //Todo: verify keywords for correctness.

    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.validateCreateRequest()");
    }

  }

  public static void validateModifyRequest(AdminRequest request, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.validateModifyRequest()");
    }

    //First doCommon validation
    validateCommon(request, response);

    // Reached only after validateCommon returns without an ETillAbortOperation, so a failed common
    // check leaves the return codes unset here.
    response.setReturnCodes((short)0, (short)0);

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.validateModifyRequest()");
    }

  }

  //Validation common to Create and Modify
  private static void validateCommon(AdminRequest request, APIResponse response)
  throws ETillAbortOperation {

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.validateCommon()");
    }

    //Todo: verify keywords for correctness.

    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.validateCommon()");
    }

  }

}
