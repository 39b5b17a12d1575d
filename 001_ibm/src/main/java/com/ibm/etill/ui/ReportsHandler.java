/*
 * Shows a menu of the report screens available to the user's role. handle() clears the message
 * list, loads the report screens for the locale of paymentPspl and the role, then calls
 * displayReportsMenu, which reads both fields. Those fields must be set by handle() first, because
 * displayReportsMenu reads them without checks.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Pspl;

import java.util.Enumeration;
import java.util.Vector;

public class ReportsHandler extends Handler implements UIConstants
{

  /**
   * Each string is rendered as its own widget above the report menu form; the list is replaced at
   * the start of each request.
   */
  private Vector messages;
  private Vector reportScreens;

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
  	messages = new Vector();

	currentAddress.getParameter("screenID");

	// The tracing check keeps debug messages from being emitted unless tracing is on.
	if (Trace.isAnyoneTracing()) {
	  Trace.traceDebug("MPFUI", "ReportsHandler loading reports...");
	}
	// Report screens are looked up by the string form of the payment screen locale together with
	// the user's role.
	reportScreens = Pspl.getReportScreens(paymentPspl.getLocale().toString(), getRole());
	if (Trace.isAnyoneTracing()) {
	  Trace.traceDebug("MPFUI", "ReportsHandler loaded reports!");
	}

	displayReportsMenu();
  }


  private void displayReportsMenu()
  {
	// The heading uses a copy of the current address, so this page's own address is not shared
	// with the heading.
	HeadingWidget heading = new HeadingWidget(this, getMessageString("I_REPORT_HEADER"), 
											  new Address(currentAddress));
	HtmlView view = new HtmlView(this, paymentPspl, "reports", heading);

	Enumeration e = messages.elements();
	while (e.hasMoreElements()) {
	  HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
	  view.addWidget(w);
	}

	// The form posts back to this handler with the current address's parameter fields appended
	// after the form start, so a submitted choice keeps those parameters.
	String startForm = Html.getStartForm(currentAddress.getHandlerName()) 
					   + currentAddress.getParameterFields();

	HtmlWidget sfw = new HtmlWidget(this, startForm);
	view.addWidget(sfw);

	// The menu lists the report screens loaded in handle().
	MenuWidget widget = new MenuWidget(this, reportScreens, null);
	view.addWidget(widget);

	HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
	view.addWidget(efw);

	view.toHtml(out);
  }

}
