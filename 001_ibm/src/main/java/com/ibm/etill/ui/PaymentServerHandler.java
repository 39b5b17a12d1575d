package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSPaymentServer;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A <code>PaymentServerHandler</code> handles the Payment Server Settings
 * page.  
 */
public class PaymentServerHandler extends Handler implements UIConstants {
	
	/** The screen definition */
	private Screen screen;

	/** List of messages displayed in summary */
	private Vector messages;
	
	/** The current payment server */
	private PSPaymentServer paysrv; 

  private static String Copyright() {
  	return (" Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001." +
  	  "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
  	  " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
  }

	/**
 	 * Method to determine any action requested and then render
	 * a page specific to the action.
	 */
	public void handle() throws
		PaymentServerAuthorizationException,
		PaymentServerCommunicationException {
		
		screen = adminPspl.getScreen("PSPaymentServer", getRole());
		String advancedString = currentAddress.getParameter("advanced");
		// The parameter only has to be present; any value, even an empty one, turns on the
		// advanced view.
		boolean displayAdvanced = advancedString == null ? false : true;

		messages = new Vector();
	
		// Only the first pressed button among stop, start and update is handled, and
		// endButtonProcessing runs in finally even when the operation throws.
		if (isButtonPressed("stop")) {
			try {
				CALWorkItem wi = new CALWorkItem("MODIFYPAYSERVER", 
					getUserid(), getPassword(), getPMAuthObject());
				// "0" disables the payment server and "1" enables it.
				wi.addToParameters("ENABLED", "0");
				boolean success = doOperation(messages, wi);
				if (success)
					messages.addElement(getMessageHtml("IPAYSRVDSOK"));
			} finally {
				endButtonProcessing();
			}
		}
		else if (isButtonPressed("start")) {
			try {
				CALWorkItem wi = new CALWorkItem("MODIFYPAYSERVER", 
					getUserid(), getPassword(), getPMAuthObject());
				wi.addToParameters("ENABLED", "1");   
				boolean success = doOperation(messages, wi);
			if (success)
					messages.addElement(getMessageHtml("IPAYSRVENOK"));
			} finally {
				endButtonProcessing();
			}
		}
		else if (isButtonPressed("update")) {
			try {
				CALWorkItem wi = new CALWorkItem("MODIFYPAYSERVER", 
					getUserid(), getPassword(), getPMAuthObject());
				// A non-null return is a validation message; the update is then not sent to the
				// server.
				String errMsg = addParametersFromAddress(wi, screen, null);
				if (errMsg != null)
					messages.addElement(errMsg);
				else {
					boolean success = doOperation(messages, wi);
					if (success)
						messages.addElement(getMessageHtml("IPAYSRVOK"));
				}
			} finally {
				endButtonProcessing();
			}
		}
		
	  // Fetched after any operation, so the page shows the server state after the change.
	  paysrv = getPaymentServer();
		displayPayServerDetails(displayAdvanced);
	}
  
  private void displayPayServerDetails(boolean displayAdvanced) throws 
    PaymentServerAuthorizationException,
		PaymentServerCommunicationException {
    	  	
  	Boolean active = (Boolean)paysrv.getPropertyValue("active");
  	Boolean enabled = (Boolean)paysrv.getPropertyValue("enabled");
		Boolean valid = (Boolean)paysrv.getPropertyValue("valid");
		
		// Frame all details in a heading widget
		HeadingWidget h = new HeadingWidget(this, screen.getName(), 
			new Address("PaymentServer"));
		
		HtmlView view = new HtmlView(this, screen, h);

		// Display any messages
		Enumeration e = messages.elements();
		while (e.hasMoreElements()) {
			HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
			view.addWidget(w);
		}

		// Start a new form
		String startForm = Html.getStartForm(currentAddress.getHandlerName())+
			currentAddress.getParameterFields();
		HtmlWidget sfw = new HtmlWidget(this, startForm);	
		view.addWidget(sfw);
		
		DetailsWidget detailsWidget = new DetailsWidget(this, screen, paysrv,
			displayAdvanced);
		view.addWidget(detailsWidget);
		
		// Insert the update button.
		detailsWidget.addButton(screen.getAction("update", getRole()));
		
		// Insert start/stop button according to the current status of the 
		// object
		if (!enabled)
			detailsWidget.addButton(screen.getAction("start", getRole()));
		else
			detailsWidget.addButton(screen.getAction("stop", getRole()));
		
		// End the current form
		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw); 

		view.toHtml(out);
	}
			
	/**
	 * Method to perform an operation against the current
	 * settings object and handle the result code.
	 * 
	 * @returns true if the operation completed successfully.
	 */
	protected boolean doOperation(Vector messages, CALWorkItem wi) throws
		PaymentServerAuthorizationException,
		PaymentServerCommunicationException {
	
		PaymentServerResponse result = getResult(wi, true);
		// A primary return code of 0 is the only success; any other code is turned into a message
		// with its secondary code.
		boolean success = result.getPrimaryRC() == 0;
	    
		if (!success)
			messages.addElement(getMessageHtml(result.getPrimaryRC(), 
				result.getSecondaryRC()));
         			
		// Invalidate all cached details as the state of the server may 
		// have completely changed.  
		invalidatePaymentServerCache();
		invalidateCassetteCache();
		invalidateMerchantCache();
		invalidateMerchantCassetteCache();
    invalidateAccountCache();
				
		return (success);
	}
}
