package com.ibm.etill.setcassette.config;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.setcassette.SETCassette;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class corresponds to the ETACQCFG database table and is used to create/delete/update
 * an acquirer profile object.  <p>
 * Profiles are keyed by merchant name and account number. All rows read from the table
 * are kept in a static collection that can be searched by these keys or by merchant name.</p>
 */
public final class AcquirerProfile implements ConstAcquirerProfile {

    private static String Copyright() {
	return " (c) Copyright Sample Vendor 1997, 1998.";
    }

    // cache of acquirer profiles, keyed by primaryKey()
    private static Hashtable acquirerProfileCollection = new Hashtable();

    private String AccountNumber;	// 	key
    private String MerchantName;	//	key
    private String SigningBrandID;
    private int StartTime;
    private int StopTime;
    private String GatewayHostName;
    private int GatewayPort = 8888;
    private String GatewayProtocol = "HTTP";
    private int MaxConnections = 1;
    private int ReadTimeout = -1;
    private int MaxImmediateRetries = -1;
    private int DelayedRetryInterval = -1;
    private int MaxDelayedRetries = -1;
    private int AuthConfirmCode = -1;
    private int AuthConfirmIntervl;
    private int AuthPendingCode = -1;
    private int AuthPendingIntervl;

    private static final String	AcquirerConfigurationTable = "ETACQCFG";
    private static final String ACCOUNTNUMBER = "ACCOUNTNUMBER";
    private static final String MERCHANTNAME = "MERCHANTNAME";
    private static final String SIGNINGBRANDID = "SIGNINGBRANDID";
    private static final String STARTTIME = "STARTTIME";
    private static final String STOPTIME = "STOPTIME";
    private static final String GATEWAYHOSTNAME = "GATEWAYHOSTNAME";
    private static final String GATEWAYPORT = "GATEWAYPORT";
    private static final String GATEWAYPROTOCOL = "GATEWAYPROTOCOL";
    private static final String MAXCONNECTIONS = "MAXCONNECTIONS";
    private static final String READTIMEOUT = "READTIMEOUT";
    private static final String MAXIMMEDIATERETRIES = "MAXIMMEDRETRIES";
    private static final String DELAYEDRETRYINTERVAL = "DELAYRETRYINTERVL";
    private static final String MAXDELAYEDRETRIES = "MAXDELAYEDRETRIES";
    private static final String AUTHCONFIRMCODE = "AUTHCONFIRMCODE";
    private static final String AUTHCONFIRMINTERVL = "AUTHCONFIRMINTERVL";
    private static final String AUTHPENDINGCODE = "AUTHPENDINGCODE";
    private static final String AUTHPENDINGINTERVL = "AUTHPENDINGINTERVL";
    private static final String SETPROFILE = "SETPROFILE";

    // -------------------------------------------------------------------------------------------
    private int acquirerSETProfile;
    private boolean acquirerSupportsSplit;
    private boolean acquirerControlsBatch;
    private boolean acquirerUsesSaleTransaction;
    private boolean acquirerUsesReverseCapRev;
    private boolean acquirerUsesCompleteCapRev;
    private boolean acquirerUsesReverseCredRev;
    private boolean alwaysRequestTotalsOnClose;
    private boolean sendMessageIDsInAuthRevReq;
 
    /**
     * Builds a profile from the current row of an ETACQCFG result set.
     * 
     * @param rs ResultSet - acquirer profile to use 
     *
     */

    private AcquirerProfile(ResultSet rs) throws ETillAbortOperation, ETillCassetteException {
	try {
	    setAccountNumber(rs.getString(ACCOUNTNUMBER));
	    setMerchantName(rs.getString(MERCHANTNAME));
	    setSigningBrandID(rs.getString(SIGNINGBRANDID));
	    setStartTime(rs.getInt(STARTTIME));
	    setStopTime(rs.getInt(STOPTIME));
	    setGatewayHostName(rs.getString(GATEWAYHOSTNAME));
	    setGatewayPort(rs.getInt(GATEWAYPORT));
	    setGatewayProtocol(rs.getString(GATEWAYPROTOCOL));
	    setMaxConnections(rs.getInt(MAXCONNECTIONS));
	    setReadTimeout(rs.getInt(READTIMEOUT));
	    setMaxImmediateRetries(rs.getInt(MAXIMMEDIATERETRIES));
	    setDelayedRetryInterval(rs.getInt(DELAYEDRETRYINTERVAL));
	    setMaxDelayedRetries(rs.getInt(MAXDELAYEDRETRIES));
	    setAuthConfirmCode(rs.getInt(AUTHCONFIRMCODE));
	    // getInt returns 0 for SQL NULL, so wasNull is checked to store -1 instead. The -1 means
	    // the value is not set and keeps the column out of later INSERT and UPDATE statements.
	    if (rs.wasNull())
		setAuthConfirmCode(-1);
	    setAuthConfirmIntervl(rs.getInt(AUTHCONFIRMINTERVL));
	    setAuthPendingCode(rs.getInt(AUTHPENDINGCODE));
	    // The same NULL to -1 mapping is used here, for the same reason.
	    if (rs.wasNull())
		setAuthPendingCode(-1);
	    setAuthPendingIntervl(rs.getInt(AUTHPENDINGINTERVL));
	    // This may throw ETillAbortOperation for an unknown profile number. The caller catches it
	    // and drops only this row.
	    setAcquirerSETProfile(rs.getInt(SETPROFILE));
	}
	catch (SQLException se) {
	    ErrorLog.logError(SETCassette.getCassetteResourceID(), "0400", se, AcquirerConfigurationTable, se.toString());
	    throw new ETillCassetteException("Error retrieving acquirer profiles", 0);
	}
    }

    /**
     * Construct an AcquirerProfile.
     * <p>
     * Only the merchant name is passed in, and set.
     * To create a new AcquirerProfile, set the account number and
     * any other fields you desire and then call addConfigRecord().
     */
     
    public AcquirerProfile(String smn) {
	setMerchantName(smn);		// primary key part
    }

