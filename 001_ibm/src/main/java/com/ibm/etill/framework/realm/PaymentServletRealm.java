package com.ibm.etill.framework.realm;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.xdm.Base64utils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for realms that authenticate payment servlet users. Subclasses supply user lookup and
 * authentication; this class provides helpers for reading request credentials.
 */
public abstract class PaymentServletRealm {

  private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

  protected static final int PASSWORD = 0;
  protected static final int USERID = 1;

  public abstract void init(Properties props) throws RealmException;

  public abstract UserList getUserNames(String pattern) throws RealmException;

  public abstract boolean isUserInRealm(
    String userName,
    String password)
    throws RealmException;

  public abstract String getAuthenticatedUser(HttpServletRequest request)
    throws RealmException;

  public String getRealmName() {
    return getClass().getName();
  }

  public boolean isCaseSensitiveRealm() {
    return true;
  }

  protected String getPMAuthenticationString(HttpServletRequest request) {
    String responseString = null;
    // Only the first PMAUTHOBJECT value is used; the result is null when the parameter is absent.
    String[] strValArray = request.getParameterValues("PMAUTHOBJECT");
    if (strValArray != null)
       responseString = strValArray[0];
    return responseString;
  }

  // Encodings used to decode the HTTP Basic authorization header:
  // the Base64 text is read as ISO8859_1, the decoded bytes as UTF8.
  private static String ISO8859_1 = "ISO8859_1";
  private static String UTF8 = "UTF8";

  /**
   * getFromHTTPAuthorizationString
   * <br>
   * Pull information from the HTTP Authorization header string encoding.  Base
   * 64 Decodes it and pulls the information from it.
   * @param req HttpServletRequest contains the request information
   *
   * @param type int defining what type of data to return.  Can be
   *                      PASSWORD or USERID
   *                      Defined in this class
   */
  protected String getFromHTTPAuthorizationString(
    HttpServletRequest req,
    int type) {

    String password = null;
    String userid = null;

    try {
      String authen = req.getHeader("Authorization");

      if (authen != null
        && authen.toUpperCase(new Locale("en", "US")).startsWith("BASIC ")) {
        // 6 is the length of "BASIC ".
        String userpassEncoded = authen.substring(6);
        byte[] decodedBytes =
          Base64utils.base64decode(userpassEncoded.getBytes(ISO8859_1));
        String decoded = new String(decodedBytes, UTF8);

        // Splits at the first colon, so the password may contain colons but the user ID cannot.
        // For example, "bob:a:b" gives "bob" and "a:b". With no colon, both results stay null.
        int pos = decoded.indexOf(':');
        if (pos != -1) {
          userid = decoded.substring(0, pos);
          if (pos == decoded.length() - 1) { // password is empty
            password = "";
          } else {
            password = decoded.substring(pos + 1);
          }
        }
      }
    } catch (java.io.UnsupportedEncodingException uee) {
      // ignore
    }

    // Any type other than PASSWORD returns the user ID.
    return (type == PASSWORD) ? password : userid;
  }

  protected boolean isTracing() {
    return Trace.isAnyoneTracing();
  }

  protected void trace(String s) {
    Trace.traceRealm("MPF", getRealmName() + ": " + s);
  }
}
