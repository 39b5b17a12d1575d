package com.ibm.etill.config;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** <p> eTill configuration information specific to each cassette/payment
system is stored in a table called ETCASSETTECFG. This class contains the
methods to build and handle these records.
*/
public final class CassetteProfile implements ConstCassetteProfile
{
    private static String Copyright()
    {
  return " (c) Copyright Sample Vendor 1997, 1998.";
    }

    /**
     * In-memory cache of every profile read from ETCASSETTECFG, keyed by primaryKey(). Only
     * retrieveConfigRecords fills it, clearing it first, so it mirrors the table as of the last
     * read and ignores later add or delete calls.
     */
    private static Hashtable cassetteCollection = new Hashtable(7);

    private static final String CassetteConfigTable = "ETCASSETTECFG";
    private static final String COMPANYPKGNAME = "COMPANYPKGNAME";
    private static final String PAYMENTSYSTEMNAME = "PAYMENTSYSTEMNAME";

    private String companyPkgName;
    private String PaymentSystemName;
    /** The fully qualified java class name of the cassette contained
        in this profile.
    */
    private String fullyQualifiedName;

    /** Constructor. Needed for JavaBeans.
    */
    public CassetteProfile()
    {
    }

    /** Constructor called when building an SQL profile.
        @param rs The ResultSet used to build the CassetteProfile.
    */
    private CassetteProfile(ResultSet rs)
    {
  // A bad column value makes a setter throw IllegalArgumentException, which is not caught here and
  // escapes to the caller. Only SQLException is logged, and that leaves a half-built profile whose
  // fields may be null.
  try
  {
      setPaymentSystemName(rs.getString(PAYMENTSYSTEMNAME));
      setCompanyPkgName(rs.getString(COMPANYPKGNAME));
      // Both names must be set first, because buildFullyQualifiedName dereferences them both.
      buildFullyQualifiedName();
  }
  catch (SQLException e)
  {
      Vector args = new Vector();
      args.addElement(CassetteConfigTable);
      args.addElement(e.toString());
      ErrorLog.log(ETill.RB_ID, "0412", args);
  }
    }
    // constructor

    /** Add a new CassetteProfile to the database.
@exception com.ibm.etill.payapi.ETillAbortOperation Exception if thrown when the database rejects the record add.
*/
    public void addConfigRecord() throws ETillAbortOperation
    {
  executeSQLCommand("ADD");
    }
    // addConfigRecord method


    /** This method builds the fully-qualified java class name of this cassette.
A cassette with the company package name "ibm" has a form of:
"com.ibm.etill.setcassette.SETCassette".
A cassette developed by another company (called Foobar) has a form
"com.foobar.ibmetill.setcassette.SETCassette".
*/
    public void buildFullyQualifiedName()
    {
  String tempName;
  // The comparison ignores case, so "IBM" and "ibm" both select the com.ibm.etill form. Any other
  // company gets "com.<company>.ibmetill.". Package segments are lowercased, but the class name
  // keeps PaymentSystemName's case: "SET" gives "com.ibm.etill.setcassette.SETCassette".
  if (companyPkgName.toLowerCase().equals("ibm") != true)
      tempName = "com."+companyPkgName.toLowerCase()+".ibmetill."+PaymentSystemName.toLowerCase()+"cassette";
  else
      tempName = "com.ibm.etill."+PaymentSystemName.toLowerCase()+"cassette";
  fullyQualifiedName = tempName + "." +
      PaymentSystemName + "Cassette";
    }
    // buildFullyQualifiedName method

    private String CreateDeletePreparedStatement()
    {
  // Owner and table name are joined into the SQL text, while key values go through the two ?
  // markers in the order company then payment system.
  String DELETE = "DELETE FROM " + ETillArchive.getOwner() + "." +
      CassetteConfigTable +
      " where " + COMPANYPKGNAME + " = ? AND " +
      PAYMENTSYSTEMNAME + " = ?";
  return DELETE;
    }
    // CreateDeletePreparedStatement method

