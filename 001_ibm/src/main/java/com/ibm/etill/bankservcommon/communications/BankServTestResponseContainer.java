/*
 * Serves canned bank-service responses for numbered test cases and remembers the transactions and
 * voids recorded during a test run. Construction builds one BankServTestResponse per test number,
 * first from the built-in defaults for cases 0 to 5 and then from an optional properties file
 * whose keys look like "<number>.<rest>". Callers fetch a response object, or a finished
 * transaction or status response string, by test ID. They record results through updateTransaction
 * and updateVoidedTransaction, which lookUpTransaction, isActiveTransaction and
 * isVoidedTransaction then query. The lookup and update methods are synchronized on the instance;
 * getTestResponses is not, and it hands back the live table.
 */
package com.ibm.etill.bankservcommon.communications;

import com.ibm.etill.bankservcommon.BankServConstants;
import com.ibm.etill.bankservcommon.protocol.BankServUtils;
import com.ibm.etill.framework.log.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * BankServTestResponseContainer
 */

public class BankServTestResponseContainer implements BankServConstants {
    
    private static String Copyright(){
        return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }
    
    /**
     * Maps a transaction ID string to the response stored by updateTransaction; a key's presence
     * here is all that isActiveTransaction reports, and nothing in this class removes entries.
     */
    private Hashtable            transactions = new Hashtable();
    /**
     * Maps a transaction ID string to the voided amount string; isVoidedTransaction checks only
     * whether the key is present, never the amount.
     */
    private Hashtable      voidedTransactions = new Hashtable();
    /**
     * Keyed by Integer test number, so string IDs are converted with Integer.valueOf before each
     * lookup; "05" and "5" therefore reach the same entry.
     */
    private Hashtable           testResponses = new Hashtable();
    
