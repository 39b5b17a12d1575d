package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Screen;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A handler that searches for orders.
 */
public class OrderSearchHandler extends Handler implements UIConstants {
    
    ////////////////////////////////
    //
    // Instance variables
    //
    ////////////////////////////////  
    
    private Vector orders;
    
    /**
     * One millisecond short of 24 hours (86,399,999 ms). Added to a parsed end date at midnight it
     * gives 23:59:59.999 of that day, so the end date is inclusive. For example, a midnight value
     * of 1,000,000,000 becomes 1,086,399,999. This assumes a day of exactly 24 hours, so a day
     * where daylight saving starts or ends is off by an hour.
     */
    static final long millisecondsInADayMinusOne = 1000 * 60 * 60 * 24 - 1; 
    
    /**
     * Returns the copyright for this class.
     *
     * @return Copyright string
     */
    private static String Copyright() {
        return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; 
    }
    
    
    ////////////////////////////////
    //
    // Restore data
    //
    ////////////////////////////////  
    
    /**
     * Restore data saved in the session, if any (in the event of reprompting for 
     * more results).
     */
    protected void restoreData() { 
        // The saved order list is restored only when the request does not carry showResults. A new
        // search therefore always starts empty, while the approve, sale and deposit buttons work
        // on the list shown earlier.
        if (currentAddress.getParameter("showResults") == null) {
            // Session key is "TEMP." plus the class name. It must match the key that saveData
            // uses, or nothing is restored.
            Object savedDataObject = getFromSession(new StringBuffer().append("TEMP.").append(this.getClass().getName()).toString());
            if (savedDataObject != null) {
                orders = (Vector) savedDataObject;
            }
        }
    }
       
    ////////////////////////////////
    //
    // Handle the request
    //
    ////////////////////////////////     
    
