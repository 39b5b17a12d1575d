package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.GenericKey;

import java.util.Vector;

/**
* <b>OrderKey</b> is a <code>GenericKey</code> subclass that
* represents a unique reference to an order that is being processed
* by the eTill framework (Payment Manager). It is composed of the MerchantName
* and the OrderNumber.
*
* @see com.ibm.etill.framework.supervisor.GenericKey
*
*/

public final class OrderKey extends GenericKey {
   /**
    * Keeping this value fixed keeps serialized keys readable across builds; changing it breaks
    * deserialization of stored keys.
    */
   static final long serialVersionUID = -8665977192396433969L;
  private static String Copyright() {
  	if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "OrderKey.Copyright");
    }
    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPF", "OrderKey.Copyright");
    }
    return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  }

  /** 
  * Creates an OrderKey.
  * @param merchantNumber The MerchantNumber.
  * @param orderNumber The OrderNumber.
  */
  public OrderKey(String merchantNumber, String orderNumber) {
  	if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "OrderKey.OrderKey");
    }
    // set up the order key - this is an address consisting of
    // two levels of keys: the merchant, and the order.
    keys = new Vector(2);
    keys.addElement(merchantNumber);
    keys.addElement(orderNumber);
    // The hash is worked out once, here, so the key must not change after construction or hashed
    // lookups will miss it.
    hashcodeValue = this.calculateHashCode();
    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPF", "OrderKey.OrderKey");
    }
  }

  /**
  * Get the MerchantNumber.
  *
  * @return MerchantNumber
  */
  public String getMerchantNumber() {
  	if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "OrderKey.getMerchantNumber");
    }
    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPF", "OrderKey.getMerchantNumber");
    }
    return (String)this.elementAt(0);
  }

  /**
  * Get the OrderNumber.
  *
  * @return OrderNumber
  */
  public String getOrderNumber() {
  	if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPF", "OrderKey.getOrderNumber");
    }
    if(Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPF", "OrderKey.getOrderNumber");
    }
    return (String)this.elementAt(1);
  }


   //
   // Returns a formatted string containing the OrderKey
   //
   public String toString() {
	   // Output lists the order before the merchant, the reverse of the storage order.
	   String s = new String("OrderKey: ");
	   s = s + "OrderNumber= " + this.elementAt(1) + SEPARATOR ;
	   s = s + "MerchantName= " + this.elementAt(0) + SEPARATOR;
	   return s;
   }

   
}
