package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.ui.pspl.Field;

import java.util.Vector;

public class HeadingWidget extends HtmlWidget {    
    private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor " 
        + "(c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.  " 
        + " US Government Users Restricted Rights - Use, duplication or "
        + " disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";

    /**
     * These three vectors run in parallel: index i in each holds the title, address and icon of
     * one sub-heading. addSubHeading is the only method that adds to them, and it adds to all
     * three, so their sizes stay equal.
     */
    private Vector titles = new Vector();
    private Vector addresses = new Vector();
    private Vector icons = new Vector();

    /**
     * Constructs a heading widget.
     *
     * @param handler     the widget's handler
     * @param title       title of this heading
     * @param a           address pointed to by this widget
     */
    public HeadingWidget(Handler handler, String title, Address a) {
        // An empty icon string adds nothing before the title in toHtml.
        this(handler, title, a, "");
    }

    /**
     * Constructs a heading widget.
     *
     * @param handler     the widget's handler
     * @param title       title of this heading
     * @param a           address pointed to by this widget
     * @param icon        an image preceding the title
     */
    public HeadingWidget(Handler handler, String title, Address a, String icon) {
        super(handler);
        // The constructor's title becomes sub-heading 0, so every heading has at least one entry.
        addSubHeading(title, a, icon);
    }

    /**
     * Adds a sub-heading to this heading.
     *
     * @param title       title of this heading
     * @param a           address pointed to by this widget
     */
    public void addSubHeading(String title, Address a) {
        addSubHeading(title, a, "");
    } 

    /**
     * Adds a sub-heading to this heading.
     *
     * @param title       title of this heading
     * @param a           address that is pointed to when the user clicks on this heading
     * @param icon        an image preceding the title
     */
    public void addSubHeading(String title, Address a, String icon) {
        titles.addElement(title);
        addresses.addElement(a);
        icons.addElement(icon);
    } 

    /**
     * Adds a sub-heading to this heading based on a field and an object.
     * The title to be displayed for this sub-heading is based on the Field and the PSObject
     *
     * @param field       the Field that describes how to construct title of this heading
     * @param object      the PSObject that defines the title of this heading
     * @param a           address that is pointed to when the user clicks on this heading
     */
    public void addSubHeading(Field field, PSObject object, Address a) {
        addSubHeading(getDisplayString(field, object), a, "");
    }

    /**
     * Adds a sub-heading to this heading based on a field and an object.
     * The title to be displayed for this sub-heading is based on the Field and the PSObject
     *
     * @param field       the Field that describes how to construct title of this heading
     * @param object      the PSObject that defines the title of this heading
     * @param a           address that is pointed to when the user clicks on this heading
     * @param icon        an image preceding the title
     */
    public void addSubHeading(Field field, PSObject object, Address a, String icon) {
        addSubHeading(getDisplayString(field, object), a, icon);
    }

    /**
     * Converts this widget into HTML.
     * @return a String containing HTML representing this widget
     */
    public String toHtml() {
        // Colours cycle by depth, so the sixth sub-heading (i=5) reuses the first colour,
        // "#565665".
        String[] colors = {"#565665", "black", "purple","darkblue", "darkgreen"};
        StringBuffer page = new StringBuffer("<h2>");
        String tab = "&nbsp;&nbsp;";
        String indent = "";
        int numberOfHeadings = addresses.size();

        for (int i=0; i< numberOfHeadings; i++) {
            Address address = (Address) addresses.elementAt(i);
            String title = (String) titles.elementAt(i);
            // The icon is put in front of the encoded title without encoding, so it must already
            // be valid HTML.
            String icon = (String) icons.elementAt(i);
            // A null address renders the sub-heading as plain coloured text instead of a link.
            if (address != null) {
                                    page.append(getTextLink(
                                                                                                   icon + encodeString(title), 
                                                                                                address.getURI(), 
                                                                                          colors[i%colors.length]));
            } else {
                                    page.append(getText(
                                                                                            icon + encodeString(title), 
                                                                                    colors[i%colors.length]));
            }
            // Each level gets two more non-breaking spaces than the one before, so sub-heading 2
            // is indented by four.
            indent = indent + tab;
            // No line break follows the last sub-heading, so "</h2>" comes right after its text.
            if (i < numberOfHeadings-1) {
                page.append("<br>" +indent);                
            }
        }
        
        page.append("</h2>");

        return page.toString();
    }
    
}
