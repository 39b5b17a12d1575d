/*
 * Parses a parameter's bytes, decoded as ISO8859_1, into a long, checks it against optional
 * inclusive bounds and stores it as a Long under the parameter name. It is reached through the
 * base class's validateAndInsert, which deals with null or empty input first; each rejection
 * raised here is an ETillAbortOperation pairing a reason code with this item's returnCode.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ETillCassetteException;

import java.io.UnsupportedEncodingException;

public class LongValidationItem
    extends ParameterValidationItem
    implements PaymentAPIConstants
{
    /* Copyright notice */
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    /**
     * A null bound skips that side of the range test.
     */
    protected Long minValue = null;
    protected Long maxValue = null;
        
    private static String ISO8859_1   = "ISO8859_1" ;

    public LongValidationItem(String   parameterName,
                              short    returnCode, 
                              boolean  nullValuesAllowed,
                              Long     minValue,
                              Long     maxValue) {
        super(parameterName, returnCode, nullValuesAllowed);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    protected Object validateAndInsertValue(byte[]         value,
                                            ParameterTable resultTable) throws ETillAbortOperation {
        long result;

        try{
            
            // Text that is not a plain signed decimal long, such as "1e3" or a value past
            // Long.MAX_VALUE, lands in the NumberFormatException handler and gets reason 6.
            result = Long.parseLong(new String(value, ISO8859_1));
            // Equality with a bound passes; only strictly smaller or larger values abort with
            // reason 7.
            if ((minValue != null && result < minValue.longValue()) || 
                (maxValue != null && result > maxValue.longValue())) {
                throw new ETillAbortOperation((short) 7, returnCode);
            }
        
        }
        catch(NumberFormatException nfe) {
            throw new ETillAbortOperation((short) 6, returnCode);
        }
        catch(UnsupportedEncodingException uee) {
            throw new ETillCassetteException();
        }

        Long longResult = new Long(result);
        
        resultTable.put(parameterName, longResult);

        return longResult;
    }
    
}
