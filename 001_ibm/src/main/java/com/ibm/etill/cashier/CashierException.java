/*
 * Checked exception for cashier failures that keeps an optional underlying cause in its own field,
 * read back through getNestedException; the one-argument constructor stores null there.
 */
package com.ibm.etill.cashier;

public class CashierException extends Exception {

  private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";


  private Throwable _nestedException;

  public CashierException(
      String message) {
      
    this(message, null);
  }

  public CashierException(
      String message,
      Throwable nestedException) {
  
    super(message);
    
    _nestedException = nestedException;
  }
  
  public Throwable getNestedException() {
    return _nestedException;
  }

}
