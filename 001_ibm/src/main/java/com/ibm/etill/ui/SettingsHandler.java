/*
 * Drives one administration screen for payment configuration objects. handle reads the request
 * address, picks a screen and a view type, runs the pressed button's action, reloads the objects
 * and renders one HTML form. handle fills the shared fields in a fixed order: screen, type and
 * keyValues first, then the object fields and messages. The build and button helpers only read
 * those fields, so they depend on handle having run that far. Create, update, enable and delete
 * send CALWorkItem requests built from key fields and submitted fields. doOperation turns the
 * server's return codes into success, partial success or failure, and asks for cache invalidation
 * on success or partial success.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCassetteConfigObject;
import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Action;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class SettingsHandler extends Handler implements UIConstants {
private static final String COPYRIGHT  = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  /**
   * Values for type. UNSPECIFIED is the starting value. If type matches none of the other values
   * when rendering starts, handle throws UIException.
   */
  private static final int UNSPECIFIED = -1;
  private static final int FWLIST = 0;
  private static final int MENU = 1;
  private static final int FWDETAILS = 2;
  private static final int CSLIST = 3;
  private static final int CSDETAILS = 4;
  private static final int FWNEW = 5;
  private static final int CSNEW = 6;

  /**
   * Results from doOperation and the create and update helpers. Failure is also returned when a
   * password check or field validation fails locally.
   */
  private static final int OPERATION_SUCCESS = 0;
  private static final int OPERATION_PARTIAL_SUCCESS = 1;
  private static final int OPERATION_FAILURE = 2;

  /**
   * HTML fragments collected during a request and rendered above the form in the order added.
   * Button handlers, doOperation and addDisabledMessages append to it.
   */
  protected Vector messages = new Vector();
  /**
   * Built by getScreens. Element 0 is the framework screen merged with all its extension screens.
   * The other elements are separate cassette screens attached to that framework screen.
   */
  protected Vector configScreens = new Vector();
  /**
   * The screen being shown. It stays null when handle chooses the menu view.
   */
  protected Screen screen;
  protected Screen fwScreen;
  /**
   * Set only when a cassette list or cassette detail screen is chosen. createDetailsAddress and
   * the fallback paths read it.
   */
  protected Screen csScreen;
  /**
   * Holds one of the view constants. Button handlers can change it before handle renders the view.
   */
  protected int type = UNSPECIFIED;
  protected Vector fwObjs;
  protected Vector csObjs;
  protected PSObject fwObj;
  protected PSObject csObj;
  /**
   * When true, the details widgets receive currentAddress, so values the user just submitted are
   * shown again after a failed create or update.
   */
  protected boolean displayUserOverrides;
  protected boolean displayAdvanced;
  /**
   * Maps each key Field of the chosen screen to its string value from the address. It is rebuilt
   * on every handle call, and getConfigObject uses it to find one cassette object.
   */
  private   Hashtable keyValues;

  
  /**
   * Subclasses return the server command names. The query name also decides how getObjects fetches
   * objects and which success messages are used.
   */
  protected abstract String getQueryOperation();
  protected abstract String getFrameworkUpdateOperation();
  protected abstract String getCassetteUpdateOperation();
  protected abstract String getFrameworkDeleteOperation();
  protected abstract String getCassetteDeleteOperation();
  protected abstract String getFrameworkCreateOperation();
  protected abstract String getCassetteCreateOperation();

  protected abstract String getFrameworkScreenID();

  /**
   * Works in three phases: choose screen and type from the address parameters, apply at most one
   * button action, then load objects and build the view that matches the final type.
   */
  public void handle()
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("MPFUI", "SettingsHandler.handle");
    }
    String screenID = currentAddress.getParameter("screenID");
    String advancedString = currentAddress.getParameter("advanced");
    // A new table is made on each request, so key values from an earlier call cannot affect how a
    // cassette object is found.
    keyValues = new Hashtable();
    displayAdvanced = (advancedString != null) && advancedString.equals("1");

    // When the request names no merchant and getMerchantNumbers returns a list, each number is
    // added as a repeated merchantNumber parameter. The key checks and queries below then see
    // these values.
    if (currentAddress.getParameter("merchantNumber") == null && getMerchantNumbers() != null) {
      Vector merchantNumbers = getMerchantNumbers();
      Enumeration enumeration = merchantNumbers.elements();
      while (enumeration.hasMoreElements()) {
        currentAddress.addMultipleParameter("merchantNumber", (String) enumeration.nextElement());
      }
    }

    // The framework screen is looked up in the admin definitions for the current role. Its key
    // fields decide which parameters are required.
    fwScreen = adminPspl.getScreen(getFrameworkScreenID(), getRole());

    // Every partial key field must be present. Otherwise the request fails before any screen is
    // chosen, and the exit trace is written first so entry and exit traces stay paired.
    if (!hasRequiredParameters(fwScreen)) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("MPFUI", "SettingsHandler.handle");
      }
      throw new UIException("A required parameter was not specified.");
    }

    configScreens = getScreens(fwScreen);
    // When every framework key field is present, the address points at one framework object, so a
    // detail, cassette or menu screen is chosen. Otherwise only the list of framework objects can
    // be shown.
    if (allParametersSpecified(fwScreen)) {
      int count = configScreens.size();
      if (count == 0) {
        screen = fwScreen;
        type = FWLIST;
      }
      else if (count == 1) {
        screen = (Screen) configScreens.firstElement();
      }
      else if (screenID != null) {
        boolean found = false;
        Enumeration e = configScreens.elements();
        while (e.hasMoreElements()) {
          screen = (Screen) e.nextElement();
          if (screen.getScreenID().equals(screenID)) {
            found = true;
            break;
          }
        }
        // An unmatched screenID ends the request with UIException.
        if (!found) {
          throw new UIException("Invalid screen ID " + screenID + " specified");
        }
      }

      // The chosen screen's key fields are copied from the address into keyValues, and any missing
      // key switches to a list view. Example: a cassette screen with keys A and B, and only A in
      // the address, gives keyValues {A} and type CSLIST.
      if (screen != null) {
        Vector v = screen.getKeyFields();
        boolean allKeysSpecified = true;
        Enumeration  e = v.elements();
        while (e.hasMoreElements()) {
          Field keyField = (Field) e.nextElement();
          String keyValue = currentAddress.getParameter(keyField.getFieldID());
          if (keyValue != null) {
            keyValues.put(keyField, keyValue);
          }
          else {
            allKeysSpecified = false;
          }
        }
        String sid = screen.getScreenID();
        // When the chosen screen is the framework screen itself, its details are shown whatever
        // its keys hold.
        if (sid.equals(getFrameworkScreenID())) {
          type = FWDETAILS;
        }
        else if (allKeysSpecified) {
          type = CSDETAILS;
          csScreen = screen;
        }
        else {
          type = CSLIST;
          csScreen = screen;
        }
      }
      else {
        // Reached when no screen was selected, for example when there are several config screens
        // and no screenID, so a menu of the screens is shown.
        type = MENU;
      }
    }
    else {
      // firstElement cannot fail here because getScreens always puts the combined framework screen
      // at index 0. The list view therefore uses that combined screen.
      screen = (Screen) configScreens.firstElement();
      type = FWLIST;
    }

    try {
      // Reset on every request, so only a failing create or update in this request turns on
      // redisplay of user input.
      displayUserOverrides = false;
      // The checks run in this order and at most one handler runs. Buttons defined as cassette
      // actions on the current screen go through handleUpdate.
      if (isButtonPressed("add")) {
        handleAdd();
      }
      else if (isButtonPressed("create")) {
        handleCreate();
      }
      else if (isButtonPressed("update") || isCassetteButtonPressed()) {
        handleUpdate();
      }
      else if (isButtonPressed("delete")) {
        handleDelete();
      }
      else if (isButtonPressed("stop")) {
        handleStop();
      }
      else if (isButtonPressed("start")) {
        handleStart();
      }
    }
    finally {
       // Runs even when a button handler throws.
       endButtonProcessing();
    }

    // Objects are loaded again after the button step, so the view shows any change the handler
    // just made on the server.
    fwObjs = null;
    csObjs = null;
    fwObj = null;
    csObj = null;

    // For FWLIST the query uses only the partial key and so returns every object under the parent.
    // Other types use the full key to address one object.
    fwObjs = getObjects(type);
    if (screen != null) {
      // Sorting uses the screen's columns, the current address and the collator locale.
      sort(fwObjs, screen, currentAddress, getCollatorLocale());
    }

    if ((type == FWLIST) || (type == FWNEW)) {
      // don't do anything
    }
    else {
      // No framework object matched the full key. The framework key parameters and screenID are
      // removed, the last stored address is replaced with the trimmed one, and the view falls back
      // to the framework list with an ENOOBJECT message.
      if ((fwObjs == null) || (fwObjs.size() == 0)) {
        // We're assuming the current object doesn't exist, so lets display the
        // parent list.
        Enumeration e = fwScreen.getFullKeyFields().elements();
        while (e.hasMoreElements()) {
          Field keyField = (Field) e.nextElement();
          if (currentAddress.getParameter(keyField.getFieldID()) != null) {
            keyValues.remove(keyField);
            currentAddress.clearParameter(keyField.getFieldID());
          }
        }
        currentAddress.clearParameter("screenID");
        removeLastAddress();
        putAddress(currentAddress);
        type = FWLIST;
        messages.addElement(getMessageHtml("ENOOBJECT"));

        fwObj = null;
        fwObjs = getObjects(type);
        screen = fwScreen;
        sort(fwObjs, fwScreen, currentAddress, getCollatorLocale());
      }
      else {
        // The first object returned is taken as the framework object the address points to.
        fwObj = (PSObject) fwObjs.elementAt(0);
      }

      if (screen != null) {
        if (type == CSDETAILS) {
          // The cassette object is searched for among fwObj's cassette objects by screen ID and
          // keyValues. If none is found, the same fallback runs but drops only the cassette keys,
          // giving a cassette list.
          csObj = getConfigObject(fwObj, screen.getScreenID(), keyValues);
          if (csObj == null) {
            if (Trace.isAnyoneTracing()) {
              Trace.traceErrorOccurred("MPFUI", "No object was found of type " + screen.getScreenID());
              Trace.traceFunctionExit("MPFUI", "SettingsHandler.handle");
            }
            Enumeration e = csScreen.getFullKeyFields().elements();
            while (e.hasMoreElements()) {
              Field keyField = (Field) e.nextElement();
              if (currentAddress.getParameter(keyField.getFieldID()) != null) {
                keyValues.remove(keyField);
                currentAddress.clearParameter(keyField.getFieldID());
              }
            }

            removeLastAddress();
            putAddress(currentAddress);
            type = CSLIST;
            messages.addElement(getMessageHtml("ENOOBJECT"));

            csObj = null;
            // screen and csScreen are the same object at this point, so the list is built for the
            // screen that was requested.
            csObjs = getConfigObjects(fwObj, screen.getScreenID());
            screen = csScreen;
            sort(csObjs, csScreen, currentAddress, getCollatorLocale());
          }
        }
        else if (type == CSLIST) {
          // The list holds every cassette object of fwObj whose name equals the screen ID.
          csObjs = getConfigObjects(fwObj, screen.getScreenID());
        }
      }
    }

    // Each view type has its own builder. Every builder ends in endFormInView, which writes the
    // page to out.
    if (type == FWLIST) {
      buildFrameworkList();
    }
    else if (type == MENU) {
      buildMenu();
    }
    else if (type == FWDETAILS) {
      buildFrameworkDetails();
    }
    else if (type == CSLIST) {
      buildCassetteList();
    }
    else if (type == CSDETAILS) {
      buildCassetteDetails();
    }
    else if ((type == FWNEW) || (type == CSNEW)) {
      buildNew();
    }
    else {
      if (Trace.isAnyoneTracing()) {
        Trace.traceErrorOccurred("MPFUI", "A terrible thing happened");
        Trace.traceFunctionExit("MPFUI", "SettingsHandler.handle");
      }
      throw new UIException("A terrible thing happened.");
    }
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPFUI", "SettingsHandler.handle");
    }
  }

  /**
   * The heading comes from the subclass. With no screen (the menu view), the view is built from
   * the cassette definitions if present, otherwise from the admin definitions, using the framework
   * screen ID.
   */
  private HtmlView createViewWithHeading()
  {
    HeadingWidget heading = getHeadingWidget(configScreens, screen, 
                                             fwObjs, fwObj, 
                                             csObjs, csObj);
    HtmlView view = (screen != null) ? new HtmlView(this, screen, heading) :
                                       new HtmlView(this, (cassettePspl != null) ? cassettePspl : adminPspl, fwScreen.getScreenID(), heading);
    return view;
  }

  /**
   * Each message string becomes one widget, in the order collected. A null vector adds nothing.
   */
  private void addMessagesToView(HtmlView view, Vector messages)
  {
    if (messages == null) {
      return;
    }

    Enumeration e = messages.elements();
    while (e.hasMoreElements()) {
      HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
      view.addWidget(w);
    }
  }

  private void startFormInView(HtmlView view)
  {
    // The form posts back to the same handler and carries the current parameters as fields, so the
    // next request keeps the same context.
    String startForm = Html.getStartForm(currentAddress.getHandlerName()) + currentAddress.getParameterFields();
    HtmlWidget sfw = new HtmlWidget(this, startForm);
    view.addWidget(sfw);
  }

  private void endFormInView(HtmlView view)
  {
    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);
    // Writes the whole view to out, so this must be the last step of every build method.
    view.toHtml(out);
  }

  /**
   * handle always leaves fwObj null for list views, so the first listed object, if any, is passed
   * to addDisabledMessages.
   */
  private void buildFrameworkList()
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException
  {
    HtmlView view = createViewWithHeading();
    PSObject frameworkObject = fwObj; 
    if ((fwObj == null) && (fwObjs != null) && (fwObjs.size() != 0)) {
      frameworkObject = (PSObject) fwObjs.firstElement();
    }
    addDisabledMessages(messages, frameworkObject);
    addMessagesToView(view, messages);
    startFormInView(view);

    ListWidget listWidget = getListWidget(screen, fwObjs);
    view.addWidget(listWidget);
    // The add button is always offered. Delete is offered only when there is at least one row to
    // select.
    listWidget.addButton(screen.getAction("add", getRole()));
    if (fwObjs.size() > 0) {
      listWidget.addButton(screen.getAction("delete", getRole()));
    }

    endFormInView(view);
  }

  private void buildFrameworkDetails()
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException
  {
    HtmlView view = createViewWithHeading();

    addDisabledMessages(messages, fwObj);

    addMessagesToView(view, messages);
    startFormInView(view);

    // The address is passed only when displayUserOverrides is set, so submitted values are shown
    // instead of the stored ones.
    DetailsWidget detailsWidget = new DetailsWidget(this, screen, fwObj, displayAdvanced, (displayUserOverrides ? currentAddress : null));
    view.addWidget(detailsWidget);
    detailsWidget.addButton(screen.getAction("update", getRole()));

    // The subclass decides whether a start or stop button applies to this object.
    addStartStopButton(screen, detailsWidget, fwObj);

    // A cassette action becomes a button only if the object has a property with the action's ID
    // and its display mode fits the mode in use. BASIC shows only in basic mode, ADVANCED only in
    // advanced mode, and BOTH always.
    Enumeration e = screen.getCassetteActions(getRole());
    while (e.hasMoreElements()) {
      Action action = (Action) e.nextElement();
      PSProperty buttonProp = fwObj.getProperty(action.getActionID());
      if (buttonProp != null &&
        ((buttonProp.getDisplayMode() == PSProperty.ADVANCED && displayAdvanced) ||
          (buttonProp.getDisplayMode() == PSProperty.BASIC && !displayAdvanced) ||
          buttonProp.getDisplayMode() == PSProperty.BOTH)) {
        detailsWidget.addButton(action);
      }
    }

    endFormInView(view);
  }

  private void buildMenu()
  {
    HtmlView view = createViewWithHeading();
    addMessagesToView(view, messages);
    startFormInView(view);

    // The menu lists configScreens for the current framework object.
    MenuWidget widget = new MenuWidget(this, configScreens, fwObj);
    view.addWidget(widget);

    endFormInView(view);
  }

  private void buildCassetteList()
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException
  {
    HtmlView view = createViewWithHeading();
    addMessagesToView(view, messages);
    startFormInView(view);

    boolean showCheckBoxes = true;
    // Row checkboxes appear only when the role has a delete action on this screen.
    if (screen.getAction("delete", getRole()) == null) {
      showCheckBoxes = false;
    }
    else {
      showCheckBoxes = true;
    }
    ListWidget listWidget = new ListWidget(this, screen, csObjs, currentAddress, showCheckBoxes);
    view.addWidget(listWidget);
    listWidget.addButton(screen.getAction("add", getRole()));
    // Delete is added only when the list has rows.
    if (csObjs.size() > 0) {
      listWidget.addButton(screen.getAction("delete", getRole()));
    }

    endFormInView(view);
  }

  private void buildCassetteDetails()
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException
  {
    HtmlView view = createViewWithHeading();
    addMessagesToView(view, messages);
    startFormInView(view);

    // Same as framework details, but for the cassette object that handle found from keyValues.
    DetailsWidget detailsWidget = new DetailsWidget(this, screen, csObj, displayAdvanced, (displayUserOverrides ? currentAddress : null));
    view.addWidget(detailsWidget);
    detailsWidget.addButton(screen.getAction("update", getRole()));

    Enumeration e = screen.getCassetteActions(getRole());
    while (e.hasMoreElements()) {
      Action action = (Action) e.nextElement();
      dBug.append("<p>Action: " + action);
      // Uses the same display mode filter as the framework details view, applied to the cassette
      // object's properties.
      PSProperty buttonProp = csObj.getProperty(action.getActionID());
      if (buttonProp != null &&
        ((buttonProp.getDisplayMode() == PSProperty.ADVANCED && displayAdvanced) ||
          (buttonProp.getDisplayMode() == PSProperty.BASIC && !displayAdvanced) ||
          buttonProp.getDisplayMode() == PSProperty.BOTH)) {
        dBug.append("<p>ButtonProp: " + buttonProp);
        detailsWidget.addButton(action);
      }
    }

    endFormInView(view);
  }

  private void buildNew()
  {
    HtmlView view = createViewWithHeading();
    addMessagesToView(view, messages);
    startFormInView(view);

    // A null object gives an empty entry form. Its create button is sent back to handleCreate.
    DetailsWidget detailsWidget = new DetailsWidget(this, screen, null, displayAdvanced, (displayUserOverrides ? currentAddress : null));
    view.addWidget(detailsWidget);
    detailsWidget.addButton(screen.getAction("create", getRole()));

    endFormInView(view);
  }

  /**
   * Only changes the view to the matching entry form. No server request is made, and types other
   * than the two list types stay as they are.
   */
  private void handleAdd()
  {
    if (type == CSLIST) {
      type = CSNEW;
    }
    else if (type == FWLIST) {
      type = FWNEW;
    }
  }

  private void handleCreate()
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException
  {
    // Creating from a cassette list makes a cassette object. Any other type makes a framework
    // object.
    int success = (type == CSLIST) ? createCassetteObject() : createFrameworkObject();
    if (success == OPERATION_FAILURE) {
      displayUserOverrides = true;
      // On failure the entry form is shown again with the user's values and the failure messages.
      type = (type == CSLIST) ? CSNEW : FWNEW;
      currentAddress.setSafeButton("add");
    }
    else if (success == OPERATION_SUCCESS) {
      String msgCode = null;
      // The success message depends on which of three query operation names the subclass returns.
      if (getQueryOperation() == "QUERYCASSETTES"){
        msgCode = "ICASSOK";
      }
      else if (getQueryOperation() == "QUERYPAYSYSTEMS"){
        msgCode = "IMCASSOK";
      }
      else if (getQueryOperation() == "QUERYACCOUNTS"){
        msgCode = "IACCOK";
      }
      messages.addElement(getMessageHtml(msgCode));
    }
    else if (success == OPERATION_PARTIAL_SUCCESS) {
      // On partial success the new object's details are shown, so its key values are moved from
      // the submitted form fields into keyValues and the address parameters. Example: a key field
      // cassette submitted as X becomes parameter cassette=X.
      type = (type == CSLIST) ? CSDETAILS : FWDETAILS;

      Vector addressFieldIDs = new Vector();
      Enumeration e = currentAddress.getFieldKeys();
      while (e.hasMoreElements()) {
        addressFieldIDs.addElement(e.nextElement());
      }

      Enumeration e1 = screen.getKeyFields().elements();
      while (e1.hasMoreElements()) {
        Field keyField = (Field) e1.nextElement();
        if (addressFieldIDs.contains(keyField.getFieldID())) {
          String keyValue = currentAddress.getField(keyField.getFieldID());
          keyValues.put(keyField, keyValue);
          currentAddress.addParameter(keyField.getFieldID(), keyValue);
        }
      }
      // screenID points the next request at the cassette screen if one is active, otherwise at the
      // framework screen.
      if (csScreen != null) {
        currentAddress.addParameter("screenID", csScreen.getScreenID());
      }
      else {
        currentAddress.addParameter("screenID", fwScreen.getScreenID());
      }
    }
  }

  private void handleUpdate()
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException
  {
    // Cassette detail views update the cassette object on the current screen. Every other type
    // updates the framework object.
    int success = (type == CSDETAILS) ? updateCassetteObject(screen) : updateFrameworkObject();
    if (success == OPERATION_SUCCESS) {
      String msgCode = null;
      if (getQueryOperation() == "QUERYCASSETTES"){
        msgCode = "ICASSOK";
      }
      else if (getQueryOperation() == "QUERYPAYSYSTEMS"){
        msgCode = "IMCASSOK";
      }
      else if (getQueryOperation() == "QUERYACCOUNTS"){
        msgCode = "IACCOK";
      }
      messages.addElement(getMessageHtml(msgCode));
    }
    else if (success == OPERATION_FAILURE) {
      // On partial success only doOperation's message is added. On failure the submitted values
      // are shown again.
      displayUserOverrides = true;
    }
  }

  private void handleStop()
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException
  {
    // Any failure message has already been added by doOperation.
    int success = setObjectEnabled(false);
    if (success == OPERATION_SUCCESS) {
      String msgCode = null;
      if (getQueryOperation() == "QUERYCASSETTES"){
        msgCode = "I_CASSETTE_STOPPED";
      }
      else if (getQueryOperation() == "QUERYPAYSYSTEMS"){
        msgCode = "I_MCASSETTE_STOPPED";
      }
      else if (getQueryOperation() == "QUERYACCOUNTS"){
        msgCode = "I_ACCOUNT_STOPPED";
      }
      messages.addElement(getMessageHtml(msgCode));
    }
  }

  private void handleStart()
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException
  {
    int success = setObjectEnabled(true);
    if (success == OPERATION_SUCCESS) {
      String msgCode = null;
      if (getQueryOperation() == "QUERYCASSETTES"){
        msgCode = "I_CASSETTE_STARTED";
      }
      else if (getQueryOperation() == "QUERYPAYSYSTEMS"){
        msgCode = "I_MCASSETTE_STARTED";
      }
      else if (getQueryOperation() == "QUERYACCOUNTS"){
        msgCode = "I_ACCOUNT_STARTED";
      }
      messages.addElement(getMessageHtml(msgCode));
    }
  }

  /**
   * For cassette views, builds a link by layering the framework keys from fwObj and then the
   * cassette keys from object onto a new address for this handler, and sets screenID to the target
   * screen. newHandlerName is not used in that branch. Other views use Handler's version.
   */
  public Address createDetailsAddress(String newHandlerName,
                                      Screen screen,
                                      PSObject object)
  {
    Address newAddress = null;
    if ((type == CSLIST) || (type == CSDETAILS)) {
      newAddress = Address.createDetailsAddress(new Address(currentAddress.getHandlerName()), fwScreen, fwObj);
      newAddress = Address.createDetailsAddress(newAddress, csScreen, object);
      newAddress.addParameter("screenID", screen.getScreenID());
    }
    else {
      newAddress = super.createDetailsAddress(newHandlerName, screen, object);
    }
    return newAddress;
  }

  /**
   * Cassette screens are scanned before admin screens. Extensions are merged into one framework
   * screen, the others are collected, and the merged screen is put first.
   */
  private Vector getScreens(Screen fwScreen)
  {
    Vector screens = new Vector();

    Screen comboScreen = fwScreen;
    if (cassettePspl != null) {
      comboScreen = addScreens(screens, cassettePspl, comboScreen);
    }
    comboScreen = addScreens(screens, adminPspl, comboScreen);

    screens.insertElementAt(comboScreen, 0);
    return screens;
  }

  /**
   * Only screens whose framework screen ID equals the current merged screen's ID are used.
   * Extensions are merged into it and the rest are appended to v. The merged screen is returned so
   * the next call can build on it.
   */
  private Screen addScreens(Vector v, Pspl pspl, Screen comboScreen)
  {
    Enumeration e = pspl.getScreens(getRole());
    while (e.hasMoreElements()) {
      Screen screen = (Screen) e.nextElement();
      String fwScreenID = screen.getFrameworkScreenID();
      if ((fwScreenID != null) && fwScreenID.equals(comboScreen.getScreenID())) {
        if (screen.isExtension()) {
          comboScreen = Screen.combine(screen, comboScreen);
        }
        else {
          v.addElement(screen);
        }
      }
    }
    return comboScreen;
  }

  protected abstract HeadingWidget getHeadingWidget(Vector configScreens, Screen currentScreen,
                                           Vector objects, PSObject object, 
                                           Vector csObjects, PSObject csObject);

  /**
   * Checkboxes are always shown here. Subclasses can override this method to build a different
   * list.
   */
  protected ListWidget getListWidget(Screen screen, Vector objects)
  {
    ListWidget w = new ListWidget(this, screen, objects, currentAddress, true);
    return w;
  }

  /**
   * Uses the name from the cassette's definitions. A blank name or any exception, such as a
   * missing definition, falls back to the I_CASS_MSG text with the cassette parameter.
   */
  protected String getFormattedCassetteName()
  {
    try {
      String cassetteName = currentAddress.getParameter("cassette");
      Pspl cassPspl = getPspl(cassetteName);
      String fullName = cassPspl.getName();
      if (fullName == null || fullName.trim().equals("")){
        throw new Exception();
      }
      return fullName;
    }
    catch(Exception e) {
      Object[] cassArgs = {currentAddress.getParameter("cassette")};
      String cassMsg = getMessageString("I_CASS_MSG", cassArgs);
      return cassMsg;    
    }
  }

  /**
   * Starts from the I_MERCH_MSG text. It is replaced by the merchant title only when the lookup
   * succeeds and the title is not blank, and any exception keeps the fallback.
   */
  protected String getFormattedMerchantName()
  {
    Object[] merchArgs = {currentAddress.getParameter("merchantNumber")};
    String result = getMessageString("I_MERCH_MSG", merchArgs); 
    try {
      PSMerchant merch = getMerchant(currentAddress.getParameter("merchantNumber"));
      String mName = merch.getMerchantTitle();
      if (mName != null && !mName.trim().equals("")){
        result = mName;
      } 
    }
    catch(Exception e){ 
    }
    return result;
  }

  /**
   * Uses the first link field of the screen for this role. A non-blank String value replaces
   * defaultString, and a null object, no link field, or a non-String or blank value returns
   * defaultString.
   */
  public String getFormattedField(Screen screen, PSObject object, String defaultString)
  {
    String result = defaultString;
    if (object == null)
    {
      return result;
    }
    Field f = null;
    boolean found = false;
    Enumeration e = screen.getFields(getRole());

    while (e.hasMoreElements()) {
      f = (Field) e.nextElement();
      if (f.isLinkField()) {
        found = true;
        break;
      }   
    }
  
    if (found) {
      Object o = object.getPropertyValue(f.getFieldID());
      if (o instanceof String) {
        String s = (String) o;
        if (s != null && !s.trim().equals("")){
          result = s;
        }
      }
    }

    return result;
  }

  /**
   * Returns the first cassette object whose name equals screenID and whose properties match every
   * recorded key value by string form.
   */
  private PSCassetteConfigObject getConfigObject(PSObject fwObj, String screenID, Hashtable keyValues)
  {
    Enumeration cassetteObjects = fwObj.getCassetteObjects();
    while (cassetteObjects.hasMoreElements()) {
      PSCassetteConfigObject cassObj = (PSCassetteConfigObject) cassetteObjects.nextElement();
      // found starts as the name test and is cleared by any key mismatch or missing property.
      // Every key is checked, and with an empty keyValues the first object with a matching name is
      // returned. Example: keys {A=7} match only an object whose property A's value prints as 7.
      boolean found = screenID.equals(cassObj.getName());
      Enumeration f = keyValues.keys();
      while (f.hasMoreElements()) {
        Field field = (Field) f.nextElement();
        String keyValue = (String) keyValues.get(field);
        PSProperty cassValue = cassObj.getProperty(field.getFieldID());
        if ((cassValue == null) || !keyValue.equals(cassValue.getValue().toString())) {
          found = false;
        }
      }
      if (found) {
        return cassObj;
      }
    }
    return null;
  }

  private Vector getConfigObjects(PSObject fwObj, String screenID )
  {
    Vector v = new Vector();
    Enumeration cassetteObjects = fwObj.getCassetteObjects();
    while (cassetteObjects.hasMoreElements()) {
      PSCassetteConfigObject cassObj = (PSCassetteConfigObject) cassetteObjects.nextElement();
      if (screenID.equals(cassObj.getName())) {
        v.addElement(cassObj);
      }
    }
    return v;
  }

  /**
   * Three query names go to their own lookups. Any other name sends a query work item built from
   * the key parameters found in the address.
   */
  protected Vector getObjects(int type)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    if (getQueryOperation() == "QUERYCASSETTES"){
      return getCassetteObjects(type);
    }
    else if (getQueryOperation() == "QUERYPAYSYSTEMS"){
      return getMerchantCassetteObjects(type);
    }
    else if (getQueryOperation() == "QUERYACCOUNTS"){
      return getAccountObjects(type);
    }
    
    CALWorkItem wi = new CALWorkItem(getQueryOperation(), getUserid(), getPassword(), getPMAuthObject());
    // A list sends only the partial key, so it gets all objects under the parent. Other views send
    // the full key.
    Vector fwKeyFields = (type == FWLIST) ? fwScreen.getPartialKeyFields() : fwScreen.getKeyFields();
    Enumeration e = fwKeyFields.elements();
    while (e.hasMoreElements()) {
      Field keyField = (Field) e.nextElement();
      String keyValue = currentAddress.getParameter(keyField.getFieldID());
      if (keyValue != null) {
        wi.addToParameters(keyField.getUpdateID(), keyValue);
      }
    }
    PaymentServerResponse result = getResult(wi, true);
    
    short prc = result.getPrimaryRC();
    short src = result.getSecondaryRC();
    // A non-zero primary code throws UIException with both codes. When the primary code is zero,
    // the secondary code is not checked.
    if (prc != 0){
      throw new UIException(prc, src);
    }
   
    Vector objects = new Vector();

    Enumeration objects1 = result.getObjects();
    while (objects1.hasMoreElements()){
      objects.addElement(objects1.nextElement());
    }

    return objects;
  }

  private Vector getCassetteObjects(int type)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    String cassetteName = null;
    // The cassette name limits the lookup only outside the list view. The list passes null.
    if (type != FWLIST) {
      cassetteName = currentAddress.getParameter("cassette");
    }
    return getCassettes(cassetteName);
  }

  private Vector getMerchantCassetteObjects(int type)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    String merchantNumber = currentAddress.getParameter("merchantNumber");
    String cassetteName = null;
    if (type != FWLIST) {
      cassetteName = currentAddress.getParameter("cassette");
    }
    return getMerchantCassettes(cassetteName, merchantNumber);
  }

  private Vector getAccountObjects(int type)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    String merchantNumber = currentAddress.getParameter("merchantNumber");
    // Merchant and cassette are always passed. The account number limits the lookup only outside
    // the list view.
    String cassetteName = currentAddress.getParameter("cassette");
    String accountNumber = null;
    if (type != FWLIST) {
      accountNumber = currentAddress.getParameter("merchantAccount");
    }
    return getAccounts(cassetteName, merchantNumber, accountNumber);
  }

  protected int createFrameworkObject()
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    // Every password field must be confirmed before anything is sent.
    if (!currentAddress.areAllPasswordsVerified()) {
      messages.addElement(getMessageHtml("EPASSWORD"));
      return OPERATION_FAILURE;
    }

    CALWorkItem wi = new CALWorkItem(getFrameworkCreateOperation(), getUserid(), getPassword(), getPMAuthObject());

    // Only the partial key is taken from the address. The new object's own key values come in with
    // the form fields.
    Enumeration e = fwScreen.getPartialKeyFields().elements();
    while (e.hasMoreElements()) {
      Field keyField = (Field) e.nextElement();
      wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
    }

    // A non-null result is an error message about the submitted fields, and nothing is sent.
    String errMsg = addParametersFromAddress(wi, screen, null);
    if (errMsg != null) {
      messages.addElement(errMsg);
      return OPERATION_FAILURE;
    }

    return doOperation(wi);
  }

  protected int createCassetteObject()
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    if (!currentAddress.areAllPasswordsVerified()) {
      messages.addElement(getMessageHtml("EPASSWORD"));
      return OPERATION_FAILURE;
    }

    CALWorkItem wi = new CALWorkItem(getCassetteCreateOperation(), getUserid(), getPassword(), getPMAuthObject());
    // OBJECTNAME names the cassette object type through the screen's update ID. The full framework
    // key then identifies the parent.
    wi.addToParameters("OBJECTNAME", screen.getUpdateID());

    Enumeration e = fwScreen.getKeyFields().elements();
    while (e.hasMoreElements()) {
      Field keyField = (Field) e.nextElement();
      wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
    }

    String errMsg = addParametersFromAddress(wi, screen, null);
    if (errMsg != null) {
      messages.addElement(errMsg);
      return OPERATION_FAILURE;
    }

    return doOperation(wi);
  }

  /**
   * Sends the framework update command with the full framework key and ENABLED set to 1 or 0. No
   * password or field checks are made first.
   */
  protected int setObjectEnabled(boolean enable)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    int success = OPERATION_FAILURE;

    CALWorkItem wi = new CALWorkItem(getFrameworkUpdateOperation(), getUserid(), getPassword(), getPMAuthObject());

    Enumeration e = fwScreen.getKeyFields().elements();
    while (e.hasMoreElements()) {
      Field keyField = (Field) e.nextElement();
      wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
    }
    wi.addToParameters("ENABLED", enable ? "1" : "0");

    success = doOperation(wi);
    return success;
  }

  /**
   * Returns false when there is no screen or no button. Otherwise returns true if the pressed
   * button is a cassette action of the screen for this role.
   */
  private boolean isCassetteButtonPressed(){
    if (screen == null || currentAddress.getButton() == null) return false;
    Enumeration e = screen.getCassetteActions(getRole());
    while (e.hasMoreElements()){
      Action cassButt = (Action) e.nextElement();
      if (isButtonPressed(cassButt.getActionID())){
        return true;
      }
    }
    return false;
  }

  protected int updateFrameworkObject()
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    if (!currentAddress.areAllPasswordsVerified()) {
      messages.addElement(getMessageHtml("EPASSWORD"));
      return OPERATION_FAILURE;
    }

    // Queries again for the current framework object, which is then passed to
    // addParametersFromAddress with the submitted values.
    Vector fwObjs = getObjects(type);
    PSObject fwObj = (PSObject) fwObjs.elementAt(0);

    CALWorkItem wi = new CALWorkItem(getFrameworkUpdateOperation(), getUserid(), getPassword(), getPMAuthObject());

    Enumeration e = fwScreen.getKeyFields().elements();
    while (e.hasMoreElements()) {
      Field keyField = (Field) e.nextElement();
      wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
    }
    
    // When the pressed button is a cassette action with an update ID, that ID is sent with the
    // value 1.
    Action action = screen.getCassetteAction(currentAddress.getButton(), getRole());
    if (action != null && action.getUpdateID() != null) {
      wi.addToParameters(action.getUpdateID(), "1");    
    }

    String errMsg = addParametersFromAddress(wi, screen, fwObj);
    if (errMsg != null) {
      messages.addElement(errMsg);
      return OPERATION_FAILURE;
    }

    return doOperation(wi);
  }

  protected int updateCassetteObject(Screen screen)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    if (!currentAddress.areAllPasswordsVerified()) {
      messages.addElement(getMessageHtml("EPASSWORD"));
      return OPERATION_FAILURE;
    }

    Vector fwObjs = getObjects(type);
    PSObject fwObj = (PSObject) fwObjs.elementAt(0);
    // Finds the target using the keyValues that handle collected before the button step.
    PSObject csObj = getConfigObject(fwObj, screen.getScreenID(), keyValues);

    CALWorkItem wi = new CALWorkItem(getCassetteUpdateOperation(), getUserid(), getPassword(), getPMAuthObject());

    // The full framework key identifies the parent, OBJECTNAME the cassette object type, and the
    // screen's key fields the object itself.
    Enumeration e = fwScreen.getKeyFields().elements();
    while (e.hasMoreElements()) {
      Field keyField = (Field) e.nextElement();
      wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
    }

    wi.addToParameters("OBJECTNAME", screen.getUpdateID());

    Enumeration e1 = screen.getKeyFields().elements();
    while (e1.hasMoreElements()) {
      Field keyField = (Field) e1.nextElement();
      wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
    }

    Action action = screen.getCassetteAction(currentAddress.getButton(), getRole());
    if (action != null && action.getUpdateID() != null) {
      wi.addToParameters(action.getUpdateID(), "1");    
    }

    // Actions marked send-no-data skip the form fields and send only the keys and the action flag.
    if (action == null || !action.isSendNoData()){
      String errMsg = addParametersFromAddress(wi, screen, csObj);
      if (errMsg != null) {
        messages.addElement(errMsg);
        return OPERATION_FAILURE;
      }
    }

    return doOperation(wi);
  }

  /**
   * Sends one work item and turns its codes into a result, adding the server message unless both
   * codes are zero. Example: primary 0 and secondary 5 gives partial success with a message, and
   * the cache is still invalidated.
   */
  protected int doOperation(CALWorkItem wi)
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    int success = OPERATION_FAILURE;

    PaymentServerResponse result = getResult(wi, true);
    short prc = result.getPrimaryRC();
    short src = result.getSecondaryRC();

    if ((prc == 0) && (src == 0)) {
      success = OPERATION_SUCCESS;
    }
    else if ((prc == 0) && (src != 0)) {
      messages.addElement(getMessageHtml(prc, src));
      success = OPERATION_PARTIAL_SUCCESS;
    }
    else {
      messages.addElement(getMessageHtml(prc, src));
      success = OPERATION_FAILURE;
    }

    dBug.append("<p>" + wi.getCommand() + " - " + success);
    // Cached data is dropped only when the server applied the change, fully or partly.
    if (success != OPERATION_FAILURE) {
      invalidate(wi.getCommand());
    }

    return success;
  }
  
  /**
   * Chooses what to invalidate by command name. Merchant-scoped commands clear only that
   * merchant's entries when a merchantNumber parameter is present, and the whole cache otherwise.
   * Unknown names clear nothing.
   */
  private void invalidate(String operation){
    if (operation.equals("MODIFYCASSETTE") || operation.equals("MODIFYSYSTEMCASSETTEOBJECT") || 
        operation.equals("CREATESYSTEMCASSETTEOBJECT") || operation.equals("DELETESYSTEMCASSETTEOBJECT")) {
      invalidateCassetteCache();
    }
    else if (operation.equals("MODIFYPAYSYSTEM") || operation.equals("CREATEPAYSYSTEM") || operation.equals("DELETEPAYSYSTEM")){
      String merchantNumber = currentAddress.getParameter("merchantNumber");
      if (merchantNumber != null) {
        invalidateMerchantCassettesInCache(merchantNumber);
        invalidateAccountsInCache(merchantNumber);
      }
      else {
        invalidateMerchantCassetteCache();
      }
    }
    else if (operation.equals("MODIFYACCOUNT") || operation.equals("CREATEACCOUNT") || operation.equals("DELETEACCOUNT")){
      String merchantNumber = currentAddress.getParameter("merchantNumber");
      if (merchantNumber != null) {
        invalidateAccountsInCache(merchantNumber);
      }
      else {
        invalidateAccountCache();
      }
    }
    else if (operation.equals("MODIFYMERCHANTCASSETTEOBJECT") || operation.equals("DELETEMERCHANTCASSETTEOBJECT") || 
             operation.equals("CREATEMERCHANTCASSETTEOBJECT")) {
      String merchantNumber = currentAddress.getParameter("merchantNumber");
      if (merchantNumber != null){
        invalidateMerchantCassettesInCache(merchantNumber);
        invalidateAccountsInCache(merchantNumber);
      }
      else {
        invalidateMerchantCassetteCache();
        invalidateAccountCache();
      }
    }
  }

  /**
   * Returns true when the partial key list is empty.
   */
  protected boolean hasRequiredParameters(Screen fwScreen)
  {
    boolean hasReqParms = true;
    Enumeration e = fwScreen.getPartialKeyFields().elements();
    while (e.hasMoreElements()) {
      Field field = (Field) e.nextElement();
      if (currentAddress.getParameter(field.getFieldID()) == null) {
        hasReqParms = false;
        break;
      }
    }
    return hasReqParms;
  }

  protected abstract void addDisabledMessages(Vector messages, PSObject psObject)
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException;

  protected abstract void addStartStopButton(Screen screen, DetailsWidget widget, PSObject fwObj)
      throws PaymentServerCommunicationException,
             PaymentServerAuthorizationException;

  /**
   * Same check as hasRequiredParameters, but over the full key list.
   */
  protected boolean allParametersSpecified(Screen fwScreen)
  {
    boolean hasAllParms = true;
    Enumeration e = fwScreen.getKeyFields().elements();
    while (e.hasMoreElements()) {
      Field field = (Field) e.nextElement();
      if (currentAddress.getParameter(field.getFieldID()) == null) {
        hasAllParms = false;
        break;
      }
    }
    return hasAllParms;
  }

  /**
   * Runs in three steps: no selection gives an error, an unconfirmed request asks for
   * confirmation, and a confirmed request sends one delete per selected row in a single batch.
   */
  private void handleDelete()
      throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException
  {
    Enumeration selEnum = currentAddress.getSelects();
    if (!selEnum.hasMoreElements()) {
      messages.addElement(getMessageHtml("ENOSELECTION"));
    }
    else if (!currentAddress.hasConfirmation()) {
      currentAddress.requestConfirmation();
      messages.addElement(getMessageHtml("WDELCONF"));
    }
    else {
      Vector workItems = new Vector();

      // Any type other than FWLIST uses the cassette delete command.
      String deleteOp = (type == FWLIST) ? getFrameworkDeleteOperation() : getCassetteDeleteOperation();
      // The cache is invalidated before sending, whatever the outcome.
      invalidate(deleteOp);
      
      while (selEnum.hasMoreElements()) {
        CALWorkItem wi = new CALWorkItem(deleteOp, getUserid(), getPassword(), getPMAuthObject());

        // Each selection holds the row's key values in the same order as the screen's key fields,
        // so value i goes to key field i. Example: keys (merchant, cassette) and selection [12, X]
        // send merchant=12 and cassette=X.
        Vector keyValues = (Vector) selEnum.nextElement();
        if (type == FWLIST) {
          Vector fwKeyFields = fwScreen.getKeyFields();
          for (int i = 0; i < fwKeyFields.size(); i++) {
            Field keyField = (Field) fwKeyFields.elementAt(i);
            wi.addToParameters(keyField.getUpdateID(), keyValues.elementAt(i));
          }
        }
        else if (type == CSLIST) {
          // A cassette row is identified by the object type, the parent's full framework key from
          // the address, and the row's own key values.
          wi.addToParameters("OBJECTNAME", screen.getUpdateID());

          Vector fwKeyFields = fwScreen.getKeyFields();
          for (int i = 0; i < fwKeyFields.size(); i++) {
            Field keyField = (Field) fwKeyFields.elementAt(i);
            wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
          }
          Vector keyFields = screen.getKeyFields();
          for (int i = 0; i < keyFields.size(); i++) {
            Field cassKeyField = (Field) keyFields.elementAt(i);
            wi.addToParameters(cassKeyField.getUpdateID(), keyValues.elementAt(i));
          }
        }
        workItems.addElement(wi);
      }

      CALWorkHandlerResults result = getResults(workItems, true);
      int errors = 0;

      Enumeration f = result.getCompletedWorkItems();
      while (f.hasMoreElements()) {
        CALWorkItem wi = (CALWorkItem) f.nextElement();
        PaymentServerResponse resp = result.getResult(wi);
        short prc = resp.getPrimaryRC();
        short src = resp.getSecondaryRC();

        if ((prc == 0) || (prc == 2)) {
          // Success and batch failure both count as completed.
        }
        else {
          // Report the first error and stop checking.
          errors++;
          messages.addElement(getMessageHtml(prc, src));
          break;
        }
      }

      // IDELOK is added only when no completed item had an error.
      if (errors == 0) {
        messages.addElement(getMessageHtml("IDELOK"));
      }
    }
  }

}
