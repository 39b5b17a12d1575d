/*
 * Defines an unchecked exception, so throwing methods need no throws clause; it is built with no
 * details or with a message.
 */
package com.ibm.etill.dbsetup;

public class NativeCodeException extends RuntimeException
{
  private static String Copyright()
  {
    return
      " (c) Copyright Example Vendor 1997, 1998. All Rights Reserved. " +
      "Note to US Government Users - Product related to restricted rights " +
      "- Use, duplication or disclosure  is subject to restrictions set forth " +
      "in GSA ADP Schedule Contract with Example Vendor.";
  }
  public NativeCodeException()
  {
    super();
  }

  /**
   * The message goes to RuntimeException and comes back from getMessage().
   */
  public NativeCodeException(String s)
  {
    super(s);
  }
}
