/*
 * Runs as a CGI program that reads one form submission, reads or changes payment server
 * configuration records, and prints the resulting HTML page to standard output. main sends the
 * HTTP header and builds an instance, and the constructor does all the work: it loads properties,
 * reads form data through CGILibrary, loads the JDBC driver, checks four required fields,
 * initialises the archive and hands off to one handler chosen by PROFILE. Each handler branches on
 * ACTION, and its pages link up through hidden fields: a view page posts UPDATE, a create page
 * posts ADD, a delete page posts DELETE2. Most errors print a message and end the process with
 * System.exit(0).
 */
import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.config.ETillProfile;
import com.ibm.etill.config.PaymentSystemProfile;
import com.ibm.etill.gui.CGILibrary;
import com.ibm.etill.gui.ETillPropertiesLoading;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.config.AcquirerOffDaysProfile;
import com.ibm.etill.setcassette.config.AcquirerProfile;
import com.ibm.etill.setcassette.config.BrandProfile;
import com.ibm.etill.setcassette.config.SETProfile;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *******************************************************************************
 * This CGI presents the window for the IBM Payment Server Configuration.
 * <UL>
 *
 * <LI>
 * You select which data you want to view, add, update, or delete and then click
 * a button to call this CGI so that you can view the appropriate GUI.
 *
 * <LI>
 * This CGI handles these calls:<UL>
 * <LI> DATABASE, OWNER, ACTION or PROFILE not set - Print an error and
 *                 exit.
 *
 * <LI> PROFILE == 'ALL'
 *                 Show the GUI list of all current Profiles of the
 *                 specified database.
 *
 * <LI> ACTION == 'View/Update'
 *                 In this case, show the TABLE for a record with Keys
 *                 Do not update database -user is going to look for a second.
 *
 * <LI> ACTION == 'Delete'
 *                 In this case, means a user clicked delete for a
 *                 record of a 2 part-key table. Get confirmation.
 *                 User is going to click again.
 *
 * <LI> ACTION == 'DELETE2'
 *                 In this case, means a user clicked second time to
 *                 delete a record.  This is confirmation.
 *                 Actually delete the record.
 *
 * <LI> ACTION == 'UPDATE'
 *                 In this case, means a user clicked update button.
 *                 Get the information back from the browser and update
 *                 the database.  This is button clicked.
 *
 * <LI> ACTION == 'ADD'
 *                 In this case, means a user clicked ADD button.
 *                 Get the information back from the browser and add 
 *                 a record to the database. This is button clicked.
 *
 * <LI> ACTION == 'Create'
 *                 In this case, means a user pushed the Create button
 *                 Just display the table with no key.  Do not store 
 *                 anything in the database.  This is button clicked.
 * </UL>
 * </UL>
 *******************************************************************************
 */

public class ETillConfiguration
{

  /**
   * Form field name under which every page posts the requested action. Each handler compares
   * cgi.get(ACTION) against the ACTION_* values below with exact, case-sensitive equals, so a
   * submit button's VALUE text must match one of them character for character.
   */
  private static final String ACTION = "ACTION";

  // --------------------
  // The action command to build a display window with existing data and mods
  // for the user to view and update:
  // --------------------
  private static final String ACTION_READ = "View/Update";

  // --------------------
  // The action command to update a configuration record in the database:
  // --------------------
  private static final String ACTION_UPDATE = "UPDATE";

  // --------------------
  // The action command to display a table with no key to create a record:
  // --------------------
  private static final String ACTION_CREATE = "Create";

  // --------------------
  // The action command to add a configuration record to the database:
  // --------------------
  private static final String ACTION_ADD = "ADD";

  // --------------------
  // The action command to display a delete confirmation screen:
  // --------------------
  private static final String ACTION_DELETE = "Delete";

  // --------------------
  // The action command to delete a configuration record from the database:
  // --------------------
  private static final String ACTION_DELETE2 = "DELETE2";

  public static final String FRAMEWORK_PROPERTIES = "IBMPaymentServer";

  /**
   * Holds the instance made from the class named by the eTill.JDBCdriver system property.
   * Class.forName loads and initialises that class before newInstance runs, and this happens in
   * the constructor before any database call is made through ETillArchive.
   */
  private static Object jdbcDriverName;

 /**
  * Field initialisers run before the constructor body, so this object already exists when the
  * constructor's first statement calls LoadingProperties on it.
  */
 ETillPropertiesLoading etillpropertiesloading =
                                           new ETillPropertiesLoading();

  // --------------------
  // Provides tools to access CGI data:
  // --------------------
  CGILibrary  cgi;

  /**
   *************************************************************************
   * Routine to navigate around within the CGI as the user interacts with GUI.
   *************************************************************************
   */
  public static void main( String[] argv )
  {
    // --------------------
    // Output boilerplate with a guaranteed first line:
    // --------------------
    System.out.println("Content-Type: text/html");
    // The empty line ends the CGI response header. Everything printed after it, including the
    // error messages in the constructor, becomes the HTML body, so no other header line may be
    // printed from here on.
    System.out.println("");

    // --------------------
    // Create an object to do all the real work, method by method:
    // --------------------
    new ETillConfiguration();

  }

  /**
   ***************************************************************************
   * returns an empty string if supplied string is null, else returns string
   * passed in
   ***************************************************************************
   */
  private static String displayString( String k )
  {
    // String concatenation turns a null into the four letters "null". Callers wrap nullable
    // getters with this method so an empty text box is shown instead.
    if (k == null)
    {
      // Returns a new empty string, so a form VALUE attribute built from a missing field comes out
      // as VALUE="".
      return (new String());
    }
    else
      return (k);
  }

  /*
  *    ********************************************************************
  *    Method to return a null if String is of 0 length - used for updating
  *    records in the DB
  *    ********************************************************************
  */
  private static String convertString( String k )
  {
    // Works in the opposite direction from displayString. An empty text box arrives as a
    // zero-length string and is turned back into null before it goes to a profile setter, so a
    // blank field is stored as null and not as an empty value.
    if (k == null || k.length() == 0)
    {
      // Both null and "" lead here. For example, a blank Plex Name box passes null to
      // mysetPlexName.
      return (null);
    }
    else
      return (k);
  }

