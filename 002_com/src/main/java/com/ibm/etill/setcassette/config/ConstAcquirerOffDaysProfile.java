package com.ibm.etill.setcassette.config;

public interface
ConstAcquirerOffDaysProfile {

  /**
   * String representation of the AcquirerOffDaysProfile config data
   */
  public String toString();

  /**
   * The owning implementation decides what is written.
   */
  public void displayConfigRecord();

  /**
   * getter methods for AcquirerOffDaysProfile fields. ***********************
   */

  public String getAccountNumber();

  public String getMerchantName();

  /**
   * Year, month and day together name one off day for the merchant and account.
   */
  public int    getYear();

  public int    getMonth();

  public int    getDay();
}
