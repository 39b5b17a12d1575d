/*
 * Validates a parameter as a string through StringValidationItem with ISO8859_1 encoding, then
 * requires that string to parse as a long within optional inclusive bounds. Unlike the token items
 * it accepts leading zeros and a sign, and it returns the original string rather than a number.
 * Each rejection is logged to ErrorLog with its own message id before an ETillAbortOperation is
 * thrown.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ErrorLog;

public class NumericStringValidationItem extends StringValidationItem
implements PaymentAPIConstants
{
    /* Copyright notice */
    private static String Copyright() {
        return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    }

    private static String ISO8859_1 = "ISO8859_1" ;

    /**
     * Optional inclusive bounds on the parsed value; null disables the check on that side.
     */
    Long minValue;
    Long maxValue;

    public NumericStringValidationItem(String                parameterName,
                                       short                 returnCode,
                                       boolean               nullValuesAllowed,
                                       int                   minLength,
                                       int                   maxLength,
                                       Long                  minValue,
                                       Long                  maxValue)
    {
        super( parameterName, 
               returnCode,
               nullValuesAllowed,
               minLength, 
               maxLength, 
               ISO8859_1);
        
        this.minValue    = minValue;
        this.maxValue    = maxValue;
    }
    

    protected Object validateAndInsertValue(byte[]         value,
                                            ParameterTable resultTable) throws ETillAbortOperation
    {
        String stringResult;
        long result;

        // The string checks run first, and the numeric checks below run only after this call
        // returns, so anything it wrote to resultTable remains if a later check throws.
        stringResult = (String)super.validateAndInsertValue(value,resultTable);

        try{
            result = Long.parseLong(stringResult);
        }
        catch(NumberFormatException nfe){
            ErrorLog.logError("PMFramework", "0109", null, parameterName, stringResult);
            throw new ETillAbortOperation((short) 6, returnCode);
        }

        // Example: minValue 100 and input "099" parses to 99, logs 0110 with the name, "099" and
        // "100", and aborts with reason 7.
        if ((minValue != null && result < minValue.longValue())) {
            ErrorLog.logError("PMFramework", "0110", null, 
                              parameterName, 
                              stringResult, 
                              minValue.toString());
            throw new ETillAbortOperation((short) 7, returnCode);
        }

        if ((maxValue != null && result > maxValue.longValue())) {
            ErrorLog.logError("PMFramework", "0111", null, 
                              parameterName, 
                              stringResult, 
                              maxValue.toString());
            throw new ETillAbortOperation((short) 7, returnCode);
        }

        return stringResult;
    }
}
