package com.ibm.etill.framework.realm;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.xdm.Base64utils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public abstract class PaymentServletRealm {

  private static final String COPYRIGHT = " " +
    "Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft 1997, 2001." +
    "  All Rights Reserved.  " +
    " US Government Users Restricted Rights - Use, duplication or " +
    " disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";

  protected static final int PASSWORD = 0;
  protected static final int USERID = 1;


  public abstract void init(Properties properties) throws RealmException;
  public abstract UserList getUserNames(String userNameMatch) throws RealmException;

  public abstract boolean isUserInRealm(String userId,
                                        String realmName) throws RealmException;

  public abstract String getAuthenticatedUser(HttpServletRequest httpServletRequest) throws RealmException;


  public String getRealmName() {
    return getClass().getName();
  } // getRealmName


  // By default, we will assume the realm is case sensitive.  Sub-classes
  // may override this (for example, if the back-end repository does not
  // support case sensitive usernames)
  public boolean isCaseSensitiveRealm() {
    return true;
  } // isCaseSensitiveRealm



  /**
   * getPMAuthenticationString:
   *  This method is invoked to look within the servlet request object and determine the 
   *  PMAuthenticationString specified by the user.
   */
   protected String getPMAuthenticationString(HttpServletRequest httpServletRequest) {
     // Only the first PMAUTHOBJECT value is used when the parameter is repeated; null means it was
     // not sent at all.
     String [] parameterValues = httpServletRequest.getParameterValues("PMAUTHOBJECT");

     if (parameterValues != null) 
       return parameterValues[0];
     else return null;
   }

  private static String ISO8859_1 = "ISO8859_1";
  private static String UTF8 = "UTF8";


  /**
   * getFromHTTPAuthorizationString:
   *  This method is invoked to determine the userid and password specified by
   *  the user in an HTTP Authorization header.  Since the user may specify a 
   *  userid and ZERO LENGTH password, we must detect this case separately.
   */
  protected String getFromHTTPAuthorizationString(HttpServletRequest httpServletRequest, int which) {

    String password = null;
    String userid = null;

    try {
      byte [] userpassDecoded = null;
      String userpassEncoded;
      int pos;

      String authorizationString = httpServletRequest.getHeader("Authorization");

      // The scheme name is matched without regard to case under a fixed locale, so the result does
      // not depend on the server's default locale.
      if (  authorizationString != null
         && authorizationString.toUpperCase(new Locale("en","US")).startsWith ("BASIC ")
         )
      {


        // This skips the six characters of "Basic ", including the single space.
        userpassEncoded = authorizationString.substring(6);

        byte[] byteArrayEncoded = userpassEncoded.getBytes(ISO8859_1);       


        userpassDecoded = Base64utils.base64decode(byteArrayEncoded);
        // The decoded credentials are read as UTF-8, while the Base64 text itself is turned into
        // bytes as ISO8859_1.
        String str = new String(userpassDecoded, UTF8);      
        // The split is made at the first ':', so the password may itself contain ':' characters
        // but the userid may not.
        pos = str.indexOf(':');
        if (pos != -1) {
          userid = str.substring(0, pos);
          // A trailing ':' sets the password to the empty string rather than leaving it null,
          // which lets callers tell an empty password apart from a header with no credentials.
          if (pos == (str.length()-1)) {
            password = "";
          }
          else {
            password = str.substring(pos+1);
          }
                
        }

      } 
    } 
    catch (UnsupportedEncodingException e) {
    }
    
    // Any value other than PASSWORD returns the userid. Both results are null when the header is
    // absent, is not Basic, or has no ':'.
    if (which == PASSWORD)
      return password;
    else
      return userid;
  }



  protected boolean isTracing() {
    return Trace.isAnyoneTracing();
  }


  protected void trace(String traceString) {
    Trace.traceRealm("MPF", new StringBuffer(String.valueOf(getRealmName())).append(": ").append(traceString).toString());
  }

} // PaymentServletRealm
