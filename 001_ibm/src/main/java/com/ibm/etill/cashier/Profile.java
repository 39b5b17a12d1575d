package com.ibm.etill.cashier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Encapsulates the information in the Profile XML file.  The Profile contains
 * the command configuration information required for the Cashier program.
 * It does not contain information about the Java Classes that contain the command
 * implementations.<br><br>
 *
 * A Profile is a file.  To create a Profile object, specify the File
 * for the profile in the Profile constructor.<br><br>
 *
 * An example Cashier Profile XML file is listed below.<br><br>
 * <code><pre>
 * ====== startASampleMyCashierProfile.xml =====
 * &lt;?xml version="1.0"?&gt;
 * <br>
 * &lt;!DOCTYPE Profile SYSTEM "/opt/IBMIKT-64/IMTCashierLite/1.1/dtd/IBMIKT.dtd"&gt;
 * <br>
 * &lt;Profile
 *      co_id="demo_store"
 *      op_id="demo_operator"
 *      useWallet="true"
 *      enableTrace="true"&gt;
 *      &lt;PaymentManagerConfiguration
 *      userid="sampleUserID"
 *      password="somePassword"
 *      useSSL="false"
 *      hostname="hostname"
 *      port="5002"
 *      serverPort="5100"
 *      socksHostname="socksProxy"
 *      socksPort="1080"
 *      /&gt;
 * <br>
 *      &lt;CollectPayment&gt;
 *          &lt;Parameter
 *                      name="merchantID"
 *                      mapping="merchantID"/&gt;
 *          &lt;Parameter
 *                      name="amount"
 *                      mapping="amount"/&gt;
 *          &lt;Parameter
 *                      name="language"
 *                      mapping="language"/&gt;
 *     &lt;/CollectPayment&gt;
 * <br>
 *     &lt;Command name="CreateCart"&gt;
 *         &lt;Parameter
 *                      name="cartID"
 *                      value="ALREADYSUPPLIED1234"/&gt;
 *         &lt;Parameter
 *                      name="accountTypes"
 *                      mapping="buyer_account"/&gt;
 *     &lt;/Command&gt;
 * <br>
 *      &lt;Command name="BuyerCredential"&gt;
 *          &lt;Parameter
 *                      name="buyerWalletSelectedBrandDesc"
 *                      mapping="selectedBrand"/&gt;
 *          &lt;Parameter
 *                      name="buyerWalletPaymentCredential"
 *                      mapping="selectedBrandCredential"/&gt;
 *      &lt;/Command&gt;
 *  <br>
 *      &lt;Command name="CreateOrder"&gt;
 *          &lt;Parameter
 *                      name="shipmentAmount"
 *                      value="50.00"/&gt;
 *      &lt;/Command&gt;
 *  <br>
 *      &lt;Command name="Authorize"&gt;
 *          &lt;Parameter
 *                      name="originalOrderID"
 *                      value="da70284a1e0f04bd354f"/&gt;
 *          &lt;Parameter
 *                      name="authAmount"
 *                      value="45.07"/&gt;
 *          &lt;Parameter
 *                      name="authCurrencyCode"
 *                      value="USE"/&gt;
 *          &lt;Parameter
 *                      name="cardType"
 *                      value="BRAND1"/&gt;
 *          &lt;Parameter
 *                      name="nonActivatedBuyerWallet"
 *                      mapping="nonActivatedBuyerWallet"/&gt;
 *          &lt;Parameter
 *                      name="activationToken"
 *                      mapping="activationToken"/&gt;
 *      &lt;/Command&gt;
 * <br>
 * --- The select statement allowMultiples attribute is
 * --- used to indicate if only the first row of a query will
 * --- be used. If "true", all rows will be returned and some
 * --- data type constraints are relaxed.
 * <br>
 *      &lt;SelectStatement id="buyer_account" allowMultiples="true"&gt;
 *          SELECT BA.ai_account_desc AS buyer_account_desc
 *             FROM WCS.AI_ACCOUNT AS BA -- buyer account
 *             WHERE BA.X_ai_asar_status!='Expired'
 *             ORDER BY ai_account_name
 *     &lt;/SelectStatement&gt;
 * <br>
 * &lt;/Profile&gt;
 * ====== end ASampleMyCashierProfile.xml ======
 * </pre></code>
 *
 * @see SimpleCashier
 */
