package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

public class PaymentechCassetteAdmin implements PaymentAPIConstants, PaymentechConstants, PaymentechReturnCodes, Archivable {

// Class variables ----------------------------------------------------------

   private static PaymentechCassetteAdmin cassetteAdmin = null;

// Instance variables -------------------------------------------------------

   CassetteAdmin frameworkCassetteAdmin = null;
   private String onlineIPAddress = null;
   private int onlinePortNumber = 0;
   private String batchIPAddress = null;
   private int batchPortNumber = 0;
   private int readTimeout = 10;
   private int maxRetries = 3;
   private int attemptInterval = 300;
   private int maxAttempts = 3;
   private int rfrDelayTime = 10;
   private int rfrAttempts = 3;
   /**
    * Not initialized here; it keeps the Java default of 0 when the configuration table has no row.
    */
   private int merchantOrderNumber;

// Constructor --------------------------------------------------------------

   // Class -------------------------------------------------------------
   //
   //    Description:
   //       Allow the class to initialize its class variables, such as the
   //       administrator object.
   //
   //    Parameters:
   //       None
   //
   //    Globals:
   //       cassetteAdmin
   //
   //    Exceptions:
   //       None
   //
   // -------------------------------------------------------------------

   protected static void initializeClass() {

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.initializeClass()");

      // Creates the shared instance only once; calling this again keeps the existing instance and
      // its loaded configuration but re-fetches the framework admin object.
      if (cassetteAdmin == null)
         cassetteAdmin = new PaymentechCassetteAdmin();

      // Must run after construction, because modifyObject uses frameworkCassetteAdmin to mark
      // changes as pending.
      cassetteAdmin.frameworkCassetteAdmin = Admin.getCassetteAdminObject("Paymentech");

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.initializeClass()");
   }

   // Instance -------------------------------------------------------------
   //
   //    Description:
   //       Construct a PaymentechCassetteAdmin object for the purposes of
   //       receiving and handling administrative requests as well as providing
   //       access to any configuration parameters of the cassette.
   //
   //    Parameters:
   //       None
   //
   //    Globals:
   //       None
   //
   //    Exceptions:
   //       ETillInitException:
   //          Thrown if an error occurred while reading the cassette
   //          configuration from the database.
   //
   // -------------------------------------------------------------------

   private PaymentechCassetteAdmin() {

      if (Trace.isAnyoneTracing())  
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.PaymentechCassetteAdmin()");

      retrieveObject();

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.PaymentechCassetteAdmin()");
   }

// Class methods -------------------------------------------------------------

   // Instance -------------------------------------------------------------
   //
   //    Description:
   //       Simply retrieve and return the instance of the administration class
   //       when needed.
   //
   //    Parameters:
   //       None
   //
   //    Globals:
   //       cassetteAdmin
   //
   //    Exceptions:
   //       None
   //
   // -------------------------------------------------------------------

   protected static PaymentechCassetteAdmin obtainObject() {
      // Returns null until initializeClass has run.
      return cassetteAdmin;
   }
   
   // Instance -------------------------------------------------------------
   //
   //    Description:
   //       Apply the protocol keywords given with the administration request
   //       to the cassette configuration, mark the change as pending and
   //       schedule this object for a database update.
   //
   //    Parameters:
   //       request:          administration request
   //       protocolKeywords: the cassette-specific keywords of the request
   //       response:         the response to be returned to the calling client
   //
   //    Globals:
   //       None
   //
   //    Exceptions:
   //       ETillAbortOperation
   //
   // -------------------------------------------------------------------

