package com.ibm.etill.framework.config;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * An <code>CassetteProfile</code> holds an "ETCASSETTECFG" table entry, i.e.
  * the context for the cassette.  The Java class provides
  * access methods to setting or retrieving the information held in a single
  * row in the "ETCASSETTECFG" table.
  *
  * @see ConstCassetteProfile
  */
public final class CassetteProfile 
                           implements ConstCassetteProfile 
{
  private static String Copyright()
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.Copyright");
    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.Copyright");
    
    return(" Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.");
  }
 /**
  * This is a static cache shared by all callers, keyed by primaryKey(). It is filled only by
  * retrieveConfigRecords, and each call replaces its whole contents.
  */
 private static Hashtable cassetteCollection = new Hashtable(7);
 private static final String CassetteConfigTable = "ETCASSETTECFG";

 private static final String COMPANYPKGNAME = "COMPANYPKGNAME";
 private static final String PAYMENTSYSTEMNAME = "PAYMENTSYSTEMNAME";

 private String companyPkgName       = null; 
 private String PaymentSystemName    = null;
 private String fullyQualifiedName   = null;
 private String fullyQualifiedQueryName = null;

 /**
  * The public constructor leaves every field null. Both setters must be called before the build
  * methods, addConfigRecord or deleteConfigRecord are used.
  */
 public CassetteProfile()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.CassetteProfile");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.CassetteProfile");
 }

 /**
  * Builds a profile from the current row of an open result set. The payment system name is set
  * first because both name builders read it. If a column read fails, the error is logged and the
  * object is left partly filled, with null names, instead of being rejected.
  */
 private CassetteProfile(ResultSet gotTheData)
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.CassetteProfile");
   //////////////////////
   // Set the data into this object
   //////////////////////

   try
   {
     setPaymentSystemName(gotTheData.getString(PAYMENTSYSTEMNAME));
     setCompanyPkgName(gotTheData.getString(COMPANYPKGNAME));
     // Both build methods call toLowerCase on companyPkgName and PaymentSystemName, so both
     // setters must have succeeded first or this throws NullPointerException.
     buildFullyQualifiedName();
     buildFullyQualifiedQueryName();
   }
   catch (SQLException e)
   {
     Vector inserts = new Vector();
     inserts.addElement(CassetteConfigTable);
     inserts.addElement(e.toString());
     ErrorLog.log("PMFramework", "0412", inserts);
   }
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.CassetteProfile");
 }

 /**
   * Add this record to the ETCASSETTECFG table.
   *
   * @exception ETillAbortOperation if the update fails.
   */ 
 public void addConfigRecord() throws ETillAbortOperation
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.addConfigRecord");
   // This changes only the database table. The in-memory cassetteCollection is not updated until
   // retrieveConfigRecords runs again; the same applies to deleteConfigRecord.
   executeSQLCommand("ADD");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.addConfigRecord");
 }

  /**
   * Constructs the class name for the cassette (fully qualified - using the
   * package name).
   *
   */
 public void buildFullyQualifiedName()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.buildFullyQualifiedName");
   String cassettePackageName;
   // The "ibm" check ignores case, so "IBM" and "Ibm" also select the short form. For example,
   // company "Acme" and payment system "Card" give com.acme.ibmetill.cardcassette.CardCassette.
   if (companyPkgName.toLowerCase().equals("ibm"))
     cassettePackageName = new StringBuffer().append("com.ibm.etill.").append(PaymentSystemName.toLowerCase()).append("cassette").toString();
   else
     cassettePackageName = new StringBuffer().append("com.").append(companyPkgName.toLowerCase()).append(".ibmetill.").append(PaymentSystemName.toLowerCase()).append("cassette").toString();
   //
   // Cassette names are constructed as follows:
   //     If the company package name is "ibm":
   //         com.ibm.etill.<paymentSystem>cassette.<paymentSystem>Cassette
   //     otherwise:
   //         com.<companyPackageName>.ibmetill.<paymentSystem>cassette.<paymentSystem>Cassette
   //
   fullyQualifiedName = new StringBuffer().append(cassettePackageName).append(".").append(PaymentSystemName).append("Cassette").toString();
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.buildFullyQualifiedName");
 }

 /**
   * Constructs the class name for the cassette query sub classes
   * (fully qualified - using the package name).
   *
   */
 public void buildFullyQualifiedQueryName()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.buildFullyQualifiedQueryName");
   String cassetteQueryPackageName;
   // Same case-insensitive check as buildFullyQualifiedName. For example, company "ibm" and system
   // "Card" give com.ibm.etill.cardcassette.query.CardCassetteQuery.
   if (companyPkgName.toLowerCase().equals("ibm"))
     cassetteQueryPackageName = new StringBuffer().append("com.ibm.etill.").append(PaymentSystemName.toLowerCase()).append("cassette.query").toString();
   else
     cassetteQueryPackageName = new StringBuffer().append("com.").append(companyPkgName.toLowerCase()).append(".ibmetill.").append(PaymentSystemName.toLowerCase()).append("cassette.query").toString();
   //
   // Cassette query names are constructed as follows:
   //     If the company package name is "ibm":
   //         com.ibm.etill.<paymentSystem>cassette.query.<paymentSystem>CassetteQuery
   //     otherwise:
   //         com.<companyPackageName>.ibmetill.<paymentSystem>cassette.query.<paymentSystem>CassetteQuery
   //
   fullyQualifiedQueryName = new StringBuffer().append(cassetteQueryPackageName).append(".").append(PaymentSystemName).append("CassetteQuery").toString();
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.buildFullyQualifiedQueryName");
 }

 /////////////////////////////////////////////////////////////////////////////////
 //
 // Private methods
 //
 ////////////////////////////////////////////////////////////////////////////////

 /**
   * Creates the prepared statements used in DELETE processing.
   *
   */
 private String CreateDeletePreparedStatement()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.CreateDeletePreparedStatement");
   String returnValue = new StringBuffer().append("DELETE FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append(CassetteConfigTable).append(" where ").append(COMPANYPKGNAME).append(" = ? AND ").append(PAYMENTSYSTEMNAME).append(" = ?").toString();
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.CreateDeletePreparedStatement");
   return (returnValue);
 }

 private String CreateInsertIntoPreparedStatement()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.CreateInsertIntoPreparedStatement");
   String returnValue = new StringBuffer().append("INSERT INTO ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append(CassetteConfigTable).append(" (").append(COMPANYPKGNAME).append(", ").append(PAYMENTSYSTEMNAME).append(") VALUES ( ?, ?").append(" )").toString();
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.CreateInsertIntoPreparedStatement");
   return (returnValue);
 }

  /**
   * Delete this object from the ETCASSETTECFG table.
   *
   * @exception ETillAbortOperation if the update fails.
   */ 
 public void deleteConfigRecord() throws ETillAbortOperation
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.deleteConfigRecord");
   executeSQLCommand("DELETE");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.deleteConfigRecord");
 }

 public void displayConfigRecord()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.displayConfigRecord");

   if (Trace.isAnyoneTracing()) Trace.traceSystemInfo("MPF", "CassetteProfile " + System.getProperty("line.separator") + toString());

   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.displayConfigRecord");
 }


  /**
   * Execute the requested update of the ETCASSETTECFG table.
   *
   * @param rawCommand is "ADD" or "DELETE".
   */
 private int executeSQLCommand(String rawCommand) throws ETillAbortOperation
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.executeSQLCommand");
   PreparedStatement pstmt  = null;
   String sqlQuery = null;
   int result = 0;

   // Both key columns must be set; otherwise error 0467 is logged and the call aborts with (2,
   // 202) without opening a transaction.
   if ((getCompanyPackageName() != null) && (getPaymentSystemName() != null))
   {
     //
     // Update the configuration within a transaction context
     //
     ETillArchive database =  new ETillArchive();
     Connection   conn     = database.beginTransaction();
     try
     {
       // The command is matched ignoring case. Any value other than ADD or DELETE leaves pstmt
       // null, so executeUpdate throws and the catch rolls back with (14, 0).
       if (rawCommand.equalsIgnoreCase("DELETE"))
       {
         sqlQuery = CreateDeletePreparedStatement();
         pstmt =  conn.prepareStatement( sqlQuery );
         pstmt.setString(1, getCompanyPackageName());
         pstmt.setString(2, getPaymentSystemName());
       }
       else
       {
         if (rawCommand.equalsIgnoreCase("ADD"))
         {
           sqlQuery = CreateInsertIntoPreparedStatement();
           pstmt =  conn.prepareStatement( sqlQuery );
           pstmt.setString(1, getCompanyPackageName());
           pstmt.setString(2, getPaymentSystemName());
         }
       }
       if(Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("MPF", sqlQuery);
       //
       // rawCommand selects DELETE...WHERE or INSERT INTO...
       // The returned value is the number of rows updated.
       //
       result = pstmt.executeUpdate();
       pstmt.close();
       database.commitAndCloseTransaction(conn);
     }
     catch (Exception e)
     {
       database.rollbackAndCloseTransaction(conn);
       throw new ETillAbortOperation((short) 14, (short) 0);
     }
   }
   else
   {
     ErrorLog.logError("PMFramework", "0467", null, getCompanyPackageName(), getPaymentSystemName());
     throw new ETillAbortOperation( (short) 2, (short) 202 );
   }

   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.executeSQLCommand");
   return(result);
 }

 /**
   * Provide an accessor to this field - returns the value in the ETCASSETTECFG
   * column COMPANYPKGNAME.
   *
   * @return a String containing the value of the field/column
   */
 public String getCompanyPackageName()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.getCompanyPackageName");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.getCompanyPackageName");
   return companyPkgName;
 }

  /**
   * Retrieve the collected table of ETCASSETTECFG records.
   * @return The enumeration of CassetteProfile records.
   */ 
 public static Enumeration getConfigRecords()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.getConfigRecords");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.getConfigRecords");
   // This is a live enumeration over the shared table; a retrieveConfigRecords call made while it
   // is being walked clears the table under it.
   return cassetteCollection.elements();
 }
 
 public String getFullyQualifiedCassetteName() 
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.getFullyQualifiedCassetteName");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.getFullyQualifiedCassetteName");
   // This stays null until buildFullyQualifiedName has run, which happens in the row constructor
   // or by an explicit call.
   return(fullyQualifiedName); 
 }

  /**
   * Gets the fully qualified name of the payment system cassette query factory class.
   *
   * @return fullyQualifiedQueryName
   */
  public String getFullyQualifiedCassetteQueryName()
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.getFullyQualifiedCassetteQueryName");
    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.getFullyQualifiedCassetteQueryName");
    return(fullyQualifiedQueryName);
  }

 /**
   * Provide an accessor to this field - returns the value in the ETCASSETTECFG
   * column PAYMENTSYSTEMNAME.
   *
   * @return a String containing the value of the field/column
   */
 public String getPaymentSystemName()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.getPaymentSystemName");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.getPaymentSystemName");
   return PaymentSystemName;
 }

 /**
   * Returns the number of records read from the ETCASSETTECFG table.
   */
 public static int howManyConfigRecords()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.howManyConfigRecords");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.howManyConfigRecords");
   return cassetteCollection.size();
 }

 public static CassetteProfile lookupWithKeys(String companyPkgName, String paymentSystem)
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.lookupWithKeys");
   // This must build the key the same way primaryKey does. A null argument is appended as the text
   // "null", and a miss returns null.
   CassetteProfile returnValue = (CassetteProfile)cassetteCollection.get( new StringBuffer().append(companyPkgName).append(paymentSystem).toString() );
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.lookupWithKeys");
   return (returnValue);
 }

 /**
   * Generate the primary key by concatenating the values for COMPANYPKGNAME and PAYMENTSYSTEMNAME.
   * This is the key used for cassetteCollection.
   *
   * @return primarykey - a String containing the combined values of the COMPANYPKGNAME and PAYMENTSYSTEMNAME.
   */
 public String primaryKey()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.primaryKey");
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.primaryKey");
   return ( new StringBuffer().append(companyPkgName).append(PaymentSystemName).toString() );
 }

  /**
   * Retrieves all the records from the ETCASSETTECFG table.
   */ 
 public static void retrieveConfigRecords()
  throws ETillInitException {

   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.retrieveConfigRecords");
  
   ETillArchive database =  new ETillArchive();
   try {
     CassetteProfile tmpCassetteProfile = null;
     // The cache is cleared before the query runs, so if the read fails, the collection stays
     // empty or only partly filled.
     cassetteCollection.clear();
     String sqlQuery = (new StringBuffer().append( "SELECT * FROM " ).append( ETillArchive.geteTillDatabaseOwner() ).append( "." ).append( CassetteConfigTable ).toString());
     ResultSet gotTheData = database.beginQuery(sqlQuery); 
     // The column count of the result set minus one does not count rows; it is computed before any
     // row is read, so it is not the number of cassettes found.
     if (Trace.isAnyoneTracing()) Trace.traceSystemInfo("MPF", (new StringBuffer().append(gotTheData.getMetaData().getColumnCount() - 1).append(" cassette(s) is/are configured.").toString()));
     boolean tableRowExists = gotTheData.next();
     while (tableRowExists)
     {
       tmpCassetteProfile = new CassetteProfile(gotTheData);
       // The key is the plain concatenation of the two columns, with no separator. Company "ab"
       // with system "c" and company "a" with system "bc" both give "abc", and the later row
       // replaces the earlier one.
       cassetteCollection.put(tmpCassetteProfile.primaryKey(), tmpCassetteProfile);
       if (Trace.isAnyoneTracing()) Trace.traceSystemInfo("MPF", (new StringBuffer().append("CassetteProfile read from ").append(CassetteConfigTable).append(System.getProperty("line.separator")).append(tmpCassetteProfile.toString()).toString()));
       tableRowExists = gotTheData.next();
     }
     // An empty table is logged but is not an error; callers then see no profiles.
     if (cassetteCollection.size() == 0)
     {
       ErrorLog.log("PMFramework", "0468");
     }
   }
   catch (SQLException e)
   {
     ErrorLog.logError("PMFramework", "0413", e, CassetteConfigTable, e.toString());
     throw new ETillInitException("SQL exception while reading " + CassetteConfigTable, 0);
   }
   finally
   {
     try
     {
       // endQuery also runs on the error path. If it throws here, its ETillInitException replaces
       // any SQLException already being thrown.
       database.endQuery();
     }
     catch (Exception e)
     {
       ErrorLog.logError("PMFramework", "0413", e, CassetteConfigTable, e.toString());
       throw new ETillInitException("Exception while reading " + CassetteConfigTable, 0);
     }
   }
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.retrieveConfigRecords");
 }

 /**
   * Provide an mutator for this field - provides a value for the ETCASSETTECFG
   * column COMPANYPKGNAME.
   *
   * @param value containing the value of the field/column
   */
 public void setCompanyPkgName(String value)
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.setCompanyPkgName");
   // A value must be 1 to 64 characters long, which keeps names to the same limit as the table
   // columns. On failure, the previous value stays and IllegalArgumentException is thrown.
   if ((value != null) && (value.length() != 0) && (value.length() <= 64))
   {
     companyPkgName = value;
   }
   else
   {
     throw new IllegalArgumentException("CompanyPkgName is either null or has an invalid length");
   }
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.setCompanyPkgName");
 }

 /**
   * Provide an mutator for this field - provides a value for the ETCASSETTECFG
   * column PAYMENTSYSTEMNAME.
   *
   * @param value containing the value of the field/column
   */
 public void setPaymentSystemName(String value)
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.setPaymentSystemName");
   // Same 1 to 64 character rule as setCompanyPkgName. Changing either name does not rebuild the
   // fully qualified names; the build methods must be called again.
   if ((value != null) && value.length() != 0 && value.length() <= 64)
   {
     PaymentSystemName = value;
   }
   else
   {
     throw new IllegalArgumentException("PaymentSystemName is either null or has an invalid length");
   }
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.setPaymentSystemName");
 }

 /**
   * Provide a description of the ETCASSETTECFG record.
   *
   * @return value containing the definition of the record.
   */
 public String toString()
 {
   if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "CassetteProfile.toString");
   String returnValue = new String();
   String lineSeparator = System.getProperty("line.separator");
   returnValue = new StringBuffer().append(COMPANYPKGNAME).append(" = ").append(getCompanyPackageName()).append(lineSeparator).append(PAYMENTSYSTEMNAME).append(" = ").append(getPaymentSystemName()).append(lineSeparator).toString();
   if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteProfile.toString");
   return returnValue;
 }
}
