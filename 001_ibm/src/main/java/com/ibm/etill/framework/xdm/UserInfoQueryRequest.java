/*
 * Answers a user permission query by choosing one of four strategies from the USER,
 * MERCHANTNUMBER, ROLE and FILTER parameters. It then reads matching rows from the owner-qualified
 * ETUSERPERMVIEW view. The constructor does all the work: it validates and normalizes the
 * parameters and sets queryMethodIndex. It then gathers candidate user names, either from the
 * servlet realm (method 1) or with a DISTINCT query on the database (methods 2 to 4), and finally
 * produces an empty result or runs query(). queryForPartialResults splits the candidate names into
 * batches whose IN lists stay within 5000 counted characters, queries all but the last batch and
 * keeps the last one for query() or query2() to finish. Final rows land in the inherited objects
 * and resultCount fields.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.clientapi.LDAPUserConverter;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payserverapi.AccessControl;
import com.ibm.etill.framework.payserverapi.EasyAbort;
import com.ibm.etill.framework.payserverapi.Roles;
import com.ibm.etill.framework.realm.PaymentServletRealm;
import com.ibm.etill.framework.realm.RealmException;
import com.ibm.etill.framework.realm.UserList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 * This class encapsulates a PaymentServer query request.
 */
public class UserInfoQueryRequest extends QueryRequest implements PSServerUserInfoConstants
{
    private static String Copyright() {
        String COPYRIGHT = " Licensed Materials - Property of Example (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
        return COPYRIGHT;
    }

    /**
     * Holds the USER value after LDAP conversion and, for a case-insensitive realm, lowercasing;
     * dbUserName is that id converted to database form.
     */
    private String        userName              = null;
    private String        dbUserName            = null;
    private String[]      merchantNumbers       = null;
    /**
     * Accepted only in the range 0 up to but not including Roles.MAX_ROLES.
     */
    private Integer       role                  = null;
    private String        filter                = null;
    /**
     * Filled only for method 1. matchRealmUsersCounter is the count the realm reports, and it
     * becomes resultCount for that method.
     */
    private Vector        realmUsers            = null;
    private int           matchRealmUsersCounter= 0;
    private String        roleInDbQueryFormat   = null;
    private PaymentServletRealm payServletRealm = null;
    /**
     * One of 1 to 4, set once in the constructor; every later step branches on it.
     */
    private int           queryMethodIndex      = 0;

    
    /**
     * Built once at class load and shared by all instances; the base QueryRequest entries are
     * added after the four user query codes.
     */
    private static Hashtable userInfoSrcMapping = new Hashtable();
    static {
        userInfoSrcMapping.put("USER",           new Short((short) 625));
        userInfoSrcMapping.put("MERCHANTNUMBER", new Short((short) 110));
        userInfoSrcMapping.put("ROLE",           new Short((short) 624));
        userInfoSrcMapping.put("FILTER",         new Short((short) 642));
        
        QueryRequest.initializeSrcMapping(userInfoSrcMapping);
    }

