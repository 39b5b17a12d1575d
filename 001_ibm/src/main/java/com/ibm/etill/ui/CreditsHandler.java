/*
 * Serves the page for one credit, named by the merchantNumber, orderNumber and creditNumber
 * request parameters. It queries the payment server for that credit, then shows an unknown-credit
 * message, handles a pressed reverse-credit button, or renders the details form. The query and the
 * reversal are both sent as CALWorkItem commands through getResult. After a reversal the credit is
 * queried again, so the redisplayed details show the server's new state. The details form carries
 * the three identifiers as hidden fields, so a button press posts back enough to look the credit
 * up again.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

public class CreditsHandler extends Handler {
	private static String Copyright() {
		return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved."
			+ "   US Government Users Restricted Rights - Use, duplication or "
			+ " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";
	}


	public void handle()
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		UICredit credit = null;
		
		String merchantNumber = currentAddress.getParameter("merchantNumber");
		String orderNumber = currentAddress.getParameter("orderNumber");
		String creditNumber = currentAddress.getParameter("creditNumber");
		
		// getCredit returns null both when a parameter is missing and when the query finds
		// nothing, so both cases end in the unknown-credit view.
		credit = getCredit(merchantNumber, orderNumber, creditNumber);
		
		if (credit == null) { 
			displayUnknownCreditView(merchantNumber, orderNumber, creditNumber);
			return;
		}
		
		// Must run before any details display, because displayDetailsView reads cassettePspl to
		// find a payment-type extension screen.
		setCassettePspl(credit.getPaymentType());
		
		if (isAnyButtonPressed()) {
			try {
				if (isButtonPressed("reverseCredit")) {
					handleReverseCredit(credit);
				}
			}
			finally {
				// Sits in finally so button processing is ended even when the reversal throws; a
				// pressed button other than reverseCredit produces no page output here.
				endButtonProcessing();
			}
		}
		else {
			displayDetailsView(credit, null);
		}		
	}



	private UICredit getCredit(String merchantNumber, String orderNumber, String creditNumber) 
	throws
		PaymentServerAuthorizationException,
		PaymentServerCommunicationException {
		// A missing identifier returns null without contacting the server.
		if (merchantNumber == null || orderNumber == null || creditNumber == null) {
			return null;
		}

		CALWorkItem wi =
			new CALWorkItem(
				"QUERYCREDITS",
				getUserid(),
				getPassword(),
				getPMAuthObject());

		wi.addToParameters("MERCHANTNUMBER", merchantNumber);
		wi.addToParameters("ORDERNUMBER", orderNumber);
		wi.addToParameters("CREDITNUMBER", creditNumber);
		wi.addToParameters("WITHORDERS", "1");
		
		PaymentServerResponse result = getResult(wi, true);
		
		UICredit uiCredit = null;
		
		Enumeration creditEnum = result.getObjects();
		// Each returned object is cast to PSCredit and wrapped, but only the last one is kept; an
		// empty response leaves the result null.
		while (creditEnum.hasMoreElements()) {
			PSCredit psCredit = (PSCredit)creditEnum.nextElement();
			uiCredit = new UICredit(psCredit);
		}

		return uiCredit;
	}


	private PaymentServerResponse reverseCredit(UICredit uiCredit)
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		CALWorkItem wi =
			new CALWorkItem(
				"REFUNDREVERSAL",
				getUserid(),
				getPassword(),
				getPMAuthObject());

		wi.addToParameters("MERCHANTNUMBER", uiCredit.getMerchantNumber());
		wi.addToParameters("ORDERNUMBER", uiCredit.getOrderNumber());
		wi.addToParameters("CREDITNUMBER", uiCredit.getCreditNumber());
		wi.addToParameters("AMOUNT", "0");

		PaymentServerResponse result = getResult(wi, true);

		return result;
	}


	private void handleReverseCredit(UICredit credit)
	throws
		PaymentServerAuthorizationException,
		PaymentServerCommunicationException {
		// The reversal is sent first and the credit is re-read afterwards, so the details reflect
		// the state after the reversal rather than the copy loaded in handle().
		PaymentServerResponse response = reverseCredit(credit);
		UICredit updatedCredit = getCredit(credit.getMerchantNumber(), credit.getOrderNumber(), credit.getCreditNumber());
		
		short prc = response.getPrimaryRC();
		short src = response.getSecondaryRC();

		Vector msgs = new Vector();
		// A primary return code of 0 counts as success; any other value builds the message from
		// both the primary and the secondary codes.
		if (prc == (short) 0) {
			msgs.addElement(getMessageHtml("I_SUCCESSFUL_REFUND_REVERSAL"));
		}
		else {
			msgs.addElement(getMessageHtml(prc, src));
		}
		
		displayDetailsView(updatedCredit, msgs);
	}
	
	
	
	private void displayDetailsView(UICredit credit, Vector msgs)
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		Screen creditDetailsScreen = paymentPspl.getScreen("PSCredit", getRole());
		
		Address address = new Address("Orders");
		address.addParameter("merchantNumber", credit.getMerchantNumber());
		address.addParameter("orderNumber", credit.getOrderNumber());

		// This one-element array is reused: it first holds the order number for the order heading,
		// then is refilled at the credit heading with the credit number.
		Object[] args = new Object[1];
		args[0] = credit.getOrderNumber();
		String orderHeading = getMessageString("I_ORDER_HEADING", args);


		HeadingWidget h = new HeadingWidget(this, orderHeading, address);
		
		args[0] = credit.getCreditNumber();
		String creditHeading = getMessageString("I_CREDIT_HEADING", args);
		Address creditAddress = new Address("Credits");
		creditAddress.addParameter("merchantNumber", credit.getMerchantNumber());
		creditAddress.addParameter("orderNumber", credit.getOrderNumber());
		creditAddress.addParameter("creditNumber", credit.getCreditNumber());
		h.addSubHeading(creditHeading, creditAddress);
		
		HtmlView view = new HtmlView(this, creditDetailsScreen, h);
		// With null messages nothing is inserted; otherwise each message comes before the form,
		// followed by one paragraph spacer.
		if (msgs != null) {
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements()) {
				String msg = ((String)msgEnum.nextElement());
				HtmlWidget htmlWidget = new HtmlWidget(this, msg);
				view.addWidget(htmlWidget);
			}
			// append space
			HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
			view.addWidget(paragraphWidget);
		}

		// With no cassette loaded there is no extension screen, and only the base PSCredit screen
		// is shown.
		Screen creditDetailsExtensionScreen =
					 (cassettePspl != null) ? cassettePspl.getExtensionScreen(getRole(), "PSCredit") : null;
		
		// The form posts back to this same handler, so the hidden fields and the button below
		// return to handle() with the credit's identifiers.
		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);

		DetailsWidget detailsWidget;
		if (creditDetailsExtensionScreen != null) {
			// The extension screen is passed first when combined with the base screen.
			Screen comboScreen = Screen.combine(creditDetailsExtensionScreen, creditDetailsScreen);
			detailsWidget = new DetailsWidget(this, comboScreen, credit, false);
		}
		else {
			detailsWidget = new DetailsWidget(this, creditDetailsScreen, credit, false);
		}
		view.addWidget(detailsWidget);
		
	    HtmlWidget merchantNumWidget = new HtmlWidget(this, Html.getHiddenField("merchantNumber", credit.getMerchantNumber()));
	    view.addWidget(merchantNumWidget);

	    HtmlWidget orderNumWidget = new HtmlWidget(this, Html.getHiddenField("orderNumber", credit.getOrderNumber()));
	    view.addWidget(orderNumWidget);
	    
	    HtmlWidget creditNumWidget = new HtmlWidget(this, Html.getHiddenField("creditNumber", credit.getCreditNumber()));
	    view.addWidget(creditNumWidget);
		

		// The reverse button appears only for reversible credits, and its action is always taken
		// from the base screen, even when the combined screen is displayed.
		if (credit.isReversible()) {
			detailsWidget.addButton(creditDetailsScreen.getAction("reverseCredit", getRole()));
		}

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);
		
		view.toHtml(out);		
	}



	private void displayUnknownCreditView(String merchantNumber, String orderNumber, String creditNumber) {
		Screen screen = paymentPspl.getScreen("PSCredit", getRole());

		HeadingWidget h = new HeadingWidget(this, screen.getName(), currentAddress);
		HtmlView view = new HtmlView(this, screen, h);

		Object[] args = new Object[2];
		// A missing identifier is shown as "-" in the error message.
		args[0] = ((orderNumber != null) ? orderNumber : "-");
		args[1] = ((creditNumber != null) ? creditNumber : "-");
		String messageString = getMessageHtml("E_UNKNOWN_CREDIT", args);

		HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
		view.addWidget(htmlWidget);
		
		view.toHtml(out);
	}	
	
	
	public String getDisplayString(Field field, PSObject object) {
	
		// Returns null unless the field is batchNumber or creditNumber and its property has a
		// non-null value; a null object or an absent property also gives null.
		PSProperty prop = (object != null) ? object.getProperty(field.getFieldID()) : null;
		String displayString = null;
		
	 	// special handling for batchnumber
        //
		if (prop != null) {
			if (field.getFieldID() != null && field.getFieldID().equals("batchNumber")) {
				Object obj = prop.getValue();
				if (obj != null) {
					Address address = new Address("Batches");
					// The object must carry a merchantNumber property with a value, because it is
					// read here without a null check.
					address.addParameter(
						"merchantNumber",
						object.getProperty("merchantNumber").getValue().toString());
					address.addParameter("batchNumber", obj.toString());
					// The link text is the batch number, and the link targets the Batches handler
					// for that merchant and batch.
					displayString = Html.getLink(obj.toString(), address.getURI(), null, null);
				}
	    
			}
	  
			// special handling for credit number
			//
			else if (field.getFieldID() != null && field.getFieldID().equals("creditNumber")) {
				Object obj = prop.getValue();
				if (obj != null) {
					Address address = new Address("Credits");
					// The credit link rebuilds all three identifiers from the object's own
					// properties, so the object must carry merchantNumber and orderNumber as well
					// as creditNumber.
					address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
					address.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
					address.addParameter("creditNumber", object.getProperty("creditNumber").getValue().toString());
					displayString = Html.getLink(obj.toString(), address.getURI(), null, null);
				}
			}
			else {
				displayString = null;
			}
		}
		
		return displayString;
	}	
	

}