   protected void modifyObject(AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
      throws ETillAbortOperation {
         
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.modifyObject");

      // An empty keyword table changes nothing and leaves the pending flag alone, but the object
      // is still scheduled for an update and the request still succeeds.
      Enumeration keys = protocolKeywords.keys();
      if (keys.hasMoreElements()) {
         // Each keyword is optional; a missing one leaves its current value unchanged. Port and
         // count keywords must be Integer objects, or the cast throws ClassCastException.
         String onlineIPAddr = (String)protocolKeywords.get("$ONLINEIPADDRESS");
         Integer onlinePort = (Integer)protocolKeywords.get("$ONLINEPORTNUMBER");
         String batchIPAddr = (String)protocolKeywords.get("$BATCHIPADDRESS");
         Integer batchPort = (Integer)protocolKeywords.get("$BATCHPORTNUMBER");
         Integer readTimeout = (Integer)protocolKeywords.get("$READTIMEOUT");
         Integer maxRetries = (Integer)protocolKeywords.get("$MAXRETRIES");
         Integer attemptInterval = (Integer)protocolKeywords.get("$ATTEMPTINTERVAL");
         Integer maxAttempts = (Integer)protocolKeywords.get("$MAXATTEMPTS");
         Integer rfrDelayTime = (Integer)protocolKeywords.get("$RFRDELAYTIME");
         Integer rfrAttempts = (Integer)protocolKeywords.get("$RFRATTEMPTS");
      
         if (onlineIPAddr != null)
            setOnlineIPAddress(onlineIPAddr);
         if (onlinePort != null)
            setOnlinePortNumber(onlinePort.intValue());
         if (batchIPAddr != null)
            setBatchIPAddress(batchIPAddr);
         if (batchPort != null)
            setBatchPortNumber(batchPort.intValue());
         if (readTimeout != null)
            setReadTimeout(readTimeout.intValue());
         if (maxRetries != null)
            setMaxRetries(maxRetries.intValue());
         if (attemptInterval != null)
            setAttemptInterval(attemptInterval.intValue());
         if (maxAttempts != null)
            setMaxAttempts(maxAttempts.intValue());
         if (rfrDelayTime != null)
            setRFRDelayTime(rfrDelayTime.intValue());
         if (rfrAttempts != null)
            setRFRAttempts(rfrAttempts.intValue());
         
         // Marks the framework copy as pending only when at least one keyword was supplied.
         frameworkCassetteAdmin.setPending(true);
      }

      // The database write happens when the thread's commit point runs updateRecord, not here; the
      // in-memory values change at once.
      Supervisor.getThreadCommitPoint().addToUpdateList(this);
      response.setReturnCodes((short) 0, (short) 0);
      
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.modifyObject");
   }

// Instance variable set methods -----------------------------------------------

   public void setOnlineIPAddress(String value) { 
      onlineIPAddress = value; 
   }
   public void setOnlinePortNumber(int value) { 
      onlinePortNumber = value; 
   }
   public void setBatchIPAddress(String value) { 
      batchIPAddress = value; 
   }
   public void setBatchPortNumber(int value) { 
      batchPortNumber = value; 
   }
   public void setReadTimeout(int value) { 
      readTimeout = value; 
   }
   public void setMaxRetries(int value) { 
      maxRetries = value; 
   }
   public void setAttemptInterval(int value) { 
      attemptInterval = value; 
   }
   public void setMaxAttempts(int value) { 
      maxAttempts = value; 
   }
   public void setRFRDelayTime(int value) { 
      rfrDelayTime = value; 
   }
   public void setRFRAttempts(int value) { 
      rfrAttempts = value; 
   }

// Instance variable return methods -----------------------------------------------

   public String onlineIPAddress() { 
      return onlineIPAddress; 
   }
   public int onlinePortNumber() { 
      return onlinePortNumber; 
   }
   public String batchIPAddress() { 
      return batchIPAddress; 
   }
   public int batchPortNumber() { 
      return batchPortNumber; 
   }
   public int readTimeout() { 
      return readTimeout; 
   }
   public int maxRetries() { 
      return maxRetries; 
   }
   public int attemptInterval() { 
      return attemptInterval; 
   }
   public int maxAttempts() { 
      return maxAttempts; 
   }
   public int rfrDelayTime() { 
      return rfrDelayTime; 
   }
   public int rfrAttempts() {
      return rfrAttempts;
   }

// Archivable interface methods --------------------------------------------------------
      
   // Instance ------------------------------------------------------------
   //
   //    Description:
   //       There is no record to be created.
   //
   //    Parameters:
   //       conn: the JDBC connection the thread is using
   //
   //    Globals:
   //       None
   //
   //    Exceptions:
   //       ETillCassetteException:
   //          Thrown whenever this method is called
   //
   // --------------------------------------------------------------------
      
   public void createRecord(Connection conn) throws ETillAbortOperation {
      // The configuration row is only read and updated, never inserted, so the commit machinery
      // must never ask to create it.
      throw new ETillCassetteException("Cassette objects should never be created!");
   }   
      
   // Instance -------------------------------------------------------------
   //
   //    Description:
   //       Update the cassette configuration data in the database with the
   //       values of this instance.
   //
   //    Parameters:
   //       conn: The JDBC connection to perform the SQL update through.
   //
   //    Globals:
   //       sqlUpdate
   //
   //    Exceptions:
   //       ETillAbortOperation:
   //          An SQLException occurred while interacting with the database.
   //
   // -------------------------------------------------------------------

   private static String sqlUpdate =                                                                                                                    
      "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + TBL_CASSETTE_CFG + " SET " +
      "OnlineIPAddr" + "=?, " +
      "OnlinePortNum" + "=?, " +
      "BatchIPAddr" + "=?, " +
      "BatchPortNum" + "=?, " +
      "ReadTimeout" + "=?, " +
      "MaxRetries" + "=?, " +
      "AttemptInterval" + "=?, " +
      "MaxAttempts" + "=?, " +
      "RFRDelayTime" + "=?, " +
      "RFRAttempts" + "=?, " +
      "Growth1" + "=?";

   public void updateRecord(Connection conn) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing())  
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.updateRecord");

