package com.ibm.etill.setcassette.config;

import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillRuntimeException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.setcassette.SETCassette;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Representation of the ETEXTENSIONCFG Configuration record.
 */

public class ExtensionProfile {
	private final static String ExtensionConfigTable ="ETEXTENSIONCFG";
	private final static String EXTENSIONMNAME = "EXTENSIONNAME";
	private final static String EXTCLASSNAME = "EXTCLASSNAME";
	private final static String NEGCLASSNAME = "NEGCLASSNAME";
	private final static String CONFIGNAME = "CONFIGNAME";
	private final static String CONFIGURL = "CONFIGURL";
	private final static String EXTENSIONDATA = "EXTENSIONDATA";
	private final static String MERNOTSUPPORT = "MERNOTSUPPORT";
	private static boolean retrieved = false; // true after retrieval has occurred


	private static String Copyright(){
		return " (c) Copyright Sample Vendor 1997, 1998.";
	}


	/**
	 * This list is shared by every caller and is filled once by retrieveConfigRecords(). size(),
	 * getConfigRecords() and merchantSupported() all read from it.
	 */
	private static Vector theExtensionProfile = new Vector ();

	private static String myName = "ExtensionProfile";

	private String ExtensionName;
	private String ExtClassName;
	private String NegClassName;
	private String ConfigName;
	private String ConfigURL;
	private String ExtensionData;
	private String [] MerchantNotSupport;



	/**
	 * Create an ExtensionProfile configuration record from a JDBC ResultSet.
	 * @param <CODE>ResultSet</CODE> <I>rs</I> Java JDBC ResultSet.
	 */
	private ExtensionProfile (java.sql.ResultSet rs){


		try {

			setExtensionName(rs.getString(EXTENSIONMNAME));
			setExtClassName(rs.getString(EXTCLASSNAME));
			setNegClassName(rs.getString(NEGCLASSNAME));
			setConfigName(rs.getString(CONFIGNAME));
			setConfigURL(rs.getString(CONFIGURL));
			setExtensionData(rs.getString(EXTENSIONDATA));
			setMerchantNotSupport(rs.getString(MERNOTSUPPORT));
		}
		catch (java.sql.SQLException e) {
			ErrorLog.logError(SETCassette.getCassetteResourceID(),
				"0407", e, e.toString());
			ETillRuntimeException myerr = new ETillRuntimeException("bad");

			throw myerr;
		}
	}


	public ExtensionProfile () {

	}



	/**
	* Retrieve the ETEXTENSIONCFG configuration records.
	* @exception		ETillAbortOperation -  Indicates that the record
	* 	cannot be retrieved from the database.
	*/
	public static void retrieveConfigRecords ()
		throws ETillAbortOperation {


		// Retrieve extension configuration records
		// only if we are in the JPO environment.
		String jpoProp = System.getProperty("eTill.jpo");
		// Only the exact, case-sensitive value "true" enables loading. A missing property or any
		// other value leaves the list empty.
		if (jpoProp == null || jpoProp.compareTo("true")!= 0) {
			// Not running in the JPO environment
			return;
		}

		// Protect against the possibility that the retrieval method is
		// called more than once.
		if (retrieved)
			return;
		// retrieval has been started: cause calling this method more than once
		// to have no effect
		retrieved = true;

		ETillArchive ar = new ETillArchive();

		// All archive access is serialized on the shared archive lock.
		synchronized (ETillArchive.archiveLock) {
			try {
			    String sql = new StringBuffer("SELECT * FROM ").append(ETillArchive.getOwner()).append(".").append(ExtensionConfigTable).toString();
				java.sql.ResultSet rs = ar.beginQuery (sql);

				// Create an ExtensionProfile object with each ETEXTENSIONCFG row
				boolean anyRows = rs.next();
				while (anyRows) {
					// The constructor throws a runtime exception if a column cannot be read or a
					// setter rejects its value. The catch below then logs the error and stops
					// reading. Rows added before the failure stay in the list.
					ExtensionProfile row = new ExtensionProfile(rs);

					theExtensionProfile.addElement (row);

					// The whole list read so far is traced after each row is added.
					if (Trace.tracing())
						Trace.trace ( new StringBuffer("The ExtensionProfile read from ").append(ExtensionConfigTable).append(
					        System.getProperty("line.separator")).append( theExtensionProfile.toString() ).toString() );
					anyRows = rs.next();
				}

				// An empty table is not an error. It is only traced, and the list stays empty.
				if (theExtensionProfile.size() == 0) {
					if (Trace.tracing())
						Trace.trace ("No row was found in the ETEXTENSIONCFG database table.");
				}
			}

			catch (Exception e) {
				ErrorLog.logError(SETCassette.getCassetteResourceID(),
					"0408", e, e.toString());

			}
			finally {
					// A failure while ending the query is ignored, so it cannot hide an error that
					// was already logged.
					try {ar.endQuery();}
					catch(Exception e2) {}
			}
		} // sync block
	}


