package com.ibm.etill.setcassette.config;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETCassette;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/******************************************************************************
 *
 * DESCRIPTOR: Record for retrieving payment general information from ETSETCFG
 *            table in the archive database.
 *            Information about the SET Payment Gateway Parameters configuration.
 *
 *****************************************************************************/

public final class SETProfile implements ConstSETProfile
{
    // SQL table name.
    private static final String SETConfigurationTable = "ETSETCFG";

    // SQL ETSETCFG Column names.

    private static final String PAYMENTSYSTEMNAME  = "PAYMENTSYSTEMNAME";
    private static final String PAYMENTPORT        = "PAYMENTPORT";
    private static final String WAKEUPMIMETYPE     = "WAKEUPMIMETYPE";
    private static final String INQUIRYPORT        = "INQUIRYPORT";
    private static final String TRACESETTING       = "TRACESETTING";
    private static final String HWCRYPTOID         = "HWCRYPTOID";
    private static final String HWCRYPTOPASSWORD   = "HWCRYPTOPASSWORD";
    private static final String CERTFLATFILEPATH   = "CERTFLATFILEPATH";
    private static final String CERTDBPASSWORD     = "CERTDBPASSWORD";
    private static final String CERTDBUID          = "CERTDBUID";
    private static final String CERTDBNAME         = "CERTDBNAME";
    private static final String CERTDBOWNER        = "CERTDBOWNER";
    private static final String SETFLATFILEPATH    = "SETFLATFILEPATH";
    private static final String SETDBPASSWORD      = "SETDBPASSWORD";
    private static final String SETDBPUid          = "SETDBUID";
    private static final String SETDBNAME          = "SETDBNAME";
    private static final String SETDBOWNER         = "SETDBOwner";
    private static final String SETDBType          = "SETDBTYPE";
    private static final String CERTPASSWORD       = "CERTPASSWORD";
    private static final String CERTDBTYPE         = "CERTDBTYPE";

    private String HardwareCryptoID;
    private String HardwareCryptoPassword;
    private String CertFlatFilePath;
    private String CertDBPassword;
    private String CertDBUID;
    private String CertDBName;
    private String CertDBOwner;
    private String SETFlatFilePath;
    private String SETDBPassword;
    private String SETDBPUID;
    private String SETDBName;
    private String SETDBOwner;
    private String SETDBTYPE;
    private String CertPassword;
    private String CertDBType;

    /**
     * The single profile loaded by retrieveConfigRecords; null until a row has been read.
     */
    private static SETProfile theSETProfile;

 //----------------------------------------------------------
    private static String Copyright() {
         return " (c) Copyright Example Corporation 1997, 1998.";
    }
 //----------------------------------------------------------

    private static String myName = "SETProfile";

    // defaults for those columns that must be set
    private String PaymentSystemName = "SET";
    /**
     * Defaults apply only to an instance made by the public constructor; a database row overwrites
     * them all.
     */
    private int    PaymentPort       = 8620;
	private String WakeupMIMEType;
	private int    InquiryPort       = 8621;
    private short  TraceSetting      = 0; /* 0 means off */

