/*
 * Keeps the VisaNet settings of each merchant in a static table keyed by merchant number, and
 * mirrors them in the VisaNetPaySys table. initializeClass loads every row into the table; after
 * that, lookups go through obtainObject. Admin create, modify and delete requests change the
 * in-memory object at once and queue it on the current thread's commit point for creation, update
 * or deletion. The Archivable methods createRecord, updateRecord and deleteRecord hold the SQL for
 * the matching row change. setValues reads the admin keywords, and addValues binds the ten non-key
 * columns in the fixed order of COLUMNS for both insert and update.
 */
package com.ibm.etill.visanetcassette;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The VisaNet settings of one merchant (its payment system): Vital merchant number
 * and name, location, category code ... Kept in memory by merchant number and in
 * the VisaNetPaySys table.
 */
public class VisaNetPaymentSystem implements VisaNetConstants, VisaNetReturnCodes, Archivable {

    /**
     * Shared across threads and instances; Hashtable synchronizes each single get, put and remove.
     * Holds at most one object per merchant number, since a second put for the same number
     * replaces the first.
     */
    private static Hashtable paymentSystemCollection = new Hashtable();

    /**
     * Key of both the in-memory table and the VisaNetPaySys row; it is set only in the constructor
     * and never changed.
     */
    private String merchantNumber;
    /**
     * Set only when rows are loaded in retrieveAllRecords; no admin keyword in setValues changes
     * it.
     */
    private String industryCode;
    private Integer countryCode;
    private String cityCode;
    private String vitalMerchNum;
    private String vitalMerchName;
    private String merchantLocation;
    private String merchantState;
    private String timeZoneDiff;
    private String vNumber;
    private Integer merchantCatCode;

    /**
     * Private, so objects come only from createObject or from rows in retrieveAllRecords, and each
     * of those paths puts the object in the table.
     */
    private VisaNetPaymentSystem(String merchantNumber) {
        this.merchantNumber = merchantNumber;
    }

    /**
     * Must run before obtainObject can find stored merchants, because the table starts empty.
     */
    protected static void initializeClass() {
        retrieveAllRecords();
    }

    protected static VisaNetPaymentSystem obtainObject(String merchantNumber) {
        // The null check is needed because Hashtable.get throws NullPointerException on a null
        // key; an unknown number also yields null.
        return (merchantNumber == null) ? null : (VisaNetPaymentSystem) paymentSystemCollection.get(merchantNumber);
    }

    protected static VisaNetPaymentSystem createObject(AdminRequest request, ParameterTable protocolKeywords,
                                                      APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPaymentSystem.createObject()");
        // The key comes from the request's MERCHANTNUMBER value, not from the protocol keywords; a
        // null value makes the put below throw NullPointerException, as Hashtable rejects null
        // keys.
        VisaNetPaymentSystem paymentSystem = new VisaNetPaymentSystem((String) request.getValue("MERCHANTNUMBER"));
        paymentSystem.setValues(protocolKeywords);
        // Added to memory before any row is written, so obtainObject finds it at once; an existing
        // object for the same number is replaced.
        paymentSystemCollection.put(paymentSystem.merchantNumber, paymentSystem);
        Supervisor.getThreadCommitPoint().addToCreateList(paymentSystem);
        response.setReturnCodes((short) 0, (short) 0);
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPaymentSystem.createObject()");
        return paymentSystem;
    }

