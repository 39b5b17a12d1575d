/*
 * Simulates a payment bank server as a servlet, answering posted requests with canned responses
 * read from a test response file. At startup it finds a properties file on the classpath, copies
 * its system. entries into JVM system properties, and loads the test response file that the
 * properties name. Each request's path info selects a command. A POST body of key=value pairs
 * becomes a request object through BSRequest.newObject, and its answer is looked up in the shared
 * test response container by check amount, transaction ID or file date. All state is static: the
 * last init error, the container, and a counter of repeated transaction IDs that shortens response
 * delays.
 */
package com.ibm.etill.bankservcommon.simulator;

import com.ibm.commerce.ras.WASTrace;
import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.bankservcommon.BankServException;
import com.ibm.etill.bankservcommon.communications.BankServTestResponse;
import com.ibm.etill.bankservcommon.communications.BankServTestResponseContainer;
import com.ibm.etill.bankservcommon.protocol.BSObject;
import com.ibm.etill.bankservcommon.protocol.BSReportRequest;
import com.ibm.etill.bankservcommon.protocol.BSRequest;
import com.ibm.etill.bankservcommon.protocol.BSStatusRequest;
import com.ibm.etill.bankservcommon.protocol.BSTransactionRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Title:        BankServSimulator
 * Description:  BankServ server simulator servlet.
 */
public class BankServSimulator extends HttpServlet implements BankServConstants {
        private static String Copyright() {
        	return " Licensed Materials - Property of Example Corp " +
        			"(c) Copyright Example Corporation 1997, 2001.  All Rights " +
        			"Reserved.   US Government Users Restricted Rights - Use, " +
        			"duplication or  disclosure restricted by GSA ADP Schedule " +
        			"Contract with Example Corp.";
        }

        /**
         * Read once when the class loads. getFileFromClasspath searches it, dumpServerInfo lists
         * it, and the init error message quotes it.
         */
        private static final String CLASSPATH	  = System.getProperty("java.class.path");
        /**
         * Splits the classpath into entries (for example ":" on Unix). FILE_SEPARATOR joins an
         * entry directory to a file name.
         */
        private static final String PATH_SEPARATOR  = System.getProperty("path.separator");
        private static final String FILE_SEPARATOR  = System.getProperty("file.separator");
        private static final String LINE_SEPARATOR  = System.getProperty("line.separator");
        /**
         * Trace component ID. Every trace call first checks isTracing, so trace strings are only
         * built when tracing is on.
         */
        private static final String SIM_TRACE_ID    = "payments.BnkSim";

        //Resource file
        private static final String PROPERTIES_FILE = "BankServSimulator.properties";
        private static final String TRACE_LOG       = "SimTrace.dat";
        //Resource tags
        private static final String PROP_TEST_DATA_FILE = "TestResponseFile";

        /**
         * Set by init. It is static, so it is shared across the class rather than per request.
         */
        private static BankServSimulator instance     = null;
        private static String            propFilename = null;
        /**
         * MessageFormat pattern recording a failed initialization. Only the properties-file catch
         * sets it, and a fully successful initialize clears it. While it is non-null, service
         * retries initialization before every request.
         */
        private static String			 initError    = null;
        /**
         * Arguments for the {0} and {1} placeholders in initError: the properties file name and
         * the classpath.
         */
        private static Object[]		 initArgs     = null;

        /**
         * Last transaction ID passed to setLastRequest. lastRequestCount counts how many times in
         * a row it was seen, and processRequest reads that count to shorten odd delays.
         */
        private static String            lastRequest = null;
        private static int               lastRequestCount = 0;
        /**
         * Built by initialize and read by handleFile. It stays null until one load succeeds, and
         * it keeps its previous value if a later load throws.
         */
        private static BankServTestResponseContainer testResponseContainer = null;

