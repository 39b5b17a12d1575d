package com.ibm.etill.cashier;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.clientapi.PaymentServerSSLClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class Cashier
  implements CommandConstants
{
  private final static String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";

  private final static String CLASSPATH =
              System.getProperty("java.class.path");

  private final static String FILE_SEPARATOR =
              System.getProperty("file.separator");

  private final String CLASSNAME = this.getClass().getName();

  private final static String INTERNALCOLLECTPAYMENT = "internalCollectPayment";
  private final static String GETPROFILE = "getProfile";
  private final static String EXECUTEQUERIES = "executeQueries";
  private final static String MAPPARAMETERS = "mapParameters";
  private final static String STOREPMPARAMETERBYNAME = "storePMParameterByName";
  private final static String GETPARAMETERBYTES = "getParameterBytes";
  private final static String LOGMAPPEDPARAMETER = "logMappedParameter";
  private final static String STORELISTOFPMPARAMETERS = "storeListOfPMParameters";
  private final static String STOREPMPARAMETER = "storePMParameter";
  private final static String SEPARATESTRINGINTOLIST =
              "separateStringIntoList";
  private final static String RESOLVESUBSTITUTIONTEXT =
              "resolveSubstitutionText";


  // IssueCommand
  private final static String ISSUECOMMAND = "issueCommand";
  private final static String INTERNALISSUECOMMAND = "internalIssueCommand";
  private final static String PRINTHASH = "printHash";

  private final static int COLLECTPAYMENT = CommandConstants.commands.length;


  private String _profileDirectory;
  private CashierTrace _cashierTrace;
  private boolean _cashierContainsPMConfiguration = false;
  private String _pmHostname = null;
  private Integer _pmPort = null;
  private String _socksHostname = null;
  private Integer _socksPort = null;
  private String _userid = null;
  private String _password = null;
  private Boolean _useSSL = null;
  private String _dtdPath = null;
  private Map _profileCache = new HashMap();

  // ==================================================================
  // NOTES ON THE DEFAULT ENCODING
  //
  // With the default (UTF8), for user entered data, any mbcs characters
  // count as several bytes against maxBytes.
  // ==================================================================
  private String _defaultEncoding = "UTF8";

  private String _sensitiveData = "[parameter has sensitive attribute equal to true]";

  // ================================================================
  // Constructors
  // ================================================================
  public Cashier(
    String profileDirectory
  )
    throws CashierException
  {
    validateProfileDirectory(profileDirectory);
    _profileDirectory = profileDirectory;
  }

  public Cashier(
    String profileDirectory,
    String paymentManagerHostname,
    int paymentManagerPort,
    String userid,
    String password,
    boolean useSSL
  )
    throws CashierException
  {
    validateProfileDirectory(profileDirectory);
    storeCashierParameters(
      profileDirectory,
      paymentManagerHostname,
      paymentManagerPort,
      null,
      -1,
      userid,
      password,
      useSSL);
  }

  public Cashier(
    String profileDirectory,
    String paymentManagerHostname,
    int paymentManagerPort,
    String socksHostname,
    int socksPort,
    String userid,
    String password,
    boolean useSSL
  )
    throws CashierException
  {
    validateProfileDirectory(profileDirectory);
    storeCashierParameters(
      profileDirectory,
      paymentManagerHostname,
      paymentManagerPort,
      socksHostname,
      socksPort,
      userid,
      password,
      useSSL);
  }

  private void storeCashierParameters(
    String profileDirectory,
    String paymentManagerHostname,
    int paymentManagerPort,
    String socksHostname,
    int socksPort,
    String userid,
    String password,
    boolean useSSL
  )
  {
    _profileDirectory = profileDirectory;
    _pmHostname = paymentManagerHostname;
    _pmPort = new Integer(paymentManagerPort);
    _socksHostname = socksHostname;
    _userid = userid;
    _password = password;
    _useSSL = new Boolean(useSSL);

    if (socksPort != -1)
      _socksPort = new Integer(socksPort);

    _cashierContainsPMConfiguration = true;
  }

  // ================================================================
  // Setters
  // ================================================================
  public void setTraceClass(
    CashierTrace cashierTrace
  )
  {
    _cashierTrace = cashierTrace;
  }

  public void setPassword(
    String password
  )
  {
    _password = password;
  }

  public void setUserid(
    String userid
  )
  {
    _userid = userid;
  }

  public void setDTDPath(
    String DTDPath
  )
  {
    _dtdPath = DTDPath;
  }

  // ================================================================
  // collectPayment
  // ================================================================
  /**
   * Collect Payment
   * When caller provides a Hashtable of environment values
   *
   * @param profileName The name of the profile (either a filename
   * or a fully qualified path to the profile).
   * @param locale The locale used to format any optional data parameter values.
   * If locale is set to null, then the servers default locale will be used.
   * @param environmentValues A Hashtable containing the environment values
   * that pertain to this command.
   * @return A PaymentServerResponse instance which contains the response
   * from the commerce payment system.
   * @see com.ibm.etill.framework.clientapi.PaymentServerResponse
   * @exception CashierException
   * @exception ProfileException
   * @exception PaymentServerCommunicationException
   */
  public PaymentServerResponse collectPayment(
    String profileName,
    Locale locale,
    Hashtable environmentValues
  )
    throws CashierException,
           ProfileException,
           PaymentServerCommunicationException
  {
    Profile profile = getProfile(profileName);

    // if there is no Commerce Payments information in the Cashier
    // object and there is no Commerce Payments information in the
    // Profile, throw an exception
    if ((_cashierContainsPMConfiguration == false) &&
        (profile.containsPMConfiguration() == false))
    {
      throw new CashierException(
                  "WebSphere Commerce Payments configuration "
                + "information was not provided on the Cashier "
                + "constructor or in profile '"
                + profile.getFileName()
                + "'.");
    }

    Hashtable pmParameters =
      mapParameters(
        COLLECTPAYMENT,
        profile,
        environmentValues,
        null,
        locale);

    PaymentServerResponse response =
      internalCollectPayment(
        profile,
        pmParameters,
        locale
      );

    return response;
  }

  // ================================================================
  // Overloaded collectPayment
  // When caller provides a java.sql.Connection
  // ================================================================
  /**
   * Collect Payment
   * When caller provides a java.sql.Connection
   *
   * @param profileName The name of the profile (either a filename
   * or a fully qualified path to the profile).
   * @param locale The locale used to format any optional data parameter values.
   * If locale is set to null, then the servers default locale will be used.
   * @param environmentValues A Hashtable containing the environment values
   * that pertain to this command.
   * @param connection A valid java.sql.Connection to your database.
   * The Connection will be used if there are any 'DatabaseValue' parameters
   * associated with the profile. If there are no 'DatabaseValue' parameters
   * in the profile, the Connection object is not used.
   * @return A PaymentServerResponse instance which contains the response
   * from the commerce payment system.
   * @see com.ibm.etill.framework.clientapi.PaymentServerResponse
   * @exception CashierException
   * @exception ProfileException
   * @exception PaymentServerCommunicationException
   */
  public PaymentServerResponse collectPayment(
    String profileName,
    Locale locale,
    Hashtable environmentValues,
    Connection connection
  )
    throws CashierException,
           ProfileException,
           PaymentServerCommunicationException
  {
    Profile profile = getProfile(profileName);

    // if there is no Commerce Payments information in the Cashier
    // object and there is no Commerce Payments information in the
    // Profile, throw an exception
    if ((_cashierContainsPMConfiguration == false) &&
        (profile.containsPMConfiguration() == false))
    {
      throw new CashierException(
                  "WebSphere Commerce Payments configuration "
                + "information was not provided on the Cashier "
                + "constructor or in profile '"
                + profile.getFileName()
                + "'.");
    }

    QueryableConnection queryableConnection =
      new QueryableConnection(connection);

    Hashtable pmParameters =
      mapParameters(
        COLLECTPAYMENT,
        profile,
        environmentValues,
        queryableConnection,
        locale);

    PaymentServerResponse response =
      internalCollectPayment(
        profile,
        pmParameters,
        locale
      );

    return response;
  }

  // ================================================================
  // Overloaded collectPayment
  // When caller provides their own Queryable
  // ================================================================
  /**
   * Collect Payment
   * When caller provides their own Queryable
   *
   * @param profileName The name of the profile (either a filename
   * or a fully qualified path to the profile).
   * @param locale The locale used to format any optional data parameter values.
   * If locale is set to null, then the servers default locale will be used.
   * @param environmentValues A Hashtable containing the environment values
   * that pertain to this command.
   * @param queryable A Queryable which will be used
   * if there are any 'DatabaseValue' parameters associated with the
   * profile. If there are no 'DatabaseValue' parameters in the profile,
   * the Queryable object is not used.
   * @return A PaymentServerResponse instance which contains the response
   * from the commerce payment system.
   * @see com.ibm.etill.framework.clientapi.PaymentServerResponse
   * @exception CashierException
   * @exception ProfileException
   * @exception PaymentServerCommunicationException
   */
  public PaymentServerResponse collectPayment(
    String profileName,
    Locale locale,
    Hashtable environmentValues,
    Queryable queryable
  )
    throws CashierException,
           ProfileException,
           PaymentServerCommunicationException
  {
    Profile profile = getProfile(profileName);

    // if there is no Commerce Payments information in the Cashier
    // object and there is no Commerce Payments information in the
    // Profile, throw an exception
    if ((_cashierContainsPMConfiguration == false) &&
        (profile.containsPMConfiguration() == false))
    {
      throw new CashierException(
                  "WebSphere Commerce Payments configuration "
                + "information was not provided on the Cashier "
                + "constructor or in profile '"
                + profile.getFileName()
                + "'.");
    }

    Hashtable pmParameters =
      mapParameters(
        COLLECTPAYMENT,
        profile,
        environmentValues,
        queryable,
        locale);

    PaymentServerResponse response =
      internalCollectPayment(
        profile,
        pmParameters,
        locale
      );

    return response;
  }

  // ================================================================
  // checkPayment
  // ================================================================
  public CheckPaymentResponse checkPayment(
    String merchantNumber,
    String orderNumber
  )
    throws CashierException,
           ProfileException,
           PaymentServerCommunicationException
  {
    final String METHODNAME = "checkPayment";
    CheckPaymentResponse response = null;

    // if there is no Commerce Payments information in the Cashier
    // object, throw an exception
    if (_cashierContainsPMConfiguration == false)
    {
      throw new CashierException(
          "WebSphere Commerce Payments configuration "
        + "information was not provided on the Cashier "
        + "constructor.");
    }

    // Check with null profile
    PaymentServerResponse pmResponse =
      internalCheckPayment(
        null,
        merchantNumber,
        orderNumber
      );

    response = new CheckPaymentResponse(pmResponse);

    if (isTracing())
    {
      trace(
        CLASSNAME,
        METHODNAME,
          "CheckPayment finished with the following return codes : ("
        + response.getPrimaryReturnCode() + ","
        + response.getSecondaryReturnCode()
        + ") and a state = '"
        + response.getState()
        + "'.");
    }

    return response;
  }

  public CheckPaymentResponse checkPayment(
    String profileName,
    String merchantNumber,
    String orderNumber
  )
    throws CashierException,
           ProfileException,
           PaymentServerCommunicationException
  {
    final String METHODNAME = "checkPayment";
    CheckPaymentResponse response = null;

    Profile profile = getProfile(profileName);

    // if there is no Commerce Payments information in the Cashier
    // object and there is no Commerce Payments information in the
    // Profile, throw an exception
    if ((_cashierContainsPMConfiguration == false) &&
        (profile.containsPMConfiguration() == false))
    {
      throw new CashierException(
                  "WebSphere Commerce Payments configuration "
                + "information was not provided on the Cashier "
                + "constructor or in profile '"
                + profile.getFileName()
                + "'.");
    }

    PaymentServerResponse pmResponse =
      internalCheckPayment(
        profile,
        merchantNumber,
        orderNumber
      );

    response = new CheckPaymentResponse(pmResponse);

    if (isTracing() && profile.isTraceEnabled())
    {
      trace(
        CLASSNAME,
        METHODNAME,
          "CheckPayment finished with the following return codes : ("
        + response.getPrimaryReturnCode() + ","
        + response.getSecondaryReturnCode()
        + ") and a state = '"
        + response.getState()
        + "'.");
    }

    return response;
  }

  // ================================================================
  // Buy Page Information
  // ================================================================
  public String getBuyPageInformation(
    String profileName
  )
    throws ProfileException
  {
    Profile profile = getProfile(profileName);
    return profile.getBuyPageInformation(COLLECTPAYMENT);
  }

  public String getBuyPageInformationReference(
    String profileName
  )
    throws ProfileException
  {
    Profile profile = getProfile(profileName);
    return profile.getBuyPageInformationReference(COLLECTPAYMENT);
  }

// ====================================================================
// Alternative Command Method Versions
// ====================================================================
public String getBuyPageInformation(String profileName, int command) throws ProfileException {
  Profile profile = getProfile(profileName);
  return profile.getBuyPageInformation(command);
}

public String getBuyPageInformationReference(String profileName, int command) throws ProfileException {
  Profile profile = getProfile(profileName);
  return profile.getBuyPageInformationReference(command);
}

  // ================================================================
  // doesProfileUseWallet
  // ================================================================
  public boolean doesProfileUseWallet(
    String profileName
  )
    throws ProfileException
  {
    Profile profile = getProfile(profileName);
    return profile.doesProfileUseWallet();
  }

  // ================================================================
  // doesProfileRequireConnection
  // ================================================================
  public boolean doesProfileRequireConnection(
    String profileName
  )
    throws ProfileException
  {
    return doesCommandRequireConnection(
                COLLECTPAYMENT,
                profileName);
  }

// ====================================================================
// Alternative Command Method Versions
// ====================================================================
  public boolean doesCommandRequireConnection(
    int command,
    String profileName
  )
    throws ProfileException
  {
    Profile profile = getProfile(profileName);

    // source 1: database values
    Parameter [] parameters =
      profile.getParametersByCommandAndSource(
        command,
        1);

    if ((parameters != null) &&
        (parameters.length > 0))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  // ================================================================
  // getPaymentServerClient
  // ================================================================
  public PaymentServerClient getPaymentServerClient(
    String profileName
  )
    throws ProfileException
  {
    Profile profile = getProfile(profileName);
    return getPaymentServerClient(profile);
  }

  // ================================================================
  // getPaymentServerClient
  // ================================================================
  private PaymentServerClient getPaymentServerClient(
    Profile profile
  )
    throws ProfileException
  {
    final String METHODNAME = "getPaymentServerClient";

    String paymentManagerHostname = _pmHostname;
    Integer paymentManagerPort = _pmPort;
    String userid = _userid;
    String password = _password;
    Boolean useSSL = _useSSL;
    String socksHostname = _socksHostname;
    Integer socksPort = _socksPort;
    String dtdPath = _dtdPath;

    // if the profile contains Payment Manager configuration
    // information, use it
    if ((profile != null) &&
        (profile.containsPMConfiguration() == true))
    {
      if (isTracing() && profile.isTraceEnabled())
      {
        trace(
          CLASSNAME,
          METHODNAME,
          "Retrieving WebSphere Commerce Payments "
          + "configuration information from the profile.");
      }

      paymentManagerHostname =
        profile.getPaymentManagerHostname();

      paymentManagerPort =
        profile.getPaymentManagerPort();

      userid = profile.getUserid();
      password = profile.getPassword();
      useSSL = profile.getUseSSL();
      socksHostname = profile.getSocksHostname();
      socksPort = profile.getSocksPort();
      dtdPath = profile.getDTDPath();
    }

    PaymentServerClient psClient = null;

    if ((useSSL != null) &&
        (useSSL.booleanValue() == true))
    {
      psClient = new PaymentServerSSLClient();
    }
    else
    {
      psClient = new PaymentServerClient();
    }

    // if the user specified a Socks connection to use, then
    // create the PaymentServerClient using the Socks information.
    if ((socksHostname != null) &&
        (socksPort != null))
    {
      psClient.init(
        dtdPath,
        paymentManagerHostname,
        paymentManagerPort.intValue(),
        socksHostname,
        socksPort.intValue());
    }
    else
    {
      psClient.init(
        dtdPath,
        paymentManagerHostname,
        paymentManagerPort.intValue());
    }

    return psClient;
  }

  // ================================================================
  // internalCollectPayment
  // ================================================================
  private PaymentServerResponse internalCollectPayment(
    Profile profile,
    Hashtable pmParameters,
    Locale locale
  )
    throws CashierException,
           PaymentServerCommunicationException
  {
    String userid = _userid;
    String password = _password;

    if (profile.containsPMConfiguration())
    {
      userid = profile.getUserid();
      password = profile.getPassword();
    }

    // Send the command using the PaymentServerClient.

    PaymentServerResponse response = null;

    try
    {
      PaymentServerClient psClient = getPaymentServerClient(profile);

      Hashtable httpHeaders = new Hashtable();

      if (locale != null)
      {
        PaymentServerClient.addLocaleToHttpHeader(httpHeaders, locale);
      }

      String command =
        profile.doesProfileUseWallet()
          ? "RECEIVEPAYMENT"
          : "ACCEPTPAYMENT";

      response =
        psClient.issueCommand(
          command,
          pmParameters,
          httpHeaders,
          userid,
          password
        );
    }
    catch (PaymentServerAuthorizationException pmae)
    {
      throw new CashierException(
                  profile.getFileName()
                  + ": User '"
                  + userid
                  + "' generated an authorization error "
                  + "with WebSphere Commerce Payments.",
                pmae);
    }

    if (isTracing() && profile.isTraceEnabled())
    {
      trace(
        CLASSNAME,
        INTERNALCOLLECTPAYMENT,
          " finished with the following return codes : ("
        + response.getPrimaryRC()
        + ","
        + response.getSecondaryRC()
        + ").");
    }

    return response;
  }

  // ================================================================
  // internalCheckPayment
  // ================================================================
  private PaymentServerResponse internalCheckPayment(
    Profile profile,
    String merchantNumber,
    String orderNumber
  )
    throws CashierException,
           PaymentServerCommunicationException
  {
    if (merchantNumber == null)
    {
      throw new CashierException(
                  "The merchantNumber specified "
                + "on checkPayment is null.");
    }

    if (orderNumber == null)
    {
      throw new CashierException(
                  "The orderNumber specified "
                + "on checkPayment is null.");
    }

    Hashtable pmParameters = new Hashtable();
    pmParameters.put("MERCHANTNUMBER",
                     merchantNumber);
    pmParameters.put("ORDERNUMBER",
                     orderNumber);

    pmParameters.put("WITHPAYMENTS", "1");

    String userid = _userid;
    String password = _password;

    if (profile != null)
    {
      if (profile.containsPMConfiguration())
      {
        userid = profile.getUserid();
        password = profile.getPassword();
      }
    }

    // Send the command using the PaymentServerClient

    PaymentServerResponse response = null;

    try
    {
      PaymentServerClient psClient = getPaymentServerClient(profile);

      response =
        psClient.issueCommand(
          "QUERYORDERS",
          pmParameters,
          userid,
          password
        );
    }
    catch (PaymentServerAuthorizationException pmae)
    {
      throw new CashierException(
                  "User '"
                  + userid
                  + "' is not authorized to access WebSphere Commerce "
                  + "Payments.",
                pmae);
    }

    return response;
  }

  // ================================================================
  // getProfile
  // ================================================================
  private Profile getProfile(
    String profileName
  )
    throws ProfileException
  {
    if (profileName == null)
    {
      throw new ProfileException(
                  "No profile was specified.");
    }

    File profileFile =
      new File(
        _profileDirectory,
          profileName
        + ".profile"
      );

    // In case the user provided their own absolute path to the
    // profile instead of one relative to the profile directory
    // that the Cashier was initialized with.
    if (profileFile.exists() == false)
    {
      profileFile = new File(profileName);
    }

    validateProfileFile(profileFile);

    // If the profile is available in the cache, and the profile
    // has not been updated on disk since the creation of the cached
    // profile, then retrieve it from the cache.
    if (_profileCache.containsKey(profileFile))
    {
      Profile profile = (Profile)_profileCache.get(profileFile);

      if (profileFile.lastModified() == profile.getFileTimestamp())
      {
        return profile;
      }
    }

    Profile profile = new Profile(profileFile);
    _profileCache.put(profileFile, profile);

    return profile;
  }

  // ================================================================
  // executeQueries
  // ================================================================
  private Map executeQueries(
    Profile profile,
    Queryable queryable,
    Map environmentDatum
  )
    throws ProfileException,
           CashierException
  {
    // First resolve any variables in the profile's select statements
    //   using the Map, as parameters of the statement
    // Then execute the select statement against the queryable
    // Then store the result in a Map of Maps and return

    boolean [] aValueSet = new boolean[1];

    Map selectStatements = profile.getSelectStatements();

    Map resultSets = new HashMap();

    Set mapSet = selectStatements.entrySet();
    Iterator itor = mapSet.iterator();

    while (itor.hasNext())
    {
      Map.Entry me = (Map.Entry)itor.next();

      if (me.getKey() != null)
      {
        String selectStatementID = (String)me.getKey();
        String unresolvedSelectStatement = (String)me.getValue();

        // The environment values become parameters of the statement,
        //   one for each ? marker, in order
        List parameterValues = new ArrayList();

        Object selectObject =
          resolveSubstitutionText(
            unresolvedSelectStatement,
            environmentDatum,
            profile,
            aValueSet,
            parameterValues);

        String selectStatement = selectObject.toString();

        if (isTracing() && profile.isTraceEnabled())
        {
          trace(
            CLASSNAME,
            EXECUTEQUERIES,
            "selectStatementID : '"
            + selectStatementID
            + "'.");
        }

        // execute the select statement
        Map ht =
          queryable.query(
            selectStatement,
            parameterValues);

        resultSets.put(selectStatementID, ht);
      }
    }

    return resultSets;
  }

  // ================================================================
  // mapParameters
  // ================================================================
  private Hashtable mapParameters(
    int command,
    Profile profile,
    Map environmentDatum,
    Queryable queryable,
    Locale locale
  )
    throws ProfileException,
           CashierException
  {
    Hashtable pmParameters = new Hashtable();
    boolean [] aValueSet = new boolean[1];

    if (isTracing() && profile.isTraceEnabled())
    {
      trace(
        CLASSNAME,
        MAPPARAMETERS,
        profile.getFileName());
    }

    // ================================================================
    // Static Values (source 0)
    // ================================================================
    Parameter [] parameters =
      profile.getParametersByCommandAndSource(
        command,
        0);

    if (parameters != null)
    {
      for (int i = 0; i < parameters.length; i++)
      {
        // Either a static value or a list (multiple static values)
        String value = parameters[i].getValue();
        aValueSet[0] = false;

        Object resolvedValue =
          resolveSubstitutionText(
            value,
            environmentDatum,
            profile,
            aValueSet,
            null);

        if ((parameters[i].allowNullValue() == true) &&
            ((aValueSet[0] == true) ||
             (parameters[i].getValue() == null) ||
             (parameters[i].getValue().equals(""))))
        {
          storePMParameter(
            resolvedValue,
            parameters[i],
            pmParameters,
            profile);
        }
        else if (resolvedValue != null)
        {
          /*
           * if it is a string object then check for null and empty string
           */
          if (resolvedValue instanceof String)
          {
            if (((String)resolvedValue).trim().equals("") == true)
            {
              if (isTracing() && profile.isTraceEnabled())
              {
                trace(
                  CLASSNAME,
                  MAPPARAMETERS,
                  "Parameter '"
                  + parameters[i].getName()
                  + "' is not being sent to WebSphere Commerce Payments "
                  + "because the value for this parameter is null or \"\".");
              }
            }
            else
            {
              storePMParameter(
                  resolvedValue,
                  parameters[i],
                  pmParameters,
                  profile);
            }
          }
          /*
           * if it is not a string object and not null then send on
           */
          else
          {
            storePMParameter(
                resolvedValue,
                parameters[i],
                pmParameters,
                profile);
          }
        }
        else
        {
          if (isTracing() && profile.isTraceEnabled())
          {
            trace(
              CLASSNAME,
              MAPPARAMETERS,
              "Parameter '"
              + parameters[i].getName()
              + "' is not being sent to WebSphere Commerce Payments "
              + "because the value for this parameter is null or \"\".");
          }
        }
      }
    }

    // ================================================================
    // Database Values (source 1)
    // ================================================================
    parameters =
      profile.getParametersByCommandAndSource(
        command,
        1);

    if (parameters != null)
    {
      if (queryable == null)
      {
        throw new CashierException(
            profile.getFileName()
          + ": No queryable was provided when using a profile "
          + "which contains DatabaseValue parameters.");
      }

      // Execute the queries and store the results (a Map of Maps).
      // The key to the outer map is a selectStatementID from the
      // profile.
      Map queryableResults = executeQueries(
                                        profile,
                                        queryable,
                                        environmentDatum);

      Map queryableResult = null;

      for (int i = 0; i < parameters.length; i++)
      {
        String statementID = parameters[i].getSelectStatementReference();

        if (queryableResults.containsKey(statementID) == false)
        {
          throw new ProfileException(
                      profile.getFileName()
                      + ": Select statement '"
                    + statementID
                    + "', referenced by parameter '"
                    + parameters[i].getName()
                    + "' was not found.");
        }
        queryableResult = (Map)queryableResults.get(statementID);

        if (queryableResult.get(parameters[i].getValue().toUpperCase()) instanceof String)
        {
          String value = (String)queryableResult.get(parameters[i].getValue().toUpperCase());

          if ((parameters[i].allowNullValue() == false) &&
              ((value == null) || (value.trim().equals(""))))
          {
            if (isTracing() && profile.isTraceEnabled())
            {
              trace(
                CLASSNAME,
                MAPPARAMETERS,
                "Parameter '"
                + parameters[i].getName()
                + "' is not being sent to WebSphere Commerce Payments "
                + "because the value for this parameter is null or \"\".");
            }
          }
          else
          {
            storePMParameter(
                value,
                parameters[i],
                pmParameters,
                profile);
            }
        }
        else // using multi-map
        {
          List values = (List)queryableResult.get(parameters[i].getValue().toUpperCase());

          // null values are handled by the storeListOfPMParameters method.
          if ((parameters[i].allowNullValue() == true) ||
              (values != null))
          {
            storeListOfPMParameters(
              values,
              parameters[i],
              pmParameters,
              profile);
          }
        }
      }
    }

    // ================================================================
    // Extension Values (source 2)
    // ================================================================
    parameters =
      profile.getParametersByCommandAndSource(
        command,
        2);

    if (parameters != null)
    {
      String extensionClassName = null;

      try
      {
        for (int i = 0; i < parameters.length; i++)
        {
          // The name of the extension class which implements
          // the CashierExtension interface.
          extensionClassName = parameters[i].getValue();

          // Use reflection to create the extension class
          Class cashierExtensionClass = Class.forName(extensionClassName);

          CashierExtension cashierExtension =
            (CashierExtension)cashierExtensionClass.newInstance();

          String value =
            cashierExtension.getValue(
              parameters[i].getName(),
              convertMapToHashtable(environmentDatum),
              pmParameters,
              null, // databaseConnection not available at this point
              _cashierTrace,
              locale);

          if ((parameters[i].allowNullValue() == false) &&
              ((value == null) || (value.trim().equals(""))))
          {
            if (isTracing() && profile.isTraceEnabled())
            {
              trace(
                CLASSNAME,
                MAPPARAMETERS,
                "Parameter '"
                + parameters[i].getName()
                + "' is not being sent to WebSphere Commerce Payments "
                + "because the value for this parameter is null or \"\".");
            }
          }
          else
          {
            if (isTracing() && profile.isTraceEnabled())
            {
              trace(
                CLASSNAME,
                MAPPARAMETERS,
                "Parameter '"
                + parameters[i].getName()
                + "' is being sent to WebSphere Commerce Payments.");
            }

            storePMParameter(
                value,
                parameters[i],
                pmParameters,
                profile);
          }
        }
      }
      catch (ClassNotFoundException cnfe)
      {
        throw new ProfileException(
                    profile.getFileName()
                    + ": Extension class '"
                  + extensionClassName
                  + "' not found in the classpath: '"
                  + CLASSPATH
                  + "'.",
                cnfe);
      }
      catch (InstantiationException ie)
      {
        throw new ProfileException(
                    profile.getFileName()
                    + ": Error instantiating extension class '"
                  + extensionClassName
                  + "'.",
                ie);
      }
      catch (IllegalAccessException iae)
      {
        throw new ProfileException(
                    profile.getFileName()
                    + ": Illegal access exception occured in extension "
                    + "class '"
                  + extensionClassName
                  + "'.",
                iae);
      }
      catch (Throwable t)
      {
        throw new CashierException(
                    profile.getFileName()
                    + ": In extension class '"
                  + extensionClassName
                  + "', an exception was thrown which contained "
                  + "the following message - "
                  + t.getMessage()
                  + ".",
                t);
      }
    }
    return pmParameters;
  }

  /**
   * storePMParameterByName
   * can take a name, String, List of Strings, etc.
   * In this case value is Object - to support a (multi) List.
   *
   * Converts each value to a byte array with the maxBytes parameter applied.
   * A multibyte character that does not fit completely into maxBytes is
   * dropped rather than split.
   */
  private void storePMParameterByName(
    String name,
    Object value,
    Parameter parameter,
    Map pmParameters,
    Profile profile,
    String encoding
  )
    throws ProfileException,
           UnsupportedEncodingException
  {
    if (value instanceof List)
    {
      List aList = (List)value;
      Vector vector = new Vector(aList.size());
      int listSize = aList.size();
      for (int i = 0; i < listSize; i++)
      {
        vector.add(
          getParameterBytes(
            name,
            aList.get(i),
            i,
            parameter,
            profile,
            encoding));
      }
      pmParameters.put(name, vector);
    }
    else
    {
      pmParameters.put(
        name,
        getParameterBytes(
          name,
          value,
          0,
          parameter,
          profile,
          encoding));
    }
  }

  /**
   * Return a byte array constructed from a string with maxbytes restrictions applied
   *
   */
  private byte[] getParameterBytes(
    String name,
    Object objvalue,
    int count,
    Parameter parameter,
    Profile profile,
    String encoding)
    throws ProfileException, UnsupportedEncodingException
  {
    byte[] valueAsBytes = null;

    if (objvalue == null)
    {
      return new byte[0];
    }
    String value = objvalue.toString();

    valueAsBytes = value.getBytes(encoding);

    int tempMaxBytes = parameter.getMaxBytes();

    if (parameter.isMaxBytesSet() == true &&
        tempMaxBytes < valueAsBytes.length)
    {
      if (isTracing() && profile.isTraceEnabled() && parameter.isSensitive() == false)
      {
        trace(
            CLASSNAME,
            GETPARAMETERBYTES,
            "Parameter '"
            + name
            + "' ["
            + count
            + "]"
            + " has a maxBytes of '"
            + tempMaxBytes
            + "' and an actual length of '"
            + valueAsBytes.length
            + "' and an encoding of '"
            + encoding
            + "'.");
        }

        // The next logic basically asks the question did we truncate a mbcs character
        // tempValueAsBytes just wants [0..tempMaxBytes) bytes
        byte[] tempValueAsBytes = new byte[tempMaxBytes];

        System.arraycopy(
            valueAsBytes,
            0,
            tempValueAsBytes,
            0,
            tempMaxBytes);

        // we have an intermediate format which contains maxbytes bytes
        String reconvertedString = new String(tempValueAsBytes, encoding);

        // remove one character from the end if we split an mbcs character
        // The following assumes that changing the string did not change the length
        // of the string we are comparing against.
        // if the last character in the reconverted string is not the same as the
        // character at that position in the source string, then we know we split
        // a multibyte character
        int truncationAdjustment = 1;
        int pos = reconvertedString.length() - 1;
        if ( pos >=0 && value.charAt(pos) == reconvertedString.charAt(pos))
        {
          // we have not truncated an mbcs charcter
          // since the char is the same
          truncationAdjustment = 0;
        }

        // Nothing usable would remain after dropping the split character,
        // so the untruncated bytes are returned.
        if (reconvertedString.length() <= 1 &&
            truncationAdjustment != 0)
        {
          if (isTracing() && profile.isTraceEnabled())
          {
            trace(
                CLASSNAME,
                GETPARAMETERBYTES,
                "Parameter '"
                + name
                + "' is not being sent to WebSphere Commerce Payments "
                + "because the value for this parameter is null or \"\".");
          }
          return valueAsBytes;
        }

        byte[] reconvertValueAsBytes =
             reconvertedString
             .substring(0, reconvertedString.length()-truncationAdjustment)
             .getBytes(encoding);

        if (isTracing() && profile.isTraceEnabled())
        {
          logMappedParameter(profile, parameter, reconvertValueAsBytes);
        }

        return reconvertValueAsBytes;
      }

      if (isTracing() && profile.isTraceEnabled())
      {
        logMappedParameter(profile, parameter, valueAsBytes);
      }

    return valueAsBytes;
  }

  private void logMappedParameter(Profile profile, Parameter parameter, byte[] valueAsBytes)
    throws ProfileException
  {
    StringBuffer sb = new StringBuffer("Parameter '" + parameter.getName() + "' = ");

    if (parameter.isSensitive())
    {
      sb.append("'"+_sensitiveData+"'");
    } else
    {
      try
      {
        String value = new String((byte[])valueAsBytes);
        sb.append("'"+value+"'" + " Bytes:");
      } catch (Exception e)
      {
        sb.append("Bytes:");
      }

      int templen2 = valueAsBytes.length;
      for (int j = 0; j < templen2; j++)
      {
        sb.append(" 0x" + Integer.toHexString(valueAsBytes[j] & 0xff));
      }
    }
    trace(CLASSNAME,
      LOGMAPPEDPARAMETER,
      sb.toString());
    }

  // ====================================================================
  // storeListOfPMParameters
  // Handles null - will not store the value
  // ====================================================================
  private void storeListOfPMParameters(
    List values,
    Parameter parameter,
    Map pmParameters,
    Profile profile
  )
    throws ProfileException
  {
    boolean multiplesAllowed = sendLineItemDetail(parameter, profile);
    String name;
    String encoding = parameter.getEncoding();

    name = parameter.getName();

    // use default if not set on this parameter
    if (encoding == null)
      encoding = _defaultEncoding;

    if (isTracing() && profile.isTraceEnabled())
    {
      trace(
        CLASSNAME,
        STORELISTOFPMPARAMETERS,
        profile.getFileName());
    }

    try
    {
      int valSize;
      if (values == null)
      {
        valSize = 0;
      } else
      {
        valSize = values.size();
      }

      if ((multiplesAllowed == false &&
           (valSize == 1)))
      {
        // Handle case where only one select value is allowed
        ListIterator it = values.listIterator();
        storePMParameterByName(
            name,
            (String)it.next(),
            parameter,
            pmParameters,
            profile,
            encoding);

        if (isTracing() && profile.isTraceEnabled())
        {
          trace(
            CLASSNAME,
            STORELISTOFPMPARAMETERS,
            "Storing pmParameter '"
            + name
            + "' with value '"
            + (parameter.isSensitive() ? _sensitiveData : (String)values.get(0))
            + "'.");
        }
      }
      else
      if ((multiplesAllowed == true) &&
          (valSize > 0))
      {
        // handle case where multiple select values are allowed
        int i = 0;
        ListIterator li = values.listIterator();
        while (li.hasNext())
        {
          i = li.nextIndex();

          String detailName =
            new String(
              name
              + "."
              + (i + 1));

          if ((parameter.allowNullValue() == false) &&
              (values.get(i) == null))
          {
            if (isTracing() && profile.isTraceEnabled())
            {
              trace(
                CLASSNAME,
                STORELISTOFPMPARAMETERS,
                "NOT Storing parameter '"
                + detailName
                + "' because it is null.");
            }
          }
          else
          {
            storePMParameterByName(
              detailName,
              (String)values.get(i),
              parameter,
              pmParameters,
              profile,
              encoding);

            if (isTracing() && profile.isTraceEnabled())
            {
              trace(
                CLASSNAME,
                STORELISTOFPMPARAMETERS,
                "Storing pmParameter '"
                + detailName
                + "' with value '"
                + (parameter.isSensitive() ? _sensitiveData : (String)values.get(i))
                + "'.");
            }
          }

          li.next();
        }
      }
      else if (multiplesAllowed == false && valSize > 1)
      {
        // exception cases
        // if we had multiple selects returned and multiples are not allowed
        // return an exception - since the person misconfigured the profile
        throw new ProfileException(
                  profile.getFileName()
                  + ": Parameter '"
                  + name
                  + "' incorrectly returned multiple rows.");
      }
      else if (valSize == 0)
      {
        // nothing to store
        if (isTracing() && profile.isTraceEnabled())
        {
          trace(
            CLASSNAME,
            STORELISTOFPMPARAMETERS,
            "NOT Storing parameter '"
            + name
            + "' because it is null.");
        }
      }
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new ProfileException(
                  profile.getFileName()
                  + ": Encoding '"
                + encoding
                + "' is not supported.",
              uee);
    }
  }

  /**
   *   Determine if this parameter allows multiples.
   */
  private boolean sendLineItemDetail(
    Parameter parameter,
    Profile profile)
  {
    // Only select (database, source 1) parameters can have multiple results allowed
    if (parameter.getSource() != 1)
    {
      return false;
    }

    String id = parameter.getSelectStatementReference();

    if (profile.doesSelectStatementAllowMultiples(id))
    {
      return true;
    }
    return false;
  }

  // ====================================================================
  // storePMParameter
  //  Can be a single value or a List.
  // ====================================================================
  private void storePMParameter(
    Object value,
    Parameter parameter,
    Map pmParameters,
    Profile profile
  )
    throws ProfileException
  {
    String encoding = parameter.getEncoding();

    // use default if not set on this parameter
    if (encoding == null)
      encoding = _defaultEncoding;

    try
    {
      // single name
      storePMParameterByName(
        parameter.getName(),
        value,
        parameter,
        pmParameters,
        profile,
        encoding);
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new ProfileException(
                  profile.getFileName()
                  + ": Encoding '"
                + encoding
                + "' is not supported.",
              uee);
    }
  }

  /**
   *   Break up a string into separate strings, based
   *   on the specified separator
   */
  private List separateStringIntoList(
    String value, // the string to separate
    String separator, // take substrings from the value following this separator
    boolean trimWhitespace, // if true, then remove leading and trailing spaces
    Profile profile // so we can enable or disable tracing on a per profile basis
  )
    throws ProfileException
  {
    List list = new ArrayList();

    if (separator.equals("\\t"))
    {
      separator = "\t";
    }

    if (isTracing() && profile.isTraceEnabled())
    {
      trace(
          CLASSNAME,
          SEPARATESTRINGINTOLIST,
          "value '" + value + "' with separator '" + separator + "'.");
      }

      // if null, then return empty list
      if (value == null)
        return list;

      // if empty string, then return empty list
      if (value.equals(""))
        return list;

      int sepIndex = value.indexOf(separator);
      int lastPosition = 0;

      if (sepIndex == -1)
      {
        // only had one
        list.add(trimString(value, trimWhitespace));
      }

      // adding pieces delimited by separators
      while (sepIndex != -1)
      {
        String aValue = value.substring(lastPosition, sepIndex);
        lastPosition = sepIndex + separator.length();
        list.add(trimString(aValue, trimWhitespace));
        lastPosition = sepIndex + separator.length();
        sepIndex = value.indexOf(separator, lastPosition);
      }

      // then last one delimited by the end (not by a separator);
      if (lastPosition > 0 &&
          (lastPosition < value.length()))
      {
        list.add(trimString(value.substring(lastPosition), trimWhitespace));
      }

      if (isTracing() && profile.isTraceEnabled())
      {
        for (int j = 0; j < list.size(); j++)
        {
          trace(
            CLASSNAME,
            SEPARATESTRINGINTOLIST,
            "list.get("
            + j
            + ") : '"
            + list.get(j)
            + "'.");
        }
      }

      return list;
    }

  /**
   *   Trim a string if desired, otherwise return the value.
   */
  private String trimString(
    String value,
    boolean trimWhitespace)
  {
    if (trimWhitespace == true)
    {
      return value.trim();
    }
    return value;
  }

  // ================================================================
  // validateProfileDirectory
  // ================================================================
  private void validateProfileDirectory(
    String dirString
  )
    throws CashierException
  {
    if (dirString == null)
    {
      throw new CashierException(
                  "No profile directory was specified.");
    }

    File dir = new File(dirString);

    if (dir.exists() == false)
    {
      throw new CashierException(
          "The specified profile directory '"
          + dirString
          + "' does not exist.");
    }

    if (dir.isDirectory() == false)
    {
      throw new CashierException(
          "The specified profile directory '"
          + dirString
        + "' is not a directory.");
    }

    if (dir.canRead() == false)
    {
      throw new CashierException(
          "The specified profile directory '"
          + dirString
        + "' is not readable.");
    }

    if (dir.isAbsolute() == false)
    {
      throw new CashierException(
          "The specified profile directory '"
          + dirString
          + "' is not an absolute path.");
    }
  }

  // ================================================================
  // validateProfileFile
  // ================================================================
  private void validateProfileFile(
    File file
  )
    throws ProfileException
  {
    if (file.exists() == false)
    {
      throw new ProfileException(
          "The specified profile '"
          + file
          + "' does not exist.");
    }

    if (file.isFile() == false)
    {
      throw new ProfileException(
          "The specified profile '"
          + file
        + "' is not a file.");
    }

    if (file.canRead() == false)
    {
      throw new ProfileException(
          "The specified profile '"
          + file
        + "' is not readable.");
    }

    if (file.isAbsolute() == false)
    {
      throw new ProfileException(
          "The specified profile '"
          + file
          + "' is not an absolute path to a file.");
    }
  }

  // ================================================================
  // resolveSubstitutionText
  // ================================================================
  /**
   * @param parameterValues null to paste the environment values into
   * the text; else each value is added to it and a ? marker takes its
   * place (a value written in quotes, '{name}', loses the quotes)
   * @return returns the resolved string, or the List value when a
   * referenced environment value is a List
   */
  private Object resolveSubstitutionText(
    String stringContainingSubtitutionText,
    Map potentialSourceOfResolution,
    Profile profile,
    boolean [] isValueSet,
    List parameterValues
  )
    throws ProfileException
  {
    // If there is no source for resolution, no need to continue
    if ((potentialSourceOfResolution == null) ||
        (potentialSourceOfResolution.isEmpty()))
    {
      return stringContainingSubtitutionText;
    }

    StringTokenizer st =
      new StringTokenizer(
        stringContainingSubtitutionText,
        "{}\\",
        true);

    StringBuffer resolvedString = new StringBuffer();
    boolean isInsideVar = false;
    boolean isEscaped = false;
    String substVar = ""; // will hold the part between inside {}

    // Walk over the string looking for substitution access marks.
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();

      if (isEscaped)
      {
        if (isInsideVar)
        {
          substVar = substVar
                     + token;

          isEscaped = false;
        }
        else
        {
          resolvedString.append(token);
          isEscaped = false;
          isValueSet[0] = true;
        }

        // Get the next token
        continue;
      }

      if (token.equals("\\"))
      {
        isEscaped = true;
      }
      else if (token.equals("}"))
      {
        if (isInsideVar == false)
        {
          throw new ProfileException(
              profile.getFileName()
              + ": Mismatched '}' found in '"
              + stringContainingSubtitutionText
              + "'.");
        }

        if (potentialSourceOfResolution.containsKey(substVar) == false)
        {
          if (isTracing() && profile.isTraceEnabled())
          {
            trace(
              CLASSNAME,
              RESOLVESUBSTITUTIONTEXT,
              profile.getFileName()
              + ": Could not find environment value '"
              + substVar
              + "', which is referenced in '"
              + stringContainingSubtitutionText
              + "'.");
          }
        }
        else
        {
          Object object = potentialSourceOfResolution.get(substVar);

          if (object instanceof List)
          {
            // returning a list of strings
            isValueSet[0] = true;
            return object;
          }

          String substitution = object.toString();
          if (parameterValues == null)
          {
            resolvedString.append(substitution);
          }
          else
          {
            resolvedString.append('?');
            parameterValues.add(substitution);
          }
          isValueSet[0] = true;
        }

        isInsideVar = false;
        substVar = "";
      }
      // the beginning of a substitution variable
      else if (token.equals("{"))
      {
        if (isInsideVar == true)
        {
          throw new ProfileException(
              profile.getFileName()
              + ": Invalid nested '{' found in '"
              + stringContainingSubtitutionText
              + "'.");
        }

        isInsideVar = true;
      }
      // not a special character: part of a variable name or literal text
      else
      {
        if (isInsideVar == true)
        {
          substVar = substVar
                     + token;
        }
        else
        {
          // '?' would be a literal: the marker goes without its quotes
          if ((parameterValues != null) && token.startsWith("'") &&
              resolvedString.toString().endsWith("'?"))
          {
            resolvedString.deleteCharAt(resolvedString.length() - 2);
            token = token.substring(1);
          }
          resolvedString.append(token);
          isValueSet[0] = true;
        }
      }
    }

    // The last thing should not be inside a variable
    if (isInsideVar == true)
    {
      throw new ProfileException(
          profile.getFileName()
          + ": Matching '}' was not found in '"
          + stringContainingSubtitutionText
          + "'.");
    }

    return(resolvedString.toString());
  }

  private boolean isTracing()
  {
    return (_cashierTrace != null);
  }

  private void trace(
    String classname,
    String methodname,
    String message
  )
    throws ProfileException
  {
    _cashierTrace.trace(
      classname,
      methodname,
      message);
  }



  /**
    * @param int command
    * @exception ProfileException
    */
  private void checkExternalCommand(int command) throws ProfileException {

    if (command >=0 && command <= (CommandConstants.commands.length-1)) {
      // this is a valid command
    } else {
      throw new ProfileException("ERROR - Command " + command + " is not valid.");
    }

  }



  // ====================================================================
  // issueCommand
  // ====================================================================
  /**
    * @param int command
    * @param String profileName
    * @param Locale locale
    * @param Map environmentValues
    * @return PaymentServerResponse
    * @see com.ibm.etill.framework.clientapi.PaymentServerResponse
    * @exception CashierException
    * @exception ProfileException
    * @exception PaymentServerCommunicationException
    */
  public PaymentServerResponse issueCommand(
      int command,
      String profileName,
      Locale locale,
      Map environmentValues )
    throws CashierException,
      ProfileException,
      PaymentServerCommunicationException
  {
    checkExternalCommand(command);


    Profile profile = getProfile(profileName);

    // if there is no Commerce Payments information in the Cashier
    // object and there is no Commerce Payments information in the
    // Profile, throw an exception
    if ((_cashierContainsPMConfiguration == false) &&
        (profile.containsPMConfiguration() == false))
    {
      throw new CashierException(
                  "WebSphere Commerce Payments configuration "
                + "information was not provided on the Cashier "
                + "constructor or in profile '"
                + profile.getFileName()
            + "'.");
    }


    Hashtable pmParameters =
      mapParameters(
        command,
        profile,
        environmentValues,
        null, // no queryable
        locale);


    PaymentServerResponse response =
      internalIssueCommand( command,  profile, pmParameters, locale );

    return response;
  }



  // ================================================================
  // issueCommand
  // When caller provides a java.sql.Connection
  // ================================================================
  /**
    * @param int command
    * @param String profileName
    * @param Locale locale
    * @param Map environmentValues
    * @param Connection connection
    * @return PaymentServerResponse
    * @see com.ibm.etill.framework.clientapi.PaymentServerResponse
    * @exception CashierException
    * @exception ProfileException
    * @exception PaymentServerCommunicationException
    */
  public PaymentServerResponse issueCommand(
    int command,
    String profileName,
    Locale locale,
    Map environmentValues,
    Connection connection )
    throws CashierException,
           ProfileException,
           PaymentServerCommunicationException
  {
    checkExternalCommand(command);

    Profile profile = getProfile(profileName);

    // if there is no Commerce Payments information in the Cashier
    // object and there is no Commerce Payments information in the
    // Profile, throw an exception
    if ((_cashierContainsPMConfiguration == false) &&
        (profile.containsPMConfiguration() == false))
    {
      throw new CashierException(
                  "WebSphere Commerce Payments configuration "
                + "information was not provided on the Cashier "
                + "constructor or in profile '"
                + profile.getFileName()
                + "'.");
    }


    QueryableConnection queryableConnection =
      new QueryableConnection(connection);

    Hashtable pmParameters =
      mapParameters(
        command,
        profile,
        environmentValues,
        queryableConnection,
        locale);

    PaymentServerResponse response =
      internalIssueCommand(
        command,
        profile,
        pmParameters,
        locale
      );

    return response;
  }

  // ================================================================
  // issueCommand
  // When caller provides their own Queryable
  // ================================================================
  /**
    * @param int command
    * @param String profileName
    * @param Locale locale
    * @param Map environmentValues
    * @param Queryable queryable
    * @return PaymentServerResponse
    * @see com.ibm.etill.framework.clientapi.PaymentServerResponse
    * @exception CashierException
    * @exception ProfileException
    * @exception PaymentServerCommunicationException
    */
  public PaymentServerResponse issueCommand(
      int command,
      String profileName,
      Locale locale,
      Map environmentValues,
      Queryable queryable )
    throws CashierException,
           ProfileException,
           PaymentServerCommunicationException
  {

    checkExternalCommand(command);

    Profile profile = getProfile(profileName);

    // if there is no Commerce Payments information in the Cashier
    // object and there is no Commerce Payments information in the
    // Profile, throw an exception
    if ((_cashierContainsPMConfiguration == false) &&
        (profile.containsPMConfiguration() == false))
    {
      throw new CashierException(
                  "WebSphere Commerce Payments configuration "
                + "information was not provided on the Cashier "
                + "constructor or in profile '"
                + profile.getFileName()
            + "'.");
    }


    Hashtable pmParameters =
      mapParameters(
        command,
        profile,
        environmentValues,
        queryable,
        locale);

    PaymentServerResponse response =
      internalIssueCommand(
        command,
        profile,
        pmParameters,
        locale
      );

    return response;
  }

  // ================================================================
  // internalIssueCommand
  // Command passed in is converted to Type
  // If command is COLLECTPAYMENT, then we get Type from profile
  // ================================================================
  private PaymentServerResponse internalIssueCommand(
    int command,
    Profile profile,
    Hashtable pmParameters,
    Locale locale
  )
    throws CashierException,
           PaymentServerCommunicationException
  {
    String userid = _userid;
    String password = _password;

    if (profile.containsPMConfiguration())
    {
      userid = profile.getUserid();
      password = profile.getPassword();
    }

    // Send the command using the PaymentServerClient.

    PaymentServerResponse response = null;
    String commandType = null;

    try
    {
      PaymentServerClient psClient = getPaymentServerClient(profile);

      Hashtable httpHeaders = new Hashtable();

      if (locale != null)
      {
        PaymentServerClient.addLocaleToHttpHeader(httpHeaders, locale);
      }

      if (command == COLLECTPAYMENT)
      {
        commandType =
          profile.doesProfileUseWallet()
          ? "RECEIVEPAYMENT"
          : "ACCEPTPAYMENT";
      }
      else
      {
        commandType = CommandConstants.commands[command];
      }

      response = psClient.issueCommand(
                             commandType,
                             pmParameters,
                             httpHeaders,
                             userid,
                             password
                             );
    }
    catch (PaymentServerAuthorizationException pmae)
    {
      throw new CashierException(
                  profile.getFileName()
                  + ": User '"
                  + userid
                  + "' generated an authorization error "
                  + "with WebSphere Commerce Payments.",
                pmae);
    }

    if (isTracing() && profile.isTraceEnabled())
    {

      if (command == COLLECTPAYMENT)
      {
        commandType = "COLLECTPAYMENT";
      }

      trace(
          CLASSNAME,
          INTERNALISSUECOMMAND,
          "Command "
          + commandType
          + " ("
          + command
          + ") finished with the following return codes : ("
          + response.getPrimaryRC()
          + ","
          + response.getSecondaryRC()
          + ")."
          + "\n");
      }

      return response;
  }

  /**
   * Copy a Map into a new Hashtable, skipping null keys.
   * @param map if null, will return an empty Hashtable
   * @return Hashtable
   */
  private Hashtable convertMapToHashtable(Map map)
  {
    if ( map == null )
    {
      return new Hashtable();
    }

    Hashtable hashtable = new Hashtable(map.size());
    Set mapSet = map.entrySet();
    Iterator itor = mapSet.iterator();

    while (itor.hasNext())
    {
      Map.Entry me = (Map.Entry)itor.next();

      if (me.getKey() != null)
      {
        hashtable.put(me.getKey(), me.getValue());
      }
    }
    return hashtable;
  }

  /*
   *   Debugging tool for printing the contents of a hashtable
   */
  private void printHash(Hashtable hash)
    throws ProfileException
    {
      String currentKey;
      String currentValue;
      Object currentObject;
      int i=0;
      // skip through hash table
      trace(
          CLASSNAME,
          PRINTHASH,
          "Cashier: printing hash");

      for( Enumeration keys = hash.keys(); keys.hasMoreElements(); i++)
      {
        currentKey = (String)keys.nextElement();
        currentObject = hash.get(currentKey);
        currentValue = currentObject.toString();
        trace(
          CLASSNAME,
          PRINTHASH,
          " "
          + i
          + " Key: '"
          + currentKey
          + "' Value: '"
          + currentValue
          + "' ");
      }
    }

}