    private String CreateInsertIntoPreparedStatement()
    {
  String INSERT_INTO = "INSERT INTO " + ETillArchive.getOwner() + "." + CassetteConfigTable +
      " (" + COMPANYPKGNAME + ", " + PAYMENTSYSTEMNAME +
      ") VALUES ( ?, ?" + " )";

  return INSERT_INTO;
    }
    // CreateInsertIntoPreparedStatement method


    /** This method will delete itself from the database. Only the keys
(companyPkgName + PaymentSystemName) are needed.
@exception com.ibm.etill.payapi.ETillAbortOperation Exception if thrown when the database rejects the record delete.
*/
    public void deleteConfigRecord() throws ETillAbortOperation
    {
  executeSQLCommand("DELETE");
    }
    // deleteConfigRecord method

    /** This method will display itself to the eTill tracing client.
*/
    public void displayConfigRecord()
    {
  if (Trace.tracing())
      Trace.trace("CassetteProfile "+ System.getProperty("line.separator") +
           toString());
    }
    // displayConfigRecord method



    /** This method executes an SQL command using a
PreparedStatement. The value of the fields in the ConfigRecord is
used to fill in the actual data values in the PreparedStatement.
@param command Database command - DELETE, ADD
@return The number of rows modifed.
@exception com.ibm.etill.payapi.ETillAbortOperation Exception if thrown when the required fields are missing or the database rejects the command.
*/
    private int executeSQLCommand(String command) throws ETillAbortOperation
    {
  int resultCode = 0;
  PreparedStatement thisStatement = null;
  String thisSQLCommand = null;

  // Within a transaction, the database commands are as follows
  // (using prepared statements)
  //
  // ADD:
  // INSERT INTO Owner.ETCASSETTECFG (COMPANYPKGNAME, PAYMENTSYSTEMNAME) VALUES( ?, ?)
  //
  // DELETE:
  // DELETE FROM Owner.ETCASSETTECFG where COMPANYPKGNAME = ? AND PAYMENTSYSTEMNAME = ?


  // required fields must be filled in!
  if ((getCompanyPackageName() == null) ||
      (getPaymentSystemName() == null))
  {
      // require value for CompanyPackageName, and PaymentSystemName
      ErrorLog.logError(ETill.RB_ID, "0467",
            null, getCompanyPackageName(),getPaymentSystemName());

      // Thrown before any database work, so no transaction is opened when a key is missing.
      throw new ETillAbortOperation((short) 2, (short) 202);
  }

  // Every eTill archive access shares this lock, so the transaction runs serialized against other
  // readers and writers of the archive.
  synchronized(ETillArchive.archiveLock)
  {
      ETillArchive myETillArchive = new ETillArchive();
      Connection localConnection = myETillArchive.beginTransaction();

      try
      {
    // A command that is neither DELETE nor ADD leaves thisStatement null. The executeUpdate below
    // then throws, and the catch turns that into a rollback and ETillAbortOperation.
    if (command.equalsIgnoreCase("DELETE") == true)
    {
        thisSQLCommand = CreateDeletePreparedStatement();
        thisStatement = localConnection.prepareStatement(thisSQLCommand);

        // fill in the data values for each field
        // Delete needs COMPANYPKGNAME,PAYMENTSYSTEMNAME
        thisStatement.setString(1,getCompanyPackageName());
        thisStatement.setString(2,getPaymentSystemName());

    } // DELETE method

    else if (command.equalsIgnoreCase("ADD") == true)
    {
        thisSQLCommand = CreateInsertIntoPreparedStatement();
        thisStatement = localConnection.prepareStatement(thisSQLCommand);

        // fill in the data values for each field
        // Insert into requires COMPANYPKGNAME,PAYMENTSYSTEMNAME

        thisStatement.setString(1,getCompanyPackageName());
        thisStatement.setString(2,getPaymentSystemName());

    } // ADD method

    if (Trace.tracing())
        Trace.trace("Execute the following SQL Command \n" +
             thisSQLCommand +
             System.getProperty("line.separator") +
             this.toString());

    // A DELETE that matches no row returns 0 without error, and the caller gets that 0 back.
    resultCode = thisStatement.executeUpdate(); // INSERT or DELETE
    thisStatement.close();
    myETillArchive.commitAndCloseTransaction(localConnection); // Commit the information to the database

      } // try

      catch (Exception sqlException)
      {
    myETillArchive.rollbackAndCloseTransaction(localConnection);

    throw
        new ETillAbortOperation(
        (short) 14,
        (short) 0);
      }

  } // synchronized

  return resultCode;

    }
    // executeSQLCommand method