    protected void modifyObject(AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
        throws ETillAbortOperation {
        // Changes the shared object in place, so readers see the new values before the row is
        // updated.
        setValues(protocolKeywords);
        Supervisor.getThreadCommitPoint().addToUpdateList(this);
        response.setReturnCodes((short) 0, (short) 0);
    }

    protected void deleteObject(AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
        throws ETillAbortOperation {
        // Removed from memory at once; the row is left to the commit point's delete list.
        paymentSystemCollection.remove(merchantNumber);
        Supervisor.getThreadCommitPoint().addToDeleteList(this);
        response.setReturnCodes((short) 0, (short) 0);
    }

    // Takes the keywords present; an absent keyword keeps its value.
    private void setValues(ParameterTable p) {
        // A null table leaves every field as it was.
        if (p == null)
            return;
        // The value may be any object; its toString is parsed, so "12" gives 12, and non-numeric
        // text throws NumberFormatException out of createObject or modifyObject.
        if (p.get("$COUNTRYCODE") != null)          countryCode = new Integer(p.get("$COUNTRYCODE").toString());
        if (p.get("$CITYCODE") != null)             cityCode = (String) p.get("$CITYCODE");
        if (p.get("$VISANETMERCHANTNUMBER") != null) vitalMerchNum = (String) p.get("$VISANETMERCHANTNUMBER");
        // Several fields accept a long and a short keyword; the short one is checked second, so if
        // both are sent it wins, e.g. $VISANETMERCHANTNUMBER=A with $VISANETMERCHNUM=B leaves B.
        // The same holds for name, location, time zone and category code.
        if (p.get("$VISANETMERCHNUM") != null)      vitalMerchNum = (String) p.get("$VISANETMERCHNUM");
        if (p.get("$VISANETMERCHANTNAME") != null)  vitalMerchName = (String) p.get("$VISANETMERCHANTNAME");
        if (p.get("$VISAMERCHNAME") != null)        vitalMerchName = (String) p.get("$VISAMERCHNAME");
        if (p.get("$MERCHANTLOCATION") != null)     merchantLocation = (String) p.get("$MERCHANTLOCATION");
        if (p.get("$MERCHLOCATION") != null)        merchantLocation = (String) p.get("$MERCHLOCATION");
        if (p.get("$MERCHANTSTATE") != null)        merchantState = (String) p.get("$MERCHANTSTATE");
        if (p.get("$TIMEZONEDIFFERENTIAL") != null) timeZoneDiff = (String) p.get("$TIMEZONEDIFFERENTIAL");
        if (p.get("$TIMEZONEDIFF") != null)         timeZoneDiff = (String) p.get("$TIMEZONEDIFF");
        if (p.get("$VNUMBER") != null)              vNumber = (String) p.get("$VNUMBER");
        if (p.get("$MERCHANTCATEGORYCODE") != null) merchantCatCode = new Integer(p.get("$MERCHANTCATEGORYCODE").toString());
        if (p.get("$MERCHANTCATCODE") != null)      merchantCatCode = new Integer(p.get("$MERCHANTCATCODE").toString());
    }

    public String getMerchantNumber()   { return merchantNumber; }
    public String getIndustryCode()     { return industryCode; }
    public Integer getCountryCode()     { return countryCode; }
    public String getCityCode()         { return cityCode; }
    public String getVitalMerchNum()    { return vitalMerchNum; }
    public String getVitalMerchName()   { return vitalMerchName; }
    public String getMerchantLocation() { return merchantLocation; }
    public String getMerchantState()    { return merchantState; }
    public String getTimeZoneDiff()     { return timeZoneDiff; }
    public String getVNumber()          { return vNumber; }
    public Integer getMerchantCatCode() { return merchantCatCode; }

    public String toString() {
        return "merchantNumber   = " + merchantNumber + "\n"
             + "vitalMerchNum    = " + vitalMerchNum + "\n"
             + "vitalMerchName   = " + vitalMerchName + "\n"
             + "merchantLocation = " + merchantLocation + "\n"
             + "merchantState    = " + merchantState + "\n"
             + "cityCode         = " + cityCode + "\n"
             + "countryCode      = " + countryCode + "\n"
             + "merchantCatCode  = " + merchantCatCode + "\n"
             + "timeZoneDiff     = " + timeZoneDiff + "\n"
             + "vNumber          = " + vNumber + "\n";
    }

    // ---- database ----

    private static final String COLUMNS =
        "IndustryCode, CountryCode, CityCode, VitalMerchNum, VitalMerchName, MerchantLocation, "
        + "MerchantState, TimeZoneDiff, VNumber, MerchantCatCode";

    /**
     * Binds the ten columns in COLUMNS order starting at index and returns the next free index: a
     * start of 2 fills 2..11 and returns 12, and a start of 1 returns 11. Any change to COLUMNS
     * must be mirrored here.
     */
    private int addValues(PreparedStatement pstmt, int index) throws SQLException {
        ETillArchive.addString(industryCode, pstmt, index++);
        ETillArchive.addInteger(countryCode, pstmt, index++);
        ETillArchive.addString(cityCode, pstmt, index++);
        ETillArchive.addString(vitalMerchNum, pstmt, index++);
        ETillArchive.addString(vitalMerchName, pstmt, index++);
        ETillArchive.addString(merchantLocation, pstmt, index++);
        ETillArchive.addString(merchantState, pstmt, index++);
        ETillArchive.addString(timeZoneDiff, pstmt, index++);
        ETillArchive.addString(vNumber, pstmt, index++);
        ETillArchive.addInteger(merchantCatCode, pstmt, index++);
        return index;
    }

    public void createRecord(java.sql.Connection conn) throws ETillAbortOperation {
        // Eleven placeholders: MerchantNumber at 1, then the ten COLUMNS that addValues binds at
        // 2..11.
        String sql = "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + ".VisaNetPaySys (MerchantNumber, "
                     + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            ETillArchive.addString(merchantNumber, pstmt, 1);
            addValues(pstmt, 2);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException e) {
            // Each database method logs with its own message id, then aborts the operation with
            // primary code 14 and secondary code 0.
            ErrorLog.logError("VisaNet", "9001", e, null, merchantNumber, e.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
    }

    public void updateRecord(java.sql.Connection conn) throws ETillAbortOperation {
        // replaceAll turns "IndustryCode, CountryCode, ..." into "IndustryCode=?, CountryCode=?,
        // ...", and the appended "=?" covers the last column, MerchantCatCode, giving ten SET
        // placeholders.
        String sql = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + ".VisaNetPaySys SET "
                     + COLUMNS.replaceAll(",", "=?,") + "=? WHERE MerchantNumber = ?";
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            int index = addValues(pstmt, 1);
            // addValues(pstmt, 1) returns 11, so the WHERE key binds to the eleventh placeholder.
            ETillArchive.addString(merchantNumber, pstmt, index);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException e) {
            ErrorLog.logError("VisaNet", "9002", e, null, merchantNumber, e.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
    }

    public void deleteRecord(java.sql.Connection conn) throws ETillAbortOperation {
        String sql = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + ".VisaNetPaySys WHERE MerchantNumber = ?";
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            ETillArchive.addString(merchantNumber, pstmt, 1);
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException e) {
            ErrorLog.logError("VisaNet", "9003", e, null, merchantNumber, e.toString());
            throw new ETillAbortOperation((short) 14, (short) 0);
        }
    }

    private static void retrieveAllRecords() {
        // Columns are read by name below, so the column order that SELECT * returns does not
        // matter.
        String sql = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + ".VisaNetPaySys";
        try {
            ETillArchive database = new ETillArchive();
            try {
                ResultSet rs = database.beginQuery(sql);
                while (rs.next()) {
                    // Fields are set directly rather than through setValues, and nothing is queued
                    // on a commit point, since the row already exists.
                    VisaNetPaymentSystem ps = new VisaNetPaymentSystem(ETillArchive.readString(rs, "MerchantNumber"));
                    ps.industryCode = ETillArchive.readString(rs, "IndustryCode");
                    ps.countryCode = ETillArchive.readInteger(rs, "CountryCode");
                    ps.cityCode = ETillArchive.readString(rs, "CityCode");
                    ps.vitalMerchNum = ETillArchive.readString(rs, "VitalMerchNum");
                    ps.vitalMerchName = ETillArchive.readString(rs, "VitalMerchName");
                    ps.merchantLocation = ETillArchive.readString(rs, "MerchantLocation");
                    ps.merchantState = ETillArchive.readString(rs, "MerchantState");
                    ps.timeZoneDiff = ETillArchive.readString(rs, "TimeZoneDiff");
                    ps.vNumber = ETillArchive.readString(rs, "VNumber");
                    ps.merchantCatCode = ETillArchive.readInteger(rs, "MerchantCatCode");
                    // A repeated MerchantNumber replaces the object built from an earlier row.
                    paymentSystemCollection.put(ps.merchantNumber, ps);
                }
            } finally {
                // Runs even when reading fails, before the SQLException reaches the outer catch.
                database.endQuery();
            }
        } catch (SQLException e) {
            ErrorLog.logError("VisaNet", "9000", e, e.toString());
            // Objects put before the failing row stay in the table.
            throw new ETillInitException("SQL exception while reading VisaNetPaySys", 0);
        }
    }

    /**
     * Accepts every request: it sets codes 0,0 and checks no keyword; validateModifyRequest does
     * the same.
     */
    public static void validateCreateRequest(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        response.setReturnCodes((short) 0, (short) 0);
    }

    public static void validateModifyRequest(AdminRequest request, APIResponse response) throws ETillAbortOperation {
        response.setReturnCodes((short) 0, (short) 0);
    }
}
