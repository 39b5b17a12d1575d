/*
 * Lets a user list, view, create and delete event listeners on the admin screen. handle works out
 * the screen type from request parameters and runs any pressed add, create or delete button, which
 * may change the screen type or add messages. It then queries listeners for the list or detail
 * view and renders the result with showScreen. The request values and results live in instance
 * fields that handle resets at the start of each call, so the private methods must run within
 * handle, in that order.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSEventListener;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

public class EventsHandler extends Handler implements UIConstants {
	/**
	 * Values of screenType, which selects the view showScreen builds; NEW shows an empty creation
	 * form.
	 */
	private static final int LIST = 0;
	private static final int DETAILS = 1;
	private static final int NEW = 2;

  private Screen screen;
	private Vector eventListeners;
		
	private int screenType;
	/**
	 * HTML message strings collected during one request and shown at the top of the form.
	 */
	private Vector msgCodes;
  
	private String merchantNumber;
	private String eventType;
	private String cassetteName;	
	private String listenerURL;
 	
  private static String Copyright() {
      return " Licensed Materials - Property of Acme Widgets (c) Copyright Acme Widgets 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Widgets.";
  }

  public void handle() throws PaymentServerAuthorizationException,
                              PaymentServerCommunicationException {

    screen = adminPspl.getScreen("PSEventListener", getRole());

    screenType = -1;
    msgCodes = new Vector();

		eventType = currentAddress.getParameter("eventType");
		cassetteName = currentAddress.getParameter("cassette");
		listenerURL = currentAddress.getParameter("listenerURL");
		merchantNumber = currentAddress.getParameter("merchantNumber");

		// The detail view needs the key for the event type: type "3" needs only a listener URL,
		// type "1" also a merchant number, type "2" also a cassette. Any other mix shows the list.
		if ((eventType != null && eventType.equals("3") && listenerURL != null)||
			  (eventType != null && eventType.equals("1") && listenerURL != null && merchantNumber != null)	||
			  (eventType != null && eventType.equals("2") && listenerURL != null && merchantNumber != null && cassetteName != null)) {
			screenType = DETAILS;
		} else {
			screenType = LIST;
		}

    try {

			if ( isButtonPressed("add") ) {
		      screenType = NEW;      
			} else if ( isButtonPressed("create") ) {
				handleCreate();
			} else if ( isButtonPressed("delete") ) {
				handleDelete();
			}

		} finally {
			endButtonProcessing();
    }

    if ( screenType == LIST || screenType == DETAILS ) {
      boolean success = queryEventListeners();

      // A detail query that succeeds but finds nothing means the listener no longer exists, so the
      // user gets a message naming its URL and the list is queried again. The filter fields are
      // cleared so the page does not keep pointing at the deleted listener.
      if ( success && screenType == DETAILS && eventListeners.size() == 0 ) {
        Object[] args = new Object[1];
        args[0] = listenerURL;
        msgCodes.addElement(getMessageHtml("ENOLONGEREL", args));

        screenType = LIST;
		eventType = null;
		listenerURL = null;
		cassetteName = null;
        queryEventListeners();
      }
    } 

    showScreen();
  }

  /**
   * Asks for listeners by the exact key in the detail view, or for all the user's associated
   * merchants otherwise. It rebuilds eventListeners from the response even when the primary code
   * is non-zero, adding that error message. Returns true only for a primary code of zero.
   */
  private boolean queryEventListeners() throws PaymentServerAuthorizationException,
                                               PaymentServerCommunicationException {
    CALWorkItem wi = new CALWorkItem("QUERYEVENTLISTENERS", getUserid(), getPassword(), getPMAuthObject());

    if ( screenType == DETAILS ) {

			if ( eventType != null && eventType.equals("3") && listenerURL != null) {
				wi.addToParameters("EVENTTYPE", eventType);
				wi.addToParameters("LISTENERURL", listenerURL);
			} else if ( eventType != null && eventType.equals("1") && listenerURL != null && merchantNumber != null) {
				wi.addToParameters("EVENTTYPE", eventType);
				wi.addToParameters("LISTENERURL", listenerURL);
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
			} else if ( eventType != null && eventType.equals("2") && listenerURL != null && merchantNumber != null && cassetteName != null) {
				wi.addToParameters("EVENTTYPE", eventType);
				wi.addToParameters("LISTENERURL", listenerURL);          
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);          
				wi.addToParameters("CASSETTENAME", cassetteName);
			}
    } else {
        addAssociatedMerchantNumbersToWorkItem(wi);
    }
  
    PaymentServerResponse result = getResult(wi, true);
    short prc = result.getPrimaryRC();

    if ( prc != 0 ) {
      short src = result.getSecondaryRC();
      msgCodes.addElement(getMessageHtml(prc,src));
    }

    eventListeners = new Vector();

    for (Enumeration e = result.getObjects(); e.hasMoreElements(); ) {
      eventListeners.addElement(e.nextElement());
    }

    // Sorted by the screen's fields, using the sort settings in the current address and the
    // collator locale, so the list order follows the user's choice.
    sort(eventListeners, screen, currentAddress, getCollatorLocale());
    
    return prc == 0;
  }

  private void showScreen() {

    HeadingWidget h = new HeadingWidget(this, 
                                        screen.getName(), 
                                        new Address("Events"));

    HtmlView view = new HtmlView(this, screen, h);

		// The current address's parameter fields go into the form, so a button post keeps the same
		// event type, URL, merchant and cassette context.
		String startForm = Html.getStartForm(currentAddress.getHandlerName()) + currentAddress.getParameterFields();
		
		HtmlWidget sfw = new HtmlWidget(this, startForm);
    view.addWidget(sfw);

    for (Enumeration e = msgCodes.elements(); e.hasMoreElements(); ) {
      String msg = (String)e.nextElement();

      if ( msg != null )
        view.addWidget(new HtmlWidget(this,msg));
    }

    if ( screenType == DETAILS ) {
      PSEventListener evl = null;

      if ( eventListeners != null && eventListeners.size() != 0 ) {
          evl = (PSEventListener)eventListeners.firstElement();
      }

      Address detailsAddress = new Address("Events");
			detailsAddress.addParameter("eventType", eventType);
			detailsAddress.addParameter("listenerURL", listenerURL);
      if ( merchantNumber != null ) {
          detailsAddress.addParameter("merchantNumber", merchantNumber);
      }

      if ( cassetteName != null ) {
          detailsAddress.addParameter("cassette", cassetteName);
      }

      h.addSubHeading(screen.getField("eventType", getRole()),
                      evl,
                      detailsAddress);

      DetailsWidget widget = new DetailsWidget(this, screen, evl, false, detailsAddress);
      view.addWidget(widget);

      widget.addButton(screen.getAction("update", getRole()));
    } else if ( screenType == NEW ) {
    	DetailsWidget widget = new DetailsWidget(this, screen, null, false, currentAddress);
      view.addWidget(widget);

    	widget.addButton(screen.getAction("create", getRole()));
    } else if ( screenType == LIST ) {
    	ListWidget listWidget = new ListWidget(this, screen, eventListeners, 
		    				               currentAddress, true);
    	view.addWidget(listWidget);

    	listWidget.addButton(screen.getAction("add", getRole()));
    	// Delete is offered only when the list has rows to select.
    	if ( eventListeners.size() > 0 )
    		listWidget.addButton(screen.getAction("delete", getRole()));
    } else {
        throw new UIException("Error in EventsHandler logic");
    }

		HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);
    
		view.toHtml(out);
  }

  /**
   * Reads the form fields, turning blank values into null, and picks the create operation by event
   * type. Every posted field the screen defines is forwarded under its update ID. A primary error
   * reopens the NEW form through the add button; a warning-level secondary code is shown in place
   * of the success message.
   */
  private void handleCreate() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

		eventType = currentAddress.getField("eventType");
		listenerURL = currentAddress.getField("listenerURL");
		if(listenerURL != null && listenerURL.trim().equals(""))
			listenerURL = null;
		cassetteName= currentAddress.getField("cassette");
		if(cassetteName != null && cassetteName.trim().equals(""))
			cassetteName = null;
		merchantNumber = currentAddress.getField("merchantNumber");
		if(merchantNumber != null && merchantNumber.trim().equals(""))
			merchantNumber = null;

    String op = eventType != null && eventType.equals("3")?
                "CREATESNMEVENTLISTENER" : "CREATEMEREVENTLISTENER";

    CALWorkItem wi = new CALWorkItem(op, getUserid(), getPassword(), getPMAuthObject());

    for (Enumeration e = currentAddress.getFieldKeys(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      Field field = screen.getField(key, getRole());

      if (field != null) {
        for (Enumeration f = currentAddress.getFields(key).elements(); f.hasMoreElements(); ) {
          String value = (String)f.nextElement();

          // Blank entries and the placeholder value NONE are skipped, so an empty selection is not
          // sent; a field posted several times adds one parameter per value.
          if ( value.equals("NONE") || value.trim().equals("") ) {
            continue;
          }
          wi.addToParameters(field.getUpdateID(), value);
        }
      }
    }

    PaymentServerResponse result = getResult(wi, true);	
    short prc = result.getPrimaryRC();
    short src = result.getSecondaryRC();

    if ( prc != 0 ) {
      msgCodes.addElement(getMessageHtml(prc, src));

      screenType = NEW;
      // Marks add as the pressed button so the creation form is shown again with the entered
      // values.
      currentAddress.setSafeButton("add");
    } else if ( src > 0 ) {

      msgCodes.addElement(getMessageHtml(prc, src));
    } else {
      msgCodes.addElement(getMessageHtml("ICEVOK"));
    }
  }


  /**
   * Deletion takes two posts: the first with a selection asks for confirmation, and only the
   * confirmed post sends the delete work items. Each selected row is a vector of key values lined
   * up by index with the screen's key fields.
   */
  private void handleDelete() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

    Enumeration selEnum = currentAddress.getSelects();

    if ( !selEnum.hasMoreElements() ) {
      msgCodes.addElement(getMessageHtml("ENOSELECTION"));
    } else if ( currentAddress.hasConfirmation() ) {
      Vector workItems = new Vector();

      while ( selEnum.hasMoreElements() ) {
        Vector keyValues = (Vector)selEnum.nextElement();
        Vector keyFields = screen.getKeyFields();

		// The first key value is the event type, and it picks the delete operation for that row.
		String et = keyValues.elementAt(0).toString();

        String op = 
          et != null && et.equals("3")?
          "DELETESNMEVENTLISTENER" : "DELETEMEREVENTLISTENER";

        CALWorkItem wi = new CALWorkItem(op, getUserid(), getPassword(), getPMAuthObject());

        for (int i = 0; i < keyFields.size(); i++) {
          Field keyField = (Field)keyFields.elementAt(i);
          String keyValue = keyValues.elementAt(i).toString();

          // An empty key value is sent only for fields marked to send empty values.
          if ( keyField.isSendEmptyValue() || !keyValue.trim().equals("") ) {		  
           wi.addToParameters(keyField.getUpdateID(), keyValue);
          }
        }

        workItems.addElement(wi);
      }		


      CALWorkHandlerResults result = getResults(workItems, true);

      int errors = 0;

      for (Enumeration f = result.getCompletedWorkItems(); f.hasMoreElements(); ) {

        CALWorkItem wi = (CALWorkItem)f.nextElement();
        PaymentServerResponse resp = result.getResult(wi);
        short prc = resp.getPrimaryRC();
        short src = resp.getSecondaryRC();

        // A primary code of 2 is not counted as an error. The loop stops at the first other
        // failure, so at most one error message is added, and the success message appears only
        // when no item failed.
        if ( prc != 0 &&
             prc != 2 ) {
          errors++;
          msgCodes.addElement(getMessageHtml(prc, src));
          break;
        }
      }

      if ( errors == 0 ) {
        msgCodes.addElement(getMessageHtml("IDELOK"));
      }

    } else {
      currentAddress.requestConfirmation();			
      msgCodes.addElement(getMessageHtml("WDELCONF"));
    }
  }

}
