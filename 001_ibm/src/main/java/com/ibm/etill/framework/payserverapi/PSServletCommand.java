/*
 * Validates and runs one user-administration servlet command, either MODIFYUSERSTATUS or
 * SETUSERACCESSRIGHTS. processCommand first calls readCommand, which copies the request's key
 * table into instance fields and counters. The check methods then read those fields, and
 * PSUserAdmin applies the accepted change. Any check failure is thrown as EasyAbort and caught
 * once in processCommand, which returns it as a ReturnCodes pair. The counters are never reset, so
 * a second call on the same instance would add to the first call's counts.
 */
package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.FrameworkReturnCodes;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.realm.PaymentServletRealm;

import java.util.Enumeration;
import java.util.Hashtable;

public class PSServletCommand implements PaymentServletConstants, PaymentAPIConstants, FrameworkReturnCodes
{

   private static String Copyright() { return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; }

   /**
    * Holds every USER value; m_user keeps only the first, and that is the user being changed.
    */
   private String[] m_users = null;
   private String m_user;
   private String m_password;
   private String m_enabled;
   private String[] m_merchantNumbers = null;
   private String m_merchantNames;
   private String[] m_roles;
   /**
    * Each counter is the total number of values seen for its key, so a key sent twice counts 2;
    * the checks reject 0 for required keys and more than 1 for single-valued keys.
    */
   private int usercount = 0;
   private int merchcount = 0;
   private int rolecount = 0;
   private int passwordcount = 0;
   private int enabledcount = 0;
   private int othercount = 0;
   /**
    * Flag set for the requested role; checkRoles sets at most one flag, and
    * checkMerchantNumberForPSAdmin reads it, so checkRoles must run first.
    */
   private Roles changeRoles = new Roles();
   
   /**
    * Here user is the caller performing the change, not the target, which comes from the USER key;
    * the result is the first failing check's codes, or 0/0 on success.
    */
   public ReturnCodes processCommand( Hashtable htCommandKeys, String strOperationUpperCased, String user, PaymentServletRealm realm )
   {

      ReturnCodes rc = null;

      // read the command
      readCommand( htCommandKeys );
      
      // In a case-insensitive realm the target user is lower-cased before any lookup. If no USER
      // key was sent, m_user is null and is left for the user-name check to report.
      if ( !realm.isCaseSensitiveRealm() && m_user != null )
      {
         m_user = m_user.toLowerCase();
      }

      try
      {
         // check the user names
         rc = AccessControl.checkUserName( usercount, m_users, strOperationUpperCased );
         if ( rc != null )
         {
            // Rethrowing sends every failure through the single catch below, so all errors become
            // return codes in one place.
            throw new EasyAbort(rc.rc1, rc.rc2);
         }

         if ( strOperationUpperCased.equals( "MODIFYUSERSTATUS" ) )
         {
            checkEnabled( );
            PSUserAdmin.modifyUserStatus( m_user, m_enabled );
         }
         
         else if ( strOperationUpperCased.equals( "SETUSERACCESSRIGHTS" ))
         {
            checkRoles();
            // Must follow checkRoles because it decides by the roles collected in changeRoles.
            checkMerchantNumberForPSAdmin( user, strOperationUpperCased );
            PSUserAdmin.setUserAccessRights( m_user, m_merchantNumbers, m_roles, realm );
         }

         else
         {
            //        	 there is a servlet function with no code to handle it
                if (Trace.isAnyoneTracing())
                {
                     Trace.traceDebug("MPF", "PANIC: Servlet function but no code to handle it: " + strOperationUpperCased );
                }
                // Any other operation name ends here with codes 7/530.
                throw new EasyAbort( (short)7, (short)530);
         }

      }
      catch (EasyAbort ex)
      {
              // save the return code
              rc = new ReturnCodes(ex.rc1, ex.rc2);
      }
      // set default if not set
      if (rc == null)
      {
              // Reached only when no check threw, giving the success pair 0/0.
              rc = new ReturnCodes((short)0, (short)0);
      }

      return rc;

   } // processCommand

   /**
    * For USER, PASSWORD and ENABLED only the first value is kept, while MERCHANTNUMBER and ROLE
    * keep the whole array; values of any other key are only counted in othercount.
    */
   private void readCommand(Hashtable htCommandKeys)
   {
   	 
       for (Enumeration enCmdKeys = htCommandKeys.keys(); enCmdKeys.hasMoreElements();)
       {
           String key = (String) enCmdKeys.nextElement();
           String[] valuearray = (String[]) htCommandKeys.get(key);
           if (key.equals("USER"))
           {
               usercount += valuearray.length; 
               m_user = valuearray[0];
               m_users = valuearray;
               continue;
           }
           if (key.equals("MERCHANTNUMBER"))
           {
               merchcount += valuearray.length; 
               m_merchantNumbers = valuearray;
               continue;
           }
           if (key.equals("PASSWORD"))
           {
               passwordcount += valuearray.length; 
               m_password = valuearray[0];
               continue;
           }
           if (key.equals("ROLE"))
           {
               rolecount += valuearray.length;  
               m_roles = valuearray;                  
               continue;
           }
           if (key.equals("ENABLED"))
           {
               enabledcount += valuearray.length;  
               m_enabled = valuearray[0];      
               continue;
           }
           othercount += valuearray.length;
           String s = valuearray[0];
       }


   }// readCommand


