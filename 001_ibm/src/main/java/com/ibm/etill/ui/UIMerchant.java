package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Defines a merchant as used by the Payment Server UI servlet.
 * 
 *  This class constructs a UIMerchant by copying various attributes
 *  of a PSMerchant object into properties of the UIMerchant.
 *
 */

public class UIMerchant extends PSObject implements UIConstants {


  private static final String COPYRIGHT =
          " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
          " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


  /**
   * Constructor. 
   *
   * @param h              The requesting handler.
   * @param psMerchant     The PS merchant object to wrap and render. 
   * @param cassettesTable Merchant cassette settings per cassette name, keyed by merchant number.
   */
  public UIMerchant (Handler h, PSMerchant psMerchant, Hashtable cassettesTable)
    throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

    // The merchant's values are copied here once; later changes on the PSMerchant are not seen by
    // this object.
    setProperty(new PSProperty("merchantName", psMerchant.getMerchantTitle()));
    setProperty(new PSProperty("merchantNumber", psMerchant.getMerchantNumber())); 
    setProperty(new PSProperty("enabled", psMerchant.getEnabled())); 
    setProperty(new PSProperty("valid", psMerchant.getValid())); 
    setProperty(new PSProperty("active", psMerchant.getActive()));
    setProperty(new PSProperty("changesPending", psMerchant.getChangesPending()));	
    
    // collect the cassettes that have settings for this merchant
    Vector cassetteNames = new Vector();
    // Keys of cassettesTable are cassette names, and each value is a table from merchant number to
    // that merchant's settings.
    Enumeration e = cassettesTable.keys();
    while (e.hasMoreElements()) {
      String cassetteName = (String) e.nextElement();
      Hashtable mcs = (Hashtable)cassettesTable.get(cassetteName);
      // A cassette whose entry is null is skipped rather than failing.
      if (mcs != null) {  
        PSMerchantCassetteSettings mc = 
          (PSMerchantCassetteSettings)mcs.get(psMerchant.getMerchantNumber());
		
        // Only cassettes with settings for this merchant are listed; the list may end up empty.
        if (mc != null) {
          cassetteNames.addElement(mc.getCassetteName());
        }
      }
    }
	
    // Stored under the same key as the FIELD_AUTHCASS form field.
    setProperty(new PSProperty("authcass", cassetteNames));
    
    objectName = OBJECT_MERCHANT;
	
  }  //end of constructor
 
}  // end of class UIMerchant
