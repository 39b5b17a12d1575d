package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.platform.PlatformCode;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Sets up the framework's database access at start: the connection values, the JDBC driver,
 * the connection pool, and the product name the archive's SQL depends on. It also keeps the
 * root (security) password the framework was started with.
 */
public final class FrameworkETillArchive extends ETillArchive {

    private static String rootPassword = null;

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private FrameworkETillArchive() {
    }

    /**
     * Initializes with the driver already registered with the DriverManager.
     */
    public static void initialize(String jdbcURL, String owner, String userID, String password,
                                  String rootPw) throws ETillInitException {
        // A null driver skips setDBDriver and loadDriver, so the driver has to be registered
        // beforehand.
        initialize(null, jdbcURL, owner, userID, password, rootPw);
    }

    /**
     * Initializes the database access: loads the driver (when one is named), reads the
     * password from the platform when none is given, builds the connection properties and
     * opens the connection pool.
     */
    public static void initialize(String dbDriver, String jdbcURL, String owner, String userID,
                                  String password, String rootPw) throws ETillInitException {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkETillArchive.initialize");

        // Both setters always run: the owner setter is called before the && test, so it is never
        // skipped when the URL is rejected. One message covers either failure.
        boolean argsCorrect = seteTillDatabasejdbcURL(jdbcURL);
        argsCorrect = seteTillDatabaseOwner(owner) && argsCorrect;
        if (!argsCorrect) {
            throw new ETillInitException("Database URL or owner not specified", 0);
        }
        seteTillDatabaseUserID(userID);
        seteTillDatabasePassword(password);
        // This is stored before the connection is tried, so it stays set even when initialize
        // throws later.
        rootPassword = rootPw;

        if (dbDriver != null) {
            setDBDriver(dbDriver);
            loadDriver();
        }

        PlatformCode.getMyPlatform().getMyDatabasePassword();

        // Load the Properties object with the name/value pairs of a connection to the database
        connectionProperties = new Properties();
        // Properties is a Hashtable, so a null user ID or password returned here makes put throw
        // NullPointerException.
        connectionProperties.put("user", geteTillDatabaseUserID());
        connectionProperties.put("password", geteTillDatabasePassword());

        try {
            // The SQLException becomes an ETillInitException with code 0. It is traced only when
            // tracing is on.
            PlatformCode.getMyPlatform().myInitializeConnection();
        } catch (SQLException e) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("MPF", "Database connection failed: " + e.toString());
            throw new ETillInitException("Exception during JDBC connection setup: " + e.getMessage(), 0);
        }

        // These steps run only after the connection was set up; a failed connection throws before
        // them.
        setDatabaseProductName();
        setBinaryDataFieldLength();
        PlatformCode.getMyPlatform().myInitializeSysplex();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkETillArchive.initialize");
    }

    /**
     * The root password the framework was started with.
     */
    public static String getRrMod() {
        // This is null until initialize has run.
        return rootPassword;
    }
}
