package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ETillCassetteException;

import java.io.UnsupportedEncodingException;

/**
Used to validate and calculate a boolean from the API parameters.
 */
public class BooleanValidationItem 
	extends ParameterValidationItem
	implements PaymentAPIConstants
{
private static final String COPYRIGHT = " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

static private String ISO8859_1 = "ISO8859_1";

/**
Constructs a BooleanValidationItem object
<P>
@param  parameterName The name of the parameter
@param  returnCode The error code that should be returned if an error occurs.
@param  nullValuesAllowed Whether the parameter can be missing
*/
public BooleanValidationItem( String parameterName, short returnCode, boolean nullValuesAllowed )
{
	super( parameterName, returnCode, nullValuesAllowed );
}

/**
Validates the parameter, converts it to the correct class, and adds the parameter, and its
converted value, to the result table.
<P>
@param  value The parameter exactly as it is sent in the property stream.
@param  resultTable The table to put the validated parameter in.
@return Boolean The converted value of the parameter.
@exception  ETillAbortOperation Thrown whenever a parameter
fails validation.
*/
protected Object validateAndInsertValue(byte[] value, ParameterTable resultTable)
	throws ETillAbortOperation
{
	boolean booleanValue = false;
	
	try
	{
		// ISO8859_1 maps each byte to one character, so the comparison below works on the raw
		// bytes.
		String temp = new String(value, ISO8859_1);
			
		// Only the exact strings "1" and "0" are accepted; "true", " 1" or an empty value fail
		// with primary code 6.
		if		( temp.equals("1")	)	booleanValue = true;
		else	if( temp.equals("0"))	booleanValue = false;
		else	throw new ETillAbortOperation((short) 6, returnCode);	
	}
	catch(UnsupportedEncodingException e)
	{
		// Every JVM must support ISO-8859-1, so this branch is not expected to run.
		throw new ETillCassetteException();
	}
	
	Boolean sharedValue = new Boolean(booleanValue);

	// The converted Boolean, not the raw bytes, is stored under the parameter name.
	resultTable.put(parameterName, sharedValue);
	return sharedValue;
}

} /*	class BooleanValidationItem	*/
