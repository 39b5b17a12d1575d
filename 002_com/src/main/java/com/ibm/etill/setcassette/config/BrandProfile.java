package com.ibm.etill.setcassette.config;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETCassette;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class
BrandProfile implements ConstBrandProfile {

  /**
   * The collection containing all the BrandProfile table rows, keyed by
   * primary key.  It is filled by retrieveConfigRecords.
   */
  static private Hashtable brandProfileCollection = new Hashtable();

  /**
   * The name of the table
   */
  static private final String BrandConfigurationTable = "ETBRANDCFG";

  /**
   * The names of all the columns in the table
   */
  static private final String ACCOUNTNUMBER =	"ACCOUNTNUMBER";
  static private final String ACQUIRERBIN =		"ACQUIRERBIN";
  static private final String MERCHANTNAME =		"MERCHANTNAME";
  static private final String ACQUIRERBUSINESSID =	"ACQUIRERBUSINESSID";
  static private final String MERCHANTID =		"MERCHANTID";
  static private final String BRANDID =			"BRANDID";
  static private final String BRANDURL =		"BRANDURL";
  static private final String TERMINALID =              "TERMINALID";
  static private final String HAVECERT =                "HAVECERT";
  static private final String CHAINNUM =                "CHAINNUM";
  static private final String AGENTNUM =                "AGENTNUM";
  static private final String STORENUM =                "STORENUM";


  /**
   * The private data storage items.
   */
  private String AccountNumber;
  private String AcquirerBIN;
  private String MerchantName;
  private String AcquirerBusinessID;
  private String MerchantID;
  private String BrandID;
  private String BrandURL;
  private String TerminalID;
  private short HaveCert = 0;
  private int ChainNum = -1;
  private int StoreNum = -1;
  private int AgentNum = -1;

  static private String Copyright() {return(" (c) Copyright Example Corp 1997, 1998.");}

  /**
   * Construct the object from a current result set.  The columns must have
   * exactly the names defined with the constants above.
   */
  private
  BrandProfile(ResultSet rs) {
    try {
      setAccountNumber(rs.getString(ACCOUNTNUMBER));
      String bin = rs.getString(ACQUIRERBIN);
      if (bin != null)
        setAcquirerBIN(bin);
      setMerchantName(rs.getString(MERCHANTNAME));
      setAcquirerBusinessID(rs.getString(ACQUIRERBUSINESSID));
      String merchantID = rs.getString(MERCHANTID);
      if (merchantID != null)
        setMerchantID(merchantID);
      setBrandID(rs.getString(BRANDID));
      // BRANDURL and TERMINALID may be missing from the result set; a read failure there leaves
      // the field null instead of failing the whole row.
      try
        {
          setBrandURL(rs.getString(BRANDURL));
        }
      catch (SQLException se)
        {
          // Optional column; ignore when it cannot be read
        }
      try
        {
          setTerminalID(rs.getString(TERMINALID));
        }
      catch (SQLException se)
        {
          // Optional column; ignore when it cannot be read
        }
    
      // getShort and getInt give 0 for SQL NULL, so a NULL HAVECERT, CHAINNUM, STORENUM or
      // AGENTNUM loads as 0, not as the field default of -1.
      setHaveCert(rs.getShort(HAVECERT));
      setChainNum(rs.getInt(CHAINNUM));
      setStoreNum(rs.getInt(STORENUM));
      setAgentNum(rs.getInt(AGENTNUM));
    }
    catch (SQLException e) {
      // Setter IllegalArgumentExceptions are not caught here, so a row with a bad value escapes
      // this block unlogged and also ends retrieveConfigRecords.
      ErrorLog.logError(SETCassette.getCassetteResourceID(),
			"0416", // reading $0 from database: $1
			e,
			BrandConfigurationTable,
			e.toString());
      throw new ETillCassetteException();
    }
  }

  public
  BrandProfile() {}

  /**
   * Read the BrandProfile Table and store the rows in the collection
   *
   */
  static public void
  retrieveConfigRecords() throws ETillCassetteException {
    // The old rows are dropped before the lock is taken and before the query runs, so a failed
    // read leaves the collection empty rather than stale.
    brandProfileCollection.clear();
    synchronized(ETillArchive.archiveLock) {
      ETillArchive archive = new ETillArchive();

      try {
        ResultSet rs = archive.beginQuery("SELECT * FROM " + 
				ETillArchive.getOwner() + "." + 
				BrandConfigurationTable);
        
        // Each row is keyed by primaryKey(), so a later row whose key concatenates to the same
        // string replaces an earlier one in the collection.
        for(boolean b = rs.next(); b; b = rs.next()) {
	  BrandProfile CurrBrandProfile = new BrandProfile(rs);
          brandProfileCollection.put(CurrBrandProfile.primaryKey(),
                                     CurrBrandProfile);
          if(Trace.tracing()) {
	    Trace.trace(
		"BrandProfile read from "+
		BrandConfigurationTable +
		System.getProperty("line.separator") +
		CurrBrandProfile.toString());
          }
        }
        if (brandProfileCollection.size() == 0) {
          if (Trace.tracing())
            Trace.trace("No row was found in the " +
			BrandConfigurationTable + " database table.");
        }
      }
      catch (SQLException ex) {
        ErrorLog.logError(SETCassette.getCassetteResourceID(),
			  "0417", // exception reading $0: $1
			  ex,
			  ETillArchive.getOwner() +
			  "." + BrandConfigurationTable,
                          ex.toString());
        // Any SQL failure while reading aborts the whole load; rows already put stay in the
        // collection, so it may hold only part of the table.
        throw new ETillCassetteException("SQL exception while the reading " +
                                          BrandConfigurationTable, 0);
      }
      finally {
        try {
          // endQuery runs on success and failure alike; if it throws, its exception replaces any
          // exception already thrown from the try block.
          archive.endQuery();
        }
        catch(Exception ex) {
          ErrorLog.logError(SETCassette.getCassetteResourceID(),
		            "0417", // exception reading $0: $1
		            ex,
		            ETillArchive.getOwner() +
		            "." + BrandConfigurationTable,
	                    ex.toString());
          throw new ETillCassetteException("Exception while the reading " +
					    BrandConfigurationTable, 0);
        }
      }
    }
  }


  /**
   * Return Enumeration of BrandProfile rows
   */
  static public Enumeration
  getConfigRecords() {
    return  brandProfileCollection.elements();
  }

  /**
   * Return BrandProfile object for a given key.
   */
  static public BrandProfile
  lookupWithKeys(String MerchantName,
                 String AccountNum,
                 String BrandId) {
    // The key joins the parts with a "|" separator, so "12"+"3"+"X" and "1"+"23"+"X" give
    // different keys.
    return (BrandProfile)brandProfileCollection.get(MerchantName + "|" +
						     AccountNum + "|" +
						     BrandId);
  }

  /**
   * Return Vector of BrandProfile rows for a given MerchantName
   */
  static public Vector
  lookupWithMerchant(String MerchantName) {
    Enumeration e = brandProfileCollection.elements();
    Vector BPrfVec = new Vector();
    BrandProfile br = null;
    while (e.hasMoreElements()) {
      br = (BrandProfile) e.nextElement();
      // A profile with a null merchant name would throw here; rows built from the result set
      // always pass setMerchantName, which rejects null.
      if (br.getMerchantName().equals(MerchantName))
        BPrfVec.addElement(br);
    }
    
    return BPrfVec;
  }

  /**
   * Add the current BrandProfile information into the BrandProfile Table
   */
  public void
  addConfigRecord () throws ETillAbortOperation {
    executeSQLCommand("ADD");
  }


  /**
   * Delete the current BrandProfile information from the BrandProfile Table
   */
  public void
  deleteConfigRecord() throws ETillAbortOperation {
    executeSQLCommand("DELETE");
  }

  /**
   * Update the current BrandProfile information to the BrandProfile Table
   */
  public void
  updateConfigRecord() throws ETillAbortOperation {
    executeSQLCommand("UPDATE");
  }

  /**
   * Execute the SQL command
   */
  private int
  executeSQLCommand(String type) throws ETillAbortOperation {
    PreparedStatement pstmt = null;
    String statement = null;
    int	rc = 0;
    // Only MerchantName and AccountNumber are checked; BrandID is the third key column and is
    // bound as given.
    if (getMerchantName() == null || getAccountNumber() == null) {
      ErrorLog.logError(SETCassette.getCassetteResourceID(),
			"0418", // Invalid Primary Key for BrandProfile table...
			null,
			getMerchantName(),
			getAccountNumber());
			throw new ETillCassetteException();
    }
    synchronized(ETillArchive.archiveLock) {
      ETillArchive archive = new ETillArchive();
      Connection connection = archive.beginTransaction();

      try {
        if (type.equalsIgnoreCase("DELETE")) {
          statement = CreateDeletePreparedStatement();
          pstmt = connection.prepareStatement(statement);
          pstmt.setString(1, getMerchantName());
          pstmt.setString(2, getAccountNumber());
          pstmt.setString(3, getBrandID());
        }
        else if (type.equalsIgnoreCase("UPDATE")) {
          statement = CreateUpdatePreparedStatement();
          pstmt = connection.prepareStatement(statement);
          // For UPDATE the SET values fill the first markers and the three key values follow,
          // matching the order in CreateUpdatePreparedStatement.
          int targetIndex = setParameterValues(pstmt,1);
          pstmt.setString(targetIndex++, getMerchantName());
          pstmt.setString(targetIndex++, getAccountNumber());
          pstmt.setString(targetIndex++, getBrandID());
        }
        else if (type.equalsIgnoreCase("ADD")) {
          statement = CreateInsertIntoPreparedStatement();
          pstmt = connection.prepareStatement(statement);
          pstmt.setString(1, getMerchantName());
          pstmt.setString(2, getAccountNumber());
          pstmt.setString(3, getBrandID());
          // For ADD the three key values come first and the optional values start at marker 4,
          // matching CreateInsertIntoPreparedStatement.
          setParameterValues(pstmt,4);
        }

        if (Trace.tracing()) {
	  Trace.trace(
		"Execute the following SQL Command \n" +
                statement +
		"\n" +
		toString());
        }
	// run the SQL statement
	rc = pstmt.executeUpdate();
	// The statement is closed only on success; on SQLException it stays open and is left for the
	// connection close to release.
	pstmt.close();
	archive.commitAndCloseTransaction(connection);
      }
      catch (SQLException ex) {
        try { 
	  archive.rollbackAndCloseTransaction(connection);
	}
	catch (Exception e) {
	  // Exception while rolling back the transaction
	  // Or while closing the connection
	}
        Vector v = new Vector();
        v.addElement(type);
        v.addElement(BrandConfigurationTable);
        v.addElement(ex.toString());
        ErrorLog.log(ETill.RB_ID,
		     "0470", // Database error while $0 in $1: $2
		     v);
        // Every database failure is reported to the caller with the same codes, 14 and 0, whatever
        // the operation type was.
        throw new ETillAbortOperation((short) 14, (short) 0);

      }
    }
    return rc;
  }

  /**
   * Create the Prepared Statement to Insert into the BrandProfile Table
   */
  private String
  CreateInsertIntoPreparedStatement() {
    String[] paramArray;
    String statement = null;
    String tempLabels = new String();
    String tempValues = new String();

    paramArray = getParameterLabelsAndValues();
    // getParameterLabelsAndValues always adds at least four columns, so both parts are non-null
    // and this branch always runs.
    if(!(paramArray[0] == null || paramArray[1] == null)) {
      tempLabels = "," + paramArray[0];
      tempValues = "," + paramArray[1];
    }

    statement = "INSERT INTO " + ETillArchive.getOwner() + "." + BrandConfigurationTable + " (";
    statement += MERCHANTNAME;
    statement += ", ";
    statement += ACCOUNTNUMBER;
    statement += ", ";
    statement += BRANDID;
    statement += tempLabels;
    statement += (") VALUES ( ?, ?, ? ") + tempValues + (" )");

    return statement;
  }

  /**
   * Create the Prepared Statement to Update the  BrandProfile Table
   */
  private String
  CreateUpdatePreparedStatement() {
    String paramValues = getParameters();
    if (paramValues == null)
      return null;

    String statement = "UPDATE "+ ETillArchive.getOwner() + "." 
      + BrandConfigurationTable + " SET ";
    statement += paramValues;
    statement += " where ";
    statement += MERCHANTNAME;
    statement += " = ? AND ";
    statement += ACCOUNTNUMBER;
    statement += " = ? AND ";
    statement += BRANDID;
    statement += " = ?";

    return statement;
  }

  /**
   * Create the Prepare Statement to Delete a Row in the
   * BrandProfile Table
   */
  private String
  CreateDeletePreparedStatement() {
    String statement = "DELETE FROM " + ETillArchive.getOwner() + "." 
      + BrandConfigurationTable + " where ";
    statement += MERCHANTNAME;
    statement += " = ? AND ";
    statement += ACCOUNTNUMBER;
    statement += " = ? AND ";
    statement += BRANDID;
    // No space before "=" here, unlike the other statements; SQL accepts "BRANDID= ?".
    statement +=  "= ?";
    return statement;
  }


  /**
   * Assign all Prepared Statement Parameter Values, these are the
   * labels for only the values set for this object, counting the
   * number of labels.
   * @return int - returns the new parameter target index, after
   * assigning values.
   */
  private int
  setParameterValues(PreparedStatement pstmt, int index) {
    // The columns bound here and their order must match getParameterLabelsAndValues and
    // getParameters exactly, or values go to the wrong markers.
    int targetIndex = index;
    try {
      // MERCHANTNAME, ACCOUNTNUMBER and BRANDID are not included
      // since the primary key must not change

      if(getAcquirerBIN() != null)
        pstmt.setString(targetIndex++, getAcquirerBIN());

      // ACQUIRERBUSINESSID is always bound, as SQL NULL when unset, because the column lists
      // always include it.
      if (getAcquirerBusinessID() != null)
        pstmt.setString(targetIndex++, getAcquirerBusinessID());
      else
        pstmt.setNull(targetIndex++, Types.VARCHAR);

      // An empty BrandURL is skipped both here and in the column lists, so its column is not
      // written at all rather than set to "".
      if (getBrandURL() != null && !getBrandURL().equals(""))
        pstmt.setString(targetIndex++, getBrandURL());
      if (getMerchantID() != null)
        pstmt.setString(targetIndex++, getMerchantID());
      if (getTerminalID() != null)
        pstmt.setString(targetIndex++, getTerminalID());
      // HaveCert is always 0 or 1 through setHaveCert, so this condition always holds and HAVECERT
      // is always bound.
      if (HaveCert == 0 || HaveCert == 1)
        pstmt.setShort(targetIndex++, HaveCert);
      pstmt.setInt(targetIndex++, ChainNum);
      pstmt.setInt(targetIndex++, StoreNum);
      pstmt.setInt(targetIndex++, AgentNum);
    }
    catch (SQLException ex) {
      // A binding failure is logged and not thrown; executeUpdate then runs with the markers bound
      // so far.
      Vector v = new Vector();
      v.addElement(ex.toString());
      ErrorLog.log(SETCassette.getCassetteResourceID(),
		   "0419", // exception preparing SQL statement: $1
		   v);
    }
    // Returns the next free marker index; e.g. starting at 1 with all fields set, ten values are
    // bound and 11 is returned.
    return targetIndex;
  }

  /**
   * Get all the BrandProfile table's column labels and values
   * Separated by a comma (if > 1 column name)
   * @return String[] - String[0] is the comma separated table labels,
   * String[1] is the comma separated table values
   */
  private String[]
  getParameterLabelsAndValues() {
    String labels = new String ();
    String values = new String ();
    String[] labelsAndValues = new String[2];

    /************************************************************
     * Optional columns whose value is null are not added.
     * Note that the last ',' is taken off later!
     ************************************************************/
     if (getAcquirerBIN() != null){
       labels = labels + ACQUIRERBIN + ",";
       values = values + "?" + "," ;
     }
     // The column list always ends with CHAINNUM, STORENUM, AGENTNUM, so the trailing comma is
     // always there to strip.
     labels = labels + ACQUIRERBUSINESSID + ",";
     values = values + "?" + "," ;
     if (getBrandURL() != null && !getBrandURL().equals("")){
       labels = labels + BRANDURL + ",";
       values = values + "?" + "," ;
     }
     if (getMerchantID() != null) {
       labels = labels + MERCHANTID + ",";
       values = values + "?" + "," ;
     }
     if (getTerminalID() != null) {
       labels = labels + TERMINALID + ",";
       values = values + "?" + "," ;
     }
     if (HaveCert == 0 || HaveCert == 1){
       labels = labels + HAVECERT + ",";
       values = values + "?" + "," ;
     }
     labels = labels + CHAINNUM + ",";
     values = values + "?" + "," ;

     labels = labels + STORENUM + ",";
     values = values + "?" + "," ;

     labels = labels + AGENTNUM + ",";
     values = values + "?" + "," ;

     /*******************************************************************
      * The last comma must be taken off the end!!!
      *******************************************************************/
     if (	labels != null &&
		labels.length() > 0) {
       // Example with only the required columns:
       // "ACQUIRERBUSINESSID,HAVECERT,CHAINNUM,STORENUM,AGENTNUM," becomes the same list without
       // the last comma, and values becomes "?,?,?,?,?".
       labelsAndValues[0] = labels.substring(0,
                                             labels.length()-1);
       labelsAndValues[1] = values.substring(0,
                                             values.length()-1);
     }
     else {
       labelsAndValues[0] = null;
       labelsAndValues[1] = null;
     }

     return labelsAndValues;
  }

  /**
   * Get all the BrandProfile table's column labels with placeholders
   * Separated by a comma (if > 1 column name)
   * IN THE FORMAT: columnName1=?,columnName2=?
   * @return String
   */
  private String
  getParameters() {
    String paramList = new String();
    /************************************************************
     * Optional columns whose value is null are not added.
     ************************************************************/
    if (getAcquirerBIN() != null)
      paramList = paramList + ACQUIRERBIN + "=?" + "," ;
    paramList = paramList + ACQUIRERBUSINESSID + "=?" + "," ;
    if (getBrandURL() != null && !getBrandURL().equals(""))
      paramList = paramList + BRANDURL + "=?" + "," ;
    if (getMerchantID() != null)
      paramList = paramList + MERCHANTID + "=?" + "," ;
    if (getTerminalID() != null)
      paramList = paramList + TERMINALID + "=?" + "," ;
    if (HaveCert == 0 || HaveCert == 1)
      paramList = paramList + HAVECERT + "=?" + "," ;

    // Example result with nothing optional set:
    // "ACQUIRERBUSINESSID=?,HAVECERT=?,CHAINNUM=?,STORENUM=?,AGENTNUM=?".
    paramList = paramList + CHAINNUM + "=?" + "," ;
    paramList = paramList + STORENUM + "=?" + "," ;
    paramList = paramList + AGENTNUM + "=?" + "," ;

    /*******************************************************************
     * The last comma must be taken off the end!!!
     *******************************************************************/
    if (	paramList != null &&
		paramList.length() > 0)
      paramList = paramList.substring(0,
                                      paramList.length()-1);
    else
      paramList = null;

    return paramList;
  }

  /**
   * Get the Primary Key for the BrandProfile Table
   * @return String - the primary key
   */
  public String
  primaryKey() {
    // A null part is concatenated as "null", so a profile with unset fields still yields a key
    // string.
    return MerchantName + "|" + AccountNumber + "|" + BrandID;
  }

  /**
   * String representation of the BrandProfile config data
   */
  public String
  toString() {
    String bprof = new String();
    String nl =
      System.getProperty( "line.separator");
    bprof = ACCOUNTNUMBER + " = " + getAccountNumber() + nl +
              ACQUIRERBIN + " = " + getAcquirerBIN() + nl +
              MERCHANTNAME + " = " + getMerchantName() + nl +
              ACQUIRERBUSINESSID +" = " + getAcquirerBusinessID() + nl +
              BRANDID +" = " + getBrandID() + nl +
              BRANDURL +" = " + getBrandURL() + nl +
              MERCHANTID +" = " + getMerchantID() + nl +
              TERMINALID +" = " + getTerminalID() + nl +
              HAVECERT +" = " + getHaveCert() + nl +
              CHAINNUM +" = " + getChainNum() + nl +
              STORENUM +" = " + getStoreNum() + nl +
              AGENTNUM +" = " + getAgentNum() + nl ;

    return bprof;
  }

  public void
  displayConfigRecord() {
    if (Trace.tracing()) {
      Trace.trace(
        "BrandProfile " + 
        System.getProperty("line.separator") +
        this.toString());
    }
  }



  /**
   * setter routines **********************************************************
   */

  /**
   * Set the Account Number
   */
  public void
  setAccountNumber(String accountNumber) {
    try {
      // check length and integer
      Integer.parseInt(accountNumber);
      // A signed value such as "-12345678" parses and is nine characters, so it passes this check.
      if (accountNumber.length() > 9)
        // exception to catch
        throw new IllegalArgumentException(
		"AccountNumber must be nine digits long or less"); 
    }
    catch (IllegalArgumentException e) {
      // do an error log for an Illegal number format
      Vector v = new Vector();
      v.addElement(accountNumber);
      PlatformCode.getMyPlatform().myLog(
		  SETCassette.getCassetteResourceID(),
                  "0478", // illegal AccountNumber format $1
		  v);
      // than re-throw
      throw e;
    }
    AccountNumber = accountNumber;
  }

  /**
   * Set the Bank ID
   */
  public void
  setAcquirerBIN(String bin) {
    try {
      // check length and integer
      Integer.parseInt(bin);
      if (bin.length() > 6)
        // exception to catch
        throw new IllegalArgumentException(
		"AcquirerBankIDNumber must be six digits long or less"); 
    }
    catch (IllegalArgumentException e) {
      // do an error log for an Illegal number format
      Vector v = new Vector();
      v.addElement(bin);
      ErrorLog.log(SETCassette.getCassetteResourceID(),
                   "0404", // illegal Bank ID number $1
		   v);
      // than re-throw
      throw e;
    }
    AcquirerBIN = bin;
  }

  /**
   * Set the Merchant Name
   */
  public void
  setMerchantName(String merchantName) {
    try {
      // check integer and the string length
      new Integer(merchantName);
      if (merchantName.length() > 9)
        // exception to catch
        throw new IllegalArgumentException(
		"MerchantNumber must be nine digits long or less"); 
    }
    catch (IllegalArgumentException e) {
      // do an error log for an Illegal MerchantNumber
      Vector v = new Vector();
      v.addElement(merchantName);
      ErrorLog.log(SETCassette.getCassetteResourceID(),
                   "0405", // illegal MerchantNumber format $1
		   v);
      // than re-throw
      throw e;
    }
    MerchantName = merchantName;
  }

  /**
   * Set the Acquirer Business ID
   */
  public void
  setAcquirerBusinessID(String acquirerBusinessID) {
    /***********************************
     * First check the length of the string (null is ok)
     ***********************************/
    if (acquirerBusinessID != null && acquirerBusinessID.length() > 32)
      throw new IllegalArgumentException( "AcquirerBusinessID is either null or has an invalid length");

    /*************************************
     * Parse the digits in groups of ten
     *************************************/
    try {
      if(acquirerBusinessID != null) {
        // A 32-character ID is checked as three groups of ten and then the last two characters;
        // e.g. length 25 gives groups 0-9 and 10-19, then 20-24.
        int maxLoopCount = acquirerBusinessID.length()/10;
        int i;
        for (i=0; i<maxLoopCount; i++) {
          long test = Long.parseLong(acquirerBusinessID.
                                     substring((i*10),(i+1)*10));
          // Only the first ten-character group must be positive; later groups may be zero.
          if (i == 0 && test <= 0)
            throw new IllegalArgumentException("AcquirerBusinessID must be a positive number");
        }
        //Parse the remaining digits
        if (acquirerBusinessID.length()%10 > 0) {
          Long.parseLong(acquirerBusinessID.
					   substring(10*(maxLoopCount),
                   acquirerBusinessID.length())); 
        }
      }
    }
    catch (NumberFormatException e) {
      Vector v = new Vector();
      v.addElement(acquirerBusinessID);
      PlatformCode.getMyPlatform().myLog(
		  SETCassette.getCassetteResourceID(),
		  "0479", // illegal AcquirerBusinessID format
                          // $1
		  v);
      // A null ID skips parsing and is stored, which the column lists turn into SQL NULL.
      throw new IllegalArgumentException("AcquirerBusinessID must be a numeric string");
    }
    AcquirerBusinessID = acquirerBusinessID;
  }

  /**
   * Set the BrandID
   */
  public void
  setBrandID(String brandID) {
    if (brandID != null && brandID.length() != 0 && brandID.length() <= 40)
      BrandID = brandID;
    else
      throw new IllegalArgumentException("BrandID is either null or has an invalid length");
  }

  /**
   * Set the BrandURL
   */
  public void
  setBrandURL(String BrandURL) {
    if (BrandURL != null && BrandURL.length() > 0)
      {
        // The trimmed value is what gets stored; a value of only blanks becomes "" and is later
        // left out of the SQL.
        BrandURL = BrandURL.trim();
        if (BrandURL.length() > 0)
          {
            try
              {
                new URL(BrandURL);
              }
            catch(MalformedURLException murle)
              {
                throw new IllegalArgumentException("BrandURL is not a valid URL page");
              }
          }
      }

    this.BrandURL = BrandURL;
  }

  /**
   * Set the Merchant ID
   */
  public void
  setMerchantID(String merchantID) {
    if (merchantID != null && merchantID.length() != 0 && merchantID.length() <= 30)
      MerchantID = merchantID;
    else
      throw new IllegalArgumentException("MerchantID is either null or has an invalid length");
  }

  /**
   * Set the Terminal ID
   */
  public void
  setTerminalID(String terminalID) {
    // TerminalID is stored unchecked, null included.
    TerminalID = terminalID;
  }

  /**
   * Set the HaveCert
   */
  public void
  setHaveCert(short haveCert) {
    if (haveCert >= 0 && haveCert <= 1)
      HaveCert = haveCert;
    else
      throw new IllegalArgumentException("HaveCert must be either 0 or 1");
  }

  /**
   * Set the HaveCert and store it in the database
   */
  public void
  setDBHaveCert(boolean haveCert)
    throws ETillAbortOperation
  {
    // The field is changed before the database write, so it keeps the new value even if the update
    // fails.
    setHaveCert((haveCert == true) ? ((short)1) : ((short)0));

    String statement = "UPDATE " + 
      ETillArchive.getOwner() + "." + BrandConfigurationTable + " SET ";
    statement += HAVECERT;
    // HaveCert is always 0 or 1, so it goes into the SQL text directly while the key columns are
    // bound as markers.
    statement += " = " + HaveCert;
    statement += " WHERE ";
    statement += MERCHANTNAME;
    statement += " = ? AND ";
    statement += ACCOUNTNUMBER;
    statement += " = ? AND ";
    statement += BRANDID;
    statement += " = ?";

    synchronized(ETillArchive.archiveLock) {
      ETillArchive archive = new ETillArchive();
      Connection conn = archive.beginTransaction();

      try {
	PreparedStatement pstmt = conn.prepareStatement(statement);
	pstmt.setString(1, MerchantName);
	pstmt.setString(2, AccountNumber);
	pstmt.setString(3, BrandID);
	pstmt.executeUpdate();
	pstmt.close();

	archive.commitAndCloseTransaction(conn);
      }
      catch (SQLException ex) {
        try {
	  archive.rollbackAndCloseTransaction(conn);
	}
	catch (Exception e) {
	  // Exception while rolling back the transaction
	  // Or while closing the connection
	}

	Vector v = new Vector();
	v.addElement(BrandConfigurationTable);
	v.addElement(ex.toString());
	ErrorLog.log(SETCassette.getCassetteResourceID(),
		     "0157", // Database error on table $1: $2.
		     v);

	throw new ETillAbortOperation((short) 14, (short) 0);
      }
    }
  }
  public void setChainNum(int chainNumber)
    {
      // -1 is the default for an unset number and is also accepted here, so any value from -1
      // upward is valid.
      if(chainNumber < -1) {
	throw new IllegalArgumentException("Chain Number must be greater than or equal to -1");
      }
      else {
	ChainNum = chainNumber;
      }
    }

  public void setStoreNum(int storeNumber)
    {
      if(storeNumber < -1) {
	throw new IllegalArgumentException("Store Number must be greater than or equal to -1");
      }
      else {
	StoreNum = storeNumber;
      }
    }

  public void setAgentNum(int agentNumber)
    {
      if(agentNumber < -1) {
	throw new IllegalArgumentException("Agent Number must be greater than or equal to -1");
      }
      else {
	AgentNum = agentNumber;
      }
    }

  /*******************************************************************************
   * Interface routines to provide accessor methods to the brand parameters
   *******************************************************************************/
  public String getAccountNumber() {
    return AccountNumber;
  }

  public String getAcquirerBIN() {
    return AcquirerBIN;
  }

  public String getMerchantName() {
    return MerchantName;
  }

  public String getAcquirerBusinessID() {
    return AcquirerBusinessID;
  }

  public String getBrandID() {
    return BrandID;
  }

  public String getBrandURL() {
    return BrandURL;
  }

  public String getMerchantID() {
    return MerchantID;
  }

  public String getTerminalID() {
    return TerminalID;
  }

  public boolean getHaveCert() {
    // Returns the stored 0/1 value converted with ETillArchive.toBoolean.
    return ETillArchive.toBoolean(HaveCert);
  }
  public int getChainNum()
    {
      return ChainNum;
    }
  public int getStoreNum()
    {
      return StoreNum;
    }
  public int getAgentNum()
    {
      return AgentNum;
    }
}
