/*
 * Serves a batch search page: handle dispatches on the reset button and the showResults parameter
 * to render either the search form or a results list. A search first saves the submitted address
 * in session, then validates the date and batch number fields. If a non-empty batch list is
 * already held, it is only re-sorted; otherwise a QUERYBATCHES work item built from the fields is
 * sent to the server, and each returned PSBatch is wrapped as a UIBatch. Results are sorted, saved
 * and listed, while validation messages or nonzero return codes send the user back to the form
 * with showResults cleared.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * BatchSearchHandler allows the user to search for batches that meet
 * certain criteria.
 */
public class BatchSearchHandler extends Handler {

	/**
	 * One day in milliseconds minus one (24*60*60*1000 - 1). It is added to parsed end dates so
	 * the range covers that whole day, e.g. a date parsed to midnight becomes 23:59:59.999 of the
	 * same day.
	 */
	static final long millisecondsInADayMinusOne = 86399999;

	/**
	 * UIBatch list from the last query or from session. It is null until restoreData finds saved
	 * data or handleSearch creates it.
	 */
	private java.util.Vector batches;

	/**
	 * Provides copyright information.
	 */
	private static String Copyright() {
		return " Licensed Materials - Property of Example Vendor "
			+ "(c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved."
			+ "   US Government Users Restricted Rights - Use, duplication or "
			+ " disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
	}

	/**
	 * Restores the saved batch list from the session.
	 */
	protected void restoreData() {

		// Uses the key "TEMP." plus the class name; when nothing is stored there, batches keeps
		// its current value.
		Object savedSessionData =
			getFromSession("TEMP." + getClass().getName());
		if (savedSessionData != null) {
			batches = (java.util.Vector) savedSessionData;
		}
	}

