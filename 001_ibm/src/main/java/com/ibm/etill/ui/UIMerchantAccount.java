package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchantAccount;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

import java.util.Enumeration;

/**
 *  UIMerchantAccount provides the PSMerchantAccount information for rendering.
 *
 */

public class UIMerchantAccount extends PSObject implements UIConstants, PaymentCommandConstants {


  private static String Copyright() {
    return
      " Licensed Materials - Property of IBM " + 
      "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  " +  
      " US Government Users Restricted Rights - Use, duplication or " +
      " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
  }


  /** The underlying PSMerchantAccount object */
  private PSMerchantAccount psMerchantAccount = null;

  /**
   * Constructor. 
   *
   * @param merchantAccount The PS merchantAccount object to 
   * wrap and render. 
   */
  public UIMerchantAccount (PSMerchantAccount merchantAccount) {
    // Kept as a reference, so later values come from the live account except those fixed below.
    psMerchantAccount = merchantAccount;
	
    // flags missing on the account are rendered as hidden "-1" values
    if ( psMerchantAccount.getAPApproveFlag () == null ) {
      // The deposit flag is defaulted together with the approve flag whenever the approve flag is
      // missing, even if the deposit flag itself is set.
      setProperty (new PSProperty("apApproveFlag", "-1", "hidden" ));
      setProperty (new PSProperty("apDepositFlag", "-1", "hidden" ));
    }	
    if ( psMerchantAccount.getRPApproveFlag () == null ) {
      setProperty (new PSProperty("rpApproveFlag", "-1", "hidden" ));
      setProperty (new PSProperty("rpDepositFlag", "-1", "hidden" ));
    }	
  
    // Default for a missing expiration, hidden as "-1" the same way.
    if ( psMerchantAccount.getApprovalExpiration () == null ) 
      setProperty (new PSProperty("approvalExpiration", "-1", "hidden" ));
  }


  /** 
   * Returns the property with the given ID, or null if the property 
   * is not set.
   *
   * @param propertyID The ID of the property to look up.
   */
  public PSProperty getProperty (String propertyID) {
    // First, look in the objects local properties and then ask the
    // PSMerchantAccount object 
    PSProperty psProp = super.getProperty (propertyID);
    // Local properties take precedence, so the "-1" defaults win over the account's values under
    // the same IDs.
    if (psProp == null)
      psProp = psMerchantAccount.getProperty (propertyID);
    return psProp;
  }

  /**
   * Gets an enumeration of the cassette objects of the underlying merchant account.
   */
  public Enumeration getCassetteObjects(){
    return psMerchantAccount.getCassetteObjects();
  }

    /**
     * Get merchant account title
    */ 
    public String getMerchantAccountTitle() {
      return psMerchantAccount.getMerchantAccountTitle();
  }

  /**
   * Get merchant account number
   */
  public String getMerchantAccountNumber() {
    return psMerchantAccount.getMerchantAccountNumber();
  }

  /**
   * Get merchant number
   */
  public String getMerchantNumber() {
    return psMerchantAccount.getMerchantNumber();
  }

  /**
   * Get cassette name
   */
  public String getCassetteName() {
    return psMerchantAccount.getCassetteName();
  }

  /**
   *  Get PSMerchantAccount object.
   */
  public PSMerchantAccount getAccount() {
    return(psMerchantAccount);
  }


}  // end of class UIMerchantAccount
