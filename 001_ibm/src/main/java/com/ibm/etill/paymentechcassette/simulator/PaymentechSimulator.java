/*
 * Holds the simulator's shared settings and helpers: static flags and tunables, parsing of -D JVM
 * defines, console output gated by the Quiet and Debug flags, and loading of XML test packages.
 * loadTestPackages lists the .xml files in a directory and hands each one to readTestPackage.
 * readTestPackage builds a table of PaymentechTestcase objects keyed by each TESTCASE's amount
 * attribute. The outer table keys each package by its file name without ".xml", and findTestcase
 * searches those tables for a request. The flags and defaults are static, so every instance and
 * thread sees the same values.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PaymentechSimulator  implements PaymentechFormatConstants {
	
	// JVM Defines - turn down noise
	protected static final String DEFINE_KEEP_ALIVE          = "KeepAlive";
	protected static final String DEFINE_QUIET               = "Quiet";
	protected static final String DEFINE_DEBUG               = "Debug";
	protected static boolean      QUIET                      = false;
	protected static boolean      DEBUG                      = true;
	protected static boolean      KEEPALIVE                  = true;
	/**
	 * Sentinel returned by getIntJVMDefine when the property is absent; it is negative, so callers
	 * must test for it before using a value as a port, delay or count.
	 */
	protected static final int    NOT_DEFINED                = -100000;

	
	// JVM Defines - tuning
	protected static final String DEFINE_TESTCASE_DIR                         = "TestCaseDir";
	protected static final String DEFINE_RECEIVER_THREADS                     = "ReceiverThreads";
	protected static final String DEFINE_PORT                                 = "Port";
	protected static final String DEFINE_AUTH_DELAY                           = "AuthDelay";
	protected static final String DEFINE_RFR_RESPONSE_DELAY                   = "RFRResponseDelay";
	protected static final String DEFINE_BATCH_DELAY                          = "BatchResponseDelay";
	protected static final String DEFINE_DROP_INACTIVE_CONN_AFTER_N_SECONDS   = "DropInactiveConnectionAfterNSeconds";
	protected static final String DEFINE_SERVER_TIMEOUT                       = "ServerTimeout";

	
	
	// Misc
	protected static final String     FILESEPARATOR 	= System.getProperty("file.separator"); // "/" or "\"


	// Defaults
	protected static int receiverThreads        = 10;
	protected static int serverPort             = 1234;
	protected static int defaultAuthDelay = 0;
	protected static int defaultRFRResponseDelay = 0;
	protected static int dropInactiveConnectionAfterNSeconds = 120;
	/**
	 * Default values are kept in place when the matching define is NOT_DEFINED.
	 */
	protected static int serverTimeOut          = 30000;

	
	// Class Members - Collections
	protected Hashtable           testPackages = null;
	protected ServerSocket        serverSocket = null;
	protected Vector              vOutstandingResponses = new Vector(100);


	// Construction
	
	public PaymentechSimulator() throws Exception{
	}
	
 
	// Utils

	protected static boolean debug(){
		return DEBUG;
	}

	protected void debugOutput(String message){
		if(DEBUG)
			output(message);
	}

	protected void debugOutputBare(String message){
		// Unlike debugOutput, this checks QUIET itself and prints without the thread-name prefix
		// or a newline, so partial lines can be built up.
		if(DEBUG && (!QUIET))
			System.out.print(message);
	}

	/**
	 * Two lookups: first by the request bytes, then by the "0"/"0" key holding the default
	 * responses; the result is whatever the second lookup returns when the first gives null.
	 */
	public static PaymentechTestcase findTestcase( Hashtable packages, byte[] request ){
        //
        // Look for test case using key built out of request
        //
        PaymentechTestcase testcase = PaymentechTestcase.locateTestcase(packages, request);

        //
        // If we couldn't find a testcase, load the default responses
        //
        if (testcase == null)
            testcase = PaymentechTestcase.locateTestcase(packages, "0", "0" );

		return testcase;
	}

	protected static int getIntJVMDefine( String defineName ){
		String propertyValue = System.getProperty(defineName);
		if ( propertyValue != null ) {
			try	{
				// For example, -DPort=abc makes parseInt fail; the define name is printed and an
				// IllegalArgumentException with no message is thrown, so the console line is the
				// only record of which define was bad.
				return Integer.parseInt(propertyValue);
			}
			catch(NumberFormatException nfe){
				// define value not an integer
				System.out.println(msgErrorStatic() + "NonInteger -D" + defineName + " value specified");
				throw new IllegalArgumentException();
			}
		}
		return NOT_DEFINED;
	}

	protected static int getNonNegativeJVMDefine( String defineName ){
		int value = getIntJVMDefine(defineName);
		// The sentinel is excluded from the negative check: an absent define returns -100000
		// unchanged, while -DAuthDelay=-5 prints an error and throws.
		if ( (value != PaymentechSimulator.NOT_DEFINED) && (value < 0) ){
	  	    System.out.println(msgErrorStatic() + "Negative -D" + defineName + " value specified");
			throw new IllegalArgumentException();
		}
		return value;
	}

	public static String intToHex(int value)	{
		// Out-of-range input returns an error string instead of throwing; for example, 5 gives
		// "05" and 200 gives "c8".
		if (value < 0x0 || value > 0xff)
			return "illegal value to convert to hex:"+ value;
		else
			return 	((value<10) ? "0" : "" ) + Integer.toHexString(value);
	}

	protected static boolean keepAlive(){
		return KEEPALIVE;
	}

	public static Hashtable loadTestPackages( String testCaseDir ) throws FileNotFoundException{
        Hashtable packages = new Hashtable(50);
		File dir = new File(testCaseDir);

		//
		// get the list of XML test scripts
		//
        File[] files = dir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				// The suffix match is case-sensitive, so a file named "TEST.XML" is not loaded.
				return name.endsWith(".xml");
			}}
		);

        // Handle the possibility that we could not find any .xml files
        if (files == null)
        {
           // listFiles gives null only when the path is not a readable directory; an existing
           // directory with no .xml files gives an empty array and so an empty table, with no
           // exception.
           throw new FileNotFoundException("Unable to find XML files in the test directory " + testCaseDir);
        }

        //
        // build the test case packages in memory based on those XML files
        //
        for (int i=0; i < files.length; i++) {
	        String fileName = files[i].getName();
	        // readTestPackage catches its own errors, so each listed file still gets an entry; a
	        // file that fails to parse maps to an empty or partial table.
	        Hashtable testPackage = readTestPackage(files[i]);
	        // For example, "visa.xml" is stored under the key "visa".
	        String packageID = fileName.substring(0, fileName.lastIndexOf(".xml"));
			packages.put(packageID, testPackage);
	        System.out.println("Successfully loaded:  " + fileName);
		}

		return packages;
	}

	protected static String msgErrorStatic(){
		return "PaymentechHostSimulator Error: ";
	}

	protected String msgHeaderThread(){
    	return Thread.currentThread().getName() + ": ";
	}

	protected void output(String message){
		if (!QUIET)
	    	System.out.println(msgHeaderThread() + message);
	}

	protected static boolean quiet(){
		return QUIET;
	}
	
	private static Hashtable readTestPackage(File tstPkg) {	
		Hashtable testPackage = new Hashtable(50);

		try{
			InputSource xmlSrc = new InputSource(new FileInputStream(tstPkg.getAbsolutePath()));
			DocumentBuilderFactory bldrFactory = DocumentBuilderFactory.newInstance();
			bldrFactory.setValidating(false);

			Document doc = null;
			DocumentBuilder docBldr = null;

			docBldr = bldrFactory.newDocumentBuilder();
			doc = docBldr.parse(xmlSrc);
			DocumentType docType = doc.getDoctype();
			// The DOCTYPE name is compared case-insensitively; a file with no DOCTYPE is reported
			// and contributes no test cases.
			if(docType == null || docType.getName() == null || !docType.getName().equalsIgnoreCase("TESTPACKAGE"))
			{
				System.out.println("ERROR - File " + tstPkg.getAbsolutePath() + " file does not specify a DOCTYPE of 'TESTPACKAGE'.");
			}
			else
			{
				NodeList testcases = doc.getElementsByTagName("TESTCASE");
				int len = testcases.getLength();
				for(int i = 0; i < len; i++)
				{
				    // Get all the information for this TESTCASE responses
					Element testcase = (Element)testcases.item(i);
					String amount = testcase.getAttribute("amount");
					PaymentechTestcase rsp = new PaymentechTestcase(testcase);
					// Test cases with the same amount overwrite each other, so the last TESTCASE
					// in document order wins.
					testPackage.put(amount, rsp);
				}
			}
		}
		catch(FileNotFoundException fnfe){
			System.out.println("ERROR - file could not be found:  " + fnfe);
		}
		catch(IOException ioe){
			System.out.println("ERROR - parsing file:  " + ioe);
		} catch(SAXParseException spe) {
			// SAXParseException must be caught before its superclass SAXException, or this clause
			// would be unreachable and fail to compile.
			System.out.println("ERROR - parsing file: " + spe.toString() + "' (line '" + spe.getLineNumber());
		}
		catch(SAXException e){
			System.out.println("ERROR - file is not well-formed or the dtd could not be found:  " + e);
		}
		catch(Exception ex){
        	ex.printStackTrace();
			System.out.println("ERROR - Any Exception:  " + ex);
		}

		return testPackage;
	}
}
