/*
 * Serves the user-administration pages of a payment server web UI. handle() sends each request to
 * exactly one of four paths: update, search, details, or the blank search form. Each path ends by
 * writing an HtmlView to out. Queries send a QUERYUSERS work item through getResult and wrap each
 * returned PSUserInfo in a UIUser. An update sends SETUSERACCESSRIGHTS and then queries the user
 * again to redraw the details screen. State for one request is kept in fields: messages collects
 * HTML from every step for the screen that is finally drawn, so handle() creates it before calling
 * anything that appends to it.
 */
package com.ibm.etill.ui;

import com.ibm.commerce.ras.WASTrace;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSUserInfo;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Message;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Main entry point for all APi Users (psadmin - clerks)
 * business logic.
 */

public class UsersHandler extends Handler implements UIConstants 
{

 	/**
 	 * Screen definition used for rendering, for sorting and for the key fields in modifyObject.
 	 * handle() sets it to the PSUserInfo screen, and showSearchScreen replaces it with the search
 	 * screen.
 	 */
 	private Screen           screen;
 	/**
 	 * Set to true only after a failed update, so the details screen shows the values the user
 	 * submitted rather than the stored ones.
 	 */
 	private boolean 		 displayUserOverrides;	
 	/**
 	 * Values of the "merchant" request parameters. When this is non-null, queryUser limits its
 	 * lookup to these merchants instead of every merchant associated with the logged-in user.
 	 */
 	private Vector 		     passedInMerchantNumbers;

	
	 private static String Copyright()
	 {
	   return(" Licensed Materials - Property of Northwind (c) Copyright Northwind 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind.");
	 }
	 private Vector messages;
	 private boolean showResults = false;
 	 /**
 	  * Stays -1 until queryUsers runs. handleSearch compares it with the size of the returned list
 	  * to detect a cut-off result.
 	  */
 	 private int numberOfMatchingUsers = -1; 						// number of all users matching the search criteria
	
	/* Main handle function */
	public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
	 {
	   if (WASTrace.isTracing("MPFUI"))     
		    WASTrace.entry("MPFUI", "UserHandler",   "handle");
					
	    /* We gather the messages in this vector  and add to them*/
		messages = new Vector();
			
		String userName = currentAddress.getParameter("userName");
		passedInMerchantNumbers = currentAddress.getParameters("merchant");

 		/* check to see if we are returning from a search screen. We will know
		if we are returning from a search by the value contained in the hidden field also returned*/		
		String showResultsParam = currentAddress.getParameter("showResults");
		// Any non-empty value counts as true. The search form always posts the hidden value "1",
		// so a request coming back from that form is treated as a search.
		showResults = ((showResultsParam == null || showResultsParam.equals("")) ? false : true);

		if (WASTrace.isTracing("MPFUI")) 		
   		   WASTrace.debug("MPFUI", "UserHandler",  "handle", "before getScreen");    		     
		
		// Default screen for the list and details paths. The search-form path swaps in its own
		// screen.
		screen = adminPspl.getScreen("PSUserInfo", getRole());
		if (WASTrace.isTracing("MPFUI")) 		
   		   WASTrace.debug("MPFUI", "UserHandler",  "handle", "after getScreen");    		     
		try
		{

			// The order of checks decides the path. Update wins even when a userName parameter is
			// present, and a search or a return from the search form wins over a plain userName,
			// which opens the details page.
			if (isButtonPressed("update") )
			{     
			    handleUpdate();
			} 
			else if (isButtonPressed("search") || showResults)
			{	
				handleSearch();
			}	
			else if (userName != null)
			{			
				 handleDetails(userName); 
			}
			else
			{
			     showSearchScreen();
		    }
		}
		finally
		{
			// Runs whether the chosen path returns normally or throws one of the declared payment
			// server exceptions.
			endButtonProcessing(); 
		}
	   if (WASTrace.isTracing("MPFUI"))     
		    WASTrace.exit("MPFUI",  "UserHandler",  "handle");
		    
	 }	
	  	 	
