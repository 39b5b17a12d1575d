package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.FrameworkReturnCodes;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;

import java.util.Hashtable;

/**
 * class Roles
 * 
 * Used for verifying that a user has appropriate role(s)
 * to call SystemServices methods.
 */

public class Roles implements Cloneable, FrameworkReturnCodes, PaymentAPIConstants, PaymentServletConstants
{
  private static final String COPYRIGHT = " Licensed Materials - Property of Acme "
                               + "(c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved.  "
                               + " US Government Users Restricted Rights - "
                               + "Use, duplication or  disclosure restricted "
                               + "by GSA ADP Schedule Contract with Acme Corp.";
                               
  /* Methodology for determining if a role has access:
  **
  **  1. Given an operation method (such as MODIFYSYSTEMCASSETTEOBJECT).  See the htOperationToIndex
  **     hashtable for the full list of operations
  **  2. Find the symbolic integer defining that operation, such as MODIFYSYSTEMCASSETTEOBJECT = 25.
  **  3. The number is then used as an index into each of the Role definitions, looking at the
  **     character at that index.  A 'Y' means yes, the role is allowed to perform that operation
  **     without restriction, a '.' means it is NOT allowed.  The other characters are the
  **     conditional permissions listed below.
  */
  private static Hashtable htOperationToIndex = new Hashtable();
  
  static
  {
    // Each index is a character position in every RoleDefinitions string. Renumbering an entry or
    // inserting one in the middle shifts the meaning of every later column for every role.
    htOperationToIndex.put("ABOUT",Integer.valueOf(0));
    htOperationToIndex.put("RECEIVEPAYMENT",Integer.valueOf(1));
    htOperationToIndex.put("ACCEPTPAYMENT",Integer.valueOf(2));
    htOperationToIndex.put("APPROVE",Integer.valueOf(3));
    htOperationToIndex.put("APPROVEREVERSAL",Integer.valueOf(4));
    htOperationToIndex.put("DEPOSIT",Integer.valueOf(5));
    htOperationToIndex.put("DEPOSITREVERSAL",Integer.valueOf(6));
    htOperationToIndex.put("REFUND",Integer.valueOf(7));
    htOperationToIndex.put("REFUNDREVERSAL",Integer.valueOf(8));
    htOperationToIndex.put("BATCHOPEN",Integer.valueOf(9));
    htOperationToIndex.put("BATCHCLOSE",Integer.valueOf(10));
    htOperationToIndex.put("STOP",Integer.valueOf(11));
    htOperationToIndex.put("MODIFYPAYSERVER",Integer.valueOf(12));
    htOperationToIndex.put("MODIFYCASSETTE",Integer.valueOf(13));
    htOperationToIndex.put("CREATEMERCHANT",Integer.valueOf(14));
    htOperationToIndex.put("DELETEMERCHANT",Integer.valueOf(15));
    htOperationToIndex.put("MODIFYMERCHANT",Integer.valueOf(16));
    htOperationToIndex.put("CREATEPAYSYSTEM",Integer.valueOf(17));
    htOperationToIndex.put("DELETEPAYSYSTEM",Integer.valueOf(18));
    htOperationToIndex.put("MODIFYPAYSYSTEM",Integer.valueOf(19));
    htOperationToIndex.put("CREATEACCOUNT",Integer.valueOf(20));
    htOperationToIndex.put("DELETEACCOUNT",Integer.valueOf(21));
    htOperationToIndex.put("MODIFYACCOUNT",Integer.valueOf(22));
    htOperationToIndex.put("CREATESYSTEMCASSETTEOBJECT",Integer.valueOf(23));
    htOperationToIndex.put("DELETESYSTEMCASSETTEOBJECT",Integer.valueOf(24));
    htOperationToIndex.put("MODIFYSYSTEMCASSETTEOBJECT",Integer.valueOf(25));
    htOperationToIndex.put("CREATEMERCHANTCASSETTEOBJECT",Integer.valueOf(26));
    htOperationToIndex.put("DELETEMERCHANTCASSETTEOBJECT",Integer.valueOf(27));
    htOperationToIndex.put("MODIFYMERCHANTCASSETTEOBJECT",Integer.valueOf(28));
    htOperationToIndex.put("MODIFYUSERSTATUS",Integer.valueOf(29));
    htOperationToIndex.put("SETUSERACCESSRIGHTS",Integer.valueOf(30));
    htOperationToIndex.put("QUERYUSERS",Integer.valueOf(31));
    htOperationToIndex.put("QUERYPAYMENTSERVER",Integer.valueOf(32));
    htOperationToIndex.put("QUERYMERCHANTS",Integer.valueOf(33));
    htOperationToIndex.put("QUERYCASSETTES",Integer.valueOf(34));
    htOperationToIndex.put("QUERYPAYSYSTEMS",Integer.valueOf(35));
    htOperationToIndex.put("QUERYACCOUNTS",Integer.valueOf(36));
    htOperationToIndex.put("QUERYORDERS",Integer.valueOf(37));
    htOperationToIndex.put("QUERYPAYMENTS",Integer.valueOf(38));
    htOperationToIndex.put("QUERYCREDITS",Integer.valueOf(39));
    htOperationToIndex.put("QUERYBATCHES",Integer.valueOf(40));
    htOperationToIndex.put("CREATEMEREVENTLISTENER",Integer.valueOf(41));
    htOperationToIndex.put("MODIFYMEREVENTLISTENER",Integer.valueOf(42));
    htOperationToIndex.put("DELETEMEREVENTLISTENER",Integer.valueOf(43));
    htOperationToIndex.put("CREATESNMEVENTLISTENER",Integer.valueOf(44));
    htOperationToIndex.put("MODIFYSNMEVENTLISTENER",Integer.valueOf(45));
    htOperationToIndex.put("DELETESNMEVENTLISTENER",Integer.valueOf(46));
    htOperationToIndex.put("QUERYEVENTLISTENERS",Integer.valueOf(47));
    htOperationToIndex.put("CANCELORDER",Integer.valueOf(48));
    htOperationToIndex.put("CLOSEORDER",Integer.valueOf(49));
    htOperationToIndex.put("DELETEBATCH",Integer.valueOf(50));    
    htOperationToIndex.put("BATCHPURGE",Integer.valueOf(51));
    htOperationToIndex.put("CASSETTECONTROL",Integer.valueOf(52));
  }

