package com.ibm.etill.cashier;

/**
 * This exception is thrown each time there is a problem processing the
 * Profile, for example:
 * <OL>
 * <LI>The profile is not found.
 * <LI>The profile does not match the included Profile.dtd.
 * <LI>Multiple occurances of the same Parameter in a command
 * <LI>Multiple definitions of the SelectStatements with the same id.
 * </OL>
 *
 * @see SimpleCashier
 * @see Profile
 */
public class ProfileException extends CashierException {

  private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";

  /**
   * This is thrown for any profile content or parse problem; the nested form keeps the underlying
   * parser or IO cause.
   */
  public ProfileException(String message) {
    super(message);
  }

  public ProfileException(String message, Throwable nestedException) {
    super(message,nestedException);
  }
}