  /*
  *    ********************************************************************
  *    Method to replace HTML special characters with character entities
  *    ********************************************************************
  */
  private static String htmlEscape( String k )
  {
    // Null is passed through unchanged. When a caller concatenates the result, the page still
    // shows the text "null".
    if (k == null)
      return (null);
    // The text is copied character by character into a buffer, and only the five characters that
    // are special in HTML text and quoted attribute values are replaced.
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < k.length(); i++)
    {
      char ch = k.charAt(i);
      // Example: the input a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The ampersand is replaced
      // the same way as the others, so text that already contains entities is escaped a second
      // time.
      switch (ch)
      {
        case '<':  b.append("&lt;");   break;
        case '>':  b.append("&gt;");   break;
        case '&':  b.append("&amp;");  break;
        case '"':  b.append("&quot;"); break;
        case '\'': b.append("&#39;");  break;
        default:   b.append(ch);
      }
    }
    // Any other character, including a slash, is copied as it is. The slash-joined profile keys
    // therefore keep their separators when they are shown or posted back.
    return (b.toString());
  }

  /**
   ****************************************************************************
   * build a Yes/No radio button pair for the chosen field
   ****************************************************************************
   */
  private static String createRadioButton( String fieldName,
                                           boolean choice )
  {
    // Builds two radio inputs with the same NAME, so the browser submits exactly one of VALUE=1 or
    // VALUE=0. The update code reads that number back with cgi.getInt and casts it to short. The
    // string also closes the caller's table cell and row, so callers print only the opening <TD>
    // before it. Example: for choice true the Yes input carries CHECKED and the No input carries
    // seven blanks.
    return (new String("<INPUT TYPE=\"radio\" NAME=\"" +
                                                fieldName + "\" VALUE=1 " +
                                                checked(choice) + ">Yes" +
                       "<INPUT TYPE=\"radio\" NAME=\"" +
                                                fieldName + "\" VALUE=0 " +
                                                checked(!choice) + ">No" + "</TD></TR>"));
  }

  /**
   ****************************************************************************
   * return the CHECKED attribute for a selected radio button, else blanks
   ****************************************************************************
   */
  private static String checked( boolean flag )
  {
    // Returns either the bare CHECKED attribute or seven blanks, which HTML ignores. Only the
    // chosen button of the pair is preselected.
    String value;

    // Exactly one of the two calls in createRadioButton passes true, because the second call
    // negates the flag.
    if (flag == true)
      value = "CHECKED";
    else
      value = "       ";
    return (value);
  }

  /**
   ****************************************************************************
   * return Yes/No text for the chosen field
   ****************************************************************************
   */
  private static String createRadioText( boolean field )
  {
    String choice;

    // Read-only counterpart of createRadioButton, used on confirmation pages after the value has
    // been saved.
    if (field == true)
      choice = "Yes";
    else
      choice = "No";
    return (choice);
  }

  /**
   ****************************************************************************
   * Create a Heading at the top of the browser
   ****************************************************************************
   */
  private void BeginPage( String heading )
  {
    // Prints only the opening of the document. The Content-Type header was already sent by main,
    // and each caller must finish the page with EndPage.
    System.out.println("<HTML>");
    System.out.println("<head>");
    System.out.println("<TITLE>" + heading + " </TITLE>");
    System.out.println("</head>");
    System.out.println("<BODY BGCOLOR=\"#ffffff\">");
  }

  /**
   ****************************************************************************
   * Pass the database fields back as hidden fields and close the form
   ****************************************************************************
   */
  private void EndForm()
  {
    // These four hidden fields carry the database connection values into the next request. Without
    // them that request would fail the DATABASE and OWNER checks in the constructor, and
    // ETillArchive.initialize would receive nulls for the user ID and password.
    System.out.println("<INPUT TYPE=\"hidden\" NAME=\"DATABASE\"  VALUE=\"" +
                       htmlEscape(cgi.get("DATABASE")) + "\">");
    System.out.println("<INPUT TYPE=\"hidden\" NAME=\"OWNER\"     VALUE=\"" +
                       htmlEscape(cgi.get("OWNER")) + "\">");
    System.out.println("<INPUT TYPE=\"hidden\" NAME=\"USERID\"    VALUE=\"" +
                       htmlEscape(cgi.get("USERID")) + "\">");
    System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PASSWORD\"  VALUE=\"" +
                       htmlEscape(cgi.get("PASSWORD")) + "\">");
    // Closes the form that the caller opened, so every caller must print a <FORM> tag before
    // calling this method. MainMenuButton opens its own.
    System.out.println("</FORM>");
  }

  /**
   * Prints a separate one-button form that leads back to the main menu. Its ACTION value only has
   * to pass the constructor's non-null check, because PROFILE=ALL is tested first and goes to
   * DisplayMenu whatever the action is.
   */
  private void MainMenuButton( String key )
  {
    // The form posts back to this same program, so the next request goes through the constructor
    // again from the start.
    System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
    System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"  VALUE=\"" +
                       ACTION_READ + "\">");
    // PROFILE=ALL is the value the constructor sends to DisplayMenu.
    System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\" VALUE=\"ALL\">");
    System.out.println("<INPUT TYPE=\"submit\" VALUE=\"" + key + "\">");
    EndForm();
  }

  /**
   ****************************************************************************
   * Close the HTML page
   ****************************************************************************
   */
  private void EndPage()
  {
    // Closes the elements opened by BeginPage. The methods below call it at the end of every page
    // they build.
    System.out.println("</BODY>");
    System.out.println("</HTML>");
  }

  /**
   *******************************************************************************
   * Constructor.
   * Make the HTML page that displays user requested configuration record(s).
   *******************************************************************************
   */
  public ETillConfiguration()
  {
    // --------------------
    // load configuration path
    // --------------------
    etillpropertiesloading.LoadingProperties();

    // --------------------
    // set up CGI data using CGILibrary:
    // --------------------
    cgi = new CGILibrary();
    // The driver must be loaded before ETillArchive.initialize and the profile classes touch the
    // database. Each caught failure is logged under its own message number with the property value
    // and ends the process with status 0 before any page content is printed.
    try
    {
      // Reads the driver class name from the system properties on every request. The constructed
      // instance is kept in jdbcDriverName.
      jdbcDriverName = Class.forName(System.getProperty("eTill.JDBCdriver"))
                       .newInstance();
    }
    catch (ClassNotFoundException e)
    {
      // Error 0428 covers a driver class that cannot be found. The property value is passed along
      // so the log shows which name was tried.
      ErrorLog.logError(ETill.RB_ID, "0428", e, 
                          System.getProperty("eTill.JDBCdriver"));
      // Exiting here leaves the browser with only the Content-Type header and an empty body. The
      // error text goes only to ErrorLog.
      System.exit(0);
    }
    catch (IllegalArgumentException e)
    {
      ErrorLog.logError(ETill.RB_ID, "0429", e);
      System.exit(0);
    }
    catch (IllegalAccessException e)
    {
      ErrorLog.logError(ETill.RB_ID, "0430", e, 
                          System.getProperty("eTill.JDBCdriver"));
      System.exit(0);
    }
    catch (InstantiationException e)
    {
      ErrorLog.logError(ETill.RB_ID, "0431", e, 
                          System.getProperty("eTill.JDBCdriver"));
      System.exit(0);
    }

    // --------------------
    // if any of the required key fields are
    // null, print an error and quit
    // --------------------
    int controlFlag = 0;

    /*
    * check for null at database
    */
    if (cgi.get("DATABASE") == null)
    {
      // The four checks below do not return early. Each one prints its own message and sets
      // controlFlag, so a request missing several fields reports all of them on a single page
      // before exiting.
      System.out.println("<p>ETillConfiguration CGI error.");
      System.out.println("<p>The value for <b>DATABASE</b> was not set. "
        + " <p>The Configuration process cannot execute " +
                         "without knowing the Database Name (same as " +
                         "IBM Payment Server Name).");
      // Any missing field sets the flag to 1. The single test after the checks decides whether to
      // exit.
      controlFlag = 1;
    }

    /*
    * check for null at OWNER
    */
    if (cgi.get("OWNER") == null)
    {
      System.out.println("<p>ETillConfiguration CGI error.");
      System.out.println("<p>The value for <b>OWNER</b> was not set." +
                         "<p>The Configuration process cannot execute " +
                         "without knowing the Database Owner.");
      controlFlag = 1;
    }

    /*
    * check for null at action field
    */
    if (cgi.get(ACTION) == null)
    {
      System.out.println("<p>ETillConfiguration CGI error.");
      System.out.println("<p>The value for <b>ACTION</b> was not set. "
        + " <p>The Configuration process cannot execute " +
                         "without knowing the Configuration Process.");
      controlFlag = 1;
    }

    /*
    * check for null at profile field
    */
    if (cgi.get("PROFILE") == null)
    {
      System.out.println("<p>ETillConfiguration CGI error.");
      System.out.println("<p>The value for <b>PROFILE</b> was not set. "
        + " <p>The Configuration process cannot execute " +
                         "without knowing the Table Type.");
      controlFlag = 1;
    }

    /*
    * exit because a required field was missing.
    */
    if (controlFlag != 0)
    {
      // Exits only after all four messages are printed. When execution continues, the archive is
      // initialised with DATABASE, OWNER, USERID and PASSWORD; the last two may be null, because
      // they are not checked.
      System.exit(0);
    }

    /*
    * initialize the ETill Archive with database information
    *
    */

    ETillArchive.initialize(cgi.get("DATABASE"), 
                            cgi.get("OWNER"),
                            cgi.get("USERID"), 
                            cgi.get("PASSWORD"));

    /*
    * Display Menu to select from tables
    */
    if (cgi.get("PROFILE").equals("ALL"))
    {
      // The PROFILE tests that follow are separate if statements and not an else chain. Their
      // values are distinct, so at most one handler runs. A PROFILE that matches none of them
      // produces a response with a header and no body.
      try
      {
        DisplayMenu();
      }
      catch (ETillAbortOperation ETill_e)
      {
        // DisplayMenu reports database read failures as ETillAbortOperation. The message goes to
        // the page and the stack trace goes to standard error, which is not part of the CGI
        // response.
        System.out
               .println("A database access error occurred while " +
                          "attempting to read from the " +
                          "IBM Payment Server Configuration database.");
        System.out.println( ETill_e.toString());
        ETill_e.printStackTrace();
      }
      catch (IllegalArgumentException arg_e)
      {
        System.out
               .println("An Illegal Argument was found while " +
                          "reading data from the " +
                          "IBM Payment Server Configuration database.");
        System.out.println( arg_e.toString());
        arg_e.printStackTrace();
      }
      catch (Exception el_e)
      {
        // Any other exception from building the menu is shown in a single line. Output already
        // printed by DisplayMenu stays on the page above it.
        System.out.println("<p>ERROR: " + el_e);
        System.out.println("<p>Change appropriate value in the " +
                           "Configuration table.");
      }
    }

    /*
    * Display ETill Profile Configuration Fields
    */
    if (cgi.get("PROFILE").equals("ETILL"))
    {
      // Each handler below declares only SQLException. A runtime exception thrown inside a handler
      // is not caught here and leaves the constructor.
      try
      {
        ConfigureETill();
      }
      catch (SQLException sql_e)
      {
        // The message is printed into the page body. printStackTrace writes to standard error, so
        // the stack trace does not reach the browser.
        System.out
               .println("A database access error occurred while "
                          + "attempting to read from the "
                          + "IBM Payment Server Configuration database.");
        System.out.println( sql_e.toString());
        sql_e.printStackTrace();
      }

    }

    /*
    * Display Sysplex Configuration Fields
    */
    if (cgi.get("PROFILE").equals("SYSPLEX"))
    {
      // The Sysplex choice is offered on the menu only when os.arch equals "390", but a request
      // carrying PROFILE=SYSPLEX still reaches this handler on any platform.
      try
      {
        ConfigureSysplex();
      }
      catch (SQLException sql_e)
      {
        System.out
               .println("A database access error occurred while "
                          + "attempting to read from the "
                          + "IBM Payment Server Configuration database.");
        System.out.println( sql_e.toString());
        sql_e.printStackTrace();
      }

    }

    /*
    * Display Set Profile Configuration Fields
    */
    if (cgi.get("PROFILE").equals("SET"))
    {
      // The SET profile is a single record, so ConfigureSET never reads a selection key.
      try
      {
        ConfigureSET();
      }
      catch (SQLException sql_e)
      {
        System.out
               .println("A database access error occurred while "
                          + "attempting to read from the "
                          + "IBM Payment Server Configuration database.");
        System.out.println( sql_e.toString());
        sql_e.printStackTrace();
      }
    }

    /*
    * Display Payment System Configuration Fields
    */
    if (cgi.get("PROFILE").equals("PAYSYS"))
    {
      // Payment system records are keyed by merchant and payment system name. The handler reads
      // the key from the PAYSYSKEY select or from hidden fields.
      try
      {
        ConfigurePaymentSystem();
      }
      catch (SQLException sql_e)
      {
        System.out
               .println("A database access error occurred while "
                          + "attempting to read from the "
                          + "IBM Payment Server Configuration database.");
        System.out.println( sql_e.toString());
        sql_e.printStackTrace();
      }
    }

    /*
    * Display Acquirer Configuration Fields
    */
    if (cgi.get("PROFILE").equals("ACQUIRER"))
    {
      // Acquirer records are keyed by merchant and account number, read from ACQUIRERKEY or from
      // hidden fields.
      try
      {
        ConfigureAcquirer();
      }
      catch (SQLException sql_e)
      {
        System.out
               .println("A database access error occurred while "
                          + "attempting to read from the "
                          + "IBM Payment Server Configuration database.");
        System.out.println( sql_e.toString());
        sql_e.printStackTrace();
      }
    }

    /*
    * Display Acquirer Off Days Configuration Fields
    */
    if (cgi.get("PROFILE").equals("OFFDAYS"))
    {
      // Off-day records have a five-part key: merchant, account, year, month and day.
      try
      {
        ConfigureOffDays();
      }
      catch (SQLException sql_e)
      {
        System.out
               .println("A database access error occurred while "
                          + "attempting to read from the "
                          + "IBM Payment Server Configuration database.");
        System.out.println( sql_e.toString());
        sql_e.printStackTrace();
      }
    }


    /*
    * Display Brand Configuration Fields
    */
    if (cgi.get("PROFILE").equals("BRAND"))
    {
      // Brand records have a three-part key: merchant, account and brand ID.
      try
      {
        ConfigureBrand();
      }
      catch (SQLException sql_e)
      {
        System.out
               .println("A database access error occurred while "
                          + "attempting to read from the "
                          + "IBM Payment Server Configuration database.");
        System.out.println( sql_e.toString());
        sql_e.printStackTrace();
      }
    }
  }

  /**
   * Filled by parseProfileKeys with the slash-separated parts of the selected key, in order. Each
   * handler copies only as many as its key needs (two, three or five). Parts that were not present
   * stay null, which lets the handler's later null check catch a key that is too short.
   */
  String              key1;
  String              key2;
  String              key3;
  String              key4;
  String              key5;
  String              key6;


  /*
  * Method to parse the profile string and store the key fields
  */
  private void parseProfileKeys( String idKey )
  {
    // A select list with no options submits no value, so choosing View/Update or Delete with an
    // empty list arrives here as null and ends the request.
    if (idKey == null)
    {
      System.out.println("<h2>User Error!</h2>");
      System.out
             .println("<p>You need to select from the list of existing "
                        + "profiles to perform this action.");
      System.exit(0);

    }

    // Splits the key text built by DisplayMenu on '/'. StringTokenizer skips empty tokens, so
    // "m1//a1" gives two tokens and not three.
    StringTokenizer id = new StringTokenizer(idKey, "/");

    // This is true only when the text has no token at all, for example an empty string or one made
    // only of slashes. A key with no slash still gives one token and passes this check.
    if (!id.hasMoreTokens())
    {
      System.out.println("<h2>Program Error!</h2>");
      System.out.println("<p>No slash '/' found in key " + idKey);
      System.out
             .println("<p>Something is wrong with the way the profile key is "
                        + "built.");
      System.exit(0);
    }

    // There is room for six parts. A seventh token would throw ArrayIndexOutOfBoundsException in
    // the loop below, which is why a stored key value containing '/' changes the split.
    String[] tokens = new String[6];
    int i = 0;

    // Example: "M1/VISA" fills tokens[0]="M1" and tokens[1]="VISA" and leaves the other four null.
    while ( id.hasMoreTokens())
    {
      tokens[i] = id.nextToken();
      i++;
    }

    // The fields are overwritten on every call, including with nulls, so no part of an earlier key
    // is carried over.
    key1 = tokens[0];
    key2 = tokens[1];
    key3 = tokens[2];
    key4 = tokens[3];
    key5 = tokens[4];
    key6 = tokens[5];
  }

  /**
   *******************************************************************************
   * Method to construct the Configuration Main Menu
   *******************************************************************************
   */
  private void DisplayMenu()
    throws  ETillAbortOperation
  {
    // These four variables are only reused as loop variables while the select options are printed.
    PaymentSystemProfile                  ps = null;
    AcquirerProfile                       acq = null;
    AcquirerOffDaysProfile                aod = null;
    BrandProfile                          b    = null;

    // The page header is printed before any database read. If a retrieve below throws, the
    // constructor's catch message follows this partial page.
    BeginPage("IBM Payment Server Configuration Main Menu");

    // --------------------
    // retrieve all of the payment system records
    // --------------------
    PaymentSystemProfile.retrieveConfigRecords();
    // For each profile type, retrieveConfigRecords must run before getConfigRecords, because the
    // getter returns the records loaded by the last retrieve.
    Enumeration paymentSystems = PaymentSystemProfile.getConfigRecords();

    // --------------------
    // retrieve all of the acquirer records
    // --------------------
    AcquirerProfile.retrieveConfigRecords();
    // Same retrieve-then-get order for acquirer records.
    Enumeration acquirers = AcquirerProfile.getConfigRecords();

    // --------------------
    // retrieve all of the AquirerOffDays records
    // --------------------
    AcquirerOffDaysProfile.retrieveConfigRecords();
    // Same retrieve-then-get order for off-day records. The options built from them carry the
    // five-part key.
    Enumeration offDays = AcquirerOffDaysProfile.getConfigRecords();

    // --------------------
    // retrieve all of the Brand records
    // --------------------
    BrandProfile.retrieveConfigRecords();
    // Same retrieve-then-get order for brand records.
    Enumeration brands = BrandProfile.getConfigRecords();

    // --------------------
    // Display the table:
    // --------------------

    System.out.println("<h2>Configuration for Database "
      + htmlEscape(cgi.get("DATABASE")) +
                       "</h2>");

    // A single form holds the radio buttons, all four selects and the action buttons. The browser
    // therefore submits PROFILE, every *KEY select and the clicked ACTION together, and each
    // handler reads only its own key field.
    System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
    System.out.println("<p>Select a Profile Type and an existing Profile"
      + " if applicable, then click on an action.");
    System.out.println("<p> <TABLE border=1 cellpadding=3 cellspacing=3>");

    // --------------------
    // Table header:
    // --------------------
    System.out.println("<tr valign=top>");
    System.out.println("  <td>Profile Type");
    System.out.println("  <td>List of Existing Profiles</td></tr>");

    // --------------------
    // ETill Configuration Menu
    // --------------------
    System.out.println("<tr valign=top>");
    // The VALUE texts of these radio buttons are the exact PROFILE strings the constructor
    // dispatches on.
    System.out.println("  <td width=35%><INPUT TYPE=RADIO NAME=PROFILE  " +
                         " VALUE=ETILL>IBM Payment Server</td>");
    System.out.println("  <TD WIDTH=65%>There is only one IBM Payment " +
                         "Server Profile.</TD></TR>");

    // Wraps the system properties as defaults, so getProperty falls back to the real os.arch
    // value.
    Properties sysProperties = new Properties( System.getProperties() );
    String operatingSystem = sysProperties.getProperty("os.arch");

    // The Sysplex row is printed only when the architecture string equals "390". On any other
    // platform the radio button is absent from the menu.
    if ( operatingSystem.equals("390") )
    {
      // --------------------
      // Sysplex Configuration Menu
      // --------------------
      System.out.println("<tr valign=top>");
      System.out.println("  <td width=35%><INPUT TYPE=RADIO NAME=PROFILE  " +
                         " VALUE=SYSPLEX>Sysplex</td>");
      System.out.println("  <TD WIDTH=65%>There is only one Sysplex " +
                         "Profile.</TD></TR>");
    }
    // --------------------
    // Set Protocol Menu
    // --------------------
    System.out.println("<TR VALIGN=top>");
    System.out.println("  <td><INPUT TYPE=RADIO NAME=PROFILE   VALUE=SET>"
      + "SET Protocol</td>");
    System.out
           .println("  <TD>There is only one SET Protocol Profile.</TD></TR>");

    // --------------------
    // Payment Systems
    // --------------------
    System.out.println("<tr valign=top>");
    System.out
           .println("  <td><INPUT TYPE=RADIO NAME=PROFILE   VALUE=PAYSYS>"
              + "Payment Systems</td>");
    System.out.println("  <td>Merchant / Payment System<br>");
    // The options have no VALUE attribute, so under HTML rules the browser submits the option
    // text, the slash-joined key, which parseProfileKeys splits again.
    System.out.println("  <SELECT NAME=PAYSYSKEY>");

    // Each record becomes one option. With no records the select is empty, and choosing an action
    // for it leads to the User Error page in parseProfileKeys.
    while (paymentSystems.hasMoreElements())
    {
      ps = (PaymentSystemProfile)paymentSystems.nextElement();
      String  rec;
      // Merchant first, then payment system name. ConfigurePaymentSystem reads key1 and key2 in
      // the same order.
      rec = ps.getMerchantName() + "/" +
            ps.getPaymentSystemName();
      System.out.println("  <OPTION>" + rec);
    }

    System.out.println("      </SELECT></td></tr>");

    // --------------------
    // Acquirer profiles
    // --------------------
    System.out.println("<tr valign=top>");
    // ACQUIRER is the preselected radio button, so a form submitted without a choice goes to
    // ConfigureAcquirer.
    System.out
           .println("  <td><INPUT TYPE=RADIO NAME=PROFILE   VALUE=ACQUIRER CHECKED>"
                + "Acquirers</td>");
    System.out.println("  <td>Merchant / AccountNumber<br>");
    System.out.println("  <SELECT NAME=ACQUIRERKEY>");


    // Options are printed as merchant/account, which matches key1 and key2 in ConfigureAcquirer.
    while (acquirers.hasMoreElements())
    {
      acq = (AcquirerProfile)acquirers.nextElement();
      String  rec;
      rec = acq.getMerchantName() + "/" +
            acq.getAccountNumber();

      System.out.println("  <OPTION>" + rec);
    }

    System.out.println("  </SELECT></td></tr>");

    // --------------------
    // Acquirer Off Days
    // --------------------
    System.out.println("<tr valign=top>");
    System.out
           .println("  <td><INPUT TYPE=RADIO NAME=PROFILE   VALUE=OFFDAYS>"
              + "Acquirer Off Days</td>");
    System.out
           .println("  <td>Merchant / AccountNumber / Year / Month / Day<br>");
    System.out.println("  <SELECT NAME=OFFDAYSKEY>");

    while (offDays.hasMoreElements())
    {
      aod = (AcquirerOffDaysProfile)offDays.nextElement();
      String  rec;
      // Joins five parts. Year, month and day are printed as numbers, and ConfigureOffDays turns
      // key3 to key5 back into int with Integer.parseInt.
      rec = aod.getMerchantName() + "/" +
            aod.getAccountNumber() + "/" + 
            aod.getYear() + "/" +
            aod.getMonth() + "/" +
            aod.getDay();

      System.out.println("  <OPTION>" + rec);
    }

    System.out.println("  </SELECT></td></tr>");


    // --------------------
    // Brand types
    // --------------------
    System.out.println("<tr valign=top>");
    System.out.println("  <td><INPUT TYPE=RADIO NAME=PROFILE   VALUE=BRAND>"
      + "Brands</td>");
    System.out
           .println("  <td>Merchant / AccountNumber / Brand  <br>");
    System.out.println("  <SELECT NAME=BRANDKEY>");

    // Options are printed as merchant/account/brand, which matches key1 to key3 in ConfigureBrand.
    while (brands.hasMoreElements())
    {
      b = (BrandProfile)brands.nextElement();
      String  rec;
      rec = b.getMerchantName() + "/" +
            b.getAccountNumber() + "/" +  
            b.getBrandID();

      System.out.println("  <OPTION>" + rec);
    }

    System.out.println("  </SELECT></td></tr>");



    // --------------------
    // Action buttons:
    // --------------------
    System.out.println("</table>");
    System.out.println("<br>");
    System.out.println("<p> <TABLE border=0>");
    System.out.println("<tr valign=top>");
    // These three submit buttons share NAME=ACTION, so only the clicked button's VALUE is sent.
    // The values are the constants that every handler compares against.
    System.out.println("  <td><INPUT TYPE=\"submit\" " + "NAME=ACTION" +
                         " VALUE=" + ACTION_CREATE + ">");
    System.out.println("  <td><INPUT TYPE=\"submit\" " + "NAME=ACTION" +
                         " VALUE=" + ACTION_READ + ">");
    System.out.println("  <td><INPUT TYPE=\"submit\" " + "NAME=ACTION" +
                         " VALUE=" + ACTION_DELETE + "></td></tr>");
    System.out.println("</table>");
    // EndForm adds the connection fields to this form and closes it, so the chosen action carries
    // DATABASE and OWNER into the next request.
    EndForm();
    // The Refresh View button is a separate form printed after the main one closes. Pressing it
    // reloads this menu.
    MainMenuButton("Refresh View");
    EndPage();

  }

  /**
   *******************************************************************************
   * Method to construct the ETill Configuration Form
   *******************************************************************************
   */
  private void ConfigureETill()
    throws  SQLException
  {
    // --------------------
    // LOCAL VARIABLES
    // --------------------
    ETillProfile                    eProfile = null;

    // --------------------
    // create the new OBJECT
    // --------------------
    eProfile = new ETillProfile();

    // --------------------
    // retrieve Configuration Vector
    // --------------------
    try
    {
      // A retrieve failure is printed but does not stop the method. The getter below then returns
      // whatever record is held, which the page code uses without a null check.
      ETillProfile.retrieveConfigRecords();
    }
    catch (Exception e)
    {
      System.out.println("retrieve of IBM Payment Server Profile "
        + "failed");
      System.out.println( e.toString());
    }

    // This replaces the object created just above, so the profile that is shown or updated is the
    // stored one and not a new empty one.
    eProfile = ETillProfile.getConfigRecord();


    // --------------------
    // Display Update Screen (View/Update)
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_READ ) )
    {
      // View/Update builds an edit form. It posts back PROFILE=ETILL with ACTION=UPDATE, and the
      // next request enters the UPDATE branch further down this method.
      BeginPage("IBM Payment Server Configuration Update");
      System.out
             .println("<h2>IBM Payment Server Configuration for database "
                        + htmlEscape(cgi.get("DATABASE")) + "</h2>");

      // The three port inputs and LogPath print their getter values directly. UserExitPassThru is
      // wrapped in displayString because it may be null.
      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("Enter the following information, then select <strong>Update "
        + "Configuration</strong>.");
      System.out.println("<p>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
      System.out.println("<TR><TD COLSPAN=2><B>IBM Payment Server Profile " +
                           "Information       </B></TD></TR>");

      /*
      * eTill Name
      */
      System.out.println("<TR><TD nowrap>IBM Payment Server Name  </TD><TD>"
                           + eProfile.getTillName() + "</TD></TR>");

      /*
      * Administration API Port
      */
      System.out
             .println("<TR><TD nowrap>Administration API Port Number   "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AdminAPIPort\"    "
                        + "SIZE=5    MAXLENGTH=10    VALUE=\""
                        + eProfile.getAdminAPIPort() +
                          "\"></TD></TR>");

      /*
      * Payment API Port
      */
      System.out.println("<TR><TD nowrap>Payment API Port Number          "
        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"PaymentAPIPort\"  "
        + "SIZE=5    MAXLENGTH=10    VALUE=\"" +
                           eProfile.getPaymentAPIport() + "\"></TD></TR>");

      /*
      * Error Log Port
      */
      System.out.println("<TR><TD nowrap>Error Logging Port Number        "
        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"ErrorLogPort\"    "
        + "SIZE=5    MAXLENGTH=10    VALUE=\"" +
                           eProfile.getErrorLogPort() + "\"></TD></TR>");

      /*
      * Trace flag
      */
      System.out
             .println("<TR><TD nowrap>Enable IBM Payment Server "
                        + "Trace  </TD><TD>"
                        + createRadioButton("TraceSetting", eProfile
                                                                    .getTraceSetting()));

      /*
      * eTill Log Path
      */
      System.out.println("<TR><TD nowrap>IBM Payment Server Log Path      "
        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"LogPath\"         "
        + "SIZE=40   MAXLENGTH=254   VALUE=\"" +
                           eProfile.getLogPath() + "\"></TD></TR>");

      /*
      * User Exit Pass Thru data
      */

      System.out
             .println("<TR><TD nowrap>User Exit Pass Thru Data         "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"UserExitPassThru\""
                        + "SIZE=40   MAXLENGTH=200   VALUE=\""
                        + displayString(eProfile.getUserExitPassThru()) + "\"></TD></TR>");

      // --------------------
      // HIDDEN/SPECIAL PASS-THRU FIELDS:
      // --------------------
      System.out.println("</TABLE>");
      // The name is shown as plain text and also carried in a hidden field. The UPDATE branch does
      // not read that hidden field; it updates the record fetched from the database instead.
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"eTillName\"  VALUE=\""
        + eProfile.getTillName() + "\">");
      // A hidden ACTION replaces the clicked button's value, so submitting this form always means
      // UPDATE.
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\""
        + ACTION_UPDATE + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"  VALUE=\""
        + "ETILL" + "\">");

      // --------------------
      // End of Form
      // --------------------
      System.out.println("<br>");
      System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Update Configuration"
        + "\">");
      // EndForm closes the form that was opened above and adds the connection fields.
      EndForm();
      EndPage();
    }

    // The ETILL handler has branches only for View/Update, UPDATE, Create and Delete. ADD or
    // DELETE2 with PROFILE=ETILL prints nothing after the header.
    if (cgi.get( ACTION ).equals( ACTION_UPDATE ))
    {
      try
      {
        // Compares each pair of the three ports. Example: Admin 8000, Payment 8001, ErrorLog 8000
        // gives false, false, true, so the request stops with the conflict page and nothing is
        // written.
        if (cgi.getInt("AdminAPIPort") == cgi.getInt("PaymentAPIPort") ||
            cgi.getInt("PaymentAPIPort") == cgi.getInt("ErrorLogPort") ||
            cgi.getInt("ErrorLogPort") == cgi.getInt("AdminAPIPort"))
        {
          // The conflict page is a complete document, and the process exits before the profile
          // object is changed.
          BeginPage("IBM Payment Server Configuration Error");
          System.out.println("<p>ERROR: Port numbers conflict.");
          System.out
                 .println("<p>Port numbers must be unique.");
          System.out
                 .println("<p>Please go back and verify all port numbers are different.");
          EndPage();
          // Exiting here leaves the database untouched; the user goes back and changes a port.
          System.exit(0);
        }
      }
      catch (IllegalArgumentException e)
      {
        // An IllegalArgumentException raised while reading or comparing the port fields is shown
        // with its message. NumberFormatException is a subclass, so it is caught here too.
        BeginPage("IBM Payment Server Configuration Error");
        System.out.println("<p>ERROR: " + e.getMessage());
        System.out
               .println("<p>Please go back and change values appropriately.");
        EndPage();
        System.exit(0);
      }

      // All values are copied into the object before updateConfigRecord is called. A setter that
      // rejects its value exits through the catch below, so a partial change never reaches the
      // database.
      try
      {
        // --------------------
        // Transfer modified data into object:
        // --------------------
        eProfile.setAdminAPIPort(cgi.getInt("AdminAPIPort"));
        eProfile.setPaymentAPIport(cgi.getInt("PaymentAPIPort"));
        eProfile.setErrorLogPort(cgi.getInt("ErrorLogPort"));
        // TraceSetting arrives as the 1 or 0 from createRadioButton and is narrowed to short for
        // the setter.
        eProfile.setTraceSetting((short)cgi.getInt("TraceSetting"));
        eProfile.setLogPath(cgi.get("LogPath"));
        eProfile.setUserExitPassThru(cgi.get("UserExitPassThru"));
      }
      catch (IllegalArgumentException e)
      {
        BeginPage("IBM Payment Server Configuration Error");
        System.out.println("<p>ERROR: " + e.getMessage());
        System.out
               .println("<p>Please go back and change values appropriately.");
        EndPage();
        System.exit(0);
      }

      // --------------------
      // Update the database
      // --------------------

      try
      {
        // Writes the object's current values. A failure is printed as text, and the confirmation
        // page below is still printed from the object's values.
        eProfile.updateConfigRecord();
      }
      catch (Exception e)
      {
        // Printed before BeginPage, so this text comes ahead of the <HTML> tag of the confirmation
        // page.
        System.out.println("Update of the IBM Payment Server Profile "
          + "failed");
        System.out.println( e.toString());
      }

      // --------------------
      // Display Confirmation Screen
      // --------------------
      BeginPage("IBM Payment Server Configuration Confirmation");
      // The confirmation shows the values held by the object after the setters, not values read
      // back from the database.
      System.out.println("<h2>Updated IBM Payment Server Configuration for "
        + "Database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
      System.out.println("<TR><TD COLSPAN=2><B>IBM Payment Server Profile "
        + "Information   </B></TD></TR>");
      System.out
             .println("<TR><TD nowrap>IBM Payment Server Name           "
                        + "</TD><TD>"
                        + eProfile.getTillName()
                        + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Administration API Port Number    "
        + "</TD><TD>" +
                           eProfile.getAdminAPIPort() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Payment API Port Number           "
        + "</TD><TD>" +
                           eProfile.getPaymentAPIport() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Error Logging Port Number         "
        + "</TD><TD>" +
                           eProfile.getErrorLogPort() + "</TD></TR>");
      // Shows the saved trace flag as Yes or No text instead of radio buttons.
      System.out
             .println("<TR><TD nowrap>Enable eTill Trace                "
                        + "</TD><TD>"
                        + createRadioText(eProfile.getTraceSetting())
                        + "</TD></TR>");
      System.out.println("<TR><TD nowrap>IBM Payment Server Log Path       "
        + "</TD><TD>" +
                           eProfile.getLogPath() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>User Exit Pass Thru Data          "
        + "</TD><TD>" +
                           eProfile.getUserExitPassThru() + "</TD></TR>");
      System.out.println("</TABLE>");
      // The confirmation page has no form of its own. The only way forward is the menu button.
      MainMenuButton("Main Configuration Menu");
      EndPage();
    }

    // --------------------
    // Display Error Screen (because User tried to Create)
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_CREATE ))
    {
      // Create is refused because the profile is a single record. The page explains this and ends
      // without exiting, so the constructor returns normally.
      BeginPage("IBM Payment Server Configuration Error");
      System.out.println("<h2>Error!</h2>");
      System.out.println("<p>");
      System.out
             .println("You tried to create an IBM Payment Server Profile.");
      System.out
             .println("That is not allowed - there is only 1 IBM Payment "
                        + "Server Profile per IBM Payment Server.");
      System.out.println("<p>");
      System.out
             .println("Go back and select <b><i>View/Update</b></i> to "
                        + "Configure the IBM Payment Server Profile.");
      EndPage();
    }

    // --------------------
    // Display Error Screen (because User tried to Delete)
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Delete is refused in the same way. Nothing is changed in the database.
      BeginPage("IBM Payment Server Configuration Error");
      System.out.println("<h2>Error!</h2>");
      System.out.println("<p>");
      System.out.println("You tried to delete the IBM Payment Server Profile.");
      System.out
             .println("That is not allowed.  The IBM Payment Server Profile "
                        + "cannot be deleted.");
      System.out.println("<p>");
      System.out
             .println("Go back and select <b><i>View/Update</b></i> to "
                        + "Configure the IBM Payment Server Profile.");
      EndPage();

    }

  }

  /**
   *******************************************************************************
   * Method to construct the Sysplex Configuration Form
   *******************************************************************************
   */
  private void ConfigureSysplex()
    throws  SQLException
  {

    // --------------------
    // Load the sysplex profile
    // --------------------
    PlatformCode.getMyPlatform().mySysplexSetupForGUI();

    // --------------------
    // Display Update Screen (View/Update)
    // --------------------

    if (cgi.get( ACTION ).equals( ACTION_READ ) )
    {
      // Reading the six values and printing the form share one try. An exception from any getter
      // prints a one-line message, and whatever part of the page was already written stays in
      // place.
      try
      {
        BeginPage("IBM Payment Server Sysplex Configuration Update");
        // --------------------
        // Get needed field information
        // --------------------
        String sysplexFlag = PlatformCode.getMyPlatform().mygetSysplexFlag();
        // The values are read before the form is printed and come from the state loaded by
        // mySysplexSetupForGUI at the start of the method.
        String commType = PlatformCode.getMyPlatform().mygetCommType();
        String payGroup = PlatformCode.getMyPlatform().mygetPaymentGroupName();
        String adminHost = PlatformCode.getMyPlatform().mygetAdminHostname();
        String ndHost = PlatformCode.getMyPlatform().mygetNDHostname();
        String plexName = PlatformCode.getMyPlatform().mygetPlexName();
  
        // Unlike the other forms, these six text inputs take their VALUE from the getters without
        // displayString, so a null shows as the text "null".
        System.out
               .println("<h2>IBM Payment Server Sysplex Configuration for "
                          + "database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
  
        System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
        System.out.println("Enter the following information, then select <strong>Update "
          + "Configuration</strong>.");
        System.out.println("<p>");
        System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
        System.out.println("<TR><TD COLSPAN=2><B>IBM Payment Server Sysplex "
          + "Information       </B></TD></TR>");
  
        /*
        * sysplex Flag
        */
        System.out
               .println("<TR><TD nowrap>Sysplex Flag   "
                          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"SysplexFlag\"    "
                          + "SIZE=5    MAXLENGTH=3    VALUE=\"" +
                            sysplexFlag + "\"></TD></TR>");
  
        /*
        * communication type
        */
        System.out
               .println("<TR><TD nowrap>Communication Type   "
                          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"CommType\"    "
                          + "SIZE=5    MAXLENGTH=4    VALUE=\"" +
                            commType + "\"></TD></TR>");
  
        /*
        * Payment Group Name
        */
        System.out
               .println("<TR><TD nowrap>Payment Group Name         "
                          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"PaymentGroup\"  "
                          + "SIZE=30   MAXLENGTH=255   VALUE=\"" +
                            payGroup + "\"></TD></TR>");
  
        /*
        * Administrator Host Name
        */
        System.out
               .println("<TR><TD nowrap>Administrator Host Name       "
                          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AdminHostname\"    "
                          + "SIZE=30   MAXLENGTH=255   VALUE=\"" +
                            adminHost + "\"></TD></TR>");
  
        /*
        * net Dispatcher Host Name
        */
        System.out
               .println("<TR><TD nowrap>net Dispatcher Host Name       "
                          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"NDHostname\"    "
                          + "SIZE=30   MAXLENGTH=255   VALUE=\"" +
                            ndHost + "\"></TD></TR>");
  
        /*
        * Plex Name
        */
        System.out
               .println("<TR><TD nowrap>Plex Name                      "
                          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"PlexName\"    "
                          + "SIZE=30   MAXLENGTH=255   VALUE=\"" +
                            plexName + "\"></TD></TR>");
  
        // --------------------
        // HIDDEN/SPECIAL PASS-THRU FIELDS:
        // --------------------
        System.out.println("</TABLE>");
        // The form posts UPDATE with PROFILE=SYSPLEX. The UPDATE branch reads the six named inputs
        // by exactly the NAME values used above.
        System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\"" +
                             ACTION_UPDATE + "\">");
        System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"  VALUE=\"" +
                             "SYSPLEX" + "\">");
  
        // --------------------
        // End of Form
        // --------------------
        System.out.println("<br>");
        System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Update Configuration" +
                             "\">");
        // EndForm adds the connection fields and closes this form.
        EndForm();
        EndPage();
      }
      catch (Exception e)
      {
        // Printed in place of the rest of the page when the sysplex values could not be read.
        System.out
               .println("Could not retrieve TCPIP host name for admin");
        System.out.println( e.toString());
      }
    }

    // UPDATE copies the six fields, writes them, and then reads them back for the confirmation.
    // The three steps must stay in this order for the page to show the saved state.
    if (cgi.get( ACTION ).equals( ACTION_UPDATE ))
    {
      // convertString turns each blank input into null before it reaches its setter. An exception
      // from a setter shows an error page and exits before myUpdateSysplex is called.
      try
      {
        // --------------------
        // Transfer modified data into object:
        // --------------------
        PlatformCode.getMyPlatform().mysetSysplexFlag(convertString(cgi.get("SysplexFlag")));
        PlatformCode.getMyPlatform().mysetCommType(convertString(cgi.get("CommType")));
        PlatformCode.getMyPlatform().mysetPaymentGroupName(convertString(cgi.get("PaymentGroup")));
        PlatformCode.getMyPlatform().mysetAdminHostname(convertString(cgi.get("AdminHostname")));
        PlatformCode.getMyPlatform().mysetNDHostname(convertString(cgi.get("NDHostname")));
        PlatformCode.getMyPlatform().mysetPlexName(convertString(cgi.get("PlexName")));
      }
      catch (Exception e)
      {
        // Uses getMessage, which may be null; in that case the page shows "ERROR: null".
        BeginPage("IBM Payment Server Sysplex Configuration Error");
        System.out.println("<p>ERROR: " + e.getMessage());
        System.out
               .println("<p>Please go back and change values appropriately.");
        EndPage();
        System.exit(0);
      }

      // --------------------
      // Update the database
      // --------------------

      try
      {
        // Writes the values set above. A failure is printed, and the confirmation still follows.
        PlatformCode.getMyPlatform().myUpdateSysplex();
      }
      catch (Exception e)
      {
        System.out.println("Update of the Sysplex Profile "
          + "failed");
        System.out.println( e.toString());
      }

      // --------------------
      // Display Confirmation Screen
      // --------------------
      try
      {
        // The confirmation reads each value back through the platform getters, so it shows what
        // the platform object holds after the setters.
        BeginPage("IBM Payment Server Sysplex Configuration Confirmation");
        System.out
               .println("<h2>Updated IBM Payment Server Sysplex Configuration "
                          + "for Database " + htmlEscape(cgi.get("DATABASE"))
                          + "</h2>");
        System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
        System.out.println("<TR><TD COLSPAN=2><B>Sysplex Profile "
          + "Information   </B></TD></TR>");
        System.out.println("<TR><TD nowrap>Sysplex Flag                "
                             + "</TD><TD>"
                             + PlatformCode.getMyPlatform().mygetSysplexFlag()
                             + "</TD></TR>");
        System.out.println("<TR><TD nowrap>Communication Type          "
                             + "</TD><TD>"
                             + PlatformCode.getMyPlatform().mygetCommType()
                             + "</TD></TR>");
        System.out.println("<TR><TD nowrap>Payment Group Name          "
                             + "</TD><TD>"
                             + PlatformCode.getMyPlatform().mygetPaymentGroupName()
                             + "</TD></TR>");
        System.out.println("<TR><TD nowrap>Administrator Hostname      "
                             + "</TD><TD>"
                             + PlatformCode.getMyPlatform().mygetAdminHostname()
                             + "</TD></TR>");
        System.out.println("<TR><TD nowrap>Net Dispatcher Hostname     "
                             + "</TD><TD>"
                             + PlatformCode.getMyPlatform().mygetNDHostname()
                             + "</TD></TR>");
        System.out.println("<TR><TD nowrap>Plex Name                   "
                             + "</TD><TD>"
                             + PlatformCode.getMyPlatform().mygetPlexName()
                             + "</TD></TR>");
        System.out.println("</TABLE>");
        MainMenuButton("Main Configuration Menu");
        EndPage();
      }
      catch (Exception e)
      {
        System.out
               .println("Could not retrieve TCPIP host name for admin");
        System.out.println( e.toString());
      }
    }

    // --------------------
    // Display Error Screen (because User tried to Create)
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_CREATE ))
    {
      // Create is refused for the single Sysplex profile, and the page ends without exiting.
      BeginPage("IBM Payment Server Sysplex Configuration Error");
      System.out.println("<h2>Error!</h2>");
      System.out.println("<p>");
      System.out
             .println("You tried to create an IBM Payment Server Sysplex Profile.");
      System.out
             .println("That is not allowed - there is only 1 IBM Payment "
                        + "Server Sysplex Profile per IBM Payment Server.");
      System.out.println("<p>");
      System.out
             .println("Go back and select <b><i>View/Update</b></i> to "
                        + "Configure the IBM Payment Server Sysplex Profile.");
      EndPage();
    }

    // --------------------
    // Display Error Screen (because User tried to Delete)
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Delete is refused, and nothing is changed.
      BeginPage("IBM Payment Server Sysplex Configuration Error");
      System.out.println("<h2>Error!</h2>");
      System.out.println("<p>");
      System.out
             .println("You tried to delete the IBM Payment Server Sysplex Profile.");
      System.out
             .println("That is not allowed.  The IBM Payment Server Sysplex Profile "
                        + "cannot be deleted.");
      System.out.println("<p>");
      System.out
             .println("Go back and select <b><i>View/Update</b></i> to "
                        + "Configure the IBM Payment Server Sysplex Profile.");
      EndPage();

    }

  }

  /**
   *******************************************************************************
   * Method to configure the SET Configuration Form
   *******************************************************************************
   */
  private void ConfigureSET()
    throws  SQLException
  {
    // --------------------
    // LOCAL VARIABLES
    // --------------------
    SETProfile                    s = null;

    // --------------------
    // create the new OBJECT
    // --------------------
    s = new SETProfile();

    // --------------------
    // retrieve SET configuration Vector
    // --------------------
    try
    {
      // A retrieve failure is printed and the method goes on. The getter below returns the record
      // held by SETProfile.
      SETProfile.retrieveConfigRecords();
    }
    catch (Exception e)
    {
      // The process is not ended here, unlike the list handlers, which exit on a retrieve failure.
      System.out.println("retrieve of SET Profile failed");
      System.out.println( e.toString());
    }

    // return a pointer to the SET profile
    s = SETProfile.getConfigRecord();

    // --------------------
    // Display Update Screen (View/Update)
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_READ ))
    {
      // The edit form posts back PROFILE=SET with ACTION=UPDATE. Every NAME in it is the exact key
      // the UPDATE branch passes to cgi.get, including the mixed case in names such as SETDbname
      // and HardWareCryptoPassword.
      BeginPage("SET Configuration Update");
      System.out.println("<h2>SET Configuration for database "
        + htmlEscape(cgi.get("DATABASE")) + "</h2>");

      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("Enter the following information, then select <strong>Update "
        + "Configuration</strong>.");

      System.out.println("<p>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
      System.out.println("<TR><TD COLSPAN=2><B>SET Profile "
        + "Information         </B></TD></TR>");

      /*
      * Payment System Name
      */
      System.out
             .println("<TR><TD nowrap>Payment System Name  </TD><TD>"
                        + s.getPaymentSystemName() + "</TD></TR>");

      /*
      * Payment Port number
      */
      System.out
             .println("<TR><TD nowrap>Payment Port Number              "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"PaymentPort\"     "
                        + "SIZE=5    MAXLENGTH=10    VALUE=\""
                        + s.getPaymentPort() + "\"></TD></TR>");

      /*
      * MIME type
      */
      System.out
             .println("<TR><TD nowrap>Wakeup MIME Type                 "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"WakeupMIMEType\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getWakeupMIMEType()) + "\"></TD></TR>");

      /*
      * Inquiry Port number
      */
      System.out
             .println("<TR><TD nowrap>Inquiry Port Number              "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"InquiryPort\"     "
                        + "SIZE=5    MAXLENGTH=10    VALUE=\""
                        + s.getInquiryPort() + "\"></TD></TR>");

      /*
      * Trace flag
      */
      System.out.println("<TR><TD nowrap>Enable SET Trace                 "
        + "</TD><TD>"
        + createRadioButton("TraceSetting", s.getTraceSetting()));

      /*
      * Database Type
      */
      System.out
             .println("<TR><TD nowrap>SET Database Type                "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"SETDbType\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getSETDBTYPE()) + "\"></TD></TR>");

      /*
      * Flat File Path
      */
      System.out
             .println("<TR><TD nowrap>SET Flat File Path                 "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"SETFlatFilePath\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getSETFlatFilePath()) + "\"></TD></TR>");

      /*
      * Database Name
      */
      System.out
             .println("<TR><TD nowrap>SET Database Name                "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"SETDbname\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getSETDBName()) + "\"></TD></TR>");

      /*
      * Database Owner
      */
      System.out
             .println("<TR><TD nowrap>SET Database Owner                "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"SETDbowner\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getSETDBOwner()) + "\"></TD></TR>");

      /*
      * Database uid
      */
      System.out
             .println("<TR><TD nowrap>SET Database User ID                "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"SETDBUID\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getSETDBPUID()) + "\"></TD></TR>");

      /*
      * Database password
      */
      System.out
             .println("<TR><TD nowrap>SET Database Password                "
                        + "</TD><TD><INPUT TYPE=\"password\"  NAME=\"SETPASSWORD\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getSETDBPassword()) + "\"></TD></TR>");


      /*
      * Certificate Database Type
      */
      System.out
             .println("<TR><TD nowrap>Certificate Database Type                "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"CertDBType\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getCertDBType()) + "\"></TD></TR>");

      /*
      * Certificate Flat File Path
      */
      System.out
             .println("<TR><TD nowrap>Certificate Flat File Path                 "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"CertFlatFilePath\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getCertFlatFilePath()) + "\"></TD></TR>");


      /*
      * Certificate Database Name
      */
      System.out
             .println("<TR><TD nowrap>Certificate Database Name                "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"CertDbname\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getCertDBName()) + "\"></TD></TR>");

      /*
      * Certificate Database Owner
      */
      System.out
             .println("<TR><TD nowrap>Certificate Database Owner                "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"CertDbOwner\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getCertDBOwner()) + "\"></TD></TR>");

      /*
      * Certificate Database User id
      */
      System.out
             .println("<TR><TD nowrap>Certificate Database User ID                 "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"CertDBUID\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getCertDBUID()) + "\"></TD></TR>");     

      /*
      * Certificate Database Password
      */
      System.out
             .println("<TR><TD nowrap>Certificate Database Password                "
                        + "</TD><TD><INPUT TYPE=\"password\"  NAME=\"CertDbPassword\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getCertDBPassword()) + "\"></TD></TR>");

      /*
      * Certificate Password
      */
      System.out
             .println("<TR><TD nowrap>Certificate Password                "
                        + "</TD><TD><INPUT TYPE=\"password\"  NAME=\"CertPassWord\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getCertPassword()) + "\"></TD></TR>");

      /*
      * Crypto Card User ID
      */
      System.out
             .println("<TR><TD nowrap>Hardware Crypto User ID                 "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"HardwareCryptoID\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getHardwareCryptoID()) + "\"></TD></TR>");

      /*
      * Crypto Card User Password
      */
      System.out
             .println("<TR><TD nowrap>Hardware Crypto User Password                 "
                        + "</TD><TD><INPUT TYPE=\"password\"  NAME=\"HardWareCryptoPassword\"  "
                        + "SIZE=40    MAXLENGTH=100    VALUE=\""
                        + displayString(s.getHardwareCryptoPassword()) + "\"></TD></TR>");

      // Closes the table. The password inputs above are of type password, but their VALUE
      // attributes contain the stored passwords, so the page source carries them.
      System.out.println("</TABLE>");

      // --------------------
      // HIDDEN/SPECIAL PASS-THRU FIELDS:
      // --------------------
      System.out
             .println("<INPUT TYPE=\"hidden\" NAME=\"PaymentSystemName\"  VALUE=\""
                        + s.getPaymentSystemName() + "\">");
      // A hidden ACTION makes submitting this form always mean UPDATE. The PaymentSystemName
      // hidden field above is not read by the UPDATE branch.
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\""
        + ACTION_UPDATE + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"  VALUE=\""
        + "SET" + "\">");

      // --------------------
      // End of Form
      // --------------------
      System.out.println("<br>");
      System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Update Configuration"
        + "\">");
      EndForm();
      EndPage();
    }

    // UPDATE checks the ports, copies the fields, writes the record and then shows a confirmation
    // in which every password is masked.
    if (cgi.get( ACTION ).equals( ACTION_UPDATE ))
    {
      /*
      * check see If Payment Port Number and Inquiry Port
      * Number are the same
      *
      */

      if (cgi.getInt("PaymentPort") == cgi.getInt("InquiryPort"))
      {
        // Example: Payment 5000 and Inquiry 5000 are equal, so this error page is shown and the
        // process exits before any setter runs. This comparison sits outside the try below, so a
        // non-numeric port is not handled by that catch.
        BeginPage("IBM Payment Server Configuration Error");
        System.out.println("<p>ERROR: Payment Port must be different than "
          + "Inquiry Port.");
        System.out.println("<p>Please go back and change one of the values.");
        EndPage();
        System.exit(0);
      }

      // Text fields go through convertString, so blank inputs become null. The two ports and the
      // trace flag are read as numbers.
      try
      {
        // --------------------
        // Transfer modified data into object:
        // --------------------
        s.setPaymentPort(cgi.getInt("PaymentPort"));
        s.setWakeupMIMEType(convertString(cgi.get("WakeupMIMEType")));
        s.setInquiryPort(cgi.getInt("InquiryPort"));
        s.setTraceSetting((short)cgi.getInt("TraceSetting"));
        // The crypto user ID and password come from the two hardware crypto inputs, whose NAMEs
        // differ in the case of the W.
        s.setHardwareCryptoID(convertString(cgi.get("HardwareCryptoID")));
        s.setHardwareCryptoPassword(convertString(cgi.get("HardWareCryptoPassword")));

        s.setCertFlatFilePath(convertString(cgi.get("CertFlatFilePath")));
        s.setCertDBUID(convertString(cgi.get("CertDBUID")));
        s.setCertDBPassword(convertString(cgi.get("CertDbPassword")));
        s.setCertDBName(convertString(cgi.get("CertDbname")));
        s.setCertDBOwner(convertString(cgi.get("CertDbOwner")));

        s.setSETFlatFilePath(convertString(cgi.get("SETFlatFilePath")));
        s.setSETDBPassword(convertString(cgi.get("SETPASSWORD")));
        s.setSETDBUID(convertString(cgi.get("SETDBUID")));
        s.setSETDBName(convertString(cgi.get("SETDbname")));
        s.setSETDBOwner(convertString(cgi.get("SETDbowner")));

        s.setCertPassword(convertString(cgi.get("CertPassWord")));
        s.setSETDBTYPE(convertString(cgi.get("SETDbType")));
        s.setCertDBType(convertString(cgi.get("CertDBType")));

      }
      catch (IllegalArgumentException e)
      {
        BeginPage("IBM Payment Server Configuration Error");
        System.out.println("<p>ERROR: " + e.getMessage());
        System.out
               .println("<p>Please go back and change values appropriately.");
        EndPage();
        System.exit(0);
      }

      // --------------------
      // Update the database
      // --------------------

      try
      {
        // Writes the whole SET record. A failure is printed, and the confirmation page still
        // follows.
        s.updateConfigRecord();
      }
      catch (Exception e)
      {
        System.out.println("update of SET Profile failed");
        System.out.println( e.toString());
      }

      // --------------------
      // Display Confirmation Screen
      // --------------------
      BeginPage("SET Configuration Confirmation");
      // The confirmation prints the object's values. Null text fields show as "null" here, because
      // these lines do not use displayString.
      System.out.println("<h2>Updated SET Configuration for Database "
        + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
      System.out.println("<TR><TD COLSPAN=2><B>SET Profile "
        + "Information     </B></TD></TR>");
      System.out.println("<TR><TD nowrap>Payment System Name               "
        + "</TD><TD>" +
                           s.getPaymentSystemName() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Payment Port Number               "
        + "</TD><TD>" +
                           s.getPaymentPort() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Wakeup MIME Type                  "
        + "</TD><TD>" +
                           s.getWakeupMIMEType() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Inquiry Port Number               "
        + "</TD><TD>" +
                           s.getInquiryPort() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Enable SET Trace                  "
        + "</TD><TD>"
        + createRadioText(s.getTraceSetting()) + "</TD></TR>");

      System.out.println("<TR><TD nowrap>SET Database Type                 "
        + "</TD><TD>" +
                           s.getSETDBTYPE() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>SET Flat File Path                 "
        + "</TD><TD>" +
                           s.getSETFlatFilePath() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>SET Database Name                 "
        + "</TD><TD>" +
                           s.getSETDBName() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>SET Database Owner                "
        + "</TD><TD>" +
                           s.getSETDBOwner() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>SET Database User ID              "
        + "</TD><TD>" +
                           s.getSETDBPUID() + "</TD></TR>");
      // HidePassword prints one '*' per character, so only the length of the password is shown. An
      // empty or null password comes back as null and prints as "null".
      System.out
             .println("<TR><TD nowrap>SET Database Password                      "
                        + "</TD><TD>"
                        + HidePassword(s.getSETDBPassword()) + "</TD></TR>");

      System.out.println("<TR><TD nowrap>Certificate Database Type         "
        + "</TD><TD>" +
                           s.getCertDBType() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Certificate Flat File Path        "
        + "</TD><TD>" +
                           s.getCertFlatFilePath() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Certificate Database Name         "
        + "</TD><TD>" +
                           s.getCertDBName() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Certificate Database User ID        "
        + "</TD><TD>" +
                           s.getCertDBUID() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Certificate Database owner        "
        + "</TD><TD>" +
                           s.getCertDBOwner() + "</TD></TR>");
      System.out
             .println("<TR><TD nowrap>Certificate DataBase User password     "
                        + "</TD><TD>"
                        + HidePassword(s.getCertDBPassword()) + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Certificate Password              "
        + "</TD><TD>" +
                           HidePassword(s.getCertPassword()) + "</TD></TR>");

      System.out.println("<TR><TD nowrap>Hardware Crypto User ID                "
        + "</TD><TD>" +
                           s.getHardwareCryptoID() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Hardware Crypto User Password          "
        + "</TD><TD>" +
                           HidePassword(s.getHardwareCryptoPassword()) + "</TD></TR>");

      System.out.println("</table>");
      MainMenuButton("Main Configuration Menu");
      EndPage();
    }

    // --------------------
    // Display Error Screen (because User tried to Create)
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_CREATE ))
    {
      // Create is refused for the single SET profile.
      BeginPage("SET Configuration Error");
      System.out.println("<h2>Error!</h2>");
      System.out.println("<p>");
      System.out
             .println("You tried to create a SET Profile.");
      System.out
             .println("That is not allowed - there is only 1 SET "
                        + "Profile per IBM Payment Server.");
      System.out.println("<p>");
      System.out
             .println("Go back and select <b><i>View/Update</b></i> to "
                        + "Configure the SET Profile.");
      EndPage();
    }

    // --------------------
    // Display Error Screen (because User tried to Delete)
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Delete is refused for the single SET profile, and nothing is changed.
      BeginPage("SET Configuration Error");
      System.out.println("<h2>Error!</h2>");
      System.out.println("<p>");
      System.out.println("You tried to delete the SET Profile.");
      System.out
             .println("That is not allowed.  The SET Profile cannot "
                        + "be deleted.");
      System.out.println("<p>");
      System.out
             .println("Go back and select <b><i>View/Update</b></i> to "
                        + "Configure the SET Profile.");
      EndPage();

    }

  }

  /**
   *******************************************************************************
   * Method to construct the Payment System Configuration Form
   *******************************************************************************
   */
  private void ConfigurePaymentSystem()
    throws  SQLException
  {
    // m and ps hold the merchant and payment system key. Where they come from depends on the
    // action; they stay null for Create.
    String                    m  = null;
    String                    ps = null;
    PaymentSystemProfile      p  = null;

    // --------------------
    // Get the key fields
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // View/Update and Delete come from the main menu, so the key is the selected option text
      // split by parseProfileKeys.
      parseProfileKeys(cgi.get("PAYSYSKEY"));
      m = key1;
      ps = key2;
    }

    else if (cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ) ||
            cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      // UPDATE, ADD and DELETE2 come from forms printed by this method, so the key arrives in the
      // MerchantNumber and PaymentSystemName fields.
      m = cgi.get("MerchantNumber");
      ps = cgi.get("PaymentSystemName");

    }

    /*
    * Check to see if values for keys can be found
    */
    if (cgi.get( ACTION ).equals( ACTION_CREATE ) == false)
    {
      // Rejects every non-Create request that has no complete key. For example, an option text
      // without a slash leaves key2 null and ends here.
      if (m == null || ps == null)
      {
        System.out.println("<p>ERROR: During Payment System Profile "
          + "Configuration, could not determine keys.  Action = " +
                           htmlEscape(cgi.get( ACTION )) + ".  Ended up with Merchant key = "
          + htmlEscape(m) + " and Payment System key = " + htmlEscape(ps));
        System.exit(0);
      }
    }
    /*
    * if the action is create or add
    * add, create a new Payment System Profile object
    * (just so it goes somewhere)
    */
    if (cgi.get( ACTION ).equals( ACTION_CREATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ))
    {
      // Create and ADD need an object that is not yet in the database. Create uses it only for the
      // form; ADD fills in its keys below.
      p = new PaymentSystemProfile();
    }

    /*
    * lookup existing object
    * if TRY to delete or update, retrieve the vector, then match the keys
    */

    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
            cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      // View/Update, UPDATE and DELETE2 work on an existing record, so the list is loaded and
      // searched by key. Delete only asks for confirmation and does no lookup.
      try
      {
        // --------------------
        // Get data
        // --------------------
        PaymentSystemProfile.retrieveConfigRecords();
      }
      catch (Exception e)
      {
        System.out.println("retrieve of Payment System Profiles failed");
        System.out.println( e.toString());
        System.exit(0);
      }

      // Returns null when no loaded record has this merchant and payment system pair. The check
      // below turns that into an error page.
      p = PaymentSystemProfile.lookupWithKeys(m, ps);
    }

    // Delete is excluded because p is still null on that path, and the delete confirmation needs
    // only m and ps.
    if (cgi.get( ACTION ).equals( ACTION_DELETE ) == false)
    {
      if (p == null)
      {
        System.out.println("<p>ERROR: Payment System Profile for Merchant "
          + htmlEscape(m) + " and Payment System " + htmlEscape(ps) + " not found"
          + " Action = " + htmlEscape(cgi.get( ACTION )) );
        System.exit(0);
      }
    }
    /*
    * Display the form for a new record or an existing record
    */



    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_CREATE ))
    {
      // View/Update and Create share one form. The blocks below choose the heading, the way the
      // keys are shown and the hidden ACTION.
      BeginPage("Update Payment System Profile");

      /*
      * set the header information based on whether it is a update or add
      */

      if (cgi.get( ACTION ).equals( ACTION_READ ))
      {
        System.out
               .println("<h2>Update an Existing Payment System profile for "
                          + "database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      }
      if (cgi.get( ACTION ).equals( ACTION_CREATE ) )
      {
        System.out.println("<h2>Create a new Payment System profile for "
          + "database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      }

      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("Enter the following information, then select <strong>Update "
        + "Configuration</strong>.");
      System.out.println("<p>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");

      System.out.println("<TR><TD COLSPAN=2><B>Payment System Profile "
        + "Information         </B></TD></TR>");

      /*
      * Display Payment System Key for View/Update
      */
      if (cgi.get( ACTION ).equals( ACTION_READ ))
      {
        // For View/Update the keys cannot be changed. They are shown as text and posted back in
        // the hidden fields below.
        System.out
               .println("<TR><TD nowrap>Merchant Number      </TD><TD>"
                          + m + "</TD></TR>");
        System.out
               .println("<TR><TD nowrap>Payment System Name  </TD><TD>"
                          + ps + "</TD></TR>");

      }

      /*
      * Enter Merchant Number and Payment System Name for Create
      */
      if (cgi.get( ACTION ).equals( ACTION_CREATE ) )
      {
        // For Create the keys are empty text inputs. Their NAMEs are the fields the ADD branch
        // reads.
        System.out.println("<TR><TD nowrap>Merchant Number                "
          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"MerchantNumber\"        "
          + "SIZE=9   MAXLENGTH=9    VALUE=\"" + "" + "\"></TD></TR>");

        System.out.println("<TR><TD nowrap>Payment System Name            "
          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"PaymentSystemName\"   "
          + "SIZE=40   MAXLENGTH=100   VALUE=\"" + "" + "\"></TD></TR>");

      }

      // --------------------
      // HIDDEN/SPECIAL PASS-THRU FIELDS:
      // --------------------
      System.out.println("</TABLE>");

      // The existing keys are posted back with ACTION=UPDATE so the next request can find the
      // record again.
      if (cgi.get( ACTION ).equals( ACTION_READ ))
      {
        System.out
               .println("<INPUT TYPE=\"hidden\" NAME=\"MerchantNumber\"  VALUE=\""
                          + m + "\">");
        System.out
               .println("<INPUT TYPE=\"hidden\" NAME=\"PaymentSystemName\"  VALUE=\""
                          + ps + "\">");
        System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\""
          + ACTION_UPDATE + "\">");
      }

      // A create form posts ADD. The key check on that next request requires both inputs to be
      // filled in.
      if (cgi.get( ACTION ).equals( ACTION_CREATE ) )
      {
        System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\""
          + ACTION_ADD + "\">");

      }

      // Both form variants post back to this handler.
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"     VALUE=\""
        + "PAYSYS" + "\">");

      // --------------------
      // End of Form
      // --------------------
      System.out.println("<br>");
      System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Update Configuration"
        + "\">");
      EndForm();
      EndPage();
    }

    /*
    * Update or Add a Payment System Profile
    */




    if (cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ))
    {

      // Only ADD copies form values into the object and writes it. For UPDATE this block calls no
      // setter and makes no database call, and only the confirmation below is printed.
      if (cgi.get( ACTION ).equals( ACTION_ADD ))
      {
        try
        {
          // An IllegalArgumentException from either setter shows its message and exits before
          // addConfigRecord.
          p.setMerchantName(cgi.get("MerchantNumber"));
          p.setPaymentSystemName(cgi.get("PaymentSystemName"));

        }
        catch (IllegalArgumentException e)
        {
          BeginPage("IBM Payment Server Configuration Error");
          System.out.println("<p>ERROR: " + e.getMessage());
          System.out
                 .println("<p>Please go back and change values appropriately.");
          EndPage();
          System.exit(0);
        }

        // --------------------
        // Update the database
        // --------------------

        try
        {
          // Inserts the new record. A failure is printed, and the confirmation is still shown.
          p.addConfigRecord();
        }
        catch (Exception e)
        {
          System.out.println("Update or add of the Payment System Profile "
            + "failed.");
          System.out.println( e.toString());
        }
      }
      // --------------------
      // Display Confirmation Screen
      // --------------------
      BeginPage("Update Payment System Profile Confirmation");
      // Both ADD and UPDATE reach this confirmation, built from the object's getters.
      System.out.println("<h2>Updated Payment System Profile for Database "
        + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
      System.out.println("<TR><TD COLSPAN=2><B>Payment System Profile "
        + "Information</B></TD></TR>");
      System.out.println("<TR><TD nowrap>Merchant Number                  "
        + "</TD><TD>" +
                           p.getMerchantName() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Payment System Name              "
        + "</TD><TD>" +
                           htmlEscape(p.getPaymentSystemName()) + "</TD></TR>");
      System.out.println("</TABLE>");
      MainMenuButton("Main Configuration Menu");
      EndPage();
    }

    /*
    * Delete a Payment System
    */
    if (cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Delete only asks for confirmation. The key goes into hidden fields, and ACTION=DELETE2
      // makes the next request perform the delete.
      BeginPage("Delete Payment System Profile");
      System.out.println("<h2>Delete Payment System Profile "
        + "Confirmation</h2>");
      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("<p>");
      System.out
             .println("Click <strong>Delete Confirmation</strong> below to "
                        + "delete the profile for <p>Merchant = " + htmlEscape(m)
                        + "<p>Payment System = " + htmlEscape(ps));
      // The hidden values are escaped, so a key containing quotes or '<' survives the round trip
      // unchanged.
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"MerchantNumber\"  VALUE=\""
        + htmlEscape(m) + "\">");
      System.out
             .println("<INPUT TYPE=\"hidden\" NAME=\"PaymentSystemName\"  VALUE=\""
                        + htmlEscape(ps) + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\""
        + ACTION_DELETE2 + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"     VALUE=\""
        + "PAYSYS" + "\">");
      System.out.println("<p>");
      System.out
             .println("<INPUT TYPE=\"submit\" VALUE=\"Delete Confirmation\">");
      EndForm();
      EndPage();
    }

    // DELETE2 deletes the record found by lookupWithKeys. The p == null check above has already
    // ended the request if it was missing.
    if (cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      try
      {
        // --------------------
        // delete Data
        // --------------------
        p.deleteConfigRecord();
      }
      catch (Exception e)
      {
        System.out.println("delete of Payment System Profile failed");
        System.out.println( e.toString());
      }

      // This success page is printed after the delete call whether or not that call threw. A
      // failure appears only as the text printed above it.
      BeginPage("Delete Payment System Profile");
      System.out.println("<h2>Payment System Profile Successfully "
                           + "Deleted</h2>"
                           + "<p>Merchant = " +
                           htmlEscape(m) + "<p>Payment System  = " + htmlEscape(ps));
      MainMenuButton("Main Configuration Menu");
      EndPage();
    }

  }

  /**
   *    ********************************************************************
   *    Method to return characters for password
   *    ********************************************************************
   */
  public String HidePassword( String s )
  {
    // Null and empty input both return null, so the caller's page shows "null" for them.
    if (s == null) { return null; } // null passed

    // The output has exactly as many mask characters as the input has characters.
    int    length = s.length();  // determine length of string
    String hidden = "";          // empty string - build

    String mask   = "*";         // mask character

    /**
    * run loop through each of string replacing character with mask character
    */

    if (length == 0) { return null; } // was a 0-length String passed

    // Example: "abc" becomes "***". Building the string by repeated concatenation takes time that
    // grows with the square of the length, which does not matter for short passwords.
    for (int i = 0; i < length; i = i + 1)
    {
      hidden = hidden + mask;
    }
    // The string holds only '*', which trim leaves alone, so the length does not change.
    hidden = hidden.trim();  // trim the string
    return hidden;          // return the filled string
  }


  /**
   *******************************************************************************
   * Method to configure the Acquirer Configuration Form
   *******************************************************************************
   */
  private void ConfigureAcquirer()
    throws  SQLException
  {
    // m and a are the merchant and account number key, filled according to the action in the same
    // way as in ConfigurePaymentSystem.
    String                   m  = null;
    String                   a  = null;
    AcquirerProfile          p  = null;

    // --------------------
    // Get the key fields
    // --------------------

    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Menu actions split the ACQUIRERKEY option text, with merchant first and account number
      // second.
      parseProfileKeys(cgi.get("ACQUIRERKEY"));
      m = key1;
      a = key2;
    }

    else if (cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ) ||
            cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      // Actions posted by this method's own forms carry the key in MerchantNumber and
      // AccountNumber.
      m = cgi.get("MerchantNumber");
      a = cgi.get("AccountNumber");
    }

    /*
    * Check to see if values for keys can be found
    */
    if (cgi.get( ACTION ).equals( ACTION_CREATE ) == false)
    {
      // Every action except Create needs both parts of the key, or the request ends here.
      if (m == null || a == null)
      {
        System.out.println("<p>ERROR: During Acquirer Profile Configuration, " +
                           "could not determine keys.  Action = " +
                         htmlEscape(cgi.get( ACTION )) + ".  Ended up with Merchant Name key = "
          + htmlEscape(m) + " and Account Number key = " + htmlEscape(a));
        System.exit(0);
      }
    }

    /*
    * if the action is create or add
    * add, create a new Acquirer Profile object
    * (just so it goes somewhere)
    */
    if (cgi.get( ACTION ).equals( ACTION_CREATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ))
    {
      // Create and ADD start from a new object. For Create its getters fill the form's initial
      // values.
      p = new AcquirerProfile( "123456789" );
    }

    /*
    * lookup existing object
    * if TRY to delete or update, retrieve the vector, then match the keys
    */

    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
            cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      // View/Update, UPDATE and DELETE2 load the acquirer list and look up the record. A load
      // failure ends the request.
      try
      {
        // --------------------
        // Get data
        // --------------------
        AcquirerProfile.retrieveConfigRecords();
      }
      catch (Exception e)
      {
        System.out.println("retrieve of Acquirer Profiles failed");
        System.out.println( e.toString());
        System.exit(0);
      }

      // Returns null when no record matches, which the check below reports.
      p = AcquirerProfile.lookupWithKeys(m, a);
    }

    // Delete never does a lookup, so a null p is expected only on that path.
    if (cgi.get( ACTION ).equals( ACTION_DELETE ) == false)
    {
      if (p == null)
      {
        System.out.println("<p>ERROR: Acquirer Profile for Merchant " + htmlEscape(m) +
                           ", AccountNumber" + htmlEscape(a) + " not found" +
                         " Action = " + htmlEscape(cgi.get( ACTION ))  );
        System.exit(0);
      }
    }

    /*
    * Display the form for a new record or an existing record
    */
    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_CREATE ))
    {
      // View/Update and Create share this form. The rest of this block chooses between read-only
      // keys with ACTION=UPDATE and key inputs with ACTION=ADD.
      BeginPage("Update Acquirer Profile");
      /*
      * set the header information based on whether it is a update or add
      */
      if (cgi.get( ACTION ).equals( ACTION_READ ))
      {
        System.out
               .println("<h2>Update an Existing Acquirer profile for "
                          + "database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      }
      if (cgi.get( ACTION ).equals( ACTION_CREATE ))
      {
        System.out.println("<h2>Create a new Acquirer profile for "
          + "database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      }

      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("Enter the following information, then select <strong>Update "
        + "Configuration</strong>.");
      System.out.println("<p>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");

      System.out.println("<TR><TD COLSPAN=2><B>Acquirer Profile " +
                           "Information         </B></TD></TR>");
      /*
      * Display Merchant Number and Account Number for View/Update
      */
      if (cgi.get( ACTION ).equals( ACTION_READ ))
      {
        // View/Update shows the keys from the found record as read-only text, so they cannot be
        // edited on this page.
        System.out
               .println("<TR><TD nowrap>Merchant Number     </TD><TD>"
                          + p.getMerchantName() + "</TD></TR>");
        System.out
               .println("<TR><TD nowrap>Account Number      </TD><TD>"
                          + p.getAccountNumber() + "</TD></TR>");
      }

      /*
      * Enter Merchant Number and Account Number for Create
      */
      if (cgi.get( ACTION ).equals( ACTION_CREATE ))
      {
        // Create asks for the key as two nine-character inputs. The ADD branch reads them back
        // under the same NAMEs.
        System.out
               .println("<TR><TD nowrap>Merchant Number                 "
                          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"MerchantNumber\""
                          + "    SIZE=9    MAXLENGTH=9    VALUE=\"" + "" +
                            "\"></TD></TR>");

        System.out
               .println("<TR><TD nowrap>Account Number                  "
                          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AccountNumber\""
                          + "     SIZE=9    MAXLENGTH=9    VALUE=\"" + "" +
                            "\"></TD></TR>");
      }

      /*
      * Signing Brand ID
      */
      System.out
             .println("<TR><TD nowrap>Signing Brand ID                 "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"SigningBrandID\"  "
                        + "SIZE=40    MAXLENGTH=40    VALUE=\""
                        + p.getSigningBrandID() + "\"></TD></TR>");

      /*
      * Acquirer SET Profile
      */
      System.out
             .println("<TR><TD nowrap>Acquirer SET Profile             "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AcquirerSETProfile\""
                        + "  SIZE=3    MAXLENGTH=10    VALUE=\""
                        + p.getAcquirerSETProfile() + "\"></TD></TR>");

      // The Start Time and Stop Time inputs below are minutes after midnight. Example: 9:00 AM is
      // 9 × 60 = 540 and 5:30 PM is 17 × 60 + 30 = 1050.
      System.out.println("<TR><TD nowrap><b>Business Hours"
        + "</b></TD><TD></TD></TR>");

      /*
      * Start Time
      */
      System.out
             .println("<TR><TD nowrap>Start Time (minutes since 12:00AM"
                        + ")</TD><TD>"
                        + "<INPUT TYPE=\"text\"  NAME=\"StartTime\"       "
                        + "SIZE=6     MAXLENGTH=10     VALUE=\""
                        + p.getStartTime() + "\"></TD></TR>");

      /*
      * Stop Time
      */
      System.out
             .println("<TR><TD nowrap>Stop Time  (minutes since 12:00AM"
                        + ")</TD><TD><INPUT TYPE=\"text\""
                        + "  NAME=\"StopTime\"        "
                        + "SIZE=6     MAXLENGTH=10     VALUE=\""
                        + p.getStopTime() + "\"></TD></TR>");

      /*
      * Communications
      */
      System.out.println("<TR><TD nowrap><b>Communications"
        + "</b></TD><TD></TD></TR>");

      /*
      * Gateway Host Name
      */
      System.out
             .println("<TR><TD nowrap>Gateway Host Name                "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"GatewayHostName\" "
                        + "    SIZE=40    MAXLENGTH=255    VALUE=\""
                        + p.getGatewayHostName() + "\"></TD></TR>");

      /*
      * Gateway Port Number
      */
      System.out
             .println("<TR><TD nowrap>Gateway Port Number              "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"GatewayPort\"  "
                        + "       SIZE=6     MAXLENGTH=10     VALUE=\""
                        + p.getGatewayPort() + "\"></TD></TR>");

      /*
      * Gateway Protocol
      */
      System.out
             .println("<TR><TD nowrap>Gateway Protocol                 "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"GatewayProtocol\"   "
                        + "  SIZE=40    MAXLENGTH=40     VALUE=\""
                        + p.getGatewayProtocol() + "\"></TD></TR>");

      /*
      * Maximum Number of Connections
      */
      System.out
             .println("<TR><TD nowrap>Maximum Number of Connections   "
                        + " </TD><TD><INPUT TYPE=\"text\"  NAME=\"MaxConnections\""
                        + "      SIZE=3     MAXLENGTH=10     VALUE=\""
                        + p.getMaxConnections() + "\"></TD></TR>");

      /*
      * Read Timeout
      */
      System.out.println("<TR><TD nowrap>Read Timeout (seconds)"
        + "           </TD><TD><INPUT TYPE=\"text\"  NAME=\"ReadTimeout\""
        + "  SIZE=10    MAXLENGTH=10     VALUE=\"" +
                           p.getReadTimeout() + "\"></TD></TR>");

      /*
      * Maximum Number of Immediate Retries
      */
      System.out
             .println("<TR><TD nowrap>Maximum Number of Immediate Retries</"
                        + "TD><TD><INPUT TYPE=\"text\"  NAME=\"MaxImmediateRetries\" "
                        + "         SIZE=10    MAXLENGTH=10     VALUE=\""
                        + p.getMaxImmediateRetries() + "\"></TD></TR>");

      /*
      * Delayed Rety Interval
      */
      System.out
             .println("<TR><TD nowrap>DelayedRetryInterval (minutes)     "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"DelayedRetryInterval"
                        + "\"  SIZE=10    MAXLENGTH=10     VALUE=\""
                        + p.getDelayedRetryInterval() + "\"></TD></TR>");

      /*
      * Maximum Number of Delayed Retries
      */
      System.out
             .println("<TR><TD nowrap>Maximum Number of Delayed Retries  </T"
                        + "D><TD><INPUT TYPE=\"text\"  NAME=\"MaxDelayedRetries\""
                        + "          SIZE=10    MAXLENGTH=10     VALUE=\""
                        + p.getMaxDelayedRetries() + "\"></TD></TR>");

      /*
      * Debit
      */
      System.out.println("<TR><TD nowrap><b>Debit          </b></TD><TD></TD></TR>");

      /*
      * AuthConfirm delay code
      */
      System.out
             .println("<TR><TD nowrap>AuthConfirm delay code           "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AuthConfirmCode\"   "
                        + "SIZE=10    MAXLENGTH=10     VALUE=\""
                        + p.getAuthConfirmCode() + "\"></TD></TR>");


      /*
      * AuthConfirm delay interval
      */
      System.out
             .println("<TR><TD nowrap>AuthConfirm delay time (minutes) "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AuthConfirmIntervl\" "
                        + "SIZE=10    MAXLENGTH=10     VALUE=\""
                        + p.getAuthConfirmIntervl() + "\"></TD></TR>");

      /*
      * AuthPending delay code
      */
      System.out
             .println("<TR><TD nowrap>AuthPending delay code           "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AuthPendingCode\"   "
                        + "SIZE=10    MAXLENGTH=10     VALUE=\""
                        + p.getAuthPendingCode() + "\"></TD></TR>");


      /*
      * AuthPending delay interval
      */
      System.out
             .println("<TR><TD nowrap>AuthPending delay time (minutes) "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AuthPendingIntervl\" "
                        + "SIZE=10    MAXLENGTH=10     VALUE=\""
                        + p.getAuthPendingIntervl() + "\"></TD></TR>");

      // --------------------
      // HIDDEN/SPECIAL PASS-THRU FIELDS:
      // --------------------
      System.out.println("</TABLE>");

      // The record's own key values are posted back so UPDATE finds the same record. Both UPDATE
      // and ADD also pass them to the setters.
      if (cgi.get( ACTION ).equals( ACTION_READ ))
      {
        System.out
               .println("<INPUT TYPE=\"hidden\" NAME=\"MerchantNumber\""
                          + "  VALUE=\"" + p.getMerchantName() + "\">");
        System.out
               .println("<INPUT TYPE=\"hidden\" NAME=\"AccountNumber\""
                          + "    VALUE=\"" + p.getAccountNumber() + "\">");
        System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\""
          + "        VALUE=\"" + ACTION_UPDATE + "\">");
      }

      // A create form posts ADD. That next request builds a new object and fills it from these
      // inputs.
      if (cgi.get( ACTION ).equals( ACTION_CREATE ))
      {
        System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\""
          + "         VALUE=\"" + ACTION_ADD + "\">");

      }

      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\""
        + "          VALUE=\"" + "ACQUIRER" + "\">");

      // --------------------
      // End of Form
      // --------------------
      System.out.println("<br>");
      System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Update Configuration"
        + "\">");
      EndForm();
      EndPage();
    }

    /*
    * Update or Add an Acquirer Profile
    */
    if (cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ))
    {

      // UPDATE and ADD run the same setters. On UPDATE they change the record found by lookup,
      // including the two key fields.
      try
      {
        // Any exception from a setter or from cgi.getInt, such as a blank numeric box, shows its
        // message and exits, so nothing is written.
        p.setMerchantName(cgi.get("MerchantNumber"));
        p.setAccountNumber(cgi.get("AccountNumber"));
        p.setSigningBrandID(cgi.get("SigningBrandID"));
        p.setAcquirerSETProfile(cgi.getInt("AcquirerSETProfile"));
        p.setStartTime(cgi.getInt("StartTime"));
        p.setStopTime(cgi.getInt("StopTime"));
        p.setGatewayHostName(cgi.get("GatewayHostName"));
        p.setGatewayPort(cgi.getInt("GatewayPort"));
        p.setGatewayProtocol(cgi.get("GatewayProtocol"));
        p.setMaxConnections(cgi.getInt("MaxConnections"));
        p.setReadTimeout(cgi.getInt("ReadTimeout"));
        p.setMaxImmediateRetries(cgi.getInt("MaxImmediateRetries"));
        p.setDelayedRetryInterval(cgi.getInt("DelayedRetryInterval"));
        p.setMaxDelayedRetries(cgi.getInt("MaxDelayedRetries"));
        p.setAuthConfirmCode(cgi.getInt("AuthConfirmCode"));
        p.setAuthConfirmIntervl(cgi.getInt("AuthConfirmIntervl"));
        p.setAuthPendingCode(cgi.getInt("AuthPendingCode"));
        p.setAuthPendingIntervl(cgi.getInt("AuthPendingIntervl"));
      }
      catch (Exception e)
      {
        BeginPage("IBM Payment Server Configuration Error");
        System.out.println("<p>ERROR: " + e.getMessage());
        System.out
               .println("<p>Please go back and change values appropriately.");
        EndPage();
        System.exit(0);
      }

      // --------------------
      // Update the database
      // --------------------

      try
      {
        // The action decides between changing the existing row and inserting a new one. Failures
        // are printed, and the confirmation below is still shown.
        if (cgi.get( ACTION ).equals( ACTION_UPDATE ))
        {
          p.updateConfigRecord();
        }
        else
        {
          p.addConfigRecord();
        }
      }
      catch (Exception e)
      {
        System.out.println("update or add of Acquirer Profile failed.");
        System.out.println( e.toString());
      }

      // --------------------
      // Display Confirmation Screen
      // --------------------
      BeginPage("Update Acquirer Profile Confirmation");
      // The confirmation lists the values held in the object after the setters.
      System.out.println("<h2>Updated Acquirer Profile for Database "
        + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
      System.out.println("<TR><TD COLSPAN=2><B>Acquirer Profile "
        + "Information</B></TD></TR>");
      System.out.println("<TR><TD nowrap>Merchant Number                  "
        + "</TD><TD>" +
                           p.getMerchantName() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Account Number                   "
        + "</TD><TD>" +
                           p.getAccountNumber() + "</TD></TR>");

      System.out.println("<TR><TD nowrap>Signing Brand ID                 "
        + "</TD><TD>" +
                           p.getSigningBrandID() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Acquirer SET Profile             "
        + "</TD><TD>" +
                           p.getAcquirerSETProfile() + "</TD></TR>");
      System.out.println("<TR><TD nowrap><b>Business Hours"
        + "</b></TD><TD></TD></TR>");
      // The time values are shown again as raw minute counts, for example 540 and not 9:00.
      System.out.println("<TR><TD nowrap>Start Time (minutes since 12:00AM)"
        + "</TD><TD>" +
                           p.getStartTime() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Stop Time  (minutes since 12:00AM)"
        + "</TD><TD>" +
                           p.getStopTime() + "</TD></TR>");
      System.out.println("<TR><TD nowrap><b>Communications"
        + "</b></TD><TD></TD></TR>");
      System.out.println("<TR><TD nowrap>Gateway Host Name                   "
        + "</TD><TD>" +
                           p.getGatewayHostName() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Gateway Port Number                 "
        + "</TD><TD>" +
                           p.getGatewayPort() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Gateway Protocol                    "
        + "</TD><TD>" +
                           p.getGatewayProtocol() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Maximum Number of Connections       "
        + "</TD><TD>" +
                           p.getMaxConnections() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Read Timeout (seconds)              "
        + "</TD><TD>" +
                           p.getReadTimeout() + "</TD></TR>");
      System.out
             .println("<TR><TD nowrap>Maximum Number of Immediate Retries "
                        + "</TD><TD>"
                        + p.getMaxImmediateRetries() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Delayed Retry Interval (minutes)    "
        + "</TD><TD>" +
                           p.getDelayedRetryInterval() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Maximum Number of Delayed Retries   "
        + "</TD><TD>" +
                           p.getMaxDelayedRetries() + "</TD></TR>");
      System.out.println("<TR><TD nowrap><b>Debit"
        + "</b></TD><TD></TD></TR>");
      System.out.println("<TR><TD nowrap>AuthConfirm delay code           "
        + "</TD><TD>" +
                           p.getAuthConfirmCode() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>AuthConfirm delay time (minutes) "
        + "</TD><TD>" +
                           p.getAuthConfirmIntervl() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>AuthPending delay code           "
        + "</TD><TD>" +
                           p.getAuthPendingCode() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>AuthPending delay time (minutes) "
        + "</TD><TD>" +
                           p.getAuthPendingIntervl() + "</TD></TR>");
      System.out.println("</TABLE>");
      MainMenuButton("Main Configuration Menu");
      EndPage();
    }

    /*
    * Delete a Acquirer Profile
    */
    if (cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Delete builds a confirmation form with escaped hidden keys and ACTION=DELETE2. Nothing is
      // deleted on this request.
      BeginPage("Delete Acquirer Profile");
      System.out.println("<h2>Delete Acquirer Profile "
        + "Confirmation</h2>");
      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("<p>");
      System.out
             .println("Click <strong>Delete Confirmation</strong> below to "
                        + "delete the profile for <p>Merchant = " + htmlEscape(m)
                        + "<p>AccountNumber =  " + htmlEscape(a));
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"MerchantNumber\" VALUE=\""
        + htmlEscape(m) + "\">");
      System.out
             .println("<INPUT TYPE=\"hidden\" NAME=\"AccountNumber\"   VALUE=\""
                        + htmlEscape(a) + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"       VALUE=\""
        + ACTION_DELETE2 + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"      VALUE=\""
        + "ACQUIRER" + "\">");
      System.out.println("<p>");
      System.out
             .println("<INPUT TYPE=\"submit\" VALUE=\"Delete Confirmation\">");
      EndForm();
      EndPage();
    }

    // DELETE2 deletes the record found by lookup. The success page is printed after the call
    // whether or not it threw.
    if (cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      try
      {
        // --------------------
        // delete Data
        // --------------------
        p.deleteConfigRecord();
      }
      catch (Exception e)
      {
        System.out.println("delete of Acquirer Profile failed");
        System.out.println( e.toString());
      }

      BeginPage("Delete Acquirer Profile");
      System.out.println("<h2>Acquirer Profile Successfully "
                           + "Deleted</h2>"
                           + "<p>Merchant = " +
                           htmlEscape(m) + "<p>AccountNumber = " + htmlEscape(a));
      MainMenuButton("Main Configuration Menu");
      EndPage();
    }

  }

  /**
   *******************************************************************************
   * Method to configure the Brand Form
   *******************************************************************************
   */
  private void ConfigureBrand()
    throws  SQLException
  {
    // m, a and c are the merchant, account and brand key parts.
    String                   m  = null;
    String                   a  = null;
    String                   c  = null;
    BrandProfile             p  = null;

    // --------------------
    // Get the key fields
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Menu actions split BRANDKEY into three parts, in the order DisplayMenu printed them.
      parseProfileKeys(cgi.get("BRANDKEY"));
      m = key1;
      a = key2;
      c = key3;
    }

    else if (cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ) ||
            cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      // Requests from this method's own forms carry the three key parts in hidden or text fields.
      m = cgi.get("MerchantNumber");
      a = cgi.get("AccountNumber");
      c = cgi.get("BrandID");
    }

    /*
    * Check to see if values for keys can be found
    */
    if (cgi.get( ACTION ).equals( ACTION_CREATE ) == false)
    {
      // All three parts are required for every action except Create.
      if (m == null || a == null || c == null)
      {
        System.out.println("<p>ERROR: During Brand Profile "
          + "Configuration, could not determine keys.  Action = " +
                           htmlEscape(cgi.get( ACTION )) + ".  Ended up with Merchant key = "
          + htmlEscape(m) + " and AccountNumber key = " + htmlEscape(a) + " and Brand key = "
          + htmlEscape(c));
        System.exit(0);
      }
    }


    /*
    * if the action is create or add
    * add, create a new Brand Profile object
    * (just so it goes somewhere)
    */
    if (cgi.get( ACTION ).equals( ACTION_CREATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ))
    {
      new AcquirerProfile( "123456789" );
      // Create uses the new object only to fill the form. ADD fills it from the posted fields
      // before inserting it.
      p = new BrandProfile();
    }

    /*
    * lookup existing object
    * if TRY to delete or update, retrieve the vector, then match the keys
    */

    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
            cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      // View/Update, UPDATE and DELETE2 load the brand list and look up the record. A load failure
      // ends the request.
      try
      {
        // --------------------
        // Get data
        // --------------------
        BrandProfile.retrieveConfigRecords();
      }
      catch (Exception e)
      {
        System.out.println("retrieve of Brand Profiles failed");
        System.out.println( e.toString());
        System.exit(0);
      }

      // Searches by all three key parts. A null result is reported below for every action except
      // Delete.
      p = BrandProfile.lookupWithKeys(m, a, c);
    }

    // Delete never does a lookup, so p can be null only on that path.
    if (cgi.get( ACTION ).equals( ACTION_DELETE ) == false)
    {
      if (p == null)
      {
        System.out.println("<p>ERROR: Brand Profile for Merchant " + htmlEscape(m) +
                           ", Acquirer " + htmlEscape(a) + ", Brand " + htmlEscape(c) + " not found" +
                         " Action = " + htmlEscape(cgi.get( ACTION ))  );
        System.exit(0);
      }
    }

    /*
    * Display the form for a new record or an existing record
    */
    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_CREATE ))
    {
      // View/Update and Create share this form, as in the other list handlers.
      BeginPage("Update Brand Profile");
      /*
      * set the header information based on whether it is a update or add
      */
      if (cgi.get( ACTION ).equals( ACTION_READ ) )
      {
        System.out
               .println("<h2>Update an Existing Brand profile for "
                          + "database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      }
      if (cgi.get( ACTION ).equals( ACTION_CREATE ))
      {
        System.out.println("<h2>Create a new Brand profile for "
          + "database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      }

      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("Enter the following information, then select <strong>Update "
        + "Configuration</strong>.");
      System.out.println("<p>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");

      System.out.println("<TR><TD COLSPAN=2><B>Brand Profile " +
                           "Information         </B></TD></TR>");
      /*
      * Display Key Profile Name for View/Update
      */
      if (cgi.get( ACTION ).equals( ACTION_READ ) )
      {
        // For View/Update the three keys are printed as text, and they are posted back unchanged
        // in the hidden fields below.
        System.out
               .println("<TR><TD nowrap>Merchant Number      </TD><TD>"
                          + m + "</TD></TR>");
        System.out
               .println("<TR><TD nowrap>Account Number ID    </TD><TD>"
                          + a + "</TD></TR>");
        System.out
               .println("<TR><TD nowrap>Brand ID            </TD><TD>"
                          + c + "</TD></TR>");

      }

      /*
      * Enter Merchant Number Account Number and Brand ID for Create
      */
      if (cgi.get( ACTION ).equals( ACTION_CREATE ))
      {
        // For Create the three keys are entered here. Their NAMEs must match the ones read in the
        // key extraction above and in the ADD setters.
        System.out.println("<TR><TD nowrap>Merchant Number                "
          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"MerchantNumber\""
          + "    SIZE=9    MAXLENGTH=9    VALUE=\"" + "" + "\"></TD></TR>");

        System.out.println("<TR><TD nowrap>Account Number                 "
          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AccountNumber\""
          + "    SIZE=9    MAXLENGTH=9    VALUE=\"" + "" + "\"></TD></TR>");

        System.out.println("<TR><TD nowrap>Brand ID                       "
          + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"BrandID\"         "
          + "SIZE=40    MAXLENGTH=40   VALUE=\"" + "" + "\"></TD></TR>");
      }

      /*
      * Acquirer Bank ID
      */
      System.out
             .println("<TR><TD nowrap>Acquirer Bank ID               "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AcquirerBIN"
                        + "\"    SIZE=6    MAXLENGTH=6    VALUE=\""
                        + displayString(p.getAcquirerBIN()) + "\"></TD></TR>");

      /*
      * Acquirer Business ID
      */
      System.out
             .println("<TR><TD nowrap>Acquirer Business ID           "
                        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AcquirerBusinessID"
                        + "\"    SIZE=32    MAXLENGTH=32    VALUE=\""
                        + displayString(p.getAcquirerBusinessID()) + "\"></TD></TR>");

      /*
      * Brand URL
      */
      System.out
             .println("<TR><TD nowrap>Brand URL                        </TD><TD><INPUT TYPE"
                        + "=\"text\"  NAME=\"BrandURL\"        SIZE=40   "
                        + "MAXLENGTH=512   VALUE=\""
                        + displayString( p.getBrandURL()) + "\"></TD></TR>");

      /*
      * Merchant ID
      */
      System.out
             .println("<TR><TD nowrap>Merchant ID                      </TD><TD><INPUT TYPE"
                        + "=\"text\"  NAME=\"MerchantID\"      SIZE=30   "
                        + "MAXLENGTH=30   VALUE=\"" + p.getMerchantID()
                        + "\"></TD></TR>");

      /*
      * Terminal ID
      */
      System.out
             .println("<TR><TD nowrap>Terminal ID                      </TD><TD><INPUT TYPE"
                        + "=\"text\"  NAME=\"TerminalID\"      SIZE=40   "
                        + "MAXLENGTH=48   VALUE=\""
                        + displayString(p.getTerminalID()) + "\"></TD></TR>");

      /*
      * Have Cert?
      */
      System.out.println("<TR><TD nowrap>Have Certificate                 "
        + "</TD><TD>"
        + createRadioButton("HaveCert", p.getHaveCert()));


      /*
      * Chain Number
      */
      System.out
             .println("<TR><TD nowrap>Chain Number                     </TD><TD><INPUT TYPE"
                        + "=\"text\"  NAME=\"ChainNum\"      SIZE=6   "
                        + "MAXLENGTH=10   VALUE=\"" + p.getChainNum()
                        + "\"></TD></TR>");

      /*
      * Store Number
      */
      System.out
             .println("<TR><TD nowrap>Store Number                     </TD><TD><INPUT TYPE"
                        + "=\"text\"  NAME=\"StoreNum\"      SIZE=6   "
                        + "MAXLENGTH=10   VALUE=\"" + p.getStoreNum()
                        + "\"></TD></TR>");

      /*
      * Agent Number
      */
      System.out
             .println("<TR><TD nowrap>Agent Number                     </TD><TD><INPUT TYPE"
                        + "=\"text\"  NAME=\"AgentNum\"      SIZE=6   "
                        + "MAXLENGTH=10   VALUE=\"" + p.getAgentNum()
                        + "\"></TD></TR>");

      // --------------------
      // HIDDEN/SPECIAL PASS-THRU FIELDS:
      // --------------------
      System.out.println("</TABLE>");

      // Posting the key back with ACTION=UPDATE lets the next request look up the same record.
      if (cgi.get( ACTION ).equals( ACTION_READ ) )
      {
        System.out
               .println("<INPUT TYPE=\"hidden\" NAME=\"MerchantNumber\""
                          + " VALUE=\"" + m + "\">");
        System.out
               .println("<INPUT TYPE=\"hidden\" NAME=\"AccountNumber\"  "
                          + " VALUE=\"" + a + "\">");
        System.out
               .println("<INPUT TYPE=\"hidden\" NAME=\"BrandID\"      VALUE="
                          + "\"" + c + "\">");
        System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\""
                             + ACTION_UPDATE + "\">");
      }

      // A create form posts ADD.
      if (cgi.get( ACTION ).equals( ACTION_CREATE ))
      {
        System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\""
          + "   VALUE=\"" + ACTION_ADD + "\">");

      }

      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\""
        + "     VALUE=\"" + "BRAND" + "\">");

      // --------------------
      // End of Form
      // --------------------
      System.out.println("<br>");
      System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Update Configuration"
        + "\">");
      EndForm();
      EndPage();
    }

    /*
    * Update or Add a Brand Profile
    */




    if (cgi.get( ACTION ).equals( ACTION_UPDATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ))
    {

      // The same setters serve UPDATE and ADD. Text fields are passed as they are, without
      // convertString.
      try
      {
        p.setMerchantName(cgi.get("MerchantNumber"));
        p.setAccountNumber(cgi.get("AccountNumber"));
        p.setAcquirerBIN(cgi.get("AcquirerBIN"));
        p.setAcquirerBusinessID(cgi.get("AcquirerBusinessID"));
        p.setBrandID(cgi.get("BrandID"));
        p.setBrandURL(cgi.get("BrandURL"));
        p.setMerchantID(cgi.get("MerchantID"));
        p.setTerminalID(cgi.get("TerminalID"));
        // HaveCert arrives as the 1 or 0 of the radio pair from createRadioButton and is narrowed
        // to short.
        p.setHaveCert((short)cgi.getInt("HaveCert"));
        p.setChainNum(cgi.getInt("ChainNum"));
        p.setStoreNum(cgi.getInt("StoreNum"));
        p.setAgentNum(cgi.getInt("AgentNum"));
      }
      catch (Exception e)
      {
        BeginPage("IBM Payment Server Configuration Error");
        // Prints the exception itself, so the page shows the exception class as well as its
        // message.
        System.out.println("<p>ERROR: " + e);
        System.out
               .println("<p>Please go back and change values appropriately.");
        EndPage();
        System.exit(0);
      }

      // --------------------
      // Update the database
      // --------------------

      try
      {
        // UPDATE changes the found row, and ADD inserts the filled object.
        if (cgi.get( ACTION ).equals( ACTION_UPDATE ))
        {
          p.updateConfigRecord();
        }
        else
        {
          p.addConfigRecord();
        }
      }
      catch (Exception e)
      {
        // A failure message includes p.toString(). The confirmation is still printed afterwards.
        System.out.println("update or add of Brand Profile failed for " + p.toString() +
                           System.getProperty("line.separator"));
        System.out.println( e.toString());
      }

      // --------------------
      // Display Confirmation Screen
      // --------------------
      BeginPage("Update Brand Profile Confirmation");
      System.out.println("<h2>Updated Brand Profile for Database "
        + htmlEscape(cgi.get("DATABASE")) + "</h2>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
      System.out.println("<TR><TD COLSPAN=2><B>Brand Profile "
        + "Information</B></TD></TR>");
      System.out.println("<TR><TD nowrap>Merchant Number                  "
        + "</TD><TD>" +
                           p.getMerchantName() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Account Number                   "
        + "</TD><TD>" +
                           p.getAccountNumber() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Acquirer Bank ID                 "
        + "</TD><TD>" +
                           p.getAcquirerBIN() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Acquirer Business ID             "
        + "</TD><TD>" +
                           p.getAcquirerBusinessID() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Brand ID                         "
        + "</TD><TD>" +
                           htmlEscape(p.getBrandID()) + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Brand URL                        "
        + "</TD><TD>" +
                           displayString(p.getBrandURL()) + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Merchant ID                      "
        + "</TD><TD>" +
                           p.getMerchantID() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Terminal ID                      "
        + "</TD><TD>" +
                           displayString(p.getTerminalID()) + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Have Certificate                 "
        + "</TD><TD>"
        + createRadioText(p.getHaveCert()) + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Chain Number                     "
        + "</TD><TD>" +
                           p.getChainNum() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Store Number                     "
        + "</TD><TD>" +
                           p.getStoreNum() + "</TD></TR>");
      System.out.println("<TR><TD nowrap>Agent Number                     "
        + "</TD><TD>" +
                           p.getAgentNum() + "</TD></TR>");
      System.out.println("</TABLE>");
      MainMenuButton("Main Configuration Menu");
      EndPage();
    }

    /*
    * Delete a Brand Profile
    */
    if (cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Delete posts escaped copies of the three keys with ACTION=DELETE2, so the next request
      // looks up and deletes that record.
      BeginPage("Delete Brand Profile");
      System.out.println("<h2>Delete Brand Profile "
        + "Confirmation</h2>");
      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("<p>");
      System.out
             .println("Click <strong>Delete Confirmation</strong> below to "
                        + "delete the profile for <p>Merchant Number = " + htmlEscape(m)
                        + "<p>Account Number =  " + htmlEscape(a)
                        + "<p>Brand ID =  " + htmlEscape(c));
      // The NAMEs match the fields read by the key extraction at the top of this method.
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"MerchantNumber\" "
        + " VALUE=\"" + htmlEscape(m) + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"AccountNumber\" "
        + " VALUE=\"" + htmlEscape(a) + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"BrandID\" "
        + " VALUE=\"" + htmlEscape(c) + "\">");


      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\""
        + ACTION_DELETE2 + "\">");
      System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"     VALUE=\""
        + "BRAND" + "\">");
      System.out.println("<p>");
      System.out
             .println("<INPUT TYPE=\"submit\" VALUE=\"Delete Confirmation\">");
      EndForm();
      EndPage();
    }

    // The delete call uses the record found by lookup. The success page follows regardless of its
    // outcome.
    if (cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      try
      {
        // --------------------
        // delete Data
        // --------------------
        p.deleteConfigRecord();
      }
      catch (Exception e)
      {
        System.out.println("delete of Brand Profile failed");
        System.out.println( e.toString());
      }

      // The page repeats the keys, escaped, for the user's reference.
      BeginPage("Delete Brand Profile");
      System.out.println("<h2>Brand Profile Successfully "
                           + "Deleted</h2>"
                           + " <p>Merchant Number = " +
                           htmlEscape(m) + "<p>Account Number =  " + htmlEscape(a)
                           + "<p>Brand ID =  " + htmlEscape(c));


      MainMenuButton("Main Configuration Menu");
      EndPage();
    }

  }
  /**
   *******************************************************************************
   * Method to configure the Acquirer Off Days Form
   *******************************************************************************
   */
  private void ConfigureOffDays()
    throws  SQLException
  {
    // m and a are the merchant and account number of the five-part off-day key.
    String                   m  = null;
    String                   a  = null;
    // -1 marks year, month and day as not yet set. The key check below treats any of them still at
    // -1 as missing, so a date part given as -1 is rejected as well.
    int                      y  = -1;
    int                      mo = -1;
    int                      d  = -1;

    AcquirerOffDaysProfile   p  = null;

    // --------------------
    // Get the key fields
    // --------------------
    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_DELETE ))
    {
      // Menu actions split OFFDAYSKEY into five parts, in the order DisplayMenu printed them.
      parseProfileKeys(cgi.get("OFFDAYSKEY"));
      m = key1;
      a = key2;
      // Integer.parseInt throws NumberFormatException on a missing or non-numeric part, and
      // nothing in this method catches it on this path.
      y = Integer.parseInt(key3);
      mo = Integer.parseInt(key4);
      d = Integer.parseInt(key5);
    }

    else if (cgi.get( ACTION ).equals( ACTION_ADD ) ||
             cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      // Only ADD and DELETE2 read the key from posted fields. UPDATE is not handled, so it reaches
      // the key check with null parts and ends there. A record is changed by deleting it and
      // adding a new one.
      m = cgi.get("MerchantNumber");
      a = cgi.get("AccountNumber");

      try
      {
        // cgi.getInt is expected to throw NumberFormatException for a blank or non-numeric value,
        // which the catch below reports along with the raw field texts.
        y = cgi.getInt("Year");
        mo = cgi.getInt("Month");
        d = cgi.getInt("Day");
      }
      catch (NumberFormatException e)
      {
        // The raw values are printed without htmlEscape before the process exits.
        System.out
               .println("<p>ERROR: at least one of the values specified"
                          + " for <p> year, month, and day was either null or "
                          + "not a number.<p>Year key = " +
                          cgi.get("Year") + "<p>Month key = "
                          + cgi.get("Month") + "<p>Day key = " +
                          cgi.get("Day"));
        System.exit(0);
      }
    }

    /*
    * Check to see if values for keys can be found
    */
    if (cgi.get( ACTION ).equals( ACTION_CREATE ) == false)
    {
      // Empty strings count as missing for the two text keys here, which the other handlers do not
      // check.
      if (m == null || m.length() == 0 || a == null || a.length() == 0 ||
          y == -1 || mo == -1 || d == -1)
      {
        System.out.println("<p>ERROR: During OffDays Profile Configuration, "
          + "Required fields not specified for Action = " +
                           htmlEscape(cgi.get( ACTION )) + "<p>Merchant Number = " + htmlEscape(m)
          + "<p>Account Number = " + htmlEscape(a) + "<p>Year key = " + y
          + "<p>Month key = " + mo + "<p>Day key = " + d);
        System.exit(0);
      }
    }

    /*
    * if the action is create or add
    * add, create a new OffDays Profile object
    * (just so it goes somewhere)
    */
    if (cgi.get( ACTION ).equals( ACTION_CREATE ) ||
        cgi.get( ACTION ).equals( ACTION_ADD ))
    {
      // Create and ADD use a new object. Only ADD fills it in, further down.
      p = new AcquirerOffDaysProfile();
    }

    /*
    * lookup existing object
    * if TRY to view or delete, retrieve the vector, then match the keys
    */

    if (cgi.get( ACTION ).equals( ACTION_READ ) ||
        cgi.get( ACTION ).equals( ACTION_DELETE2 ))
    {
      // Only View/Update and DELETE2 need the stored record. A load failure ends the request.
      try
      {
        // --------------------
        // Get data
        // --------------------
        AcquirerOffDaysProfile.retrieveConfigRecords();
      }
      catch (Exception e)
      {
        System.out.println("retrieve of OffDays Profiles failed");
        System.out.println( e.toString());
        System.exit(0);
      }

      // Matches all five key parts. No match gives null, which the check below turns into an error
      // page.
      p = AcquirerOffDaysProfile.lookupWithKeys(m, a, y, mo, d);
    }

    // Delete has no lookup, so p is null on that path by design.
    if (cgi.get( ACTION ).equals( ACTION_DELETE ) == false)
    {
      if (p == null)
      {
        System.out.println("<p>ERROR: OffDays Profile for Merchant " + htmlEscape(m) +
                           ", Account Number " + htmlEscape(a) + " and Year " + y +
                         " and Month " + mo + " and Day " + d +
                         " not found" + " Action = "
          + htmlEscape(cgi.get( ACTION )) );
        System.exit(0);
      }
    }


    /*
    * Display the form for a new record
    */

    if (cgi.get( ACTION ).equals( ACTION_CREATE ))
    {
      // There is no edit form for an existing off day. Create is the only path that prints input
      // fields for this profile.
      BeginPage("Create Acquirer Off Days Profile");
      System.out
             .println("<h2>Create a new Acquirer Off Day profile for "
                        + "database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");

      System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
      System.out.println("Enter the following information, then select <strong>Update "
        + "Configuration</strong>.");
      System.out.println("<p>");
      System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");

      System.out.println("<TR><TD COLSPAN=2><B>Acquirer Off Day Profile " +
                           "Information         </B></TD></TR>");

      /*
      * Merchant Name for Create
      */
      System.out.println("<TR><TD nowrap>Merchant Number                "
        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"MerchantNumber\" "
        + "SIZE=9    MAXLENGTH=9    VALUE=\"" + "" + "\"></TD></TR>");

      /*
      * AccountNumber for Create
      */
      System.out.println("<TR><TD nowrap>Account Number                 "
        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"AccountNumber\"   "
        + "SIZE=9    MAXLENGTH=9   VALUE=\"" + "" + "\"></TD></TR>");

      /*
      * Year for Create
      */
      System.out.println("<TR><TD nowrap>Year                           "
        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"Year\"         "
        + "SIZE=10    MAXLENGTH=10    VALUE=\"" + "" + "\"></TD></TR>");

      /*
      * Month for Create
      */
      System.out.println("<TR><TD nowrap>Month                          "
        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"Month\"        "
        + "SIZE=10    MAXLENGTH=10    VALUE=\"" + "" + "\"></TD></TR>");

      /*
      * Day for Create
      */
      System.out.println("<TR><TD nowrap>Day                            "
        + "</TD><TD><INPUT TYPE=\"text\"  NAME=\"Day\"          "
        + "SIZE=10    MAXLENGTH=10    VALUE=\"" + "" + "\"></TD></TR>");

      // --------------------
      // HIDDEN/SPECIAL PASS-THRU FIELDS:
      // --------------------
      System.out.println("</TABLE>");

    // These lines still belong to the Create branch, which closes after EndPage below, so the
    // hidden ADD action is printed only on the create form.
    System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"   VALUE=\""
      + ACTION_ADD + "\">");
    System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"  "
      + "VALUE=\"OFFDAYS\">");

    // --------------------
    // End of Form
    // --------------------
    System.out.println("<br>");
    System.out.println("<INPUT TYPE=\"submit\" VALUE=\"Update Configuration"
      + "\">");
    EndForm();
    EndPage();
}

