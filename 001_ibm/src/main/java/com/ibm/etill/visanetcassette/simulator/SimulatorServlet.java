/*
 * Servlet front end for the VisaNet host simulator. init() reads its init parameters into static
 * settings and prints them: the auth and batch delays, the quiet and debug flags, and the
 * communication host. service() sets the response content type from the communication host and
 * hands each request and response to a new VisaNetHostSimulator. The settings are static, so every
 * instance shares them and the last init() to run wins.
 */
package com.ibm.etill.visanetcassette.simulator;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimulatorServlet extends HttpServlet {
    Enumeration names;
    String paramname;
    String paramvalue;
    String reqContentType;

    private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor "+
                                   "(c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.  "+
                                   " US Government Users Restricted Rights - Use, duplication or "+
                                   " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

    /**
     * Sentinel the parameter readers return for an absent parameter, so the caller keeps its
     * default value.
     */
    static final int NOT_DEFINED = -100000;
    private static final String DEFINE_VIRTUALNET = "VirtualNet";
    private static final String DEFINE_AUTH_DELAY = "AuthDelay";
    private static final String DEFINE_BATCH_RESPONSE_DELAY = "BatchResponseDelay";
    private static final String DEFINE_QUIET = "Quiet";
    private static final String DEFINE_DEBUG = "Debug";
    private static final String DEFINE_CASSETTE_TYPE = "CommunicationHost";

    public static boolean QUIET = false;
    public static boolean DEBUG = false;

    public static int defaultAuthDelay = 0;
    public static int defaultBatchResponseDelay = 0;

    // Set the default value for cassettetype as "VITAL" this may be overrided by the init param
    public static String cassettetype = "VITAL";

    private static ThreadGroup visaNetHostThreadGroup = new ThreadGroup("ThreadGroup");
    public static Vector vOutstandingResponses = new Vector();

    public static boolean doNotSendFirstENQ = false;

    static int dropConnectionAfterNAuthsReceived = -1;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);


        // Print all init parameters
        names = config.getInitParameterNames();
        while (names.hasMoreElements()) {
            paramname = (String) names.nextElement();
            paramvalue = config.getInitParameter(paramname);
            System.out.println(paramname + " =  " + paramvalue);
             }
        String methodName = "init";

        // Delays are optional non-negative integers. A negative or non-numeric value prints an
        // error and throws IllegalArgumentException out of init().
        int prop = getNonNegativeJVMDefine(DEFINE_AUTH_DELAY, config);
        if (prop != NOT_DEFINED)
           defaultAuthDelay = prop;
        prop = getNonNegativeJVMDefine(DEFINE_BATCH_RESPONSE_DELAY, config);
        if (prop != NOT_DEFINED)
           defaultBatchResponseDelay = prop;
        // Presence alone sets each flag, so any value, even "false", turns it on. Only a missing
        // parameter leaves it false.
        QUIET = (config.getInitParameter(DEFINE_QUIET) != null);
        DEBUG = (config.getInitParameter(DEFINE_DEBUG) != null);

        if(config.getInitParameter(DEFINE_CASSETTE_TYPE)!= null)
            cassettetype = (String)(config.getInitParameter(DEFINE_CASSETTE_TYPE));

        System.out.println("");
        System.out.println("SimulatorServlet started on " + new Date().toString());
        System.out.println("Settings:");
        System.out.println("  Quiet: " + QUIET);
        System.out.println("  Debug: " + (QUIET ? "ignored because Quiet is true" : ""+DEBUG));
         System.out.println("  Communication Host: " + cassettetype);
        System.out.println("  Default Auth delay: " + defaultAuthDelay + " seconds ");
        System.out.println("  Default Batch Response delay: " + defaultBatchResponseDelay + " seconds ");
        System.out.println("");

    }

    private static int getIntJVMDefine(String defineName, ServletConfig config)
    {
        int result;

        String str = config.getInitParameter(defineName);

        if (str != null)
        {

            try
            {
                result = Integer.parseInt(str);
            }
            catch (NumberFormatException e)
            {
                System.out.println(msgErrorStatic() + "NonInteger -D" + defineName + " value specified");
                throw new IllegalArgumentException();
            }
        }
        else
        {
            result = NOT_DEFINED;
        }

        return result;
    }

  /**
   * Passes NOT_DEFINED through untouched, so only supplied values are range-checked. Zero is
   * accepted.
   */
  private static int getNonNegativeJVMDefine(String defineName, ServletConfig config)
    {
        int result = getIntJVMDefine(defineName, config);

        if (result != NOT_DEFINED && result < 0)
        {
            System.out.println(msgErrorStatic() + "Negative -D" + defineName + " value specified");
            throw new IllegalArgumentException();
        }

        return result;
    }


    public String getServletInfo() {
        return super.getServletInfo();
    }


    private static String msgErrorStatic() {


        return "VisaNetHostSimulator Error: ";
    }


    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        System.out.println("!!!!!!!!!! START OF SERVICE METHOD !!!!!!!!!!!!");

        // When the wpm.visaNetDropConnection system property is set to any value, the request is
        // ignored and nothing is written to the response.
        if (System.getProperty("wpm.visaNetDropConnection") != null) {

            System.out.println("!!!!!!!!! RETURNING WITHOUT DOING ANYTHING !!!!!!!!!!!!!!");
            return;
        }

        // VITAL gets a fixed content type. For any other host, the request content type is
        // prefixed with "text/", trimmed and lowercased, e.g. "XML" becomes "text/xml". The
        // printed value is the one before lowercasing.
        if (cassettetype.equals("VITAL"))

        {
            reqContentType = "x-data/xact-response";
            res.setContentType(reqContentType);

        }
        else

        {
            reqContentType = "text/" + req.getContentType();
            res.setContentType(reqContentType.trim().toLowerCase());
            System.out.println("This is the mimie type got from request and set in response..."+ reqContentType);
        }

          // The simulator's constructor receives the request and response, and this servlet writes
          // nothing further to them.
          new VisaNetHostSimulator(req, res);
          System.out.println("!!!!!!!!! END OF SERVICE METHOD !!!!!!!!!!!!!!");

    }

}