    /**
     * Static method that retrieves ETACQCFG Database configuration records.
     * Must handle from 0 to n records -- not an error if 0 records found.
     * Dump all records found into acquirerProfileCollection.
     *
     * @exception ETillCassetteException ETillCassetteException
     * is thrown in case of an exception caught while reading the database.
     */

    public static void retrieveConfigRecords() throws ETillCassetteException {

        // The whole reload holds archiveLock, so it cannot interleave with executeSQLCommand,
        // which takes the same lock.
        synchronized (ETillArchive.archiveLock) {
            ETillArchive aa = new ETillArchive();

            try {
                // The cache is cleared before the query runs. If the query fails, the collection
                // is left empty or partly filled rather than holding the old contents.
                acquirerProfileCollection.clear();

                StringBuffer select_from = new StringBuffer("SELECT * FROM ");
                select_from.append(ETillArchive.getOwner());
		select_from.append(".");
                select_from.append(AcquirerConfigurationTable);

                ResultSet rs = aa.beginQuery(select_from.toString());

                // populate the Hashtable of AcquirerProfiles

                for (boolean _more_resultset = rs.next(); _more_resultset; _more_resultset = rs.next()) {
                    try {

		        AcquirerProfile _acquirerProfile = new AcquirerProfile(rs);
		        // The key is the merchant name, "|" and the account number. A later row with
		        // the same key replaces the earlier one.
		        acquirerProfileCollection.put(_acquirerProfile.primaryKey(), _acquirerProfile);
		        if (Trace.tracing()) {
			    StringBuffer aps = new StringBuffer("AcquirerProfile read from ");
			    aps.append(AcquirerConfigurationTable);
			    aps.append(System.getProperty("line.separator"));
			    aps.append(_acquirerProfile.toString());
		            Trace.trace(aps.toString());
		        }
                    }
                    catch (ETillAbortOperation e) {	// ETill exception reading ETACQCFG fields
		        if (Trace.tracing())
		            Trace.trace("AcquirerProfile rejected");
                    }
                    catch (IllegalArgumentException e) {	// invalid value in ETACQCFG fields
		        if (Trace.tracing())
		            Trace.trace("AcquirerProfile rejected");
                    }
                }	// end for

                if (acquirerProfileCollection.size() == 0) {
		    if (Trace.tracing())
	    	        Trace.trace("No AcquirerProfile records found in the " + AcquirerConfigurationTable + " database table.\n");
                }
            }
            catch (SQLException se) {	// SQLException reading ETACQCFG
                ErrorLog.logError(SETCassette.getCassetteResourceID(), "0401", se, AcquirerConfigurationTable, se.toString());
                throw new ETillCassetteException("SQL exception while reading " + AcquirerConfigurationTable, 0);
            }
            finally {
                // endQuery runs even after an SQL failure. If it throws, its exception replaces
                // any exception already in flight.
                try {
                    aa.endQuery();
                }
                catch (Exception ie) {
                    ErrorLog.logError(SETCassette.getCassetteResourceID(), "0401", ie, AcquirerConfigurationTable, ie.toString());
                    throw new ETillCassetteException("Exception while reading " + AcquirerConfigurationTable, 0);
                }
            }
        }
    }

	/**
	 * Static method returns number of configuration records.
	 * @return number of AcquirerProfile records in the
	 * acquirerProfile collection.
	 */

	public static int howManyConfigRecords() {
		return acquirerProfileCollection.size();
	}

	/**
	 * Static method that returns all the wrapped-up config records.
	 * @return a java.util.Enumeration to iterate over.
	 */

	public static Enumeration getConfigRecords() {
		return acquirerProfileCollection.elements();
	}

    /** Static method to look up by primary keys.
     *  @param mName Merchant Name
     *  @param acctNumber Account Number
     *  @return AcquirerProfile matching keys, or null.
     */

    public static AcquirerProfile lookupWithKeys(String mName, String acctNumber) {
	// This must build the key exactly as primaryKey() does. A null merchant name becomes the text
	// "null" through String.valueOf.
	return (AcquirerProfile) acquirerProfileCollection.get(new StringBuffer(String.valueOf(mName)).append("|").append(acctNumber).toString());
    }

    /** Static method to look up Acquirer Profiles by merchant name.
     *  @param mName Merchant Name
     *  @return AcquirerProfiles matching merchant name, or empty collection.
     */

    public static Vector getConfigRecords(String mName) {
        Vector myVector = new Vector();
	Enumeration e =  acquirerProfileCollection.elements();
	// If any cached profile has a null merchant name, equals throws a NullPointerException. That
	// exception is swallowed here, so the result holds only the matches found before that profile.
	try {
	    while ( e.hasMoreElements() ) {
	        AcquirerProfile ap = (AcquirerProfile) e.nextElement();
		// The comparison is case-sensitive and exact. A null mName matches nothing.
		if (ap.getMerchantName().equals(mName))
		    myVector.addElement(ap);
		}
	    }
	catch (Exception ex ) {
	    }
	return myVector;
    }

    /**
     * addConfigRecord() instance method
     * This method adds this profile to the ETACQCFG database table only if the 
     * accountnumber and merchantname are non null.
     */

    public void addConfigRecord() throws ETillAbortOperation {
	executeSQLCommand("ADD");
    }

    /**
     * deleteConfigRecord(), instance method
     * Deletes an entry in the table that matches the primary keys of this object.
     */

    public void deleteConfigRecord() throws ETillAbortOperation {
	executeSQLCommand("DELETE");
    }

    /**
     * updateConfigRecord() instance method.
     * This method updates this profile in the ETACQCFG database table only if the 
     * accountnumber and merchantname are non null.
     */

    public void updateConfigRecord() throws ETillAbortOperation {
	executeSQLCommand("UPDATE");
    }

    /**
     * Runs an ADD, DELETE or UPDATE of this profile's database record
     * via prepared statements, keyed by merchant name and account number.
     * @return number of rows affected
     */

