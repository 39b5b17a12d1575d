package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.admin.FrameworkCassetteAdmin;
import com.ibm.etill.framework.admin.FrameworkMerchantAdmin;
import com.ibm.etill.framework.admin.FrameworkPayServer;
import com.ibm.etill.framework.admin.FrameworkPaySystemAdmin;
import com.ibm.etill.framework.admin.FrameworkUserAdmin;
import com.ibm.etill.framework.admin.MerchantAdmin;
import com.ibm.etill.framework.admin.PayServer;
import com.ibm.etill.framework.admin.PaySystemAdmin;
import com.ibm.etill.framework.archive.FrameworkETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.BatchOpenRequest;
import com.ibm.etill.framework.cassette.BatchPurgeRequest;
import com.ibm.etill.framework.cassette.BatchRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteRequest;
import com.ibm.etill.framework.cassette.CassetteResponse;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.PaymentTransactionRequest;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.eventmgr.EventListener;
import com.ibm.etill.framework.io.FrameworkDataStream;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.log.Version;
import com.ibm.etill.framework.payapi.validation.BooleanValidator;
import com.ibm.etill.framework.payapi.validation.ByteArrayValidator;
import com.ibm.etill.framework.payapi.validation.IParameterValidator;
import com.ibm.etill.framework.payapi.validation.IntegerValidator;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;
import com.ibm.etill.framework.payapi.validation.NumericTokenValidator;
import com.ibm.etill.framework.payapi.validation.NumericTokensValidator;
import com.ibm.etill.framework.payapi.validation.StringValidator;
import com.ibm.etill.framework.platform.PlatformCode;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.ServiceThread;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * PaymentAPI - handles the processing of servlet API Payment commands.
 * <p>
 * When the servlet receives a command, the processServletCommand method of
 * this class is what processes the command.
 * </p>
 */