    /**
     * Static and shared by every instance, filled once by the initializer below; every container
     * starts from these six cases before any file is applied.
     */
    private static Properties defaultProperties = null;
    static {
        
        // Define default properties
        defaultProperties = new Properties();
        
        // Default test case "0"
        defaultProperties.put("0.DATASOURCE","PARM");
        defaultProperties.put("0.URLENCODE","0");
        defaultProperties.put("0.DELAYRESP","0");
        // Everything after the first dot is passed unchanged to BankServTestResponse.update, so
        // this entry becomes update("TRAN.PARM.SR_RESPONSE_CODE", "SF") on the response for test
        // 0.
        defaultProperties.put("0.TRAN.PARM.SR_RESPONSE_CODE","SF");
        defaultProperties.put("0.TRAN.PARM.SR_RESP_MSG","Default response message");
        defaultProperties.put("0.TRAN.PARM.BT_MERCHANT_TXN_ID", "1234567890");
        defaultProperties.put("0.STAT.PARM.SR_RESPONSE_CODE","SF");
        defaultProperties.put("0.STAT.PARM.SR_RESP_MSG","Why are we here?");
        
        // Default test case "1"
        defaultProperties.put("1.DATASOURCE","PARM");
        defaultProperties.put("1.URLENCODE","0");
        defaultProperties.put("1.DELAYRESP","0");
        defaultProperties.put("1.TRAN.PARM.SR_RESPONSE_CODE","AA");
        defaultProperties.put("1.TRAN.PARM.SR_RESP_MSG","Authorized by our default authorizer");
        defaultProperties.put("1.TRAN.PARM.CONSUMER_REFERENCE", "9999--8888---7777");
        defaultProperties.put("1.TRAN.PARM.CH_APPROVAL_CODE", "CODE 12");
        defaultProperties.put("1.TRAN.PARM.BT_MERCH_TXN_ID", "1234567890");
        defaultProperties.put("1.TRAN.PARM.SR_REFERENCE_NO", "1234567890");
        defaultProperties.put("1.STAT.PARM.SR_RESPONSE_CODE","AA");
        defaultProperties.put("1.STAT.PARM.SR_RESP_MSG","Authorized by our default authorizer");
        defaultProperties.put("1.STAT.PARM.CONSUMER_REFERENCE", "9999--8888---7777");
        defaultProperties.put("1.STAT.PARM.SC_MERCH_TXN_ID","1234567890");
        defaultProperties.put("1.STAT.PARM.SC_REFERENCE_NUMBER", "1234567890");
        
        // Default test case "2"
        defaultProperties.put("2.DATASOURCE","PARM");
        defaultProperties.put("2.URLENCODE","0");
        defaultProperties.put("2.DELAYRESP","0");
        defaultProperties.put("2.TRAN.PARM.SR_RESPONSE_CODE","DE");
        defaultProperties.put("2.TRAN.PARM.SR_RESP_MSG","Default declined message");
        defaultProperties.put("2.TRAN.PARM.BT_MERCH_TXN_ID", "1234567890");
        defaultProperties.put("2.STAT.PARM.SR_RESPONSE_CODE","DE");
        defaultProperties.put("2.STAT.PARM.SR_RESP_MSG","Default declined message?");
        defaultProperties.put("2.STAT.PARM.SC_MERCHANT_TXN_ID","1234567890");
        
        // Default test case "3"
        defaultProperties.put("3.DATASOURCE","PARM");
        defaultProperties.put("3.URLENCODE","0");
        defaultProperties.put("3.DELAYRESP","0");
        defaultProperties.put("3.TRAN.PARM.SR_RESPONSE_CODE","RE");
        defaultProperties.put("3.TRAN.PARM.SR_RESP_MSG","Rejected due to bad input - would contain name / value pairs");
        defaultProperties.put("3.TRAN.PARM.BT_MERCHANT_TXN_ID","1234567890");
        defaultProperties.put("3.STAT.PARM.SR_RESPONSE_CODE","RE");
        defaultProperties.put("3.STAT.PARM.SR_RESP_MSG","Rejected due to bad input - would contain name / value pairs");
        defaultProperties.put("3.STAT.PARM.SC_MERCH_TXN_ID","1234567890");
        
        // Default test case "4"
        defaultProperties.put("4.DATASOURCE","PARM");
        defaultProperties.put("4.URLENCODE","0");
        defaultProperties.put("4.DELAYRESP","0");
        defaultProperties.put("4.TRAN.PARM.SR_RESPONSE_CODE","SF");
        defaultProperties.put("4.TRAN.PARM.SR_RESP_MSG","System failure");
        defaultProperties.put("4.TRAN.PARM.BT_MERCH_TXN_ID","1234567890");
        defaultProperties.put("4.STAT.PARM.SR_RESPONSE_CODE","SF");
        defaultProperties.put("4.STAT.PARM.SR_RESP_MSG","System failure");
        defaultProperties.put("4.STAT.PARM.SC_MERCH_TXN_ID","1234567890");
        
        // Default test case "5" - extra long merchant id
        defaultProperties.put("5.DATASOURCE","PARM");
        defaultProperties.put("5.URLENCODE","0");
        defaultProperties.put("5.DELAYRESP","0");
        defaultProperties.put("5.TRAN.PARM.SR_RESPONSE_CODE","AA");
        defaultProperties.put("5.TRAN.PARM.SR_RESP_MSG","Approvd with an extra long merchant id");
        // Test 5 carries a 25-digit merchant transaction ID in both the transaction and the status
        // response.
        defaultProperties.put("5.TRAN.PARM.BT_MERCH_TXN_ID","1234567890123456789012345");
        defaultProperties.put("5.STAT.PARM.SR_RESPONSE_CODE","AA");
        defaultProperties.put("5.STAT.PARM.SR_RESP_MSG","Approvd with an extra long merchant id");
        defaultProperties.put("5.STAT.PARM.SC_MERCH_TXN_ID","1234567890123456789012345");
    }    
    
