package com.ibm.etill.ui;

import com.ibm.commerce.ras.WASTrace;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/** 
 * A set of user interface components that make up
 * an HTML form.  Usually, this class corresponds
 * to one HTML page that is returned to the user.
 */
public class HtmlView extends HtmlWidget implements UIConstants
{
  /** Defines the layout, names, and content of the view */
  private Pspl pspl;
  /** First element in the view.  The heading
	typically contains an image and header info. */
  protected HeadingWidget heading;
  /** List of all UI components that appear in the view */
  protected Vector widgets;
  /** Contains the base (unqualified) name of
	the HTML help file */
  protected String psplHelpURI;
  /** Contains the name of the HTML anchor to find on
	the page used for help */
  private String helpLocation;
  /** Screen this view was built from, or null */
  protected Screen screen;
  /** Causes this page to be refreshed at given interval */
  private Integer refreshSeconds;
  /** URL loaded when this page is refreshed */
  private String refreshURL;
/**
 * @param handler Methods of this class extract information from the handler's current state.
 * @param pspl The pspl parameter must exist since methods of this class refer to the pspl instance.
 * @param helpLocation Anchor within the help file for this view.
 * @param heading The page heading shown at the top of the view.
 */
public HtmlView(Handler handler,
				Pspl pspl,
				String helpLocation,
				HeadingWidget heading)
{
	super(handler);
	this.pspl = pspl;
	this.heading = heading;
	widgets = new Vector();
	psplHelpURI = pspl.getHelpFile();
	this.helpLocation = helpLocation;
	this.screen = null;
}

public HtmlView(Handler handler,
				Screen screen,
				HeadingWidget heading)
{
	// The delegated constructor already stores the screen ID as help anchor; screen is set
	// afterwards because the four-argument constructor resets it to null. A null screen fails here
	// before any field is set.
	this(handler, screen.getPspl(), screen.getScreenID(), heading);
	this.screen = screen;
	this.helpLocation = screen.getScreenID();
}

/**
 * Widgets render in insertion order between the skip anchor and the trailer.
 */
public void addWidget(HtmlWidget widget)
{
	widgets.addElement(widget);
}

public String toHtml()
{
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.entry("MPFUI","HtmlView","toHtml");
	}
	// Output accumulates in the inherited html buffer without clearing it, so a second call
	// appends a second full page to the first.
	html.append(getStartPage());
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "1");
	}
	html.append(getStartHead());
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "2");
	}
	// The charset comes from the pspl, so its encoding must match how the response bytes are
	// actually written.
	html.append(getMetaEquiv("Content-Type","text/html; charset=" + pspl.getEncoding()));
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "3");
	}

	// If the page is refreshed, then add in that info
	if (refreshURL != null) {
		// Only refreshURL is tested, so refreshSeconds is non-null only because setRefresh assigns
		// both together; output reads like "30;URL=next.jsp" for 30 seconds.
		html.append(getMetaEquiv("Refresh", refreshSeconds.toString() + ";URL=" + refreshURL));
	}
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "4");
	}
	html.append(pspl.getHtmlComment());
	String title = pspl.getName();
	if (title != null)
	{
		html.append(getTitle(title));
	}
	String styleSheet = pspl.getStyleSheet();

	// Blank or whitespace-only style sheet names are skipped, not emitted as empty links.
	if (styleSheet!=null && !styleSheet.trim().equals(""))
	{
		html.append(getStyleSheet(styleSheet));
	}

	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "5");
	}
	html.append(getEndHead());
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "6");
	}
	html.append(getStartBody());
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "7");
	}
	doSkipToContent();
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "8");
	}
	doHeader();
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "9");
	}
	doHeading();
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "10");
	}
	if (handler != null) {
		String showHelpBar = handler.getMessageString("ISHOWHELPBAR");
		// The help bar is shown unless the message is exactly "0"; a missing message leaves it on.
		if (showHelpBar == null || !showHelpBar.equals("0")) {
			pageHelp();
		}
	}
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "11");
	}
	// write the comment for the screen out, if necessary
	if (screen != null) {
		html.append(screen.getHtmlComment());
	}
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "12");
	}
	// This anchor is the target of the skip link written by doSkipToContent, so it must sit after
	// the header, heading and help bar and before the widgets.
	html.append(Html.getAnchor("navskip"));
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "13");
	}
	Enumeration e = widgets.elements();
	while (e.hasMoreElements())
	{
    		HtmlWidget widget = (HtmlWidget) e.nextElement();
		html.append(widget.toHtml());
	}
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "14");
	}
	doTrailer();
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "15");
	}
	html.append(getEndBody());
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "16");
	}
	html.append(getEndPage());
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.debug("MPFUI","HtmlView","toHtml", "17");
	}
	if (WASTrace.isTracing( "MPFUI" ) )
	{
     	 	WASTrace.exit("MPFUI","HtmlView","toHtml");
	}

	return html.toString();
}

