package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.xdm.PSServerUserInfo;
import com.ibm.etill.framework.xdm.PSServerUserInfoConstants;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cache which contains a limited number of Payment Servlet AccessControl user info objects.
 */
public class PSUserCache implements PaymentAPIConstants, PSServerUserInfoConstants
{
	private static String Copyright() { return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; }
	
	
	/**
	 * The cache never holds more than targetSize entries. The initial load is also limited to this
	 * many rows.
	 */
	private int targetSize = 1000;
		// Maximum number of entries; when it is reached, an entry is removed
		// before a new one is added.

	
	private Hashtable userCache = new Hashtable();
		// The user cache itself
	
	
	/**
	 * constructor
	 */
	public PSUserCache() throws EasyAbort
	{
		initializeCache();

	    if (Trace.isAnyoneTracing())
	    {
	        Trace.traceDebug("MPF", "Initial number of users in the user cache: " + userCache.size() );
	    }
	}

	
	/**
	 * Get the Hashtable
	 */
	synchronized public Hashtable getUserCache()
	{
		return userCache;
	}


	/**
	 * Get a user object out of cache
	 * if not found, read in single row from DB, if not found there either, returns null
	 */
	synchronized public UserInfo get(String userName) throws EasyAbort
	{
		UserInfo userInfo = (UserInfo) userCache.get(userName);

	    if (userInfo != null)
	    {
	    	return userInfo;
	    }

	    if (Trace.isAnyoneTracing())
	    {
	        Trace.traceDebug("MPF", "User " + userName + " is not in the cache. Will load from database." );
	    }

		// get user from the database

		String dbUserName = AccessControl.realUseridToDbUserid(userName);

	    ETillArchive db = new ETillArchive();
	    try
	    {
            // quotes are doubled so the user name stays inside the SQL string literal
            String sqlQuery = "SELECT * FROM " + 
                    ETillArchive.geteTillDatabaseOwner() + "." + "ETUSERPERMVIEW" + " WHERE " + 
	                "UserName" + " = " +
	                 "'" + (dbUserName == null ? null : dbUserName.replace("'", "''")) + "'";

	        // Query the database
	        ResultSet rs = db.beginQuery(sqlQuery);
	        Vector objects = PSServerUserInfo.query(rs, null);

		    // At most one row is expected.
	        if (objects != null && objects.size() != 0)
	        {
				PSServerUserInfo pssUserInfo;
				pssUserInfo = (PSServerUserInfo) objects.elementAt(0);

				String[] merchNumbers;
				if (pssUserInfo.getMerchantNumbers() != null)
				{
				    merchNumbers = new String[pssUserInfo.getMerchantNumbers().size()];

				    for (int j = 0; j < pssUserInfo.getMerchantNumbers().size();j++)
				    {
				        merchNumbers[j] = (String) pssUserInfo.getMerchantNumbers().elementAt(j);
				    }
				}
				else
				{
		             merchNumbers = null;
				}

				userInfo = new UserInfo(pssUserInfo.getUserName(), merchNumbers, pssUserInfo.getRoles(),pssUserInfo.isEnabled());

				// put throws ETillFrameworkException if the key is already present. This is
				// reached only on a miss, but the key here is the database user name, which may
				// differ from userName.
				put( pssUserInfo.getUserName(), userInfo );
		    } // if (objects
	    } // try
	    catch (SQLException e)
	    {
	        if ( Trace.isAnyoneTracing() ) { Trace.traceDebug("MPF", "Caught an SQL exception, bad update of cache:" + e.toString()); }
	        throw new EasyAbort( (short)14, (short)512 );
	    }
	    catch (ETillAbortOperation e)
	    {
	        if ( Trace.isAnyoneTracing() ) { Trace.traceDebug("MPF", "Caught an SQL exception, bad update of cache:" + e.toString()); }
	        throw new EasyAbort( (short)14, (short)512 );
	    }
	    finally 
	    {
	        try
	        {
	            if (Trace.isAnyoneTracing()) { Trace.traceDebug("MPF", "ending query ..."); }
	            db.endQuery();
	            if (Trace.isAnyoneTracing()) { Trace.traceDebug("MPF", "ended query ..."); }
	        } catch (Exception e)
	        {
	            if (Trace.isAnyoneTracing()){ Trace.traceDebug("MPF", "ended query badly ..."); }
	            throw new EasyAbort( (short)14, (short)512 );
	        }
	    }
		return userInfo;
	} // get


