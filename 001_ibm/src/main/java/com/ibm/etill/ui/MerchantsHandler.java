/*
 * Runs the merchant administration pages. It reads the merchant number and display flags from the
 * request address, acts on the first pressed button (create, update, delete, enable, disable or
 * search), and then renders one of four screens: filter, list, details or new merchant. Changes go
 * to the payment server as CALWorkItem commands, and each successful command clears the cached
 * merchant, cassette, account or count data it affects. The fields messages, screen,
 * merchantNumber and displayUserOverrides are reset in handle() and shared by every handler and
 * screen builder, so a screen must be built after its operation for that operation's messages to
 * appear. Deleting merchants, or removing cassettes from a merchant, takes two submissions: the
 * first only asks for confirmation on the address.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCassette;
import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance serves one request at a time through handle(), which resets the per-request fields
 * before any handler reads them.
 */
public class MerchantsHandler extends Handler implements UIConstants {
  /**
   * Outcome codes returned by createMerchant, modifyMerchant, doOperation and setObjectEnabled.
   * handleCreate and handleUpdate treat anything but OPERATION_FAILURE as success, while
   * handleDisable and handleEnable add their confirmation message only on OPERATION_SUCCESS.
   */
  private static final int OPERATION_SUCCESS = 0;
  private static final int OPERATION_PARTIAL_SUCCESS = 1;
  private static final int OPERATION_FAILURE = 2;
  /**
   * Screen definition for the current role. handleDefault swaps in the filter screen, and its key
   * fields supply the key parameters for modify, enable and delete work items.
   */
  private Screen screen;
  /**
   * HTML message strings gathered during the request and written out by whichever build method
   * runs last.
   */
  private Vector messages;
  /**
   * When true, the details and new screens receive currentAddress, so the values the user typed
   * are shown again instead of the stored values after a failed or unconfirmed operation.
   */
  private boolean displayUserOverrides;
  /**
   * Null means no particular merchant. Otherwise it holds one number or a comma-separated list,
   * which the query methods split on commas.
   */
  private String merchantNumber;
  /**
   * Primary and secondary return codes of the most recent doOperation call.
   */
  private short prc;
  private short src;

  private static String Copyright() {
    return  " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.  "	+
      " US Government Users Restricted Rights - Use, duplication or " 	+
      " disclosure restricted by GSA ADP Schedule Contract with Example Corp."; 
  }

  /**
   * True for any non-empty showResults parameter. The filter screen sends this as a hidden field,
   * so its submission is treated as a search even when no button was pressed.
   */
  private boolean showList = false;
  /**
   * Set whenever the advanced parameter is present, even when its value is empty.
   */
  private boolean displayAdvanced;


  public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    messages = new Vector();
    displayUserOverrides = false;

    // The screen is looked up again on every request because handleDefault may have replaced it
    // with the filter screen on an earlier one.
    screen = adminPspl.getScreen("PSMerchant", getRole());
    // An explicit parameter takes precedence. The form field is used only when the parameter is
    // absent.
    merchantNumber = currentAddress.getParameter("merchantNumber");
    if (merchantNumber == null) {
      merchantNumber = currentAddress.getField("merchantNumber");
    }