class Profile implements CommandConstants {

  private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";
  private final String CLASSNAME = this.getClass().getName();

  /**
   * If the profile sets the useWallet parameter to "true", then this variable
   * is set to true.
   */
  private boolean _useWallet;

  /**
   * The information in the XML of the BuyPageInformation Elements.
   */
  private Map _buyPageInformation = new HashMap();

  /**
   *  The information in the XML of the BuyPageInformation reference
   *  field.
   */
  private Map _buyPageInformationReference = new HashMap();

  /**
   * The number of commands in this implementation of the integration.
   * This includes a "fake" command, CollectPayment.
   */
  private int _numberOfCommands = CommandConstants.commands.length + 1;

  /**
   * The list of all of the Command Parameters.  This structure is setup as follows:
   * <pre><code>
   *  _parameters[ sourceType ][commandNum]<b>[parameters of that CommandNum of the indicated sourceType]</b>
   *  </code></pre>
   * Thus, the parameters of a certain source type of a certain command are found
   * with a single array lookup.
   */
  private Parameter[][][] _parameters = new Parameter[3][_numberOfCommands][];

  /**
   * _parameterNames is used temporarily to ensure that the parameter names are unique.
   * _parameterNames[CommandNum][] contains the names of all known parameters for the message
   * identified as CommandNum.
   */
  private Set[] _parameterNames = new HashSet[_numberOfCommands];

  /**
   * All of the select statements for this implementation. <br><br>
   * _selectStatements[selectStatementID] returns an object which contains the values of the
   * select statement.
   */
  private Map _selectStatements = new HashMap();


  /** 
   * Are multiple rows returned by the select statement?
   * If yes, then the map will contain the key for the SQL
   * statement, otherwise the key will not exist in the map.
   *
   * Default: rows are assumed to be unique.
   * 
   */
  private Map _selectStatementsMultiples = new HashMap();

  /**
   * Is tracing enabled?
   */
  private boolean _enableTracing = false;

  /**
   * Gives the command number when given a text name of a command.
   * Only during the processing of the profile is this map used.
   */
  private Map _commandNameHash = new HashMap();

  /**
   * The command id assigned to the CollectPayment command.
   * This command is not in the commands[] array.
   */
  private static final int COLLECTPAYMENT = CommandConstants.commands.length;

  /**
   * The last-modified timestamp on the file that the profile was last read
   * from.
   */
  private long _fileModificationTime;

  /**
   * The absolute path name of the profile.
   */
  private String _fileName;

  /*
   * The following variables provide the Payment Manager
   * configuration information.
   */
  /**
   * Does the profile contain information about Payment Manager?
   *
   * @see #containsPMConfiguration
   */
  private boolean _profileContainsPMConfiguration = false;
  private String  _paymentManagerHostname         = null;
  private Integer _paymentManagerPort             = null;
  private String  _socksHostname                  = null;
  private Integer _socksPort                      = null;
  private String  _userid                         = null;
  private String  _password                       = null;
  private Boolean _useSSL                         = null;
  private String  _dtdPath                        = null;

