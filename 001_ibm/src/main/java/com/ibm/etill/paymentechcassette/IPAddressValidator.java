package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.StringValidator;

/**
 * The <code>IPAddressValidator</code> class is used to verify that
 * a string value contains only digits and dots.
 * <p>
 *
 */

public class IPAddressValidator
   extends StringValidator
   implements PaymentechConstants {

    private static final String COPYRIGHT =
        " Licensed Materials - Property of IBM " +
        "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
        "  US Government Users Restricted Rights - " +
        "Use, duplication or  disclosure restricted " +
        "by GSA ADP Schedule Contract with IBM Corp.";


   /**
    * Constructs a validator to test a string value.
    *
    * @param parameter	     The key value to store this value
    * into the table passed to validateAndInsert().
    * @param errorNotPresentOrValid The error code to cause on an
    * error on the key fetch from the argument table.
    * @param ok0nullOrZeroLength	Allow zero length strings
    * in this parameter, or allow null value.
    * @param minLength The minimum length for this string
    * @param maxLength The maximum length for this string
    * @param isASCII The encoding passed on to the string validator.
    */

   public IPAddressValidator(
      String parameter,
      short errorNotPresentOrValid,
      boolean ok0nullOrZeroLength,
      int minLength,
      int maxLength,
      String isASCII) {

      super(
         parameter,
         errorNotPresentOrValid,
         ok0nullOrZeroLength,
         minLength,
         maxLength,
         isASCII);
      }


   /**
    * Validate conditions for a IP Address.
    */
   public Object validateAndInsert(
         String value[],
         ParameterTable table,
         String overrideParameterName
      ) throws ETillAbortOperation {

      String validatedString =
         (String) super.validateAndInsert(value, table, null);

// Re-get the string value and set it to the value 
// arrived with 

     validatedString = value[0];

      if (validatedString != null) {
         // Only digits and dots are checked; the count of dots and the range of each part are not.
         for (int index = (validatedString.length() - 1); index >= 0; index--) {
            char ch = validatedString.charAt(index);
            if (!(
                  (ch >= '0') && (ch <= '9')
                  || ch == '.'
               )) {
               // Removes the value the superclass already inserted so a rejected address does not
               // stay in the table after the abort.
               table.remove(parameterName);
               throw new ETillAbortOperation((short) 7, returnCode);
            }
         }
      }

      return validatedString;
   }


}
