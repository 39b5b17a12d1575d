package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Vector;

/**
 * A <code>MerchantCassettesHandler</code> handles the Maintain 
 * Merchant Cassettes page.  It inherits most of the behavior needed
 * for this page from its superclass SettingsHandler.  
 */
public class MerchantCassettesHandler extends SettingsHandler {

  private static String Copyright() {
  	return (" Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001." +
  	  "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
  	  " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
  }

	/**
	 * Private method to return the <code>HeadingWidget</code> describing
	 * the assigned Merchant for the current page.
	 * @return the is <code>HeadingWidget</code> describing the assigned merchant.
	 */
	private HeadingWidget getHeadingWidget() {
		HeadingWidget h = null;
		Address a = new Address("Merchants");
		a.addParameter("merchantNumber", currentAddress.getParameter("merchantNumber"));
		// Only the "psadmin" role gets the merchant name as a link back to the Merchants page;
		// other roles see plain text.
		boolean makeLink = getRole().equals("psadmin");
		h = new HeadingWidget(this, getFormattedMerchantName(), 
			makeLink ? a : null);
		return (h);
	}
    
  /**
	 * Method to create and return the <code>HeadingWidget</code> for this
	 * handler.
	 * @return the <code>HeadingWidget</code> for this handler.
	 * @param screens The optional list of Screens supported by all
	 * assigned Cassettes, or null if only a Cassette Object is specified.
	 * @param screen Cassette Screen Definition representing the Cassette 
	 * Configuration currently selected within this page, or null if none.
	 * @param frameworkObjects The optional list of 
	 * MerchantCassetteConfiguration objects assigned to this merchant, or
	 * null if no framework details are to be shown.
	 * @param frameworkObject The MerchantCassetteConfiguration object 
	 * curently selected within this page, or null if none.
	 * @param cassetteObjects The optional list of Cassette Objects
	 * assigned to this merchant, or null if no Cassette is specified.
	 * @param cassetteObject The Cassette Object currently selected within
	 * this page, or null if none.
	 */
	protected HeadingWidget getHeadingWidget(Vector screens, 
	  Screen screen,
	  Vector frameworkObjects, 
	  PSObject frameworkObject,
	  Vector cassetteObjects, 
	  PSObject cassetteObject) {
	      
     if (Trace.isAnyoneTracing())
			 Trace.traceFunctionEntry("MPFUI", "MerchantCassettesHandler.getHeadingWidget");

		// The merchant heading is always the root; the cassette and screen levels below are
		// appended to it in order.
		HeadingWidget h = getHeadingWidget();
		
		// If a merchant cassette object is selected then insert it into 
		// the hierachy.									         	
		if (frameworkObject != null) {

			String cassetteName = currentAddress.getParameter("cassette");
			String merchantNumber = currentAddress.getParameter("merchantNumber");

			// Stays empty if the lookup throws, so the sub-heading is drawn without an icon rather
			// than failing the page.
			String cassetteIcon = "";
			try {
				cassetteIcon = getCassetteIcon( getMerchantCassette( cassetteName, merchantNumber ) );
			} catch ( Exception e ) {
			}

			Address a = new Address("MerchantCassettes");
			a.addParameter("merchantNumber", currentAddress.getParameter("merchantNumber"));
			a.addParameter("cassette", currentAddress.getParameter("cassette"));
			h.addSubHeading(getFormattedCassetteName(), a, cassetteIcon);
			
			// If a cassette configuration screen is selected, then insert it into
			// the hierarchy.
			if (screen != null && screens != null) {
				// With exactly one screen its name adds nothing, so the screen level is shown only
				// when there is a choice of screens.
				if (screens.size() != 1) {
					Address a2 = new Address("MerchantCassettes");
					a2.addParameter("merchantNumber", currentAddress.getParameter("merchantNumber"));
					a2.addParameter("cassette", currentAddress.getParameter("cassette"));
					a2.addParameter("screenID", screen.getScreenID());
					h.addSubHeading(screen.getName(), a2);
				}
			}
		}

		// If a CassetteObject is selected (or about to be deleted), then insert it
		// into the hierarchy.
		if (cassetteObjects != null || cassetteObject != null) {
			
			if (cassetteObject != null) {
				// Copies the current address so the cassette object heading links back to this
				// exact page with all its parameters.
				Address a = new Address(currentAddress); 
				h.addSubHeading(this.getFormattedField(screen, cassetteObject, "Cassette Object"), a);
			}
		}

 		// Entry and exit tracing are checked separately, so a trace started mid-call may show an
 		// exit without an entry.
 		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPFUI", "MerchantCassettesHandler.getHeadingWidget");
	  return(h);
  }
	
	/** Implements method defined in the superclass. */
	protected String getQueryOperation() {
		return ("QUERYPAYSYSTEMS");
	}

	/** Implements method defined in the superclass. */
	protected String getFrameworkUpdateOperation() {
		return ("MODIFYPAYSYSTEM");
	}

	/** Implements method defined in the superclass. */
	protected String getCassetteUpdateOperation() {
		return ("MODIFYMERCHANTCASSETTEOBJECT");
	}
	
	/** Implements method defined in the superclass. */
	protected String getFrameworkCreateOperation() {
		// Merchant cassettes cannot be created here, so any create path for framework objects ends
		// in this exception.
		throw new UIException("Cannot create merchant cassettes from the user interface");
	}

	/** Implements method defined in the superclass. */
	protected String getCassetteCreateOperation() {
		return ("CREATEMERCHANTCASSETTEOBJECT");
	}

	/** Implements method defined in the superclass. */
	protected String getFrameworkDeleteOperation() {
		// Framework deletes are refused the same way as creates, with the same message text.
		throw new UIException("Cannot create merchant cassettes from the user interface");
  }
	
	/** Implements method defined in the superclass. */
	protected String getCassetteDeleteOperation() {
		return ("DELETEMERCHANTCASSETTEOBJECT");
	}

	/** Implements method defined in the superclass. */
	protected String getFrameworkScreenID() {
		return ("PSMerchantCassetteSettings");
	}

	/**
	 * Creates the <code>Address</code> to be used for the menu item with
	 * arrow link for a field in this page. Defined using class
	 * <code>Address</code> to represent the parameters needed from the 
	 * current page.
	 *
	 * @param screen		the <code>Screen</code> that is the container 
	 * (parent) for this object in the PSPL file.
	 * @param object		the <code>PSMerchantCassetteSettings</code> for this page.
	 * @return the <code>Address</code> value for the menu item generated
	 * for the provided <code>Field</code>.
	 *
	 */
	public Address createMenuItemAddress(Screen screen,
		PSObject object) {
			
		Address a = null;
			
		// Account entries leave this page for the Accounts page, keyed by merchant and cassette;
		// every other screen uses the superclass address.
		if (screen.getScreenID().equals("PSMerchantAccount")) {
			// The cast assumes this page only ever passes merchant cassette settings for the
			// account screen.
			PSMerchantCassetteSettings mcs = (PSMerchantCassetteSettings)object;
			a = new Address("Accounts");
			a.addParameter("merchantNumber", mcs.getMerchantNumber());
			a.addParameter("cassette", mcs.getCassetteName());
		}
		else
			a = super.createMenuItemAddress(screen, object);

		return a;
	}
	
	/** Refines abstract method defined in the superclass. */
	protected void addDisabledMessages(Vector messages, PSObject fwObj) 
		throws PaymentServerCommunicationException, 
			PaymentServerAuthorizationException {
				
		// Checked from the widest scope inward, and only the first disabled level gets a message:
		// payment server, then merchant, then cassette.
		if (!isPaymentServerActive()) {
			messages.addElement(getMessageHtml("IPMDISABLEDMC")); 
			return;
		}
		PSMerchantCassetteSettings mcs = (PSMerchantCassetteSettings)fwObj;
		PSMerchant merchant = getMerchant(mcs.getMerchantNumber());
		if (!merchant.getActive()) {
			messages.addElement(getMessageHtml("IMDISABLEDMC"));
			return;
		}
		if (!isCassetteActive(mcs.getCassetteName())) {
			messages.addElement(getMessageHtml("ICDISABLEDMC"));
			return;
    }
	}
	
	/** Refines abstract method defined in the superclass. */
	protected void addStartStopButton(Screen screen, 
		DetailsWidget detailsWidget, PSObject fwObj) 
		throws PaymentServerCommunicationException, 
			PaymentServerAuthorizationException {
				
		PSMerchantCassetteSettings mcs = (PSMerchantCassetteSettings)fwObj;
		PSMerchant merchant = getMerchant(mcs.getMerchantNumber());
		// No start or stop button is offered while the server, the cassette or the merchant is
		// inactive.
		if (!isPaymentServerActive() || 
			!isCassetteActive(mcs.getCassetteName()) ||
			!merchant.getActive())
			return;
		// Stop appears only when the settings are both enabled and active; any other mix offers
		// start.
		if (mcs.getEnabled() &&
			mcs.getActive())
			detailsWidget.addButton(screen.getAction("stop", 
				getRole()));
		else
			detailsWidget.addButton(screen.getAction("start",
				getRole()));
    }  
}
