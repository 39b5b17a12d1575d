package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class FinancialHandler extends Handler {
    private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor " 
        + "(c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.  " 
        + " US Government Users Restricted Rights - Use, duplication or "
        + " disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";

    // The objects returned by the search handler
    private Vector objects;

    protected String SCREEN_NAME;
    protected String RESULTS_SCREEN_NAME;
    protected String HANDLER_ADDRESS;
    protected String RESULTS_SCREEN_MERCHANTNUMBER;
    protected String RESULTS_SCREEN_PRIMARY_KEY;
    protected String RESULTS_SCREEN_SECONDARY_KEY; // may be null, to indicate no key is linked

    protected String DETAILS_HANDLER_ADDRESS;
    protected String NONE_SELECTED_MESSAGE;

    protected String ACTION_ALL_BUTTON_NAME;
    protected String ACTION_SELECTED_BUTTON_NAME; 
    protected String SECONDARY_ACTION_ALL_BUTTON_NAME;     // may be null, to indicate not present
    protected String SECONDARY_ACTION_SELECTED_BUTTON_NAME;// may be null, to indicate not present
    protected String RETURN_TO_X_SCREEN; // this should be one of the RETURN_TO_X_SCREEN types of strings,
    // it should describe the screen that we will return to after
    // this action is completed.
    protected String TOO_MANY_TO_DISPLAY; // message shown when there are more objects than can be displayed

    public FinancialHandler(String SCREEN_NAME,
        String RESULTS_SCREEN_NAME,
        String HANDLER_ADDRESS,
        String RESULTS_SCREEN_MERCHANTNUMBER,
        String RESULTS_SCREEN_PRIMARY_KEY,
        String RESULTS_SCREEN_SECONDARY_KEY,
        String DETAILS_HANDLER_ADDRESS,
        String NONE_SELECTED_MESSAGE,
        String ACTION_ALL_BUTTON_NAME,
        String ACTION_SELECTED_BUTTON_NAME,
        String SECONDARY_ACTION_ALL_BUTTON_NAME,
        String SECONDARY_ACTION_SELECTED_BUTTON_NAME,
        String RETURN_TO_X_SCREEN,
        String TOO_MANY_TO_DISPLAY
    ) {
        // Parameter variable assignments
        this.SCREEN_NAME = SCREEN_NAME;
        this.RESULTS_SCREEN_NAME = RESULTS_SCREEN_NAME;
        this.HANDLER_ADDRESS = HANDLER_ADDRESS;
        this.RESULTS_SCREEN_MERCHANTNUMBER = RESULTS_SCREEN_MERCHANTNUMBER;
        this.RESULTS_SCREEN_PRIMARY_KEY = RESULTS_SCREEN_PRIMARY_KEY;
        this.RESULTS_SCREEN_SECONDARY_KEY = RESULTS_SCREEN_SECONDARY_KEY;
        this.DETAILS_HANDLER_ADDRESS = DETAILS_HANDLER_ADDRESS;
        this.NONE_SELECTED_MESSAGE = NONE_SELECTED_MESSAGE;
        this.ACTION_ALL_BUTTON_NAME = ACTION_ALL_BUTTON_NAME;
        this.ACTION_SELECTED_BUTTON_NAME = ACTION_SELECTED_BUTTON_NAME;
        this.SECONDARY_ACTION_ALL_BUTTON_NAME = SECONDARY_ACTION_ALL_BUTTON_NAME;
        this.SECONDARY_ACTION_SELECTED_BUTTON_NAME = SECONDARY_ACTION_SELECTED_BUTTON_NAME;
        this.RETURN_TO_X_SCREEN = RETURN_TO_X_SCREEN;
        this.TOO_MANY_TO_DISPLAY = TOO_MANY_TO_DISPLAY;
    }

    /**
     * Restores the previously saved list of objects from the session.
     */
    protected void restoreData() {
        Object savedSessionData = 
            getFromSession("TEMP." + getClass().getName());
        if (savedSessionData != null) {
            objects = (Vector)savedSessionData;
        }
    }

    public void handle() 
    throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        // Get the results of an operation still in progress, if any
        CALWorkHandlerResults results = getInProgressResults();

        // This is a "try...finally" block to ensure that endButtonProcessing() is called
        // even when we return from the middle of this method.
        try {

            // If there are no results, determine how the handler was called and take appropriate action
            if (results == null) {
                // If the "actionSelected" button was pressed...
                if (isButtonPressed(ACTION_SELECTED_BUTTON_NAME)) {
                    // results is always null on this path; the handlers replace it with whatever
                    // actionObjects returns.
                    handleActionSelected(results, ACTION_SELECTED_BUTTON_NAME);
                // Else if the "actionAll" button was pressed...
                } else if (isButtonPressed(ACTION_ALL_BUTTON_NAME)) {
                    handleActionAll(results, ACTION_ALL_BUTTON_NAME);
                } else
                // Else if the "secondaryActionSelected" button was pressed...
                if (isButtonPressed(SECONDARY_ACTION_SELECTED_BUTTON_NAME)) {
                    handleActionSelected(results, SECONDARY_ACTION_SELECTED_BUTTON_NAME);
                // Else if the "secondaryActionAll" button was pressed...
                } else if (isButtonPressed(SECONDARY_ACTION_ALL_BUTTON_NAME)) {
                    handleActionAll(results, SECONDARY_ACTION_ALL_BUTTON_NAME);
                } else {
                    // Else search again and display the actionable objects.
                    displayActionableObjects();
                }
            // Else there are results,
            } else {
                // If the "clearResults" button was pressed, clear the results and call the search handler.
                if (isButtonPressed("clearResults")) {
                    // The in-progress results are dropped first, then a fresh search is run, so
                    // the list never shows objects from before the finished operation.
                    handleClearResults();
                // Otherwise, we are still processing results, so produce a view that asks the
                // user to wait until the process is complete.
                } else {
                    displayProgressView(results);
                }
           }
        } finally {
            endButtonProcessing();
        }
    }

    /**
     * Handles the case when a "selected" action button is pressed
     * @param results the in-progress results, if any, or "null" if there is no progress to monitor
     * @param buttonName the name of the button that was pressed
     */
    private void handleActionSelected(CALWorkHandlerResults results, String buttonName) 
    throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        // If the objects were not retrieved from a prior invocation retrieve them
        if (objects == null || objects.isEmpty()) {
            // Search for objects that need "action"
            if (objects == null) {
                objects = new Vector(); // make sure we have a vector to fill in
            }
            getActionableObjects(objects);
        }

        // Build the vector of objects to pass to CALWorkHandler
        Vector selectedObjects = buildVectorOfSelectedObjects();
        
        // If no objects were selected, display the list view
        // with an error message
        if (selectedObjects == null || selectedObjects.isEmpty()) {
            Vector msgs = new Vector();
            String messageString;

            // No objects have been selected. Request some.
            messageString = getMessageHtml(NONE_SELECTED_MESSAGE);

            // Add it as a message
            msgs.addElement(messageString);

            // display the list view
            displayListView(objects, msgs);

            // Save the search results so they don't have to be searched again
            saveData(objects);

        // Objects were selected.
        } else {
            // Call the action handler with the selected objects
            results = actionObjects(selectedObjects, buttonName);

            // Display the progress view.
            displayProgressView(results);
        } 
    }

    /**
     * Handles the case when an "all" action button is pressed
     * @param results the in-progress results, if any, or "null" if there is no progress to monitor
     * @param buttonName the name of the button that was pressed
     */
    private void handleActionAll(CALWorkHandlerResults results, String buttonName) 
    throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        // If the objects were not retrieved from a prior invocation retrieve them
        if (objects == null || objects.isEmpty()) {
            // Search for objects that need "action"
            if (objects == null) {
                objects = new Vector(); // make sure we have a vector to fill in
            }
            getActionableObjects(objects);

            // Since we have called the search handler, save the objects it returned
            saveData(objects);
        }

        // Call the action handler with all the objects
        results = actionObjects(objects, buttonName);

        // Display the progress view.
        displayProgressView(results);
    }

    /**
     * Handles the case when the "Return to ...Screen" link is followed
     */
    private void handleClearResults() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        // remove the results and call the search handler
        clearResults();
        displayActionableObjects();
    }

    /**
     * Calls the search handler and displays the actionable objects
     */
    private void displayActionableObjects() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        // A new Vector is built on every call, so objects left in the field from an earlier
        // request are never mixed into this list.
        Vector msgs = new Vector();
        objects = new Vector();
        int objectCount = getActionableObjects(objects);

        // Exceeding the limit only adds a warning message; all objects are still sorted, saved and
        // passed to the list view. For example, 600 found with a limit of 500 gives arguments
        // {600, 500}.
        if (objectCount > UI.getMaxObjects()) {
            Object[] args = new Object[2];
            args[0] = new Integer(objectCount);
            args[1] = new Integer(UI.getMaxObjects());
            String messageString = getMessageHtml(TOO_MANY_TO_DISPLAY, args);
            msgs.addElement(messageString);
        }

        // Sort the objects as defined by the screen for the current role
        sort(objects, paymentPspl.getScreen(SCREEN_NAME, getRole()), currentAddress, getCollatorLocale());

        // Save the return from the search handler
        saveData(objects);

        // display the actionable objects view
        displayListView(objects, msgs);
    }

    /**
     * Calls the search handler for a financial value object  
     * @param objectList after the call the vector is full of the derived object type
     * @return the number of objects found
     */
    protected abstract int getActionableObjects(Vector objectList) 
    throws PaymentServerAuthorizationException, PaymentServerCommunicationException;

    /**
     * Builds a vector of selected objects based on the list in the address and the
     * list of objects.
     *
     * @return a vector of the selected objects from the ActionableObject list
     */
    private Vector buildVectorOfSelectedObjects() {
        // The object list is contained in a vector.
        // The address keys are stored in a string, so to know which ones are
        // selected, we need to move objects from the list into a hashtable.
        // The hashtable keys are built by Address.getKeyName so that
        // the enumeration of address keys can be used directly.

        Hashtable objectTable = new Hashtable();
        Vector objectVector = new Vector();

        // Build up a mapping of keys to objects (hash table)
        Enumeration objectEnum = objects.elements();
        while (objectEnum.hasMoreElements()) {
            PSObject object = (PSObject) objectEnum.nextElement();
            // The screen does not depend on the loop variable. It is looked up once per object.
            Screen screen = paymentPspl.getScreen(SCREEN_NAME, getRole());
            objectTable.put(Address.getKeyName(screen, object), object);
        }

        // Get the enumeration of keys from the current address
        Enumeration selects = getAddress().getSelectKeys();

        // Take the selected objects and put them in a new vector
        while (selects.hasMoreElements()){
            String key = (String) selects.nextElement();
            PSObject object = (PSObject) objectTable.get(key);
            // A select key with no matching object is skipped, so stale or unknown keys add
            // nothing. An empty result makes the caller show NONE_SELECTED_MESSAGE.
            if (object != null) {
                objectVector.addElement(object);
            }
        }
        
        return objectVector;
    }

    /**
     * Calls the action handler on the given objects for the pressed button.
     */
    protected abstract CALWorkHandlerResults actionObjects(Vector selectedObjects, String buttonName) 
    throws PaymentServerAuthorizationException, PaymentServerCommunicationException;

    /**
     * Displays the results returned from the action handler.
     */
    private void displayProgressView(CALWorkHandlerResults results) 
    throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        // A null result from actionObjects is reported as a UIException instead of showing an
        // empty progress page.
        if (results == null) {
            throw new UIException("The attempted operation failed. No results were produced in " + getClass().getName() + ".");
        }

        // Collect one result row for each completed work item, to be listed
        // under the progress widget.
        Vector allOperationResults = new Vector();

        // Build an OperationResult vector so we can display the results
        Screen resScreen = paymentPspl.getScreen(RESULTS_SCREEN_NAME, getRole());

        // Create a widget for the heading
        HeadingWidget h = new HeadingWidget(this, resScreen.getName(), new Address(HANDLER_ADDRESS));

        // Create a view given the screen and widgets above
        HtmlView view = new HtmlView(this, resScreen, h);

        // Only work items that have completed get a result row. Items still running show only in
        // the progress widget.
        Enumeration e = results.getCompletedWorkItems();

        // Create an OperationResult with the result detail of each completed work item
        while (e.hasMoreElements()){
            CALWorkItem wi = (CALWorkItem) e.nextElement();
            Hashtable parms = wi.getParameters();

            // We have to get this from the parameters.
            Vector merchantNumberVector = (Vector) parms.get(RESULTS_SCREEN_MERCHANTNUMBER);
            String merchantNumber = (String) merchantNumberVector.elementAt(0);

            // We have to get this data from the parameters.
            Vector primaryKeyVector = (Vector) parms.get(RESULTS_SCREEN_PRIMARY_KEY);
            String primaryKey = (String) primaryKeyVector.elementAt(0);

            // We have to get this data from the parameters, but this is a little more
            // complicated, because a handler may not define a secondary key, in which
            // case it stays null.
            String secondaryKey = null;

            // When RESULTS_SCREEN_SECONDARY_KEY is null, this handler has no linked secondary key,
            // and the result row carries null.
            if (RESULTS_SCREEN_SECONDARY_KEY != null) {
                // A secondary key is defined, so read it from the parameters.
                Vector secondaryKeyVector = (Vector) parms.get(RESULTS_SCREEN_SECONDARY_KEY);
                secondaryKey = (String) secondaryKeyVector.elementAt(0);
            }

            // Set the cassette pspl for the correct application.
            setCassettePspl(wi.getCassetteName());
    
            // Get the full status message for this result code
            PaymentServerResponse res = results.getResult(wi);

            // Create the object for the merchant number, keys, and result message
            OperationResult result = new OperationResult(merchantNumber,
                primaryKey,
                secondaryKey,
                getMessageString(res.getPrimaryRC(), res.getSecondaryRC()));
    
            // Add it to the list of results
            allOperationResults.addElement(result);
        } // endfor each completed work item

        // Create a progress widget for this view - including the CAL work handler results
        // that we got back.
        ProgressWidget pw = new ProgressWidget(this, view, results);
    
        // Add the widget to the view.
        view.addWidget(pw);
    
        // If operation is not finished, show a "refresh results" link but no "Clear Results" link
        boolean isFinished = results.isOperationFinished();
        if (!isFinished) {
            // The refresh link has no button set, so following it reaches handle() with no button
            // pressed and, while results exist, redraws the progress view.
            Address address = new Address(HANDLER_ADDRESS); // use defaults when refreshing, don't put on buttons!
            String refreshMessage = getMessageString("I_REFRESH_RESULTS");
    
            // Build the HtmlWidget and insert it into the HtmlView
            HtmlWidget clearWidget = 
                new HtmlWidget(this, Html.getParagraph() + Html.getTextLink(refreshMessage, address.getURI()));
    
            // Add it to the view
            view.addWidget(clearWidget);
        }

        // Only add the Completed results, otherwise skip this part because there is nothing to display.
        // Add the list of results to the view.  It appears under the progress widget.
        if (results.getNumberOfResults() != 0  && allOperationResults.size() != 0) {
            ListWidget lw = new ListWidget (this, resScreen, allOperationResults, false);
            view.addWidget(lw);
        }
    
        // If operation is finished, show the "Return to X Screen" link
        if (isFinished) {
            // Create the address with the "clearResults" button and put it into a "clear the results" link
            Address address = new Address(HANDLER_ADDRESS);
            // The "clearResults" button on this link makes handle() call handleClearResults on the
            // next request.
            address.setButton("clearResults");
            String messageString = getMessageString(RETURN_TO_X_SCREEN);

            // Build the HtmlWidget and insert it into the HtmlView
            HtmlWidget clearWidget = 
                new HtmlWidget(this, Html.getParagraph() + Html.getTextLink(messageString, address.getURI()));

            // Add it to the view
            view.addWidget(clearWidget);
        }
    
        // Convert the view to HTML and write it out.
        view.toHtml(out);
    }

    /**
     * Displays the actionable objects returned from the search handler.
     */
    private void displayListView(Vector objects, Vector msgs) 
    throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        Screen screen = paymentPspl.getScreen(SCREEN_NAME, getRole());

        // Create a widget for the heading
        HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address(HANDLER_ADDRESS));

        // Create a view given the screen and widgets above
        HtmlView view = new HtmlView(this, screen, h);

        // Start the form
        HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
        view.addWidget(sfw);
        
        // If there are messages, then display them.
        if (msgs != null) {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements()) {
                String msg = (String) msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, msg);
                view.addWidget(htmlWidget);
            }

            // Add a new paragraph to separate messages from results
            HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
            view.addWidget(paragraphWidget);
        }

        // Create a list widget for the objects found by the search handler and then 
        // add the ActionSelected and ActionAll buttons and add them to the view.
        ListWidget listWidget = new ListWidget(this, screen, objects, true);
        view.addWidget(listWidget);

        // If there were no objects found by the search, do not display any buttons.  We should
        // not be able to go forward to "accept" anything.
        if (objects != null && objects.size() != 0) {
            // Add the "First set" of buttons.  
            listWidget.addButton(screen.getAction(ACTION_SELECTED_BUTTON_NAME, getRole()));
            listWidget.addButton(screen.getAction(ACTION_ALL_BUTTON_NAME, getRole()));

            // Add secondary "action" buttons (only if present)
            if (SECONDARY_ACTION_SELECTED_BUTTON_NAME != null) {
                listWidget.addButton(screen.getAction(SECONDARY_ACTION_SELECTED_BUTTON_NAME, getRole()));
            }
            if (SECONDARY_ACTION_ALL_BUTTON_NAME != null) {
                listWidget.addButton(screen.getAction(SECONDARY_ACTION_ALL_BUTTON_NAME, getRole()));
            }

        }

        // End the form
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);

        // Generate the view
        view.toHtml(out);
    }

    /**
     *  Overrides createDetailsAddress(), since it always points to the details handler
     *  instead of the handler passed in.
     *  @see createDetailsAddress
     *  @param handlerName ignored; the details handler address is used instead
     *  @param screen the screen used in the display function
     *  @param object the object to be displayed
     *  @return an address pointing to the details handler
     */
    public Address createDetailsAddress(String handlerName, Screen screen, PSObject object) {
        // handlerName is ignored, so every details link points to DETAILS_HANDLER_ADDRESS.
        return super.createDetailsAddress(DETAILS_HANDLER_ADDRESS, screen, object);
    }        
}