  /*
  **  Allowed characters defining a role's access to an operation
  **
  */

  public static char PERMISSION_YES = 'Y';  /* Yes they have permission */
  /**
   * 'M' and 'u' grant access only after the caller checks that the merchant or user being accessed
   * is within the user's scope; isRoleAuthorizedToPerformOperation returns the character and does
   * not do that check.
   */
  public static char PERMISSION_YES_IF_MERCHANTS_MATCH = 'M';
  public static char PERMISSION_YES_IF_USERS_MATCH = 'u';
  public static char PERMISSION_SPECIAL_SETUSERACCESSRIGHTS_AUTHCHECK = 'a'; /* Need to do a
                                                                              * SPECIAL authorization
                                                                              * check for setUserAccessRights */
  public static char PERMISSION_SPECIAL_QUERYUSERS_MERCHANTADMIN_AUTHCHECK = 'm';/* Need to do a SPECIAL
                                                                                  * authorization check to
                                                                                  * see if they have
                                                                                  * MERCHANT_ADMIN rights.
                                                                                  * (for queryUsers) */
  public static char PERMISSION_NO = '.';   /* No they don't get permission */

  public static int ROLEID_PAYMENT_SERVER_ADMIN = 0;
  public static int ROLEID_MERCHANT_ADMIN = 1;
  public static int ROLEID_SUPERVISOR = 2;
  public static int ROLEID_CLERK = 3;
  /**
   * traceRoleStrings, RoleDefinitions and each role's position in the FormatDB string are all
   * indexed by roleid, so adding a role means extending all of them in the same order.
   */
  public static int MAX_ROLES = 4;  /* Careful if you want to add more roles, they MUST start
                                       numbering from ZERO and go from there, since the roleids
                                       are used as indexes into arrays. */