public class PaymentAPI extends Object implements com.ibm.etill.framework.payapi.PaymentAPIConstants
{
  private static String Copyright() { return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp."; }


  // fields

  // a static map which associates a token (ie. int) with each known command (ie. String) they
  // correspond to the switch keywords in the processServletCommand implementation.
  protected static HashMap commandMapping = new HashMap(50);
  static HashMap keywordMapping           = new HashMap(50);
  static HashMap compatibilityMapping     = new HashMap(8);
  static HashMap typeMapping              = new HashMap(50);

  // encoding used for keyword values which have no validator
  private static String ISO8859_1 = "ISO8859_1";

  // the data stream handed to the request and response objects
  FrameworkDataStream fds = new FrameworkDataStream();

  // a map of all the keyword/values found as input on the command
  Map keywords;

  // a map of just the $ (special cassette) keyword/values found as input on the command
  Map protocolKeywords;

  // a ParameterTable of all the framework keyword/values found as input on the command
  protected ParameterTable frameworkDataTable;

  // a ParameterTable of all the $ (cassette) keyword/values found as input on the command
  ParameterTable protocolDataTable;

  // the command which was passed as input
  protected String command;


  // static initializer

  static
  {
    // the following inserts the known command names, and token values into the CommandMapping.
    // The key is the command name, the value is the token.

    // Payment
    commandMapping.put("RECEIVEPAYMENT", new Integer(1200));
    commandMapping.put("ACCEPTPAYMENT",  new Integer(1209));
    commandMapping.put("APPROVE",        new Integer(1201));
    commandMapping.put("APPROVEREVERSAL",new Integer(1204));
    commandMapping.put("DEPOSIT",        new Integer(1202));
    commandMapping.put("DEPOSITREVERSAL",new Integer(1205));
    commandMapping.put("REFUND",         new Integer(1203));
    commandMapping.put("REFUNDREVERSAL", new Integer(1206));

    // Batch
    commandMapping.put("BATCHOPEN",      new Integer(1207));
    commandMapping.put("BATCHCLOSE",     new Integer(1208));
    commandMapping.put("DELETEBATCH",    new Integer(1223));
    commandMapping.put("BATCHPURGE",     new Integer(1224));

    // Other
    commandMapping.put("CLOSEORDER",     new Integer(1221));
    commandMapping.put("CANCELORDER",    new Integer(1222));
    commandMapping.put("CASSETTECONTROL",new Integer(1219));

    // Administration
    commandMapping.put("ABOUT",          new Integer(1280));
    commandMapping.put("STOP",           new Integer(1281));
    commandMapping.put("MODIFYPAYSERVER", new Integer(1251));
    commandMapping.put("MODIFYCASSETTE",  new Integer(1252));
    commandMapping.put("CREATEMERCHANT",  new Integer(1253));
    commandMapping.put("MODIFYMERCHANT",  new Integer(1254));
    commandMapping.put("DELETEMERCHANT",  new Integer(1255));
    commandMapping.put("CREATEPAYSYSTEM", new Integer(1256));
    commandMapping.put("MODIFYPAYSYSTEM", new Integer(1257));
    commandMapping.put("DELETEPAYSYSTEM", new Integer(1258));
    commandMapping.put("CREATEACCOUNT",   new Integer(1259));
    commandMapping.put("MODIFYACCOUNT",   new Integer(1260));
    commandMapping.put("DELETEACCOUNT",   new Integer(1261));
    commandMapping.put("CREATESYSTEMCASSETTEOBJECT", new Integer(1262));
    commandMapping.put("MODIFYSYSTEMCASSETTEOBJECT", new Integer(1263));
    commandMapping.put("DELETESYSTEMCASSETTEOBJECT", new Integer(1264));
    commandMapping.put("CREATEMERCHANTCASSETTEOBJECT", new Integer(1265));
    commandMapping.put("MODIFYMERCHANTCASSETTEOBJECT", new Integer(1266));
    commandMapping.put("DELETEMERCHANTCASSETTEOBJECT", new Integer(1267));
    commandMapping.put("CREATEMEREVENTLISTENER",    new Integer(1268));
    commandMapping.put("MODIFYMEREVENTLISTENER",    new Integer(1269));
    commandMapping.put("DELETEMEREVENTLISTENER",    new Integer(1270));
    commandMapping.put("CREATESNMEVENTLISTENER",    new Integer(1306));
    commandMapping.put("MODIFYSNMEVENTLISTENER",    new Integer(1307));
    commandMapping.put("DELETESNMEVENTLISTENER",    new Integer(1308));
    commandMapping.put("SETUSERACCESSRIGHTS",    new Integer(1277));
    commandMapping.put("DELETE_USER",    new Integer(1278));
    commandMapping.put("MODIFYUSERSTATUS",    new Integer(1279));
    commandMapping.put("MODIFYSYSPLEX",    new Integer(1311));

    // The following items are accepted both as framework keywords and as $ (cassette)
    // keywords.  Whichever form was supplied on the request, the other form is added as
    // well, so both the framework and the cassette see the value.

    compatibilityMapping.put("SUCCESSURL",        "$SUCCESSURL");
    compatibilityMapping.put("FAILUREURL",        "$FAILUREURL");
    compatibilityMapping.put("CANCELURL",         "$CANCELURL");
    compatibilityMapping.put("SERVICEURL",        "$SERVICEURL");
    compatibilityMapping.put("ORDERDESCRIPTION",  "$ORDERDESCRIPTION");
    compatibilityMapping.put("CHARSET",           "$CHARSET");
    compatibilityMapping.put("SPLITALLOWED",      "$SPLITALLOWED");

    compatibilityMapping.put("$SUCCESSURL",        "SUCCESSURL");
    compatibilityMapping.put("$FAILUREURL",        "FAILUREURL");
    compatibilityMapping.put("$CANCELURL",         "CANCELURL");
    compatibilityMapping.put("$SERVICEURL",        "SERVICEURL");
    compatibilityMapping.put("$ORDERDESCRIPTION",  "ORDERDESCRIPTION");
    compatibilityMapping.put("$CHARSET",           "CHARSET");
    compatibilityMapping.put("$SPLITALLOWED",      "SPLITALLOWED");

    keywordMapping.put("MERCHANTNUMBER",          new Integer(1501));
    keywordMapping.put("ORDERNUMBER",             new Integer(1502));
    keywordMapping.put("PAYMENTNUMBER",           new Integer(1503));
    keywordMapping.put("CREDITNUMBER",            new Integer(1504));
    keywordMapping.put("CURRENCY",                new Integer(1505));
    keywordMapping.put("AMOUNT",                  new Integer(1506));
    keywordMapping.put("PAYMENTAMOUNT",           new Integer(1507));
    keywordMapping.put("AMOUNTEXP10",             new Integer(1508));
    keywordMapping.put("APPROVEFLAG",             new Integer(1509));
    keywordMapping.put("DEPOSITFLAG",             new Integer(1510));
    keywordMapping.put("SPLITALLOWED",            new Integer(1511));
    keywordMapping.put("PAYMENTTYPE",             new Integer(1512));
    keywordMapping.put("ORDERURL",                new Integer(1539));
    keywordMapping.put("SUCCESSURL",              new Integer(1513));
    keywordMapping.put("FAILUREURL",              new Integer(1514));
    keywordMapping.put("CANCELURL",               new Integer(1515));
    keywordMapping.put("SERVICEURL",              new Integer(1516));
    keywordMapping.put("ORDERDESCRIPTION",        new Integer(1517));
    keywordMapping.put("CHARSET",                 new Integer(1518));
    keywordMapping.put("BATCHNUMBER",             new Integer(1519));
    keywordMapping.put("BATCHID",                 new Integer(1541));
    keywordMapping.put("FORCE",                   new Integer(1542));
    keywordMapping.put("DELETEORDER",             new Integer(1540));
    keywordMapping.put("ACCOUNTNUMBER",           new Integer(1520));
    keywordMapping.put("ETAPIVERSION",            new Integer(1521));
    keywordMapping.put("CASSETTECOMMAND",         new Integer(1522));
    keywordMapping.put("ETILLHOSTNAME",           new Integer(1523));
    keywordMapping.put("CASSETTENAME",            new Integer(1527));
    keywordMapping.put("MERCHANTTITLE",           new Integer(1528));
    keywordMapping.put("ACCOUNTTITLE",            new Integer(1529));
    keywordMapping.put("FINANCIALINSTITUTION",    new Integer(1530));
    keywordMapping.put("OBJECTNAME",              new Integer(1531));
    keywordMapping.put("ENABLED",                 new Integer(1532));
    keywordMapping.put("USER",			new Integer(1537));
    keywordMapping.put("ROLES",			new Integer(1538));
    keywordMapping.put("SYSPLEXFLAG",		new Integer(1543));
    keywordMapping.put("NDHOSTNAME",		new Integer(1546));
    keywordMapping.put("ADMINHOSTNAME",		new Integer(1547));
    keywordMapping.put("PLEXNAME",		new Integer(1548));
    keywordMapping.put("PAYMENTGROUPNAME",	new Integer(1545));
    keywordMapping.put("COMMTYPE",		new Integer(1544));
    keywordMapping.put("APAPPROVEFLAG",	new Integer(1549));
    keywordMapping.put("APDEPOSITFLAG",	new Integer(1550));
    keywordMapping.put("RPAPPROVEFLAG",	new Integer(1551));
    keywordMapping.put("RPDEPOSITFLAG",	new Integer(1552));
    keywordMapping.put("APPROVALEXPIRATION",	new Integer(1553));
    keywordMapping.put("PASSWORD",				new Integer(1554));
    keywordMapping.put("NEWPASSWORD",				new Integer(1555));

    keywordMapping.put("TRANSACTIONID",			new Integer(1556));
    keywordMapping.put("ORDERDATA1",			new Integer(1557));
    keywordMapping.put("ORDERDATA2",			new Integer(1558));
    keywordMapping.put("ORDERDATA3",			new Integer(1559));
    keywordMapping.put("ORDERDATA4",			new Integer(1560));
    keywordMapping.put("ORDERDATA5",			new Integer(1561));



    // the following lines establish the validation criteria for each of the keywords.
    // To add a keyword, simply add a line here.

    typeMapping.put("ACCOUNTNUMBER",        new NumericTokenValidator("ACCOUNTNUMBER", (short)115));
    // The maximum digit count comes from Integer.MAX_VALUE (2147483647, which is 10 digits).
    // Together with the upper bound, this keeps the later Integer.parseInt in checkAmount from
    // overflowing.
    typeMapping.put("AMOUNT",               new NumericStringValidator("AMOUNT", (short)117, false, 1, Integer.toString(Integer.MAX_VALUE).length(), new Long(0), new Long(Integer.MAX_VALUE)));
    // The exponent is limited to the range -10 to 10. Whether it is given or filled in from the
    // currency, it must still match the currency's implied exponent.
    typeMapping.put("AMOUNTEXP10",          new NumericStringValidator("AMOUNTEXP10", (short)118, false, 1, 10, new Long(-10), new Long(10)));
    typeMapping.put("BATCHNUMBER",          new NumericTokenValidator("BATCHNUMBER", (short)114));
    typeMapping.put("BATCHID",              new NumericTokenValidator("BATCHNUMBER", (short)114));
    typeMapping.put("CANCELURL",            new StringValidator("CANCELURL",(short)124, false, 1, 254, ISO8859_1));
    typeMapping.put("CASSETTECOMMAND",      new StringValidator("CASSETTECOMMAND", (short)132, false, 1, 1000, ISO8859_1));
    typeMapping.put("CHARSET",              new StringValidator("CHARSET", (short)121, false, 1, 1000, ISO8859_1));
    typeMapping.put("CREDITNUMBER",         new NumericTokenValidator("CREDITNUMBER", (short)113));
    // Currency is a numeric code of 1 to 3 digits, ranging from 1 to 999.
    typeMapping.put("CURRENCY",             new NumericStringValidator("CURRENCY", (short)119, false, 1, 3, new Long(1), new Long(999)));
    typeMapping.put("ETAPIVERSION",         new IntegerValidator("ETAPIVERSION", (short)531, false, new Integer(1), new Integer(3)));
    typeMapping.put("FAILUREURL",           new StringValidator("FAILUREURL",(short)123, false, 1, 254, ISO8859_1));
    typeMapping.put("MERCHANTNUMBER",       new NumericTokenValidator("MERCHANTNUMBER", (short)110));
    typeMapping.put("MERCHANTNUMBERS",      new NumericTokensValidator("MERCHANTNUMBERS", (short)110));
    // The order description is kept as raw bytes of up to 16000, so any character set is passed
    // through unchanged.
    typeMapping.put("ORDERDESCRIPTION",     new ByteArrayValidator("ORDERDESCRIPTION", (short)120, false, new Integer(16000)));
    typeMapping.put("ORDERNUMBER",          new NumericTokenValidator("ORDERNUMBER", (short)111));
    typeMapping.put("PAYMENTAMOUNT",        new NumericStringValidator("PAYMENTAMOUNT", (short)126, false, 1, Integer.toString(Integer.MAX_VALUE).length(), new Long(0), new Long(Integer.MAX_VALUE)));
    typeMapping.put("PAYMENTNUMBER",        new NumericTokenValidator("PAYMENTNUMBER", (short)112));
    typeMapping.put("PAYMENTTYPE",          new StringValidator("PAYMENTTYPE", (short)116, false, 1, 64, ISO8859_1));
    typeMapping.put("ORDERURL",             new StringValidator("ORDERURL", (short)160, false, 1, 254, ISO8859_1));
    typeMapping.put("SUCCESSURL",           new StringValidator("SUCCESSURL",(short)122, false, 1, 254, ISO8859_1));
    typeMapping.put("SERVICEURL",           new StringValidator("SERVICEURL",(short)131, false, 1, 254, ISO8859_1));
    // APPROVEFLAG 0 means no approve, and any nonzero value means an approve is performed with the
    // payment. Value 2 on ACCEPTPAYMENT schedules the approve asynchronously (see beginPayment).
    typeMapping.put("APPROVEFLAG",          new IntegerValidator("APPROVEFLAG", (short)125, false, new Integer(0), new Integer(2)));
    typeMapping.put("DEPOSITFLAG",          new BooleanValidator("DEPOSITFLAG", (short)128, false));
    typeMapping.put("SPLITALLOWED",         new BooleanValidator("SPLITALLOWED", (short)127, false));
    typeMapping.put("DELETEORDER",          new BooleanValidator("DELETEORDER", (short)165, false));
    typeMapping.put("FORCE",                new BooleanValidator("FORCE", (short)172, false));

    typeMapping.put("ETILLHOSTNAME",           new StringValidator("ETILLHOSTNAME", (short)611, true, 1, 254, ISO8859_1));
    typeMapping.put("CASSETTENAME",            new StringValidator("CASSETTENAME", (short)615, false, 1, 64, ISO8859_1));
    // Titles and institution names are stored as UTF8, while most other string keywords use
    // ISO8859_1. A length limit such as 128 may therefore allow fewer characters once the text
    // contains multi-byte characters.
    typeMapping.put("MERCHANTTITLE",           new StringValidator("MERCHANTTITLE", (short)616, true, 1, 128, "UTF8"));
    typeMapping.put("ACCOUNTTITLE",            new StringValidator("ACCOUNTTITLE", (short)617, true, 1, 255, "UTF8"));
    typeMapping.put("FINANCIALINSTITUTION",    new StringValidator("FINANCIALINSTITUTION", (short)618, true, 1, 255, "UTF8"));
    typeMapping.put("OBJECTNAME",              new StringValidator("OBJECTNAME", (short)619, false, 1, 1000, ISO8859_1));
    typeMapping.put("ENABLED",                 new BooleanValidator("ENABLED", (short)620, false));
    typeMapping.put("EVENTTYPE",               new IntegerValidator("EVENTTYPE", (short)134, false, new Integer(1), new Integer(3)));
    typeMapping.put("SOCKSHOST",               new StringValidator("SOCKSHOST", (short)630, true, 1, 254, ISO8859_1));
    // The port range 1 to 65535 matches the TCP port range. If a host is given without a port,
    // 1080 is filled in later.
    typeMapping.put("SOCKSPORT",               new IntegerValidator("SOCKSPORT", (short)623, true, new Integer(1), new Integer(65535)));
    typeMapping.put("LISTENERURL",             new StringValidator("LISTENERURL", (short)622, false, 1, 254, ISO8859_1));
    typeMapping.put("USER",                     new StringValidator("USER", (short)625, false, 1, 175, ISO8859_1));
    typeMapping.put("ROLES",                   new StringValidator("ROLES", (short)624, true, 1, 16, ISO8859_1));

    typeMapping.put("SYSPLEXFLAG",		new StringValidator("SYSPLEXFLAG", (short)214, false, 1, 256, ISO8859_1));
    typeMapping.put("COMMTYPE",			new StringValidator("COMMTYPE", (short)215, true, 1, 3, ISO8859_1));
    typeMapping.put("PAYMENTGROUPNAME",	new StringValidator("PAYMENTGROUPNAME", (short)216, true, 1, 18, ISO8859_1));
    typeMapping.put("ADMINHOSTNAME",		new StringValidator("ADMINHOSTNAME", (short)217, true, 1, 255, ISO8859_1));
    typeMapping.put("NDHOSTNAME",		new StringValidator("NDHOSTNAME",(short)218, true, 1, 255, ISO8859_1));
    typeMapping.put("PLEXNAME",			new StringValidator("PLEXNAME",(short)219, true, 1, 18, ISO8859_1));
    typeMapping.put("APAPPROVEFLAG",	new IntegerValidator("APAPPROVEFLAG", (short)1087, false, new Integer(0), new Integer(2)));
    typeMapping.put("APDEPOSITFLAG",	new BooleanValidator("APDEPOSITFLAG", (short)1088, false));
    typeMapping.put("RPAPPROVEFLAG",	new IntegerValidator("RPAPPROVEFLAG", (short)1089, false, new Integer(0), new Integer(2)));
    typeMapping.put("RPDEPOSITFLAG",	new BooleanValidator("RPDEPOSITFLAG", (short)1090, false));
    typeMapping.put("APPROVALEXPIRATION",             new IntegerValidator("APPROVALEXPIRATION", (short)177, false, new Integer(0), new Integer(365)));
    typeMapping.put("TRANSACTIONID",             new StringValidator("TRANSACTIONID", (short)643, false, 1, 128, ISO8859_1));
    typeMapping.put("ORDERDATA1",             new StringValidator("ORDERDATA1", (short)644, false, 1, 254, ISO8859_1));
    typeMapping.put("ORDERDATA2",             new StringValidator("ORDERDATA2", (short)645, false, 1, 254, "UTF8"));
    typeMapping.put("ORDERDATA3",             new StringValidator("ORDERDATA3", (short)646, false, 1, 254, "UTF8"));
    typeMapping.put("ORDERDATA4",             new ByteArrayValidator("ORDERDATA4", (short)647, false, new Integer(254)));
    typeMapping.put("ORDERDATA5",             new ByteArrayValidator("ORDERDATA5", (short)648, false, new Integer(65535)));
    typeMapping.put("PASSWORD",             new StringValidator("PASSWORD", (short)515, false, 1, 64, "UTF8"));
    typeMapping.put("NEWPASSWORD",             new StringValidator("NEWPASSWORD", (short)518, false, 1, 64, "UTF8"));
  }



  /**
   * Process Servlet Command.
   * <ul>
   * <li>The input keywords are validated using the IParameterValidator values from typeMapping.</li>
   * <li>The command token is retrieved from the commandMapping.</li>
   * <li>The command is then dispatched to the appropriate handler.</li>
   * </ul>
   * <p>
   * If the command is valid, processServletCommand returns a 'ReturnCodeStructure' which will
   * be returned to the calling application.
   * </p>
   * @return A ReturnCodeStructure
   * @param command The command name, looked up in commandMapping
   * @param keywords Hashtable of keywords input on the command
   */

  public ReturnCodeStructure processServletCommand(String command, Hashtable keywords)
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.processServletCommand");
    ReturnCodeStructure rc = null;
    this.keywords = keywords;
    this.command = command;
    frameworkDataTable = new ParameterTable();
    protocolKeywords = new HashMap(20);
    protocolDataTable = new ParameterTable();

    try
    {
      // split up keywords into their framework keywords/values and the
      // protocol(ie. Cassette) keywords/values

      HashMap frameworkKeywords = new HashMap(20);
      // Splitting must come first. processKeywords only sees the framework map, and the protocol
      // map is kept in a field so it can be validated later, once the cassette and its validation
      // table are known.
      splitFrameworkProtocolKeywords(keywords, frameworkKeywords, protocolKeywords);


      // process framework keywords

      frameworkDataTable = processKeywords(PaymentAPI.typeMapping, frameworkKeywords);
      // Tracing runs after validation, so the trace shows the converted values (String, Integer,
      // Boolean, byte[]) rather than the raw request strings.
      if (Trace.isAnyoneTracing()) traceCommand(frameworkDataTable, protocolKeywords);


      // convert the cmd parm in the servlet request to a token value (ie. integer):

      Integer token = (Integer)commandMapping.get(command);
      // An unknown command is rejected only after the keywords have been validated, so a keyword
      // error is reported ahead of an unknown-command error.
      if (token == null)
      {
        ErrorLog.logError("PMFramework", "0100", null, command);
        throw new ETillAbortOperation((short)10, (short)3);
      }

      // Each case label must match a token registered in commandMapping above.
      switch (token)
      {
        case 1200:  // RECEIVEPAYMENT
        case 1209:  // ACCEPTPAYMENT
          // process COMPLEX Payment Command
          rc = beginPayment(token);
          break;
        case 1201:  // APPROVE
        case 1204:  // APPROVEREVERSAL
        case 1202:  // DEPOSIT
        case 1205:  // DEPOSITREVERSAL
        case 1203:  // REFUND
        case 1206:  // REFUNDREVERSAL
          // process API Payment Command
          rc = performAPICommand(token);
          break;
        case 1207:  // BATCHOPEN
        case 1208:  // BATCHCLOSE
        case 1223:  // DELETEBATCH
        case 1224:  // BATCHPURGE
          // process Batch Command
          rc = performBATCHCommand(token);
          break;
        case 1221:  // CLOSEORDER
        case 1222:  // CANCELORDER
          // process Order Command
          rc = processOrder(token);
          break;
        case 1219:  // CASSETTECONTROL
          rc = performControlFunction(token);
          break;

        case 1280:  // ABOUT
        case 1281:  // STOP
        case 1251:  // MODIFYPAYSERVER
        case 1252:  // MODIFYCASSETTE
        case 1253:  // CREATEMERCHANT
        case 1254:  // MODIFYMERCHANT
        case 1255:  // DELETEMERCHANT
        case 1256:  // CREATEPAYSYSTEM
        case 1257:  // MODIFYPAYSYSTEM
        case 1258:  // DELETEPAYSYSTEM
        case 1259:  // CREATEACCOUNT
        case 1260:  // MODIFYACCOUNT
        case 1261:  // DELETEACCOUNT
        case 1262:  // CREATESYSTEMCASSETTEOBJECT
        case 1263:  // MODIFYSYSTEMCASSETTEOBJECT
        case 1264:  // DELETESYSTEMCASSETTEOBJECT

        case 1265:  // CREATEMERCHANTCASSETTEOBJECT
        case 1266:  // MODIFYMERCHANTCASSETTEOBJECT
        case 1267:  // DELETEMERCHANTCASSETTEOBJECT
        case 1268:  // CREATEMEREVENTLISTENER
        case 1269:  // MODIFYMEREVENTLISTENER
        case 1270:  // DELETEMEREVENTLISTENER
        case 1306:  // CREATESNMEVENTLISTENER
        case 1307:  // MODIFYSNMEVENTLISTENER
        case 1308:  // DELETESNMEVENTLISTENER
        case 1277:  // SETUSERACCESSRIGHTS
        case 1278:  // DELETE_USER
        case 1279:  // MODIFYUSERSTATUS

        case 1311:  // MODIFYSYSPLEX
          // process Administration Command
          rc = performAdminCommand(token);
          break;
        // commandMapping and these cases must be kept in step. A token that is in the map but has
        // no case here is treated as an internal framework error, not as bad input.
        default:
          // if the validation method passed, but mapped a token which doesn't exist, then the
          // bug must be in this class's method, so throw a framework exception.

          if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","The token: "+token.intValue()+
                                             " is not a valid token.");
          throw new ETillFrameworkException();
      }

    }
    catch (ETillCassetteException e)
    {
      ErrorLog.printStackTrace(e);
      Cassette cassette = e.getCassette();
      // A cassette failure is turned into a (57,601) return code, and stopping that cassette is
      // queued on the service thread instead of being done inline. No exception reaches the caller
      // on this path.
      if (cassette != null)
      {
        String cassetteName = e.getCassette().getPaymentSystemName();
        ErrorLog.printStackTrace(e);
        Object[] parms = {cassetteName};
        ErrorLog.logInfo("PMFramework", "0731", parms);
        rc = new ReturnCodeStructure((short)57, (short)601);

        // obtain the cassette admin object, and add an item to stop the cassette
        FrameworkCassetteAdmin cassetteAdmin = FrameworkCassetteAdmin.obtainObject(cassetteName);
        try
        {
          if (cassetteAdmin != null)
            ServiceThread.addItemToList(new StopCassetteWorkItem(cassetteAdmin));
        }
        catch (ETillAbortOperation e1) 
        {
          throw new ETillFrameworkException();
        }
      }
    }
    catch (ETillAbortOperation e)
    {
      // An aborted command returns the return codes carried by the exception, so the trace exit
      // below is skipped on this path.
      return e.getReturnCodeStructure();
    }
    finally
    {
      // locks (if held) should be released, and the commitPoint control
      // should be reset to no commit.
      PaymentServerThread.releaseResources();
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.processServletCommand");

    return rc;
  }


