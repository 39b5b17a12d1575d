package com.ibm.etill.cashier;

/**
 * Receives the Cashier's trace messages (see Cashier.setTraceClass).
 */
public interface CashierTrace {

  /**
   * classname and methodname say where in the Cashier the message comes from.
   */
  public void trace(
    String classname,
    String methodname,
    String message);
}