    /**
     * Construct a SETProfile from a row retrieved from a database.
     *
     * @param rs the ResultSet containing the row to construct from.
     */
    private SETProfile(ResultSet rs)
    {

        // Every column goes through its setter, so a row breaking a setter's range check throws
        // IllegalArgumentException, which the SQLException catch below does not handle.
        try {
	    setPaymentSystemName(rs.getString(PAYMENTSYSTEMNAME));
	    setPaymentPort(rs.getInt(PAYMENTPORT));
	    setWakeupMIMEType(rs.getString(WAKEUPMIMETYPE));
	    setInquiryPort(rs.getInt(INQUIRYPORT));
	    setTraceSetting(rs.getShort(TRACESETTING));
	    setHardwareCryptoID(rs.getString(HWCRYPTOID));
	    setHardwareCryptoPassword(rs.getString(HWCRYPTOPASSWORD));
	    setCertFlatFilePath(rs.getString(CERTFLATFILEPATH));
	    setCertDBPassword(rs.getString(CERTDBPASSWORD));
	    setCertDBUID(rs.getString(CERTDBUID));
	    setCertDBName(rs.getString(CERTDBNAME));
	    setCertDBOwner(rs.getString(CERTDBOWNER));
	    setSETFlatFilePath(rs.getString(SETFLATFILEPATH));
	    setSETDBPassword(rs.getString(SETDBPASSWORD));
	    setSETDBUID(rs.getString(SETDBPUid));
	    setSETDBName(rs.getString(SETDBNAME));
	    setSETDBOwner(rs.getString(SETDBOWNER));
	    setSETDBTYPE(rs.getString(SETDBType));
	    setCertPassword(rs.getString(CERTPASSWORD));
	    setCertDBType(rs.getString(CERTDBTYPE));

	    // The check runs after both ports are set, so it compares the values read from the row,
	    // not the defaults.
	    if ( getPaymentPort() == getInquiryPort() ) {
		ErrorLog.logError(SETCassette.getCassetteResourceID(),
				  "0406",
				  null,
				  String.valueOf(getPaymentPort()),
				  String.valueOf(getInquiryPort()));
		// The payment and inquiry ports must differ; a row giving both the same port number is
		// rejected.
		throw new ETillCassetteException(
		    "Database error, PaymentPort "+getPaymentPort()+" equals InquiryPort "+getInquiryPort());
	    }

        }
	catch (SQLException ex) {
	    // Only SQL read errors reach this catch; the equal-port exception thrown above passes
	    // straight through.
	    ErrorLog.logError(
	 	    SETCassette.getCassetteResourceID(),
	 	    "0407",
		    ex, ex.toString());
	    throw new ETillCassetteException("bad");
        }

    } // end SETProfile constructor from ResultSet

    /**
     * Construct a SETProfile with default values set.
     */
    public SETProfile() {
    }

    /**
     * Static method. Retrieve the SET cassette configuration.
     * Retrieves the SETProfile config record into a static variable.
     * It is retrieved from the ETSETCFG table.
     *
     * @exception ETillAbortOperation if ETill cannot abort transaction when
     * a database error occurs.
     * @exception ETillCassetteException if database error occurs.
     * @see ETillAbortOperation
     */
    public static void retrieveConfigRecords()
    throws ETillAbortOperation, ETillCassetteException
    {

        // A new archive object is made per call; every query on it runs inside the archiveLock
        // block below so it cannot interleave with other archive users.
        ETillArchive archive = new ETillArchive();

        synchronized (ETillArchive.archiveLock)
        {
	    try {
                // The owner prefix comes from the archive, so the table is read from the same
                // schema the rest of ETill uses.
                ResultSet rs = archive.beginQuery("SELECT * FROM " + ETillArchive.getOwner() + "." + SETConfigurationTable);

                // Only the first row is read; any further rows in ETSETCFG are ignored.
                if (rs.next())
                {
                    // The static profile is replaced only when a row is found and fully validated;
                    // if the constructor throws, the previous profile stays in place.
                    theSETProfile = new SETProfile(rs);
                    if (Trace.tracing())
                        Trace.trace("The SETProfile read from " + SETConfigurationTable + System.getProperty("line.separator") + theSETProfile.toString());
                }
                else
                {
                    // With no row, theSETProfile keeps its earlier value, which is null if nothing
                    // was ever loaded.
                    if (Trace.tracing()) Trace.trace("No row was found in the " + SETConfigurationTable + " database table.");
                }
            }
	    catch (Exception e)
            {
	        // This catch covers SQL errors and also the IllegalArgumentException a setter throws
	        // for an out-of-range column value.
	        ErrorLog.logError(
		    SETCassette.getCassetteResourceID(),
		    "0408",   // problem accessing the ETSETCFG table.
		    e, e.toString());

		throw new ETillCassetteException();
            }
            finally
            {
		// endQuery runs even after a failure, so the query is closed before the lock is released.
		try {
                    archive.endQuery();
		}
		catch (Exception e)
		{
		    ErrorLog.logError(
			SETCassette.getCassetteResourceID(),
			"0408", 
			e,
			e.toString());
		    // An exception thrown here replaces any exception already thrown from the try block.
		    throw new ETillCassetteException();
		}
            }
        }
    }



    /**
     * Static method. Retrieve the single SETProfile record.
     */
    public static SETProfile getConfigRecord()
    {

	// Returns null until retrieveConfigRecords has found a row.
	return theSETProfile;
    }

