package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Paged report of every merchant the user can see, 500 per page. The merchant list is static, so
 * it is shared by every instance until refresh() replaces it.
 */
public class AllMerchantsHandler extends Handler implements UIConstants {
   
   private static String Copyright() { return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; }
   
   //Variables used to store the messages that go on the screen.
   private Vector messages; 

   //Used to contain the report screen definition.
   private Screen screen;
   
   //The page of information that is currently being viewed.
   private int pageNumber;
   
   //The maximum number of pages that can exist on the screen.
   private int totalPages;
   
   //The vector that will contain the objects that the UI can actually see.
   private Vector smv;

   //Indicates those pages that are the last pages that can be viewed by the 
   //user. 
   private boolean lastPage;
   
   
   /**Get all of the merchants from the cal and perform various manipulations 
    *on them so that the UI can display the page number the user wants to view. 
    *@exception PaymentServerAuthorizationException
    *@exception PaymentServerCommunicationException
    */
   public void handle() throws PaymentServerAuthorizationException,
                               PaymentServerCommunicationException {
      //Reset the variables that could be there from another page.
      messages = new Vector();

      //Work item used to query the merchants of the user.
      CALWorkItem wi;
   
      //This will get the default pspl report associated with this class
      screen = reportPspl.getScreen("PSMerchantTotal", getRole()); 
      
      //Check to make sure that the static Vector that contains the merchants
      //actually contains merchants.
      synchronized (AllMerchantsHandler.class) {
      if (merchants == null || merchants.size() == 0) { 
         //Get the object that will be used to find out what merchants the user 
         //actually has.
         UISession uiSession = getUISession();

         // Runs only when the shared list is empty, so the query happens once per refresh rather
         // than on every page view.
         wi = new CALWorkItem("QUERYMERCHANTS",
            uiSession.getUserid(),
            uiSession.getPassword());
         //Maximum number of objects to be returned.
         wi.addToParameters("RETURNATMOST", Integer.toString(10000));
         
         // A nonzero primary return code aborts the page with both codes. Nothing has been added
         // to the list at that point, so the next request queries again.
         PaymentServerResponse result = getResult(wi, true);

         short prc = result.getPrimaryRC();
         if (prc != 0) {
            short src = result.getSecondaryRC();

            throw new UIException(prc, src);
         }

         Enumeration e = result.getObjects();
            
         // Results are appended to the shared static vector. The class lock keeps a second request
         // from finding it empty and adding a full set again.
         while (e.hasMoreElements()) {
            PSMerchant merchant = (PSMerchant) e.nextElement();
            merchants.addElement(merchant);
         }
         //Sorts the data.
         sort(merchants, screen, currentAddress, getCollatorLocale());
      }
      
      //Get the information that will show the default sort.
      String sortField = currentAddress.getSortField();
      
      //The user has requested a sort on a specific field so lets handle that.
      if (sortField != null && !sortField.equals("")) {
         //Sort the data on the field specified.
         sort(merchants, screen, currentAddress, getCollatorLocale());
         //Clear the current sort field.
         currentAddress.setSortField(null);
      }
   
      //Figure out the maximum number of pages.
      totalPages = (int) Math.ceil(merchants.size()/(double) MERCHANTS_PER_PAGE);

      //See if the page number parameter is set
  	   String currentPage = currentAddress.getParameter("pageNumber");
  	   // A missing or empty pageNumber falls back to historyPage. Both are written by
  	   // createPageLink, so either one keeps the user on the same page.
  	   if(currentPage==null || currentPage.length()==0){
  	   	currentPage = currentAddress.getParameter("historyPage");
  	   }
      
      //Use the requested page, or the first page if none was given.
   	if (currentPage != null && currentPage.length() != 0) {
         // A non-numeric value throws NumberFormatException. A negative value makes the loop start
         // below zero and fail in elementAt.
         pageNumber = Integer.valueOf(currentPage).intValue();
      } 
      else {
         pageNumber = 0;
      }
      
      // Only pageNumber is cleared. historyPage stays on the address and still selects the page on
      // a later call.
      currentAddress.clearParameter("pageNumber");

      smv = new Vector();
      
      //Holds the number of merchants that will actually displayed.
      int actualMerchants = 0;
      // Declared outside the loop because its final value is read afterwards to decide whether
      // this is the last page.
      int viewableMerchants;
      
      //Grab only that portion of the information that will actually be seen by 
      //the user.
      for (viewableMerchants = pageNumber * MERCHANTS_PER_PAGE; 
           viewableMerchants < (pageNumber * MERCHANTS_PER_PAGE) + MERCHANTS_PER_PAGE && 
              viewableMerchants < merchants.size(); 
           viewableMerchants++) {
         //Add information from the merchants vector so we don't just send all
         //information to the screen.   
         smv.insertElementAt(merchants.elementAt(viewableMerchants), actualMerchants);
         actualMerchants++;
      }

      // The loop stops at merchants.size() when the list ends within this page. For example, 1200
      // merchants on page 2 stop at 1200, so this is the last page. On page 1 the loop stops at
      // 1000, so it is not.
      if (viewableMerchants == merchants.size()) {
         lastPage = true;
      }
      else {
         lastPage = false;
      }
      }
       
      // Runs after pageNumber, totalPages, lastPage and smv are set, because buildScreen reads all
      // four.
      buildScreen();
   }