    /** 
     * Handle the client request.
     * @exception  PaymentServerAuthorizationException
     *                             If there is an authorization error getting  
     *                             work item results
     * @exception  PaymentServerCommunicationException
     *                             If there is an communication error getting 
     *                             work item results
     */
    public void handle() throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
        // Work items already started take priority. While results are pending, every request
        // except clearResults only shows progress, so no new search or action can begin.
        CALWorkHandlerResults results = getInProgressResults();
        try {
            if (results == null) {
                if (isButtonPressed("reset")) {
                    handleReset();
                } else if (currentAddress.getParameter("showResults") != null) {
                    handleSearch();
                } else if (isButtonPressed("approveSelected")) {
                    handleApprove(false);
                } else if (isButtonPressed("saleSelected")) {
                    handleApprove(true);
                } else if (isButtonPressed("depositSelected")) {
                    handleDeposit();
                } else {
                    displaySearchView(null, false);
                }
            } else {
                if (isButtonPressed("clearResults")) {
                    handleClearResults();  
                } else {
                    displayProgressView(results);
                }
            }
        } finally {
            // Runs on every path, including thrown exceptions, so button state is reset even when
            // a handler fails.
            endButtonProcessing();
        }
    }
    
    /** 
     * Handle the "reset" button.
     * @exception  PaymentServerAuthorizationException
     *                             If there is an authorization error getting  
     *                             work item results
     * @exception  PaymentServerCommunicationException
     *                             If there is an communication error getting 
     *                             work item results
     */
    private void handleReset() throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
        // Without this, the search fields would keep their earlier values when the view is
        // redrawn.
        currentAddress.clearParameter("showResults");
        // Passing true skips the saved search address, so the form comes back empty.
        displaySearchView(null, true);
    }
    
    /** 
     * Handle the search.
     * @exception  PaymentServerAuthorizationException
     *                             If there is an authorization error getting  
     *                             work item results
     * @exception  PaymentServerCommunicationException
     *                             If there is an communication error getting 
     *                             work item results
     */
    private void handleSearch() throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
           
        // Save search parms for repeat navigation
        setInSession(new StringBuffer().append("search.").append(this.getClass().getName()).toString(), currentAddress); 
           
        // If validation fails, the search is never sent. showResults is cleared below so the next
        // request shows the form again.
        Vector msgs = checkParameters();
        if (msgs.isEmpty()) {
            // See if user chose to get more results
            if (orders != null && !orders.isEmpty()) {
                // They did, so display the search results screen
                Screen orderSearchResultsScreen = paymentPspl.getScreen("orderSearchResults", getRole()); 
                // Orders restored from the session are sorted again, because the sort order in the
                // current request may differ from the one used before.
                sort(orders, orderSearchResultsScreen, currentAddress, getCollatorLocale());
                // Save data in case they want more
                saveData(orders);
                displayListView(orders,msgs);
            } else {  // Get the matching orders
                orders = new Vector();
                // Fills the orders vector in place. The response only carries the return codes and
                // the count.
                PaymentServerResponse result = getMatchingOrders(orders);
                int objectCount = result.getObjectCount();
                short prc = result.getPrimaryRC();
                short src = result.getSecondaryRC();
                // Only a response with both return codes zero counts as success. Anything else is
                // shown as a message on the search form.
                if ((prc == 0) && (src == 0)) {
                    /* If too many results then provide a message */
                    if (objectCount > UI.getMaxObjects()) {
                        Object[] args = new Object[2];
                        args[0] = new Integer(objectCount);
                        args[1] = new Integer(UI.getMaxObjects());
                        String messageString = getMessageHtml("I_TOO_MANY_ORDERS_ON_SEARCH_SCREEN", args);
                        msgs.addElement(messageString);
                    } 
                    Screen orderSearchResultsScreen = paymentPspl.getScreen("orderSearchResults", getRole()); 
                    sort(orders, orderSearchResultsScreen, currentAddress, getCollatorLocale());
                    // Save data in case they want more
                    saveData(orders);
                    displayListView(orders,msgs);
                } else {
                    msgs.addElement(getMessageHtml(prc, src));
                    // Clear showResults so that a later request does not run this failed search
                    // again.
                    currentAddress.clearParameter("showResults");
                    displaySearchView(msgs, false);
                }
            }
        } else {
            currentAddress.clearParameter("showResults");
            displaySearchView(msgs, false);
        }
    }
    
    /** 
     * Handle an approve request
     *
     * @param  deposit     If true, go ahead and deposit
     * @exception  PaymentServerAuthorizationException
     *                             If there is an authorization error getting  
     *                             work item results
     * @exception  PaymentServerCommunicationException
     *                             If there is an communication error getting 
     *                             work item results     
     */
    private void handleApprove(boolean deposit) throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
        // An empty list here means the session copy is gone. The user is asked to retry instead of
        // acting on nothing.
        if (orders != null && !orders.isEmpty()) {
            Vector selectedOrders = buildVectorOfSelectedOrders();
            if (selectedOrders != null && !selectedOrders.isEmpty()) {
                Vector msgs;
                if (deposit) {
                    // checkOrders uses the same isApprovable test for sale and for approve. Only
                    // the message key differs.
                    msgs = checkOrders(selectedOrders, "saleSelected");
                } else {
                    msgs = checkOrders(selectedOrders, "approveSelected");
                }
                // If even one selected order cannot be acted on, nothing is sent. The list is
                // shown again with the reasons.
                if (msgs.size() != 0) {
                    displayListView(orders, msgs);
                } else {
                    CALWorkHandlerResults results;
                    if (deposit) {
                        results = actionOrders(selectedOrders, "saleSelected");
                    } else {
                        results = actionOrders(selectedOrders, "approveSelected");
                    }
                    displayProgressView(results);
                }
            } else {
                Vector msgs = new Vector();
                String message = getMessageHtml("W_NO_ORDERS_SELECTED");
                msgs.addElement(message);
                displayListView(orders, msgs);
            }
            // Save data so they can come back.
            saveData(orders);
        } else {  
            // This would only happen if they hit their browser's back button
            // after they had already issued a get.
            Vector msgs = new Vector();
            msgs.addElement(getMessageHtml("I_PLEASE_RETRY"));  
            displaySearchView(msgs, false);
        }
    }
    
    /** 
     * Handle an deposit request
     * @exception  PaymentServerAuthorizationException
     *                             If there is an authorization error getting  
     *                             work item results
     * @exception  PaymentServerCommunicationException
     *                             If there is an communication error getting 
     *                             work item results     
     */
    private void handleDeposit() throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
        // Same flow as handleApprove, but using the depositable checks and DEPOSIT work items.
        if (orders != null && !orders.isEmpty()) {
            Vector selectedOrders = buildVectorOfSelectedOrders();
            if (selectedOrders != null && !selectedOrders.isEmpty()) {
                Vector msgs = checkOrders(selectedOrders, "depositSelected");
                if (msgs.size() != 0) {
                    displayListView(orders, msgs);
                } else {
                    CALWorkHandlerResults results = actionOrders(selectedOrders, "depositSelected");
                    displayProgressView(results);
                }
            } else {
                Vector msgs = new Vector();
                String message = getMessageHtml("W_NO_ORDERS_SELECTED");
                msgs.addElement(message);
                displayListView(orders, msgs);
            }
            // Save data so they can come back.
            saveData(orders);
        } else {  
            // This would only happen if they hit their browser's back button
            // after they had already issued a get.
            Vector msgs = new Vector();
            msgs.addElement(getMessageHtml("I_PLEASE_RETRY"));  
            displaySearchView(msgs, false);
        }
    }               
    
    /** 
     * Handle the "Clear Results" button.
     *
     * @exception  PaymentServerAuthorizationException
     *                             If there is an authorization error getting  
     *                             work item results
     * @exception  PaymentServerCommunicationException
     *                             If there is an communication error getting 
     *                             work item results
     */
    private void handleClearResults() throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
        clearResults();
        displaySearchView(null, false);
    }  
    
    ////////////////////////////////
    //
    // Check parameters
    //
    ////////////////////////////////
    
    /**
     * Check the parameters entered by the client against the standard rules.
     *
     * @exception  PaymentServerAuthorizationException
     *                             If there is an authorization error calling 
     *                           PSPL
     * @exception  PaymentServerCommunicationException
     *                             If there is an communication error calling 
     *                           PSPL
     * @return  Vector     The messages
     */
    private Vector checkParameters() throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
    
        Vector msgs = new Vector();
    
        // See if they entered a date range
        Date sDate = null;
        Date eDate = null;

        // Dates are parsed with a non-lenient format in the user's date locale, so out-of-range
        // values like a 32nd day are rejected. getMatchingOrders parses the same way and relies on
        // this check having passed.
        String beginDate = currentAddress.getField("beginDate");
        if (beginDate != null && !beginDate.trim().equals("")) {
            DateFormat df = getDateInstance(getDateFormatLocale());
            df.setLenient(false);
            try {
                sDate = df.parse(beginDate);
                // Dates earlier than MIN_SEARCHABLE_DATE are rejected with the same message as a
                // date that cannot be parsed.
                if (sDate.getTime() < MIN_SEARCHABLE_DATE) {
                    msgs.addElement(getMessageHtml("W_INVALID_BEGIN_DATE"));
                }
            } catch (ParseException pe) {
                msgs.addElement(getMessageHtml("W_INVALID_BEGIN_DATE"));
            }
        }
        String endDate = currentAddress.getField("endDate");
        if (endDate != null && !endDate.trim().equals("")) {
            DateFormat df = getDateInstance(getDateFormatLocale());
            df.setLenient(false);
            try {
                eDate = df.parse(endDate);
                if (eDate.getTime() < MIN_SEARCHABLE_DATE) {
                    msgs.addElement(getMessageHtml("W_INVALID_END_DATE"));
                }
            } catch (ParseException pe) {
                msgs.addElement(getMessageHtml("W_INVALID_END_DATE"));
            }
        }
        
        // Checked only when both dates parsed. A bad date has already added its own message.
        if (sDate != null && eDate != null && sDate.after(eDate)) {
            msgs.addElement(getMessageHtml("W_SDATE_AFTER_EDATE"));
        }
    
        // See if they entered a amount range but not a currency
        Double maxAmountAsDouble = null;
        Double minAmountAsDouble = null;
        String currency = currentAddress.getField("currency");
        String maxAmount = currentAddress.getField("maxAmount");
        String minAmount = currentAddress.getField("minAmount");
        boolean currencyIsPresent = currency != null && !currency.trim().equals("");
        boolean maxAmountIsPresent = maxAmount != null && !maxAmount.trim().equals("");
        boolean minAmountIsPresent = minAmount != null && !minAmount.trim().equals("");
        // Amounts need a currency to be parsed, so amounts without one are reported and not parsed
        // at all.
        if ((maxAmountIsPresent || minAmountIsPresent) && !currencyIsPresent) {
            msgs.addElement(getMessageHtml("W_AMOUNTS_WITH_NO_CURRENCY"));
        } else {        
            if (maxAmountIsPresent) {
                Screen screen = paymentPspl.getScreen("currency", getRole());
                Field currencyField = screen.getField("currency", getRole());
                Option option = currencyField.getOption(currency, getRole());
                if (option == null) {
                    // If the currency is not an option in the PSPL, this is a configuration error
                    // rather than bad user input, so it throws instead of adding a message.
                    throw new UIException(new StringBuffer().append("Option '").append(currency).append("' not found in PSPL").toString());
                }
                try {
                    // The option attribute is passed to CurrencyAmount together with the
                    // number-format locale.
                    CurrencyAmount currencyAmount = new CurrencyAmount(maxAmount, option.getAttribute(), getNumberFormatLocale());
                    maxAmountAsDouble = new Double(currencyAmount.getAmountAsDouble());
                } catch (ParseException pe) {
                    msgs.addElement(getMessageHtml("W_INVALID_MAXAMOUNT"));
                }
            }
            if (minAmountIsPresent) {
                Screen screen = paymentPspl.getScreen("currency", getRole());
                Field currencyField = screen.getField("currency", getRole());
                Option option = currencyField.getOption(currency, getRole());
                if (option == null) {
                    throw new UIException(new StringBuffer().append("Option '").append(currency).append("' not found in PSPL").toString());
                }
                try {
                    CurrencyAmount currencyAmount = new CurrencyAmount(minAmount, option.getAttribute(), getNumberFormatLocale());
                    minAmountAsDouble = new Double(currencyAmount.getAmountAsDouble());
                } catch (ParseException pe) {
                    msgs.addElement(getMessageHtml("W_INVALID_MINAMOUNT"));
                }
            }
            if (maxAmountAsDouble != null && minAmountAsDouble != null) {
                // Unboxed comparison. Equal minimum and maximum amounts are allowed.
                if (minAmountAsDouble > maxAmountAsDouble) {
                    msgs.addElement(getMessageHtml("W_MINAMT_GT_MAXAMT"));
                }
            } 
        }                  
    
        return msgs;
    }
    
    /**
     * See if any orders previously selected are no longer in a state that
     * they can be acted upon
     *
     * @param           orders  The selected orders
     * @param           buttonName  Either 
     * "approveSelected", "saleSelected" or "depositSelected"
     * @return          messages indicating any problems
     */
    private Vector checkOrders(Vector orders, String buttonName) {
    
        Vector msgs = new Vector();
    
        Enumeration enumeration = orders.elements();
        while (enumeration.hasMoreElements()) {
            UIOrder order = (UIOrder) enumeration.nextElement();
            // A button name outside these three adds no message, so every order passes.
            if (buttonName.equals("approveSelected") && !order.isApprovable()) {
                Object[] args = new Object[1];
                args[0] = order.getOrderNumber();
                msgs.addElement(getMessageHtml("E_CANNOT_BE_APPROVED", args));
            } else if (buttonName.equals("saleSelected") && !order.isApprovable()) {
                Object[] args = new Object[1];
                args[0] = order.getOrderNumber();
                msgs.addElement(getMessageHtml("E_CANNOT_BE_SALED", args));
            } else if (buttonName.equals("depositSelected") && !order.isDepositable()) {
                Object[] args = new Object[1];
                args[0] = order.getOrderNumber();
                msgs.addElement(getMessageHtml("E_CANNOT_BE_DEPOSITED", args));                        
            }
        }
    
        return msgs;  
    }
    
    
    ////////////////////////////////
    //
    // Process selected orders
    //
    ////////////////////////////////
    
    /** 
     * Build a vector of selected orders by comparing the select keys entered by
     * the user with the orders retrieved on the initial order search.
     *
     * @return  Vector       A vector of UIOrders
     */
    private Vector buildVectorOfSelectedOrders() {
   
        Hashtable orderTable = new Hashtable();
        Vector orderVector = new Vector();

        // Put the orders in a hash table keyed by screen key
        Enumeration orderEnum = orders.elements();
        while (orderEnum.hasMoreElements()) {
            UIOrder order = (UIOrder) orderEnum.nextElement();
            // Keys are built from the "approve" screen. They must match the select keys the list
            // widget puts in the form, or no order will be found.
            Screen screen = paymentPspl.getScreen("approve", getRole());
            // Orders with the same key replace one another, so only the last one can be selected.
            orderTable.put(Address.getKeyName(screen, order), order);
        }

        // Get the select keys entered by the user
        Enumeration selects = getAddress().getSelectKeys();
        
        // Build a vector of selected orders
        while (selects.hasMoreElements()) {
            String key = (String) selects.nextElement();
            UIOrder order = (UIOrder) orderTable.get(key);
            // Keys that match no current order are ignored, for example when a stale page is
            // posted.
            if (order != null) {
                orderVector.addElement(order);
            }
        }
        
        return orderVector;
    }
    
    /**
     * Approve (or sale) or deposit all the specified orders.
     *
     * @param           orders     The selected orders
     * @param           buttonName Either "approveSelected", "saleSelected" or "depositSelected"
     * @exception  PaymentServerAuthorizationException
     *                             If there is an authorization error getting  
     *                             work item results
     * @exception  PaymentServerCommunicationException
     *                             If there is an communication error getting 
     *                             work item results
     */  
    
    private CALWorkHandlerResults actionOrders(Vector orders, String buttonName) throws 
       PaymentServerAuthorizationException, PaymentServerCommunicationException {
  
       Vector workItems = new Vector();
       Enumeration e = orders.elements();
  
       while (e.hasMoreElements()) {
          UIOrder order = (UIOrder) e.nextElement();
          if (buttonName.equals("approveSelected") || buttonName.equals("saleSelected")) { 
             // Sale is an APPROVE work item with DEPOSITFLAG set to "1". The remaining parameters
             // are the same.
             CALWorkItem wi = new CALWorkItem("APPROVE", getUserid(), getPassword(), getPMAuthObject());
             wi.setCassetteName(order.getPaymentType());
             wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
             wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
             wi.addToParameters("PAYMENTNUMBER", order.getLowestUnusedPaymentNumber());
             // Approves only the part not yet approved. For example, an amount of 1000 with 400
             // already approved sends 600.
             int amountToApprove = order.getAmount() - order.getTotalApprovedAmount();
             wi.addToParameters("AMOUNT", Integer.toString(amountToApprove));
             if (buttonName.equals("saleSelected")) {
               wi.addToParameters("DEPOSITFLAG", "1");
             }
             workItems.addElement(wi);
          } else if (buttonName.equals("depositSelected")) { 
             // Deposit works per payment. Only payments marked depositable become work items, and
             // an order with none adds nothing.
             Vector payments = order.getUIPayments();
             Enumeration enumeration = payments.elements();
             while (enumeration.hasMoreElements()) {
                UIPayment payment = (UIPayment) enumeration.nextElement();
                if (payment.isDepositable()) {
                   CALWorkItem wi = new CALWorkItem("DEPOSIT", getUserid(), getPassword(), getPMAuthObject());
                   wi.setCassetteName(payment.getPaymentType());
                   wi.addToParameters("MERCHANTNUMBER", payment.getMerchantNumber());
                   wi.addToParameters("ORDERNUMBER", payment.getOrderNumber());
                   wi.addToParameters("PAYMENTNUMBER", payment.getPaymentNumber());
                   wi.addToParameters("AMOUNT", payment.getApproveAmount());
                   workItems.addElement(wi);
                }      
             }
          }
       }
       // The work runs in the background and the caller shows progress from these results. With
       // false as the second argument, this is the other mode from the call in getMatchingOrders.
       CALWorkHandlerResults results = getResults(workItems, false);
       return results;
    }
    
    ////////////////////////////////
    //
    // Display views
    //
    ////////////////////////////////
    
    /**
     * Display results on a progress view.
     *
     * @param results  The pending result
     * @exception  PaymentServerAuthorizationException
     *                             If there is a authorization error getting  
     *                             populating lists
     * @exception  PaymentServerCommunicationException
     *                             If there is a server error getting 
     *                             populating lists 
     */
    private void displayProgressView(CALWorkHandlerResults results) throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {

        if (results == null) {
            // A null result is treated as a failure, because there is nothing to show progress
            // for.
            throw new UIException(new StringBuffer().append("The attempted operation failed. No results were produced in ").append(this.getClass().getName()).append(".").toString());
        }

        // Create a vector of our own operation results for the already
        // finished work items
        Vector allOperationResults = new Vector();

        // Create results view
        Screen resScreen = paymentPspl.getScreen("orderSearchActionResults", getRole());
        HeadingWidget h = new HeadingWidget(this, resScreen.getName(), new Address("OrderSearch"));
        HtmlView view = new HtmlView(this, resScreen, h);
        
        // Build a list of all work items that have returned results thus far
        // and set resource bundle to cassette-based pspl 
        Enumeration e = results.getCompletedWorkItems();
        while (e.hasMoreElements()) {
            CALWorkItem wi = (CALWorkItem) e.nextElement();
            Hashtable parms = wi.getParameters();
            Vector merchantNumberVector = (Vector) parms.get("MERCHANTNUMBER");
            // Only the first value of each parameter is shown. MERCHANTNUMBER and ORDERNUMBER are
            // stored as vectors.
            String merchantNumber = (String) merchantNumberVector.elementAt(0);
            Vector primaryKeyVector = (Vector) parms.get("ORDERNUMBER");
            String primaryKey = (String) primaryKeyVector.elementAt(0);
            String secondaryKey = null;
            // Messages for each completed item come from that item's cassette PSPL, so it is set
            // before getMessageString is called.
            setCassettePspl(wi.getCassetteName());
            PaymentServerResponse res = results.getResult(wi);   
            // Need to pass in null here since we have the raw object ids
            OperationResult result = new OperationResult(
                merchantNumber, 
                primaryKey, 
                secondaryKey, 
                getMessageString(res.getPrimaryRC(), res.getSecondaryRC())
            );
            allOperationResults.addElement(result);
        }
        
        ProgressWidget pw = new ProgressWidget(this, view, results);  
        view.addWidget(pw);
        boolean isFinished = results.isOperationFinished();
        
        // Display refresh results if not finished
        if (!isFinished) {
            Address address = new Address("OrderSearch");
            HtmlWidget clearWidget = new HtmlWidget(this, 
                    new StringBuffer().append(Html.getParagraph()).append(Html.getTextLink(getMessageString("I_REFRESH_RESULTS"),address.getURI())).toString());
            view.addWidget(clearWidget);
        } 
        
        // Display list of intermediate results
        if (results.getNumberOfResults() != 0 && allOperationResults.size() != 0) {
            ListWidget lw = new ListWidget(this, resScreen, allOperationResults, false);
            view.addWidget(lw);
        }
        
        // Display clear results if finished
        if (isFinished) {
            Address address = new Address("OrderSearch");
            address.setButton("clearResults");
            String messageString = getMessageString("I_RETURN_TO_SEARCH_SCREEN");
            HtmlWidget clearWidget = new HtmlWidget(this,
                                      new StringBuffer().append(Html.getParagraph()).append(Html.getTextLink(messageString, address.getURI())).toString());
            view.addWidget(clearWidget);
        }

        view.toHtml(out);
    }
 
    /**
     * Display the search screen view.
     *
     * @param msgs Any messages to be displayed
     * @param resetFields Whether a reset is being performed
     * @exception  PaymentServerAuthorizationException
     *                             If there is a authorization error getting  
     *                             populating lists
     * @exception  PaymentServerCommunicationException
     *                             If there is a server error getting 
     *                             populating lists 
     */
    private void displaySearchView(Vector msgs, boolean resetFields) throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
    
        Screen screen = paymentPspl.getScreen("orderSearch", getRole());         
        HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("OrderSearch"));
        HtmlView view = new HtmlView(this, screen, h);
        if (msgs != null) {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements()) {
                String msg = (String) msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, msg);
                view.addWidget(htmlWidget);
            }
            HtmlWidget paragraphWidget = new HtmlWidget(this, Html.getParagraph());
            view.addWidget(paragraphWidget);
        }
        
        HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm(getAddress().getHandlerName()));
        view.addWidget(sfw);
        
        // The hidden showResults field makes the form submission go to handleSearch.
        HtmlWidget showResultsWidget = new HtmlWidget(this, Html.getHiddenField("showResults", "1"));
        view.addWidget(showResultsWidget);
                
        Address detailsAddress = null;
        if (!resetFields) {
            detailsAddress = (Address) getFromSession(new StringBuffer().append("search.").append(this.getClass().getName()).toString());
        }
        
        DetailsWidget detailsWidget = new DetailsWidget(this, screen, null, false, detailsAddress);
        view.addWidget(detailsWidget);
                
        detailsWidget.addButton(screen.getAction("search", getRole()));
        detailsWidget.addButton(screen.getAction("reset", getRole()));
                         
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);
                
        view.toHtml(out);
    }
    
    /**
     * Display the results list view.
     *
     * @param orders The orders
     * @param msgs Any messages to be displayed
     * @exception  PaymentServerAuthorizationException
     *                             If there is a authorization error getting  
     *                             populating lists
     * @exception  PaymentServerCommunicationException
     *                             If there is a server error getting 
     *                             populating lists 
     */
    private void displayListView(Vector orders, Vector msgs) throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
    
        Screen searchScreen = paymentPspl.getScreen("orderSearch", getRole());
        Screen resultsScreen = paymentPspl.getScreen("orderSearchResults", getRole());
    
        // Create results view
        Address address = new Address("OrderSearch");
        HeadingWidget h = new HeadingWidget(this, searchScreen.getName(), address); 
               
        // Make parameters from the search screen a sub-heading
        Address searchAddress = (Address) getFromSession(new StringBuffer().append("search.").append(this.getClass().getName()).toString());
        // The sub-heading links back to the saved search. It needs the search address that
        // handleSearch stored in the session.
        h.addSubHeading(resultsScreen.getName(), new Address(searchAddress, true));  
        HtmlView view = new HtmlView(this, resultsScreen, h);
        
        HtmlWidget sfw = new HtmlWidget(this, Html.getStartForm("OrderSearch"));
        view.addWidget(sfw);
        
        if (msgs != null) {
            Enumeration msgEnum = msgs.elements();
            while (msgEnum.hasMoreElements()) {
                String msg = (String) msgEnum.nextElement();
                HtmlWidget htmlWidget = new HtmlWidget(this, Html.getParagraph(msg));
                view.addWidget(htmlWidget);
            }
        }
        
        ListWidget listWidget = null;
        if (orders != null && orders.size() != 0) {

            // See if any of the orders can be approved or sale-ed or
            // deposited.
            boolean areAnyApprovesOrSalesAllowed = false;
            boolean areAnyDepositsAllowed = false;
            Enumeration enumeration = orders.elements();
            while (enumeration.hasMoreElements()) {
                UIOrder order = (UIOrder) enumeration.nextElement();
                if (order.isApprovable()) {
                    areAnyApprovesOrSalesAllowed = true;
                }
                if (order.isDepositable()) {
                    areAnyDepositsAllowed = true;
                }  
                // Stop early once both button types are known to be needed.
                if (areAnyApprovesOrSalesAllowed && areAnyDepositsAllowed) {
                    break;
                }    
            }
        
            // If any of the orders can be approved or depositable then allow the user
            // to select which order(s) to approve. This is done with a selectable
            // list
            if (areAnyApprovesOrSalesAllowed || areAnyDepositsAllowed) {
                listWidget = new ListWidget(this, resultsScreen, orders, true);
                if (areAnyApprovesOrSalesAllowed) {
                    listWidget.addButton(resultsScreen.getAction("approveSelected", getRole()));
                    listWidget.addButton(resultsScreen.getAction("saleSelected", getRole()));
                } 
                if (areAnyDepositsAllowed) {
                    listWidget.addButton(resultsScreen.getAction("depositSelected", getRole()));
                }
            }
            
        }
    
        if (listWidget == null) { 

            // No orders selectable.  So create a HTML list (non searchable) so that
            // there isn't a Select column.
            listWidget = new ListWidget(this, resultsScreen, orders, false);
    
        }
            
        view.addWidget(listWidget);
        
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);
        
        view.toHtml(out);
    
    }
    
    ////////////////////////////////
    //
    // Search for matching orders
    //
    ////////////////////////////////
    
    /**
     * Get the matching orders.
     *
     * @param orders The vector of orders
     * @exception  PaymentServerAuthorizationException
     *                             If the client doesn't have the credentials to  
     *                             make the request
     * @exception  PaymentServerCommunicationException
     *                             If there is a communication error getting the result
     */
    private PaymentServerResponse getMatchingOrders(Vector orders) throws 
            PaymentServerAuthorizationException, 
            PaymentServerCommunicationException {
   
        // Build query orders work item
        CALWorkItem wi = new CALWorkItem("QUERYORDERS", getUserid(), getPassword(), getPMAuthObject());
        // Return payments with orders
        wi.addToParameters("WITHPAYMENTS", "1");   
        // Number of orders to return in list. If more, then a PM message is returned
        wi.addToParameters("RETURNATMOST", new Integer(UI.getMaxObjects()));
 
        String accountString = currentAddress.getField("merchantAccount");

        // A merchant account overrides the payment type and merchant number fields. A value of the
        // form "type\merchno\acctno" splits into three parameters, and any other value is sent
        // whole as the account number.
        if (accountString != null && !accountString.trim().equals("")) {
            // This will take precedence over any other paymentType, 
            // merchantNumber, and accountNumber enetered
            StringTokenizer st = new StringTokenizer(accountString, "\\");
            // If the string holds the entire account (type\merchno\acctno),
            // pass the type and merchant number as well; otherwise pass the
            // whole string as the account number
            if (st.countTokens() == 3) {
                String paymentType = st.nextToken();
                String merchantNumber = st.nextToken();
                String accountNumber = st.nextToken();
                wi.addToParameters("PAYMENTTYPE", paymentType);
                wi.addToParameters("MERCHANTNUMBER", merchantNumber);
                wi.addToParameters("ACCOUNTNUMBER", accountNumber);
            } else {
                wi.addToParameters("ACCOUNTNUMBER", accountString);
            }
        } else {
            // Use mask to create multiple addition PAYMENTTYPE parms if applicable
            String paymentType = currentAddress.getField("paymentType");
            if (paymentType != null && !paymentType.equals("")) { 
                // Each comma-separated payment type becomes its own PAYMENTTYPE parameter. Empty
                // tokens are skipped by StringTokenizer.
                StringTokenizer st = new StringTokenizer(paymentType, ",", false);
                while (st.hasMoreTokens()) {
                    wi.addToParameters("PAYMENTTYPE", st.nextToken().trim()); 
                }
            }
            String merchantNumber = currentAddress.getField("merchantNumber");
            if (merchantNumber != null && !merchantNumber.trim().equals("")) { 
                wi.addToParameters("MERCHANTNUMBER", merchantNumber);
            } else {
                // With no merchant number given, the search is limited to the merchants associated
                // with the user.
                addAssociatedMerchantNumbersToWorkItem(wi);
            }
        }
    
        String currency = currentAddress.getField("currency");
        if (currency != null && !currency.trim().equals("")) {
            // See if they entered amounts 
            String maxAmount = currentAddress.getField("maxAmount");
            if (maxAmount != null && !maxAmount.trim().equals("")) {
                Screen screen = paymentPspl.getScreen("currency", getRole());
                Field currencyField = screen.getField("currency", getRole());
                Option option = currencyField.getOption(currency, getRole());
                if (option == null) {
                    throw new UIException(new StringBuffer().append("Option '").append(currency).append("' not found in PSPL").toString());
                }
                try {
                    CurrencyAmount currencyAmount = new CurrencyAmount(maxAmount, option.getAttribute(), getNumberFormatLocale());
                    // The parsed amount is sent here, while checkParameters compares the double
                    // value.
                    wi.addToParameters("MAXAMOUNT", currencyAmount.getAmount());
                } catch (ParseException pe) {
                    // checkParameters has already rejected amounts that cannot be parsed, so a
                    // failure here means the two checks no longer agree.
                    throw new UIException("Violated internal assertion: maxAmount could not be parsed");
                }
            }
            String minAmount = currentAddress.getField("minAmount");
            if (minAmount != null && !minAmount.trim().equals("")) {
                Screen screen = paymentPspl.getScreen("currency", getRole());
                Field currencyField = screen.getField("currency", getRole());
                Option option = currencyField.getOption(currency, getRole());
                if (option == null) {
                    throw new UIException(new StringBuffer().append("Option '").append(currency).append("' not found in PSPL").toString());
                }
                try {
                    CurrencyAmount currencyAmount = new CurrencyAmount(minAmount, option.getAttribute(), getNumberFormatLocale());
                    wi.addToParameters("MINAMOUNT", currencyAmount.getAmount());
                } catch (ParseException pe) {
                    throw new UIException("Violated internal assertion: minAmount could not be parsed");
                }
            }
            wi.addToParameters("CURRENCY", currency);
        }
    
        // See if they entered a date range 
        String beginDate = currentAddress.getField("beginDate");
        if (beginDate != null && !beginDate.trim().equals("")) {
            DateFormat df = getDateInstance(getDateFormatLocale());
            df.setLenient(false);
            try {
                Date date = df.parse(beginDate);
                // The start time is midnight of the begin date in the date format's time zone, in
                // epoch milliseconds.
                wi.addToParameters("CREATEBEGINTIME", Long.toString(date.getTime()));
            } catch (ParseException pe) {
                throw new UIException("Violated internal assertion: beginDate could not be parsed");
            }
        }
        String endDate = currentAddress.getField("endDate");
        if (endDate != null && !endDate.trim().equals("")) {
            DateFormat df = getDateInstance(getDateFormatLocale());
            df.setLenient(false);
            try {
                Date date = df.parse(endDate);
                long longEndDate = date.getTime();
                // Extend the end date to the last millisecond of that day, so orders created at
                // any time on the end date still match.
                longEndDate = longEndDate + millisecondsInADayMinusOne;
                wi.addToParameters("CREATEENDTIME", Long.toString(longEndDate));
            } catch (ParseException pe) {
                throw new UIException("Violated internal assertion: endDate could not be parsed");
            }
        }
        
        // Use mask to create multiple addition ORDERNUMBER parms if applicable
        String orderNumber = currentAddress.getField("orderNumber");
        // Each comma-separated order number becomes its own ORDERNUMBER parameter.
        if (orderNumber != null && !orderNumber.equals("")) { 
            StringTokenizer st = new StringTokenizer(orderNumber, ",", false);
            while (st.hasMoreTokens()) {
                wi.addToParameters("ORDERNUMBER", st.nextToken().trim());
            }
        }

        // Use multiple addition STATE parms if applicable in conjuntion with 
        // multiple <select multiple> fields
        Vector states = currentAddress.getFields("state");
        Enumeration statesEnum = states.elements();
        while (statesEnum.hasMoreElements()) {
            // One STATE parameter is added for each selected value. If none is selected, no state
            // filter is sent.
            wi.addToParameters("STATE", statesEnum.nextElement());
        }

        // Add the transaction identifier as a CALWorkItem parm if specified
        String transactionIDField = currentAddress.getField("transactionID");
        if (transactionIDField != null && !transactionIDField.equals("")) {
            wi.addToParameters("TRANSACTIONID", transactionIDField);
        }
        
        // Add the order data as a CALWorkItem parm if specified
        String orderData1Field = currentAddress.getField("orderData1");
        if (orderData1Field != null && !orderData1Field.equals("")) {
            wi.addToParameters("ORDERDATA1", orderData1Field);
        }
  
        // With true as the second argument, this waits for the query to finish. The orders are
        // then read straight from the response.
        PaymentServerResponse result = getResult(wi, true);
        if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPFUI", "OrderSearchHandler: has all results");
           
        // Build vector
        orders.removeAllElements();
        Enumeration orderEnum = result.getObjects();
        while (orderEnum.hasMoreElements()) {
            PSOrder psOrder = (PSOrder) orderEnum.nextElement();
            UIOrder uiOrder = new UIOrder(psOrder); 
            orders.addElement(uiOrder);
        } 
        
        return result;
    } 
    
    ////////////////////////////////
    //
    // Get display string for an order
    //
    ////////////////////////////////
    
    /**
     * Get the display string for this field of the psObject. Return
     * null if no special handling is required to display the field.
     *
     * @param field The field
     * @param psObject The object
     * @return The display string
     */
    public String getDisplayString(Field field, PSObject psObject) {
    
        // Returns null, meaning default display, when the object or property is missing or the
        // field is not an order-number field.
        PSProperty prop = psObject != null ? psObject.getProperty(field.getFieldID()) : null;
        String displayString = null;
    
        // Make order number a link
        if (prop != null) {
            if ((field.getFieldID() != null) && (field.getFieldID().equals("orderNumber"))) {
                Address addr = new Address("Orders");
                addr.addParameter("orderNumber", prop.getValue().toString());
                // Assumes every order-number row also has a merchantNumber property. The Orders
                // handler needs both to find the order.
                addr.addParameter("merchantNumber", psObject.getProperty("merchantNumber").getValue().toString());
                displayString = Html.getLink(prop.getValue().toString(), addr.getURI(), null, null);  
            } else if ((field.getFieldID() != null) && (field.getFieldID().equals("primaryKey"))) {
                Address address = new Address("Orders");
                address.addParameter("merchantNumber", psObject.getProperty("merchantNumber").getValue().toString());
                address.addParameter("orderNumber", prop.getValue().toString());
                displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
            } else {
                displayString = null;
            }
        }
    
        return displayString;
    }
}