  private static String[] traceRoleStrings = { "Payment Server Admin", "Merchant Admin", "Supervisor", "Clerk" };                                       

  /**
   * Indexed by roleid, so the array length is MAX_ROLES and the ROLEID_ values must run from 0 to
   * MAX_ROLES-1.
   */
  public boolean[] m_Roles = new boolean[MAX_ROLES];

  /* This defines the authorization checks for each of the operations
  ** with respect to each of the roles that exist.  This is where you add authorization changes.
  **
  ** Note: The position in the string corresponds to the symbolic number for each of the operations listed
  **       in the htOperationToIndex Hashtable (see that for a full list).  The letters are interpreted as
  **       follows:  Y = Definitly yes
  **                 . = Definitly no
  **                 M = Yes if the Merchant they are accessing is in their scope
  **                 u = Yes if the User they are accessing is in their scope
  **                 a = Special check for setUserAccessRights
  **                 m = Special MERCHANT_ADMIN check for queryUsers
  */
  
  private static String[] RoleDefinitions = { /* Payment Server Admin */
                                              "YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY........",
                                  
                                              /* Merchant Admin */
                                              "YMMMMMMMMMM.....M..MMMM...MMMaam.M.MMMMMMMMM...MMMMMM........",
                                  
                                              /* Supervisor */
                                              "YMMMMMMMMMM....................u.M.MMMMMM.......MMMMM........",
                                  
                                              /* Clerk */
                                              "YMMMMM...MM....................u.M.MMMMMM.........MMM........",
                                            };
  
  public Roles()
    /* Initializes all roles to false */
  {
    for (int i=0; i<MAX_ROLES; i++)
      m_Roles[i]=false;
  }
  
  public Roles(String strRoles)
    /* Parse in a FormatDB string of roles.  Only a 'Y' at a role's position grants
    ** that role; positions missing from strRoles stay false.
    */
  {
    for (int i=0; i<MAX_ROLES; i++)
      m_Roles[i]=false;
    if (strRoles==null)
      return;
    // A short string leaves the remaining roles false, and characters past MAX_ROLES are ignored.
    // For example, "Y.Y" grants Payment Server Admin and Supervisor, and Clerk stays false.
    for (int i=0; i<MAX_ROLES && i<strRoles.length(); i++)
      m_Roles[i] = (strRoles.charAt(i) == 'Y');
  }

  public static String roleToTraceString(int roleid)
    /* This is for pretty tracing purposes only.  Do not depend on this at all for
    ** any output from code.
    */
  {
    if (roleid >= 0 && roleid < MAX_ROLES)
      return traceRoleStrings[roleid];
    // Returned for any roleid outside 0..MAX_ROLES-1 so that tracing never throws.
    return "<invalid roleid>";
  }
  
  public String toTraceString()
    /* This is for pretty tracing purposes only.  Do not depend on this at all for
    ** any output from code.
    */
  {
    String trace = "{";
    for (int i=0; i<MAX_ROLES; i++)
    {
      // A comma is written for every role after the first, even when that role is absent, so a
      // user with only Clerk traces as "{,,,Clerk}".
      if (i != 0)
        trace += ",";
      if (hasRole(i))
        trace += traceRoleStrings[i];
    }
    trace += "}";
    return trace;
  }
  
  public String toDbString()
    /* Return FormatDB representation
    */
  {
    // Produces one character per role, 'Y' or '.', which is the same format the Roles(String)
    // constructor parses back.
    StringBuffer strbuf = new StringBuffer();
    
    for (int i=0; i<MAX_ROLES; i++)
    {
      if (hasRole(i))
        strbuf.append('Y');
      else
        strbuf.append('.');
    }
    return strbuf.toString();
    
  }

