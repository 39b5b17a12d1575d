/*
 * Serves the payment detail pages. Each request reads merchant, order and payment numbers from the
 * current address, queries the payment server for that payment, and then either shows its details
 * or acts on the pressed button. Each action (show deposit form, deposit, approve reversal,
 * deposit reversal) sends one work item, queries the payment again so the page shows its new
 * state, and redisplays it with a success or return-code message. setCassettePspl is given the
 * payment's type before any action or view runs, because those read cassettePspl for extension
 * screens. getDisplayString turns batch and payment number fields into links.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Screen;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;

public class PaymentsHandler extends Handler
{

  private static String Copyright()
  {
	return " Licensed Materials - Property of Sample Vendor " +
		   "(c) Copyright Sample Vendor 1997, 2001.  " +
		   "All Rights Reserved.   US Government Users Restricted Rights - " +
		   "Use, duplication or  disclosure restricted by GSA ADP Schedule " +
		   "Contract with Sample Vendor.";
  }


  public void handle() 
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException  
  {
	UIPayment     payment                 = null;

	// Any of these may be null when the parameter is absent; getPayment then returns null and the
	// unknown-payment page is shown.
	String orderNumber = currentAddress.getParameter("orderNumber");
	String paymentNumber = currentAddress.getParameter("paymentNumber");
	String merchantNumber = currentAddress.getParameter("merchantNumber");
	
	payment = getPayment(merchantNumber, orderNumber, paymentNumber);
	if (payment == null) {
	  displayUnknownPaymentView(merchantNumber, orderNumber, paymentNumber);
	  return;
	}
	// Must run before the branches below, since the deposit and details code look up extension
	// screens through cassettePspl.
	setCassettePspl(payment.getPaymentType());

	if (isAnyButtonPressed()) {
	  try {
		// Buttons are tested in this order and only the first match is handled, so one request
		// performs at most one action.
		if (isButtonPressed("showDepositScreen")) {
		  displayDepositView(payment, null);
		}
		else if (isButtonPressed("depositPayment")) {
		  handleDepositPayment(payment);
		}
		else if (isButtonPressed("approveReversePayment")) {
		  handleApproveReversal(payment);
		}
		else if (isButtonPressed("depositReversePayment")) {
		  handleDepositReversal(payment);
		}
	  } finally {
		  // Runs in finally so button processing is ended even when an action throws a server
		  // authorization or communication exception.
		  endButtonProcessing();
	  }
	}
	else {
	  // A plain visit with no button shows the details view with no messages.
	  displayDetailsView(payment, null);
	}
  }


  /**
   * Returns null without contacting the server if any identifier is missing, and null if the
   * QUERYPAYMENTS response holds no objects; the caller treats both as an unknown payment.
   */
  private UIPayment getPayment(String merchantNumber, String orderNumber, String paymentNumber)
  	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
	if ((merchantNumber == null) || (orderNumber == null) || (paymentNumber == null)) {
	  return null;
	}

	CALWorkItem wi = new CALWorkItem("QUERYPAYMENTS"						, 
		getUserid(), getPassword(), getPMAuthObject());
	wi.addToParameters("MERCHANTNUMBER", merchantNumber);
	wi.addToParameters("ORDERNUMBER", orderNumber);
	wi.addToParameters("PAYMENTNUMBER", paymentNumber);

	// always request the orders along with the payment
	wi.addToParameters("WITHORDERS", "1");

	PaymentServerResponse result = getResult(wi, true);		
	PSPayment psPayment;
	UIPayment uiPayment = null;
	Enumeration paymentEnum = result.getObjects();
	// Each returned object is wrapped in turn, so if the response holds several, the last one is
	// returned.
	while (paymentEnum.hasMoreElements()) {
	  psPayment = (PSPayment) paymentEnum.nextElement();
	  uiPayment = new UIPayment(psPayment);
	}
	return uiPayment;
  }


  /**
   * Builds an APPROVEREVERSAL work item for this payment's three identifiers with AMOUNT set to
   * "0", and returns the raw response so the caller can read its return codes.
   */
  private PaymentServerResponse approveReversePayment(UIPayment uiPayment)
  	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
	CALWorkItem wi = new CALWorkItem("APPROVEREVERSAL", getUserid(), getPassword(), getPMAuthObject());
	wi.addToParameters("MERCHANTNUMBER"       	, uiPayment.getMerchantNumber());
	wi.addToParameters("ORDERNUMBER"		    , uiPayment.getOrderNumber());
	wi.addToParameters("PAYMENTNUMBER"		, uiPayment.getPaymentNumber());
	wi.addToParameters("AMOUNT"				, "0");

	PaymentServerResponse result = getResult(wi, true);
    return result;
  }


  /**
   * Same as approveReversePayment but sends DEPOSITREVERSAL; the caller inspects the response.
   */
  private PaymentServerResponse depositReversePayment(UIPayment uiPayment)
  	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
	CALWorkItem wi = new CALWorkItem("DEPOSITREVERSAL", getUserid(), getPassword(), getPMAuthObject());
	wi.addToParameters("MERCHANTNUMBER"       	, uiPayment.getMerchantNumber());
	wi.addToParameters("ORDERNUMBER"		    , uiPayment.getOrderNumber());
	wi.addToParameters("PAYMENTNUMBER"		, uiPayment.getPaymentNumber());
	wi.addToParameters("AMOUNT"				, "0");

	PaymentServerResponse result = getResult(wi, true);
    return result;
  }


  /**
   * Sends the approve-reversal request, picks a message from its return codes, and always ends on
   * the details view, whatever the outcome.
   */
  private void handleApproveReversal(UIPayment payment) 
  	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
	PaymentServerResponse response = approveReversePayment(payment);

	short prc = response.getPrimaryRC(); 
	short src = response.getSecondaryRC(); 
	Vector msgs = new Vector();
	// A primary return code of 0 gives the fixed success message; any other value is turned into a
	// message from both primary and secondary codes.
	if (prc == 0) {
		msgs.addElement(getMessageHtml("I_SUCCESSFUL_APPROVEREVERSAL"));
	}
	else {
		msgs.addElement(getMessageHtml(prc, src));
	}

    // The payment is queried again so the details view shows the state after the reversal rather
    // than the stale copy passed in.
    UIPayment updatedPayment = getPayment(payment.getMerchantNumber(), payment.getOrderNumber(),
														payment.getPaymentNumber());
	displayDetailsView(updatedPayment, msgs);
  }


  /**
   * Sends the deposit-reversal request, reports success or the return-code message, and shows the
   * refreshed payment in the details view.
   */
  private void handleDepositReversal(UIPayment payment) 
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
	PaymentServerResponse response = depositReversePayment(payment);

	short prc = response.getPrimaryRC(); 
	short src = response.getSecondaryRC(); 
	Vector msgs = new Vector();
	if (prc == 0) {
		msgs.addElement(getMessageHtml("I_SUCCESSFUL_DEPOSITREVERSAL"));
	}
	else {
		msgs.addElement(getMessageHtml(prc, src));
	}

    UIPayment updatedPayment = getPayment(payment.getMerchantNumber(), payment.getOrderNumber(),
														payment.getPaymentNumber());
	displayDetailsView(updatedPayment, msgs);
  }


  /**
   * Parses the entered deposit amount with the currency's exponent, adds any extension-screen
   * fields, sends a DEPOSIT work item, and shows the details view on success or the deposit form
   * again on failure. A bad amount or a bad extension field returns to the deposit form before
   * anything is sent.
   */
  private void handleDepositPayment(UIPayment payment) 
	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
	// Null when there is no cassette definition or it has no deposit extension screen; then only
	// the four base parameters are sent.
	Screen depositExtensionScreen = (cassettePspl != null) ? 
                          cassettePspl.getExtensionScreen(getRole(),
						  "PSPaymentDeposit") : null;
	String amount = currentAddress.getField("approveAmount");

	// now find the exponent
	Screen screen = paymentPspl.getScreen("currency", getRole());
	Field currencyField = screen.getField("currency", getRole());
	String currency = payment.getCurrency();
	Option option = currencyField.getOption(currency, getRole());
    // The exponent is the attribute of the currency's option for this role, falling back to "-2"
    // when the payment's currency has no option; e.g. a currency missing from the list is parsed
    // with exp10 "-2".
    String exp10 = (option != null) ? option.getAttribute() : "-2";

	CurrencyAmount currencyAmount = null;
	try {
	  // The amount text is parsed using the user's number-format locale, so separators follow that
	  // locale; a ParseException shows the deposit form with a warning and nothing is sent.
	  currencyAmount = new CurrencyAmount(amount, exp10, getNumberFormatLocale());
	}
	catch (ParseException pe) {
	  Vector msgs = new Vector();
	  msgs.addElement(getMessageHtml("W_INVALID_DEPOSIT_AMOUNT"));
	  displayDepositView(payment, msgs);
	  return;
	}

	CALWorkItem wi = new CALWorkItem("DEPOSIT", getUserid(), getPassword(), getPMAuthObject());
	wi.addToParameters("MERCHANTNUMBER"       	, payment.getMerchantNumber());
	wi.addToParameters("ORDERNUMBER"		   	, payment.getOrderNumber());
	wi.addToParameters("PAYMENTNUMBER"		  	, payment.getPaymentNumber());
	// The server receives the amount produced by CurrencyAmount, not the raw text the user
	// entered.
	wi.addToParameters("AMOUNT"				  	, currencyAmount.getAmount());

	String errMsg = null;
	if (depositExtensionScreen != null) {
	  // addParametersFromAddress copies the extension fields from the request into the work item
	  // and returns an error message, or null when all fields are accepted.
	  errMsg = addParametersFromAddress(wi, depositExtensionScreen, payment);
	}
	if (errMsg != null) {
	  Vector msgs = new Vector();
	  msgs.addElement(errMsg);
	  displayDepositView(payment, msgs);
	  return;
	}

	PaymentServerResponse response = getResult(wi, true);
	short prc = response.getPrimaryRC(); 
	short src = response.getSecondaryRC(); 
	Vector msgs = new Vector();
    // Re-queried before branching, so both the success and failure views show the payment's
    // current state.
    UIPayment updatedPayment = getPayment(payment.getMerchantNumber(), payment.getOrderNumber(),
														payment.getPaymentNumber());
	if (prc == 0) {
		msgs.addElement(getMessageHtml("I_SUCCESSFUL_DEPOSIT"));
		displayDetailsView(updatedPayment, msgs);
	}
	else {
		msgs.addElement(getMessageHtml(prc, src));
		// On failure the deposit form is shown again with the return-code message so the user can
		// retry.
		displayDepositView(updatedPayment, msgs);
	}
  }


  /**
   * Builds and sends a DEPOSIT work item with the amount string as given plus any extension-screen
   * fields, and returns the raw response.
   */
  private PaymentServerResponse depositPayment(UIPayment uiPayment, Screen depositExtensionScreen, String amount)
  	throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
	CALWorkItem wi = new CALWorkItem("DEPOSIT", getUserid(), getPassword(), getPMAuthObject());
	wi.addToParameters("MERCHANTNUMBER"       	, uiPayment.getMerchantNumber());
	wi.addToParameters("ORDERNUMBER"		   	, uiPayment.getOrderNumber());
	wi.addToParameters("PAYMENTNUMBER"		  	, uiPayment.getPaymentNumber());
	wi.addToParameters("AMOUNT"				  	, amount);

	if (depositExtensionScreen != null) {
	  addParametersFromAddress(wi, depositExtensionScreen, uiPayment);
	}

	PaymentServerResponse result = getResult(wi, true);
    return result;
  }


  /**
   * Renders the payment details page: a heading linking back to the order with a sub-heading for
   * the payment, any messages followed by a paragraph break, and a form posting back to this
   * handler with the payment's fields and the action buttons its state allows.
   */
  private void displayDetailsView(UIPayment payment, Vector msgs)
  {
	Screen paymentDetailsScreen = paymentPspl.getScreen("PSPayment", getRole());
	Address address = new Address("Orders");
    address.addParameter("merchantNumber"		, payment.getMerchantNumber());
	address.addParameter("orderNumber"			, payment.getOrderNumber());
	Object[] args = new Object[1];
	args[0] = payment.getOrderNumber();
	String orderHeading = getMessageString("I_ORDER_HEADING", args);
	// The order heading links to the Orders handler for this merchant and order; the sub-heading
	// links back to this payment.
	HeadingWidget h = new HeadingWidget(this, orderHeading, address);
	args[0] = payment.getPaymentNumber();
	String paymentHeading = getMessageString("I_PAYMENT_HEADING", args);
	Address paymentAddress = new Address("Payments");
    paymentAddress.addParameter("merchantNumber"			, payment.getMerchantNumber());
	paymentAddress.addParameter("orderNumber"				, payment.getOrderNumber());
	paymentAddress.addParameter("paymentNumber"				, payment.getPaymentNumber());
	h.addSubHeading(paymentHeading, paymentAddress);

	HtmlView view = new HtmlView(this, paymentDetailsScreen, h);

	// A null list shows no messages and no paragraph break; an empty list still adds the break.
	if (msgs != null) {
	  Enumeration msgEnum = msgs.elements();
	  while (msgEnum.hasMoreElements()) {
		String msg = (String) msgEnum.nextElement();
	    HtmlWidget htmlWidget = new HtmlWidget(this, msg);
	    view.addWidget(htmlWidget);
	  }
	  HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
	  view.addWidget(paragraphWidget);
	}

	Screen paymentDetailsExtensionScreen = (cassettePspl != null) ? 
                      		cassettePspl.getExtensionScreen(getRole(), "PSPayment") : null;

	// The form targets this handler's own name, so button presses come back into handle().
	HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
	view.addWidget(sfw);
	DetailsWidget detailsWidget = null;
	if (paymentDetailsExtensionScreen != null) {
		// When the cassette defines an extension for PSPayment, it is combined with the base
		// screen so both sets of fields appear in one details widget.
		Screen comboScreen = Screen.combine(paymentDetailsExtensionScreen, paymentDetailsScreen);
	    detailsWidget = new DetailsWidget(this, comboScreen, payment, false);
	}
	else {
	    detailsWidget = new DetailsWidget(this, paymentDetailsScreen, payment, false);
	}
	view.addWidget(detailsWidget);

	// The hidden fields carry the three identifiers in the form post, which handle() reads to find
	// the payment again.
	HtmlWidget merchantNumWidget = new HtmlWidget(this, 
				Html.getHiddenField("merchantNumber", payment.getMerchantNumber()));
	view.addWidget(merchantNumWidget);
	HtmlWidget orderNumWidget = new HtmlWidget(this, 
				Html.getHiddenField("orderNumber", payment.getOrderNumber()));
	view.addWidget(orderNumWidget);
	HtmlWidget paymentNumWidget = new HtmlWidget(this, 
				Html.getHiddenField("paymentNumber", payment.getPaymentNumber()));
	view.addWidget(paymentNumWidget);

	// The deposit button is offered only for a depositable payment; the action comes from the base
	// details screen for the user's role.
	if (payment.isDepositable()) {
	  detailsWidget.addButton(paymentDetailsScreen.getAction("showDepositScreen", getRole()));
	}
	// Because of the else-if, at most one reversal button appears, and approve reversal wins when
	// both apply.
	if (payment.isApproveReversible()) {
	  detailsWidget.addButton(paymentDetailsScreen.getAction("approveReversePayment", getRole()));
	}
	else if (payment.isDepositReversible()) {
	  detailsWidget.addButton(paymentDetailsScreen.getAction("depositReversePayment", getRole()));
	}
	HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
	view.addWidget(efw);

	view.toHtml(out);
  }


  /**
   * Renders the deposit form: the same order and payment heading as the details page, a form back
   * to this handler with the hidden identifiers, any messages, and the deposit fields with a
   * single deposit button.
   */
  private void displayDepositView(UIPayment payment, Vector msgs)
  {
	Screen paymentDetailsScreen = paymentPspl.getScreen("PSPayment", getRole());
	Address address = new Address("Orders");
    address.addParameter("merchantNumber"		, payment.getMerchantNumber());
	address.addParameter("orderNumber"			, payment.getOrderNumber());
	Object[] args = new Object[1];
	args[0] = payment.getOrderNumber();
	String orderHeading = getMessageString("I_ORDER_HEADING", args);
	HeadingWidget h = new HeadingWidget(this, orderHeading, address);
	args[0] = payment.getPaymentNumber();
	String paymentHeading = getMessageString("I_PAYMENT_HEADING", args);
	Address paymentAddress = new Address("Payments");
    paymentAddress.addParameter("merchantNumber"			, payment.getMerchantNumber());
	paymentAddress.addParameter("orderNumber"				, payment.getOrderNumber());
	paymentAddress.addParameter("paymentNumber"				, payment.getPaymentNumber());
	h.addSubHeading(paymentHeading, paymentAddress);

	HtmlView view = new HtmlView(this, paymentDetailsScreen, h);

	HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
	view.addWidget(sfw);

	HtmlWidget merchantNumWidget = new HtmlWidget(this, 
				Html.getHiddenField("merchantNumber", payment.getMerchantNumber()));
	view.addWidget(merchantNumWidget);
	HtmlWidget orderNumWidget = new HtmlWidget(this, 
				Html.getHiddenField("orderNumber", payment.getOrderNumber()));
	view.addWidget(orderNumWidget);
	HtmlWidget paymentNumWidget = new HtmlWidget(this, 
				Html.getHiddenField("paymentNumber", payment.getPaymentNumber()));
	view.addWidget(paymentNumWidget);

	// Here the messages follow the hidden fields and so appear inside the form, unlike the details
	// view.
	if (msgs != null) {
	  Enumeration msgEnum = msgs.elements();
	  while (msgEnum.hasMoreElements()) {
		String msg = (String) msgEnum.nextElement();
	    HtmlWidget htmlWidget = new HtmlWidget(this, msg);
	    view.addWidget(htmlWidget);
	  }
	  HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
	  view.addWidget(paragraphWidget);
	}

	Screen depositScreen = paymentPspl.getScreen("PSPaymentDeposit", getRole());
	Screen depositExtensionScreen = (cassettePspl != null) ? 
                          cassettePspl.getExtensionScreen(getRole(),
													"PSPaymentDeposit") : null;
	DetailsWidget detailsWidget = null;
	if (depositExtensionScreen != null) {
		Screen comboScreen = Screen.combine(depositExtensionScreen, depositScreen);
	    // currentAddress, whose fields handleDepositPayment reads, is passed to DetailsWidget as
	    // well.
	    detailsWidget = new DetailsWidget(this, comboScreen, payment, false, currentAddress);
	}
	else {
	    detailsWidget = new DetailsWidget(this, depositScreen, payment, false, currentAddress);
	}
	view.addWidget(detailsWidget);

	// The depositPayment action is taken from the deposit screen, not the details screen.
	detailsWidget.addButton(depositScreen.getAction("depositPayment", getRole()));

	HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
	view.addWidget(efw);

	view.toHtml(out);
  }


  /**
   * Shown when the payment cannot be found; the message names the order and payment numbers, with
   * "-" for any that were missing from the request.
   */
  private void displayUnknownPaymentView(String merchantNumber, String orderNumber, String paymentNumber)
  {
	Screen screen = paymentPspl.getScreen("PSPayment", getRole());
	HeadingWidget h = new HeadingWidget(this, screen.getName(), currentAddress);

	HtmlView view = new HtmlView(this, screen, h);

	Object[] args = new Object[2];
	args[0] = (orderNumber != null) ? orderNumber : "-";
	args[1] = (paymentNumber != null) ? paymentNumber : "-";
	String messageString = getMessageHtml("E_UNKNOWN_PAYMENT", args);
	HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
	view.addWidget(htmlWidget);

	view.toHtml(out);
  }


  /**
   * Returns HTML for two fields only: batchNumber becomes a link to the Batches page for the
   * merchant and batch, and paymentNumber a link to this handler for the merchant, order and
   * payment. Every other field, a null object, a missing property or a null value gives null. E.g.
   * a batchNumber of 42 becomes link text "42" whose address carries merchantNumber and
   * batchNumber=42.
   */
  public String getDisplayString(Field field, PSObject object) 
  {
	PSProperty prop = (object != null) ? object.getProperty(field.getFieldID()) : null;
	String displayString = null;
	if (prop != null) {
	  if ((field.getFieldID() != null) && (field.getFieldID().equals("batchNumber"))) {
		Object obj = prop.getValue();
		if (obj != null) {
		  Address address = new Address("Batches");
		  // Relies on the object also having a non-null merchantNumber property.
		  address.addParameter("merchantNumber", 
							   object.getProperty("merchantNumber").getValue().toString());
		  address.addParameter("batchNumber", 
							   obj.toString());
		  displayString = Html.getLink(obj.toString(), address.getURI(), null, null);
		}
	  }
	  else if ((field.getFieldID() != null) && (field.getFieldID().equals("paymentNumber"))) {
		Object obj = prop.getValue();
		if (obj != null) {
		  Address address = new Address("Payments");
		  address.addParameter("merchantNumber", 
							   object.getProperty("merchantNumber").getValue().toString());
		  // The payment link also needs non-null merchantNumber and orderNumber properties on the
		  // same object.
		  address.addParameter("orderNumber", 
							   object.getProperty("orderNumber").getValue().toString());
		  address.addParameter("paymentNumber", 
							   object.getProperty("paymentNumber").getValue().toString());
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
