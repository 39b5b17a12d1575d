package com.ibm.etill.cashier;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Supplies the value of a profile parameter whose source is an ExtensionValue. The Cashier
 * loads the class named in the profile and calls getValue with the parameter name, the
 * environment values and the parameters mapped so far.
 */
public interface CashierExtension {

  /**
   * pmParameters holds only the parameters mapped before this key. Later ones in the profile are
   * not visible.
   */
  public String getValue(
    String key,
    Hashtable environmentValues,
    Hashtable pmParameters,
    Connection connection,
    CashierTrace trace,
    Locale locale);
}
