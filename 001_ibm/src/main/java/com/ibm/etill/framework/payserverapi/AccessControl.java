package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.clientapi.Base64utils;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.realm.PaymentServletRealm;
import com.ibm.etill.framework.xdm.PSServerUserInfoConstants;

import java.io.UnsupportedEncodingException;

/**
 * AccessControl contains utilities for figuring out
 * if a particular user is authorized to perform a particular command.
 *
 */
public class AccessControl implements PaymentServletConstants, PaymentAPIConstants, PSServerUserInfoConstants
{

   private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
                                              "  US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; };

/////////////////// Fields ///////////////////////////////////////////////////

   private static String ISO8859_1 = "ISO8859_1";
   private PaymentServletRealm realm;
   private PSUserCache psUserCache;

   /**
    *Class constructor
    * Creates a cache of users
    *@param realm realm to which the filter applies
    */
   public AccessControl(PaymentServletRealm realm) throws EasyAbort {
      this.realm = realm;
      try {
         psUserCache = new PSUserCache();
      } catch(EasyAbort ex) {
         // Only rc1 is overwritten, so the cache's own reason code in rc2 still reaches the
         // caller.
         ex.rc1 = 50;
         throw ex;
      }
   }

   /**
    *isAccessValid
    *
    * Checks if access is ok
    *
    *@param strUpperCasedOperation command
    *@param user user issuing command
    *@param cmdMerchantNumbers array of merchants given as parms to command
    *@param cmdUsers array of users given as parms to command
    *@param cmdRoles array of roles given as parms to command
    *@return ReturnCodes rc code/reason if not authorized, else null
    */
   public ReturnCodes isAccessValid(String strUpperCasedOperation, String user, String[] cmdMerchantNumbers, 
                                    String[] cmdUsers, String[] cmdRoles) {
      if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Checking authorization for user:" + user + ", operation:" + strUpperCasedOperation);

      char authchar;
      UserInfo doer;

      int numCmdMerchants = (cmdMerchantNumbers==null) ? 0 : cmdMerchantNumbers.length;
      int numCmdUsers = (cmdUsers==null) ? 0 : cmdUsers.length;

      // get (or load if we don't have one yet for this Doer)
      //  PSServerUserInfo info ... if we can't find the UserInfo for the Doer on the
      //  server, we can't let him perform any operations because we don't know his
      //  Roles and we can't tell if his access rights!

      try {
        // A failure to load the user is reported with the loader's own codes rather than as a
        // plain denial.
        doer = psUserCache.get(user);
      }
      catch(EasyAbort ea) {
        return new ReturnCodes(ea.rc1 , ea.rc2);
      }

      // A user with no record has no known roles, so nothing can be authorized.
      if (doer==null) {   // doer has no User_Info record
         if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "User performing operation has no roles.  --> not authorized");
         return new ReturnCodes((short) 52, (short) 554);
      }

      if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Checking whether user is enabled:" + user + " enabled:" + doer.m_Enabled);