      try {
         PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
         pstmt.clearParameters();
         int index = 1;
         // Parameters are bound strictly in the column order of sqlUpdate; inserting or reordering
         // a column there requires the same change here, or values land in the wrong columns.
         ETillArchive.addString(onlineIPAddress, pstmt, index++);
         ETillArchive.addInteger(new Integer(onlinePortNumber), pstmt, index++);
         ETillArchive.addString(batchIPAddress, pstmt, index++);
         ETillArchive.addInteger(new Integer(batchPortNumber), pstmt, index++);
         ETillArchive.addInteger(new Integer(readTimeout), pstmt, index++);
         ETillArchive.addInteger(new Integer(maxRetries), pstmt, index++);
         ETillArchive.addInteger(new Integer(attemptInterval), pstmt, index++);
         ETillArchive.addInteger(new Integer(maxAttempts), pstmt, index++);
         ETillArchive.addInteger(new Integer(rfrDelayTime), pstmt, index++);
         ETillArchive.addInteger(new Integer(rfrAttempts), pstmt, index++);
         // Persists the current order number so numbering continues from here after a restart.
         ETillArchive.addInteger(new Integer(merchantOrderNumber), pstmt, index++);
         if (Trace.isAnyoneTracing())
            Trace.traceDatabaseWrite("Paymentech", sqlUpdate + "\n" + toString());
         // The UPDATE has no WHERE clause, so it rewrites every row; this relies on
         // retrieveObject's rule that the table has exactly one row.
         pstmt.executeUpdate();
         pstmt.close();
      }
      catch (SQLException exception) {
         if (Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("Paymentech", 
               "PaymentechCassetteAdmin SQLException caught.\n" +
               "\tPRC = 14\n" +
               "\tSRC = 27001");
         ErrorLog.logError("Paymentech", "8001", exception, exception.toString());
         // The SQL error is logged with its detail, then reported to the caller only as return
         // codes 14/27001.
         throw new ETillAbortOperation((short) 14, (short) 27001);
      }
      
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.updateRecord");
   }
   
   // Instance ------------------------------------------------------------
   //
   //    Description:
   //       There is no singular record to be deleted.
   //
   //    Parameters:
   //       conn: the JDBC connection the thread is using
   //
   //    Globals:
   //       None
   //
   //    Exceptions:
   //       ETillCassetteException:
   //          Thrown whenever this method is called
   //
   // --------------------------------------------------------------------
      
   public void deleteRecord(Connection conn) throws ETillAbortOperation {
      // The single configuration row must stay in place, so deletion is refused outright.
      throw new ETillCassetteException("Cassette objects should never be deleted!");
   }   

   // Instance -------------------------------------------------------------
   //
   //    Description:
   //       Read the single configuration entry for the cassette.  This method
   //       is called when the cassette admin instance is created.
   //
   //    Parameters:
   //       None
   //
   //    Globals:
   //       None
   //
   //    Exceptions:
   //       ETillInitException:
   //          an error occurred while retrieving the single cassette
   //          configuration record
   //
   // -------------------------------------------------------------------