	/**
	 * Determines what task to perform and does it.
	 */
	public void handle()
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		try {

			// Reset is tested first, so it wins even when showResults is also present.
			if (isButtonPressed("reset")) {
				handleReset();
			} else if (currentAddress.getParameter("showResults") != null) {
				handleSearch();
			} else {
				displaySearchView(null, false);
			}
		} finally {
			// Runs even when handling throws one of the server exceptions.
			endButtonProcessing();
		}
	}

	/**
	 * When the reset button is pressed, only the search view is displayed,
	 * and it's fields are cleared.
	 */
	private void handleReset()
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		currentAddress.clearParameter("showResults");
		displaySearchView(null, true);
	}

	/**
	 * Performs the search and displays the results, or an error message if the
	 * search criteria is invalid or the search failed.
	 */
	private void handleSearch()
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		// Stored before validation so the form can be refilled with what was typed and the results
		// heading can link back to this search.
		setInSession(
			"search." + getClass().getName(),
			currentAddress);

		java.util.Vector msgs = checkParameters();

		if (msgs.isEmpty()) {
			// A non-empty list already held (for example restored from session) is only re-sorted
			// by the current address; no new server query is made.
			if (batches != null && !batches.isEmpty()) {
				sort(
					batches,
					paymentPspl.getScreen("batchSearchResults", getRole()),
					currentAddress,
					getCollatorLocale());
				saveData(batches);
				displayListView(batches, msgs);
			} else {
				// A fresh vector that getMatchingBatches fills from the server response.
				batches = new java.util.Vector ();

				PaymentServerResponse result = getMatchingBatches(batches);
				int objectCount = result.getObjectCount();

				short prc = result.getPrimaryRC();
				short src = result.getSecondaryRC();

				// Success needs both the primary and the secondary return code to be zero.
				if ((prc == 0) && (src == 0)) {

					// Only a warning: the results are still sorted and listed. For example, 600
					// matches with a limit of 500 produces a message with the arguments 600 and
					// 500.
					if (objectCount > UI.getMaxObjects()) {
						Object[] args = new Object[2];
						args[0] = new Integer(objectCount);
						args[1] = new Integer(UI.getMaxObjects());
						String messageString = getMessageHtml(
								"I_TOO_MANY_BATCHES_ON_SEARCH_SCREEN",
								args);
						msgs.addElement(messageString);
					}

					sort(
						batches,
						paymentPspl.getScreen("batchSearchResults", getRole()),
						currentAddress,
						getCollatorLocale());
					saveData(batches);
					displayListView(batches, msgs);
				} else {
					// The return codes become a message, and showResults is cleared so the form is
					// shown again with it.
					msgs.addElement(getMessageHtml(prc, src));

					currentAddress.clearParameter("showResults");
					displaySearchView(msgs, false);
				}
			}
		} else {
			currentAddress.clearParameter("showResults");
			displaySearchView(msgs, false);
		}
	}

	/**
	 * Checks the parameters for validity.
	 */
	private java.util.Vector checkParameters()
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		java.util.Vector msgs = new java.util.Vector ();

		String openBeginDate = currentAddress.getField("openBeginDate");
		// Blank or whitespace-only fields are skipped. Non-lenient parsing rejects impossible
		// dates, such as month 13, instead of rolling them over. Dates earlier than
		// MIN_SEARCHABLE_DATE get the same warning as unparsable ones.
		if (openBeginDate != null && !openBeginDate.trim().equals("")) {

			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);

			try {
				Date date = df.parse(openBeginDate);
				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE) {
					msgs.addElement(
						getMessageHtml(
							"W_INVALID_OPEN_BEGIN_DATE"));
				}
			} catch (java.text.ParseException pe) {
				msgs.addElement(
					getMessageHtml("W_INVALID_OPEN_BEGIN_DATE"));
			}
		}

		String openEndDate = currentAddress.getField("openEndDate");
		if (openEndDate != null && !openEndDate.trim().equals("")) {

			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);

			try {
				Date date = df.parse(openEndDate);
				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE) {
					msgs.addElement(
						getMessageHtml("W_INVALID_OPEN_END_DATE"));
				}
			} catch (java.text.ParseException pe) {
				msgs.addElement(
					getMessageHtml("W_INVALID_OPEN_END_DATE"));
			}
		}

		// The close dates follow the same parse and minimum-date rules as the open dates, each
		// with its own warning key.
		String closeBeginDate = currentAddress.getField("closeBeginDate");
		if (closeBeginDate != null && !closeBeginDate.trim().equals("")) {

			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);

			try {
				Date date = df.parse(closeBeginDate);
				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE) {
					msgs.addElement(
						getMessageHtml("W_INVALID_CLOSE_BEGIN_DATE"));
				}
			} catch (java.text.ParseException pe) {
				msgs.addElement(
					getMessageHtml("W_INVALID_CLOSE_BEGIN_DATE"));
			}
		}

		String closeEndDate = currentAddress.getField("closeEndDate");
		if (closeEndDate != null && !closeEndDate.trim().equals("")) {

			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);

			try {
				Date date = df.parse(closeEndDate);
				if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE) {
					msgs.addElement(
						getMessageHtml("W_INVALID_CLOSE_END_DATE"));
				}
			} catch (java.text.ParseException pe) {
				msgs.addElement(
					getMessageHtml("W_INVALID_CLOSE_END_DATE"));
			}
		}

		String batchNumber = currentAddress.getField("batchNumber");
		if (batchNumber != null && !batchNumber.trim().equals("")) {

			// Comma-separated list; StringTokenizer skips empty tokens between adjacent commas,
			// but "1, ,2" yields a blank token that fails parseInt below.
			StringTokenizer st = new StringTokenizer(batchNumber, ",", false);
			while (st.hasMoreTokens()) {
				String batchToken = st.nextToken().trim();
				// check batch length
				if (batchToken.length() >= 9) {
					msgs.addElement(
						getMessageHtml("W_BATCH_NUMBER_TOO_LONG"));
					return msgs; // only return the first batch number too long error
				}
				// check numeric input
				try {
					// Only checks that the token parses as an int, so "12a" fails while a signed
					// value such as "-5" passes.
					Integer.parseInt(batchToken);
				} catch (NumberFormatException nfe) {
					msgs.addElement(
						getMessageHtml("W_INVALID_BATCH_NUMBER"));
					return msgs; // only return the first invalid batch number error
				}
			}

		}

		return msgs;
	}

	/**
	 * Queries the server for batches that match the search criteria, loads them into
	 * the vector "batches" and returns the server's response
	 */
	private PaymentServerResponse getMatchingBatches(java.util.Vector batches)
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {
		// The work item carries the user's credentials and the authorization object along with the
		// query parameters.
		CALWorkItem wi =
			new CALWorkItem(
				"QUERYBATCHES",
				getUserid(),
				getPassword(),
				getPMAuthObject());

		// Asks the server to return no more than the UI limit; handleSearch still compares the
		// reported object count with that limit.
		wi.addToParameters("RETURNATMOST", new Integer(UI.getMaxObjects()));

		String accountString = currentAddress.getField("merchantAccount");
		if (accountString != null && !accountString.trim().equals("")) {
			java.util.StringTokenizer st =
				new java.util.StringTokenizer(accountString, "\\");

			// A merchant account of exactly three backslash-separated parts, e.g. "A\123\456", is
			// split into payment type A, merchant 123 and account 456. Any other form is sent
			// whole as the account number.
			if (st.countTokens() == 3) {
				String paymentType = st.nextToken();
				String merchantNumber = st.nextToken();
				String accountNumber = st.nextToken();
				wi.addToParameters("PAYMENTTYPE", paymentType);
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
				wi.addToParameters("ACCOUNTNUMBER", accountNumber);
			} else {
				wi.addToParameters("ACCOUNTNUMBER", accountString);
			}

		} else {
			// These separate fields are used only when no merchant account was given.
			String paymentType = currentAddress.getField("paymentType");
			if (paymentType != null && !paymentType.trim().equals("")) {
				wi.addToParameters("PAYMENTTYPE", paymentType);
			}

			String merchantNumber = currentAddress.getField("merchantNumber");
			if (merchantNumber != null && !merchantNumber.trim().equals("")) {
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
			} else {
				// With no merchant number, the helper adds the associated merchant numbers to the
				// work item.
				addAssociatedMerchantNumbersToWorkItem(wi);
			}
		}

		// Dates are parsed exactly as in checkParameters, so a field that passed validation parses
		// again here. Begin times are sent as epoch milliseconds of the parsed date.
		String openBeginDate = currentAddress.getField("openBeginDate");
		if (openBeginDate != null && !openBeginDate.trim().equals("")) {
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
			try {
				java.util.Date date = df.parse(openBeginDate);
				wi.addToParameters(
					"OPENBEGINTIME",
					Long.toString(date.getTime()));
			} catch (java.text.ParseException pe) {
				// should be unreachable
				throw new UIException(
					"Violated internal assertion: openBeginDate could not be parsed");
			}
		}

		String openEndDate = currentAddress.getField("openEndDate");
		if (openEndDate != null && !openEndDate.trim().equals("")) {
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
			try {
				java.util.Date date = df.parse(openEndDate);
				// The end of the range is inclusive of the whole entered day.
				long longOpenEndDate =
					date.getTime() + millisecondsInADayMinusOne;
				wi.addToParameters(
					"OPENENDTIME",
					Long.toString(longOpenEndDate));
			} catch (java.text.ParseException pe) {
				// should be unreachable
				throw new UIException(
					"Violated internal assertion: openEndDate could not be parsed");
			}
		}

		String closeBeginDate = currentAddress.getField("closeBeginDate");
		if (closeBeginDate != null && !closeBeginDate.trim().equals("")) {
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
			try {
				java.util.Date date = df.parse(closeBeginDate);
				wi.addToParameters(
					"CLOSEBEGINTIME",
					Long.toString(date.getTime()));
			} catch (java.text.ParseException pe) {
				// should be unreachable
				throw new UIException(
					"Violated internal assertion: closeBeginDate could not be parsed");
			}
		}

		String closeEndDate = currentAddress.getField("closeEndDate");
		if (closeEndDate != null && !closeEndDate.trim().equals("")) {
			DateFormat df = getDateInstance(getDateFormatLocale());
			df.setLenient(false);
			try {
				java.util.Date date = df.parse(closeEndDate);
				// Like the open end time, pushed to the last millisecond of the entered day.
				long longCloseEndDate =
					date.getTime() + millisecondsInADayMinusOne;
				wi.addToParameters(
					"CLOSEENDTIME",
					Long.toString(longCloseEndDate));
			} catch (java.text.ParseException pe) {
				// should be unreachable
				throw new UIException(
					"Violated internal assertion: closeEndDate could not be parsed");
			}
		}

		String batchNumber = currentAddress.getField("batchNumber");
		if (batchNumber != null && !batchNumber.trim().equals("")) {
			StringTokenizer st = new StringTokenizer(batchNumber, ",", false);
			// Each token becomes a repeated BATCHNUMBER parameter, in the order entered.
			while (st.hasMoreTokens()) {
				// batch numbers have been checked in checkParameters() and cannot be empty here
				wi.addToParameters("BATCHNUMBER", st.nextToken().trim());
			}
		}

		// Every selected state is sent as a repeated STATE parameter. The vector is used without a
		// null check.
		java.util.Vector states = currentAddress.getFields("state");
		Enumeration statesEnum = states.elements();
		while (statesEnum.hasMoreElements()) {
			wi.addToParameters("STATE", statesEnum.nextElement());
		}
		
		// Selected batchStatus values are sent under the BALANCESTATUS parameter name.
		java.util.Vector statuses = currentAddress.getFields("batchStatus");
		Enumeration statusEnum = statuses.elements();
		while (statusEnum.hasMoreElements()) {
			wi.addToParameters("BALANCESTATUS", statusEnum.nextElement());
		}

		PaymentServerResponse result = getResult(wi, true);

		if (Trace.isAnyoneTracing()) {
			Trace.traceDebug("MPFUI", "BatchSearchHandler: has all results");
		}

		// Returned objects are appended to the caller's vector before the caller checks the return
		// codes. Each must be a PSBatch, or the cast fails.
		Enumeration batchEnum = result.getObjects();
		while (batchEnum.hasMoreElements()) {
			PSBatch psBatch = (PSBatch) batchEnum.nextElement();
			UIBatch uiBatch = new UIBatch(psBatch);
			batches.addElement(uiBatch);
		}

		return result;
	}

	/**
	 * Displays the search view.
	 */
	private void displaySearchView(java.util.Vector msgs, boolean resetFields)
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		Screen screen = paymentPspl.getScreen("batchSearch", getRole());

		HeadingWidget h =
			new HeadingWidget(this, screen.getName(), new Address("BatchSearch"));
		HtmlView view = new HtmlView(this, screen, h);

		// A null msgs adds nothing; an empty vector still adds the closing paragraph.
		if (msgs != null) {
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements()) {
				String msg = (String)msgEnum.nextElement();
				HtmlWidget htmlWidget = new HtmlWidget(this, msg);
				view.addWidget(htmlWidget);
			}
			HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
			view.addWidget(paragraphWidget);
		}

		HtmlWidget sfw =
			new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);

		// Submitting this form always carries showResults=1, which makes handle route the request
		// to handleSearch.
		HtmlWidget showResultsWidget = new HtmlWidget(this, Html.getHiddenField("showResults", "1"));
		view.addWidget(showResultsWidget);

		Address detailsAddress = null;
		// On reset the address stays null so the fields render empty; otherwise the last saved
		// search address refills them.
		if (!resetFields) {
			detailsAddress = (Address) getFromSession("search." + getClass().getName());
		}
		DetailsWidget detailsWidget =
			new DetailsWidget(this, screen, null, false, detailsAddress);
		view.addWidget(detailsWidget);

		detailsWidget.addButton(screen.getAction("search", getRole()));
		detailsWidget.addButton(screen.getAction("reset", getRole()));

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);
	}

	/**
	 * Displays the search results in list form.
	 */
	private void displayListView(java.util.Vector batches, java.util.Vector msgs)
		throws
			PaymentServerAuthorizationException,
			PaymentServerCommunicationException {

		Screen searchScreen = paymentPspl.getScreen("batchSearch", getRole());
		Screen resultsScreen = paymentPspl.getScreen("batchSearchResults", getRole());

		HeadingWidget h =
			new HeadingWidget(this, searchScreen.getName(), new Address("BatchSearch"));
		// handleSearch saves this address before any path that reaches this method, so the
		// subheading can link back to the same search.
		Address searchAddress = (Address)getFromSession("search." + getClass().getName());
		h.addSubHeading(resultsScreen.getName(),
				        new Address(searchAddress, true));
		HtmlView view = new HtmlView(this, resultsScreen, h);

		HtmlWidget sfw =
			new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
		view.addWidget(sfw);

		if (msgs != null) {
			Enumeration msgEnum = msgs.elements();
			while (msgEnum.hasMoreElements()) {
				String msg = (String) msgEnum.nextElement();
				// Unlike the search view, each message is wrapped in its own paragraph.
				HtmlWidget htmlWidget = new HtmlWidget(this, Html.getParagraph(msg));
				view.addWidget(htmlWidget);
			}
		}

		ListWidget widget = new ListWidget(this, resultsScreen, batches, false);
		view.addWidget(widget);

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);

	}

	/**
	 * Returns a link to the batch for the batchNumber field, and null for
	 * all other fields.
	 */
	public String getDisplayString(Field field, PSObject object) {

		// A null object gives a null property and so a null result.
		PSProperty prop =
			((object != null)
				? object.getProperty(field.getFieldID())
				: null);

		String displayString;

		if (prop != null) {
			// Only the batchNumber field becomes a link, to the Batches handler with the row's
			// merchantNumber and batchNumber as parameters; every other field returns null.
			if (field.getFieldID() != null
				&& field.getFieldID().equals("batchNumber")) {
				Address addr = new Address("Batches");
				addr.addParameter(
					"merchantNumber",
					object.getProperty("merchantNumber").getValue().toString());
				addr.addParameter("batchNumber", prop.getValue().toString());
				displayString =
					Html.getLink(
						prop.getValue().toString(),
						addr.getURI(),
						null,
						null);
			} else {
				displayString = null;
			}

		} else {
			displayString = null;
		}

		return displayString;
	}

}