protected void doSkipToContent()
{
	// add skip to content link
	if (handler!=null)
	{
		// A missing message string is passed straight to the link builder; no null check is made
		// here.
		String skipToContent = handler.getMessageString("ISKIPTOCONTENT");
		html.append(Html.getTextLink(skipToContent, "#" + "navskip"));
	}
}

protected void doHeader()
{
	String header = pspl.getHeader();
	if (header != null)
	{
		html.append(header);
		html.append(getParagraph(""));
	}
}

protected void doHeading()
{
	html.append(getStartTable("100%", 0, 0, 0));
	html.append(getStartTableRow());
	html.append(getStartTableData(null, "left", "top", "100%", 1));
	// heading has no null check, so a view built without a heading fails here.
	html.append(heading.toHtml());
	html.append(getEndTableData());
	String vendorBrandURL = pspl.getVendorBrandURL();
	// The vendor cell is written only for a non-blank brand image; a blank vendor URL gives a
	// plain image instead of a link.
	if (vendorBrandURL!=null && !vendorBrandURL.trim().equals(""))
	{
		html.append(getStartTableData(null, "right", "top"));
		String vendorURL = pspl.getVendorURL();
		String vendorName = pspl.getVendorName();
		if (vendorURL!=null && !vendorURL.trim().equals(""))
		{
			html.append(getImageLink(vendorBrandURL, vendorURL, "right", vendorName, "vendorFrame"));
		}
		else
		{
			html.append(getImage(vendorBrandURL, vendorName));
		}
		html.append(getEndTableData());
	}
	html.append(getEndTableRow());
	html.append(getEndTable());
}

protected void pageHelp()
{
	html.append(getStartTable("100%", 0, 0, 0));
	html.append(getStartTableRow());
	html.append(getStartTableData(null, "right", "top", "100%", 1));
	html.append(getHorizontalRule("100%", 2));
	html.append(getEndTableData());
	// With no handler only the rule and an empty help cell are written, so the table layout stays
	// consistent.
	if (handler == null)
	{
	}
	else
	{
		// add refresh icon and link
		Address thisAddress = handler.getThisAddress();
		if (thisAddress != null)
		{
			// This mutates the Address held by the handler, so the "refresh" parameter is added
			// each time a page is rendered from it.
			thisAddress.addParameter("refresh", "1");
			html.append(getStartTableData(null, "left", "top", "16", 1));
			html.append(getTextLink(handler.getMessageString("IREFRESHICON"), thisAddress.getURI()));
			html.append(getEndTableData());
			html.append(getStartTableData(null, "right", "top", "100%", 1));
			html.append(getHorizontalRule("8", 2));
			html.append(getEndTableData());
		}

		// add the back icon and link
		html.append(getStartTableData(null, "left", "top", "16", 1));
		Address lastAddress = handler.getLastAddress();
		if (lastAddress != null)
		{
			// As with the refresh link, "back" is added to the handler's own Address object.
			lastAddress.addParameter("back", "1");
			html.append(getTextLink(handler.getMessageString("IBACKICON"), lastAddress.getURI()));
		}
		else
		{
			html.append(handler.getMessageString("IBACKDISABLEDICON"));
		}
		html.append(getEndTableData());
		html.append(getStartTableData(null, "right", "top", "100%", 1));
		html.append(getHorizontalRule("8", 2));
		html.append(getEndTableData());
	}
	// add page help icon and link
	html.append(getStartTableData(null, "left", "top", "16", 1));
	if (handler == null)
	{
	}
	else
	{
		String uri;
		if (helpLocation != null) {
			// A help file "help.html" with anchor "S1" yields "help.html#S1"; with no anchor the
			// bare file is used.
			uri = psplHelpURI + "#" + helpLocation;
		} else {
			uri = psplHelpURI;
		}
		// The target name carries the current time so each help click opens a new window instead
		// of reusing one.
		html.append(getLink(handler.getMessageString("IPAGEHELPICON"), uri, "helpFrame"+System.currentTimeMillis(), null));
	}
	html.append(getEndTableData());
	html.append(getEndTableRow());
	html.append(getEndTable());
}

protected void doTrailer()
{
	String trailer = pspl.getTrailer();
	if (trailer != null)
	{
		html.append(getParagraph(""));
		html.append(trailer);
	}
}
						
	/**
	 * Set a refresh in html header.
	 * If this page has a refreshURL set, the method toHtml will add in META tag with
	 * refresh and URL.
	 */

	public void setRefresh(int refreshSeconds, String refreshURL) {
		// Stored boxed so that toString can be called directly when the meta tag is built.
		this.refreshSeconds = new Integer(refreshSeconds);
		this.refreshURL = refreshURL;
	}


}
