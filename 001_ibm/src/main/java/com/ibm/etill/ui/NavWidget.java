/*
 * Builds the HTML for the navigation frame from PSPL screen definitions. The constructor records
 * the PSPL sources and works out role flags from the handler's role string; toHtml then writes the
 * page head, an optional header, the payment-processing links, a role-dependent administration
 * block and an optional log-off link. Every link row goes through doRow, which puts one cell per
 * table row and defaults the link target to the main frame. Errors while building the menus are
 * rendered into the page instead of being thrown.
 */
package com.ibm.etill.ui;

import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 
 * A <code>NavWidget</code> creates the HTML representation of a navigation page.
 */
public class NavWidget extends HtmlWidget implements UIConstants {
	
	// The screen to be rendered.
	private Screen screen;
	
	// The compiled PSPL templates.
	private Pspl adminPspl, paymentPspl;
  
  // Role indicators.
  private boolean psa, ma, sup, clerk;
  /**
   * When true, toHtml adds a log-off row; the value is fixed at construction.
   */
  private boolean canLogoff;
  
  private static String Copyright() {
  	return (" Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001." +
  	  "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
  	  " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
  }

	/** 
	 * Creates a new <code>NavWidget</code> widget to display the 
	 * contents of a navigation PSPL defined <code>Screen</code>.
	 * @param handler				the current <code>Handler</code>.
	 * @param adminPspl			the <code>Pspl</code> to use for menus.
	 * @param paymentPspl		the <code>Pspl</code> to use for menus.
	 * @param screen				the <code>Screen</code> to be rendered.
	 * @param canLogoff			whether the log-off link is shown.
	 */
	public NavWidget(
		Handler handler, 
		Pspl adminPspl, 
		Pspl paymentPspl, 
		Screen screen, 
		boolean canLogoff) {
      
		super(handler);
		this.screen = screen;
		this.adminPspl = adminPspl;
		this.paymentPspl = paymentPspl;
    this.canLogoff = canLogoff;
    // Roles are matched as exact strings; only psadmin and madmin get an administration section,
    // and any other role gets just the payment links.
    psa = handler.getRole().equals("psadmin");
    ma = handler.getRole().equals("madmin");
    sup = handler.getRole().equals("supervisor");
    clerk = handler.getRole().equals("clerk");
	}

	/** Overrides the method defined in superclass. */
	public String toHtml() {
		html.append(getStartPage());
		html.append(getStartHead());
		// Title and style sheet come from the screen's owning PSPL; a null value omits that
		// element from the head.
		String title = screen.getPspl().getName();
		if (title != null)
			html.append(getTitle(title));
		String styleSheet = screen.getPspl().getStyleSheet();
		if (styleSheet != null)
			html.append(getStyleSheet(styleSheet));
		html.append(getEndHead());
		html.append(getStartBody());
		String header = screen.getHeader();
		if (header != null) {
			html.append(getStartTable("100%"));
  		// A null URI makes doRow write the header as plain text, not a link.
  		doRow(null, header);
			html.append(getEndTable());
		}
		// Any exception from looking up screens or messages below is caught, so the body and page
		// are still closed afterwards.
		try {
			// The instance line is shown only when a static instance name is set, followed by two
			// line breaks as spacing.
			if (UI.instanceName != null) {
				Object[] instanceObj = {UI.instanceName}; 
				html.append(handler.getMessageString("I_INSTANCE_NAME",instanceObj));
				html.append(getLineBreak());
				html.append(getLineBreak());
			}
			html.append(getStartTable("100%"));
			// The first row has no URI, so it is an unlinked section label; each following row
			// links to a handler name and is labelled with the screen's name for the current role.
			doRow(null, handler.getMessageString("IPAYPROC"));
			doRow("Approve", paymentPspl.getScreen("approve", 
        handler.getRole()).getName());
			doRow("Deposit", paymentPspl.getScreen("deposit", 
        handler.getRole()).getName());
			doRow("Settle", paymentPspl.getScreen("settle", 
        handler.getRole()).getName());
      doRow("OrderSearch", paymentPspl.getScreen("orderSearch", 
        handler.getRole()).getName());
      doRow("BatchSearch", paymentPspl.getScreen("batchSearch", 
        handler.getRole()).getName());
			doRow("Reports", paymentPspl.getScreen("reports", 
        handler.getRole()).getName());
			html.append(getEndTable());
      
      // The administration list depends on the role.
      if (psa) {
        html.append(getLineBreak());
        html.append(getStartTable("100%"));
        doRow(null, handler.getMessageString("IADMIN"));
			  doRow("Users", 
					adminPspl.getScreen("PSUserInfo", handler.getRole()).getName());
			  doRow("Merchants", 
					adminPspl.getScreen("PSMerchant", handler.getRole()).getName());
			  doRow("PaymentServer", 
					adminPspl.getScreen("PSPaymentServer", handler.getRole()).getName());
			  doRow("Cassettes", 
					adminPspl.getScreen("PSCassette", handler.getRole()).getName());
			  doRow("Events", 
					adminPspl.getScreen("PSEventListener", handler.getRole()).getName());
			  html.append(getEndTable());
	  	} else if (ma) {
        html.append(getLineBreak());
	  		html.append(getHeading(handler.getMessageString("IADMIN"), 2));
        html.append(getStartTable("100%"));
			  doRow("Users", 
					adminPspl.getScreen("PSUserInfo", handler.getRole()).getName());
			  doRow("Merchants", 
					adminPspl.getScreen("PSMerchant", handler.getRole()).getName());
			  doRow("Events", 
					adminPspl.getScreen("PSEventListener", handler.getRole()).getName());
			  html.append(getEndTable());
	  		
	  	}
	  	
	  	if (canLogoff) {
        html.append(getHeading("", 2));
        html.append(getStartTable("100%"));
        Object[] userArgs = {handler.getUserid()}; 
  	  	// The "_top" target makes log-off replace the whole frameset rather than load into the
  	  	// main frame.
  	  	doRow("Logon", handler.getMessageString("ILOGOFF", userArgs), "_top");
        html.append(getEndTable());
	  	}
	  	
		} catch (Exception e) {
			// On failure, the page shows a short notice plus the full stack trace as preformatted
			// text.
			html.append(getParagraph("Problem reading PSPL file"));
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			html.append(Html.getPreFormatted(sw.toString()));
		}
		html.append(getEndBody());
		html.append(getEndPage());
		return(html.toString());
	}
  
  private void doRow(String uri, String label) {
		doRow(uri, label, null);
  }

  /**
   * Example: doRow("Users", name) gives a link to "Users" opened in "mainFrame", because the
   * two-argument form passes a null target.
   */
  private void doRow(String uri, String label, String target) {
    html.append(getStartTableRow());
    if (uri == null)
      html.append(getTableData(null, label, null, null, null, 0, true));
    else
      html.append(
        getTableData(null,
          getLink(label, uri, target != null ? target : "mainFrame",  null), 
            null, null, null, 0, true));  
    html.append(getEndTableRow());
  }
}
