/*
 * Receives HTTP POST commands as name/value pairs, checks them, runs them, and writes an XML
 * answer back to the caller. doPost reads OPERATION, DTDPATH and ETAPIVERSION, authenticates the
 * caller through the realm, and authorizes the command through AccessControl.
 * performPaymentManagerCommand then routes the command by its category in htCOMMAND_TYPE to the
 * payment engine, the XDM query builders or the servlet command handler. Static state (realm,
 * m_AccessControl, pmStarted, servletProperties, pmServletConfig) is shared by all requests. Until
 * initializeMPF has succeeded, either in init or through a START command, every other operation is
 * rejected. Failures travel as EasyAbort return-code pairs that become XML return-code documents.
 */
package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.admin.PSNewUtil;
import com.ibm.etill.framework.archive.FrameworkETillArchive;
import com.ibm.etill.framework.clientapi.LDAPUserConverter;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.platform.PlatformCode;
import com.ibm.etill.framework.realm.PaymentServletRealm;
import com.ibm.etill.framework.realm.RealmException;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.AccountQueryResponse;
import com.ibm.etill.framework.xdm.Base64utils;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryResponse;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.CassetteQueryResponse;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryResponse;
import com.ibm.etill.framework.xdm.ErrorQueryRequest;
import com.ibm.etill.framework.xdm.EventListenerQueryRequest;
import com.ibm.etill.framework.xdm.EventListenerQueryResponse;
import com.ibm.etill.framework.xdm.MerchantQueryRequest;
import com.ibm.etill.framework.xdm.MerchantQueryResponse;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryResponse;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PSServerPayServer;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PayServerQueryRequest;
import com.ibm.etill.framework.xdm.PayServerQueryResponse;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.PaymentQueryResponse;
import com.ibm.etill.framework.xdm.PaymentSystemQueryRequest;
import com.ibm.etill.framework.xdm.PaymentSystemQueryResponse;
import com.ibm.etill.framework.xdm.QueryResponse;
import com.ibm.etill.framework.xdm.UserInfoQueryRequest;
import com.ibm.etill.framework.xdm.UserInfoQueryResponse;
import com.ibm.etill.xml.parser.MIME2Java;
import com.ibm.etill.xml.parser.TXDocument;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements an HttpServlet that executes
 * WebSphere Commerce Payments commands over HTTP.
 */

public class PaymentServlet extends HttpServlet implements PaymentServletConstants, PaymentAPIConstants {

	/**
	 * Java charset names used for the two opposite re-encodings: convertUsersToUnicode turns
	 * ISO-8859-1 text into UTF-8, lookupRCMessageText goes the other way, and determineLocale uses
	 * both.
	 */
	private static String ISO8859_1 = "ISO8859_1";
	private static String UTF8 = "UTF8";

	/**
	 * determineLocale reverses this string character by character to build the key it hands to
	 * PSNewUtil. Changing the value changes that key, so values encoded under the old key would no
	 * longer decrypt.
	 */
	private final static String COMPONENT = "MultiPaymentFramework";

