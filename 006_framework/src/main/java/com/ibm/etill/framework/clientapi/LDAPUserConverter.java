package com.ibm.etill.framework.clientapi;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class converts the incoming ldap user strings to a format that can be recognized by mycpa. 
 */
public class LDAPUserConverter {
	
	private static final String COPYRIGHT =
		"(c) Copyright International Business Machines Corporation 2000,2001,2003";	
	private static final String LDAP_TOKEN_SEPERATOR = ",";
	private static final String LDAP_USER_INDICATOR = "uid=";
	private static final String LDAP_RECORD_INDICATOR = "=";

	
    /**
     * Check to see if the incoming user is an LDAP user.
     * If the user string contains 'uid=', extract the user element value.
     * If the user string contains '=' but no 'uid=', return null.
     * Otherwise return the user string unchanged.
     */
    public static String checkForLDAPUserID(String userString){
        // A null userString throws NullPointerException here; callers must check for null first.
        String userName = userString;		
        if(userName.indexOf( LDAP_USER_INDICATOR ) != -1)
        {
        	try
			{
        		// With several uid= elements the last one wins, e.g. "cn=a,uid=x,uid=y" yields
        		// "y". An element with spaces, such as " uid=x", does not match.
        		StringTokenizer st = new StringTokenizer( userName, LDAP_TOKEN_SEPERATOR);
				while (st.hasMoreTokens())			
				{
					String uid = st.nextToken();		
					if(uid.startsWith(LDAP_USER_INDICATOR))
					{
						// "uid=jsmith" gives "jsmith"; a bare "uid=" gives the empty string, which
						// callers then reject.
						userName = uid.substring(LDAP_USER_INDICATOR.length());
					}
				}
        	}
        	catch( NoSuchElementException e )
        	{
	           /***
	            * The schema of the incoming LDAP user string contains 'uid=' and 'uid=' should exist in the incoming user string.
	            */
        	}
        }
        else if( userName.indexOf( LDAP_RECORD_INDICATOR ) != -1 )
        {
            /***
             *  We can, of course, have a user like 'user='
             *  However, because this looks like an LDAP string without 'uid=', we will assume that this is
             *  an invalid user and not look for it.
             */
        	userName = null;
        }
        
        // Without '=' the string comes back unchanged, so plain user names pass through.
        return userName;
    }
}
