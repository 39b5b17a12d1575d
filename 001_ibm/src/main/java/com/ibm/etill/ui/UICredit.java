package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

/**
 *  Defines a credit as used by the Payment Server UI servlet.
 * 
 *  This wraps a PSCredit with a UICredit, delegating the credit
 *  attributes to the wrapped PSCredit object.
 *
 */

public class UICredit extends PSObject implements UIConstants, PaymentCommandConstants {


  private static final String COPYRIGHT =
          " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
          " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


  /** The underlying PSCredit object */
  private PSCredit psCredit = null;

  /**
   * Constructor. 
   *
   * @param credit    The PS credit object to wrap and render. 
   */
  public UICredit (PSCredit credit) {
    // Must not be null, since every getter dereferences it without checking.
    psCredit = credit;
    // Renderers tell this wrapper apart by objectName.
    objectName = OBJECT_CREDIT;
  }


  /** 
   * Returns the property with the given ID, or null if the property 
   * is not set.
   *
   * The implementation searches for the given property ID on this credit object,
   * then on the corresponding order object, and finally in the local properties.
   *
   * @param propertyID  The ID of the property to look up.
   */
  public PSProperty getProperty(String propertyID) {
    // Lookup order is credit first, then its order, then local properties; a property on the
    // credit shadows one of the same ID on the order or set locally.
    PSProperty psProp = psCredit.getProperty(propertyID);
    if (psProp == null) {
      // The credit must have an order whenever its own property is missing, or this line throws.
      psProp = psCredit.getOrder().getProperty(propertyID);
    }
    if (psProp == null) {
      psProp = super.getProperty(propertyID);
    }
    return psProp;
  }

  public Integer getAmount() {
    return psCredit.getAmount();
  }

  public String getState() {
    return psCredit.getState();
  }

  public String getMerchantNumber() {
    return psCredit.getMerchantNumber();
  }

  public String getOrderNumber() {
    return psCredit.getOrderNumber();
  }

  public String getCreditNumber() {
    return psCredit.getCreditNumber();
  }

  public String getAmountExp10() {
    // Returned as text for rendering; throws if the credit has no exponent.
    return Integer.toString(psCredit.getAmountExp10().intValue());
  }

  public String getCurrency() {
    return psCredit.getCurrency();
  }

  public String getPaymentType() {
    return psCredit.getPaymentType();
  }

  public boolean isReversible() {
    // Only a credit in the "credit_refunded" state counts as reversible. The literal compare
    // throws if the state is null.
    if (psCredit.getState().equals("credit_refunded"))
      return(true);
    else
      return(false);
  }

}  // end of class UICredit