  /**
   * Separate the keywords which belong to the cassette (ie. Protocol keywords)
   * from the keywords which belong to the Framework (all keywords
   * which don't begin with a $).  This method splits the keywords, placing the
   * protocol keywords into 'ptKeywords', and the framework keywords into 'fwKeywords'.
   *
   * @param allKeywords   All the keywords found on an input command
   * @param fwKeywords    All the framework (non-$) keywords/values found
   * @param ptKeywords    All the protocol (ie. $) keywords/values found
   */
  private void splitFrameworkProtocolKeywords(Map allKeywords, Map fwKeywords, Map ptKeywords)
              throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.splitFrameworkProtocolKeywords");

    Iterator it = allKeywords.keySet().iterator();
    while (it.hasNext())
    {
      String key = (String)it.next();
      String[] values = (String[])allKeywords.get(key);
      // Keys beginning with "$" go to the cassette; all others go to the framework. A
      // compatibility pair is copied into both maps under both names, and both copies share the
      // same values array.
      if (key.startsWith("$")==true)  // a protocol item
      {
        // insert any $ (ie. protocol) keywords into the protocol map
        ptKeywords.put(key,values);

        // now insert any that match one of the standard Framework keywords into the fw map.
        String compatibilityKeyword = (String)compatibilityMapping.get(key);
        // If a request supplies both forms, for example "SUCCESSURL" and "$SUCCESSURL", whichever
        // one the iterator visits last overwrites the other in both maps.
        if (compatibilityKeyword != null)
          fwKeywords.put(compatibilityKeyword,values);

      }
      else  // a framework item
      {
        // insert the various framework keywords into their map
        fwKeywords.put(key,values);

        // now insert any that match one of the cassette keywords into the protocol map.
        String compatibilityKeyword = (String)compatibilityMapping.get(key);
        if (compatibilityKeyword != null)
          ptKeywords.put(compatibilityKeyword,values);
      }
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.splitFrameworkProtocolKeywords");
  }


  /**
   * This method is responsible for validating the input keywords.  Each entry of
   * 'parameters' is tested using the IParameterValidator retrieved from 'validationTable',
   * which inserts the validated value into the resulting ParameterTable.
   * Keywords without a validator are inserted as ISO8859_1 encoded bytes.
   *
   * @param validationTable The Map of Keyword Validators
   * @param parameters The Map of Keyword/String['s] to be validated
   * @return The ParameterTable of validated keyword/values
   * @throws ETillAbortOperation Thrown if a keyword is invalid for the command given
   */
  private ParameterTable processKeywords(Map validationTable, Map parameters)
                         throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.processKeywords");

    if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","parms: "+parameters);

    if (validationTable == null) throw new ETillFrameworkException();
    ParameterTable result = new ParameterTable();
    Iterator it = parameters.keySet().iterator();
    while (it.hasNext())
    {
      String key = (String)it.next();
      String[] values = (String[])parameters.get(key);
      // The lookup key is trimmed, but the suffix handling below uses the untrimmed key.
      IParameterValidator mapping = (IParameterValidator)validationTable.get(key.trim());
      if (mapping != null)
      {
        // An alias entry carries no rules of its own. Its values are checked and inserted by the
        // validator registered under the alias key, so that key must also be in the same table.
        if (mapping instanceof AliasValidationItem)
        {
          String aliasKey = ((AliasValidationItem)mapping).getAliasKey();
          ParameterValidationItem aliasMapping = (ParameterValidationItem)validationTable.get(aliasKey);
          aliasMapping.validateAndInsert(values, result, null);
        }
        else
        {
          // mapping is valid, so do the processing specific for that item (i.e. the specific
          // validate method)
          mapping.validateAndInsert(values, result, null);
        }
      }
      else
      {
        boolean validate = true;
        // a value passed within a list (i.e. HOLD.1, HOLD.2...) is split at its last dot into
        // a non-numeric part and a numeric part, and the non-numeric part is used to re-query
        // the mapping
        int index = key.lastIndexOf(".");
        String suffix = key.substring(index+1,key.length());
        try
        {
          // Only the parse result matters here: if the text after the last dot is a whole number
          // (as in "HOLD.2"), the key is treated as a list entry. With no dot, lastIndexOf gives
          // -1, so the whole key is tried as the suffix.
          new Integer(suffix);
        }
        catch(NumberFormatException e)
        {
          // Isn't .integer, so it isn't validated here, but it is still put into the result
          validate = false;
        }
        if (validate)
        {
          // The validator is looked up under the key without its numeric suffix, but the value is
          // inserted under the full key. For example, "MERCHANTNUMBERX.3" would be checked with
          // the "MERCHANTNUMBERX" validator and stored as "MERCHANTNUMBERX.3".
          String repetingKey = key.substring(0,index);
          IParameterValidator repetingValidator = (IParameterValidator)validationTable.get(repetingKey);
          if (repetingValidator != null)
          {
            repetingValidator.validateAndInsert(values, result, key);
          }
          else
          {
            // a validator for the non-list key value wasn't found, so the keyword is
            // inserted as-is (no type checking) as bytes encoded with ISO8859_1.
            validate = false;
          }
        }

        if (validate == false)
        {
          // A keyword given with no values is kept in the table with a null value, so containsKey
          // still reports it as present.
          if (values.length == 0)
            result.put(key, null);
          else
          {
            try
            {
              // Only the first value of an unvalidated keyword is kept, as raw ISO8859_1 bytes;
              // any further values are dropped.
              result.put(key, values[0].getBytes(PaymentAPI.ISO8859_1));
            }
            catch (UnsupportedEncodingException e) { }
          }
        }
      }
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.processKeywords");

    return result;
  }


  /**
   * Trace the keywords of the command
   *
   * @param fwTable Framework keyword/option Table
   * @param ptMap Protocol keyword/option HashTable
   */
  private void traceCommand(ParameterTable fwTable, Map ptMap)
  {
    if (Trace.isAnyoneTracing())
    {
      Trace.traceFunctionEntry("MPF","PaymentAPI.traceCommand");

      Enumeration enumeration = fwTable.keys();
      StringBuffer buffer = new StringBuffer(0);
      while (enumeration.hasMoreElements())
      {
        String key = (String)enumeration.nextElement();
        Object value = fwTable.get(key);
        if (key.equals("PASSWORD") || key.equals("NEWPASSWORD"))
        {
          // For security reasons, password values aren't traced.
          buffer.append(key+"=********"+(value==null?"\n":" ("+value.getClass().getName()+")\n"));
        }
        else
        {
          buffer.append(key+"="+value+(value==null?"\n":" ("+value.getClass().getName()+")\n"));
        }
      }
      Iterator it2 = ptMap.keySet().iterator();
      while (it2.hasNext())
      {
        String key = (String)it2.next();
        buffer.append(key+"= <protocoldata> (");
        buffer.append(")");
        buffer.append("\n");
      }
      Trace.traceApiCommand("MPF","\n"+command+"\n","\n"+buffer.toString());
      Trace.traceFunctionExit("MPF","PaymentAPI.traceCommand");
    }
  }


  /**
   * This method is the one the framework uses to invoke the cassette method, and therefore
   * catches all cassette method exceptions and throws an ETillCassetteException
   * if a cassette method had an error.
   *
   * @param cassette  The Cassette object to invoke the service method on
   * @param request   The cassette command to perform (ie. DepositRequest)
   * @param response  The response to the request
   * @throws ETillAbortOperation Thrown if the cassette decides to abort the command.
   */
  private void cassetteService(Cassette cassette, CassetteRequest request, CassetteResponse response)
               throws ETillAbortOperation
  {
    try
    {
      cassette.service(request,response);
    }
    catch (ETillAbortOperation e)
    {
      throw e;
    }
    catch (ETillRuntimeException e)  // pass cassette exception field into ETillCassetteException
    {
      ErrorLog.printStackTrace(e);
      throw new ETillCassetteException(e.toString(), e.getSecondaryErrorCode(), cassette);
    }
    catch (Exception e)
    {
      ErrorLog.printStackTrace(e);
      throw new ETillCassetteException();
    }

  }  // end cassetteService


  /**
   * Process Complex Payment command.  The complex command includes:
   * <ul>
   *   <li>Receive Payment</li>
   *   <li>Accept Payment</li>
   * </ul>
   * The parameters are checked, a new order is created and the cassette is asked to
   * perform the command.  If the cassette rejects the command, the new order is removed.
   * <p>
   * If an asynchronous approve was requested on an Accept Payment, it is scheduled
   * after the cassette successfully performed the command.
   * </p>
   * @return A ReturnCodeStructure which includes the results of the command
   * @param tokenType The incoming command token
   * @throws ETillAbortOperation Thrown if the command is rejected
   * @throws ETillRuntimeException Thrown if a bad unrecoverable error occurs
   */
  private ReturnCodeStructure beginPayment(int tokenType) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.beginPayment");

    ReturnCodeStructure rc = null;

    String merchantnumber = (String)frameworkDataTable.get("MERCHANTNUMBER");  // String
    String ordernumber    = (String)frameworkDataTable.get("ORDERNUMBER");     // String
    String paymenttype    = (String)frameworkDataTable.get("PAYMENTTYPE");
    String currency       = (String)frameworkDataTable.get("CURRENCY");        // 1 to 999
    String iamount        = (String)frameworkDataTable.get("AMOUNT");          // Integer/no symbols
    String amountexp10    = (String)frameworkDataTable.get("AMOUNTEXP10");     // Integer -10 to 10
    byte[] orderdescription = (byte[])frameworkDataTable.get("ORDERDESCRIPTION");// max 16000 bytes
    String charset        = (String)frameworkDataTable.get("CHARSET");         // content type;charset
    String orderURL       = (String)frameworkDataTable.get("ORDERURL");
    String successURL     = (String)frameworkDataTable.get("SUCCESSURL");
    String failureURL     = (String)frameworkDataTable.get("FAILUREURL");
    String cancelURL      = (String)frameworkDataTable.get("CANCELURL");
    String serviceURL     = (String)frameworkDataTable.get("SERVICEURL");
    String paymentnumber  = (String)frameworkDataTable.get("PAYMENTNUMBER");   // Integer
    String paymentamount  = (String)frameworkDataTable.get("PAYMENTAMOUNT");   // Integer/no symbols

    String batchNumber    = (String)frameworkDataTable.get("BATCHNUMBER");     // String
    // BATCHID is accepted as an alternative to BATCHNUMBER. It is copied back under BATCHNUMBER so
    // the request objects, which read the table, see a single name.
    if (batchNumber == null)
    {
      batchNumber   = (String)frameworkDataTable.get("BATCHID");              // String
      if (batchNumber != null) frameworkDataTable.put("BATCHNUMBER", batchNumber);
    }

    // Note: the approve/deposit flags default to off if not specified
    Integer approveFlag   = (Integer)frameworkDataTable.get("APPROVEFLAG");     // Int  0 to 2
    Boolean depositFlag   = (Boolean)frameworkDataTable.get("DEPOSITFLAG");     // Boolean

    Boolean splitallowed  = (Boolean)frameworkDataTable.get("SPLITALLOWED");    // Boolean 