  /**
   * The constructor.  Reads from and parses the input xml file
   * (represented as a File object) and initializes the cashierProfile
   * structures.
   *
   * @throws ProfileException if there are problems with the Profile file.
   */
  public Profile(File profileXMLFile) throws ProfileException {
    final String METHODNAME = "Profile<init>";
    try {
      // get the file info.
      _fileModificationTime = profileXMLFile.lastModified();
      _fileName = profileXMLFile.getAbsolutePath();

      // set up the XML parser to read through the profile
      InputSource inputSource = new InputSource(profileXMLFile.getAbsolutePath());
      DocumentBuilderFactory bldrFactory = DocumentBuilderFactory.newInstance();
      // Validation is on, so the parser checks the file against the DTD named in its DOCTYPE; a
      // missing DTD file surfaces as FileNotFoundException from parse.
      bldrFactory.setValidating(true);
      Document document = null;
      DocumentBuilder docBldr = null;

      // parse the file
      try {
        // needs to be in a try block because of java.io.FileNotFoundException
        // if it cannot find the DTD.
        docBldr  = bldrFactory.newDocumentBuilder();
        // The URI form of the path lets relative DTD references resolve against the profile's own
        // location.
        document = docBldr.parse(inputSource);
      } catch (FileNotFoundException fnfe) {
        throw new ProfileException("ERROR - The Profile.dtd file referenced in '"+profileXMLFile+
                                   "' could not be found. The referenced DTD is '"+fnfe.getMessage()+"'.",fnfe);
      } catch (ParserConfigurationException pcex) {
        throw new ProfileException("ERROR - The Profile.dtd file referenced in '"+profileXMLFile+
                                   "' could not be found. The referenced DTD is '"+pcex.getMessage()+"'.",pcex);
      }

      // check that the proper doctype of Profile is specified
      DocumentType docType = document.getDoctype();

      // Comparing the DOCTYPE name rejects files that are valid against some other DTD but are not
      // profiles.
      if (docType == null || docType.getName() == null || !docType.getName().equals("Profile")) {
        throw new ProfileException("ERROR - "+profileXMLFile+
                                   ": file does not specify a DOCTYPE of 'Profile'.");
      }

      // setup the parser for this document
      NodeList profileList = document.getElementsByTagName("Profile");

      // Zero Profile elements are not rejected here; item(0) would then return null and the next
      // line would fail with a NullPointerException.
      if (profileList.getLength() > 1) {
        throw new ProfileException("ERROR - "+profileXMLFile+
                                   ": must contain exactly one Profile element.");
      }

      // getAttribute returns an empty string, not null, for an absent attribute, so the equals
      // calls below are null-safe and treat absence as false.
      Element profileElement = (Element) profileList.item(0);
      String useWalletString = profileElement.getAttribute("useWallet");

      // set up useWallet variable
      _useWallet = useWalletString.equals("true");

      String enableTracingString = profileElement.getAttribute("enableTrace");

      // set up enableTracing variable
      _enableTracing = enableTracingString.equals("true");

      // get CollectPayment element
      NodeList collectNodeList = profileElement.getElementsByTagName("CollectPayment");

      if (collectNodeList.getLength() > 1) {
        throw new ProfileException("ERROR - "+profileXMLFile+
                                   ": contains multiple CollectPayment elements.");
      }

      // The name set must exist before loading, because loadParametersFromCommandNodeList uses it
      // to reject duplicate parameter names.
      if (collectNodeList.getLength() == 1) {
        Element collectCommand = (Element) collectNodeList.item(0);
        _parameterNames[COLLECTPAYMENT] = new HashSet();
        // getElementsByTagName searches all descendants, so a nested element with the same tag is
        // also counted in the checks above.
        loadParametersFromCommandNodeList(collectCommand, COLLECTPAYMENT, profileXMLFile);
      }

      // now get the elements from the xml parser
      makeCommandNameHash();

      // get the list of commands
      NodeList aNodeList = profileElement.getElementsByTagName("Command");
      int numCommands = aNodeList.getLength();

      // handle each command that we found
      for (int i=0; i<numCommands; i++) {
        // get the current command info
        Element currentCommand = (Element) aNodeList.item(i);
        String commandName = currentCommand.getAttribute("name");

        if (commandName.trim().equals("")) {
          throw new ProfileException("ERROR - "+profileXMLFile+
                                     ": a Command Element is provided with no 'name' attribute.");
        }

        // Names are matched exactly and case-sensitively against CommandConstants.commands;
        // "CollectPayment" is not in that map, so it cannot be given as a Command.
        if (!_commandNameHash.containsKey(commandName)) {
          throw new ProfileException("ERROR - "+profileXMLFile+
                                     ": a Command Element is provided with an invalid 'name' attribute of '"+commandName+"'");
        }

        int commandNum = ((Integer) _commandNameHash.get(commandName)).intValue();

        // A second Command with the same name replaces this set, but the duplicate is still caught
        // by the _parameters check inside the load call.
        _parameterNames[commandNum] = new HashSet();

        loadParametersFromCommandNodeList(currentCommand, commandNum, profileXMLFile);
      }

      // get the info for SelectStatements
      _parameterNames = null; // used only temporarily
      _commandNameHash = null; // not used anymore

      NodeList selectStatementElements =
        profileElement.getElementsByTagName("SelectStatement");

      for (int i=0; i<selectStatementElements.getLength(); i++) {
        // get the data from the XML file
        Element selectStatement = (Element) selectStatementElements.item(i);
        String id = selectStatement.getAttribute("id");

        if (id.trim().equals("")) {
          throw new ProfileException("ERROR - "+profileXMLFile+
                                     ": a SelectStatement Element is provided with no 'id' attribute.");
        }

        // There needs to be some text in the element, so that you can get the SQL Statement
        NodeList nl = selectStatement.getChildNodes();

        // Only an element with no child nodes at all is rejected; whitespace-only text passes and
        // is stored as the statement.
        if (nl.getLength() == 0) {
          throw new ProfileException("ERROR - "+profileXMLFile+
                                     ": SelectStatement Element '"+id+"' contains no text.");
        }

        // must handle case where we receive more than one node in the list
        StringBuffer selectStatementStringBuffer = new StringBuffer();

        // The SQL may arrive split across several text or CDATA nodes, so all children are joined;
        // comment children would contribute their text as well.
        for (int j=0; j<nl.getLength(); j++) {
          Node node = nl.item(j); // will get the text

          selectStatementStringBuffer.append(node.getNodeValue());
        }

        // make sure it's a unique id
        if (_selectStatements.containsKey(id)) {
          throw new ProfileException("ERROR - "+profileXMLFile+
                                     ": multiple SelectStatement Elements are provided with 'id' attribute = '"+id+"'. Each SelectStatement id must be unique.");
        }

        // put the info in our memory for later
        _selectStatements.put(id, selectStatementStringBuffer.toString());

        // Does the select statement allow multiples? (The query will return more than one item)
        String multiples = selectStatement.getAttribute("allowMultiples");

        if (multiples.trim().equals("true")) {
          // Only the presence of the key matters; the empty-string value is never read.
          _selectStatementsMultiples.put(id, "");
        }
      }

      // read the PaymentManagerConfiguration information from the Profile
      NodeList pmConfigurationNodeList = profileElement.
                                           getElementsByTagName("PaymentManagerConfiguration");

      // the profile cannot contain multiple PM configurations
      if (pmConfigurationNodeList.getLength() > 1) {
        throw new ProfileException("ERROR - "+profileXMLFile+
                                   ": contains multiple PaymentManagerConfiguration elements.");
      }

      // store the information
      if (pmConfigurationNodeList.getLength() == 1) {

        // This is set before the required attributes are validated, but any failure below throws,
        // so no Profile is built with the flag on and the hostname or port missing.
        _profileContainsPMConfiguration = true;

        Element pmConfiguration = (Element) pmConfigurationNodeList.item(0);

        // hostname and port are required
        _paymentManagerHostname = pmConfiguration.getAttribute("hostname");
        if (_paymentManagerHostname.trim().equals("")) {
          throw new ProfileException("ERROR - "+profileXMLFile+
                                     ": the 'hostname' attribute is not specified in the PaymentManagerConfiguration Element.");
        }

        String pmPortString = pmConfiguration.getAttribute("port");
        if (pmPortString.trim().equals("")) {
          throw new ProfileException("ERROR - "+profileXMLFile+
                                     ": the 'port' attribute is not specified in the PaymentManagerConfiguration Element.");
        }

        try {
          // Integer parsing takes any int, including zero and negative values; only non-numeric
          // text is rejected.
          _paymentManagerPort = new Integer(pmPortString);
        } catch (NumberFormatException nfe) {
          throw new ProfileException("ERROR - "+profileXMLFile+
                                     ": the 'port' attribute in the PaymentManagerConfiguration Element is not numeric.");
        }

        // the socks settings are optional
        _socksHostname = pmConfiguration.getAttribute("socksHostname");
        if (_socksHostname.trim().equals("")) {
          // An empty or blank optional setting is stored as null so that callers can test for
          // absence.
          _socksHostname = null;
        }

        String socksPortString = pmConfiguration.getAttribute("socksPort");
        if (!socksPortString.trim().equals("")) {
          try {
            _socksPort = new Integer(socksPortString);
          } catch (NumberFormatException nfe) {
            throw new ProfileException("ERROR - "+profileXMLFile+
                                       ": the 'socksPort' attribute in the PaymentManagerConfiguration Element is not valid.");
          }
        } else {
          _socksPort = null;
        }

        // userid and password are kept as given, with an empty string when absent, not null.
        _userid = pmConfiguration.getAttribute("userid");
        _password = pmConfiguration.getAttribute("password");

        String useSSLString = pmConfiguration.getAttribute("useSSL");
        // Any value other than the exact text "true" yields FALSE.
        _useSSL = new Boolean(useSSLString.equals("true"));

        _dtdPath = pmConfiguration.getAttribute("dtdPath");
        // The dtdPath attribute is read from PaymentManagerConfiguration, not from the Profile
        // element.
        if (_dtdPath.trim().equals("")) {
          _dtdPath = null;
        }

      }

    } catch (FileNotFoundException fnfe) {
      throw new ProfileException("ERROR - "+profileXMLFile+
                                 ": file could not be found.",fnfe);
    } catch (IOException ioe) {
      throw new ProfileException("ERROR - "+profileXMLFile+
                                 ": error parsing.",ioe);
    } catch (SAXParseException spe) {
      // SAXParseException extends SAXException, so it must be caught first to report line and
      // column.
      throw new ProfileException("ERROR - "+profileXMLFile+
                                 "' the following error occured while parsing: '"+
                                 spe.getMessage()+"' (line '"+spe.getLineNumber()+"', column '"+
                                 spe.getColumnNumber()+"').",spe);
    } catch (SAXException e) {
      throw new ProfileException("ERROR - "+profileXMLFile+
                                 "' is not well-formed or the Profile.dtd could not be found.",e);
    }
  }