    /**
     * A null or empty file name leaves only the default test cases in place.
     */
    public BankServTestResponseContainer(String testCaseFileName){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponse.BankServTestResponse()");
        }
        init(testCaseFileName);
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponse.BankServTestResponse()");
        }
    }
    
    /**
     * Defaults are loaded before the file so that the file's entries for the same test number are
     * applied afterwards to the same BankServTestResponse objects. A failure while reading the
     * file is logged and does not stop construction, so the defaults always remain.
     */
    private void init(String testCaseFileName){
        // populate test responses with default properties
        initTestResponses(defaultProperties);
        
        if(testCaseFileName != null && testCaseFileName.length() > 0){
            // attempt to load properties file
            Properties properties = new Properties();
            
            File propFile = null;
            try{
                propFile = new File(testCaseFileName);
                String fullFileName = propFile.getAbsolutePath();
                // A missing or unreadable file is only traced, not logged as an error, and the
                // container keeps just the defaults.
                if(propFile.exists() && propFile.canRead()){
                    if(Trace.isAnyoneTracing()){
                        Trace.traceDebug("BankServACH","BankServTestResponse.init(): Using file: " + fullFileName );
                    }
                    properties.load(new FileInputStream(propFile));
                    
                    // process the properties file
                    initTestResponses(properties);
                }else{
                    if(Trace.isAnyoneTracing()){
                        Trace.traceDebug("BankServACH","BankServTestResponse.init(): Error accessing test file:" + testCaseFileName);
                    }
                }
            }
            catch(Exception ioe){
                // Catches any exception from loading or parsing, including a NumberFormatException
                // from a non-numeric prefix in initTestResponses. Entries handled before the bad
                // key are kept and later ones are skipped; because Properties enumerates keys in
                // no fixed order, which entries survive is unpredictable.
                BankServUtils.logExceptionData("IOError reading test case file",ioe);
            }
            testResponses.toString();
        }else{
            if(Trace.isAnyoneTracing()){
                Trace.traceDebug("BankServACH","BankServTestResponse.init(): Not using test file." );
            }
        }
    }
    
    /* initTestResponses
     * Create a collection of test response objects
     * from properties.
     */
    private void initTestResponses(Properties properties){
        // get list of Test Names
        Enumeration keys = properties.propertyNames();
        
        // Keys starting with "#" or "CONFIG" are skipped, and so are keys with no dot or a leading
        // dot. For example, "12.TRAN.PARM.SR_RESP_MSG=Hi" gives dot 2, test 12 and
        // update("TRAN.PARM.SR_RESP_MSG", "Hi").
        while(keys.hasMoreElements()){
            Object key = keys.nextElement();
            String keyName = key.toString();
            // skip comment and CONFIG entries
            if(!(keyName.startsWith("#") || keyName.startsWith("CONFIG"))){
                int dot = keyName.indexOf('.');
                if(dot > 0){
                    String value = properties.getProperty(keyName);
                    keyName = keyName.substring(dot+1);
                    // The text before the first dot must be a plain integer; a prefix such as "A1"
                    // throws NumberFormatException, which escapes this method.
                    Integer testID = Integer.valueOf(key.toString().substring(0,dot));
                    BankServTestResponse testResponse = (BankServTestResponse)testResponses.get(testID);
                    // The first key seen for a test number creates its response object; later keys
                    // for that number update the same object.
                    if (testResponse == null) {
                        testResponse = new BankServTestResponse(testID);
                    }
                    testResponse.update(keyName, value);
                    // The put is repeated for existing entries, which simply stores the same
                    // object again.
                    testResponses.put(testID,testResponse);
                }
            }
        }
    }
    
    
    public final Hashtable getTestResponses(){
        return testResponses;
    }
    
    /**
     * Never returns null. A null ID, an unknown number or a non-numeric ID each yield a response
     * with ID -1, code SF and its own message; for example "abc" gives "Test abc invalid."
     */
    public synchronized BankServTestResponse getTestResponse(String testID){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponseContainer.getTestResponse()");
        }
        BankServTestResponse testResponse = null;
        try {
            if (testID != null) {
                // Integer.valueOf throws NumberFormatException for text that is not an integer,
                // which the catch below turns into the "invalid" response.
                testResponse = (BankServTestResponse)testResponses.get(Integer.valueOf(testID));
                if(testResponse == null){
                    testResponse = new BankServTestResponse(Integer.valueOf("-1"), "SF", "Test " + testID + " not found.");
                }
            } else {
                testResponse = new BankServTestResponse(Integer.valueOf("-1"), "SF", "Null test not found.");
            }
        } catch(NumberFormatException nfe) {
                testResponse = new BankServTestResponse(Integer.valueOf("-1"), "SF", "Test " + testID + " invalid.");
        }
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponseContainer.getTestResponse()");
        }
        return testResponse;
    }
        
    /* getTransactionResponseString
     * Prepares the transaction response string for a test case.
     */
    public synchronized String getTransactionResponseString(String testID){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponseContainer.getTransactionReponseString()");
        }
        // A null testID also ends in the catch, because Integer.valueOf(null) throws
        // NumberFormatException, so the result reads "Test null not found."
        String response = null;
        
        BankServTestResponse testResponse = null;
        try {
            testResponse = (BankServTestResponse)testResponses.get(Integer.valueOf(testID));
            if(testResponse != null){
                // The original string ID, not the parsed Integer, is passed on to build the
                // response text.
                response = testResponse.getTransactionResponse(testID);
            }else{
                // An unknown number and a non-numeric ID produce the same text here. It is joined
                // by hand with "&" rather than through BankServUtils, unlike the status path.
                response = new String("SR_RESPONSE_CODE=SF&SR_RESP_MSG=Test " + testID + " not found.");
            }
        } catch(NumberFormatException nfe) {
            response = new String("SR_RESPONSE_CODE=SF&SR_RESP_MSG=Test " + testID + " not found.");
            
        }
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponseContainer.getTransactionReponseString()");
        }
        return response;
    }
    
    /* getStatusResponseString
     * Prepares the response for a status request.
     */
    public synchronized String getStatusResponseString(String testID){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponseContainer.getStatusReponseString()");
        }
        // Follows the same lookup as the transaction path, but builds its failure text with
        // getErrorResponseString and traces an unknown test number.
        String response = null;
        
        BankServTestResponse testResponse = null;
        try {
            testResponse = (BankServTestResponse)testResponses.get(Integer.valueOf(testID));
            if(testResponse != null){
                response = testResponse.getStatusResponse(testID);
            }else{
                if(Trace.isAnyoneTracing()){
                    Trace.traceDebug("BankServACH","BankServTestResponseContainer.getStatusReponseString(): testResponse not found " + testID);
                }
                response = getErrorResponseString("Test " + testID + " not found.");
            }
        } catch(NumberFormatException nfe) {
            response = getErrorResponseString("Test " + testID + " not found.");
        }
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponseContainer.getStatusReponseString()");
        }
        return response;
    }
    
    /**
     * Builds the SF failure reply by appending two name/value pairs with
     * BankServUtils.addSingleValue, so its separators and any encoding come from that helper.
     */
    private String getErrorResponseString(String errorMessage){
        StringBuffer response = new StringBuffer();
        BankServUtils.addSingleValue(response, "SR_RESPONSE_CODE", "SF");
        BankServUtils.addSingleValue(response, "SR_RESP_MSG", errorMessage);
        return response.toString();
    }
    
    /*
     * Looks up a stored transaction.
     * Returns the stored BankServTestResponse if the transaction exists,
     * otherwise a failure response with an error message.
     */
    public synchronized BankServTestResponse lookUpTransaction(String transactionID){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponseContainer.lookUpTransaction(): " + transactionID);
        }
        // The stored object itself is returned rather than a copy, so a caller that changes it
        // changes what later lookups see. A miss gives an ID -1 SF response naming the
        // transaction.
        BankServTestResponse  response = null;
        if(transactionID != null){
            response = (BankServTestResponse)transactions.get(transactionID);
            if(response == null){
                // transaction ID does not exist
                response = new BankServTestResponse(Integer.valueOf("-1"), "SF", "Unable to find transaction: " + transactionID );
            }
        }else{
            // transaction id not specified
            response = new BankServTestResponse(Integer.valueOf("-1"), "SF", "Unable to find null transaction" );
        }
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponseContainer.lookUpTransaction(): " + transactionID);
        }
        return response;
    }
    
    /* isActiveTransaction
     * Checks whether the transaction is active
     */
    public synchronized boolean isActiveTransaction(String transactionID){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponseContainer.isActiveTransaction(): " + transactionID);
        }
        // A voided transaction still counts as active, because voiding records the ID only in
        // voidedTransactions.
        boolean response = false;
        if(transactionID != null){
            response = transactions.containsKey(transactionID);
        }
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponseContainer.isActiveTransaction(): " + transactionID);
        }
        return response;
    }
    
    /* isVoidedTransaction
     * Checks whether the transaction has been voided
     */
    public synchronized boolean isVoidedTransaction(String transactionID){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponseContainer.isVoidedTransaction(): " + transactionID);
        }
        // A null ID returns false rather than throwing.
        boolean response = false;
        if(transactionID != null){
            response = voidedTransactions.containsKey(transactionID);
        }
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponseContainer.isVoidedTransaction(): " + transactionID);
        }
        return response;
    }
    
    /* updateTransaction
     * Stores the response for a transaction
     */
    public synchronized void updateTransaction(String transactionID, BankServTestResponse bankServTestResponse){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponseContainer.updateTransaction(): " + transactionID);
        }
        // A null ID is ignored without notice. A null response is rejected by Hashtable.put with a
        // NullPointerException, and a repeated ID replaces the earlier response.
        if(transactionID != null){
            transactions.put(transactionID,bankServTestResponse);
        }
        
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponseContainer.updateTransaction(): " + transactionID);
        }        
    }
    
    /* updateVoidedTransaction
     * Records the voided amount for a transaction
     */
    public synchronized void updateVoidedTransaction(String transactionID, String voidedAmount){
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionEntry("BankServACH","BankServTestResponseContainer.updateVoidedTransaction(): " + transactionID);
        }
        // Both arguments must be non-null or nothing is stored. A second void for the same ID
        // replaces the earlier amount rather than adding to it.
        if(transactionID != null && voidedAmount != null){
            voidedTransactions.put(transactionID,voidedAmount);
        }
        
        if(Trace.isAnyoneTracing()){
            Trace.traceFunctionExit("BankServACH","BankServTestResponseContainer.updateVoidedTransaction(): " + transactionID);
        }        
    }
    
    public String toString(){
        // Only the test response table is printed; the transaction and void maps are left out.
        StringBuffer bsTestResponse = new StringBuffer();
        bsTestResponse.append("BankServTestResponseContainer [n").append(BankServConstants.LINE_SEPARATOR);
        bsTestResponse.append("  testResponses             = ").append(testResponses).append(BankServConstants.LINE_SEPARATOR);
        bsTestResponse.append("]");
        return bsTestResponse.toString();
    }
    
}