    //-----------------------------------------------------------------------
    /**
     * @param sequencePassword the password to hide.
     * @return a string of asterisks as long as the password, or null if it is null or empty.
     */
    //-----------------------------------------------------------------------
    public String hidePassword(String sequencePassword)
    {
	// Password is replaced with all asterisks ("*")

	if (sequencePassword == null) {
	    return null;
	}

	// The masked string has one asterisk per password character, so its length is still visible.
	int length = sequencePassword.length();
	String hiddenPassword = "";
	String asteriskCharacter = "*";

	// Empty and null passwords both print as null.
	if (length == 0) {
	    return null;
	}
	else {
	    for (int i=0; i<length; i++) {
		hiddenPassword = hiddenPassword + asteriskCharacter;
	    }
	}

	// Asterisks carry no surrounding whitespace, so the trim leaves the length unchanged.
	hiddenPassword = hiddenPassword.trim();
	return hiddenPassword;

    } // end of hidePassword

    //-----------------------------------------------------------------------
    /**
     * @return the SETProfile instance as a String.
     */
    //-----------------------------------------------------------------------
    public String toString()
    {
	String result = new String();
	String lineSep = System.getProperty("line.separator");

	// Password columns go through hidePassword so their values never appear in the trace text.
	result = PAYMENTSYSTEMNAME  +  " = "  +  getPaymentSystemName() + lineSep +
		 PAYMENTPORT        +  " = "  +  getPaymentPort()       + lineSep +
		 WAKEUPMIMETYPE     +  " = "  +  getWakeupMIMEType()    + lineSep +
		 INQUIRYPORT        +  " = "  +  getInquiryPort()       + lineSep +
		 TRACESETTING       +  " = "  +  getTraceSetting()      + lineSep +
		 HWCRYPTOID         +  " = "  +  getHardwareCryptoID()  + lineSep +
		 HWCRYPTOPASSWORD   +  " = "  +  hidePassword(getHardwareCryptoPassword())  + lineSep +
		 CERTFLATFILEPATH   +  " = "  +  getCertFlatFilePath()  + lineSep +
		 CERTDBPASSWORD     +  " = "  +  hidePassword(getCertDBPassword())+ lineSep +
		 CERTDBUID          +  " = "  +  getCertDBUID()         + lineSep +
		 CERTDBNAME         +  " = "  +  getCertDBName()        + lineSep +
		 CERTDBOWNER        +  " = "  +  getCertDBOwner()       + lineSep +
		 SETFLATFILEPATH    +  " = "  +  getSETFlatFilePath()    + lineSep +
		 SETDBPASSWORD      +  " = "  +  hidePassword(getSETDBPassword())+ lineSep +
		 SETDBPUid          +  " = "  +  getSETDBPUID()         + lineSep +
		 SETDBNAME          +  " = "  +  getSETDBName()        + lineSep +
		 SETDBOWNER         +  " = "  +  getSETDBOwner()       + lineSep +
		 SETDBType          +  " = "  +  getSETDBTYPE()         + lineSep +
		 CERTPASSWORD       +  " = "  +  hidePassword(getCertPassword())     + lineSep +
		 CERTDBTYPE         +  " = "  +  getCertDBType()        + lineSep;

	return result;

    } // end of toString

    public void displayConfigRecord()
    {

        // Nothing is built or written unless tracing is on.
        if (Trace.tracing())
        Trace.trace("The SETProfile " +
			     System.getProperty("line.separator") +
			     this.toString());
    }

    //-----------------------------------------------------------------------
    /**
     * The updateConfigRecord is used to update existing configuration information.
     *
     * @exception ETillAbortOperation if ETill cannot abort transaction when
     * a database error occurs.
     * @see ETillAbortOperation
     */
    //-----------------------------------------------------------------------
    public void updateConfigRecord()
    throws ETillAbortOperation
    {
	// UPDATE is the only command this class sends.
	executeSQLCommand("UPDATE");
    } // end updateConfigRecord