    private int executeSQLCommand(String perform) throws ETillAbortOperation {

	PreparedStatement ps = null;
	String sql_cmd = null;
	int row_count = 0;

	// Both key parts must be set before any database work is done. Otherwise the method logs error
	// 0402 and throws ETillCassetteException instead of ETillAbortOperation.
	if (getMerchantName() != null && getAccountNumber() != null) {
       	    synchronized (ETillArchive.archiveLock) {
	        ETillArchive aa = new ETillArchive();

		// The transaction is opened inside the lock so the whole statement runs serialized with
		// reloads and other writes.
		Connection cn = aa.beginTransaction();

	        try {
		    // A value other than DELETE, UPDATE or ADD leaves ps null, and the call to
		    // ps.executeUpdate below would then fail.
		    if (perform.equalsIgnoreCase("DELETE")) {	// delete the object keyed by MerchantName and AccountNumber
		        sql_cmd = CreateDeletePreparedStatement();
		        ps = cn.prepareStatement(sql_cmd);
		        ps.setString(1, getMerchantName());
		        ps.setString(2, getAccountNumber());
		    }
		    else if (perform.equalsIgnoreCase("UPDATE")) {	// update the object keyed by primary keys
		        sql_cmd = CreateUpdatePreparedStatement();
		        ps = cn.prepareStatement(sql_cmd);
		        // The SET values take parameters 1 to n-2, in the same order that getParameters
		        // emits them. The two key values must be bound last, to match the WHERE clause.
		        int pcnt = setParameterValues(ps,1);
		        ps.setString(pcnt++,getMerchantName());
		        ps.setString(pcnt++,getAccountNumber());
		    }
		    else if (perform.equalsIgnoreCase("ADD")) {	// add a new profile entry keyed by primary keys
		        sql_cmd = CreateInsertIntoPreparedStatement();
		        ps = cn.prepareStatement(sql_cmd);
		        ps.setString(1,getMerchantName());
		        ps.setString(2,getAccountNumber());
		        // The keys occupy the first two placeholders of the insert, so the optional
		        // columns start at index 3.
		        setParameterValues(ps,3);
		    }
		    if (Trace.tracing()) {
			StringBuffer stb = new StringBuffer("Execute the following SQL Command ");
		        stb.append("\n");
			stb.append(sql_cmd);
			stb.append(System.getProperty("line.separator"));
			stb.append(toString());
		        Trace.trace(stb.toString());
		    }
		    // The cache is not changed here. Callers must call retrieveConfigRecords to see added,
		    // updated or deleted rows.
		    row_count = ps.executeUpdate();
		    ps.close();
		    aa.commitAndCloseTransaction(cn);
	        }
	        catch (SQLException se) {
		    try {
		        // A rollback failure is ignored so that the original SQL error is the one
		        // reported. The operation is always surfaced as ETillAbortOperation 14.
		        aa.rollbackAndCloseTransaction(cn);
		    } catch (Exception ex) {}
		    Vector v = new Vector();
		    v.addElement(perform);
		    v.addElement(AcquirerConfigurationTable);
		    v.addElement(se.toString());
		    ErrorLog.log(ETill.RB_ID,"0470",v);
		    throw new ETillAbortOperation((short)14,(short)0);
	        }
	    }
	}
	else {	// null merchant name or account number
	    ErrorLog.logError(SETCassette.getCassetteResourceID(),"0402", null, getMerchantName(), getAccountNumber());
	    throw new ETillCassetteException();
	}
	return row_count;
    }

    /**
     * Creates an SQL statement for creating an entry in the ETACQCFG table.
     * @return String SQL command 
     */

    private String CreateInsertIntoPreparedStatement() {

        String[] s_result;
	String fn_list = new String();
	String q_list = new String();
	StringBuffer sb = new StringBuffer();
 	
	// s_result[0] field name list for insert statement
	// s_result[1] question mark list for values

 
	s_result = getParameterLabelsAndValues();
	String s1 = "";		// field list
	String s2 = "";		// question mark list

	// Both lists are null when no optional column is set. In that case the statement inserts only
	// the two key columns.
	if (s_result[0] != null && s_result[1] != null) {
	    fn_list = s_result[0];
	    // The leading comma joins the optional columns to the key columns. For example,
	    // ",SIGNINGBRANDID,STARTTIME" is appended after "MERCHANTNAME, ACCOUNTNUMBER".
	    s1 = new StringBuffer(",").append(fn_list).toString();
	    q_list = s_result[1];
	    s2 = new StringBuffer(",").append(q_list).toString();
	}
	sb.append("INSERT INTO");
        sb.append(" ");
	sb.append(ETillArchive.getOwner());
	sb.append(".");
	sb.append(AcquirerConfigurationTable);
	sb.append(" (");
	sb.append(MERCHANTNAME);
	sb.append(", ");
	sb.append(ACCOUNTNUMBER);
	sb.append(s1);
	sb.append(") ");
	sb.append("VALUES");
	sb.append(" ( ");
        sb.append("?, ?");
	sb.append(" ");
	sb.append(s2);
	sb.append(" )");
	return sb.toString();
    }

    /* 
     * Updates the values of 1 through n columns of the ETACQCFG table with values other than the primary key.
     * Used for the UPDATE command.
     */

    private String CreateUpdatePreparedStatement() {

	StringBuffer sb = new StringBuffer();
	// This result is discarded; the SET clause comes from getParameters. The two methods must test
	// the same fields with the same sentinels, or the placeholder counts will not match.
	getParameterLabelsAndValues();
	String p = getParameters();		// COL=?,COL=?,...
	// When no optional column is set, null is returned, and prepareStatement then receives null.
	if (p == null)
	    return null;
	sb.append("UPDATE");
	sb.append(" ");
	sb.append(ETillArchive.getOwner());
	sb.append(".");
	sb.append(AcquirerConfigurationTable);
	sb.append(" ");
        sb.append("SET");
	sb.append(" ");
	sb.append(p);
	sb.append(" ");
	sb.append("where");
	sb.append(" ");
	sb.append(MERCHANTNAME);
	sb.append(" = ?");
	sb.append(" ");
	sb.append("AND");
	sb.append(" ");
	sb.append(ACCOUNTNUMBER);
	sb.append(" = ?");
	return sb.toString();	// UPDATE [table] SET COL=?,... where MERCHANTNAME = ? AND ACCOUNTNUMBER = ?
    }

