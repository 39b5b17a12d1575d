package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;

/**
 *
 * This is a utility class for determining the brand of credit card given a
 * credit card number and obscuring credit cards.
 */

public
class CreditCardUtil implements PaymentechConstants {


  //the common brand names
   public static final String BRANDNAME_VISA = "Visa";
  public static final String BRANDNAME_MASTERCARD = "MasterCard";
  public static final String BRANDNAME_DISCOVER = "Discover";
  public static final String BRANDNAME_AMEX = "American Express";
  public static final String BRANDNAME_CARTEBLANCHE = "Carte Blanche";
  public static final String BRANDNAME_CARTEBLANCHE_INTERNATIONAL = "Carte Blanche International";
  public static final String BRANDNAME_DINERSCLUB = "Diners Club";
  public static final String BRANDNAME_UNKNOWN = "Unknown";


  /**
   * Given a pan, determine the brand name.  And then
   * @return the Paymentech brand enum value.
   * @throws ETillAbortOperation if the pan (credit card number) is not a
   *         recognized brand.
   */
  public static String getPaymentechBrandName(String pan)
       throws ETillAbortOperation {

      String commonBrandNameConstant = getBrandName(pan);

      // Reference comparison works only because getBrandName returns these same constants; a brand
      // string built any other way would fall to Unknown.
      if (commonBrandNameConstant == BRANDNAME_VISA) {
         return "VI";
      }
      else if (commonBrandNameConstant == BRANDNAME_MASTERCARD) {
         return "MC";
      }
      else if (commonBrandNameConstant == BRANDNAME_DISCOVER) {
         return "DI";
      }
      else if (commonBrandNameConstant == BRANDNAME_AMEX) {
         return "AX";
      }
      else if (commonBrandNameConstant == BRANDNAME_CARTEBLANCHE) {
         return "CB";
      }
      else if (commonBrandNameConstant == BRANDNAME_CARTEBLANCHE_INTERNATIONAL) {
         // Unreachable as shown, since getBrandName returns the plain Carte Blanche constant for
         // international numbers too; both map to "CB".
         return "CB";
      }
      else if (commonBrandNameConstant == BRANDNAME_DINERSCLUB) {
         return "DC";
      }
      else {
        if (Trace.isAnyoneTracing()) {
           Trace.traceErrorOccurred("Paymentech", 
              "Invalid pan.  Not a supported brand.\n" +
                          "\tPRC = " + 7 + "\n" +
                          "\tSRC = " + 1015);
        }
        throw new ETillAbortOperation((short) 7, (short) 1015);
      }
  }

