/*
 * Parses a parameter's bytes, decoded as ISO8859_1, into an int, enforces optional inclusive
 * bounds, and stores the result as an Integer under the parameter name. The base class's
 * validateAndInsert handles null or empty input and calls validateAndInsertValue only for
 * non-empty bytes; each rejection raised here is an ETillAbortOperation carrying a reason code and
 * this item's returnCode.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ETillCassetteException;

import java.io.UnsupportedEncodingException;

public class IntegerValidationItem
    extends ParameterValidationItem
    implements PaymentAPIConstants
{
    /* Copyright notice */
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    /**
     * Either bound may be null, which turns off that side of the range check.
     */
    protected Integer minValue = null;
    protected Integer maxValue = null;

    private static String ISO8859_1   = "ISO8859_1" ;

    public IntegerValidationItem(String   parameterName,
                                 short    returnCode, 
                                 boolean  nullValuesAllowed,
                                 Integer  minValue,
                                 Integer  maxValue) {
        super(parameterName, returnCode, nullValuesAllowed);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    protected Object validateAndInsertValue(byte[]         value,
                                            ParameterTable resultTable) throws ETillAbortOperation {
        int result;

        try{
            
            // parseInt rejects spaces, decimals and values beyond the int range, so "2147483648"
            // ends in reason 6 rather than 7.
            result = Integer.parseInt(new String(value, ISO8859_1));
            // Bounds are inclusive: with minValue 1 and maxValue 12, "12" passes and "13" aborts
            // with reason 7.
            if ((minValue != null && result < minValue.intValue()) || 
                (maxValue != null && result > maxValue.intValue())) {
                throw new ETillAbortOperation((short) 7, returnCode);
            }
        
        }
        catch(NumberFormatException nfe) {
            throw new ETillAbortOperation((short) 6, returnCode);
        }
        catch(UnsupportedEncodingException uee) {
            throw new ETillCassetteException();
        }

        Integer integerResult = new Integer(result);
        
        resultTable.put(parameterName, integerResult);

        return integerResult;
    }
}
