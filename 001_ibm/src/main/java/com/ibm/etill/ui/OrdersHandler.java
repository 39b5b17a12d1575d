/*
 * Serves requests about a single payment-server order. It reads the merchant and order numbers
 * from the request address and queries the order together with its payments and credits. It then
 * either shows a details page or runs the operation of the pressed button, which is cancel, close,
 * delete, approve, approve with deposit or refund, and re-queries the order to show the outcome.
 * Every operation is sent as a work item carrying the user's credentials, and its primary return
 * code picks the message: zero gives a success text, and anything else gives a text built from the
 * primary and secondary codes. Pages are built as widget views from paymentPspl screens, merged
 * with extension screens from cassettePspl when one exists, and written to out. getDisplayString
 * turns batch, payment and credit numbers in rows into links to their own handlers.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;

/**
 * This is the handler for Order queries.
 */
public class OrdersHandler extends Handler {

    private static String Copyright() {
        return (" Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
            + " US Government Users Restricted Rights - Use, duplication or "
            + " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
    }

	/**
	 * Handles the request for a single order: looks the order up, performs
	 * the action of the pressed button, if any, and writes the resulting view.
	 * 
	 * @exception PaymentServerAuthorizationException
	 * @exception PaymentServerCommunicationException
	 */
    public void handle() throws PaymentServerAuthorizationException,
            PaymentServerCommunicationException {

        // Either parameter may be absent. getOrder then returns null without contacting the
        // server, and the unknown-order page is shown instead.
        String orderNumber = currentAddress.getParameter("orderNumber");
        String merchantNumber = currentAddress.getParameter("merchantNumber");

        // The order is queried on every request, including button presses, so each action starts
        // from the server's current state rather than from data held between requests.
        UIOrder order = getOrder(merchantNumber, orderNumber);
        if (order == null) {
            displayUnknownOrderView(merchantNumber, orderNumber);
            return;
        }

        // This runs before any view or action, because every later step looks up extension screens
        // through cassettePspl. When cassettePspl is null, those steps use only the base screens.
        setCassettePspl(order.getPaymentType());

        // Only the first button that matches in this chain is handled, so the order of the checks
        // sets their priority.
        if (isAnyButtonPressed()) {
            try {
                if (isButtonPressed("cancelOrder")) {
                    handleCancelOrder(order);
                } else if (isButtonPressed("closeOrder")) {
                    handleCloseOrder(order);
                } else if (isButtonPressed("deleteOrder")) {
                    handleDeleteOrder(order);
                } else if (isButtonPressed("showApproveScreen")) {
                    // The show buttons only render an input form. The form's own submit button,
                    // such as approveOrder, then comes back through this method to do the work.
                    displayApproveView(order, null);
                } else if (isButtonPressed("showApproveWithDepositScreen")) {
                    displayApproveWithDepositView(order, null);
                } else if (isButtonPressed("approveOrder")) {
                    handleApproveOrder(order);
                } else if (isButtonPressed("approveWithDepositOrder")) {
                    handleApproveWithDepositOrder(order);
                } else if (isButtonPressed("showCreateCreditScreen")) {
                    displayCreateCreditView(order, null);
                } else if (isButtonPressed("createCredit")) {
                    handleRefund(order);
                }
            } finally {
                // This runs whether the chosen action returns normally or throws a payment-server
                // exception.
                endButtonProcessing();
            }

        } else {
            // With no button pressed, the plain details page is shown with no messages.
            displayDetailsView(order, null);
        }

    }

	/**
	 * Sends CANCELORDER for the order and queues one message: I_SUCCESSFUL_CANCEL when the primary
	 * code is 0, or the code-based text otherwise. It then shows the refreshed details page.
	 */
	private void handleCancelOrder(UIOrder order)
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
        PaymentServerResponse response = cancelOrder(order);

        short prc = response.getPrimaryRC();
        short src = response.getSecondaryRC();

        java.util.Vector msgs = new java.util.Vector();

        if (prc == 0) {
            msgs.addElement(getMessageHtml("I_SUCCESSFUL_CANCEL"));
        } else {
            msgs.addElement(getMessageHtml(prc, src));
        }

        // The order is queried again instead of reusing the argument, so the page reflects
        // whatever the cancel attempt changed on the server.
        UIOrder updatedOrder =
            getOrder(order.getMerchantNumber(), order.getOrderNumber());

        displayDetailsView(updatedOrder, msgs);
        return;
    }

	/**
	 * Follows the same flow as handleCancelOrder, but sends CLOSEORDER and uses I_SUCCESSFUL_CLOSE
	 * on success.
	 */
	private void handleCloseOrder(UIOrder order)
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
        PaymentServerResponse response = closeOrder(order);

        short prc = response.getPrimaryRC();
        short src = response.getSecondaryRC();

