/*
 * Gathers the string keys and numeric limits that the Payment Server UI servlet code shares:
 * configuration property names, handler and screen names, button and form field names, wrapper
 * object types, session keys, frame targets and size limits. Classes such as UICredit, UIMerchant
 * and UIMerchantAccount implement this interface so they can use the names without qualification.
 * For example, UICredit sets its objectName to OBJECT_CREDIT. Every field of an interface is
 * implicitly public static final. The String and int values are compile-time constants, so they
 * are copied into each class that uses them, and any class that uses a changed value must be
 * recompiled.
 */
package com.ibm.etill.ui;

/**
 * Contains constants used by the Payment Server UI servlet.
 * 
 */
public interface UIConstants
{
  // configuration property names
  public static final String PROP_DEBUG = "wpmui.Debug"; 
  /**
   * Each configuration key shares the wpmui. prefix with PROP_DEBUG above, so a renamed key must
   * keep the exact spelling that the configuration source uses.
   */
  public static final String PROP_LOCALXDM = "wpmui.LocalXDM";
  /**
   * PROP_DTDPATH is the name of a property, whereas DTD_PATH further down is itself a path value;
   * the two should not be confused.
   */
  public static final String PROP_DTDPATH = "wpmui.DTDPath";
  public static final String PROP_PSHOSTNAME = "wpmui.PaymentServerHostname";
  public static final String PROP_PSPORT = "wpmui.PaymentServerPort";
  public static final String PROP_SOCKSHOSTNAME = "wpmui.SocksServerHostname";
  public static final String PROP_SOCKSPORT = "wpmui.SocksServerPort";
  public static final String PROP_DISABLESSL = "wpmui.DisableSSL";
  public static final String PROP_INSTANCENAME = "wpmui.PMInstance";
  public static final String PROP_OBJECTLIMIT = "wpmui.ObjectLimit";

  /**
   * A literal path starting at the root with a slash, held as a value rather than as a property
   * key.
   */
  public static final String DTD_PATH = "/include/IBMPaymentServer.dtd";


  //---------------------------------------------------------------------------
  // Handler names
  //
  // The requested URL is of the form /<path-to-uiserver>/<handler>
  // (e.g., http://myhost.example/pserver/Approve).
  //---------------------------------------------------------------------------

  public static final String HANDLER_SETTLE = "Settle";
  /**
   * Handler values are compared as case-sensitive strings against the last URL segment, so
   * "Approve" and "approve" would select different handlers.
   */
  public static final String HANDLER_APPROVE = "Approve";
  public static final String HANDLER_DEPOSIT = "Deposit";
  public static final String HANDLER_ORDERS = "Orders";
  public static final String HANDLER_PAYMENTS = "Payments";
  public static final String HANDLER_CREDITS = "Credits";
  public static final String HANDLER_ORDERSEARCH = "OrderSearch";
  public static final String HANDLER_BATCHES = "Batches";
  public static final String HANDLER_BATCHSEARCH = "BatchSearch";
  public static final String HANDLER_REPORTS = "Reports";
  public static final String HANDLER_USERS = "Users";
  public static final String HANDLER_MERCHANTS = "Merchants";
  public static final String HANDLER_PAYMENTSERVER = "PaymentServer";	
  public static final String HANDLER_CASSETTES = "Cassettes";
  public static final String HANDLER_EVENTS = "Events";
  public static final String HANDLER_MERCHANTCASSETTES = "MerchantCassettes";
  public static final String HANDLER_ACCOUNTS = "Accounts";
  /**
   * The constant name says welcome, but the URL segment it matches is "Start".
   */
  public static final String HANDLER_WELCOME = "Start";
  /**
   * The constant is named for log-off, but its value is "Logon", the same segment a log-on request
   * would carry.
   */
  public static final String HANDLER_LOGOFF = "Logon";
  public static final String HANDLER_NAVIGATION = "Navigation";

	
  //---------------------------------------------------------------------------
  // Screen names
  //---------------------------------------------------------------------------

  public static final String SCREEN_LOGON = "logon";

  // Settle Card
  public static final String SCREEN_SETTLE = "settle";
  /**
   * Each result screen is named after its input screen with a Results suffix, for example "settle"
   * and "settleResults".
   */
  public static final String SCREEN_SETTLE_RESULTS = "settleResults";

  // Approve + Deposit Card
  public static final String SCREEN_APPROVE = "approve";
  public static final String SCREEN_APPROVE_RESULTS = "approveResults";
  public static final String SCREEN_DEPOSIT = "deposit";
  public static final String SCREEN_DEPOSIT_RESULTS = "depositResults";

  // Enquire Card
  public static final String SCREEN_ORDERSEARCH = "orderSearch";
  public static final String SCREEN_ORDERSEARCH_RESULTS = "orderSearchResults";
  public static final String SCREEN_ORDERSEARCHACTION_RESULTS = "orderSearchActionResults";