  /**
   * Initializes the _commandNameHash so that instances can be easily identified.
   */
  private void makeCommandNameHash() {
    for (int i=0; i<CommandConstants.commands.length; i++) {
      _commandNameHash.put(CommandConstants.commands[i],new Integer(i));
    }
  }

  /**
   * Loads the parameters from the command into the _parameters data structure.
   * Parameters for a command should only be defined once.
   */
  private void loadParametersFromCommandNodeList(Element currentCommand, int command, File profileXMLFile)
    throws ProfileException {

    // make sure we have not already encountered a definition of this command
    if (_parameters[0][command] != null) {
      // Sections 0 and 1 hold only raw Parameter elements, so this line is about how the duplicate
      // is detected, not about those numbers.
      String commandName = getCommandName(command);
      throw new ProfileException("ERROR - "+profileXMLFile+
                                 ": multiple Elements are provided for the same command = '"+
                                 commandName+"'. Each command can only be defined once per profile.");
    }

    // get the parameter list for the current command
    NodeList parameterElements =
      currentCommand.getElementsByTagName("Parameter");
    int numParams = parameterElements.getLength();
    // This holds a fill count per source type; each parameter's _source must be 0, 1 or 2, or the
    // array index throws.
    int[] sourceIndex = new int[3];

    // create an array to hold the parameters prior to sorting them
    Parameter[][] tempParameters = new Parameter[3][];

    for (int i=0; i<tempParameters.length; i++) {
      tempParameters[i] = new Parameter[numParams];
    }

    for (int i=0; i<numParams; i++) {
      Parameter parameter = null;

      try {
        parameter = new Parameter((Element) parameterElements.item(i));
      } catch (ProfileException pe) {
        throw new ProfileException("ERROR - "+profileXMLFile+
                                   ": "+pe.getMessage());
      }

      // ensure that the parameter name is unique
      if (_parameterNames[command].contains(parameter.getName())) {
        throw new ProfileException("ERROR - "+profileXMLFile+
                                   ": multiple Parameter Elements are provided with the same 'name' attribute = '"+parameter.getName()+"'. Each Parameter name must be unique per command.");
      }

      // update the unique parameter name set
      _parameterNames[command].add(parameter.getName());

      // in memory save the parameter for later access
      tempParameters[parameter._source][sourceIndex[parameter._source]] = parameter;
      sourceIndex[parameter._source]++;
    }

    // copy the arrays to a reasonably sized space
    for (int i=0; i<tempParameters.length; i++) {
      // A zero count means no parameter of this source, so _parameters keeps null for it
      // rather than an empty array.
      if (sourceIndex[i] > 0) {
        // With 4 parameters all of source 1, the 4-slot row is used as is; otherwise it is trimmed
        // to its count.
        if (sourceIndex[i] == numParams) {
          // perfect fit!  no extra space allocated
          _parameters[i][command] = tempParameters[i];
        } else {
          // the provided array needed to be quite big, so shrink it down
          _parameters[i][command] = new Parameter[sourceIndex[i]];
          System.arraycopy(tempParameters[i],0,_parameters[i][command],0,sourceIndex[i]);
        }
      }
    }

    // BuyPageInformation is only read for CollectPayment and
    // the commands numbered 1 and 48.
    if (command==COLLECTPAYMENT ||
        command==1 ||
        command==48)
    {

      // get the contents of the <BuyPageInformation> tag for the current command
      NodeList buyPageNL =
        currentCommand.getElementsByTagName("BuyPageInformation");

      if (buyPageNL.getLength() > 1) {
        throw new ProfileException("ERROR - "+profileXMLFile+
                                   ": contains multiple BuyPageInformation elements.");
      } else if (buyPageNL.getLength() == 1) {
        Element buyPageInformationElement = (Element) buyPageNL.item(0);
        NodeList nl = buyPageInformationElement.getChildNodes();

        StringBuffer sb = new StringBuffer();

        for (int i=0; i<nl.getLength(); i++) {
          // The text is joined from all child nodes, which are normally split text or CDATA
          // sections.
          sb.append(nl.item(i).getNodeValue());
        }

        Integer Command = new Integer(command);

        _buyPageInformation.put(Command, sb.toString());

        String tempBPIR = buyPageInformationElement.getAttribute("reference");

        if (tempBPIR.trim().equals("")) {
          // A blank reference is stored as an explicit null value, so
          // getBuyPageInformationReference returns null in both the blank and the absent case.
          _buyPageInformationReference.put(Command, null);
        } else {
          _buyPageInformationReference.put(Command, tempBPIR);
        }

      }
    }
  }

