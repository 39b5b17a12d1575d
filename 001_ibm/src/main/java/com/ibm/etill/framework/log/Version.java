/*
 * Holds the framework version and cassette versions as static state that initializeClass fills
 * from stored records. initializeClass reads every pay server record and splits its dotted
 * framework version into four fields. It then reads every cassette record, registers each name in
 * ETill.loadableCassettes and appends a "name version" entry. Wherever a stored version is
 * "unknown" it asks the platform instead. The getters only format this state, so until
 * initializeClass has run they report the defaults.
 */
package com.ibm.etill.framework.log;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.platform.PlatformCode;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PSServerPayServer;

import java.util.Enumeration;
import java.util.Vector;

/**
*  This is the maintained version of the IBM WebSphere Commerce Payments framework.
*  In addition it maintains a list of the configured cassettes' versions.
*
*/
public final class Version
{
    private static String Copyright()
    {
        return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }

    // Defaults, replaced by initializeClass() from the pay server record.
    public static String version = "5";
    public static String release = "5";
    public static String serviceLevel = "0";
    public static String fixLevel = "0";

    // Entries of the form "<cassette name> <cassette version>".
    public static Vector cassetteVersions = new Vector();
    public static final String productName = "IBM WebSphere Commerce Payments";
    private static final String compID = "5648-B01";
    private static final String VERSION = "Version";

    public static final int apiVersion = 3;
    public static final String API_VERSION = "API Version";

    public static void initializeClass()
    {
        Enumeration myEnum;
        try {
            // A failed read is rethrown as ETillInitException, so initialization stops before any
            // version field changes.
            myEnum = PSServerPayServer.retrieveAllRecords().elements();
        }
        catch (ETillAbortOperation e) {
            throw new ETillInitException();
        }
        while (myEnum.hasMoreElements())
        {
            PSServerPayServer myPayServer =
                (PSServerPayServer) myEnum.nextElement();
            // With several records, each known version overwrites the fields, so the last record
            // wins; with none, the defaults stay.
            String fullFrameworkVer = myPayServer.getFrameworkVersion();

            // If version is not yet known, ask the platform for it.
            if (fullFrameworkVer.equals("unknown")) {
                fullFrameworkVer = PlatformCode.getMyPlatform().myGetFrameworkVersion();
            }

            // If the platform also answers "unknown", the fields keep their current values.
            if (!fullFrameworkVer.equals("unknown")) {
                String[] fullVersions = {"","","",""};
                String fullVer = fullFrameworkVer;
                int i = 0;
                while (fullVer.indexOf('.') != -1)
                {
                    fullVersions[i++] = fullVer.substring(0,fullVer.indexOf('.'));
                    fullVer = fullVer.substring(fullVer.indexOf('.')+1,fullVer.length());
                }
                fullVersions[i] = fullVer;
                version = fullVersions[0];
                release = fullVersions[1];
                serviceLevel = fullVersions[2];
                fixLevel = fullVersions[3];
            }
        }

        Enumeration cassettes;
        try {
            cassettes = PSServerCassette.retrieveAllRecords().elements();
        }
        catch (ETillAbortOperation e) {
            throw new ETillInitException("SQL exception while reading ETCASSETTECFG", 0);
        }
        while (cassettes.hasMoreElements())
        {
            PSServerCassette oneCassette =
                (PSServerCassette) cassettes.nextElement();
            String cassetteName = oneCassette.getCassetteName();
            String cassetteDesc = oneCassette.getCassetteVersion();

            // Record the cassette as loadable.
            if (ETill.loadableCassettes != null) {
                // Cassettes are registered whether or not their version is known.
                ETill.loadableCassettes.add(cassetteName);
            }

            // If version is not yet known, ask the platform for it.
            if (cassetteDesc.equals("unknown")) {
                cassetteDesc = PlatformCode.getMyPlatform().myGetCassetteVersion(cassetteName);
            }

            // Entries accumulate; nothing clears the vector, so each call to initializeClass
            // appends a fresh set.
            cassetteVersions.addElement(cassetteName + " " + cassetteDesc);
        }
    }

    public static String getVersionString()
    {
        String versionString = null;

        versionString = version + "." + release + "." + serviceLevel + "." + fixLevel;

        return versionString;
    }

    public static Vector getCassetteVersions()
    {
        // Returns the shared vector itself, so a change made by the caller is seen by every other
        // user.
        return cassetteVersions;
    }

    public static String getApiVersionString()
    {
        return(Integer.toString(apiVersion));
    }

    public static String getProductNameString()
    {
        // The platform supplies the middle part, and the string ends with " API Version 3".
        return(productName + " " + VERSION + " " +
        PlatformCode.getMyPlatform().myGetVersionString() +
        " " + API_VERSION + " " + getApiVersionString());
    }

}
