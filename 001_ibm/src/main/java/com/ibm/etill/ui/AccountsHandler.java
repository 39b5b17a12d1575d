package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Vector;

/**
 * This handler deals with operations on the framework merchant account objects.
 * This extends the <b>SettingsHandler</b> class to perform
 * final setup for framework objects and perform services
 * specific to merchant accounts. All methods that apply to any
 * framework object are in the <b>SettingsHandler</b>.
 */
public class AccountsHandler extends SettingsHandler implements UIConstants {

 private static String Copyright()
 {
 return
 " Licensed Materials - Property of Acme Systems (c) Copyright Acme Systems " +
 "1997, 2001.  All Rights Reserved.   US Government Users Restricted " +
 "Rights - Use, duplication or  disclosure restricted by GSA ADP " +
 "Schedule Contract with Acme Systems.";
 }
 
    /**
    * Returns a formatted String with the merchant number and merchant account
    * @param obj the framework object for getting data.
    * @return the formatted account name.
    */
    protected String getFormattedAccountName(PSObject obj) {
		Screen screen = adminPspl.getScreen("PSMerchantAccount", getRole());
		if (screen == null) {
			throw new UIException("Admin PSPL is missing screen: " + "PSMerchantAccount");
		}
		Object[] aArgs = {
			currentAddress.getParameter("merchantNumber"),
			currentAddress.getParameter("merchantAccount")
		};
		// The message arguments come from the current address, not from obj, so the name reflects
		// the request parameters; obj is only used when formatting the result against the screen.
		String result = getMessageString("I_ACCOUNT_MSG", aArgs);
		return getFormattedField(screen, obj, result);
    }

    /**
    * Returns a formatted String with the friendly name for the account screen.
    * @return the formatted account screen name.
    */
    protected String getFormattedAccountScreenName() {
		Screen screen = adminPspl.getScreen("PSMerchantAccount", getRole());
		if (screen == null) {
			throw new UIException("Admin PSPL is missing screen: " + "PSMerchantAccount");
		}
		return screen.getName();
    }

    /**
    * Returns the header widget for the accounts screen.
    * @return the header widget; merchants => cassettes => accounts
    */
    private HeadingWidget getHeadingWidget() {
        HeadingWidget h = null;
        String cassetteName = currentAddress.getParameter("cassette");
        String merchantNumber = currentAddress.getParameter("merchantNumber");
        String cassetteIcon = "";
        // A failure to look up the merchant cassette or its icon is swallowed, so the heading is
        // still built with an empty icon string.
        try {
        	cassetteIcon = getCassetteIcon(getMerchantCassette(cassetteName, merchantNumber));
        }
        catch (Exception e) {}
        Address a1 = null;
        a1 = new Address("Merchants");
        h = new HeadingWidget(this, getFormattedMerchantName(), a1);
        Address a2 = new Address("MerchantCassettes");
        a2.addParameter("merchantNumber", merchantNumber);
        a2.addParameter("cassette", cassetteName);
        h.addSubHeading(getFormattedCassetteName(), a2, cassetteIcon);
        Address a3 = new Address("Accounts");
        a3.addParameter("merchantNumber", merchantNumber);
        a3.addParameter("cassette", cassetteName);
        // The accounts level links to the list without a merchantAccount parameter, unlike the
        // account level added by the caller.
        h.addSubHeading(getFormattedAccountScreenName(), a3);
        return h;
    }

    /**
    * Returns the header widget for the accounts screen
    * @param screens the screens
    * @param screen the selected screen
    * @param frameworkObjects the framework objects
    * @param frameworkObject the selected framework object
    * @param cassetteObjects the cassette objects
    * @param cassetteObject the selected cassette object
    * @return the heading widget for the screen; merchants => cassettes => accounts
    */
    protected HeadingWidget getHeadingWidget(Vector screens, Screen screen,
                                         Vector frameworkObjects,
                                         PSObject frameworkObject,
                                         Vector cassetteObjects,
                                         PSObject cassetteObject) {
        // The base heading always runs merchants, then cassette, then the accounts list; the
        // account and screen levels below are appended only when an account object is selected, so
        // the order of subheadings follows the navigation depth.
        HeadingWidget h = getHeadingWidget();
        if (frameworkObject != null) {
            Address a = new Address("Accounts");
            a.addParameter("merchantNumber", currentAddress.getParameter("merchantNumber"));
            a.addParameter("cassette", currentAddress.getParameter("cassette"));
            a.addParameter("merchantAccount", currentAddress.getParameter("merchantAccount"));
            h.addSubHeading(getFormattedAccountName(frameworkObject), a);
            if (screen != null) { // admin merchant object selected
                Address a2 = new Address("Accounts");
                a2.addParameter("merchantNumber", currentAddress.getParameter("merchantNumber"));
                a2.addParameter("cassette", currentAddress.getParameter("cassette"));
                a2.addParameter("merchantAccount", currentAddress.getParameter("merchantAccount"));
                a2.addParameter("screenID", screen.getScreenID());
                h.addSubHeading(screen.getName(), a2);
            }
        }
        // Only a non-null cassetteObject adds a subheading; a list of cassette objects with
        // nothing selected leaves the heading unchanged. The subheading links back to a copy of
        // the current address.
        if (cassetteObjects != null || cassetteObject != null) { // cassette object selected
            if (cassetteObject!=null) { // cassette data object selected
                Address a = new Address(currentAddress);
                h.addSubHeading(getFormattedField(screen, cassetteObject, "-"), a);
            }
        }
        return h;
    }

    /**
    * Gets the name of the operation to query a list of accounts.
    * @return the query accounts operation name
    */
    protected String getQueryOperation() {
        return "QUERYACCOUNTS";
    }