    /* 
     * Deletes the entry from the ETACQCFG table based on the primary key.
     * Used for the DELETE command.
     * @return String SQL command 
     */

    private String CreateDeletePreparedStatement() {
	StringBuffer sb = new StringBuffer();
	//DELETE FROM [table] where MERCHANTNAME = ? AND ACCOUNTNUMBER = ?
	sb.append("DELETE FROM");
	sb.append(" ");
	sb.append(ETillArchive.getOwner());
	sb.append(".");
	sb.append(AcquirerConfigurationTable);
	sb.append(" ");
	sb.append("where");
	sb.append(" ");
	sb.append(MERCHANTNAME);
	sb.append(" = ?");
	sb.append(" ");
	sb.append("AND");
	sb.append(" ");
	sb.append(ACCOUNTNUMBER);
	sb.append(" = ?");
	return sb.toString();
    }

    /**
     * Returns the comma-delimited names of the set columns other than the primary key,
     * and a matching comma-delimited list of question marks.
     *
     * @return String[] column names and question marks, both null if no column is set
     */

    private String[] getParameterLabelsAndValues() {

	// The order of the checks here is the binding order. It must stay identical in getParameters
	// and setParameterValues, or values will be bound to the wrong columns.
	String fn_list = new String();	// Field name list
	String q_list = new String();	// Question mark list
	String[] values = new String[2];

// Set signing brand id
	if (getSigningBrandID() != null) {
	    fn_list = fn_list + SIGNINGBRANDID + ",";
	    q_list  = q_list  + "?" + ",";
	}
// Set time bounds
	if (getStartTime() >= 0) {
	    fn_list = fn_list + STARTTIME + ",";
	    q_list  = q_list  + "?" + ",";
	}
	if (getStopTime() >= 0) {
	    fn_list = fn_list + STOPTIME + ",";
	    q_list  = q_list  + "?" + ",";
	}
// Set communication info
	if (getGatewayHostName() != null) {
	    fn_list = fn_list + GATEWAYHOSTNAME + ",";
	    q_list  = q_list  + "?" + ",";
	}
	// GatewayPort defaults to 8888 and is always at least 0, so this column is always included.
	if (getGatewayPort() >= 0) {
	    fn_list = fn_list + GATEWAYPORT + ",";
	    q_list  = q_list  + "?" + ",";
	}
	if (getGatewayProtocol() != null) {
	    fn_list = fn_list + GATEWAYPROTOCOL + ",";
	    q_list  = q_list  + "?" + ",";
	}
	// MaxConnections defaults to 1 and its setter rejects values of 0 or less, so it is always
	// included.
	if (getMaxConnections() != -1){
	    fn_list = fn_list + MAXCONNECTIONS + ",";
	    q_list  = q_list  + "?" + ",";
	}
	// Fields that default to -1 are skipped until a setter assigns them. The setters reject -1, so
	// once assigned these fields are always written.
	if (getReadTimeout() != -1) {
	    fn_list = fn_list + READTIMEOUT + ",";
	    q_list  = q_list  + "?" + ",";
	}
	if (getMaxImmediateRetries() != -1) {
	    fn_list = fn_list + MAXIMMEDIATERETRIES + ",";
	    q_list  = q_list  + "?" + ",";
	}
	if (getDelayedRetryInterval() != -1) {
	    fn_list = fn_list + DELAYEDRETRYINTERVAL + ",";
	    q_list  = q_list  + "?" + ",";
	}
	if (getMaxDelayedRetries() != -1) {
	    fn_list = fn_list + MAXDELAYEDRETRIES + ",";
	    q_list  = q_list  + "?" + ",";
	}
// Set the authorization status
	if (getAuthConfirmCode() != -1) {
	    fn_list = fn_list + AUTHCONFIRMCODE + ",";
	    q_list  = q_list  + "?" + ",";
	}
	// The interval fields default to 0 and are not range-checked, so any negative value leaves
	// them out of the statement.
	if (getAuthConfirmIntervl() >= 0) {
	    fn_list = fn_list + AUTHCONFIRMINTERVL + ",";
	    q_list  = q_list  + "?" + ",";
	}
	if (getAuthPendingCode() != -1) {
	    fn_list = fn_list + AUTHPENDINGCODE + ",";
	    q_list  = q_list  + "?" + ",";
	}
	if (getAuthPendingIntervl() >= 0) {
	    fn_list = fn_list + AUTHPENDINGINTERVL + ",";
	    q_list  = q_list  + "?" + ",";
	}
	if (acquirerSETProfile != -1) {
	    fn_list = fn_list + SETPROFILE + ",";
	    q_list = q_list + "?" + ",";
	}
	// Every entry ends with a comma, so the last character is dropped. For example,
	// "STARTTIME,STOPTIME," becomes "STARTTIME,STOPTIME".
	if (fn_list != null && fn_list.length() > 0) {	// Strip off the final comma
	    values[0] = fn_list.substring(0,fn_list.length()-1);
	    values[1] = q_list.substring(0,q_list.length()-1);
	}
	else {
	    values[0] = null;
	    values[1] = null;
	}
	return values;
    }

