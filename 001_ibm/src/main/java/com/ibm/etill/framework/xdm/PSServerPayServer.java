/*
 * Wraps the single payment server record: `query` builds one object per result set row and fails
 * unless exactly one row came back. The result-set constructor reads the hostname, a version
 * string and shared admin columns, and stores the realm it is given. Several getters return fixed
 * values. The four command counters change only through `setPerfData`. `toXml` writes the
 * hostname, realm and counters, then the base class attributes. Adding cassette configuration or
 * extension objects is always refused with an exception.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.cassette.query.CassetteConfigObject;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.realm.PaymentServletRealm;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public final class PSServerPayServer extends PSServerAdminObject
                                     implements PSServerPayServerConstants{

   
   private static String Copyright() {
      return " Licensed Materials - Property of Sample Holdings " 
           + "(c) Copyright Sample Holdings 1997, 2001.  All Rights Reserved.   US "
           + "Government Users Restricted Rights - Use, duplication or  disclosure "
           + "restricted by GSA ADP Schedule Contract with Sample Holdings.";
   }    
    ////////////////////////////////////////////////
    //            Instance Variables and getters
    ////////////////////////////////////////////////

    private String eTillHostname = null;
    public String getETillHostname() {
        return this.eTillHostname;
    }

    // the following settings are not tracked and return defaults
    public int getEngineAPIPort() {
        return 0;
    }

    public int getTraceSetting() {
        return 0;
    }

    public long getTraceFileSize() {
        return 0;
    }

    public String getLogPath() {
        return null;
    }

    private String frameworkVersion = "unknown";
    private PaymentServletRealm realm;
    /**
     * The realm is set only by the result-set constructor; on an object made with the public
     * no-arg constructor it is null, and this call, and toXml through it, throws
     * NullPointerException.
     */
    public String getRealmName() { return realm.getRealmName(); }

    private String tillName = null;

    public String getTillName() {
        return null;
    }
    
    public int getAdminAPIPort() {
        return 0;
    }

   public int getErrorLogPort() {
        return 0;
    }
         
    public String getUserExitPassThru() {    
        return null;
    }

    /**
     * All four counters start at 0 and are replaced together by setPerfData; nothing in this class
     * increments them.
     */
    private long orderCmdCounter = 0L;
    public long getOrderCmdCounter() {
        return this.orderCmdCounter;
    }
    private long paymentCmdCounter = 0L;
    public long getPaymentCmdCounter() {
        return this.paymentCmdCounter;
    }
    private long adminCmdCounter = 0L;
    public long getAdminCmdCounter() {
        return this.adminCmdCounter;
    }
    private long queryCmdCounter = 0L;
    public long getQueryCmdCounter() {
        return this.queryCmdCounter;
    }


    /////////////////////////////////////////////////
    //            Constructors
    ////////////////////////////////////////////////

    public PSServerPayServer() {
        super();
    }

    //Private constructor for building one new PSServerObject from
    // a query's result set
    private PSServerPayServer(ResultSet rs, PaymentServletRealm realm)
              throws ETillAbortOperation {
        super();
        this.realm = realm;
        try {
            eTillHostname = rs.getString("ETILLHOSTNAME");
            // The stored value has a four-character prefix that is stripped, for example "abcd1.2"
            // gives "1.2". A null column keeps the field's initial "unknown", since field
            // initializers run before this body.
            frameworkVersion = getFrameworkVersion(rs.getString("GROWTH3"));

            // The remaining shared admin columns are read by the base class from the same row.
            initializeAdminObject(rs);
            tillName = rs.getString("TILLNAME");
        } catch(SQLException se) {
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF",
                    "PSServerPayServer.PSServerPayServer(ResultSet): " + se
                    + " received while constructing new PSServerPayServer object");
            throw new ETillAbortOperation((short) 14, (short) 512);
        }

    }

    /**
     * Rows are built in order, then the count is checked, so zero rows or more than one row both
     * end in ETillFrameworkException instead of returning.
     */
    public static Vector query(PayServerQueryRequest request, ResultSet rs, PaymentServletRealm realm)
                throws ETillAbortOperation {
        Vector result = new Vector();

        //Loop, building PSServerObjects from the ResultSet
        try {
            while (rs.next()) {
                PSServerPayServer newPayServer = new PSServerPayServer(rs, realm);
                result.addElement(newPayServer);
            }
        }catch (SQLException se) {
            throw new ETillAbortOperation((short) 14, (short) 512);
        }

        // there should only be one object in the result vector!
        if (result.size() != 1)
            throw new ETillFrameworkException();
        else
            return result;
    }


    /////////////////////////////////////////////////
    //            Methods
    ////////////////////////////////////////////////

    @Override
    public void setCassetteExtensionObject(CassetteExtensionObject configObject) {
        // This object accepts no cassette extension or configuration, so both mutators always
        // throw.
        throw new ETillCassetteException();
    }

    @Override
    public void addCassetteConfigObject(CassetteConfigObject configObject) {
        throw new ETillCassetteException();
    }

    /**
     * Shorter than four characters, the substring call throws StringIndexOutOfBoundsException;
     * exactly four gives an empty version string.
     */
    public String getFrameworkVersion(String growth3) {
        if (growth3 != null) {
            return growth3.substring(4, growth3.length());
        }

        return this.frameworkVersion;
    }

    public String getFrameworkVersion() {
        return this.frameworkVersion;
    }

    /**
     * Overwrites rather than adds, so passing zeros resets every counter.
     */
    public void setPerfData(long orderCommands, 
        long paymentCommands, long adminCommands, long queryCommands) {
        this.orderCmdCounter = orderCommands;
        this.paymentCmdCounter = paymentCommands;
        this.adminCmdCounter = adminCommands;
        this.queryCmdCounter = queryCommands;
    }

    @Override
    public String getPaymentType() {
        return null;
    }


    public TXElement toXml() {

      TXElement xml = new TXElement("PSPaymentServer");

      setRequiredAttribute(xml, "paymentServerHostname", this.getETillHostname());
      // Reads the realm name, so this object must come from the result-set constructor.
      setRequiredAttribute(xml, "realm", this.getRealmName());
      setRequiredAttribute(xml, "numberOfOrderCommands", String.valueOf(this.getOrderCmdCounter()));
      setRequiredAttribute(xml, "numberOfPaymentCommands", String.valueOf(this.getPaymentCmdCounter()));
      setRequiredAttribute(xml, "numberOfAdminCommands", String.valueOf(this.getAdminCmdCounter()));
      setRequiredAttribute(xml, "numberOfQueryCommands", String.valueOf(this.getQueryCmdCounter()));

      super.toXml(xml);

      return xml;
    }

  /**
   * Static convenience wrapper that throws NullPointerException when payServer is null.
   */
  public static TXElement toXMLPayServer(PSServerPayServer payServer) {
     return payServer.toXml( );
  }


    //For XDM statistics
    @Override
    protected int getApproximateXDMObjectSize() {
        return(300);
    }

   // This retrieves ALL payment server records
   public static Vector retrieveAllRecords( )
      throws ETillAbortOperation {
      
      // Uses a request with default settings, so no filter is set here and the result is whatever
      // getObjects returns for it.
      PayServerQueryRequest queryRequest = new PayServerQueryRequest();
      return queryRequest.getObjects( );
	  
   }

}