    //-----------------------------------------------------------------------
    /**
     * The executeSQLCommand method performs an SQL operation (none at-the-moment
     *  or update) for the object.
     * @param sqlCommand Type of SQL command to be executed as a String.
     * @return <code>int</code> value of the SQL Command execution.
     * @exception ETillAbortOperation if a database error occurs or the transaction cannot be aborted.
     * @see ETillAbortOperation
     */
    //-----------------------------------------------------------------------
    private int executeSQLCommand(String sqlCommand)
    throws ETillAbortOperation
    {
	ETillArchive archive = null;
        Connection   con     = null;
        PreparedStatement ps = null;
	String       myEvent = null;
	int returnValue = 0;

	// The payment system name is the key in the WHERE clause, so it must be set before any
	// statement is built.
	if (getPaymentSystemName() == null) {
	    ErrorLog.logError(SETCassette.getCassetteResourceID(),
			      "0409",    // PSN must not be null.
			      null);
	    throw new ETillCassetteException();
	}

	// The transaction is begun and ended inside the lock, so no other archive work interleaves
	// with this update.
	synchronized(ETillArchive.archiveLock) {
	    archive = new ETillArchive();
	    con = archive.beginTransaction();

	    try {
		// Any command other than UPDATE leaves the statement unset.
		if (sqlCommand.equalsIgnoreCase("UPDATE"))
		{
		    myEvent = CreateUpdatePreparedStatement();
		    // The placeholders in the statement text and the values bound by setParameterValues
		    // must come from the same ordered, same-conditioned column list; otherwise values land
		    // in the wrong columns.
		    ps = con.prepareStatement(myEvent);
		    // Note that we cannot alter the primary key, so it starts at one.
		    int index = setParameterValues(ps, 1);

		    // Set the WHERE clause parameter value.
		    ps.setString(index++, getPaymentSystemName());
		}

		if (Trace.tracing()) {
		    Trace.trace("Execute the following SQL Command \n" + myEvent + "\n" + this.toString());
		}

		// The returned count is the number of rows whose payment system name matched, so 0 means
		// no row was changed.
		returnValue = ps.executeUpdate();

		ps.close();
		// Commit happens only after the update has run without an SQL error.
		archive.commitAndCloseTransaction(con);
	    }
	    catch (SQLException ex) {
		// A rollback failure is dropped so the original SQL error is the one logged.
		try {
		    archive.rollbackAndCloseTransaction(con);
		}
		catch (Exception ignore) {
		}

		// The log entry carries the command, the table name and the SQL error text, in that order.
		Vector errorVect = new Vector();
		errorVect.addElement(sqlCommand);         //  "UPDATE"
		errorVect.addElement(SETConfigurationTable); // "ETSETCFG"
		errorVect.addElement(ex.toString());
		ErrorLog.log(ETill.RB_ID,
			     "0470",
			     errorVect);
		// Every SQL failure here becomes an ETillAbortOperation after the rollback.
		throw new ETillAbortOperation((short) 14, (short) 0);
	    }

	} // end of synchronized

	return returnValue;

    } // end of executeSQLCommand

    /**
     * Create the update prepared Statement dynamically, based on non-null values.
     * @return String instance of dynamic prepared SQL Statement.
     */
    private String CreateUpdatePreparedStatement()
    {
	// Returns null only when the column list is empty.
	String parameters = getParameters();
	String SQLStatement;

	if (parameters == null) {
	    return null;
	}

	// Example: with the default ports and trace setting the statement reads "UPDATE owner.ETSETCFG
	// SET
	// PAYMENTPORT=?,WAKEUPMIMETYPE=?,INQUIRYPORT=?,TRACESETTING=?,HWCRYPTOID=?,...,CERTDBTYPE=?
	// where PAYMENTSYSTEMNAME = ?", so the key is the last placeholder.
	SQLStatement = "UPDATE " + ETillArchive.getOwner() + "." + SETConfigurationTable +
		      " SET " + parameters + " where " + PAYMENTSYSTEMNAME + " = ?";

	return SQLStatement;
    }

