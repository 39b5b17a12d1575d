/*
 * Serves as the abstract base for the admin servlet's page handlers, turning one HTTP request into
 * one HTML response. The public handle(request, response, address, session) method stores the
 * request state in fields and applies the refresh, back and history parameters. It then loads the
 * admin, payment and optional cassette PSPL files, sets the charset and no-cache headers, and runs
 * the logon check. The check accepts an existing session, a logon form carrying a one-time magic
 * number, a payment-manager auth object or an HTTP Basic header. If it fails, the handler draws
 * the logon screen; if it succeeds, it calls the subclass's handle(). Helpers shared with
 * subclasses send CAL work items, look up messages across the loaded PSPL files, convert form
 * fields into work-item parameters, reach the per-request UICache and build locale-specific date
 * and time formats.
 */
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

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Handler
    implements PaymentCommandConstants, XDMConstants, FrameworkReturnCodes,
    UIConstants
{
  private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
  /**
   * Serves as the fallback response charset when the admin PSPL names none, and as the charset
   * that turns the pmauthobject form field back into bytes.
   */
  private static String ISO8859_1 = "ISO8859_1";

  /**
   * Collects HTML fragments during the request: cache invalidations, failed re-logons and
   * work-item dumps. dumpDebugStuff prints them at the end of the response, but only when
   * UI.isDebug() is on.
   */
  public StringBuffer dBug = new StringBuffer();
  /**
   * The next fields are set by handle(request, ...) before any other step, and the subclass
   * handle() and all the helpers below read them, so none of those may be called before that
   * setup.
   */
  protected HttpServletResponse response;
  protected HttpServletRequest request;
  protected PrintWriter out;
  protected String encoding;
  protected Address currentAddress;
  protected UISession uiSession;
  protected UICache uiCache;
  /**
   * adminPspl is the base for encoding, locale, the logon and error screens and most messages.
   * cassettePspl may stay null, and reportPspl is set only through setReportPspl.
   */
  protected Pspl adminPspl;
  protected Pspl paymentPspl;
  protected Pspl cassettePspl;
  protected Pspl reportPspl;

  /**
   * Caps how many successful logon magic numbers are remembered; past this count, the oldest is
   * dropped.
   */
  private static final int MAX_MAGIC_NUMBERS = 50;

  /**
   * Runs one request in order: navigation parameters, session validity, PSPL loading, response
   * headers and writer, logon, data restore or refresh, and then the subclass handle(). Each
   * exception type is mapped to a message code and rendered through handleError. The writer is
   * always closed in the finally block.
   */
  public void handle(HttpServletRequest request, HttpServletResponse response,
                     Address currentAddress, UISession uiSession)
      throws IOException
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPFUI", "Handler.handle");
    this.request = request;
    this.response = response;
    this.currentAddress = currentAddress;
    this.uiSession = uiSession;
    uiCache = new UICache();

    // Copies the merchantNumber request parameter into the session, and clears it when absent, so
    // a value from an earlier request does not linger.
    String mNum = currentAddress.getParameter("merchantNumber");
    if (mNum != null)
    {
      uiSession.set("JPOMerchantNumber", mNum);
    }
    else
    {
      uiSession.clear("JPOMerchantNumber");
    }

    try
    {
      // checkAllBox is removed first so that only the current request's allbox value can set it; a
      // submitted allbox becomes checkAllBox=on.
      currentAddress.clearParameter("checkAllBox");
      if (currentAddress.getParameter("allbox") != null)
      {
        currentAddress.clearParameter("allbox");
        currentAddress.addParameter("checkAllBox", "on");
      }

      // Applies the history rules. A refresh leaves the history alone and later invalidates the
      // caches. A back request pops the last address. Any handler other than Navigation, Start and
      // Logon is pushed onto the history.
      boolean addToHistory = false;
      boolean refreshScreen = false;
      if (currentAddress.getParameter("refresh") != null)
      {
        currentAddress.clearParameter("refresh");
        refreshScreen = true;
      }
      else if (currentAddress.getParameter("back") != null)
      {
        removeLastAddress();
        currentAddress.clearParameter("back");
      }
      else if (!currentAddress.getHandlerName().equals("Navigation") &&
               !currentAddress.getHandlerName().equals("Start") &&
               !currentAddress.getHandlerName().equals("Logon"))
      {
        addToHistory = true;
        putAddress(currentAddress);
      }

      // A session that is not logged on is invalidated, so no state from a failed or expired logon
      // carries into the logon check below.
      if (!uiSession.isLoggedOn())
        uiSession.invalidate();

      if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPFUI",
                         "loading the admin and payment PSPL files...");
      adminPspl = getPspl("admin");
      paymentPspl = getPspl("payment");
      // The cassette PSPL is optional; if it fails to load, cassettePspl is left as it is and
      // getMessage then relies on the other PSPL files.
      String cn = currentAddress.getParameter("cassette");
      if (cn != null)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceDebug("MPFUI",
                           "trying to load the "+cn+" cassette PSPL file...");
        try
        {
          cassettePspl = getPspl(cn);
        }
        catch (PsplException pe)
        {
        }
      }
      if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPFUI",
                         "loaded all pspl files!");
      // The charset comes from the admin PSPL. With none given, the content type stays plain
      // text/html and the writer uses ISO8859_1.
      String contentType = "text/html";
      encoding = adminPspl.getEncoding();
      if (encoding != null && !encoding.equals(""))
        contentType += "; charset="+encoding;
      else
        encoding = ISO8859_1;
      if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPFUI",
              "PSPL charset is '"+encoding+
              "' - language is '"+adminPspl.getLocale()+"'.");

      response.setContentType(contentType);

      // The writer encodes with the same charset that the Content-Type header announces, and its
      // autoflush is on.
      out = new PrintWriter(
                 new OutputStreamWriter(
                    ((ServletResponse)response).getOutputStream(), encoding),
                 true);
      // These three headers keep browsers and proxies from caching pages, because each page shows
      // live server state.
      response.setHeader("Pragma", "No-Cache");
      response.setDateHeader("Expires", 0);
      response.setHeader("Cache-Control", "no-Cache");
      response.setHeader("Content-Language", adminPspl.getLocale().toString());

      // Holds HTML message paragraphs produced while checking the logon; they are shown above the
      // logon form when the check fails.
      Vector msgs = new Vector();
      if (!isLogonHandled(msgs))
      {
        // Builds the logon page. The form posts back to the current handler with the current form
        // fields, so a successful logon carries on with the page first asked for, and the hidden
        // magic number ties the form to one logon.
        Screen screen = adminPspl.getScreen("logon", getRole());
        HeadingWidget h =
           new HeadingWidget(this, screen.getName(), currentAddress);
        HtmlView view = new HtmlView(this, screen, h);
        String formStart = Html.getStartForm(getAddress().getHandlerName()) +
                           currentAddress.getFormFields();
        HtmlWidget sfw = new HtmlWidget(this, formStart);
        view.addWidget(sfw);
        String magicField = Html.getHiddenField("magic", createMagicNumber());
        HtmlWidget mfw = new HtmlWidget(this, magicField);
        view.addWidget(mfw);
        Enumeration e = msgs.elements();
        while (e.hasMoreElements())
        {
          String errorMsg = (String)e.nextElement();
          HtmlWidget w = new HtmlWidget(this, errorMsg);
          view.addWidget(w);
        }
        DetailsWidget widget = new DetailsWidget(this, screen);
        widget.setVerify(false);
        view.addWidget(widget);
        widget.addButton(screen.getAction("logon", getRole()));
        HtmlWidget efw = new HtmlWidget(this, Html.getEndForm());
        view.addWidget(efw);
        view.toHtml(out);
        return;
      }

      // A refresh drops the cached server objects and the temporary data; otherwise, the
      // subclass's restoreData hook runs before the temporary data is cleared.
      if (refreshScreen)
      {
        refresh();
      }
      else
      {
        restoreData();
        uiSession.clearTempData();
      }

      // This runs only for addresses recorded in the history above, and only after logon has
      // succeeded and the data has been restored or refreshed.
      if (addToHistory)
        putAddress(currentAddress);

      // The subclass handle() runs only once the logon has succeeded, with the PSPL files,
      // encoding and writer all ready.
      handle();

    }
    catch (PsplAuthorizationException pae)
    {
      // PSPL authorization failures and payment server authorization failures both show the
      // ENOAUTH message.
      if(Trace.isAnyoneTracing())
      {
        Trace.traceErrorOccurred("MPFUI",
                                 "!!!Handler PSPL Authorization Exception : " +
                                 pae.getMessage());
      }
      handleError("ENOAUTH", pae);
    }
    catch (PsplException pe)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPFUI",
                                 "!!!Handler PSPL Exception : " +
                                 pe.getMessage());
      handleError("EBADPSPL", pe);
    }

    catch (PaymentServerAuthorizationException psae)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPFUI",
                                 "!!!Handler Authorisation exception: " +
                                 psae.getMessage());
      handleError("ENOAUTH", psae);
    }
    catch (PaymentServerCommunicationException psce)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPFUI",
                                 "!!!Handler Communication exception: " +
                                 psce.getMessage());
      handleError("ECOMMS", psce);
    }
    catch (UIException uie)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPFUI",
                                 "!!!Handler UI Exception: " +
                                 uie.getMessage());
      // A UIException's message is treated as a message code; if no loaded PSPL file defines it,
      // the generic EFATAL message is shown.
      Message msg = getMessage(uie.getMessage());
      String msgCode = (msg != null) ? msg.getMessageID() : "EFATAL";
      handleError(msgCode, uie);
    }
    catch (Throwable t)
    {
      // Catches anything else, runtime errors included, so the user always gets an error page
      // rather than a raw servlet failure.
      if(Trace.isAnyoneTracing())
      {
        Trace.traceErrorOccurred("MPFUI",
                                 "!!!Handler error: " +
                                 t.getMessage());
      }
      handleError("EFATAL", t);
    }
    finally
    {
      // The debug dump is written before close, because closing out ends the response body.
      if (UI.isDebug())
        dumpDebugStuff();
      if(out != null)
        out.close();
      if(Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPFUI", "Handler.handle");
    }
  }

  /**
   * Does the page-specific work for a request that has already passed the logon check. It may use
   * the fields, PSPL files and writer that handle(request, ...) prepared.
   */
  protected abstract void handle()
     throws PaymentServerAuthorizationException, PaymentServerCommunicationException;

  // Magic numbers of logon forms already used, so a logon form cannot be replayed
  private static Vector usedMagicNumbers = new Vector(MAX_MAGIC_NUMBERS);

  /**
   * Uses the current time in milliseconds as the magic number, looping until it reaches a
   * millisecond that is not among the remembered used numbers. The method is synchronized on the
   * class, so the numbers handed out and the numbers recorded do not race.
   */
  private static synchronized String createMagicNumber()
  {
    long magicNumber = 0;
    do
    {
      magicNumber = System.currentTimeMillis();
    } while (isMagicNumberUsed(magicNumber));
    return String.valueOf(magicNumber);
  }

  /**
   * Compares by Long value, so a magic number parsed from the form matches the one stored when an
   * earlier logon succeeded.
   */
  private static synchronized boolean isMagicNumberUsed(long magicNumber)
  {
    return (usedMagicNumbers.contains(new Long(magicNumber)));
  }

  /**
   * Appends the number and drops the oldest once the list grows past MAX_MAGIC_NUMBERS; for
   * example, the 51st entry removes the first one added.
   */
  private static synchronized void addNewMagicNumber(long magicNumber)
  {
    usedMagicNumbers.addElement(new Long(magicNumber));
    if (usedMagicNumbers.size() > MAX_MAGIC_NUMBERS)
      usedMagicNumbers.removeElementAt(0);
  }

  /**
   * Returns true when the session is already logged on or when this request carries valid
   * credentials; on success, it stores the role, password, auth object and merchant numbers in the
   * session. Failure messages are appended to msgs. A logon form whose magic number was already
   * used successfully is refused without checking any credentials.
   */
  private boolean isLogonHandled(Vector msgs)
         throws PaymentServerCommunicationException,
                UnsupportedEncodingException
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPFUI",
                               "Handler.isLogonHandled");
    boolean authorized = false;

    if (uiSession.isLoggedOn())
    {
      authorized = true;
    }
    else
    {
      // A missing or non-numeric magic parameter falls back to the current time, which is normally
      // not in the used list, so a request without a logon form is not refused here.
      String magicString = currentAddress.getParameter("magic");
      long magicNumber = System.currentTimeMillis();
      try
      {
        magicNumber = Long.parseLong(magicString);
      }
      catch (NumberFormatException e)
      {
      }

      boolean relogonNotAllowed = isMagicNumberUsed(magicNumber);
      if (relogonNotAllowed)
      {
        dBug.append("<p>Can't relogon");
        authorized = false;
      }
      else
      {
        String userid = currentAddress.getField("userid");
        String password = currentAddress.getField("password");
        // ISO8859_1 maps each character to exactly one byte, so the auth object's bytes are
        // rebuilt one to one from the field text.
        String pmAuthObjectString = currentAddress.getField("pmauthobject");
        byte[] pmAuthObjectBytes = (pmAuthObjectString == null)
          ? null
          : pmAuthObjectString.getBytes(ISO8859_1);
        if (Trace.isAnyoneTracing())
          Trace.traceDebug("MPFUI",
                           "In isLogonHandled() w/ userid='"+userid+
                           "', pmAuthObject "+(pmAuthObjectString == null ? "absent" : "present"));
        if (pmAuthObjectBytes != null)
        {
          // Sends an ABOUT request carrying only the auth object. On success, the user name in the
          // returned PSAbout replaces any userid typed in the form.
          CALWorkItem wi = new CALWorkItem("ABOUT", null, null, pmAuthObjectBytes);
          try
          {
            PaymentServerResponse res = getResult(wi, true);
            short prc = res.getPrimaryRC();
            short src = res.getSecondaryRC();
            if (prc == 0 && src == 0)
            {
              Enumeration e = res.getObjects();
              PSAbout about = null;
              if (e != null && e.hasMoreElements())
                  about = (PSAbout)e.nextElement();
              if (about != null)
              {
                userid = about.getUserName();
              }
              else
              {
                // With no PSAbout returned, the auth object is dropped, so the logon falls back to
                // the userid and password or to the Basic header.
                pmAuthObjectBytes = null;
              }
              if (userid == null)
              {
                msgs.addElement(getMessageHtml("ELOGON"));
              }
              if (Trace.isAnyoneTracing())
              {
                Trace.traceDebug("MPFUI",
                                 "PMAuthObject is user: " + userid);
              }
            }
            else if (prc == 50 && src == 600)
            {
              msgs.addElement(getMessageHtml("EPSNOTSTARTED"));
              if (Trace.isAnyoneTracing())
              {
                Trace.traceDebug("MPFUI",
                                 "Payment Server is not started.");
              }
            }
          }
          catch (PaymentServerAuthorizationException e)
          {
          }
        }
        // The HTTP Basic Authorization header is only consulted when there is no auth object and
        // the form lacks either the userid or the password.
        if (pmAuthObjectBytes == null && (userid == null || password == null))
        {
          String auth = request.getHeader("Authorization");
          if (auth != null)
          {
            if (auth.toUpperCase().startsWith("BASIC "))
            {
              // Skipping six characters removes the "Basic " prefix that the case-insensitive
              // check above matched.
              String userpassEncoded = auth.substring(6);
              // The credentials are decoded with the response charset, not a fixed one, so
              // non-ASCII user names follow the PSPL encoding.
              byte[] decodedBytes = Base64utils.base64decode(userpassEncoded.getBytes(encoding));
              String decoded = new String(decodedBytes, encoding);
              int pos = decoded.indexOf(':');
              if (pos == -1)
              {
                throw new UIException("Strange authorization: "+decoded);
              }
              else
              {
                userid = decoded.substring(0, pos);
                // The text is split at the first colon: "admin:pw" gives userid "admin" and
                // password "pw", "admin:" gives an empty password, and "a:b:c" gives password
                // "b:c".
                password = (pos==decoded.length()-1) ? "" : decoded.substring(pos+1);
              }
            }
          }
        }

        // A logon is tried only with a userid and either a password or an auth object; otherwise
        // authorized stays false and the logon screen is shown with whatever messages were
        // collected.
        if (userid != null &&
            (password != null || pmAuthObjectBytes != null))
        {
          authorized = isAuthorized(userid, password, pmAuthObjectBytes, msgs);
          if (authorized)
          {
            // The magic number is recorded only after a successful logon, so a failed form can be
            // resubmitted but a successful one cannot be replayed.
            uiSession.setLoggedOn(true);
            uiSession.setPassword(password);
            uiSession.setPMAuthObject(pmAuthObjectBytes);
            addNewMagicNumber(magicNumber);
          }
        }
      }
    }

    // The magic parameter is removed so it is not carried into the form fields or addresses built
    // later in this request.
    currentAddress.clearParameter("magic");
    if (Trace.isAnyoneTracing())
    {
      Trace.traceDebug("MPFUI", "isLogonHandled() "+
                       "returning "+authorized);
      Trace.traceFunctionExit("MPFUI", "Handler.isLogonHandled");
    }
    return authorized;
  }

  /**
   * Asks the server about the user with a QUERYUSERS work item sent with the given credentials.
   * Each recognised failure code pair adds its own message and returns false, and any other
   * non-zero primary code is thrown as a UIException. On success, the session's role, userid and
   * merchant numbers are set from the returned PSUserInfo.
   */
  private boolean isAuthorized(String userid, String password, byte[] pmAuthObjectBytes, Vector msgs)
                  throws PaymentServerCommunicationException
  {
    boolean auth = false;

    CALWorkItem wi = new CALWorkItem("QUERYUSERS", userid, password, pmAuthObjectBytes);
    // The USER parameter limits the query to the user who is logging on, so a single PSUserInfo is
    // expected back.
    wi.addToParameters("USER", userid);

    try
    {
      PaymentServerResponse res = getResult(wi, true);
      short prc = res.getPrimaryRC();
      short src = res.getSecondaryRC();
      // The code pairs checked below map to the messages ELOGON, EPSNOTSTARTED, ENODB,
      // EUSERDISABLED and EBADREALM, as the trace texts describe them.
      if (prc == 52 && src == 554)
      {
        auth = false;
        msgs.addElement(getMessageHtml("ELOGON"));
        if (Trace.isAnyoneTracing())
        {
          Trace.traceDebug("MPFUI",
                           "User "+userid+" not authorized.");
        }
      }
      else if (prc == 50 && src == 600)
      {
        auth = false;
        msgs.addElement(getMessageHtml("EPSNOTSTARTED"));
        if (Trace.isAnyoneTracing())
        {
          Trace.traceDebug("MPFUI",
                           "WebSphere Commerce Payments is not started.");
        }
      }
      else if (prc == 50 && src == 512)
      {
        auth = false;
        // The properties file name is passed as the message's first argument so the message can
        // name the file to check.
        Object[] eArgs = { "PaymentServlet.properties" };
        msgs.addElement(getMessageHtml("ENODB", eArgs));
        if (Trace.isAnyoneTracing())
        {
          Trace.traceDebug("MPFUI",
                           "Payment Servlet could not connect to database.");
        }
      }
      else if (prc == 52 && src == 626)
      {
        auth = false;
        Object[] eArgs = { "PaymentServlet.properties" };
        msgs.addElement(getMessageHtml("EUSERDISABLED", eArgs));
        if (Trace.isAnyoneTracing())
        {
          Trace.traceDebug("MPFUI",
                           "User "+userid+" has been disabled and cannot logon.");
        }
      }
      else if (prc == 62 && src == 1068)
      {
        auth = false;
        Object[] eArgs = { "PaymentServlet.properties" };
        msgs.addElement(getMessageHtml("EBADREALM", eArgs));
        if (Trace.isAnyoneTracing())
        {
          Trace.traceDebug("MPFUI",
                           "The realm specified in 'PaymentServlet.properties'"+
                           " is not configured correctly.");
        }
      }
      else if (prc != 0)
      {
        throw new UIException(prc, src);
      }
      else
      {
        Enumeration e = res.getObjects();
        // Only the first returned object is read, and it is cast to PSUserInfo.
        PSUserInfo user = (PSUserInfo)e.nextElement();
        if (user == null)
        {
          throw new RuntimeException("QUERYUSERS did not return exactly one user object as expected!");
        }

        // The role flags are tested from highest to lowest and the first match wins; a user with
        // none of them keeps whatever role the session already held.
        if (user.isPaymentServerAdministrator())
        {
          uiSession.setRole("psadmin");
        }
        else if (user.isMerchantAdministrator())
        {
          uiSession.setRole("madmin");
        }
        else if (user.isSupervisor())
        {
          uiSession.setRole("supervisor");
        }
        else if (user.isClerk())
        {
          uiSession.setRole("clerk");
        }

        uiSession.setUserid(user.getUserName());

        // A psadmin is not tied to any merchant. Other users get their comma-separated merchant
        // numbers trimmed into a Vector; for example, "100, 200" becomes ["100", "200"].
        if (user.getMerchantNumber() != null && !getRole().equals("psadmin"))
        {
          String merchantNumbersString = user.getMerchantNumber();
          Vector merchantNumbersVector = new Vector();
          StringTokenizer st =
             new StringTokenizer(merchantNumbersString, ",", false);
          while (st.hasMoreTokens())
          {
            merchantNumbersVector.addElement(st.nextToken().trim());
          }

          uiSession.setMerchantNumbers(merchantNumbersVector);
        }

        auth = true;
      }
    }
    catch (PaymentServerAuthorizationException psae)
    {
      // The server refusing the credentials is shown as a plain logon failure, the same as the
      // explicit code pair above.
      auth = false;
      msgs.addElement(getMessageHtml("ELOGON"));
      if (Trace.isAnyoneTracing())
      {
        Trace.traceDebug("MPFUI",
                         "User "+userid+" not authorized.");
      }
    }

    return auth;
  }

  /**
   * Writes an error page with the message for messageCode; when UI.isDebug() is on, it also writes
   * the stack trace in a preformatted block. If the failure came before handle opened its writer,
   * the response's own writer is used. An IOException while writing is rethrown as a
   * RuntimeException.
   */
  public void handleError(String messageCode, Throwable t)
  {
    Screen errorScreen = adminPspl.getScreen("error", getRole());
    HeadingWidget heading = new HeadingWidget(this, errorScreen.getName(), null);
    HtmlView view = new HtmlView(this, errorScreen, heading);
    view.addWidget(new HtmlWidget(this,
                                  Html.getParagraph(getMessageHtml(messageCode))));
    if (UI.isDebug())
    {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      view.addWidget(new HtmlWidget(this,
                                    Html.getPreFormatted(sw.toString())));
    }
    try
    {
      if (out == null) out = response.getWriter();
      view.toHtml(out);
    }
    catch (IOException ioe)
    {
      throw new RuntimeException("Couldn't write to browser!  "+ioe.toString());
    }
  }

  public HttpServletRequest getRequest()
  {
    return request;
  }

  public HttpServletResponse getResponse()
  {
    return response;
  }

  public Address getAddress()
  {
    return currentAddress;
  }

  public UISession getUISession()
  {
    return uiSession;
  }

  /**
   * This and the Field overload keep the current handler, so the details link returns to the same
   * handler; the Field overload uses the field's screen.
   */
  public Address createDetailsAddress(Screen screen, PSObject object)
  {
    return createDetailsAddress(currentAddress.getHandlerName(), screen, object);
  }

  public Address createDetailsAddress(Field field, PSObject object)
  {
    return createDetailsAddress(currentAddress.getHandlerName(), field.getScreen(), object);
  }

  public Address createDetailsAddress(String newHandlerName, Screen screen, PSObject object)
  {
    return Address.createDetailsAddress(new Address(newHandlerName), screen, object);
  }

  /**
   * Copies the current address with all its parameters and adds screenID, so a menu link keeps the
   * page state and picks the screen.
   */
  public Address createMenuItemAddress(Screen screen, PSObject object)
  {
    Address menuItemAddress = new Address(currentAddress);
    menuItemAddress.addParameter("screenID", screen.getScreenID());
    return menuItemAddress;
  }

  /**
   * Wraps a single work item in a Vector, sends it through getResults and returns just its
   * response.
   */
  protected PaymentServerResponse getResult(CALWorkItem workItem, boolean isBlocking)
     throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    Vector v = new Vector();
    v.addElement(workItem);
    CALWorkHandlerResults results = getResults(v, isBlocking);
    PaymentServerResponse result = results.getResult(workItem);
    return result;
  }

  /**
   * Runs the work items through the CAL work handler that UI supplies. For a non-blocking call,
   * the results object is stored in the session under the current address, so a later request can
   * collect it through getInProgressResults. Tracing logs the items and their return codes, and
   * debug mode appends an HTML dump of every completed item to dBug.
   */
  protected CALWorkHandlerResults getResults(Vector workItems, boolean isBlocking)
     throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("MPFUI", "Handler.getResults");
    }

    if (Trace.isAnyoneTracing())
    {
      Enumeration e = workItems.elements();
      while (e.hasMoreElements())
      {
        CALWorkItem wi = (CALWorkItem)e.nextElement();
        Trace.traceDebug("MPFUI", "CALWorkItem: "+wi.toString());
      }
    }

    CALWorkHandler cwh = UI.getCALWorkHandler(workItems);
    CALWorkHandlerResults results = cwh.getResults(isBlocking);
    if (!isBlocking)
    {
      uiSession.setInProgressResults(currentAddress,results);
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceDebug("MPFUI", "CALWorkHandler total workitems: "+results.getNumberOfWorkItems());
      Trace.traceDebug("MPFUI", "CALWorkHandler total results: "+results.getNumberOfResults());
      Enumeration e = results.getCompletedWorkItems();
      while(e.hasMoreElements())
      {
        CALWorkItem wi = (CALWorkItem)e.nextElement();
        PaymentServerResponse r = results.getResult(wi);
        Trace.traceDebug("MPFUI", "PaymentServerResponse RCs: "+r.getPrimaryRC() + " - " +r.getSecondaryRC());

      }

    }

    if (UI.isDebug())
    {
      Enumeration e = results.getCompletedWorkItems();
      while (e.hasMoreElements())
      {
        CALWorkItem wi = (CALWorkItem)e.nextElement();
        dBug.append("<h2>Operation: "+wi.getCommand()+"</h2>");
        dBug.append("<ul><li>Userid: '"+wi.getUserid()+"'");
        Hashtable parms = wi.getParameters();
        Enumeration keys = parms.keys();
        while (keys.hasMoreElements())
        {
          String key = (String)keys.nextElement();
          dBug.append("<li>"+key);
          Vector values = (Vector)parms.get(key);
          // Each parameter maps to a Vector of values; a key with a null entry is listed without
          // values.
          if (values != null)
          {
            dBug.append(" = ");
            Enumeration valueElements = values.elements();
            while (valueElements.hasMoreElements())
            {
              String value = valueElements.nextElement().toString();
              dBug.append("'"+Html.encodeString(value)+"' ");
            }
          }
        }
        dBug.append("</ul>");
        try
        {
          PaymentServerResponse res = results.getResult(wi);
          dBug.append("<p>PRC="+res.getPrimaryRC()+" SRC="+res.getSecondaryRC()+
                   " Count="+res.getObjectCount());
          // Returned objects are listed only when the primary return code is 0; any error while
          // reading the result is shown as a stack trace in the dump instead of failing the
          // request.
          if (res.getPrimaryRC() == 0)
          {
            Enumeration objects = res.getObjects();
            while (objects.hasMoreElements())
            {
              PSObject o = (PSObject)objects.nextElement();
              dBug.append("<pre>"+getFormattedPSObject(o)+"</pre>");
              Enumeration cassetteObjects = o.getCassetteObjects();
              while (cassetteObjects.hasMoreElements())
              {
                dBug.append("<pre>"+getFormattedPSObject((PSObject)cassetteObjects.nextElement())+"</pre>");
              }
            }
          }
        }
        catch (Exception exc)
        {
          StringWriter sw = new StringWriter();
          exc.printStackTrace(new PrintWriter(sw));
          dBug.append("<pre>"+sw.toString()+"</pre>");
        }
      }
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionExit("MPFUI", "Handler.getResults");
    }

    return results;
  }

  /**
   * Formats an object's name and then one indented line per property; admin objects add their
   * framework and cassette messages. A null object gives a fixed text instead of an exception.
   */
  protected static String getFormattedPSObject(PSObject o)
  {
    if (o == null)
    {
      return "PSObject is null\n";
    }
    StringBuffer sb = new StringBuffer();
    sb.append(o.getName()+"\n");
    Enumeration e = o.getProperties();
    while (e.hasMoreElements())
    {
      PSProperty prop = (PSProperty)e.nextElement();
      sb.append("  "+prop.toString()+"\n");
    }
    if (o instanceof PSAdminObject)
    {
      PSAdminObject ao = (PSAdminObject)o;
      sb.append("Framework messages: "+getFormattedMessages(ao.getFrameworkMessages())+"\n");
      sb.append("Cassette messages: "+getFormattedMessages(ao.getCassetteMessages())+"\n");
    }
    return sb.toString();
  }

  /**
   * Concatenates the messages with no separator between them.
   */
  private static String getFormattedMessages(Enumeration enumeration)
  {
    StringBuffer sb = new StringBuffer();
    while (enumeration.hasMoreElements())
    {
      sb.append(enumeration.nextElement());
    }
    return sb.toString();
  }

  /**
   * True when any of the three button kinds (button, safe button or default button) is set on the
   * address.
   */
  protected boolean isAnyButtonPressed()
  {
    if (currentAddress.getButton() == null &&
        currentAddress.getSafeButton() == null &&
        currentAddress.getDefaultButton() == null)
      return false;
    return true;
  }

  /**
   * Returns false while the session marks button processing in progress for this address, so a
   * repeated submit is not handled twice. The button, safe button and default button are checked
   * in that order, and the first one set is compared. On a match, the address is marked in
   * progress, and endButtonProcessing must then be called to clear it.
   */
  protected boolean isButtonPressed(String buttonID)
  {
    if (uiSession.isButtonProcessingInProgress(currentAddress))
        return false;

    String but = currentAddress.getButton();
    if (but == null) but = currentAddress.getSafeButton();
    if (but == null) but = currentAddress.getDefaultButton();
    if (but != null && but.equals(buttonID)) {
        uiSession.setButtonProcessingInProgress(currentAddress, true);
        return true;
    }
    return false;
  }

  protected void endButtonProcessing() {
    uiSession.endButtonProcessing(currentAddress);
  }

  public String getMessageHtml(String msgCode)
  {
    return getMessageHtml(msgCode, null);
  }

  /**
   * Builds the message code from the return codes; for example, prc 3 and src 12 give
   * "PRC=3-SRC=12". If no PSPL file defines that code, ENORCMSG is formatted with the two codes as
   * arguments.
   */
  public String getMessageHtml(short prc, short src)
  {
    String msgCode = "PRC="+prc+"-SRC="+src;
    Message msg = getMessage(msgCode);
    String msgString = null;
    if (msg == null)
    {
      Object[] args = { new Short(prc), new Short(src) };
      msg = getMessage("ENORCMSG");
      msgString = getMessageString(msg, msgCode, args);
    }
    else
      msgString = getMessageString(msg, msgCode, null);
    return formatMessageHtml(msg, msgString);
  }

  /**
   * An unknown code falls back to ENOMSG with the code as its only argument, replacing any given
   * args. If ENOMSG is missing too, msg is null and getMessageString builds its built-in red text.
   */
  public String getMessageHtml(String msgCode, Object[] args)
  {
    Message msg = getMessage(msgCode);
    if (msg == null)
    {
      msg = getMessage("ENOMSG");
      args = new Object[1];
      args[0] = msgCode;
      if (msg != null && Trace.isAnyoneTracing())
         Trace.traceDebug("MPFUI",
                          "Error code '"+msgCode+"' not found.  Using ENOMSG message.");
    }
    return formatMessageHtml(msg, getMessageString(msg, msgCode, args));
  }

  /**
   * The default is the red error style with the error icon; the icon itself is a message string
   * from the PSPL files.
   */
  private String formatMessageHtml(Message msg, String msgString) {
    String color = "red";
    String icon = "IERRORICON";
    // message type 1 is a warning, 2 an information
    if (msg != null && msg.getType() == 1)
    {
      color = "purple";
      icon = "IWARNINGICON";
    }
    else if (msg != null && msg.getType() == 2)
    {
      color = "darkgreen";
      icon = "IINFOICON";
    }
    return Html.getParagraph(getMessageString(icon) +
                             Html.getBold(Html.getText(msgString,
                                                       color)));
  }

  /**
   * Does the same lookup and fallback as getMessageHtml(prc, src), but returns the plain formatted
   * text with no icon or paragraph.
   */
  public String getMessageString(short prc, short src)
  {
    String msgCode = "PRC="+prc+"-SRC="+src;
    Message msg = getMessage(msgCode);
    String msgString = null;
    if (msg == null)
    {
      Object[] args = { new Short(prc), new Short(src) };
      msg = getMessage("ENORCMSG");
      msgString = getMessageString(msg, msgCode, args);
    }
    else
      msgString = getMessageString(msg, msgCode, null);
    return msgString;
  }

  public String getMessageString(String msgCode)
  {
    return getMessageString(msgCode, null);
  }

  public String getMessageString(String msgCode, Object[] args)
  {
    Message msg = getMessage(msgCode);
    if (msg == null)
    {
      msg = getMessage("ENOMSG");
      args = new Object[1];
      args[0] = msgCode;
      if (msg != null && Trace.isAnyoneTracing())
        Trace.traceDebug("MPFUI",
                         "Error code '"+msgCode+"' not found.  Using ENOMSG message.");
    }
    return getMessageString(msg, msgCode, args);
  }

  /**
   * Searches the cassette, admin, payment and report PSPL files in that order and returns the
   * first match, so a cassette can override any shared message; the files that are not loaded are
   * skipped.
   */
  public Message getMessage(String msgCode)
  {
    if (msgCode == null) return null;
    Message msg = null;
    if (cassettePspl != null)
      msg = cassettePspl.getMessage(msgCode);
    if (msg == null && adminPspl != null)
      msg = adminPspl.getMessage(msgCode);
    if (msg == null && paymentPspl != null)
      msg = paymentPspl.getMessage(msgCode);
    if (msg == null && reportPspl != null)
      msg = reportPspl.getMessage(msgCode);
    return msg;
  }

  /**
   * A null msg produces a fixed red "PSPL files do not contain message" text. Otherwise,
   * MessageFormat fills in the placeholders, and a message with no placeholders is returned as it
   * is when args is null.
   */
  private String getMessageString(Message msg, String msgCode, Object[] args)
  {
    String msgString = null;
    if (msg == null)
    {
      msgString =
        "User interface error: PSPL files do not contain message '"
        + msgCode+"'.";
      msgString = Html.getText(msgString, "red");
    }
    else
      msgString = MessageFormat.format(msg.getMessage(), args);
    return msgString;
  }

  /**
   * The default gives no display string; subclasses may override it for fields that need custom
   * rendering.
   */
  public String getDisplayString(Field field, PSObject object)
  {
    return null;
  }

  public void invalidatePaymentServerCache()
  {
    uiCache.invalidatePaymentServerCache();
  }

  /**
   * The cache methods below take this handler so the cache can send its own work items through it
   * when an entry is missing.
   */
  public PSPaymentServer getPaymentServer()
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getPaymentServer(this);
  }

  /**
   * For a psadmin, returns the payment server's active flag. For a madmin, it reads only the first
   * of the session's merchant numbers and returns false just when that merchant is enabled but not
   * active. Any other role gets a UIException.
   */
  public boolean isPaymentServerActive()
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    if(getRole().equals("psadmin"))
    {
        PSPaymentServer pm = getPaymentServer();
        return ((PSAdminObject)pm).getActive();
    } else if(getRole().equals("madmin"))
      {
        String mnum = (String) getMerchantNumbers().firstElement();
        PSMerchant merchant = getMerchant(mnum);
        if (!((PSAdminObject)merchant).getActive() && ((PSAdminObject)merchant).getEnabled())
          return false;
        return true;
      }
 
    throw new UIException("User is not authorized to check status of WebSphere "+
                          "Commerce Payments!");
  }

  public void invalidateCassetteCache()
  {
    uiCache.invalidateCassetteCache();
  }

  public Vector getCassettes(String cassetteName)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getCassettes(this, cassetteName);
  }

  public PSCassette getCassette(String cassetteName)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getCassette(this, cassetteName);
  }

  /**
   * For a psadmin, returns the cassette's active flag; a madmin always gets true, and any other
   * role gets a UIException.
   */
  public boolean isCassetteActive(String cassetteName)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    if(getRole().equals("psadmin"))
    {
        PSCassette cassette = getCassette(cassetteName);
        return ((PSAdminObject)cassette).getActive();
    } else if(getRole().equals("madmin"))
      {
        return true;
      }

    throw new UIException("User is not authorized to check status of WebSphere "+
                          "Commerce Payments!");
  }

  /**
   * Each invalidation below also appends a note to dBug, so the debug dump shows which caches were
   * cleared during the request.
   */
  public synchronized void invalidateMerchantCassetteCache()
  {
    dBug.append("<p>Merchant Cassette cache invalidated!");
    uiCache.invalidateMerchantCassetteCache();
  }

  public synchronized void invalidateMerchantCassettesInCache(String merchantNumber)
  {
    dBug.append("<p>Merchant cassettes for merchant "+merchantNumber+" invalidated in the cache!");
    uiCache.invalidateMerchantCassettesInCache(merchantNumber);
  }

  public Vector getMerchantCassettes(String cassetteName, String merchantNumber)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getMerchantCassettes(this, cassetteName, merchantNumber);
  }

  public PSMerchantCassetteSettings getMerchantCassette(String cassetteName, String merchantNumber)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getMerchantCassette(this, cassetteName, merchantNumber);
  }

  public synchronized void invalidateMerchantCount()
  {
    dBug.append("<p>Merchant count invalidated!");
    uiCache.invalidateMerchantCount();
  }

  public synchronized void invalidateMerchantCache()
  {
    dBug.append("<p>Merchant cache invalidated!");
    uiCache.invalidateMerchantCache();
  }

  public synchronized void invalidateMerchantInCache(String merchantNumber)
  {
    dBug.append("<p>Merchant "+merchantNumber+" invalidated in the cache!");
    uiCache.invalidateMerchantInCache(merchantNumber);
  }

  public Vector getMerchants(String merchantNumber)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getMerchants(this, merchantNumber);
  }

  public PSMerchant getMerchant(String merchantNumber)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getMerchant(this, merchantNumber);
  }

  /**
   * Only a psadmin may count merchants; any other role gets a UIException before the cache is
   * touched.
   */
  public int getMerchantCount()
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    if (!getRole().equals("psadmin"))
    {
      throw new UIException("Invalid Access: Non-PSA called getMerchantCount()");
    }
    return uiCache.getMerchantCount(this);
  }

  public synchronized void invalidateAccountCache()
  {
    dBug.append("<p>Account cache invalidated!");
    uiCache.invalidateAccountCache();
  }

  public synchronized void invalidateAccountsInCache(String merchantNumber)
  {
    dBug.append("<p>Accounts for merchant "+merchantNumber+" invalidated in the cache!");
    uiCache.invalidateAccountsInCache(merchantNumber);
  }

  public Vector getAccounts(String cassetteName, String merchantNumber, String accountNumber)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getAccounts(this, cassetteName, merchantNumber, accountNumber);
  }

  public UIMerchantAccount getAccount(String cassetteName, String merchantNumber, String accountNumber)
      throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    return uiCache.getAccount(this, cassetteName, merchantNumber, accountNumber);
  }

  /**
   * A non-psadmin only has its own merchants' entries dropped, by merchant number, while a psadmin
   * clears the whole merchant, merchant cassette and account caches. The payment server and
   * cassette caches are cleared for every role. Temporary session data is cleared too, so the page
   * reloads from the server.
   */
  protected void refresh()
  {
    uiCache.invalidatePaymentServerCache();
    uiCache.invalidateCassetteCache();

    if (!getRole().equals("psadmin"))
    {
      Vector merchantNumbers = getMerchantNumbers();
      Enumeration enumeration = merchantNumbers.elements();
      while(enumeration.hasMoreElements())
      {
        String merchantNumber = (String)enumeration.nextElement();
        uiCache.invalidateMerchantInCache(merchantNumber);
        uiCache.invalidateMerchantCassettesInCache(merchantNumber);
        uiCache.invalidateAccountsInCache(merchantNumber);
      }
    }
    else
    {
      uiCache.invalidateMerchantCache();
      uiCache.invalidateMerchantCassetteCache();
      uiCache.invalidateAccountCache();
    }
    uiSession.clearTempData();
  }

  protected void setReportPspl(Pspl pspl)
  {
    reportPspl = pspl;
  }

  /**
   * If the PSPL file for the named cassette cannot be loaded, cassettePspl keeps its previous
   * value and the failure only goes to the trace.
   */
  protected void setCassettePspl(String cassetteName)
  {
    try
    {
      cassettePspl = getPspl(cassetteName);
    }
    catch (PsplException pe)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPFUI",
                         "Could not find pspl for cassette '"+cassetteName+"'.");
    }
  }

  /**
   * Picks the locale that the session prefers for this component and asks Pspl for that
   * component's file in that locale; a PsplException from Pspl is passed on to the caller.
   */
  protected Pspl getPspl(String component)
     throws PsplException
  {
    String preferredLocale = uiSession.getLanguageLocale(component).toString();
    if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "Handler.getPspl1");
    Pspl pspl = Pspl.getPspl(component, preferredLocale);
    if (Trace.isAnyoneTracing()) Trace.traceDebug("MPFUI", "Handler.getPspl2");
    return pspl;
  }

  /**
   * The sort fields are kept in the session per screen, so a newly clicked sort field is added to
   * the earlier ones and later requests sort the same way.
   */
  public void sort(Vector objects, Screen screen, Address address, Locale collatorLocale)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPFUI", "Handler.sort");
    SortFields sortFields = uiSession.getSortFields(screen);
    String newSortField = address.getSortField();
    if (newSortField != null)
    {
      sortFields.addSortField(newSortField);
    }
    sortFields.sort(objects);
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPFUI", "Handler.sort");
  }

  /**
   * Appends the address, caches, request parameters, session values, used magic numbers and HTTP
   * headers to dBug, then writes everything in red. It falls back to the response's writer when
   * out was never opened.
   */
  private void dumpDebugStuff()
  {
    try
    {
      if (out == null) out = response.getWriter();
    }
    catch (IOException ioe)
    {
      throw new RuntimeException("Couldn't write to browser!  "+ioe.toString());
    }
    dBug.append("<h2>Address</h2>");
    dBug.append("<ul><li>Command: "+currentAddress.getHandlerName());
    dBug.append("<li>Button: "+currentAddress.getButton());
    dBug.append("<li>Safe button: "+currentAddress.getSafeButton());
    dBug.append("<li>Default button: "+currentAddress.getDefaultButton());
    dBug.append("<li>Parameters<ul>");
    Enumeration e = currentAddress.getParameterKeys();
    while (e.hasMoreElements())
    {
      String s = (String)e.nextElement();
      dBug.append("<li>"+s+" = '"+Html.encodeString(currentAddress.getParameter(s))+"'");
    }
    dBug.append("</ul><li>Fields<ul>");
    Enumeration fieldKeys = currentAddress.getFieldKeys();
    while (fieldKeys.hasMoreElements())
    {
      String s = (String)fieldKeys.nextElement();
      dBug.append("<li>"+s+" = ");
      Vector values = currentAddress.getFields(s);
      for (int i=0; i<values.size(); i++)
        dBug.append("'"+Html.encodeString((String)(values.elementAt(i)))+"' ");
    }
    dBug.append("</ul><li>Sort field: "+currentAddress.getSortField());
    dBug.append("<li>Selects<ul>");
    Enumeration selects = currentAddress.getSelects();
    while (selects.hasMoreElements())
    {
      dBug.append("<li>");
      Vector v = (Vector)selects.nextElement();
      Enumeration selectValues = v.elements();
      while (selectValues.hasMoreElements())
      {
        dBug.append("'"+Html.encodeString(selectValues.nextElement().toString())+"' ");
      }
    }
    dBug.append("</ul></ul><h2>Cassette Cache</h2><ul>");
    Enumeration cassetteKeys = uiCache.getCassetteKeys();
    while (cassetteKeys.hasMoreElements())
    {
      String key = (String)cassetteKeys.nextElement();
      dBug.append("<li>"+key);
    }
    dBug.append("</ul><h2>Merchant Cassette Cache</h2><ul>");
    Enumeration merchantCassetteKeys = uiCache.getMerchantCassetteKeys();
    while (merchantCassetteKeys.hasMoreElements())
    {
      String key = (String)merchantCassetteKeys.nextElement();
      dBug.append("<li>"+key+": [");
      Enumeration merchantCassetteValues =
         uiCache.getMerchantCassetteValues(key);
      while (merchantCassetteValues.hasMoreElements())
        dBug.append((String)merchantCassetteValues.nextElement()+", ");
      dBug.append("]");
    }
    dBug.append("</ul><h2>Merchant Cache</h2><ul>");
    Enumeration merchantKeys = uiCache.getMerchantKeys();
    while (merchantKeys.hasMoreElements())
    {
      String key = (String)merchantKeys.nextElement();
      dBug.append("<li>"+key);
    }
    dBug.append("</ul><h2>Account Cache</h2><ul>");
    Enumeration accountKeys = uiCache.getAccountKeys();
    while (accountKeys.hasMoreElements())
    {
      String key = (String)accountKeys.nextElement();
      dBug.append("<li>"+key+": [");
      Hashtable ht = uiCache.getAccountValues(key);
      Enumeration enumeration = ht.keys();
      while(enumeration.hasMoreElements())
      {
        String cassetteName = (String)enumeration.nextElement();
        dBug.append(cassetteName+": "+ht.get(cassetteName));
      }
      dBug.append("]");
    }
    dBug.append("</ul><h2>Request</h2><ul>");
    Enumeration requestNames = ((ServletRequest)request).getParameterNames();
    while (requestNames.hasMoreElements())
    {
      String s = (String)requestNames.nextElement();
      dBug.append("<li>"+s+" = ");
      String[] values = ((ServletRequest)request).getParameterValues(s);
      for (int i=0; i<values.length; i++)
        dBug.append("'"+Html.encodeString(values[i])+"' ");
    }
    dBug.append("</ul><h2>Session values</h2><ul>");
    Enumeration sessionKeys = uiSession.getKeys();
    while (sessionKeys.hasMoreElements())
    {
      String key = (String)sessionKeys.nextElement();
      Object value = uiSession.get(key);
      dBug.append("<li>"+key+" = '"+value+"'");
    }
    dBug.append("<li>");
    Enumeration magicNumbers = usedMagicNumbers.elements();
    while (magicNumbers.hasMoreElements())
    {
      dBug.append(""+magicNumbers.nextElement()+" ");
    }
    dBug.append("</ul><h2>HTTP header</h2><ul>");
    Enumeration headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements())
    {
      String s = (String)headerNames.nextElement();
      dBug.append("<li>"+Html.encodeString(s)+" = '"+Html.encodeString(request.getHeader(s))+"'");
    }
    dBug.append("</ul>");
    out.println("<font color='red'>" + dBug.toString() + "</font>");
  }

  /**
   * Chooses a status icon. For a non-cassette object, the cassette named by its "cassette"
   * property is checked first, and an inactive cassette gives the disabled icon; any failure in
   * that lookup is ignored. Then an active object gives the running icon, an invalid one the
   * invalid icon, and anything else the stopped icon.
   */
  protected String getCassetteIcon(PSObject object)
  {
    Boolean enabled = (Boolean) object.getPropertyValue("enabled");
    Boolean valid = (Boolean)object.getPropertyValue("valid");
    Boolean active = (Boolean)object.getPropertyValue("active");
    boolean isCassette = (object instanceof PSCassette) ? true : false;

    if(isCassette == false)
    {
      try
      {
        PSCassette cass = getCassette(object.getPropertyValue("cassette").toString());
        Boolean cassActive = (Boolean)((PSObject)cass).getPropertyValue("active");
        if (cassActive != null)
          if (cassActive.booleanValue() != true)
            return getMessageString(isCassette
               ? "ICASSDISABLEDICON" : "IMCASSDISABLEDICON");
      }
      catch(Exception e)
      {
      }
    }
    if (active != null && active.booleanValue())
    {
        return getMessageString(isCassette
                                ? "ICASSRUNNINGICON"
                                : "IMCASSRUNNINGICON");
    }
    else if (valid != null && valid.booleanValue() == false)
      return getMessageString(isCassette
         ? "ICASSINVALIDICON" : "IMCASSINVALIDICON");
    else
        return getMessageString(isCassette
                                ? "ICASSSTOPPEDICON"
                                : "IMCASSSTOPPEDICON");
  }

  /**
   * With a "merchant" parameter, each comma-separated number is added, but when the session has a
   * merchant list, only numbers in that list are added. For example, session ["1", "2"] and
   * parameter "2,3" add just "2". Tokens are compared as they stand, without trimming. With no
   * parameter, every merchant number in the session is added.
   */
  protected void addAssociatedMerchantNumbersToWorkItem
      (CALWorkItem wi)
  {
    Vector merchantNumbers = getMerchantNumbers();

    String mNumsToken = currentAddress.getParameter("merchant");

    if(mNumsToken != null)
    {
      StringTokenizer st = new StringTokenizer(mNumsToken, ",");

      while (st.hasMoreTokens())
      {
        String mNum = st.nextToken();
        if (merchantNumbers != null)
        {
          if(merchantNumbers.contains(mNum))
            wi.addToParameters("MERCHANTNUMBER",mNum);
        }
        else
        {
          wi.addToParameters("MERCHANTNUMBER",mNum);
        }
      }
    }
    else
    {
      if(merchantNumbers != null)
      {
        Enumeration enumeration = merchantNumbers.elements();
        while(enumeration.hasMoreElements())
        {
          wi.addToParameters("MERCHANTNUMBER",
                             (String)enumeration.nextElement());
        }
      }
    }
  }

  /**
   * Copies editable form fields of the screen into the work item as typed parameters. It returns
   * null on success, or the HTML error for the first value that cannot be converted; parameters
   * added before that error stay in the work item.
   */
  protected String addParametersFromAddress(CALWorkItem wi, Screen screen, PSObject object)
  {
    String advValue = currentAddress.getParameter("advanced");
    boolean advanced = (advValue != null && advValue.equals("1"));
    Enumeration e = screen.getFields(getRole());
    while (e.hasMoreElements())
    {
      Field field = (Field)e.nextElement();
      String value = null;

      // only editable fields are sent; the object's display type overrides the field's
      boolean disableme;
      // The object's property display type takes precedence: anything other than READWRITE is
      // skipped. Without it, a field display type of 0 or 1 counts as editable.
      if ( object != null &&
           object.getProperty( field.getFieldID() ) != null &&
           object.getProperty( field.getFieldID() ).getDisplayType() != null )
        disableme = ( object.getProperty( field.getFieldID() ).getDisplayType() !=
                      PSProperty.READWRITE );
      else if ( field.getDisplayType() == 0 ||
                field.getDisplayType() == 1
              )
        disableme = false;
      else
        disableme = true;
      if (disableme) continue;

      // Only fields of the mode being shown are sent. In advanced mode (advanced=1), a group whose
      // property says BASIC is skipped; otherwise, ADVANCED groups are skipped. Without such a
      // property, the group's isAdvanced flag must equal the mode.
      if ( object != null &&
           object.getProperty( field.getFieldGroup().getGroupID() ) != null &&
           object.getProperty( field.getFieldGroup().getGroupID() ).getDisplayMode() != null )
      {
        if ( ( advanced != true &&
               object.getProperty( field.getFieldGroup().getGroupID() ).
               getDisplayMode() == PSProperty.ADVANCED
             ) ||
             ( advanced == true &&
               object.getProperty( field.getFieldGroup().getGroupID() ).
               getDisplayMode() == PSProperty.BASIC
             )
           ) continue;
      }
      else if ( ( advanced != true && field.getFieldGroup().isAdvanced() == false ) ||
                ( advanced == true && field.getFieldGroup().isAdvanced() == true )
              ) { } else continue;

      value = currentAddress.getField(field.getFieldID());

      switch (field.getType())
      {
        // Type 4 is sent as TRUE when the field is present in the request and FALSE when it is
        // absent.
        case 4:
          wi.addToParameters(field.getUpdateID(),
                             (value != null) ? Boolean.TRUE : Boolean.FALSE);
          break;
        // Type 5 is parsed as an Integer; a blank value is left out, and a non-numeric one returns
        // EBADINTEGER with the text entered.
        case 5:
          if (value != null && !value.trim().equals(""))
          {
            Integer integer = null;
            try
            {
              integer = Integer.valueOf(value);
            }
            catch (NumberFormatException nfe)
            {
              Object[] args = { value };
              String errMsg = getMessageHtml("EBADINTEGER", args);
              return errMsg;
            }
            wi.addToParameters(field.getUpdateID(), integer);
          }
          break;
        // Type 6 is parsed strictly in the session's date format locale; a date before
        // MIN_SEARCHABLE_DATE is treated as a parse error, so it also returns EBADDATE.
        case 6:
          if ( value != null && !value.trim().equals("") )
          {
            DateFormat df = getDateInstance(uiSession.getDateFormatLocale());
            df.setLenient(false);
            Date date = null;
            try
            {
              date = df.parse(value);
              if (date.getTime() < UIConstants.MIN_SEARCHABLE_DATE)
                throw new java.text.ParseException(
                             "W_INVALID_DATE", 0);
            }
            catch (java.text.ParseException pe)
            {
              Object[] args = { value };
              String errMsg = getMessageHtml("EBADDATE", args);
              return errMsg;
            }
            wi.addToParameters(field.getUpdateID(), date);
          }
          break;
        // Type 9 needs the currency field named by fieldRef. A missing currency value returns
        // ENOCURRENCY naming both fields, preferring the object's display names. The decimal
        // exponent comes from the matching currency option in the payment PSPL, or "-2" when the
        // currency is not listed there.
        case 9:
          if ( value != null && !value.trim().equals("") )
          {
            String currencyFieldString = field.getFieldRef();
            Field currencyField =
               field.getScreen().getField(currencyFieldString, getRole());
            if (currencyField == null)
              throw new PsplException("fieldRef must be specified for " +
                                      "fields of type 'amount'");
            String currency = currentAddress.getField(currencyField.getFieldID());
            boolean currencyIsPresent =
               (currency != null && !currency.trim().equals(""));
            if (!currencyIsPresent) {
              String currencyFieldName = null;
              if ( object != null &&
                   object.getProperty(currencyField.getFieldID()) != null &&
                   object.getProperty(currencyField.getFieldID()).getDisplayName() != null)
                currencyFieldName = 
                  object.getProperty(currencyField.getFieldID()).getDisplayName();
              else currencyFieldName = currencyField.getName();
              String fieldName = null;
              if ( object != null &&
                   object.getProperty(field.getFieldID()) != null &&
                   object.getProperty(field.getFieldID()).getDisplayName() != null)
                fieldName = 
                  object.getProperty(field.getFieldID()).getDisplayName();
              else fieldName = field.getName();
              Object[] args = { currencyFieldName, fieldName };
              String errMsg = getMessageHtml("ENOCURRENCY", args);
              return errMsg;
            }
            Screen currencyScreen = paymentPspl.getScreen("currency", getRole());
            Field cf = currencyScreen.getField("currency", getRole());
            Option option = cf.getOption(currency, getRole());
            String exp10 = (option != null) ? option.getAttribute() : "-2";

            CurrencyAmount currencyAmount = null;
            try
            {
              // The amount text is parsed with the session's number format locale and scaled by
              // the exponent, and the parsed amount is sent rather than the text.
              currencyAmount =
                new CurrencyAmount(value, exp10, uiSession.getNumberFormatLocale());
            }
            catch (ParseException pe)
            {
              Object[] args = { value };
              String errMsg = getMessageHtml("EBADAMOUNT", args);
              return errMsg;
            }
            wi.addToParameters(field.getUpdateID(), currencyAmount.getAmount());
          }
          break;
        // Type 17 sends the single value using the three-argument addToParameters with true.
        case 17:
          wi.addToParameters(field.getUpdateID(), value, true);
          break;
        // Any other type sends every value of a multi-valued field; blank values are skipped
        // unless the field is marked to send empty values.
        default:
          Enumeration fieldValues =
             this.currentAddress.getFields(field.getFieldID()).elements();
          while (fieldValues.hasMoreElements())
          {
            value = (String)fieldValues.nextElement();
            if (field.isSendEmptyValue() || !value.trim().equals(""))
              wi.addToParameters(field.getUpdateID(), value);
          }
      }
    }
    return null;
  }

  /**
   * Hook that runs before the subclass handle() on every request except a refresh, just before the
   * temporary session data is cleared.
   */
  protected void restoreData()
  {
  }

  /**
   * These accessors read the logon state stored by isLogonHandled and isAuthorized, so they are
   * meaningful only after logon.
   */
  protected String getRole()
  {
    return uiSession.getRole();
  }

  protected String getUserid()
  {
    return uiSession.getUserid();
  }

  protected String getPassword()
  {
    return uiSession.getPassword();
  }

  protected byte[] getPMAuthObject()
  {
    return uiSession.getPMAuthObject();
  }

  protected Vector getMerchantNumbers()
  {
    return uiSession.getMerchantNumbers();
  }

  protected Locale getDateFormatLocale()
  {
    return uiSession.getDateFormatLocale();
  }

  protected Locale getNumberFormatLocale()
  {
    return uiSession.getNumberFormatLocale();
  }

  protected Locale getCollatorLocale()
  {
    return uiSession.getCollatorLocale();
  }

  protected void setInSession(String key, Object value)
  {
    uiSession.set(key, value);
  }

  protected void clearFromSession(String key)
  {
    uiSession.clear(key);
  }

  protected Object getFromSession(String key)
  {
    return uiSession.get(key);
  }

  protected void saveData(Object object)
  {
    uiSession.saveData(object, this);
  }

  /**
   * In-progress results are stored per address by a non-blocking getResults call and read or
   * cleared here with the same address.
   */
  protected CALWorkHandlerResults getInProgressResults()
  {
    return uiSession.getInProgressResults(currentAddress);
  }

  protected void clearResults()
  {
    uiSession.clearResults(currentAddress);
  }

  /**
   * The address history lives in the session; handle(request, ...) pushes to it and pops from it
   * according to the back, refresh and handler rules.
   */
  public Address getThisAddress()
  {
    return uiSession.getThisAddress();
  }

  public Address getLastAddress()
  {
    return uiSession.getLastAddress();
  }

  protected void removeLastAddress()
  {
    uiSession.removeLastAddress();
  }

  protected void putAddress(Address address)
  {
    uiSession.putAddress(address);
  }

  /**
   * Starts from the SHORT date format for the locale. For Japanese, the FULL pattern cut to its
   * first 15 characters is used instead. For Korean, dashes in the pattern become slashes. For
   * Traditional Chinese, a fixed localized pattern is applied. Date fields are parsed with this
   * format, so a change here changes which input is accepted.
   */
  public static DateFormat getDateInstance(Locale locale)
  {

    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
    if (locale.equals(Locale.JAPANESE))
    {
      df = DateFormat.getDateInstance(DateFormat.FULL, locale);
      SimpleDateFormat sdf = (SimpleDateFormat)df;
      String oldPattern = sdf.toLocalizedPattern();
      String newPattern = oldPattern.substring(0,15);
      sdf.applyLocalizedPattern(newPattern);
    }
      if (locale.equals(Locale.KOREAN))
      {
          SimpleDateFormat sdf = (SimpleDateFormat)df;
          String oldPattern = sdf.toLocalizedPattern();
          String newPattern = oldPattern.replace('-', '/');
          sdf.applyLocalizedPattern(newPattern);
      }
      if (locale.equals(Locale.TRADITIONAL_CHINESE))
      {
          SimpleDateFormat sdf = (SimpleDateFormat)df;
          String newPattern = "aaaa/nn/jj";
          sdf.applyLocalizedPattern(newPattern);
      }
    return df;
  }

  /**
   * Starts from the SHORT time format for the locale. For Japanese, the FULL pattern is used with
   * its last character dropped, H changed to h and "x" prefixed, applied as a localized pattern.
   * Korean and Traditional Chinese use the English SHORT format.
   */
  public static DateFormat getTimeInstance(Locale locale)
  {
    DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
    if (locale.equals(Locale.JAPANESE))
    {
      df = DateFormat.getTimeInstance(DateFormat.FULL, Locale.JAPANESE);
      SimpleDateFormat sdf = (SimpleDateFormat)df;
      String oldPattern = sdf.toLocalizedPattern();
      String newPattern =
         "x" + oldPattern.substring(0,oldPattern.length()-1).replace('H', 'h');
      sdf.applyLocalizedPattern(newPattern);
    }
      if (locale.equals(Locale.KOREAN))
      {
          df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);
      }
      if (locale.equals(Locale.TRADITIONAL_CHINESE))
      {
          df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);
      }
    return df;
  }
}
