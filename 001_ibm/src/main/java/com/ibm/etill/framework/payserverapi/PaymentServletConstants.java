/*
 * Shared constants for the payment servlet: the operation and query names a request can carry,
 * command key names, the properties file name and the setting keys read from it, the allowed
 * values of the sensitive-access setting, and a few fixed numbers. Fields of an interface are
 * implicitly public, static and final. Literal String and int values are compile-time constants,
 * so the compiler inlines them into every class that uses them. Changing one therefore means
 * recompiling those classes as well.
 */
package com.ibm.etill.framework.payserverapi;

public interface PaymentServletConstants 
{
	// Servlet Constants
	public static final String OPERATION		= "OPERATION";

	public static final String PAYMENTTYPE		= "PAYMENTTYPE";

	// Query Constants
	public static final String QUERYORDERS = "QUERYORDERS";
	/**
	 * Each query value here spells the same text as its constant name, so a request that sends the
	 * plain name matches by exact string comparison.
	 */
	public static final String QUERYPAYMENTS = "QUERYPAYMENTS";
	public static final String QUERYCREDITS     = "QUERYCREDITS";
	public static final String QUERYBATCHES     = "QUERYBATCHES";
	public static final String QUERYPAYMENTSERVER  = "QUERYPAYMENTSERVER";
	public static final String QUERYMERCHANTS   = "QUERYMERCHANTS";
	public static final String QUERYCASSETTES   = "QUERYCASSETTES";
	public static final String QUERYPAYSYSTEMS  = "QUERYPAYSYSTEMS";
	public static final String QUERYACCOUNTS    = "QUERYACCOUNTS";
	public static final String QUERYEVENTLISTENERS= "QUERYEVENTLISTENERS";
	public static final String QUERYSYSPLEX     = "QUERYSYSPLEX";
	public static final String MODIFYUSERSTATUS = "MODIFYUSERSTATUS";
	public static final String MODIFYSYSPLEX    = "MODIFYSYSPLEX"; // set individual primary and secondary plexes
	/**
	 * Unlike its neighbours, the value has an underscore that the constant name lacks, so requests
	 * must send "DELETE_USER" and not "DELETEUSER".
	 */
	public static final String DELETEUSER		= "DELETE_USER";
	public static final String QUERYUSERS		= "QUERYUSERS";
	public static final String SETUSERACCESSRIGHTS = "SETUSERACCESSRIGHTS";
		
	/**
	 * Command keys name the parameters that go with an operation, such as the user, password or
	 * filter, rather than naming operations themselves.
	 */
	public static final String CMDKEY_MERCHANTNUMBER= "MERCHANTNUMBER";
    public static final String CMDKEY_USER = "USER";
    public static final String CMDKEY_FILTER = "FILTER";
    public static final String CMDKEY_PASSWORD = "PASSWORD";
    public static final String CMDKEY_ROLE = "ROLE";
    public static final String CMDKEY_ENABLED = "ENABLED";
    public static final String CMDKEY_SHOWSENSITIVEDATA = "SHOWSENSITIVEDATA";

    /**
     * The version is held as a String, so it must be compared as text and not as a number.
     */
    public static final String etApiVersion = "3";

    
    // Properties file Constants
    public static final String SERVLET_PROPERTIES_FILE = "PaymentServlet.properties";

	public static final String TRACE_STRING = "MPF";
	/**
	 * This field is read from the JVM's system properties when the interface is initialized, so it
	 * is not a compile-time constant. It follows the platform the server runs on, for example "\n"
	 * on Unix.
	 */
	public static final String EOL = System.getProperty( "line.separator" );

