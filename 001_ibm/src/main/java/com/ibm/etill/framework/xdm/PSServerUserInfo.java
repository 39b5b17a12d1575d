package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payserverapi.AccessControl;
import com.ibm.etill.framework.realm.PaymentServletRealm;
import com.ibm.etill.framework.realm.RealmException;
import com.ibm.etill.xml.parser.TXElement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  This class represents a PS User transaction data mart table entry.
 *
 */
public final class PSServerUserInfo extends PSServerAdminObject implements PSServerUserInfoConstants {
    /**
     * Contains Copyright Statement.
     * @return String Copyright Statement
     */
    private static String Copyright() {
        return (" Licensed Materials - Property of Northwind Systems "
            + "(c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   "
            + "US Government Users Restricted Rights - Use, duplication or  "
            + "disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.");
    }

    private String userName;
    private Vector merchantNumbers = null;
    private String roles = null;
    private int configurationFlag; // whether this user passes current password and XDM password test

    /**
     * PSServerUserInfo default constructor
     */
    public PSServerUserInfo() {
    }

    /**
     * PSServerUserInfo alternate constructor
     *
     */
    private PSServerUserInfo(ResultSet rs) throws ETillAbortOperation {
        try {
            initializeAdminObject(rs);
        }

        catch (SQLException e) {
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "PSServerUserInfo.PSServerUserInfo(ResultSet): "
                        + e + " received while constructing new PSServerUserInfo object");
            }
            // Any SQL failure while reading the row is turned into the framework abort with the
            // same codes query() uses.
            throw new ETillAbortOperation((short) 14, (short) 512);
        }
    }

    /**
     * Sets the fields of a PSServerUserInfo object.
     *
     */
    private void initializePSServerUserInfo(String userName, Vector merchantNumbers, String roles) {
        this.userName = userName;
        this.merchantNumbers = merchantNumbers;
        this.roles = roles;
    }

    public String getUserName() {
        return userName;
    }

    public Vector getMerchantNumbers() {
        return merchantNumbers;
    }

    public String getRoles() {
        return roles;
    }

    /**
     *  Returns the roles in the XDM representation used in the XML
     *
     * @return  roles - XDM representation
     */
    public String getXDMRoles() {
        // Returns null when roles is null and an empty string when no role flag is set.
        return roleXMLFormat(roles);
    }

    public int getConfigurationFlag() {
        return configurationFlag;
    }

    /**
     * User entries carry no payment type, so this always answers null.
     */
    public String getPaymentType() {
        return null;
    }

    public void setRoles(String rolesString) {
        roles = rolesString;
    }

    public void setMerchantNumbers(Vector merchantNumbers) {
        this.merchantNumbers = merchantNumbers;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setConfigurationFlag(int configFlag) {
        configurationFlag = configFlag;
    }

    /**
     * Matches the users found in the database against the realm.
     *
     * @param  request - request that was requested,
     * @param  rs - resulset that holds the searched data takeen from the DB
     * @return a vector of the matching users.
     */
    public static Vector processQueryResults(UserInfoQueryRequest request, ResultSet rs) throws ETillAbortOperation {
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PSServerUserInfo.processQueryResults");
        }
        Vector databaseUsers;

        // A null result set is handled like an empty one, so only realm users can be added below.
        if (rs == null) {   // no users were found in the database so only realm users are checked for
            databaseUsers = new Vector();
        } else {
            // query() appends to the partial results vector itself, so rows from an earlier
            // partial query are merged into the same list.
            databaseUsers = query(rs, request.getPartialQueryResults());
        }

        Vector results = new Vector();

        // Methods 1 and 3 add realm users missing from the database, 2 and 4 filter database users
        // by the realm; any other index returns an empty vector.
        if (request.getQueryMethodIndex() == 1 || request.getQueryMethodIndex() == 3) {
            // add realm users that are missing from the database
            results = addRealmUsers(databaseUsers, request);

        } else if (request.getQueryMethodIndex() == 2 || request.getQueryMethodIndex() == 4) {
            // keep the database users that are known to the realm
            results = checkUsersWithRealm(databaseUsers, request);
        }

        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PSServerUserInfo.processQueryResults");
        }

        return results;
    }

    /**
     * Creates the object from the resultSet.
     * @return a vector with a list of users
     * @param rs the resultset obtained from the DB
     */
    public static Vector query(ResultSet rs, Vector partialQueryResults) throws ETillAbortOperation {
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PSServerUserInfo.query");
        }
        Vector result = new Vector();

        if (partialQueryResults != null) { // merge first and second vector here
            // The returned vector is the caller's vector, not a copy, so the caller's list grows
            // too.
            result = partialQueryResults;
        }

        String previousUser = null;
        String userName = null;
        Vector merchantNumbers = new Vector();
        String merchantNumber = null;
        String roles = null;

        try {
            boolean resultSetNotEmpty = false;
            PSServerUserInfo psServerUserInfo = null;

            // The first row is read by itself so previousUser has a value before the loop compares
            // names.
            if(rs.next()) {
                userName = AccessControl.dbUseridToRealUserid(rs.getString("UserName"));
                merchantNumber = rs.getString("MerchantName");
                if (merchantNumber != null) {
                    merchantNumbers.addElement(merchantNumber);
                }
                roles = rs.getString("Roles");
                previousUser = userName;
                resultSetNotEmpty = true;
                // The admin fields come from the first row of each user; later rows of that user
                // add only a merchant.
                psServerUserInfo = new PSServerUserInfo(rs);
            }
            if (resultSetNotEmpty == true) {
                while (rs.next()) {
                    // convert the database userid to the real userid
                    userName = AccessControl.dbUseridToRealUserid(rs.getString("UserName"));
                    // This tests the merchant of the user's first row: if that was null, each
                    // further row of the same user starts a new entry.
                    if (userName.equals(previousUser) && merchantNumber != null) {
                        // a duplicate record, only new merchantNumber with existing information
                        merchantNumbers.addElement(rs.getString("MerchantName"));
                        continue;
                    }

                    // A new user name closes the previous user, which is added only now with its
                    // collected merchants and roles.
                    psServerUserInfo.initializePSServerUserInfo(previousUser, merchantNumbers, roles);
                    result.addElement(psServerUserInfo);

                    // we fall into new user case, generate new vector
                    psServerUserInfo = new PSServerUserInfo(rs);
                    // A fresh vector is needed because the closed entry keeps a reference to the
                    // old one.
                    merchantNumbers = new Vector();
                    merchantNumber = rs.getString("MerchantName");
                    if (merchantNumber != null) {
                        merchantNumbers.addElement(merchantNumber);
                    }
                    roles = rs.getString("Roles");
                    previousUser = userName;
                }
                // we are at the last elem.
                psServerUserInfo.initializePSServerUserInfo(previousUser, merchantNumbers, roles);
                result.addElement(psServerUserInfo);
            }
        } catch (SQLException e) {
            throw new ETillAbortOperation((short) 14, (short) 512);
        }

        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PSServerUserInfo.query");
        }

        return result;
    }

    /**
     * Creates an XML representation for a PSServerUserInfo object.
     * @return a TXElement object
     */
    public TXElement toXml() {

        TXElement xml = new TXElement("PSUser");

        setRequiredAttribute(xml, "userName", getUserName());
        // Flag 0 comes from a realm match and 2 from a realm-only user with no database row.
        setRequiredAttribute(xml, "configuration", (new Integer(getConfigurationFlag())).toString()); // is pass the current and XDM password test

        // build comma separated list of merchants.
        String merchantNumbersString = null;
        int size, i = 0;
        // The assignment to size happens only when the list is not null, and an empty list leaves
        // the attribute null so it is omitted.
        if (getMerchantNumbers() != null && (size = getMerchantNumbers().size()) != 0) {
            merchantNumbersString = "";
            if (size > 1) {
                for (i = 0; i < size - 1; i++) { // Make a List of the merchant numbers
                    merchantNumbersString = merchantNumbersString + getMerchantNumbers().elementAt(i) + ",";
                }
            }
            // After the loop i is size - 1, so the last merchant goes in without a trailing comma;
            // for a single merchant i is still 0.
            merchantNumbersString = merchantNumbersString + getMerchantNumbers().elementAt(i);
        }
        setOptionalAttribute(xml, "merchantNumber", merchantNumbersString);
        setOptionalAttribute(xml, "roleIDs", getXDMRoles());
        super.toXml(xml);

        return xml;
    }

    /**
     * Creates an XML representation for a Collection of PSServerUserInfo object.
     * @return a TXElement object
     * @param userInfos an enumeration of users from the Database
     */
    public static TXElement toXMLUserInfoCollection(Enumeration userInfos) {
        TXElement collection = new TXElement("UserCollection");

        while (userInfos.hasMoreElements()) {
            PSServerUserInfo userInfo = (PSServerUserInfo) userInfos.nextElement();
            TXElement xmlUserInfo = userInfo.toXml();
            collection.appendChild(xmlUserInfo);
        }
        return collection;
    }

    /*
     * Convert the database role ids into the format used in the XSD file (e.g. 0,1,2,3)
     *
     * @param  - roles  the default roles from the database
     * @return  String - roles separated by commas
     */
    public String roleXMLFormat(String roles) {
        if (roles != null) {
            String rolesXML = "";
            for (int i = 0; i < 4; i++) {
                if(roles.substring(i,i+1).equals("Y"))
                    // set the roles in the XML format
                    rolesXML = rolesXML + ',' + (new Integer(i)).toString();
            }
            if (rolesXML.length() == 0) {
                return rolesXML; // no role is set
            }
            // Drops the leading comma that each appended id brings with it.
            return rolesXML.substring(1, rolesXML.length());
        }
        return roles; // null, if default is not available
    }

    /**
     * Gets all the users that are defined in the realm
     * that don't appear in the database.
     * @return the database users plus the realm users that do not appear in the DB
     * @param  databaseUsers - the users previously found in the database,
     * @param  request - request that was requested.
     */
    public static Vector addRealmUsers(Vector databaseUsers, UserInfoQueryRequest request) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PSServerUserInfo.addRealmUsers");
        }

        Vector users = databaseUsers;
        PaymentServletRealm realm = request.getRealm();
        try {
            // Method 3 looks up a single named user: flag 2 if the user is in the realm with no
            // database row, flag 0 if a database row exists.
            if (request.getQueryMethodIndex() == 3) {
                // This if has no braces, so the nested if/else below runs only when the user is in
                // the realm.
                if (realm.isUserInRealm(request.getUserName(), null))
                    if (users == null || users.size() == 0) {
                        // new user, insert with default roles and default merchant list
                        PSServerUserInfo unauthorizedUser = new PSServerUserInfo();
                        unauthorizedUser.setUserName(request.getUserName());
                        unauthorizedUser.setConfigurationFlag(2); // cannot pass the current or XDM password test
                        unauthorizedUser.setRoles(null);
                        users.addElement(unauthorizedUser);
                    } else
                        ((PSServerUserInfo) users.elementAt(0)).setConfigurationFlag(0);
            } else {
                // Other methods add every realm user with no database entry, compared with the
                // realm's case rule, as an entry with flag 2 and no roles.
                for (int i = 0; i < request.getRealmUsers().size(); i++) {
                    String userName = (String) request.getRealmUsers().elementAt(i);
                    if (!containsUser(users, userName, request)) {
                        // new user, insert with default roles and default merchant list
                        PSServerUserInfo unauthorizedUser = new PSServerUserInfo();
                        unauthorizedUser.setUserName(userName);
                        unauthorizedUser.setConfigurationFlag(2); // cannot pass the current or XDM password test
                        unauthorizedUser.setRoles(null);
                        users.addElement(unauthorizedUser);
                    }
                }
            }
        } catch (RealmException ea) {
            throw new ETillAbortOperation((short) 62, (short) 1069);
        } catch (Throwable t) {
            // If this is the case, there is a programming error in Realm code
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "Programming error in Realm code: \n" + sw.toString());
            }
            throw new ETillAbortOperation((short) 53, (short) 0);
        }

        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PSServerUserInfo.addRealmUsers");
        }

        return users;
    }

    /**
     * Gets all the database users that are also defined in the realm
     * and match the requested merchants.
     * @return a list of users
     * @param  databaseUsers - the users previously found in the database,
     * @param  request - request that was requested.
     */
    public static Vector checkUsersWithRealm(Vector databaseUsers, UserInfoQueryRequest request) throws ETillAbortOperation {

        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PSServerUserInfo.checkUsersWithRealm");
        }

        Vector users = new Vector();
        PaymentServletRealm realm = request.getRealm();
        try {
            for (int i = 0; i < databaseUsers.size(); i++) {
                PSServerUserInfo user = (PSServerUserInfo) databaseUsers.elementAt(i);
                String currentUserName = user.getUserName();

               // Method 4 also passes the request filter to the realm; the other methods only
               // check that the user exists.
               if ( ((request.getQueryMethodIndex() == 4)
                                                    && realm.isUserInRealm(currentUserName, request.getFilter())) ||
                    ((request.getQueryMethodIndex() != 4)
                                                    && realm.isUserInRealm(currentUserName, null))
                  ) {
                    if (userMatchesMerchants(user, request)) {
                       // Only users that are in the realm and match the merchants are returned,
                       // all with flag 0.
                       user.setConfigurationFlag(0);
                       users.addElement(user);
                    }
                }
            }
        } catch (RealmException ea) {
            throw new ETillAbortOperation((short) 62, (short) 1069);
        } catch (Throwable t) {
            // If this is the case, there is a programming error in Realm code
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "Programming error in Realm code: \n" + sw.toString());
            }
            throw new ETillAbortOperation((short) 53, (short) 0);
        }
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PSServerUserInfo.checkUsersWithRealm");
        }
        return users;
    }

    /**
     * Verifies that a particular user is contained within the PSServerUserInfo
     * @return a boolean
     * @param userName userName to compare for
     * @param  users users to search in
     */
    private static boolean containsUser(Vector users, String userName) {
        for (int i = 0; i < users.size(); i++) {
            PSServerUserInfo user = (PSServerUserInfo) users.elementAt(i);
            if ((userName.equals(user.getUserName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies that a particular user is contained within the PSServerUserInfo
     * this deals with Case Sensitivity.
     * @return a boolean
     * @param userName userName to compare for
     * @param  users users to search in
     */
    private static boolean containsUser(Vector users, String userName, UserInfoQueryRequest request) {
        PaymentServletRealm realm = request.getRealm();

        for (int i = 0; i < users.size(); i++) {
            PSServerUserInfo user = (PSServerUserInfo) users.elementAt(i);
            // search for the particular user.
            if (realm.isCaseSensitiveRealm()) {
                if ((userName.equals(user.getUserName())))
                    return true;
            } else {
                if ((userName.equalsIgnoreCase(user.getUserName())))
                    return true;
            }
        }
        return false;
    }
    /**
     * If the query or query by username was requested by a user of a specific
     * merchant role, just get the  users for the merchant.
     * @return flag that indicates whether the user is in the list of merchants.
     * @param user the user to check
     * @param  userInfoRequest - contains the list of merchants that the roles are to matched.
     */
    private static boolean userMatchesMerchants(PSServerUserInfo user, UserInfoQueryRequest userInfoRequest) {

        String[] merchNumbers = userInfoRequest.getMerchantNumbers();
        int i, j;
        // search by merchant role(s)
        if (merchNumbers != null && merchNumbers.length != 0) {
            for (i = 0; i < merchNumbers.length; i++) {
                for (j = 0; j < user.getMerchantNumbers().size(); j++) {
                    if ((merchNumbers[i].equals(user.getMerchantNumbers().elementAt(j)))) // user has to match one of the merchants in the list
                        return true;
                }
            }
            return false;
        } else // no need to search by merchants
            return true;
    }

    /*
     * return size in bytes.  This is very rough estimate for allocation hints.
     */
    protected int getApproximateXDMObjectSize() {
        return 110;
    }

    /**
     * Set Operation: A union (B minus (C))
     * @param setA
     * @param setB
     * @param setC
     * @return the a vector of users that exist in vector B that are not in vector C, and takes the union.
     */
    private static Vector setBminusSetCplusSetA(Vector setA, Vector setB, Vector setC) {
        Vector temp = minus(setB, setC);
        return plus(setA, temp);
    }

    /**
     * Set operation B minus (C)
     * @param setB
     * @param setC
     * @return the a vector of users that exist in vector B that are not in vector C
     */
    private static Vector minus(Vector setB, Vector setC) {

        Vector results = new Vector();
        for (int i = 0; i < setB.size(); i++) {
            if (!containsUser(setC, (String) setB.elementAt(i))) {
                // new user, insert with default roles and default merchant list
                PSServerUserInfo unauthorizedUser = new PSServerUserInfo();
                unauthorizedUser.setUserName((String) setB.elementAt(i));
                unauthorizedUser.setConfigurationFlag(2); // can't pass the current or XDM password test
                unauthorizedUser.setRoles(null);
                results.addElement(unauthorizedUser);
            }
        }
        return results;
    }

    /**
     * Set operation A Union B
     * @param setA
     * @param temp
     * @return setA with the users of temp that it does not contain yet added to it
     */
    private static Vector plus(Vector setA, Vector temp) {
        // Adds to setA itself, so the caller's vector is changed and returned.
        Vector results = setA;

        for (int i = 0; i < temp.size(); i++) {
            if (!containsUser(results, ((PSServerUserInfo) temp.elementAt(i)).getUserName()))
                results.addElement(temp.elementAt(i));
        }
        return results;
    }
}  // End of PSServerUserInfo class.
