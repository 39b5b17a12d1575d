package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.Base64utils;
import com.ibm.etill.framework.clientapi.PSAbout;
import com.ibm.etill.framework.clientapi.PSAdminObject;
import com.ibm.etill.framework.clientapi.PSCassette;
import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSPaymentServer;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PSUserInfo;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.FrameworkReturnCodes;
import com.ibm.etill.ui.pspl.Field;
import com.ibm.etill.ui.pspl.Message;
import com.ibm.etill.ui.pspl.Option;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplAuthorizationException;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the parent of all handlers.
 */

public abstract class Handler implements PaymentCommandConstants,  XDMConstants,
                                         FrameworkReturnCodes, UIConstants {

  private final static String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  private static String ISO8859_1 = "ISO8859_1";                                           
  public StringBuffer dBug = new StringBuffer ();
  protected HttpServletResponse response;
  protected HttpServletRequest request;
  protected PrintWriter out;       
  protected String encoding;  
  
  protected   Address currentAddress;

  protected UISession uiSession;
  protected UICache   uiCache;

  protected Pspl adminPspl;
  protected Pspl paymentPspl;
  protected Pspl cassettePspl;
  protected Pspl reportPspl;
 
 /**
  * The method that this handler executes.  It is abstract so that all handlers
  * must implement this method.
  * 
  * @exception PaymentServerAuthorizationException  Thrown if assumer
  *   processing throws an authorization exception.
  * @exception PaymentServerCommunicationException  Thrown if assumer
  *   processing throws a communication exception.
  */

  protected abstract void handle()
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException;

  /**
   * Execute the handler
   * 
   * @param request  The request object
   * @param response The response object
   * @param address  The current address object
   * @exception IOException
   */

  public void handle( HttpServletRequest request,
                      HttpServletResponse response,
                      Address address,
                      UISession uiSession )
    throws IOException
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPFUI", "Handler.handle");
    this.request            = request;
    this.response           = response;
    this.currentAddress     = address;
    this.uiSession          = uiSession;
    this.uiCache            = new UICache();

	// TODO: This code dosen't belong here. Shouldn't we disable MNUM
	// xform options if one of the previos paramaters is thus set?
    String mnum = address.getParameter("merchantNumber");
    if (mnum != null) uiSession.set("JPOMerchantNumber",mnum);
    else uiSession.clear("JPOMerchantNumber");

    // Indicates whether this handler should be added to the recently
    // executed handler list

    boolean addToHistory = false;
  
    try {
      // the "allbox" parameter gets created by all checked boxes, which is great, but
      // "allbox" is also the checkbox for the masked confirmation for admin functions,
      // so we need to get rid of all the little "allbox"s.  If we want to know whether the checkbox
      // was checked, we get that from the address parameter "checkAllBox", which we created,
      // so we pretend that it was in the request all along.
    
      address.clearParameter("checkAllBox");
      // Every checked box posts "allbox"; it is replaced with one "checkAllBox" flag so handlers
      // see a single value.
      if(address.getParameter("allbox") != null) {
        address.clearParameter("allbox");
        address.addParameter("checkAllBox", "on");
      }

	  boolean refreshScreen = false;
    
      // refresh, back and normal navigation are exclusive: only normal navigation to a handler
      // other than Navigation, Start or Logon is recorded in history.
      if( address.getParameter( "refresh" ) != null ) {
        address.clearParameter( "refresh" );
        refreshScreen = true;
      }
      else if( address.getParameter( "back" ) != null ) {
        removeLastAddress();
        address.clearParameter( "back" );
      }
      else if( !(address.getHandlerName().equals( "Navigation" ) ||
                 address.getHandlerName().equals( "Start" ) || 
                 address.getHandlerName().equals( "Logon" ) ) ) {
        addToHistory = true;
        putAddress( address );
      }
      
      
      // A session that is not logged on is reset before the logon check so no stale data from an
      // earlier user survives.
      if (!uiSession.isLoggedOn()) {
        uiSession.invalidate();
      }

      // Always retrieve the admin pspl, and the payment pspl.  Maybe they're cached.
      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "loading the admin and payment PSPL files...");
      adminPspl   = getPspl("admin");
      paymentPspl = getPspl("payment");

      // Retrieve the cassette pspl if we need it.
      String cn = address.getParameter("cassette");
      // Cassette PSPL is optional; a load failure leaves cassettePspl null and message lookup
      // skips it.
      if (cn != null) {
        if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "trying to load the "+cn+" cassette PSPL file...");
        try {
          this.cassettePspl = getPspl(cn);
        } catch (PsplException pe) {
          // quietly ignore problems with cassette pspl
        }
      }
      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "loaded all pspl files!");

      String contentType = "text/html";

      // stick the charset on there for the writer
      encoding = adminPspl.getEncoding();
      if (encoding != null && !encoding.equals("")) contentType += "; charset="+encoding;
      else encoding = ISO8859_1;

      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "PSPL charset is '"+encoding+"' - language is '"+adminPspl.getLocale()+"'.");

      // we pretend we know nothing about the output stream
      response.setContentType(contentType);
      // The writer uses the PSPL encoding; if that is null or empty, ISO8859_1 (set above), the
      // default charset for a text/html content type without a charset.
      out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),encoding),true);
     
      // disallow caching
      response.setHeader("Pragma","No-Cache");
      // An Expires date of 0 together with the two no-cache headers keeps browsers and proxies
      // from showing stale admin pages.
      response.setDateHeader("Expires",0);
      response.setHeader("Cache-Control","no-Cache");

      // tell browser what language the page is in
      response.setHeader("Content-Language", adminPspl.getLocale().toString());

      // We'll write the stuff to browser

      Vector msgs = new Vector();
      // Until logon succeeds, only the logon screen is rendered; handle() runs only for an
      // authorized session.
      if (!isLogonHandled(msgs)) {

        Screen screen = adminPspl.getScreen("logon",getRole());
        HeadingWidget h = new HeadingWidget(this, screen.getName(),address);
        HtmlView view = new HtmlView(this, screen, h);
        // Hack for setting form up to be posted to the logon handler.
        // We have to do it this way since the logon box doesn't appear on
        // the standard locations

        String formStart = Html.getStartForm(getAddress().getHandlerName()) +currentAddress.getFormFields();
        HtmlWidget sfw = new HtmlWidget(this,formStart);        
        view.addWidget(sfw);

        // to prevent replays, we add a magic number
        String magicField = Html.getHiddenField("magic" ,createMagicNumber());
        HtmlWidget mfw = new HtmlWidget(this,magicField);
        view.addWidget(mfw);
        Enumeration e = msgs.elements();
        while( e.hasMoreElements() ) {
          String errorMsg = (String)e.nextElement();
          HtmlWidget w = new HtmlWidget(this,errorMsg);
          view.addWidget(w);
        }
        
        DetailsWidget widget = new DetailsWidget(this,screen);
        widget.setVerify(false);
        view.addWidget(widget);
        widget.addButton(screen.getAction("logon", getRole()));
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget( efw );
        view.toHtml(out);
      }
      else {
	    // A refresh drops cached server data and temp data; otherwise saved data is restored
	    // before temp data is cleared.
	    if (refreshScreen) refresh();
	    else {
          restoreData();
		  uiSession.clearTempData();
		}
		// The address is stored again after restore, so the history entry reflects any changes
		// made by restoreData.
		if (addToHistory) putAddress(currentAddress);
        handle();
      }
    
    } catch(PsplAuthorizationException pae) {
      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI", "!!!Handler PSPL Authorization Exception : "+pae.getMessage());
      handleError("ENOAUTH", pae);
      return;
    } catch(PsplException pe) {
      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI", "!!!Handler PSPL Exception : "+pe.getMessage());
      handleError("EBADPSPL", pe);
      return;
    } catch(PaymentServerAuthorizationException psae) {
      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI", "!!!Handler Authorisation exception: "+psae.getMessage());
      handleError("ENOAUTH", psae);
      return;
    } catch(PaymentServerCommunicationException psce) {
      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI", "!!!Handler Communication exception: "+psce.getMessage());
      handleError("ECOMMS", psce);
      return;
    } catch(UIException uie){
      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI", "!!!Handler UI Exception: "+uie.getMessage());
      Message msg = getMessage(uie.getMessage());
      // A UIException whose text is a known message code shows that message; any other text shows
      // EFATAL.
      String msgCode = msg != null ? msg.getMessageID() : "EFATAL";
      handleError (msgCode, uie);
      return;
    } catch (Throwable t) {
      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("MPFUI", "!!!Handler error: "+t.getMessage());
      handleError("EFATAL",t);
      return;

    } finally {
      // Debug output and closing the writer run on every path, including after an error page.
      if (UI.isDebug()) {
        dumpDebugStuff();
      }
      if (out != null) out.close();
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPFUI", "Handler.handle");
    }

  }

  /**
   * used for determining tolerance for bogus magic numbers
   */
  private static final int MAX_MAGIC_NUMBERS = 50;
  /**
   * used for generating unique magic numbers
   */
  private static Vector usedMagicNumbers = new Vector(MAX_MAGIC_NUMBERS);
  /**
   * source of magic numbers
   */
  private static final SecureRandom magicNumberSource = new SecureRandom();

  /**
   * Create a magic number for security.
   */
  private static synchronized String createMagicNumber() {

    // Loops until it finds a value not in the recent list, so a freshly issued logon form never
    // carries a number that would be refused as already used.
    long magicNumber = 0L;
    
    do {
      magicNumber = magicNumberSource.nextLong();
    } while (isMagicNumberUsed(magicNumber));

    return String.valueOf(magicNumber);
  }

  /**
   * Check whether a magic number has already been used
   */
  private static synchronized boolean isMagicNumberUsed (long magicNumber) {

    // Only the last MAX_MAGIC_NUMBERS successful logons are remembered, so a number older than
    // that window is accepted again.
    return (usedMagicNumbers.contains(new Long(magicNumber)));

  }

  /**
   * Add a magic number to the list
   */
  private static synchronized void addNewMagicNumber (long magicNumber) {

    // A number is recorded only after a successful logon, so failed attempts do not use up the
    // number on the form.
    usedMagicNumbers.addElement(new Long(magicNumber));

    // The list is capped at MAX_MAGIC_NUMBERS; the oldest entry drops off first, e.g. the 51st
    // logon evicts the number of the 1st.
    if (usedMagicNumbers.size() > MAX_MAGIC_NUMBERS) {
      usedMagicNumbers.removeElementAt(0);  // get rid of the first numbers entered
    }
    
  }

  /**
   * Check to see if a logon has been handled.  If so, it returns true and 
   * passes back an array of messages.  If not, it handles the logon.
   * @param msgs  Vector for passing back logon messages
   */
  private boolean isLogonHandled(Vector msgs)
    throws PaymentServerCommunicationException, UnsupportedEncodingException {

    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPFUI", "Handler.isLogonHandled");

    boolean authorized   = false;

    if (uiSession.isLoggedOn()){
      authorized = true;
    }
    
    else {

      String magicString = currentAddress.getParameter("magic");
      // A missing or unparsable magic parameter falls back to the current time, which is almost
      // never in the used list, so such a request is not treated as a replay.
      long magicNumber = System.currentTimeMillis();
    
      try {
        magicNumber = Long.parseLong(magicString);
      } catch (NumberFormatException nfe) {
        // just leave magicNumber = current time
      }

      // we only allow one logon per magic number.

      boolean relogonNotAllowed = isMagicNumberUsed (magicNumber);

      if (relogonNotAllowed) {
        dBug.append("<p>Can't relogon");
        authorized = false;
      } else {

        String userid = currentAddress.getField("userid");
        String password = currentAddress.getField("password");
        String pmAuthObjectString = currentAddress.getField("pmauthobject"); 

        // ISO8859_1 maps each char 0-255 to one byte, so the posted auth object string converts
        // back to its raw bytes without loss.
        byte[] pmAuthObjectBytes = pmAuthObjectString == null ? null : pmAuthObjectString.getBytes(ISO8859_1);
        if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "In isLogonHandled() w/ userid='"+userid+"', pmAuthObject present="+(pmAuthObjectString != null));

        // If a PMAuthObject was posted, ask the server which user it belongs to.
        if ((pmAuthObjectBytes != null) ) {
          CALWorkItem wi = new CALWorkItem("ABOUT",
                                           null,
                                           null,
                                           pmAuthObjectBytes);
          
          try {
            PaymentServerResponse res = this.getResult(wi, true);

            short prc = res.getPrimaryRC();
            short src = res.getSecondaryRC();

            // Only a clean 0/0 reply is read; any other code except 50/600 is ignored here and the
            // logon continues with whatever userid was posted.
            if (prc == 0 && src == 0) {
                    Enumeration e  = res.getObjects();
                    PSAbout about = null;
                    if (e != null && e.hasMoreElements()) about = (PSAbout) e.nextElement();

                    if (about != null) userid = about.getUserName();
                    else {
                      // Dropping the auth object when the server returns no ABOUT object forces
                      // the userid and password path below.
                      pmAuthObjectBytes = null;
                    }

                    if (userid == null) {
                      msgs.addElement(getMessageHtml("ELOGON"));
                    }

                    if (Trace.isAnyoneTracing()) {
                        Trace.traceDebug("MPFUI",
                                         "PMAuthObject belongs to user: "+userid);
                    }
            } else {
              // 50/600 is the code this class reports as the server not being started.
              if (prc == 50 && src == 600) {
                msgs.addElement(getMessageHtml("EPSNOTSTARTED"));
                if (Trace.isAnyoneTracing()) {
                  Trace.traceDebug("MPFUI", "Payment Server is not started.");
                }
              }
            }
            
          } catch(PaymentServerAuthorizationException psae) {
            // fall through to the normal logon below
          }
        }
        // If no usable PMAuthObject was given, fall back to basic authentication
        if ((pmAuthObjectBytes == null) && ((userid == null) || (password == null)) ) {
          String auth = request.getHeader("Authorization");

          // The scheme name is compared case-insensitively; the six characters "BASIC " are
          // skipped to reach the encoded credentials.
          if (auth != null && auth.toUpperCase().startsWith("BASIC ")) {
           String userpassEncoded = auth.substring(6);
           byte[] decodedBytes = Base64utils.base64decode(userpassEncoded.getBytes(this.encoding));
           String decoded = new String(decodedBytes, this.encoding);
           

           // Credentials split at the first colon, so a password may contain colons; "user:" gives
           // an empty password.
           int pos = decoded.indexOf(':');
           if (pos == -1) throw new UIException("Strange authorization: "+decoded);

           userid   = decoded.substring(0, pos);
           password = pos == decoded.length()-1 ? "" : decoded.substring(pos+1);
          }
        }

        // A logon needs a userid plus either a password or an auth object; otherwise authorized
        // stays false and the logon screen is shown.
        if (userid != null && (password != null || pmAuthObjectBytes != null)) {
          authorized = isAuthorized(userid, password, pmAuthObjectBytes, msgs);
          if (authorized )          {
            uiSession.setLoggedOn(true);
            uiSession.setPassword(password); 
            uiSession.setPMAuthObject(pmAuthObjectBytes);

            addNewMagicNumber(magicNumber);          
          }
        }
      }
    }
    // The magic parameter is removed so it is not carried into form fields or history addresses
    // built from this address.
    currentAddress.clearParameter("magic");

    if (Trace.isAnyoneTracing()) {
      Trace.traceDebug("MPFUI", "isLogonHandled() returning "+authorized);
      Trace.traceFunctionExit("MPFUI", "Handler.isLogonHandled");
    }
    return authorized;
  }

    private boolean isAuthorized(String userid, String password, byte[] pmAuthObjectBytes, Vector msgs)
      throws PaymentServerCommunicationException {

    boolean auth = false;
    CALWorkItem wi = new CALWorkItem("QUERYUSERS",
                                     userid,
                                     password,
                                     pmAuthObjectBytes);
    // Set user parameter to userid
    wi.addToParameters("USER", userid);

    try {
      PaymentServerResponse res = this.getResult(wi, true);

      short prc = res.getPrimaryRC();
      short src = res.getSecondaryRC();

      // Each known return-code pair maps to its own logon message; any other nonzero primary code
      // is raised as a UIException.
      if (prc == 52 && src == 554) {
        auth = false;
        msgs.addElement(getMessageHtml("ELOGON"));
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPFUI", "User "+userid+" not authorized.");
        }
      }
      else if (prc == 50 && src == 600) {
        auth = false;
        msgs.addElement(getMessageHtml("EPSNOTSTARTED"));
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPFUI", "WebSphere Commerce Payments is not started.");
        }
      }
      else if (prc == 50 && src == 512) {
        auth = false;
        Object eArgs[] = {"PaymentServlet.properties"};
        msgs.addElement(getMessageHtml("ENODB", eArgs));
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPFUI", "Payment Servlet could not connect to database.");
        }
      }
      else if (prc == 52 && src == 626) {
        auth = false;
        Object eArgs[] = {"PaymentServlet.properties"};
        msgs.addElement(getMessageHtml("EUSERDISABLED", eArgs));
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPFUI", "User "+userid+" has been disabled and cannot logon.");
        }
      } 
      else if (prc == 62 && src == 1068) {
        auth = false; 
        Object eArgs[] = {"PaymentServlet.properties"};
        msgs.addElement(getMessageHtml("EBADREALM", eArgs));
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPFUI", "The realm specified in 'PaymentServlet.properties' is not configured correctly.");
        }
      }
      else if (prc == 0) {

        Enumeration e  = res.getObjects();
        // Only the first returned object is read; an empty enumeration throws here rather than
        // reaching the null check.
        PSUserInfo user = (PSUserInfo)e.nextElement();
        if (user == null) throw new RuntimeException("QUERYUSERS did not return exactly one user object as expected!");
        // Roles are tested from most to least privileged, so a user with several flags gets the
        // highest role; a user with none keeps the session's previous role.
        if(user.isPaymentServerAdministrator()) uiSession.setRole("psadmin");
        else if(user.isMerchantAdministrator()) uiSession.setRole("madmin");
        else if(user.isSupervisor())            uiSession.setRole("supervisor");
        else if(user.isClerk())                 uiSession.setRole("clerk");
        
        uiSession.setUserid(user.getUserName());
  
        // psadmin users are never given a merchant number list, which other methods treat as
        // access to all merchants.
        if (user.getMerchantNumber() != null && !getRole().equals("psadmin")) {
          String merchantNumbersString = user.getMerchantNumber();
          Vector merchantNumbersVector = new Vector();

          // The merchant number property is a comma-separated list; each entry is trimmed, e.g.
          // "10, 20" gives "10" and "20".
          StringTokenizer st = new StringTokenizer(merchantNumbersString, ",", false);
          while (st.hasMoreTokens()) {
            merchantNumbersVector.addElement(st.nextToken().trim());
          }

          uiSession.setMerchantNumbers(merchantNumbersVector);
        }

        auth = true;
      } else {
        throw new UIException(prc, src);
      }

    } catch(PaymentServerAuthorizationException psae) {
      auth = false;
      msgs.addElement(getMessageHtml("ELOGON"));
      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPFUI", "User "+userid+" not authorized.");
      }
    }
    return auth;
  }

 /**
   * Writes an error message and stack trace
   * @param messageCode  The error message code
   * @param t            The throwable object
   */
  public void handleError(String messageCode, Throwable t) {
    
    Screen errorScreen = adminPspl.getScreen("error",getRole());
    HeadingWidget heading = new HeadingWidget(this, errorScreen.getName(),null);
    HtmlView view = new HtmlView(this, errorScreen, heading);

    view.addWidget(new HtmlWidget(this,Html.getParagraph(getMessageHtml(messageCode))));

    if (UI.isDebug()) {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      view.addWidget(new HtmlWidget(this,Html.getPreFormatted(sw.toString())));
    }

    try {
      // If the failure happened before the main writer was created, the container writer is used
      // instead so the error page still reaches the browser.
      if (out == null) out = response.getWriter();
      view.toHtml(out);
    } catch (IOException ioe) {
      throw new RuntimeException("Couldn't write to browser!  "+ioe.toString());
    }
  }

  public HttpServletRequest getRequest() {
    return this.request;
  }
  
  public HttpServletResponse  getResponse() {
    return this.response;  
  }

  public Address getAddress() {
    return this.currentAddress;
  }

  public UISession getUISession() {
    return this.uiSession;
  }

  public Address createDetailsAddress(Screen screen, PSObject object) {
    return createDetailsAddress(currentAddress.getHandlerName(),screen, object);
  }

  public Address createDetailsAddress(Field field, PSObject object) {
    return createDetailsAddress(currentAddress.getHandlerName(), field.getScreen(), object);
  }

  
  public Address createDetailsAddress(String newHandlerName, Screen screen, PSObject object) {
    return Address.createDetailsAddress(new Address(newHandlerName), screen, object);
  }
  
  public Address createMenuItemAddress(Screen screen, PSObject object) {
    Address menuItemAddress = new Address(currentAddress);
    menuItemAddress.addParameter("screenID",screen.getScreenID());
    return menuItemAddress;
  }
  
  protected PaymentServerResponse getResult (CALWorkItem workItem, boolean isBlocking) 
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
    Vector v = new Vector();
    v.addElement(workItem);
    CALWorkHandlerResults results = getResults(v, isBlocking);
  	PaymentServerResponse result = results.getResult(workItem);
    return result;
  }

  protected CALWorkHandlerResults getResults (Vector workItems, boolean isBlocking) 
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPFUI", "Handler.getResults");

    if (Trace.isAnyoneTracing()) {
      Enumeration e = workItems.elements();
      while (e.hasMoreElements()) {
        CALWorkItem wi = (CALWorkItem) e.nextElement();
        Trace.traceDebug("MPFUI", "CALWorkItem: "+wi.toString());
      }
    }
    
    CALWorkHandler cwh = UI.getCALWorkHandler(workItems);
    
    CALWorkHandlerResults results = cwh.getResults(isBlocking);
    
  	if (!isBlocking) uiSession.setInProgressResults (currentAddress, results);

    if (Trace.isAnyoneTracing()) {
      Trace.traceDebug("MPFUI", "CALWorkHandler total workitems: "+results.getNumberOfWorkItems());
      Trace.traceDebug("MPFUI", "CALWorkHandler total results: "+results.getNumberOfResults());
      
      Enumeration e = results.getCompletedWorkItems();
      while (e.hasMoreElements()) {
        CALWorkItem wi = (CALWorkItem)e.nextElement();
        PaymentServerResponse r = results.getResult(wi);
        Trace.traceDebug("MPFUI", "PaymentServerResponse RCs: "+r.getPrimaryRC()+" - "+r.getSecondaryRC());
      }
    }
    
    if (UI.isDebug()) {
      Enumeration e2 = results.getCompletedWorkItems();
  
      while( e2.hasMoreElements() ) {
        CALWorkItem wi = (CALWorkItem)e2.nextElement();
  
        dBug.append("<h2>Operation: "+wi.getCommand()+"</h2>");
        dBug.append("<ul><li>Userid: '"+wi.getUserid()+"'");
        Hashtable parms = wi.getParameters();
        Enumeration paramKeys = parms.keys();
        while(paramKeys.hasMoreElements()) {
          String key = (String)paramKeys.nextElement();
          dBug.append("<li>"+key);
          Vector values = (Vector)parms.get(key);
  
          if (values != null) {
            dBug.append(" = ");
            Enumeration e4 =  values.elements();
            while( e4.hasMoreElements() ) {
              String value = e4.nextElement().toString();
              dBug.append("'"+Html.encodeString(value)+"' ");
            }
          }
        }
  
        dBug.append("</ul>");
  
  
        try {
          PaymentServerResponse res = results.getResult(wi);
          
          dBug.append("<p>PRC="+res.getPrimaryRC()+" SRC="+res.getSecondaryRC()+" Count="+res.getObjectCount());
          if (res.getPrimaryRC() == 0) {
            Enumeration objects = res.getObjects();
            while (objects.hasMoreElements()) {
              PSObject o = (PSObject)objects.nextElement();
              dBug.append("<pre>"+getFormattedPSObject(o)+"</pre>");
              Enumeration cassetteObjects = o.getCassetteObjects();
              while (cassetteObjects.hasMoreElements()) {
                dBug.append("<pre>"+getFormattedPSObject((PSObject)cassetteObjects.nextElement())+"</pre>");
              }
            }
          }
        } catch (Exception exc) {
          StringWriter sw = new StringWriter();
          exc.printStackTrace(new PrintWriter(sw));
          dBug.append("<pre>"+ sw.toString()+"</pre>");
        }
       }
  
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPFUI", "Handler.getResults");

    return results;
  }

  protected static String getFormattedPSObject (PSObject o) {
    
    if (o == null) return "PSObject is null\n";
    
    StringBuffer sb = new StringBuffer();
    
    sb.append(o.getName()+"\n");
    
    Enumeration e = o.getProperties();
    while (e.hasMoreElements()) {
      PSProperty prop = (PSProperty)e.nextElement();
      sb.append("  "+prop.toString()+"\n");
    }
    
    if (o instanceof PSAdminObject) {
      PSAdminObject ao = (PSAdminObject)o;
      sb.append("Framework messages: "+getFormattedMessages(ao.getFrameworkMessages())+"\n");
      sb.append("Cassette messages: "+getFormattedMessages(ao.getCassetteMessages())+"\n");
    }
    
    return sb.toString();
  }
  
  private static String getFormattedMessages(Enumeration enumeration) {
    StringBuffer sb = new StringBuffer();
    while (enumeration.hasMoreElements()) {
      sb.append(enumeration.nextElement());
    }
    return sb.toString();
  }

  /**
   * Checks for a pressed button.  If any of the
   * possible buttons are pressed, it returns true, false otherwise.
   */

  protected boolean isAnyButtonPressed() {
    return ( currentAddress.getButton() != null ||
             currentAddress.getSafeButton() != null ||
             currentAddress.getDefaultButton() != null );
  }

  /**
   * Checks for a pressed button.  If the button with the given ID has
   * been pressed, it returns true, false otherwise.
   * 
   * @param buttonID  The button ID of the button that we're checking.
   */

  protected boolean isButtonPressed( String buttonID ) {
    // Sometimes, there can be a referrer from the same form,
    // with the only difference being that the second one has
    // a tiny bit more information in it.  If the button press
    // was handled on the referrer, we want to return false.
    // What a hack.
    if (uiSession.isButtonProcessingInProgress( currentAddress )) {
      return false;
    }

    String but = currentAddress.getButton();
    if ( but == null ) {
      but = currentAddress.getSafeButton();
    }
    if ( but == null ) {
      but = currentAddress.getDefaultButton();
    }
    if (but != null &&
        but.equals( buttonID ) ) {
      // Must be able to compare with in progress buttons here
      uiSession.setButtonProcessingInProgress( currentAddress, true );
      return true;
    }
    return false;
  }

  /**
   * Cleans up a handler at the end of form handling, should be called if the
   * form completed successfully.
   */

  protected void endButtonProcessing() {
    uiSession.endButtonProcessing(currentAddress);
  }

  public String getMessageHtml(String msgCode) {
    return getMessageHtml(msgCode,null);
  }

  public String getMessageHtml(short prc, short src) {
    // Return codes are looked up as a message code of the form "PRC=50-SRC=600"; if none exists
    // ENORCMSG is shown with both codes as arguments.
    String msgCode = "PRC="+prc+"-SRC="+src;
    Message msg = getMessage(msgCode);
    String msgString=null;
    if (msg ==null) {
      Object [] args = { new Short(prc), new Short(src) };
      msg = getMessage("ENORCMSG");
      msgString = getMessageString(msg,msgCode,args);
    }else {
      msgString = getMessageString( msg, msgCode , null);
    }
    return formatMessageHtml(msg, msgString);
  }
 
  public String getMessageHtml(String msgCode, Object [] args) {
    Message msg = getMessage(msgCode);
    // An unknown code is replaced by ENOMSG with the original code as its only argument; if ENOMSG
    // is also missing a plain red error text is produced.
    if (msg == null) {
      msg = getMessage("ENOMSG");
      args = new Object [1];
      args[0] = msgCode;
      if (msg != null) {
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPFUI","Error code '"+msgCode+"' not found.  Using ENOMSG message.");
        }
      }
    }
    return formatMessageHtml(msg, getMessageString(msg,msgCode,args));
  }

  private String formatMessageHtml (Message msg, String msgString) {
    String color = "red";
    String icon = "IERRORICON";
    // Message type 1 is shown as a warning, type 2 as information, and anything else as an error.
    if (msg != null && msg.getType() == 1) {
      color = "purple";
      icon = "IWARNINGICON";
    } else if (msg != null && msg.getType() == 2) {
      color = "darkgreen";
      icon = "IINFOICON";
    }

    return Html.getParagraph(getMessageString(icon)+
                             Html.getBold(Html.getText(msgString,color)));
  }

  public String getMessageString(short prc, short src) {
    String msgCode = "PRC="+prc+"-SRC="+src;
    Message msg = getMessage(msgCode);
    String msgString=null;
    if (msg ==null) {
      Object [] args = { new Short(prc), new Short(src) };
      msg = getMessage("ENORCMSG");
      msgString = getMessageString(msg,msgCode,args);
    }else {
      msgString = getMessageString( msg, msgCode , null);
    }
    return msgString;
  }

  public String getMessageString(String msgCode) {
    return getMessageString(msgCode,null); 
  }

  public String getMessageString(String msgCode, Object [] args) {
    Message msg = getMessage(msgCode);
    if (msg == null) {
      msg = getMessage("ENOMSG");
      args = new Object [1];
      args[0] = msgCode;
      if (msg != null) {
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPFUI","Error code '"+msgCode+"' not found.  Using ENOMSG message.");
        }
      }
    }
    return getMessageString(msg,msgCode,args);
  }


  public Message getMessage(String msgCode) {
    if (msgCode == null) return null;
    // Order of messages searched: cassette, admin, payment, report
    Message msg = null;
    
    // Search the cassette pspl file first since there might be some conflicts w/ others.
    // If they have a more specific message we'll use it.
    
    if (cassettePspl != null) msg = cassettePspl.getMessage(msgCode);
    
    if (msg == null && adminPspl != null) msg = adminPspl.getMessage(msgCode);
  
    if (msg == null && paymentPspl != null) msg = paymentPspl.getMessage(msgCode);
  
    if (msg == null && reportPspl != null) msg = reportPspl.getMessage(msgCode);

    return msg;
  }

  private String getMessageString( Message msg, String msgCode , Object [] args) {
    
    String msgString = null;
    if (msg == null) {
      msgString = "User interface error: PSPL files do not contain message '"+msgCode+"'.";
      msgString = Html.getText(msgString,"red");
    }
    else {
      // MessageFormat fills {0}, {1}… from args; a null args array leaves the placeholders as
      // written.
      msgString = MessageFormat.format(msg.getMessage(),args);
    }
    
    return msgString;
  }

  /**
   * Returns the display string for a field.  The base handler provides none.
   * 
   * @param field     The field
   * @param object    The object containing the field
   * @returns Always null
   */

  public String getDisplayString(Field field, PSObject object) {
    return null;
  }

  // CACHE MANAGER methods 

  /**
   * Invalidates the cached Payment Server.
   */

  public void invalidatePaymentServerCache() {
    uiCache.invalidatePaymentServerCache();
  }

  /**
   * Return the Payment Server.  If the Payment Server is cached, it returns
   * that object.  Otherwise, it fetches the Payment Server.
   * 
   * @returns The Payment Server object
   */
   
  public PSPaymentServer getPaymentServer()
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getPaymentServer(this);
  }
  
  public boolean isPaymentServerActive() 
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {

    if (this.getRole().equals("psadmin")) {
      PSPaymentServer pm = getPaymentServer();
      return pm.getActive();
    }

    else if (this.getRole().equals("madmin")) {
      // check against the first merchant of this user
      String mnum = (String)getMerchantNumbers().firstElement();
      PSMerchant merchant = getMerchant(mnum);
      // This may seem odd, but what we're doing is: if the merchant is active, that means the PM is
      // active.  Otherwise, if the merchant is not enabled, we assume the PM is not active.  If
      // the merchant is disabled, the PM can be either enabled or disabled, just like the merchant.

      return (merchant.getActive() || !merchant.getEnabled());
    }

    else {
      throw new UIException ("User is not authorized to check status of WebSphere Commerce Payments!");
    }
  }

  /**
   * Invalidates the cached list of cassettes.
   */

  public void invalidateCassetteCache() {
    uiCache.invalidateCassetteCache();
  }

  /**
   * Return a list of cassettes.  If the list is cached, it returns
   * that object.  Otherwise, it fetches the list.
   * 
   * @param cassetteName The cassette name
   * @returns The list of cassettes
   */
   
  public Vector getCassettes(String cassetteName)
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getCassettes(this, cassetteName);
  }

  /**
   * Return a cassette.  If the cassette is cached, it returns
   * that object.  Otherwise, it fetches the cassette.
   * 
   * @param cassetteName The cassette name
   * @returns The Cassette object
   */
   
  public PSCassette getCassette(String cassetteName) 
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getCassette(this, cassetteName);
  }

  public boolean isCassetteActive(String cassetteName) 
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {

    if (this.getRole().equals("psadmin")) {
      PSCassette cassette = getCassette(cassetteName);
      return cassette.getActive();
    } 

    else if (this.getRole().equals("madmin")) {
      // a merchant administrator should never try to check this.
      return true;
    }

    else {
      throw new UIException ("User is not authorized to check status of WebSphere Commerce Payments!");
    }
  }

  /**
   * Invalidates the list of merchant cassettes.
   */
   
  public synchronized void invalidateMerchantCassetteCache() {
    dBug.append("<p>Merchant Cassette cache invalidated!");
    uiCache.invalidateMerchantCassetteCache();
  }

  /**
   * Invalidates the merchant cassettes with the given merchant number
   * 
   * @param merchantNumber  The merchant number
   */

  public synchronized void invalidateMerchantCassettesInCache( String merchantNumber ) {
    dBug.append("<p>Merchant cassettes for merchant "+merchantNumber+" invalidated in the cache!");
    uiCache.invalidateMerchantCassettesInCache( merchantNumber );
  }

  /**
   * Return a list of merchant cassettes.  If the list is cached, it returns
   * that object.  Otherwise, it fetches the list.
   * 
   * @param cassetteName   The cassette name
   * @param merchantNumber The merchant number
   */
   
  public Vector getMerchantCassettes( String cassetteName, String merchantNumber )
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getMerchantCassettes( this, cassetteName, merchantNumber );
  }

  /**
   * Return a merchant cassette.  If the merchant cassette is cached, it returns
   * that object.  Otherwise, it fetches the merchant cassette.
   * 
   * @param cassetteName   The merchant cassette name
   * @param merchantNumber The merchant number
   */
   
  public PSMerchantCassetteSettings getMerchantCassette(String cassetteName,
                                                String merchantNumber)
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getMerchantCassette(this,
                                       cassetteName,
                                       merchantNumber);
  }

  /**
   * Invalidates the merchant count.
   */

  public synchronized void invalidateMerchantCount() {
    dBug.append("<p>Merchant count invalidated!");
    uiCache.invalidateMerchantCount();
  }

  /**
   * Invalidates the list of merchants.
   */
  
  public synchronized void invalidateMerchantCache() {
    dBug.append("<p>Merchant cache invalidated!");
    uiCache.invalidateMerchantCache();
  }

  /**
   * Invalidates the merchant with the passed merchant number in 
   * the merchant cache.
   */

  public synchronized void invalidateMerchantInCache(String merchantNumber) {
    dBug.append("<p>Merchant "+merchantNumber+" invalidated in the cache!");
    uiCache.invalidateMerchantInCache(merchantNumber);
  }

  /**
   * Return a list of merchants that fall inside the filter range.  If the list is cached, it returns
   * that object.  Otherwise, it fetches the list.
   * 
   * @param merchantNumber The merchant number
   */
   
  public Vector getMerchants(String merchantNumber)
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getMerchants(this, merchantNumber);
  }

  /**
   * Return a merchant.  If the merchant is cached, it returns
   * that object.  Otherwise, it fetches the merchant.
   * 
   * @param merchantNumber The merchant number
   */
   
  public PSMerchant getMerchant(String merchantNumber)
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getMerchant(this, merchantNumber);
  }

  /**
   * Return the total number of merchants.  If the number is cached, it returns
   * that object.  Otherwise, it fetches the number of merchants.
   */
   
  public int getMerchantCount()
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    if (!getRole().equals("psadmin")) {
      throw new UIException ("Invalid Access: Non-PSA called getMerchantCount()");
    }
    return uiCache.getMerchantCount(this);
  }

  /**
   * Invalidates the account cache.
   */
  
  public synchronized void invalidateAccountCache() {
    dBug.append("<p>Account cache invalidated!");
    uiCache.invalidateAccountCache();
  }

  /**
   * Invalidates the account with the passed merchant number
   */

  public synchronized void invalidateAccountsInCache(String merchantNumber) {
    dBug.append("<p>Accounts for merchant "+merchantNumber+" invalidated in the cache!");
    uiCache.invalidateAccountsInCache(merchantNumber);
  }

  /**
   * Return a list of accounts.  If the list is cached, it returns
   * that object.  Otherwise, it fetches the list.
   * 
   * @param cassetteName   The cassette name
   * @param merchantNumber The merchant number
   * @param accountNumber  The account number
   */
   
  public  Vector getAccounts(String cassetteName,
                             String merchantNumber,
                             String accountNumber )
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getAccounts(this,
                               cassetteName,
                               merchantNumber,
                               accountNumber);
  }

  public UIMerchantAccount getAccount( String cassetteName, String merchantNumber,
                                                  String accountNumber )
    throws PaymentServerAuthorizationException,
      PaymentServerCommunicationException {
    return uiCache.getAccount( this, cassetteName, merchantNumber, accountNumber );
  }

  /**
   * Refresh the cache and clear all temp data for the current admin screen
   */

  protected void refresh () {
    uiCache.invalidatePaymentServerCache();
    uiCache.invalidateCassetteCache();
    // psadmin drops whole caches; other roles drop only entries for their own merchant numbers.
    if (getRole().equals("psadmin")) {
      uiCache.invalidateMerchantCache();
      uiCache.invalidateMerchantCassetteCache();
      uiCache.invalidateAccountCache();
    } else {
      Vector merchantNumbers = getMerchantNumbers();
      Enumeration enumeration = merchantNumbers.elements();
      while( enumeration.hasMoreElements() ) {
        String merchantNumber = (String)enumeration.nextElement();
        uiCache.invalidateMerchantInCache(merchantNumber);
        uiCache.invalidateMerchantCassettesInCache(merchantNumber);
        uiCache.invalidateAccountsInCache(merchantNumber);
      }
    }
    uiSession.clearTempData();
  }


  // PSPL methods

  protected void setReportPspl(Pspl pspl) {
    this.reportPspl = pspl;
  }

  protected void setCassettePspl(String cassetteName ) {
    try {
      cassettePspl = getPspl(cassetteName);
    } catch (PsplException pe) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPFUI", "Could not find pspl for cassette '"+cassetteName+"'.");
      }
    } 
  }

  protected Pspl getPspl( String component ) throws PsplException {
    String preferredLocale = this.uiSession.getLanguageLocale(component).toString();
    if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "Handler.getPspl1");
    Pspl pspl = Pspl.getPspl(component, preferredLocale);
    if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "Handler.getPspl2");
    return pspl;  
  }

  /**
   * Sorts the given vector.
   * 
   * @param objects The vector containing PSObjects
   * @param screen  The screen that this vector relates to
   * @param address The current address 
   */

  public void sort( Vector         objects,
                    Screen         screen,
                    Address        address,
                    Locale         collatorLocale)
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPFUI", "Handler.sort");

    SortFields sortFields = uiSession.getSortFields (screen);
    // Get the new sort field, if any
    String newSortField = address.getSortField();
    // A requested sort field is added to the saved sort fields for this screen before sorting, so
    // the order persists in the session.
    if ( newSortField != null ) {
      sortFields.addSortField(newSortField);
    }
    sortFields.sort( objects );

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPFUI", "Handler.sort");
  }

  private void dumpDebugStuff() {

    try {
      if (out == null) out = response.getWriter();
    } catch (IOException ioe) { 
      throw new RuntimeException("Couldn't write to browser!  "+ioe.toString());
    }
    dBug.append("<h2>Address</h2>");
    dBug.append("<ul><li>Command: "+currentAddress.getHandlerName());
    dBug.append("<li>Button: "+currentAddress.getButton());
    dBug.append("<li>Safe button: "+currentAddress.getSafeButton());
    dBug.append("<li>Default button: "+currentAddress.getDefaultButton());
    dBug.append("<li>Parameters<ul>");
    Enumeration parameterKeys = currentAddress.getParameterKeys();
    while(parameterKeys.hasMoreElements()){
      String s = (String)parameterKeys.nextElement();
      dBug.append("<li>"+s+" = '"+Html.encodeString(currentAddress.getParameter(s))+"'");
    }
    dBug.append("</ul><li>Fields<ul>");
    Enumeration fieldKeys = currentAddress.getFieldKeys();
    while(fieldKeys.hasMoreElements()){
      String s = (String)fieldKeys.nextElement();
      dBug.append("<li>"+s+" = ");
      Vector values = currentAddress.getFields(s);
      for (int i=0; i<values.size(); i++) dBug.append("'"+Html.encodeString((String)values.elementAt(i))+"' ");
    }
    dBug.append("</ul><li>Sort field: "+currentAddress.getSortField());
    dBug.append("<li>Selects<ul>");
    Enumeration selects = currentAddress.getSelects();
    while(selects.hasMoreElements()){
      dBug.append("<li>");
      Vector v = (Vector)selects.nextElement();
      Enumeration e3 = v.elements();
      while (e3.hasMoreElements()){
        dBug.append("'"+e3.nextElement().toString()+"' ");
      }
    }
    dBug.append("</ul></ul><h2>Cassette Cache</h2><ul>");
    Enumeration cassetteKeys = uiCache.getCassetteKeys();
    while (cassetteKeys.hasMoreElements()) {
      String key = (String)cassetteKeys.nextElement();
      dBug.append("<li>"+key);
    }
    dBug.append("</ul><h2>Merchant Cassette Cache</h2><ul>");
    Enumeration merchantCassetteKeys = uiCache.getMerchantCassetteKeys();
    while (merchantCassetteKeys.hasMoreElements()) {
      String key = (String)merchantCassetteKeys.nextElement();
      dBug.append("<li>"+key+": [");
      Enumeration e = uiCache.getMerchantCassetteValues(key);
      while (e.hasMoreElements()) dBug.append((String)e.nextElement()+", ");
      dBug.append("]");
    }
    dBug.append("</ul><h2>Merchant Cache</h2><ul>");
    Enumeration merchantKeys = uiCache.getMerchantKeys();
    while (merchantKeys.hasMoreElements()) {
      String key = (String)merchantKeys.nextElement();
      dBug.append("<li>"+key);
    }
    dBug.append("</ul><h2>Account Cache</h2><ul>");
    Enumeration accountKeys = uiCache.getAccountKeys();
    while (accountKeys.hasMoreElements()) {
      String key = (String)accountKeys.nextElement();
      dBug.append("<li>"+key+": [");
      Hashtable ht = uiCache.getAccountValues(key);
      Enumeration enumeration = ht.keys();
      while (enumeration.hasMoreElements()) {
        String cassetteName = (String)enumeration.nextElement();
        dBug.append(cassetteName+": "+ht.get(cassetteName));
      }
      dBug.append("]");
    }
    dBug.append("</ul><h2>Request</h2><ul>");
    Enumeration requestNames = request.getParameterNames();
    while (requestNames.hasMoreElements()) {
      String s = (String)requestNames.nextElement();
      dBug.append("<li>"+s+" = ");
      String[] values = request.getParameterValues(s);
      for (int i=0; i<values.length; i++) dBug.append("'"+Html.encodeString(values[i])+"' ");
    }
    dBug.append("</ul><h2>Session values</h2><ul>");
	Enumeration sessionKeys = uiSession.getKeys();
	while (sessionKeys.hasMoreElements()) {
	  String key = (String)sessionKeys.nextElement();
	  Object value = uiSession.get(key);
	  dBug.append("<li>"+key+" = '"+value+"'");
	}
    dBug.append("<li>");
    Enumeration e2 = usedMagicNumbers.elements();
    while (e2.hasMoreElements()) dBug.append(""+e2.nextElement()+" ");
    dBug.append("</ul><h2>HTTP header</h2><ul>");
    Enumeration headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String s = (String)headerNames.nextElement();
      String headerValue = request.getHeader(s);
      dBug.append("<li>"+Html.encodeString(s)+" = '"+(headerValue == null ? null : Html.encodeString(headerValue))+"'");
    }
    dBug.append("</ul>");
    out.println("<font color='red'>"+dBug.toString()+"</font>");
  }
  
  protected String getCassetteIcon(PSObject object) {
    Boolean enabled = (Boolean)object.getPropertyValue("enabled");
    Boolean valid   = (Boolean)object.getPropertyValue("valid");
    Boolean active  = (Boolean)object.getPropertyValue("active");
    boolean isCassette = object instanceof PSCassette;
  
    // Check the master cassette first  
    if (!isCassette) {
      try {
        PSCassette cass = getCassette(object.getPropertyValue("cassette").toString());
        Boolean cassActive = (Boolean)cass.getPropertyValue("active");
        if (cassActive != null && cassActive.booleanValue() == false) {
    	  return getMessageString(isCassette?"ICASSDISABLEDICON":"IMCASSDISABLEDICON");
        }
      }
    
      catch (Exception e) {
        // just ignore this and fall through.  Weirdness.
        // could be a problem w/ payment.pspl
      }
    }
  
    // Running wins over invalid; an object that is neither running nor invalid is shown as
    // stopped.
    if (active !=null && active.booleanValue() == true) return getMessageString(isCassette?"ICASSRUNNINGICON":"IMCASSRUNNINGICON");
    if (valid  !=null && valid.booleanValue() == false) return getMessageString(isCassette?"ICASSINVALIDICON":"IMCASSINVALIDICON");
    return getMessageString(isCassette?"ICASSSTOPPEDICON":"IMCASSSTOPPEDICON");
  }
  
  protected void addAssociatedMerchantNumbersToWorkItem(CALWorkItem wi) {
    
    Vector merchantNumbers = getMerchantNumbers();
    String mNumsToken = currentAddress.getParameter("merchant");
    // Requested merchant numbers are kept only if the user's list contains them; a null list
    // (psadmin) lets every requested number through.
    if (mNumsToken != null)	{
      StringTokenizer st = new StringTokenizer(mNumsToken,",");
      while (st.hasMoreTokens()) {
              String mNum = st.nextToken();
	      if (merchantNumbers != null) {
  	        if (merchantNumbers.contains(mNum))	wi.addToParameters("MERCHANTNUMBER",mNum);
	      } else wi.addToParameters("MERCHANTNUMBER",mNum);
  	  }
    } else {
      if (merchantNumbers != null) {
        Enumeration enumeration = merchantNumbers.elements();
        while( enumeration.hasMoreElements() ) {
          wi.addToParameters("MERCHANTNUMBER", (String)enumeration.nextElement());
        }
	  }
    } 

  }

   /**
    * Add field parameters to the work item.  
    * 
    * @param screen   Screen which fields we'll add
    * @returns An error message in HTML, or null if all fields were added
    */
    
   protected String addParametersFromAddress(CALWorkItem wi, Screen screen,
                                                 PSObject object) {
     // Which basic/advanced set to deal with?
     String advValue = currentAddress.getParameter( "advanced" );
     // Only the value "1" selects the advanced set; any other value or none means basic.
     boolean advanced = ( advValue != null && advValue.equals( "1" ) );

     Enumeration e = screen.getFields(getRole());
     while (e.hasMoreElements()) {
       Field field = (Field)e.nextElement();

        //Doing this in two steps allows us to ignore the object being null.
		  //Display type of field is by PSPropertyObject
       if ( (object == null ) ||
            (object.getProperty(field.getFieldID()) == null ) ||
            (object.getProperty(field.getFieldID()).getDisplayType() == null)) {
         // only read/write (0) and argument (1) fields are sent
         if ((field.getDisplayType() != 0) && 
			 (field.getDisplayType() != 1)) continue;
       } 
       else {
         Integer dispType = object.getProperty(field.getFieldID()).getDisplayType();
         // An object-supplied display type wins over the PSPL one, and only READWRITE fields are
         // sent.
         if (dispType != PSProperty.READWRITE) continue;
       }

     //Doing this in two steps allows us to ignore the object being null.
     // Basic/Advanced is by field in PSCassettePropertyObject
       if  (object != null &&
             object.getProperty(field.getFieldGroup().getGroupID()) != null &&
           object.getProperty(field.getFieldGroup().getGroupID()).getDisplayMode() != null) {
         Integer fieldMode = object.getProperty(field.getFieldGroup().getGroupID()).getDisplayMode();
         if ( ( !advanced && fieldMode == PSProperty.ADVANCED ) ||
                  ( advanced && fieldMode == PSProperty.BASIC ) ) continue;
       } else {
         if ( ( !advanced && field.getFieldGroup().isAdvanced() ) ||
                  ( advanced && !field.getFieldGroup().isAdvanced() ) ) continue;
       }

       String value = currentAddress.getField(field.getFieldID());
       switch ( field.getType() )
       {
         case 9: // amount
           
           if( value != null && !value.trim().equals( "" ) ) {
             // Get the currency reference field.  If not present, we throw a
             // PsplException since it should have been specified in the fieldRef attribute.

             String currencyFieldString = field.getFieldRef();
             Field currencyField = field.getScreen().getField(currencyFieldString, getRole());
             
             if ( currencyField == null ) {
               throw new PsplException ( "fieldRef must be specified for fields of type 'amount'" );
             }
             String currency =  currentAddress.getField(currencyField.getFieldID());

             boolean currencyIsPresent = (currency != null && !currency.trim().equals("") );
             
             // If they didn't give a currency, return an error message.  The user will have to send
             // the right form again.

             if (!currencyIsPresent) {
               String currencyFieldName = null;
               if (object != null &&
                   object.getProperty(currencyField.getFieldID()) != null &&
                   object.getProperty(currencyField.getFieldID()).getDisplayName() != null) {
                 currencyFieldName = object.getProperty(currencyField.getFieldID()).getDisplayName();
               }
               else {
                 currencyFieldName = currencyField.getName();
               }

               String fieldName = null;
               if (object != null &&
                   object.getProperty(field.getFieldID()) != null &&
                   object.getProperty(field.getFieldID()).getDisplayName() != null) {
                 fieldName = object.getProperty(field.getFieldID()).getDisplayName();
               }
               else {
                 fieldName = field.getName();
               }
               
               Object [] args = { currencyFieldName, fieldName };
               String errMsg = getMessageHtml("ENOCURRENCY",args);
               return errMsg;
             }

             // Get the current currency object so we can get the exp10
             Screen currencyScreen = this.paymentPspl.getScreen( "currency" , getRole());
				 Field cf = currencyScreen.getField("currency",getRole());

				 Option option = cf.getOption(currency,getRole());

             // With no matching currency option, two decimal places are assumed (exponent -2).
             String exp10 = option != null ? option.getAttribute() : "-2" ;

             CurrencyAmount currencyAmount = null;
             try {

               currencyAmount = new CurrencyAmount(value,
                                                   exp10,
                                                   uiSession.getNumberFormatLocale() );
             } catch (java.text.ParseException pe ) {
               Object [] args = { value };
               String errMsg = getMessageHtml("EBADAMOUNT",args);
               return errMsg;
             }

             wi.addToParameters(field.getUpdateID(), currencyAmount.getAmount());
           }
           break;


         case 6: // date
           if( value != null && !value.trim().equals( "" ) ) {

             DateFormat df = getDateInstance(uiSession.getDateFormatLocale());
             // Strict parsing rejects dates such as 31 February instead of rolling them into the
             // next month.
             df.setLenient(false);

             Date date = null;

             try {
                  date = df.parse(value);
                  // Dates before MIN_SEARCHABLE_DATE are refused with the same EBADDATE message as
                  // unparsable input.
                  if (date.getTime() < MIN_SEARCHABLE_DATE) throw new ParseException("W_INVALID_DATE",0);
             }  catch (java.text.ParseException pe ) {
               // date was too early or not parsable
               Object [] args = { value };
               String errMsg = getMessageHtml("EBADDATE",args);
               return errMsg;
             }
                 
             wi.addToParameters(field.getUpdateID(), date);
           }
           break;


         case 5: // integer
           if( value != null && !value.trim().equals( "" ) ) {

             Integer integer = null;
             try {
               integer = Integer.valueOf(value);
             } catch (NumberFormatException nfe ) {
               Object [] args = { value };
               String errMsg = getMessageHtml("EBADINTEGER",args);
               return errMsg;
             }
             wi.addToParameters(field.getUpdateID(), integer);
           }
           break;


        case 4: // checkbox
          // An unchecked box posts nothing, so a missing value is sent as FALSE rather than
          // skipped.
          wi.addToParameters(field.getUpdateID(), value != null ? Boolean.TRUE : Boolean.FALSE );
           break;

         case 17: // details
             wi.addToParameters(field.getUpdateID(), value, true);
         break;

         default:
           Enumeration fieldValues = currentAddress.getFields(field.getFieldID()).elements();
           while (fieldValues.hasMoreElements()){
             value = (String)fieldValues.nextElement();
             // Empty entries are dropped unless the field is marked to send empty values.
             if (field.isSendEmptyValue() || !value.trim().equals("")) {
               wi.addToParameters(field.getUpdateID(), value);
             }
           }
           break;
       }

     }

     // null means every field was added; any other return is an HTML error and the work item must
     // not be sent.
     return null;
   }

    
  // CURRENT ADDRESS methods

  protected void restoreData() {
    // do nothing
  }

  // USER SESSION methods

  /**
   * Retrieve the current role
   */

  protected String getRole() {
    return this.uiSession.getRole();
  }

  /**
   * Retrieve the current user id
   */

  protected String getUserid() {
    return this.uiSession.getUserid();
  }

  /**
   * Retrieve the current password
   */

  protected String getPassword() {
    return this.uiSession.getPassword();
  }

  /**
   * Retrieve the current PMAuthObject
   */

  protected byte[] getPMAuthObject() {
    return this.uiSession.getPMAuthObject();
  }
  /**
   * Returns the merchant numbers that are associated with this user.
   * 
   * @returns The list of merchant numbers associated with this user.
   */

  protected Vector getMerchantNumbers() {
    return this.uiSession.getMerchantNumbers();
  }

  /**
   * Returns the date format locale for this user.
   * 
   * @returns Returns the date format locale for this user.
   */

  protected Locale getDateFormatLocale() {
    return this.uiSession.getDateFormatLocale();
  }

  /**
   * Returns the number format locale for this user.
   * 
   * return Returns the number format locale for this user.
   */

  protected Locale getNumberFormatLocale() {
    return this.uiSession.getNumberFormatLocale();
  }

  /**
   * Returns the collator locale for this user.
   * 
   * return Returns the collator locale for this user.
   */

  protected Locale getCollatorLocale() {
    return this.uiSession.getCollatorLocale();
  }

  /**
   * Place an object into the session.
   * 
   * @param key   The key under which the object will be placed
   * @param value The object
   */

  protected void setInSession(String key, Object value) {
		this.uiSession.set(key, value);
  }
  
  /**
   * Removes an object from the session.
   * 
   * @param key   The key of the object
   */
  
  protected void clearFromSession(String key) {
    this.uiSession.clear(key);
  }

  /**
   * Retrieve an object from the session.
   * 
   * @param key The key for the object
   */

  protected Object getFromSession(String key) {
		return this.uiSession.get(key);
  }

  /**
   * Save the data that corresponds to the current address.  This is most
   * often used for saving the list of PSObjects that are displayed on a
   * list screen.
   * 
   * @param object    The object
   */

  protected void saveData(Object object) {
    uiSession.saveData(object, this);
  }

  /**
   * Returns the results for the list of waiting work items that correspond
   * to the current address
   */

  protected CALWorkHandlerResults getInProgressResults() {
    return uiSession.getInProgressResults (currentAddress);
  }


  /**
   * Clear the list of waiting work items that correspond to the current
   * address.
   */

  protected void clearResults() {
    uiSession.clearResults (currentAddress);
  }

  public Address getThisAddress() {
    return this.uiSession.getThisAddress();
  }

  public Address getLastAddress() {
    return this.uiSession.getLastAddress();
  }

  protected void removeLastAddress() {
    this.uiSession.removeLastAddress();
  }

  protected void putAddress(Address address) {
    this.uiSession.putAddress(address);
  }

  // CONTRAPTION methods

  public static DateFormat getDateInstance(Locale locale) {

    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);

    // remove hours/minutes from japanese format
    if (locale.equals(Locale.JAPANESE)) {

        df = DateFormat.getDateInstance(DateFormat.FULL, locale);
        SimpleDateFormat sdf = (SimpleDateFormat) df;
        String oldPattern = sdf.toLocalizedPattern();
        // keep only the leading date part of the full pattern
        String newPattern = oldPattern.substring(0,15);
        sdf.applyLocalizedPattern(newPattern);
    }    

    if (locale.equals(Locale.KOREAN)) {
            
      SimpleDateFormat sdf = (SimpleDateFormat) df;
      String oldPattern = sdf.toLocalizedPattern();
      // Korean short dates use slashes instead of dashes.
      String newPattern = oldPattern.replace('-', '/');
      sdf.applyLocalizedPattern(newPattern);

    }    

    // remove hours/minutes from zh_TW format
    if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
      SimpleDateFormat sdf = (SimpleDateFormat) df;
      // A localized pattern is applied, so these letters are read in the locale's localized
      // pattern alphabet.
      String newPattern = "aaaa/nn/jj";
      sdf.applyLocalizedPattern(newPattern);
    }    

    return df;
  }

  public static DateFormat getTimeInstance(Locale locale) {

   DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

    if (locale.equals(Locale.JAPANESE)) {          
        df = DateFormat.getTimeInstance(DateFormat.FULL, Locale.JAPANESE);    
        SimpleDateFormat sdf = (SimpleDateFormat) df;
        String oldPattern = sdf.toLocalizedPattern();
        // Drops the last pattern character, switches to the 12-hour field and prefixes a pattern
        // letter, all in the localized pattern alphabet.
        String newPattern = "x" + oldPattern.substring(0,oldPattern.length()-1).replace('H', 'h');
        sdf.applyLocalizedPattern(newPattern);
    }

    // Korean times use the English format
    if (locale.equals(Locale.KOREAN)) {          
        df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);    
    }

    // zh_TW times use the English format
    if (locale.equals(Locale.TRADITIONAL_CHINESE)) {          
        df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);    
    }

    return df;
  }


}