	/**
	 * ENABLED must appear exactly once, be non-empty, parse as an integer and be 0 or 1; e.g. "2"
	 * gives 7/620, "yes" gives 6/620 and two values give 54/620.
	 */
	private void checkEnabled( ) throws EasyAbort
	{
		
		// check number of enabled's in the command
		if ( enabledcount == 0 )
		{
		   throw new EasyAbort( (short)3, (short)620 );
		}
		else if ( enabledcount > 1 )
		{
		   throw new EasyAbort( (short)54, (short)620 );
		}
		
		// value of enabled if present
		if ( m_enabled.length() == 0 )
		{
			throw new EasyAbort( (short)4, (short)620 );
		}
		int enabled_int;
		try
		{
			enabled_int = Integer.parseInt( m_enabled );
		}
		catch( NumberFormatException e )
		{
			throw new EasyAbort( (short)6, (short)620 );
		}
		if ( enabled_int < 0  || enabled_int > 1 )
		{
			throw new EasyAbort( (short)7, (short)620 );
		}
	}	// checkEnabled


	/**
	 * ROLE is optional but may appear at most once; a value such as "3" must lie in 0 to
	 * MAX_ROLES-1 and sets changeRoles.m_Roles[3].
	 */
	private void checkRoles( ) throws EasyAbort
	{
		
		// check only one role specified
		if ( rolecount > 1 )
		{
		   throw new EasyAbort( (short)54, (short)624 );
		}
		
		// translate roles if present
		if ( m_roles != null )
		{
		    if ( m_roles[0].length() == 0 )
		    {
			   throw new EasyAbort( (short)4, (short)624 );
		    }
			int role_int;
			try
			{
				role_int = Integer.parseInt( m_roles[0] );
			}
			catch( NumberFormatException e )
			{
				throw new EasyAbort( (short)6, (short)624 );
			}
			// The range check keeps role_int a valid index into the m_Roles flag array below.
			if ( role_int < 0  || role_int >= Roles.MAX_ROLES )
			{
				throw new EasyAbort( (short)7, (short)624 );
			}
			else
			{
				// add role to the roles in the UserInfo
				changeRoles.m_Roles[role_int] = true;
                if (Trace.isAnyoneTracing())
                {
                	Trace.traceDebug( "MPF", "Roles after checkRole(): " + Roles.toDbString(m_roles) );
                }
			}
		}
        else if (Trace.isAnyoneTracing())
        	{ Trace.traceDebug( "MPF", "Roles after checkRole(): no roles" );
        }
		
	}	// checkRoles
	

	/**
	 * Applies only when the caller holds the payment server admin role; other callers return at
	 * once. Making the target an admin with no merchant-specific role while also sending merchant
	 * numbers fails with 58/110. Granting merchant-specific roles without admin needs merchant
	 * numbers, which AccessControl.checkMerchantNumber then validates. Every other combination
	 * passes.
	 */
	private void checkMerchantNumberForPSAdmin( String user, String strOperationUpperCased ) throws EasyAbort
	{
		// The caller's own entry is read from the access control cache to learn the caller's
		// roles.
		UserInfo doer = PaymentServlet.m_AccessControl.getUserFromCache( user );
        if ( doer == null )	// This should never happen, since a valid administrator 
		{					// would not be denied authentication at this point.
			throw new EasyAbort( (short)7, (short)625 );
		}
		if ( !doer.m_Roles.hasRole( Roles.ROLEID_PAYMENT_SERVER_ADMIN ))
		// The doer is not payment server admin.
		{
			return;
		}
		else if ( changeRoles.m_Roles[ Roles.ROLEID_PAYMENT_SERVER_ADMIN ] && !changeRoles.hasAnyMerchantSpecificRole() && m_merchantNumbers != null )
		// The doer wants to make the user an administrator and also assign merchant numbers. 
		{
			throw new EasyAbort( (short)58, (short)110 );
		}
		else if ( !changeRoles.m_Roles[ Roles.ROLEID_PAYMENT_SERVER_ADMIN ] && changeRoles.hasAnyMerchantSpecificRole() )
		{
			if ( m_merchantNumbers == null )	// no merchant number was specified.
			{
				throw new EasyAbort( (short)3, (short)110 );
	        }	
			ReturnCodes rc = AccessControl.checkMerchantNumber( merchcount, m_merchantNumbers, strOperationUpperCased, true );
			if ( rc != null )
			{
				throw new EasyAbort(rc.rc1, rc.rc2);
			}
		}
        return;
	}	// checkMerchantNumberForPSAdmin

}
