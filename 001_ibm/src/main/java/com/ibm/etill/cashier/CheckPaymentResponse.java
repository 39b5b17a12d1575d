package com.ibm.etill.cashier;

import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.util.Enumeration;

/**
 * Summarizes a payment server response as one payment state code plus the primary and secondary
 * return codes.
 */
public class CheckPaymentResponse {

  private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";
  
  
  private short _pmPRC;
  private short _pmSRC;
  private int _state;
  
  
  /** Indicates that this payment is approved. */
  public static final int APPROVED = 0;
  /** Indicates that this payment is deposited. */
  public static final int DEPOSITED = 1;
  /** Indicates that this payment is closed. */
  public static final int CLOSED = 2;
  /** Indicates that this payment is pending. */
  public static final int PENDING = 3;
  /** Indicates that this payment is canceled. */
  public static final int CANCELED = 4;
  /** Indicates that this payment is rejected. */
  public static final int REJECTED = 5;
  /** Indicates that this payment is void. */
  public static final int VOID = 6;
  /** Indicates that this payment is declined. */
  public static final int DECLINED = 7;
  /** Indicates that no payment state is available. */
  public static final int MISSING = 8;
  
  
  /**
   * Every returned object must be a PSOrder. With several orders or payments, the last one read
   * sets the state. A nonzero object count whose orders yield nothing leaves the state at 0, which
   * equals APPROVED.
   */
  CheckPaymentResponse(
      PaymentServerResponse pmResponse) {
      
    _pmPRC = pmResponse.getPrimaryRC();
    _pmSRC = pmResponse.getSecondaryRC();
    
    // if no payment objects were returned, then response was missing
    if (pmResponse.getObjectCount() == 0)
      _state = MISSING;
    
    // process objects returned
    Enumeration orderEnum = pmResponse.getObjects();
    // A later order overwrites the state set by an earlier one, so order matters.
    while (orderEnum.hasMoreElements()) {
      
      PSOrder psOrder = (PSOrder) orderEnum.nextElement();
      
      String orderState = psOrder.getState();
      
      if (psOrder.numberOfPayments() > 0) {
        // just report the state of last payment found
        Enumeration paymentEnum = psOrder.enumeratePayments();
        // Each payment overwrites the state, so only the final payment's state survives.
        while (paymentEnum.hasMoreElements()) {
          PSPayment psPayment = (PSPayment) paymentEnum.nextElement();
          String paymentState = psPayment.getState();
          // A reset payment is reported the same as a pending one.
          if (paymentState.equals("payment_reset")) {
            _state = PENDING;
          } else if (paymentState.equals("payment_approved")) {
            _state = APPROVED;
          } else if (paymentState.equals("payment_deposited")) {
            _state = DEPOSITED;
          } else if (paymentState.equals("payment_closed")) {
            _state = CLOSED;
          } else if (paymentState.equals("payment_declined")) {
            _state = DECLINED;
          } else if (paymentState.equals("payment_void")) {
            _state = VOID;
          } else if (paymentState.equals("payment_pending")) {
            _state = PENDING;
          } else {
            // unknown payment state
            throw new RuntimeException("An unknown payment state was encountered.");
          }
        }
        
      } else {
      
        // no payments exist!
        if (orderState.equals("order_requested"))
          _state = PENDING;
        else if (orderState.equals("order_ordered"))
          _state = PENDING;
        else if (orderState.equals("order_refundable"))
          _state = PENDING;
        else if (orderState.equals("order_rejected"))
          _state = REJECTED;
        else if (orderState.equals("order_canceled"))
          _state = CANCELED;
        else if (orderState.equals("order_closed"))
          // a closed order without payments is not expected
          throw new RuntimeException("An impossible payment state was encountered.");
        else if (orderState.equals("order_pending"))
          // this should be mapped to PENDING state
          _state = PENDING;
        else
          // unknown order state
          throw new RuntimeException("An unknown payment state was encountered.");

      }
    
    }    
  }
  
  public short getPrimaryReturnCode() {
    return _pmPRC;
  }
  
  public short getSecondaryReturnCode() {
    return _pmSRC;
  }
  
  public int getState() {
    return _state;
  }

}
