/*
 * Validates that a parameter names an existing, writable directory and stores the path string
 * under the parameter name. The bytes are length-checked against an optional maxLength, decoded as
 * ISO8859_1, length-checked again, and then looked up on the local file system through
 * java.io.File, so the result depends on the host's directories and permissions at the moment of
 * validation. Failures are logged to ErrorLog and raised as ETillAbortOperation.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class PathValidationItem
    extends ParameterValidationItem
    implements PaymentAPIConstants
{
    /* Copyright notice */
	private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    /**
     * Upper bound on the path length; null means no limit.
     */
    Integer maxLength;

    private static String ISO8859_1   = "ISO8859_1" ;

    public PathValidationItem(String                parameterName,
                              short                 returnCode,
                              boolean               nullValuesAllowed,
                              Integer               maxLength)
    {
        super(parameterName, returnCode, nullValuesAllowed);
        
        this.maxLength = maxLength;
    }

    protected Object validateAndInsertValue(byte[]         value,
                                            ParameterTable resultTable) throws ETillAbortOperation {
        int resultLength;
        String result;
        
        // Example: maxLength 10 and a 12-byte value logs 0108 with "12" and "10", then aborts with
        // reason 5 before any decoding.
        if(maxLength != null && value.length > maxLength.intValue()) {
            ErrorLog.logError("PMFramework", "0108", 
                              null, 
                              parameterName, 
                              Integer.toString(value.length),
                              maxLength.toString());
            throw new ETillAbortOperation((short) 5, returnCode);
        }

        try
        {
            result = new String(value, ISO8859_1);
        }
        catch(UnsupportedEncodingException uee){
            throw new ETillCassetteException("Could not find " + ISO8859_1 + "!");
        }

        // ISO8859_1 decodes one byte to one char, so this length equals value.length.
        resultLength = result.length();
        if ((maxLength != null) && (resultLength > maxLength.intValue())) {
            ErrorLog.logError("PMFramework", "0108", 
                              null, 
                              parameterName, 
                              Integer.toString(resultLength),
                              maxLength.toString());
            throw new ETillAbortOperation((short) 5, returnCode);
        }
        
        // Verify that result is a valid directory name
        File file = new File(result);
        // A missing path and a path to a plain file both fail here with log 0704; an unwritable
        // directory fails below with 0705; both use reason 7.
        if (!( file.isDirectory() )) {
            ErrorLog.logError("PMFramework", "0704",
                              null,
                              result );
            throw new ETillAbortOperation((short) 7, returnCode);
        }
        // Verify that directory is writable
        if (!( file.canWrite() )) {
            ErrorLog.logError("PMFramework", "0705",
                              null, 
                              result );
            throw new ETillAbortOperation((short) 7, returnCode);
        }
        
        resultTable.put(parameterName, result);

        return result;
    }
}
