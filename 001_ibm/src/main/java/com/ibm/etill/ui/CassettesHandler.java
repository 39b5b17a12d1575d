/*
 * Adapts the settings handler for cassettes: it supplies the screen ID "PSCassette", the CAL
 * operation names for querying and changing cassettes and their system objects, and a
 * CassetteListWidget for the list view. Creating or deleting a cassette itself is refused with a
 * UIException; only system cassette objects can be created or deleted. It also builds the heading
 * trail for the screens. When the Payment Server is not active, it adds a disabled message and
 * leaves out the start/stop button.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Vector;

/**
 * This class provides methods for showing the list of cassettes and the
 * cassette details screen.
 *
 */
public class CassettesHandler extends SettingsHandler implements UIConstants {

   private static final String COPYRIGHT = " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems." ;

   /**
    * Needs the "PSCassette" screen for the current role in the admin PSPL; without it a
    * UIException is thrown.
    */
   protected HeadingWidget getHeadingWidget() {
      Screen screen = adminPspl.getScreen("PSCassette", getRole());
      if (screen == null) {
         throw new UIException("Admin PSPL is missing screen: " + "PSCassette");
      }

      return new HeadingWidget(this, screen.getName(), new Address("Cassettes"));
   }

   /**
    * Builds the heading trail. It starts with the cassettes heading, adds the cassette from the
    * current address's "cassette" parameter and, when there is more than one screen, adds the
    * current screen. When a cassette object is given, it ends with that object.
    */
   protected HeadingWidget getHeadingWidget(Vector screens, Screen screen, Vector frameworkObjects, PSObject frameworkObject, Vector cassetteObjects, PSObject cassetteObject) {
      HeadingWidget heading = getHeadingWidget();
      if (frameworkObject != null) {
         String cassetteName = currentAddress.getParameter("cassette");
         String cassetteIcon = "";
         // Icon lookup errors are swallowed, leaving an empty icon so the subheading is still
         // added.
         try {
            cassetteIcon = getCassetteIcon(getCassette(cassetteName));
         } catch (Exception e) {
			// Ignore this exception at this time
         }

         Address cassetteAddress = new Address("Cassettes");
         cassetteAddress.addParameter("cassette", cassetteName);
         heading.addSubHeading(getFormattedCassetteName(), cassetteAddress, cassetteIcon);
         // With exactly one screen, the cassette subheading already leads to it, so no screen
         // subheading is added; for example, three screens add one that carries "screenID".
         if (screen != null && screens!= null && screens.size() != 1) {
            Address screenAddress = new Address("Cassettes");
            screenAddress.addParameter("cassette", cassetteName);
            screenAddress.addParameter("screenID", screen.getScreenID());
            heading.addSubHeading(screen.getName(), screenAddress);
         }
      }
      if (cassetteObjects != null || cassetteObject != null) {
         if (cassetteObject != null) {
            // Links to a copy of the current address, so later changes to the copy do not change
            // currentAddress.
            Address currentCopy = new Address(currentAddress);
            heading.addSubHeading(getFormattedField(screen, cassetteObject, "-"), currentCopy);
         }
      }

      return heading;
   }

   protected String getQueryOperation() {
      return "QUERYCASSETTES";
   }

   protected String getFrameworkUpdateOperation() {
      return "MODIFYCASSETTE";
   }

   protected String getCassetteUpdateOperation() {
      return "MODIFYSYSTEMCASSETTEOBJECT";
   }

   protected String getFrameworkCreateOperation() {
      // Always throws: the list cannot offer a way to create a cassette itself.
      throw new UIException("Cannot create cassettes from the user interface");
   }

   protected String getCassetteCreateOperation() {
      return "CREATESYSTEMCASSETTEOBJECT";
   }


   protected String getFrameworkDeleteOperation() {
      throw new UIException("Cannot delete cassettes from the user interface");
   }

   protected String getCassetteDeleteOperation() {
      return "DELETESYSTEMCASSETTEOBJECT";
   }


   protected String getFrameworkScreenID() {
      return "PSCassette";
   }

   protected ListWidget getListWidget(Screen screen, Vector objects) {
      CassetteListWidget widget = new CassetteListWidget(this, screen, objects);
      return widget;
   }


    /**
     * Adds the message to be shown on the details screen when the Payment
     * Server is not active.
     * @param messages Vector of messages that should be displayed on details screen.
     * @param fwObj Object on the screen.
     * @exception PaymentServerCommunicationException,
     * PaymentServerAuthorizationException
     */

   protected void addDisabledMessages(java.util.Vector messages, PSObject fwObj)
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException {

      // The disabled message is added only when the server reports it is not active; otherwise the
      // messages vector is left unchanged.
      if (!isPaymentServerActive()) {
	     messages.addElement(getMessageHtml("IPMDISABLEDC"));
      }
      
      return;
   }


   protected void addStartStopButton(Screen screen, DetailsWidget detailsWidget, PSObject fwObj)
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException {

	  // When the server is inactive, neither button is shown.
	  if (!isPaymentServerActive()) {
		 return;
	  }

	  Boolean active = (Boolean) fwObj.getPropertyValue("active");
	  Boolean enabled = (Boolean) fwObj.getPropertyValue("enabled");
	  // Stop is offered only when the cassette is both enabled and active; for example, enabled
	  // true with active false shows start.
	  if (enabled.booleanValue() && active.booleanValue()) {
	     detailsWidget.addButton(screen.getAction("stop", getRole()));
	  } else {
	     detailsWidget.addButton(screen.getAction("start", getRole()));
	  }

   }

}