	/**
	* accessor for the private variable theExtensionProfile
	*
	* @return int -  number of ExtensionProfile objects in the vector.
	*/
	static public int size () {
		return theExtensionProfile.size();
	}



	/**
	* @return java.lang.Enumeration -  Java enumeration.
	*/
	static public Enumeration getConfigRecords () {
		return theExtensionProfile.elements();
	}



	/**
	* @return string -  The ExtensionProfile record as a string.
	*/
	public  String toString (){

		// Each field is written on its own line, and the array field prints as the array
		// reference, not its contents.
		String myString = new String();
		String separator = System.getProperty ("line.separator");

		myString =			"EXTENSIONNAME = " + getExtensionName() + separator
						+ 	"EXTCLASSNAME" + " = " + getExtClassName () + separator
						+ 	"NEGCLASSNAME" + " = " + getNegClassName() + separator
						+	"CONFIGNAME" + " = " + getConfigName() + separator
						+	"CONFIGURL" + " = " + getConfigURL() + separator
						+	"EXTENSIONDATA" + " = " + getExtensionData() + separator
						+	"MERNOTSUPPORT" + " = " + getMerchantNotSupport() + separator;
		return myString;
	}


	/**
	 * Display this object as a string with debug.
	 */

	public void displayConfigRecord() {

		if (Trace.tracing()) {
			Trace.trace ( new StringBuffer("The ExtensionProfile ").append(System.getProperty("line.separator")).append( toString()).toString()
				);
		}
	}



	/**
	* This only updates the attributes that are currently set, that is, set
	* to non-null.  Load an ExtensionProfile object with the database row, set new
	* values, then update.
	*/
	public void updateConfigRecord ()
		throws ETillAbortOperation {

		// Only attributes that are not null are written. The record's extension name selects the
		// row to update.
		executeSQLCommand ("UPDATE");
	}


	/**
	* Execute the specified SQL Command.  Only UPDATE is handled.
	* The SQL command is determined from the attributes set, i.e., those
	* attributes not equal to null are included in the command.
	* @param sc java.lang.String - the SQL command keyword.
	* @return int - Number of rows affected.
	* @exception ETillAbortOperation - Indicates that a database error has occured
	* 	that has caused the current operation to abort.
	*/
	private int executeSQLCommand (String sc)
		throws ETillAbortOperation {

		int numRowsAffected = 0;
		java.sql.PreparedStatement pStmt = null;
		String sqlStatement = null; // SQL statement to be executed


		// Validate that the database can be updated.
			if (getExtensionName() == null ) {
			// The extension name is the key in the WHERE clause, so no update is attempted without
			// it.
			ErrorLog.log(SETCassette.getCassetteResourceID(),
				"0409", (Vector) null);

			ETillRuntimeException myerr = new ETillRuntimeException();

			throw myerr;
		}


		synchronized (ETillArchive.archiveLock) {

			ETillArchive ar = new ETillArchive();
			java.sql.Connection cnx = ar.beginTransaction ();
			try {

				if (sc.equalsIgnoreCase ("UPDATE")) {

					sqlStatement = CreateUpdatePreparedStatement();
					pStmt = cnx.prepareStatement(sqlStatement);

					// also binds the primary key of the where clause
					int x = 1;
					// Parameters are bound in the same order getParameters() lists the columns,
					// with the extension name last for the WHERE clause. Changing the order in
					// either method makes the values land in the wrong columns.
					x = setParameterValues (pStmt, x);

				}
				// dump the SQL statement for debug
				if (Trace.tracing()) {
					Trace.trace ( new StringBuffer("Execute the following SQL Command \n").append(sqlStatement).append( "\n" ).append(toString()).toString() );
				}
				// The return value is the number of rows the database reports as changed. It is
				// zero when no record has this extension name.
				numRowsAffected = pStmt.executeUpdate();
				pStmt.close();
				ar.commitAndCloseTransaction (cnx);
			}
			catch (java.sql.SQLException e) {
				// The transaction is rolled back before the abort is raised, so no partial update
				// is committed.
				ar.rollbackAndCloseTransaction (cnx);

				ETillAbortOperation myerr = new ETillAbortOperation();

				throw myerr;
			}
		} // sync block
		return numRowsAffected;
	}



