/*
 * Shows a daily batch-totals report: a search form for merchant and close date, then a table of
 * batch totals that share a key, merged together. When the request has no showResults parameter,
 * handle shows the search form. Otherwise it stores the request address in the session, runs a
 * QUERYBATCHES work item through getMatchingBatches, then flattens and merges the totals in
 * displayTotalsView and combineBatchTotals. Both screens share the stored address, so the search
 * form comes back filled with the last criteria. A bad date or a non-zero return code sends the
 * user back to the search form with a message.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSBatchTotal;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Screen;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DailyBatchTotalsHandler extends Handler {

	private static String Copyright() {
		return " Licensed Materials - Property of Acme Widgets (c) Copyright Acme Widgets 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Widgets.";
	}

	/**
	 * The hidden showResults field written by displaySearchView is the switch between the two
	 * screens: the form posts it as "1", so submitting the form runs the query.
	 */
	public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		
		if(currentAddress.getParameter("showResults") == null) {
			displaySearchView(null);			
		} else {
			// Saved before querying so that displaySearchView can fill the form with these
			// criteria later, including after a failed search.
			setInSession("search." + this.getClass().getName(), currentAddress);			
			try {			
				Vector batches = new Vector();
				PaymentServerResponse result = getMatchingBatches(batches);		
				int       objectCount = result.getObjectCount();
				short     prc         = result.getPrimaryRC();
				short     src         = result.getSecondaryRC();			
				
				if (prc == 0 && src == 0) {
					Vector msgs = new Vector();
					// The query asks for at most 500 batches, so a larger reported count means
					// some batches are left out; for example 620 found gives a message built from
					// 620 and 500, and the first batches are still shown.
					if(objectCount > 500) {
						Object[] args = new Object[2];
	  				args[0] = new Integer(objectCount); // Number of batches found
  					args[1] = new Integer(500); // Number we can display on the list

						String messageString = getMessageHtml("I_TOO_MANY_BATCHES_ON_TOTALS_SCREEN", args);
						msgs.addElement(messageString);				
  				}

					displayTotalsView(batches, msgs);
				} else {
						Vector msgs = new Vector();
						msgs.addElement(getMessageHtml(prc, src));
					   // Cleared so that links built from this address lead back to the search
					   // form rather than re-running the failing query.
					   currentAddress.clearParameter("showResults");
					   displaySearchView(msgs);
					}
				} catch (ParseException pe) {
					// Reached only for the W_INVALID_DATE message from getMatchingBatches; it
					// drops the last recorded address and records this one again without
					// showResults before showing the form with the message.
					removeLastAddress();
					currentAddress.clearParameter("showResults");
					putAddress(currentAddress);	
					Vector msgs = new Vector();
					msgs.addElement(getMessageHtml(pe.getMessage()));					
		    	displaySearchView(msgs);
	  }  
	}
	}

	/**
	 * Builds the query from the form fields, appends every returned PSBatch to the caller's
	 * batches vector and returns the raw response, so the caller can read its return codes and
	 * object count.
	 */
	private PaymentServerResponse getMatchingBatches(Vector batches) throws PaymentServerAuthorizationException, PaymentServerCommunicationException, ParseException {
		CALWorkItem wi = new CALWorkItem("QUERYBATCHES", getUserid(), getPassword(), getPMAuthObject());
		
		String merchantField = currentAddress.getField("merchantNumber");
		// A blank merchant field widens the search to every merchant associated with the user
		// instead of sending an empty MERCHANTNUMBER.
		if (merchantField != null && !merchantField.trim().equals("")) {
			wi.addToParameters("MERCHANTNUMBER", merchantField);
		} else {
            addAssociatedMerchantNumbersToWorkItem(wi);
		}
		
		String closeDate = currentAddress.getField("closeDate");
		if (closeDate != null && !closeDate.trim().equals("")) {
			// 86,399,999 ms, so the range runs from the parsed instant to the last millisecond of
			// that day; a date parsed as T gives CLOSEBEGINTIME T and CLOSEENDTIME T + 86399999.
			long millisecondsInADayMinusOne = 24*60*60*1000 -1;
			try {
                DateFormat df =
                    Handler.getDateInstance(getDateFormatLocale());
                // Non-lenient parsing rejects out-of-range parts such as a 13th month instead of
                // rolling them into the next year.
                df.setLenient(false);
				Date date = df.parse(closeDate);
				// Dates before the minimum searchable date get the same invalid-date message as
				// dates that cannot be parsed.
				if(date.getTime() < UIConstants.MIN_SEARCHABLE_DATE) {
  					throw new ParseException("W_INVALID_DATE", 0);				
  			}	
				wi.addToParameters("CLOSEBEGINTIME", Long.toString(date.getTime()));
				wi.addToParameters("CLOSEENDTIME", Long.toString(date.getTime() + millisecondsInADayMinusOne));			
			} catch (ParseException pe) {
  				// Any parse failure, including the one thrown just above, comes out as one
  				// W_INVALID_DATE exception whose message is the message key the caller shows.
  				throw new ParseException("W_INVALID_DATE", 0);				
  					}
		} else {
			Calendar today = Calendar.getInstance();		

			// This code sets the time of today to midnight.
			today.setTime(new Date(System.currentTimeMillis()));
			int year = today.get(Calendar.YEAR);
			int month = today.get(Calendar.MONTH);
			int date = today.get(Calendar.DATE);
			today.clear();
			today.set(year, month, date, 0, 0, 0);
			
			// With no close date only a begin time is sent, so the range is open-ended from
			// today's local midnight.
			wi.addToParameters("CLOSEBEGINTIME", Long.toString(today.getTime().getTime()));
		}

		// Only closed batches are asked for, whatever the other criteria.
		wi.addToParameters("STATE", "batch_closed");
		wi.addToParameters("RETURNATMOST", Integer.toString(500));
			
		PaymentServerResponse result = getResult(wi, true);	
		Enumeration batchEnum = result.getObjects();

		while (batchEnum.hasMoreElements()) {			
			PSBatch batch = (PSBatch) batchEnum.nextElement();

			batches.addElement(batch);			
		}	
		return result;				
	}		
	
	/**
	 * msgs may be null when the form is first shown, and then no message paragraphs are added.
	 */
	private void displaySearchView(Vector msgs) {
		Screen searchScreen = reportPspl.getScreen("search", getRole());
		Address address = new Address("Reports");
		address.addParameter("screenID", "com.ibm.etill.ui.DailyBatchTotalsHandler");
		HeadingWidget h = new HeadingWidget(this, searchScreen.getName(), address);
		HtmlView view = new HtmlView(this, searchScreen, h);

		if (msgs != null) {
			for (Enumeration msgEnum = msgs.elements(); msgEnum.hasMoreElements();) {
				String msg = (String)msgEnum.nextElement();
				HtmlWidget htmlWidget = new HtmlWidget(this, 
				                                      msg + Html.getParagraph());
				view.addWidget(htmlWidget);
			}
		}

		// Display a Form wrapper
		HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(currentAddress.getHandlerName()));
		view.addWidget(sfw);

		HtmlWidget screenIDWidget = new HtmlWidget(this, Html.getHiddenField("screenID", "com.ibm.etill.ui.DailyBatchTotalsHandler"));
		view.addWidget(screenIDWidget);

		HtmlWidget showResultsWidget = new HtmlWidget(this, Html.getHiddenField("showResults", "1"));
		view.addWidget(showResultsWidget);
		
		// The address saved by handle, or whatever is in the session under this key, fills the
		// form fields; on a first visit it may be absent.
		Address detailsAddress = (Address) getFromSession("search." + this.getClass().getName());
		DetailsWidget detailsWidget = new DetailsWidget(this, searchScreen, detailsAddress);
		view.addWidget(detailsWidget);
		detailsWidget.addButton(searchScreen.getAction("search", getRole()));

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);
	}
	
	/**
	 * Turns each batch's totals into UIBatchTotal rows tagged with that batch's merchant number,
	 * merges rows with equal keys and lists the merged rows; msgs may hold the too-many-batches
	 * notice.
	 */
	private void displayTotalsView(Vector batches, Vector msgs) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		Screen totalsScreen = reportPspl.getScreen("PSBatchTotal", getRole());
		Address address = new Address(currentAddress, true);
		HeadingWidget h = new HeadingWidget(this, totalsScreen.getName(), address);
		HtmlView view = new HtmlView(this, totalsScreen, h);

		if (msgs != null) {
			for (Enumeration msgEnum = msgs.elements(); msgEnum.hasMoreElements();) {
				String msg = (String)msgEnum.nextElement();
				HtmlWidget htmlWidget = new HtmlWidget(this, 
			                                       msg + Html.getParagraph());
				view.addWidget(htmlWidget);
			}
		}
		
		Vector allTotals = new Vector();
		for (Enumeration batchEnum = batches.elements(); batchEnum.hasMoreElements();) {			
			PSBatch batch = (PSBatch) batchEnum.nextElement();
			Enumeration totalsEnum = batch.enumerateBatchTotals();
			while (totalsEnum.hasMoreElements()) {
				PSBatchTotal psBatchTotal = (PSBatchTotal) totalsEnum.nextElement();
				UIBatchTotal uiTotal = new UIBatchTotal(batch.getMerchantNumber(), psBatchTotal);
				allTotals.addElement(uiTotal);
			}
		}
		
		Vector combinedTotals = combineBatchTotals(allTotals);
		
		// Display list of combined batch totals
		ListWidget totalsListWidget = new ListWidget(this, totalsScreen, combinedTotals);
		view.addWidget(totalsListWidget);

		view.toHtml(out);

	}
	
	/**
	 * Merges totals by getKey: the first total seen for a key stays in the table and later ones
	 * are folded into it with combine, which changes that first object. Three totals with two
	 * distinct keys give two rows. The rows come out in Hashtable order, not input order.
	 */
	private Vector combineBatchTotals(Vector allTotals) {
		Hashtable totalsTable = new Hashtable();
		Enumeration totalsEnum = allTotals.elements();
		while (totalsEnum.hasMoreElements()) {			
			UIBatchTotal uiTotal = (UIBatchTotal) totalsEnum.nextElement();
			if (totalsTable.containsKey(uiTotal.getKey())) {
				UIBatchTotal totalFromHashtable = (UIBatchTotal) totalsTable.get(uiTotal.getKey());
				totalFromHashtable.combine(uiTotal);
			} else {
				totalsTable.put(uiTotal.getKey(), uiTotal);
			}
		}	
		Vector	combinedTotals = new Vector();
		Enumeration e = totalsTable.elements();
		while (e.hasMoreElements()) {			
			UIBatchTotal uiTotal = (UIBatchTotal) e.nextElement();
			combinedTotals.addElement(uiTotal);
		}	
		return combinedTotals;
	}
}
