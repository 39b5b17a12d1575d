/*
 * Wraps one PSPayment for the user interface, forwarding its getters and turning its state string
 * into yes/no answers about which payment actions apply. The constructor seeds local properties
 * that getProperty falls back to after checking the payment and then its order.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

public class UIPayment 
       extends PSObject 
       implements UIConstants,
                  PaymentCommandConstants
{
  private static final String COPYRIGHT = " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  
  
  private PSPayment psPayment = null;
  
  public UIPayment(PSPayment payment)
  {
    this.psPayment = payment;
    this.objectName = "UIPayment";
    
    setProperty(new PSProperty("totalApprovedAmount", this.getApproveAmount()));
    // The null test runs first so equals is never called on a missing expiry; a missing or "0"
    // expiry becomes a hidden "-1" entry, and any other value copies the payment's own
    // approvalExpiry property.
    if( payment.getApprovalExpiry()==null || payment.getApprovalExpiry().equals("0"))
    {
      setProperty(new PSProperty("approvalExpiry", "-1", "hidden")); //blank out
    }
    else
    {
      setProperty(payment.getProperty("approvalExpiry"));
    }
  }
  
  public PSProperty getProperty(String propertyID)
  {
    PSProperty psProp = this.psPayment.getProperty(propertyID);//check payment first
    
    if (psProp == null )
      psProp = this.psPayment.getOrder().getProperty(propertyID); //check order next
     
    // For "approvalExpiry" the local entry replaces whatever the payment or order returned, so the
    // hidden "-1" set by the constructor is what callers see.
    if (psProp == null || propertyID.equals("approvalExpiry"))
      psProp = super.getProperty(propertyID); //check local list of props  
    return psProp;
  }
  
  public Integer getApproveAmount()
  {
    return this.psPayment.getApproveAmount();
  }

  public String getState()
  {
    return this.psPayment.getState();
  }

  public String getMerchantNumber()
  {
    return this.psPayment.getMerchantNumber();
  }

  public String getOrderNumber()
  {
    return this.psPayment.getOrderNumber();
  }

  public String getPaymentNumber()
  {
    return this.psPayment.getPaymentNumber();
  }

  public String getAmountExp10()
  {
    return Integer.toString(this.psPayment.getAmountExp10().intValue());
  }

  public String getCurrency()
  {
    return this.psPayment.getCurrency();
  }

  public String getPaymentType()
  {
    return this.psPayment.getPaymentType();
  }
  
  public boolean isDepositable()
  {
    if(this.psPayment.getState().equals("payment_approved"))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Both approved and approval-expired payments count, so an expired approval can still be
   * reversed.
   */
  public boolean isApproveReversible()
  {
    if(this.psPayment.getState().equals("payment_approved") ||
        this.psPayment.getState().equals("payment_approvalexpired"))
    {
      return true;
    }
    return false;
  }
  
  public boolean isDepositReversible()
  {
    if(this.psPayment.getState().equals("payment_deposited"))
    {
      return true;
    }
    return false;
  }

}