      if (doer.getEnabled()==false) {
        if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "User performing operation is not enabled.  --> not authorized");
        return new ReturnCodes((short) 52, (short) 626);
      }

      // user is definitely enabled at this point

      // if doer is the administrator role then he can do anything
        if (doer.m_Roles.hasRole(Roles.ROLEID_PAYMENT_SERVER_ADMIN)) {
          if(Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "User has role: " + Roles.roleToTraceString(Roles.ROLEID_PAYMENT_SERVER_ADMIN));
			 // however Payment Server Administrator cannot change their own roles
			 if(strUpperCasedOperation.equals("SETUSERACCESSRIGHTS")){
			 	// The self-change ban matches names with the realm's case rule, so on a
			 	// case-insensitive realm "Admin" and "admin" count as the same user. Without this,
			 	// an administrator could rewrite their own roles, because every other
			 	// administrator command returns null just below.
			 	if((numCmdUsers == 1) && 
				(realm.isCaseSensitiveRealm() ? user.equals(cmdUsers[0]) : user.equalsIgnoreCase(cmdUsers[0]) )){
			 		return new ReturnCodes((short) 52, (short) 554);
			 	}
			 }
            return null;  // Authorized
        }

        // find the first Role the doer holds and check its access code for the operation
        boolean boolAuthorized = false;

        // Index 0 is never tested, and the administrator role was handled above. Because of the
        // unconditional break at the end of the body, only the lowest-numbered role the doer holds
        // decides the outcome; any higher roles are ignored.
        for (int i=1; i< Roles.MAX_ROLES ; i++) {
          if (!doer.m_Roles.hasRole(i))  continue;	// doer does not have role

          if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "User has role: " + Roles.roleToTraceString(i));

          try {
            authchar = Roles.isRoleAuthorizedToPerformOperation(i, strUpperCasedOperation);
          } catch(EasyAbort ex) {
          	return new ReturnCodes(ex.rc1 , ex.rc2);
          }

          if (authchar == Roles.PERMISSION_YES) {
            if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "User has access rights to perform the command.");
            boolAuthorized=true;   // can do the operation
            break;
          }

          if (authchar == Roles.PERMISSION_YES_IF_MERCHANTS_MATCH) { // we need to verify the cmdMerchantNumbers set is a subset of the Doer's merchant numbers
            if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Performing PERMISSION_YES_IF_MERCHANTS_MATCH check.");

            // check the list of merchant numbers given on the command
            ReturnCodes rc = checkMerchantNumber(numCmdMerchants, cmdMerchantNumbers, strUpperCasedOperation, true);
            if (rc != null) {
    		      return rc;
    	     }

            // checkMerchantNumber returned null, so at least one merchant was given and
            // cmdMerchantNumbers is non-null. Every merchant on the command must be among the
            // doer's merchants; one outside them denies the whole command.
            if (doer.m_MerchantNumbers != null && in(cmdMerchantNumbers,doer.m_MerchantNumbers)) {  // if STRCMERCHANTS is a subset of doer's MerchantNumbers set
              if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Merchants matched, user has access rights to perform the command.");
              // yes/match (ie cmd#s are subset/same as doer's merchants)
              boolAuthorized=true;
              break;
            } else {
                if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Merchants DID NOT match");
            }
          } // end if PERMISSION_YES_IF_MERCHANTS_MATCH

          else if (authchar == Roles.PERMISSION_YES_IF_USERS_MATCH) { // we need to verify the user on the command is the Doer
              ReturnCodes rc = checkUserName(numCmdUsers, cmdUsers,strUpperCasedOperation);
              if (rc != null) return rc;

              // we got exactly 1 user this worked before we must have 1 user
              //  or the beginning parm checking would have failed ... and at this
              //  point, We need to make sure we are checking permission for same
              //   UserInfo ID as on the command ...
              if ((cmdUsers.length==1) && (user.equals(cmdUsers[0]))) {
                if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Users matched, user has access rights to perform the command.");
                boolAuthorized=true;
                break;
              } else {
                if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Users DID NOT match.");
              }
          }// end if PERMISSION_YES_IF_USERS_MATCH

          else {
            // check special auth checks
            if(authchar == Roles.PERMISSION_SPECIAL_SETUSERACCESSRIGHTS_AUTHCHECK) {
                if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Performing special setuseraccessrights authcheck for MAs");
                try {
                   // The special checks give the final answer; their result is returned without
                   // falling through to the denial below.
                   return authCheckForMerchantAdminForSetUserAccessRights(doer, cmdMerchantNumbers, cmdUsers, cmdRoles);
                }
                catch (EasyAbort ea) {
                   return new ReturnCodes(ea.rc1, ea.rc2);
                }
            }
            if(authchar == Roles.PERMISSION_SPECIAL_QUERYUSERS_MERCHANTADMIN_AUTHCHECK) {
                if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Performing special QUERYUSERS authcheck for MAs");
                try {
                   return authCheckForMerchantAdminQueryUsers(doer, cmdMerchantNumbers, cmdUsers, cmdRoles);
                }
                catch (EasyAbort ea) {
                   return new ReturnCodes(ea.rc1, ea.rc2);
                }
            }

            // An authorization character that is not recognized is treated like PERMISSION_NO: it
            // is traced, the loop breaks and the command is denied.
            if (authchar != Roles.PERMISSION_NO) {
              if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Authorization character not recognized!! : '"+ authchar +"'");
            }
          }
          // only the first role the doer holds is evaluated
          break;
        }   // end for ..search through roles
        // if we get to this point without authorization, no controlling Role code allowed the
        //  operation to be performed by the doer!
        if (boolAuthorized==false) {
          if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "No roles that user has allows him to perform the command.  --> not authorized");
          return new ReturnCodes((short) 52, (short) 554);
        }

      return null; //we know the doer is authorized to do the command
   }

   /**
    * isSensitiveAccessAllowed
    *
    * Returns true if the user is
    *  authorized to see sensitive
    *  data, otherwise returns false.
    *
    * @param user username
    * @return true if the user is
    *  authorized to see sensitive
    *  data, otherwise false
    */

	public boolean isSensitiveAccessAllowed(String user) {
      // Access is denied unless a record exists and its roles reach the configured sensitivity
      // level. Any EasyAbort while loading the record also leaves access denied.
      boolean result = false;
      try {
         // Check if we have cached the PS user info
         UserInfo doer = psUserCache.get(user);
         // we got a User_Info record ...
		 // if the role attached is the one we expect then we are authorized
		 // to see sensitive data.
         if (doer!=null && doer.m_Roles.hasAtLeastRole(PaymentServlet.getSensitiveAccessLevel())) {
           result = true;
         }
      }
      catch (EasyAbort ea) {
         // user info could not be obtained; access stays denied
      }
	  if(Trace.isAnyoneTracing())
		Trace.traceDebug("MPF", "User "+user + (result ? " is" : " is not") + " allowed to see sensitive data");
      return result;
   }

   /**
    * authCheckForMerchantAdminForSetUserAccessRights
    *
    * @param doer command issuer
    * @param cmdMerchantNumbers array of merchants given as parms to command
    * @param cmdUsers array of users given as parms to command
    * @param cmdRoles array of roles given as parms to command
    * @return ReturnCodes rc code/reason if not authorized, else null
    */
   private ReturnCodes authCheckForMerchantAdminForSetUserAccessRights(UserInfo doer, String[] cmdMerchantNumbers, String[] cmdUsers, String[] cmdRoles) throws EasyAbort
   {
          Roles doerRoles = null;
          Roles doeeRoles = null;
          Roles changeRoles = null;
          Roles commandRoles = null;
          UserInfo doee = null;
          String[] doeeMerchants = null;

          int numCmdMerchants = (cmdMerchantNumbers==null) ? 0 : cmdMerchantNumbers.length;
          int numCmdUsers = (cmdUsers==null) ? 0 : cmdUsers.length;
          int numCmdRoles = (cmdRoles==null) ? 0 : cmdRoles.length;

          // The target user must be named exactly once and be 1 to 40 characters long before the
          // cache is consulted.
          ReturnCodes rc = checkUserName(numCmdUsers, cmdUsers,"setUserAccessRights");
          if (rc != null) return rc;

          // obtain doee roles
          doee = psUserCache.get(cmdUsers[0]);

          // if Merchant Admin is trying to change his own role
          // stop it.
		  if(doer.getUserName().equals(cmdUsers[0])){
			// This comparison is exact, so it does not follow the realm's case rule the way the
			// administrator check in isAccessValid does.
			return new ReturnCodes((short) 52, (short) 554);
		  }

          // A null doee means the target has no record yet. That case is allowed through below as
          // long as the merchant checks pass.
          if(doee != null) {
             doeeRoles = doee.m_Roles;
             doeeMerchants = doee.m_MerchantNumbers;
          }

          // Merchant Admin cannot update roles of a Payment Server Administrator
          if ((doeeRoles != null)
          && doeeRoles.hasRole(Roles.ROLEID_PAYMENT_SERVER_ADMIN) ) {
			return new ReturnCodes((short) 52, (short) 554);
          }

          // check number of CmdRoles
          // create command roles for checking
          commandRoles = new Roles();

          // Only one role may be given. The role must be non-empty and must parse as an int, and
          // setRole must accept it. Any exception here, not only a parse failure, is reported as
          // 6/624.
          if (numCmdRoles == 1) {
             if (cmdRoles[0].length() == 0)
                 return new ReturnCodes((short) 4, (short) 624);
             else
             try {
               int value = Integer.parseInt(cmdRoles[0]);
               commandRoles.setRole(value,true);
             }
             catch (Exception ex) {
                return new ReturnCodes((short) 6, (short) 624);
             }
          } else if (numCmdRoles > 1) {
             if (Trace.isAnyoneTracing())
                 Trace.traceDebug("MPF", "More than 1 role parm found on SetUserAccessRights command");
             return new ReturnCodes((short) 54, (short) 624);
          }

          // if the role parm is not found, only the doee's merchants are checked
          if (numCmdRoles == 0) {
              // With no role parameter there is no merchant parameter check. A target with a
              // record must belong only to merchants the doer also holds, and a target with no
              // record is allowed.
              if (doeeRoles != null) {
                  // check if both doer and doee exist in the same
                  // merchant.  If so, the doer should be able to
                  // change the credential of the doee.
                  if (doeeMerchants != null && in(doeeMerchants,doer.m_MerchantNumbers))
                    return null; //we know the doer is authorized to do the command
                  else
                    // if not in the same merchant, merchant admin
                    // is not allowed to change.
                    return new ReturnCodes((short) 52, (short) 554);
              } else
                  return null;
          } else if (commandRoles.hasRole(Roles.ROLEID_PAYMENT_SERVER_ADMIN)){
			 return new ReturnCodes((short) 52, (short) 554);
		  }

          // check the list of merchant numbers given on the command
          rc = checkMerchantNumber(numCmdMerchants, cmdMerchantNumbers,"SetUserAccessRights", true);
          if (rc != null) {
              return rc;
          } else if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "cmdMerchantNumbers ");

            if (cmdMerchantNumbers != null)
            for (int i = 0; i < cmdMerchantNumbers.length; i++)
               Trace.traceDebug("MPF", cmdMerchantNumbers[i]+",");

            Trace.traceDebug("MPF", "doeeMerchants ");
            if (doeeMerchants != null)
              for (int i = 0; i < doeeMerchants.length; i++)
                Trace.traceDebug("MPF", doeeMerchants[i]+",");

            Trace.traceDebug("MPF", "doer.m_MerchantNumbers ");

            if (doer.m_MerchantNumbers != null)
            for (int i = 0; i < doer.m_MerchantNumbers.length; i++)
               Trace.traceDebug("MPF", doer.m_MerchantNumbers[i]+",");
          }

          // A new target user can only receive roles for merchants the doer already holds.
          if (doeeRoles == null) { // check if the command merchants are the doer's merchants
             if (in(cmdMerchantNumbers,doer.m_MerchantNumbers))
                 return null; //we know the doer is authorized to do the command
             else { // if not the same, then doer can not assign the role to another merchant
                      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Merchant admin. can not assign/remove the role to/from other merchant");
                      return new ReturnCodes((short) 52, (short) 554);
             }
          } else {
             // merchant admin can only change the role of the user who belongs
             // the same merchant
             if (!in(cmdMerchantNumbers,doer.m_MerchantNumbers)
                 || doeeMerchants == null || !in(doeeMerchants,doer.m_MerchantNumbers)
             ) {
                      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Merchant admin. can only change the role for the users in his/her merchant");
                      return new ReturnCodes((short) 52, (short) 554);
             }
             else
                      return null; //we know the doer is authorized to do the command
          }
   }

   /**
    * authCheckForMerchantAdminQueryUsers
    *
    * @param doer command issuer
    * @param cmdMerchantNumbers array of merchants given as parms to command
    * @param cmdUsers array of users given as parms to command
    * @param cmdRoles array of roles given as parms to command
    * @return ReturnCodes rc code/reason if not authorized, else null
    */
   private ReturnCodes authCheckForMerchantAdminQueryUsers(UserInfo doer, String[] cmdMerchantNumbers, String[] cmdUsers, String[] cmdRoles) throws EasyAbort
   {
      int numCmdMerchants = (cmdMerchantNumbers==null) ? 0 : cmdMerchantNumbers.length;
      int numCmdUsers = (cmdUsers==null) ? 0 : cmdUsers.length;
      int numCmdRoles = (cmdRoles==null) ? 0 : cmdRoles.length;
      UserInfo cmdUser = null;
      int cmdRole;

      // Only one role should be used in command string
      if (numCmdRoles > 1) {
         return new ReturnCodes((short) 54, (short) 624);
      }

      // Only one user should be used in command string
      if (numCmdUsers > 1) {
         return new ReturnCodes((short) 54, (short) 625);
      }

      // Merchant Admin should not query for Payment Server Administrator
      if (numCmdRoles != 0) {
         if (cmdRoles[0].length() == 0)
             return new ReturnCodes((short) 4, (short) 624);
         else
         try {
            // Only NumberFormatException is caught here; a role value that parses is then compared
            // directly with the administrator id.
            cmdRole = Integer.parseInt(cmdRoles[0]);
         }
         catch (NumberFormatException e) {
            return new ReturnCodes((short) 6, (short) 624);
         }
         if (cmdRole == Roles.ROLEID_PAYMENT_SERVER_ADMIN) {
            return new ReturnCodes((short) 52, (short) 554);
         }
      }

      // Allow Merchant Admin to query his own
      if ((numCmdUsers == 1) && (doer.m_User.equals(cmdUsers[0]))) {
         if(Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Users matched, user has access rights to perform the command.");
         return null;
      }

      // If Merchant number presents, check if it is the same as the
      // caller. If not, reject.
      if (numCmdMerchants > 1 || numCmdMerchants == 1) {
         // Merchant number presents
         ReturnCodes rc = checkMerchantNumber(numCmdMerchants, cmdMerchantNumbers, "QueryUsers", true);
         if (rc != null) {
            return rc;
         }
         // Merchant number is one of the Merchant Admin's merchant numbers

         if (!in(cmdMerchantNumbers, doer.m_MerchantNumbers)) {
            if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "The queried merchant number is not one of the query issuer's merchant numbers.");
            return new ReturnCodes((short) 52, (short) 554);
         }
         // If User id presents, check if the user is assoicated with the Merchant
         // Admin's merchant. If not, reject.
         if (numCmdUsers != 0) {
            // User id presents
            cmdUser = psUserCache.get(cmdUsers[0]);
            if (cmdUser != null) {
               // User has access rights in Payment Server
               if (cmdUser.m_MerchantNumbers == null || !atLeastOneIsIn(cmdUser.m_MerchantNumbers, doer.m_MerchantNumbers)) {
                  if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "The queried user " + cmdUser.m_User + " does not associate with the query issuer's merchant.");
                  return new ReturnCodes((short) 52, (short) 554);
               }
            }
         }
      }
      else { // No Merchant number presents, check the role and user parms
         // Without a merchant, only a user who has no record may be queried. A role filter, a user
         // who has a record, or an empty query is rejected.
         if (numCmdRoles != 0) {
            if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "The role parameter should not be specified when the merchant number is not specified.");
            return new ReturnCodes((short) 52, (short) 554);
         }

         if (numCmdUsers != 0) {
            // If User id is not null, reject when the queried user has
            // access rights in the Payment Server. Otherwise, pass.
            if (cmdUsers[0].length() == 0)
                return new ReturnCodes((short) 4, (short) 625);

            cmdUser = psUserCache.get(cmdUsers[0]);
            if (cmdUser != null) {
                if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Queried user has the access rights in the Payment Server.");
               return new ReturnCodes((short) 52, (short) 554);
            }
         }
         else {
            // both merchant number and user id are null; reject the query
            return new ReturnCodes((short) 52, (short) 554);
         }
      }
      return null; //we know the doer is authorized to do the command
   }

   /**
    * checkMerchantNumber
    *
    * Checks to ensure that the merchant number
    *   is valid.
    *
    * @param numCmdMerchants number of merchants on command
    * @param cmdMerchantNumbers array of merchants given as parms to command
    * @param strUpperCasedOperation command
    * @param multipleAllowed is having multiple merchants allowed
    * @return ReturnCodes rc code/reason if not authorized, else null
    */
   public static ReturnCodes checkMerchantNumber(int numCmdMerchants, String[] cmdMerchantNumbers, String strUpperCasedOperation, boolean multipleAllowed) {
    // Each number must be 1 to 9 characters, parse as a positive int and have no leading zero.
    // Nine digits at most, 999,999,999, always fits in an int, so the length test keeps parseInt
    // from overflowing. For example, "0" and "-5" give 7, "007" gives 6 and "12a" gives 6.
    if (numCmdMerchants == 1) {
       if (cmdMerchantNumbers[0].length() == 0)
           return new ReturnCodes((short) 4, (short) 110);
       else if (cmdMerchantNumbers[0].length() > 9)
           return new ReturnCodes((short) 5, (short) 110);
       else
       try {
         int merchant = Integer.parseInt(cmdMerchantNumbers[0]);
         if (merchant <= 0) {
           return new ReturnCodes((short) 7, (short) 110);
         }
         if (cmdMerchantNumbers[0].startsWith("0")) {
          return new ReturnCodes((short) 6, (short) 110);
         }
       }
       catch (NumberFormatException e) {
        return new ReturnCodes((short) 6, (short) 110);
       }
    } else {
       // In this branch the count is not 1, so a count of 1 or less here means no merchant was
       // given.
       if (numCmdMerchants <= 1) {
          if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "No Merchant parm found on "+ strUpperCasedOperation + " command");
          return new ReturnCodes((short) 3, (short) 110);
       } else if (!multipleAllowed) {
          if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "More than 1 Merchant parm found on "+ strUpperCasedOperation + " command");
          return new ReturnCodes((short) 54, (short) 110);
       }
       // Every entry is validated, and the first bad one decides the returned code.
       for (int i=0;i<numCmdMerchants;i++)
       {
       if (cmdMerchantNumbers[i].length() == 0)
           return new ReturnCodes((short) 4, (short) 110);
       else if (cmdMerchantNumbers[i].length() > 9)
           return new ReturnCodes((short) 5, (short) 110);
       else
       try {
         int merchant = Integer.parseInt(cmdMerchantNumbers[i]);
         if (merchant <= 0) {
           return new ReturnCodes((short) 7, (short) 110);
         }
         if (cmdMerchantNumbers[i].startsWith("0")) {
          return new ReturnCodes((short) 6, (short) 110);
         }
       }
       catch (NumberFormatException e) {
        return new ReturnCodes((short) 6, (short) 110);
       }
   }

    }
    return null; // no error
   }

   /**
    * checkUserName
    *
    * Checks to ensure that the username is valid
    *
    * @param numCmdUsers number of users in command
    * @param cmdUsers array of users given as parms to command
    * @param strUpperCasedOperation command
    * @return ReturnCodes rc code/reason if not authorized, else null
    */
   public static ReturnCodes checkUserName(int numCmdUsers, String[] cmdUsers, String strUpperCasedOperation) {
    // the doers (users) need to be specified and the doers must number one
    if (numCmdUsers == 1) {
         // only 1 Doer parm found on command...
         if (cmdUsers[0].length() == 0)
            return new ReturnCodes((short) 4, (short) 625);
         // A user name must be 1 to 40 characters long. A count of 0 gives 3/625 and a count above
         // 1 gives 54/625.
         if (cmdUsers[0].length() > 40)
           return new ReturnCodes((short) 5, (short) 625);
    } else {
       if (numCmdUsers == 0) {
           if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "No USER parm found on "+ strUpperCasedOperation + " command");
           return new ReturnCodes((short) 3, (short) 625);
       }
       else {
           // more than 1 doer on the command
           if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "More than 1 USER parm found on "+ strUpperCasedOperation + " command");
           return new ReturnCodes((short) 54, (short) 625);
       }
    }
    return null; // no error
   }


   // see if all the strings in set1 are in set2..
   // WHEN FINISHED: if we have items remaining in set1 that still do not have matches in set2 then we
   //        know set1 is NOT a subset of set2

   /**
    * in:  tests whether set 1 is a subset of set 2
    *
    * @param set1 "set 1"
    * @param set2 "set 2"
    * @return true if set 1 is subset of set 2
    */
   private boolean in(String[] set1, String[] set2) {
      // An empty set1 is always a subset and returns true. Duplicates and ordering do not matter.
      // Both arrays must be non-null, because they are read without a check.
      for (int i = 0; i < set1.length; i++) {
        boolean aIsInb = false;
        for (int j = 0; j < set2.length; j++) {
          if (set1[i].equals(set2[j])) {
            aIsInb = true;
            break;
          }
        }
        if (!aIsInb) {
          return false; // set1[i] not found in set2
        }
      }

      return true; // if we get this far ... we can assume that everything matched!
    }

   // see if at least one of the strings in set1 are in set2..

   /**
    * atLeastOneIsIn
    *
    * @param set1 "set 1" (smaller set)
    * @param set2 "set 2" (larger set)
    * @return true if at least one item in set 1 is in set 2
    */
   private boolean atLeastOneIsIn(String[] set1, String[] set2) {
      // This returns false when either array is empty. Both arrays must be non-null.
      for (int i = 0; i < set1.length; i++) {
        for (int j = 0; j < set2.length; j++) {
          if (set1[i].equals(set2[j])) {
            return true;
          }
        }
      }

      // if we get this far ... no matches
      return false;
    }



    /**
     * Encodes the UTF-8 bytes of the name as base64. ISO8859_1 maps each byte to exactly one char,
     * so the ASCII base64 text is kept unchanged. A null input gives "". If the encoding is not
     * supported, the failure is only traced and "" is returned.
     */
    public static String realUseridToDbUserid(String realUserid)
    {
       String dbUserid = "";
       if (realUserid != null) {
          try {
             byte ba1[] = realUserid.getBytes("UTF8");
             byte ba2[] = Base64utils.base64encode(ba1);
             dbUserid = new String(ba2, ISO8859_1);
          } catch (UnsupportedEncodingException ex) {
              if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "PANIC" + ex.toString());
          }
       }
       return dbUserid;
    }

    /**
     * This reverses realUseridToDbUserid using the same two charsets in the opposite order. A null
     * input, or an unsupported encoding, gives "".
     */
    public static String dbUseridToRealUserid(String dbUserid)
    {
       String realUserid = "";
       if (dbUserid != null) {
          try {
             byte ba1[] = dbUserid.getBytes(ISO8859_1);
             byte ba2[] = Base64utils.base64decode(ba1);
             realUserid = new String(ba2, "UTF8");
          } catch (UnsupportedEncodingException ex) {
              if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "PANIC" + ex.toString());
          }
       }
       return realUserid;
    }

    /**
     * Drop the cached entry so that the next get reloads it, for example after the user's rights
     * change.
     */
    public void removeUserFromCache(String user)
    {
        psUserCache.remove(user);
    }

    public UserInfo getUserFromCache(String user)
       throws EasyAbort {
        return psUserCache.get(user);
    }

    public void addUserToCache(String user, UserInfo userInfo){
        psUserCache.put(user, userInfo);
    }
}
