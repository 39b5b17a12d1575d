package com.ibm.etill.ui;

import com.ibm.commerce.ras.WASTrace;
import com.ibm.etill.framework.clientapi.SocksCapableClientSocket;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Message;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The UI servlet is the main servlet for the Web Payments Manager.
 */
public class UI extends HttpServlet implements UIConstants 
{

  public static final String TRACE = "MPFUI"; // Trace group
  public static final String TRACENAME = "payments.MPFUI"; // Trace name
  public static final String PSPL_DIR = "/pspl"; // PSPL directory

  private static String Copyright() {
    return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
  }

  /**
   * Used to access java System properties
   */
  private static final String CLASSPATH = System.getProperty("java.class.path");
  private static final String PATH_SEPARATOR = System.getProperty("path.separator");
  private static final String FILE_SEPARATOR = System.getProperty("file.separator");
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * PSPL name for final report set
   */
  private static final String REPORTS_PSPL = "reports";

  private static boolean debug = false;

  private static String psPort;
  private static String psHostname;
  private static String socksPort;
  private static String socksHostname;
  private static String dtdPath;

  /**
   * Maximum number of objects to download to a single relop.
   */
  private static int maxListObjects;

  private static Pspl adminPspl;

  private static ThreadPoolManager threadPoolManager;

  /**
   * Marker to indicate init problems
   */
  private static String initError = "NOT INITIALIZED";

  /**
   * Arguments returned with init error messages.
   */
  private static Object[] initArgs;

  /**
   * Used to format a date into a String.
   */
  private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy'/'MM'/'dd HH:mm:ss.SSS");

  /**
   * Instance name for Payment Manager specified during configuration
   */
  public static String instanceName;

  public void init(ServletConfig config) throws ServletException
  {

    super.init(config);

    Object parms[] = new Object[3];
    parms[0] = TRACE;
    parms[1] = "04/03/17";
    try
    {
      URL cfgFileURL = getServletContext().getResource(PSPL_DIR);
      if (cfgFileURL == null)
      {
        if (WASTrace.isTracing(TRACENAME))
        {
          WASTrace.debug(TRACENAME, "UI", "init", "PSPL_FILE not found");
        }
      }
      // When the /pspl resource is missing, cfgFileURL is null and this call throws; the empty
      // catch below swallows it, and service() retries the lookup.
      Pspl.setPSPLDir(cfgFileURL.getFile());
    } catch (Exception e)
    {
    }
  }