    String transactionID  = (String)frameworkDataTable.get("TRANSACTIONID");     // String
    String orderData1     = (String)frameworkDataTable.get("ORDERDATA1");        // String
    String orderData2     = (String)frameworkDataTable.get("ORDERDATA2");        // String
    String orderData3     = (String)frameworkDataTable.get("ORDERDATA3");        // String
    byte[] orderData4     = (byte[])frameworkDataTable.get("ORDERDATA4");        // Byte Array
    byte[] orderData5     = (byte[])frameworkDataTable.get("ORDERDATA5");	       // Byte Array



    // check for specified parms, the following will throw an exception if bad data was found
    checkParameterSpecified("MERCHANTNUMBER",merchantnumber,(short)110);
    checkParameterSpecified("ORDERNUMBER",ordernumber,(short)111);
    checkPaymentType(paymenttype, 1512);
    checkParameterSpecified("CURRENCY",currency,(short)119);

    // A positive AMOUNT is required, because zero is only accepted for the reversal commands.
    checkAmount(iamount, true, false);

    // checkAmountExponent fills in the AMOUNTEXP10 value implied by the currency if not specified
    amountexp10           = checkAmountExponent(amountexp10, true, currency);

    checkContentTypeCharSet(charset);

    // Check to see if merchant and paymentmethod are defined
    isMerchantAndPaymentSystemDefined(merchantnumber, paymenttype);

    isCommandSupportedByCassette(paymenttype, tokenType);


    // if an approve will be immediately performed, make sure the appropriate parms are present.
    if (approveFlag != null && approveFlag.intValue() != 0)
    {
      checkParameterSpecified("PAYMENTNUMBER",paymentnumber,(short)112);
      checkParameterSpecified("PAYMENTAMOUNT",paymentamount,(short)126);

      // if MPF can't do a deposit, make sure it isn't being requested
      if (PlatformCode.getMyPlatform().myCanDeposit(depositFlag) == false)
      {
        throw (new ETillAbortOperation((short)23,
                                       (short)128));
      }
    }

    // create incoming protocolDataTable based on cassette.
    protocolDataTable = generateProtocolDataTable(Supervisor.getCassette(paymenttype));

    // convert the flags into their primitive values
    int autoApprove;
    if (approveFlag != null)
      autoApprove = (int)approveFlag.intValue();
    else
      autoApprove  = 0;

    boolean autoDeposit;
    if (depositFlag != null)
      autoDeposit = (boolean)depositFlag.booleanValue();
    else
      autoDeposit = false;

    boolean splitAllowed;   // Default is TRUE
    if (splitallowed != null)
      splitAllowed = (boolean)splitallowed.booleanValue();
    else
      splitAllowed = true;

    // check to see if the appropriate payment type and merchant are active
    checkActiveObjects(paymenttype, merchantnumber, null);


    // start processing the call

    APIRequest request  = null;   // set this for scoping, see finally clause
    FrameworkOrder newOrder = null;
    try
    {
      // The boolean argument is true only for ACCEPTPAYMENT (token 1209).
      newOrder = FrameworkSupervisor.createOrder(
                            merchantnumber, ordernumber, paymenttype, currency,
                            iamount, amountexp10, orderdescription, charset,
                            (tokenType == 1209), orderURL,
                            successURL, failureURL, cancelURL, serviceURL,
                            autoApprove, paymentnumber, paymentamount,
                            autoDeposit, splitAllowed, batchNumber, protocolDataTable,
                            transactionID, orderData1, orderData2, orderData3,
                            orderData4, orderData5);

      String accountNumber = null;
      switch(tokenType)
      {
        case 1200:  // RECEIVEPAYMENT
          // each command has its own request class which refers to the order as it's subject object
          request = new ReceivePaymentRequest(fds, newOrder,
                                              frameworkDataTable, protocolDataTable);
          if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","service() for RECEIVEPAYMENT");
          break;

        case 1209:  // ACCEPTPAYMENT
          // For ACCEPTPAYMENT the order must already have an account. The auto approve and deposit
          // flags are then adjusted from that account's settings, so getApproveFlag() below may
          // differ from the requested flag.
          accountNumber = newOrder.getAccountNumber();
          if (accountNumber == null) throw new ETillCassetteException();
          AccountAdmin account = FrameworkAccountAdmin.obtainObject(newOrder.getPaymentSystemName(), newOrder.getMerchantNumber(), accountNumber);
          newOrder.adjustAutoFlagsBasedOnAccountSettings(account, true);
          request = new AcceptPaymentRequest(fds, newOrder,
                                             frameworkDataTable, protocolDataTable);
          if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","service() for ACCEPTPAYMENT");
          break;
        default:
          throw new ETillRuntimeException();
      }

      // add this command in a (one to many) relation to the order
      newOrder.setOrderRequestObject((OrderRequest)request);

      // Locks are taken only after the request exists, so the finally block can release exactly
      // what this request obtained.
      request.obtainLocks();

      // Check again to see if the appropriate payment type, merchant, and account are active
      // (cover case where one of these components has been stopped, and we were waiting
      // on a lock for it)
      checkActiveObjects(paymenttype, merchantnumber, accountNumber);


      // Cassette Service Call
      APIResponse response = new APIResponse(fds);
      cassetteService(newOrder.getCassetteOrder().cassette(), request, response);

      // get the returncodestructure generated by the cassette.
      rc = response.getReturnCodeStructure();
      rc.setCassetteName(paymenttype);  // always add the cassette name

      // if the cassette didn't send back any return code, we punt
      if (rc == null)
      {
        Vector inserts = new Vector();
        inserts.addElement(command);
        ErrorLog.log("PMFramework", "0358", inserts);
        throw new ETillAbortOperation();
      }

      // if the operation was NOT successful, abort it with the cassette's return codes
      if (response.getPrimaryRC() != 0)
      {
        // throw out the ETillAbortOperation and return the returncodestructure
        throw new ETillAbortOperation(rc);
      }

      // if the merchant requested an asynchronous approve on an accept payment, schedule it
      if ((newOrder.getApproveFlag() == 2) &&
          (tokenType == 1209))
      {
        FrameworkSupervisor.scheduleAsynchronousApprove(
                                        newOrder,
                                        newOrder.getCassetteOrder().cassette(),
                                        frameworkDataTable, protocolDataTable);
      }
    }
    catch (ETillAbortOperation e)
    {
      // Only an abort removes the new order. Runtime exceptions pass through without removal.
      if (newOrder != null)
      {
        FrameworkSupervisor.removeOrder(newOrder);
      }
      throw e;
    }
    finally
    {
      // The commit point is always reset to no-commit here. Any work that must be kept must be
      // committed before this point.
      PaymentServerThread.getCommitPoint().noCommit();

      if (request != null)
      {
        request.releaseLocks();
      }
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.beginPayment");

    return rc;
  }


  /**
   * Process Order Command. The main difference with Order Commands
   * is the fact that they operate on an order.  Here the required processing
   * includes retrieving the order, and then passing that order to the next steps.
   *
   * @return      A ReturnCodeStructure which includes the results of the command
   * @param tokenType   Incoming Command Token Number
   * @throws ETillAbortOperation Thrown if the command is rejected
   * @throws ETillRuntimeException Thrown if a bad unrecoverable error occurs
   */
  private ReturnCodeStructure processOrder(int tokenType) throws ETillAbortOperation, ETillRuntimeException
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.processOrder");

    ReturnCodeStructure rc = null;

    // obtain the command's keywords to local variables
    String merchantnumber = (String)frameworkDataTable.get("MERCHANTNUMBER");
    String ordernumber    = (String)frameworkDataTable.get("ORDERNUMBER");

    boolean deleteOrder = false;                // Default
    Boolean passedDeleteOrder = (Boolean)frameworkDataTable.get("DELETEORDER");  // Boolean

    // convert the Boolean flag into a primitive value
    if (passedDeleteOrder != null)
      deleteOrder = (boolean)passedDeleteOrder.booleanValue();
    else
      deleteOrder = false;

    // check for specified parms, the following will throw an exception if bad data was found
    checkParameterSpecified("MERCHANTNUMBER",merchantnumber,(short)110);
    checkParameterSpecified("ORDERNUMBER",ordernumber,(short)111);



    // start processing the call

    OrderRequest request  = null;   // set these for scoping, see finally clause
    FrameworkOrder order = null;
    Cassette cassette   = null;

    try
    {
      // retrieve the order, if the order isn't found, throw this structure
      order = PlatformCode.getMyPlatform().myRetrieveOrder(merchantnumber, ordernumber);
      // Return code (2,204) means the order was not found. The empty third insert fills the
      // message slot used for a payment or credit number.
      if (order == null)
      {
        Vector inserts = new Vector();
        inserts.addElement(merchantnumber);
        inserts.addElement(ordernumber);
        inserts.addElement("");
        ErrorLog.log("PMFramework", "0344", inserts);
        throw new ETillAbortOperation((short)2, (short)204);
      }

      cassette = order.getCassetteOrder().cassette();

      // create incoming protocolDataTable based on cassette
      protocolDataTable = generateProtocolDataTable(cassette);

      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","*PayAPI: ("+ordernumber+") - "+tokenType);


      // control execution flow based on command
      switch(tokenType)
      {
        // each command has its own request class which refers to the order as it's subject object
        case 1221:  // CLOSEORDER
          request = new CloseOrderRequest(fds, order, deleteOrder, frameworkDataTable, protocolDataTable);
          break;
        case 1222:  // CANCELORDER
          request = new CancelOrderRequest(fds, order, deleteOrder, frameworkDataTable, protocolDataTable);
          break;
      }
      // Only CLOSEORDER and CANCELORDER reach this point. Any other token leaves request null and
      // is treated as an internal error.
      if (request == null) throw new ETillFrameworkException();

      // Obtain the ServerThread locks for the order, and the merchant account.
      request.obtainLocks();

      // Check again to see if the appropriate payment type and merchant are active
      // (cover case where one of these components has been stopped, and we were waiting
      // on a lock for it)
      checkActiveObjects(order.getPaymentSystemName(), merchantnumber, null);

      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","calling processToken: input "+tokenType+" for order ("+merchantnumber+","+ordernumber+")");

      // Cassette Service Call
      APIResponse response = new APIResponse(fds);
      cassetteService(cassette, request, response);

      rc = response.getReturnCodeStructure();
      if (rc == null)
      {
        Vector inserts = new Vector();
        inserts.addElement(command);
        ErrorLog.log("PMFramework", "0358", inserts);
        throw new ETillAbortOperation();
      }
      rc.setCassetteName(cassette.getName());  // always add the cassette name

      if (Trace.isAnyoneTracing())
      {
        Trace.traceDebug("MPF","Command "+command+" on cassette "+cassette.getPaymentSystemName()+" returned ("+
          rc.getPrimaryRC().getReturnCode()+","+rc.getSecondaryRC().getReturnCode()+")");
      }
    }
    catch (ETillAbortOperation e)
    {
      throw e;
    }
    catch (Exception e)  // nothing else should throw an exception
    {
      if (e instanceof ETillRuntimeException)
        throw (ETillRuntimeException)e;  // allow this (Runtime exceptions are unchecked) to go up
      else
        throw new ETillFrameworkException();
    }
    finally
    {
      PaymentServerThread.getCommitPoint().noCommit();

      if (request != null)
      {
        request.releaseLocks();
      }
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.processOrder");

    return rc;
  }


  /**
   * Process API command.
   *
   * @return      A ReturnCodeStructure which includes the results of the command
   * @param tokenType   Incoming Command Token Number
   * @throws ETillAbortOperation Thrown if the command is rejected
   * @throws ETillRuntimeException Thrown if a bad unrecoverable error occurs
   */
  private ReturnCodeStructure performAPICommand(int tokenType) throws ETillAbortOperation, ETillRuntimeException
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.performAPICommand");

    ReturnCodeStructure rc = null;

    // obtain the command's keywords to local variables
    String merchantnumber = (String)frameworkDataTable.get("MERCHANTNUMBER");
    String ordernumber    = (String)frameworkDataTable.get("ORDERNUMBER");
    String paymentnumber  = (String)frameworkDataTable.get("PAYMENTNUMBER");
    String creditnumber   = (String)frameworkDataTable.get("CREDITNUMBER");
    String currency       = (String)frameworkDataTable.get("CURRENCY");
    String iamount        = (String)frameworkDataTable.get("AMOUNT");
    String amountexp10    = (String)frameworkDataTable.get("AMOUNTEXP10");

    String batchNumber    = (String)frameworkDataTable.get("BATCHNUMBER");
    if (batchNumber == null)
    {
      batchNumber   = (String)frameworkDataTable.get("BATCHID");
      if (batchNumber != null) frameworkDataTable.put("BATCHNUMBER", batchNumber);
    }
    Boolean depositflag   = (Boolean)frameworkDataTable.get("DEPOSITFLAG");
    Boolean splitallowed  = (Boolean)frameworkDataTable.get("SPLITALLOWED");

    // check for specified parms, the following will throw an exception if bad data was found
    checkParameterSpecified("MERCHANTNUMBER",merchantnumber,(short)110);
    checkParameterSpecified("ORDERNUMBER",ordernumber,(short)111);