    //-----------------------------------------------------------------------
    /**
     * Set the parameter values for a given prepared statement, based on construction attributes.
     * @param ps PreparedStatement SQL representation.
     * @param index int value of the parameter index
     * @return int value of next index to be set.
     */
    //-----------------------------------------------------------------------
    private int setParameterValues(PreparedStatement ps, int index)
    {
	// The order and the inclusion tests here must match getParameters exactly, since each
	// placeholder is filled by position.
	try {
	    // Set the parameter values (excluding the primary key - we currently don't modify it).
	    if (getPaymentPort() >= 0) {
		ps.setInt(index++, getPaymentPort());
	    }
	    // WAKEUPMIMETYPE is always in the SET list, so it is bound either way, as SQL NULL when
	    // unset.
	    if (getWakeupMIMEType() != null) {
		ps.setString(index++, getWakeupMIMEType());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getInquiryPort() >= 0) {
		ps.setInt(index++, getInquiryPort());
	    }
	    // setTraceSetting only accepts 0 or 1, so this value is always bound.
	    if (TraceSetting == 0 || TraceSetting == 1) { // in DB it is stored 0/1
		ps.setShort(index++, TraceSetting);
	    }
	    // Each remaining string column is always listed in the SET clause, so each gets either its
	    // value or an SQL NULL to keep the positions aligned.
	    if (getHardwareCryptoID() != null) {
		ps.setString(index++, getHardwareCryptoID());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getHardwareCryptoPassword() != null) {
		ps.setString(index++, getHardwareCryptoPassword());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getCertFlatFilePath() != null) {
		ps.setString(index++, getCertFlatFilePath());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getCertDBPassword() != null) {
		ps.setString(index++, getCertDBPassword());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getCertDBUID() != null) {
		ps.setString(index++, getCertDBUID());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getCertDBName() != null) {
		ps.setString(index++, getCertDBName());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getCertDBOwner() != null) {
		ps.setString(index++, getCertDBOwner());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getSETFlatFilePath() != null) {
		ps.setString(index++, getSETFlatFilePath());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getSETDBPassword() != null) {
		ps.setString(index++, getSETDBPassword());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getSETDBPUID() != null) {
		ps.setString(index++, getSETDBPUID());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getSETDBName() != null) {
		ps.setString(index++, getSETDBName());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getSETDBOwner() != null) {
		ps.setString(index++, getSETDBOwner());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getSETDBTYPE() != null) {
		ps.setString(index++, getSETDBTYPE());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getCertPassword() != null) {
		ps.setString(index++, getCertPassword());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }
	    if (getCertDBType() != null) {
		ps.setString(index++, getCertDBType());
	    }
	    else {
		ps.setNull(index++, Types.VARCHAR);
	    }

	} catch (SQLException ex) {
		// An SQL error is logged here and not rethrown; the caller still gets back the index
		// reached so far.
		Vector v = new Vector();
		v.addElement(ex.toString());
		ErrorLog.log(SETCassette.getCassetteResourceID(),
				"0410",
				v);
	} // end of catch

	// Example: with all fields listed 19 values are bound starting at 1, so 20 is returned for the
	// WHERE parameter.
	return index;

    } // end of setParameterValues

    //-----------------------------------------------------------------------
    /**
     * Retrieve parameter labels and values, based on non-null construction attributes.
     * @return String[] parameterValues for a creation prepared statement (names and values).
     */
    //-----------------------------------------------------------------------
    private String[] getParameterLabelsAndValues() {

	// Builds a column list and a matching list of "?" markers for an insert-style statement,
	// covering only the port, MIME type and trace columns.
	String labels = new String();
	String values = new String();
	String result[] = new String[2];

	if (getPaymentPort() >= 0) {
	    labels += PAYMENTPORT;
	    labels += ",";
	    values+= "?,";
	}

	if (getWakeupMIMEType() != null) {
	    labels += WAKEUPMIMETYPE;
	    labels += ",";
	    values+= "?,";
	}

	if (getInquiryPort() >= 0) {
	    labels += INQUIRYPORT;
	    labels += ",";
	    values+= "?,";
	}
	if (TraceSetting == 0 || TraceSetting == 1) { // in DB it is stored 0/1
	    labels += TRACESETTING;
	    labels += ",";
	    values+= "?,";
	}

	// Example: with all four columns present, labels ends as
	// "PAYMENTPORT,WAKEUPMIMETYPE,INQUIRYPORT,TRACESETTING" and values as "?,?,?,?".
	if ((labels != null) && (labels.length() > 0)) {
	    // drop the trailing separator
	    result[0] = labels.substring(0, labels.length() - 1);
	    result[1] = values.substring(0, values.length() - 1);
	}
	else {
	    // Both entries are null when no column qualifies.
	    result[0] = null;
	    result[1] = null;
	}

	return result;

    } // end of getParameterLabelsAndValues

