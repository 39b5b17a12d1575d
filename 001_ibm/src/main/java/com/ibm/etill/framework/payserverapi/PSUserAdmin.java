/*
 * Applies user status and access-right changes by sending a command to the payment engine and then
 * updating the access control user cache. The cache is changed only after the engine returns rc1
 * 0, and failures are thrown as EasyAbort. The two changing methods are static synchronized, so
 * two changes made through them never interleave. The cache helpers delegate to
 * PaymentServlet.m_AccessControl.
 */
package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.FrameworkReturnCodes;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.realm.PaymentServletRealm;
import com.ibm.etill.framework.realm.RealmException;

import java.util.Hashtable;

public class PSUserAdmin implements PaymentServletConstants, PaymentAPIConstants, FrameworkReturnCodes
{
	
    private static String Copyright() { return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; }

    /**
     * Callers treat a null result as a user unknown to the access control.
     */
    public static UserInfo obtainUser( String m_user ) throws EasyAbort
    {
    	return PaymentServlet.m_AccessControl.getUserFromCache( m_user );
    }

    public static void removeUserFromCache( String m_user )
    {
    	PaymentServlet.m_AccessControl.removeUserFromCache( m_user );
    }

    public static void addUserToCache( String m_user, UserInfo userInfo )
    {
    	PaymentServlet.m_AccessControl.addUserToCache( m_user, userInfo );
    }


  /**
   * The user must already be in the access control, otherwise 2/625; the cached status is set only
   * after the engine accepts the change.
   */
  static public synchronized void modifyUserStatus( String m_user, String m_enabled ) throws EasyAbort
  {

    UserInfo userInfo;

    if ( ( userInfo = obtainUser(m_user) ) != null )
    {

        // The user exists, so change the status to enabled or disabled

        ReturnCodes rc = processCommandInPaymentEngine( "MODIFYUSERSTATUS", m_user, null, null, m_enabled );

        // A nonzero rc1 is an engine failure, and both codes are passed on unchanged.
        if ( rc.rc1 != 0 )
        {
			if (Trace.isAnyoneTracing())
			{
                Trace.traceDebug( "MPF", "ModifyUserStatus for user " + m_user + " failed." );
            }
            throw new EasyAbort(rc.rc1, rc.rc2);
        }
        else {
            userInfo.setUserStatus(m_enabled);
        }
    }
    else
    {
            // The user id is not found in the access control;  abort.
        throw new EasyAbort( (short)2, (short)625 );
    }

  }// modifyUserStatus
 
  
  /**
   * With no roles, an existing user is deleted from the engine and the cache, while an unknown
   * user only has to exist in the realm and nothing is changed. With roles, the realm must know
   * the user (else 62/640). The engine then stores the rights, and the cache entry is created or
   * updated. Realm lookup errors become 62/1069.
   */
  static public synchronized void setUserAccessRights( String m_user, String[] m_merchantNumbers, String[] m_roles, PaymentServletRealm realm ) throws EasyAbort
  {
    ReturnCodes rc = new ReturnCodes( (short)0, (short)0 );

    UserInfo userInfo = obtainUser(m_user);

  	if ( m_roles == null ) //No roles.
    {
      if (userInfo != null) // May delete existing user
      {
        if (Trace.isAnyoneTracing())
        {
           Trace.traceDebug("MPF", "Remove user from the Payment Server access control");
        }
        
        rc = processCommandInPaymentEngine("DELETE_USER", m_user, null, null, null );

        if (rc.rc1 != 0)
        {
          throw new EasyAbort( rc.rc1, rc.rc2 );
        }
        
        // user has been removed successfully
        removeUserFromCache( m_user );
      }
      else // The user is not in the Payment Server access control; fail if the realm does not know the user either.
      {
      	try
      	{
	  	    // A null user skips the realm check, so the call ends without error or change.
	  	    if ( m_user != null && !realm.isUserInRealm( m_user, null ) )	// The user is unknown to the realm
            {
                throw new EasyAbort( (short)2, (short)625 );
            }
      	}
		catch (RealmException ea)
		{
             throw new EasyAbort( (short)62, (short)1069 );
		}
      }
    }
    else	// The lack of roles was handled above; now there are roles.
    {
	  	try
      	{
	  	    if ( !realm.isUserInRealm( m_user, null ) )
		    {
			   throw new EasyAbort(	(short)62, (short)640 );
            }
  	    }
		catch (RealmException ea)
		{
             throw new EasyAbort( (short)62, (short)1069 );
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceDebug( "MPF", "Change/Create user access rights in the Payment Server" );
		}
		// Runs only after the realm check, so rights are never stored for a user the realm lacks.
		rc = processCommandInPaymentEngine( "SETUSERACCESSRIGHTS", m_user, m_merchantNumbers, Roles.toDbString( m_roles ), null );
        if ( rc.rc1 != 0 )
        {
             throw new EasyAbort( rc.rc1, rc.rc2 );
        }

		if (userInfo == null) // Create new user
		{
	       // New cache entries start enabled.
	       userInfo = new UserInfo( m_user, m_merchantNumbers, Roles.toDbString(m_roles), true );
		   addUserToCache( m_user, userInfo );
           // new user has been created
        }
       else // modify existing user
       {
		   userInfo.setUserRoles( Roles.toDbString(m_roles) );
		   userInfo.setMerchantNumbers( m_merchantNumbers );
       }
     }

  }// setUserAccessRights

   
  /**
   * Builds the engine command table: USER is always present in its database form, and
   * MERCHANTNUMBERS, ROLES and ENABLED are added only when their value is non-null. Each value is
   * a one-element String array. The engine's return codes are passed back unchanged.
   */
  static public ReturnCodes processCommandInPaymentEngine(String commandName, String m_user, String[] merchantNumbers, String m_roles, String status)
  {	  	 	 
  	
	Hashtable ht = new Hashtable();
    
	// Convert given user name to what is in database
	String encodedUser = AccessControl.realUseridToDbUserid(m_user);
	String encodedUserArray[] = new String[1];
	encodedUserArray[0] = encodedUser;
	ht.put("USER", encodedUserArray);  
    
    String merchantNumberArray[] = null;
    if(merchantNumbers != null)
    {
       StringBuffer merchantNumberStringBuffer = new StringBuffer(13);
       int i;
       // Joins the numbers with semicolons and no trailing one; e.g. {"A","B","C"} becomes
       // "A;B;C".
       for(i=0; i < merchantNumbers.length - 1; i++)
       {
          merchantNumberStringBuffer.append(merchantNumbers[i] + ";");
       }
       merchantNumberStringBuffer.append(merchantNumbers[i]);
       merchantNumberArray = new String[1];   
       merchantNumberArray[0] = merchantNumberStringBuffer.toString();
       ht.put("MERCHANTNUMBERS", merchantNumberArray);   
    }  
    
  	String m_rolesArray[] = null;
    if (m_roles != null)
    {
         m_rolesArray = new String[1]; 
         m_rolesArray[0] = m_roles;
  	     ht.put("ROLES", m_rolesArray);      
    }
	
  	String statusArray[] = null;
    if (status != null)
    {
         statusArray = new String[1]; 
         statusArray[0] = status;
  	     ht.put("ENABLED", statusArray);      
    }
  	
    
  	PSPaymentAPI psAPI = new PSPaymentAPI();
    ReturnCodes rc = psAPI.doCommand(commandName, ht);  
    return rc;
    
  } // processCommandInPaymentEngine
  
   
} // class PSUserAdmin