    /** This method returns the CompanyPkgName
    */
    public String getCompanyPackageName()
    {
  return companyPkgName;
    }
    // getCompanyPackageName method

    /** Returns a reference to all of the CassetteProfiles.
*/
    public static Enumeration getConfigRecords()
    {
  // The enumeration is a live view of the shared Hashtable, so a concurrent retrieveConfigRecords
  // can change what it yields.
  return cassetteCollection.elements();
    }
    // getConfigRecords method

    /** This method returns the fullyQualifiedName.
    */
    public String getFullyQualifiedCassetteName()
    {
  return fullyQualifiedName;
    }
    // getFullyQualifiedCassetteName method



    /** This method returns the PaymentSystemName
    */
    public String getPaymentSystemName()
    {
  return PaymentSystemName;
    }
    // getPaymentSystemName method


    /** Returns the number of CassetteProfiles that are in memory.
@return int The number of Cassette Profiles
*/
    public static int howManyConfigRecords()
    {
  return cassetteCollection.size();
    }
    // howManyConfigRecords method


    /** Look up a CassetteProfile based upon CompanyPkgName and PaymentSystemName.
    @param companyPkgName Company that created the cassette
    @param paymentSystemName Payment system to perform configuration on.
    @return This method will return the CassetteProfile if it is found in-memory. If there is no corresponding entry in-memory, a null value is returned.
*/
    public static CassetteProfile
  lookupWithKeys(String companyPkgName, String paymentSystemName)
    {
  CassetteProfile thisProfile;

  // The key is the plain join with no separator, so ("ab","c") and ("a","bc") map to the same
  // entry. It must match primaryKey() exactly.
  String primaryKey = companyPkgName + paymentSystemName;
  thisProfile = (CassetteProfile) cassetteCollection.get(primaryKey);

  return  thisProfile;

    }
    // lookupWithKeys method

    public String primaryKey()
    {
  // The same plain join lookupWithKeys builds, so a company "ibm" with system "SET" gives the key
  // "ibmSET".
  String tempString = companyPkgName + PaymentSystemName;
  return tempString;
    } // primaryKey method


    /** This method will read in the ETCASSETTECFG table.
@exception com.ibm.etill.log.ETillInitException Thrown if an error occurred while reading the database or no cassettes are configured.
*/
    public static void retrieveConfigRecords() throws ETillInitException
    {// get data from ETCASSETTECFG
  ETillArchive myETillArchive = new ETillArchive();

  synchronized(ETillArchive.archiveLock)
  {
      try
      {
    // Cleared before the query runs, so a failed read leaves the cache empty rather than stale.
    cassetteCollection.clear();

    ResultSet resultSet = myETillArchive.beginQuery("SELECT * FROM " +
                ETillArchive.getOwner() + "." + CassetteConfigTable);

    CassetteProfile thisConfigRecord;

    boolean done = resultSet.next();

    while (done == true)
    {
        thisConfigRecord = new CassetteProfile(resultSet);
        // Rows with the same joined key overwrite each other, so the last row read wins.
        if (thisConfigRecord.getFullyQualifiedCassetteName() != null)
      cassetteCollection.put(thisConfigRecord.primaryKey(),thisConfigRecord);
        if (Trace.tracing())
      Trace.trace("CassetteProfile read from " +
         CassetteConfigTable +
         System.getProperty("line.separator") +
         thisConfigRecord.toString());
        done = resultSet.next();
    } // while loop

    // An empty table counts as an init failure. The cache stays empty and the exception propagates
    // after endQuery in the finally block.
    if (cassetteCollection.size() == 0)
    {
        ErrorLog.log(ETill.RB_ID,
         "0468");

        throw new ETillInitException("No cassettes are configured",
           0);

    } // no cassettes are configured - something is wrong
      }
      catch(SQLException e)
      {
    ErrorLog.logError(ETill.RB_ID, "0413", e, CassetteConfigTable,
          e.toString());

    throw new ETillInitException("SQL exception while reading " +
               CassetteConfigTable,
               0);
      }
      finally
      {
    // If endQuery throws here, the ETillInitException from this block replaces any exception
    // already leaving the try, including the no-cassettes case.
    try
    {
        myETillArchive.endQuery();
    }
        // end of query and reset executed

    catch (Exception resultSetClose)
    {
        ErrorLog.logError(ETill.RB_ID, "0413",
              resultSetClose,
              CassetteConfigTable, resultSetClose.toString());

        throw new ETillInitException("Exception while reading " +
                   CassetteConfigTable,
                   0);
    }
      }
  } // synchronized
    }
    // retrieveConfigRecords method