	 	/*  Queries the Users according to the search criteria (forms fields). */
	private Vector queryUsers() throws PaymentServerAuthorizationException,  PaymentServerCommunicationException  
	{
	   if (WASTrace.isTracing("MPFUI"))     
		  WASTrace.entry("MPFUI",  "UserHandler", "queryUsers" );
	
	   // The work item carries the caller's credentials. The merchant, name, role and size-limit
	   // parameters below narrow the query.
	   CALWorkItem wi = new CALWorkItem("QUERYUSERS", getUserid(), getPassword(), getPMAuthObject());

	   String merchantNumber = currentAddress.getField("merchantNumber");
	   // A merchant field that is blank or only spaces falls back to every merchant associated
	   // with the logged-in user. Any other value restricts the query to that single merchant.
	   if (merchantNumber == null || merchantNumber.trim().equals("")) 
	   {
	   		// The user didn't specify any merchant number, so we
	   		// search across all merchants they're associated with
	   		addAssociatedMerchantNumbersToWorkItem(wi);
	   } 
	   else
	   {
			wi.addToParameters("MERCHANTNUMBER", merchantNumber);
	   }
	      

  	   String userName = currentAddress.getField("userName");
  	   String fuzzySearch = currentAddress.getField("fuzzy");
       // With no fuzzy flag the name is sent as an exact USER match. With any non-empty flag it is
       // sent as FILTER. An empty name adds neither, so every name matches.
       if (fuzzySearch == null || fuzzySearch.equals(""))
	   {
		   if (userName != null && ! userName.equals("") )
		      wi.addToParameters("USER", userName);
	   }
       else
	   {
	  	  if (userName != null && ! userName.equals("") )
		     wi.addToParameters("FILTER", userName);
	   }	   
	   		
       String role = currentAddress.getField("role");
	   if (role != null)
	   {
	   		// Maps the role names to numeric codes 0 to 3. Any other value, including an empty
	   		// string, adds no ROLE parameter, so users of every role match.
	   		// addParametersFromAddress uses the same mapping, and the two must stay in step.
	   		if (role.equals("psadmin"))
	   			wi.addToParameters("ROLE", "0");
	   		else if (role.equals("madmin"))
				wi.addToParameters("ROLE", "1");
			else if (role.equals("supervisor"))
				wi.addToParameters("ROLE", "2");
			else if (role.equals("clerk"))
				wi.addToParameters("ROLE", "3");
	   } 
	   
	   // Caps how many users the server returns. The total count read below can still be larger.
	   wi.addToParameters("RETURNATMOST", new Integer(MAX_USERS_TO_DISPLAY)); 	        

	   PaymentServerResponse result = getResult(wi,  true);
	
	   Vector users = new Vector();
	   for(Enumeration e = result.getObjects();  e.hasMoreElements();)
	   {
	     users.addElement(new UIUser(this, (PSUserInfo)e.nextElement()));
	   }
	    
	   // Treated as the total number of matches. For example, if the count is 250 but only 100
	   // users come back, handleSearch adds the ITOOMANYUSERS message with the arguments "250" and
	   // "100".
	   numberOfMatchingUsers = result.getObjectCount();

	   short prc = result.getPrimaryRC();
	   short src = result.getSecondaryRC(); 
	   // A non-zero primary code produces the server's error text. An empty result produces a "no
	   // users" message only when the call succeeded. Either message makes handleSearch go back to
	   // the search form.
	   if (prc != 0)
	   {
          messages.addElement(getMessageHtml(prc, src));
	   } 
	   else if (users.isEmpty())
	   {   	  	  
	   	   messages.addElement(getMessageHtml("INOUSERSFOUND"));
	   }
  	 	
	   /* Sort the list */
	   sort(users, screen, currentAddress, getCollatorLocale());
	  
	   if (WASTrace.isTracing("MPFUI"))     
		  WASTrace.exit("MPFUI",  "UserHandler",  "queryUsers");
	
	   return users;
	
	}
	
