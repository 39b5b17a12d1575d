/*
 * Accepts a single required positive integer token, validated first as an ISO8859_1 string by
 * StringValidationItem and then checked for a leading zero, a parsable long and a non-negative
 * value. The string itself is returned; each failure is logged with a message id and raised as
 * ETillAbortOperation.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ErrorLog;

public class NumericTokenValidationItem
    extends StringValidationItem
    implements PaymentAPIConstants
{
    /* Copyright notice */
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static String ISO8859_1   = "ISO8859_1" ;

    public NumericTokenValidationItem(String   parameterName,
                                      short    returnCode) {
        // At most 9 digits, so 999999999 is the maximum value
        super(parameterName, 
              returnCode,
              false,
              1, 
              9, 
              ISO8859_1);
    }

    protected Object validateAndInsertValue(byte[]         value,
                                            ParameterTable resultTable) throws ETillAbortOperation {
        
        String stringResult = (String) super.validateAndInsertValue(value, resultTable);
        long result;

        // Rejects both "0" and zero-padded forms such as "007" with reason 6, so zero can never be
        // a valid token.
        if(stringResult.startsWith("0")) {
            ErrorLog.logError("PMFramework", "0160", 
                              null, 
                              parameterName, 
                              stringResult);
            throw new ETillAbortOperation((short) 6, returnCode);
        }
        
        try{
            result = Long.parseLong(stringResult);
        }
        catch(NumberFormatException nfe){
            ErrorLog.logError("PMFramework", "0109", 
                              null, 
                              parameterName, 
                              stringResult);
            throw new ETillAbortOperation((short) 6, returnCode);
        }

        // A leading minus sign is not caught above, so "-5" parses to -5 and is rejected here with
        // reason 7, logging 0 as the bound.
        if ((result < 0)) {
            ErrorLog.logError("PMFramework", "0110",
                              null, 
                              parameterName, 
                              stringResult, "0");
            throw new ETillAbortOperation((short) 7, returnCode);
        }

        return stringResult;
    }
}