        /**
         * Initialization routine.
         */
        public void init(ServletConfig config) throws ServletException {
                // super.init must run first, because log() depends on the servlet config it
                // stores.
                super.init(config);
                instance = this;
                try {
                    // Exceptions are only logged here, so the servlet still comes up. A
                    // properties-file failure leaves initError set, and service then retries on
                    // the next request.
                    initialize();
                }catch (Exception e) {
                	log("Simulator exception: " + e.toString());
                }
        }

        /**
         * Loads the simulator properties file found in the classpath and the
         * test response file it refers to.
         */
        public synchronized void initialize() 
        	throws Exception{
        	// Synchronized, because init, the INIT command and the automatic retry can all run it,
        	// and it replaces shared static state.
        	log("Initializing simulator...");
            Properties properties = new Properties();
            Enumeration enumeration = null;
            String key;
            String value;
            File propFile = null;

            // Load Properties file
            try {
                // Throws when the file is on no classpath entry. The catch below records the
                // message and arguments, then rethrows to the caller.
                propFile = getFileFromClasspath (PROPERTIES_FILE);
                propFilename = propFile.getAbsolutePath();
                properties.load(new FileInputStream(propFile));
                log("Simulator is using properties file: " + propFilename);
            } catch (Exception e) {
            	log("Simulator exception: " + e.toString());
            	initError = "Unable to locate {0} in classpath {1}.";
            	initArgs = new Object[2];
				initArgs [0] = PROPERTIES_FILE;
				initArgs [1] = CLASSPATH;
            	// Rethrown so that init logs the failure and reInitialize writes it to the
            	// response.
            	throw e;
            }

            // Echo the properties file to the trace log
            StringBuffer s = new StringBuffer("Simulator Properties file ("+propFile.getAbsolutePath()+")");
            // Builds the trace echo of every property and, in the same pass, promotes system.
            // properties.
            enumeration = properties.propertyNames();
            while (enumeration.hasMoreElements()) {
                key   = enumeration.nextElement().toString();
                value = properties.getProperty(key);
                s.append("\n"+key+" = '"+value+"'");
                // NOTE: Any properties that have a name starting with
                //       "system." are added as system properties, with the
                //       name stripped of that prefix.
                if (key.toLowerCase().startsWith("system.")) {
                    // The prefix test ignores case, so SYSTEM.x matches too. Cutting after the
                    // first dot keeps any later dots, so system.a.b becomes a.b.
                    String newKey = key.substring(key.indexOf(".")+1);
                    if(WASTrace.isTracing(SIM_TRACE_ID)){
                       WASTrace.debug(SIM_TRACE_ID,
                                 "BankServSimulator", "initialize", "added sys prop: "+newKey+" = '"+value+"'");
                    }
                    // Changes the JVM-wide system properties, so the values are seen by all code
                    // in the process, not just this servlet.
                    System.getProperties().put(newKey, value);
                }
            }
                        
            if(WASTrace.isTracing(SIM_TRACE_ID)){
               WASTrace.debug(SIM_TRACE_ID,
                                 "BankServSimulator", "initialize", s.toString());
            }

            if(WASTrace.isTracing(SIM_TRACE_ID)){
               dumpServerInfo();
            }
            
            //read response test case file properties
            String testFile = properties.getProperty(PROP_TEST_DATA_FILE);
            String pathName = propFile.getParent();
            File respFile = new File(testFile);
            // A relative path is resolved against the properties file's directory. For example,
            // resp.txt beside /opt/sim/BankServSimulator.properties becomes /opt/sim/resp.txt.
            if (!respFile.isAbsolute())
			{
				respFile = new File(pathName, testFile);
				testFile = respFile.getAbsolutePath();
			}
            testResponseContainer = new BankServTestResponseContainer(testFile);
            if(WASTrace.isTracing(SIM_TRACE_ID)){
				// Traces each loaded test response. The table's keys are Integer test case IDs.
				Hashtable testResponses = testResponseContainer.getTestResponses();
				enumeration = testResponses.keys();
				while (enumeration.hasMoreElements()) {
					Integer testCaseID = (Integer)enumeration.nextElement();
					BankServTestResponse testResponse = (BankServTestResponse) testResponses.get(testCaseID);
					if (testResponse != null){
						WASTrace.debug(SIM_TRACE_ID,
									"BankServSimulator", "initialize", testResponse.toString());
					}
				}
		}
            // Clear error message
            // NOTE: If an initialization fails, then this error message will get
            // set to the error message for the appropriate error message, thereby 
            // generating an error for any attempted service call.
            initError = null;
            initArgs = null;   

        }