  // Orders Index Card
  public static final String SCREEN_ORDERS = "PSOrder";
  /**
   * The order sub-screens all extend the PSOrder prefix, so a new order screen would normally
   * follow the same pattern.
   */
  public static final String SCREEN_ORDERS_PAYMENTS = "PSOrderPaymentList";
  public static final String SCREEN_ORDERS_CREDITS = "PSOrderCreditList";
  public static final String SCREEN_ORDERS_REFUND = "PSOrderRefund";
  public static final String SCREEN_ORDERS_APPROVE = "PSOrderApprove";
  public static final String SCREEN_ORDERS_SALE = "PSOrderSale";
  
  // Payments Index Card
  public static final String SCREEN_PAYMENTS = "PSPayment";
  public static final String SCREEN_PAYMENTS_DEPOSIT = "PSPaymentDeposit";

  // Credits Index Card
  public static final String SCREEN_CREDITS = "PSCredit";

  // Batches Index Card
  public static final String SCREEN_BATCHES = "PSBatch";
  /**
   * Batch payment and credit lists follow the same prefix pattern as PSOrderPaymentList and
   * PSOrderCreditList, without the List suffix.
   */
  public static final String SCREEN_BATCHES_PAYMENTS = "PSBatchPayments";
  public static final String SCREEN_BATCHES_CREDITS = "PSBatchCredits";

  // Batch Settle Card
  public static final String SCREEN_BATCHES_SETTLE = "PSBatchSettle";

  // Batch control tool
  public static final String SCREEN_BATCH_TOTALS = "PSBatchTotal";

  // Merchant Batch Totals
  public static final String SCREEN_MERCHANT_TOTAL = "PSMerchantTotal";

	
  // Batch Search Card
  public static final String SCREEN_BATCHSEARCH = "batchSearch";
  public static final String SCREEN_BATCHSEARCH_RESULTS = "batchSearchResults";

  // Reports Card
  public static final String SCREEN_REPORTS = "reports";
  /**
   * "currency" is also the value of FIELD_CURRENCY; the screen name and the field name are
   * independent constants that happen to be equal.
   */
  public static final String SCREEN_CURRENCY = "currency";

  // Users Card
  public static final String SCREEN_USERS = "PSUserInfo";
  public static final String SCREEN_USERS_SEARCH = "PSUserInfoSearch";

  // Merchants Card
  public static final String SCREEN_MERCHANTS = "PSMerchant";
  public static final String SCREEN_MERCHANTFILTER = "PSMerchantFilter";

  // Payment Server Card
  public static final String SCREEN_PAYMENTSERVER = "PSPaymentServer";

  // Cassettes Card
  public static final String SCREEN_CASSETTES = "PSCassette";
	
  // Event listeners Card
  public static final String SCREEN_EVENTS = "PSEventListener";	
	
  // Merchant/Cassette Settings Card
  public static final String SCREEN_MERCHANTCASSETTES = "PSMerchantCassetteSettings";	
	
  // Welcome Screens
  public static final String SCREEN_WELCOMEPSA = "WelcomePSA";
  /**
   * There is one welcome screen per user level, so a new role needs its own constant here.
   */
  public static final String SCREEN_WELCOMEMA = "WelcomeMA";
  public static final String SCREEN_WELCOMESUP = "WelcomeSup";
  public static final String SCREEN_WELCOMECLERK = "WelcomeClerk";

	
  public static final String SCREEN_NAVIGATION = "navigation";	
  /**
   * "error" is a screen name like the others, distinct from the UIException message strings.
   */
  public static final String SCREEN_ERROR = "error";

	
  // buttons
  public static final String BUTTON_UPDATE = "update";
  /**
   * Button values are the names that identify which submit control was pressed, so they must match
   * the rendered control names exactly.
   */
  public static final String BUTTON_ADD = "add";
  public static final String BUTTON_CREATE = "create";
  public static final String BUTTON_DELETE = "delete";
  public static final String BUTTON_STOP = "stop";
  public static final String BUTTON_START = "start";
  /**
   * BUTTON_LOGON equals SCREEN_LOGON ("logon"); Java interns equal string literals, so both
   * constants refer to the same String object.
   */
  public static final String BUTTON_LOGON = "logon";
  
  // Approve + Deposit Card
  public static final String BUTTON_APPROVE_ALL = "approveAll";
  public static final String BUTTON_APPROVE_SELECTED = "approveSelected";
  /**
   * The sale buttons use "sale" in their values, while the screen-opening and order buttons below
   * spell the same action as approveWithDeposit.
   */
  public static final String BUTTON_SALE_ALL = "saleAll";
  public static final String BUTTON_SALE_SELECTED = "saleSelected";
  public static final String BUTTON_DEPOSIT_ALL = "depositAll";
  public static final String BUTTON_DEPOSIT_SELECTED = "depositSelected";
  public static final String BUTTON_SETTLE_ALL = "settleAll";
  public static final String BUTTON_SETTLE_SELECTED = "settleSelected";
  public static final String BUTTON_CLEAR_RESULTS = "clearResults";