    /** This method is called by the constructor and sets the company
package name (part of the primary key) for the CassetteProfile.
<P> <B>Note: </B>This method is used mainly to enforce the SQL
datatype length.
@param new_companyPkgName - CompanyPackageName
<P>      <B>For cassettes in the com.ibm.etill package:</B> companyPkgName=ibm
<P>      <B>For other cassettes:</B>
 <BR>    If the cassette/payment system is developed by a company ACME, then the CompanyPkgName=Acme
 <PRE>
 <BR>  Example fully qualified java class names
 <BR>  If CompanyPkgName is Acme,
 <BR>  then this SETcassette would be named
 <BR>  com.acme.ibmetill.setcassette.SETCassette
 <BR>  If CompanyPkgName is ibm,
 <BR>  then this SETcassette would be named
 <BR>  com.ibm.etill.setcassette.SETCassette
        </PRE>
@see CassetteProfile#companyPkgName
*/

    public void setCompanyPkgName(String new_companyPkgName)
    {
  // The 1..64 character limit mirrors the column length, and a rejected value leaves the old name
  // unchanged.
  if ((new_companyPkgName == null) ||
      (new_companyPkgName.length() == 0) ||
      (new_companyPkgName.length() > 64))
  {
      throw new IllegalArgumentException("CompanyPkgName is either null or has an invalid length");
  }
  else
      companyPkgName = new_companyPkgName;
    }
    // setCompanyPkgName method

 /** This method is called by the constructor and sets the
PaymentSystemName for the CassetteProfile.
<P> <B>Note: </B>This method is used mainly to enforce the SQL
datatype length.
@param new_PaymentSystemName This is the Payment System name supplied by the cassette writer
<PRE>
  Same naming rules apply to PaymentSystemName as CompanyPkgName
  with respect to the fully qualified java class name used
  for cassette registration.
        </PRE>
@see CassetteProfile#PaymentSystemName
*/
    public void setPaymentSystemName(String new_PaymentSystemName)
    {
  // Same 1..64 length rule as the company name, since both form the table key.
  if ((new_PaymentSystemName == null) ||
      (new_PaymentSystemName.length() == 0) ||
      (new_PaymentSystemName.length() > 64))
  {
      throw new IllegalArgumentException("PaymentSystemName is either null or has an invalid length");
  }
  else
      PaymentSystemName = new_PaymentSystemName;
    }
    // setPaymentSystemName method

    /** This will display the CassetteProfile object.
    @return This method returns a display friendly version of the CassetteProfile object.
*/
    public String toString()
    {
  String thisString = new String();
  String thisLineSeparator = System.getProperty("line.separator");

  thisString =
      COMPANYPKGNAME + " = " + this.getCompanyPackageName() + thisLineSeparator +
      PAYMENTSYSTEMNAME + " = " + this.getPaymentSystemName() + thisLineSeparator;

  return thisString;

    }
    // toString method


}
// CassetteProfile class