// View/Update prints a read-only table with no form. Changing an off day means deleting it and
// adding a new one.
if (cgi.get( ACTION ).equals( ACTION_READ ) )
{
BeginPage("Acquirer Off Days Profile");
System.out.println("<h2>Acquirer Off Days Profile for Database "
  + htmlEscape(cgi.get("DATABASE")) + "</h2>");
System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
System.out.println("<TR><TD COLSPAN=2><B>OffDays Profile "
  + "Information</B></TD></TR>");
System.out.println("<TR><TD nowrap>Merchant Number                  "
  + "</TD><TD>" +
                     p.getMerchantName() + "</TD></TR>");
System.out.println("<TR><TD nowrap>Account Number                   "
                     + "</TD><TD>"
                     + p.getAccountNumber() + "</TD></TR>");
System.out.println("<TR><TD nowrap>Year                             "
  + "</TD><TD>" +
                     p.getYear() + "</TD></TR>");
System.out.println("<TR><TD nowrap>Month                            "
  + "</TD><TD>" +
                     p.getMonth() + "</TD></TR>");
System.out.println("<TR><TD nowrap>Day                              "
  + "</TD><TD>" +
                     p.getDay() + "</TD></TR>");
System.out.println("</TABLE>");
System.out.println("<p>");
// The page tells the user about the delete-then-add rule because this handler has no UPDATE
// branch.
System.out
       .println("<p>To Modify an Acquirer Off Days Profile, you must first");
System.out
       .println("delete the profile and then add a new profile.");
MainMenuButton("Main Configuration Menu");
EndPage();
}
/*
 *Add a OffDays record
 */




