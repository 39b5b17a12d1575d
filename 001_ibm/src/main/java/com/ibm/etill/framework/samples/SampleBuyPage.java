/*
 * Sample servlet that turns a posted buy form into an ACCEPTPAYMENT command for a payment server
 * and redirects the browser to a success or failure page. init resolves the local host name and
 * builds one PaymentServerClient, which all requests share. doPost copies the form fields, maps
 * selected ones into command parameters with a generated order number, and chooses credentials:
 * the fixed fields, or on OS/390 the Basic authorization header. It issues the command and counts
 * it a success only when both return codes are zero. The redirect URL is built from the request
 * scheme, the local host name and the chosen page path.
 */
package com.ibm.etill.framework.samples;

import com.ibm.etill.framework.clientapi.Base64utils;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerClientException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SampleBuyPage extends HttpServlet implements PaymentCommandConstants {

  private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

  /**
   * Host used when the local host name cannot be found; init replaces it otherwise.
   */
  String paymentServerHost = "localhost";
  private static String ISO8859_1 = "ISO8859_1";

  int paymentServerPort = 80;

  /**
   * Stays null; it is passed as-is to the PaymentServerClient constructor.
   */
  String dtdPath = null;

  /**
   * Default command credentials; on OS/390 doPost can replace them with the ones from the
   * request's authorization header.
   */
  String userid = "admin";
  String password = "<password>";

  private static final String KEY_ACCOUNTNUMBER = "$ACCOUNTNUMBER";
  private static final String KEY_FAILUREURL = "$FAILUREURL";
  private static final String KEY_SUCCESSURL = "$SUCCESSURL";
  private static final String KEY_PAN = "$PAN";
  private static final String KEY_BRAND = "$BRAND";
  private static final String KEY_EXPIRY = "$EXPIRY";

  /**
   * Created once in init and shared by every request thread.
   */
  PaymentServerClient server = null;

  public void init(ServletConfig cfg) throws ServletException {

    // Let super class do its thing
    super.init(cfg);

    // Display and set host properties
    try {
      InetAddress iA = InetAddress.getLocalHost();
      paymentServerHost = iA.getHostName();
    } catch (IOException e) {
      log("Can not get hostname, use default host");
    }
    log("Host name to be used: " + paymentServerHost);

    // get an instance of a PaymentServer client.
    server =
      new PaymentServerClient(dtdPath, paymentServerHost, paymentServerPort);

  }

  public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
    throws ServletException, IOException
    {

    Hashtable servletParameters = new Hashtable();

  // Collect all parameters from incoming request and store
  // them into the servletParameters hashtable.
    Enumeration keys = httpRequest.getParameterNames();
    String key, value;
    while (keys.hasMoreElements()) {
      key = (String) keys.nextElement();
      String[] values = httpRequest.getParameterValues(key);
      // A parameter sent with more than one value rejects the whole request.
      if (values.length > 1) {
        throw new ServletException();
      }
      value = values[0];
      // Empty values are dropped, so the later lookups return null and the field is left out of
      // the command.
      if (!value.equals("")) {
        servletParameters.put(key, values[0]);
      }
    }

	String accountNumber = (String) servletParameters.get(KEY_ACCOUNTNUMBER);
    String merchantNumber = (String) servletParameters.get("MERCHANTNUMBER");
    String amount = (String) servletParameters.get("AMOUNT");
    String currency = (String) servletParameters.get("CURRENCY");
    String PAN = (String) servletParameters.get(KEY_PAN);
    String brand = (String) servletParameters.get(KEY_BRAND);
    String expiryMonth = (String) servletParameters.get("EXPIRYMONTH");
    String expiryYear = (String) servletParameters.get("EXPIRYYEAR");
    // Year then month, with a missing part treated as empty; for example "2004" and "09" give
    // "200409".
    String expiry =
      (expiryYear != null ? expiryYear : "")
        + (expiryMonth != null ? expiryMonth : "");
    String orderURL = (String) servletParameters.get("ORDERURL");
    String successURL = (String) servletParameters.get(KEY_SUCCESSURL);
    String failureURL = (String) servletParameters.get(KEY_FAILUREURL);

    // Build parameter list based on incoming request
    Hashtable parameters = new Hashtable();

    String command = "ACCEPTPAYMENT";
    parameters.put("PAYMENTTYPE", "Test");

    // Keeps the low 28 bits of the current time, so the number is never negative and stays at most
    // 268435455.
    String orderNumber =
      Integer.toString((int) (System.currentTimeMillis() & 0xFFFFFFFL));
    parameters.put("ORDERNUMBER", orderNumber);

	if (accountNumber != null) {
		parameters.put(KEY_ACCOUNTNUMBER, accountNumber);
	}

    if (merchantNumber != null) {
      parameters.put("MERCHANTNUMBER", merchantNumber);
    }
    if (amount != null) {
      parameters.put("AMOUNT", amount);
    }
    if (currency != null) {
      parameters.put("CURRENCY", currency);
    }
    if (PAN != null) {
      parameters.put(KEY_PAN, PAN);
    }
    if (brand != null) {
      parameters.put(KEY_BRAND, brand);
    }
    if (expiry != null) {
      parameters.put(KEY_EXPIRY, expiry);
    }
    if (orderURL != null) {
      parameters.put("ORDERURL", orderURL);
    }

    boolean success = false;

    // Fixed credentials are the defaults; the OS/390 branch may overwrite these copies, leaving
    // the fields unchanged.
    String commandUserid = userid;
    String commandPassword = password;

    try {
      // On OS/390 take the credentials from the Basic authorization header,
      // decoded with the first charset the client accepts.
      if (System.getProperty("os.arch").equals("390")) {

        String encoding = ISO8859_1;

        String acceptCharset = httpRequest.getHeader("Accept-Charset");
        if (acceptCharset != null) {
          StringTokenizer encodings = new StringTokenizer(acceptCharset, ",");
          if (encodings.hasMoreTokens()) {
            // Uses the first listed charset as the text encoding; for example "UTF-8,ISO-8859-1"
            // gives "UTF-8".
            encoding = encodings.nextToken();
          }
        }
        String auth = httpRequest.getHeader("Authorization");

        if (auth != null && auth.toUpperCase().startsWith("BASIC ")) {

          // Drops the six-character "Basic " prefix, leaving the Base64 user:password text.
          String userpassEncoded = auth.substring(6);
          byte[] decodedBytes = Base64utils.base64decode(userpassEncoded.getBytes(encoding));
          String decoded = new String(decodedBytes, encoding);

          int pos = decoded.indexOf(':');
          // Without a colon the header cannot be split, so the command is not sent and the request
          // ends on the failure page.
          if (pos == -1) {
            throw new PaymentServerClientException("Strange authorization: " + decoded);
          }
          commandUserid = decoded.substring(0, pos);
          // A trailing colon means an empty password; for example "bob:" has the colon at 3 with
          // length 4.
          if (pos == decoded.length() - 1) { // password is empty
            commandPassword = "";
          } else {
            commandPassword = decoded.substring(pos + 1);
          }
        }
      }

      PaymentServerResponse response =
        server.issueCommand(command, parameters, commandUserid, commandPassword);

      success =
        response.getPrimaryRC() == 0 && response.getSecondaryRC() == 0;

    } catch (PaymentServerAuthorizationException e) {
      // Each of these client errors is logged and leaves success false, which leads to the failure
      // redirect.
      log("SampleStore: " + e.toString());
    } catch (PaymentServerCommunicationException e) {
      log("SampleStore: " + e.toString());
    } catch (PaymentServerClientException e) {
      log("SampleStore: " + e.toString());
    }

    // Redirect to some successURL or failureURL depending on result
    String absoluteURL = httpRequest.getScheme()+"://"+InetAddress.getLocalHost().getHostName();

    if (success) {
      httpResponse.sendRedirect(absoluteURL + localPath(successURL));
    } else {
      httpResponse.sendRedirect(absoluteURL + localPath(failureURL));
    }

  }

  /**
   * Turns a null URL into "/" and makes sure a leading slash is present; "ok.html" becomes
   * "/ok.html" and "/ok.html" is left as it is.
   */
  private static String localPath(String url) {
    if (url == null) {
      return "/";
    }
    return url.startsWith("/") ? url : "/" + url;
  }

}