    /**
     * Builds the "COL=?,COL=?" SET list for UPDATE. Its checks must be the same as those in
     * getParameterLabelsAndValues and setParameterValues, and in the same order.
     */
    private String getParameters() {

	String nf_list = new String();
// Set signing brand id
	if (getSigningBrandID() != null)
	    nf_list = nf_list + SIGNINGBRANDID + "=" + "?" + ",";
// Set Time Bounds
	if (getStartTime() >= 0)
	    nf_list = nf_list + STARTTIME + "=" + "?" + ",";
	if (getStopTime() >= 0)
	    nf_list = nf_list + STOPTIME + "=" + "?" + ",";
// Set communication info
	if (getGatewayHostName() != null)
	    nf_list = nf_list + GATEWAYHOSTNAME + "=" + "?" + ",";
	if (getGatewayPort() >= 0)
	    nf_list = nf_list + GATEWAYPORT + "=" + "?" + ",";
	if (getGatewayProtocol() != null)
	    nf_list = nf_list + GATEWAYPROTOCOL + "=" + "?" + ",";
	if (getMaxConnections() != -1)
	    nf_list = nf_list + MAXCONNECTIONS + "=" + "?" + ",";
	if (getReadTimeout() != -1)
	    nf_list = nf_list + READTIMEOUT + "=" + "?" + ",";
	if (getMaxImmediateRetries() != -1)
	    nf_list = nf_list + MAXIMMEDIATERETRIES + "=" + "?" + ",";
	if (getDelayedRetryInterval() != -1)
	    nf_list = nf_list + DELAYEDRETRYINTERVAL + "=" + "?" + ",";
	if (getMaxDelayedRetries() != -1)
	    nf_list = nf_list + MAXDELAYEDRETRIES + "=" + "?" + ",";
// Set transaction status fields
	if (getAuthConfirmCode() != -1)
	    nf_list = nf_list + AUTHCONFIRMCODE + "=" + "?" + ",";
	if (getAuthConfirmIntervl() >= 0)
	    nf_list = nf_list + AUTHCONFIRMINTERVL + "=" + "?" + ",";
	if (getAuthPendingCode() != -1)
	    nf_list = nf_list + AUTHPENDINGCODE + "=" + "?" + ",";
	if (getAuthPendingIntervl() >= 0)
	    nf_list = nf_list + AUTHPENDINGINTERVL + "=" + "?" + ",";
	if (acquirerSETProfile != -1)
	    nf_list = nf_list + SETPROFILE + "=" + "?" + ",";

	String rl = null;
        if (nf_list != null && nf_list.length() > 0) {
            rl = nf_list.substring(0,nf_list.length()-1);
        }
	return rl;
    }

    /**
     * Binds the optional column values starting at index pcnt, in the order the column lists were
     * built. It returns the next free index; for example, with pcnt=1 and three columns set, it
     * returns 4.
     */
    private int setParameterValues(PreparedStatement ps, int pcnt) {

	int cnt = pcnt;

        try {

// Set SigningBrandID
            if (getSigningBrandID() != null) {
                ps.setString(cnt++,getSigningBrandID());
            }
// Set Time Bounds
            if (getStartTime() >= 0) {
                ps.setInt(cnt++,getStartTime());
            }
            if (getStopTime() >= 0) {
                ps.setInt(cnt++,getStopTime());
            }
// Set communication info
            if (getGatewayHostName() != null) {
                ps.setString(cnt++,getGatewayHostName());
            }
            if (getGatewayPort() >= 0) {
                ps.setInt(cnt++,getGatewayPort());
            }
            if (getGatewayProtocol() != null) {
                ps.setString(cnt++,getGatewayProtocol());
            }
            if (getMaxConnections() != -1) {
                ps.setInt(cnt++,getMaxConnections());
            }
            if (getReadTimeout() != -1) {
                ps.setInt(cnt++,getReadTimeout());
            }
            if (getMaxImmediateRetries() != -1) {
                ps.setInt(cnt++,getMaxImmediateRetries());
            }
            if (getDelayedRetryInterval() != -1) {
                ps.setInt(cnt++,getDelayedRetryInterval());
            }
            if (getMaxDelayedRetries() != -1) {
                ps.setInt(cnt++,getMaxDelayedRetries());
            }
// Set the transaction status
            if (getAuthConfirmCode() != -1) {
                ps.setInt(cnt++,getAuthConfirmCode());
            }
            if (getAuthConfirmIntervl() >= 0) {
                ps.setInt(cnt++,getAuthConfirmIntervl());
            }
            if (getAuthPendingCode() != -1) {
                ps.setInt(cnt++,getAuthPendingCode());
            }
            if (getAuthPendingIntervl() >= 0) {
                ps.setInt(cnt++,getAuthPendingIntervl());
            }
// Set the Acquirer SETProfile
            if (acquirerSETProfile != -1) {
		ps.setInt(cnt++,acquirerSETProfile);
            }

        } catch (SQLException e) {
                ErrorLog.logError(SETCassette.getCassetteResourceID(),"0403",e,e.toString());
        }
	return cnt;
    }

    /**
     * Return the whole record in a comprehensible form for debugging and viewing on Error Logs.
     * */

    public String toString() {
	new String();
	String linesep = System.getProperty("line.separator");
	StringBuffer sb = new StringBuffer("   Acquirer Fields   ");
	sb.append(linesep);
	sb.append(ACCOUNTNUMBER);
	sb.append(" = ");
	sb.append(getAccountNumber());
	sb.append(linesep);
	sb.append(MERCHANTNAME);
	sb.append(" = ");
	sb.append(getMerchantName());
	sb.append(linesep);
	sb.append(SIGNINGBRANDID);
	sb.append(" = ");
	sb.append(getSigningBrandID());
	sb.append(linesep);
            sb.append("   Acquirer Business Hours   ");
            sb.append(linesep);
            sb.append(STARTTIME);
            sb.append(" = ");
	    sb.append(getStartTime());
            sb.append(linesep);
            sb.append(STOPTIME);
            sb.append(" = ");
	    sb.append(getStopTime());
            sb.append(linesep);
            sb.append("   Acquirer Communication  ");
            sb.append(linesep);
            sb.append(GATEWAYHOSTNAME);
            sb.append(" = ");
            sb.append(getGatewayHostName());
            sb.append(linesep);
            sb.append(GATEWAYPORT);
            sb.append(" = ");
	    sb.append(getGatewayPort());
            sb.append(linesep);
            sb.append(GATEWAYPROTOCOL);
            sb.append(" = ");
            sb.append(getGatewayProtocol());
            sb.append(linesep);
            sb.append(MAXCONNECTIONS);
            sb.append(" = ");
            sb.append(getMaxConnections());
            sb.append(linesep);
            sb.append(READTIMEOUT);
            sb.append(" = ");
	    sb.append(getReadTimeout());
	    sb.append(" seconds");
            sb.append(linesep);
            sb.append(MAXIMMEDIATERETRIES);
            sb.append(" = ");
	    sb.append(getMaxImmediateRetries());
            sb.append(linesep);
            sb.append(DELAYEDRETRYINTERVAL);
            sb.append(" = ");
	    sb.append(getDelayedRetryInterval());
	        sb.append(" minutes");
            sb.append(linesep);
            sb.append(MAXDELAYEDRETRIES);
            sb.append(" = ");
	    sb.append(getMaxDelayedRetries());
            sb.append(linesep);
            sb.append("   Acquirer Debit Fields     ");
            sb.append(linesep);
            sb.append(AUTHCONFIRMCODE);
            sb.append(" = ");
	    sb.append(getAuthConfirmCode());
            sb.append(linesep);
            sb.append(AUTHCONFIRMINTERVL);
            sb.append(" = ");
	    sb.append(getAuthConfirmIntervl());
            sb.append(" minutes");
            sb.append(linesep);
            sb.append(AUTHPENDINGCODE);
            sb.append(" = ");
	    sb.append(getAuthPendingCode());
            sb.append(linesep);
            sb.append(AUTHPENDINGINTERVL);
            sb.append(" = ");
	    sb.append(getAuthPendingIntervl());
            sb.append(" minutes");
            sb.append(linesep);
            sb.append(SETPROFILE);
            sb.append(" = ");
	    sb.append(acquirerSETProfile);
            sb.append(linesep);
        return sb.toString();
    }

