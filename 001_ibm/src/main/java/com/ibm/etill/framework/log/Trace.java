/*
 * Routes framework trace calls to WASTrace under logger names made of "payments." and a component
 * ID. setTraceSettings records component IDs in loggerNames. isAnyoneTracing asks WASTrace whether
 * any recorded ID is enabled, and callers such as TableFormat check it before building a message.
 * Each trace method builds its logger name, then passes a text or an Object array of parameters to
 * WASTrace at debug, event, entry or exit level. The class also defines bit-flag constants and
 * object-type codes, the latter read by traceObjectState.
 */
package com.ibm.etill.framework.log;

import com.ibm.commerce.ras.WASTrace;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Every member is static, so the class is used without creating an instance.
 */
public final class Trace {
    /**
     * "MPF" is the component passed by TableFormat, and traceInfo always logs under it.
     */
    public static final String FRAMEWORK = "MPF";
    /**
     * trace(String) uses the same "MPF1.2" value as a literal.
     */
    public static final String V1R2_COMPATABILITY_TRACE_NAME = "MPF1.2";
    public static final String USER_INTERFACE = "MPFUI";

    // Prefix of the WAS logger names used for tracing
    private static final String LOGGER_PREFIX = "payments.";

    /**
     * Starting capacity of loggerNames; the set grows past it as more IDs are added.
     */
    private static final int INITIAL_LOGGER_SIZE = 10;

    // Names of the registered components; isAnyoneTracing checks each of them
    private static Set loggerNames = new HashSet(INITIAL_LOGGER_SIZE);

    /**
     * Each flag is a distinct power of two so flags combine with |. For example, DB_ACCESS is 512
     * | 1024 | 2048 = 3584.
     */
    public static final int TCP_CONN_EST = 1;
    public static final int TCP_CONN_DROP = 2;
    public static final int TCP_READ = 4;
    public static final int TCP_READ_DATA = 8;
    public static final int TCP_WRITE = 16;
    public static final int TCP_WRITE_DATA = 32;
    public static final int FUNC_ENTRY = 64;
    public static final int FUNC_EXIT = 128;
    public static final int API_COMMAND = 256;
    public static final int DB_READ = 512;
    public static final int DB_WRITE = 1024;
    public static final int DB_COMMIT = 2048;
    public static final int DEBUG = 4096;
    public static final int OBJECT_STATE = 8192;
    public static final int ERROR_OCCURRED = 16384;
    public static final int START_WORK_ITEM = 32768;
    public static final int TRACE_INFO = 65536;
    public static final int SYSTEM_INFO = 131072;
    public static final int PERFORMANCE = 262144;
    public static final int REALM = 524288;
    /**
     * The cassette flags take the top four bits. CASSETTE_FLAG_1 is the sign bit, so as an int it
     * is negative.
     */
    public static final int CASSETTE_FLAG_1 = 0x80000000;
    public static final int CASSETTE_FLAG_2 = 0x40000000;
    public static final int CASSETTE_FLAG_3 = 0x20000000;
    public static final int CASSETTE_FLAG_4 = 0x10000000;
    /**
     * COMMUNICATION is 1 | 2 | 4 | 16 = 23. COMM_WITH_DATA swaps the read and write flags for
     * their data variants, giving 1 | 2 | 8 | 32 = 43.
     */
    public static final int COMMUNICATION = TCP_CONN_EST | TCP_CONN_DROP | TCP_READ | TCP_WRITE;
    public static final int COMM_WITH_DATA = TCP_CONN_EST | TCP_CONN_DROP | TCP_READ_DATA |
                                             TCP_WRITE_DATA;
    public static final int DB_ACCESS = DB_READ | DB_WRITE | DB_COMMIT;
    public static final int FUNC_ENTRY_EXIT = FUNC_ENTRY | FUNC_EXIT;
    /**
     * All 32 bits are set, which as an int is -1.
     */
    public static final int TRACE_ALL = 0xFFFFFFFF;
    public static final int TRACE_NONE = 0x00000000;

    // Types of the objects whose state is traced
    public static final int OBJ_ORDER = 1;    // states for Order
    public static final int OBJ_BATCH = 2;    // states for Batch
    public static final int OBJ_PAYMENT = 3;  // states for Payment
    public static final int OBJ_CREDIT = 4;   // states for Credit

    // Always returns 0; trace levels are controlled through WASTrace
    public static int getTraceSettings(String strComponentID) {

        return(0);
    }

    // Only registers the component; the settings and the trace string are ignored
    public static void setTraceSettings(String strComponentID, int nTraceSettings, String strTraceString) {

          setTraceSettings(strComponentID);
    }