	/**
	* Create the UPDATE statement using prepared SQL format.
	* The actual values will be inserted in the execute methods.
	* The where clause format is WHERE column_name = ?
	* @return String - the SQL statement, or null if no attributes are set.
	*/
	private String CreateUpdatePreparedStatement () {

		String parmCommand = getParameters();

		if (parmCommand == null) {
			return null;
		}

		return new StringBuffer( "UPDATE " ).append ( ETillArchive.getOwner() ).append(".").append(ExtensionConfigTable ).append (
		            " SET " ).append( parmCommand ).append (" where ").append(EXTENSIONMNAME).append(" = ?").toString();
	}



	/**
	* Set the values of the attributes that are set, followed by the
	* extension name, into the prepared statement.
	* @param pStmt java.sql.PreparedStatement - prepared current SQL statement.
	* @param x int - Position of prepared statement parameterized variable.
	* @return int - number of the next parameter position.
	*/
	private int setParameterValues (java.sql.PreparedStatement pStmt, int x) {

		try {
			if (getExtClassName() != null) {
				pStmt.setString(x++, getExtClassName());
			}
			if (getNegClassName() != null) {
				pStmt.setString(x++, getNegClassName());
			}
			if (getConfigName() != null) {
				pStmt.setString(x++, getConfigName());
			}
			if (getConfigURL() != null) {
				pStmt.setString(x++, getConfigURL());
			}
			if (getExtensionData() != null) {
				pStmt.setString(x++, getExtensionData());
			}
			String s[] = getMerchantNotSupport();
			String temp = null;
			if (getMerchantNotSupport() != null) {
				for (int i=0; i < s.length; i++) {
					// The names are joined with single spaces, the same separator
					// setMerchantNotSupport() splits on. For example, ["M1","M2"] is stored as "M1
					// M2" and reads back as the same two entries.
					temp = (temp == null) ? s[i] : temp + " " + s[i];
				}
				pStmt.setString(x++, temp);
			}

			// This value fills the "where EXTENSIONNAME = ?" placeholder. It must stay the last
			// parameter bound.
			if (getExtensionName() != null) {
				pStmt.setString(x++, getExtensionName());
			}
		}
		catch (java.sql.SQLException ex) {
			Vector parms = new Vector ();
			parms.addElement(ex.toString());
			ErrorLog.log (SETCassette.getCassetteResourceID(),
			"0410", parms);
		}
		// The returned position is one past the last bound parameter. If binding fails, the error
		// is logged and the position reached so far is returned.
		return x;
	}



	/**
	* Get the SET expression of the current ETEXTENSIONCFG record.
	* The parameterized update query format is "column_name = ?" where
	* the "?" are the values to be set.
	* @return String - the column assignments, or null if none are set
	*/
	private String getParameters() {

		String parmStatement = new String();

		if (getExtClassName() != null) {
				parmStatement = new StringBuffer(parmStatement ).append(EXTCLASSNAME).append("=?,").toString();
		}
		if (getNegClassName() != null) {
				parmStatement = new StringBuffer(parmStatement ).append(NEGCLASSNAME).append("=?,").toString();
		}
		if (getConfigName() != null) {
				parmStatement = new StringBuffer(parmStatement ).append(CONFIGNAME).append("=?,").toString();
		}
		if (getConfigURL() != null) {
				parmStatement = new StringBuffer(parmStatement ).append(CONFIGURL).append("=?,").toString();
		}
		if (getExtensionData() != null) {
				parmStatement = new StringBuffer(parmStatement ).append(EXTENSIONDATA).append("=?,").toString();
		}
		if (getMerchantNotSupport() != null) {
				parmStatement = new StringBuffer(parmStatement ).append(MERNOTSUPPORT).append("=?,").toString();
		}

		String theParmStatement = null;

		// An empty result means no column was set. The caller then gets null instead of a SET
		// clause.
		if (parmStatement == null || parmStatement.length() <= 0) {
			theParmStatement = null;  // NO PARAMETERS WERE SET TO BE UPDATED
		}
		else {
			// trim the trailing comma
			theParmStatement = parmStatement.substring(0,parmStatement.length()-1);
		}
		return theParmStatement;
	}