   /**
    *  Returns whether this pan is Visa.
    * @param pan the credit card number to check
    * @return true if the pan is Visa, false otherwise.
    */
   public static boolean isVisa(String pan) {
      try {
         // Any pan shorter than six characters, null or non-numeric in its first six characters
         // throws here and is reported as false.
         int prefix = Integer.parseInt(pan.substring(0,6));
         return isVisaPrefix(prefix) && isVisaLength(pan);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    *  Returns whether this pan is MasterCard.
    * @param pan the credit card number to check
    * @return true if the pan is MasterCard, false otherwise.
    */
   public static boolean isMasterCard(String pan) {
      try {
         int prefix = Integer.parseInt(pan.substring(0,6));
         return isMasterCardPrefix(prefix) && isMasterCardLength(pan);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    *  Returns whether this pan is American Express.
    * @param pan the credit card number to check
    * @return true if the pan is American Express, false otherwise.
    */
   public static boolean isAMEX(String pan) {
      try {
         int prefix = Integer.parseInt(pan.substring(0,6));
         return isAMEXPrefix(prefix) && isAMEXLength(pan);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    *  Returns whether this pan is Carte Blanche.
    * @param pan the credit card number to check
    * @return true if the pan is Carte Blanche, false otherwise.
    */
   public static boolean isCarteBlanche(String pan) {
      try {
         int prefix = Integer.parseInt(pan.substring(0,6));
         return isCarteBlanchePrefix(prefix) && isCarteBlancheLength(pan);
      } catch (Exception e) {
         return false;
      }
   }


   /**
    *  Returns whether this pan is International Carte Blanche.
    * @param pan the credit card number to check
    * @return true if the pan is Carte Blanche International, false otherwise.
    */
   public static boolean isCarteBlancheInternational(String pan) {
      try {
         int prefix = Integer.parseInt(pan.substring(0,6));
         return isCarteBlancheInternationalPrefix(prefix)
            && isCarteBlancheInternationalLength(pan);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    *  Returns whether this pan is Diners Club.
    * @param pan the credit card number to check
    * @return true if the pan is Diners Club, false otherwise.
    */
   public static boolean isDinersClub(String pan) {
      try {
         int prefix = Integer.parseInt(pan.substring(0,6));
         return isDinersClubPrefix(prefix) && isDinersClubLength(pan);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    *  Returns whether this credit card #'s prefix is Visa
    */
   public static boolean isVisaPrefix(int prefix) {

      return prefix >= 400000 && prefix <= 499999;
   }

   /**
    *  Returns whether this credit card #'s prefix is MasterCard
    */
   public static boolean isMasterCardPrefix(int prefix) {

      // The exclusion is outside the 510000 to 559999 range, so it never changes the result.
      return (prefix >= 510000 && prefix <= 559999) && prefix != 504990;
   }

   /**
    *  Returns whether this credit card #'s prefix is Discover
    */
   public static boolean isDiscoverPrefix(int prefix) {
      return (prefix >= 601100 && prefix <= 601109)
         || (prefix >= 601120 && prefix <= 601149)
         || (prefix >= 601190 && prefix <= 601199);
   }

   /**
    *  Returns whether this credit card #'s prefix is American Express
    */
   public static boolean isAMEXPrefix(int prefix) {
       return (prefix >= 340000 && prefix <= 349999)
          || (prefix >= 370000 && prefix <= 379999);
   }

   /**
    *  Returns whether this credit card #'s prefix is Carte Blanche
    */
   public static boolean isCarteBlanchePrefix(int prefix) {
      // The 940000 to 959999 range is also inside the international 900000 to 999999 range;
      // getBrandName tries this check first, so only 14-digit numbers there are plain Carte
      // Blanche.
      return (prefix >= 940000 && prefix <= 959999)
          || (prefix >= 389000 && prefix <= 389999);
   }

   /**
    *  Returns whether this credit card #'s prefix is Carte Blanche
    *  International
    */
   public static boolean isCarteBlancheInternationalPrefix(int prefix) {
      return (prefix >= 900000 && prefix <= 999999);
   }

   /**
    *  Returns whether this credit card #'s prefix is Diners Club
    */
   public static boolean isDinersClubPrefix(int prefix) {
      return (prefix >= 300000 && prefix <= 309999)
         || (prefix >= 360000 && prefix <= 369999)
         || (prefix >= 381000 && prefix <= 388999);
   }

   /**
    *  Returns whether this credit card #'s length matches a Visa identifier.
    *
    */
   public static boolean isVisaLength(String pan) {
      if ( pan == null) {
         return false;
      }
      return pan.length() == 13 || pan.length() == 16;
   }

   /**
    *  Returns whether this credit card #'s length matches a Mastercard
    * identifier.
    */
   public static boolean isMasterCardLength(String pan) {
      if ( pan == null) {
         return false;
      }
      return pan.length() == 16;
   }

   /**
    *  Returns whether this credit card #'s length matches a Discover
    * identifier.
    */
   public static boolean isDiscoverLength(String pan) {
      if ( pan == null) {
         return false;
      }
      return pan.length() == 16;
   }

   /**
    *  Returns whether this credit card #'s length matches an
    * American Express identifier.
    */
   public static boolean isAMEXLength(String pan) {
      if ( pan == null) {
         return false;
      }
      return pan.length() == 15;
   }

   /**
    *  Returns whether this credit card #'s length matches a Carte
    *  Blanche or Diners Club identifier.
    */
   public static boolean isCarteBlancheLength(String pan) {
      if ( pan == null) {
         return false;
      }
      return pan.length() == 14;
   }

   /**
    *  Returns whether this credit card #'s length matches a Carte
    *  Blanche International identifier.
    */
   public static boolean isCarteBlancheInternationalLength(String pan) {
      if ( pan == null) {
         return false;
      }
      return pan.length() == 10;
   }

   /**
    *  Returns whether this credit card #'s length matches a Diners Club
    *  identifier.
    */
   public static boolean isDinersClubLength(String pan) {
      if ( pan == null) {
         return false;
      }
      return pan.length() == 14;
   }


   /**
    * Returns the brand name of the credit card number
    * (Visa, Mastercard, Discover, AmEx, Carte Blanche, Diners Club)
    */
   public static String getBrandName(String pan) {
      try {
         // Parsing only the first six characters keeps the value within int range; a short, null
         // or non-numeric pan yields Unknown.
         int prefix = Integer.parseInt(pan.substring(0,6));
         return getBrandName(pan, prefix);
      } catch (Exception e) {
         return BRANDNAME_UNKNOWN;
      }
   }

   /**
    * Returns the brand name of the credit card number
    */
   public static String getBrandName(String pan, int prefix) {
      //check for Visa
      if (isVisaPrefix(prefix)) {
         // A matching prefix with a wrong length does not fall through to later brands; the chain
         // ends and Unknown is returned.
         if (isVisaLength(pan))
            return BRANDNAME_VISA;
      }
      //check for MasterCard
      else if (isMasterCardPrefix(prefix)) {
         if (isMasterCardLength(pan))
            return BRANDNAME_MASTERCARD;
      }
      //check for Discover
      else if (isDiscoverPrefix(prefix)) {
         if (isDiscoverLength(pan)) {
            return BRANDNAME_DISCOVER;
         }
      }
      //check for American Express
      else if (isAMEXPrefix(prefix)) {
         if (isAMEXLength(pan)) {
            return BRANDNAME_AMEX;
         }
      }
      //check for Carte Blanche
      else if (isCarteBlanchePrefix(prefix)) {
         if (isCarteBlancheLength(pan)) {
            return BRANDNAME_CARTEBLANCHE;
         }
      }
      //check for Carte Blanche International
      else if (isCarteBlancheInternationalPrefix(prefix)) {
         if (isCarteBlancheInternationalLength(pan)) {
            // Returns the plain Carte Blanche constant, not the international one, so both map to
            // the same brand downstream.
            return BRANDNAME_CARTEBLANCHE;
         }
      }
      //check for Diners Club
      else if (isDinersClubPrefix(prefix)) {
         if (isDinersClubLength(pan)) {
            return BRANDNAME_DINERSCLUB;
         }
      }

      return BRANDNAME_UNKNOWN;
   }

  /**
   * Remove all but the last 4 digits from the credit card number.
   */
   public static String obscureCreditCard(String ccnum) {

      StringBuffer obscureCCNum = new StringBuffer(ccnum);
      int begIndex = 0;
      // Leaves the last four characters visible, e.g. length 16 masks indices 0 to 11. Strings of
      // four characters or fewer come back unchanged; null throws.
      int endIndex = obscureCCNum.length() - 5;

      for (int index = begIndex; index <= endIndex; ++index) {
         obscureCCNum.setCharAt(index, '*');
      }
      return obscureCCNum.toString();
   }

   /**
    * Implements the modulus 10 "Luhn algorithm" for credit card numbers.
    *
    */
   public static class LuhnStringValidator extends NumericStringValidator {

      /**
       *  The Luhn number lookup table
       */
      private static final int[] luhnValue = {
         0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
         0, 2, 4, 6, 8, 1, 3, 5, 7, 9
         };

      /**
       * Constructs a Luhn string validator which uses the modulus 10
       * algorithm to validate against.
       */
      public LuhnStringValidator(
         String parameter,
         short errorIfNotPresentOrInvalid,
         boolean ok0nullOrZeroLength, int minDigits, int maxDigits) {

         // The upper bound is the largest number with maxDigits digits, e.g. 16 gives
         // 9999999999999999; it is computed through a double, which cannot hold every value that
         // large exactly.
         super(
            parameter,
            errorIfNotPresentOrInvalid,
            ok0nullOrZeroLength,
            minDigits,
            maxDigits,
            new Long(0),
            new Long((long)Math.pow(10, maxDigits) - 1));
      }


      /**
       * Validates a credit card # using the Luhn modulus 10 algorithm.
       */
      public Object validateAndInsert(
         String value[],
         ParameterTable table,
         String parameterName /*override*/)
         throws ETillAbortOperation
      {
         String validatedCCNum =
            (String) super.validateAndInsert(value, table, null);

         // The raw input is used rather than the superclass result, so the check runs on the exact
         // digits supplied.
         validatedCCNum = value[0];

         if (validatedCCNum != null) {

             int lengthCCNum = validatedCCNum.length();
             int sum = 0;
             int oddDigit = 0;

             for (
                int index = (lengthCCNum - 1);
                index >= 0;
                index--, oddDigit = (oddDigit == 0) ? 10 : 0)
                {
                char ch = validatedCCNum.charAt(index);

                // Assumes only digits remain after the numeric validation; any other character
                // indexes outside the table.
                sum += luhnValue[(ch - '0') + oddDigit];
             }

             // An all-zero number sums to 0 and is rejected even though 0 is divisible by 10.
             if (sum == 0 || sum % 10 != 0) {
                throw new ETillAbortOperation(
                   (short) 7,
                   returnCode);
             }
         }

         return validatedCCNum;
      }
   }
}