    /**
     * Display the whole record if Trace is on.
     */

    public void displayConfigRecord() {
        if (Trace.tracing()) {
	    StringBuffer stb = new StringBuffer("AcquirerProfile ");
	    stb.append(System.getProperty("line.separator"));
	    stb.append(toString());
	    Trace.trace(stb.toString());
	}
    }

    /**
     * Build the primary key as a String.
     *
     * This is the primary key under which AcquirerProfiles are stored in Hashtable acquirerProfileCollection.
     *
     * @return String consisting of MerchantName and AccountNumber
     */

    public String primaryKey() { return new StringBuffer(String.valueOf(MerchantName)).append("|").append(AccountNumber).toString(); }

    /*****************************************************************************
    * Setter Methods
    ****************************************************************************/

    /**
     * Set Account Number
     * @param an String AccountNumber
     */
     
    public void setAccountNumber(String an) {
	try {
	    // The account number must parse as an int, so it must be digits, with an optional sign. A
	    // null value or non-digits throw NumberFormatException, which is an
	    // IllegalArgumentException, so it is logged as 0404 and rethrown.
	    Integer.parseInt(an);
	    // The length is checked after parsing, so any value longer than 9 characters is rejected.
	    // Nine digits always fit in an int.
	    if (an.length() > 9)
		throw new IllegalArgumentException("AccountNumber must be nine or fewer digits");
	}
	catch (IllegalArgumentException iae) {
            Vector v =  new Vector();
            v.addElement(an);
            ErrorLog.log(SETCassette.getCassetteResourceID(),"0404",v);
            throw iae;
       }
	AccountNumber = an;
    }

    /**
     * Set Merchant Name
     * @param mn String
     */
     
    public void setMerchantName(String mn) {
	try {
	    // The merchant name has the same numeric, nine-character rule and is logged as 0405. The
	    // constructor therefore throws for any merchant name that is not a number.
	    new Integer(mn);
	    if (mn.length() > 9)
	        throw new IllegalArgumentException("MerchantNumber must be nine digits long or less");
	}
	catch (IllegalArgumentException iae) {
            Vector v =  new Vector();
            v.addElement(mn);
            ErrorLog.log(SETCassette.getCassetteResourceID(),"0405",v);
            throw iae;
	}
	MerchantName = mn;
    }

    /**
     * Set the String of the SigningBrandID.
     * @param s String SigningBrandID
     */

    public void setSigningBrandID(String s) {
	// Null or empty values are rejected. A NULL column read from the database therefore throws,
	// and the reload skips that row.
	if (s == null || s.length() == 0 || s.length() > 40)
	    throw new IllegalArgumentException("SigningBrandID is either null or has an invalid length");
        SigningBrandID = s;
    }

    /**
     * Set the Start Time.
     * @param st StartTime
     */

    public void setStartTime(int st) {
	// The value is in minutes from midnight, 0 to 1440 inclusive, so 1440 is accepted.
	if (st < 0 || st > 24 * 60)
	    throw new IllegalArgumentException(new StringBuffer().append("StartTime must be between ").append(0).append(" and ").append(24*60).toString());
	StartTime = st;
    }

    /**
     * Set the Stop Time.
     * @param st StopTime
     */

    public void setStopTime(int st) {
	if (st < 0 || st > 24 * 60)
	    throw new IllegalArgumentException(new StringBuffer().append("StopTime must be between ").append(0).append(" and ").append(24*60).toString());
	StopTime = st;
    }

    /**
     * Set the GatewayHostName property
     *
     * @param ghn GatewayHostName
     */

    public void setGatewayHostName(String ghn) {
	if (ghn == null || ghn.length() == 0 || ghn.length() > 255)
	    throw new IllegalArgumentException("Gateway Hostname is either null or has an invalid length");
	GatewayHostName = ghn;
    }

    /**
     * Set the Port number
     * @param pn Gateway Port Number
     */

    public void setGatewayPort (int pn) {
        if (pn < 0 || pn > 65535)
	    throw new IllegalArgumentException("Gateway Port Number must be between 0  and 65535");
        GatewayPort = pn;
    }

    /**
     * Set the communication protocol
     *
     * @param ps String Protocol string
     */

    public void setGatewayProtocol (String ps ) {
	// Only the exact, case-sensitive string "HTTP" is accepted.
	if (ps == null || ps.length() == 0 || !ps.equals("HTTP")) {
	    throw new IllegalArgumentException("Gateway Protocol must be HTTP");
	}
	GatewayProtocol = ps;
    }

    /**
     * Set the maximum number of connections
     *
     * @param mc int MaxConnections value
     */