    /**
     * Copyright method
     */
    private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; }

    /**
     * Set by startRealm to an instance of the configured realm class, and null until MPF is first
     * initialized. convertUsersToUnicode checks for null because request parameters are parsed
     * before the started check in doPost.
     */
    private static PaymentServletRealm realm;
    /**
     * Built over the current realm right after initializeMPF returns, both in init and in startPM.
     * performAuthorization and xdmCommand call it without a null check.
     */
    public static AccessControl m_AccessControl;

    /** identifies whether the PM layer has been started */
    private static boolean pmStarted = false;

    /**
     * Saved by init so that the static initializeMPF can build PaymentServletProperties from it.
     * It must be assigned before any initializeMPF call.
     */
    private static ServletConfig pmServletConfig;
    /**
     * Assigned only inside initializeMPF on the first start. startRealm and
     * getSensitiveAccessLevel read it without a null check.
     */
    public static PaymentServletProperties servletProperties;

    /**
     * Maps an uppercased OPERATION value to its category, and performPaymentManagerCommand
     * branches on that category. A name missing from the map is rejected with 7/530, except START,
     * which is handled before the lookup. The 55 entries fit under the initial capacity of 60.
     */
    private static final HashMap htCOMMAND_TYPE = new HashMap(60);
    static {
        // These commands are neither regular PE commands nor XDM commands.
        htCOMMAND_TYPE.put("ACCEPTPAYMENT", "PE_O");
        htCOMMAND_TYPE.put("RECEIVEPAYMENT", "PE_O");

        // The following commands are defined by the Payment Engine interface.
        htCOMMAND_TYPE.put("APPROVE", "PE_P");
        htCOMMAND_TYPE.put("APPROVEREVERSAL", "PE_P");
        htCOMMAND_TYPE.put("DEPOSIT", "PE_P");
        htCOMMAND_TYPE.put("DEPOSITREVERSAL", "PE_P");
        htCOMMAND_TYPE.put("REFUND", "PE_P");
        htCOMMAND_TYPE.put("REFUNDREVERSAL", "PE_P");
        htCOMMAND_TYPE.put("BATCHOPEN", "PE_P");
        htCOMMAND_TYPE.put("BATCHCLOSE", "PE_P");
        htCOMMAND_TYPE.put("DELETEBATCH", "PE_P");
        htCOMMAND_TYPE.put("BATCHPURGE", "PE_P");
        htCOMMAND_TYPE.put("CANCELORDER", "PE_P");
        htCOMMAND_TYPE.put("CLOSEORDER", "PE_P");

        // The following commands are defined by the administrative interface.
        htCOMMAND_TYPE.put("STOP", "PE_A");
        // ABOUT is the only operation that doPost lets run without authentication, and
        // performAuthorization skips it entirely.
        htCOMMAND_TYPE.put("ABOUT", "PE_A");
        htCOMMAND_TYPE.put("MODIFYPAYSERVER", "PE_A");
        htCOMMAND_TYPE.put("MODIFYCASSETTE", "PE_A");
        htCOMMAND_TYPE.put("CREATEMERCHANT", "PE_A");
        htCOMMAND_TYPE.put("MODIFYMERCHANT", "PE_A");
        htCOMMAND_TYPE.put("DELETEMERCHANT", "PE_A");
        htCOMMAND_TYPE.put("CREATEPAYSYSTEM", "PE_A");
        htCOMMAND_TYPE.put("MODIFYPAYSYSTEM", "PE_A");
        htCOMMAND_TYPE.put("DELETEPAYSYSTEM", "PE_A");
        htCOMMAND_TYPE.put("CREATEACCOUNT", "PE_A");
        htCOMMAND_TYPE.put("MODIFYACCOUNT", "PE_A");
        htCOMMAND_TYPE.put("DELETEACCOUNT", "PE_A");
        htCOMMAND_TYPE.put("CREATESYSTEMCASSETTEOBJECT", "PE_A");
        htCOMMAND_TYPE.put("MODIFYSYSTEMCASSETTEOBJECT", "PE_A");
        htCOMMAND_TYPE.put("DELETESYSTEMCASSETTEOBJECT", "PE_A");
        htCOMMAND_TYPE.put("CREATEMERCHANTCASSETTEOBJECT", "PE_A");
        htCOMMAND_TYPE.put("MODIFYMERCHANTCASSETTEOBJECT", "PE_A");
        htCOMMAND_TYPE.put("DELETEMERCHANTCASSETTEOBJECT", "PE_A");
        htCOMMAND_TYPE.put("CREATEMEREVENTLISTENER", "PE_A");
        htCOMMAND_TYPE.put("MODIFYMEREVENTLISTENER", "PE_A");
        htCOMMAND_TYPE.put("DELETEMEREVENTLISTENER", "PE_A");
        htCOMMAND_TYPE.put("CREATESNMEVENTLISTENER", "PE_A");
        htCOMMAND_TYPE.put("MODIFYSNMEVENTLISTENER", "PE_A");
        htCOMMAND_TYPE.put("DELETESNMEVENTLISTENER", "PE_A");
        htCOMMAND_TYPE.put("CASSETTECONTROL", "PE_A");
        // All PE_O, PE_P and PE_A commands go to the same PSPaymentAPI.doCommand call; the three
        // categories differ only in how they are grouped here.
        htCOMMAND_TYPE.put("MODIFYSYSPLEX", "PE_A");

        // All of these are defined by the XDM of WebSphere Commerce Payments.
        htCOMMAND_TYPE.put("QUERYORDERS", "XDM");
        htCOMMAND_TYPE.put("QUERYPAYMENTS", "XDM");
        htCOMMAND_TYPE.put("QUERYCREDITS", "XDM");
        htCOMMAND_TYPE.put("QUERYBATCHES", "XDM");
        htCOMMAND_TYPE.put("QUERYPAYMENTSERVER", "XDM");
        htCOMMAND_TYPE.put("QUERYMERCHANTS", "XDM");
        htCOMMAND_TYPE.put("QUERYCASSETTES", "XDM");
        htCOMMAND_TYPE.put("QUERYPAYSYSTEMS", "XDM");
        htCOMMAND_TYPE.put("QUERYACCOUNTS", "XDM");
        htCOMMAND_TYPE.put("QUERYEVENTLISTENERS", "XDM");
        htCOMMAND_TYPE.put("QUERYUSERS", "XDM");
        // xdmCommand does not build a query request for QUERYSYSPLEX; it delegates the answer to
        // PlatformCode.
        htCOMMAND_TYPE.put("QUERYSYSPLEX", "XDM");

        // These commands are specific to the servlet itself and are
        // processed by the servlet code.
        htCOMMAND_TYPE.put("MODIFYUSERSTATUS", "SERVLET");
        // SERVLET commands receive the realm as well, through PSServletCommand.processCommand.
        htCOMMAND_TYPE.put("SETUSERACCESSRIGHTS", "SERVLET");
    }

	/**
	 * Saves the config, optionally swaps the system properties for ones loaded from the file named
	 * by wpm.debugonly, sets up tracing, and records the include directory. If wpm.pip or
	 * wpm.WSADpip is present, it starts MPF with the value derived from it as the root password
	 * and builds AccessControl. This lets the servlet come up without a START command. A start
	 * failure is only traced, and init still returns normally.
	 */
	public void init(ServletConfig cfg) throws ServletException {
		super.init(cfg);
		Object[] parms = {"MPF","03/06/23"};
                // Stored before any startup attempt because initializeMPF reads it to build
                // servletProperties.
                pmServletConfig = cfg;
		Properties sysProps = System.getProperties();
		// one level of redirection: load the properties from the file
		// named by "wpm.debugonly" if it is set
		String propFile = sysProps.getProperty("wpm.debugonly");
		// Once wpm.debugonly is set, only the loaded file is consulted for wpm.pip and
		// wpm.WSADpip. A missing file leaves the new Properties empty, so no automatic start
		// happens.
		if (propFile != null) {
			sysProps = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(propFile);
                sysProps.load(new BufferedInputStream(fis));
			} catch (FileNotFoundException fnfe) {
                if (Trace.isAnyoneTracing()) {
				    Trace.traceErrorOccurred("MPF", "Error locating properties file to initialize Payments:"); //$NON-NLS-1$
                }
				// Read failures are traced and printed but not rethrown, so init goes on with
				// whatever properties were loaded.
				fnfe.printStackTrace();
				if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("MPF", "Searching for properties file in following location: "+propFile); //$NON-NLS-1$
                }
		    } catch (IOException ioe) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("MPF", "Caught an IO exception locating "
                        +"Payments properties file:"); //$NON-NLS-1$
                }
                ioe.printStackTrace();
                if (Trace.isAnyoneTracing()) {
				    Trace.traceErrorOccurred("MPF", "Searching for properties file in following location: "+propFile); //$NON-NLS-1$
                }
		    } finally {
                // The stream is closed in finally so the file handle is released whether loading
                // succeeded or threw.
                try {
				    if (fis != null) {
				        fis.close();
                    }
			    } catch (IOException ioe) {
                    if (Trace.isAnyoneTracing()) {
                        Trace.traceErrorOccurred("MPF", "Caught an IO exception closing "
                            +"FileInputStream for Payments properties file: "+propFile); //$NON-NLS-1$
                    }
                    ioe.printStackTrace();
			    }
            }
		}
		// initialize the trace settings so that we can trace actions performed
		// initializing the PM servlet.
		Trace.setTraceSettings("MPF");
        // register the "include" directory off of the Web App base Dir
        try {
        	// Resolves the web application's /include resource to a file path and publishes it as
        	// the system property wpm.includeDir.
        	System.setProperty("wpm.includeDir", getServletContext().getResource("/include").getFile());
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        	System.setProperty("wpm.includeDir", null);
        }
		// check for the "wpm.pip" token, falling back to the "wpm.WSADpip" token.
		// Only if we find a value do we run a "start".
        try {
            // wpm.pip takes precedence. useWSAD becomes true only when wpm.pip is absent, whether
            // or not wpm.WSADpip is present.
            String localeValue = sysProps.getProperty("wpm.pip");
            boolean useWSAD = false;
            if (localeValue == null) {
                localeValue = sysProps.getProperty("wpm.WSADpip");
                useWSAD = true;
            }
            // With neither property set, init ends here and the servlet waits for a START command.
            if (localeValue != null) {
                String pipValue = null;
                if (useWSAD) {
                    // the WSAD value is used as plain text
                    pipValue = localeValue;
                } else {
                    // decode and decrypt the PIP
                    pipValue = determineLocale(localeValue);
                }
                // determineLocale returns null when decoding or decryption fails, and in that case
                // startup is silently skipped.
                if (pipValue != null) {
                    initializeMPF(pipValue, null);
                    // Unlike startPM, init keeps an existing AccessControl rather than replacing
                    // it.
                    if (m_AccessControl == null) {
                        if (Trace.isAnyoneTracing()) {
                            Trace.traceDebug("MPF", "Bringing up Access Control ...");
                        }
                        m_AccessControl = new AccessControl(realm);
                    }
                }
            }
        } catch (EasyAbort e) {
            // The stack trace is formatted into a string only when tracing is on. The servlet
            // stays deployed, and pmStarted shows whether the first start got that far.
            if (Trace.isAnyoneTracing()) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                Trace.traceDebug("MPF", "Error starting PM.  Exception follows: "+sw.toString());
                Trace.traceDebug("MPF", "Aborted WebSphere Commerce Payments startup command sending back response w/ RCs: "+e.rc1+", "+e.rc2);
            }
		}
	}

    /**
     * Handles the START command. PASSWORD is required and only its first value is used.
     * NEWPASSWORD is optional and also only its first value is used. After initializeMPF succeeds,
     * a new AccessControl is always built over the current realm.
     */
    private void startPM(Hashtable htCommandKeys) throws EasyAbort {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PaymentServlet.startPM");
        }
        String rpws[] = (String[]) htCommandKeys.get("PASSWORD");
        // Three cases give 3/515: no PASSWORD key, an empty value array, or an empty first value.
        if (rpws == null || rpws.length == 0 || rpws[0].length() == 0) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("MPF", "ROOTPASSWORD must be specified on the START command.");
            }
            throw new EasyAbort((short)3, (short)515);
        }

        String password = rpws[0];
        String newPassword = null;
        // An empty NEWPASSWORD array leaves newPassword null, the same as omitting the key. An
        // empty string in it is passed on as a new password.
        String nrpws[] = (String[]) htCommandKeys.get("NEWPASSWORD");
        if (nrpws != null && nrpws.length != 0) {
            newPassword = nrpws[0];
        }
        // Throws EasyAbort on failure, so AccessControl is not rebuilt when the password check or
        // startup fails.
        initializeMPF(password, newPassword);

        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "Bringing up Access Control ...");
        }
        // Replaced on every successful START, including one that only re-validates the password
        // after MPF is already running.
        m_AccessControl = new AccessControl(realm);
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PaymentServlet.startPM");
        }
		return;
    }

	/**
	 * Processes the request from the merchant plug-in by way of HTTP.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PaymentServlet.doPost\n\n");
        }
        // Stays null if building the error document itself fails; the block after the try then
        // raises ServletException.
        TXDocument xmlRC = null;
		// Starts as a blank string rather than null, so a return-code document can still be built
		// when parsing fails before OPERATION is known.
		String strOperationUpperCased = " ";
		String dtdPath = null;

		try {	
			// extract name-value pairs from the HTTP POST request
			Hashtable htCommandKeys = getNameValuePairs(req);

			// Uppercase the operation Value for comparison with constants
			strOperationUpperCased = getOperationValue(htCommandKeys);

            if (Trace.isAnyoneTracing()) {
        		Trace.traceApiCommand("MPF", strOperationUpperCased, getPrintableCommand(htCommandKeys));
            }

			// DTDPATH may be in any location amongst the list of name/value pairs 
			dtdPath = getDTDPath(htCommandKeys);

			String userPerformingCommand = null;

			// While MPF is not started, any operation other than START gets 50/600, even before
			// authentication.
			if (!pmStarted && !strOperationUpperCased.equals("START")) {
                // Reject *all* commands other than START if PM has not been started
                if (Trace.isAnyoneTracing()) {
				    Trace.traceErrorOccurred("MPF", "Commmand '"+strOperationUpperCased+"' received but WebSphere Commerce Payments has not yet been started.");
                }
                throw new EasyAbort((short)50, (short)600);
			}

			// START is processed without authentication
			if (!strOperationUpperCased.equals("START")) {
			    // need to authenticate & authorize; ABOUT may proceed
			    // when the user is not authenticated
                try {
                    // Returns the realm's user name, lowercased when the realm is
                    // case-insensitive. It throws 52 when nobody is authenticated.
                    userPerformingCommand = performAuthentication(req);
                    if (Trace.isAnyoneTracing()) {
                        Trace.traceDebug("MPF", "User "+userPerformingCommand+" is authenticated.");
                    }
                } catch (EasyAbort e) {
                        if (Trace.isAnyoneTracing()) {
                            Trace.traceDebug("MPF", "User submitting the HTTP POST is NOT authenticated.");
                        }
                        // Only a 52 on an ABOUT command is swallowed, leaving
                        // userPerformingCommand null. A realm error (62) or internal error (53) is
                        // rethrown even for ABOUT.
                        if (e.rc1 != 52 || !strOperationUpperCased.equalsIgnoreCase("ABOUT"))
                            throw e;
                }

				if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "User "+userPerformingCommand+" passed authentication.");
                }

                // if don't have "about", then let's authorize it.
                performAuthorization(strOperationUpperCased, userPerformingCommand, htCommandKeys);
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "User "+userPerformingCommand+" is allowed to execute the "+strOperationUpperCased+" command");
                }
		    }

            // Prepare the command information for processing.
			htCommandKeys.remove("OPERATION");
			// OPERATION, DTDPATH and PMAUTHOBJECT are removed only after authorization, so command
			// handlers never see them. performPaymentManagerCommand puts DTDPATH back for XDM
			// queries.
			htCommandKeys.remove("DTDPATH");
			// remove pmauthobject key which is not a part of API 
			htCommandKeys.remove("PMAUTHOBJECT");
			// Runs after authentication, so an unauthenticated caller gets 52 before any version
			// error. START also needs ETAPIVERSION, since it passes through here too.
			checkAPIVersion(htCommandKeys);

            // Execute the command.
            xmlRC = performPaymentManagerCommand(strOperationUpperCased,
                userPerformingCommand, dtdPath, htCommandKeys, realm, req);
		} catch (EasyAbort e) {
			// Converts the abort's rc1/rc2 into an XML return-code document for the operation
			// parsed so far.
			try {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Aborted WebSphere Commerce Payments command sending back response w/ RCs: "+e.rc1+", "+e.rc2);
                }
				// Generate the XML RC to send back
				xmlRC = generateXMLDocForReturnCodes(new ReturnCodes(e.rc1, e.rc2), strOperationUpperCased, dtdPath);
			} catch (Throwable t) {
			    // ignore
			}
		} catch (Throwable tThr) {
			// Any other throwable is written to the error log and answered with the generic 53/0
			// return codes.
			try {
                if (Trace.isAnyoneTracing()) {
                    StringWriter sw = new StringWriter();
                    tThr.printStackTrace(new PrintWriter(sw));
                    Trace.traceDebug("MPF", "Took an unexpected exception while processing the POST.  Exception follows: "+sw.toString());
                }
				//print Stack Trace into err.log file, for Service
				ErrorLog.printStackTrace(tThr);
				// send back the generic programming error;
				xmlRC = generateXMLDocForReturnCodes(new ReturnCodes((short)53, (short)0), strOperationUpperCased, dtdPath);
			} catch (Throwable t) {
			    // ignore
			}
		}

		try {
			// A null document means even the error answer could not be built, so the container
			// receives a ServletException instead.
			if (xmlRC == null) {
                if (Trace.isAnyoneTracing()) {
				    Trace.traceDebug("MPF", "Nothing to send back to client because of previous exceptions taken.");
                }
				throw new javax.servlet.ServletException();
            } else {
                // Send the XML response
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Sending the resultant XML document to the client.");
                }
			    toMerchant(res, xmlRC);
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Done sending the XML document to the client.");
                }
            }
		} catch (javax.servlet.ServletException se) {
            // Only the ServletException is propagated; any throwable from toMerchant is swallowed
            // here.
            throw se;
		} catch (Throwable tThr) {
		    // ignore
		}

        if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("MPF", "PaymentServlet.doPost");
        }
	}

	/**
	 * Wraps the return codes, operation and DTD path in a PSAPIResponse and returns its XML
	 * document.
	 */
	private static TXDocument generateXMLDocForReturnCodes(ReturnCodes rc, String strOperationUpperCased, String dtdPath) {
        PSAPIResponse psr = new PSAPIResponse(rc, strOperationUpperCased, dtdPath);
		return psr.getXMLDocument();
	}

    /**
     * Maps realm outcomes to return codes: a null user gives 52/554, a RealmException gives
     * 62/1069, and any other throwable gives 53/0.
     */
    private String performAuthentication(HttpServletRequest req) throws EasyAbort {
        String user = null;

        try {
            user = realm.getAuthenticatedUser(req);
            // A null user from getAuthenticatedUser is the only signal that the caller is not
            // authenticated.
            if (user == null) {
                // null from the realm means the user is not authenticated
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "User '"+user+"' not authenticated");
                }
                throw new EasyAbort((short)52, (short)554);
            } else {
                // Lowercasing matches what convertUsersToUnicode does to USER and FILTER values,
                // so names compared later are in the same case.
                if (!realm.isCaseSensitiveRealm()) {
                    user = user.toLowerCase();
                }
            }
            return user;
        } catch (EasyAbort ea) {
            // Rethrown as it is, so the catch-all below does not turn a 52 into a 53.
            throw ea;
        } catch (RealmException re) {
            // Any realm failure is reported as 62/1069, whatever the cause.
            throw new EasyAbort((short)62, (short)1069);
        } catch (Throwable t) {
            if (Trace.isAnyoneTracing()) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                Trace.traceDebug("MPF", "Programming error in Realm code: "+sw.toString());
            }
	        throw new EasyAbort((short)53, (short)0);
        }
    }

    /**
     * ABOUT returns at once. For every other command, each USER value is passed through
     * LDAPUserConverter, null results are dropped, and the compacted array replaces the USER
     * entry. That converted list is what AccessControl checks and what the command later runs
     * with. A non-null ReturnCodes from isAccessValid means access is denied: the denial is logged
     * as message 0620 and thrown.
     */
    private void performAuthorization(String strOperationUpperCased, String userPerformingCommand, Hashtable htCommandKeys) throws EasyAbort {
        if (strOperationUpperCased.equalsIgnoreCase("ABOUT")) {
            return;
        }

        // convert the users to LDAP user ids, dropping those that come back null
        String[] users = (String [])htCommandKeys.get("USER");
        // Example: USER values a, b, c where b converts to null leave users as a, null, c in
        // place, and the vector holds a and c.
        Vector userVector = new Vector();
        if (users != null) {
            int count = 0;
            for (int i=0; i<users.length; i++) {
                users[i] = LDAPUserConverter.checkForLDAPUserID(users[i]);
                if (users[i] != null) {
                    userVector.addElement(users[i]);
                    count++;
                }
            }
            // The array is sized to the number of non-null conversions, so with the example above
            // the stored USER entry holds a and c.
            String[] userArr = new String[count];
            for (int i=0; i<count; i++) {
                userArr[i] = (String)userVector.elementAt(i);
            }
            htCommandKeys.put("USER", userArr);
        }


        // MERCHANTNUMBER, USER and ROLE may each be null when the request did not supply them.
        ReturnCodes rc = m_AccessControl.isAccessValid(strOperationUpperCased,
            userPerformingCommand,
            (String[])htCommandKeys.get("MERCHANTNUMBER"),
            (String[])htCommandKeys.get("USER"),
            (String[])htCommandKeys.get("ROLE"));
        if (rc != null) {
            if (Trace.isAnyoneTracing()) {
			    Trace.traceDebug("MPF", "A user is trying to access an operation he/she is not authorized to.  Authorization failure.  RCs: "+rc.rc1+", "+rc.rc2);
            }

            // log a message about the authority error
            ErrorLog.logError("PMFramework", "0620", null, userPerformingCommand, strOperationUpperCased);

            throw new EasyAbort(rc.rc1, rc.rc2);
		}
	}

    /**
     * Picks the handler from the command's category and returns the XML document to send. Unknown
     * operations, and categories with no branch, raise 7/530.
     */
    private TXDocument performPaymentManagerCommand(String strOperationUpperCased, String userPerformingCommand, String dtdPath, Hashtable htCommandKeys, PaymentServletRealm realm, HttpServletRequest request) throws EasyAbort {
        // Determine the type of the command to be processed.
        String commandtype = (String)htCOMMAND_TYPE.get(strOperationUpperCased);

        // Process the command based on its type.
        TXDocument paymentXMLDocument; // XML return/response doc
        // START is checked before the map lookup because it has no entry in htCOMMAND_TYPE. On
        // success it returns a 0/0 response.
        if (strOperationUpperCased.equals("START")) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "Processing START command");
            }
            // Start the Payment Manager.
            startPM(htCommandKeys);
            PaymentResponse pr = new PaymentResponse(new ReturnCodes((short)0, (short)0), strOperationUpperCased, dtdPath);
            paymentXMLDocument = pr.getPaymentXMLDocument();
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "Done processing START command!");
            }
        } else {
            // The command is not START.
            if (commandtype == null) {
			    if (Trace.isAnyoneTracing()) {
			        Trace.traceDebug("MPF", "Unknown command type for command: "+strOperationUpperCased);
                }
		        // Reached for any operation name missing from htCOMMAND_TYPE.
		        throw new EasyAbort((short)7, (short)530); // operation is either missing or invalid
            } else if (commandtype.equals("PE_O") ||
                    commandtype.equals("PE_P") ||
                    commandtype.equals("PE_A")) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Processing Payment Engine command: "+strOperationUpperCased);
                }
			    // A new PSPaymentAPI is created for each command; doCommand returns return codes
			    // rather than throwing them.
			    PSPaymentAPI psAPI = new PSPaymentAPI();
                ReturnCodes rc = psAPI.doCommand(strOperationUpperCased, htCommandKeys);
                // ABOUT gets its own document and is passed the user name, which is null when the
                // caller was not authenticated.
                if (strOperationUpperCased.equals("ABOUT")) {
                    AboutResponse ar = new AboutResponse(rc, dtdPath, userPerformingCommand);
		            paymentXMLDocument = ar.getAboutXMLDocument();
                } else {
                    // Only a 0/0 result skips the localized message lookup. RECEIVEPAYMENT uses a
                    // different document builder in both cases.
                    if ((rc.rc1 == 0) && (rc.rc2 == 0)) {
                        // no need to do descriptive RC message here
                        PaymentResponse pr = new PaymentResponse(rc, strOperationUpperCased, dtdPath);
                        if (strOperationUpperCased.equals("RECEIVEPAYMENT")) {
                            paymentXMLDocument = pr.getReceivePaymentXMLDocument();
                        } else {
                            paymentXMLDocument = pr.getPaymentXMLDocument();
                        }
                    } else {
                        // do descriptive RC here
                        String preferredLocales = request.getHeader("PM-Accept-Language");
                        String paymentType = null;
 			            String[] results = (String[])htCommandKeys.get("PAYMENTTYPE");
        			    if (results != null && results.length != 0) {
                            paymentType = results[0];
                        }
                        // The preferred locale comes from the PM-Accept-Language header. The
                        // cassette name carried on rc becomes the bundle name for the first
                        // message lookup.
                        PaymentResponse pr = createLocalizedPaymentResponse(rc, strOperationUpperCased, dtdPath, preferredLocales, rc.cassetteName);
                        if (strOperationUpperCased.equals("RECEIVEPAYMENT")) {
                            paymentXMLDocument = pr.getReceivePaymentXMLDocument();
                        } else {
                            paymentXMLDocument = pr.getPaymentXMLDocument();
                        }
                    }
                }
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Done processing Payment Engine command: "+strOperationUpperCased);
                }
            } else if (commandtype.equals("XDM")) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Processing XDM command: "+strOperationUpperCased);
                }
				// Put back as a one-element array because the XDM request classes read every
				// parameter from the key table.
				htCommandKeys.put("DTDPATH", new String[]{dtdPath});
				paymentXMLDocument = xdmCommand(htCommandKeys, strOperationUpperCased, userPerformingCommand);
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Done processing XDM command: "+strOperationUpperCased);
                }
			} else if (commandtype.equals("SERVLET")
            ) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Processing Servlet command: "+strOperationUpperCased);
                }
				// Answered with a plain PaymentResponse for whatever return codes processCommand
				// gives, without localized text.
				PSServletCommand servletCommand = new PSServletCommand();
                ReturnCodes rc = servletCommand.processCommand(htCommandKeys, strOperationUpperCased, userPerformingCommand, realm);
                PaymentResponse pr = new PaymentResponse(rc, strOperationUpperCased, dtdPath);
				paymentXMLDocument = pr.getPaymentXMLDocument();
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Done processing Servlet command: "+strOperationUpperCased);
                }
			} else {
                // Reached only if htCOMMAND_TYPE holds a category that none of the branches above
                // handles.
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "PANIC: if-stmt not extended for added new command type ...");
                }
		        throw new EasyAbort((short)7, (short)530); // operation is either missing or invalid
			}
		}
        return paymentXMLDocument;
    }

    // extract the name-value pairs from HttpServletRequest
    private Hashtable getNameValuePairs(HttpServletRequest req) {
        // --------------------------------------------------------------------
        // Convert the HTTPServletRequest to a Hashtable
        // --------------------------------------------------------------------
        Hashtable htNameValuePairs = new Hashtable();
        // Parameter names are uppercased to become keys while values keep their case. Two names
        // differing only in case share one key, and the one enumerated later replaces the earlier.
        Enumeration parameterNames = req.getParameterNames();

        while (parameterNames.hasMoreElements() ) {
            String parameterName = (String)parameterNames.nextElement();
            String[] parameterValues = req.getParameterValues(parameterName);
            if (parameterValues != null) {
                // Parameters whose values come back null are left out of the table.
                htNameValuePairs.put(parameterName.toUpperCase(), parameterValues);
            }
        }

        // convert USERs and filters to Unicode strings.
        String[] userNames = (String[])htNameValuePairs.get("USER");
        if (userNames != null) {
            convertUsersToUnicode(userNames);
        }
        // FILTER values get the same re-encoding and lowercasing as USER values; the local
        // variable is reused.
        userNames = (String[])htNameValuePairs.get("FILTER");
        if (userNames != null) {
            convertUsersToUnicode(userNames);
        }

        return htNameValuePairs;
    }

    /**
     * Rewrites the array in place, which updates the arrays held in the key table. Each value's
     * characters are taken as ISO-8859-1 bytes and decoded as UTF-8. This recovers text that
     * arrived UTF-8 encoded but was read as Latin-1.
     */
    private void convertUsersToUnicode(String[] users) {
        for (int i=0; i<users.length; i++) {
            try {
                String iso8859_1String = users[i];
                // Example: é sent as UTF-8 bytes C3 A9 and read as Latin-1 arrives as the two
                // characters Ã©. This gives back bytes C3 A9, which decode to é.
                byte[] iso8859_1bytes = iso8859_1String.getBytes(ISO8859_1);
                users[i] = new String(iso8859_1bytes, UTF8);
                // Before MPF starts the realm is null, so values are not lowercased then.
                if (realm != null && !realm.isCaseSensitiveRealm()) {
                    // only convert the username to lowercase if the realm is case-insensitive
                    users[i] = users[i].toLowerCase();
                }
            } catch (UnsupportedEncodingException uee) {
                // ignore
            }
        }
        return;
    }

    /**
     * Builds a trace line of the form KEY{v1,v2} for each key, in Hashtable enumeration order
     * rather than request order. Each value of a key starting with $ prints as <protocoldata>.
     * Each value of any key containing PASSWORD prints as ******, so PASSWORD with one value gives
     * PASSWORD{******}.
     */
    public String getPrintableCommand(Hashtable ht) {
        StringBuffer strbuf = new StringBuffer(156);
        String key;
        strbuf.append(PaymentServletConstants.EOL+"New Command:"); 
        Enumeration enumeration = ht.keys();
        while (enumeration.hasMoreElements()) {
            key = (String)enumeration.nextElement();
            String[] values = (String [])ht.get(key);
            strbuf.append(key+"{");
            for (int i=0; i<values.length; i++) {
                if (i != 0) {
                    strbuf.append(",");
                }

                // The $ test is made first, so a key that starts with $ and also contains PASSWORD
                // prints <protocoldata>.
                if (key.startsWith("$")) {
                    strbuf.append("<protocoldata>");
		    } else if (key.toUpperCase().indexOf("PASSWORD") != -1) {
    			strbuf.append("******");
    		} else {
                    strbuf.append(values[i]);
                }
            }
            strbuf.append("} ");
        }
	    strbuf.append(PaymentServletConstants.EOL);
        return strbuf.toString();
    }

    // This method takes in all of the XDM commands and selectively calls the various suitable commands in turn.
    private TXDocument xdmCommand(Hashtable commandKeys, String command, String user) {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PayServerAPI.xdmCommand");
        }
        QueryResponse res = null;
        int approximateSize = 0;

	String[] SDKeyValue = new String[1];
        // SHOWSENSITIVEDATA is set to 1 or 0 from AccessControl, replacing any value the caller
        // sent, before any query request reads the key table.
        if (m_AccessControl.isSensitiveAccessAllowed(user)) {
            // can show sensitive data
            SDKeyValue[0] = "1";
        } else {
            SDKeyValue[0] = "0";
        }
        commandKeys.put("SHOWSENSITIVEDATA", SDKeyValue);

        // Every query branch below follows the same pattern: build the request from the keys,
        // fetch objects, check the estimated size, query cassettes, then add the size again to the
        // running total and re-check it. An ETillAbortOperation from any step, including the size
        // limit, becomes an error query response.
        try {
            if (command.equals("QUERYORDERS")) {
                if (Trace.isAnyoneTracing()) {
                    Trace.traceDebug("MPF", "Starting QUERYORDERS processing");
                }
                // Perform the base query for orders to construct the result objects.
                OrderQueryRequest orderRequest = new OrderQueryRequest(command, commandKeys);
                // Define the result vector for orders.
                Vector orders = orderRequest.getObjects();
                // This first check uses only the base request's estimate. Cassette data is fetched
                // afterwards, and only when more than keys was requested.
                checkApproximateSize(orderRequest.getApproximateXDMSize());
                if (!orderRequest.getKeysOnly()) {
                    orderRequest.queryCassettes(orders);
                }
                // The size is read again after queryCassettes and added to the running total,
                // which later sub-queries keep adding to.
                approximateSize += orderRequest.getApproximateXDMSize();
                checkApproximateSize(approximateSize);

                OrderQueryRequest tempOrderRequest = null;
                // When TRANSACTIONID or ORDERDATA1 filters are present, they are removed from the
                // shared keys. A second order request without them then drives the payment and
                // credit sub-queries, so those are not narrowed by the two filters.
                if (commandKeys.containsKey("TRANSACTIONID") || commandKeys.containsKey("ORDERDATA1")) {
                    commandKeys.remove("TRANSACTIONID");
                    commandKeys.remove("ORDERDATA1");
                    tempOrderRequest = new OrderQueryRequest(command, commandKeys);
                }

                // Define the (empty) result vector for payments.
                Vector payments = new Vector();
                // Look into polling cassettes for payments if specified.
                if (orderRequest.getWithPayments()) {
                    // Perform an adapted query to obtain the payments.
                    PaymentQueryRequest paymentRequest = null;
                    // The sub-query is derived from the unfiltered request when one was built,
                    // otherwise from the base order request.
                    if (tempOrderRequest != null) {
                        paymentRequest = new PaymentQueryRequest(tempOrderRequest);
                    } else {
                        paymentRequest = new PaymentQueryRequest(orderRequest);
                    }
                    // Set the result vector for payments.
                    payments = paymentRequest.getObjects();
                    paymentRequest.queryCassettes(payments);
                    approximateSize += paymentRequest.getApproximateXDMSize();
                    checkApproximateSize(approximateSize);
                }
                // Define the (empty) result vector for credits.
                Vector credits = new Vector();
                // Look into polling cassettes for credits if specified.
                if (orderRequest.getWithCredits()) {
                    // Perform an adapted query to obtain the credits.
                    CreditQueryRequest creditRequest = null;
                    if (tempOrderRequest != null) {
                        creditRequest = new CreditQueryRequest(tempOrderRequest);
                    } else {
                        creditRequest = new CreditQueryRequest(orderRequest);
                    }
                    // Set the result vector for credits.
                    credits = creditRequest.getObjects();
                    creditRequest.queryCassettes(credits);
                    approximateSize += creditRequest.getApproximateXDMSize();
                    checkApproximateSize(approximateSize);
                }
                // Prepare the final response.
                PSServerOrder.combineQueryResults(orders, payments, credits);
                // Only the orders vector goes to the response, after combineQueryResults has been
                // called on orders, payments and credits.
                res = new OrderQueryResponse(orderRequest, orders);
            } else if (command.equals("QUERYPAYMENTS")) {
                // Perform the base query for payments to construct the result objects.
                PaymentQueryRequest paymentRequest = new PaymentQueryRequest(command, commandKeys);
                // Define the result vector for payments.
                Vector payments = paymentRequest.getObjects();
                // Same size check as QUERYORDERS, against the base payment request before cassette
                // data.
                checkApproximateSize(paymentRequest.getApproximateXDMSize());
                if (!paymentRequest.getKeysOnly()) {
                    paymentRequest.queryCassettes(payments);
                }
                approximateSize += paymentRequest.getApproximateXDMSize();
                checkApproximateSize(approximateSize);
                // Define the (empty) result vector for orders.
                Vector orders = new Vector();
                // Look into polling cassettes for orders if specified.
                if (paymentRequest.getWithOrders()) {
                    // Perform an adapted query to obtain the orders.
                    OrderQueryRequest orderRequest = new OrderQueryRequest(paymentRequest);
                    // Set the result vector for orders.
                    orders = orderRequest.getObjects();
                    orderRequest.queryCassettes(orders);
                    approximateSize += orderRequest.getApproximateXDMSize();
                    checkApproximateSize(approximateSize);

                    // Keeps only payments whose order number matches a returned order, checking
                    // every order for each payment. Example: payments for orders A, B and C with
                    // orders A and C returned keep the payments for A and C.
                    int paymentIndex = 0;
                    int paymentSize = payments.size();
                    int orderIndex = 0;
                    int orderSize = orders.size();
                    Vector newPayments = new Vector();
                    String orderNumber = null;
                    for (paymentIndex = 0; paymentIndex < paymentSize; paymentIndex++) {
                        orderNumber = ((PSServerPayment)payments.get(paymentIndex)).getOrderNumber();
                        for (orderIndex = 0; orderIndex < orderSize; orderIndex++) {
                            if (orderNumber.equals(((PSServerOrder)orders.get(orderIndex)).getOrderNumber())) {
                                break;
                            }
                        }
                        // The inner loop leaves orderIndex equal to orderSize only when no order
                        // matched.
                        if (orderIndex != orderSize) {
                            // Order with order_number of orderNumber found in vector.
                            newPayments.add(payments.get(paymentIndex));
                        }
                    }
                    // The filtered vector replaces the original, so unmatched payments never reach
                    // the response.
                    payments = newPayments;
                }
                // Prepare the final response.
                res = new PaymentQueryResponse(paymentRequest, payments, orders);
            } else if (command.equals("QUERYCREDITS")) {
                // Perform the base query for credits to construct the result objects.
                CreditQueryRequest creditRequest = new CreditQueryRequest(command, commandKeys);
                // Define the result vector for credits.
                Vector credits = creditRequest.getObjects();
                checkApproximateSize(creditRequest.getApproximateXDMSize());
                if (!creditRequest.getKeysOnly()) {
                    creditRequest.queryCassettes(credits);
                }
                approximateSize += creditRequest.getApproximateXDMSize();
                checkApproximateSize(approximateSize);
                // Define the (empty) result vector for orders.
                Vector orders = new Vector();
                // Look into polling cassettes for orders if specified.
                if (creditRequest.getWithOrders()) {
                    // Perform an adapted query to obtain the orders.
                    OrderQueryRequest orderRequest = new OrderQueryRequest(creditRequest);
                    // Set the result vector for orders.
                    orders = orderRequest.getObjects();
                    // Unlike QUERYPAYMENTS, credits are not filtered against the returned orders.
                    orderRequest.queryCassettes(orders);
                    approximateSize += orderRequest.getApproximateXDMSize();
                    checkApproximateSize(approximateSize);
                }
                // Prepare the final response.
                res = new CreditQueryResponse(creditRequest, credits, orders);
            } else if (command.equals("QUERYBATCHES")) {
                // Perform the base query for batches to construct the result objects.
                BatchQueryRequest batchRequest = new BatchQueryRequest(command, commandKeys);
                // Define the result vector for batches.
                Vector batches = batchRequest.getObjects();
                checkApproximateSize(batchRequest.getApproximateXDMSize());
                if (!batchRequest.getKeysOnly()) {
                    batchRequest.queryCassettes(batches);
                }
                approximateSize += batchRequest.getApproximateXDMSize();
                checkApproximateSize(approximateSize);
                // Define the (empty) result vector for payments.
                Vector payments = new Vector();
                // Look into polling cassettes for payments if specified.
                if (batchRequest.getWithPayments()) {
                    // Perform an adapted query to obtain the payments.
                    PaymentQueryRequest paymentRequest = new PaymentQueryRequest(batchRequest);
                    // Set the result vector for payments.
                    payments = paymentRequest.getObjects();
                    paymentRequest.queryCassettes(payments);
                    approximateSize += paymentRequest.getApproximateXDMSize();
                    checkApproximateSize(approximateSize);
                }
                // Define the (empty) result vector for credits.
                Vector credits = new Vector();
                // Look into polling cassettes for credits if specified.
                if (batchRequest.getWithCredits()) {
                    // Perform an adapted query to obtain the credits.
                    CreditQueryRequest creditRequest = new CreditQueryRequest(batchRequest);
                    // Set the result vector for credits.
                    credits = creditRequest.getObjects();
                    creditRequest.queryCassettes(credits);
                    approximateSize += creditRequest.getApproximateXDMSize();
                    checkApproximateSize(approximateSize);
                }
                // Prepare the final response.
                PSServerBatch.combineQueryResults(batches, payments, credits);
                // As with orders, the response is built from batches alone after
                // combineQueryResults has been called on batches, payments and credits.
                res = new BatchQueryResponse(batchRequest, batches);
            } else if (command.equals("QUERYPAYMENTSERVER")) {
                // Perform the base query for payment server to construct the result object.
                PayServerQueryRequest payServerRequest = new PayServerQueryRequest(command, commandKeys, realm);
                // Define the result vector for payment servers.
                Vector payServers = payServerRequest.getObjects();
                // Prepare the final response.
                res = new PayServerQueryResponse(payServerRequest, (PSServerPayServer)payServers.firstElement());
            } else if (command.equals("QUERYMERCHANTS")) {
                MerchantQueryRequest merchantRequest = new MerchantQueryRequest(command, commandKeys);
                Vector merchants = merchantRequest.getObjects();
                // Merchants, like event listeners, get no cassette query, and their size is
                // checked once.
                checkApproximateSize(merchantRequest.getApproximateXDMSize());
                res = new MerchantQueryResponse(merchantRequest, merchants);
            } else if (command.equals("QUERYCASSETTES")) {
                CassetteQueryRequest cassetteRequest = new CassetteQueryRequest(command, commandKeys);
                Vector cassettes = cassetteRequest.getObjects();
                cassetteRequest.queryCassettes(cassettes);
                // For cassettes, payment systems and accounts, the size is checked only after
                // cassette data has been fetched.
                checkApproximateSize(cassetteRequest.getApproximateXDMSize());
                res = new CassetteQueryResponse(cassetteRequest, cassettes);
            } else if (command.equals("QUERYPAYSYSTEMS")) {
                PaymentSystemQueryRequest paymentSystemRequest = new PaymentSystemQueryRequest(command, commandKeys);
                Vector paymentSystems = paymentSystemRequest.getObjects();
                paymentSystemRequest.queryCassettes(paymentSystems);
                checkApproximateSize(paymentSystemRequest.getApproximateXDMSize());
                res = new PaymentSystemQueryResponse(paymentSystemRequest, paymentSystems);
            } else if (command.equals("QUERYACCOUNTS")) {
                AccountQueryRequest accountRequest = new AccountQueryRequest(command, commandKeys);
                Vector accounts = accountRequest.getObjects();
                accountRequest.queryCassettes(accounts);
                checkApproximateSize(accountRequest.getApproximateXDMSize());
                res = new AccountQueryResponse(accountRequest, accounts);
            } else if (command.equals("QUERYEVENTLISTENERS")) {
                EventListenerQueryRequest eventListenerRequest = new EventListenerQueryRequest(command, commandKeys);
                Vector listeners = eventListenerRequest.getObjects();
                checkApproximateSize(eventListenerRequest.getApproximateXDMSize());
                res = new EventListenerQueryResponse(eventListenerRequest, listeners);
            } else if (command.equals("QUERYUSERS")) {
                UserInfoQueryRequest userInfoRequest = new UserInfoQueryRequest(command, commandKeys, realm);
                // The size of the user list is estimated at 110 bytes per entry. 72,727 users
                // (7,999,970 bytes) pass, while 72,728 users (8,000,080 bytes) exceed the limit
                // and give 30/404.
                Vector users = userInfoRequest.getObjects();
                // estimate 110 bytes per XML user entry
                checkApproximateSize(users.size()*110);
                res = new UserInfoQueryResponse(userInfoRequest, users);
            } else if (command.equals("QUERYSYSPLEX")) {
			// The platform-specific code builds the whole response from the keys.
			PlatformCode cfiPC = PlatformCode.getMyPlatform();
			res = cfiPC.myGetSysplexQueryResponse(commandKeys, command);
            } else {
                throw new ETillFrameworkException();
            }
        } catch (ETillAbortOperation e) {
            // Turns an aborted query, including an oversized result, into an XML error document
            // rather than an exception.
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug("MPF", "PaymentServer AbortOperation: ("+e.toString()+")");
            }
            try {
                // A new error request is built from the same command and keys to carry the
                // failure.
                ErrorQueryRequest errorRequest = new ErrorQueryRequest(command, commandKeys);
                res = new QueryResponse(errorRequest, e);
			} catch (ETillAbortOperation f) {
				// If the error request cannot be built either, the response is built from the
				// original exception with a null request.
				res = new QueryResponse(null, e);
            }
        }

        // Both successful and error responses become XML the same way.
        TXDocument xmlDoc = res.getQueryXMLDocument();
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PayServerAPI.xdmCommand");
        }
        return xmlDoc;
    }

    /**
     * Raises 30/404 when the estimate is strictly greater than 8,000,000; exactly 8,000,000
     * passes.
     */
    private void checkApproximateSize(int size) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("MPF", "PayServerAPI.checkApproximateSize - Document will be around "+size+" bytes.");
        }
        // The same limit applies to single estimates and to running totals, so several sub-queries
        // that each fit can together exceed it.
        if (size > 8000000) {
            throw new ETillAbortOperation((short)30,(short)404);
        }
    }

    // method to perform output to merchant via the response output stream.
	public void toMerchant(HttpServletResponse res, TXDocument xdmRC) {
        // Writes the document as application/xml. It is printed once into memory to get a byte
        // count for Content-Length, then printed again to the response stream. IOExceptions are
        // swallowed, so a failed write is not reported to doPost.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PayServerAPI.toMerchant");
        }
		try {
		    String charset = "UTF-8";
			// MIME2Java.convert maps the IANA name UTF-8 to the Java encoding name that the
			// writers and print calls need.
			String encode = MIME2Java.convert(charset);

			res.setContentType("application/xml");

            // encode the document once to determine the content length
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    // The in-memory print uses the same encoding as the real one, so the count is taken in
		    // the same encoding.
		    PrintWriter pw1 = new PrintWriter(new BufferedWriter(new OutputStreamWriter(baos, encode)));
            xdmRC.print(pw1, encode);
            // The byte count of the buffer becomes the Content-Length header, and it is set before
            // the output stream is obtained.
            int contentLength = baos.size();
			res.setContentLength(contentLength);
            if (Trace.isAnyoneTracing()) {
		        Trace.traceDebug("MPF", "PayServerAPI.toMerchant - Size of document sent to client is "+contentLength+" bytes.");
            }

            PrintWriter pw2;

			try {
				// An unsupported encoding is turned into an IOException, which the outer catch
				// swallows.
				pw2 = new PrintWriter(new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), encode)));
			} catch (UnsupportedEncodingException badEncoding) {
			    if (Trace.isAnyoneTracing())
				    Trace.traceDebug("MPF", "Encoding is not supported.");
 				throw new IOException(badEncoding.getMessage());
			}

   			// The document's encoding is set to UTF-8 only before the second print.
   			xdmRC.setEncoding(charset);
			xdmRC.print(pw2, encode);

			// Closing flushes the buffered writer and the response stream; without it the buffered
			// output may never reach the client.
			pw2.close();
		} catch (IOException ioex) {
		    // ignore
		}
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PayServerAPI.toMerchant");
        }
	}

	/**
	 * A missing DTDPATH gives null. More than one value gives 54/143, and a value over 254
	 * characters gives 5/143, so a 255-character path is rejected.
	 */
	public String getDTDPath(Hashtable htCommandKeys) throws EasyAbort {
        String[] results = (String[]) htCommandKeys.get("DTDPATH");
        if (results == null) {
            // pass null if keyword was not given
            return null;
        } else if ( results.length > 1) {
            // Duplicate values come from the same parameter name repeated, or from names differing
            // only in case.
            throw new EasyAbort((short)54, (short)143); // duplicate parameters
        } else if ( results[0].length() > 254) {
            throw new EasyAbort((short)5, (short)143); // DTDPATH is greater than 254 characters; invalid value
        } else {
            return results[0];
        }
    }

    /**
     * Requires exactly one OPERATION value and returns it uppercased, so start and START are the
     * same command. None gives 3/530 and more than one gives 54/530.
     */
    private String getOperationValue(Hashtable htCommandKeys) throws EasyAbort {
        // OPERATION can never appear twice; if it does then command is ambiguous!
        String[] results = (String[]) htCommandKeys.get("OPERATION");

        if (results == null) {
            // if operation not found, then there isn't an operation value to parse
            throw new EasyAbort((short)3, (short)530); // operation is required
        } else if ( results.length > 1) {
            // number of operations entered > 1, therefore need to exit
            throw new EasyAbort((short)54, (short)530); // duplicate parameters
        } else { // results.length == 1
            // Uppercasing makes all later comparisons and the htCOMMAND_TYPE lookup
            // case-insensitive.
            return results[0].toUpperCase();
        }
    }

    /**
     * Requires exactly one PAYMENTTYPE value and returns it unchanged. None gives 3/116 and more
     * than one gives 54/116.
     */
    private String getPaymentType(Hashtable htCommandKeys) throws EasyAbort {
        // PAYMENTTYPE can never appear twice; if it does then the command is ambiguous!
        String[] results = (String[])htCommandKeys.get("PAYMENTTYPE");

        if (results == null) {
            throw new EasyAbort((short)3, (short)116); // payment type is required
        } else if ( results.length > 1) {
            // number of payment types entered > 1, therefore need to exit
            throw new EasyAbort((short)54, (short)116); // duplicate parameters
        } else { // results.length == 1
            return results[0];
        }
    }


	/**
	 * ETAPIVERSION is required: none gives 3/531 and more than one gives 54/531.
	 */
	public void checkAPIVersion(Hashtable htCommandKeys) throws EasyAbort {
		String [] results = (String[])htCommandKeys.get("ETAPIVERSION");

		if (results == null) {
		    throw new EasyAbort((short)3, (short)531); // parameter is required
        } else if ( results.length > 1) {
            // number of keys entered > 1, therefore need to exit
            throw new EasyAbort((short)54, (short)531); // keyword defined multiple times
        } else {
            // this has to be "3"; check this
			String apiVersionValue = (String)results[0];
            // The match is exact, so values such as 3.0 or " 3" fail with 17/0.
            if (!apiVersionValue.equals("3")) {
                throw new EasyAbort((short)17, (short)0); // ETAPIVERSION mismatch
            }
        }
	}

	/**
	 * Returns the shared map itself, so a change made by a caller affects command routing for
	 * every request.
	 */
	public static HashMap getHtCommand_Type() {
		return htCOMMAND_TYPE;
	}

	/**
	 * Builds a response with buyer or merchant text for non-zero return codes, looked up in the
	 * cassette bundle first and then in the PMFramework bundle. Merchant text is searched only
	 * when no buyer text exists, so at most one of the two texts is set. With neither found, the
	 * plain response without text is returned.
	 */
	private PaymentResponse createLocalizedPaymentResponse(ReturnCodes rc,
		String operation,
		String dtdPath,
		String locales,
		String paymentType) {

		PaymentResponse pr = null;
		// Keys combine both return codes, so rc1 7 and rc2 530 give PRC7SRC530B and PRC7SRC530M.
		String buyerMsgnum = "PRC" + rc.rc1 + "SRC" + rc.rc2 + "B";
		String merchantMsgnum = "PRC" + rc.rc1 + "SRC" + rc.rc2 + "M";

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("MPF", "Creating localized response for operation "+operation+" with payment type of "+paymentType+" using local "+locales+" with buyer message of "+buyerMsgnum+" and merchant message of "+merchantMsgnum);
		}
		Locale preferredLocale = getPreferredLocale(locales);

		String buyerMsgText = null;
		String merchantMsgText = null;

		// first look up buyer message in cassette resource bundle
		buyerMsgText = lookupRCMessageText(paymentType, buyerMsgnum, preferredLocale);

		// The buyer text from the cassette bundle wins; finding it skips every other lookup.
		if (buyerMsgText == null) {
			// now look up buyer message in pmframework resource bundle
			buyerMsgText = lookupRCMessageText("PMFramework", buyerMsgnum, preferredLocale);
			if (buyerMsgText == null) {
				// now look up merchant message in cassette resource bundle
				merchantMsgText = lookupRCMessageText(paymentType, merchantMsgnum, preferredLocale);

				if (merchantMsgText == null) {
					// check PM framework resource bundle one last time for merchant message
					merchantMsgText = lookupRCMessageText("PMFramework", merchantMsgnum, preferredLocale);
				}
			}
		}
		// Both texts null means none of the up to four lookups found anything.
		if (buyerMsgText == null && merchantMsgText == null) {
			// no message found

			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("MPF", "Message not found");
			}
			pr = new PaymentResponse(rc, operation, dtdPath);
		} else {
			pr = new PaymentResponse(rc, operation, dtdPath, buyerMsgText, merchantMsgText);
		}
		return pr;
	}

	/**
	@param localeComponent  comma separated list of locales in preferred order.
		Each locale is represented in the form language-country[;qq-qq].
		The optional qualifier is ignored.
	*/
	private Locale getPreferredLocale(String localeComponent) {
		// Uses only the first comma-separated entry and drops any ;q part. One part gives a
		// lowercased language. Two parts give the language as written plus an uppercased country.
		// Three parts give the language and country as written plus an uppercased variant. Null,
		// empty or comma-only input falls back to the JVM default locale.
		Locale l = null;

		// find preferred locale from the first entry
		if (localeComponent != null && localeComponent.length() > 0) {
				// StringTokenizer skips empty tokens, so a value made only of commas yields no
				// entry and the default is used.
				StringTokenizer st = new StringTokenizer(localeComponent, ",");
				if (st.hasMoreElements()) {
					String localeString = st.nextToken();
					// remove q value from locale string
					int pos = localeString.indexOf(';');
					// Example: en-us;q=0.5,fr becomes en-us, which gives Locale("en", "US").
					if (pos != -1) {
						localeString = localeString.substring(0, pos);
					}
					// create locale object
					String language = null;
					String country = null;
					String variant = null;
					// Without a dash the whole entry is the language, so de gives Locale("de",
					// "").
					int pos1 = localeString.indexOf('-');
					if (pos1 == -1) {
						language = localeString.toLowerCase();
						l = new Locale(language, "");
					} else {
						language = localeString.substring(0, pos1);
						int pos2 = localeString.indexOf('-', pos1+1);
						// Example: zh-hant-tw splits into language zh, country hant and variant
						// TW.
						if (pos2 == -1) {
							country = localeString.substring(pos1+1).toUpperCase();
							l = new Locale(language, country);
						} else {
							country = localeString.substring(pos1+1, pos2);
							variant = localeString.substring(pos2+1).toUpperCase();
							l = new Locale(language, country, variant);
						}
					}
				}
		}

		// l stays null only when no entry was parsed at all.
		if (l == null) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("MPF", "Locale not found - using default");
			}
			l = Locale.getDefault();
		}
		return l;
	}

	/**
	@param rbind  resource bundle identifier
	@param messageNumber  message number key (PRCNNSRCNNT where NN is return code,
							T is Buyer or Merchant message type).
	@param preferredLocale  preferred locale associated with the buyer
	@return messagetext  or null if the resource bundle is not found,
							or the messagenumber is not in
							the resource bundle.
	*/
    private String lookupRCMessageText(String rbind, String messageNumber, Locale preferredLocale) {
		// Returns null when any argument is null, the bundle is missing or the key is absent.
		// Found text is turned back into ISO-8859-1 characters, one per UTF-8 byte.
		String result = null;
		// Guards against a null cassette name, for example, which would otherwise make getBundle
		// fail.
		if (rbind != null && messageNumber != null && preferredLocale != null) {
			try {
				ResourceBundle rb = ResourceBundle.getBundle(rbind, preferredLocale);
			    // The pattern goes through MessageFormat with no arguments, so its quoting rules
			    // apply to the stored text.
			    result = MessageFormat.format(rb.getString(messageNumber), null);
				if (Trace.isAnyoneTracing()) {
					Trace.traceDebug("MPF", "Message number "+messageNumber+" found in resource "+rbind);
				}
			} catch (MissingResourceException mre) {
			}
		} else {
			if (Trace.isAnyoneTracing()) {
				Trace.traceDebug("MPF", "Invalid parameter");
			}
		}
		String str = null;
		if (result != null) {
			try {
				// The reverse of convertUsersToUnicode: é becomes bytes C3 A9, which are read back
				// as the two characters Ã©.
				byte[] valbytes = result.getBytes(UTF8);
				str = new String(valbytes, ISO8859_1);
			} catch (UnsupportedEncodingException uee) {
				str = result;
			}
		}
		return str;
	}

    //----------------------------------------------------------------------------
    public static int getSensitiveAccessLevel() {
        // Reads servletProperties, which is assigned only inside initializeMPF.
        return servletProperties.getSensitiveAccessLevel();
    }

    //----------------------------------------------------------------------------
    private static void startRealm() throws EasyAbort {
        // Instantiates and initializes the configured realm class, or PSDefaultRealm when none is
        // configured. Class loading, instantiation, access and RealmException failures log message
        // 0813 and raise 62/1068. Any other throwable raises 53/0.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PaymentServlet.startRealm");
        }

        // Must run after servletProperties is built, which initializeMPF does just before calling
        // here.
        String realmClassName = servletProperties.getRealmClass();
        if (realmClassName == null) {
            realmClassName = "com.ibm.etill.framework.payserverapi.PSDefaultRealm";
        }

        try {
            if (Trace.isAnyoneTracing()) {
                Trace.traceRealm("MPF", "Attempting to instantiate and initialize Realm '"+realmClassName+"'.");
            }
            // Class.newInstance needs an accessible no-argument constructor; otherwise one of the
            // catches below fires.
            Class realmClass = Class.forName(realmClassName);
            // The static realm field is assigned before init runs, and every request reads this
            // field.
            realm = (PaymentServletRealm)realmClass.newInstance();

            // Realm properties come from the same PaymentServletProperties built with the current
            // password.
            realm.init(servletProperties.getRealmProperties());

            if (Trace.isAnyoneTracing()) {
                Trace.traceRealm("MPF", "RealmClass '"+realmClassName+"' loaded!");
            }
        } catch (ClassNotFoundException cnfe) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceRealm("MPF", "Realm class '"+realmClassName+"' was not found in the classpath.");
            }
            ErrorLog.logError("PMFramework", "0813", null);
            throw new EasyAbort((short)62, (short)1068);
        } catch (InstantiationException ie) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceRealm("MPF", "Could not instantiate realm class '"+realmClassName+"'.");
            }
            ErrorLog.logError("PMFramework", "0813", null);
            throw new EasyAbort((short)62, (short)1068);
        } catch (IllegalAccessException iae) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceRealm("MPF", "Illegal access to realm class '"+realmClassName+"'.");
            }
            ErrorLog.logError("PMFramework", "0813", null);
            throw new EasyAbort((short)62, (short)1068);
        } catch (RealmException re) {
            ErrorLog.logError("PMFramework", "0813", null);
            throw new EasyAbort((short)62, (short)1068);
        } catch (Throwable t) {
            if (Trace.isAnyoneTracing()) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                Trace.traceRealm("MPF", "Programming error in Realm code: "+PaymentServletConstants.EOL+sw.toString());
            }
	        // Non-realm-specific failures fall through to the generic internal error code.
	        throw new EasyAbort((short)53, (short)0);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PaymentServlet.startRealm");
        }
    }

    //----------------------------------------------------------------------------
    public static void initializeMPF(String password, String newPassword) throws EasyAbort {
        // On the first call, builds servletProperties, starts the realm, hands the properties to
        // ETill and starts the PM engine; only then does pmStarted become true. On later calls it
        // only checks the password. Both paths then enable the PM. Engine aborts keep their return
        // codes; runtime failures become 50 with the exception's secondary code.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "PaymentServlet.initializeMPF");
        }

        try {
            if (!pmStarted) {
                // A supplied new password is preferred for building the properties, while
                // ETill.startPM receives both values.
                String currentPassword = (newPassword != null) ? newPassword : password;

                servletProperties = new PaymentServletProperties(pmServletConfig, currentPassword);
                // The realm must exist before ETill starts, since requests read it as soon as
                // pmStarted is set.
                startRealm();

                ETill.setProperties(servletProperties);

                ETill.startPM(password, newPassword);

                // Set only after ETill.startPM returns, so a failed first start leaves the flag
                // false and another START can try again.
                pmStarted = true;
            } else {
                // Once started, NEWPASSWORD is refused with 50/650.
                if (newPassword != null) {
                    throw new EasyAbort((short)50, (short)650); // PM already initialized
                }

                // The given password must equal FrameworkETillArchive.getRrMod(), otherwise 7/515.
                if (!password.equals(FrameworkETillArchive.getRrMod())) {
                    throw new EasyAbort((short)7, (short)515); // Invalid root password
                }
            }

            // password verified so enable the PM
            ETill.enablePM();
        } catch (ETillAbortOperation eao) {
		    // The abort's primary and secondary return codes are passed on unchanged.
		    throw new EasyAbort(eao.getPrimaryRC(), eao.getSecondaryRC());
		} catch(ETillRuntimeException ere) {
            if (Trace.isAnyoneTracing()) {
                StringWriter sw = new StringWriter();
                ere.printStackTrace(new PrintWriter(sw));
                Trace.traceErrorOccurred("MPF", "Failed to start PM engine: "+sw.toString());
            }
			// The secondary code is cast to short, so values outside the short range wrap.
			throw new EasyAbort((short)50, (short)ere.getSecondaryErrorCode());
		}

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "PaymentServlet.initializeMPF");
        }
    }

    /**
     * Takes the wpm.pip value, decodes it from Base64, reads the bytes as UTF-8 and decrypts the
     * result with PSNewUtil. The key is the reversed COMPONENT string. Any failure is traced and
     * gives null, which init treats as no password.
     */
    private static String determineLocale(String localeValue) {
        String locale = null;
        String language = null;

        try {
            if (localeValue == null) {
                return locale;
            }

            try {
                // An encoding failure leaves language null, and the decrypt step then runs on
                // null.
                byte[] localeBytes = Base64utils.base64decode(localeValue.getBytes(ISO8859_1));
                language = new String(localeBytes, UTF8);
            } catch (UnsupportedEncodingException uee) {
                // ignore
            }

            // the decryption key is the component name reversed
            char[] OSName = new char[COMPONENT.length()];
            // Fills the key array from the end of COMPONENT, so slot 0 holds its last character.
            for (int slot = 0; slot < COMPONENT.length(); slot++) {
                OSName[slot] = COMPONENT.charAt(COMPONENT.length() - 1 - slot);
            }
            String platformName = new String(OSName);
            try {
                // Exceptions from creating PSNewUtil or from decrypting are traced and leave
                // locale null.
                PSNewUtil util = new PSNewUtil(platformName);
                locale = util.decrypt(language);
            } catch (Exception ioe) {
                StringWriter sw = new StringWriter();
                ioe.printStackTrace(new PrintWriter(sw));
                if (Trace.isAnyoneTracing()) {
                    Trace.traceErrorOccurred("MPF", "Error occurred: "+sw.toString());
                }
            }

            // The explicit null check adds nothing beyond returning locale; either way a failed
            // decrypt returns null.
            if (locale != null) {
                return locale;
            }
            return null;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("MPF", "Error occurred: "+sw.toString());
            }
            return locale;
        }
    }
}
