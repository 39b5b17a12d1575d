/*
 * Lists orders waiting for approval and approves the ones the user selects, optionally as a sale.
 * getActionableObjects queries the server for orders that still have an unapproved amount and
 * wraps each one as a UIOrder. actionObjects then builds one APPROVE work item per selected
 * UIOrder and sends them all in a single request. getDisplayString turns each order's primary key
 * into a link to that order's details.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;

import java.util.Enumeration;
import java.util.Vector;

public class ApproveHandler extends FinancialHandler implements UIConstants {
	
	private static String Copyright() { return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; }

	public ApproveHandler() {
		// The button names "saleAll" and "saleSelected" passed here are the same strings that
		// actionObjects checks to decide whether an approval is also a sale.
		super("approve","approveResults","Approve","MERCHANTNUMBER",
			"ORDERNUMBER",null,
			"Orders","W_NO_ORDERS_SELECTED", "approveAll",
			"approveSelected","saleAll","saleSelected",
			"I_RETURN_TO_APPROVE_SCREEN",
			"I_TOO_MANY_ORDERS_ON_APPROVE_SCREEN");
	}

	protected int getActionableObjects(Vector objects) throws 
    		PaymentServerAuthorizationException, PaymentServerCommunicationException {
        CALWorkItem wi = new CALWorkItem("QUERYORDERS",getUserid(),
        	getPassword(),getPMAuthObject());
        addAssociatedMerchantNumbersToWorkItem(wi);
        // Adding STATE twice puts both values in the query, so orders in either state are
        // returned.
        wi.addToParameters("STATE","order_ordered");
        wi.addToParameters("STATE","order_refundable");
        wi.addToParameters("APPROVESALLOWED","1");
        wi.addToParameters("MINUNAPPROVEDAMOUNT","1");
        wi.addToParameters("WITHPAYMENTS","1");
        // The number of returned orders is capped by UI.getMaxObjects().
        wi.addToParameters("RETURNATMOST",new Integer(UI.getMaxObjects()));
        PaymentServerResponse response = getResult(wi, true);
        Enumeration orderEnum = response.getObjects();
		while(orderEnum.hasMoreElements()) {
			PSOrder psOrder = (PSOrder)orderEnum.nextElement();
			UIOrder uiOrder = new UIOrder(psOrder);
			objects.addElement(uiOrder);
		}
		// The count comes from the response itself, not from counting the entries added to
		// objects.
		return response.getObjectCount();
	} // End getActionableObjects

	protected CALWorkHandlerResults actionObjects(Vector orders,String buttonName) 
    	throws PaymentServerAuthorizationException, 
    	PaymentServerCommunicationException {
		Vector workItems = new Vector();
		Enumeration e = orders.elements();
		while(e.hasMoreElements()) {
			UIOrder order = (UIOrder)e.nextElement();
			CALWorkItem wi = new CALWorkItem("APPROVE",getUserid(),getPassword(),
				getPMAuthObject());
			// Each work item carries its own order's payment type, so orders with different
			// payment types can be approved in one batch.
			wi.setCassetteName(order.getPaymentType());
			wi.addToParameters("MERCHANTNUMBER",order.getMerchantNumber());
			wi.addToParameters("ORDERNUMBER",order.getOrderNumber());
			// A new payment number is taken so the approval does not reuse one the order already
			// has.
			wi.addToParameters("PAYMENTNUMBER",order.getLowestUnusedPaymentNumber());
			// Use the total unapproved amount for the amount to approve by default
			int amountToApprove = order.getTotalUnapprovedAmount();
			wi.addToParameters("AMOUNT",Integer.toString(amountToApprove));
			// Add a deposit flag if the request was a sale
			if(buttonName!=null &&
				(buttonName.equals("saleSelected") || buttonName.equals("saleAll")))
				wi.addToParameters("DEPOSITFLAG","1");
			workItems.addElement(wi);
		}
		// All work items go to the server in one call, and the combined results are returned to
		// the caller.
		CALWorkHandlerResults results = getResults(workItems,false);
		return results;
	} // End actionObjects
    /**
     * Returns a link to the order details for the primary key field;
     * for all other fields null is returned.
     */
    public String getDisplayString(Field field, PSObject object) {
        PSProperty prop = null;
        if (object != null) {
            // If the object is null or lacks this property, prop stays null and the method returns
            // null.
            prop = object.getProperty(field.getFieldID());
        }
        String displayString = null;
        if (prop != null) { 		
            if (field.getFieldID() != null && field.getFieldID().equals("primaryKey")) {
       	        Address address = new Address("Orders");
           	    // The link carries both the merchant number and the order number, which together
           	    // identify the order on the Orders page.
           	    address.addParameter("merchantNumber",
                object.getProperty("merchantNumber").getValue().toString());
	            address.addParameter("orderNumber", prop.getValue().toString());
   	            displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
            } else {
       	        displayString = null;
            }
        }
        return displayString;
    } // End getDisplayString
} // End class ApproveHandler