	/**
	 * Determine if the specified extension is supported by the specified merchant.
	 */
	static public boolean merchantSupported (String extName, String merName) {

		boolean support = true;
		String mNotSupport[] = null;
		ExtensionProfile ep = null;
		Enumeration en = theExtensionProfile.elements();
		while( en.hasMoreElements()){
			ep = (ExtensionProfile) en.nextElement();
			// Names must match exactly, including case. Every record with this extension name is
			// checked, not only the first one.
			if (extName.compareTo(ep.getExtensionName ()) == 0) {
				mNotSupport = ep.getMerchantNotSupport ();
				// A record with no exclusion list excludes no merchant.
				for (int i=0; mNotSupport != null && i < mNotSupport.length;i++) {
					if (mNotSupport[i].compareTo(merName)== 0) {
						return false;
					}
				}
			}
		}

		// The result is true when the extension name has no record at all, or when no record lists
		// the merchant.
		return support;
	}

	// mutators


	public void setExtensionName(java.lang.String ExtensionName) {

		// The name must be between 1 and 20 characters long. The same name is used as the update
		// key.
		if (ExtensionName == null || ExtensionName.length() == 0 || ExtensionName.length() > 20 ) {
			// error
			IllegalArgumentException iae = new IllegalArgumentException ("ExtensionName is either null or has an invalid length");
			throw iae;
		}
		else {
			this.ExtensionName = ExtensionName;
		}
	}



	public void setExtClassName(java.lang.String ExtClassName) {

		// The class name must be between 1 and 40 characters long.
		if (ExtClassName == null || ExtClassName.length() == 0 || ExtClassName.length() > 40 ) {
			// error
			IllegalArgumentException iae = new IllegalArgumentException ("ExtClassName is either null or has an invalid length");
			throw iae;
		}
		else {
			this.ExtClassName = ExtClassName;
		}
	}



	public void setNegClassName(java.lang.String NegClassName) {

		// At most 40 characters are accepted.
		if (NegClassName != null && NegClassName.length() > 40 ) {
			// error
			IllegalArgumentException iae = new IllegalArgumentException ("NegClassName has an invalid length");
			throw iae;
		}
		else {
			this.NegClassName = NegClassName;
		}
	}



	public void setConfigName(java.lang.String ConfigName) {
		// At most 40 characters are accepted.
		if (ConfigName != null && ConfigName.length() > 40 ) {
			// error
			IllegalArgumentException iae = new IllegalArgumentException ("ConfigName has an invalid length");
			throw iae;
		}
		else {
			this.ConfigName = ConfigName;
		}
	}



	public void setConfigURL(java.lang.String ConfigURL) {

		// At most 100 characters are accepted.
		if (ConfigURL != null && ConfigURL.length() > 100 ) {
			// error
			IllegalArgumentException iae = new IllegalArgumentException ("ConfigURL has an invalid length");
			throw iae;
		}
		else {
			this.ConfigURL = ConfigURL;
		}
	}



	public void setExtensionData(java.lang.String ExtensionData) {

		// At most 100 characters are accepted.
		if (ExtensionData != null && ExtensionData.length() > 100 ) {
			// error
			IllegalArgumentException iae = new IllegalArgumentException ("ExtensionData has an invalid length");
			throw iae;
		}
		else {
			this.ExtensionData = ExtensionData;
		}
	}



	public void setMerchantNotSupport(java.lang.String MerchantNotSupport) {


		// A null value leaves the current list unchanged. An empty or all-space string gives an
		// empty array, which excludes no merchant.
		if (MerchantNotSupport != null) {
			// Only single space characters separate names. Repeated spaces produce no empty
			// entries.
			StringTokenizer mer = new StringTokenizer(MerchantNotSupport," ");
			int numMer =  mer.countTokens();
			String temp[] =  new String[numMer];
			for (int i=0;i<numMer;i++)
				temp[i]=mer.nextToken();
			this.MerchantNotSupport = temp;
		}

	}


	// accessors



	public java.lang.String getExtensionName() {

		return ExtensionName;
	}



	public java.lang.String getExtClassName() {
		return ExtClassName;
	}



	public java.lang.String getNegClassName() {
		return NegClassName;
	}



	public java.lang.String getConfigName() {
		return ConfigName;
	}



	public java.lang.String getConfigURL() {
		return ConfigURL;
	}



	public java.lang.String getExtensionData() {
		return ExtensionData;
	}



	public String[] getMerchantNotSupport() {
		return MerchantNotSupport;
	}
}
