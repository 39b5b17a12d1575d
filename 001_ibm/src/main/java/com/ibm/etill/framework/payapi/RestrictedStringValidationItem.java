package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ETillFrameworkException;

////////////////////////////////////////////////////////////////////////////////
//
// Class:       RestrictedStringValidationItem
//
// Extends:     StringValidationItem
//
// Exceptions:  ETillAbortOperation
//
////////////////////////////////////////////////////////////////////////////////

/**
* This extension of the StringValidationItem class validates input against an array of
* characters that may not be present in the parameter passed in for validation. e.g a string
* parameter that should not contain certain characters can be validated by
* using this class.
*/

public class RestrictedStringValidationItem
extends StringValidationItem
implements PaymentAPIConstants {

  /**
  * Copyright statement.
  */
  private static final String COPYRIGHT = " Licensed Materials - Property of Example Corporation (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corporation.";

  /**
  * The list of excluded characters
  */
  private char[] excludedCharacters;

  /**
  * <p>Constructor for RestrictedStringValidatonItem.
  *
  * @param parameterName  the name of the parameter
  * @param returnCode  the return code
  * @param nullValuesAllowed flag reflect whether null values are allowed
  * @param minLength minimum string length
  * @param maxLength maximum string length
  * @param encoding  the string encoding
  * @param excludedCharString characters not allowed to be contained in value
  */
  public RestrictedStringValidationItem(
        String parameterName,
        short returnCode,
        boolean nullValuesAllowed,
        int minLength,
        int maxLength,
        String encoding,
        String excludedCharString)
  {
    super(parameterName, returnCode, nullValuesAllowed, minLength, maxLength, encoding);
    // A null excluded string throws here; an empty one excludes nothing, so only the base checks
    // apply.
    excludedCharacters = excludedCharString.toCharArray();
  }

  /**
  * <p>validateAndInsertValue.
  *
  * @param value  the value to be validated
  * @param resultTable  the result table containing validated parameter and values
  * @return the validated object
  * @exception ETillAbortOperation  if the parameter could not be validated.
  */
  protected Object validateAndInsertValue(byte[] value, ParameterTable resultTable)
  throws ETillAbortOperation{
     // The base class validates the value and inserts it into the result table first, so on
     // rejection the entry has to be removed before the abort is thrown.
     String result = (String) super.validateAndInsertValue(value, resultTable);
     StringBuffer tmpBuf = new StringBuffer(result);
     try {
       // Every excluded character is checked against every character of the value; the first match
       // removes the parameter and aborts with the item's return code.
       for (int i=0; i < excludedCharacters.length; i++) {
         for (int j=0; j < tmpBuf.length(); j++) {
           if (excludedCharacters[i] == tmpBuf.charAt(j)) {
             resultTable.remove(parameterName);
             throw new ETillAbortOperation((short) 7, returnCode);
           }
         }
       }
     } catch (IndexOutOfBoundsException e) {
       // The loop bounds keep both indexes in range, so this branch turns any unexpected index
       // error into a framework exception rather than a validation failure.
       throw new ETillFrameworkException("RestrictedStringValidationItem.validateAndInsertValue: Index out of bounds");
     }
     return (Object)result;
  }
}
