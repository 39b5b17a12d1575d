package com.ibm.etill.payapi;

import com.ibm.etill.supervisor.GenericKey;

import java.util.Vector;

//-------------------------------------------------------------------------
//  @(#)OrderKey.java
// 
//  Description:
//		This class implements the keys to the orders (Merchantnumber, OrderNumber).
//-------------------------------------------------------------------------
	public final class OrderKey extends GenericKey {


//----------------------------------------------------------------------------
// Method:  OrderKey
//
// Description: This method constructs an order-key having a merchant-number
//				and an order-number as keys.
//
// Input Parameters: 
//					String merchantNumber
//					String orderNumber
//
// Output Parameters: none
//----------------------------------------------------------------------------		
	public OrderKey (String merchantNumber, String orderNumber) {
        // The key parts are stored in a fixed order: index 0 is the merchant number and index 1 is
        // the order number. The getters rely on this order.
        super();
        keys = new Vector(2);			/* reallocate objectspecific parts */
        keys.addElement (merchantNumber);
        keys.addElement (orderNumber);
		// The hash code is computed once, after both parts are added. It must come last, or it
		// would not include the keys.
		hashcodeValue = calculateHashCode ();
    }


//----------------------------------------------------------------------------
// Method:  getMerchantNumber
//
// Description: This method returns the merchant number used as a key part.
//
// Input Parameters: 
//
// Output Parameters: String with the merchant-number
//----------------------------------------------------------------------------		
	public String getMerchantNumber() {
		return (String)elementAt(0);
	}


//----------------------------------------------------------------------------
// Method:  getOrderNumber
//
// Description: This method returns the order number used as a key part.
//
// Input Parameters: 
//
// Output Parameters: String with the order-number
//----------------------------------------------------------------------------		
	public String getOrderNumber() {
		return (String)elementAt(1);
	}
}