	/**
	 * Put a userInfo object into cache
	 */
	synchronized public void put(Object key, Object object)
	{
		UserInfo entry = (UserInfo) userCache.get(key);
		if (entry != null)
		{
			throw new ETillFrameworkException();
		}

		// When the cache is full, it evicts whichever key the Hashtable enumerates first, which is
		// arbitrary, not the oldest entry.
		if (userCache.size() >= targetSize)
		{
			// make room by evicting another entry
			userCache.remove(userCache.keys().nextElement());
		}
		userCache.put(key, object);
	} // put



	/**
	 * Remove a userInfo object from the cache
	 */
	synchronized public void remove(Object key)
	{
		userCache.remove(key);
	}

	
	/**
	 * Initialize the cache at system startup
	 */
       public void initializeCache() throws EasyAbort
       {
	    
	    if (Trace.isAnyoneTracing()){
		Trace.traceDebug( "MPF", "initializeCache() ..." );
	    }
	    
	    //Create a new hashtable to hold the rows
	    Hashtable newHash = new Hashtable();
	    
	    //Query the database
	    //open database
	    ETillArchive db = new ETillArchive();
	    
	    boolean badupdate	= false;
	    Exception badupdateException	= null;
	    
	    //build sql query
	    try{
		if(Trace.isAnyoneTracing()){Trace.traceDebug("MPF","reading from permissions view:ETUSERPERMVIEW  ...");}
		
		
		String sqlQuery = "SELECT * FROM " + 
		    ETillArchive.geteTillDatabaseOwner() + "." + "ETUSERPERMVIEW" +				
		    " ORDER BY " + "UserName";
		
		// The query is ordered by user name with a row limit of targetSize, so at most the first
		// 1000 names are preloaded. Others are loaded on demand by get.
		ResultSet rs = db.beginQuery(sqlQuery, new Integer(targetSize));
		
		//On return, the entries are sorted by user name.
		
		Vector objects = PSServerUserInfo.query(rs, null);
		if (objects != null)
		    {
			PSServerUserInfo pssUserInfo;
			for(int i=0; i<objects.size();i++)
			    {
				pssUserInfo = (PSServerUserInfo)objects.elementAt(i);
				String[] merchNumbers;
				
				if (pssUserInfo.getMerchantNumbers() != null)
				{
				    merchNumbers = new String[pssUserInfo.getMerchantNumbers().size()];

				    for (int j = 0; j < pssUserInfo.getMerchantNumbers().size();j++)
				    {
				        merchNumbers[j] = (String) pssUserInfo.getMerchantNumbers().elementAt(j);
				    }
				}
				else
				{
		             merchNumbers = null;
				}

				newHash.put(pssUserInfo.getUserName(), 
					new UserInfo(pssUserInfo.getUserName(),
							merchNumbers,
							pssUserInfo.getRoles(),
							pssUserInfo.isEnabled()));
				    
			    }//  for
		    } // if (objects != null)
	    }//try
	    catch (SQLException e)
	    {
	        if ( Trace.isAnyoneTracing() ) { Trace.traceDebug("MPF", "Caught an SQL exception, bad update of cache:" + e.toString()); }
	        badupdate = true;
	        badupdateException = e;
        }
	    catch (ETillAbortOperation e)
	    {
	        if ( Trace.isAnyoneTracing() ) { Trace.traceDebug("MPF", "Caught an SQL exception, bad update of cache:" + e.toString()); }
	        badupdate = true;
	        badupdateException = e;
    	}
	    finally{
		try{
		    if(Trace.isAnyoneTracing()){Trace.traceDebug("MPF","ending query ...");}
		    db.endQuery();
		    if(Trace.isAnyoneTracing()){Trace.traceDebug("MPF","ended query ...");}
		}catch(Exception e){
		    if(Trace.isAnyoneTracing()){Trace.traceDebug("MPF","ended query badly ...");}
		    badupdate = true;
		    badupdateException = e;
		}
	    }
	    
	    if (!badupdate)
	    {
	    	if(Trace.isAnyoneTracing()){Trace.traceDebug("MPF", "replacing permissions cache after good update ...");}
	    	refreshCache(newHash);
	    }
	    else
	    {
	        if(Trace.isAnyoneTracing()){Trace.traceDebug("MPF", "Refresh of user permissions failed because of database communication failure ... signalling exception after bad update.");}

	        /* Without the permissions the system cannot run:
	         * log the problem and fail.
	         */
	        ErrorLog.logError("PMFramework", "0622", badupdateException, "ETUSERPERMISSIONS", badupdateException.toString());
	        throw new EasyAbort( (short)14, (short)512 );
	    }
	} // initializeCache
    
       /**
        * Replaces the whole table reference under the lock. A table obtained earlier from
        * getUserCache keeps pointing at the old contents.
        */
       synchronized public void refreshCache(Hashtable newHash)
       {
               userCache = newHash;
       } // refreshCache

} // Class PSUserCache
