package com.ibm.etill.framework.payapi;

/**
 * Validation item for alias parameters. Values given directly for
 * an alias are rejected.
 */

public class AliasValidationItem extends ParameterValidationItem implements PaymentAPIConstants
{
	private static final String COPYRIGHT =
		" " +
			"Licensed Materials - Property of IBM " +
			"(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  " +
			" US Government Users Restricted Rights - Use, duplication or  " +
			"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

/**
 * AliasValidationItem constructor.  Creates a validation item for
 * the named parameter and its alias key.
 */
public AliasValidationItem(String parameterName, String aliasKey)
{
	// Passes the alias key to the superclass, which pairs it with the parameter name for
	// validation lookups.
	super(parameterName,aliasKey);	
}
/**
 * Called by the validate method. An alias value cannot be
 * inserted directly, so this always aborts.
 * @param value inputValue
 * @param resultTable resultTable
 * @throws ETillAbortOperation
 */
protected Object validateAndInsertValue( byte [] value, ParameterTable resultTable )
	throws ETillAbortOperation
{
	 // Any value arriving for an alias parameter aborts with codes (13, 4); the value and result
	 // table are never examined or changed.
	 throw new ETillAbortOperation( (short) 13 , (short) 4  ); 

}
}
