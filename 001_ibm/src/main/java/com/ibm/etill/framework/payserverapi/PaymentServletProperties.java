package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.admin.PSNewUtil;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.FrameworkReturnCodes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;

/**
 * This is a simple class used to read the Payments Servlet configuration
 * arguments.
 * 
 */
public class PaymentServletProperties implements FrameworkReturnCodes,
        PaymentServletConstants {

    private static String Copyright() {
        return " Licensed Materials - Property of IBM (c) Copyright IBM"
                + " Corporation 1997, 2001.  All Rights Reserved. "
                + "  US Government Users Restricted Rights - Use,"
                + " duplication or  disclosure restricted by GSA ADP "
                + "Schedule Contract with IBM Corp.";
    }

    private static final String EOL = System.getProperty("line.separator");

    private static final int DEFAULT_MAX_CONNECTIONS = 1;
    private static final int DEFAULT_SERVICE_THREADS = 3;
    private static final int DEFAULT_PROTOCOL_THREADS = 9;

    /**
     * The ServletConfig passed to the constructor.
     */
    private ServletConfig pmServletConfig;

    /**
     * The following attributes hold the properties that are needed to connect
     * to the database.
     */
    private String dataSourceName, jdbcDriver, jdbcURL, dbOwner;

    private boolean IsDB2_390;

    private String dbUserID, dbPassword;

    /** This property holds a qualified class name of the realm to enable. * */
    private String realmClass;

    private String hostname;

    private int spoolsize, ppoolsize;

    private boolean dupOrderCheck;

    private long approvalExpDelay, asynchApproveDelay;

    private Properties realmProperties;

    /** This property holds the default level required to change sensitive data. */
    private int sensitiveAccessLevel = Roles.ROLEID_CLERK;

    private String propFile = "";

    private boolean isDebug = false;

    private Properties sysProps = null;

    private String[] sensitiveAccessLevelValidValues = { "none", "psadmin",
            "madmin", "supervisor", "clerk" };

    /**
     * Reads every setting once; a missing required value or a bad number stops construction with
     * an EasyAbort.
     */
    public PaymentServletProperties(ServletConfig pmServletConfig, String password)
            throws EasyAbort {
        this.pmServletConfig = pmServletConfig;

        sysProps = System.getProperties();

        // If the wpm.debugonly property names a properties file,
        // read the settings from that file instead of the
        // system properties.
        propFile = sysProps.getProperty("wpm.debugonly");
        // Once the debug file is named, its contents replace the system properties for all later
        // reads, even if loading it failed and left them empty.
        if (propFile != null) {
            isDebug = true;

            // switch to using this propertyfile for the
            // rest of the properties
            sysProps = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(propFile);
                sysProps.load(new BufferedInputStream(fis));
            } catch (FileNotFoundException e) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("MPF",
                            "Error locating properties file to initialize Payments:");
                }
                e.printStackTrace();
                if (Trace.isAnyoneTracing()) {
                    Trace
                            .traceErrorOccurred("MPF",
                                    "Searching for properties file in following location: "
                                            + propFile);
                }
            } catch (IOException e) {
                if (Trace.isAnyoneTracing()) {
                    Trace
                            .traceErrorOccurred("MPF",
                                    "Caught an IO exception locating Payments properties file:");
                }
                e.printStackTrace();
                if (Trace.isAnyoneTracing()) {
                    Trace
                            .traceErrorOccurred("MPF",
                                    "Searching for properties file in following location: "
                                            + propFile);
                }
            } finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException ioe) {
                    if (Trace.isAnyoneTracing()) {
                        Trace
                                .traceErrorOccurred("MPF",
                                        "Caught an IO exception closing FileInputStream for Payments properties file: "
                                                + propFile);
                    }
                    ioe.printStackTrace();
                }
            }

        }


      // Order matters: setDbPassword reads dbUserID, so setDbUserID must run first, and
      // setRealmProperties needs realmClass from setRealmClass.
      setRealmClass();
      setDataSourceName();
        setJdbcDriver();
        setJdbcURL();
        setDbOwner();
        setIsDB2_390();
        setDbUserID();
        setDbPassword(password);
        setServicePoolSize();
        setMinSensitiveAccessRole();
        setAsynchronousApproveDelayTimeInSeconds();
        setApprovalExpirationDelayTimeInMinutes();
        setHostname();
        setDuplicateOrderCheck();
        setProtocolPoolSize();
        setRealmProperties();

        if (Trace.isAnyoneTracing()) {
            StringBuffer sb = new StringBuffer(500);
            Enumeration e = sysProps.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                if (key.startsWith("wpm.")) {
                    // the database password is never written to the trace
                    String value = key.equals("wpm.DBPassword") ? "*********"
                            : sysProps.getProperty(key);
                    sb.append(key + "="+value+EOL);
                }
            }

            Trace.traceSystemInfo("MPF", "PaymentServlet init parameters: "
                    + EOL + sb.toString());

            // All Java system properties are traced, not only the debug file ones, with the
            // database password masked in both lists.
            sb = new StringBuffer(4000);
            Enumeration e1 = System.getProperties().keys();
            while (e1.hasMoreElements()) {
                String key = (String) e1.nextElement();
                if (key != null && key.length() > 0) {
                    String value = key.equals("wpm.DBPassword") ? "*********"
                            : System.getProperty(key);
                    sb.append(key + "=" + value + EOL);
                }
            }
            
            Trace.traceSystemInfo("MPF", "Java system parameters: " + EOL
                    + sb.toString());
        }
    }

    private void setRealmClass() throws EasyAbort {
        realmClass = getRequiredSetting("wpm.RealmClass",
                (short) 557).trim();
    }

    private void setDataSourceName() throws EasyAbort {
        dataSourceName = getRequiredSetting("wpm.DataSource",
                (short) 519).trim();
    }

    private void setJdbcDriver() throws EasyAbort {
        jdbcDriver = getRequiredSetting("wpm.DBDriver",
                (short) 503).trim();
    }

    private void setJdbcURL() throws EasyAbort {
        jdbcURL = getRequiredSetting("wpm.DBjdbcURL", (short) 504)
                .trim();
    }

    private void setDbUserID() throws EasyAbort {
        dbUserID = getRequiredSetting("wpm.DBUserID",
                (short) 506).trim();
        // "*NONE" is accepted, case ignored, as a way to give an empty user ID.
        if (dbUserID.equalsIgnoreCase("*NONE"))
            dbUserID = "";

    }

    private void setDbPassword(String password) throws EasyAbort {
        dbPassword = password;
        // Off OS/400 the password passed in is used as given; on OS/400 the configured value is
        // decrypted with it as the key.
        if (System.getProperty("os.name").equals("OS/400")) {
            // Decrypt the encrypted password from the WAS configuration,
            // using the password passed to the constructor.

            String encdbp = sysProps.getProperty("wpm.DBPassword");
            if (encdbp != null && !encdbp.equals("")) {
                try {
                    PSNewUtil util = new PSNewUtil(password);
                    dbPassword = util.decrypt(encdbp);

                } catch (Exception e) {
                    if (Trace.isAnyoneTracing()) {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        Trace.traceDebug("MPF",
                                "ERROR!:  Could not decrypt "
                                        + "wpm.DBPassword"
                                        + " in the WAS configuration: "
                                        + sw.toString());
                    }
                    // Any failure to decrypt stops construction rather than leaving a password
                    // that cannot log in.
                    throw new EasyAbort((short) 50,
                            (short) 515);
                }
            } else {
                // there's no login or password so set both to blank
                if (dbUserID == null || dbUserID.equals(""))
                    dbPassword = "";
                // just leave it alone if there's a login as userid given
                else
                    dbPassword = password;
            }
        }

    }

    private void setDbOwner() throws EasyAbort {
        dbOwner = getRequiredSetting("wpm.DBOwner",
                (short) 505).trim();
    }

    private void setIsDB2_390() throws EasyAbort {
        String Is390 = sysProps.getProperty("wpm.DBIsDB2_390");
        if (Is390 != null) {
            if (Is390.equals("1"))
                IsDB2_390 = true;
            else
                IsDB2_390 = false;
        } else {// if property is not specified or not valid it will be false
            IsDB2_390 = false;
        }

    }

    private void setAsynchronousApproveDelayTimeInSeconds() throws EasyAbort {
        asynchApproveDelay = getLongSetting("wpm.AsynApproveDelayTimeInSecs",
                (short) 651,
                0L);

    }

    private void setApprovalExpirationDelayTimeInMinutes() throws EasyAbort {
        // When the property is absent the expiration delay is -1.
        approvalExpDelay = getLongSetting("wpm.ApprovalExpirationDelayTimeInMins",
                (short) 652,
                -1);
    }

    private void setServicePoolSize() throws EasyAbort {
        spoolsize = getIntegerSetting("wpm.spoolsize",
                (short) 649, DEFAULT_SERVICE_THREADS);

        // Zero is rejected as well as negative values, though the trace message mentions only
        // negatives.
        if (spoolsize <= 0) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF",
                        "Negative number specified for wpm.spoolsize");
            }
            throw new EasyAbort((short) 50,
                    (short) 649);
        }
    }

    private void setProtocolPoolSize() throws EasyAbort {
        ppoolsize = getIntegerSetting("wpm.ppoolsize",
                (short) 653, DEFAULT_PROTOCOL_THREADS);

        if (ppoolsize <= 0) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF",
                        "Negative number specified for wpm.ppoolsize");
            }
            throw new EasyAbort((short) 50,
                    (short) 653);
        }
    }

    private void setHostname() throws EasyAbort {
        hostname = sysProps.getProperty("wpm.Hostname");

    }

    private void setDuplicateOrderCheck() throws EasyAbort {
        String dupOrderString = sysProps
                .getProperty("wpm.disableDuplicateOrderCheck");
        // Only "true", in any case, disables the check; any other value or none keeps it on.
        if (dupOrderString != null
                && dupOrderString.toLowerCase().equals("true"))
            dupOrderCheck = false;
        else
            dupOrderCheck = true;
    }

    /**
     * Reads the min access role from sysProps.
     */
    private void setMinSensitiveAccessRole() throws EasyAbort {
        String sensitiveAccessLevelString = sysProps
                .getProperty("wpm.MinSensitiveAccessRole");

        if (sensitiveAccessLevelString != null) {
            sensitiveAccessLevelString = sensitiveAccessLevelString.trim();
            // Scans the valid names for a case-ignoring match and stops at MAX_ROLES + 1 if none
            // matches; this assumes the array has at least that many entries.
            for (sensitiveAccessLevel = 0; // Find matching value or fall thru
                    sensitiveAccessLevel < Roles.MAX_ROLES + 1
                    && !(sensitiveAccessLevelString.equalsIgnoreCase(sensitiveAccessLevelValidValues[sensitiveAccessLevel])); sensitiveAccessLevel++) {
            }
            // Since 'none' included in valid values, if fell thru, is an error:
            if (sensitiveAccessLevel == Roles.MAX_ROLES + 1) {
                // Specified property in servlet's properties file has invalid
                // value; fail:
                if (Trace.isAnyoneTracing()) {
                    Trace
                            .traceErrorOccurred("MPF",
                                    "ERROR!:  The value '"
                                            + sensitiveAccessLevelString
                                            + "' of "
                                            + "wpm.MinSensitiveAccessRole"
                                            + " in the "
                                            + "PaymentServlet.properties"
                                            + " file is not valid.");
                }
                throw new EasyAbort((short) 50,
                        (short) 517);
            } else
                sensitiveAccessLevel--;
        }
        // else leave sensitiveAcessLevel field set to default
    }

    /*
     * Builds the realm properties from the wpmRealm* properties or, if there
     * are none, from a <realm class name>.properties file in the classpath.
     */
    private void setRealmProperties() throws EasyAbort {
        boolean found = false;
        realmProperties = new Properties();

        Enumeration keys = sysProps.keys();
        String keyName = null;

        while (keys.hasMoreElements()) {
            keyName = (String) keys.nextElement();
            // A key such as "wpmRealm.url" is stored as "url"; a key with no dot keeps its full
            // name, since indexOf returns -1 and substring starts at 0.
            if (keyName.startsWith("wpmRealm")) {
                realmProperties.setProperty(keyName.substring(keyName
                        .indexOf(".") + 1), sysProps.getProperty(keyName));
                found = true;
            }
        }
        // Any wpmRealm* key means no properties file is searched for.
        if (found) {
            return;
        }

        // Otherwise look for the properties file in the classpath:
        String classpath = System.getProperty("java.class.path");
        String sep = System.getProperty("path.separator");

        // For a realm class "a.b.MyRealm" the file looked for is "MyRealm.properties".
        int x = this.realmClass.lastIndexOf('.');
        String realmPropName = ((x != -1) ? realmClass.substring(x + 1)
                : realmClass);
        realmPropName = realmPropName + ".properties";

        if (Trace.isAnyoneTracing())
            Trace.traceRealm("MPF", "looking for " + realmPropName + " in "
                    + classpath + "...");

        // The first classpath entry holding the file wins; entries that are archives simply do not
        // match as directories.
        StringTokenizer st = new StringTokenizer(classpath, sep);
        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            File file = new File(path, realmPropName);
            if (file.exists()) {
                if (Trace.isAnyoneTracing())
                    Trace.traceRealm("MPF", "found " + realmPropName + " in "
                            + path + "!");

                try {
                    realmProperties.load(new FileInputStream(file));
                    if (Trace.isAnyoneTracing())
                        Trace.traceRealm("MPF", "loaded " + realmPropName
                                + " from " + path + "!");
                    found = true;
                } catch (IOException ioe) {
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("MPF", "Could not load '"
                                + realmPropName + "'" + "from '" + path + "'.");
                    throw new EasyAbort((short) 50, (short) 1068);
                }
                break;
            }
        }

        // A file that is not found is only traced; the realm properties then stay empty and
        // construction goes on.
        if (!found && Trace.isAnyoneTracing()) {

            Trace.traceErrorOccurred("MPF", "Warning: Could not find '"
                    + realmPropName + "'" + "in classpath '" + classpath + "'.");
        }
    }

    /**
     * Gets a String property value from the properties or throws an
     * EasyAbort if the value does not exist.
     */
    private String getRequiredSetting(String key, short src) throws EasyAbort {
        String outstr = sysProps.getProperty(key);
        if (outstr == null) {
            // Allow certain OS/400 valued to be null:
            if (System.getProperty("os.name").equals("OS/400")) {
                if (key.equals("wpm.DBUserID")
                        || key.equals("wpm.DBPassword"))
                    return "";
            }
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "ERROR!:  Could not find a required"
                        + " setting for " + key + " in the "
                        + "WAS configuration.");
            }
            throw new EasyAbort((short) 50, src);
        }
        return outstr;
    }

    /**
     * Get a optional integer property from the properties and return it.
     * 
     * @param key -
     *            the name of the property to return.
     * @param src -
     *            the code of the EasyAbort thrown if the value is not an integer.
     * @param defaultValue -
     *            the value to return if the property can not be found.
     * @return value of the key that was found or the default value.
     */
    private int getIntegerSetting(String key, short src , int defaultValue)
            throws EasyAbort {
        int setting = defaultValue;
        String settingString = sysProps.getProperty(key);
        if (settingString != null) {
            try {
                // The value is not trimmed, so surrounding spaces make it fail to parse and abort.
                setting = Integer.parseInt(settingString);
            } catch (NumberFormatException e) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "ERROR!:  The  " + key
                            + " property in the WAS configuration "
                            + "must be a integer.");
                }
                throw new EasyAbort((short) 50, src);
            }
        }
        return setting;
    }

    /**
     * Get a optional long property from the properties and return it.
     * 
     * @param key -
     *            the name of the property to return.
     * @param src -
     *            the code of the EasyAbort thrown if the value is not a long.
     * @param defaultValue -
     *            the value to return if the property can not be found.
     * @return value of the key that was found or the default value.
     */
    private long getLongSetting(String key, short src, long defaultValue)
            throws EasyAbort {
        long setting = defaultValue;
        String settingString = sysProps.getProperty(key);
        if (settingString != null) {
            try {
                setting = Long.parseLong(settingString);
            } catch (NumberFormatException e) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "ERROR!:  The  " + key
                            + " property in the WAS configuration "
                            + "must be a long.");
                }
                throw new EasyAbort((short) 50, src);
            }
        }
        return setting;
    }

    /**
     * Returns the name of the Data Source to connect to.
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Returns the name of the database driver to use.
     */
    public String getJdbcDriver() {
        return jdbcDriver;
    }

    /**
     * Returns the URL to the database.
     */
    public String getJdbcURL() {
        return jdbcURL;
    }

    /**
     * Returns the name of the database owner.
     */
    public String getDbOwner() {
        return dbOwner;
    }

    /**
     * Returns IsDB2_390.
     */
    public boolean getIsDb2_390() {
        return IsDB2_390;
    }

    /**
     * Returns the User ID to connect to the database.
     */
    public String getDbUserID() {
        return dbUserID;
    }

    /**
     * Returns the password for the database.
     */
    public String getDbPassword() {
        return dbPassword;
    }

    /**
     * Returns the Realm Class name needed to load the appropriate database.
     */
    public String getRealmClass() {
        return realmClass;
    }

    /**
     * Returns the realm properties needed to load the appropriate database.
     */
    public Properties getRealmProperties() {
        return realmProperties;
    }

    public int getServiceThreadPoolSize() {
        return spoolsize;
    }

    /**
     * Returns the payment server minimum access role for sensitive data
     */
    public int getSensitiveAccessLevel() {
        return sensitiveAccessLevel;
    }

    public long getAsynchronousApproveDelayTimeInSeconds() {
        return asynchApproveDelay;
    }

    public long getApprovalExpirationDelayTimeInMinutes() {
        return approvalExpDelay;
    }

    public boolean isDuplicateOrderCheck() {
        return dupOrderCheck;
    }

    public int getProtocolPoolSize() {
        return ppoolsize;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Returns the toString representation of configuration servlets parameters.
     * 
     */
    public String toString() {
        return EOL + "wpm.DataSource" + " = " + dataSourceName + EOL
                + "wpm.DBDriver" + " = " + jdbcDriver + EOL
                + "wpm.DBjdbcURL" + " = " + jdbcURL + EOL
                + "wpm.DBOwner" + " = " + dbOwner + EOL
                + "wpm.DBUserID" + " = " + dbUserID + EOL
                + "wpm.DBPassword" + " = *********" + EOL
                + "wpm.ppoolsize" + " = " + ppoolsize + EOL
                + "wpm.spoolsize" + " = " + spoolsize + EOL
                + "wpm.Hostname" + " = " + hostname + EOL
                + "wpm.MinSensitiveAccessRole" + " = "
                + sensitiveAccessLevel + EOL + "wpm.RealmClass" + " = "
                + realmClass + EOL;
    }

}