    /**
     * creates a PaymentServer query request from a programmatic request
     *
     * @param command the query command
     * @param parameters the query parameter values
     **/
    public UserInfoQueryRequest(String command, Hashtable parameters, PaymentServletRealm realm) throws ETillAbortOperation
    {
        super(command, parameters, userInfoSrcMapping);

        // Kept because getUserNamesAndCounter and queryForPartialResults read it later; realm must
        // not be null when USER is given, since it is used at once below.
        payServletRealm = realm;
        
        userName        = getStringParameter("USER");
        if(userName != null) {
            // Conversion comes before validation, so the 1 to 40 length limit applies to the
            // converted id. Lowercasing comes before realUseridToDbUserid, so dbUserName is
            // derived from the lowercased id.
            userName = LDAPUserConverter.checkForLDAPUserID(userName);
            validateUserValue();
            if (!(realm.isCaseSensitiveRealm()))
                userName = userName.toLowerCase();
            dbUserName = AccessControl.realUseridToDbUserid(userName);
        }
        merchantNumbers         = getNumericTokenListParameter("MERCHANTNUMBER");
        role                    = getIntegerParameter("ROLE");
        if(role != null) {
            validateRoleValue();
            // Runs only after validation, so the pattern is built from an in-range role.
            setRoleInDbQueryFormat(role);
        }
        filter                  = getStringParameter("FILTER");
        if(filter != null) {
            validateFilter();
        }
        
        // Decide what kind of query strategy will be used.
        setQueryMethodIndex();
        Trace.traceDebug("MPF", "Query method index: "+queryMethodIndex);
        
        // Set the List of user names from Realm if QUERY 1 used.
        if(queryMethodIndex == 1) {
            setRealmUsersAndCounter();
        }
        // Set the matching DB user list if QUERY 2 or 3 or 4 used.
        if(queryMethodIndex == 2 || queryMethodIndex == 3 || queryMethodIndex == 4) {
            setMatchingDbUserNames();
        }
        
        // An empty candidate list for method 1, 2 or 4 skips the database entirely and returns an
        // empty vector with count 0.
        if( (queryMethodIndex == 1 && realmUsers.size() == 0) ||
            (queryMethodIndex == 2 && matchingDbUserNames.size() == 0) ||
            (queryMethodIndex == 4 && matchingDbUserNames.size() == 0) ) {
            // don't query; create an empty list
            objects     = new Vector();
            resultCount = 0;
        }
        else if((queryMethodIndex == 4 || queryMethodIndex == 3) && matchingDbUserNames.size() == 0) {
            // Method 4 with no names is already handled above, so only method 3 with no database
            // match reaches this branch, and it passes a null result set.
            processQueryResults(null);
        }
        else {
            // Reached with a non-empty candidate list, or with method 3 and at least one database
            // name, so the batching in query() has names to work on.
            query();
        }
    }
    
    /**
     * An empty name is rejected with (4, 625) and a name over 40 characters with (5, 625); 625 is
     * the code mapped to USER. For example, a 41-character id fails.
     */
    public void validateUserValue() throws ETillAbortOperation {
        if (userName.length() == 0)
            throw new ETillAbortOperation((short) 4,
                                          (short) 625);
        if (userName.length() > 40)
            throw new ETillAbortOperation((short) 5,
                                          (short) 625);
    }
    
    /**
     * Accepts 1 to 128 characters; 642 is the code mapped to FILTER.
     */
    public void validateFilter() throws ETillAbortOperation {
        if (filter.length() == 0)
            throw new ETillAbortOperation((short) 4,
                                          (short) 642);
        if (filter.length() > 128)
            throw new ETillAbortOperation((short) 5,
                                          (short) 642);
    }
    
    /**
     * Outside the allowed range it throws (7, 624); 624 is the code mapped to ROLE.
     */
    public void validateRoleValue() throws ETillAbortOperation {
        if(role.intValue() >= 0 && role.intValue() < Roles.MAX_ROLES)
            return;
        else
            throw new ETillAbortOperation((short) 7,
                                          (short) 624);
    }

    /**
     * The checks run in order, so the first match wins. Method 1 means no merchants, user or role,
     * with an optional filter, and method 3 means a user alone. Method 4 means a filter with
     * merchants or role but no user, and method 2 is everything else. For example, USER plus
     * MERCHANTNUMBER gives 2, and USER plus FILTER gives 3, because 3 is tested before 4.
     */
    public void setQueryMethodIndex() throws ETillAbortOperation
    {
        if( (merchantNumbers == null || merchantNumbers.length == 0) && 
            userName == null && 
            role == null) {
            queryMethodIndex = 1;
        }
        else if( (merchantNumbers == null || merchantNumbers.length == 0) && 
                 userName != null && 
                 role == null) {
            queryMethodIndex = 3;
        }
        else if(filter != null && userName == null) {
            queryMethodIndex = 4;
        }
        else {
            queryMethodIndex = 2;
        }
    }
    