    // Only registers the component; the settings are ignored
    public static void setTraceSettings(String strComponentID, int nTraceSettings) {

        setTraceSettings(strComponentID);
    }

    /**
     * Registering an ID is what lets isAnyoneTracing see it, and adding the same ID again leaves
     * one entry. The trace methods accept any ID, registered or not.
     */
    public static void setTraceSettings(String strComponentID) {
        loggerNames.add(strComponentID);

    }

    /**
     * Gives the same answer as isAnyoneTracing.
     */
    public static final boolean tracing() {
        return(isAnyoneTracing());
    }

    // True if tracing is enabled for any registered component
    public static final boolean isAnyoneTracing() {
        // Stops at the first enabled component. With no registered IDs the loop never runs and the
        // result is false, so guarded messages are skipped even if some logger is enabled.
        boolean result = false;

        Iterator i = loggerNames.iterator();

        while (i.hasNext()) {
            if (isTracing((String) i.next())) {
                result = true;
                break;
            }
        }

        return result;
    }
    
    /**
     * @param component the component ID
     * @return boolean - true if tracing is enabled for the component, false if tracing is disabled
     */
    public static final boolean isTracing(String component) {
        // Example: component "MPF" is checked as logger "payments.MPF".
        return WASTrace.isTracing(LOGGER_PREFIX + component);
    }

    // Trace a debug message under the v1.2 compatibility name
    public static void trace(String strMessageText) {
        // Logged under logger "payments.MPF1.2", with the "Debug: " prefix added by traceDebug.
        traceDebug("MPF1.2", strMessageText);
    }