    // Platforms may refuse these API commands entirely. The check comes before any order lookup.
    if (PlatformCode.getMyPlatform().myCheckAPICommand() == false)
      throw (new ETillAbortOperation((short)61,
                                     (short)0));

    // convert the Boolean flags into primitive values
    boolean splitAllowed = true;   // Default is TRUE
    if (splitallowed != null && splitallowed.booleanValue() == false)
      splitAllowed = false;

    boolean depositFlag = false;
    if (depositflag != null && depositflag.booleanValue() == true)
      depositFlag = true;

    // many commands require the amount to be present; the reversals of deposits and refunds
    // only allow a zero amount, which is then used for them.
    Amount amount = null;
    switch (tokenType)
    {
      case 1201:  // APPROVE
      case 1204:  // APPROVEREVERSAL
      case 1202:  // DEPOSIT
      case 1203:  // REFUND
        checkAmount(iamount, true, false);
        checkAmountExponent(amountexp10, false, null);
        break;
      case 1205:  // DEPOSITREVERSAL
      case 1206:  // REFUNDREVERSAL
        checkAmount(iamount, false, true);
        checkAmountExponent(amountexp10, false, null);
        iamount = new String("0");
        break;
    }

    // commands have sets of mandatory keywords
    switch (tokenType)
    {
      case 1201:  // APPROVE
      case 1204:  // APPROVEREVERSAL
      case 1202:  // DEPOSIT
      case 1205:  // DEPOSITREVERSAL
        checkParameterSpecified("PAYMENTNUMBER",paymentnumber,(short)112);
        break;
      case 1203:  // REFUND
      case 1206:  // REFUNDREVERSAL
        checkParameterSpecified("CREDITNUMBER",creditnumber,(short)113);
        break;
    }


    // start processing the call

    PaymentTransactionRequest request  = null;   // set these for scoping, see finally clause
    boolean transactionCreated  = false;  // the Payment or Credit object created here (so we know to delete if fail)
    FrameworkOrder order        = null;

    Payment payment     = null;
    Credit credit       = null;
    AccountAdmin account = null;
    Cassette cassette   = null;

    try
    {
      // retrieve the order, if the order isn't found, throw this structure
      order = PlatformCode.getMyPlatform().myRetrieveOrder(merchantnumber, ordernumber);
      if (order == null)
      {
        Vector inserts = new Vector();
        inserts.addElement(merchantnumber);
        inserts.addElement(ordernumber);
        inserts.addElement("");
        ErrorLog.log("PMFramework", "0344", inserts);
        throw new ETillAbortOperation((short)2, (short)204);
      }

      // if the currency or exponent was not explicitly specified, use the order's values.
      if (currency == null)
        currency = Short.toString(order.getAmount().getCurrency());
      if (amountexp10 == null)
        amountexp10 = Integer.toString(order.getAmount().getAmountExp10());

      // make the Amount object and verify we are dealing with the same currency
      amount = new Amount(currency, iamount, amountexp10);
      verifyCurrency(order, amount, command);

      // perform checks on amount/exponent again (since they may have changed above via amountexp10)
      switch (tokenType)
      {
        case 1201:  // APPROVE
        case 1204:  // APPROVEREVERSAL
        case 1202:  // DEPOSIT
        case 1203:  // REFUND
          checkAmount(iamount, true, false);
          checkAmountExponent(amountexp10, false, null);
          break;

        case 1205:  // DEPOSITREVERSAL
        case 1206:  // REFUNDREVERSAL
          checkAmount(iamount, false, true);
          checkAmountExponent(amountexp10, false, null);
          break;
      }

      // make the Amount object and verify we are dealing with the same currency
      amount = new Amount(currency, iamount, amountexp10);
      verifyCurrency(order, amount, command);


      cassette = order.getCassetteOrder().cassette();
      String accountnumber = order.getCassetteOrder().accountNumber();
      // An order without an account number on its cassette order cannot take payment commands, and
      // the request is rejected with (11,204).
      if (accountnumber == null)
      {
        Vector inserts = new Vector();
        inserts.addElement(command);
        inserts.addElement(merchantnumber);
        inserts.addElement(ordernumber);
        ErrorLog.log("PMFramework", "0150", inserts);
        throw new ETillAbortOperation((short)11, (short)204);
      }

      // create incoming protocolDataTable based on cassette.
      protocolDataTable = generateProtocolDataTable(cassette);

      // Now verify that the cassette, merchant, paysystem and account objects are active
      checkActiveObjects(cassette.getPaymentSystemName(), merchantnumber, accountnumber);

      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","*PayAPI: ("+ordernumber+","+(paymentnumber!=null?paymentnumber:creditnumber)+") - "+tokenType);


      // control execution flow based on command
      switch(tokenType)
      {
        case 1201:  // APPROVE
          // create the payment object
          payment = FrameworkSupervisor.createPayment(order, paymentnumber, amount, protocolDataTable);
          // createPayment may return an existing payment. Only a newly created one is marked for
          // removal if the command aborts.
          transactionCreated = payment.isNewTransaction();

          request = new ApproveRequest(fds, payment, amount, splitAllowed,
                                       depositFlag, batchNumber,
                                       frameworkDataTable, protocolDataTable);
          break;
        case 1202:  // DEPOSIT
          // DEPOSIT and the reversals work only on a payment or credit that already exists; they
          // never create one.
          payment = order.getPayment(paymentnumber);
          if (payment == null)
          {
            Vector inserts = new Vector();
            inserts.addElement(command);
            ErrorLog.log("PMFramework", "0151", inserts);
            throw new ETillAbortOperation((short)2, (short)205);
          }
          request = new DepositRequest(fds, payment, amount, batchNumber,
                                       frameworkDataTable, protocolDataTable);
          break;
        case 1203:  // REFUND
          // create the credit object
          credit = FrameworkSupervisor.createCredit(order, creditnumber, amount, protocolDataTable);
          transactionCreated = credit.isNewTransaction();

          request = new RefundRequest(fds, credit, amount, batchNumber,
                                      frameworkDataTable, protocolDataTable);
          break;
        case 1204:  // APPROVEREVERSAL
          payment = order.getPayment(paymentnumber);
          if (payment == null)
          {
            Vector inserts = new Vector();
            inserts.addElement(command);
            ErrorLog.log("PMFramework", "0151", inserts);
            throw new ETillAbortOperation((short)2, (short)205);
          }
          request = new ApproveReversalRequest(fds, payment, amount, splitAllowed,
                                               frameworkDataTable, protocolDataTable);
          break;
        case 1205:  // DEPOSITREVERSAL
          payment = order.getPayment(paymentnumber);
          if (payment == null)
          {
            Vector inserts = new Vector();
            inserts.addElement(command);
            ErrorLog.log("PMFramework", "0151", inserts);
            throw new ETillAbortOperation((short)2, (short)205);
          }
          request = new DepositReversalRequest(fds, payment,
                                               frameworkDataTable, protocolDataTable);
          break;
        case 1206:  // REFUNDREVERSAL
          credit = order.getCredit(creditnumber);
          if (credit == null)
          {
            Vector inserts = new Vector();
            inserts.addElement(command);
            ErrorLog.log("PMFramework", "0152", inserts);
            throw new ETillAbortOperation((short)2, (short)206);
          }
          request = new RefundReversalRequest(fds, credit,
                                              frameworkDataTable, protocolDataTable);
          break;
      }
      if (payment == null && credit == null) throw new ETillFrameworkException();
      if (request == null) throw new ETillFrameworkException();

      request.obtainLocks();

      // Check again to see if the appropriate payment type, merchant, and account are active
      // (cover case where one of these components has been stopped, and we were waiting
      // on a lock for it)
      checkActiveObjects(cassette.getPaymentSystemName(), merchantnumber, accountnumber);

      if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","calling processToken: input "+tokenType+" for order ("+merchantnumber+","+ordernumber+")");

      // Cassette Service
      APIResponse response = new APIResponse(fds);
      cassetteService(cassette, request, response);

      rc = response.getReturnCodeStructure();
      if (rc == null)
      {
        Vector inserts = new Vector();
        inserts.addElement(command);
        ErrorLog.log("PMFramework", "0358", inserts);
        throw new ETillAbortOperation();
      }
      if (cassette != null)
        rc.setCassetteName(cassette.getName());

      if (Trace.isAnyoneTracing())
      {
        Trace.traceDebug("MPF","Command "+command+" on cassette "+cassette.getPaymentSystemName()+" returned ("+
          rc.getPrimaryRC().getReturnCode()+","+rc.getSecondaryRC().getReturnCode()+")");
      }
    }
    catch (ETillAbortOperation e)
    {
      // a payment or credit created by this command is removed again from the order
      if (transactionCreated)
      {
        if (payment != null)
          order.deletePayment(payment);
        if (credit != null)
          order.deleteCredit(credit);
      }
      throw e;
    }
    catch (Exception e)  // nothing else should throw an exception
    {
      ErrorLog.printStackTrace(e);
      if (e instanceof ETillRuntimeException)
        throw (ETillRuntimeException)e;  // allow this (Runtime exceptions are unchecked) to go up
      else
        throw new ETillFrameworkException();
    }
    finally
    {
      PaymentServerThread.getCommitPoint().noCommit();

      if (request != null)
      {
        request.releaseLocks();
      }
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.performAPICommand");

    return rc;
  }


  /**
   * Process Batch command.
   *
   * @return      A ReturnCodeStructure which includes the results of the command
   * @param tokenType   Incoming Command Token Number
   * @throws ETillAbortOperation Thrown if the command is rejected
   * @throws ETillRuntimeException Thrown if a bad unrecoverable error occurs
   */
  private ReturnCodeStructure performBATCHCommand(int tokenType) throws ETillAbortOperation, ETillRuntimeException
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.performBATCHCommand");

    ReturnCodeStructure rc = null;

    // obtain the command's keywords to local variables
    String batchNumber =    (String)frameworkDataTable.get("BATCHNUMBER");
    if (batchNumber == null)
    {
      batchNumber = (String)frameworkDataTable.get("BATCHID");
      if (batchNumber != null) frameworkDataTable.put("BATCHNUMBER", batchNumber);
    }

    // account number and payment type are only required on a BATCHOPEN
    String merchantnumber = (String)frameworkDataTable.get("MERCHANTNUMBER");
    String accountnumber = (String)frameworkDataTable.get("ACCOUNTNUMBER");
    String paymenttype = (String)frameworkDataTable.get("PAYMENTTYPE");



    // check for specified parms, the following will throw an exception if bad data was found.
    // Note: for the remaining commands their individual parms are checked below

    checkParameterSpecified("BATCHNUMBER",batchNumber,(short)114);

    checkMerchantNumber(merchantnumber, true);


    FrameworkBatch batch = null;
    switch(tokenType)
    {
    case 1207:  // BATCHOPEN
      checkParameterSpecified("ACCOUNTNUMBER", accountnumber, (short)115);
      checkPaymentType(paymenttype, 1512);

      // Check to see if merchant defined and paymentmethod defined
      isMerchantAndPaymentSystemDefined(merchantnumber, paymenttype);

      // also need to check to see if the account is defined
      AccountAdmin account = Admin.getAccountAdminObject(paymenttype, merchantnumber, accountnumber);
      if (account == null)
      {
        ErrorLog.logError("PMFramework", "0154", null, accountnumber, merchantnumber);
        if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","account not found: "+
                 " merchantnumber "+merchantnumber+", accountnumber "+accountnumber);
        throw new ETillAbortOperation((short)2, (short)203);
      }
      break;