  /**
   * Gives the command name for a specified command number.
   */

  // Set to package scope so that SimpleCashier can use it to
  // print out information about a PaymentInstruction
  String getCommandName(int command) {
    String commandName;

    // This check comes first because COLLECTPAYMENT equals commands.length, which is one past the
    // last real index.
    if (command == COLLECTPAYMENT) {
      commandName = "CollectPayment";
    } else if (command >= 0 && command <= CommandConstants.commands.length - 1) {
      commandName = CommandConstants.commands[command];
    } else {
      // An unknown number gives a readable text instead of throwing, since this is only used for
      // printing.
      commandName = "Error: " + command + " not found";
    }

    return commandName;
  }

  /**
   * Does the Profile use a wallet?
   */
  public boolean doesProfileUseWallet() {
    return _useWallet;
  }

  /**
   * Is tracing enabled?
   */
  public boolean isTraceEnabled() {
    return _enableTracing;
  }

  /**
   * Does the Profile contain information about Payment Manager?
   * This is determined by looking to see if the
   * {@link #_profileContainsPMConfiguration _profileContainsPMConfiguration}
   * variable is set to true.  If it is true, the hostname and port
   * returned by this profile are non-null.
   */
  public boolean containsPMConfiguration() {
    return _profileContainsPMConfiguration;
  }