    // Trace tcp connection established
    public static void traceTcpConnectionEstablished(String strComponentID,
                                                     InetAddress sourceAddress,
                                                     int nSourcePort,
                                                     InetAddress destAddress,
                                                     int nDestPort,
                                                     int nConnectionID) {
        // The ports and ID are boxed as Integer because the parameter array holds Objects. The
        // order is source address, source port, destination address, destination port, connection
        // ID.
        Object [] parms = new Object[5];
        parms[0] = sourceAddress;
        parms[1] = new Integer(nSourcePort);
        parms[2] = destAddress;
        parms[3] = new Integer(nDestPort);
        parms[4] = new Integer(nConnectionID);
        // Class and method names are passed as empty strings, so only the logger name and message
        // text identify the event.
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "", "Connection established", parms);
    }

    // Trace tcp connection dropped
    public static void traceTcpConnectionDropped(String strComponentID,
                                                 InetAddress sourceAddress,
                                                 int nSourcePort,
                                                 InetAddress destAddress,
                                                 int nDestPort,
                                                 int nConnectionID) {
        Object [] parms = new Object[5];
        parms[0] = sourceAddress;
        parms[1] = new Integer(nSourcePort);
        parms[2] = destAddress;
        parms[3] = new Integer(nDestPort);
        parms[4] = new Integer(nConnectionID);
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "Connection dropped", parms);
    }

    // Trace data buffer read.
    public static void traceTcpRead(String strComponentID,
                                    int nConnectionID,
                                    int nDataLength,
                                    String strData) {
        // Parameters are connection ID, data length and data text; nDataLength is passed as given
        // alongside strData.
        Object [] parms = new Object[3];
        parms[0] = new Integer(nConnectionID);
        parms[1] = new Integer(nDataLength);
        parms[2] = strData;
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "TCP read", parms);
    }

    // Trace data buffer write.
    public static void traceTcpWrite(String strComponentID,
                                     int nConnectionID,
                                     int nDataLength,
                                     String strData) {

        Object [] parms = new Object[3];
        parms[0] = new Integer(nConnectionID);
        parms[1] = new Integer(nDataLength);
        parms[2] = strData;
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "TCP write", parms);
    }

    // Trace entry to key function.
    public static void traceFunctionEntry(String strComponentID, String strFunctionName) {
        String className = "";
        String methodName = "";
        
        // Splits at the first dot: "Order.create" gives class "Order" and method "create", and
        // "a.b.c" gives "a" and "b.c". A name with no dot leaves both empty, and a null name
        // throws NullPointerException.
        int pos = strFunctionName.indexOf(".");
        if (pos != -1) {
            className = strFunctionName.substring(0, pos);
            methodName = strFunctionName.substring(pos + 1);
        }
        WASTrace.entry(LOGGER_PREFIX + strComponentID, className, methodName);
    }

    // Trace exit from key function
    public static void traceFunctionExit(String strComponentID, String strFunctionName) {

        String className = "";
        String methodName = "";
        
        // Uses the same split as traceFunctionEntry, so an entry and its exit carry matching class
        // and method names when given the same string.
        int pos = strFunctionName.indexOf(".");
        if (pos != -1) {
            className = strFunctionName.substring(0, pos);
            methodName = strFunctionName.substring(pos + 1);
        }
        WASTrace.exit(LOGGER_PREFIX + strComponentID, className, methodName);
    }

    // Trace api command
    public static void traceApiCommand(String strComponentID, String strCommandName, String strParameters) {

        Object [] parms = new Object[2];
        parms[0] = strCommandName;
        parms[1] = strParameters;
        // API calls go out at event level, while reads, writes and debug text use debug level.
        WASTrace.event(LOGGER_PREFIX + strComponentID, "", "",  "API call", parms);
    }

    // Trace DB read
    public static void traceDatabaseRead(String strComponentID, String strSqlStatement) {
        // The SQL text is appended to a fixed prefix, giving "DB read: " followed by the
        // statement.
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "DB read: " + strSqlStatement);
    }

    // Trace DB write
    public static void traceDatabaseWrite(String strComponentID, String strSqlStatement) {
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "DB write: " + strSqlStatement);
    }

    // Trace DB commit
    public static void traceDatabaseCommit(String strComponentID) {
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "DB commit");
    }

    // Trace DEBUG messages
    public static void traceDebug(String strComponentID, String strDebugMessage) {
        // Prefixed with "Debug: "; trace and the guarded calls in TableFormat arrive here.
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "Debug: " + strDebugMessage);
    }

    // Trace REALM messages
    public static void traceRealm(String strComponentID, String strRealmMessage) {
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "Realm: " + strRealmMessage);
    }

    // Trace performance data
    public static void tracePerformance(String strComponentID, String strPerformanceMessage) {
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "Performance: " + strPerformanceMessage);
    }

    // Trace object state
    public static void traceObjectState(String strComponentID,
                                        int nObjectType,
                                        int nObjectID,
                                        String strObjectState) {

        String type = null;

        // Codes outside 1 to 4, such as 0 or 5, are logged as "unknown" rather than rejected.
        switch (nObjectType) {

            case Trace.OBJ_ORDER:
                type = "Order";
                break;

            case Trace.OBJ_BATCH:
                type = "Batch";
                break;

            case Trace.OBJ_PAYMENT:
                type = "Payment";
                break;

            case Trace.OBJ_CREDIT:
                type = "Credit";
                break;

            default:
                type = "unknown";
                break;
        }

        Object [] parms = new Object[3];
        parms[0] = type;
        parms[1] = new Integer(nObjectID);
        parms[2] = strObjectState;
        WASTrace.event(LOGGER_PREFIX + strComponentID, "", "",  "Object state", parms);
    }

    // Trace error message.
    static void traceErrorMessage(String strComponentID, String strMessage) {
        WASTrace.event(LOGGER_PREFIX + strComponentID, "", "",  "Error: " + strMessage);
    }

    // Trace error occurred.
    public static void traceErrorOccurred(String strComponentID, String strMessage) {
        WASTrace.event(LOGGER_PREFIX + strComponentID, "", "",  "Error: " + strMessage);
    }

    // Trace start work item.
    public static void traceStartWorkItem(String strComponentID, String strWorkItemID) {
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "Start work item: " + strWorkItemID);
    }

    // Trace general information
    protected static void traceInfo(String strTraceInfoMessage) {
        // Always logs under the FRAMEWORK logger, "payments.MPF", whatever component calls it.
        WASTrace.event(LOGGER_PREFIX + FRAMEWORK, "", "",  "Information: " + strTraceInfoMessage);
    }

    // Trace system information
    public static void traceSystemInfo(String strComponentID, String strSystemInfo) {
        WASTrace.event(LOGGER_PREFIX + strComponentID, "", "",  "System information: " + strSystemInfo);
    }

    /**
     * Level 1 cassette messages are events; levels 2 to 4 go to debug.
     */
    public static void traceCassetteMessage1(String strComponentID, String strDebugMessage) {
        WASTrace.event(LOGGER_PREFIX + strComponentID, "", "",  "Cassette L1: " + strDebugMessage);
    }

    public static void traceCassetteMessage2(String strComponentID, String strDebugMessage) {
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "Cassette L2: " + strDebugMessage);
    }

    public static void traceCassetteMessage3(String strComponentID, String strDebugMessage) {
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "",  "Cassette L3: " + strDebugMessage);
    }

    public static void traceCassetteMessage4(String strComponentID, String strDebugMessage) {
        WASTrace.debug(LOGGER_PREFIX + strComponentID, "", "", "Cassette L4: " + strDebugMessage);
    }
}