  // Settle Card
  public static final String BUTTON_SETTLE = "settle";

  // Orders Card
  public static final String BUTTON_SHOW_SETTLE_SCREEN = "showSettleScreen";
  public static final String BUTTON_RESET = "reset";
  public static final String BUTTON_SEARCH = "search";
  public static final String BUTTON_REVERSE_CREDIT = "reverseCredit";
  public static final String BUTTON_SHOW_APPROVE_SCREEN = "showApproveScreen";
  /**
   * The constant is named for sale, but its value is "showApproveWithDepositScreen", so a search
   * for "sale" in request text will not find it.
   */
  public static final String BUTTON_SHOW_SALE_SCREEN = "showApproveWithDepositScreen";
  public static final String BUTTON_SHOW_DEPOSIT_SCREEN = "showDepositScreen";
  public static final String BUTTON_SHOW_CREDIT_SCREEN = "showCreateCreditScreen";

  // Order Card
  public static final String BUTTON_APPROVE_ORDER = "approveOrder";
  public static final String BUTTON_CANCEL_ORDER = "cancelOrder";
  public static final String BUTTON_CLOSE_ORDER = "closeOrder";
  public static final String BUTTON_DELETE_ORDER = "deleteOrder";
  /**
   * The constant is named for refund, but its value is "createCredit", which matches the credit
   * wording of BUTTON_SHOW_CREDIT_SCREEN.
   */
  public static final String BUTTON_REFUND_ORDER = "createCredit";
  public static final String BUTTON_SALE_ORDER = "approveWithDepositOrder";

  public static final String BUTTON_DEPOSIT_PAYMENT = "depositPayment";
  public static final String BUTTON_APPROVEREVERSE_PAYMENT = "approveReversePayment";
  public static final String BUTTON_DEPOSITREVERSE_PAYMENT = "depositReversePayment";
  /**
   * Purge and force have no card grouping comment, so which screens offer them is not fixed here.
   */
  public static final String BUTTON_PURGE = "purge";
  public static final String BUTTON_FORCE = "force";

	
  // fields
  public static final String FIELD_ADVANCED = "advanced";
  public static final String FIELD_BACK = "back";
  public static final String FIELD_REFRESH = "refresh";	
  public static final String FIELD_LOCALE = "lang";
  public static final String FIELD_CURRENCY = "currency";	
  public static final String FIELD_EUROZONE = "euroZone";
  public static final String FIELD_VERIFY_PASSWORD = "verifyPassword";
  public static final String FIELD_NEW_OBJECT = "newObject";
  /**
   * FIELD_ALLBOX and FIELD_CHECKALLBOX are separate names and are not interchangeable.
   */
  public static final String FIELD_ALLBOX = "allbox";
  public static final String FIELD_CHECKALLBOX = "checkAllBox";
  /**
   * The userid, password, pmauthobject and role field values equal the matching SESSION_ keys, so
   * a form field and a session attribute share one spelling.
   */
  public static final String FIELD_PASSWORD = "password";
  public static final String FIELD_USERID = "userid";
  public static final String FIELD_PMAUTHOBJECT = "pmauthobject";
  public static final String FIELD_MAGIC = "magic";
  public static final String FIELD_USERNAME = "userName";
  public static final String FIELD_MERCHANT = "merchant";
  public static final String FIELD_ROLE = "role";
  public static final String FIELD_FUZZY = "fuzzy";
  /**
   * "authcass" is also the property name that UIMerchant fills with the names of the cassettes
   * that have settings for the merchant.
   */
  public static final String FIELD_AUTHCASS = "authcass";
  public static final String FIELD_SCREENID = "screenID";
  public static final String FIELD_PAGENUM = "pageNumber";
  public static final String FIELD_HISTORYPAGE = "historyPage";
  public static final String FIELD_CASSETTE = "cassette";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_VENDOR = "vendor";
  /**
   * Primary and secondary keys are independent fields, distinct from the primary and secondary
   * return codes in UIException.
   */
  public static final String FIELD_PRIMARY_KEY = "primaryKey";
  public static final String FIELD_SECONDARY_KEY = "secondaryKey";
  public static final String FIELD_MESSAGE_TEXT = "messageText";
  public static final String FIELD_SHOW_RESULTS = "showResults";
  public static final String FIELD_MAX_AMOUNT = "maxAmount";
  public static final String FIELD_MIN_AMOUNT = "minAmount";
  public static final String FIELD_BEGIN_DATE = "beginDate";
  public static final String FIELD_END_DATE = "endDate";
  public static final String FIELD_SHOW_DETAILS = "showFullDetails";
  /**
   * Open and close date ranges each have a begin and an end field, separate from the general
   * beginDate and endDate fields.
   */
  public static final String FIELD_OPENBEGINDATE = "openBeginDate";
  public static final String FIELD_OPENENDDATE = "openEndDate";
  public static final String FIELD_CLOSEBEGINDATE = "closeBeginDate";
  public static final String FIELD_CLOSEENDDATE = "closeEndDate";