   /**
    * Writes the messages, then the navigation bar, then the list, then the same bar again, to out.
    */
   private void buildScreen() {
      //Variable used to figure out what the next page number will be.
      int nextPageNumber = pageNumber + 1;
      //Variable set to figure out if this page is the first page that can be viewed.
      boolean firstPage = false;
      
      if (pageNumber == 0) {
         firstPage = true;
      }
      
      //Define various HtmlWidgets and a view so that their information can 
      //go onto this screen.
      HeadingWidget h = new HeadingWidget(this, screen.getName(), currentAddress);
      HtmlView view = new HtmlView(this, screen, h);
      
      //Add all the messages to the screen.
      Enumeration e = messages.elements();
      while (e.hasMoreElements()) { 
         HtmlWidget w = new HtmlWidget(this, (String) e.nextElement());
         view.addWidget(w);
      }

      //Define another widget used for determining the list of valid pages
      HtmlWidget pageNavWidget = null;
      
      //Determine the list of valid pages so that the UI can create the proper
      //hyperlinks.
      //Determine the navigation bar.
      String navString = "";
      
      //This is where the previous page goes.
      if (!firstPage) {
         // Page numbers are zero-based in links. The visible labels below are one-based.
         navString += createPageLink(pageNumber - 1, getMessageString("PREVIOUS_PAGE"));
      }
      
      //This is where the next page goes.
      if (!lastPage) {
         navString += createPageLink(nextPageNumber, getMessageString("NEXT_PAGE"));
      }

      //This is the main navigation bar used to navigate between multiple pages.
      if (totalPages > 1) {
         // With 3 pages and pageNumber 1, this prints links "1" and "3" and the plain text "2" for
         // the current page.
         for (int i = 1; i <= totalPages; i++) {
            if ((i - 1) == pageNumber) {
               navString = navString + Integer.toString(i) + " &nbsp;";
            } 
            else {
               navString += createPageLink(i - 1, Integer.toString(i));
            }
         }
      }
      
      // navString is empty only when there is a single page, since that page is both first and
      // last.
      if (navString != null && !navString.equals("")) {
         pageNavWidget = new HtmlWidget(this, 
            Html.getParagraph() + getMessageString("PAGES") + ": [ " + navString + " ]");
         view.addWidget(pageNavWidget);
      }

      ListWidget listWidget = new ListWidget(this, screen, smv);
      view.addWidget(listWidget);
            
      // The same widget object is added a second time so the bar appears both above and below the
      // list.
      if (navString != null && !navString.equals("")) {
         view.addWidget(pageNavWidget);
      }
            
      view.toHtml(out);
   }

   /**Creates the details address based on the merchants address instead of
    * the current address.
    *@param field
    *@param object
    *@return Address Address
    */
   public Address createDetailsAddress(com.ibm.etill.ui.pspl.Field field, 
      PSObject object) {
      // Details links always start from the Merchants address, not from the current Reports
      // address.
      return Address.createDetailsAddress(new Address("Merchants"),
         field.getScreen(), object);
   }

   /**Method used to create a hyperlink on the all merchants page.
    * @param pageNumber
    * @param message
    */
   private String createPageLink(int pageNumber, String message) {
      // Links point to the Reports address with screenID naming this handler, so paging returns
      // here.
      Address address = new Address("Reports");
      address.addParameter("pageNumber", Integer.toString(pageNumber));
  	  address.addParameter("historyPage", Integer.toString(pageNumber));
  	  address.addParameter("screenID", "com.ibm.etill.ui.AllMerchantsHandler");
      return Html.getTextLink(message, address.getURI()) + "&nbsp;";
   }
   
   /**
    * Shared by all instances. An empty vector triggers a fresh query in handle().
    */
   private static Vector merchants = new Vector();
   
   protected void refresh() {
      merchants = new Vector();
   }
   
    /** 
    * Return the display string for a given instance and a given field.
    * For a merchant without a name, a message containing the merchant
    * number is returned; otherwise the parent's display string is used.
    *
    *@param field the field within the definition of the screen for
    *       which to return a value.
    *@param object The instance of the object for which to get
    *       a display string.
    *@return a String to display on the screen.
    */
   public String getDisplayString(Field field, PSObject object) {
       String displayString = null;
       if (field.getFieldID().equals("merchantName")) {
            PSProperty prop = object.getProperty("merchantName");
            // A blank or whitespace-only name counts as missing. If merchantNumber is also absent,
            // the parent's display string is used.
            if ((prop == null) || (prop.getValue() == null) || (prop.getValue().toString().trim().equals(""))) {
                PSProperty mprop = object.getProperty("merchantNumber");
                if (mprop != null) {
                    Object[] mArgs = { mprop.getValue() };
                    displayString = getMessageString("I_MERCH_MSG", mArgs);
                }
            }
       }
       if (displayString == null) {
           displayString = super.getDisplayString(field, object);
       }
       return displayString;
   }

} // End class AllMerchantsHandler
