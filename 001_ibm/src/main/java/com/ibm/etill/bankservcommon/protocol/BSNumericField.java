/*
 * Defines a field type whose value must parse as a Java long, layered on the BSField length rules.
 * The value-taking constructor, reached directly or through copy from a template, runs validate
 * and then the inherited setValue. A bad value therefore throws BankServDataException before any
 * bytes are stored.
 */
package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.framework.log.Trace;

/**
 * Concrete specialization of BSField.
 *
 * @see com.ibm.etill.bankservcommon.protocol.BSField
 */

public class  BSNumericField extends BSField  {
  private static String Copyright() {
      return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
  }

  public BSNumericField(String name, int minLength, int maxLength, boolean variableLengthField, boolean justified, boolean padOut, byte padByte) {
    super(name, minLength, maxLength, variableLengthField, justified, padOut, padByte);
  }

  public BSNumericField(String name, int minLength, int maxLength) {
    super(name, minLength, maxLength);
  }

  public BSNumericField(String name, int minLength, int maxLength, boolean variableLengthField, boolean justified, boolean padOut, byte padByte, String value)
  throws BankServDataException {
    super(name, minLength, maxLength, variableLengthField, justified, padOut, padByte);
    if (value != null) {
      validate(value);
      super.setValue(value);
    }
  }

  /**
   * Instantiates an object of the same type as the caller with the appropriate
   * attribute values set up.
   */
  public BSField copy(String value) throws BankServDataException {
    BSField bsfield = null;
    // A template built with the three-argument constructor keeps the BSField defaults, so its
    // copies are fixed-length, left-justified and unpadded.
    bsfield = new BSNumericField(getName(), getMinLength(), getMaxLength(), isVariableLength(), isRightJustified(), isPadField(), getPadByte(), value);
    return bsfield;
  }

  /**
   * Validation for this field type means that the value must parse
   * as a long integer.
   */
  public void validate(String value) throws BankServDataException {
    if (value != null) {
      super.validate(value);
      try {
        // Long.parseLong accepts an optional leading sign, so "-42" passes, while "4 2", an empty
        // string or a value beyond 9223372036854775807 is rejected. The check runs on the raw
        // value, before setValue pads it.
        Long.parseLong(value);
      } catch (Throwable t) {
        String errorMessage = "BSNumericField.validate:  non-numeric content ";
        if (Trace.isAnyoneTracing()) {
          	Trace.traceErrorOccurred("BankServACH",errorMessage);
          }
        throw new BankServDataException((short) 30009, errorMessage, null);
      }
    }
  }

}
