package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.util.Properties;
import java.util.Vector;

/**
 * Used to validate a type of parameter in which the value should
 * be a List of Numeric Tokens (e.g. services, billingcodes, ...)
 * 
 */

public class NumericTokensValidator extends StringValidator
{
    private static String Copyright() {
        return " " +
               "Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft 1997, 2001." +
               "  All Rights Reserved.  " +
               " US Government Users Restricted Rights - Use, duplication or " +
               " disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";
    }


    private static String ISO8859_1 = "ISO8859_1";

    /**
     * Used to initialize the maxLength of this Validator
     * Supported system property parameter: wpm.MaxMerchantsNumber.
     * If this parameter is not set or is set to a value that is not an integer,
     * the default maxLength will be set to (10 * 20).
     */
    protected static int getMaxMerchantsNumberLength ()
    {
        // The limit is counted in characters at ten per merchant, so a property of 30 gives 300
        // and the default of 200 matches 20 merchants.
        int maxMerchantsNumberLength = 200;

        /* Get the value of wpm.MaxMerchantsNumber parameter from system property if exist. */
        Properties sysProps = null;
        sysProps = System.getProperties();

        String maxMerchantsNumber = sysProps.getProperty("wpm.MaxMerchantsNumber");
        if (maxMerchantsNumber != null) {
            try {
                // A value so large that multiplying by 10 overflows an int comes out negative and
                // is caught by the check below, which resets it to 200.
                maxMerchantsNumberLength = Integer.parseInt(maxMerchantsNumber) * 10;
                if (maxMerchantsNumberLength < 200) {   // fewer than 20 merchants falls back to the default
                    if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "ERROR!:  The value of wpm.MaxMerchantsNumber in the system properties could not smaller than 20. Set default value to 20.");
                    maxMerchantsNumberLength = 200;
                }
            }//try - use the value from system properties
            catch (NumberFormatException e) {
                if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "ERROR!:  The wpm.MaxMerchantsNumber in the system properties must be a int. Set default value to 20.");
                maxMerchantsNumberLength = 200;
            }//catch (NumberFormatException e)
        }//if (maxMerchantsNumber != null)
        else {
            maxMerchantsNumberLength = 200;
        }//else (maxMerchantsNumber == null)


        return maxMerchantsNumberLength;
    }


    /**
     *  Constructor for NumericTokensValidator
     * 
     * @param returnCode     Return code to be used when ETillAbortOperation generated
     */
    public NumericTokensValidator(String parameterName, short returnCode)
    {
        // The whole list must be between 1 and the computed maximum of characters, checked by the
        // parent before any splitting; each token is later held to the same bounds.
        super(parameterName, returnCode, false, 1, getMaxMerchantsNumberLength(), ISO8859_1);
    }


    /* 
     *  Override of the parent's validateValue
     *      Will return a Vector of Strings (Numeric Tokens separated by ;)
     */
    protected Object validateValue(String value) throws ETillAbortOperation
    {
        // The parent's checks run on the full string first, so a list that is too long or empty is
        // rejected before any token is looked at.
        String result = (String) super.validateValue(value);

        // Now separate the ';'   
        Vector values = new Vector();

        // Split off each token in front of a ';'
        for (; result.indexOf(";") != -1; result = result.substring(result.indexOf(";") + 1, result.length())) {
            // A leading, trailing or doubled ';' produces an empty token here, which validateToken
            // rejects because it is shorter than the minimum length of 1.
            values.addElement(result.substring(0, result.indexOf(";")));
        }//for
        // Lastly, add the last token
        values.addElement(result);

        // Now validate each of the Tokens
        for (int i = 0; i < values.size(); i++) {
            // The first bad token aborts the whole list; no partial Vector is returned.
            validateToken((String) values.elementAt(i));
        }//for

        return values;
    }


    /* 
     *  Validates a single numeric token
     */
    protected Object validateToken(String value) throws ETillAbortOperation
    {
        int valueLength = value.length();

        if (valueLength < super.minLength) {
            ErrorLog.logError("PMFramework", "0104", null, parameterName,
                              Integer.toString(valueLength),
                              Integer.toString(super.minLength)
                              );
            throw new ETillAbortOperation((short) 4, returnCode);
        }

        if (valueLength > super.maxLength) {
            ErrorLog.logError("PMFramework", "0108", null, parameterName,
                              Integer.toString(valueLength),
                              Integer.toString(super.maxLength)
                              );
            throw new ETillAbortOperation((short) 5, returnCode);
        }//  if ...


        // Long.parseLong accepts "007", so leading zeros have to be refused by this explicit
        // check. A single "0" is refused here too.
        if (value.startsWith("0")) { // starts with a zero (cannot test via parser)
            ErrorLog.logError("PMFramework", "0160", null, parameterName,
                              value);
            throw new ETillAbortOperation((short) 6, returnCode);
        }//  if ...

        long valueLong;
        try {
            // Because of the leading-zero check, anything that parses here is non-zero, but a
            // leading '-' still parses, so "-5" reaches the sign check below.
            valueLong = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // Numeric Exception
            ErrorLog.logError("PMFramework", "0109", null, parameterName,
                              value);
            throw new ETillAbortOperation((short) 6, returnCode);
        }//catch

        // This only catches values with a leading minus sign; after the checks above, zero cannot
        // reach this point.
        if (valueLong < 0) {
            ErrorLog.logError("PMFramework", "0110", null, parameterName,
                              value, "0");
            throw new ETillAbortOperation((short) 7, returnCode);
        }//  if ...

        return value;
    }
}