  // Object types
  public static final String OBJECT_USER = "UIUser";
  /**
   * OBJECT_ values are assigned to PSObject.objectName by the wrappers; for example, UIMerchant
   * sets OBJECT_MERCHANT after copying its properties.
   */
  public static final String OBJECT_MERCHANT = "UIMerchant";
  public static final String OBJECT_ORDER = "UIOrder";
  public static final String OBJECT_PAYMENT = "UIPayment";
  public static final String OBJECT_CREDIT = "UICredit";
  public static final String OBJECT_BATCH = "UIBatch";
  public static final String OBJECT_BATCHTOTAL = "UIBatchTotal";
  /**
   * Unlike the other object types, this value has no UI prefix.
   */
  public static final String OBJECT_OPERATIONRESULT = "OperationResult";

  //---------------------------------------------------------------------------
  // Session cache variables
  //---------------------------------------------------------------------------

  public static final String SESSION_LOGON_ISDONE = "logon.isDone";
  /**
   * SESSION_LOGON_ISDONE and SESSION_LOGON_TARGET share the "logon." prefix, which keeps them
   * apart from the plain keys below.
   */
  public static final String SESSION_LOGON_TARGET = "logon.target";	
  public static final String SESSION_USERID = "userid";
  public static final String SESSION_PASSWORD = "password";
  public static final String SESSION_PMAUTHOBJECT = "pmauthobject";
  public static final String SESSION_MERCHANTNUMBERS = "merchantNumbers";
  public static final String SESSION_LOCALE = "locale";
  public static final String SESSION_ROLE = "role";
  public static final String SESSION_HISTORY = "history";
  public static final String SESSION_SORT = "sort";
  public static final String SESSION_SEARCH = "search";
  /**
   * This is the only session key written in leading capitals.
   */
  public static final String SESSION_JPOMERCHANT = "JPOMerchantNumber";	
	
	
  //---------------------------------------------------------------------------
  // Frame target names
  //---------------------------------------------------------------------------

  public static final String TARGET_HELP = "helpFrame"; 	
  /**
   * Frame target values must match the frame names in the rendered pages, or links will open
   * elsewhere.
   */
  public static final String TARGET_VENDOR = "vendorFrame";
  public static final String TARGET_MAIN = "mainFrame";
  public static final String TARGET_ORDERURL = "orderURLFrame";
	
 //---------------------------------------------------------------------------
  // Limit constants
  //---------------------------------------------------------------------------
  public static final int MAX_MERCHANTS = 500;
  /**
   * Both MAX_MERCHANTS and MERCHANTS_PER_PAGE are 500, but they are separate constants, so
   * changing one leaves the other unchanged.
   */
  public static final int MERCHANTS_PER_PAGE = 500;   /* size of page in merchant Record List */
  // Maximum number of merchants, merchant cassettes and accounts kept in the cache.
 
  public static final int MAX_MERCHANTS_IN_CACHE = 10000;
  /**
   * The cache ceilings fall from 10000 merchants to 5000 merchant cassettes to 2500 accounts.
   */
  public static final int MAX_MERCHANTCASSETTES_IN_CACHE = 5000;
  public static final int MAX_ACCOUNTS_IN_CACHE = 2500;
  /**
   * MAX_USERS_TO_DISPLAY is 200, the same value as MAX_OBJECTS_DISPLAYED, but it is kept as its
   * own constant.
   */
  public static final int MAX_USERS_TO_DISPLAY = 200;
  /**
   * This is a boxed Long built by parsing a string rather than a compile-time constant, so it is
   * not copied into users, and comparisons need longValue() or equals rather than ==.
   */
  public static final Long MIN_SEARCHABLE_DATE = new Long("-30609774000000"); // corresponds to the year 1000

  //MaxObjects - limit on data items returned to client
  public static final int MAX_OBJECTS_DISPLAYED = 200;    /* Maximum size of constrained search list */
  /**
   * Together with MAX_OBJECTS_DISPLAYED, this gives an allowed list size of 10 to 200 entries.
   */
  public static final int MIN_OBJECTS_DISPLAYED = 10;     /* Minimum size of constrained search list */
}