  /**
   * Returns the BuyPageInformation for the indicated command.
   */
  public String getBuyPageInformation(int command) {
    // This returns null for a command with no BuyPageInformation element.
    return (String) _buyPageInformation.get(new Integer(command));
  }

  /**
   * Returns the BuyPageInformationreference for the indicated command.
   */
  public String getBuyPageInformationReference(int command) {
    return (String) _buyPageInformationReference.get(new Integer(command));
  }

  /**
   * The last-modified timestamp for the file that produced this profile.
   * 
   * @see #getFileName
   */
  public long getFileTimestamp() {
    return _fileModificationTime;
  }

  /**
   * The filename (as a String with an absolute path) for the file that produced this profile.
   */
  public String getFileName() {
    return _fileName;
  }

  /**
   * Returns the Payment Manager Hostname for this profile.
   */
  public String getPaymentManagerHostname() {
    return _paymentManagerHostname;
  }

  /**
   * Returns the Payment Manager Port.
   *
   * @see #getPaymentManagerHostname
   */
  public Integer getPaymentManagerPort() {
    return _paymentManagerPort;
  }

  /**
   * The optional value for the sockshostname setting.
   */
  public String getSocksHostname() {
    return _socksHostname;
  }

  /**
   * The optional value for the socksport setting.
   */
  public Integer getSocksPort() {
    return _socksPort;
  }