    String advancedString = currentAddress.getParameter("advanced");
    String showResults = currentAddress.getParameter("showResults");
    this.showList = (showResults == null || showResults.equals("")) ? false : true;
    this.displayAdvanced = (advancedString == null) ? false : true;
    boolean merchantNumberIsPassedIn = (merchantNumber == null || merchantNumber.equals("")) ? false : true;
    // Only the first matching button in this order is handled. With no button, a filter submission
    // that has a non-empty number falls through to handleSearch, and everything else goes to
    // handleDefault.
    try {
      if (isButtonPressed("update")) {
        handleUpdate();
      } else if (isButtonPressed("add")) {
        handleAdd();
      } else if (isButtonPressed("create")) {
        handleCreate();
      } else if (isButtonPressed("delete")) {
        handleDelete();
      } else if (isButtonPressed("stop")) {
        handleDisable();
      } else if (isButtonPressed("start")) {
        handleEnable();
      } else if (isButtonPressed("search")) {
        handleSearch();   
      } else if (showList && merchantNumberIsPassedIn) {
        handleSearch();
      } else {
        handleDefault();
      }
    } finally {
      // Runs even when an operation throws a payment server exception.
      endButtonProcessing();
    }
  }

  // Default action: filter screen for large installations, otherwise details or list
  private void handleDefault() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Empty vectors stand in for any query that is not run.
    Vector merchants = new Vector();
    Vector merchantCassettes = new Vector();
    Vector cassettes = new Vector();
    Object[] args;
    // The filter screen appears only for psadmin, only when the merchant count is above
    // MAX_MERCHANTS, and only when no number was given. For example, with one more merchant than
    // MAX_MERCHANTS and an empty number the filter is shown, while with a number the matching
    // details or list are shown.
    if (getRole().equals("psadmin") && 
	(getMerchantCount() > MAX_MERCHANTS) && 
	(merchantNumber == null || merchantNumber.equals(""))) {
      screen = adminPspl.getScreen("PSMerchantFilter", getRole());
      buildFilterScreen();
    }
    else {
      // All three queries read the merchantNumber field and the role. With a number and showList
      // false the details screen is built, and otherwise the list screen.
      merchants = queryMerchants();
	  merchantCassettes = queryMerchantCassettes();
	  cassettes = queryCassettes(merchantCassettes);
      // check to see if we should display the details or the list.
	  // List screen should search if it gets a merchant number.
      if (this.merchantNumber != null && !(this.showList)) {
        // make sure the merchant is valid before showing the detail screen.
        if (merchants.isEmpty()) {
          // An unknown number gets the ENOMERCH message, which stays in messages for the next
          // screen.
          args = new Object[1];
          args[0] = this.merchantNumber;
          messages.addElement(getMessageHtml("ENOMERCH", args));
          // Clearing both the address parameter and the field makes the recursive call take the
          // list or filter branch, so it recurses only once.
          currentAddress.clearParameter("merchantNumber");
          this.merchantNumber = null;
          // merchant number is cleared, so this shows the list or filter screen
          handleDefault();
        }
        else {
          // Only the first merchant in the vector is shown on the details screen.
          buildDetailsScreen(merchants, merchantCassettes);
        }
      }  else { 
        buildListScreen(merchants, merchantCassettes, cassettes);
      }
    }
  }


  /**
   * Creates the merchant first, then assigns the cassettes ticked in the authcass fields. A failed
   * cassette step still leaves the merchant created, so the details screen is shown with the
   * user's entries, on a new Address built from the current one.
   */
  private void handleCreate() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    int success = createMerchant();
    if ( success != OPERATION_FAILURE ) {
      boolean moreSuccess = updateMerchantCassettes(merchantNumber);
      if (moreSuccess) {
        messages.addElement(getMessageHtml("IMERCHCREATEOK"));
        // Puts the new number on the address so the details screen and its form refer to the
        // merchant just created.
        currentAddress.addParameter("merchantNumber", merchantNumber);
      } else { // redisplay the details with the user's entries on a fresh address
        displayUserOverrides = true;
        currentAddress = new Address(currentAddress, true);
        currentAddress.addParameter("merchantNumber", merchantNumber);
      }

      // The queries use the merchantNumber field, which updateMerchantCassettes did not change.
      Vector merchants = queryMerchants();
      Vector merchantCassettes = queryMerchantCassettes();
      buildDetailsScreen(merchants, merchantCassettes);
    } else { 
      displayUserOverrides = true;
      currentAddress.setSafeButton("add");
      // A failed create shows the new-merchant form again with the user's entries and its
      // messages.
      buildNewScreen();
    }
  }

  /**
   * A non-null string from addParametersFromAddress is a validation message. In that case the
   * command is never sent and the result is OPERATION_FAILURE.
   */
  protected int createMerchant() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    String merchName = currentAddress.getField("merchantName");
    String errMsg;
    int success;
    CALWorkItem wi = new CALWorkItem("CREATEMERCHANT", getUserid(), getPassword(), getPMAuthObject());
    errMsg = addParametersFromAddress(wi, screen, null);
    if (errMsg != null) {
      messages.addElement(errMsg);
      success = OPERATION_FAILURE;
    } else {
      success = doOperation(wi);
    }
    return success;
  }

  private void handleUpdate() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
  // update the merchant's cassettes first; only then modify the merchant object
    boolean success;
    // A cassette change that still needs confirmation, or that fails, returns false, and then the
    // merchant record is not modified at all.
    success = updateMerchantCassettes(this.merchantNumber);
    if (success) {
      int moreSuccess = modifyMerchant();
      if (moreSuccess != OPERATION_FAILURE) {
        messages.addElement(getMessageHtml("IMERCHOK"));
        putAddress(currentAddress);
      } else {
        displayUserOverrides = true;
      }
    } else {
      displayUserOverrides = true;
    }
    
    // The details screen is rebuilt in every case, with stored values after success or the user's
    // entries after a failure.
    Vector merchants = queryMerchants();
    Vector merchantCassettes = queryMerchantCassettes();
    buildDetailsScreen(merchants, merchantCassettes);
  }

  /**
   * Compares the cassettes ticked in the authcass fields with those the merchant already has, and
   * builds a CREATEPAYSYSTEM item for each newly ticked cassette and a DELETEPAYSYSTEM item for
   * each one unticked. For example, existing {A, B} and ticked {B, C} produce a create for C and a
   * delete for A. Returns true only if every item succeeded or nothing needed doing.
   */
  private boolean updateMerchantCassettes(String merchantNumber) throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
    Vector workItems = new Vector();
    Vector mc;
    Vector allCassettes;
    Vector newMerchantCassettes;
    Vector existingMerchantCassettes = new Vector();
    boolean deleteRequest = false;
    boolean success = true;
    boolean goAheadWithOps = true;

    mc = getMerchantCassettes(null, merchantNumber);  
    allCassettes = getCassettes(null);

    newMerchantCassettes = currentAddress.getFields("authcass");
    Enumeration e = mc.elements();
    while (e.hasMoreElements()) {
      PSMerchantCassetteSettings mcs = (PSMerchantCassetteSettings)e.nextElement();
      // Keeps only settings whose merchant number equals the one given, so the existing set holds
      // just this merchant's cassette names.
      if (mcs.getMerchantNumber().equals(merchantNumber))
        existingMerchantCassettes.addElement(mcs.getCassetteName());
    }
    
    // Only cassettes that getCassettes(null) reports are considered. A ticked name that is not
    // among them creates no work item.
    e = allCassettes.elements();
    while (e.hasMoreElements()) {
      PSCassette cassetteInfo = (PSCassette)e.nextElement();
      String cassetteName = cassetteInfo.getCassetteName();
      if (newMerchantCassettes.contains(cassetteName)) {
        if (!existingMerchantCassettes.contains(cassetteName)) {
          CALWorkItem wi = new CALWorkItem("CREATEPAYSYSTEM",
						   getUserid(),
						   getPassword(),
						   getPMAuthObject());
          wi.addToParameters("MERCHANTNUMBER", merchantNumber);
          wi.addToParameters("CASSETTENAME", cassetteName);
          wi.addToParameters("ENABLED", "1");
          workItems.addElement(wi);
        }
      } else {
        if (existingMerchantCassettes.contains(cassetteName)) {
          CALWorkItem wi = new CALWorkItem("DELETEPAYSYSTEM",
						   getUserid(),
						   getPassword(),
						   getPMAuthObject());
          wi.addToParameters("MERCHANTNUMBER", merchantNumber);
          wi.addToParameters("CASSETTENAME", cassetteName);
          workItems.addElement(wi);
          deleteRequest = true;
        }
      }
    }
    // Any delete requires confirmation. On the first submission no item runs, not even the
    // creates, and the method returns false after asking for confirmation with the WMERCONF
    // message.
    if (deleteRequest) {
      if (!currentAddress.hasConfirmation()) {
        currentAddress.requestConfirmation();
        messages.addElement(getMessageHtml("WMERCONF"));
        goAheadWithOps = false;
        success = false;
      } else {
        goAheadWithOps = true;
      }
    }
    if (goAheadWithOps) {
      // All items go to the server in one batch, and each result is then looked up by its work
      // item.
      CALWorkHandlerResults results = getResults(workItems, true);
      e = workItems.elements();
      while (e.hasMoreElements()) {
        CALWorkItem wi = (CALWorkItem)e.nextElement();
        PaymentServerResponse result = results.getResult(wi);
        // A primary code of zero counts as success, and so does secondary code 603 together with
        // primary 0x08 or 0x02.
        if (result.getPrimaryRC() == 0
              || ((result.getSecondaryRC() == 603)
                && (((result.getPrimaryRC() == 0x08)
                  || (result.getPrimaryRC() == 0x02))))) {
          Hashtable parms;
          Vector values;
          String mNum;
          // Creates clear the merchant-cassette cache for that merchant, and deletes also clear
          // its account cache.
          if (wi.getCommand().equals("CREATEPAYSYSTEM")) {
            parms = wi.getParameters();
            values = (Vector) parms.get("MERCHANTNUMBER");
            mNum = (String) values.firstElement();
            invalidateMerchantCassettesInCache(mNum); //Invalidate cache
          } else if (wi.getCommand().equals("DELETEPAYSYSTEM")) {
            parms = wi.getParameters();
            values = (Vector) parms.get("MERCHANTNUMBER");
            mNum = (String) values.firstElement();
            invalidateMerchantCassettesInCache(mNum); //Invalidate cache
            invalidateAccountsInCache(mNum);
          }
        } else {
          // The first failing item adds its code message and ends the method, so results of later
          // items are not examined and their caches are not cleared.
          messages.addElement(getMessageHtml(result.getPrimaryRC(), result.getSecondaryRC()));
          success = false;
          return success;
        }
      }
    }
    return success;
  }

  // returns a constant
  protected int modifyMerchant() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Returns one of the OPERATION_ constants, decided by doOperation unless validation fails
    // first.
    int success;
    String errMsg;
    CALWorkItem wi = new CALWorkItem("MODIFYMERCHANT",
				     getUserid(),
				     getPassword(),
				     getPMAuthObject());

    // Put the merchant #  - an update can't change the key
    Enumeration e = screen.getKeyFields().elements();
    // Key values come from the address parameters, not the form fields. doOperation later reads
    // MERCHANTNUMBER from this item's parameters to clear the cache.
    while (e.hasMoreElements()) {
      Field keyField = (Field)e.nextElement();
      wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
    }
 
    // The remaining screen fields are added after the keys, and a validation message stops the
    // command from being sent.
    errMsg = addParametersFromAddress(wi, screen, null);
    if (errMsg != null) {
      messages.addElement(errMsg);
      success = OPERATION_FAILURE;
    } else {
      success = doOperation(wi);    
    }
    return success;
  }

   /* doOperation - the common part of Work Item processing for merchants */
  protected int doOperation(CALWorkItem wi)
  throws PaymentServerAuthorizationException,PaymentServerCommunicationException {

    int success;
    // Sends the single item and keeps its return codes in prc and src.
    PaymentServerResponse result = getResult(wi, true);
    prc = result.getPrimaryRC();
    src = result.getSecondaryRC();
    // Both codes zero means success. Primary zero with a non-zero secondary is partial success and
    // shows the code message. For example, codes 0 and 5 give OPERATION_PARTIAL_SUCCESS, and the
    // caches are still cleared.
    if (prc == 0 && src == 0) {  // all ok
      success = OPERATION_SUCCESS;
    } else if (prc == 0 && src != 0) {
      messages.addElement(getMessageHtml(prc, src));
      success = OPERATION_PARTIAL_SUCCESS;
    } else if (wi.getCommand().equals("CREATEMERCHANT") &&
          (prc == 0x18) &&
          (src == 0x6E)) { // reported as ENOMERCHNO
      // This one code pair on CREATEMERCHANT is reported with the ENOMERCHNO message instead of
      // the generic code message.
      messages.addElement(getMessageHtml("ENOMERCHNO"));
      success = OPERATION_FAILURE;
    } else {
      messages.addElement(getMessageHtml(prc, src));
      success = OPERATION_FAILURE;
    }

      //clear cache
    if (success != OPERATION_FAILURE) {
      if (wi.getCommand().equals("CREATEMERCHANT")){
        invalidateMerchantCount();
      } else if (wi.getCommand().equals("MODIFYMERCHANT")){
	Hashtable parms = wi.getParameters();
	Vector values = (Vector) parms.get("MERCHANTNUMBER");
	String mNum = (String) values.firstElement();
	invalidateMerchantInCache(mNum);
	invalidateMerchantCassettesInCache(mNum);//Invalidate cache
      }
    } 
    return success;
  }

  private void handleAdd() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Shows an empty new-merchant form without contacting the server.
    buildNewScreen();
  }

  private void handleDelete() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // A pending confirmation also returns false, so displayUserOverrides is set and merchantNumber
    // is kept for handleDefault.
    boolean success = deleteObjects("DELETEMERCHANT");
    if (success) {
      messages.addElement(getMessageHtml("IDELOK"));
      // Clearing the number sends handleDefault to the list or filter screen, because the deleted
      // merchant no longer exists.
      currentAddress.clearParameter("merchantNumber");
      merchantNumber = null;
    } else {
      this.displayUserOverrides = true;
    }
    handleDefault();
  }

  private boolean deleteObjects(String operation) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    boolean success = true;
    Enumeration selEnum = currentAddress.getSelects();
    // There are three cases: nothing selected, selected but not yet confirmed, or confirmed, and
    // only the last one contacts the server.
    if (!selEnum.hasMoreElements()) {
      messages.addElement(getMessageHtml("ENOSELECTION"));
      success = false;
    } else if (currentAddress.hasConfirmation()) {
      Vector merchantWorkItems = new Vector();
      Vector accountWorkItems = new Vector();
      while (selEnum.hasMoreElements()) {
        CALWorkItem wi = new CALWorkItem(operation,
					 getUserid(),
					 getPassword(),
					 getPMAuthObject());
        // Each selection is a vector of key values. The value at index i goes with key field i, so
        // both must have the same order and length.
        Vector keyValues = (Vector)selEnum.nextElement();
        Vector keyFields = screen.getKeyFields();
        for (int i = 0; i < keyFields.size(); i++) {
          Field keyField = (Field)keyFields.elementAt(i);
          wi.addToParameters(keyField.getUpdateID(), keyValues.elementAt(i));
        }
        merchantWorkItems.addElement(wi);
      }
      // Every deletion is sent in one batch, and only items the batch reports as completed are
      // checked.
      CALWorkHandlerResults merchantResult = getResults(merchantWorkItems, true);
      Enumeration completed;
      completed = merchantResult.getCompletedWorkItems();
      while (completed.hasMoreElements()) {
        CALWorkItem wi = (CALWorkItem)completed.nextElement();
        PaymentServerResponse resp = merchantResult.getResult(wi);
        // Primary codes 0 and 2 are both accepted. Any other code adds its message and stops at
        // that item.
        if ((resp.getPrimaryRC() != 0) && (resp.getPrimaryRC() != 2)) {
          success = false;
          messages.addElement(getMessageHtml(resp.getPrimaryRC(), resp.getSecondaryRC()));
          return success;
        } else {
          // A deleted merchant's record, cassette settings and accounts are all removed from the
          // caches.
          Hashtable parms = wi.getParameters();
          Vector values = (Vector) parms.get("MERCHANTNUMBER");
          String mNum = (String) values.firstElement();
          invalidateMerchantInCache(mNum); // clear cache
          invalidateMerchantCassettesInCache(mNum);
          invalidateAccountsInCache(mNum);
        }
      }
    } else {
      // The first submission only asks for confirmation. The WDELMERCONF message explains this,
      // and nothing is deleted yet.
      currentAddress.requestConfirmation();
      messages.addElement(getMessageHtml("WDELMERCONF"));
      success = false;
    }
      return success;
  }


  private void handleDisable() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // A partial success shows only the code message from doOperation, not IMDISABLEDOK.
    int success = setObjectEnabled(false);
    if (success == OPERATION_SUCCESS)
      messages.addElement(getMessageHtml("IMDISABLEDOK"));
    Vector merchants = queryMerchants();
    Vector merchantCassettes = queryMerchantCassettes();
    buildDetailsScreen(merchants, merchantCassettes);
  }

  private void handleEnable() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Same flow as handleDisable, with ENABLED set to 1.
    int success = setObjectEnabled(true);
    if (success == OPERATION_SUCCESS)
      messages.addElement(getMessageHtml("IMENABLEDOK"));
    Vector merchants = queryMerchants();
    Vector merchantCassettes = queryMerchantCassettes();
    buildDetailsScreen(merchants, merchantCassettes);
  }
   
  private void handleSearch() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    // Saves the search address in the session under this key, and buildFilterScreen reads it back
    // to fill in the filter form.
    setInSession("search." + getClass().getName(), currentAddress);
    StringTokenizer st;

    // merchant number may hold a comma separated list of merchant numbers
    st = new StringTokenizer(merchantNumber, ",", false);
    while (st.hasMoreTokens()) {
      checkMerchantNumber(st.nextToken().trim(), messages);
    }
    if (messages.isEmpty()) {
      // The untrimmed list is kept as the parameter, and the query methods trim each token again.
      currentAddress.addParameter("merchantNumber", merchantNumber);
      Vector merchants = queryMerchants();
      Vector merchantCassettes = queryMerchantCassettes();
      Vector cassettes = queryCassettes(merchantCassettes);

      // No matching merchant gets the INOMERCHFOUND message, and the number is cleared so
      // handleDefault does not try the details screen.
      if (merchants == null || merchants.isEmpty()) {
        currentAddress.clearParameter("merchantNumber");
        messages.addElement(getMessageHtml("INOMERCHFOUND"));
        this.merchantNumber = null;
        handleDefault();
      } else {
        buildListScreen(merchants, merchantCassettes, cassettes);
      }
    } else {
      // The validation messages collected above are shown on whatever screen handleDefault builds.
      currentAddress.clearParameter("merchantNumber");
      this.merchantNumber = null;
      handleDefault();
    }
  }

  /**
   * Appends at most one message per number. A number must be non-empty, must not start with "0",
   * must have at most nine characters, and must parse as a non-negative long. For example, "0123"
   * is invalid, "1234567890" is too long, "12a" fails to parse, and "-5" parses to a negative
   * value. With nine characters at most, the parse cannot overflow.
   */
  private void checkMerchantNumber(String merchantNumber, Vector msgs) {
    Object[] args = new Object[1];
    args[0] = merchantNumber;
    if (merchantNumber == null || merchantNumber.equals("")) {
      msgs.addElement(getMessageHtml("ENOMERCHNO"));
    } else {
      if (merchantNumber.startsWith("0")) {
        msgs.addElement(getMessageHtml("EMERCHNOINVALID", args));
      } else if (merchantNumber.length() > 9) {
        msgs.addElement(getMessageHtml("EMERCHNOTOOLONG", args));
      } else {
        try {
          long merchNo = Long.parseLong(merchantNumber);
          if (merchNo < 0) {
            msgs.addElement(getMessageHtml("EMERCHNOINVALID", args));
          } 
        } catch (NumberFormatException nfe) {
          msgs.addElement(getMessageHtml("EMERCHNOINVALID", args));
        }
      }
    }
  }

  /**
   * With a number, each token is fetched and repeats are dropped. Otherwise, madmin gets the
   * merchants under its own merchant numbers, and other roles get all merchants only up to
   * MAX_MERCHANTS, and an empty vector above it. A madmin with a number takes the first branch.
   */
  private Vector queryMerchants() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    PSMerchant tempMerchant;
    Vector mv = new Vector();
    if (merchantNumber != null) {
      Vector tempVector = new Vector();
      // merchant numbers are validated in handleSearch
        StringTokenizer st = new StringTokenizer(merchantNumber, ",", false);
        while (st.hasMoreTokens()) {
          // Unknown numbers return null and are skipped, so an empty result means no token
          // matched.
          tempMerchant = getMerchant(st.nextToken().trim());
          if (tempMerchant != null && !mv.contains(tempMerchant)) {
            mv.addElement(tempMerchant);
          }
        }
    } else if (getRole().equals("madmin")) {
	  Vector merchantNumbers = getMerchantNumbers();
	  Vector tempVector = new Vector();
	  Enumeration enumeration = merchantNumbers.elements();
	  while(enumeration.hasMoreElements()) {
		String mNum = (String) enumeration.nextElement();
		tempVector = getMerchants(mNum);
		Enumeration innerEnum = tempVector.elements();
		while(innerEnum.hasMoreElements())
			mv.addElement(innerEnum.nextElement());
	  }
	} else if (getMerchantCount() <= MAX_MERCHANTS) {
		mv = getMerchants(null);
	}
    return mv;
  }

  /**
   * Unlike queryMerchants, the madmin check comes first here, so a madmin always gets settings for
   * all of its merchants, whatever the number.
   */
  private Vector queryMerchantCassettes() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    Vector mcv = new Vector();
    if (getRole().equals("madmin")) { 
      Vector merchantNumbers = getMerchantNumbers();
      Vector tempVector = new Vector();
      Enumeration enumeration = merchantNumbers.elements();
      while(enumeration.hasMoreElements()) {
        tempVector = getMerchantCassettes(null, (String)enumeration.nextElement());
        Enumeration innerEnum = tempVector.elements();
        while(innerEnum.hasMoreElements())
          mcv.addElement(innerEnum.nextElement());
      }
    } else if (getMerchantCount() <= MAX_MERCHANTS || merchantNumber != null) {
	  if(merchantNumber != null) {
		Vector tempVector = new Vector();
		StringTokenizer st = new StringTokenizer(merchantNumber, ",", false);
		while(st.hasMoreTokens()) {
		  tempVector = getMerchantCassettes(null, st.nextToken().trim());
	      Enumeration enumeration = tempVector.elements();
		  while(enumeration.hasMoreElements()) {
		    mcv.addElement(enumeration.nextElement());
		  }
		}
	  } else {
        // merchant number is null but count is < max. It gets the cassettesForAllMerchants.
		  mcv = getMerchantCassettes(null, null);
	  }
    }
    return mcv;
  }

  /**
   * Returns cassette names as strings. For madmin these are the distinct names in the given
   * settings, and for other roles every cassette the server lists.
   */
  private Vector queryCassettes(Vector mcv) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    Vector cv = new Vector();
    if (getRole().equals("madmin")) {
	  Enumeration enumeration = mcv.elements();
	  while(enumeration.hasMoreElements()) {
		PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings) enumeration.nextElement();
		String cassetteName = merchantCassette.getCassetteName();
		if(!cv.contains(cassetteName)) {
		  cv.addElement(cassetteName);
		}
	  }
	}
	else {
      Vector cassettes = getCassettes(null);
	  Enumeration enumeration = cassettes.elements();
	  while(enumeration.hasMoreElements()) {
		PSCassette cassette = (PSCassette) enumeration.nextElement();
		cv.addElement(cassette.getCassetteName());
	  }
	}
    return cv;
  }

  private void buildDetailsScreen(Vector mv, Vector mcv) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
   /* begin merchantCassettes */
    PSMerchantCassetteSettings merchantCassette;
    String startForm;
    // Maps each cassette name to a table of merchant number to settings. For example, settings
    // (A,100), (A,200) and (B,100) become {A:{100,200}, B:{100}}. Every UIMerchant receives the
    // whole table.
    Hashtable cassettesTable = new Hashtable();
    Hashtable mcs;

    Enumeration e = mcv.elements();
    while (e.hasMoreElements()) {
      merchantCassette = (PSMerchantCassetteSettings)e.nextElement();
      mcs = (Hashtable) cassettesTable.get(merchantCassette.getCassetteName()); //returns Hashtable of merchants
      if (mcs == null)
        mcs = new Hashtable ();
      mcs.put(merchantCassette.getMerchantNumber(), merchantCassette);
      cassettesTable.put(merchantCassette.getCassetteName(), mcs);   // puts Hastable of merchants in hashTable of cassetteName
    }
    UIMerchant merchant = null;
    Vector uimv = new Vector();
    Enumeration merchantEnum = mv.elements();
    while (merchantEnum.hasMoreElements()) {
      uimv.addElement(new UIMerchant(this, (PSMerchant)merchantEnum.nextElement(), cassettesTable));
    }
    // With a comma-separated list, only the first merchant is shown.
    merchant = (UIMerchant)uimv.firstElement();
   /* begin Screen Heading View */
    HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("Merchants"));
    // A blank or missing name is replaced with the I_MERCH_MSG text built from merchantNumber.
    String mName = (merchant != null) ? (String) merchant.getPropertyValue("merchantName") : null;
    if (mName == null || mName.trim().equals("")) {
      Object[] mArgs = new Object[1];
      mArgs[0] = this.merchantNumber;
      mName = this.getMessageString("I_MERCH_MSG",mArgs);
    }
    h.addSubHeading(mName, new Address(currentAddress));
    HtmlView view = new HtmlView(this, screen, h);
	 /* Add Screen Level Messages */
    addDisabledMessages(messages);
    e = messages.elements();
    while (e.hasMoreElements()) {
      HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
      view.addWidget(w);
    }
    // Opens the form aimed at this handler and adds the current parameters, so the next submission
    // keeps the merchant number and flags.
    startForm = Html.getStartForm(currentAddress.getHandlerName());
    startForm += currentAddress.getParameterFields();
    HtmlWidget sfw = new HtmlWidget(this, startForm);
    view.addWidget(sfw);
   /* begin Start Details Widget */
    DetailsWidget widget = new DetailsWidget(this, screen, merchant, this.displayAdvanced,
                                             (displayUserOverrides?currentAddress:null));
    // The last argument is the address when user entries must be shown, or null so stored values
    // are used.
    view.addWidget(widget);
   /* begin Widget Buttons */
    widget.addButton(screen.getAction("update", getRole()));
    // Start or stop is offered only while the payment server is active. A disabled merchant gets
    // start, and an enabled one gets stop.
    if (isPaymentServerActive()) {
      Boolean isEnabled = (Boolean) merchant.getPropertyValue("enabled");
      if (!isEnabled.booleanValue()) {
        widget.addButton(screen.getAction("start", getRole()));
      } else {
        widget.addButton(screen.getAction("stop", getRole()));
      }
    }
   /* begin End View */
    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);
    view.toHtml(out);
  }

  private void buildListScreen(Vector mv, Vector mcv, Vector cv) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
   /* begin merchantCassettes */
    Vector msgs = new Vector();
    PSMerchantCassetteSettings merchantCassette;
    String startForm;
    Hashtable cassettesTable = new Hashtable();
    Hashtable mcs;

    Enumeration e = mcv.elements();
    while(e.hasMoreElements()) {
      merchantCassette = (PSMerchantCassetteSettings)e.nextElement();
      mcs = (Hashtable) cassettesTable.get(merchantCassette.getCassetteName()); //returns Hashtable of merchants
      if(mcs == null)
        mcs = new Hashtable ();
      mcs.put(merchantCassette.getMerchantNumber(), merchantCassette);
      cassettesTable.put(merchantCassette.getCassetteName(), mcs);   // puts Hastable of merchants in hashTable of cassetteName
    }
    UIMerchant merchant = null;

    Vector uimv = new Vector();
    Enumeration merchantEnum = mv.elements();
    while ( merchantEnum.hasMoreElements() ) {
      uimv.addElement(new UIMerchant(this, (PSMerchant)merchantEnum.nextElement(), cassettesTable));
    }
    // Sorts the merchants using the screen definition, the current address and the collator locale
    // before they are listed.
    sort(uimv, screen, currentAddress, getCollatorLocale());
    
   /* begin Screen Heading View */
    HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("Merchants"));
    HtmlView view = new HtmlView(this, screen, h);
	 /* Add Screen Level Messages */
    addDisabledMessages(msgs);
    e = messages.elements();
    while ( e.hasMoreElements() ) {
      HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
      view.addWidget(w);
    }
    startForm = Html.getStartForm(currentAddress.getHandlerName());
    startForm += currentAddress.getParameterFields();
    HtmlWidget sfw = new HtmlWidget(this, startForm);
    view.addWidget(sfw);
	if (msgs != null ) {
      Enumeration msgEnum = msgs.elements();
      while ( msgEnum.hasMoreElements() ) {
        String msg = (String)msgEnum.nextElement();
        HtmlWidget htmlWidget = new HtmlWidget(this, Html.getParagraph(msg));
        view.addWidget(htmlWidget);
      } // end adding screen msgs/err msgs
	}
   /* begin Start List Widget */
    MerchantListWidget listWidget = new MerchantListWidget(this, screen, uimv, cv, cassettesTable);
   /* begin Widget Buttons */
    listWidget.addButton(screen.getAction("add", getRole()));
    // Delete is offered only when at least one merchant is listed, and add is always offered.
    if (uimv.size() > 0) {
      listWidget.addButton(screen.getAction("delete", getRole()));
    }
    view.addWidget(listWidget);
   /* begin End View */
    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);
    view.toHtml(out);
  }

  private void buildFilterScreen() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
   /* begin Screen Heading View */
    HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("Merchants"));
    HtmlView view = new HtmlView(this, screen, h);
	 /* Add Screen Level Messages */
    Enumeration e = messages.elements();
    while (e.hasMoreElements()) {
      HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
      view.addWidget(w);
    }
    String startForm = Html.getStartForm(currentAddress.getHandlerName());
    startForm += currentAddress.getParameterFields();
    HtmlWidget sfw = new HtmlWidget(this, startForm);
    view.addWidget(sfw);
   /* begin Start Details Widget */
    Address detailsAddress = (Address)getFromSession("search." + this.getClass().getName());
    DetailsWidget widget = new DetailsWidget(this, screen, detailsAddress);
   /* begin Widget Buttons */
    widget.addButton(screen.getAction("search", getRole()));
    widget.addButton(screen.getAction("add", getRole()));
    view.addWidget(widget);
  
    // Sends showResults=1 so handle() treats the next submission as a search.
    HtmlWidget showResultsWidget = new HtmlWidget(this, Html.getHiddenField("showResults", "1"));
    view.addWidget(showResultsWidget);

    /* begin End View */
    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);
    view.toHtml(out);
  }

  /**
   * Builds an empty details form with no merchant object and a create button.
   */
  private void buildNewScreen() throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
	 /* begin Screen Heading View */
    HeadingWidget h = new HeadingWidget(this, screen.getName(), new Address("Merchants"));
    HtmlView view = new HtmlView(this, screen, h);
    /* Add Screen Level Messages */
    Enumeration e = messages.elements();
    while (e.hasMoreElements()) {
      HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
      view.addWidget(w);
    }
    String startForm = Html.getStartForm(currentAddress.getHandlerName());
    startForm += currentAddress.getParameterFields();
    HtmlWidget sfw = new HtmlWidget(this, startForm);
    view.addWidget(sfw);
    /* begin Start Details Widget */
    DetailsWidget widget = new DetailsWidget(this, screen, null, this.displayAdvanced,
                                             (displayUserOverrides?currentAddress:null));
    view.addWidget(widget);
    /* begin Widget Buttons */
    widget.addButton(screen.getAction("create", getRole()));
    HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
    view.addWidget(efw);
    view.toHtml(out);
  }
  
  private  void addDisabledMessages(Vector messages) throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
    // Appends to whichever vector is passed, not to the messages field unless that is the vector
    // given.
    if (!isPaymentServerActive())
      messages.addElement(getMessageHtml("IPMDISABLEDM"));
  }

  protected int setObjectEnabled(boolean enable) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
  // returns a constant
    int success = OPERATION_FAILURE;
    // The command carries only the key parameters and ENABLED, with no screen fields. Through
    // doOperation it clears the same caches as a modify.
    CALWorkItem wi = new CALWorkItem("MODIFYMERCHANT",
				     getUserid(),
				     getPassword(),
				     getPMAuthObject());

    // Put the merchant #  - an update can't change the key
    Enumeration e = screen.getKeyFields().elements();
    while (e.hasMoreElements()) {
      Field keyField = (Field)e.nextElement();
      wi.addToParameters(keyField.getUpdateID(), currentAddress.getParameter(keyField.getFieldID()));
    }

    wi.addToParameters("ENABLED",(enable?"1":"0"));
    success = doOperation(wi); 
    return success; 
  }

  public String getDisplayString(Field field, PSObject object) {
    String displayString = null;

    // For a missing or blank merchant name, shows the I_MERCH_MSG text built from the merchant
    // number. If that property is missing too, the superclass text is used.
    if (field.getFieldID().equals("merchantName")) {
        // if the merchant name is empty build the display string from the merchant number
      PSProperty prop = object.getProperty("merchantName");
	  if(prop == null || prop.getValue() == null || prop.getValue().toString().trim().equals("")) {
	  	PSProperty mprop = object.getProperty("merchantNumber");
		if (mprop != null) {
		  Object[] mArgs = new Object[1];
		  mArgs[0] = mprop.getValue();
		  displayString = this.getMessageString("I_MERCH_MSG",mArgs);
		}
	  }
    }
    if (displayString == null) {
      displayString = super.getDisplayString(field, object);
    }
    return displayString;
  }

  public Address createDetailsAddress(Field field, PSObject object) {
    // Returns null for madmin instead of the superclass details address. Every other role gets the
    // superclass result.
    if (getRole().equals("madmin"))
      return null;
    else {
      return super.createDetailsAddress(field, object);
    }
  }
}
