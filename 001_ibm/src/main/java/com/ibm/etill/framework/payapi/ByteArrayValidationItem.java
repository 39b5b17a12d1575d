package com.ibm.etill.framework.payapi;

/**
Used to check that a byte array parameter does not exceed a maximum length.
*/
public class ByteArrayValidationItem 
	extends ParameterValidationItem
	implements PaymentAPIConstants
{
private static final String COPYRIGHT = " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

protected Integer maxLength = null;

/**
Constructs a ByteArrayValidationItem object
<P>
@param  parameterName The name of the parameter
@param  returnCode The error code that should be returned if an error occurs.
@param  nullValuesAllowed Whether the parameter can be missing
@param  maxLength The maximum length allowed, or null for no limit
*/
public ByteArrayValidationItem( String parameterName, short returnCode, boolean nullValuesAllowed, Integer maxLength )
{
	super( parameterName, returnCode, nullValuesAllowed );
	this.maxLength = maxLength;
}

/**
Validates the parameter and adds it, unchanged, to the result table.
<P>
@param  value The parameter exactly as it is sent in the property stream.
@param  resultTable The table to put the validated parameter in.
@return byte[] The value of the parameter.
@exception  ETillAbortOperation Thrown whenever a parameter fails validation.
*/
protected Object validateAndInsertValue(byte[] value, ParameterTable resultTable)
	throws ETillAbortOperation
{
	// A null maxLength means there is no length limit.
	if(maxLength != null)
	{
		// The limit is inclusive: with maxLength 10, a value of 10 bytes passes and 11 bytes fails
		// with primary code 5.
		if(value.length > maxLength.intValue() )
		{
			throw new ETillAbortOperation((short) 5, returnCode);
		}
	}

	// The byte array is stored as received, without conversion.
	resultTable.put(parameterName, value);
	
	return value;
}

} /*	class ByteArrayValidationItem	*/