if (cgi.get( ACTION ).equals( ACTION_ADD ))
{

// The two text keys are set outside the try. The numeric parts are set inside it, so only their
// failures are shown on the error page below.
p.setMerchantName(cgi.get("MerchantNumber"));
p.setAccountNumber(cgi.get("AccountNumber"));
try
{
// A year, month or day the setter rejects shows the exception and exits before addConfigRecord.
p.setYear(cgi.getInt("Year"));
p.setMonth(cgi.getInt("Month"));
p.setDay(cgi.getInt("Day"));
}
catch (Exception e)
{
BeginPage("IBM Payment Server Configuration Error");
System.out.println("<p>ERROR: " + e);
System.out
       .println("<p>Please go back and change values appropriately.");
EndPage();
System.exit(0);
}

// --------------------
// Update the database
// --------------------

try
{
// Inserts the new off day. A failure is printed, and the confirmation below is still shown.
p.addConfigRecord();
}
catch (Exception e)
{
System.out.println("Add of Acquirer Off Day Profile "
  + "failed.");
System.out.println( e.toString());
}

// --------------------
// Display Confirmation Screen
// --------------------
BeginPage("Create Acquirer Off Day Profile Confirmation");
// The confirmation lists the values the object holds after the setters.
System.out.println("<h2>Created Acquirer Off Day Profile for "
  + "Database " + htmlEscape(cgi.get("DATABASE")) + "</h2>");
System.out.println("<TABLE border=1 cellpadding=3 cellspacing=3>");
System.out.println("<TR><TD COLSPAN=2><B>OffDays Profile "
  + "Information</B></TD></TR>");
System.out.println("<TR><TD nowrap>Merchant Number                  "
  + "</TD><TD>" +
                     p.getMerchantName() + "</TD></TR>");
System.out.println("<TR><TD nowrap>Account Number                   "
  + "</TD><TD>" +
                     p.getAccountNumber() + "</TD></TR>");
System.out.println("<TR><TD nowrap>Year                             "
  + "</TD><TD>" +
                     p.getYear() + "</TD></TR>");
System.out.println("<TR><TD nowrap>Month                            "
  + "</TD><TD>" +
                     p.getMonth() + "</TD></TR>");
System.out.println("<TR><TD nowrap>Day                              "
  + "</TD><TD>" +
                     p.getDay() + "</TD></TR>");
System.out.println("</TABLE>");
MainMenuButton("Main Configuration Menu");
EndPage();
}