    case 1208:  // BATCHCLOSE
    case 1223:  // DELETEBATCH
    case 1224:  // BATCHPURGE
      // For the commands that act on an existing batch, the payment type comes from the batch's
      // cassette and not from the request. A missing batch is reported below, inside the try
      // block.
      batch = FrameworkSupervisor.retrieveBatch(merchantnumber,batchNumber);
      if (batch != null)
        paymenttype = batch.cassette().getPaymentSystemName();
      break;
    }

    // Protocol keywords are validated here only when a payment type is known. Otherwise they are
    // validated further down, against the batch's cassette.
    if (paymenttype != null) protocolDataTable = generateProtocolDataTable(Supervisor.getCassette(paymenttype));

    if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","PaymentAPI Batch "+command+" parms are valid");


    // start processing the call

    BatchRequest request  = null;   // set these for scoping, see finally clause
    FrameworkBatch newBatch = null;
    Cassette cassette   = null;

    try
    {
      switch(tokenType)
      {
        // each command has its own request class which refers to the batch as it's subject object
        case 1207:  // BATCHOPEN
          checkActiveObjects(paymenttype, merchantnumber, accountnumber);

          batch = FrameworkSupervisor.createBatch(merchantnumber, accountnumber,
                                                  batchNumber, paymenttype,
                                                  protocolDataTable);
          // remember the batch created here, so it can be removed if the command fails
          newBatch = batch;

          if (batch != null)
            request = new BatchOpenRequest(fds, batch,
                                           frameworkDataTable, protocolDataTable);
          break;

        case 1208:  // BATCHCLOSE
          if (batch != null)
          {
            isMerchantAndPaymentSystemDefined(merchantnumber, paymenttype);

            accountnumber = batch.getAccountNumber();
            request = new BatchCloseRequest(fds, batch,
                                            frameworkDataTable, protocolDataTable);
          }
          break;
        case 1223:  // DELETEBATCH
          if (batch != null)
          {
            isMerchantAndPaymentSystemDefined(merchantnumber, batch.cassette().getPaymentSystemName());

            accountnumber = batch.getAccountNumber();
            request = new DeleteBatchRequest(fds, batch,
                                             frameworkDataTable, protocolDataTable);
          }
          break;
        case 1224:  // BATCHPURGE
          if (batch != null)
          {
            isMerchantAndPaymentSystemDefined(merchantnumber, batch.cassette().getPaymentSystemName());

            accountnumber = batch.getAccountNumber();
            request = new BatchPurgeRequest(fds, batch,
                                            frameworkDataTable, protocolDataTable);
          }
          break;
        default:
          throw new ETillFrameworkException();
      }

      // A missing batch is reported after the switch, so all four commands share one (2,207) path.
      if (batch == null)
      {
        Vector inserts = new Vector();
        inserts.addElement(batchNumber);
        inserts.addElement(merchantnumber);
        ErrorLog.log("PMFramework", "0153", inserts);
        if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","batch not found: "+
                 " merchantnumber "+merchantnumber+
                 ", accountnumber "+accountnumber+
                 ", batchNumber "+batchNumber);
        throw new ETillAbortOperation((short)2, (short)207);
      }
      cassette = batch.cassette();

      // create incoming protocolDataTable based on cassette (in case one wasn't created above)
      if (protocolDataTable == null) protocolDataTable = generateProtocolDataTable(cassette);

      request.obtainLocks();

      // Now verify that the cassette, merchant, paysystem and account objects are active
      checkActiveObjects(paymenttype, merchantnumber, accountnumber);

      new Integer(tokenType);

      APIResponse response = new APIResponse(fds);
      cassetteService(cassette, request, response);

      rc = response.getReturnCodeStructure();
      if (rc == null)
      {
        Vector inserts = new Vector();
        inserts.addElement(command);
        ErrorLog.log("PMFramework", "0358", inserts);
        throw new ETillAbortOperation();
      }
      rc.setCassetteName(cassette.getName());  // always add the cassette name


      // if a new batch was opened, and the cassette rejected the open,
      // then it shouldn't remain around.
      if ((rc.getPrimaryRC().getReturnCode() != 0) && (newBatch != null))
      {
        Supervisor.removeBatch(newBatch);
      }

      if (Trace.isAnyoneTracing())
      {
        Trace.traceDebug("MPF","Command "+command+" on cassette "+cassette.getPaymentSystemName()+" returned ("+
          rc.getPrimaryRC().getReturnCode()+","+rc.getSecondaryRC().getReturnCode()+")");
      }
    }
    catch (ETillAbortOperation e)
    {
      // a batch created by this command is removed again
      if (newBatch != null)
      {
        Supervisor.removeBatch(newBatch);
      }
      throw e;
    }
    catch (Exception e)  // nothing else should throw an exception
    {
      if (newBatch != null)
      {
        Supervisor.removeBatch(newBatch);
      }
      ErrorLog.printStackTrace(e);
      if (e instanceof ETillRuntimeException)
        throw (ETillRuntimeException)e;  // allow this (Runtime exceptions are unchecked) to go up
      else
        throw new ETillFrameworkException();
    }
    finally
    {
      PaymentServerThread.getCommitPoint().noCommit();

      if (request != null)
      {
        request.releaseLocks();
      }
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.performBATCHCommand");

    return rc;
  }


  /**
   * Process Admin command.
   *
   * @return      A ReturnCodeStructure which includes the results of the command
   * @param tokenType   Incoming Command Token Number
   * @throws ETillAbortOperation Thrown if the command is rejected
   * @throws ETillRuntimeException Thrown if a bad unrecoverable error occurs
   */
  protected ReturnCodeStructure performAdminCommand(int tokenType) throws ETillAbortOperation, ETillRuntimeException
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.performAdminCommand");

    // declare variables needed wider scope than the switch statement for cleanup(ie. locks)
    Cassette cassette = null;
    AdminRequest request = null;
    ReturnCodeStructure rc = null;


    // obtain the command's keywords to local variables
    String          merchantNumber = (String)frameworkDataTable.get("MERCHANTNUMBER");
    Vector          merchantNumbers = (Vector)frameworkDataTable.get("MERCHANTNUMBERS");
    String          cassetteName = (String)frameworkDataTable.get("CASSETTENAME");
    String          accountNumber = (String)frameworkDataTable.get("ACCOUNTNUMBER");

    String          eTillHostname = (String)frameworkDataTable.get("ETILLHOSTNAME");
    String          merchantTitle = (String)frameworkDataTable.get("MERCHANTTITLE");
    String          accountTitle = (String)frameworkDataTable.get("ACCOUNTTITLE");
    String          financialInstitution = (String)frameworkDataTable.get("FINANCIALINSTITUTION");

    String          objectName = (String)frameworkDataTable.get("OBJECTNAME");
    Boolean         enabled = (Boolean)frameworkDataTable.get("ENABLED");   // not required, may be null

    Integer         eventType = (Integer)frameworkDataTable.get("EVENTTYPE");
    String          listenerURL = (String)frameworkDataTable.get("LISTENERURL");
    Integer         socksPort = (Integer)frameworkDataTable.get("SOCKSPORT");
    String          socksHost = (String)frameworkDataTable.get("SOCKSHOST");
    String          userName = (String)frameworkDataTable.get("USER");
    String          roles = (String)frameworkDataTable.get("ROLES");

    String          password = (String)frameworkDataTable.get("PASSWORD");


    if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF","PaymentAPI.validate parameters token="+tokenType);

    switch (tokenType)
    {
      case 1251:  // MODIFYPAYSERVER
        checkOldTraceKeywords(tokenType, frameworkDataTable);
        break;
      case 1252:  // MODIFYCASSETTE
        checkOldTraceKeywords(tokenType, frameworkDataTable);
        checkPaymentType(cassetteName,1527);
        break;
      case 1255:  // DELETEMERCHANT
        checkMerchantNumber(merchantNumber, true);
        break;
      case 1253:  // CREATEMERCHANT
        checkMerchantNumber(merchantNumber, false);
        break;
      case 1254:  // MODIFYMERCHANT
        checkMerchantNumber(merchantNumber, true);
        break;
      case 1256:  // CREATEPAYSYSTEM
        checkMerchantNumber(merchantNumber, true);
        checkPaymentType(cassetteName,1527);
        break;
      case 1257:  // MODIFYPAYSYSTEM
        checkMerchantNumber(merchantNumber, true);
        checkPaymentType(cassetteName,1527);
        break;
      case 1258:  // DELETEPAYSYSTEM
        checkMerchantNumber(merchantNumber, true);
        checkPaymentType(cassetteName,1527);
        break;
      case 1259:  // CREATEACCOUNT
      case 1260:  // MODIFYACCOUNT
      case 1261:  // DELETEACCOUNT
        checkMerchantNumber(merchantNumber, true);
        checkPaymentType(cassetteName,1527);
        checkParameterSpecified("ACCOUNTNUMBER", accountNumber, (short)115);
        break;

      case 1262:  // CREATESYSTEMCASSETTEOBJECT
      case 1263:  // MODIFYSYSTEMCASSETTEOBJECT
      case 1264:  // DELETESYSTEMCASSETTEOBJECT
        checkPaymentType(cassetteName,1527);
        checkParameterSpecified("OBJECTNAME",objectName,(short)619);
        break;
      case 1265:  // CREATEMERCHANTCASSETTEOBJECT
      case 1266:  // MODIFYMERCHANTCASSETTEOBJECT
      case 1267:  // DELETEMERCHANTCASSETTEOBJECT
        checkMerchantNumber(merchantNumber, true);
        checkPaymentType(cassetteName,1527);
        break;

      case 1268:  // CREATEMEREVENTLISTENER
      case 1269:  // MODIFYMEREVENTLISTENER
      case 1270:  // DELETEMEREVENTLISTENER
        checkEventType("EVENTTYPE", eventType, (short)134, 10);
        checkMerchantNumber(merchantNumber, true);
        // The listener URL is replaced by the rebuilt form that has an explicit host and port.
        listenerURL = checkListenerURL(listenerURL);

        // Event type 2 (cassette events) requires a known cassette name. Type 1 (merchant events)
        // drops any cassette name that was given.
        if (eventType.intValue() == 2)  // cassette events
          checkPaymentType(cassetteName,1527);
        if (eventType.intValue() == 1)  // merchant events
          cassetteName = null;

        socksPort = checkSocksPort(socksHost, socksPort);
        break;

      case 1306:  // CREATESNMEVENTLISTENER
      case 1307:  // MODIFYSNMEVENTLISTENER
      case 1308:  // DELETESNMEVENTLISTENER
        checkEventType("EVENTTYPE", eventType, (short)134, 3);
        // These listeners have neither a merchant nor a cassette, so any values that were given
        // are cleared before the request is built.
        merchantNumber = null;
        cassetteName = null;

        listenerURL = checkListenerURL(listenerURL);
        socksPort = checkSocksPort(socksHost, socksPort);
        break;

      case 1277:  // SETUSERACCESSRIGHTS
      case 1278:  // DELETE_USER
      case 1279:  // MODIFYUSERSTATUS
        // An empty or missing MERCHANTNUMBERS list is allowed. Every number that is listed must
        // exist as a merchant.
        if (merchantNumbers != null && merchantNumbers.size() != 0)
        {
          for (int i = 0; i<merchantNumbers.size(); i++)
            checkMerchantNumber((String)merchantNumbers.elementAt(i), true);
        }
        checkParameterSpecified("USER",userName,(short)625);
        break;
      default:
        break;
    }

    switch (tokenType)
    {
      case 1252:  // MODIFYCASSETTE
      case 1256:  // CREATEPAYSYSTEM
      case 1257:  // MODIFYPAYSYSTEM
      case 1258:  // DELETEPAYSYSTEM
      case 1265:  // CREATEMERCHANTCASSETTEOBJECT
      case 1266:  // MODIFYMERCHANTCASSETTEOBJECT
      case 1267:  // DELETEMERCHANTCASSETTEOBJECT
      case 1259:  // CREATEACCOUNT
      case 1260:  // MODIFYACCOUNT
      case 1261:  // DELETEACCOUNT
      case 1262:  // CREATESYSTEMCASSETTEOBJECT
      case 1263:  // MODIFYSYSTEMCASSETTEOBJECT
      case 1264:  // DELETESYSTEMCASSETTEOBJECT
        // create incoming protocolDataTable based on cassette.
        protocolDataTable = generateProtocolDataTable(Supervisor.getCassette(cassetteName));
        break;
    }

    try     // try-finally handles releasing all locks obtained in the request object
    {
      switch(tokenType)
      {
        // each command has its own request object which refers to the admin objects it uses
        case 1251:  // MODIFYPAYSERVER
        case 1253:  // CREATEMERCHANT
        case 1255:  // DELETEMERCHANT
        case 1277:  // SETUSERACCESSRIGHTS
        case 1278:  // DELETE_USER
        case 1279:  // MODIFYUSERSTATUS
        case 1306:  // CREATESNMEVENTLISTENER
        case 1307:  // MODIFYSNMEVENTLISTENER
        case 1308:  // DELETESNMEVENTLISTENER
        case 1311:  // MODIFYSYSPLEX
          request = new AdminRequest(tokenType, null, null,
                                     frameworkDataTable, protocolDataTable);
          break;
        case 1252:  // MODIFYCASSETTE
        case 1262:  // CREATESYSTEMCASSETTEOBJECT
        case 1263:  // MODIFYSYSTEMCASSETTEOBJECT
        case 1264:  // DELETESYSTEMCASSETTEOBJECT
          request = new AdminRequest(tokenType, cassetteName, null,
                                     frameworkDataTable, protocolDataTable);
          break;
        case 1254:  // MODIFYMERCHANT
        case 1268:  // CREATEMEREVENTLISTENER
        case 1269:  // MODIFYMEREVENTLISTENER
        case 1270:  // DELETEMEREVENTLISTENER
          request = new AdminRequest(tokenType, null, merchantNumber,
                                     frameworkDataTable, protocolDataTable);
          break;
        case 1256:  // CREATEPAYSYSTEM
        case 1257:  // MODIFYPAYSYSTEM
        case 1258:  // DELETEPAYSYSTEM
          request = new AdminRequest(tokenType, cassetteName, merchantNumber,
                                     frameworkDataTable, protocolDataTable);
          break;
        case 1259:  // CREATEACCOUNT
        case 1260:  // MODIFYACCOUNT
        case 1261:  // DELETEACCOUNT
        case 1265:  // CREATEMERCHANTCASSETTEOBJECT
        case 1266:  // MODIFYMERCHANTCASSETTEOBJECT
        case 1267:  // DELETEMERCHANTCASSETTEOBJECT
          request = new AdminRequest(tokenType, cassetteName, merchantNumber,
                                     frameworkDataTable, protocolDataTable);
          break;
        case 1280:  // ABOUT
        case 1281:  // STOP
          request = new AdminRequest(tokenType, null, null,
                                     frameworkDataTable, protocolDataTable);
          break;
        default:
          throw new ETillFrameworkException();
      }

      // lock the objects this request refers to
      request.obtainLocks();

      switch(tokenType)
      {
        // allocate object-specific processing to an Admin Method
        case 1251:  // MODIFYPAYSERVER
          rc = FrameworkPayServer.modifyObject(request);
          break;
        case 1252:  // MODIFYCASSETTE
          rc = FrameworkCassetteAdmin.modifyObject(request, enabled);
          break;
        case 1253:  // CREATEMERCHANT
          rc = FrameworkMerchantAdmin.createObject(merchantNumber, request);
          break;
        case 1254:  // MODIFYMERCHANT
          rc = FrameworkMerchantAdmin.modifyObject(merchantNumber, request);
          break;
        case 1255:  // DELETEMERCHANT
          rc = FrameworkMerchantAdmin.deleteObject(merchantNumber);
          break;
        case 1256:  // CREATEPAYSYSTEM
          rc = FrameworkPaySystemAdmin.createObject(request, enabled);
          break;
        case 1257:  // MODIFYPAYSYSTEM
          rc = FrameworkPaySystemAdmin.modifyObject(request, enabled);
          break;
        case 1258:  // DELETEPAYSYSTEM
          rc = FrameworkPaySystemAdmin.deleteObject(request);
          break;
        case 1259:  // CREATEACCOUNT
          rc = FrameworkAccountAdmin.createObject(request);
          break;
        case 1260:  // MODIFYACCOUNT
          rc = FrameworkAccountAdmin.modifyObject(request);
          break;
        case 1261:  // DELETEACCOUNT
          rc = FrameworkAccountAdmin.deleteObject(request, accountNumber);
          break;
        case 1262:  // CREATESYSTEMCASSETTEOBJECT
        case 1263:  // MODIFYSYSTEMCASSETTEOBJECT
        case 1264:  // DELETESYSTEMCASSETTEOBJECT
        case 1265:  // CREATEMERCHANTCASSETTEOBJECT
        case 1266:  // MODIFYMERCHANTCASSETTEOBJECT
        case 1267:  // DELETEMERCHANTCASSETTEOBJECT
        {
          APIResponse response = new APIResponse(null);  // no data stream
          // The cassette admin object for this name is known to exist, because checkPaymentType
          // already rejected unknown cassette names.
          cassette = FrameworkCassetteAdmin.obtainObject(cassetteName).getCassette();
          cassetteService(cassette, request, response);

          // get the returncodestructure generated by the cassette.
          rc = response.getReturnCodeStructure();
          break;
        }
        case 1268:  // CREATEMEREVENTLISTENER
        case 1306:  // CREATESNMEVENTLISTENER
          // Without a SOCKS host, the listener is still created with port 1080 as its stored
          // default.
          if (socksHost != null)
            rc = EventListener.createObject(
                eventType, merchantNumber, cassetteName, 
                socksHost, socksPort, listenerURL);
          else
            rc = EventListener.createObject(
                 eventType, merchantNumber, cassetteName, 
                 socksHost, 1080, listenerURL);
          break;
        case 1269:  // MODIFYMEREVENTLISTENER
        case 1307:  // MODIFYSNMEVENTLISTENER
          rc = EventListener.modifyObject(
               eventType, merchantNumber, cassetteName, listenerURL, enabled);
          break;
        case 1270:  // DELETEMEREVENTLISTENER
        case 1308:  // DELETESNMEVENTLISTENER
          rc = EventListener.deleteObject(
              eventType, merchantNumber, cassetteName, listenerURL);
          break;
        case 1277:  // SETUSERACCESSRIGHTS
          rc = FrameworkUserAdmin.setUserAccessRights(userName, merchantNumbers, roles);
          break;
        case 1278:  // DELETE_USER
          rc = FrameworkUserAdmin.deleteObject(userName);
          break;
        case 1279:  // MODIFYUSERSTATUS
          rc = FrameworkUserAdmin.modifyObject(userName, enabled);
          break;
        case 1280:  // ABOUT
          rc = new ReturnCodeStructure((short)0, (short)1);
          try
          {
            rc.message = Version.getProductNameString().getBytes(ISO8859_1);
          }
          catch (UnsupportedEncodingException uee) { throw new ETillFrameworkException(); }
          break;

        case 1281:  // STOP
          // requires the password
          String suppliedPassword = (String)(request.getValue("PASSWORD"));
          // STOP is refused unless PASSWORD matches exactly. A missing password gets the same
          // (7,515) return code as a wrong one.
          if (suppliedPassword==null ||
              suppliedPassword.equals(FrameworkETillArchive.getRrMod())==false)
          {
            throw new ETillAbortOperation((short)7,(short)515);
          }

          // obtain the payment server object, and mark the payment server object stopped.
          FrameworkPayServer payServer = FrameworkPayServer.obtainObject();
          payServer.stopObject();
          // This is the only explicit commit in this class. The stopped state must be committed
          // here, before the finally block resets the commit point to no-commit.
          PaymentServerThread.getCommitPoint().commit();

          rc = new ReturnCodeStructure((short)0, (short)0);
          break;
        case 1311:  // MODIFYSYSPLEX
          rc = PlatformCode.getMyPlatform().myModifyFrameworkSysplexAdmin(request);
          break;
        default:
          throw new ETillFrameworkException();
      }
    }
    finally
    {
      PaymentServerThread.getCommitPoint().noCommit();

      if (request != null)
      {
        request.releaseLocks();
      }
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.performAdminCommand");

    return rc;
  }


  /**
   * Process the cassette control command
   *
   * @return      A ReturnCodeStructure which includes the results of the command
   * @param tokenType   Incoming Command Token Number
   * @throws ETillAbortOperation Thrown if the command is rejected
   * @throws ETillRuntimeException Thrown if a bad unrecoverable error occurs
   */
  private ReturnCodeStructure performControlFunction(int tokenType) throws ETillAbortOperation, ETillRuntimeException
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.performControlFunction");

    // declare variables needed wider scope than the try block for cleanup (ie. locks)
    ReturnCodeStructure rc = null;
    Cassette cassette = null;

    // obtain the command's keywords to local variables
    String          paymentType = (String)frameworkDataTable.get("PAYMENTTYPE");
    String          cassetteCommand = (String)frameworkDataTable.get("CASSETTECOMMAND");

    // check for required parms
    checkPaymentType(paymentType,1512);
    checkParameterSpecified("CASSETTECOMMAND",cassetteCommand,(short)132);


    // create incoming protocolDataTable based on cassette.
    protocolDataTable    = generateProtocolDataTable(Supervisor.getCassette(paymentType));

    // call the cassette
    AdminRequest request = null;
    try     // try-finally handles releasing all locks obtained in the request object
    {
      request = new AdminRequest(tokenType, paymentType, null, frameworkDataTable, protocolDataTable);

      // no locks are taken in compliance mode
      if (!ETill.complianceMode)
      {
        request.obtainLocks();
      }

      // call the cassette's adminCommand
      APIResponse response = new APIResponse(null);
      cassette = FrameworkCassetteAdmin.obtainObject(paymentType).getCassette();
      cassetteService(cassette, request, response);

      // get the returncodestructure generated by the cassette.
      rc = response.getReturnCodeStructure();
      // A cassette that returns no return code here is treated as an internal error, not as an
      // abort.
      if (rc == null) throw new ETillFrameworkException();
      rc.setCassetteName(cassette.getName());  // always add the cassette name

    }
    finally
    {
      PaymentServerThread.getCommitPoint().noCommit();

      if (request != null && !ETill.complianceMode)
      {
        request.releaseLocks();
      }
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.performControlFunction");

    return rc;
  }


