/*
 * Validates a parameter holding one or more ';'-separated numeric tokens and stores them as a
 * Vector of Strings under the parameter name. validateAndInsertValue decodes the bytes itself
 * rather than calling the superclass version, splits them, and hands each token to validateValue,
 * which applies the inherited minLength and maxLength plus the same leading-zero, parse and sign
 * rules as the single-token item. The table is written only after every token passes.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ErrorLog;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class NumericTokensValidationItem extends StringValidationItem
implements PaymentAPIConstants
{
    /* Copyright notice */
    private static String Copyright() {
        return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    }

    private static String ISO8859_1   = "ISO8859_1" ;

    public NumericTokensValidationItem(String                parameterName,
                                       short                 returnCode)
    {
        super( parameterName, 
               returnCode,
               false,
               1, 
               200, 
               ISO8859_1);
    }
    

    protected Object validateAndInsertValue(byte[]         value,
                                            ParameterTable resultTable) throws ETillAbortOperation
    {
        String result;
        Vector values;
        
        try {
            // For an encoding other than ASCII or ISO8859_1 the bytes are decoded as they are; for
            // those two, every byte must be a printable ASCII character or the value aborts with
            // reason 6.
            if (!encoding.equals("ASCII") && !encoding.equals(ISO8859_1)) {
                result = new String(value, encoding);
            }
            else {
                // Java bytes are signed, so any byte from 0x80 upward is negative here and is
                // rejected by the < 0x20 comparison.
                for (int i=0; i<value.length; i++)
                    if (value[i] < 0x20 || value[i] > 0x7F)
                        throw new ETillAbortOperation((short) 6, returnCode);
                result = new String(value, "ASCII");
            }
        }
        catch(UnsupportedEncodingException uee) {
            throw new ETillAbortOperation((short) 6, (short) 400);
        }

        values = new Vector();

        // Split the value into ';'-separated tokens
        while(result.indexOf(";") != -1) {
            // Example: "12;34;" yields "12", "34" and a trailing empty token; an empty token later
            // fails either the minLength check or parseLong.
            values.addElement(result.substring(0,result.indexOf(";")));
            result = result.substring(result.indexOf(";") + 1, result.length());
        }
        values.addElement(result);

        for (int i = 0; i < values.size(); i++) {
            validateValue((String)values.elementAt(i));
        }
        
        resultTable.put(parameterName, values);

        return values;
    }

    /**
     * Length is counted in chars of the already-decoded token; reasons are 4 for too short, 5 for
     * too long, 6 for a leading zero or unparsable text and 7 for a negative value.
     */
    protected void validateValue(String value) throws ETillAbortOperation
    { 
        int valueLength = value.length();
        if ((valueLength < minLength)) {
            ErrorLog.logError("PMFramework", "0104", 
                              null, 
                              parameterName, 
                              Integer.toString(valueLength), 
                              Integer.toString(minLength));
            throw new ETillAbortOperation((short) 4, returnCode);
        }
        if ((valueLength > maxLength)) {
            ErrorLog.logError("PMFramework", "0108", 
                              null, 
                              parameterName, 
                              Integer.toString(valueLength),
                              Integer.toString(maxLength));
            throw new ETillAbortOperation((short) 5, returnCode);
        }
        if(value.startsWith("0")) {
            ErrorLog.logError("PMFramework", "0160", 
                              null, 
                              parameterName, 
                              value);
            throw new ETillAbortOperation((short) 6, returnCode);
        }
        try{
            long valueLong = Long.parseLong(value);
            if (valueLong < 0) {
                ErrorLog.logError("PMFramework", "0110",
                                  null, 
                                  parameterName, 
                                  value, "0");
                throw new ETillAbortOperation((short) 7, returnCode);
            }
        }
        catch(NumberFormatException nfe){
            ErrorLog.logError("PMFramework", "0109", 
                              null, 
                              parameterName, 
                              value);
            throw new ETillAbortOperation((short) 6, returnCode);
        }
    }

}