	/**
	* Gets the name of the operation to update a framework account.
	* @return the framework account update operation
	*/
	protected String getFrameworkUpdateOperation() {
		return "MODIFYACCOUNT";
	}

	/**
	* Gets the name of the operation to update a cassette account
	* object.
	* @return the cassette account object update operation
	*/
	protected String getCassetteUpdateOperation() {
		return "MODIFYMERCHANTCASSETTEOBJECT";
	}

	/**
	* Gets the name of the operation to create a framework account.
	* @return the framework account create operation
	*/
	protected String getFrameworkCreateOperation() {
		return "CREATEACCOUNT";
	}

	/**
	* Gets the name of the operation to create a cassette account
	* object.
	* @return the cassette account object create operation
	*/
	protected String getCassetteCreateOperation() {
		return "CREATEMERCHANTCASSETTEOBJECT";
	}

	/**
	* Gets the name of the operation to delete a framework account.
	* @return the framework account delete operation
	*/
	protected String getFrameworkDeleteOperation() {
		return "DELETEACCOUNT";
	}

	/**
	* Gets the name of the operation to delete a cassette account
	* object.
	* @return the cassette account object delete operation
	*/
	protected String getCassetteDeleteOperation() {
		return "DELETEMERCHANTCASSETTEOBJECT";
	}

	/**
	* Gets the name of the framework account screen ID.
	* @return the screen ID of the framework account
	*/
	protected String getFrameworkScreenID() {
		return "PSMerchantAccount";
	}

    /**
    * Returns a display string for the specified field.
    * An empty merchant account name is shown as the merchant number and account.
    *
    * @param field The field to get the value for
    * @param object The API object
    * @return The string value to use
    */
    public String getDisplayString(Field field, PSObject object) {
        String displayString = null;
        if (field.getFieldID().equals("merchantAccountName")) {
            PSProperty prop = object.getProperty("merchantAccountName");
            // A missing property, a null value or a value that is blank after trimming all count
            // as an empty name.
            if (prop == null || prop.getValue() == null ||
            	prop.getValue().toString().trim().equals("")) {
                PSProperty aprop = object.getProperty("merchantAccount");
                PSProperty mprop = object.getProperty("merchantNumber");
                // If either the account or the merchant number property is absent, displayString
                // stays null and the superclass formats the field as usual.
                if (aprop != null && mprop != null) {
					Object[] aArgs = { mprop.getValue(), aprop.getValue() };
					displayString = getMessageString("I_ACCOUNT_MSG", aArgs);
                }
            }
        }

        if (displayString == null) {
            displayString = super.getDisplayString(field, object);
        }
        return displayString;
    }

	/**
	* Add the messages for a disabled merchant, cassette or account.
	* @param messages the vector containing the messages, compose in the vector to
	* be displayed later.
	* @param fwObj the framework object, an account object
	 @throws PaymentServerCommunicationException
	 @throws PaymentServerAuthorizationException
	*/
	protected void addDisabledMessages(Vector messages, PSObject fwObj) throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		// Checks run from the widest scope down: payment server, merchant, cassette, then merchant
		// cassette. Only the first disabled level adds a message, because each branch returns.
		if (!isPaymentServerActive()) { //see if payment server inactive
			messages.addElement(getMessageHtml("IPMDISABLEDA"));
			return;
		}
		// The cast assumes every framework object passed here is a UIMerchantAccount; a null
		// object adds no message beyond the payment server check.
		UIMerchantAccount account = (UIMerchantAccount)fwObj;
		if (account != null) 
		{
            PSMerchant merchant = getMerchant(account.getMerchantNumber());
			if (!merchant.getActive())
			{
				messages.addElement(getMessageHtml("IMDISABLEDA"));
				return;
			}
			if (!isCassetteActive(account.getCassetteName()))
			{
				messages.addElement(getMessageHtml("ICDISABLEDA"));
				return;
			}
            PSMerchantCassetteSettings mcs = getMerchantCassette(account.getCassetteName(), account.getMerchantNumber());
            if (!mcs.getActive())
			{
				messages.addElement(getMessageHtml("IMCDISABLEDA"));
				return;
			}
		}
	}

	/**
	* Adds the start stop button for an account.
	* @param screen the accounts display screen
	* @param detailsWidget the details widget on which to add the button
	* @param fwObj the framework object
	 @throws PaymentServerCommunicationException
	 @throws PaymentServerAuthorizationException
	*/
	protected void addStartStopButton(Screen screen, DetailsWidget detailsWidget, PSObject fwObj) throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
		// Unlike addDisabledMessages, fwObj must not be null here, and the merchant and merchant
		// cassette are fetched before the activity checks run.
		UIMerchantAccount account = (UIMerchantAccount)fwObj;
        PSMerchant merchant = getMerchant(account.getMerchantNumber());
        PSMerchantCassetteSettings mcs = getMerchantCassette(account.getCassetteName(), account.getMerchantNumber());
		// No button is added while any enclosing level is inactive, matching the messages added by
		// addDisabledMessages.
		if (isPaymentServerActive() && isCassetteActive(account.getCassetteName()) && 
				merchant.getActive() && mcs.getActive()) //add start/stop button if active
		{
			// An account must be both enabled and active to offer "stop"; any other combination
			// offers "start".
			if (account.getAccount().getEnabled() && account.getAccount().getActive())
			{
				detailsWidget.addButton(screen.getAction("stop", getRole()));
			}
			else {
				detailsWidget.addButton(screen.getAction("start", getRole()));
			}
		}
	}
}