    //-----------------------------------------------------------------------
    /**
     * Retrieve parameter names and place holders, based on non-null construction attributes.
     * @return String parameter name and placeholder list for an update prepared statement.
     */
    //-----------------------------------------------------------------------
    private String getParameters()
    {
	// The conditions here must stay in step with setParameterValues, column for column.
	String parameters;
	parameters = new String();

	if (getPaymentPort() >= 0) {
	    parameters += PAYMENTPORT;
	    parameters += "=?,";
	}
	// The MIME type is listed even when null, matching the setNull binding in setParameterValues.
	parameters += WAKEUPMIMETYPE;
	parameters += "=?,";

	if (getInquiryPort() >= 0) {
	    parameters += INQUIRYPORT;
	    parameters += "=?,";
	}
	if (TraceSetting == 0 || TraceSetting == 1) {  // in DB it is stored 0/1
	    parameters += TRACESETTING;
	    parameters += "=?,";
	}

	parameters += HWCRYPTOID;
	parameters += "=?,";
	parameters += HWCRYPTOPASSWORD;
	parameters += "=?,";
	parameters += CERTFLATFILEPATH;
	parameters += "=?,";
	parameters += CERTDBPASSWORD;
	parameters += "=?,";
	parameters += CERTDBUID;
	parameters += "=?,";
	parameters += CERTDBNAME;
	parameters += "=?,";
	parameters += CERTDBOWNER;
	parameters += "=?,";
	parameters += SETFLATFILEPATH;
	parameters += "=?,";
	parameters += SETDBPASSWORD;
	parameters += "=?,";
	parameters += SETDBPUid;
	parameters += "=?,";
	parameters += SETDBNAME;
	parameters += "=?,";
	parameters += SETDBOWNER;
	parameters += "=?,";
	parameters += SETDBType;
	parameters += "=?,";
	parameters += CERTPASSWORD;
	parameters += "=?,";
	parameters += CERTDBTYPE;
	parameters += "=?,";

	// The list always has at least the fixed columns, so the trailing comma is always removed and
	// null is never returned in practice from this branch.
	if ((parameters != null) && (parameters.length() > 0)) {
	    // drop the trailing separator
	    parameters = parameters.substring(0, parameters.length() - 1);
	}
	else {
	    parameters = null;
	}

	return parameters;

    } // end of getParameters


    //
    // Set/get methods for class attributes
    //

    //-----------------------------------------------------------------------
    /** Set the PAYMENTSYSTEMNAME value.
     * @param v the new payment system name.
     */
    //-----------------------------------------------------------------------
    public void setPaymentSystemName(String v) {
	// Names must be 1 to 64 characters; null or empty is rejected.
	if (v == null || v.length() == 0 || v.length() > 64)
	    throw new IllegalArgumentException("PaymentSystemName is either null or has an invalid length");
	PaymentSystemName = v;
    } /** end setPaymentSystemName */


    //-----------------------------------------------------------------------
    /** Set the PAYMENTPORT value.
     * @param v the new payment port number.
     */
    //-----------------------------------------------------------------------
    public void setPaymentPort(int v) {
	// Accepts 0 as well as 65535.
	if (v < 0 || v > 65535)
	    throw new IllegalArgumentException("Payment Port Number must be between 0  and 65535");
	PaymentPort = v;
    } /** end setPaymentPort */


    //-----------------------------------------------------------------------
    /** Set the WAKEUPMIMETYPE value.
     * @param v the new wakeup MIME type.
     */
    //-----------------------------------------------------------------------
    public void setWakeupMIMEType(String v) {
	WakeupMIMEType = v;
    } /** end setWakeupMIMEType */


    //-----------------------------------------------------------------------
    /** Set the INQUIRYPORT value.
     * @param v the new inquiry port number.
     */
    //-----------------------------------------------------------------------
    public void setInquiryPort(int v) {
	if (v < 0 || v > 65535)
	    throw new IllegalArgumentException("Inquiry Port Number must be between 0  and 65535");
	InquiryPort = v;
    } /** end setInquiryPort */


    //-----------------------------------------------------------------------
    /** Set the TRACESETTING value.
     * @param v the new value, must be 0 or 1.
     */
    //-----------------------------------------------------------------------
    public void setTraceSetting(short v) {
	// Only 0 and 1 are stored, matching the 0/1 column in the database.
	if (v < 0 || v > 1)
	    throw new IllegalArgumentException("TraceSetting must be either 0 or 1");
	TraceSetting = v;
    } /** end setTraceSetting */