        /**
         *	Writes JVM properties and the classpath entries to the trace log.
         *
         */
         private void dumpServerInfo() {

             // Records JVM and OS properties to help diagnose environment problems when tracing is
             // on.
             StringBuffer sbProp = new StringBuffer("Properties:-\n");
             sbProp.append("java.compiler :'"+System.getProperty("java.compiler")+"'\n");
             sbProp.append("java.version :'"+System.getProperty("java.version")+"'\n");
             sbProp.append("java.vendor :'"+System.getProperty("java.vendor")+"'\n");
             sbProp.append("java.vendor.url :'"+System.getProperty("java.vendor.url")+"'\n");
             sbProp.append("java.home :'"+System.getProperty("java.home")+"'\n");
             sbProp.append("java.class.version :'"+System.getProperty("java.class.version")+"'\n");
             sbProp.append("os.name :'"+System.getProperty("os.name")+"'\n");
             sbProp.append("os.arch :'"+System.getProperty("os.arch")+"'\n");
             sbProp.append("os.version  :'"+System.getProperty("os.version")+"'\n");
             sbProp.append("user.dir    :'"+System.getProperty("user.dir")+"'\n");
             WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "dumpServerInfo", sbProp.toString());

             StringBuffer sb = new StringBuffer("Classpath:-\n");
             int i = 0;
             // Lists the classpath one numbered entry per line, for example "1. /lib/a.jar", which
             // shows where the properties file was searched.
             StringTokenizer st = new StringTokenizer(CLASSPATH,PATH_SEPARATOR);
             while (st.hasMoreTokens()) {
                 sb.append(++i).append(". ").append(st.nextToken()).append("\n");
             }
             WASTrace.debug(SIM_TRACE_ID, "BankServSimulator", "dumpServerInfo", sb.toString());
         }

        /**
         * Attempts to recover from a failed initialization by calling
         * initialize() again. On failure the error is logged and written to the response.
         * @see initialize()
         */
        private synchronized boolean reInitialize(HttpServletResponse response) throws IOException {
            // NOTE: The particular cause of the error is unknown and at this point it is best to
            //       re-start initialization (again) in an attempt to recover from initialization.
            if(WASTrace.isTracing(SIM_TRACE_ID)){
               // Entry and exit tracing bracket the retry, so a failed recovery can be told apart
               // in the trace.
               WASTrace.entry(SIM_TRACE_ID,
                                 "BankServSimulator", "reInitialize");
            }
            log("Simulator: Attempting to re-initialize...");
            boolean result = false;
            // result becomes true only if initialize returns without throwing.
            try {
                initialize();
                result = true;
            } catch (Exception e) {
            	StringWriter sw = new StringWriter();
	            e.printStackTrace( new  PrintWriter(sw));
            	
                log("Simulator: reinialize error: "+sw.toString());
                // On failure the DE error response is written and the writer closed, using the
                // message recorded by the failed attempt. A null initError gives the "Unknown
                // message" text.
                handleError(response, initError, initArgs, e);
            }
            if(WASTrace.isTracing(SIM_TRACE_ID)){
               WASTrace.exit(SIM_TRACE_ID,"BankServSimulator", "reInitialize");
            }
            return result;
        }

        /**
         * This routine is invoked in every request to the servlet.
         * It dispatches the commands: init, help, and the file requests.
         */
               
        public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if(WASTrace.isTracing(SIM_TRACE_ID)){
               WASTrace.entry(SIM_TRACE_ID,"BankServSimulator", "service");
               WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "service","****>Service request received");
                
               //Debug headers
               WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "service", "Dumping headers()");
               Enumeration   fields = request.getHeaderNames();
               String field = "";
               String value = "";
               while (fields.hasMoreElements()) {
                 field = (String)fields.nextElement();
                 value = request.getHeader(field);
                 WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "service",  field + " = " + value);
               }
               
            }

            // Attempt recovery if initialization is in bad state.
            if ((initError != null) && !reInitialize(response)) {
                  return;
            }

            try {
                // Path info is the part after the servlet mapping. For example, /FILESEND becomes
                // the command FILESEND after the leading slash is removed.
                String command = request.getPathInfo();

                if (command == null)
                    handleError(response, "BankServSimulator: null command", null, null);
                else {
                    if (command.startsWith("/")) command = command.substring(1);
                    if(WASTrace.isTracing(SIM_TRACE_ID)){
                      WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "service","Command:  " + command);
                    }
                    // Accept commands of INIT (to re-initialize), HELP (to display help), and
                    // FILESEND, FILERECEIVE and FRONT1 (to process a request).
                    if (command.equalsIgnoreCase("INIT")) {
                        handleInit(response);
                    } else if (command.equalsIgnoreCase("HELP")) {
                        handleHelp(response);
                    } else if (command.equalsIgnoreCase("FILESEND")) {
                        handleFile(request, response);
                    } else if (command.equalsIgnoreCase("FILERECEIVE")) {
                        handleFile(request, response);
                    } else if (command.equalsIgnoreCase("FRONT1")) {
                        handleFile(request, response);
                    } else {
                        handleError(response, "BankServSimulator: unrecognized command", null, null);
                    }   
				}
            } catch (Throwable t) {
            	// Catches Throwable, so any runtime error or Error in a handler still ends with a
            	// DE response and not a container error page.
            	StringWriter sw = new StringWriter();
	            t.printStackTrace( new  PrintWriter(sw));
	            
            	if(WASTrace.isTracing(SIM_TRACE_ID)){
               	WASTrace.debug(SIM_TRACE_ID,
                                 "BankServSimulator", "service", "Simulator error: " +  sw.toString());
            	}
				handleError(response, "Service exception", null, t);      
            }
            if(WASTrace.isTracing(SIM_TRACE_ID)){
               WASTrace.exit(SIM_TRACE_ID, "BankServSimulator", "service");
            }
        }

        /**
         * This routine finds a file in the directories pointed to by the classpath
         */
        private static File getFileFromClasspath(String fileName) throws Exception {
            // Tries each classpath entry as a directory, in order, and returns the first existing
            // match. For a jar entry, the path jar/name does not exist, so that entry is skipped.
            File file = null;

            StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
            while (st.hasMoreTokens()) {
                file = new File(st.nextToken()+FILE_SEPARATOR+fileName);
                if (file != null && file.exists())
                    return file;
            }
            // A servlet container or launcher need not list the web application's classes
            // directory in java.class.path, so its class loader is asked as well.
            java.net.URL url = BankServSimulator.class.getClassLoader().getResource(fileName);
            if (url != null && url.getProtocol().equals("file"))
                return new File(url.toURI());

            throw new Exception("Cannot find '"+fileName+"' in classpath: "+CLASSPATH);
        }

        //
        // private support stuff
        //

        private void setHeaderData(HttpServletResponse response, String contentType, int httpResponseCode) {
            // The no-cache headers and Expires of 0 (the epoch) keep clients and proxies from
            // reusing a simulated answer. The status comes from the caller.
            response.setContentType(contentType);
            response.setHeader("Pragma", "No-Cache");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control","no-Cache");
            response.setStatus(httpResponseCode);
        }

        /**
         * This routine responds to the caller with the error response code (DE). The messageText error
         * is formatted supplementing the messageArgs when necessary, and written to the PrintWriter.
         * When tracing, the stack trace of the throwable is written to the trace log.
         */
        public void handleError(HttpServletResponse response, String messageText, Object[] messageArgs, Throwable throwable) throws IOException {
            if(WASTrace.isTracing(SIM_TRACE_ID)){
                  WASTrace.entry(SIM_TRACE_ID,"BankServSimulator", "handleError");
            }
            
            // Error responses always use HTTP 200 and text/plain. The failure is signalled only by
            // DE in the body.
            setHeaderData(response, "text/plain",200);
            PrintWriter out = response.getWriter();

            if(WASTrace.isTracing(SIM_TRACE_ID)){
               StringWriter sw = new StringWriter();
	       if (throwable != null) {
	           throwable.printStackTrace( new  PrintWriter(sw));
	       }
               // The trace call carries the stack trace, empty when throwable is null, together
               // with the raw format arguments.
               Object parms[] = {sw.toString(), messageArgs};
               WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "handleError", "Handling error: " + messageText, parms);
	    }
           
            try {
               String errorString = null;
               if (messageText != null) {
                   // MessageFormat gives special meaning to braces and single quotes. A message
                   // such as "Exception: " plus text containing an unmatched brace throws
                   // IllegalArgumentException, and the fallback line is written instead.
                   errorString = MessageFormat.format(messageText, messageArgs);
               } else {
                   errorString = "Unknown message: ";   
               }
               // The body is two lines: a fixed DE response-code line, then the message text.
               out.println("SR_RESPONSE_CODE=DE&SR_RESP_MSG=");
               // Messages of 255 characters or more are cut to their first 254. For example, a
               // 300-character message becomes 254 characters, and a 254-character one is written
               // whole.
               out.println((errorString.length() < 255) ? errorString : errorString.substring(0,254));
            } catch (IllegalArgumentException iae) {
               out.println("Error processing message..");
            } finally {
               // Closing the writer ends the response, so nothing can be added after handleError
               // returns.
               out.close();
            }
            
            if(WASTrace.isTracing(SIM_TRACE_ID)){
               WASTrace.exit(SIM_TRACE_ID,"BankServSimulator", "handleError");
            }
        }

        /**
         * This routine re-initializes the simulator and reports the outcome as an HTML page
         */
        private void handleInit(HttpServletResponse response) throws IOException {
            // Headers are set before reInitialize runs, which reruns initialize even when the
            // simulator is healthy. This lets an edited properties or test file be reloaded
            // without a restart.
            setHeaderData(response, "text/html",200);
            PrintWriter out = response.getWriter();
            String message;
            // The message shown is the success or failure value that reInitialize returns.
            if (reInitialize(response)) {
                message = "Reinitialize succeeded";
            } else {
                message = "Reinitialize failed";
            }
            try {
                out.println("<html>\n<head>\n<title>Init response</title>\n<head)");
                out.println("\n<body>\n<p>");
                out.println(message);
                out.println("</body>\n</html>");
            } catch (IllegalArgumentException iae) {
                out.println("<p>Error processing message..");
            } finally {
                out.close();
            }
        }

        private void handleHelp(HttpServletResponse response) throws IOException {
            // Serves a fixed HTML page whose body is the text "to be defined".
            setHeaderData(response, "text/html",200);
            PrintWriter out = response.getWriter();

            try {
                out.println("<html>\n<head>\n<title>Simuator Help</title>\n<head)");
                out.println("\n<body>\n<p>");
                out.println("to be defined");
                out.println("</body>\n</html>");
            } catch (IllegalArgumentException iae) {
                out.println("<p>Error processing message..");
            } finally {
                out.close();
            }
        }

        /**
          * This routine builds the request object from the posted body and answers it
          * with the configured test response.
          * 
         * @param request request received
         */
        public void handleFile(HttpServletRequest request, HttpServletResponse response) {
             // Returns nothing and declares no checked exceptions. Every outcome, including
             // failures, is written to the response here.
             if(WASTrace.isTracing(SIM_TRACE_ID)){
                WASTrace.entry(SIM_TRACE_ID,"BankServSimulator", "handleFile");
             }
             if( (request == null) &&           
                 (WASTrace.isTracing(SIM_TRACE_ID))) {
                 WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "handleFile", "null request");
             }
             String method  = request.getMethod();
             String contentType = request.getContentType();
             // A missing content type becomes empty, so the body is still parsed as plain text
             // below.
             if (contentType == null)
                 contentType = new String();
             // The query string is only traced. It plays no part in choosing the response.
             String fileName = request.getQueryString();
             
             
             if(WASTrace.isTracing(SIM_TRACE_ID)){
                WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "handleFile", 
                              "Method: "+method+"\nContentType: "+contentType+"\nQueryString: "+fileName);
             }
             
             try {
                // Only POST is processed. Any other method gets a DE "Invalid request type"
                // response.
                if(method.equalsIgnoreCase("POST")){
                    StringBuffer readBuffer = new StringBuffer(500);
                    BufferedReader reader = request.getReader();                    
                    String readLine;
                    // Each line is trimmed and appended without a separator. For example, a body
                    // of "A=1&" and "B=2" on two lines becomes "A=1&B=2".
                    while ((readLine = reader.readLine()) != null){
                        readBuffer.append(readLine.trim());
                    }
                    String strBody = readBuffer.toString();
                    if (WASTrace.isTracing(SIM_TRACE_ID)){
                         WASTrace.debug(SIM_TRACE_ID, "BankServSimulator", "handleFile", "Received request = " + strBody);
                    }
                    // build hash table
                    Object result = null;
                    // The match is exact apart from case and surrounding spaces. So "text/plain;
                    // charset=UTF-8" is rejected as unrecognized, while an empty type is accepted.
                    if(contentType.trim().equalsIgnoreCase("text/plain")||
                    		(contentType.length()==0)){
	                    Hashtable hashTable = new Hashtable();
	                    // Pairs are split on "&", and each pair on its first "=". So K=a=b stores
	                    // "a=b" under K. Tokens with no "=", or with "=" first, are dropped. A
	                    // repeated key keeps the later value, and nothing is URL-decoded.
	                    StringTokenizer st = new StringTokenizer(strBody, "&");
	                    String key = null, value = null;
	                    while (st.hasMoreTokens()) {
	                        String keyValuePair = st.nextToken();
	                        key = null; value = null;
	                        int index = keyValuePair.indexOf("=");
                            if (index > 0) {
	                           key = keyValuePair.substring(0, index);
	                           value = keyValuePair.substring(index+1);
	                           hashTable.put(key, value);
	                        }
	                    }
	                    // pick a command from the hashtable
	                    if (!hashTable.containsKey("BT_MERCH_RULE_SET_ID")) {
	                        hashTable.put("REQUEST",
	                                      "REPORT");
	                    } else if (((String)hashTable.get("BT_MERCH_RULE_SET_ID")).equalsIgnoreCase("TRXSTAT")) {
	                        hashTable.put("REQUEST",
	                                      "TRX_STATUS_CHECK");
	                    } else {
	                        hashTable.put("REQUEST",
	                                      "TRANSACTION");
	                    }
	                    // build request object from hashtable
	                    result = BSRequest.newObject(hashTable);
                    } else {
                        handleError(response, "Unrecognized content type: " + contentType, null, null);
                        return;
                    }
                    // A null result writes nothing further. Other results are dispatched on their
                    // request type.
                    if (result != null) {
                    	BSObject bsObject = null;
						if (result instanceof BSObject) {
							if (WASTrace.isTracing(SIM_TRACE_ID)) {
								WASTrace.debug(SIM_TRACE_ID, "BankServSimulator", "handleFile", "BSObject returned");
							}
							bsObject = (BSObject)result;
							if (bsObject instanceof BSTransactionRequest) {
								BSTransactionRequest bsTransactionRequest = (BSTransactionRequest) bsObject;
								// The check amount serves as the test case key. The posted amount
								// therefore selects which configured response is returned.
								String testCase = bsTransactionRequest.getCheckAmount();
								String transaction = ((BSTransactionRequest) bsObject).getMerchantTransactionID();
								String ruleSet = ((BSTransactionRequest) bsObject).getMerchantRuleSetID();
								String transactionReference  = ((BSTransactionRequest)bsObject).getTransactionReference();
								BankServTestResponse testResponse = testResponseContainer.getTestResponse(testCase);
								// ACHDEBIT and ACHDEBEX are handled as debits keyed by merchant
								// transaction ID. Every other rule set, TRXSTAT included, is
								// handled as a void keyed by transaction reference.
								if (ruleSet.equals("ACHDEBIT")
										|| ruleSet.equals("ACHDEBEX")){
										
										// The duplicate check runs only when the selected test
										// response enforces rules. Otherwise a repeated
										// transaction ID is answered again.
										if (testResponse.isEnforceRules() && testResponseContainer.isActiveTransaction(transaction)){
											handleError(response, "Duplicate transaction " + transaction, null, null) ;
										}else{
											// The repeat counter is updated before processRequest,
											// so a delayed response sees how many times this ID
											// has just arrived.
											setLastRequest(transaction);
											testResponseContainer.updateTransaction(transaction, testResponse);
											processRequest(response, testResponse.getTransactionResponse(transaction), testResponse.getDelayTransactionResponse(), testResponse.getContentType(),testResponse.getHttpResponseCode());
										}
								}else{
										// The void path never calls setLastRequest, so voids
										// neither reset nor advance the repeat counter.
										if (testResponse.isEnforceRules() && testResponseContainer.isVoidedTransaction(transactionReference)){
											handleError(response, "Transaction already voided " + transaction, null, null) ;
										}else{
											// The reference is recorded with its test case before
											// responding, so a second void of the same reference
											// is refused when rules are enforced.
											testResponseContainer.updateVoidedTransaction(transactionReference, testCase);
											processRequest(response, testResponse.getVoidTransactionResponse(transaction), testResponse.getDelayTransactionResponse(), testResponse.getContentType(),testResponse.getHttpResponseCode());
										}
								}

							} else if (bsObject instanceof BSStatusRequest) {
									// Status checks use lookUpTransaction on the merchant
									// transaction ID, the same ID the debit path passes to
									// updateTransaction. Each check also advances the repeat
									// counter.
									String transaction = ((BSStatusRequest) bsObject).getMerchantTransactionID();
									setLastRequest(transaction);
									BankServTestResponse testResponse = testResponseContainer.lookUpTransaction(transaction);
									processRequest(response, testResponse.getStatusResponse(transaction), testResponse.getDelayStatusResponse(), testResponse.getContentType(),testResponse.getHttpResponseCode());
							}else if(bsObject instanceof BSReportRequest){
								// Report requests use the posted file date as their test case key.
								String testCase = ((BSReportRequest) bsObject).getFileDate();
								BankServTestResponse testResponse = testResponseContainer.getTestResponse(testCase);
								processRequest(response, testResponse.getReportResponse(),testResponse.getDelayTransactionResponse(),testResponse.getContentType(),testResponse.getHttpResponseCode());
							}else{
								// Any other BSObject type gets the posted body echoed back,
								// without the headers setHeaderData would set.
								PrintWriter writer = response.getWriter();
								writer.write(readBuffer.toString());
								writer.close();
							}
						} else {
							if (WASTrace.isTracing(SIM_TRACE_ID)) {
								WASTrace.debug(SIM_TRACE_ID, "BankServSimulator", "handleFile", "Unrecogized object");
							}
							// A result that is not a BSObject becomes a BankServException. The
							// catch below turns it into a DE response.
							throw new BankServException();
						}
                    }
                } else {
                	handleError(response,"Invalid request type: "+method,null,null);
                }
             } catch (Exception e) {
                 if (WASTrace.isTracing(SIM_TRACE_ID)) {
                     StringWriter sw = new StringWriter();
                     e.printStackTrace( new PrintWriter(sw));
                     Object[] parms = {sw.toString()};
                     WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "handleError", "Exception", parms);
                 }
                 try {
                     // The IOException is swallowed because handleFile declares no checked
                     // exceptions. By this point no response can be written anyway.
                     handleError(response, "Exception: "+e.toString(), null,null);
                 } catch (IOException ioe) {
                 }
             }
             if(WASTrace.isTracing(SIM_TRACE_ID)){
                WASTrace.exit(SIM_TRACE_ID,"BankServSimulator", "handleFile");
             }
        }

        /**
         * This routine writes the test response to the caller, after the configured delay
         * in seconds.
         */
        private void processRequest(HttpServletResponse response, String responseString, 
        								int delayResponse, String contentType, int httpResponseCode) throws IOException{
             if(WASTrace.isTracing(SIM_TRACE_ID)){
             	WASTrace.entry(SIM_TRACE_ID,"BankServSimulator", "processRequest");
             	WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "processRequest", "ResponseString = "+responseString);
             }
             
             // A delay of zero or less answers at once. Otherwise the wait is in whole seconds.
             if(delayResponse>0){
             	int delayTime = delayResponse;
             	// Only odd delays are divided, and only when the same ID arrived more than once in
             	// a row. The division is integer: 9 seconds with a count of 3 gives 3, with a
             	// count of 4 gives 2, and an 8-second delay always stays 8.
             	if(delayTime%2==1 && getLastRequestCount()>1){
             		delayTime = delayResponse/getLastRequestCount();
             	}
             	if(WASTrace.isTracing(SIM_TRACE_ID)){
	               WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "processRequest", "Delaying for "+delayTime+"seconds.");
            	}
				// An interrupted sleep is only traced, and the response is then written anyway.
				try{
					// N.B.Delay the response so that calling thread times out.
					Thread.sleep(delayTime*1000);
				}catch(Exception e){
					if(WASTrace.isTracing(SIM_TRACE_ID)){
						WASTrace.debug(SIM_TRACE_ID,"BankServSimulator", "processRequest", "Handling timeout - exception raised" + e.toString());
					}
				}			
             }
             // A null content type from the test response falls back to text/plain.
             setHeaderData(response, contentType==null?"text/plain":contentType, httpResponseCode);
			 // write to a byte array output stream to set the content length
			 ByteArrayOutputStream baos = new ByteArrayOutputStream(responseString.length());
			 // Autoflush makes println push the encoded bytes into baos, so size() is complete
			 // before it is read.
			 PrintWriter out = new PrintWriter(baos, true);
			 out.println(responseString);
			 response.setContentLength(baos.size());
			 baos.writeTo(response.getOutputStream());
			 out.close();
             if(WASTrace.isTracing(SIM_TRACE_ID)){
               WASTrace.exit(SIM_TRACE_ID,"BankServSimulator", "processRequest");
             }
        }
        /**
         * Counts consecutive requests for the same transaction ID.
         * @param transactionID
         */
        private synchronized void setLastRequest(String transactionID) {
            // A null ID changes nothing. For the sequence A, A, B, A the counts become 1, 2, 1, 1.
            if (transactionID != null) {
                if (transactionID.equals(lastRequest)) {
                    lastRequestCount ++;
                } else {
                    lastRequestCount = 1;
                    lastRequest = transactionID;
                }
            }
        }

		/**
		 * Synchronized like the setter, so processRequest reads the latest count written by other
		 * request threads.
		 */
		private synchronized int getLastRequestCount(){
			return lastRequestCount;
		}

}	// end class
