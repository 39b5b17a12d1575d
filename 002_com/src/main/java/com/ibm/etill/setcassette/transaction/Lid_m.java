package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.log.Trace;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Lid_m is an object encapsulating the notion that an SET LID_M exists.
 */
public final class Lid_m
{
  /**
   * The separator must not occur in a merchant name, or parsing splits the name at the wrong
   * place.
   */
  private static String SEPARATOR = ":";
  private String   MerchantName = null;
  private String   orderNumber    = null;
  private String   LID_M        = null;


  /**
   * Lid_m Constructor: generates a LID_M from components of the LID_M
   * @param MerchantName  the MerchantName to use
   * @param orderNumber   the orderNumber to use
   */
  public Lid_m(String MerchantName, String orderNumber)
    {
      this.MerchantName = MerchantName;
      this.orderNumber    = orderNumber;
      this.LID_M        = MerchantName + SEPARATOR +
                          orderNumber;
    }

  /**
   * Lid_m Constructor: generates a LID_M object from the provided String, which
   * is assumed to be of the form "MerchantName:orderNumber".
   * @param LID_M  a String containing the LID_M to parse
   */
  public Lid_m(String LID_M)
    {
      // Set up the data fields
      this.LID_M = LID_M;

      // If the input was bad (ie there's no LID_M), dump the null fields
      // and return
      if (LID_M == null)
        {
          this.MerchantName = null;
          this.orderNumber    = null;
          return;
        }

      // foreach string in LID_M (delimiter is SEPARATOR)
      try
        {
          // StringTokenizer skips empty tokens and ignores anything after the second token, so
          // "a::b" parses as "a" and "b" and "a:b:c" drops "c".
          StringTokenizer strtok = new StringTokenizer(LID_M, SEPARATOR);

          //  extract data from the LID_M's components
          this.MerchantName = strtok.nextToken();
          this.orderNumber    = strtok.nextToken();
        }
      catch (NoSuchElementException e)
        {  // if anything chokes, return null rather than
           // improperly formatted response
          this.MerchantName = null;
          // On a malformed LID_M the raw string is kept in LID_M while both parts become null, so
          // callers must check the parts, not the string.
          this.orderNumber    = null;
          if (Trace.tracing())
            Trace.trace("Lid_m: Received improperly formatted LID_M");
        }
    }

  /**
   * Getter method: used for retrieving the merchant name
   */
  public String getMerchantName()
    {
      return this.MerchantName;
    }
  /**
   * Getter method: used for retrieving the order number
   */
  public String getOrderNumber()
    {
      return this.orderNumber;
    }
  /**
   * Getter method: used for retrieving the LID_M
   */
  public String getLID_M()
    {
      return this.LID_M;
    }
}
