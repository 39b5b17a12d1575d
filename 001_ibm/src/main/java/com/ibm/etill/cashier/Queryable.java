package com.ibm.etill.cashier;

import java.util.Hashtable;

/**
 * Runs a profile's SelectStatement. The result is keyed by the upper-cased column names; each
 * value is a List holding one entry per row.
 */
public interface Queryable {

  /**
   * All column Lists have equal length, one entry per row, indexed alike.
   */
  public Hashtable query(String queryString) throws CashierException;
}