  /**
   * This method is called from within service() if an attempt is made to
   * execute the servlet without having initialized properly.
   */
  public synchronized void uiInit() throws Exception
  {

    if (WASTrace.isTracing(TRACENAME))
    {
      WASTrace.entry(TRACENAME, "UI", "uiInit");
    }

    //
    // Get the java system properties
    //
    Properties wpmuiProperties = System.getProperties();

    // When wpm.debugonly names a file, its properties replace the Java system properties entirely.
    // If that file cannot be read, an empty Properties object is used, so every later lookup
    // returns null.
    String propertiesFile = wpmuiProperties.getProperty("wpm.debugonly");
    if (propertiesFile != null)
    {
      wpmuiProperties = new Properties();
      FileInputStream propsInput = null;
      try
      {
        propsInput = new FileInputStream(propertiesFile);
        wpmuiProperties.load(new BufferedInputStream(propsInput));
      } catch (FileNotFoundException fnfe)
      {
        if (WASTrace.isTracing(TRACENAME))
        {
          WASTrace.debug(TRACENAME, "UI", "uiInit", "Error locating properties file to initialize Payments:");
        }
        fnfe.printStackTrace();
        if (WASTrace.isTracing(TRACENAME))
        {
          WASTrace.debug(TRACENAME, "UI", "uiInit", "Searching for properties file in following location: " + propertiesFile);
        }
      } catch (IOException ioe)
      {
        if (WASTrace.isTracing(TRACENAME))
        {
          WASTrace.debug(TRACENAME, "UI", "uiInit", "Caught an IO exception locating Payments properties file:");
        }
        ioe.printStackTrace();
        if (WASTrace.isTracing(TRACENAME))
        {
          WASTrace.debug(TRACENAME, "UI", "uiInit", "Searching for properties file in following location: " + propertiesFile);
        }
      } finally
      {
        try
        {
          if (propsInput != null)
          {
            propsInput.close();
          }
        } catch (IOException ioe)
        {
          if (WASTrace.isTracing(TRACENAME))
          {
            WASTrace.debug(TRACENAME, "UI", "uiInit", "Caught an IO exception closing FileInputStream for Payments properties file: " + propertiesFile);
          }
          ioe.printStackTrace();
        }
      }
    }

    // get DTD path
    dtdPath = getServletContext().getResource("/include/IBMPaymentServer.dtd").getFile();
    // the CALThreads read the DTD path from these properties
    wpmuiProperties.put("wpmui.DTDPath", dtdPath);

    //
    // Validate the DTD path
    //
    validatePaths();

    //
    // System properties are loaded; make sure trace properties are set.
    //
    Trace.setTraceSettings(TRACE);

    if (WASTrace.isTracing(TRACENAME))
    {
      //
      // Trace java system properties and the classpath.
      //
      StringBuffer sb = new StringBuffer("");
      Enumeration e = wpmuiProperties.keys();
      String key;
      while (e.hasMoreElements())
      {
        key = (String) e.nextElement();
        sb.append(key + " = '" + wpmuiProperties.getProperty(key) + "'" + "\n");
      }
      WASTrace.event(TRACENAME, "UI", "uiInit", "WebSphere Java System Properties:-" + "\n" + sb.toString());

      sb = new StringBuffer("");
      StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
      int i = 0;
      while (st.hasMoreTokens())
      {
        i++;
        sb.append(i + (new StringBuffer()).append(". ").append(st.nextToken()).append("\n").toString());
      }
      WASTrace.event(TRACENAME, "UI", "uiInit", "WebSphere Classpath:-" + "\n" + sb.toString());
    }

    //
    // Clear the PSPL cache first.
    //
    Pspl.clearCache();

    //
    // Test the admin pspl.  Make sure it parses OK.
    //
    try
    {
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.debug(TRACENAME, "UI", "uiInit", "Loading the admin PSPL...");
      }
      adminPspl = getAdminPspl();
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.debug(TRACENAME, "UI", "uiInit", "Admin PSPL loaded from " + adminPspl.getFilename() + "!");
      }
    } catch (Exception e)
    {
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.exception(TRACENAME, "UI", "uiInit", e);
      }
      initError = "EBADPSPL";
      throw e;
    }

    //
    // Extract the servlet properties (system properties)
    //
    String debugStr = wpmuiProperties.getProperty("wpmui.Debug");
    debug = false;
    if (debugStr != null && debugStr.trim().equals("1"))
    {
      debug = true;
    }

    //
    // Payment Server hostname and port.
    //
    psHostname = wpmuiProperties.getProperty("wpmui.PaymentServerHostname");
    psPort = wpmuiProperties.getProperty("wpmui.PaymentServerPort");

    //
    // Hostname and port for the optional socks server.
    //
    socksHostname = wpmuiProperties.getProperty("wpmui.SocksServerHostname");
    socksPort = wpmuiProperties.getProperty("wpmui.SocksServerPort");

    //
    // Validate the Payment Server hostname and port
    //
    validatePS();

    //
    // Make sure the max objects value is set.
    //
    maxListObjects = MAX_OBJECTS_DISPLAYED;
    String numObjects = wpmuiProperties.getProperty("wpmui.ObjectLimit");
    if (numObjects != null)
    {
      try
      {
        Integer number = Integer.valueOf(numObjects);
        if (number.intValue() >= MIN_OBJECTS_DISPLAYED)
        {
          maxListObjects = number.intValue();
        }
      } catch (NumberFormatException nfe)
      {
        // Just use the default.
      }
    }

    //
    // Get the Payment Manager instance we're supporting.
    //
    instanceName = wpmuiProperties.getProperty("wpmui.PMInstance");

    //
    // Initialize the thread pool manager
    //
    try
    {
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.debug(TRACENAME, "UI", "uiInit", "Intializing CALThread pool manager...");
      }
      threadPoolManager = new ThreadPoolManager(wpmuiProperties);
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.debug(TRACENAME, "UI", "uiInit", "CALThread pool manager initialized!");
        // Tracing exits here and again after the error fields are cleared, so a successful init
        // traces two exits.
        WASTrace.exit(TRACENAME, "UI", "uiInit");
      }
    } catch (Exception e)
    {
      initError = "ENOCAL";
      initArgs = new Object[1];
      initArgs[0] = e.toString();
      throw e;
    }

    // initialization complete... clear error data
    initError = null;
    initArgs = null;

    if (WASTrace.isTracing(TRACENAME))
    {
      WASTrace.exit(TRACENAME, "UI", "uiInit");
    }
  }

  /**
  * Helper method which verifies that a valid hostname is found at which we can 
  * connect to the Payment Server servlet.
  */
  private void validatePS() throws Exception
  {
    Socket result = null;
    // A blank or whitespace-only socks hostname counts as no socks; the connection then goes
    // straight to the Payment Server.
    boolean usingSocks = socksHostname != null && !socksHostname.trim().equals("");
    int socksPortInt = 0;
    //
    // Extract the socks port if applicable
    //
    if (usingSocks)
    {
      try
      {
        // A null or non-numeric port makes parseInt throw NumberFormatException, which is reported
        // as EBADPORT with the raw port string.
        socksPortInt = Integer.parseInt(socksPort);
      } catch (NumberFormatException nfe)
      {
        //
        // Bad port. Throwing the exception will cause the UI servlet to
        // attempt to re-initialize the next time a request comes in.
        //
        initError = "EBADPORT";
        initArgs = new Object[1];
        initArgs[0] = socksPort;
        throw nfe;
      }
    }

    //
    // Extract the PS port
    //
    int psPortInt = 0;
    try
    {
      psPortInt = Integer.parseInt(psPort);
    } catch (NumberFormatException nfe)
    {
      //
      // Bad port. Throwing the exception will cause the UI servlet to
      // attempt to re-initialize the next time a request comes in.
      //
      initError = "EBADPORT";
      initArgs = new Object[1];
      initArgs[0] = psPort;
      throw nfe;
    }

    // A connection that opens is closed again at once in the finally block; it only proves the
    // Payment Server can be reached at init time.
    try
    {
      if (usingSocks)
      {
        result = new SocksCapableClientSocket(psHostname, psPortInt, socksHostname, socksPortInt);
      }
      else
      {
        result = new Socket(psHostname, psPortInt);
      }
    } catch (ConnectException ce)

    {
      //
      // Connection failed. Throwing the exception will cause the
      // UI servlet to attempt to re-initialize the next time a 
      // request comes in.
      //
      if (usingSocks)
      {
        initError = "ENOSOCKSCONNECTION";
        initArgs = new Object[4];
        initArgs[0] = psHostname;
        initArgs[1] = psPort;
        initArgs[2] = socksHostname;
        initArgs[3] = socksPort;

      }
      else
      {
        initError = "ENOCONNECTION";
        initArgs = new Object[2];
        initArgs[0] = psHostname;
        initArgs[1] = psPort;
      }
      throw ce;
    } catch (UnknownHostException uhe)
    {
      //
      // Host name lookup failure. Throwing the exception will cause the UI servlet to
      // attempt to re-initialize the next time a request comes in.
      //
      initError = "EUNKNOWNHOST";
      initArgs = new Object[1];
      initArgs[0] = uhe.getMessage();
      throw uhe;
    } catch (Exception e)
    {
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.exception(TRACENAME, "UI", "validatePS", e);
      }
      initError = "ENOCONNECTION";
      initArgs = new Object[2];
      initArgs[0] = psHostname;
      initArgs[1] = psPort;
      //
      // We'll just throw a generic Exception here so that we cause
      // initialize to be invoked the next time a request comes in.
      //
      throw new UIException("Unexpecting error attempting to connect to the PaymentServlet - " + e.toString());

    } finally

    {
      try
      {
        if (result != null)
        {
          result.close();
        }
      } catch (IOException ioe)
      {
        // Ignore
      }
    }
    // Connection succeeded.
  }

  /**
   * Helper method which verifies that the DTD file path is valid.
   */
  private void validatePaths()
  {

    // DTD file
    if (dtdPath == null || dtdPath.trim().equals(""))
    {
      initError = "EBADDTDPATH2";
      initArgs = new Object[1];
      initArgs[0] = "wpmui.DTDPath";
      throw new UIException("Bad DTD file " + dtdPath);
    }

    File dtdFile = new File(dtdPath);
    // The path must name an existing, readable regular file; a directory is rejected as
    // EBADDTDPATH.
    if (!dtdFile.exists() || !dtdFile.canRead() || !dtdFile.isFile())
    {
      initError = "EBADDTDPATH";
      initArgs = new Object[1];
      initArgs[0] = dtdPath;
      throw new UIException("Bad DTD file " + dtdPath);
    }
  }

  /**
   * This method is called when an initialization error occurs.
   * We attempt to call uiInit so that we can re-initialize
   * without having to re-start the servlet.
   */
  private boolean reInit(HttpServletResponse response) throws IOException
  {
    if (WASTrace.isTracing(TRACENAME))
    {
      WASTrace.entry(TRACENAME, "UI", "reInit");
    }
    try
    {
      // Try to re-init
      uiInit();
    } catch (Exception ie)
    {
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.exception(TRACENAME, "UI", "reInit", ie);
      }
      handleError(response, initError, initArgs, ie);
      return false;
    }
    return true;
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {

    if (WASTrace.isTracing(TRACENAME))
    {
      WASTrace.entry(TRACENAME, "UI", "service");
    }

    String ps = Pspl.getPSPLDir();

    // The PSPL directory may still be unset if the setup in init() failed, so it is resolved again
    // from the servlet context on every request until it is set.
    if (ps == null)
    {
      URL cfgFileURL = getServletContext().getResource(PSPL_DIR);
      if (cfgFileURL == null)
      {
        if (WASTrace.isTracing(TRACENAME))
        {
          WASTrace.debug(TRACENAME, "UI", "service", "PSPL_FILE not found");
        }
      }
      Pspl.setPSPLDir(cfgFileURL.getFile());
    }

    // initError starts as "NOT INITIALIZED" and is cleared only at the end of a complete uiInit,
    // so the first request and every request after a failed init run uiInit again.
    if (initError != null)
    {
      // Try to re-init
      boolean success = reInit(response);
      // reInit has already written an error page on failure, so the request ends here without
      // dispatching.
      if (!success)
      {
        // Something happened. Can't do anything more at this point, since we
        // have no way of knowing which page to send the error back to.
        return;
      }
    }

    try
    {
      // With no path info, the browser is redirected to <request URI>/Start, so that relative
      // links on the start page resolve under the servlet name.
      String command = request.getPathInfo();
      // Since we know that there is no file name, we should redirect
      // without the null, to include the servlet name.  Otherwise the
      // browser does not know how to resolve relative to the top page.
      if (command == null)
      {
        String redirectLocation = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getRequestURI() + "/Start";

        if (WASTrace.isTracing(TRACENAME))
        {
          WASTrace.debug(TRACENAME, "UI", "service", "Redirecting to '" + redirectLocation + "'");
          WASTrace.exit(TRACENAME, "UI", "service");

        }
        response.sendRedirect(redirectLocation);
        return;
      }
      // Shave the leading / off the pathInfo.
      if (command.startsWith("/"))
      {
        command = command.substring(1);
      }

      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.debug(TRACENAME, "UI", "service", "Command:  " + command);
      }
      //
      // INIT re-initializes the servlet and then logs on.
      //
      if (command.equalsIgnoreCase("INIT"))
      {
        // Try to re-init
        boolean success = reInit(response);
        if (!success)
        {
          // Don't know what else to do...
          return;
        }
        command = "LOGON";
      }
      //
      // On logon and logoff the UISession is invalidated
      //
      // Send user to start page in both cases
      if (command.equalsIgnoreCase("LOGOFF") || command.equalsIgnoreCase("LOGON"))
      {
        // The old session is invalidated before the address and the new UISession are built from
        // the same request.
        UISession oldSession = new UISession(request);
        oldSession.invalidate();
        // Go to start page
        command = "START";
      }
      //
      // Get the address for the page requested
      //
      Address currentAddress = new Address(request);
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.event(TRACENAME, "UI", "service", "Address:  " + currentAddress);
      }

      UISession uiSession = new UISession(request);

      //
      // Select a handler based on the command
      //
      Handler handler;
      if (command.equalsIgnoreCase("NAVIGATION"))
      {
        handler = new NavigationHandler();
      }
      else if (command.equalsIgnoreCase("PAYMENTSERVER"))
      {
        handler = new PaymentServerHandler();
      }
      else if (command.equalsIgnoreCase("EVENTS"))
      {
        handler = new EventsHandler();
      }
      else if (command.equalsIgnoreCase("USERS"))
      {
        handler = new UsersHandler();
      }
      else if (command.equalsIgnoreCase("CASSETTES"))
      {
        handler = new CassettesHandler();
      }
      else if (command.equalsIgnoreCase("MERCHANTCASSETTES"))
      {
        handler = new MerchantCassettesHandler();
      }
      else if (command.equalsIgnoreCase("MERCHANTS"))
      {
        handler = new MerchantsHandler();
      }
      else if (command.equalsIgnoreCase("ACCOUNTS"))
      {
        handler = new AccountsHandler();
      }
      else if (command.equalsIgnoreCase("APPROVE"))
      {
        handler = new ApproveHandler();
      }
      else if (command.equalsIgnoreCase("DEPOSIT"))
      {
        handler = new DepositHandler();
      }
      else if (command.equalsIgnoreCase("ORDERS"))
      {
        handler = new OrdersHandler();
      }
      else if (command.equalsIgnoreCase("PAYMENTS"))
      {
        handler = new PaymentsHandler();
      }
      else if (command.equalsIgnoreCase("CREDITS"))
      {
        handler = new CreditsHandler();
      }
      else if (command.equalsIgnoreCase("ORDERSEARCH"))
      {
        handler = new OrderSearchHandler();
      }
      else if (command.equalsIgnoreCase("BATCHSEARCH"))
      {
        handler = new BatchSearchHandler();
      }
      else if (command.equalsIgnoreCase("SETTLE"))
      {
        handler = new SettleHandler();
      }
      else if (command.equalsIgnoreCase("BATCHES"))
      {
        handler = new BatchesHandler();
      }
      else if (command.equalsIgnoreCase("REPORTS"))
      {
        handler = getReportHandler(request, response, currentAddress, uiSession);
      }
      else
      {
        handler = new StartHandler();
      }
      //
      // Invoke the handler
      //
      handler.handle(request, response, currentAddress, uiSession);

    } catch (Throwable t)
    {
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.exception(TRACENAME, "UI", "service", t);
      }
      handleError(response, "EFATAL", null, t);
    }

    if (WASTrace.isTracing(TRACENAME))
    {
      WASTrace.exit(TRACENAME, "UI", "service");
    }
  }

  /**
   * This method searches for the report PSPL requested.
   */
  private Handler getReportHandler(HttpServletRequest request, HttpServletResponse response, Address currentAddress, UISession uiSession)
  {

    String screenID = currentAddress.getParameter("screenID");
    // Only report screens for the user's role and for the locale of the reports PSPL are searched.
    Vector reportScreens = Pspl.getReportScreens(uiSession.getLanguageLocale(REPORTS_PSPL).toString(), uiSession.getRole());
    // A missing or unmatched screenID shows the report list instead of failing.
    if (screenID == null)
    {
      return new ReportsHandler();
    }
    else
    {
      //
      // Try to to find the screen
      //
      Screen reportScreen = null;
      Enumeration e = reportScreens.elements();
      while (e.hasMoreElements())
      {
        Screen screen = (Screen) e.nextElement();
        if (screen.getScreenID().equals(screenID))
        {
          reportScreen = screen;
          break;
        }
      }

      if (reportScreen == null)
      {
        return new ReportsHandler();
      }
      else
      {
        try
        {
          // The screenID is used as a fully qualified class name, and that class must have a
          // public no-argument constructor and implement Handler.
          Class reportClass = Class.forName(reportScreen.getScreenID());
          Handler reportHandler = (Handler) reportClass.newInstance();
          // Note the PSPL to use for the report so that it does not have to find it.
          reportHandler.setReportPspl(reportScreen.getPspl());
          return reportHandler;
        } catch (ClassNotFoundException cnfe)
        {
          throw new UIException("Handler not found for '" + screenID + "' in WebSphere classpath.");
        } catch (InstantiationException ie)
        {
          throw new UIException("Handler '" + screenID + "' caused InstantiationException - " + ie.toString());
        } catch (IllegalAccessException iae)
        {
          throw new UIException("Handler '" + screenID + "' caused IllegalAccessException - " + iae.toString());
        }
      }
    }
  }

  /**
   * Loops through the servlet classpath to find a file.
   */
  public static File getFileFromClasspath(String fileName) throws Exception
  {

    StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
    while (st.hasMoreTokens())
    {
      // Classpath entries are searched in order, and the first existing file wins, whether it is a
      // file or a directory. A jar entry just yields a path under the jar and is not looked
      // inside.
      File file = new File(st.nextToken() + FILE_SEPARATOR + fileName);
      if (file != null && file.exists())
      {
        return file;
      }
    }
    throw new Exception("Cannot find '" + fileName + "' in classpath: " + CLASSPATH);
  }

  /**
   * Returns a CALWorkHandler to be used by handlers which need to execute one
   * or more CAL calls.
   */
  public static CALWorkHandler getCALWorkHandler(Vector workItems)
  {
    try
    {
      // The work handler is started before it is returned, so callers get it already running
      // against the shared pool set up in uiInit.
      CALWorkHandler cwh = new CALWorkHandler(workItems, threadPoolManager);
      cwh.start();
      return cwh;
    } catch (Exception e)
    {
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.exception(TRACENAME, "UI", "getCALWorkHandler", e);
      }
      // This fails if uiInit never got as far as creating the thread pool manager.
      throw new UIException("Could not create a new CALWorkHandler for " + workItems + " - " + e.toString());
    }
  }

  /**
   * Returns the maximum number of objects we should ask for in a single 
   * CAL request.
   */
  public static int getMaxObjects()
  {
    return maxListObjects;
  }

  /**
   * Returns true if debug is enabled.
   */
  public static boolean isDebug()
  {
    return debug;
  }

  /**
   * Reads and parses the admin PSPL.
   *
   */
  private static Pspl getAdminPspl() throws PsplException
  {
    // Locale fallback runs in order: the full default locale such as en_US, then the language from
    // UISession.getLanguage, then "en". A failure in the final "en" lookup is thrown to the
    // caller.
    String locale = Locale.getDefault().toString();
    adminPspl = null;
    try
    {
      adminPspl = Pspl.getAdminPspl(locale);
    } catch (PsplException pe)
    {
      // No Pspl found.  First, try again with simple language.
      locale = UISession.getLanguage(locale);
      try
      {
        adminPspl = Pspl.getAdminPspl(locale);
      } catch (PsplException pe2)
      {
        // Fall back to English.
        adminPspl = Pspl.getAdminPspl("en");
      }
    }
    return adminPspl;

  }

  /**
   *
   * A pre-defined set of errors, so that we can use this method prior to
   * having initialized the servlet.
   */
  private void handleError(HttpServletResponse response, String messageCode, Object[] messageArgs, Throwable t) throws IOException
  {
    if (WASTrace.isTracing(TRACENAME))
    {
      WASTrace.entry(TRACENAME, "UI", "handleError");
    }

    response.setContentType("text/html");
    // Prevent caching just in case
    response.setHeader("Pragma", "No-Cache");
    // An Expires date of 0 is the epoch, so the page is already stale when it arrives.
    response.setDateHeader("Expires", 0);
    response.setHeader("Cache-Control", "no-Cache");

    PrintWriter out = response.getWriter();
    try
    {
      // The admin PSPL is loaded again here, so this page can be built even when uiInit never
      // finished.
      adminPspl = getAdminPspl();
      Screen screen = adminPspl.getScreen("error", "psadmin");
      Message message = adminPspl.getMessage(messageCode);
      String msg = null;
      if (message != null)
      {
        // MessageFormat fills the {n} placeholders of the PSPL message from messageArgs; a null
        // array leaves the placeholders as written.
        msg = MessageFormat.format(message.getMessage(), messageArgs);
      }
      else
      {
        message = adminPspl.getMessage("EUNKNOWN");
        if (message != null)
        {
          messageArgs = new Object[2];
          messageArgs[0] = messageCode;
          messageArgs[1] = adminPspl.getFilename();
          msg = MessageFormat.format(message.getMessage(), messageArgs);

        }
        else
        {
          msg = "Unknown message: " + messageCode;
        }
      }

      HeadingWidget h = new HeadingWidget(null, screen.getName(), null);
      HtmlView html = new HtmlView(null, screen, h);
      HtmlWidget hw = new HtmlWidget(null, Html.getText(msg, "red"));
      html.addWidget(hw);
      html.toHtml(out);
    } catch (PsplException pe)
    {
      // Attempt to get pspl has completely failed.
      out.println("<p>Essential PSPL file admin.PSPL is either missing from the servlet classpath  or it is not valid.");
      out.println(Html.getPreFormatted(pe.getMessage()));
      StringBuffer cp = new StringBuffer(Html.getStartList("Ordered", 1));
      StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
      while (st.hasMoreTokens())
      {
        cp.append(Html.getListItem(st.nextToken()));
      }
      cp.append(Html.getEndList("Ordered"));
      out.println("<p>Servlet classpath: " + cp.toString());
      if (WASTrace.isTracing(TRACENAME))
      {
        StringWriter sw = new StringWriter();
        pe.printStackTrace(new PrintWriter(sw));
        WASTrace.debug(TRACENAME, "UI", "service", "PSPL Exception thrown while handling UI error: " + sw.toString());
      }
    } catch (Throwable withinError)
    {
      //
      // Someone is going to see this!  Try to make it pretty!
      //
      out.println(Html.getParagraph("Fatal Error occurred - could not handle Exception"));
      StringWriter sw = new StringWriter();
      withinError.printStackTrace(new PrintWriter(sw));
      out.println(Html.getPreFormatted(sw.toString()));
      if (WASTrace.isTracing(TRACENAME))
      {
        WASTrace.exception(TRACENAME, "UI", "handleError", withinError);
      }
    } finally
    {
      // Closing the writer ends the response, so callers must not write anything after handleError
      // returns.
      out.close();
    }

    if (WASTrace.isTracing(TRACENAME))
    {
      WASTrace.exit(TRACENAME, "UI", "handleError");
    }
  }

  /*
   * Returns the hex value of each character of the string.
   */
  public static String getNiceBytes(String s)

  {

    StringBuffer sb = new StringBuffer();

    char[] chars = s.toCharArray();

    for (int i = 0; i < chars.length; i++)

    {

      // Each character becomes "Ox" plus lowercase hex with no zero padding; "A\n" gives "Ox41 Oxa
      // ".
      sb.append("Ox" + Integer.toHexString(chars[i]) + " ");

    }

    return sb.toString();

  }

  /*
   * Returns the hex value of each byte.
   */
  public static String getNiceBytes(byte[] bytes)

  {

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < bytes.length; i++)

    {

      // Masking with 0xff stops sign extension; byte -1 gives "Oxff " rather than "Oxffffffff ".
      sb.append("Ox" + Integer.toHexString(bytes[i] & 0xff) + " ");

    }

    return sb.toString();

  }

}
