/*
 * Defines a field type whose text may hold only printable ASCII characters, on top of the length
 * rules in BSField. Its validate runs the inherited length check and then scans the bytes. The
 * value-taking constructor and copy both pass through that check before setValue stores the bytes.
 */
package com.ibm.etill.bankservcommon.protocol;

import com.ibm.etill.framework.log.Trace;

/**
 * Concrete specialization of BSField.
 * 
 * @see com.ibm.etill.bankservcommon.protocol.BSField
 */

public class  BSAlphanumericField extends BSField  {
  private static String Copyright() {
      return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
  }

  public BSAlphanumericField(String name, int minLength, int maxLength, boolean variableLengthField, boolean justified, boolean padOut, byte padByte) {
    super(name, minLength, maxLength, variableLengthField, justified, padOut, padByte);
  }

  public BSAlphanumericField(String name, int minLength, int maxLength) {
    super(name, minLength, maxLength);
  }

  public BSAlphanumericField(String name, int minLength, int maxLength, boolean variableLengthField, boolean justified, boolean padOut, byte padByte, String value)
  throws BankServDataException {
    super(name, minLength, maxLength, variableLengthField, justified, padOut, padByte);
    // A null value skips both checks and leaves the field with no stored bytes; otherwise validate
    // must pass before setValue pads and places the value.
    if (value != null) {
      validate(value);
      super.setValue(value);
    }
  }

  public BSField copy(String value) throws BankServDataException {
    BSField bsfield = null;
    // Carries every attribute of this template into the new field, so copies share its length,
    // justification and padding rules and differ only in value.
    bsfield = new BSAlphanumericField(getName(), getMinLength(), getMaxLength(), isVariableLength(), isRightJustified(), isPadField(), getPadByte(), value);
    return bsfield;
  }

  public void validate(String value) throws BankServDataException {
    if (value != null) {
      super.validate(value);
      int length = value.length();
      byte[] byteValue = value.getBytes();
      for (int i=0; i<length; i++) {
        // Java bytes are signed, so any byte with the high bit set is negative and fails the <
        // 0x20 test; 0x20 (space) through 0x7F pass, and a tab (0x09) is rejected.
        if (byteValue[i] < 0x20 || byteValue[i] > 0x7F) {
          String errorMessage = "BSAlphnumericField.validate:  non-ascii content " + getName();
          if (Trace.isAnyoneTracing()) {
      			Trace.traceErrorOccurred("BankServACH",errorMessage);
      		}
          throw new BankServDataException((short) 30009, errorMessage, null);
        }
      }
    }
  }

}
