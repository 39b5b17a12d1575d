package com.ibm.etill.visanetcassette;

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
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 *   Module Name: VisaNetCassetteAdmin.java
 *
 *   Descriptive Name: Cassette admin object of the VisaNet Cassette
 */

/**
 * Provides an implementation for admin only functions of the VisaNet
 * cassette.  Validation of a modify request is done in
 * <code>validateModifyRequest</code>; <code>modifyObject</code> and its
 * sub methods only apply the already validated values.
 */
public class VisaNetCassetteAdmin implements PaymentAPIConstants,
    VisaNetConstants, VisaNetReturnCodes, Archivable {

  private static VisaNetCassetteAdmin cassetteAdmin = null;
  CassetteAdmin frameworkCassetteAdmin = null;

  private int attemptInterval = 300;
  private int maxAttempts = 3;
  private int readTimeout;
  private int maxRetries;
  private String vitalHostName = null;
  private Integer vitalPortNumber = null;
  private String vitalURL = null;
  private String socksHostName = null;
  private Integer socksPortNumber = null;
  private String fhmsHostName = null;
  private Integer fhmsAuthPortNumber = null;
  private Integer fhmsBatchPortNumber = null;
  private String fhmsURL = null;
  
  Hashtable persistentFields = null;
  String persistentFieldsKey = null;


  protected static void initializeClass() throws ETillAbortOperation {
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("VisaNet",
            "VisaNetCassetteAdmin.initializeClass()");
    
    if (cassetteAdmin == null) cassetteAdmin = new VisaNetCassetteAdmin();
    
    cassetteAdmin.frameworkCassetteAdmin = Admin.getCassetteAdminObject(
                                      "VisaNet");
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("VisaNet",
                              "VisaNetCassetteAdmin.initializeClass()");
  }

  private VisaNetCassetteAdmin() throws ETillAbortOperation {

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("VisaNet",
                               "VisaNetCassetteAdmin.VisaNetCassetteAdmin()");

    retrieveObject();

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("VisaNet",
                              "VisaNetCassetteAdmin.VisaNetCassetteAdmin()");
  }

  protected static VisaNetCassetteAdmin obtainObject() {
    return cassetteAdmin;
  }

  /**
   * Applies the configuration values present in the protocol data to the
   * cassette object, marks the cassette as pending and queues this object
   * for the database update.
   * @param request AdminRequest object containing information from supervisor.
   * @param protocolKeywords ParameterTable containing the protocol data.
   * @param response - APIResponse object used by response
   * @exception ETillAbortOperation thrown when an error occurs.
   */

  protected void modifyObject(AdminRequest request,
                              ParameterTable protocolKeywords,
                              APIResponse response) throws ETillAbortOperation {

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("VisaNet",
                               "VisaNetCassetteAdmin.modifyObject");

    for (Enumeration keys = protocolKeywords.keys();
         keys.hasMoreElements(); ) {
         
         // The loop body runs at most once because of the break; it only serves to skip the work
         // when the protocol data is empty. Note that && binds tighter than ||, so this condition
         // is true when no connection key is present, or when any advanced key is present.
         if (protocolKeywords.get("$HOSTNAME") == null &&
             protocolKeywords.get("$PORTNUMBER")== null && 
             protocolKeywords.get("$VITALURL")== null	&&
             protocolKeywords.get("$FHMSHOSTNAME")== null &&
             protocolKeywords.get("$FHMSAUTHPORTNUMBER")== null &&
             protocolKeywords.get("$FHMSBATCHPORTNUMBER")== null	&&
             protocolKeywords.get("$FHMSURL")== null	&&
             protocolKeywords.get("$SOCKSHOSTNAME")== null &&
             protocolKeywords.get("$SOCKSPORTNUMBER")== null ||
             protocolKeywords.get("$READTIMEOUT") != null||
             protocolKeywords.get("$MAXRETRIES") != null	||
             protocolKeywords.get("$ATTEMPTINTERVAL") != null ||
             protocolKeywords.get("$MAXATTEMPTS") != null) {
             
             // Only advanced keys and no connection keys: the connection settings are left
             // untouched. Any mix of both applies the basic elements first, then the advanced
             // ones.
             if (protocolKeywords.get("$HOSTNAME") == null &&
                 protocolKeywords.get("$PORTNUMBER")== null && 
                 protocolKeywords.get("$VITALURL")== null	&&
                 protocolKeywords.get("$FHMSHOSTNAME")== null &&
                 protocolKeywords.get("$FHMSAUTHPORTNUMBER")== null &&
                 protocolKeywords.get("$FHMSBATCHPORTNUMBER")== null	&&
                 protocolKeywords.get("$FHMSURL")== null	&&
                 protocolKeywords.get("$SOCKSHOSTNAME")== null &&
                 protocolKeywords.get("$SOCKSPORTNUMBER")== null &&
                 (protocolKeywords.get("$READTIMEOUT") != null||
                 protocolKeywords.get("$MAXRETRIES") != null	||
                 protocolKeywords.get("$ATTEMPTINTERVAL") != null ||
            	 protocolKeywords.get("$MAXATTEMPTS") != null)) {
            		 
            		 createAdvancedElements(protocolKeywords);
                 
            	} else {
                 createBasicElements(protocolKeywords);
                 createAdvancedElements(protocolKeywords);
             }
        } else createBasicElements(protocolKeywords);
        
        // Pending is set only when the protocol data held at least one key; the object is still
        // queued for update below even when it was empty.
        frameworkCassetteAdmin.setPending(true);
        break;
      }
    // The database write happens later through updateRecord when the thread's commit point
    // processes its update list, not inside this method.
    Supervisor.getThreadCommitPoint().addToUpdateList(this);
    response.setReturnCodes((short) 0,
                            (short) 0);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("VisaNet",
                              "VisaNetCassetteAdmin.modifyObject");
  }

  /**
   * Modifies the non-advanced configuration elements of the cassette given the modify request.
   * For use with options 1 and 2.  
   * @param protocolKeywords ParameterTable containing all data passed to cassette from supervisor.
   * @exception ETillAbortOperation thrown when an error occurs.
   */

  protected void createBasicElements(ParameterTable protocolKeywords)
  throws ETillAbortOperation {
    
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("VisaNet",
                               "VisaNetCassetteAdmin.createBasicElemets" );
    
    if( protocolKeywords.containsKey("$SOCKSHOSTNAME"))
      setSocksHostName( (String)protocolKeywords.get("$SOCKSHOSTNAME"));
  
    if( protocolKeywords.containsKey("$SOCKSPORTNUMBER"))
      setSocksPortNumber((Integer)protocolKeywords.get("$SOCKSPORTNUMBER"));
    
    //Option 1 Scenario
    if( protocolKeywords.containsKey("$HOSTNAME")) {
      setVisaNetHostName((String)protocolKeywords.get("$HOSTNAME"));
      // The port is taken together with the host name; validateModifyRequest rejects a host name
      // sent without a port, so a null here means both were cleared.
      setVisaNetPortNumber((Integer)protocolKeywords.get("$PORTNUMBER"));
    }
    
    //Option 2 Scenario VisaNet
    if (protocolKeywords.containsKey("$VITALURL")) {
      String visanetURL = (String)protocolKeywords.get("$VITALURL");
      setVisaNetURL(visanetURL);
      // A null value clears the setting: the key is dropped from the persistent fields so a later
      // retrieveObject does not restore the old value.
      if (visanetURL != null) {
        addPersistentField("$VITALURL", visanetURL);
      } else {
        removePersistentField("$VITALURL");
      }
    }
    //Option 2 Scenario FHMS IP Address
    if (protocolKeywords.containsKey("$FHMSHOSTNAME")) {
		String fhmsHostName = (String)protocolKeywords.get("$FHMSHOSTNAME");
		setFHMSHostName(fhmsHostName);
		if (fhmsHostName != null) {
		  addPersistentField("$FHMSHOSTNAME", fhmsHostName);
		} else {
		  removePersistentField("$FHMSHOSTNAME");
		}
	}
	  
	if (protocolKeywords.containsKey("$FHMSAUTHPORTNUMBER")) {
		Integer fhmsAuthPortNumber = (Integer)protocolKeywords.get("$FHMSAUTHPORTNUMBER");
		setFHMSAuthPortNumber(fhmsAuthPortNumber);
		if (fhmsAuthPortNumber != null) {
		  addPersistentField("$FHMSAUTHPORTNUMBER", fhmsAuthPortNumber);
		} else {
		  removePersistentField("$FHMSAUTHPORTNUMBER");
		}
	}
		  
	if (protocolKeywords.containsKey("$FHMSBATCHPORTNUMBER")) {
		Integer fhmsBatchPortNumber = (Integer)protocolKeywords.get("$FHMSBATCHPORTNUMBER");
		setFHMSBatchPortNumber(fhmsBatchPortNumber);
		if (fhmsBatchPortNumber != null) {
		  addPersistentField("$FHMSBATCHPORTNUMBER", fhmsBatchPortNumber);
		} else {
		  removePersistentField("$FHMSBATCHPORTNUMBER");
		}
	}
	  
	//Option 2 Scenario FHMS
	if (protocolKeywords.containsKey("$FHMSURL")) {
		String fhmsURL = (String)protocolKeywords.get("$FHMSURL");
		setFHMSURL(fhmsURL);
		if (fhmsURL != null) {
		  addPersistentField("$FHMSURL", fhmsURL);
		} else {
		  removePersistentField("$FHMSURL");
		}
	}
	  
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("VisaNet",
                              "VisaNetCassetteAdmin.createBasicElements");

  }

  /**
   * Modifies the advanced configuration elements of the cassette for use with option 2.
   * @param protocolKeywords - ParameterTable containing all fields from the supervisor
   * @exception ETillAbortOperation - thrown when an error occurs
   */
  protected void createAdvancedElements(ParameterTable protocolKeywords)
  throws ETillAbortOperation {

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("VisaNet",
                               "VisaNetCassetteAdmin.createAdvancedElements");
	
    // As with the basic elements, an absent key leaves the stored value alone; a key sent with
    // null removes the stored value, though the in-memory field keeps its current value until
    // restart.
    Integer rt = (Integer)protocolKeywords.get("$READTIMEOUT");
    if (rt != null) {
      setReadTimeout(rt);
      addPersistentField("$READTIMEOUT", rt);
    } else if (protocolKeywords.containsKey("$READTIMEOUT")) removePersistentField("$READTIMEOUT");
      
    Integer mr = (Integer)protocolKeywords.get("$MAXRETRIES");
    if (mr != null) {
      setMaxRetries(mr);
      addPersistentField("$MAXRETRIES", mr);
    } else if (protocolKeywords.containsKey("$MAXRETRIES")) removePersistentField("$MAXRETRIES");
      
    // Attempt interval and max attempts have their own columns in the configuration table, so they
    // are not added to the persistent fields. A null leaves the current value unchanged.
    Integer ai = (Integer)protocolKeywords.get("$ATTEMPTINTERVAL");
    Integer ma = (Integer)protocolKeywords.get("$MAXATTEMPTS");
    if (ai != null) {
      setAttemptInterval(ai);
    }
      
    if (ma != null) {
      setMaxAttempts(ma);
    }
      
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("VisaNet",
                              "VisaNetCassetteAdmin.createAdvancedElements");
  }

  /**
   *  Sets the value of read timeout.
   * @param value - new value for attribute
   */
  public void setReadTimeout(int value) {
    this.readTimeout = value;   
  }

  /**
   * Sets the maximum number of retries.
   * @param value - new value for attribute
   */
  public void setMaxRetries(int value) {
    this.maxRetries = value;
  }

  /**
   * Sets the attempt interval
   * @param value - new value for attribute
   */
  public void setAttemptInterval(int value) {
    this.attemptInterval = value;
  }

  /**
   * Sets the maximum number of attempts
   * @param value - new value of attribute
   */
  public void setMaxAttempts(int value) {
    this.maxAttempts = value;
  }


  /**
   * Sets the value of Vital server host name.
   * @param value - new value for attribute.
   */
  public void setVisaNetHostName(String value) {
    this.vitalHostName = value;
  }

  /**
   *  Sets the value of Vital server port number.
   * @param value - new value for attribute.
   */
  public void setVisaNetPortNumber(Integer value) {
    this.vitalPortNumber = value;
  }

  /**
   * Sets the value of Vital server URL address.
   * @param value - new value for attribute
   */
  public void setVisaNetURL(String value) {
    this.vitalURL = value;
  }

  /**
   * Sets the value of socks host name.
   * @param value - new value for attribute.
   */
  public void setSocksHostName(String value) {
    this.socksHostName = value;
  }

  /**
   * Sets the value of socks port number.
   * @param value - new value for attribute.
   */
  public void setSocksPortNumber(Integer value) {
    this.socksPortNumber = value;
  }
  
	/**
	 * Sets the value of FHMS server host name.
	 * @param value - new value for attribute.
	 */
	public void setFHMSHostName(String value) {
	  this.fhmsHostName = value;
	}

	/**
	 *  Sets the value of FHMS Auth server port number.
	 * @param value - new value for attribute.
	 */
	public void setFHMSAuthPortNumber(Integer value) {
	  this.fhmsAuthPortNumber = value;
	}

	/**
	 *  Sets the value of FHMS Batch server port number.
	 * @param value - new value for attribute.
	 */
	public void setFHMSBatchPortNumber(Integer value) {
	  this.fhmsBatchPortNumber = value;
	}

	/**
	 * Sets the value of FHMS server URL address.
	 * @param value - new value for attribute
	 */
	public void setFHMSURL(String value) {
	  this.fhmsURL = value;
	}

  /**
   * Returns the value of read timeout.
   */
  public int readTimeout() {
    return readTimeout;
  }

  /**
   * Returns the value of maximum number of retries
   */
  public int maxRetries() {
    return maxRetries;
  }

  /**
   * Returns the value of attempt interval.
   */
  public int attemptInterval() {
    return attemptInterval;
  }

  /**
   *  Returns the value of maximum number of attempts.
   */
  public int maxAttempts() {
    return maxAttempts;
  }

  /**
   * Returns the value of vital server host name.
   */
  public String vitalHostName() {
    return vitalHostName;
  }

  /**
   * Returns the value of vital server port number
   */
  public Integer vitalPortNumber() {
    return vitalPortNumber;
  }

  /**
   * Returns the value of vital server URL address
   */
  public String vitalURL() {
    return vitalURL;
  }

  /**
   * Returns the value of socks host name
   */
    
  public String socksHostName() {
    return socksHostName;
  }
  
  /**
   * Returns the value of socks port number
   */
  
  public Integer socksPortNumber() {
    return socksPortNumber;
  }

	/**
	 * Returns the value of fhms batch port number
	 */
	
	public Integer fhmsBatchPortNumber() {
	  return fhmsBatchPortNumber;
	}

	/**
	 * Returns the value of FHMS server host name.
	 */
	public String fhmsHostName() {
	  return fhmsHostName;
	}

	/**
	 * Returns the value of FHMS auth server port number
	 */
	public Integer fhmsAuthPortNumber() {
	  return fhmsAuthPortNumber;
	}

	/**
	 * Returns the value of FHMS server URL address
	 */
	public String fhmsURL() {
	  return fhmsURL;
	}
   
  /**
   * Not supported; cassette objects are never created.  It exists so that the
   * interface Archivable can be implemented.
   * @param conn to the database.
   * @exception ETillAbortOperation thrown when an error occurs.
   */

  public void createRecord(Connection conn) throws ETillAbortOperation {
    throw new ETillCassetteException("Cassette objects should never be created!");
  }

  /**
   * Built once when the class loads. The statement has no WHERE clause because the configuration
   * table holds a single row, which retrieveObject enforces.
   */
  private static String sqlUpdate =
        "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." +
        "VisaNetCassetteCfg" + " SET " + "AttemptInterval" + "=?, " +
        "MaxAttempts" + "=?, " + "HostName" + "=?, " + "PortNumber" + "=?, " +
        "SocksHostName" + "=?, " + "SocksPortNumber" + "=?, " + "PersistFdsKey" + "=?";

  /**
   * Updates the cassette data record in the database.  Values without a column
   * of their own are stored as serialized persistent fields.
   * @param conn - connection to database.
   * @exception ETillAbortOperation thrown when an error occurs.
   */

    public void updateRecord(Connection conn) throws ETillAbortOperation {

    	if (Trace.isAnyoneTracing())
      	Trace.traceFunctionEntry("VisaNet",
                               "VisaNetCassetteAdmin.updateRecord");

    	try {

			// The old serialized blob is deleted first, then written again under the same key
			// after the row update, so the stored fields always match the current Hashtable.
			if (persistentFieldsKey != null) {
	  			ETillArchive.deleteBinaryField(persistentFieldsKey, conn);
			}

			PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
			pstmt.clearParameters();
			int index = 1;

			ETillArchive.addInteger(new Integer(attemptInterval), pstmt, index++);
			ETillArchive.addInteger(new Integer(maxAttempts), pstmt, index++);
			ETillArchive.addString(this.vitalHostName, pstmt, index++);
			ETillArchive.addInteger(this.vitalPortNumber, pstmt, index++);
			ETillArchive.addString(this.socksHostName, pstmt, index++);
			ETillArchive.addInteger(this.socksPortNumber, pstmt, index++);
			// An empty but non-null Hashtable still keeps its key in the row, but no blob is
			// written for it. retrieveObject then reads a key with no blob behind it.
			if (persistentFields != null) {
	  			if (persistentFieldsKey == null)
				persistentFieldsKey = Supervisor.getUniqueKey();
	  			ETillArchive.addString(persistentFieldsKey, pstmt, index++);
			} else
	  			pstmt.setNull(index++, Types.VARCHAR);
	
			if (Trace.isAnyoneTracing()) {
	  			Trace.traceDatabaseWrite("VisaNet",
                                   sqlUpdate + "\n" + this.toString());
			}
	
			pstmt.executeUpdate();
			pstmt.close();
	
			// The blob is written only after the row update succeeds, so a failed update never
			// leaves a blob that no row refers to.
			if (persistentFields != null && persistentFields.size() > 0) {
	  		/* serialize and store object */
	  			ETillArchive.createBinaryField(
	                    ETillArchive.serializeObject(persistentFields),
	                    persistentFieldsKey, conn);
			}
    	} catch (SQLException exception) {
      	if (Trace.isAnyoneTracing()) {
        		Trace.traceErrorOccurred("VisaNet",
                           "VisaNetCassetteAdmin SQLException caught." +
                           "\n\tPRC = 14" +
                           "\n\tSRC = 27001");
      	}
      	ErrorLog.logError("VisaNet", "8001", exception,
                         exception.toString());
      	// The primary code is 14 and the secondary code 27001; these match the codes written to
      	// the trace above.
      	throw new ETillAbortOperation(
                                   (short) 14,
                                   (short) 27001);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("VisaNet",
                              "VisaNetCassetteAdmin.updateRecord");

  }

  /**
   * Not supported; cassette objects are never deleted.  It exists so that the
   * interface Archivable can be implemented.
   * @param conn to the database.
   * @exception ETillAbortOperation thrown when an error occurs.
   */

  public void deleteRecord(Connection conn) throws ETillAbortOperation {
      throw new ETillCassetteException("Cassette objects should never be deleted!");
  }

  /**
   * Loads the cassette configuration, including the persistent fields, from
   * the database.  The configuration table must hold at most one entry.
   * @exception ETillInitException thrown when an initialization error occurs.
   */

  private void retrieveObject() throws ETillInitException,ETillAbortOperation {

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("VisaNet",
                               "VisaNetCassetteAdmin.retrieveObject");

    // SELECT * is used, so the columns are read by name and their order in the table does not
    // matter.
    String sqlRetrieve =  "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + 
                          "VisaNetCassetteCfg";
            
    try {
      ETillArchive database = new ETillArchive();
      
      try {
          
        ResultSet rs = database.beginQuery(sqlRetrieve);
        // With no row the fields keep their defaults: attemptInterval 300, maxAttempts 3, and zero
        // or null for everything else.
        if (rs.next()) {
          // This assumes AttemptInterval and MaxAttempts are never NULL in the row; intValue would
          // fail on a null Integer.
          Integer i = ETillArchive.readInteger(rs,"AttemptInterval");
          attemptInterval = i.intValue();
          i = ETillArchive.readInteger(rs,"MaxAttempts");
          maxAttempts = i.intValue();
          vitalHostName = ETillArchive.readString(rs,"HostName");
          vitalPortNumber = ETillArchive.readInteger(rs,"PortNumber");
          socksHostName = ETillArchive.readString(rs, "SocksHostName");
          socksPortNumber = ETillArchive.readInteger(rs, "SocksPortNumber");
          retrievePersistentFields(rs);
          if (Trace.isAnyoneTracing()) {
            Trace.traceDatabaseRead
              ("VisaNet", sqlRetrieve + "\n" + toString());
          }
        }
        // A second row breaks the single-row rule that updateRecord relies on, because its UPDATE
        // would change every row.
        if (rs.next()) throw new ETillCassetteException(
          "Violated invariant - multiple entries in VisaNet Cassette configuration table");
            
      } finally {
          
        // The query is ended even when the invariant exception or an SQLException is thrown.
        database.endQuery();
      }
    } catch (SQLException e) {
      
      ErrorLog.logError("VisaNet","8000",e,e.toString());
      throw new ETillInitException("SQL exception while reading VisaNetCassetteCfg", 0);
    }
      
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("VisaNet",
                              "VisaNetCassetteAdmin.retrieveObject");

  }

  /**
   * Validates the protocol data of a modify request before
   * <code>modifyObject</code> applies it.
   * @param request AdminRequest object containing information from supervisor.
   * @param response APIResponse used by caller.
   * @exception ETillAbortOperation thrown when the request is not valid.
   */

  public static void validateModifyRequest(AdminRequest request,
                                           APIResponse response)
  throws ETillAbortOperation {

    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry (
                     "VisaNet",
                     "VisaNetCassetteAdmin.validateModifyRequest()");

    ParameterTable parmTable = request.getProtocolData();

    // As in modifyObject, the loop ends after its first pass through the return or the break;
    // empty protocol data skips all checks and succeeds.
    for (Enumeration keys = parmTable.keys(); keys.hasMoreElements(); ) {
      
      // Only advanced keys and no connection keys skips every connection check.
      if (!(parmTable.containsKey("$HOSTNAME")) && 
          !(parmTable.containsKey("$PORTNUMBER")) && 
          !(parmTable.containsKey("$VITALURL")) &&
          !(parmTable.containsKey("$FHMSHOSTNAME")) &&
          !(parmTable.containsKey("$FHMSAUTHPORTNUMBER")) &&
          !(parmTable.containsKey("$FHMSBATCHPORTNUMBER")) &&
          !(parmTable.containsKey("$FHMSURL")) &&
          !(parmTable.containsKey("$SOCKSHOSTNAME")) &&
          !(parmTable.containsKey("$SOCKSPORTNUMBER")) &&
          (parmTable.containsKey("$READTIMEOUT") || 
           parmTable.containsKey("$MAXRETRIES") || 
           parmTable.containsKey("$ATTEMPTINTERVAL") ||
           parmTable.containsKey("$MAXATTEMPTS"))) {
         
         // Successful Configuration for Advanced options only
         response.setReturnCodes((short) 0,
                                 (short) 0);

         if (Trace.isAnyoneTracing())
           Trace.traceFunctionExit("VisaNet",
                             "VisaNetCassetteAdmin.validateModifyRequest()");
         return;

      } 
      
      
      //Configuration using TCPIP Options
      //***********************************************************
    
      boolean vitalIPHostSpecified = parmTable.containsKey("$HOSTNAME");
      boolean vitalIPPortSpecified = parmTable.containsKey("$PORTNUMBER");
      boolean vitalSSLURLSpecified = parmTable.containsKey("$VITALURL");

      //Both TCPIP and SSL cannot be specified at the same time
      if (vitalIPHostSpecified && vitalSSLURLSpecified && 
          parmTable.get("$HOSTNAME") !=null &&
          parmTable.get("$VITALURL") !=null) 
          
        throw new ETillAbortOperation((short) 32,
                                      (short) 10024);
      
      //SSL URL should always start with HTTPS
      if (vitalSSLURLSpecified && parmTable.get("$VITALURL")!=null && 
          !((String)parmTable.get("$VITALURL")).startsWith("https://"))
          
        throw new ETillAbortOperation((short) 6,
                                      (short) 10029);
                                      
      //***********************************************************//
      //FHMS IP Address Validation
      boolean fhmsIPHostSpecified = parmTable.containsKey("$FHMSHOSTNAME");
      boolean fhmsIPAuthPortSpecified = parmTable.containsKey("$FHMSAUTHPORTNUMBER");
  	  boolean fhmsIPBatchPortSpecified = parmTable.containsKey("$FHMSBATCHPORTNUMBER");
  	  boolean fhmsSSLURLSpecified = parmTable.containsKey("$FHMSURL");

	  //Both TCPIP and SSL cannot be specified at the same time
	  if (fhmsIPHostSpecified && fhmsSSLURLSpecified && 
		  parmTable.get("$FHMSHOSTNAME") !=null &&
	      parmTable.get("$FHMSURL") !=null) 
		  
		throw new ETillAbortOperation((short) 32,
		                              (short) 10031);
	  
	  //SSL URL should always start with HTTPS
	  if (fhmsSSLURLSpecified && parmTable.get("$FHMSURL")!=null && 
		  !((String)parmTable.get("$FHMSURL")).startsWith("https://"))
		  
		throw new ETillAbortOperation((short) 6, (short) 10030);
		  
		//At least one needs to be provided
      if (vitalIPHostSpecified && parmTable.get("$HOSTNAME") == null && 
          vitalSSLURLSpecified && parmTable.get("$VITALURL") == null &&
          fhmsIPHostSpecified&& parmTable.get("$FHMSHOSTNAME") == null &&
          fhmsSSLURLSpecified && parmTable.get("$FHMSURL") == null) 

        throw new ETillAbortOperation((short) 3,
                                      (short) 10024);
                                                         
      //If TCPIP not specified then Port cannot be
      
      //For Vital
      if (vitalIPHostSpecified) 
      {          
         // The host and port must arrive together. A non-null host needs a non-null port, and a
         // null host, which clears the setting, must have a null port.
         if (!vitalIPPortSpecified) 
            throw new ETillAbortOperation((short) 3, (short) 10025);
         //On Update Validation
         if (parmTable.get("$HOSTNAME") != null) {
           if (parmTable.get("$PORTNUMBER") == null) 
             throw new ETillAbortOperation((short) 24, (short) 10025);
         } else if (parmTable.get("$PORTNUMBER")!= null) 
         throw new ETillAbortOperation((short) 24, (short) 10024);
      }
      else if (vitalIPPortSpecified) //only port provided
      {
         throw new ETillAbortOperation((short) 3, (short) 10024);
      }
		  
	  //For FHMS
	  if (fhmsIPHostSpecified) 
	  {          
		 // FHMS follows the same rule as the VisaNet host, except that both the auth port and the
		 // batch port must go with the host name.
		 if (!fhmsIPAuthPortSpecified) 
		   throw new ETillAbortOperation((short) 3, (short) 10032);
		  
		 if (!fhmsIPBatchPortSpecified) 
		   throw new ETillAbortOperation((short) 3, (short) 10033);
                 
		 //On Update Validation
		 if (parmTable.get("$FHMSHOSTNAME") != null) {
		   if (parmTable.get("$FHMSAUTHPORTNUMBER") == null) 
	         throw new ETillAbortOperation((short) 24, (short) 10032);
	     if (parmTable.get("$FHMSBATCHPORTNUMBER") == null) 
	         throw new ETillAbortOperation((short) 24, (short) 10033);
	     }
	     else if (parmTable.get("$FHMSAUTHPORTNUMBER") != null ||
                  parmTable.get("$FHMSBATCHPORTNUMBER")!= null) 
	         throw new ETillAbortOperation((short) 24, (short) 10031);
	  }
	  else if (fhmsIPAuthPortSpecified || fhmsIPBatchPortSpecified) //only port provided
	  {
	  throw new ETillAbortOperation((short) 3, (short) 10031);
	  }
           
     break;
   }
      
    response.setReturnCodes((short) 0,
                            (short) 0);

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit (
                             "VisaNet",
                             "VisaNetCassetteAdmin.validateModifyRequest()");
  }

   /**
    * This method is used to add persistent fields to the object instance.
    * @param key - key to field.
    * @param value - value of field.
    */
   private void addPersistentField(String key, Object value) {
      
      if (Trace.isAnyoneTracing()) 
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassetteAdmin.addPersistentField()");
      // Null values are never stored; callers use removePersistentField to clear a key instead.
      if (key == null || value == null) return;
      if (persistentFields == null) persistentFields = new Hashtable();
      persistentFields.put(key, value);
      if (Trace.isAnyoneTracing()) 
         Trace.traceFunctionExit("VisaNet", "VisaNetCassetteAdmin.addPersistentField()");
   }
   
   /**
    * This method is used to remove persistent fields from the object instance.
    * @param key - key to field.
    */
   private void removePersistentField(String key) {
      
      if (Trace.isAnyoneTracing()) 
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassetteAdmin.removePersistentField()");
   
   if (key == null || persistentFields == null) return;
         persistentFields.remove(key);
   
   if (Trace.isAnyoneTracing()) 
         Trace.traceFunctionExit("VisaNet", "VisaNetCassetteAdmin.removePersistentField()");
   }
   
   /**
    * This method is used to retrieve persistent fields from the database.
    * @param rs - result set pointed to correct record.
    * @exception SQLException thrown if an SQL error occurs.
    * @exception ETillAbortOperation thrown if an error occurs.
    */
   private void retrievePersistentFields(ResultSet rs) throws SQLException, ETillAbortOperation {
   
   if (Trace.isAnyoneTracing()) 
         Trace.traceFunctionEntry("VisaNet", "VisaNetCassetteAdmin.retrievePersistentFields()");
   
   // A null key means no blob exists, and the URL, FHMS and advanced fields keep their defaults.
   persistentFieldsKey = ETillArchive.readString(rs, "PersistFdsKey");
   if (persistentFieldsKey != null) {
         byte[] data = ETillArchive.readBinaryField(persistentFieldsKey);
         persistentFields = (Hashtable)ETillArchive.readSerializedObject(data);
         if (persistentFields != null) {
            
            vitalURL = (String)persistentFields.get("$VITALURL");
            fhmsHostName = (String)persistentFields.get("$FHMSHOSTNAME");
            fhmsAuthPortNumber= (Integer)persistentFields.get("$FHMSAUTHPORTNUMBER");
            fhmsBatchPortNumber = (Integer)persistentFields.get("$FHMSBATCHPORTNUMBER");
            fhmsURL = (String)persistentFields.get("$FHMSURL");

            Integer rt = (Integer)persistentFields.get("$READTIMEOUT");
            // Null-checked because these keys are optional in the blob; the fields hold primitive
            // ints, so a missing key leaves them at zero.
            if (rt != null) readTimeout = rt.intValue();
            Integer mr = (Integer)persistentFields.get("$MAXRETRIES");
            if (mr != null) maxRetries = mr.intValue();
         }
   }
   
   if (Trace.isAnyoneTracing()) 
         Trace.traceFunctionExit("VisaNet", "VisaNetCassetteAdmin.retrievePersistentFields()");
   }
           
   /**
    * This method is used to put an object into a string.
    * @return String containing complete information about the object through its attributes
    */

   public String toString() {
      
      // Null port numbers are shown as 0 so they can be appended as ints.
      int hostPort = 0;
      int batchPort = 0;
      int authPort = 0;
      int socksPort = 0;
      
      if (vitalPortNumber != null) hostPort = vitalPortNumber.intValue();
      if (fhmsAuthPortNumber != null) authPort = fhmsAuthPortNumber.intValue();
      if (fhmsBatchPortNumber != null) batchPort = fhmsBatchPortNumber.intValue();
      if (socksPortNumber != null) socksPort = socksPortNumber.intValue();
      
      return new StringBuffer().
         append("ReadTimeout").
         append(" =  ").
         append(readTimeout).
         append("\n").
         append("MaxRetries").
         append(" =  ").
         append(maxRetries).
         append("\n").
         append("AttmptInterval").
         append(" =  ").
         append(attemptInterval).
         append("\n").
         append("MaxAttempts").
         append(" =  ").
         append(maxAttempts).
         append("\n").
         append("VisaNetHostName").
         append(" =  ").
         append(this.vitalHostName).
         append("\n").
         append("VisaNetPortNumber").
         append(" =  ").
         append(hostPort).
         append("\n").
         append("FHMSHostName").
         append(" =  ").
         append(this.fhmsHostName).
         append("\n").
         append("FHMSAuthPortNumber").
         append(" =  ").
         append(authPort).
         append("\n").
         append("FHMSBatchPortNumber").
         append(" =  ").
         append(batchPort).
         append("\n").
         append("SocksHostName").
         append(" =  ").
         append(this.socksHostName).
         append("\n").
         append("SocksPortNumber").
         append(" =  ").
         append(socksPort).
         append("\n").
         append("VisaNetURL").
         append(" =  ").
         append(this.vitalURL).
         append("\n").
		 append("FHMSURL").
         append(" =  ").
         append(this.fhmsURL).
         append("\n").toString();
   }

}
