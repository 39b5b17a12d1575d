/*
 * Turns a parameter sent as decimal text into a java.sql.Timestamp, reading the number as
 * milliseconds since the epoch, and stores it in the result table under parameterName.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.ETillCassetteException;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

public class TimestampValidationItem extends ParameterValidationItem implements PaymentAPIConstants
{
  private static String ISO8859_1 = "ISO8859_1";

  public TimestampValidationItem(String parameterName, short returnCode, boolean nullValuesAllowed)
  {
    super(parameterName, returnCode, nullValuesAllowed);
  }

  protected Object validateAndInsertValue(byte[] value, ParameterTable resultTable)
    throws ETillAbortOperation
  {
    Timestamp result;

    try
    {
      result = new Timestamp(Long.valueOf(new String(value, ISO8859_1)).longValue());
    }
    catch (UnsupportedEncodingException e)
    {
      // should never hit this catch block
      throw new ETillCassetteException();
    }
    catch (NumberFormatException e)
    {
      // Text that is not a valid long, such as "12a", is rejected with code 6 and the item's
      // returnCode.
      throw new ETillAbortOperation((short)6, returnCode);
    }

    resultTable.put(parameterName, result);

    return result;
  }
}