    public void setMaxConnections(int mc) {
	if (mc <= 0) {
	    throw new IllegalArgumentException("Max Connections must be a positive number");
	}
	MaxConnections = mc;
    }

    /**
     * Set the ReadTimeout value
     * @param rt
     */

    public void setReadTimeout(int rt) {
	if (rt <= 0) {
	    throw new IllegalArgumentException("ReadTimeout must be a positive number");
	}
	ReadTimeout = rt;
    }

    /**
     * Set the MaxImmediateRetries
     * @param mir
     */

    public void setMaxImmediateRetries(int mir) {
	// Zero is accepted here, unlike MaxConnections and ReadTimeout, which reject it.
	if (mir <0) {
	    throw new IllegalArgumentException("MaxImmediateRetries must be a positive number");
	}
	MaxImmediateRetries = mir;
    }

    /**
     * Set the DelayedRetryInterval value
     * @param dr
     */

    public void setDelayedRetryInterval(int dr) {
	if (dr < 0) {
	    throw new IllegalArgumentException("DelayRetryInterval must be a positive number");
	}
	DelayedRetryInterval = dr;
    }

    /**
     * Set MaxDelayedRetries
     * @param mr
     */

    public void setMaxDelayedRetries(int mr) {
	if (mr < 0) {
	    throw new IllegalArgumentException("MaxDelayedRetries must be a positive number");
	}
	MaxDelayedRetries = mr;
    }

    /**
     * Set authorization state if accepted
     * @param acc
     * A value of -1 means not set.
     */

    public void setAuthConfirmCode(int acc) {
	// There is no validation; -1 is the only "not set" value that is recognised when building SQL.
	AuthConfirmCode = acc;
    }

    /**
     * Set authorization confirmation interval
     * @param aci
     * A negative value means not set.
     */

    public void setAuthConfirmIntervl(int aci) {
	// Any negative value means not set and keeps the column out of SQL.
	AuthConfirmIntervl = aci;
    }

    /**
     * Set authorization state if pending
     * @param apc
     * A value of -1 means not set.
     */

    public void setAuthPendingCode(int apc) {
	AuthPendingCode = apc;
    }

    /**
     * Set authorization pending interval
     * @param api
     * A negative value means not set.
     */

    public void setAuthPendingIntervl(int api) {
	AuthPendingIntervl = api;	// in minutes
    }

    /*****************************************************************************
    * Getter methods
    ****************************************************************************/

    /**
     * get Acquirer Account Number
     *
     * @return String accountnumber
     */

    public String getAccountNumber() { return AccountNumber; }

    /**
     * get Merchant Name
     *
     * @return String merchantname
     */

    public String getMerchantName() { return MerchantName; }

    /**
     * Get Signing Brand ID
     */

    public String getSigningBrandID() { return SigningBrandID; }

    /**
     * Get the Communication start time
     * @return integer StartTime
     */

    public int getStartTime() { return StartTime; }

    /**
     * Get the Communication cutoff time
     */

    public int getStopTime() { return StopTime; }

    /**
     * Get Gateway hostname property
     * @return String GatewayHostName
     */

    public String getGatewayHostName() { return GatewayHostName; }

    /**
     * Get Gateway Port
     * @return int GatewayPort
     */

    public int getGatewayPort () { return GatewayPort; }

    /**
     * Get Gateway Protocol
     * @return String GatewayProtocol
     */

    public String getGatewayProtocol () { return GatewayProtocol; }

    /**
     * Get the Max Connections
     * @return int MaxConnections
     */

    public int getMaxConnections() { return MaxConnections; }

    /**
     * Get the ReadTimeout value
     * @return int ReadTimeout value
     */

    public int getReadTimeout() { return ReadTimeout; }

    /**
     * Get MaxImmediateRetries value
     * @return int MaxImmediateRetries
     */

    public int getMaxImmediateRetries() { return MaxImmediateRetries; }

    /**
     * Get DelayedRetryInterval value
     * @return int DelayedRetryInterval
     */

    public int getDelayedRetryInterval() { return DelayedRetryInterval; }

    /**
     * Get MaxDelayedRetries value
     * @return int MaxDelayedRetries
     */

    public int getMaxDelayedRetries() { return MaxDelayedRetries; }

    /**
     * Get the acquirer status in authorization  if transaction is accepted.
     * @return int AuthConfirmCode
     * A value of -1 means not set.
     */

    public int getAuthConfirmCode() { return AuthConfirmCode; }

    /**
     * Get the authorization confirmation interval
     * @return int AuthConfirmIntervl, in minutes
     * A negative value means not set.
     */

    public int getAuthConfirmIntervl() { return AuthConfirmIntervl; }

    /**
     * Get the acquirer status in authorization if transaction is pending
     *
     * @return int AuthPendingCode
     * A value of -1 means not set.
     */

    public int getAuthPendingCode() { return AuthPendingCode; }

    /**
     * Get the authorization pending interval
     * @return int AuthPendingIntervl, in minutes
     * A negative value means not set.
     */

    public int getAuthPendingIntervl() { return AuthPendingIntervl; }

    //---------------------------------------------------------------------------

    /**
     * Set the acquirer SET profile.
     * The low byte selects one of the predefined profiles; an unknown value is rejected.
     * If bit 0x100 is set, the individual flags are taken from bits 0x200 to 0x10000 instead.
     */
    