// Private Methods used during validation of fields
  /**
   * Verifies the given merchantNumber is specified, and if you'd like it also verifies if it
   * exists as a Merchant Admin object or not.
   *
   * @param merchantNumber The incoming merchantNumber
   * @param checkExistence A boolean indicating if you'd like a search performed for the given object
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private void checkMerchantNumber(String merchantNumber, boolean checkExistence) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.checkMerchantNumber");

    checkParameterSpecified("MERCHANTNUMBER",merchantNumber,(short)110);

    if (checkExistence)
    {
      if (FrameworkMerchantAdmin.obtainObject(merchantNumber) == null)
        throw new ETillAbortOperation((short)2, (short)602);
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.checkMerchantNumber");
  }

  /**
   * Verifies the given paymentType is specified and exists as a Cassette Admin object.
   *
   * @param paymentType The incoming paymentType
   * @param token The keyword token (1512 PAYMENTTYPE or 1527 CASSETTENAME) this request is from
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private void checkPaymentType(String paymentType, int token) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.checkPaymentType");

    short src = (short)-1;
    String parm = null;
    switch(token)
    {
      case 1512:  // PAYMENTTYPE
        src = (short)116;
        parm = "PAYMENTTYPE";
        break;
      case 1527:  // CASSETTENAME
        src = (short)615;
        parm = "CASSETTENAME";
        break;
      default:
        throw new ETillFrameworkException();
    }

    // A missing value is reported with return code 3 and the source code matching the keyword (116
    // or 615). An unknown cassette is reported as (2,601).
    if (paymentType == null)
    {
      ErrorLog.logError("PMFramework", "0103", null, parm, command);
      throw new ETillAbortOperation((short)3, src);
    }
    else
    {
      // the cassette must be known to pass the check
      if (FrameworkCassetteAdmin.obtainObject(paymentType) == null)
        throw new ETillAbortOperation((short)2, (short)601);
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.checkPaymentType");
  }

  /**
   * Logs a warning if old trace keywords are given on the modify cassette or
   * modify payment server command.
   */
  private void checkOldTraceKeywords(int tokenType, ParameterTable fwTable)
  {
    if (tokenType == 1252 && fwTable.containsKey("TRACESETTING"))
    {
      ErrorLog.logWarn("PMFramework", "0832", null);
    }
    else if (tokenType == 1251 && 
             (fwTable.containsKey("TRACESETTING") ||
             fwTable.containsKey("TRACEFILESIZE") ||
             fwTable.containsKey("LOGPATH")))
    {
      ErrorLog.logWarn("PMFramework", "0832", null);
    }
  }

  /**
   * This method checks to ensure that the cassette active for the paymentType allows the
   * command given.
   * 
   * @param paymentType The incoming paymentType
   * @param token The incoming command token
   * @throws ETillAbortOperation Thrown if the command is rejected
   */
  private void isCommandSupportedByCassette(String paymentType, int token)
               throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.isCommandSupportedByCassette.");

    // This is called only after checkPaymentType, so the cassette for paymentType is known to
    // exist.
    Cassette cassette = FrameworkSupervisor.cassette(paymentType);

    switch (token)
    {
      case 1200:  // RECEIVEPAYMENT
        if (cassette.isReceivePaymentSupported() == false)
          throw new ETillAbortOperation((short)55, (short)0);
        break;
      case 1209:  // ACCEPTPAYMENT
        if (cassette.isAcceptPaymentSupported() == false)
          throw new ETillAbortOperation((short)55, (short)0);
        break;
      default:
        throw new ETillFrameworkException();
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.isCommandSupportedByCassette");
  }

  /**
   * Verifies the given amount is valid (ie. numeric, and zero only where allowed).
   *
   * @param amount The incoming amount
   * @param required A boolean indicating if this keyword is required to be present
   * @param mustBeZero A boolean indicating if the amount, when present, has to be zero
   * @throws ETillAbortOperation Thrown if the input is rejected
   * @throws ETillFrameworkException Thrown if the amount isn't numeric
   */
  private void checkAmount(String amount, boolean required, boolean mustBeZero) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.checkAmount");

    if (amount == null)
    {
      if (!required) return;
      ErrorLog.logError("PMFramework", "0103", null, "AMOUNT", command);
      throw new ETillAbortOperation((short)3, (short)117);
    }

    int amt = 0;
    try
    {
      // AMOUNT has already been limited to at most Integer.MAX_VALUE by its validator, so a parse
      // failure here is an internal error.
      amt = Integer.parseInt(amount);
    }
    catch (NumberFormatException e)
    {
      // the value was already validated, so this is an internal error
      throw new ETillFrameworkException();
    }

    // a zero amount is only allowed for the reversal commands

    if ((amt==0) && (command.equals("APPROVEREVERSAL")==false &&
                     command.equals("DEPOSITREVERSAL")==false &&
                     command.equals("REFUNDREVERSAL")==false))
    {
      ErrorLog.logError("PMFramework", "0126", null, amount, command);
      throw new ETillAbortOperation((short)7, (short)117);
    }


    if (((amt != 0) && mustBeZero))
    {
      throw new ETillAbortOperation((short)7, (short)117);
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.checkAmount");
  }

  /**
   * Verifies the given exponent matches the one implied by the currency.  If null is supplied,
   * and the implied exponent is null (ie. currency is null), then these parameters are rejected
   * as inconsistent (unable to determine the true right value).
   *
   * @param amountExp10 The incoming exponent
   * @param required A boolean indicating if this keyword is required to be present
   * @param currency The currency whose implied exponent is used (may be null)
   * @return The updated amount exponent (or null if not required and not given)
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private String checkAmountExponent(String amountExp10, boolean required, String currency) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.checkAmountExponent");

    // A missing, optional exponent is returned as null. The API commands then take the value from
    // the order.
    if (amountExp10 == null && required == false)
    {
      return null;
    }

    String impliedExponent = null;
    if (currency != null)
      impliedExponent = Supervisor.getExponentForCurrency(currency);

    // make sure the exponents match if both are present
    if (amountExp10 != null && impliedExponent != null)
    {
      // The comparison is on strings, so "02" does not match an implied "2".
      if (amountExp10.equals(impliedExponent) == false)
      {
        // supplied exponent doesn't match currency's implied exponent
        ErrorLog.logError("PMFramework", "0107", null, amountExp10, impliedExponent, currency);
        throw new ETillAbortOperation((short)7, (short)118);
      }
    }


    // if exponent wasn't on command, fill in the implied value
    if (amountExp10 == null)
    {
      if (impliedExponent == null)
      {
        // both amountExp10 and implied were null, but one had to be not null
        ErrorLog.logError("PMFramework", "0103", null, "AMOUNTEXP10", command);
        throw new ETillAbortOperation((short)3, (short)118);
      }
      amountExp10 = impliedExponent;
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.checkAmountExponent");

    return amountExp10;
  }

  /**
   * Verifies a CONTENTTYPE;CHARSET pair is valid (and for now the CHARSET ignored).
   *
   * @param contentTypeCharSet The CONTENTTYPE;CHARSET pair as in "text/plain; charset=six"
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private void checkContentTypeCharSet (String contentTypeCharSet) throws ETillAbortOperation
  {
    String contentType = null;
    String charset = null;

    // null is acceptable value (use server default)
    if (contentTypeCharSet == null) return;

    StringTokenizer s1 = new StringTokenizer(contentTypeCharSet, ";");
    // For "text/html;charset=x", the content type is "text/html". The charset part is read but not
    // checked.
    if (s1.hasMoreTokens())
      contentType = s1.nextToken();  // "text/plain"
    else
      contentType = contentTypeCharSet; // no ";", contentType must = value supplied
    if (s1.hasMoreTokens())
    {
      charset = s1.nextToken(); // "charset=iso-8859-6" (skipped)
    }

    // check for existence of "/"
    if (contentType.indexOf("/") == -1)
    {
      ErrorLog.logError("PMFramework", "0127", null, contentTypeCharSet);
      throw new ETillAbortOperation((short)7, (short)121);
    }

    // The type must be one of the seven MIME top-level types listed below and must have a
    // non-empty subtype. For example, "text/" is rejected.
    String contentSubtype = contentType.substring(contentType.indexOf("/")+1);
    contentType = contentType.substring(0, contentType.indexOf("/"));

    // check for text, multipart, message, application, image, audio, video and non-empty subtype
    if (!contentType.equalsIgnoreCase("text") &&
        !contentType.equalsIgnoreCase("multipart") &&
        !contentType.equalsIgnoreCase("message") &&
        !contentType.equalsIgnoreCase("application") &&
        !contentType.equalsIgnoreCase("image") &&
        !contentType.equalsIgnoreCase("audio") &&
        !contentType.equalsIgnoreCase("video")
       )
    {
      ErrorLog.logError("PMFramework", "0127", null, contentTypeCharSet);
      throw new ETillAbortOperation((short)7, (short)121);
    }

    if (contentSubtype.equals(""))
    {
      ErrorLog.logError("PMFramework", "0127", null, contentTypeCharSet);
      throw new ETillAbortOperation((short)7, (short)121);
    }
  }




  /**
   * Verifies the given merchant and paymenttype (as cassettename) are defined
   *
   * @param aMerchant The requested merchantnumber
   * @param aPaymentSystem The requested payment system (cassette) name
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private void isMerchantAndPaymentSystemDefined(String aMerchant, String aPaymentSystem)
               throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.isMerchantAndPaymentSystemDefined");

    FrameworkPaySystemAdmin paymentSystem = FrameworkPaySystemAdmin.obtainObject(aPaymentSystem, aMerchant);
    if (paymentSystem == null)
    {
      ErrorLog.logError("PMFramework", "0106", null, aMerchant, aPaymentSystem);
      throw new ETillAbortOperation((short)2, (short)202);
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.isMerchantAndPaymentSystemDefined");
  }

  /**
   * Verifies the given currency and exponent are the same as the order's
   *
   * @param order The order who's currency is compared to
   * @param amount The amount object retrieved from the input
   * @param command The command (for use in an error message, an exception is thrown if they don't match)
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private void verifyCurrency(Order order, Amount amount, String command) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.verifyCurrency");

    // Both currency and exponent must equal the order's. Currency mismatches are reported with
    // source code 119 and exponent mismatches with 118.
    if (amount.getCurrency() != order.getAmount().getCurrency())
    {
      ErrorLog.logError("PMFramework", "0105", null,
                         Integer.toString(amount.getCurrency()), command,
                         order.getMerchantName(), order.getOrderNumber(),
                         Integer.toString(order.getAmount().getCurrency()));
      throw new ETillAbortOperation((short)9, (short)119);
    }

    if (amount.getAmountExp10() != order.getAmount().getAmountExp10())
    {
      ErrorLog.logError("PMFramework", "0123", null,
                         command, order.getMerchantName(), order.getOrderNumber(),
                         Integer.toString(order.getAmount().getAmountExp10()),
                         Integer.toString(amount.getAmountExp10()));
      throw new ETillAbortOperation((short)9, (short)118);
    }

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.verifyCurrency");
  }

  /**
   * Verifies the given listener URL and rebuilds it with an explicit host and port.
   *
   * @return the rebuilt URL
   * @param listenerURL The URL to be verified, cant be null
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private String checkListenerURL(String listenerURL) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.checkListenerURL");

    if (listenerURL == null)
    {
      ErrorLog.logError("PMFramework", "0103", null, "LISTENERURL",command);
      throw new ETillAbortOperation((short)3,
                                     (short)622);
    }
    URL url = null;
    try
    {
      // The decoded form is used only to parse out the parts. The platform check below is given
      // the original, undecoded string.
      url = new URL(URLDecoder.decode(listenerURL));
    }
    catch (MalformedURLException e)
    {
      throw new ETillAbortOperation((short)6,
                                     (short)622);
    }
    if (!(PlatformCode.getMyPlatform().validURL(listenerURL)))
    {
      throw new ETillAbortOperation((short)6,
                                     (short)622);
    }

    // default port in the URL string
    int portNumber = 80;
    if (url.getPort() != -1) //port is defined
      portNumber = url.getPort();
    String hostName="localhost";
    String fileName = url.getFile();
    // if HOST missing, use localhost and prepend / to the file
    if (url.getHost() == null || url.getHost().equals(""))
    {
      fileName = "/"+fileName;
    }
    else
    {
       hostName = url.getHost();
    }
    try
    {
     url = new URL(url.getProtocol(), hostName, portNumber, fileName );
    }
    catch (MalformedURLException e)
    {
      throw new ETillAbortOperation((short)6,
                                     (short)622);
    }
    if (portNumber > 65535) //port is greater than max possible
      throw new ETillAbortOperation((short)6,
                                     (short)622);

    if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.checkListenerURL");
    return (url.toString());
  }
  /**
   * Verifies the given EVENTTYPE is specified and valid
   *
   * @param keyword KEYWORD for the message format
   * @param value The event type value
   * @param returnCode src Code to be used
   * @param eventTypeConstant 10 for merchant listeners (types 1 and 2), 3 for the other listeners (type 3)
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private void checkEventType(String keyword, Integer value, short returnCode, int eventTypeConstant)
                                        throws ETillAbortOperation
  {
    checkParameterSpecified(keyword, value, returnCode);
    // With eventTypeConstant 10, types 1 and 2 are accepted; with 3, only type 3.
    if (eventTypeConstant == 10 && (value.intValue() < 1 || value.intValue() > 2))
      throw new ETillAbortOperation((short)7, returnCode);
    else if (eventTypeConstant == 3 && value.intValue() != 3)
      throw new ETillAbortOperation((short)7, returnCode);
  }
  /**
   * Verifies the given combination of socks host and port is valid
   *
   * @return the socks port to use
   * @param socksHost The socks host, may be null
   * @param socksPort The socks port, must be null when the host is null
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
   private Integer checkSocksPort(String socksHost, Integer socksPort) throws ETillAbortOperation
   {
    if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","PaymentAPI.checkSocksPort");

       // enforce socks port default when socks host is specified but not the port no
       if (socksHost != null && socksPort == null)
   			socksPort = new Integer(1080);
     // enforce socks hostname when socks port is specified but not the host name
       if (socksHost == null && socksPort != null)
        throw new ETillAbortOperation((short)31,(short)630);

     if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","PaymentAPI.checkSocksPort");
     return socksPort;
   }

  /**
   * Verifies the given parameter is specified (ie. not null)
   *
   * @param keyword KEYWORD for the parm
   * @param value The value of the keyword (must not be null)
   * @param returnCode SRC code to be used
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private void checkParameterSpecified(String keyword, Object value, short returnCode) throws ETillAbortOperation
  {
    if (value == null)
    {
      ErrorLog.logError("PMFramework", "0103", null, keyword, command);
      throw new ETillAbortOperation((short)3, returnCode);
    }
  }


// Private Methods

  /**
   * Processes the protocol keywords with the cassette's parameter validation table
   * to create the protocol ParameterTable for the Request object.
   *
   * @param  cassette The cassette whose validation table is used
   * @return The protocol ParameterTable
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private ParameterTable generateProtocolDataTable(Cassette cassette) throws ETillAbortOperation
  {
    // The same protocol keyword map is validated each time with the given cassette's table, so the
    // result depends on which cassette is passed.
    return processKeywords(cassette.getParameterValidationTable(), protocolKeywords);
  }


  /**
   * Checks to see if the payment server, cassette, merchant, paysystem, or account object can
   * be used.  The payment server is checked first, then the cassette, then the
   * merchant, then the paysystem, and then the account object.  If any of the checks fail, a
   * standardized ETillAbortOperation is thrown.
   * A null can be passed for any item not yet known; the paysystem and account are only
   * checked when both the cassette name and merchant number are given.
   *
   * @param aCassetteName The cassette name (ie. paymenttype) to check
   * @param aMerchantNumber The merchant number to check
   * @param aAccountNumber The account number to check
   * @throws ETillAbortOperation Thrown if the input is rejected
   */
  private void checkActiveObjects(String aCassetteName, String aMerchantNumber,
                                               String aAccountNumber) throws ETillAbortOperation
  {
        // first, find the payment server
        PayServer payServer =  FrameworkPayServer.obtainObject(); 
        // A missing payment server object is an internal error, not a user error.
        if (payServer == null) throw new ETillFrameworkException();
        if (payServer.getActive() == false)
        {
          throw new ETillAbortOperation((short)57, (short)600);
        }

        // then, find the cassette object
        if (aCassetteName != null)
        {
          CassetteAdmin cassette = FrameworkCassetteAdmin.obtainObject(aCassetteName);
          if (cassette == null)
          {
            throw new ETillAbortOperation((short)2, (short)601);
          }
          if (cassette.getActive() == false)
          {
            throw new ETillAbortOperation((short)57, (short)601);
          }
        }

        // then, find the merchant object
        if (aMerchantNumber != null)
        {
          MerchantAdmin merchant = FrameworkMerchantAdmin.obtainObject(aMerchantNumber);
          if (merchant == null)
          {
            throw new ETillAbortOperation((short)2, (short)602);
          }
          if (merchant.getActive()==false)
          {
            throw new ETillAbortOperation((short)57, (short)602);
          }
        }

        // then, find the paysystem (needs both the cassette name and the merchant number)
        if (aMerchantNumber != null && aCassetteName != null)
        {
          PaySystemAdmin paySystem = FrameworkPaySystemAdmin.obtainObject(
                                              aCassetteName, aMerchantNumber);
          if (paySystem == null)
          {
            throw new ETillAbortOperation((short)2, (short)603);
          }
          if (paySystem.getActive()==false)
          {
            throw new ETillAbortOperation((short)57, (short)603);
          }

          // finally, find the account object we're dealing with
          if (aAccountNumber != null)
          {
            AccountAdmin account = FrameworkAccountAdmin.obtainObject(
                                              aCassetteName, aMerchantNumber, aAccountNumber);
            if (account == null)
            {
              throw new ETillAbortOperation((short)2, (short)604);
            }
            if (account.getActive()== false)
            {
              throw new ETillAbortOperation((short)57, (short)604);
            }
          }  // end - account active check
        }
  }

}