	private UIUser queryUser(String userName) throws PaymentServerAuthorizationException,  PaymentServerCommunicationException  
	{
	   if (WASTrace.isTracing("MPFUI"))     
		  WASTrace.entry("MPFUI",  "UserHandler",  "queryUser");
	
	   CALWorkItem wi = new CALWorkItem("QUERYUSERS", getUserid(), getPassword(), getPMAuthObject());
	   // Merchant numbers passed on the request take precedence. Without them, the query covers
	   // all merchants associated with the logged-in user.
	   if (passedInMerchantNumbers != null)
	   {
	       for(Enumeration e = passedInMerchantNumbers.elements(); e.hasMoreElements(); )
		   {
			   wi.addToParameters("MERCHANTNUMBER", (String)e.nextElement());  	         	       
	   	   }
	   } 
	   else
	   {
			addAssociatedMerchantNumbersToWorkItem(wi);
	   } 
	   
	   wi.addToParameters("USER", userName);
	   PaymentServerResponse result = getResult(wi,  true);
	
	   short prc = result.getPrimaryRC();
	   short src = result.getSecondaryRC();
	   
	   // An error is recorded but the method still returns a user. The result is then usually
	   // empty and falls through to the placeholder below.
	   if (prc != 0)
		{
	       messages.addElement(getMessageHtml(prc, src));
		}

	   UIUser user = null;
	   Vector users = new Vector();
	   for(Enumeration e = result.getObjects();  e.hasMoreElements();)
	   {
	     users.addElement(new UIUser(this,  (PSUserInfo)e.nextElement()));
	   }
	   
 	   // With no match, a UIUser built from the name alone lets the details screen still render.
 	   // With several matches, the first one is used.
 	   if (users.isEmpty())
	   {   	  	  
	   	  user = new UIUser(this, userName);
	   }
	   else
	   {
	      user = (UIUser)users.firstElement();
	   }
	   
	   if (WASTrace.isTracing("MPFUI"))     
		  WASTrace.exit("MPFUI",  "UserHandler",  "queryUser");
		
	   return (user);   
	}	
	
	/* Shows the Search Screen */
	private void showSearchScreen() 		
	{
	    if (WASTrace.isTracing("MPFUI"))     
		      WASTrace.entry("MPFUI", "UserHandler",   "showSearchScreen");
		
		// Overwrites the shared screen field, so the heading and form below use the search screen
		// definition.
		screen = adminPspl.getScreen("PSUserInfoSearch", getRole());
		   
		HeadingWidget heading = new HeadingWidget(this,  screen.getName(), new Address("Users") );

		HtmlView view = new HtmlView(this,  screen, heading);
		        
		/* add messages */	     
		for (Enumeration e = messages.elements(); e.hasMoreElements();) 
		{
	          HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
	          view.addWidget(w);
		}

		/* Search Form */		
		String startForm = Html.getStartForm(currentAddress.getHandlerName()) + currentAddress.getParameterFields();
		HtmlWidget sfw = new HtmlWidget(this, startForm);
		view.addWidget(sfw);
        
		/* restore the last search criteria saved in the session */		
		Address detailsAddress = (Address)getFromSession("search."+getClass().getName());
		// The session address is null before the first search, which gives an empty form. After a
		// search it prefills the form with the last criteria.
		DetailsWidget detailsWidget = new DetailsWidget(this, screen, null, false, detailsAddress);
		view.addWidget(detailsWidget);
		detailsWidget.addButton(screen.getAction("search", getRole())); 
		
		// This hidden field sends the next submission to handleSearch even if the search button is
		// not detected.
		HtmlWidget showResultsWidget = new HtmlWidget(this,  Html.getHiddenField("showResults","1")); 
		view.addWidget(showResultsWidget);
	    
		HtmlWidget efw = new HtmlWidget(this,  Html.getEndForm());
		view.addWidget(efw);

		view.toHtml(out);
		
		if (WASTrace.isTracing("MPFUI"))     
		  WASTrace.exit("MPFUI",  "UserHandler",  "showSearchScreen");
				
	}
	
