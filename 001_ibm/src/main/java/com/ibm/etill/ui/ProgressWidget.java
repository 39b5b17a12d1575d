/*
 * Renders the progress of a work-handler operation as HTML. While the operation runs it shows an
 * in-progress message and, for operations with more than one work item, a percentage bar and a
 * results-of-items count; once finished it shows the completion time. The constructor decides once
 * whether the page auto-refreshes, while toHtml checks the results again every time it renders.
 */
package com.ibm.etill.ui;

import java.text.DateFormat;
import java.util.Date;

public class ProgressWidget extends HtmlWidget {

  private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor " +
										  "(c) Copyright Sample Vendor 1997, 2001.  " +
										  "All Rights Reserved.   US Government Users Restricted Rights - " +
										  "Use, duplication or  disclosure restricted by GSA ADP Schedule " +
										  "Contract with Sample Vendor.";

  private CALWorkHandlerResults results;
  /**
   * A snapshot taken at construction, used only to decide the refresh; toHtml asks results
   * directly.
   */
  private boolean operationFinished;

  public ProgressWidget(Handler handler, HtmlView view, CALWorkHandlerResults results)
  {
	super(handler);
	this.results = results;
	this.operationFinished = results.isOperationFinished();
	if (!operationFinished) {
	  // The view is told to refresh to this handler's own URI with the value 3, so the page keeps
	  // reloading until a new widget sees the operation finished.
	  view.setRefresh(3, handler.getAddress().getURI());
	}
  }

  public String toHtml()
  {
	if (!results.isOperationFinished()) {
	  html.append(getParagraph(handler.getMessageHtml("I_REQUEST_IN_PROGRESS")));
	}
	else {
	  // Both formats use the handler's date-format locale; the time shown is when the page is
	  // rendered, not when the operation ended.
	  DateFormat dfDate = Handler.getDateInstance(handler.getDateFormatLocale());
	  DateFormat dfTime = Handler.getTimeInstance(handler.getDateFormatLocale());
	  Date now = new Date();
	  String dateString = dfDate.format(now) + " " + dfTime.format(now);

	  Object[] args = new Object[1];
	  args[0] = dateString;
	  String messageString = handler.getMessageHtml("I_REQUEST_FINISHED", args);
      html.append(getParagraph(messageString));
	}

	// The progress bar and the count appear only for operations with more than one work item.
	if (results.getNumberOfWorkItems() > 1) {
	  if (!results.isOperationFinished()) {
		html.append(getStartTable("70%", 1, 0, 0));
		html.append(getStartTableRow());
		// Integer percentage of results over work items; e.g. 3 results of 8 items gives 300 / 8 =
		// 37, shown as "37%", which sets the width of the bar image.
		String pct = (results.getNumberOfWorkItems() == 0) ? "100%" 
		   : String.valueOf((results.getNumberOfResults()*100)/results.getNumberOfWorkItems()) + "%";
		html.append(getTableData(null, getImage(handler.getMessageString("I_PROGRESS_LINE"), "-", pct, 10), 
							   	  "left", "top"));
		html.append(getEndTableRow());
		html.append(getEndTable());
	  }

	  if ((results.getNumberOfResults() == 0) && (results.getNumberOfWorkItems() == 0)) {
		html.append(getParagraph(handler.getMessageString("I_OPERATIONS_COMPLETE")));
	  }
	  else {
		// The status message is given the number of results and the number of work items, in that
		// order.
		Object[] args = new Object[2];
		args[0] = new Integer(results.getNumberOfResults());
		args[1] = new Integer(results.getNumberOfWorkItems());
        String messageString = handler.getMessageString("I_PROGRESS_STATUS", args);
		html.append(getParagraph(messageString));
	  }
	  html.append(getParagraph());
	}

	return html.toString();

  }

}
