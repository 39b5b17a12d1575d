/*
 * Shows one merchant batch in the web UI and runs settle, delete, purge and forced settlement on
 * it. handle reads the merchant and batch numbers from the request address, loads the batch with a
 * QUERYBATCHES work item, and then either renders the details view or sends the pressed button to
 * its handler. Each handler sends its own work item, loads the batch again where it still exists,
 * and renders it again with a message built from the response codes. Delete, purge and force take
 * two requests: the first asks for confirmation, and the work is done only when a later request
 * carries it. getDisplayString turns payment and credit numbers in the lists into links to their
 * own pages.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

public class BatchesHandler extends Handler {

	/**
	 * This handler uses the following parameters:
	 * <ul>
	 * <li>merchantNumber - <i>required</i>, a string containing the merchant number</li>
	 * <li>batchNumber - <i>required</i>, a string containing the batch number</li>
	 * </ul>
	 *
	 * This method performs the following actions:
	 * <ul>
	 * <li>Displays the detail view of a batch.</li>
	 * <li>Processes settlement for a specified batch.</li>
	 * <li>Deletes a specified batch.</li>
	 * <li>Purges a specified batch.</li>
	 * <li>Forced settlement for a specified batch.</li>
	 * </ul>
	 */

	public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// Either parameter may be missing; getBatch then returns null, so the unknown-batch view
		// is shown instead of failing.
		String merchantNumber = currentAddress.getParameter("merchantNumber");
		String batchNumber = currentAddress.getParameter("batchNumber");
		UIBatch batch = getBatch(merchantNumber, batchNumber);
		if (batch == null) {
			displayUnknownBatchView(merchantNumber, batchNumber);
			return;
		}

		// Must run before any view or handler, because displaySettleView, handleSettleBatch and
		// displayDetailsView all read cassettePspl to find extension screens for this payment
		// type.
		setCassettePspl(batch.getPaymentType());
		// endButtonProcessing is in a finally block, so it runs even when a handler throws one of
		// the payment server exceptions. A pressed button that matches none of the five IDs
		// renders nothing.
		if (isAnyButtonPressed()) {
			try {

				// showSettleScreen only shows the settle form; the settle button on that form then
				// comes back as "settle" and does the work.
				if (isButtonPressed("showSettleScreen")) {
					displaySettleView(batch, null);
				} else if (isButtonPressed("settle")) {
					handleSettleBatch(batch);
				} else if (isButtonPressed("delete")) {
					handleDeleteBatch(batch);
				} else if (isButtonPressed("purge")) {
					handlePurgeBatch(batch);
				} else if (isButtonPressed("force")) {
					handleForceBatch(batch);
				}

			} finally {
				endButtonProcessing();
			}
		} else {
			displayDetailsView(batch, null);
		}

	}

	/**
	 * Builds a form that posts back to this handler. Hidden merchantNumber and batchNumber fields
	 * let the next request's handle load the same batch again. msgs holds ready-made HTML strings
	 * and is shown above the fields, followed by a paragraph break.
	 */
	private void displaySettleView(UIBatch batch, Vector msgs) {

		Screen batchDetailsScreen = paymentPspl.getScreen("PSBatch", getRole());

		// Add the merchantNumber and batchNumber to the address
		Address address = new Address("Batches");
		address.addParameter("merchantNumber", batch.getMerchantNumber());
		address.addParameter("batchNumber", batch.getBatchNumber());

		Object[] args = new Object[1];
		args[0] = batch.getBatchNumber();
		String batchHeading = getMessageString("I_BATCH_SETTLE_HEADING", args);
		HeadingWidget h = new HeadingWidget(this, batchHeading, address);

		HtmlView view = new HtmlView(this, batchDetailsScreen, h);

		// The form targets the handler name of the current address, so the submit returns to this
		// class.
		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);

		// Add the merchantNumber and batchNumber as hidden fields
		HtmlWidget merchantNumWidget = new HtmlWidget(this, Html.getHiddenField("merchantNumber", batch.getMerchantNumber()));
		view.addWidget(merchantNumWidget);

		HtmlWidget batchNumWidget = new HtmlWidget(this, Html.getHiddenField("batchNumber", batch.getBatchNumber()));
		view.addWidget(batchNumWidget);

		// add any passed messages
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

		Screen settleScreen = paymentPspl.getScreen("PSBatchSettle", getRole());
		// An extension screen is looked up only when a cassette PSPL was set; with none, only the
		// generic settle fields are shown.
		Screen settleExtensionScreen = (cassettePspl != null) ? cassettePspl.getExtensionScreen(getRole(), "PSBatchSettle") : null;

		DetailsWidget detailsWidget;

		if (settleExtensionScreen != null) {
			Screen comboScreen = Screen.combine(settleExtensionScreen, settleScreen);
			// Unlike in displayDetailsView, the current address is passed to the widget here.
			detailsWidget = new DetailsWidget(this, comboScreen, batch, false, currentAddress);
		} else {
			detailsWidget = new DetailsWidget(this, settleScreen, batch, false, currentAddress);
		}
		view.addWidget(detailsWidget);

		// The settle action always comes from the generic settle screen, even when the fields come
		// from the combined screen.
		detailsWidget.addButton(settleScreen.getAction("settle", getRole()));

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);
	}

	/**
	 * Sends BATCHCLOSE without FORCE. Extension fields are copied from the request by
	 * addParametersFromAddress, and if it returns an error string nothing is sent: the settle form
	 * is shown again with that error.
	 */
	private void handleSettleBatch(UIBatch batch)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		Screen batchExtensionScreen = (cassettePspl != null) ? cassettePspl.getExtensionScreen(getRole(), "PSBatchSettle") : null;

		// Build the work item and send it
		CALWorkItem wi = new CALWorkItem("BATCHCLOSE", getUserid(), getPassword(), getPMAuthObject());
		wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
		wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
		wi.addToParameters("ACCOUNTNUMBER", batch.getAccountNumber());
		String errMsg = null;
		if (batchExtensionScreen != null) {
			errMsg = addParametersFromAddress(wi, batchExtensionScreen, batch);
		}

		if (errMsg != null) {
			Vector msgs = new Vector();
			msgs.addElement(errMsg);
			displaySettleView(batch, msgs);
			return;
		}

		// The batch is queried again after the close so that the details show its new state. A
		// primary code of 0 means success; any other value is turned into a message from both the
		// primary and secondary codes.
		PaymentServerResponse response = getResult(wi, true);
		UIBatch updatedBatch = getBatch(batch.getMerchantNumber(), batch.getBatchNumber());

		// Process the response
		short prc = response.getPrimaryRC();
		short src = response.getSecondaryRC();
		Vector msgs = new Vector();
		if (prc == 0) {
			String messageString = getMessageHtml("I_SUCCESSFUL_SETTLE");
			msgs.addElement(messageString);
		} else {
			msgs.addElement(getMessageHtml(prc, src));
		}
		displayDetailsView(updatedBatch, msgs);
	}

	/**
	 * On the first press the batch is unchanged and shows the WDELCONF warning. Only a request
	 * that carries the confirmation sends DELETEBATCH.
	 */
	private void handleDeleteBatch(UIBatch batch)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// Check for confirmation
		if (!currentAddress.hasConfirmation()) {
			currentAddress.requestConfirmation();
			Vector msgs = new Vector();
			msgs.addElement(getMessageHtml("WDELCONF"));
			displayDetailsView(batch, msgs);
		} else {
			PaymentServerResponse response = deleteBatch(batch);
			short prc = response.getPrimaryRC();
			short src = response.getSecondaryRC();
			Vector msgs = new Vector();
			if (prc == 0) {
				// After a successful delete the batch no longer exists, so a deleted view is shown
				// instead of loading and showing details.
				displayDeletedView(batch);
			} else {
				msgs.addElement(getMessageHtml(prc, src));
				displayDetailsView(batch, msgs);
			}
		}
	}

	/**
	 * Same confirmation flow as delete. On success the batch is loaded again and its details are
	 * shown with the purge message.
	 */
	private void handlePurgeBatch(UIBatch batch)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// Check for confirmation
		if (!currentAddress.hasConfirmation()) {
			currentAddress.requestConfirmation();
			Vector msgs = new Vector();
			msgs.addElement(getMessageHtml("WPURGECONF"));
			displayDetailsView(batch, msgs);

		} else {
			PaymentServerResponse response = purgeBatch(batch);
			UIBatch updatedBatch = getBatch(batch.getMerchantNumber(), batch.getBatchNumber());
			short prc = response.getPrimaryRC();
			short src = response.getSecondaryRC();
			Vector msgs = new Vector();
			if (prc == 0) {
				msgs.addElement(getMessageHtml("I_SUCCESSFUL_PURGE"));
			} else {
				msgs.addElement(getMessageHtml(prc, src));
			}
			displayDetailsView(updatedBatch, msgs);
		}
	}

	/**
	 * Same BATCHCLOSE request as settle, but with FORCE set to "1" and with no extension fields.
	 * Success shows the same message as a normal settle.
	 */
	private void handleForceBatch(UIBatch batch)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// Check for confirmation
		if (!currentAddress.hasConfirmation()) {
			currentAddress.requestConfirmation();
			Vector msgs = new Vector();
			msgs.addElement(getMessageHtml("WFORCECONF"));
			displayDetailsView(batch, msgs);
		} else {
			// Build the work item and send it
			CALWorkItem wi = new CALWorkItem("BATCHCLOSE", getUserid(), getPassword(), getPMAuthObject());
			wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
			wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
			wi.addToParameters("ACCOUNTNUMBER", batch.getAccountNumber());
			wi.addToParameters("FORCE", "1");
			PaymentServerResponse response = getResult(wi, true);
			UIBatch updatedBatch = getBatch(batch.getMerchantNumber(), batch.getBatchNumber());

			// Process the response
			short prc = response.getPrimaryRC();
			short src = response.getSecondaryRC();
			Vector msgs = new Vector();
			if (prc == 0) {
				msgs.addElement(getMessageHtml("I_SUCCESSFUL_SETTLE"));
			} else {
				msgs.addElement(getMessageHtml(prc, src));
			}
			displayDetailsView(updatedBatch, msgs);
		}
	}

	/**
	 * Returns null when either number is missing. Otherwise the batch is queried, and the query
	 * asks for payments and credits only when showFullDetails is present, because only the
	 * advanced view lists them.
	 */
	private UIBatch getBatch(String merchantNumber, String batchNumber)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// Check for parameters
		if (merchantNumber == null || batchNumber == null) {
			return null;
		}

		// Build the work item and send it
		CALWorkItem wi = new CALWorkItem("QUERYBATCHES", getUserid(), getPassword(), getPMAuthObject());
		wi.addToParameters("MERCHANTNUMBER", merchantNumber);
		wi.addToParameters("BATCHNUMBER", batchNumber);
		if (currentAddress.getParameter("showFullDetails") != null) {
			wi.addToParameters("WITHPAYMENTS", "1");
			wi.addToParameters("WITHCREDITS", "1");
		}

		PaymentServerResponse result = getResult(wi, true);

		// Extract the batch
		UIBatch batch = null;
		// Each returned object is cast to PSBatch, and the loop keeps only the last one. No
		// objects gives null, so the caller shows the unknown-batch view.
		Enumeration batchEnum = result.getObjects();
		while (batchEnum.hasMoreElements()) {
			PSBatch psBatch = (PSBatch) batchEnum.nextElement();
			batch = new UIBatch(psBatch);
		}

		return batch;
	}

	/**
	 * Sends only the merchant and batch numbers and returns the raw response, so the caller
	 * decides what to show from its codes.
	 */
	private PaymentServerResponse deleteBatch(UIBatch batch)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// Build the work item and send it
		CALWorkItem wi = new CALWorkItem("DELETEBATCH", getUserid(), getPassword(), getPMAuthObject());
		wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
		wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
		PaymentServerResponse result = getResult(wi, true);

		return result;
	}

	/**
	 * Same shape as deleteBatch, but the work item is BATCHPURGE.
	 */
	private PaymentServerResponse purgeBatch(UIBatch batch)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// Build the work item and send it
		CALWorkItem wi = new CALWorkItem("BATCHPURGE", getUserid(), getPassword(), getPMAuthObject());
		wi.addToParameters("MERCHANTNUMBER", batch.getMerchantNumber());
		wi.addToParameters("BATCHNUMBER", batch.getBatchNumber());
		PaymentServerResponse result = getResult(wi, true);

		return result;
	}

	private void displayUnknownBatchView(String merchantNumber, String batchNumber) {

		Screen screen = paymentPspl.getScreen("PSBatch", getRole());
		HeadingWidget h = new HeadingWidget(this, screen.getName(), currentAddress);
		HtmlView view = new HtmlView(this, screen, h);
		Object[] args = new Object[1];
		// A request with no batchNumber fills the message with "-" instead of null.
		args[0] = (batchNumber != null) ? batchNumber : "-";
		String messageString = getMessageHtml("E_UNKNOWN_BATCH", args);
		HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
		view.addWidget(htmlWidget);
		view.toHtml(out);
	}

	private void displayDeletedView(UIBatch batch)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		// Called only after a successful delete; the batch number comes from the object loaded
		// before the delete.
		Screen screen = paymentPspl.getScreen("PSBatch", getRole());
		HeadingWidget h = new HeadingWidget(this, screen.getName(), currentAddress);
		HtmlView view = new HtmlView(this, screen, h);
		Object[] args = new Object[1];
		args[0] = batch.getBatchNumber();
		String messageString = getMessageHtml("I_SUCCESSFUL_DELETEBATCH", args);
		HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
		view.addWidget(htmlWidget);
		view.toHtml(out);
	}

	/**
	 * Any value of showFullDetails, even an empty one, selects the advanced view. That view adds
	 * the payment and credit lists, and the mode is carried in the heading link and the
	 * basic/advanced toggle.
	 */
	private void displayDetailsView(UIBatch batch, Vector msgs)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		//Keep track of if we are rendering the batch page in basic or advanced mode
		boolean fullView = (currentAddress.getParameter("showFullDetails") != null);

		// Get the "generic" screen and set the role
		Screen batchDetailsScreen = paymentPspl.getScreen("PSBatch", getRole());

		// Add the merchantNumber and batchNumber to the address
		Address address = new Address("Batches");
		address.addParameter("merchantNumber", batch.getMerchantNumber());
		address.addParameter("batchNumber", batch.getBatchNumber());
		if (fullView) {
			// Keeps the heading link in the same mode as the page being shown.
			address.addParameter("showFullDetails", "1");
		}

		// Pick the heading for the detailed or the simple view
		String heading = null;
		Object[] args = new Object[1];
		args[0] = batch.getBatchNumber();
		if (fullView) {
			heading = getMessageString("I_BATCH_HEADING_DETAILED", args);
		} else {
			heading = getMessageString("I_BATCH_HEADING_SIMPLE", args);
		}
		HeadingWidget h = new HeadingWidget(this, heading, address);

		HtmlView view = new HtmlView(this, batchDetailsScreen, h);

		// For "[ Basic Batch Page | Advanced Batch Page ]", pass in the URL parameters with each link
		StringBuffer sb = new StringBuffer("<p>[ ");

		if (!fullView) {
			sb.append(Html.getBold(getMessageString("I_BASIC_BATCH_PAGE")));
			sb.append(" | ");
			Address fullDetailsAddress = new Address("Batches");
			fullDetailsAddress.addParameter("merchantNumber", batch.getMerchantNumber());
			fullDetailsAddress.addParameter("batchNumber", batch.getBatchNumber());
			fullDetailsAddress.addParameter("showFullDetails", "1");

			sb.append(Html.getTextLink(getMessageString("I_ADVANCED_BATCH_PAGE"), fullDetailsAddress.getURI()));
		} else {
			// The basic link leaves out showFullDetails, because its presence alone would switch
			// the view to advanced mode.
			Address simpleDetailsAddress = new Address("Batches");
			simpleDetailsAddress.addParameter("merchantNumber", batch.getMerchantNumber());
			simpleDetailsAddress.addParameter("batchNumber", batch.getBatchNumber());
			sb.append(Html.getTextLink(getMessageString("I_BASIC_BATCH_PAGE"), simpleDetailsAddress.getURI()));

			sb.append(" | ");
			sb.append(Html.getBold(getMessageString("I_ADVANCED_BATCH_PAGE")));
		}
		sb.append(" ]");
		String basicVsDetailsString = sb.toString();
		HtmlWidget fullDetailsHtmlWidget = new HtmlWidget(this, basicVsDetailsString);
		view.addWidget(fullDetailsHtmlWidget);

		// add any passed messages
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

		Screen batchDetailsExtensionScreen = (cassettePspl != null) ? cassettePspl.getExtensionScreen(getRole(), "PSBatch") : null;

		// If there is an extension screen, combine it with the generic screen
		// and call the form widget.
		// Include any extra fields from the address that might
		// need to be passed to subsequent processing.
		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()) + currentAddress.getParameterFields());
		view.addWidget(sfw);
		DetailsWidget detailsWidget;

		if (batchDetailsExtensionScreen != null) {
			// Call the method with the combined screen if there's an extension.
			// Max lengths, etc. are obtained from
			// the message screen for the generic fields and from the extension
			// for the extension fields.
			Screen comboScreen = Screen.combine(batchDetailsExtensionScreen, batchDetailsScreen);
			detailsWidget = new DetailsWidget(this, comboScreen, batch, false);
		} else {
			// We will never pass a currentAddress since the value will be from
			// the set of parameters we're interested in and not necessarily
			// those passed to this page.
			detailsWidget = new DetailsWidget(this, batchDetailsScreen, batch, false);
		}
		view.addWidget(detailsWidget);

		// add appropriate actions
		if (batch.isSettleable()) {
			detailsWidget.addButton(batchDetailsScreen.getAction("showSettleScreen", getRole()));
		} else if (batch.isDeleteable()) {
			detailsWidget.addButton(batchDetailsScreen.getAction("delete", getRole()));
		}
		if (batch.isPurgeable()) {
			detailsWidget.addButton(batchDetailsScreen.getAction("purge", getRole()));
		}
		if (batch.isForceable()) {
			detailsWidget.addButton(batchDetailsScreen.getAction("force", getRole()));
		}

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		// Totals are always listed, sorted by the rules of the totals screen and the current
		// address in the collator locale.
		Vector totals = batch.getTotals();
		Screen totalsScreen = paymentPspl.getScreen("PSBatchTotal", getRole());
		sort(totals, totalsScreen, currentAddress, getCollatorLocale());
		String totalsHeading = getMessageString("I_TOTALS");
		HtmlWidget htmlWidget = new HtmlWidget(this, Html.getHeading(totalsHeading, 3));
		view.addWidget(htmlWidget);
		ListWidget totalsListWidget = new ListWidget(this, totalsScreen, totals);
		view.addWidget(totalsListWidget);

		if (fullView) {
			// Payments and credits are listed only in the advanced view, and each only when its
			// count is non-zero. No empty heading is printed.
			if (batch.getNumberOfPayments() != 0) {
				Screen batchDetailsPaymentsScreen = paymentPspl.getScreen("PSBatchPayments", getRole());
				String paymentsHeading = getMessageString("I_PAYMENTS");
				HtmlWidget htmlWidget2 = new HtmlWidget(this, Html.getHeading(paymentsHeading, 3));
				view.addWidget(htmlWidget2);

				Vector UIpayments = batch.getUIPayments();
				sort(UIpayments, batchDetailsPaymentsScreen, currentAddress, getCollatorLocale());
				ListWidget paymentListWidget = new ListWidget(this, batchDetailsPaymentsScreen, UIpayments);
				view.addWidget(paymentListWidget);
			}
			if (batch.getNumberOfCredits() != 0) {
				Screen batchDetailsCreditsScreen = paymentPspl.getScreen("PSBatchCredits", getRole());
				String creditsHeading = getMessageString("I_CREDITS");
				HtmlWidget htmlWidget3 = new HtmlWidget(this, Html.getHeading(creditsHeading, 3));
				view.addWidget(htmlWidget3);

				Vector UIcredits = batch.getUICredits();
				sort(UIcredits, batchDetailsCreditsScreen, currentAddress, getCollatorLocale());
				ListWidget creditListWidget = new ListWidget(this, batchDetailsCreditsScreen, UIcredits);
				view.addWidget(creditListWidget);
			}
		}
		view.toHtml(out);
	}

	/**
	 * Used by the list widgets to show a cell. For a paymentNumber or creditNumber field it
	 * returns a link to the Payments or Credits handler; it returns null for every other field,
	 * and when the object or property is missing.
	 */
	public String getDisplayString(Field field, PSObject object) {

		// Get the property
		PSProperty prop = (object != null) ? object.getProperty(field.getFieldID()) : null;

		// If there is no property associated with the screen field,
		// leave the display string null
		String displayString = null;

		if (prop != null) {

			// return a link for the payment number or credit number
			if (field.getFieldID() != null && field.getFieldID().equals("paymentNumber")) {

				Address address = new Address("Payments");
				// Requires the row object to have merchantNumber and orderNumber properties as
				// well as the number being linked.
				address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
				address.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
				address.addParameter("paymentNumber", prop.getValue().toString());
				displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());

			} else if (field.getFieldID() != null && field.getFieldID().equals("creditNumber")) {

				Address address = new Address("Credits");
				address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
				address.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
				address.addParameter("creditNumber", prop.getValue().toString());
				displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
			} else {
				displayString = null;
			}
		}
		return displayString;
	}
}