   private void retrieveObject() throws ETillInitException {

      if (Trace.isAnyoneTracing())  
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.retrieveObject");
      String sqlRetrieve = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + TBL_CASSETTE_CFG;
      try {
         ETillArchive database = new ETillArchive();
         try {
            ResultSet rs = database.beginQuery(sqlRetrieve);
            // When the table is empty, no field is read and the declared defaults stay in force:
            // read timeout 10, max retries 3, attempt interval 300, max attempts 3, RFR delay 10,
            // RFR attempts 3, ports 0, addresses null and order number 0.
            if (rs.next()) {
               onlineIPAddress  = ETillArchive.readString(rs, "OnlineIPAddr");
               onlinePortNumber  = ETillArchive.readInteger(rs, "OnlinePortNum");
               batchIPAddress  = ETillArchive.readString(rs, "BatchIPAddr");
               batchPortNumber  = ETillArchive.readInteger(rs, "BatchPortNum");
               readTimeout = ETillArchive.readInteger(rs, "ReadTimeout");
               maxRetries = ETillArchive.readInteger(rs, "MaxRetries");
               attemptInterval = ETillArchive.readInteger(rs, "AttemptInterval");
               maxAttempts = ETillArchive.readInteger(rs, "MaxAttempts");
               rfrDelayTime = ETillArchive.readInteger(rs, "RFRDelayTime");
               rfrAttempts = ETillArchive.readInteger(rs, "RFRAttempts");
               // The merchant order counter is stored in the Growth1 column; updateRecord writes
               // it back to the same column, so both methods must change together.
               merchantOrderNumber = ETillArchive.readInteger(rs, "Growth1");
               if (Trace.isAnyoneTracing())
                  Trace.traceDatabaseRead("Paymentech", sqlRetrieve + "\n" + toString());
            }
            // A second row means the table no longer holds exactly one configuration entry;
            // retrieval fails rather than pick one. The exception is raised inside the inner try
            // so the finally block still ends the query.
            if (rs.next())
               throw new ETillCassetteException("Violated invariant - multiple entries in Paymentech Cassette configuration table");
         }
         finally {
            // Ends the query on every path, including the multiple-row exception, so the database
            // resource is released before the caller sees the failure.
            database.endQuery();
         }
      }
      catch (SQLException e) {
         ErrorLog.logError("Paymentech", "8000", e, e.toString());
         // SQL failures at start-up surface as an initialization error, while failures during
         // updateRecord abort the operation instead.
         throw new ETillInitException("SQL exception while reading " + TBL_CASSETTE_CFG, 0);
      }

      if (Trace.isAnyoneTracing())                                                                
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.retrieveObject");
   }

   // Class ------------------------------------------------------------------
   //
   //    Description:
   //       There is nothing to validate.
   //
   //    Parameters:
   //       request: the request to be validated
   //       response: the APIResponse instance to be set with the outcome
   //
   //    Globals:
   //       None
   //
   //    Exceptions:
   //       ETillAbortOperation
   //
   // -------------------------------------------------------------------

   public static void validateModifyRequest(AdminRequest request, APIResponse response) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.validateModifyRequest()");

      // No keyword values are checked; any range or format, including zero or negative ports, is
      // accepted and later saved.
      response.setReturnCodes((short) 0, (short) 0);

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.validateModifyRequest()");
   }

//  **thread-safe**

   // Instance -------------------------------------------------------------
   //
   //    Description:
   //       Advance the merchant order number and return it as an eight
   //       character, zero-padded String.  This object is scheduled for a
   //       database update so the new value is persisted.
   //
   //    Parameters:
   //       None
   //
   //    Globals:
   //       merchantOrderNumber
   //
   //    Exceptions:
   //       None
   //
   // -------------------------------------------------------------------

   public synchronized String nextMerchantOrderNumber() {

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.nextMerchantOrderNumber()");
         
      // If we are at 99999999 (8 nines), reset to zero so that the number
      // stays within eight digits.
      if (merchantOrderNumber == 99999999)
         merchantOrderNumber = 0;
         
      // Get the next number.
      String merOrderNum = new Integer(++merchantOrderNumber).toString();
      
      // Prepend zeros until the number is 8 characters long.
      while (merOrderNum.length() < 8)
         merOrderNum = "0" + merOrderNum;

      // Every number issued schedules this object for a database write, so the counter is saved
      // when the thread commits; without it a restart would reuse numbers.
      Supervisor.getThreadCommitPoint().addToUpdateList(this);

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.nextMerchantOrderNumber()");

      return merOrderNum;
      } 

   /**
    * The order number is left out, so traces of reads and writes do not show the counter.
    */
   public String toString() {
      return
         "OnlineIPAddress = " + onlineIPAddress + "\n" +
         "OnlinePortNumber= " + onlinePortNumber + "\n" +
         "BatchIPAddress = " + batchIPAddress + "\n" +
         "BatchPortNumber = " + batchPortNumber + "\n" +
         "ReadTimeout = " + readTimeout + "\n" +
         "MaxRetries = " + maxRetries + "\n" +
         "AttemptInterval = " + attemptInterval + "\n" +
         "MaxAttempts = " + maxAttempts + "\n" +
         "RFRDelayTime = " + rfrDelayTime + "\n" +
         "RFRAttempts = " + rfrAttempts + "\n";
   }
}
