package com.ibm.etill.cashier;

import java.util.Hashtable;
import java.util.List;

/**
 * Runs a profile's SelectStatement, whose environment values are parameters: one ? marker in the
 * statement for each entry of the List, in order. The result is keyed by the upper-cased column
 * names; each value is a List holding one entry per row.
 */
public interface Queryable {

  public Hashtable query(String queryString, List parameters) throws CashierException;
}
