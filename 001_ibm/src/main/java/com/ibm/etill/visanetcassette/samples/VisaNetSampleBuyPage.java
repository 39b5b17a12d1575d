/*
 * Servlet that turns a buy-form POST into one ACCEPTPAYMENT command for the VisaNet payment type,
 * then redirects the browser to a success or failure page. init() resolves the local host name and
 * builds the single PaymentServerClient that every doPost() call reuses, so init must run first.
 * doPost() copies the non-empty form fields into a table and maps the known ones onto command
 * parameters. It then picks credentials (the fixed defaults, or the Basic-auth header values on
 * OS/390) and issues the command. Finally it redirects through localTarget(), which accepts only
 * targets on the local host.
 */
package com.ibm.etill.visanetcassette.samples;

import com.ibm.etill.framework.clientapi.Base64utils;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerClientException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VisaNetSampleBuyPage extends HttpServlet implements PaymentCommandConstants
{
   private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor "+
                                   "(c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.  "+
                                   " US Government Users Restricted Rights - Use, duplication or "+
                                   " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

   // DTD path handed to the payment server client (null: none)
   String dtdPath = null;

   // Port of the payment server
   int paymentServerPort = 80;

   // Userid and password to be used for commands
   String userid = "admin";      // Default userid.
   String password = "admin";    // Default password.

   // Host of the payment server; replaced by the local host name in init()
   String paymentServerHost = "localhost";
   private static String ISO8859_1 = "ISO8859_1";

   // Parameters usually taken from the input of the fill-out form.
   private static final String KEY_FAILUREURL = "$FAILUREURL";
   private static final String KEY_SUCCESSURL = "$SUCCESSURL";
   private static final String KEY_PAN = "$PAN";
   private static final String KEY_ACCOUNTNUMBER = "$ACCOUNTNUMBER";
   private static final String KEY_EXPIRY = "$EXPIRY";
   private static final String KEY_CARDHOLDER = "$CARDHOLDERNAME";
   private static final String KEY_STREET = "$AVS.STREETADDRESS";
   private static final String KEY_ZIPCODE = "$AVS.POSTALCODE";
   private static final String KEY_NUMPAYMENTS = "$NUMBEROFPAYMENTS";

   /**
    * Created once in init() from the values that dtdPath, paymentServerHost and paymentServerPort
    * hold at that moment, then shared by all requests.
    */
   PaymentServerClient server = null;

   public void init(ServletConfig cfg) throws ServletException
   {
      super.init(cfg);

      try
      {
         // If the host name lookup fails, paymentServerHost keeps its default "localhost" and the
         // client is still created.
         InetAddress iA = InetAddress.getLocalHost();
         paymentServerHost = iA.getHostName();
      }
      catch (IOException e)
      {
         log("Can not get hostname, use default host");
      }
      log("Host name to be used: " + paymentServerHost);

      server = new PaymentServerClient(dtdPath, paymentServerHost, paymentServerPort);
   }

   public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
    throws ServletException, IOException {

      // Extract data from the request.
      Hashtable servletParameters = new Hashtable();
      Enumeration keys = httpRequest.getParameterNames();
      String key, value;
      // Each parameter must have exactly one value, and a repeated field fails the whole request
      // with ServletException. Empty values are dropped, so later lookups see them as null, the
      // same as absent fields.
      while (keys.hasMoreElements())
      {
          key = (String) keys.nextElement();
          String[] values = httpRequest.getParameterValues(key);

          if (values.length > 1)
          {
              throw new ServletException();
          }
          else
          {
              value = values[0];
              if (!value.equals(""))
                  servletParameters.put(key,values[0]);
          }
      }

      // Get the needed field from the form
      String merchantNumber = (String)servletParameters.get("MERCHANTNUMBER");
      String amount = (String)servletParameters.get("AMOUNT");
      String currency = (String)servletParameters.get("CURRENCY");
      String PAN = (String)servletParameters.get(KEY_PAN);
      String accountNumber = (String)servletParameters.get(KEY_ACCOUNTNUMBER);
      String expiryMonth = (String) servletParameters.get("EXPIRYMONTH");
      String expiryYear = (String) servletParameters.get("EXPIRYYEAR");
      // Year comes before month, e.g. EXPIRYYEAR "2003" and EXPIRYMONTH "07" give "200307". A
      // missing part is left out, and with both missing the result is the empty string.
      String expiry = ((expiryYear != null) ? expiryYear : "") + ((expiryMonth != null) ? expiryMonth : "");
      String cardholder = (String)servletParameters.get(KEY_CARDHOLDER);
      String street = (String)servletParameters.get(KEY_STREET);
      String zipCode = (String)servletParameters.get(KEY_ZIPCODE);
      String orderURL = (String)servletParameters.get("ORDERURL");
      String successURL = (String) servletParameters.get(KEY_SUCCESSURL);
      String failureURL = (String) servletParameters.get(KEY_FAILUREURL);
      String numPayments = (String)servletParameters.get(KEY_NUMPAYMENTS);

      // Set the fields for the command.
      Hashtable parameters = new Hashtable();

      // Issue the command.
      String command = "ACCEPTPAYMENT";
      parameters.put("PAYMENTTYPE", "VisaNet");

      // Masking keeps the low 28 bits of the clock, so the number is never negative and at most
      // 268435455. For example, a clock of 0x10000005 ms gives 5. Two requests in the same
      // millisecond, or exactly 2^28 ms apart, get the same number.
      String orderNumber = Integer.toString((int)(System.currentTimeMillis() & 0xFFFFFFFL));
      parameters.put("ORDERNUMBER", orderNumber);

      // Absent fields are left out of the command instead of being sent with empty values.
      if (merchantNumber != null)
         parameters.put("MERCHANTNUMBER", merchantNumber);

      if (amount != null)
         parameters.put("AMOUNT", amount);

      if (currency != null)
         parameters.put("CURRENCY", currency);

      if (PAN != null)
         parameters.put(KEY_PAN, PAN);

      if (accountNumber != null)
         parameters.put(KEY_ACCOUNTNUMBER, accountNumber);

      if (expiry != null)
         parameters.put(KEY_EXPIRY, expiry);

      if (cardholder != null)
         parameters.put(KEY_CARDHOLDER, cardholder);

      if (street != null)
         parameters.put(KEY_STREET , street);

      if (zipCode != null)
         parameters.put(KEY_ZIPCODE, zipCode);

      if (orderURL != null)
         parameters.put("ORDERURL", orderURL);

      if(numPayments != null)
         parameters.put(KEY_NUMPAYMENTS, numPayments);

      boolean success = false;
      String requestUserid = userid;
      String requestPassword = password;
      try
      {
         // On OS/390 take the userid and password from the Basic authorization
         // header that the web server received from the browser.
         if(System.getProperty("os.arch").equals("390"))
         {
            String encoding = ISO8859_1; // system default
            // The first comma-separated Accept-Charset entry becomes the encoding for the header
            // bytes, e.g. "ISO-8859-1,utf-8" gives "ISO-8859-1". An unknown name makes getBytes
            // throw UnsupportedEncodingException, which is an IOException and so leaves doPost
            // uncaught.
            String acceptCharset = httpRequest.getHeader("Accept-Charset");
            if (acceptCharset != null)
            {
               StringTokenizer encodings = new StringTokenizer(acceptCharset, ",");
               if(encodings.hasMoreTokens())
                  encoding = encodings.nextToken();
            }

            String auth = httpRequest.getHeader("Authorization");
            if(auth != null && auth.toUpperCase().startsWith("BASIC "))
            {
               // The 6-character "Basic " prefix (matched in any case) is stripped, the rest is
               // decoded, and the text is split at the first colon. "user:pw" gives "user" and
               // "pw", and "user:" gives an empty password. Text with no colon throws a client
               // exception, which is logged and leads to the failure redirect.
               String userpassEncoded = auth.substring(6);
               byte[] decodedBytes =
                  Base64utils.base64decode(userpassEncoded.getBytes(encoding));
               String decoded = new String(decodedBytes, encoding);
               int pos = decoded.indexOf(':');
               if (pos == -1)
                  throw new PaymentServerClientException("Strange authorization: " + decoded);
               requestUserid = decoded.substring(0, pos);
               requestPassword = (pos == decoded.length()-1) ? "" : decoded.substring(pos + 1);
            }
         }
         PaymentServerResponse response = server.issueCommand(command, parameters, requestUserid, requestPassword);

         // Success needs both return codes to be zero. Any other code, or any of the three
         // exceptions caught below, sends the browser to the failure URL.
         if (response.getPrimaryRC() == 0 && response.getSecondaryRC() == 0)
            success = true;
      }
      catch (PaymentServerAuthorizationException e)
      {
         log("SampleStore: "+e.toString());
      }
      catch (PaymentServerCommunicationException e)
      {
         log("SampleStore: "+e.toString());
      }
      catch (PaymentServerClientException e)
      {
         log("SampleStore: "+e.toString());
      }

      String localHostName = InetAddress.getLocalHost().getHostName();
      String absoluteURL = httpRequest.getScheme() + "://" + localHostName;
      if (success)
      {
         httpResponse.sendRedirect(localTarget(absoluteURL, localHostName, successURL));
      }
      else
      {
         httpResponse.sendRedirect(localTarget(absoluteURL, localHostName, failureURL));
      }

   }

   // Appends the given path to the base URL and makes sure the result still
   // points to the local host.
   private static String localTarget(String absoluteURL, String hostName, String path)
    throws ServletException
   {
      String target = absoluteURL + path;
      if (path == null)
         return target;
      try
      {
         URL url = new URL(target);
         if (url.getUserInfo() == null && url.getHost().equalsIgnoreCase(hostName))
            return target;
      }
      catch (MalformedURLException e)
      {
      }
      throw new ServletException();
   }
}
