/*
 * Backs the deposit screen: it lists approved payments for the user's merchants and submits a
 * deposit for each payment the user picks. The FinancialHandler superclass receives the screen,
 * button, key and message names through the constructor and calls getActionableObjects to fill the
 * list and actionObjects to act on the chosen payments. getDisplayString turns the payment-number
 * column into a link to that payment's detail page.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;

import java.util.Enumeration;
import java.util.Vector;

public class DepositHandler extends FinancialHandler {

    private static String Copyright() {
        return " Licensed Materials - Property of Acme Widgets (c) Copyright Acme Widgets 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Widgets.";
    }

    public DepositHandler() {
        super("deposit", 
              "depositResults", 
              "Deposit", 
              "MERCHANTNUMBER", 
              "ORDERNUMBER", 
              "PAYMENTNUMBER", 
              "Payments", 
              "W_NO_ORDERS_SELECTED", 
              "depositAll", 
              "depositSelected",
              null,
              null,
              "I_RETURN_TO_DEPOSIT_SCREEN",
              "I_TOO_MANY_PAYMENTS_ON_DEPOSIT_SCREEN");    
    }

    /**
     * Fills objects with a UIPayment wrapper for each returned payment and returns the object
     * count the response reports, not the size of objects.
     */
    protected int getActionableObjects(Vector objects) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        CALWorkItem wi = new CALWorkItem("QUERYPAYMENTS", getUserid(), getPassword(), getPMAuthObject());

        // The query is limited to the merchants associated with the logged-in user.
        addAssociatedMerchantNumbersToWorkItem(wi);
        wi.addToParameters("STATE", "payment_approved");
        wi.addToParameters("WITHORDERS", "1");
 		// Caps the result at the UI-wide maximum; the too-many-payments message named in the
 		// constructor uses this limit.
 		wi.addToParameters("RETURNATMOST", new Integer(UI.getMaxObjects()));			

        PaymentServerResponse response = getResult(wi, true);

        Enumeration paymentEnum = response.getObjects();

        while (paymentEnum.hasMoreElements()) {
            PSPayment psPayment = (PSPayment)paymentEnum.nextElement();
            UIPayment uiPayment = new UIPayment(psPayment);
            objects.addElement(uiPayment);
        }

        return response.getObjectCount();
    }

    /**
     * Builds one DEPOSIT work item per chosen payment and submits them together in one getResults
     * call, returning the per-item results for the superclass to report; buttonName is not read
     * here.
     */
    protected CALWorkHandlerResults actionObjects(Vector payments, String buttonName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        Vector workItems = new Vector();

        for (Enumeration e = payments.elements(); e.hasMoreElements();) {
            UIPayment payment = (UIPayment)e.nextElement();

            CALWorkItem wi = new CALWorkItem("DEPOSIT", getUserid(), getPassword(), getPMAuthObject());

            // The cassette that receives the work item follows each payment's own type, so
            // payments of different types in one batch go to different cassettes.
            wi.setCassetteName(payment.getPaymentType());

            wi.addToParameters("MERCHANTNUMBER", payment.getMerchantNumber());
            wi.addToParameters("ORDERNUMBER", payment.getOrderNumber());
            wi.addToParameters("PAYMENTNUMBER", payment.getPaymentNumber());

            // Deposits the full approved amount; the deposit amount cannot be set separately here.
            wi.addToParameters("AMOUNT", payment.getApproveAmount());

            workItems.addElement(wi);
        }

        CALWorkHandlerResults results = getResults(workItems, false);

        return results;
    }
    
	/**
	 * Only the secondaryKey field, the payment number, gets custom output: a text link to the
	 * Payments handler carrying merchant, order and payment numbers. A null object, a missing
	 * property or any other field gives null.
	 */
	public String getDisplayString(Field field, PSObject object) {
		PSProperty prop = object != null ? object.getProperty(field.getFieldID()) : null;
		String     displayString;

  		if (prop != null) {
			if(field.getFieldID() != null && field.getFieldID().equals("secondaryKey")) {
	      		Address address = new Address("Payments");
				address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
				// The order number for the link comes from the primaryKey property.
				address.addParameter("orderNumber", object.getProperty("primaryKey").getValue().toString());
				address.addParameter("paymentNumber", prop.getValue().toString());    		
      				displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
			} else {
				displayString = null;
			}			    	
      	} else  {
             displayString = null;  // If the property couldn't be located, null is returned.
      }
      	return displayString;
    }
}
