package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the menu for the user interface. The menu is a list of maintenance
 * and list page requests.
 */
public class MenuWidget extends HtmlWidget 
   implements UIConstants {

   protected Vector screens;
   protected PSObject object;

   /** 
    *Get Copyright
    */
    private static String Copyright() {return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";}


   /**
    * Constructor.
    * @param handler the <code>Handler</code> that is constructing this
    * widget.
    * @param screens a Vector of all the Screens in the PSPL
    * that are visible to this menu.
    * @param object the <code>PSObject</code> for this menu. This can be
    * <code>null</code>.
    */
   public MenuWidget(Handler handler, Vector screens, PSObject object) {
      super(handler);
      this.screens = screens;
      this.object = object;
   }


   public String toHtml() {
		// Appends to the shared html buffer, so calling toHtml twice repeats the whole menu.
		html.append(getStartTable("", 0, 1, 2));
		html.append(getStartTableRow());

		html.append(getTableHeader(null, 
								   handler.getMessageString("ISETTINGS"), 
								   "left", "top", "30%", 1));

		html.append(getTableHeader(null, 
								   handler.getMessageString("IDESCRIPTION"), 
								   "left", "top", "70%", 1));
		html.append(getEndTableRow());
		

		for (Enumeration e = screens.elements(); e.hasMoreElements();) {
			Screen screen = (Screen)e.nextElement();
			// Screens without a name are left out of the menu, since the name is the link text.
			if (screen.getName() != null) {
				html.append(getStartTableRow());
				
				// The menu object may be null; the handler builds each item's address from the
				// screen and it.
				Address menuItemAddress = handler.createMenuItemAddress(screen, object);
				html.append(getTableData(null,
										 getLink(screen.getName(),
												 menuItemAddress.getURI(),
												 null, null),
										 "left", "top"));
				html.append(getTableData(null,
										 screen.getShortHelp(),
										 "left", "top"));
				html.append(getEndTableRow());
			}
		}
	
		html.append(getEndTable());
		

        return html.toString();
    }

}
