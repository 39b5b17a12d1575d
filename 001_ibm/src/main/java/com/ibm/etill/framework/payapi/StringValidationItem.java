/*
 * Validates a string parameter received as raw bytes: bounds the byte count, decodes it, bounds
 * the character count between minLength and maxLength, and stores the result under parameterName;
 * rejections throw ETillAbortOperation with 4 for too short, 5 for too long, 6 for bad content or
 * encoding.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ErrorLog;

import java.io.UnsupportedEncodingException;

public class StringValidationItem extends ParameterValidationItem implements PaymentAPIConstants
{
  protected int minLength;
  protected int maxLength;

  protected String encoding;

  private static String ISO8859_1 = "ISO8859_1";
  
  public StringValidationItem(String parameterName, short returnCode, boolean nullValuesAllowed,
                              int minLength, int maxLength, String encoding)
  {
    super(parameterName, returnCode, nullValuesAllowed);

    this.minLength = minLength;
    this.maxLength = maxLength;
    this.encoding = encoding;
  }

  protected Object validateAndInsertValue(byte[] value, ParameterTable resultTable)
    throws ETillAbortOperation
  {
    // The byte check runs before decoding, so a 12-byte value with maxLength 10 is logged as 0108
    // and rejected with code 5 without being decoded.
    if ( value.length > maxLength )
    {
      ErrorLog.logError("PMFramework", "0108", null, parameterName,
                        Integer.toString(value.length), Integer.toString(maxLength));

      throw new ETillAbortOperation((short)5,
        returnCode);
    }
    else
    {
      String result;

      try
      {
        // ASCII or ISO8859_1 encoded strings must contain only printable ASCII bytes
        if ( encoding.equals("ASCII") || encoding.equals(ISO8859_1) )
        {
          for (int i=0; i<value.length; i++ )
          {
            // Java bytes are signed, so any byte of 0x80 or above is negative and fails the first
            // test; only 0x20 through 0x7F pass.
            if ( value[i] < 0x20 || value[i] > 0x7F )
              throw new ETillAbortOperation((short)6, returnCode);
          }

          result = new String(value, "ASCII");
        }
        else
        {
          result = new String(value, encoding);
        }
      }
      catch (UnsupportedEncodingException e)
      {
        // An encoding name the platform does not know is reported with the fixed secondary code
        // 400 instead of the item's own returnCode.
        throw new ETillAbortOperation((short)6, (short)400);
      }

      int resultLength = result.length();

      if ( resultLength < minLength )
      {
        ErrorLog.logError("PMFramework", "0104", null, parameterName,
                          Integer.toString(resultLength), Integer.toString(minLength));

        throw new ETillAbortOperation((short)4,
          returnCode);
      }
      else if ( resultLength > maxLength )
      {
        ErrorLog.logError("PMFramework", "0108", null, parameterName,
                          Integer.toString(resultLength), Integer.toString(maxLength));

        throw new ETillAbortOperation((short)5,
          returnCode);
      }
      else
      {
        resultTable.put(parameterName, result);
        return result;
      }
    }
  }
}
