package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

/**************************************************************
 * 
 * Class: PaymentechAlphanumericField.java
 *
 * Description: Field class used by the Paymentech cassette.
 *              Instances of this class represent a field that
 *              contains alphanumeric data.
 *
 *************************************************************/
public class PaymentechAlphanumericField extends PaymentechField
{
  // Define the class copyright text.
  private static String Copyright()
  {
    return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
  }

  /**
   * Constructor.
   * @param fieldName The name for this field.
   * @param minLength The minimum length of this field in the message.
   * @param maxLength The maximum length of this field in the message.
   * @param variableLength Indicates whether or not this is a variable length field.
   * @param justifyRight Indicates whether or not the value in this field is right justified.
   * @param padField Indicates whether or not the value in this field should be padded.
   * @param padByte The byte to use when padding this field.
  */
  public PaymentechAlphanumericField(String fieldName,
                                     int minLength,
                                     int maxLength,
                                     boolean variableLength,
                                     boolean justifyRight,
                                     boolean padField,
                                     byte padByte)

  {
    // Fields built with this constructor are never marked sensitive and start with no value.
    super(fieldName, minLength, maxLength, variableLength, justifyRight, padField, padByte, false);
  }


    /**
   * Constructor.
   * @param fieldName The name for this field.
   * @param minLength The minimum length of this field in the message.
   * @param maxLength The maximum length of this field in the message.
   * @param variableLength Indicates whether or not this is a variable length field.
   * @param justifyRight Indicates whether or not the value in this field is right justified.
   * @param padField Indicates whether or not the value in this field should be padded.
   * @param padByte The byte to use when padding this field.
   * @param sensitive Indicates whether or not the value in this field may contain
   *                  sensitive data.
  */
  public PaymentechAlphanumericField(String fieldName,
                                     int minLength,
                                     int maxLength,
                                     boolean variableLength,
                                     boolean justifyRight,
                                     boolean padField,
                                     byte padByte,
                                     boolean sensitive)

  {
    super(fieldName, minLength, maxLength, variableLength, justifyRight, padField, padByte, sensitive);
  }


  /**
   * Consructor.
   * @param fieldName The name for this field.
   * @param minLength The minimum length of this field in the message.
   * @param maxLength The maximum length of this field in the message.
   * @param variableLength Indicates whether or not this is a variable length field.
   * @param justifyRight Indicates whether or not the value in this field is right justified.
   * @param padField Indicates whether or not the value in this field should be padded.
   * @param padByte The byte to use when padding this field.
   * @param theValue The field value to use.
   * @exception PaymentechFormatException Thrown upon errors processing the request/response.
  */
  public PaymentechAlphanumericField(String fieldName,
                                     int minLength,
                                     int maxLength,
                                     boolean variableLength,
                                     boolean justifyRight,
                                     boolean padField,
                                     byte padByte,
                                     String theValue)
                                     throws PaymentechFormatException

  {
    // This delegates with sensitive set to false, so the value is validated exactly as in the full
    // constructor.
    this(fieldName, minLength, maxLength, variableLength, justifyRight, padField, padByte, false, theValue);
  }

    /**
   * Consructor.
   * @param fieldName The name for this field.
   * @param minLength The minimum length of this field in the message.
   * @param maxLength The maximum length of this field in the message.
   * @param variableLength Indicates whether or not this is a variable length field.
   * @param justifyRight Indicates whether or not the value in this field is right justified.
   * @param padField Indicates whether or not the value in this field should be padded.
   * @param padByte The byte to use when padding this field.
   * @param sensitive Indicates whether or not the value in this field may contain
   *                  sensitive data.
   * @param theValue The field value to use.
   * @exception PaymentechFormatException Thrown upon errors processing the request/response.
  */
  public PaymentechAlphanumericField(String fieldName,
                                     int minLength,
                                     int maxLength,
                                     boolean variableLength,
                                     boolean justifyRight,
                                     boolean padField,
                                     byte padByte,
                                     boolean sensitive,
                                     String theValue)
                                     throws PaymentechFormatException

  {
    super(fieldName, minLength, maxLength, variableLength, justifyRight, padField, padByte, sensitive);

    // A null value leaves the field without a value and skips validation, so no exception is
    // thrown for null.
    if (theValue != null)
    {
      int valueLen;
      byte []value;

      valueLen = theValue.length();
      // getBytes uses the platform default charset, but the loop below is bounded by the character
      // count (valueLen). The check therefore covers only the first valueLen bytes of this
      // encoding.
      value = theValue.getBytes();

      // Every byte must be a field separator (0x1C), a carriage return (0x0D), or in the range
      // 0x20 to 0x7F. Any other byte makes the constructor throw before a value is set, so a
      // constructed field never holds a rejected value.
      for (int i = 0; i < valueLen; i++)
      {
        // Skip the separator bytes (0x1C and carriage return) since they
        // are always valid.
        if (value[i] == 0x1C ||
            value[i] == 0x0D ||
            (value[i] >= 0x20 && value[i] <= 0x7F))
        {
          // OK.
          continue;
        }
        else
        {
          // Not OK.

          // Trace/log the error.
          if (Trace.isAnyoneTracing() == true)
          {
            // The trace message includes the full rejected value unless the field was created
            // as sensitive.
            Trace.traceErrorOccurred("Paymentech", //$NON-NLS-1$
                new StringBuffer().append("PaymentechAlphanumericField:  invalid field value.  Field=") //$NON-NLS-1$
                     .append(fieldName)
                     .append(", Value=") //$NON-NLS-1$
                     .append(sensitive ? "********" : theValue).toString()); //$NON-NLS-1$
          }

          // Throw alphanumeric error exception.
          throw new PaymentechFormatException(fieldName, theValue);
        }
      } // End for.


      // Set field value.
      super.setValue(theValue);
    }
  }


  /**
    * Create a copy of this field holding the given value.
    * @param theValue The value for the copy.
    * @return The copy of this object.
    * @exception PaymentechFormatException Thrown upon errors while processing the request or response objects.
    */
   public PaymentechField copy(String theValue) throws PaymentechFormatException
   {
     PaymentechField field = null;

	 // The copy keeps every layout setting and the sensitive flag of this field and changes only
	 // the value. The value is validated again by the constructor, so copy throws
	 // PaymentechFormatException on bad input.
	 field = new PaymentechAlphanumericField(this.getName(), 
											this.getMinLength(),
											this.getMaxLength(),
											this.isVariableLength(),
											this.isRightJustified(),
											this.isPadField(),
											this.getPadByte(),
											this.isSensitive(),
												theValue);

	return field;                                          
   }//copy()
}
