package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Read-only view of one PSOrder for the user interface; every query goes to the wrapped order each
 * time, except the two totals stored as properties by the constructor.
 */
public class UIOrder 
       extends PSObject 
       implements UIConstants, 
                  PaymentCommandConstants
{
  private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  
  private PSOrder psOrder     = null;

  public UIOrder(PSOrder order)
  {
    this.psOrder    = order;
    this.objectName = "UIOrder";

   // Both totals are computed once here and kept as local properties, so they do not follow later
   // changes to the payments of the order.
   setProperty(new PSProperty("totalApprovedAmount",     Integer.toString(getTotalApprovedAmount())));
   setProperty(new PSProperty("totalDepositedAmount",    Integer.toString(getTotalDepositedAmount())));
  }
  
  public PSProperty getProperty(String propertyID)
  {
    // A property held by the order wins over a local one with the same ID, so the two totals above
    // are only returned when the order has none of that name.
    PSProperty psProp = this.psOrder.getProperty(propertyID); //check order first
    if (psProp == null )
      psProp = super.getProperty(propertyID); //check local list of props
    return psProp;  
  }

  public boolean isCanceled()
  {
    if(this.psOrder.getState().equals("order_canceled"))
    {
      return true;
    }
    else
      return false;
  }

  public boolean isClosed()
  {
    if(this.psOrder.getState().equals("order_closed"))
    {
      return true;
    }
    else
      return false;
  }

  public boolean getApprovesAllowed()
  {
    return this.psOrder.getApprovesAllowed();
  }

  public int getAmount()
  {
    return this.psOrder.getAmount();
  }

  public String getPaymentType()
  {
    return this.psOrder.getPaymentType();
  }

  public String getMerchantNumber()
  {
    return this.psOrder.getMerchantNumber();
  }

  public String getOrderNumber()
  {
    return this.psOrder.getOrderNumber();
  }

  public String getAmountExp10()
  {
    // Throws if the order has no exponent, since intValue is called on the result without a null
    // check.
    return Integer.toString(this.psOrder.getAmountExp10().intValue());
  }

  public String getCurrency()
  {
    return this.psOrder.getCurrency();
  }

  public Enumeration enumeratePayments()
  {
    return this.psOrder.enumeratePayments();
  }

  public Enumeration enumerateCredits()
  {
    return this.psOrder.enumerateCredits();
  }

  public int getNumberOfPayments()
  {
    return this.psOrder.numberOfPayments();
  }

  public int getNumberOfCredits()
  {
    return this.psOrder.numberOfCredits();
  }
  
  public int getTotalUnapprovedAmount()
  {
    return this.psOrder.getUnapprovedAmount();
  }
  
  public int getTotalApprovedAmount()
  {
    int totalApprovedAmount = 0;
    // Only payments that reached approval count; a payment in one of these states with a null
    // approve amount adds nothing.
    for (Enumeration paymentsEnum = this.psOrder.enumeratePayments(); paymentsEnum.hasMoreElements(); )  
    {
      PSPayment psPayment = (PSPayment) paymentsEnum.nextElement(); 
        
      if(psPayment.getState().equals("payment_approved") || 
         psPayment.getState().equals("payment_deposited")||
         psPayment.getState().equals("payment_closed") ||
         psPayment.getState().equals("payment_pending") )
      {
         Integer appAmt = psPayment.getApproveAmount();
         if (appAmt != null)
          totalApprovedAmount += appAmt.intValue();
      }
    }
    
    return totalApprovedAmount;
    
  }
  
  public int getTotalDepositedAmount()
  {
    int totalDepositedAmount = 0;
     // Every payment counts here whatever its state, and a null deposit amount adds nothing.
     for (Enumeration paymentsEnum = this.psOrder.enumeratePayments(); paymentsEnum.hasMoreElements(); )  
    {
      PSPayment psPayment = (PSPayment) paymentsEnum.nextElement(); 
      Integer depAmt = psPayment.getDepositAmount();
      if (depAmt != null)
        totalDepositedAmount += depAmt.intValue();
    }
    
    return totalDepositedAmount;
    
  }
  
  public Vector getPayments()
  {
    Vector payments = new Vector();
    for(Enumeration e = this.psOrder.enumeratePayments(); e.hasMoreElements(); )
      payments.addElement(e.nextElement());
    
    return payments;
  }
  
  /**
   * Each call builds new UIPayment wrappers, and each one takes a snapshot of its payment's
   * properties when it is built.
   */
  public Vector getUIPayments()
  {
    Vector UIpayments = new Vector();
    for(Enumeration e = this.psOrder.enumeratePayments(); e.hasMoreElements(); )
      UIpayments.addElement(new UIPayment((PSPayment)e.nextElement()));
    
    return UIpayments;
  }
  
  public Vector getCredits()
  {
    Vector credits = new Vector();
    for(Enumeration e = this.psOrder.enumerateCredits(); e.hasMoreElements(); )
      credits.addElement(e.nextElement());
    
    return credits;
  }
  
  
  public Vector getUICredits()
  {
    Vector UIcredits = new Vector();
    for(Enumeration e = this.psOrder.enumerateCredits(); e.hasMoreElements(); )
      UIcredits.addElement(new UICredit((PSCredit)e.nextElement()));
    
    return UIcredits;
  }
  
  public boolean isApprovable()
  {
    //if the unapproved Amount is non zero and
    //approves allowed is true and
    //order state is order_ordered or order_refundable the the order may
    //be approved
    if ((getTotalUnapprovedAmount() != 0) && 
        this.getApprovesAllowed() && 
        (this.psOrder.getState().equals("order_ordered") || 
        this.psOrder.getState().equals("order_refundable")))
        return true;
    else
      return false;
  }
  
  
  /**
   * True as soon as one payment is approved; an order with no payments is never depositable.
   */
  public boolean isDepositable()
  {
    for (Enumeration payEnum = this.enumeratePayments();payEnum.hasMoreElements();)
    {
      PSPayment payment = (PSPayment)payEnum.nextElement();
      //Check if any payments in approved state. 
      if(payment.getState().equals("payment_approved"))
      {
       return true; 
      }
    }
    return false;
  }
  
  
  public boolean isRefundable()
  {
    //Check the order state, if its refundable the order can be
    //refunded.
    if (this.psOrder.getState().equals("order_refundable"))
       return true;
    return false;
  }
  
  public boolean isDeletable()
  {
    return (this.psOrder.getState().equals("order_closed") || 
            this.psOrder.getState().equals("order_canceled"));
  }
  
  public boolean isClosable()
  {
    // If order is already OrderClosed or OrderCanceled, return false.
    if (this.psOrder.getState().equals("order_closed") || 
            this.psOrder.getState().equals("order_canceled"))
      return false;
    
    boolean aClosedPaymentOrCreditExists = false;
    //Check each payment
    for (Enumeration payEnum = this.enumeratePayments();payEnum.hasMoreElements();)
    {
      PSPayment payment = (PSPayment)payEnum.nextElement();
      //Check if one of the normal payments is in a closed state. 
      if(payment.getState().equals("payment_closed"))
      {
       aClosedPaymentOrCreditExists = true; 
      }
      //If any payment is not in a terminal or a closed state = order not closable.
      if (!(payment.getState().equals("payment_closed") ||
            payment.getState().equals("payment_void") ||
            payment.getState().equals("payment_declined") ||
            payment.getState().equals("payment_approvalexpired") ))
        return false;
    }
    
    //Check each credit
    for (Enumeration credEnum = this.enumerateCredits();credEnum.hasMoreElements();)
    {
      PSCredit credit = (PSCredit)credEnum.nextElement();
      //Check if one of the normal credits is in a closed state. 
      if(credit.getState().equals("credit_closed"))
      {
       aClosedPaymentOrCreditExists = true; 
      }
      //If any credit is not in a terminal or a closed state = order not closeable.
      if (!(credit.getState().equals("credit_closed") ||
            credit.getState().equals("credit_void") ||
            credit.getState().equals("credit_declined")))
        return false;
    }
    
    //If we are here then every payment and credit is in a closed or terminal state.
    return aClosedPaymentOrCreditExists;
  }
  
  
  public boolean isCancelable()
  {
   // If order is already OrderClosed, OrderCanceled or OrderPending, return false.
    if (this.psOrder.getState().equals("order_closed") || 
            this.psOrder.getState().equals("order_canceled") ||
            this.psOrder.getState().equals("order_pending"))
      return false;
     
    //Check each payment
    for (Enumeration payEnum = this.enumeratePayments();payEnum.hasMoreElements();)
    {
      PSPayment payment = (PSPayment)payEnum.nextElement();
      //If any PAYMENT is not in a terminal state = order not cancelable.
      if (!(payment.getState().equals("payment_void") ||
            payment.getState().equals("payment_declined") ||
            payment.getState().equals("payment_approvalexpired")))
        return false;
    }
    
    //Check each credit
    for (Enumeration credEnum = this.enumerateCredits();credEnum.hasMoreElements();)
    {
      PSCredit credit = (PSCredit)credEnum.nextElement();
      //If any credit is not in a terminal state = order not cancelable.
      if (!(credit.getState().equals("credit_void") ||
            credit.getState().equals("credit_declined")))
        return false;
    }
    
    //If we are here then every payment and credit is in a terminal state.
    return true;
    
  }
  
  
  /**
   * Payment numbers are compared as decimal strings, so a number stored as "01" does not occupy
   * slot 1. Example: numbers "1", "2", "4" give "3".
   */
  public String getLowestUnusedPaymentNumber()
  {
    if ((this.psOrder.numberOfPayments() == 0)) 
      return "1";
    
    // Duplicate payment numbers collapse to one key, which does not change the result.
    Hashtable payments = new Hashtable();
    
    for (Enumeration paymentEnum = this.psOrder.enumeratePayments(); paymentEnum.hasMoreElements();) 
    {
        PSPayment payment = (PSPayment)paymentEnum.nextElement();
        payments.put(payment.getPaymentNumber(), payment);
    }
    
    int paymentNumber;
    // Ends no later than one past the number of payments, because n payments can fill at most n of
    // the slots 1 to n+1.
    for (paymentNumber = 1; true; paymentNumber++)
        if (!payments.containsKey(Integer.toString(paymentNumber)))
            break;
    return Integer.toString(paymentNumber);
   
  }

  /**
   * Same search as for payments, over credit numbers. Example: no credit "1" gives "1" even if "2"
   * exists.
   */
  public String getLowestUnusedCreditNumber()
  {
    if ((this.psOrder.numberOfCredits() == 0)) 
      return "1";
    
    Hashtable credits = new Hashtable();
    
    for (Enumeration creditEnum = this.psOrder.enumerateCredits(); creditEnum.hasMoreElements();) 
    {
        PSCredit credit = (PSCredit)creditEnum.nextElement();
        credits.put(credit.getCreditNumber(), credit);
    }
    
    int creditNumber;
    for (creditNumber = 1; true; creditNumber++)
        if (!credits.containsKey(Integer.toString(creditNumber)))
            break;
    return Integer.toString(creditNumber);
  }

}