  /**
   * Returns the userid configuration setting for Payment Manager.
   */
  public String getUserid() {
    return _userid;
  }

  /**
   * Returns the password configuration setting for Payment Manager.
   */
  public String getPassword() {
    return _password;
  }

  /**
   * Returns the Boolean useSSL configuration setting for Payment Manager.
   */
  public Boolean getUseSSL() {
    return _useSSL;
  }

  /**
   * Returns the Profile DTD Path setting.  May be null.
   */
  public String getDTDPath() {
    return _dtdPath;
  }

  /**
   * Return the Map of all select statements.
   */
  public Map getSelectStatements() {
    // The live internal map is returned, so a caller's changes alter this profile.
    return _selectStatements;
  }

  /**
   * Is this query allowed to return more than one item?
   *
   * @param id The id of the select statement
   * @return true if multiples permitted
   */
  public boolean doesSelectStatementAllowMultiples(String id) {
    return _selectStatementsMultiples.containsKey(id);
  }

  /**
   * Returns the array of Parameters for a command from a given source.
   *
   * @param command The Command number.  This is one of the constants in {@link CommandConstants}.
   * @param source The Source type index.
   */
  public Parameter[] getParametersByCommandAndSource(int command, int source)
    throws ProfileException {
    // The result is null when the command has no parameters of that source. An out-of-range
    // command or source throws ArrayIndexOutOfBoundsException.
    return _parameters[source][command];
  }

  /**
   * For debugging and testing.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("Profile:\n");

    // print out the general information
    sb.append("  useWallet = "+_useWallet+"\n");
    sb.append("  profile "+(containsPMConfiguration()?"contains":"does not contain")+" WebSphere Commerce Payments "+
              "configuration information.\n");

    Set mapSet = _buyPageInformation.entrySet();

    for (Iterator itor = mapSet.iterator(); itor.hasNext(); ) {
      Map.Entry me = (Map.Entry) itor.next();

      if (me.getKey()!=null) {
        int commandnum = ((Integer) me.getKey()).intValue();
        sb.append("  byPageInformation for "+getCommandName(commandnum)+" = '"+
                  (String)_buyPageInformation.get(me.getKey())+"'\n");
      }
    }

    mapSet = _buyPageInformationReference.entrySet();

    for (Iterator itor = mapSet.iterator(); itor.hasNext(); ) {
      Map.Entry me = (Map.Entry) itor.next();

      if (me.getKey()!=null) {
        int commandnum = ((Integer) me.getKey()).intValue();
        sb.append("  byPageInformationReference for "+getCommandName(commandnum)+" = '"+
                  (String)_buyPageInformationReference.get(me.getKey())+"'\n");
      }
    }

    // print out all of the command parameters
    int numCommands = CommandConstants.commands.length + 1; // to take into account collectPayment
    // The loop runs through commands.length so that COLLECTPAYMENT, the last index, is printed
    // too.
    for (int i=0; i<numCommands; i++) {
      sb.append(getCommandName(i)+"\n");

      for (int j=0; j<3; j++) {
        if (_parameters[j][i] != null) {
          for (int k=0; k<_parameters[j][i].length; k++) {
            if (_parameters[j][i][k] != null) {
              sb.append("  "+_parameters[j][i][k].toString()+"\n");
            }
          }
        }
      }
    }

    // print out the select statements
    sb.append("SelectStatements\n");
    mapSet = _selectStatements.entrySet();

    for (Iterator itor = mapSet.iterator(); itor.hasNext(); ) {
      Map.Entry me = (Map.Entry) itor.next();

      if (me.getKey()!=null) {
        String id = (String) me.getKey();
        sb.append("  SelectStatement: "+id+" : '"+(String)_selectStatements.get(id)+"'\n");
      }
    }

    // return the info
    return sb.toString();
  }
}
