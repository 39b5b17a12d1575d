package com.ibm.etill.framework.platform;

import com.ibm.etill.framework.archive.DatabaseConnections;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.archive.FrameworkETillArchive;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.io.ComPoint;
import com.ibm.etill.framework.io.ServerSocketComPoint;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.log.Version;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.FrameworkOrder;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.ServiceThread;
import com.ibm.etill.framework.xdm.QueryResponse;
import org.w3c.dom.Element;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Default platform behaviour: a subclass loaded by InitPlatform overrides these hooks, and the
 * plain base class is used on any other machine.
 */
public class PlatformCode {

    private static String Copyright() {
        return " Licensed Materials - Property of Acme (c) Copyright Acme 1997, 2001.  All Rights Reserved.   " +
            "US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme.";
    }


    static PlatformCode myPlatform = null;

    /**
     * Constructor for the default platform.
     */
    public PlatformCode() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PlatformCode.PlatformCode");
        }

        // nothing to do

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PlatformCode.PlatformCode");
        }
    }

    /**
     * Create a platform appropriate for the machine we are running on.
     */
    public static void InitPlatform() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PlatformCode.InitPlatform");
        }

        // The copy uses the system properties as defaults, so lookups see the same values without
        // changing the system set.
        Properties props = new Properties(System.getProperties());
        String arch = props.getProperty("os.arch");
        String osname = props.getProperty("os.name");

        // A null os.arch throws NullPointerException here, because arch.equals is called on the
        // property value itself.
        if (arch.equals("390")) {
            try {
                // When loading the OS/390 class fails, the error is only traced and myPlatform
                // stays null, so getMyPlatform returns null and calls InitPlatform again on the
                // next call.
                myPlatform = (PlatformCode)Class.forName("com.ibm.etill.framework.platform.os390.OS390PlatformCode").newInstance();
            } catch (ClassNotFoundException e) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("MPF", "COTFW0048E Unable to load eTill Class OS390PlatformCode. Class name is not valid or eTill environment is not configured properly.");
                }
            } catch (IllegalAccessException e) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("MPF", "COTFW0050E Attempted to use class OS390PlatformCode that is not accessible");
                }
            } catch (InstantiationException e) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("MPF", "COTFW0051E Attempted to instantiate the interface or abstract class OS390PlatformCode");
                }
            }
        } else if (arch.equals("PowerPC") && osname.equals("OS/400")) {
            try {
                myPlatform = (PlatformCode)Class.forName("com.ibm.etill.framework.platform.as400.AS400PlatformCode").newInstance();
            } catch (Exception e) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("MPF", e + " trying to load the AS400PlatformCode java class.");
                }
                // Unlike the 390 branch, any failure loading the AS/400 class ends the process
                // with exit code 2.
                System.exit(2);
            }
        } else {
            myPlatform = new PlatformCode();
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PlatformCode.InitPlatform");
        }
    }

    /**
     * Return code for the current platform.
     */
    public static PlatformCode getMyPlatform() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PlatformCode.getMyPlatform");
        }

        // The null check and assignment are not synchronized, so two threads calling this at the
        // same time can each run InitPlatform and create separate instances.
        if (myPlatform == null) {
            InitPlatform();
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PlatformCode.getMyPlatform");
        }

        return myPlatform;
    }

    /**
     * Return appropriate MessageNumber for platform.
     */
    public String myMessageNumber(String mn) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PlatformCode.myMessageNumber");
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PlatformCode.myMessageNumber");
        }

        return mn;
    }

    /**
     * Obtain parameters specific to this server platform.
     */
    public void getMyPlatformParms() throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PlatformCode.getMyPlatformParms");
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PlatformCode.getMyPlatformParms");
        }
    }

    /**
     * load a platform library for Framework use.
     */
    public void loadLibrary(String libName) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PlatformCode.loadLibrary");
        }

        try {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "loading library " + libName);
            }
            // System.loadLibrary reports failures as UnsatisfiedLinkError, which is an Error and
            // not an Exception, so that failure has its own catch.
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            // print a message, but just continue
            Trace.traceErrorOccurred("MPF", "PlatformCode.loadLibrary:  " + "Unable to load library " + libName);
        } catch (Exception e) {
            // print a message, but just continue
            Trace.traceErrorOccurred("MPF", "PlatformCode.loadLibrary:  " + "Unable to load library " + libName);
        }
        
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PlatformCode.loadLibrary");
        }
    }

    /**
     * Prints a message that the server started successfully
     */
    public void sendStartedOKMessage() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PlatformCode.sendStartedOKMessage");
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceSystemInfo("MPF", "Acme Payment Server has started successfully.");
        }
        // The startup message always goes to the error log, whether or not tracing is active.
        ErrorLog.logInfo("PMFramework", "0702", null);
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PlatformCode.sendStartedOKMessage");
        }
    }

    /**
     * Create a MemoryPtr object for internal use.
     */
    public MemoryPtr getMyMemoryPtr() {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PlatformCode.getMyMemoryPtr");
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PlatformCode.getMyMemoryPtr");
        }
        return (new MemoryPtr());
    }

    /**
     * Handle platform specific sysplex administration commands.
     */
    public boolean myAdminCommandProcessor(Hashtable cmdParms, ReturnCodeStructure rcs) {
        // Returning false reports that this platform did not handle the command.
        return false;
    }

    /**
     * Return the domain name of this machine.
     */
    public String myGetDomainName() {
        try {
            // The address is looked up again by its textual form so that getHostName does a
            // reverse lookup and can return the fully qualified name. Returns null if the local
            // host cannot be resolved.
            InetAddress ia = InetAddress.getLocalHost();
            InetAddress ia2 = InetAddress.getByName(ia.getHostAddress());
            return ia2.getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * stub for initializing sysplex enviornment.
     */
    public void myInitializeSysplex() {
        return;
    }

    /**
     * specific Platform code for P on the semaphore.
     */
    public void myP(ServerSocketComPoint cp) {
        return;
    }

    /**
     * specific Platform code for V on the semaphore.
     */
    public void myV(ServerSocketComPoint cp) {
        return;
    }

    /**
     * closer the connection to the database.
     */
    public void myCloseConnection() {
        DatabaseConnections.closeConnection();
    }

    /**
     * notify database connection is being released to the connection pool
     */
    public void myReleaseConnection() {
        DatabaseConnections.releaseConnection();
    }

    /**
     * close database connection on thread death (and release to connection pool)
     */
    public void myCloseConnectionOnThreadDeath() {
        // The connection is closed before it is released, so it is not handed back to the pool
        // while it is still open.
        DatabaseConnections.closeConnection();
        DatabaseConnections.releaseConnection();
    }

    /**
     * obtain a connection to the database.
     */
    public Connection myGetConnection() throws SQLException {
        return DatabaseConnections.getConnection();
    }

    /**
     * set maximum number of connections to database for this subpool.
     */
    public void mySetMaxDbConnections(int maxConn) {
        DatabaseConnections.setMaxDbConnections(maxConn);
        return;
    }

    /**
     * Initialize the database connection subpool.
     */
     public void myInitializeConnection() throws SQLException {
         DatabaseConnections.initializePool();
     }

    /**
     * set whether multiple concurrent operations on each connection are allowed or not.
     */
    public void mySetMultiContext(DatabaseMetaData dbmd) {
        return;
    }

    /**
     * See whether we allow multiple connections or not.
     */
    public boolean myGetMultiContext() {
        return false;
    }

    /**
     * retrieve an order.
     */
    public FrameworkOrder myRetrieveOrder(String merchantnumber, String ordernumber, boolean retain) throws ETillAbortOperation {
        FrameworkOrder order = FrameworkSupervisor.retrieveOrder(merchantnumber, ordernumber, retain);
        return order;
    }

    /**
     * retrieve an order, retaining it.
     */
    public FrameworkOrder myRetrieveOrder(String merchantnumber, String ordernumber) throws ETillAbortOperation {
        // Same as the three-argument form with retain set to true.
        FrameworkOrder order = FrameworkSupervisor.retrieveOrder(merchantnumber, ordernumber, true);
        return order;
    }

    /**
     * get specific queue name for this server for input messages.
     */
    public String myAcqTillName() {
        return null; // stub
    }

    /**
     * determine if we are in a sysplex environment.
     */
    public boolean myIsSysplex() {
        return false;
    }

    /**
     * disconnect this server from the sysplex.
     */
    public void myDisconnectSysplex() {
        return;
    }

    /**
     * indicate whether we should not log an IOexception.
     */
    public boolean myIgnoreException(IOException e) {
        return false;
    }

    /**
     * obtain the version information for the framework.
     */
    public String myGetVersionString() {
        String versionString = com.ibm.etill.framework.log.Version.getVersionString();
        return versionString;
    }

    /**
     * Open a data definition statement.
     */
    public int myOpenDD(String ddName) {
        return 0;
    }

    /**
     * Write to a data definition statement.
     */
    public int myWriteDD(String ddName, int file) {
        return 0;
    }

    /**
     * Handle shutdown exception from Platform standpoint
     */
    public void myHandleShutdownCassetteException(ETillCassetteException e) {
        // just exit with the return code.
        System.exit(e.getPrimaryErrorCode());
    }

    /**
     * Sets if finalizers are run on exit (or not).
     */
    public void setRunFinalizersOnExit() {
    }

    /**
     * Read the database password from the .payment file if it is not set yet.
     */
    public void getMyDatabasePassword() throws ETillInitException {
        // The file is read only when no password is set yet; a null and an empty password are
        // treated the same way.
        if (ETillArchive.geteTillDatabasePassword() == null || ETillArchive.geteTillDatabasePassword().length() == 0) {
            // The path is relative to the working directory, so the server must be started from
            // the directory that holds .payment.
            File datafile = new File("." + File.separatorChar + ".payment");
    
            Properties props = null;
            props = new Properties();
            try {
                props.load(new BufferedInputStream(new java.io.FileInputStream(datafile)));
            } catch (Exception e) {
                ErrorLog.logError("PMFramework", "0438", null, "database");
                // Any failure to open or parse the file, including a missing file, becomes an
                // ETillInitException; the stream is not closed on either path.
                throw new ETillInitException("Could not find or read from the file " + datafile);
            }
            // If the file has no DBPassword key, the password is set to null, and the next call
            // reads the file again.
            FrameworkETillArchive.seteTillDatabasePassword(props.getProperty("DBPassword"));
        }
    }

    /**
     * Read a command from the console
     */
    public int readConsoleInput() {
        return 0;
    }

    /**
     * Start auxiliary thread
     */
    public void startAuxThread() {
        return;
    }

    /**
     * Process a command after reading it from the Operator Console.
     */
    public String getConsoleCommand() {
        return null;
    }

    /**
     * Determine command type
    */
    public int getCommandType() {
        return 0;
    }

    /**
     * whether we check both versions of the Pay-API interface for commands and replies (true is both)
     */
    public boolean myCheckAPICommand() {
        // True means both forms of the Pay-API command and reply are checked.
        return true;
    }

    /**
     * whether we allow deposits on this platform
     */
    public boolean myCanDeposit(Boolean depositFlag) {
        // The flag is ignored, so deposits are always allowed here.
        return true;
    }

    /**
     * Initialize sysplex administration interfaces.
     */
    public void myInitializeFrameworkSysplexAdmin() {
        return;
    }

    /**
     * Initialize sysplex administration interfaces.
     */
    public Object myCreatePSSysplex(Element element) {
        return null;
    }

    /**
     * Handle sysplex administration commands.
     */
    public ReturnCodeStructure myModifyFrameworkSysplexAdmin(AdminRequest request) throws ETillAbortOperation {
        return null;
    }

    /**
     * Handle sysplex queries (display information about a running server.
     */
    public QueryResponse myGetSysplexQueryResponse(Hashtable commandKeys, String command) {
        return null;
    }

    /**
     * get the PSSysplex key from the object passed back from the sysplex administration commands
     */
    public Object myGetPSSysplexObjectKey(Object result) {
        return null;
    }

    /**
     * return whether the result from the sysplex queries is an instance of a PSSysplex
     */
    public boolean myResultIsInstanceOfPSSysplex(Object result) {
        return false;
    }

    /**
     * return the version of the framework
     */
    public String myGetFrameworkVersion() {
        return "unknown";
    }

    /**
     * return the version of the cassette
     */
    public String myGetCassetteVersion(String cassetteName) {
        return "unknown";
    }

    /**
     * convert a Timestamp into a SQL value for timestamps
     */
    public String timeValueToString(String timestamp) {
        // The value is wrapped in single quotes with no escaping, so a timestamp containing a
        // quote changes the SQL text. For example, 2001-01-01 12:00:00 becomes '2001-01-01
        // 12:00:00'.
        return "'"+timestamp+"'";
    }


    /**
     * Return whether the unit of work indicated by ComPoint is done
     */
    public boolean isDone(ComPoint cp) {
        return false;
    }

    /**
     * Return the list of columns to retrieve in the ETORDERVIEW31 's in ETOrder, ETPricedOrder and ETForward
     */
    public String getOrderViewColumns() {
        String result = null;
        // Throws NullPointerException if the archive has no database product name yet.
        String dbName = ETillArchive.getDatabaseProductName().trim();
        
        // For the db2j product the view is named without an owner prefix; for every other database
        // it is qualified, for example OWNER.ETORDERVIEW31.*.
        if (dbName.equalsIgnoreCase("DBMS:db2j")) {
            result = "ETORDERVIEW31.*";
        } else {
            result = ETillArchive.geteTillDatabaseOwner() + "." + "ETORDERVIEW31" + ".*";
        }
    
        return result;
    }

    /**
     * Returns if security realms are active for this platform.
     */
    public boolean realmsActive() {
        return true;
    }

    /**
     * Validates that the string values are valid for the given keyword.
     */
    public boolean validateStringList(String keyword, String[] values) {
        // Assume okay if we don't have specific code for this platform
        return true;
    }

    /**
     * Determine whether the URL in the input string is okay.
     * Use the platform's code for the security realms for that
     * platform.
     */
    public boolean validURL(String url) {
        // Assume okay if we don't have specific code for this platform
        return true;
    }

    /**
     * Converts Order description from database to a stream of bytes.
     */
    public byte[] getOrderDescription(ResultSet rs, String columnName) throws SQLException {
        // Returns the raw column bytes, or null when the column is SQL NULL.
        return rs.getBytes(columnName);
    }

    /**
     * Handle a disabled payment server.
     */
    public void handleDisabledPayServer() throws ETillAbortOperation {
        return;
    }

    /**
     * Starts the server service threads
     */
    public void startServiceThreads(int spoolsize, Thread[] serviceThreads, ThreadGroup serviceThreadGroup) {
        // The serviceThreads array must hold at least spoolsize elements, or this loop throws
        // ArrayIndexOutOfBoundsException. With spoolsize 0, no threads start.
        for (int i=0; i < spoolsize; i++) {
            String name = "ServiceThread" + i;
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "Creating " + name);
            }

            // Threads are named ServiceThread0 through ServiceThread(spoolsize-1) and are started
            // as soon as they are created.
            serviceThreads[i] = new com.ibm.etill.framework.supervisor.ServiceThread(serviceThreadGroup, "ServiceThread" + i);
            serviceThreads[i].start();

            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "ServiceThread started ...");
            }
        }
    }

    /**
     * notify a workitem has been enqueued
     */
    public void notifyWorkItem(Vector ServiceQvector) {
        // The caller must hold the monitor of ServiceQvector before calling this, or notify throws
        // IllegalMonitorStateException; only one waiting thread is woken.
        ServiceQvector.notify();
    }

}