    //-----------------------------------------------------------------------
    /** Set the HWCRYPTOID value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setHardwareCryptoID(String v) {
	HardwareCryptoID = v;
    } /** end setHardwareCryptoID */


    //-----------------------------------------------------------------------
    /** Set the HWCRYPTOPASSWORD value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setHardwareCryptoPassword(String v) {
	HardwareCryptoPassword = v;
    } /** end setHardwareCryptoPassword */


    //-----------------------------------------------------------------------
    /** Set the CERTFLATFILEPATH value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setCertFlatFilePath(String v) {
	if (v != null)
	{
		// The path is round-tripped through the platform default charset, so characters that
		// charset cannot encode come back replaced.
		byte [] buf = v.getBytes();
		v = new String(buf);
	}

	CertFlatFilePath = v;
    } /** end setCertFlatFilePath */


    //-----------------------------------------------------------------------
    /** Set the CERTDBPASSWORD value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setCertDBPassword(String v) {
	CertDBPassword = v;
    } /** end setCertDBPassword */


    //-----------------------------------------------------------------------
    /** Set the CERTDBUID value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setCertDBUID(String v) {
	CertDBUID = v;
    } /** end setCertDBUID */


    //-----------------------------------------------------------------------
    /** Set the CERTDBNAME value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setCertDBName(String v) {
	CertDBName = v;
    } /** end setCertDBName */


    //-----------------------------------------------------------------------
    /** Set the CERTDBOWNER value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setCertDBOwner(String v) {
	CertDBOwner = v;
    } /** end setCertDBOwner */


    //-----------------------------------------------------------------------
    /** Set the SETFLATFILEPATH value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setSETFlatFilePath(String v) {
	if (v != null)
	{
		// Same default-charset round trip as the certificate flat file path.
		byte [] buf = v.getBytes();
		v = new String(buf);
	}

	SETFlatFilePath = v;
    } /** end setSETFlatFilePath */


    //-----------------------------------------------------------------------
    /** Set the SETDBPASSWORD value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setSETDBPassword(String v) {
	SETDBPassword = v;
    } /** end setSETDBPassword */


    //-----------------------------------------------------------------------
    /** Set the SETDBUID value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setSETDBUID(String v) {
	SETDBPUID = v;
    } /** end setSETDBUID */


    //-----------------------------------------------------------------------
    /** Set the SETDBNAME value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setSETDBName(String v) {
	SETDBName = v;
    } /** end setSETDBName */


    //-----------------------------------------------------------------------
    /** Set the SETDBOWNER value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setSETDBOwner(String v) {
	SETDBOwner = v;
    } /** end setSETDBOwner */


    //-----------------------------------------------------------------------
    /** Set the SETDBTYPE value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setSETDBTYPE(String v) {
	// The type is stored lowercased by the platform helper, so comparisons against it should use
	// lowercase.
	SETDBTYPE = PlatformCode.getMyPlatform().myToLowerCase(v);
    } /** end setSETDBTYPE */


    //-----------------------------------------------------------------------
    /** Set the CERTPASSWORD value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setCertPassword(String v) {
	CertPassword = v;
    } /** end setCertPassword */


    //-----------------------------------------------------------------------
    /** Set the CERTDBTYPE value.
     * @param v new value
     */
    //-----------------------------------------------------------------------
    public void setCertDBType(String v) {
	// Lowercased by the platform helper, as for SETDBTYPE.
	CertDBType = PlatformCode.getMyPlatform().myToLowerCase(v);
    } /** end setCertDBType */


    //-----------------------------------------------------------------------
    /** Get the PAYMENTSYSTEMNAME value.
     * @return the payment system name.
     */
    //-----------------------------------------------------------------------
    public String getPaymentSystemName() {
	return PaymentSystemName;
    } /** end getPaymentSystemName */

    //-----------------------------------------------------------------------
    /** Get the PAYMENTPORT value.
    * @return the payment port number.
    */
    //-----------------------------------------------------------------------	
    public int getPaymentPort() {
	return PaymentPort;
    } /** end getPaymentPort */

