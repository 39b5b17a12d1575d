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

public class UserInfoQueryRequest extends QueryRequest implements PSServerUserInfoConstants {
	private String userName = null;
	private String dbUserName = null;
	private String[] merchantNumbers = null;
	private Integer role = null;
	private String filter = null;
	private Vector realmUsers = null;
	private int matchRealmUsersCounter = 0;	
	private String roleInDbQueryFormat = null;
	//used for case insensitive realm query
	private PaymentServletRealm payServletRealm = null;
	private static Hashtable userInfoSrcMapping = new Hashtable();
	static {
		// Each parameter maps to the code that is reported with its validation errors, and the
		// same codes appear in the validate methods.
		userInfoSrcMapping.put("USER", new Short((short) 625));
		userInfoSrcMapping.put("MERCHANTNUMBER", new Short((short) 110));
		userInfoSrcMapping.put("ROLE", new Short((short) 624));
		userInfoSrcMapping.put("FILTER", new Short((short) 642));
		initializeSrcMapping(userInfoSrcMapping);
	}
	private int queryMethodIndex = 0;
	private Vector matchingDbUserNames = new Vector();
	private Vector lastSetOfMatchingUsers;
	private Vector partialQueryResults;
	
	private static String Copyright() {
		return(" Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001."
			+ "  All Rights Reserved.  "
			+ " US Government Users Restricted Rights - Use, duplication or "
			+ " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
	}	

	public UserInfoQueryRequest(String command, Hashtable parameters, PaymentServletRealm realm)
		throws ETillAbortOperation {
		super(command, parameters, userInfoSrcMapping); 
		payServletRealm = realm;
		
		//Get the parameter values from the request
		userName = getStringParameter("USER");
		if(userName != null)
		{
			// Extract the LDAP user value (if supplied)
			userName = LDAPUserConverter.checkForLDAPUserID(userName);
			
			// validateUserValue needs userName to be non-null, and the converter returns null for
			// strings with '=' but no uid=, so such input throws NullPointerException here.
			validateUserValue();
			
			// Convert to lowercase user name if the user realm is non case sensitive
			if( ! realm.isCaseSensitiveRealm() ) {
				userName = userName.toLowerCase();
			}
			
			// The lowercasing must run before this conversion so the database name matches how
			// non-case-sensitive realm names are stored.
			dbUserName = AccessControl.realUseridToDbUserid( userName );
		}			
		merchantNumbers = getNumericTokenListParameter("MERCHANTNUMBER");		
		role = getIntegerParameter("ROLE");
		if( role != null ) {
			validateRoleValue();
			setRoleInDbQueryFormat( role );
		}
		filter = getStringParameter("FILTER");
		if( filter != null) {
			validateFilter();
		}
		
		// The index picks the strategy: 1 means no user, merchant or role was given, so the realm
		// is listed; 3 means only a user was given; 4 means a filter with no user; 2 covers
		// everything else.
		setQueryMethodIndex();
		Trace.traceDebug("MPF", "Query method index: " + queryMethodIndex);
		//for query 1, get the usernames and matchcount, using realm api
		if(queryMethodIndex == 1) {
			setRealmUsersAndCounter();
		}
		//for query 2, 3 and 4, get a list of matching usernames from the database view
		if(queryMethodIndex == 2 || queryMethodIndex == 3 || queryMethodIndex == 4) {
			setMatchingDbUserNames();
		}
		 
		//for query 1,  if no names returned from realm query, short circuit the db query	
		if( (queryMethodIndex == 1 && realmUsers.size() == 0)
			|| (queryMethodIndex == 2 && (matchingDbUserNames.size() == 0))
			|| (queryMethodIndex == 4  && (matchingDbUserNames.size() == 0))) {
				super.objects = new Vector();
				super.resultCount = 0;
		}
		//for query 3, if no names from db query, skip the final query
		else if((queryMethodIndex == 4  || queryMethodIndex == 3) && matchingDbUserNames.size() == 0) {
			processQueryResults(null);		
		}
		else {
			//otherwise run the final query
			this.query();
		}		
		
	}
	
	/**
	 * Error code 4 means an empty value and 5 means a value that is too long; user names are
	 * limited to 40 characters.
	 */
	public void validateUserValue() throws ETillAbortOperation {
		if( userName.length() == 0) {
			throw new ETillAbortOperation( ((short)4), ((short)625) );
		}
		if( userName.length() > 40 ) {
			throw new ETillAbortOperation( ((short)5), ((short)625) );
		}
	}
	public void validateFilter() throws ETillAbortOperation {
		if( filter.length() == 0) {
			throw new ETillAbortOperation( ((short)4), ((short)642) );
		}
		if( filter.length() > 128 ) {
			throw new ETillAbortOperation( ((short)5), ((short)642) );
		}
	}
	public void validateRoleValue() throws ETillAbortOperation {
		// Valid roles run from 0 to Roles.MAX_ROLES - 1, and setRoleInDbQueryFormat only maps 0 to
		// 3.
		if( role.intValue() < 0 || role.intValue() >= Roles.MAX_ROLES ) {
			throw new ETillAbortOperation( ((short)7), ((short)624) );		
		}
	}	
	
	public void setQueryMethodIndex() throws ETillAbortOperation {
		if( (merchantNumbers == null || merchantNumbers.length == 0) && userName == null && role == null) {
			queryMethodIndex = 1;
		}
		else if( (merchantNumbers == null || merchantNumbers.length == 0) && userName != null && role == null ) {
			queryMethodIndex = 3;
		}
		else if( filter != null && userName == null ) {
			// The user branch is tested first, so a filter is ignored here whenever a user is
			// given.
			queryMethodIndex = 4; //might not need to run query #2 (hitting the view twice), run query 3 if nec
		}
		else {
			queryMethodIndex = 2;
		}
	}	
	
	protected void query() throws ETillAbortOperation {
		if( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionEntry("MPF", "UserInfoQueryRequest.query");
		}
		// This must run first because it sets lastSetOfMatchingUsers, the final batch used in the
		// WHERE clause below.
		queryForPartialResults();
		ETillArchive etillArchive = new ETillArchive();
		String sqlStatement = null;
		String select = selectStatement();
		tableName();
		String from = fromClause();
		String where = whereCondition(lastSetOfMatchingUsers);
		String orderBy = orderBy();
		
		sqlStatement = "SELECT " + select
			+ " FROM " + from
			+ ((where != null) ? (" WHERE " + where) : "")
			+ ((orderBy != null) ? (" ORDER BY " + orderBy) : "");

		try
		{
			ResultSet resultSet = null;
			try
			{
				resultSet = etillArchive.beginQuery(sqlStatement);
				processQueryResults(resultSet);
			}
			finally
			{
				etillArchive.endQuery();
			}
		}
		catch(SQLException e)
		{
			ErrorLog.logError("PMFramework", "0205", e, e.toString());
			throw new ETillAbortOperation((short)14, (short)512);
		}
		if( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionExit("MPF", "UserInfoQueryRequest.query");
		}
	}

	/**
	 * The candidate names are split into batches so that each IN list stays at or under 5000
	 * characters. Every batch except the last is queried here, and its rows are accumulated in
	 * partialQueryResults. The last batch is left for the caller.
	 */
	public void queryForPartialResults() throws ETillAbortOperation { 
		if( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionEntry("MPF", "UserInfoQueryRequest.queryForPartialResults");
		}

		Vector resultSets = null;
		
		ETillArchive etillArchive = new ETillArchive();
		String sqlStatement = null;
		String select = selectStatement();
		tableName();
		String from = fromClause();
		String orderBy = orderBy();
		Vector initialMatchingUsers = null;
		if( queryMethodIndex == 1) {
			initialMatchingUsers = realmUsers;
		}
		else {
			initialMatchingUsers = matchingDbUserNames;
		}	
				
		Vector matchingDbUserNames = new Vector();
				
		//convert to db query input style- not nec here for qyery 2
		
		int accumulatedStringLength = 0;

		boolean lastSet = true;
		
		// The loop removes names from this clone, so it must not touch realmUsers or the field
		// matchingDbUserNames.
		Vector initialMatchingUsersClone = (Vector)initialMatchingUsers.clone();
		
		do {
			accumulatedStringLength = 0;
			lastSet = true;
			matchingDbUserNames.setSize(0);
		
			int index = 0;
			for( index = 0; index < initialMatchingUsersClone.size(); index++) {
				
				String nextDbUserNameString = null;
				
				if( queryMethodIndex == 1) {
					//for query 1, must convert real username to db username
					String nextUser = (String)initialMatchingUsersClone.elementAt(index);
					if( ! payServletRealm.isCaseSensitiveRealm() ) {
						nextUser = nextUser.toLowerCase();
					}				
					
					nextDbUserNameString = 
						AccessControl.realUseridToDbUserid( nextUser );
				}
				else {
					//for query 2, just add the next value
					nextDbUserNameString = 
						(String)initialMatchingUsersClone.elementAt(index);
				}
				
				//account new item length plus 3 extra chars (1 for comma and 2 for apostromphes) 
				accumulatedStringLength += nextDbUserNameString.length() + 3;
					//check to see if the db max size limit has been reached
				if( accumulatedStringLength <= 5000 ) {
					//since not breaking the db max size limit, add to query subset vector			
						matchingDbUserNames.addElement( nextDbUserNameString );
				}
				else {
					//now the query subset is maximized
					
					//set the lastSet boolean to false
					lastSet = false;
					
					//remove all the users from matching users that were added to the query subset
					for( int i = 0; i < index; i++) {
						// Removing elements 0 to index-1 drops exactly the names already batched,
						// so the name that overflowed starts the next batch. A single name longer
						// than 4997 characters never fits, and the loop would not end.
						initialMatchingUsersClone.removeElementAt( 0 );	
					}
					break;
				}
			}
			
			if(lastSet) { //indicates we've now collected all of the relevant information, time to return
				//save the last set of matching user names
				lastSetOfMatchingUsers = matchingDbUserNames;
				// This stays null when every name fit in one batch.
				partialQueryResults = resultSets;
				if( Trace.isAnyoneTracing() ) {
					Trace.traceFunctionExit("MPF", "UserInfoQueryRequest.queryForPartialResults");
				}
				return;
			}

			//Convert matchingDbUserNames to a string			
			String where = whereCondition(matchingDbUserNames);
	
			//query using a partial result set
			sqlStatement = "SELECT " + select
				+ " FROM " + from
				+ ((where != null) ? (" WHERE " + where) : "")
				+ ((orderBy != null) ? (" ORDER BY " + orderBy) : "");

			try
			{
				ResultSet resultSet = null;
				try
				{
					resultSet = etillArchive.beginQuery(sqlStatement);
					resultSets = PSServerUserInfo.query(resultSet, resultSets);
				}
				finally
				{
					etillArchive.endQuery();
				}
			}
			catch(SQLException e)
			{
				ErrorLog.logError("PMFramework", "0205", e, e.toString());
				throw new ETillAbortOperation((short)14, (short)512);
			}
		}while(lastSet == false);

	}
	
	public Vector query2() throws ETillAbortOperation {
		if( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionEntry("MPF", "UserInfoQueryRequest.query2");
		}
		queryForPartialResults();
		Vector resultSets = null;
		
		ETillArchive etillArchive = new ETillArchive();
		String sqlStatement = null;
		String select = selectStatement();
		tableName();
		String from = fromClause();
		//Convert matchingDbUserNames to a string
		String where = whereCondition(lastSetOfMatchingUsers);
		String orderBy = orderBy();
		
		//use the same last partial set of results
		
		//query using a partial result set
		sqlStatement = "SELECT " + select
			+ " FROM " + from
			+ ((where != null) ? (" WHERE " + where) : "")
			+ ((orderBy != null) ? (" ORDER BY " + orderBy) : "");

		try
		{
			ResultSet resultSet = null;
			try
			{
				resultSet = etillArchive.beginQuery(sqlStatement);
				// Rows from the last batch are appended to the results collected from the earlier
				// batches.
				resultSets = PSServerUserInfo.query(resultSet, partialQueryResults);
			}
			finally
			{
				etillArchive.endQuery();
			}
		}
		catch(SQLException e)
		{
			ErrorLog.logError("PMFramework", "0205", e, e.toString());
			throw new ETillAbortOperation((short)14, (short)512);
		}
		if( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionExit("MPF", "UserInfoQueryRequest.query2");
		}
		return resultSets;
	}

	// The select statement identifies the fields that will be returned from
	// the query.
	protected String selectStatement() {
		return("*");
	}

	protected String tableName() {
		return(ETillArchive.geteTillDatabaseOwner() + "." + "ETUSERPERMVIEW");
	}

	protected String fromClause() {
		return(this.tableName());
	}

	// Returns the values of the where query condition as a
	// String that can be used after the WHERE keyword in the query
	// statement. No WHERE keyword is included in the return value.
	public String whereCondition() {
		QueryCondition condition = new QueryCondition(this);
		
		// A null value is presumably skipped by QueryCondition, so only the parameters that were
		// given narrow the query.
		condition.addTerm("UserName", dbUserName);
		condition.addTerm("Roles", roleInDbQueryFormat, "LIKE");
		condition.addTerm("MerchantName", merchantNumbers);
		return(condition.getCondition());
	}	
	
	// Returns the values of the where query condition as a
	// String that can be used after the WHERE keyword in the query
	// statement. No WHERE keyword is included in the return value.
	public String whereCondition(Vector matchingNames) {
		QueryCondition condition = new QueryCondition(this);
		
		condition.addTerm("UserName", matchingNames, "IN");

		return(condition.getCondition());
	}	

	// Returns the values of the order by clause as a
	// String that can be used after the ORDER BY keyword in the query
	// statement. No ORDER BY keyword is included in the return value.
	protected String orderBy() {
		return("UserName");
	}		
	
	public String getUserName() {
		return(userName);
	}
	public String[] getMerchantNumbers() {
		return(merchantNumbers);
	}
	public Integer getRole() {
		return( role );
	}
	public Vector getRealmUsers() {
		return( realmUsers );
	}
	public PaymentServletRealm getRealm() {
		return( payServletRealm  );
	}
	public int getQueryMethodIndex() {
		return( queryMethodIndex );
	}
	public String getFilter() {
		return(filter);
	}
	public Vector getPartialQueryResults() {
		return(partialQueryResults);
	}	
	
	private void setRoleInDbQueryFormat( Integer role ) { 
		int irole = role.intValue();
		
		if( irole == 0 ) {
			// These are LIKE patterns over the Roles column, with one position per role. Only role
			// 0 ends in %.
			roleInDbQueryFormat = "Y...%";
		}
		if( irole == 1 ) {
			roleInDbQueryFormat = ".Y..";
		}
		if( irole == 2 ) {
			roleInDbQueryFormat = "..Y.";
		}
		if( irole == 3 ) {
			roleInDbQueryFormat = "...Y";
		}
	}	
	
	protected int getReturnUsersAtMost() {
		if( super.returnAtMost != null ) {
			return super.returnAtMost.intValue();
		}
		else {
			// Without a returnAtMost parameter, at most 10000 users are returned.
			return 10000;
		}
	}		
	
	private void setRealmUsersAndCounter( ) throws ETillAbortOperation {
		try {
			getUserNamesAndCounter();
		}
		catch( EasyAbort ea ) {
			throw new ETillAbortOperation( ea.rc1, ea.rc2 );
		}
	}
	
	private void getUserNamesAndCounter() throws EasyAbort {
		Vector realmUserNames = new Vector();		
		UserList tempUserNames = null;
		try {
			if( filter == null ) {
				// Passing "" instead of a filter lists every realm user.
				tempUserNames = payServletRealm.getUserNames("");
			}
			else {
				tempUserNames = payServletRealm.getUserNames( filter );
			}
		} catch( RealmException re) {
			throw new EasyAbort(((short)62), ((short) 1069));
		}
		catch( Throwable t ) {
			StringWriter sw = new StringWriter();
			t.printStackTrace( new PrintWriter( sw ) );
			if(Trace.isAnyoneTracing()) {
				Trace.traceDebug( "MPF", "Programming error in Realm code: " + sw.toString() );
			}
			throw new EasyAbort( ((short)53), ((short)0) );
		}
		
		Enumeration realmEnum = tempUserNames.elements();
		
		while( realmEnum.hasMoreElements() ) {
			String userVal = (String)realmEnum.nextElement();
			realmUserNames.addElement( userVal );
		}
		
		realmUsers = realmUserNames;
		// The realm's match count may exceed the names returned, and processQueryResults reports
		// it for index 1.
		matchRealmUsersCounter = tempUserNames.getMatchCount();
	}	
	private void setMatchingDbUserNames() throws ETillAbortOperation {
		if( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionEntry("MPF", "UserInfoQueryRequest.setMatchingDbUserNames");
		}
				
		ETillArchive etillArchive = new ETillArchive();
		String sqlStatement = null;
		tableName();
		String from = fromClause();
		String where = whereCondition();
		String orderBy = orderBy();
		
		// DISTINCT is needed because the view can hold several rows per user; the result is the
		// candidate list that is later split into batches.
		sqlStatement = "SELECT DISTINCT UserName FROM " + from
			+ ((where != null) ? (" WHERE " + where) : "")
			+ ((orderBy != null) ? (" ORDER BY " + orderBy) : "");

		try
		{
			ResultSet resultSet = null;
			try
			{
				resultSet = etillArchive.beginQuery(sqlStatement);
				while( resultSet.next() ) {
					String tempUserName = resultSet.getString( "UserName" );
					matchingDbUserNames.addElement( (Object)tempUserName );
				}
				Trace.traceDebug("MPF", "matchingDbUserName: " + matchingDbUserNames.size());
			}
			finally
			{
				etillArchive.endQuery();
			}
		}
		catch(SQLException e)
		{
			ErrorLog.logError("PMFramework", "0205", e, e.toString());
			throw new ETillAbortOperation((short)14, (short)512);
		}
		if( Trace.isAnyoneTracing() ) {
			Trace.traceFunctionExit("MPF", "UserInfoQueryRequest.setMatchingDbUserNames");
		}
	}
		
	// Processes the query results into the result objects and returns the result count.
	protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation {
		objects = PSServerUserInfo.processQueryResults(this, resultSet);
		resultCount = objects.size();
		// objects is truncated, but resultCount keeps the full count, so callers can see that more
		// results matched.
		if( resultCount > getReturnUsersAtMost() ) {
			objects.setSize( getReturnUsersAtMost() );
		}
		
		
		if( queryMethodIndex == 1 ) {
			resultCount = matchRealmUsersCounter;
		}	
		
		return(resultCount);
	}	
	
		
}
