/*
 * Validates a four-digit numeric time of day: the base numeric validator applies the bounds given
 * in the constructor, and validateAndInsert then rejects any value whose last two digits exceed
 * 59.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;

public class TimeOfDayValidator extends NumericStringValidator implements PaymentechConstants {

  public TimeOfDayValidator(String argParameter,
                                    short argSecondaryReturnCode,
                                    boolean argNullValuesAllowed)
  {

    // A value range of 0 to 2359 keeps the first two digits at 23 or below, but it still admits
    // values such as 1275, so the minutes are checked separately.
    super(argParameter,
          argSecondaryReturnCode, 
          argNullValuesAllowed, 
          4, 
          4, 
          new Long(0), 
          new Long(2359));
  }
  
  public Object validateAndInsert(String[] argValue, ParameterTable argResultTable, String argOverrideParmName)
      throws ETillAbortOperation
  {

    // A null result skips the minutes check and is returned as is.
    String varResult = (String) super.validateAndInsert(argValue, argResultTable, null);
    if (varResult != null)
    {
      // 
      // Validate the minutes part
      // 
      int closeTimeMinutes = Integer.MAX_VALUE;
  
      try
      {
        closeTimeMinutes = Integer.parseInt(varResult.substring(2));
      }
      catch (Exception e)
      {
        if (Trace.isAnyoneTracing())
        {
          Trace.traceErrorOccurred("Paymentech", "Exception occurred while parsing an integer: " + e);
        } //tracing
      } //catch
        
      // Minutes must not exceed 59
      if (closeTimeMinutes > 59)
      {
        if (Trace.isAnyoneTracing())
        {
          Trace.traceErrorOccurred("Paymentech", "FDMSAccount Batch Close Time minutes invalid. \n\tPRC = 7\n\tSRC = 1099");
        } //tracing
        // For example, 1275 gives 75 minutes and aborts with primary 7, secondary 1099, while 1259
        // passes.
        throw new ETillAbortOperation((short) 7, (short) 1099);
      }
            
    } // varResult != null
    return varResult;
  } // validateAndInsert
  
} // TimeOfDayValidator