  public static String toDbString(String []m_roles)
    /* Return FormatDB representation
    */
  {
    // The output is always exactly MAX_ROLES characters. The capacity of 8 is only an initial
    // size.
    StringBuffer strbuf = new StringBuffer(8);
    boolean hasRole;
    
    for (int i=0; i<MAX_ROLES; i++)
    {
      hasRole = false;
      
      for (int j=0; j<m_roles.length; j++)
      {
        // Each entry must be a decimal role id. Null and empty entries are skipped, but any other
        // non-numeric entry makes Integer.parseInt throw NumberFormatException. Ids outside
        // 0..MAX_ROLES-1 never match, and duplicates still produce a single 'Y'. For example,
        // {"3","0"} gives "Y..Y".
        if (m_roles[j] != null && !m_roles[j].equals("") && Integer.parseInt(m_roles[j]) == i)
        {
          strbuf.append('Y');
          hasRole = true;
          break;
        }      
      }
      
      if (!hasRole)
        strbuf.append('.');
    }
    return strbuf.toString();
  }
    
  /**
   * Returns false for any roleid outside 0..MAX_ROLES-1 instead of throwing.
   */
  public boolean hasRole(int roleid)
  {
    if (roleid>=0 && roleid<MAX_ROLES)
      return m_Roles[roleid];
    else
      return false;
  }
  
  public boolean hasAtLeastRole(int roleid)
  /* Checks to see if the user has the role specified, or one with a lower roleid.
  ** Lower roleids are more permissive.
  */
  {
    boolean result=false;
  
    // An out-of-range roleid returns false rather than throwing.
    if (roleid>=0 && roleid<MAX_ROLES)
    {
      // Roles 0..roleid all count, because lower ids are more permissive. For example,
      // hasAtLeastRole(ROLEID_SUPERVISOR) is true for a Merchant Admin.
      for (int i=0;i<=roleid;i++)
      {
        if (hasRole(i) == true)
          result=true;
      }
      return result;
    }
    else
      return result;
  }  
  
  /**
   * An out-of-range roleid is ignored without any error.
   */
  public void setRole(int roleid,boolean hasRole)
  {
    if (roleid>=0 && roleid<MAX_ROLES)
      m_Roles[roleid]=hasRole;
  }

  /**
   * Payment Server Admin is not counted here; only the three merchant-scoped roles are.
   */
  public boolean hasAnyMerchantSpecificRole()
  {
    if (!m_Roles[ROLEID_MERCHANT_ADMIN] &&
        !m_Roles[ROLEID_SUPERVISOR] && 
        !m_Roles[ROLEID_CLERK])
      return false;
    return true;
  }
  
  public boolean hasAnyRole()
  {
    for (int i=0; i<MAX_ROLES; i++)
    {
      if (m_Roles[i])
        return true; // Yes, this user has at least one role
    }
    return false;  // No, this user has no roles at all.
  }
  
  public static char isRoleAuthorizedToPerformOperation(int roleid,
                                                        String strUpperCasedOperation) throws EasyAbort
    /* Note:  This does not check if this roleid is within the scope of the Merchant object
    *         or User object (if there are restrictions? (can be different if this role has
    *         any MERCHANT_ADMIN, SUPERVISOR, or CLERK role granted).  That is up to the
    *         calling method).  This should strictly return the value of the RoleDefinition's
    *         char at the appropriate slot for that operation.
    */
  {
    // The lookup is case-sensitive and every key is upper case, so callers must upper-case the
    // operation name first or it is treated as unrecognized.
    Object indexObject = htOperationToIndex.get(strUpperCasedOperation);
    if (indexObject==null)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPF","Unrecognized operation to perform access control check on.");
      // An unknown operation aborts instead of returning PERMISSION_NO, so a misspelled operation
      // name shows up as an error rather than a silent denial.
      throw new EasyAbort((short) 10,(short) 3);  // This should never happen.  It is really a program error.
    }
    int index = ((Integer)indexObject).intValue();
    
    // roleid is not range-checked here, so a value outside 0..MAX_ROLES-1 throws
    // ArrayIndexOutOfBoundsException rather than returning PERMISSION_NO. The index from
    // htOperationToIndex must stay below the length of every RoleDefinitions string; the highest
    // index used is 52.
    return RoleDefinitions[roleid].charAt(index);

  }  

} // end of class