    /*
     * This method queries the PS database for the last set of matching users.
     * Then it calls the processQueryResults method to create the vector of objects
     * and set the return counter.
     */
    protected void query() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "UserInfoQueryRequest.query");
        
        // Queries every full batch first and leaves the final batch in lastSetOfMatchingUsers;
        // only that batch is queried below.
        queryForPartialResults();
        ResultSet   resultSet   = null;
        ETillArchive etillArchive  = new ETillArchive();
        
        String selectStmt = selectStatement();
        tableName();
        String fromClause = fromClause();
        String whereCondition = whereCondition(lastSetOfMatchingUsers);
        String orderBy = orderBy();
        
        String queryString =
                    "SELECT " + selectStmt +
                    " FROM " + fromClause +
                    (whereCondition != null ? (" WHERE " + whereCondition) : "") +
                    (orderBy != null ? (" ORDER BY " + orderBy) : "");
        
        try
        {
            try
            {
                resultSet   = etillArchive.beginQuery(queryString);
                
                processQueryResults(resultSet);
            }
            finally
            {
                // Runs in finally, so the archive query is ended even when processing throws,
                // before the SQLException handler logs it.
                etillArchive.endQuery();
            }
        }
        catch(SQLException e)
        {
                // Every SQL failure is logged under "0205" and turned into ETillAbortOperation
                // (14, 512).
                ErrorLog.logError("PMFramework", "0205", e, e.toString());
                
            throw new ETillAbortOperation((short) 14,
                                          (short) 512);
        }
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "UserInfoQueryRequest.query");
    }

    /**
     * Holds the database-form names of the final batch; partialQueryResults holds rows from
     * earlier batches and stays null when everything fits in one batch.
     */
    private Vector lastSetOfMatchingUsers;
    private Vector partialQueryResults;
    
    /**
     * Each name costs its length plus 3 toward a 5000 limit. When the next name would pass the
     * limit, the batch built so far is queried, those names are dropped and the loop restarts on
     * the rest. Seven-character names cost 10 each, so 1200 of them give two queried batches of
     * 500 and a final batch of 200 kept for the caller.
     */
    public void queryForPartialResults() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "UserInfoQueryRequest.queryForPartialResults");
        
        Vector queryResults = null;
        ResultSet   resultSet   = null;
        ETillArchive etillArchive  = new ETillArchive();
        
        String selectStmt = selectStatement();
        tableName();
        String fromClause = fromClause();
        String orderBy = orderBy();
        
        Vector matchingUsers;
        // Realm ids still need case folding and database conversion; database names from
        // setMatchingDbUserNames are already in that form.
        if(queryMethodIndex == 1)
            matchingUsers = realmUsers;
        else
            matchingUsers = matchingDbUserNames;
        
        Vector dbFormatMatchingUsers = new Vector();
        // Works on a copy so that dropping consumed names leaves realmUsers and
        // matchingDbUserNames unchanged.
        Vector matchingUsersClone = (Vector)matchingUsers.clone();
        
        String dbUserNameString = null;
        int counter = 0;
        boolean foundMySet = true;
        // Query in batches whose user name list stays within 5000 characters;
        // the last batch is kept for the final query.
        while(true) {
            foundMySet = true;
            counter = 0;
            // Each pass rebuilds the batch from the start of the remaining names.
            dbFormatMatchingUsers.setSize(0);
            for(int i=0; i<matchingUsersClone.size(); i++) {
                if(queryMethodIndex == 1) {
                    String userid = (String)matchingUsersClone.elementAt(i);
                    if (!(payServletRealm.isCaseSensitiveRealm()))
                        userid = userid.toLowerCase();
                    dbUserNameString = AccessControl.realUseridToDbUserid(userid);
                }
                else {
                    dbUserNameString = (String)matchingUsersClone.elementAt(i);
                }
                counter = counter + dbUserNameString.length() + 3;
                if(counter <= 5000) {
                    dbFormatMatchingUsers.addElement(dbUserNameString);
                    continue;
                }
                else {
                    // Names 0 to i-1 are the ones just placed in this batch; removing them makes
                    // the next pass start at name i.
                    foundMySet = false;
                    for(int j=0; j<i; j++) {
                        matchingUsersClone.removeElementAt(0);
                    }
                    break;
                }
            }
            // The whole remainder fitted, so the loop exits without querying it.
            if (foundMySet)
                break;
            
            String whereCondition = whereCondition(dbFormatMatchingUsers);
        
            String queryString =
                        "SELECT " + selectStmt +
                        " FROM " + fromClause +
                        (whereCondition != null ? (" WHERE " + whereCondition) : "") +
                        (orderBy != null ? (" ORDER BY " + orderBy) : "");
        
            try
            {
                try
                {
                    resultSet   = etillArchive.beginQuery(queryString);
                    // Receives the results gathered so far, and its return value replaces them, so
                    // all batches feed one vector.
                    queryResults = PSServerUserInfo.query(resultSet, queryResults);
                }
                finally
                {
                    etillArchive.endQuery();
                }
            }
            catch(SQLException e)
            {
                ErrorLog.logError("PMFramework", "0205", e, e.toString());
                
                throw new ETillAbortOperation((short) 14,
                                              (short) 512);
            }
        }
        lastSetOfMatchingUsers = dbFormatMatchingUsers;
        partialQueryResults = queryResults;
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "UserInfoQueryRequest.queryForPartialResults");
        
        return;
    }
    
    /**
     * Finishes like query(), but hands the last batch's rows to PSServerUserInfo.query together
     * with partialQueryResults and returns that vector. It leaves objects and resultCount
     * untouched.
     */
    public Vector query2() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "UserInfoQueryRequest.query2");
        
        queryForPartialResults();
        
        Vector queryResults = null;
        ResultSet   resultSet   = null;
        ETillArchive etillArchive  = new ETillArchive();
        
        String selectStmt = selectStatement();
        tableName();
        String fromClause = fromClause();
        String whereCondition = whereCondition(lastSetOfMatchingUsers);
        String orderBy = orderBy();
        
        String queryString =
                    "SELECT " + selectStmt +
                    " FROM " + fromClause +
                    (whereCondition != null ? (" WHERE " + whereCondition) : "") +
                    (orderBy != null ? (" ORDER BY " + orderBy) : "");
        
        try
        {
            try
            {
                resultSet   = etillArchive.beginQuery(queryString);
                queryResults = PSServerUserInfo.query(resultSet, partialQueryResults);
            }
            finally
            {
                etillArchive.endQuery();
            }
        }
        catch(SQLException e)
        {
            ErrorLog.logError("PMFramework", "0205", e, e.toString());
            
            throw new ETillAbortOperation((short) 14,
                                          (short) 512);
        }
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "UserInfoQueryRequest.query2");

        return queryResults;
    }

    protected String selectStatement()
    {
        return "*";
    }
    
    protected String tableName()
    {
        // Qualified with the database owner from ETillArchive; fromClause returns the same string.
        return ETillArchive.geteTillDatabaseOwner() + "." + "ETUSERPERMVIEW";
    }
    
    protected String fromClause()
    {
        return tableName();
    }

    /**
     * Combines the user id, the role LIKE pattern and the merchant numbers. Only
     * setMatchingDbUserNames uses this form.
     */
    public String whereCondition()
    {
        QueryCondition condition = new QueryCondition();
        
        condition.addTerm("UserName", dbUserName);
        condition.addTerm("Roles", roleInDbQueryFormat, "LIKE");
        condition.addTerm("MerchantName", merchantNumbers);
        
        return condition.getCondition();
    }
    /**
     * Restricts rows to one batch of database-form names with an IN term.
     */
    public String whereCondition(Vector matchingUsers)
    {
        QueryCondition condition = new QueryCondition();
        
        condition.addTerm("UserName", matchingUsers, "IN");
        
        return condition.getCondition();
    }

    protected String orderBy()
    {
        return "UserName";
    }
    
    public String getUserName() {return userName;}
    public String[] getMerchantNumbers() {return merchantNumbers;}
    public Integer getRole() {return role;}
    public Vector getRealmUsers() { return realmUsers; }
    public PaymentServletRealm getRealm() {return payServletRealm;}
    public int getQueryMethodIndex() {return queryMethodIndex;}
    public String getFilter() {return filter;}
    public Vector getPartialQueryResults() { return partialQueryResults;}
    
    /**
     * The checks are separate ifs, and only roles 0 to 3 assign a pattern. Any other value that
     * passed validation leaves roleInDbQueryFormat null.
     */
    private void setRoleInDbQueryFormat(Integer role)
    {
        // Builds the LIKE pattern matched against the Roles column,
        // with Y at the position of the requested role.
        int irole = role.intValue();
        if(irole == 0)
            roleInDbQueryFormat = "Y...%";
        if(irole == 1)
            roleInDbQueryFormat = ".Y..";
        if(irole == 2)
            roleInDbQueryFormat = "..Y.";
        if(irole == 3)
            roleInDbQueryFormat = "...Y";
    }
    
    protected int getReturnUsersAtMost()
    {
        // Uses 10000 when no returnAtMost was given.
        if (returnAtMost != null)
            return returnAtMost.intValue();
        else
            return 10000;
    }
    
    private void setRealmUsersAndCounter() throws ETillAbortOperation
    {
        try
        {
            getUserNamesAndCounter();
        }
        catch(EasyAbort ea)
        {
            // Carries the same two codes over from EasyAbort unchanged.
            throw new ETillAbortOperation(ea.rc1, ea.rc2);
        }
    }
    
    private void getUserNamesAndCounter() throws EasyAbort
    {
        Vector           realmUserNames = new Vector(); // need user names
        UserList tempUserNames = null;
        try {
            // A null filter is sent to the realm as an empty string.
            if(filter == null)
                tempUserNames = payServletRealm.getUserNames("");
            else
                tempUserNames = payServletRealm.getUserNames(filter);
        }
        catch (RealmException re) {
            // Realm lookup failures become (62, 1069).
            throw new EasyAbort((short) 62,
                                (short) 1069);
        }
        
        catch (Throwable t) {
            // Realm code has programming error.
            StringWriter sw = new StringWriter();
            // Any other failure from the realm is traced as a stack trace when tracing is on, then
            // becomes (53, 0).
            t.printStackTrace(new PrintWriter(sw));
            if(Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Programming error in Realm code: "+sw.toString());
            
            throw new EasyAbort((short) 53,
                                (short) 0);
        }
        Enumeration realmUserEnum = tempUserNames.elements();
        while(realmUserEnum.hasMoreElements())
        {
            String userVal = (String)realmUserEnum.nextElement();
            realmUserNames.addElement(userVal);
        }
        realmUsers = realmUserNames;
        // Taken from the realm, not from the vector size.
        matchRealmUsersCounter = tempUserNames.getMatchCount();
    }
    
    /**
     * Starts empty and setMatchingDbUserNames appends to it, so the size checks in the constructor
     * read a filled or empty list, never null.
     */
    private Vector matchingDbUserNames = new Vector();
    private void setMatchingDbUserNames() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "UserInfoQueryRequest.setMatchingDbUserNames");
        
        ResultSet   resultSet   = null;
        ETillArchive etillArchive  = new ETillArchive();
        
        // DISTINCT makes each user appear once even when several permission rows match.
        String selectStmt = "DISTINCT UserName";
        tableName();
        String fromClause = fromClause();
        String whereCondition = whereCondition();
        String orderBy = orderBy();
        
        String queryString =
                    "SELECT " + selectStmt +
                    " FROM " + fromClause +
                    (whereCondition != null ? (" WHERE " + whereCondition) : "") +
                    (orderBy != null ? (" ORDER BY " + orderBy) : "");
        
        try
        {
            try
            {
                resultSet   = etillArchive.beginQuery(queryString);
                String tempUserName = null;
                while(resultSet.next())
                {
                    tempUserName = resultSet.getString("UserName");
                    matchingDbUserNames.addElement(tempUserName);
                }
                Trace.traceDebug("MPF","matchingDbUserName: "+matchingDbUserNames.size());
            }
            finally
            {
                etillArchive.endQuery();
            }
        }
        catch(SQLException e)
        {
                ErrorLog.logError("PMFramework", "0205", e, e.toString());
                
            throw new ETillAbortOperation((short) 14,
                                          (short) 512);
        }
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "UserInfoQueryRequest.setMatchingDbUserNames");
    }
    
    /**
     * resultCount keeps the full count before the object list is cut. For example, 12000 rows with
     * no returnAtMost keep 10000 objects but report 12000.
     */
    protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
    {
        objects = PSServerUserInfo.processQueryResults(this, resultSet);
        resultCount = objects.size();
        if(resultCount > getReturnUsersAtMost())
            objects.setSize(getReturnUsersAtMost());
        // For method 1 the reported count is replaced by the realm's match count.
        if(queryMethodIndex == 1) {
            // Method 1: no merchant, user or role given.
            
            // for query 1. all Realm user names are the matching user names.

            resultCount = matchRealmUsersCounter;
        }
        return resultCount;
    }
}