    /** Get the WAKEUPMIMETYPE value.
     * @return the wakeup MIME Type.
     */
    public String getWakeupMIMEType() {
	return WakeupMIMEType;
    } /** end getWakeupMIMEType */

    //-----------------------------------------------------------------------
    /** Get the INQUIRYPORT value.
    * @return the Inquiry port number.
    */
    //-----------------------------------------------------------------------	
    public int getInquiryPort() {
	return InquiryPort;
    } /** end getInquiryPort */

    //-----------------------------------------------------------------------	
    /** Get the TRACESETTING value.
      * @return a boolean indicating whether we are tracing or not.
    */
    //-----------------------------------------------------------------------	
    public boolean getTraceSetting() {
	// The stored short is turned into a boolean, so toString prints the trace setting as true or
	// false, not 0 or 1.
	return ETillArchive.toBoolean(TraceSetting);
    } /** end getTraceSetting */


    //-----------------------------------------------------------------------
    /* Get the HWCRYPTOID value.
    * @return the hardware crypto id.
    */
    //-----------------------------------------------------------------------
    public String getHardwareCryptoID() {
	return HardwareCryptoID;
    } /** end getHardwareCryptoID */


    //-----------------------------------------------------------------------
    /* Get the HWCRYPTOPASSWORD value.
    * @return the hardware crypto password.
    */
    //-----------------------------------------------------------------------
    public String getHardwareCryptoPassword() {
	return HardwareCryptoPassword;
    } /** end getHardwareCryptoPassword */


    //-----------------------------------------------------------------------
    /* Get the CERTFLATFILEPATH value.
    * @return the path to the certification flat file path for the SET protocol.
    */
    //-----------------------------------------------------------------------
    public String getCertFlatFilePath() {
	return CertFlatFilePath;
    } /** end getCertFlatFilePath */


    //-----------------------------------------------------------------------
    /* Get the CERTDBPASSWORD value.
    * @return the certification database password for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getCertDBPassword() {
	return CertDBPassword;
    } /** end getCertDBPassword */


    //-----------------------------------------------------------------------
    /* Get the CERTDBUID value.
    * @return the certification database user id for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getCertDBUID() {
	return CertDBUID;
    } /** end getCertDBUID */


    //-----------------------------------------------------------------------
    /* Get the CERTDBNAME value.
    * @return the certification database name for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getCertDBName() {
	return CertDBName;
    } /** end getCertDBName */


    //-----------------------------------------------------------------------
    /* Get the CERTDBOWNER value.
    * @return the certification database owner for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getCertDBOwner() {
	return CertDBOwner;
    } /** end getCertDBOwner */


    //-----------------------------------------------------------------------
    /* Get the SETFLATFILEPATH value.
    * @return the SET flat file path for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getSETFlatFilePath() {
	return SETFlatFilePath;
    } /** end getSETFlatFilePath */


    //-----------------------------------------------------------------------
    /* Get the SETDBPASSWORD value.
    * @return the SET database password for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getSETDBPassword() {
	return SETDBPassword;
    } /** end getSETDBPassword */


    //-----------------------------------------------------------------------
    /* Get the SETDBUID value.
    * @return the SET database user id for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getSETDBPUID() {
	return SETDBPUID;
    } /** end getSETDBPUID */


    //-----------------------------------------------------------------------
    /* Get the SETDBNAME value.
    * @return the SET database name for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getSETDBName() {
	return SETDBName;
    } /** end getSETDBName */


    //-----------------------------------------------------------------------
    /* Get the SETDBOWNER value.
    * @return the SET database owner for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getSETDBOwner() {
	return SETDBOwner;
    } /** end getSETDBOwner */


    //-----------------------------------------------------------------------
    /* Get the SETDBTYPE value.
    * @return the SET database type for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getSETDBTYPE() {
	return SETDBTYPE;
    } /** end getSETDBTYPE */


    //-----------------------------------------------------------------------
    /* Get the CERTPASSWORD value.
    * @return the cert database password for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getCertPassword() {
	return CertPassword;
    } /** end getCertPassword */


    //-----------------------------------------------------------------------
    /* Get the CERTDBTYPE value.
    * @return the cert database type for the SET Protocol.
    */
    //-----------------------------------------------------------------------
    public String getCertDBType() {
	return CertDBType;
    } /** end getCertDBType */


} // end of class SETProfile