        java.util.Vector msgs = new java.util.Vector();

        if (prc == 0) {
            msgs.addElement(getMessageHtml("I_SUCCESSFUL_CLOSE"));
        } else {
            msgs.addElement(getMessageHtml(prc, src));
        }

        UIOrder updatedOrder =
            getOrder(order.getMerchantNumber(), order.getOrderNumber());

        displayDetailsView(updatedOrder, msgs);
        return;
    }

	/**
	 * Deletion takes two submissions. The first only asks for confirmation. The second, which
	 * carries that confirmation, actually sends the delete.
	 */
	private void handleDeleteOrder(UIOrder order)
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
        // On the first press, requestConfirmation marks the address, and the WDELCONF warning is
        // shown above the unchanged details. The server is not called at this step.
        if (!currentAddress.hasConfirmation()) {
            currentAddress.requestConfirmation();
            java.util.Vector msgs = new java.util.Vector();
            msgs.addElement(getMessageHtml("WDELCONF"));
            displayDetailsView(order, msgs);
            return;
        }
        PaymentServerResponse response = deleteOrder(order);

        short prc = response.getPrimaryRC();
        short src = response.getSecondaryRC();

        java.util.Vector msgs = new java.util.Vector();

        // After a successful delete the order no longer exists, so there is no re-query. The
        // deleted page takes its numbers from the order object loaded earlier in this request.
        if (prc == 0) {
            displayDeletedView(order.getMerchantNumber(), order.getOrderNumber());
        } else {
            msgs.addElement(getMessageHtml(prc, src));

            UIOrder updatedOrder =
                getOrder(order.getMerchantNumber(), order.getOrderNumber());

            // After a failed delete the order may or may not still exist. A null re-query result
            // therefore falls back to the unknown-order page rather than the details page.
            if (updatedOrder != null) {
                displayDetailsView(updatedOrder, msgs);
            } else {
                displayUnknownOrderView(order.getMerchantNumber(), order.getOrderNumber());
            }
        }
    }

	/**
	 * Approves a new payment on the order for the amount typed into the approve form. If the
	 * amount does not parse, or the extension fields report an error, the approve form is shown
	 * again with a warning and nothing is sent. Otherwise an APPROVE work item is sent, and the
	 * outcome is shown on the details page on success or on the approve form on failure.
	 */
	private void handleApproveOrder(UIOrder order)
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
        // This is the same PSOrderApprove extension screen that displayApproveView merged into the
        // form, so its extra fields can be copied from the submitted address into the request.
        Screen approveExtensionScreen =
                    cassettePspl != null
                        ? cassettePspl.getExtensionScreen(
                            getRole(),
                            "PSOrderApprove")
                        : null;

        // The submitted amount arrives as text in the unapprovedAmount field. That field name is
        // shared with the approve-with-deposit form.
        String amount = currentAddress.getField("unapprovedAmount");

        Screen screen = paymentPspl.getScreen("currency", getRole());
        Field currencyField = screen.getField("currency", getRole());

        String currency = order.getCurrency();
        Option option = currencyField.getOption(currency, getRole());
        // The exponent string comes from the attribute of the option on the currency screen that
        // matches the order's currency. When no option matches, "-2" is passed instead.
        String exp10 = (option != null) ? option.getAttribute() : "-2";

        CurrencyAmount currencyAmount = null;
        try {
            // The text is parsed with the number format of getNumberFormatLocale, so separators
            // follow that locale. Only a ParseException is turned into a form warning here.
            currencyAmount = new CurrencyAmount(amount, exp10, getNumberFormatLocale());
        } catch (java.text.ParseException pe) {
            java.util.Vector msgs = new java.util.Vector();
            msgs.addElement(getMessageHtml("W_INVALID_APPROVE_AMOUNT"));
            displayApproveView(order, msgs);
            return;
        }

        CALWorkItem wi = new CALWorkItem("APPROVE",
            getUserid(), getPassword(), getPMAuthObject());
        wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
        wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
        // The payment number is read from the order as it was queried at the start of this
        // request.
        wi.addToParameters("PAYMENTNUMBER", order.getLowestUnusedPaymentNumber());
        wi.addToParameters("AMOUNT", currencyAmount.getAmount());

        String errMsg = null;
        // addParametersFromAddress copies the extension screen's fields into the work item. A
        // non-null return is treated as an error message for the user, and the work item is then
        // dropped without being sent.
        if (approveExtensionScreen != null)
            errMsg = addParametersFromAddress(wi, approveExtensionScreen, order);

        if (errMsg != null) {
            java.util.Vector msgs = new java.util.Vector();
            msgs.addElement(errMsg);
            displayApproveView(order, msgs);
            return;
        }

        PaymentServerResponse response = getResult(wi, true);

        short prc = response.getPrimaryRC();
        short src = response.getSecondaryRC();

        java.util.Vector msgs = new java.util.Vector();

        // The order is re-queried before the branch, so both the success page and the retry form
        // show the state after the attempt.
        UIOrder updatedOrder = getOrder(order.getMerchantNumber(), order.getOrderNumber());

        if (prc == 0) {
            msgs.addElement(getMessageHtml("I_SUCCESSFUL_APPROVE"));
            displayDetailsView(updatedOrder, msgs);
        } else {
            msgs.addElement(getMessageHtml(prc, src));
            // On failure the approve form is shown again, built from the refreshed order, with the
            // server's message, so the user can correct the input and resubmit.
            displayApproveView(updatedOrder, msgs);
        }

        return;
    }

	/**
	 * Follows the same flow as handleApproveOrder, using the PSOrderSale extension screen, the
	 * W_INVALID_SALE_AMOUNT warning and the I_SUCCESSFUL_APPROVE_WITH_DEPOSIT message. Errors
	 * return to the approve-with-deposit form.
	 */
	private void handleApproveWithDepositOrder(UIOrder order)
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
        Screen saleExtensionScreen =
                    cassettePspl != null
                        ? cassettePspl.getExtensionScreen(
                            getRole(),
                            "PSOrderSale")
                        : null;

        String amount = currentAddress.getField("unapprovedAmount");

        Screen screen = paymentPspl.getScreen("currency", getRole());
        Field currencyField = screen.getField("currency", getRole());

        String currency = order.getCurrency();
        Option option = currencyField.getOption(currency, getRole());
        String exp10 = (option != null) ? option.getAttribute() : "-2";

        CurrencyAmount currencyAmount = null;
        try {
            currencyAmount = new CurrencyAmount(amount, exp10, getNumberFormatLocale());
        } catch (java.text.ParseException pe) {
            java.util.Vector msgs = new java.util.Vector();
            msgs.addElement(getMessageHtml("W_INVALID_SALE_AMOUNT"));
            displayApproveWithDepositView(order, msgs);
            return;
        }

        // The operation name is still APPROVE. Only the extra flag added below sets this request
        // apart from a plain approve.
        CALWorkItem wi = new CALWorkItem("APPROVE",
            getUserid(), getPassword(), getPMAuthObject());
        wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
        wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
        wi.addToParameters("PAYMENTNUMBER", order.getLowestUnusedPaymentNumber());
        wi.addToParameters("AMOUNT", currencyAmount.getAmount());
        // DEPOSITFLAG "1" is the only request parameter that differs from handleApproveOrder.
        wi.addToParameters("DEPOSITFLAG", "1");

        String errMsg = null;
        if (saleExtensionScreen != null)
            errMsg = addParametersFromAddress(wi, saleExtensionScreen, order);

        if (errMsg != null) {
            java.util.Vector msgs = new java.util.Vector();
            msgs.addElement(errMsg);
            displayApproveWithDepositView(order, msgs);
            return;
        }

        PaymentServerResponse response = getResult(wi, true);

        short prc = response.getPrimaryRC();
        short src = response.getSecondaryRC();

        java.util.Vector msgs = new java.util.Vector();

        UIOrder updatedOrder = getOrder(order.getMerchantNumber(), order.getOrderNumber());

        if (prc == 0) {
            msgs.addElement(getMessageHtml("I_SUCCESSFUL_APPROVE_WITH_DEPOSIT"));
            displayDetailsView(updatedOrder, msgs);
        } else {
            msgs.addElement(getMessageHtml(prc, src));
            displayApproveWithDepositView(updatedOrder, msgs);
        }

        return;
    }

	/**
	 * Creates a credit against the order. It parses the creditAmount field with the currency
	 * exponent, builds a REFUND work item numbered with the order's lowest unused credit number,
	 * and adds any refund extension fields. On failure the credit form is shown again, and on
	 * success the details page is shown.
	 */
	private void handleRefund(UIOrder order)
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException
	{
        Screen refundExtensionScreen =
                    cassettePspl != null
                        ? cassettePspl.getExtensionScreen(
                            getRole(),
                            "PSOrderRefund")
                        : null;

        String creditAmount = currentAddress.getField("creditAmount");

        Screen screen = paymentPspl.getScreen("currency", getRole());
        Field currencyField = screen.getField("currency", getRole());

        String currency = order.getCurrency();
        Option option = currencyField.getOption(currency, getRole());
        // The exponent is looked up the same way as for approvals, falling back to "-2" when the
        // currency has no matching option.
        String exp10 = (option != null) ? option.getAttribute() : "-2";
        CurrencyAmount currencyAmount = null;
        try {
            currencyAmount =
                new CurrencyAmount(creditAmount, exp10, getNumberFormatLocale());
        } catch (java.text.ParseException pe) {
            java.util.Vector msgs = new java.util.Vector();
            msgs.addElement(getMessageHtml("W_INVALID_CREDIT_AMOUNT"));
            displayCreateCreditView(order, msgs);
            return;
        }

        CALWorkItem wi = new CALWorkItem("REFUND",
            getUserid(), getPassword(), getPMAuthObject());
        wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
        wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
        // This is a credit number rather than a payment number, taken from the order as queried at
        // the start of this request.
        wi.addToParameters("CREDITNUMBER", order.getLowestUnusedCreditNumber());
        wi.addToParameters("AMOUNT", currencyAmount.getAmount());

        String errMsg = null;
        if (refundExtensionScreen != null)
            errMsg = addParametersFromAddress(wi, refundExtensionScreen, order);

        if (errMsg != null) {
            java.util.Vector msgs = new java.util.Vector();
            msgs.addElement(errMsg);
            displayCreateCreditView(order, msgs);
            return;
        }

        PaymentServerResponse response = getResult(wi, true);

        short prc = response.getPrimaryRC();
        short src = response.getSecondaryRC();

        java.util.Vector msgs = new java.util.Vector();

        UIOrder updatedOrder = getOrder(order.getMerchantNumber(), order.getOrderNumber());

        if (prc == 0) {
            msgs.addElement(getMessageHtml("I_SUCCESSFUL_CREDIT"));
            displayDetailsView(updatedOrder, msgs);
        } else {
            msgs.addElement(getMessageHtml(prc, src));
            displayCreateCreditView(updatedOrder, msgs);
        }

        return;
    }

	/**
	 * Returns null when either number is null, or when the query response holds no objects. The
	 * query asks for the order's payments and credits as well, because the details page and the
	 * lowest unused payment and credit numbers rely on them.
	 */
	private UIOrder getOrder(String merchantNumber, String orderNumber)
		throws PaymentServerAuthorizationException,
			PaymentServerCommunicationException {
        if ((merchantNumber == null) || (orderNumber == null))
            return null;

        CALWorkItem wi =
            new CALWorkItem(
                "QUERYORDERS",
                getUserid(),
                getPassword(),
                getPMAuthObject());
        wi.addToParameters("MERCHANTNUMBER", merchantNumber);
        wi.addToParameters("ORDERNUMBER", orderNumber);
        wi.addToParameters("WITHPAYMENTS", "1");
        wi.addToParameters("WITHCREDITS", "1");

        // Authorization and communication failures propagate out of getResult to the caller, and
        // from there out of handle.
        PaymentServerResponse result = getResult(wi, true);

        UIOrder order = null;
        Enumeration orderEnum = result.getObjects();
        // Every returned object is cast to PSOrder. If more than one comes back, each replaces the
        // previous one, so only the last is returned.
        while (orderEnum.hasMoreElements()) {
            PSOrder psOrder = (PSOrder)orderEnum.nextElement();

            order = new UIOrder(psOrder);
        }

        return order;

    }

	/**
	 * Builds and sends a CANCELORDER work item and returns the raw response, leaving the return
	 * codes for the caller to read.
	 */
	private PaymentServerResponse cancelOrder(UIOrder uiOrder)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        CALWorkItem wi = new CALWorkItem("CANCELORDER", getUserid(), getPassword(), getPMAuthObject());

        wi.addToParameters("MERCHANTNUMBER", uiOrder.getMerchantNumber());
        wi.addToParameters("ORDERNUMBER", uiOrder.getOrderNumber());

        PaymentServerResponse result = getResult(wi, true);
        return result;
    }

	/**
	 * Same as cancelOrder, but sends CLOSEORDER.
	 */
	private PaymentServerResponse closeOrder(UIOrder uiOrder)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        CALWorkItem wi = new CALWorkItem("CLOSEORDER", getUserid(), getPassword(), getPMAuthObject());

        wi.addToParameters("MERCHANTNUMBER", uiOrder.getMerchantNumber());
        wi.addToParameters("ORDERNUMBER", uiOrder.getOrderNumber());

        PaymentServerResponse result = getResult(wi, true);
        return result;
    }

	/**
	 * No separate delete operation is sent. Deletion is requested through the order's closing
	 * operation with DELETEORDER "1" added. For example, a canceled order is sent as CANCELORDER
	 * with DELETEORDER=1, and any other order as CLOSEORDER with DELETEORDER=1.
	 */
	private PaymentServerResponse deleteOrder(UIOrder uiOrder)
		throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        String operation = uiOrder.isCanceled() ? "CANCELORDER" : "CLOSEORDER";

        CALWorkItem wi = new CALWorkItem(operation, getUserid(), getPassword(), getPMAuthObject());

        wi.addToParameters("MERCHANTNUMBER", uiOrder.getMerchantNumber());
        wi.addToParameters("ORDERNUMBER", uiOrder.getOrderNumber());
        wi.addToParameters("DELETEORDER", "1");

        PaymentServerResponse result = getResult(wi, true);
        return result;
    }

	/**
	 * Builds the page in this order: a heading linked to this order, optional messages followed by
	 * a paragraph break, and a form back to this handler holding the details and action buttons.
	 * An optional deposit form follows, then the payment and credit lists.
	 */
	private void displayDetailsView(UIOrder order, java.util.Vector msgs) {

        Screen orderDetailsScreen =
            paymentPspl.getScreen("PSOrder", getRole());

        // This address points back to this order and is used only as the heading's link.
        Address address = new Address("Orders");
        address.addParameter("merchantNumber", order.getMerchantNumber());
        address.addParameter("orderNumber", order.getOrderNumber());

        Object args[] = new Object[1];
        args[0] = order.getOrderNumber();
        String orderHeading = getMessageString("I_ORDER_HEADING", args);
        HeadingWidget h = new HeadingWidget(this,
            orderHeading, address);

        HtmlView view =
            new HtmlView(this, orderDetailsScreen, h);

        // Messages are HTML strings added as they are. A null vector adds neither messages nor the
        // paragraph break.
        if (msgs != null) {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements()) {
                String msg = (String)msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, msg);
                view.addWidget(htmlWidget);
            }
            HtmlWidget paragraphWidget =
                new HtmlWidget(this, Html.getParagraph());
            view.addWidget(paragraphWidget);
        }
        Screen orderDetailsExtensionScreen =
                    cassettePspl != null
                        ? cassettePspl.getExtensionScreen(
                            getRole(),
                            "PSOrder")
                        : null;

        // The form repeats the current request's parameter fields, so a pressed button posts back
        // the merchant and order numbers that handle needs to find the order again.
        HtmlWidget sfw =
 				new HtmlWidget(this, new StringBuffer().append(Html.getStartForm(getAddress().getHandlerName()))
				                                       .append(currentAddress.getParameterFields())
                                                       .toString());
        view.addWidget(sfw);

        DetailsWidget detailsWidget;

        // When the cassette provides a PSOrder extension screen, it is combined with the base
        // screen so its fields appear in the same details block.
        if (orderDetailsExtensionScreen != null) {
            Screen comboScreen =
                Screen.combine(
                    orderDetailsExtensionScreen,
                    orderDetailsScreen);

            detailsWidget =
                new DetailsWidget(this, comboScreen, order, false);
        } else {
            detailsWidget =
                new DetailsWidget(this, orderDetailsScreen, order, false);
        }
        view.addWidget(detailsWidget);

        // The approve and approve-with-deposit buttons are always added together, depending only
        // on isApprovable.
        if (order.isApprovable()) {
            detailsWidget.addButton(
                orderDetailsScreen.getAction("showApproveScreen", getRole()));

            detailsWidget.addButton(
                orderDetailsScreen.getAction("showApproveWithDepositScreen", getRole()));
        }

        if (order.isRefundable()) {
            detailsWidget.addButton(
                orderDetailsScreen.getAction("showCreateCreditScreen", getRole()));
        }

        // At most one of close, cancel and delete is offered, checked in that order. For example,
        // an order that is both closable and cancelable shows only the close button.
        if (order.isClosable()) {
            detailsWidget.addButton(
                orderDetailsScreen.getAction("closeOrder", getRole()));
        } else if (order.isCancelable()) {
            detailsWidget.addButton(
                orderDetailsScreen.getAction("cancelOrder", getRole()));
        } else if (order.isDeletable()) {
             detailsWidget.addButton(
                orderDetailsScreen.getAction("deleteOrder", getRole()));
        }

		// The action form is closed here, so the deposit form below is a separate form and not
		// nested inside it.
		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

        // The deposit shortcut appears only for a depositable order with exactly one payment,
        // because the form names that single payment by number. It posts to the Payments handler
        // rather than to this one.
        if (order.isDepositable()
            && (order.getNumberOfPayments() == 1)) {
            java.util.Vector payments = order.getPayments();
            PSPayment psPayment = (PSPayment)payments.firstElement();

            StringBuffer depositForm = new StringBuffer();

			depositForm.append(Html.getStartForm("Payments"));
			depositForm.append(
				Html.getHiddenField(
					"merchantNumber",
					order.getMerchantNumber()));
			depositForm.append(
				Html.getHiddenField("orderNumber", order.getOrderNumber()));
			depositForm.append(
				Html.getHiddenField(
					"paymentNumber",
					psPayment.getPaymentNumber()));

            java.util.Vector buttons = new java.util.Vector(1);
            buttons.addElement(orderDetailsScreen.getAction("showDepositScreen", getRole()));
            ButtonWidget depositButton =
                new ButtonWidget(this, buttons);

			// A one-row table places the deposit button in the 70% column after an empty 30% cell.
			depositForm.append(Html.getStartTable("100%", 0, 1, 2));
			depositForm.append(Html.getStartTableRow());
			depositForm.append(
				Html.getTableData(
					null,
					"",
					"left",
					"top",
					"30%",
					2));
			depositForm.append(
				Html.getTableData(
					null,
					depositButton.toHtml(),
					"left",
					"top",
					"70%",
					2));
			depositForm.append(Html.getEndTableRow());
			depositForm.append(Html.getEndForm());
			depositForm.append(Html.getEndTable());

            view.addWidget(
                new HtmlWidget(this, depositForm.toString()));
        }

        // Payments and credits each get a level-3 heading and a list only when the order has at
        // least one of them.
        if (order.getNumberOfPayments() > 0) {
            String paymentHeading = getMessageString("I_PAYMENTS");
            HtmlWidget htmlWidget =
                new HtmlWidget(this, Html.getHeading(paymentHeading, 3));
            view.addWidget(htmlWidget);

            java.util.Vector UIpayments = order.getUIPayments();
            Screen paymentScreen = paymentPspl.getScreen("PSOrderPaymentList", getRole());
            // The list is sorted in place before rendering, using the current address and the
            // collator locale.
            sort(UIpayments, paymentScreen, currentAddress, getCollatorLocale());

            ListWidget paymentListWidget
                = new ListWidget(this, paymentScreen, UIpayments);
            view.addWidget(paymentListWidget);
        }

        if (order.getNumberOfCredits() > 0) {
            String creditHeading = getMessageString("I_CREDITS");
            HtmlWidget htmlWidget =
                new HtmlWidget(this, Html.getHeading(creditHeading, 3));
            view.addWidget(htmlWidget);

            java.util.Vector UIcredits = order.getUICredits();
            Screen creditScreen = paymentPspl.getScreen("PSOrderCreditList", getRole());
            sort(UIcredits, creditScreen, currentAddress, getCollatorLocale());

            ListWidget creditListWidget
                = new ListWidget(this, creditScreen, UIcredits);
            view.addWidget(creditListWidget);
        }

        // The assembled view is rendered to out in a single call at the end.
        view.toHtml(out);
        return;
    }

	/**
	 * Shows an error page with the PSOrder screen name as its heading and E_UNKNOWN_ORDER filled
	 * with the order number, or "-" when the number is null.
	 */
	private void displayUnknownOrderView(String merchantNumber, String orderNumber) {

        Screen screen =
            paymentPspl.getScreen("PSOrder", getRole());

        HeadingWidget h = new HeadingWidget(this,
            screen.getName(), currentAddress);

        HtmlView view =
            new HtmlView(this, screen, h);

        Object args[] = new Object[1];
        args[0] = (orderNumber != null) ? orderNumber : "-";

        String messageString = getMessageHtml("E_UNKNOWN_ORDER", args);
        HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
        view.addWidget(htmlWidget);

        view.toHtml(out);
        return;
    }

	/**
	 * Shows the credit-entry form. It lists messages first, then the form with hidden merchant and
	 * order numbers so the createCredit submission can find the order again, then the refund
	 * fields.
	 */
	private void displayCreateCreditView(UIOrder order, java.util.Vector msgs) {

        Screen orderDetailsScreen =
            paymentPspl.getScreen("PSOrder", getRole());

        Address address = new Address("Orders");
        address.addParameter("merchantNumber", order.getMerchantNumber());
        address.addParameter("orderNumber", order.getOrderNumber());

        Object args[] = new Object[1];
        args[0] = order.getOrderNumber();
        String orderHeading = getMessageString("I_ORDER_REFUND_HEADING", args);
        HeadingWidget h = new HeadingWidget(this,
            orderHeading, address);

        HtmlView view =
            new HtmlView(this, orderDetailsScreen, h);

        if (msgs != null) {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements()) {
                String msg = (String)msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, msg);
                view.addWidget(htmlWidget);
            }
            HtmlWidget paragraphWidget =
                new HtmlWidget(this, Html.getParagraph());
            view.addWidget(paragraphWidget);
        }
        HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
        view.addWidget(sfw);
        HtmlWidget merchantNumWidget = new HtmlWidget(this, Html.getHiddenField("merchantNumber", order.getMerchantNumber()));
        view.addWidget(merchantNumWidget);
        HtmlWidget orderNumWidget = new HtmlWidget(this, Html.getHiddenField("orderNumber", order.getOrderNumber()));
        view.addWidget(orderNumWidget);

        Screen refundScreen =
            paymentPspl.getScreen("PSOrderRefund", getRole());

        Screen refundExtensionScreen =
                    cassettePspl != null
                        ? cassettePspl.getExtensionScreen(
                            getRole(),
                            "PSOrderRefund")
                        : null;

        DetailsWidget detailsWidget;

        if (refundExtensionScreen != null) {
            Screen comboScreen =
                Screen.combine(
                    refundExtensionScreen,
                    refundScreen);

            // currentAddress is passed here, unlike in the details view, so the widget receives
            // the submitted request along with the order.
            detailsWidget =
                new DetailsWidget(
                    this,
                    comboScreen,
                    order,
                    false,
                    currentAddress);
        } else {
            detailsWidget =
                new DetailsWidget(
                    this,
                    refundScreen,
                    order,
                    false,
                    currentAddress);
        }

        view.addWidget(detailsWidget);

        // The single action comes from the base PSOrderRefund screen, even when that screen is
        // combined with an extension screen.
        detailsWidget.addButton(refundScreen.getAction("createCredit", getRole()));

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

        view.toHtml(out);

        return;
    }

	/**
	 * Shows the approve form. Unlike the credit form, it opens the form and writes the hidden
	 * order identifiers before the messages, so the messages appear inside the form.
	 */
	private void displayApproveView(UIOrder order, java.util.Vector msgs) {

        Screen orderDetailsScreen =
            paymentPspl.getScreen("PSOrder", getRole());

        Address address = new Address("Orders");
        address.addParameter("merchantNumber", order.getMerchantNumber());
        address.addParameter("orderNumber", order.getOrderNumber());

        Object args[] = new Object[1];
        args[0] = order.getOrderNumber();
        String orderHeading = getMessageString("I_ORDER_APPROVE_HEADING", args);
        HeadingWidget h = new HeadingWidget(this,
            orderHeading, address);

        HtmlView view =
            new HtmlView(this, orderDetailsScreen, h);

        HtmlWidget sfw =
			new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);
        HtmlWidget merchantNumWidget =
            new HtmlWidget(
                this,
                Html.getHiddenField(
                    "merchantNumber",
                    order.getMerchantNumber()));
        view.addWidget(merchantNumWidget);
        HtmlWidget orderNumWidget =
            new HtmlWidget(
                this,
                Html.getHiddenField("orderNumber", order.getOrderNumber()));
        view.addWidget(orderNumWidget);

        if (msgs != null) {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements()) {
                String msg = (String)msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, msg);
                view.addWidget(htmlWidget);
            }
            HtmlWidget paragraphWidget =
                new HtmlWidget(this, Html.getParagraph());
            view.addWidget(paragraphWidget);
        }

        Screen approveScreen =
            paymentPspl.getScreen("PSOrderApprove", getRole());

        Screen approveExtensionScreen =
                    cassettePspl != null
                        ? cassettePspl.getExtensionScreen(
                            getRole(),
                            "PSOrderApprove")
                        : null;

        DetailsWidget detailsWidget;

        // The PSOrderApprove extension screen used here must match the one handleApproveOrder
        // reads fields from, or the submitted extension values would not be copied into the
        // request.
        if (approveExtensionScreen != null) {
            Screen comboScreen =
                Screen.combine(approveExtensionScreen, approveScreen);

            detailsWidget =
                new DetailsWidget(
                    this,
                    comboScreen,
                    order,
                    false,
                    currentAddress);
        } else {
            detailsWidget =
                new DetailsWidget(
                    this,
                    approveScreen,
                    order,
                    false,
                    currentAddress);
        }

        view.addWidget(detailsWidget);

        // The approveOrder action posts back to handle, which calls handleApproveOrder.
        detailsWidget.addButton(approveScreen.getAction("approveOrder", getRole()));

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

        view.toHtml(out);

        return;
    }

	/**
	 * Same layout as displayApproveView, but built from the PSOrderSale screens under the
	 * I_ORDER_SALE_HEADING heading, and it offers approveWithDepositOrder.
	 */
	private void displayApproveWithDepositView(UIOrder order, java.util.Vector msgs) {

        Screen orderDetailsScreen =
            paymentPspl.getScreen("PSOrder", getRole());

        Address address = new Address("Orders");
        address.addParameter("merchantNumber", order.getMerchantNumber());
        address.addParameter("orderNumber", order.getOrderNumber());

        Object args[] = new Object[1];
        args[0] = order.getOrderNumber();
        String orderHeading = getMessageString("I_ORDER_SALE_HEADING", args);
        HeadingWidget h = new HeadingWidget(this,
            orderHeading, address);

        HtmlView view =
            new HtmlView(this, orderDetailsScreen, h);

        HtmlWidget sfw =
			new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);
        HtmlWidget merchantNumWidget =
            new HtmlWidget(
                this,
                Html.getHiddenField(
                    "merchantNumber",
                    order.getMerchantNumber()));
        view.addWidget(merchantNumWidget);
        HtmlWidget orderNumWidget =
            new HtmlWidget(
                this,
                Html.getHiddenField("orderNumber", order.getOrderNumber()));
        view.addWidget(orderNumWidget);

        if (msgs != null) {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements()) {
                String msg = (String)msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, msg);
                view.addWidget(htmlWidget);
            }
            HtmlWidget paragraphWidget =
                new HtmlWidget(this, Html.getParagraph());
            view.addWidget(paragraphWidget);
        }

        Screen saleScreen =
            paymentPspl.getScreen("PSOrderSale", getRole());

        Screen saleExtensionScreen =
                    cassettePspl != null
                        ? cassettePspl.getExtensionScreen(
                            getRole(),
                            "PSOrderSale")
                        : null;

        DetailsWidget detailsWidget;

        // The PSOrderSale extension screen must match the one handleApproveWithDepositOrder reads,
        // so the fields shown are the fields sent.
        if (saleExtensionScreen != null) {
            Screen comboScreen =
                Screen.combine(saleExtensionScreen, saleScreen);

            detailsWidget =
                new DetailsWidget(
                    this,
                    comboScreen,
                    order,
                    false,
                    currentAddress);
        } else {
            detailsWidget =
                new DetailsWidget(
                    this,
                    saleScreen,
                    order,
                    false,
                    currentAddress);
        }

        view.addWidget(detailsWidget);

        detailsWidget.addButton(saleScreen.getAction("approveWithDepositOrder", getRole()));

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

        view.toHtml(out);

        return;
    }

	/**
	 * Shows a confirmation page with I_SUCCESSFUL_DELETEORDER filled with the order number. The
	 * heading links to the current address because the order itself no longer exists.
	 */
	private void displayDeletedView(String merchantNumber,
			String orderNumber) {

        Screen screen =
            paymentPspl.getScreen("PSOrder", getRole());

        HeadingWidget h = new HeadingWidget(this,
            screen.getName(), currentAddress);

        HtmlView view =
            new HtmlView(this, screen, h);

        Object args[] = new Object[1];
        args[0] = orderNumber;

        String messageString = getMessageHtml("I_SUCCESSFUL_DELETEORDER", args);
        HtmlWidget htmlWidget = new HtmlWidget(this, messageString);
        view.addWidget(htmlWidget);

        view.toHtml(out);
        return;
    }

    /**
     * Produces link HTML for batchNumber, paymentNumber and creditNumber fields, and null for
     * every other field or when the object, property or value is null. For example, a payment row
     * whose paymentNumber is 2 gives a link with text "2" to the Payments handler, carrying
     * paymentNumber=2 and the row's order and merchant numbers.
     */
    public String getDisplayString(Field field, PSObject object)
    {
        PSProperty prop = object != null ? object.getProperty(field.getFieldID()) : null;

        String displayString = null;

        if (prop != null)
        {
            if (field.getFieldID() != null && field.getFieldID().equals("batchNumber"))
            {
                Object obj = prop.getValue();
                if (obj != null)
                {
                    Address address = new Address("Batches");
                    address.addParameter("batchNumber", obj.toString());
                    // This assumes the same object also carries a merchantNumber property with a
                    // value, because batch links need it alongside the batch number.
                    address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
                    displayString = Html.getLink(obj.toString(), address.getURI(), null, null);
                }
            }
            else if (field.getFieldID() != null && field.getFieldID().equals("paymentNumber"))
            {
                Object obj = prop.getValue();
                if (obj != null)
                {
                    Address address = new Address("Payments");
                    address.addParameter("paymentNumber", obj.toString());
                    // Payment links also need the row's orderNumber, so both orderNumber and
                    // merchantNumber must be present on the object.
                    address.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
                    address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
                    displayString = Html.getLink(obj.toString(), address.getURI(), null, null);
                }
            }
            else if (field.getFieldID() != null && field.getFieldID().equals("creditNumber"))
            {
                Object obj = prop.getValue();
                if (obj != null)
                {
                    Address address = new Address("Credits");
                    address.addParameter("creditNumber", obj.toString());
                    // Credit links follow the same pattern as payment links, pointing at the
                    // Credits handler with creditNumber.
                    address.addParameter("orderNumber", object.getProperty("orderNumber").getValue().toString());
                    address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
                    displayString = Html.getLink(obj.toString(), address.getURI(), null, null);
                }
            }
            else
            {
                // Fields other than the three number fields get null here, whether or not they
                // have a value.
                displayString = null;
            }
        }

        return displayString;
    }

}
