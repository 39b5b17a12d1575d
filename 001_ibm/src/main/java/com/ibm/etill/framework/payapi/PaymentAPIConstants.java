package com.ibm.etill.framework.payapi;

/**
 * Constants of the Payment API shared by the framework and the cassettes.
 */
public interface PaymentAPIConstants
{
  // Order status values (ETORDER.CURRENTSTATE)
  public static final short ORDER_RESET                   = 0;
  /**
   * The values are not consecutive: 3 and 4 are not order states in this interface.
   */
  public static final short ORDER_ORDERED                 = 1;
  public static final short ORDER_REFUNDABLE              = 2;
  public static final short ORDER_CANCELED                = 5;
  public static final short ORDER_CLOSED                  = 6;
}