/*
* Delete an Acquirer Off Days Profile
*/
if (cgi.get( ACTION ).equals( ACTION_DELETE ))
{
// Delete shows the key and posts it back with ACTION=DELETE2. Nothing is removed on this request.
BeginPage("Delete An Acquirer Off Day Profile");
System.out.println("<h2>Delete Acquirer Off Day Profile "
  + "Confirmation</h2>");
System.out.println("<FORM METHOD=\"POST\" ACTION=\"/cgi-bin/ETillConfiguration\">");
System.out.println("<p>");
System.out
       .println("Click <strong>Delete Confirmation</strong> below "
                  + "to delete the profile for <p>Merchant = " + htmlEscape(m)
                  + "<p>AccountNumber " + htmlEscape(a) + "<p>Year = " + y
                  + "<p>Month = " + mo + "<p>Day = " + d);
System.out.println("<INPUT TYPE=\"hidden\" NAME=\"MerchantNumber\""
  + " VALUE=\"" + htmlEscape(m) + "\">");
System.out.println("<INPUT TYPE=\"hidden\" NAME=\"AccountNumber\"  "
  + " VALUE=\"" + htmlEscape(a) + "\">");
// Year, month and day are printed as plain numbers, which cgi.getInt reads back on the DELETE2
// request.
System.out.println("<INPUT TYPE=\"hidden\" NAME=\"Year\"        "
  + " VALUE=\"" + y + "\">");
System.out.println("<INPUT TYPE=\"hidden\" NAME=\"Month\"       "
  + " VALUE=\"" + mo + "\">");
System.out.println("<INPUT TYPE=\"hidden\" NAME=\"Day\"         "
  + " VALUE=\"" + d + "\">");

System.out.println("<INPUT TYPE=\"hidden\" NAME=\"ACTION\"      VALUE=\""
  + ACTION_DELETE2 + "\">");
System.out.println("<INPUT TYPE=\"hidden\" NAME=\"PROFILE\"     VALUE=\""
  + "OFFDAYS" + "\">");
System.out.println("<p>");
System.out
       .println("<INPUT TYPE=\"submit\" VALUE=\"Delete Confirmation\">");
EndForm();
EndPage();
}

// DELETE2 deletes the record found by the five-part lookup. The success page follows whether or
// not the call threw.
if (cgi.get( ACTION ).equals( ACTION_DELETE2 ))
{
try
{
// --------------------
// delete Data
// --------------------
p.deleteConfigRecord();
}
catch (Exception e)
{
System.out.println("delete of Acquirer Off Day Profile failed");
System.out.println( e.toString());
}

// The message repeats the escaped key fields and the three numbers.
BeginPage("Delete Acquirer Off Day Profile");
System.out.println("<h2>Acquirer Off Day Profile Successfully "
                     + "Deleted</h2>"
                     + "<p>MerchantNumber =  " +
                     htmlEscape(m) + "<p>AccountNumber = " + htmlEscape(a) + "<p>Year = "
                     + y + "<p>Month = " + mo + "<p>Day = " + d);

MainMenuButton("Main Configuration Menu");
EndPage();
}

}
}