    /*
     * Command Values for DTD
     */
	public static final String COMMAND_PAYMENT_ENGINE_ORDER		= "PE_O";
	public static final String COMMAND_PAYMENT_ENGINE_PAYMENT	= "PE_P";
	public static final String COMMAND_PAYMENT_ENGINE_ADMIN		= "PE_A";
	public static final String COMMAND_XDM						= "XDM";
	public static final String COMMAND_SERVLET		= "SERVLET";

	
	/*
	 * Keys found in the configuration file for this servlet
	 */
    // Property File Constants
	public static final String SERVLETSETTING_DATASOURCE		="wpm.DataSource";
    /**
     * A data source key and a JDBC driver plus URL pair sit side by side, giving two separate ways
     * to name the database connection.
     */
    public static final String SERVLETSETTING_JDBCDRIVER        ="wpm.DBDriver";
    public static final String SERVLETSETTING_JDBCURL           ="wpm.DBjdbcURL";
	public static final String SERVLETSETTING_DBOWNER 		= "wpm.DBOwner";
	public static final String SERVLETSETTING_DBISDB2390 		= "wpm.DBIsDB2_390";
    public static final String SERVLETSETTING_DBUSERID          ="wpm.DBUserID";
    public static final String SERVLETSETTING_DBPASSWORD        ="wpm.DBPassword";
    public static final String SERVLETSETTING_REALMCLASS        ="wpm.RealmClass";
    public static final String SERVLETSETTING_SPOOLSIZE         ="wpm.spoolsize";
   	public static final String SERVLETSETTING_PPOOLSIZE         ="wpm.ppoolsize";
    public static final String SERVLETSETTING_HOSTNAME          ="wpm.Hostname";
    public static final String SERVLETSETTING_DISABLEDUPORDERCHECK ="wpm.disableDuplicateOrderCheck";
    public static final String SERVLETSETTING_SENSITIVEACCESSLEVEL ="wpm.MinSensitiveAccessRole";
    
    public static final String SERVLETSETTING_ASYNCHAPPDELAY	="wpm.AsynApproveDelayTimeInSecs";	// Seconds
    public static final String SERVLETSETTING_APPEXPDELAY	="wpm.ApprovalExpirationDelayTimeInMins";// minutes
    public static final String SERVLETSETTING_DEBUGONLY         ="wpm.debugonly";
    
    public static final String SERVLETSETTING_PIP               ="wpm.pip";
    public static final String SERVLETSETTING_WSADPIP           ="wpm.WSADpip";
    public static final String SERVLETSETTING_KEYSCONFIGFILE    ="wpm.keysConfigFile";			// location of the master keys


    /**
     * These keys use the "wpmui." prefix, not "wpm.", so they must appear under that prefix in the
     * properties file.
     */
    public static final String SERVLETSETTING_DTDPATH           ="wpmui.DTDPath";
    public static final String SERVLETSETTING_INSTANCENAME      ="wpmui.PMInstance";
    
    public static final String SERVLETSETTING_REALM_PROPERTIES_PREFIX = "wpmRealm";
    

    // supported settings of the SENSITIVEACCESSLEVEL setting
    public static final String SENSITIVEACCESSVALUE_NONE ="none";
    /**
     * The stored value "psadmin" differs from the constant's name, so the configuration file must
     * hold the value text exactly as written.
     */
    public static final String SENSITIVEACCESSVALUE_PMADMIN ="psadmin";
    public static final String SENSITIVEACCESSVALUE_MERCHANTADMIN ="madmin";
    public static final String SENSITIVEACCESSVALUE_SUPERVISOR ="supervisor";
    public static final String SENSITIVEACCESSVALUE_CLERK ="clerk";
    
    public static final String SERVLETSETTING_INCLUDE_DIR = "wpm.includeDir";
    public static final String INCLUDE_DIR = "include";

    
    /**
     * Because this is an inlined compile-time int, a changed value would not reach classes that
     * were compiled earlier unless they are rebuilt.
     */
    public static final int xorBaseInteger = 100; // do not change!! 
    
    /**
     * The limit is written as 8,000,000; no unit appears in this code.
     */
    public static final int MAXIMUM_XDM_DOCUMENT_SIZE = 8000000;

}