    public void setAcquirerSETProfile(int aprofile) throws ETillAbortOperation {
	// Only the low byte selects the profile, so higher bits never affect the switch. For example,
	// 0x301 selects case 1 and then, with bit 0x100 set, the flag bits below override what case 1
	// assigned.
	acquirerSETProfile = aprofile;
        switch (aprofile & 0xFF) {
	    case  1:
		acquirerSupportsSplit = true;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = false;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = true;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case  2:
		acquirerSupportsSplit = true;
		acquirerControlsBatch = true;
		acquirerUsesSaleTransaction = false;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = false;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case  7:
		acquirerSupportsSplit = true;
		acquirerControlsBatch = true;
		acquirerUsesSaleTransaction = true;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = false;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case  3:
		acquirerSupportsSplit = false;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = false;
		acquirerUsesReverseCapRev = true;
		acquirerUsesCompleteCapRev = true;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = true;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case  6:
		acquirerSupportsSplit = true;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = true;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = true;
		sendMessageIDsInAuthRevReq = false;
		break;
	    case  5:
		acquirerSupportsSplit = false;
		acquirerControlsBatch = true;
		acquirerUsesSaleTransaction = false;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = false;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case  4:
		acquirerSupportsSplit = false;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = false;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = true;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case  8:
		acquirerSupportsSplit = false;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = true;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = true;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case  9:
		acquirerSupportsSplit = false;
		acquirerControlsBatch = true;
		acquirerUsesSaleTransaction = true;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = false;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case 10:
		acquirerSupportsSplit = true;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = false;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = true;
		sendMessageIDsInAuthRevReq = true;
	        break;
	    case 11:
		acquirerSupportsSplit = true;
		acquirerControlsBatch = true;
		acquirerUsesSaleTransaction = false;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = false;
		sendMessageIDsInAuthRevReq = true;
	        break;
	    case  12:
		acquirerSupportsSplit = false;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = false;
		acquirerUsesReverseCapRev = true;
		acquirerUsesCompleteCapRev = true;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = true;
		sendMessageIDsInAuthRevReq = false;
	        break;
	    case  13:
		acquirerSupportsSplit = false;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = true;
		acquirerUsesReverseCapRev = true;
		acquirerUsesCompleteCapRev = true;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = true;
		sendMessageIDsInAuthRevReq = true;
	        break;
	    case 201:
		acquirerSupportsSplit = true;
		acquirerControlsBatch = false;
		acquirerUsesSaleTransaction = true;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = false;
		sendMessageIDsInAuthRevReq = true;
	        break;
	    case 202:
		acquirerSupportsSplit = true;
		acquirerControlsBatch = true;
		acquirerUsesSaleTransaction = true;
		acquirerUsesReverseCapRev = false;
		acquirerUsesCompleteCapRev = false;
		acquirerUsesReverseCredRev = true;
		alwaysRequestTotalsOnClose = false;
		sendMessageIDsInAuthRevReq = true;
	        break;
	    // An unknown low byte aborts the whole profile. When this happens during
	    // retrieveConfigRecords, the row is skipped rather than failing the load.
	    default:
                if (Trace.tracing())
                    Trace.trace(new StringBuffer("Invalid acquirerSETProfile number: ").append(aprofile).toString());
		{
		    Vector v =  new Vector();
		    v.addElement(getAccountNumber());
                    int rid = SETCassette.getCassetteResourceID();
		    // When the resource ID is -1 the error is not logged, but the abort is still thrown.
		    if (rid != -1)
                        ErrorLog.log(rid,"0156",v);
                    throw new ETillAbortOperation((short)15,(short)0);
		}
            }	// end switch
	// This runs after the switch, so it only takes effect when the low byte is itself a known
	// profile. Bits 0x200 to 0x10000 then replace every flag the case set, and an unset bit clears
	// that flag.
	if ((aprofile & 0x100) != 0) {	// if the new large field is used . . .
	    acquirerControlsBatch = ((aprofile & 0x200) != 0) ? true : false;
	    acquirerSupportsSplit = ((aprofile & 0x400) != 0) ? true : false;
	    acquirerUsesSaleTransaction = ((aprofile & 0x800) != 0) ? true : false;
	    acquirerUsesReverseCapRev = ((aprofile & 0x1000) != 0) ? true : false;
	    acquirerUsesCompleteCapRev = ((aprofile & 0x2000) != 0) ? true : false;
	    acquirerUsesReverseCredRev = ((aprofile & 0x4000) != 0) ? true : false;
	    alwaysRequestTotalsOnClose = ((aprofile & 0x8000) != 0) ? true : false;
	    sendMessageIDsInAuthRevReq = ((aprofile & 0x10000) != 0) ? true : false;
	}
    }
    
    /**
     * Get the Acquirer Controls Batch
     *
     * @return boolean acquirerControlsBatch
     */

    public boolean getAcquirerControlsBatch() { return acquirerControlsBatch; }
    
    /**
     * Get Acquirer Supports Split
     *
     * @return boolean acquirerSupportsSplit
     */

    public boolean getAcquirerSupportsSplit() { return acquirerSupportsSplit; }
    
    /**
     * Get Acquirer supports Sale captures
     *
     * @return boolean acquirerUsesSaleTransaction
     */

    public boolean getAcquirerUsesSaleTransaction() { return acquirerUsesSaleTransaction; }
    
    /**
     * Get Acquirer  Uses Reverse Capture Reversal
     *
     * @return boolean acquirerUsesReverseCapRev
     */

    public boolean getAcquirerUsesReverseCapRev() { return acquirerUsesReverseCapRev; }
    
    /**
     * Get Acquirer Uses Complete Capture Reversal
     *
     * @return boolean acquirerUsesCompleteCapRev
     */

    public boolean getAcquirerUsesCompleteCapRev() { return acquirerUsesCompleteCapRev; }

    /**
     * Get Acquirer Uses Reverse Credit Reversal
     *
     * @return boolean acquirerUsesReverseCredRev
     */

    public boolean getAcquirerUsesReverseCredRev() { return acquirerUsesReverseCredRev; }
    
    /**
     * Get the always Request Totals On Close
     * @return boolean alwaysRequestTotalsOnClose
     */
    
    public boolean getAlwaysRequestTotalsOnClose() { return alwaysRequestTotalsOnClose; }
    
    /**
     * Get Send Message IDs In AuthRevReq
     * @return boolean sendMessageIDsInAuthRevReq
     */

    public boolean getSendMessageIDsInAuthRevReq() { return sendMessageIDsInAuthRevReq; }

    /**
     * This returns the full value passed to the setter, including the override bits, which is what a
     * later write stores in SETPROFILE.
     */
    public int getAcquirerSETProfile() { return acquirerSETProfile; }
}