 /* Shows the result of the search */	 
 private void showListScreen(Vector users) 
 {
	if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.entry("MPFUI", "UserHandler",   "showListScreen");
	
    HeadingWidget heading = new HeadingWidget(this,  screen.getName(), new Address("Users") );

	HtmlView view = new HtmlView(this,  screen, heading);

	for (Enumeration e = messages.elements(); e.hasMoreElements();) 
	{
       HtmlWidget w = new HtmlWidget(this,  (String)e.nextElement()); 
       view.addWidget(w);
	}

	// Renders the users already sorted by queryUsers, with the messages above them, such as the
	// too-many-users notice.
	ListWidget widget = new ListWidget(this, screen, users); 
	view.addWidget(widget);
	
	view.toHtml(out);

	if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.exit("MPFUI",  "UserHandler",  "showListScreen");

 }

/* Shows the change details screen for user */
private void showDetailsScreen(UIUser user) 
{
	if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.entry("MPFUI", "UserHandler",   "showDetailsScreen");

    HeadingWidget heading = new HeadingWidget(this, screen.getName(), new Address("Users"));
	// The subheading shows the user's role icon and name.
	heading.addSubHeading(getUserDisplayString(user), currentAddress, getUserIcon(user));

	HtmlView view = new HtmlView(this,  screen, heading);
        
	/* add messages */	     
	for (Enumeration e = messages.elements(); e.hasMoreElements();) 
	{
       HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
       view.addWidget(w);
	}

	/* Details form */
	String startForm = Html.getStartForm(currentAddress.getHandlerName()) + currentAddress.getParameterFields();
	HtmlWidget sfw = new HtmlWidget(this,  startForm);
	view.addWidget(sfw);

	/* Change details table */
	DetailsWidget detailsWidget = new DetailsWidget(this, screen, user, false, (displayUserOverrides ? currentAddress : null));
	view.addWidget(detailsWidget);
	detailsWidget.addButton(screen.getAction("update", getRole()));
	                                                           
	HtmlWidget efw = new HtmlWidget(this,  Html.getEndForm());   
	view.addWidget(efw);
	
	view.toHtml(out);

	if (WASTrace.isTracing("MPFUI")) 	    
	  WASTrace.exit("MPFUI",  "UserHandler", "showDetailsScreen");
		
 }
		
/* Handle user details */		
private void handleDetails(String userName) throws  PaymentServerAuthorizationException, PaymentServerCommunicationException 
{
	
   // queryUser never returns null, because an unknown name yields a placeholder user.
   UIUser user = queryUser(userName);
		
   showDetailsScreen(user);

}

/* Handle search */
private void handleSearch() throws PaymentServerAuthorizationException, PaymentServerCommunicationException   
{
   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.entry("MPFUI", "UserHandler",   "handleSearch");
	
   // save the search parameters
   setInSession("search."+getClass().getName(), currentAddress);
   	
   // Appends any error or "no users" message to messages, which decides which screen is shown
   // next.
   Vector users = queryUsers();

   // An empty message list means the query succeeded and found at least one user. Otherwise the
   // search form is drawn again with the messages.
   if (messages.isEmpty())
   {
	   if (numberOfMatchingUsers > users.size())
	   {
	   // too many results...
	   Object[] args = new Object[] { Integer.toString(numberOfMatchingUsers), Integer.toString(users.size()) };
	   messages.addElement(getMessageHtml("ITOOMANYUSERS", args));
	   }
       showListScreen(users);
   }
   else
   {
	   showSearchScreen();  	
   }   
   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.exit("MPFUI",  "UserHandler",  "handleSearch");
   
}

/* Handles update of the Users details */
private void handleUpdate() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
{
   if (WASTrace.isTracing("MPFUI")) 	    
	  WASTrace.entry("MPFUI",  "UserHandler",  "handleUpdate");
		
   /* Get the updatee */
   String updatee = currentAddress.getParameter("userName");
		
   // modifyObject adds its own error messages to the same vector on failure.
   boolean success = modifyObject(messages,  "SETUSERACCESSRIGHTS"); 
		
   if (success)
   {
      messages.addElement(getMessageHtml("IUSEROK"));	    
	  // The address is stored through putAddress only after a successful update.
	  putAddress(currentAddress); 	  
   }
   else
   {
          displayUserOverrides = true;
   }
		
   // The user is queried again after both success and failure, so the details screen reflects the
   // server state, with the submitted values laid over it when the update failed.
   UIUser user = queryUser(updatee);
		
   showDetailsScreen(user);

   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.exit("MPFUI", "UserHandler", "handleUpdate");
}

/* Creates CALWorkItem  and performs the modify operation */
protected boolean modifyObject(Vector messages,  String operation) throws PaymentServerAuthorizationException, PaymentServerCommunicationException
{
   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.entry("MPFUI", "UserHandler",   "modifyObject");
	
   boolean result = false;
   String errMsg = null;		

   CALWorkItem wi = new CALWorkItem(operation, getUserid(),  getPassword(), getPMAuthObject());

   /* Add the key field... */
   for (Enumeration e = screen.getKeyFields().elements(); e.hasMoreElements();) 
   {
      Field keyField = (Field)e.nextElement();
      // Each key field of the screen is copied from the request parameter named by its field ID
      // into the work-item parameter named by its update ID.
      wi.addToParameters(keyField.getUpdateID(),  currentAddress.getParameter(keyField.getFieldID()));
   }

   // This class's version always returns null, so here the operation is always sent. A non-null
   // result would instead be shown as an error and stop the update.
   errMsg = addParametersFromAddress(wi, screen,  null);

   if (errMsg != null) 
   {
	    messages.addElement(errMsg);
		result = false;
   }
   else
   { 	  
        result = doOperation(messages, wi);
   }

   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.exit("MPFUI",  "UserHandler",  "modifyObject",  new Boolean(result));

   return(result);
}

/* Adds parms from address */
 protected String addParametersFromAddress( CALWorkItem wi,  Screen screen,  PSObject object)
 {
	if (WASTrace.isTracing("MPFUI"))     
	   WASTrace.entry("MPFUI",  "UserHandler",   "addParametersFromAddress");
	
	// Each "merchant" field may hold a comma-separated list, and every token is trimmed. For
	// example, "12, 34" adds two MERCHANTNUMBER parameters, "12" and "34". Empty pieces between
	// commas are skipped by StringTokenizer.
	Vector merchantNumbersFromAdresss = currentAddress.getFields("merchant");
	if (merchantNumbersFromAdresss != null && merchantNumbersFromAdresss.size() != 0)
    {
    	// merchant numbers from details screen
    	for ( Enumeration merchantsEnum = merchantNumbersFromAdresss.elements(); merchantsEnum.hasMoreElements(); )
		  {
		     StringTokenizer st = new StringTokenizer((String)merchantsEnum.nextElement(), ",", false);
		     while (st.hasMoreTokens())
		        wi.addToParameters("MERCHANTNUMBER", st.nextToken().trim());
		  } 
    }

	StringBuffer sb = new StringBuffer(16);
	for (int i = 0; i < 16; i++)
		sb.append('.');
	
	// Uses the same role-to-code mapping as queryUsers. An unrecognised role sends no ROLE
	// parameter.
	String role = currentAddress.getField("role");
	if (role != null)
	{
		if (role.equals("psadmin"))
			wi.addToParameters("ROLE", "0");
		else if (role.equals("madmin"))
			wi.addToParameters("ROLE", "1");
		else if (role.equals("supervisor"))
			wi.addToParameters("ROLE", "2");
		else if (role.equals("clerk"))
			wi.addToParameters("ROLE", "3");
	}

		
	if (WASTrace.isTracing("MPFUI"))     
	   WASTrace.exit("MPFUI", "UserHandler",   "addParametersFromAddress");
	
	return(null);
}

/*
* Performs the modification operation.
*/
protected boolean doOperation(Vector messages, CALWorkItem wi) throws PaymentServerAuthorizationException, PaymentServerCommunicationException
{
	if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.entry("MPFUI", "UserHandler",   "doOperation");

   PaymentServerResponse result = getResult(wi,  true);

   // Success depends only on the primary return code being zero.
   boolean success = (result.getPrimaryRC() == 0);

   // The code pair 58 and 110 gets the dedicated ENOMERCHNOFORPSA message instead of the generic
   // text. Because 58 is not zero, success is still false.
   if (result.getPrimaryRC() == 58 && result.getSecondaryRC() == 110)
   		messages.addElement(getMessageHtml("ENOMERCHNOFORPSA"));
   else if (!success) 
   {
       messages.addElement(getMessageHtml(result.getPrimaryRC(),  result.getSecondaryRC()));
   }

   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.exit("MPFUI",  "UserHandler",  "doOperation");
   
   return(success);
}

/* Gets display string for field */
public String getDisplayString(Field field, PSObject object)
{
   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.entry("MPFUI", "UserHandler",   "getDisplayString");

   String displayString = null;
   // Only the userName column is customised: the role icon is placed before the name. Every other
   // field uses the inherited display logic.
   if (field.getFieldID().equals("userName"))
   {
	   UIUser user = (UIUser)object;
	   displayString = getUserIcon(user) + getUserDisplayString(user);
   }
   else
	   displayString = super.getDisplayString(field, object);
   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.exit("MPFUI",  "UserHandler",  "getDisplayString",  displayString);
   
   return displayString;
}

private String getUserDisplayString(UIUser user)
{
   // Uses the string form of the userName property as the visible name.
   return (user.getPropertyValue("userName")).toString();
}

private String getUserIcon(UIUser user)
{
   String role = (String)user.getPropertyValue("role");
   // The message key is "icon" followed by the user's role value. When no such message exists, an
   // empty string is returned and no icon is shown.
   Message sourceMsg = getMessage("icon" + role);
   return(sourceMsg != null ? sourceMsg.getMessage() : "");
}

public Address createDetailsAddress(Field field, PSObject object)
{
   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.entry("MPFUI",  "UserHandler", "createDetailsAddress");

   Address address = super.createDetailsAddress(field, object);
   // Applies only to the userName link, and only when a user object is present and the viewer is
   // not psadmin. Those cases are checked below, and every other case keeps the inherited address.
   if (field.getFieldID().equals("userName") && object != null && !getRole().equals("psadmin"))
   {
       // Create a list of merchant numbers for the logged in and then user verify that the merchanr numbers of the produced address
       // is a subset of the merchants of the logged in user.
       String merNums = (String)object.getPropertyValue("merchant");
       // A user with no merchant property keeps the link.
       if (merNums != null)
       {
    	Vector merchantNumbersForDisplayedUser = new Vector();
        StringTokenizer st = new StringTokenizer(merNums, ",", false);
	   	while (st.hasMoreTokens())
	   		merchantNumbersForDisplayedUser.addElement(st.nextToken().trim());

	   	Vector merchantNumbersForLoggedInUser = getMerchantNumbers();  
	   	for ( Enumeration enumeration = merchantNumbersForDisplayedUser.elements(); enumeration.hasMoreElements(); )
		{
		   String merchantNumber = (String)enumeration.nextElement();
		   // One merchant outside the viewer's list removes the link. For example, a displayed
		   // user with "1,2" and a viewer with merchants 1 and 3 gets null because of 2, so the
		   // name is shown without a details link.
		   if (merchantNumbersForLoggedInUser.contains(merchantNumber) == false)
		   {
		   	   // Some merchant numbers from the displayed user are not in the logged in user
		   	   // So we don't produce a details address for this displayed user
		   	   return null;
		   }
		}
	   }    
   }
   
   if (WASTrace.isTracing("MPFUI"))     
	  WASTrace.exit("MPFUI",  "UserHandler",  "createDetailsAddress");

   return address;
}

}
