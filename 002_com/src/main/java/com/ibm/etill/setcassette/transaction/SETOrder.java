/*
 * Runs the SET protocol side of one payment order. A state machine takes each incoming token, and
 * this class carries out the numbered actions it reports: composing PInitRes and PRes replies,
 * checking purchase and inquiry requests, building merchant-originated requests, running
 * auto-authorization and driving the order's payments and credits. processToken keeps calling
 * processEvent until no follow-on token comes back, and actions record their outcome in one return
 * code that only its first setter fills. For each request, setDecodeParms and setProtocolData load
 * the message and protocol data, and setPersistentFields checks merchant parameters once per
 * instance. The order's row, its auth token and a serialized table of persistent fields are
 * written through JDBC by createRecord, updateRecord and deleteRecord, and read back by
 * retrieveSETOrder.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.cassette.CassetteOrder;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Amount;
import com.ibm.etill.payapi.Credit;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.Payment;
import com.ibm.etill.payapi.PaymentAPIConstants;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.SETMerchant;
import com.ibm.etill.setcassette.acquirer.AcquirerOrderOperation;
import com.ibm.etill.setcassette.acquirer.SETAcquirer;
import com.ibm.etill.setcassette.config.BrandProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.config.ConstSETProfile;
import com.ibm.etill.setcassette.config.SETProfile;
import com.ibm.etill.setcassette.facade.SETFacade;
import com.ibm.etill.setcassette.parms.CardHolderMessageParms;
import com.ibm.etill.setcassette.parms.InqParms;
import com.ibm.etill.setcassette.parms.MOPReqParms;
import com.ibm.etill.setcassette.parms.PResParms;
import com.ibm.etill.setcassette.parms.PaymentAPIParms;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;
import com.ibm.etill.setcassette.parms.SendErrorParms;
import com.ibm.etill.setcassette.userexit.UserExit;
import com.ibm.etill.setcassette.userexit.UserExitIO;
import com.ibm.etill.supervisor.FSM;
import com.ibm.etill.supervisor.Supervisor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The order state machine is built with this object as its SETOrderFSMUser. performAction
 * dispatches on an action number and returns the next token, if any, and the Is... predicates
 * answer questions about the current message.
 */
public final class SETOrder implements CassetteOrder, SETOrderFSMUser, 
				       SETOrderFSMConstants, 
				       PaymentAPIConstants, SETConstants 
{
  private static String Copyright() {
    return " (c) Copyright Sample Vendor 1997, 1998.";
  }

  /**
   * Cached byte limit for storing the auth token inline in its row. The value -1 means not yet
   * computed, and getAuthTokenFieldSize fills it on first use.
   */
  private static int authTokenFieldSize = -1;

  /**
   * The generic order this SET state belongs to. Merchant name, order number, amount, the client
   * connection and the create and update lists used for commits all come from it.
   */
  public Order myOrder;
  private SETFacade setFacade;

  /**
   * Replaced by retrieveSETOrder with a machine built at the stored state, since the constructor's
   * machine starts at state 0.
   */
  public FSM orderFSM;

  private SETMerchant merchant;

  /**
   * Copy of the FSM state taken by setState. This SET-level value is what the CURRENTSTATE column
   * stores, not the generic state pushed to myOrder.
   */
  public int currentState;

  SETCassette cassette;
  public SETAcquirer setAcquirer;
  public ConstBrandProfile purchaseBrandProfile;
  public String BIN;
  /**
   * Pointer to the purchase request record, set by processPReq or processMOSET and persisted as
   * its index string.
   */
  public SETMessageRecordPtr preqContext;
  /**
   * Pointer to the authorization record. preProcessInqReq checks an inquiry against it first and
   * falls back to preqContext.
   */
  public SETMessageRecordPtr authContext;
  public byte[] xid;
  public String merchCatCode;
  /**
   * Filled from $MERCHGROUP by setPersistentFields; when given, it must be between 1 and 8.
   */
  public short merchGroup = -1;  // -1 == Not Defined
  /**
   * Filled from $TRANSMETHOD; when given, it must be between 0 and 9.
   */
  public short transMethod = -1; // -1 == Not Defined

  /**
   * Stored inline in AUTHTOKENFIELD when its length is at most getAuthTokenFieldSize(), otherwise
   * in a separate binary field named by authTokenKey.
   */
  public byte[] authToken;

  // Key of the auth token binary field
  private String authTokenKey;

  /**
   * Capture context of the payment chosen for refunds; bindCredContext sets it once, together with
   * paymentForRefunds.
   */
  public SETMessageRecordPtr credContext;
  public String paymentForRefunds;

  /**
   * Operation records rewritten by updateQueuedOperations on every updateRecord and reloaded by
   * retrieveSETOrder.
   */
  private Vector queuedOperations = new Vector();

  /**
   * Result handed back by processToken. setReturnCode fills it only while it is null, so the first
   * outcome set wins until resetReturnCode clears it.
   */
  private ReturnCodeStructure returnCode;

  /**
   * 0 by default, or 0 or 1 from $REQUIRECARDCERT. When it is 1, preProcessPReq rejects a purchase
   * request that carries no cardholder certificate.
   */
  private int merchantRequiresCardCert;
  /**
   * Stays -1 until sendPinitRes copies it from the composed PInitRes. It is kept in
   * persistentFields under cardCertRequired so it survives a reload, and the value 990 makes
   * preProcessPReq demand a card certificate.
   */
  private int cardCertRequired = -1;

  public Transaction currentTransaction;
  public int currentAPIOperation;
  /**
   * clientWrite sets it true before writing, even for a null message or a write that fails.
   */
  public boolean returnedMessage = false;
  public PaymentAPIParms apiparms;
  public Hashtable protocolData;

  public String merOrderNum;
  
  /**
   * Protocol values kept across reloads. Once this is non-null, setPersistentFields returns at
   * once, so the first table given is the one kept.
   */
  public Hashtable persistentFields;

  public SETMessageRecord incomingMessageRecord;
  public ProcessMessageParms incomingMessageParms;
  public SETMessageRecord returnedMessageRecord;
  public ProcessMessageParms returnedMessageParms;

  public BatchItem returnedBatchItem;

  public SETBatch returnedContentBatch;
  public SETBatch returnedOpenedBatch;
  public SETBatch returnedClosedBatch;

  public SETBatch currentOperationBatch;
  public AcquirerOrderOperation currentAcquirerOperation;
  public int ueBatchID = -1;

  /**
   * Last event fed to the FSM by processEvent; processResponse forwards this same value to the
   * payment or credit.
   */
  private int currentToken;

  /**
   * Starts the order at state 0, resolves the merchant by the order's merchant name and builds the
   * FSM around this object. Per-request data such as the incoming message and protocol data are
   * bound later by setDecodeParms and setProtocolData.
   */
  public SETOrder(SETCassette tcas,
		  Order ord,
		  SETFacade facade)
  {
    cassette = tcas;
    myOrder = ord;
    setFacade = facade;
    currentState = 0;
    merchant = tcas.lookupMerchant(ord.getMerchantName());
    orderFSM = new SETOrderFSM(this, currentState);
  }

  /**
   * Feeds the initial token, then each token the FSM hands back, until none is returned; being
   * synchronized, one thread drives a given order at a time. The result is whatever returnCode the
   * actions left, which is null if none set one.
   */
  public synchronized ReturnCodeStructure processToken(Integer initialToken)
    throws ETillAbortOperation
  {
    Integer nextToken = initialToken;
    while (nextToken != null) 
      {
	if (Trace.tracing()) 
	  Trace.trace("SETOrder: processToken, calling processEvent");

	nextToken = processEvent(nextToken);
      }

    if (Trace.tracing()) 
      Trace.trace("SETOrder: processToken, exiting");
    
    return returnCode;
  }

  /**
   * Records the event as currentToken before the FSM runs, so an action that calls processResponse
   * can forward it. Afterwards setState mirrors the new FSM state into the generic order.
   */
  public Integer processEvent(Integer inputEvent) 
    throws ETillAbortOperation
  {
    if (Trace.tracing()) 
      Trace.trace("SETOrder: processEvent" + inputEvent.toString());

    Integer outputEvent = null;
    int event = inputEvent.intValue();

    if (Trace.tracing()) 
      Trace.trace("SETOrder: processEvent input=" + event);

    currentToken = event;
    outputEvent = orderFSM.processEvent(event);
    setState();
    return outputEvent;
  }

  /**
   * Runs one FSM action and returns the next token, or null to end the processToken loop. Action
   * 14 has no case, so it falls to the default, which only logs 0321 with the action number,
   * merchant name and order number.
   */
  public Integer performAction(int orderAction) 
    throws ETillAbortOperation
  {
    if (Trace.tracing()) 
      Trace.trace("SETOrder : performAction: action =  " + 
		  actionStrings[orderAction]);

    Integer outputEvent = null;

    switch (orderAction) 
      {
      case 0:
        // The GSEM binds the protocol data before the wake-up message is built. prepareWakeupMsg
        // throws when the merchant has no certified brand, so in that case commitOrder never runs.
        setFacade.currentGSEM.extBindProtocolData(this, myOrder, protocolData);
        prepareWakeupMsg();
	commitOrder();
	break;
      case 1:
	sendPinitRes();
	break;
      case 2:
	sendPRes();
	break;
      case 3:
        // Binding the acquirer and brand comes first, so a binding abort is thrown before the user
        // exit runs; the exit's 1416 becomes the next event.
        processPInitReq();
	outputEvent = callPInitReqUserExit();
	break;
      case 4:
        // processPReq stamps the order amount on the record and sets preqContext before the exit,
        // which may then overwrite batchID and initialPaymentAmount; 1412 is the next event.
        processPReq();
	outputEvent = callPReqUserExit();
	break;
      case 5:
	sendError();
	commitOrder();
	break;
      case 6:
	// Batch and order changes are queued first so that commitOrder writes them together with the
	// order.
	batchUpdate();
	databaseUpdate();
	commitOrder();
	break;
      case 7:
	// PInitReq failure path: the message is logged and recorded, the exit runs with its token
	// ignored, and then the error or recovery PDU is sent.
	logFailure();
	callPInitReqUserExit();
	sendError();
	break;
      case 8:
	// Runs the PReq exit only for its effect on the order; its token is dropped and the error is
	// sent.
	callPReqUserExit();
	sendError();
	break;
      case 9:
	logSETError();
	break;
      case 10:
	break;
      case 11:
	outputEvent = receivePaymentAutoAuth();
	break;
      case 12:
	outputEvent = processPayment();
	break;
      case 13:
	outputEvent = processCredit();
	break;
      case 15:
	batchUpdate();
	databaseUpdate();
	commitOrder();
	break;
      case 16:
	batchUpdate();
	databaseUpdate();
	// Unlike action 6 there is no commitOrder here, because sendPRes commits the order itself
	// before writing the PDU.
	sendPRes();
	break;
      case 17:
	batchUpdate();
	databaseUpdate();
	sendPRes();
	break;
      case 18:
	outputEvent = processResponse();
	break;
      case 19:
	batchUpdate();
	databaseUpdate();
	commitOrder();
	break;
      case 20:
	batchUpdate();
	databaseUpdate();
	sendPRes();
	break;
      case 21:
	logFailure();
	sendPRes();
	break;
      case 22:
	processMOSET();
	commitOrder();
	break;
      case 23:
	processMOSET();
	// processMOSET leaves 0/0 in returnCode, so the code is cleared here. Otherwise
	// paymentReturnToken would find a code already set and return 1411 straight away, and
	// setReturnCode would keep the MOSET result.
	resetReturnCode();
	outputEvent = acceptPaymentAutoAuth();
	break;
      case 24:
	// Duplicate path: the PRes cached under the request's RRPID, with its bytes read as
	// ISO-8859-1, is resent unchanged; when the cache has none, a new PRes is composed.
	byte[] recoveredPRes = null;
	try 
	  {
	    recoveredPRes = cassette.getPResFromCache(new String(incomingMessageRecord.getRrpid(), "8859_1"));
	  } 
	catch (UnsupportedEncodingException e) 
	  {
	    // A missing 8859_1 charset is reported as abort 15/400, the same code used wherever this
	    // class decodes protocol bytes.
	    throw new ETillAbortOperation((short) 15, (short) 400);
	  }
	
	if (recoveredPRes != null) 
	  {
	    sendDuplicatePRes(recoveredPRes);
	  } 
	else 
	  {
	    sendPRes();
	  }
	break;
      case 25:
	sendInqResUnknown();
	break;
      case 26:
	outputEvent = preProcessPReq();
	break;
      case 27:
	outputEvent = preProcessInqReq();
	break;
      case 28:
	outputEvent = preProcessPInitReq();
	break;
      case 29:
	handleInvalidStateError();
	break;
      default:
	Vector vlog = new Vector();
	vlog.addElement(Integer.toString(orderAction));
	vlog.addElement(myOrder.getMerchantName());
	vlog.addElement(myOrder.getOrderNumber());
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0321", vlog);
	break;
      }
    
    return outputEvent;
  }
  
  /**
   * Any input the FSM cannot take in its current state is rejected with 11/204, and in FSM state 5
   * every input except 5 is rejected. Otherwise the bound transaction makes the final check, and
   * with no transaction the method returns null.
   */
  public ReturnCodeStructure validInput(int input) 
    throws ETillAbortOperation
  {
    if (Trace.tracing()) 
      Trace.trace("Check if " + input + " token is valid for orderFSM ");
      
    if (!(orderFSM.validState(input))) 
      {
	return new ReturnCodeStructure((short) 11, (short) 204);
      } 
    else 
      {
	if (orderFSM.getState() == 5) 
	  {
	    if ((short) input != 5) 
	      {
		return new ReturnCodeStructure((short) 11, (short) 204);
	      }
	  }
      }

    if (currentTransaction != null) 
      {
	return ((SETTransaction) 
		currentTransaction.cassetteTransaction).validInput(input);
      } else 
	{
	  return null;
	}
  }

  /**
   * Counts payments whose SET state is 5 or 7. Every payment's cassetteTransaction must be a
   * SETPayment, or the cast throws.
   */
  private int NumberOfDepositedPayments() 
  {
    int nDeposited = 0;

    for (Enumeration e = myOrder.allPayments(); e.hasMoreElements(); ) 
      {
	SETPayment sp = (SETPayment) ((Payment) e.nextElement()).cassetteTransaction;
	switch (sp.currentState) 
	  {
	  case 5:
	    ++nDeposited;
	    break;
	  case 7:
	    ++nDeposited;
	    break;
	  default:
	    break;
	  }
      }

    return nDeposited;
  }

  /**
   * Counts only state 7. For example, payments in states 5, 7 and 2 give 1 here and 2 in
   * NumberOfDepositedPayments.
   */
  private int NumberOfClosedPayments() 
  {
    int nClosed = 0;

    for (Enumeration e = myOrder.allPayments(); e.hasMoreElements(); ) 
      {
	SETPayment sp = (SETPayment) ((Payment) e.nextElement()).cassetteTransaction;
	switch (sp.currentState) 
	  {
	  case 7:
	    ++nClosed;
	    break;
	  default:
	    break;
	  }
      }

    return nClosed;
  }
    
  /**
   * When the acquirer controls batching a payment in state 5 already counts, otherwise only state
   * 7 does. setAcquirer must be bound before this is called.
   */
  public boolean NoPaymentsClosed() 
  {
    
    if (setAcquirer.acquirerProfile.getAcquirerControlsBatch()) 
      {
	if (NumberOfDepositedPayments() != 0)
	  return false;
      } else 
	{
	  if (NumberOfClosedPayments() != 0)
	    return false;
	}
    
    return true;
  }

  /**
   * Returns the first state-7 payment in the order's enumeration. When none qualifies it throws
   * ETillCassetteException rather than returning null.
   */
  private SETPayment firstClosedPayment() 
  {
    for (Enumeration e = myOrder.allPayments(); e.hasMoreElements(); ) 
      {
	Transaction t = (Payment) e.nextElement();
	SETPayment sp = (SETPayment) t.cassetteTransaction;
	switch (sp.currentState) 
	  {
	  case 7:
	    return (SETPayment) t.cassetteTransaction;
	  default:
	    break;
	  }
      }

    // No payment is in the required state
    throw new ETillCassetteException();
  }

  /**
   * Same search as firstClosedPayment, except that state 5 also qualifies; whichever qualifying
   * payment comes first is returned.
   */
  private SETPayment firstClosedOrDepositedPayment() 
  {
    for (Enumeration e = myOrder.allPayments(); e.hasMoreElements(); ) 
      {
	SETPayment sp = (SETPayment) ((Payment) e.nextElement()).cassetteTransaction;
	switch (sp.currentState) 
	  {
	  case 5:
	    return sp;
	  case 7:
	    return sp;
	  default:
	    break;
	  }
      }

    // No payment is in the required state
    throw new ETillCassetteException();
  }
    
  /**
   * Applies the same acquirer batching rule as NoPaymentsClosed, so a state-5 payment is accepted
   * only under acquirer-controlled batching.
   */
  private SETPayment obtainAssociatedPayment() 
  {
    // the acquirer determines whether the cassette controls 
    // batching or whether the acquirer controls batching.
    if (setAcquirer.acquirerProfile.getAcquirerControlsBatch()) 
      {
	return firstClosedOrDepositedPayment();
      } else 
	{
	  return firstClosedPayment();
	}
  }

  /**
   * Chooses the refund payment only once: after paymentForRefunds is set, later calls keep the
   * first choice. The chosen payment must already hold a capture context, whose transaction number
   * and context are then kept for credits.
   */
  public void bindCredContext() 
  {
    if (paymentForRefunds == null) 
      {
	SETPayment pay = obtainAssociatedPayment();
	if ((pay == null) || (pay.capContext == null)) 
	  {
	    throw new ETillCassetteException("SETPayment in invalid state for Refunds");
	  }
	
	paymentForRefunds = pay.myPayment.getTransactionNumber();
	credContext = pay.capContext;
      }
  }

  /**
   * If decoding produced no SET error yet and the requested brand is not certified for this
   * merchant, a SETError is composed under the SDK lock and its PDU is stored for sendError. 1433
   * is returned in both cases; the outcome travels only through SETErrorPdu.
   */
  public Integer preProcessPInitReq() 
  {
    if (incomingMessageParms.SETErrorPdu == null) 
      {
	if (merchant.findCertifiedBrand(incomingMessageRecord.brandID) == null) 
	  {
	    SendErrorParms errParms = 
	      new SendErrorParms(incomingMessageParms, 
				 (short) 0,
				 (short) 1);
	    
	    // Facade calls that build or send SET messages are serialized on the shared SDKLock.
	    synchronized (SETFacade.SDKLock) 
	      {
		setFacade.sendSETError(errParms);
		if (errParms.SETErrorPDU != null) 
		  {
		    incomingMessageParms.SETErrorPdu = errParms.SETErrorPDU;
		  }
	      }
	  }
      }
      
    return new Integer(1433);
  }

  public Integer preProcessPReq() 
  {
    // Verification is skipped when an error PDU already exists, a recovery PRes is waiting, or
    // secondary code 950 marks a duplicate (see IsMessageDuplicate). Otherwise at most one error
    // is built, checked in this order: failed verification with its rc, then the PInitRes
    // card-certificate demand (990), then $REQUIRECARDCERT set to 1. 1431 is always returned.
    if ((incomingMessageParms.SETErrorPdu == null) && 
	(incomingMessageParms.recoveryPRes == null) && 
	(incomingMessageParms.secondaryrc != 950)) 
      {
	Amount orderA = myOrder.getAmount();
	
	synchronized (SETFacade.SDKLock) 
	  {
	    // Throwaway parms that only receive what prepareOdExtensions adds for this merchant and
	    // order, and are then passed to verifyHOD.
	    CardHolderMessageParms setparms = 
	      new CardHolderMessageParms(null, null, 
					 new ProcessMessageParms(null, null));

	    setFacade.currentGSEM.prepareOdExtensions(myOrder.getMerchantName(),
						      myOrder.getOrderNumber(),
						      setparms);
	    
	    int rc = setFacade.verifyHOD(incomingMessageParms, 
					 myOrder.getOrderDescription(),
					 orderA.getcurrency(),
					 orderA.getamount(),
					 orderA.getamountExp10(),
					 setparms);
	    
	    if (rc != 0)
	      {
		SendErrorParms errParms = 
		  new SendErrorParms(incomingMessageParms, 
				     (short) rc, 
				     (short) 23);
		setFacade.sendSETError(errParms);
		if (errParms.SETErrorPDU != null) 
		  {
		    incomingMessageParms.SETErrorPdu = errParms.SETErrorPDU;
		  }
	      } 
	    else if (((cardCertRequired == 990) && 
		      (!incomingMessageParms.cardCertPresent))) 
	      {
		// Send cardholder cert error back
		SendErrorParms errParms = 
		  new SendErrorParms(incomingMessageParms, (short) rc, (short) 15);
		setFacade.sendSETError(errParms);
		if (errParms.SETErrorPDU != null) 
		  {
		    incomingMessageParms.SETErrorPdu = errParms.SETErrorPDU;
		  }
	      }
	    else if (merchantRequiresCardCert == 1 &&
		     (!incomingMessageParms.cardCertPresent)) 
	      {
		SendErrorParms errParms = 
		  new SendErrorParms(incomingMessageParms, (short) rc, (short) 15);
		setFacade.sendSETError(errParms);
		if (errParms.SETErrorPDU != null) 
		  {
		    incomingMessageParms.SETErrorPdu = errParms.SETErrorPDU;
		  }
	      }

	    // The PReq transaction parms are freed while the lock is still held, whether or not an
	    // error was built.
	    setFacade.freePReqTrxParms(incomingMessageParms);
	  }
      }

    return new Integer(1431);
  }

  /**
   * Checks a PInqReq against the newest stored message: the authorization record if present, else
   * the purchase request. With neither, only a trace is written and no error is set. A failing rc
   * is only traced, while an error PDU produced with rc 0 is kept for sendError. Any
   * ETillAbortOperation is swallowed and 1432 is still returned.
   */
  public Integer preProcessInqReq() 
  {
    try 
      {
	if (incomingMessageParms.SETErrorPdu == null) 
	  {
	    if (authContext == null && preqContext == null) 
	      {
		if (Trace.tracing()) 
		  Trace.trace("Unexpected condition: " + 
			      "Received PInq beore PReq");

	      } 
	    else 
	      {
		SETMessageRecord priorMessage = null;
		if (authContext != null) 
		  {
		    priorMessage = authContext.getRecord();
		  } 
		else 
		  {
		    priorMessage = preqContext.getRecord();
		  }

		InqParms parms = 
		  new InqParms(priorMessage, incomingMessageParms);

		int rc;
		synchronized (SETFacade.SDKLock) 
		  {
		    rc = setFacade.verifyInquiry(parms);
		  }

		if (rc != 0) 
		  {
		    if (Trace.tracing()) 
		      Trace.trace("Unexpected condition: " +
				  "verifyInquiry() failed");
		  }
		else if ((rc == 0 && parms.SETErrorPDU != null))
		  { 
		    incomingMessageParms.SETErrorPdu = parms.SETErrorPDU;
		  }
	      }
	  }
      } 
    catch (ETillAbortOperation e) 
      {
	if (Trace.tracing()) 
	  Trace.trace("Unexpected ETillAbortOperation checking PInqReq");
      }
    
    return new Integer(1432);
  }

  /**
   * True when a SET error PDU or a recovery PRes is waiting; sendError sends the error PDU first
   * when both exist.
   */
  public boolean IsErrorResponseRequired() 
  {
    boolean res = (incomingMessageParms.SETErrorPdu != null) || 
      (incomingMessageParms.recoveryPRes != null);
    if (Trace.tracing()) Trace.trace("isErrorResponseRequired is " + res);
    return res;
  }

  /**
   * Before an XID is bound, any incoming XID is accepted. Afterwards lengths and every byte must
   * match; for example {1,2} against {1,3} fails on the second byte.
   */
  public boolean doesXidMatch() 
  {
    byte[] recordXid = incomingMessageRecord.getXid();
    
    if (xid == null) 
      {
	return true;
      }
    
    if (recordXid.length != xid.length) 
      {
	return false;
      } 
    else 
      {
	for (int i = 0; i < recordXid.length; i++) 
	  {
	    if (recordXid[i] != xid[i]) 
	      {
		return false;
	      }
	  }

	return true;
      }
  }
    
  /**
   * Secondary code 950 from message processing is the only condition that counts as a duplicate
   * here.
   */
  public boolean IsMessageDuplicate() 
  {
    if ((incomingMessageParms.secondaryrc != 950)) 
      {
	return false;
      } 
    else 
      {
	return true;
      }
  }

  /**
   * An approval code that parses to 1 rejects the order, and so does the presence of recovery
   * data. For example "01" parses to 1 and rejects, while "A1" fails to parse and is ignored.
   */
  public boolean IsOrderRejected() 
  {
    boolean res = false;
    
    String appCode = incomingMessageRecord.getApprovalCode();
    
    if (appCode != null) 
      {
	try 
	  {
	    int parsedApprovalCode = Integer.parseInt(appCode);
	    
	    if (parsedApprovalCode == 1) 
	      {
		res = true;
	      }

	  } 
	catch (NumberFormatException nfe) 
	  {
	    // a non-numeric approval code does not reject the order
	  }
      }

    // Check for cassette recovery data
    if (incomingMessageParms.recoveryDataPresent) 
      {
	res = true;
      }

    return res;
  }

  /**
   * Requires both an approve flag of 1 and a non-zero initial payment amount; a flag of 1 with
   * amount 0 gives false.
   */
  public boolean IsAutoAuth() 
  {
    if ((myOrder.getApproveFlag() == 1) && 
	(myOrder.initialPaymentAmount != 0)) 
      {
	return true;
      }
    
    return false;
  }
   
  /**
   * True exactly when no API transaction is bound; setDecodeParms clears the binding for every new
   * message.
   */
  public boolean IsWalletError() 
  {
    if (currentTransaction != null) 
      {
	return false;
      }
    
    return true;
  }

  /**
   * Builds the wake-up message with the configured MIME type and returns it as the message of a
   * 0/1 return code. It must run before any other code is set in the pass, because a non-null
   * returnCode makes it throw. A merchant with no certified brand gets log 0140 and abort 15/1013.
   */
  public void prepareWakeupMsg() 
    throws ETillAbortOperation
  {
    if (Trace.tracing()) 
      Trace.trace("SETOrder: prepareWakeupMsg(): " + 
			 merchant.numberOfCertifiedBrands() + 
			 " brands defined for the merchant " + 
			 merchant);
    
    if (merchant.certifiedBrandList().hasMoreElements()) 
      {
	ConstSETProfile wp = SETProfile.getConfigRecord();
	WakeupMsg wakeup = 
	  new WakeupMsg(myOrder, wp.getWakeupMIMEType(), cassette);
	  
	byte[] wakeupBuffer = wakeup.getmsgbuffer();
	setState();
	// The order itself is queued for creation here; commitOrder in action 0 writes it.
	myOrder.addToCreateList(myOrder);
	if (returnCode == null) 
	  {
	    returnCode = new ReturnCodeStructure((short) 0,
						 (short) 1);
	    returnCode.message = wakeupBuffer;
	  } 
	else 
	  {
	    throw new ETillCassetteException();
	  }
      } 
    else 
      {
	Vector vlog = new Vector();
	vlog.addElement(myOrder.getMerchantName());
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0140", vlog);
	
	throw new ETillAbortOperation((short) 15, 
				      (short) 1013);
      }
  }

  /**
   * Composes the PInitRes under the SDK lock and records it as message type 2. On failure the
   * record is marked as an internal failure and queued, null is written to the client and 0323 is
   * logged, without a commit. On success cardCertRequired is saved in persistentFields, the record
   * gets the order amount, and the order is committed before the PDU reaches the client.
   */
  public void sendPinitRes() 
  {
    byte[] PinitResPdu = null;
    int rc = 0;

    CardHolderMessageParms cparms = 
      new CardHolderMessageParms(purchaseBrandProfile,
				 protocolData,
				 incomingMessageParms);

    final SETMessageRecord newSETRec = new SETMessageRecord();

    synchronized (SETFacade.SDKLock) 
      {
	cparms.setOrderNumber(myOrder.getOrderNumber());
	cparms.setMerchantName(myOrder.getMerchantName());

	rc = setFacade.ComposePInitRes(cparms, newSETRec);
      }

    newSETRec.setMessageType((short) 2);
    
    if (rc != 0 || cparms.composedPDU == null) 
      {
	if (Trace.tracing()) 
	  Trace.trace("composePINITRES for "
		      + myOrder.getOrderNumber() + "failed with return code "
		      + rc);
	
	newSETRec.setInternalFailure();

	updateOrderAndMsgRecord(newSETRec);
	myOrder.addToCreateList(newSETRec);
	clientWrite(null);

	Vector vlog = new Vector();
	vlog.addElement(Integer.toString(rc));
	vlog.addElement(myOrder.getMerchantName());
	vlog.addElement(myOrder.getOrderNumber());
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0323", vlog); 
      } 
    else 
      {
	if (Trace.tracing()) 
	  {
	    Trace.trace("Composed PInitRes, RC = " + rc +
			", size of PDU was " + cparms.composedPDU.length + 
			" ccr = " + cardCertRequired);
	  }
	
	if (Trace.tracing()) 
	  Trace.trace("logging PINITRES for "
		      + myOrder.getOrderNumber());
	
	cardCertRequired = cparms.cardCertRequired;
	addPersistentField("cardCertRequired", new Integer(cardCertRequired));

	newSETRec.setItemAmount(myOrder.getAmount().getamount());
	newSETRec.setItemAmountExp10(myOrder.getAmount().getamountExp10());
	newSETRec.setItemCurrency(myOrder.getAmount().getcurrency());

	updateOrderAndMsgRecord(newSETRec);

	myOrder.addToCreateList(newSETRec);
	
	commitOrder();
	PinitResPdu = cparms.composedPDU;

	clientWrite(PinitResPdu);
      }
  }

  /**
   * Same pattern as sendPinitRes for the PRes, message type 4. On success the PDU is also cached
   * under the incoming RRPID so a duplicate can be answered by sendDuplicatePRes, and the
   * PurchaseResponseSent exit runs unless the incoming message type is 5. transactionComplete is
   * called on both the success and failure paths.
   */
  public void sendPRes() 
    throws ETillAbortOperation
  {
    byte[] PResPdu = null;
    int rc = 0;
    
    // Read before composing, since the exit decision at the end depends on the incoming message
    // type, not on the reply record.
    short messageType = incomingMessageRecord.getMessageType();

    PResParms presParms = 
      new PResParms(purchaseBrandProfile, protocolData,
		    incomingMessageParms,
		    incomingMessageRecord, myOrder); 

    final SETMessageRecord newSETRec = new SETMessageRecord();

    synchronized (SETFacade.SDKLock) 
      {
	presParms.setOrderNumber(myOrder.getOrderNumber());
	presParms.setMerchantName(myOrder.getMerchantName());
	
	rc = setFacade.ComposePRes(presParms, newSETRec);
      }
    
    newSETRec.setMessageType((short) 4);
    
    if (rc != 0 || presParms.composedPDU == null) 
      {
	if (Trace.tracing()) 
	  Trace.trace("composePRES for order " + myOrder.getOrderNumber() +
		      " failed with return code " + rc);

	newSETRec.setInternalFailure();

	updateOrderAndMsgRecord(newSETRec);
	
	myOrder.addToCreateList(newSETRec);
	clientWrite(null);

	Vector vlog = new Vector();
	vlog.addElement(Integer.toString(rc));
	vlog.addElement(myOrder.getMerchantName());
	vlog.addElement(myOrder.getOrderNumber());
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0324", vlog);
      } 
    else 
      {
	if (Trace.tracing()) 
	  {
	    Trace.trace("Composed PRes, RC = " + rc +
			", size of PDU was " + presParms.composedPDU.length);
	  }

	newSETRec.setItemAmount(myOrder.getAmount().getamount());
	newSETRec.setItemAmountExp10(myOrder.getAmount().getamountExp10());
	newSETRec.setItemCurrency(myOrder.getAmount().getcurrency());
	
	updateOrderAndMsgRecord(newSETRec);

	myOrder.addToCreateList(newSETRec);

	commitOrder();
	PResPdu = presParms.composedPDU;

	try 
	  {
	    cassette.addPResToCache(new String(incomingMessageRecord.getRrpid(), 
					       "8859_1"), 
				    PResPdu);
	  } 
	catch (UnsupportedEncodingException e) 
	  {
	    throw new ETillAbortOperation((short) 15, (short) 400);
	  }

	clientWrite(PResPdu);
	
	if (messageType != 5) 
	  {
	    UserExit ue = SETCassette.UE;
	    if (ue.PurchaseResponseSentFnDefined) 
	      {
		UserExitIO uio = new UserExitIO(newSETRec, this);
		ue.CallPurchaseResponseSent(uio);
		if (Trace.tracing()) Trace.trace(uio.toString());
	      }
	  }

	if (Trace.tracing()) 
	  Trace.trace("sent PRES for order " + myOrder.getOrderNumber());
      }

    cassette.transactionComplete(this);
  }

  /**
   * Answers an inquiry with a PRes composed without the order object. Unlike sendPRes it records
   * no message, caches nothing and runs no exit. It still commits on success and calls
   * transactionComplete either way.
   */
  public void sendInqResUnknown() 
    throws ETillAbortOperation
  {
    byte[] InqResPdu = null;
    int rc = 0;

    PResParms presParms = 
      new PResParms(purchaseBrandProfile, protocolData,
		    incomingMessageParms,
		    incomingMessageRecord);
    
    final SETMessageRecord newSETRec = new SETMessageRecord();

    synchronized (SETFacade.SDKLock) 
      {
	presParms.setOrderNumber(myOrder.getOrderNumber());
	presParms.setMerchantName(myOrder.getMerchantName());

	rc = setFacade.ComposePRes(presParms, newSETRec);
      }
    
    newSETRec.setMessageType((short) 4);
    
    if (rc != 0 || presParms.composedPDU == null) 
      {
	clientWrite(null);
	Vector vlog = new Vector();
	vlog.addElement(Integer.toString(rc));
	vlog.addElement(myOrder.getMerchantName());
	vlog.addElement(myOrder.getOrderNumber());
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0324", vlog);
      } 
    else 
      {
	if (Trace.tracing()) 
	  Trace.trace("Composed PRes, RC = " + rc +
		      ", size of PDU was " + presParms.composedPDU.length);
	
	commitOrder();
	InqResPdu = presParms.composedPDU;
	clientWrite(InqResPdu);
	if (Trace.tracing()) 
	  Trace.trace("sent PRES for order " + myOrder.getOrderNumber());
      }

    cassette.transactionComplete(this);
    
  }

  /**
   * Resends the cached bytes without composing, committing or recording anything.
   */
  public void sendDuplicatePRes(byte[] prevRes) 
    throws ETillAbortOperation
  {
    clientWrite(prevRes);

    if (Trace.tracing()) 
      Trace.trace("sent PRES for order " + myOrder.getOrderNumber()
		  + ", size of PDU is " + prevRes.length);

    cassette.transactionComplete(this);
  }

  /**
   * Sets the order's cardholderID to the brand ID first. The acquirer is the one the GSEM names,
   * or one the cassette binds for the brand when the GSEM names none, and the brand profile is
   * then looked up by merchant, acquirer account and brand. No acquirer aborts with 2/203 and log
   * 0161; an acquirer without a brand profile aborts with 2/208 and log 0163.
   */
  private void bindBrandAndAcquirerInfo(String bMid, String bBIN) 
    throws ETillAbortOperation
  {
    // --------------------------------------------------------
    // Call the GSEM to determine which acquirer to use,
    // if the GSEM does not name one then the Cassette will 
    // determine the acquirer to use.
    // --------------------------------------------------------
    myOrder.cardholderID = bMid;
    String aName = setFacade.currentGSEM.chooseAcquirer(bMid, bBIN,
							myOrder.getMerchantName(),
							myOrder.getOrderNumber());
    if (aName != null)  
      {
	setAcquirer = 
	  cassette.lookupAcquirer(myOrder.getMerchantName(),
				  aName);
      } else 
	{
	  setAcquirer = cassette.bindAcquirer(myOrder.getMerchantName(),
					      bMid);
	}

    if (setAcquirer != null) 
      {
	purchaseBrandProfile = 
	  BrandProfile.lookupWithKeys(myOrder.getMerchantName(),
				      setAcquirer.acquirerProfile.getAccountNumber(),
				      bMid);
      }

    if (setAcquirer == null) 
      {
	
	if (Trace.tracing()) 
	  Trace.trace( "failed to find acquirer for " 
		       + myOrder.getMerchantName() + "/" + bMid);

	Vector vlog = new Vector();
	vlog.addElement(myOrder.getOrderNumber());
	vlog.addElement(myOrder.getMerchantName());
	vlog.addElement(bMid);
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0161", vlog);

	throw new ETillAbortOperation((short) 2, 
				      (short) 203);
      }
    
    if (purchaseBrandProfile == null) 
      {
	
	if (Trace.tracing()) 
	  Trace.trace( "failed to find brand profile for " 
		       + myOrder.getMerchantName() + "/" + bMid);

	Vector vlog = new Vector();
	vlog.addElement(myOrder.getOrderNumber());
	vlog.addElement(myOrder.getMerchantName());
	vlog.addElement(bMid);
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0163", vlog);

	throw new ETillAbortOperation((short) 2, 
				      (short) 208);
      }
  }

  /**
   * BIN is stored before binding, so it stays set even when the binding aborts.
   */
  public void processPInitReq() 
    throws ETillAbortOperation
  {
    String bMid = incomingMessageRecord.getBrandID();
    BIN = incomingMessageRecord.getBin();
    if (Trace.tracing()) 
      Trace.trace("SETOrder: ProcessPInitReqUserExit(): " + bMid + " " + BIN);

    bindBrandAndAcquirerInfo(bMid, BIN);
  }

  /**
   * Binds the incoming record to the order before the exit sees it, then queues the record for
   * creation. 1416 is returned whether or not an exit is defined.
   */
  public Integer callPInitReqUserExit() 
  {
    updateOrderAndMsgRecord(incomingMessageRecord);
 
    UserExit ue = SETCassette.UE;
    if (ue.PurchaseInitRequestReceivedFnDefined) 
      {
	UserExitIO uio = new UserExitIO(incomingMessageRecord, this);
	ue.CallPurchaseInitRequestReceived(uio);
	if (Trace.tracing()) Trace.trace(uio.toString());
      }
    myOrder.addToCreateList(incomingMessageRecord);

    return new Integer(1416);
  }

  public void processPReq() 
  {
    Amount orderA = myOrder.getAmount();
    incomingMessageRecord.setItemAmount(orderA.getamount());
    incomingMessageRecord.setItemAmountExp10(orderA.getamountExp10());
    incomingMessageRecord.setItemCurrency(orderA.getcurrency());
    
    preqContext = new SETMessageRecordPtr(incomingMessageRecord);

  }

  /**
   * When the PurchaseRequestReceived exit is defined, its output overwrites the order's batchID
   * and initialPaymentAmount. IsAutoAuth and processAutoAuth then work with the exit's values.
   */
  public Integer callPReqUserExit() 
  {
    updateOrderAndMsgRecord(incomingMessageRecord);
    UserExit ue = SETCassette.UE;
    if (ue.PurchaseRequestReceivedFnDefined) 
      {
	UserExitIO uio = new UserExitIO(incomingMessageRecord, this);
	ue.CallPurchaseRequestReceived(uio);
	if (ue.PurchaseRequestReceivedFnDefined) 
	  {
	    myOrder.batchID = uio.newBatchID;
	    myOrder.initialPaymentAmount = uio.authNewAmt;
	    if (Trace.tracing()) Trace.trace(uio.toString());
	  }
      }
    myOrder.addToCreateList(incomingMessageRecord);

    return new Integer(1412);
  }

  /**
   * Types the incoming record as 33 and sends the SET error PDU if present, otherwise the recovery
   * PRes. With neither, nothing goes to the client: the record is flagged as an internal failure
   * and 0328 is logged with 9999 where other logs put the return code.
   */
  public void sendError() 
  {
    incomingMessageRecord.setMessageType((short) 33);
    if (incomingMessageParms.SETErrorPdu != null) 
      {
	if (Trace.tracing()) 
	  Trace.trace("Send SETError msg of size " 
		      + incomingMessageParms.SETErrorPdu.length);
	
	updateOrderAndMsgRecord(incomingMessageRecord);
	myOrder.addToCreateList(incomingMessageRecord);
	clientWrite(incomingMessageParms.SETErrorPdu);
      } 
    else if (incomingMessageParms.recoveryPRes != null) 
      {
	if (Trace.tracing()) 
	  Trace.trace("Send PRes msg of size " 
		      + incomingMessageParms.recoveryPRes.length);

	updateOrderAndMsgRecord(incomingMessageRecord);
	myOrder.addToCreateList(incomingMessageRecord);
	clientWrite(incomingMessageParms.recoveryPRes);
      } 
    else 
      {
	if (Trace.tracing()) 
	  Trace.trace( "SETError message not in message parms");
	
	incomingMessageRecord.setInternalFailure();
	updateOrderAndMsgRecord(incomingMessageRecord);
	myOrder.addToCreateList(incomingMessageRecord);
	  
	Vector vlog = new Vector();
	vlog.addElement(Integer.toString(9999));
	vlog.addElement(myOrder.getMerchantName());
	vlog.addElement(myOrder.getOrderNumber());
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0328", vlog);
      }
  }

  /**
   * Sets the operation's batch to state 1. When a closed batch came back, the Supervisor releases
   * it and its transactions are closed against this order. Only in-memory objects change here;
   * databaseUpdate queues them for writing.
   */
  public void batchUpdate() 
  {
    
    // mark the operation batch open
    if (currentOperationBatch != null) 
      {
	currentOperationBatch.currentState = 1;
      }
    
    if (returnedClosedBatch != null) 
      {
	// Associate all of the appropriate payments with the
	// order.
	Supervisor.releaseBatch(returnedClosedBatch);
	returnedClosedBatch.closeBatchedTransactions(myOrder);
      }
  }

  /**
   * The incoming message is recorded and queued for this order before log 0358 is written.
   */
  public void logFailure() 
  {
    updateOrderAndMsgRecord(incomingMessageRecord);
    myOrder.addToCreateList(incomingMessageRecord);
    ErrorLog.logError(SETCassette.getCassetteResourceID(), "0358",
		      null,
		      myOrder.getOrderNumber(),
		      myOrder.getMerchantName());
  }

  /**
   * Binds the record to the order with a null second argument, then copies the FSM state into the
   * generic order.
   */
  private void updateOrderAndMsgRecord(SETMessageRecord setMsgRec) 
  {
    // bind the message record to the Order
    setMsgRec.bindToOrder(myOrder, null);
    
    setState();     // Set the current state of the wallet order

  }

  /**
   * Every caller in this class queues its message records before calling this, so the records and
   * the order reach the same commit.
   */
  private void commitOrder() 
  {
    myOrder.addToUpdateList(myOrder);
    
    setState();     // Set the current state of the wallet order
    
    // Explicitly commit the database changes
    myOrder.commit();

  }

  /**
   * Syncs the state of both the order and the current transaction, then queues the order, the
   * transaction, and any returned batch item, opened batch and closed batch. The operation's batch
   * is queued for update unless it is the acquirer's default batch. currentTransaction must be
   * bound; nothing is committed here.
   */
  public void databaseUpdate() 
  {
    SETTransaction st = (SETTransaction) currentTransaction.cassetteTransaction;

    setState();
    st.setState();

    myOrder.addToUpdateList(myOrder);
    st.addToDatabaseList();

    // Add and update batches
    if (returnedBatchItem != null) 
      {
	myOrder.addToCreateList(returnedBatchItem);
      }
    
    if (returnedOpenedBatch != null) 
      {
	myOrder.addToCreateList(returnedOpenedBatch);
      }
    
    if (returnedClosedBatch != null) 
      {
	myOrder.addToUpdateList(returnedClosedBatch);
      }
    
    if ((currentOperationBatch != null) && 
	(currentOperationBatch != setAcquirer.defaultBatch)) 
      {
	myOrder.addToUpdateList(currentOperationBatch);
      }
  }

  /**
   * Logs 0314 with the error code carried by the incoming record.
   */
  public void logSETError() 
  {
    ErrorLog.logError(SETCassette.getCassetteResourceID(), "0314",
		      null,
		      Integer.toString(incomingMessageRecord.errorCode));
  } 

  /**
   * Maps an API operation to the payment state it should end in. 8 and 1201 give 5 when
   * depositing, else 2; 10 and 1204 give 0 for a zero amount, else 2; 1202 and 1405 always give 5;
   * 1205 and 1406 give 2 for zero, else 5. Any other operation throws.
   */
  private int expectedPaymentState(SETPayment pay, 
				   int operation) 
  {
    int expectedState;
    
    switch (operation) 
      {
      case 8:
      case 1201:
	if (apiparms.getDepositFlag()) 
	  {
	    expectedState = 5;
	  } else 
	  {
	    expectedState = 2;
	  }
	break;
      case 10:
      case 1204:
	if ((apiparms.getAmount()).getamount() == 0) 
	  {
	    expectedState = 0;
	  } else 
	  {
	    expectedState = 2;
	  }
	break;
      case 1202:
      case 1405:
	expectedState = 5;
	break;
      case 1205:
      case 1406:
	if ((apiparms.getAmount()).getamount() == 0) 
	  {
	    expectedState = 2;
	  } else 
	  {
	    expectedState = 5;
	  }
	break;
      default:
	throw new ETillCassetteException();
      }

    return expectedState;
  }

  /**
   * Turns the payment's resulting state into the order's next token. A code already set returns
   * 1411 and is left as it is. States 0, 2 and 5 give 1409 with 0/0 when they match the expected
   * state, else 1411 with 15/1004; states 1, 3, 4 and 6 give null with 1/1005; state 7 gives 1411
   * with 15/1004. For example, 1201 with the deposit flag expects 5, so a payment left in 2 yields
   * 1411.
   */
  private Integer paymentReturnToken(SETPayment pay, 
				     int expectedState) 
  {
    Integer outtoken = null;
    int payState = pay.paymentFSM.getState();
    
    // If a previous error has already put the payment or
    // order into a return code, we can't do anything.
    if (returnCode != null) 
      {
	outtoken = new Integer(1411);
	return outtoken;
      }
    
    switch (payState) 
      {
      case 0:
      case 2:
      case 5:
	if (payState == expectedState) 
	  {
	    outtoken = new Integer(1409);
	    setReturnCode(new ReturnCodeStructure((short) 0, (short) 0));
	  } else 
	    {
	      outtoken = new Integer(1411);
	      setReturnCode(new ReturnCodeStructure((short) 15, (short) 1004));
	    }
	break;
      case 1:
      case 3:
      case 4:
      case 6:
	outtoken = null;
	setReturnCode(new ReturnCodeStructure((short) 1, (short) 1005));
	break;
      case 7:
	outtoken = new Integer(1411);
	setReturnCode(new ReturnCodeStructure((short) 15, (short) 1004));
	break;
      default:
	throw new ETillCassetteException();
      }

    return outtoken;
  }


  /**
   * Creates the order's first payment for initialPaymentAmount in the order's currency and
   * exponent. It binds that payment as operation 1201 with the order's deposit, splits and batch
   * settings, then runs token 1201 through it. When depositing, the batch is checked first: a bad
   * batch destroys the payment, sets 7/114 and aborts, and the local catch turns that into 1411,
   * as it does any abort from the payment itself.
   */
  public Integer processAutoAuth() 
    throws ETillAbortOperation
  {
    Integer outtoken = null;
    int expectedState;
    
    // pinitreq has been verified against the merchant and acquirer
    // create a payment for the order.
    Amount newa = new Amount(myOrder.getAmount().getcurrency(),
			     myOrder.initialPaymentAmount,
			     myOrder.getAmount().getamountExp10());
    Transaction newt = Supervisor.createPayment(myOrder,
						myOrder.initialPaymentNumber,
						newa);

    // Build protocol specific info to send to the SETCassette
    PaymentAPIParms epp = new PaymentAPIParms();
    epp.setamount(newa);  // initialPaymentAmount

    epp.setDepositFlag(myOrder.deposit);
    epp.setSplitsAllowed(myOrder.splitsAllowed);

    // get the current batchID from the Order Object
    epp.batchID = myOrder.batchID;

    cassette.bindOperation(newt, epp, 1201, protocolData);

    SETPayment pay = (SETPayment) newt.cassetteTransaction;

    Integer purchToken = new Integer(1201);
    expectedState = expectedPaymentState(pay, 1201);
    try 
      {
	SETBatch batchAutoAuth = null;
		
	// validate the batch parameters when depositing
	if (epp.getDepositFlag()) {
	  // The batch is looked up by merchant, acquirer account and the order's batchID;
	  // validateBatchParms decides whether what was found is acceptable.
	  batchAutoAuth = (SETBatch) Supervisor.retrieveBatch(myOrder.getMerchantName(), 
							      accountNumber(), 
							      epp.batchID);
	  ReturnCodeStructure rcs = 
	    cassette.validateBatchParms(purchToken, epp, this, batchAutoAuth);
	  
	  if (rcs != null) {
	    if (batchAutoAuth != null) {
	      ErrorLog.logError(SETCassette.getCassetteResourceID(),
				"0718",
				null,
				Integer.toString(batchAutoAuth.batchID));
	    }
	    
	    if (Trace.tracing())
	      Trace.trace("SETPayment.processAutoAuth():  " + "BatchID not valid");
	    pay.destroyPayment();
	    setReturnCode(new ReturnCodeStructure((short) 7, (short) 114));
	    // The code is set before the throw so that 7/114 stays as the order's result;
	    // acceptPaymentAutoAuth looks for exactly this pair.
	    throw new ETillAbortOperation(rcs);
	  }
	}
	
	// pay.processToken can throw, and the catch below maps that to 1411 as well.
	pay.processToken(purchToken);
	outtoken = paymentReturnToken(pay, expectedState);
	if (outtoken != null)
	  switch (outtoken.intValue()) 
	    {
	    case 1410:
	    case 1411:
	      // setReturnCode keeps any earlier code, and paymentReturnToken sets one whenever it
	      // returns 1411.
	      if (pay.paymentFSM.getState() == 0) 
		{
		  setReturnCode(new ReturnCodeStructure((short) 19, (short) 0));
		} else 
		  {
		    setReturnCode(new ReturnCodeStructure((short) 20, (short) 0));
		  }
	      break;
	    default:
	      break;
	    }
      } 
    catch (ETillAbortOperation e) 
      {
	outtoken = new Integer(1411);
      }

    return outtoken;
  }

  /**
   * Maps the auto-authorization result to order tokens: 1409 becomes 1421, 1410 becomes 1422, 1411
   * becomes 1423, and a null result becomes 1424.
   */
  public Integer receivePaymentAutoAuth() 
    throws ETillAbortOperation
  {
    Integer outtoken = null;

    outtoken = processAutoAuth();

    if (outtoken != null) 
      {
	switch (outtoken.intValue()) 
	  {
	  case 1409:
	    outtoken = new Integer(1421);
	    break;
	  case 1410:
	    outtoken = new Integer(1422);
	    break;
	  case 1411:
	    outtoken = new Integer(1423);
	    break;
	  default:
	    break;
	  }
      } 
    else 
      {
	outtoken = new Integer(1424);
      }
    
    return outtoken;
  }
  
  /**
   * Returns processAutoAuth's token unchanged; 7/114 is the only stored code it rethrows.
   */
  public Integer acceptPaymentAutoAuth() 
    throws ETillAbortOperation
  {
    Integer outtoken = null;
	
    outtoken = processAutoAuth();
    
    // A rejected batch on the auto authorization is passed
    // back to the caller.
    if (returnCode != null)
      if ((returnCode.getPrimaryRC().getReturnCode() == 7) && 
	  (returnCode.getSecondaryRC().getReturnCode() == 114)) 
	{
	  throw new ETillAbortOperation(returnCode);
	}
    return outtoken;
  }

  /**
   * Builds a merchant-originated purchase request from $BRAND (1 to 40 characters), $PAN (6 to 19
   * digits), $EXPIRY (six characters) and the optional $ECOMMEXTENSION. A missing value aborts
   * with 3, too long with 5, too short with 4 and a bad value with 7, each paired with 1014, 1015
   * or 1016 for brand, PAN and expiry. The brand must be certified for the merchant, and the PAN's
   * first six digits become the BIN used to bind the acquirer.
   */
  public void processMOSET() 
    throws ETillAbortOperation
  {
    String brand = null;
    String pan = null;
    String expDate = null;
    byte[] extData = null;
	
    // Need to make sure fields are not null before accessing byte[]
    try {
      // Keys are fixed 16-character names padded with spaces and must match exactly; values are
      // bytes read as ISO-8859-1. protocolData must already be set by setProtocolData.
      byte[] oldBrand = (byte[]) protocolData.get("$BRAND          ");
      if (oldBrand != null)
	brand = new String(oldBrand, "8859_1");
      
      byte[] oldPan = (byte[]) protocolData.get("$PAN            ");
      if (oldPan != null)
	pan = new String(oldPan, "8859_1");
	
      byte[] oldExpDate = (byte[]) protocolData.get("$EXPIRY         ");
      if (oldExpDate != null)
	expDate = new String(oldExpDate, "8859_1");
	
      byte[] oldExtData = (byte[]) protocolData.get("$ECOMMEXTENSION ");
      if (oldExtData != null)
	extData = oldExtData;
    } 
    catch (UnsupportedEncodingException e) 
      {
	throw new ETillAbortOperation((short) 15, (short) 400);
      }
    
    // Verify the BRAND Parameter
    if (brand == null) 
      {
	Vector vlog = new Vector();
	vlog.addElement("$BRAND          ");
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0472", vlog);
	throw new ETillAbortOperation((short) 3, (short) 1014);     
      } 
    else 
      {
	if (brand.length() > 40) 
	  {
	    Vector vlog = new Vector();
	    vlog.addElement(brand);
	    PlatformCode.getMyPlatform().myLog(SETCassette.getCassetteResourceID(), 
					       "0477",
					       vlog);
	    throw new ETillAbortOperation((short) 5, 
					  (short) 1014);     
	  } 
	else if (brand.length() <= 0) 
	  {
	    Vector vlog = new Vector();
	    vlog.addElement(brand);
	    PlatformCode.getMyPlatform().myLog(SETCassette.getCassetteResourceID(), 
					       "0477",
					       vlog);
	    throw new ETillAbortOperation((short) 4, 
					  (short) 1014);     
	  }
      }
    
    // Verify the PAN parameter    
    if (pan == null) 
      {
	Vector vlog = new Vector();
	vlog.addElement("$PAN            ");
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0472", vlog);
	throw new ETillAbortOperation((short) 3, (short) 1015);
      } 
    else 
      {
	if (pan.length() > 19) 
	  {
	    Vector vlog = new Vector();
	    vlog.addElement(pan);
	    ErrorLog.log(SETCassette.getCassetteResourceID(), "0473", vlog);
	    throw new ETillAbortOperation((short) 5, 
					  (short) 1015);
	  } 
	else if (pan.length() < 6) 
	  {
	    Vector vlog = new Vector();
	    vlog.addElement(pan);
	    ErrorLog.log(SETCassette.getCassetteResourceID(), "0473", vlog);
	    throw new ETillAbortOperation((short) 4, 
					  (short) 1015);
	  }

	// the PAN must be numeric
	try {
	  // The one-character check rejects a leading sign that Long accepts, for example "+1234567".
	  // A 19-digit PAN above Long.MAX_VALUE, for example one starting with 93, also lands in the
	  // catch and aborts with 7/1015.
	  new Integer(pan.substring(0, 1));
	  new Long(pan);
	} 
	catch (NumberFormatException nfe) 
	  {
	    ErrorLog.log(SETCassette.getCassetteResourceID(), "0476");
	    throw new ETillAbortOperation((short) 7, 
					  (short) 1015); 
	  }
      }
    
    // Verify the EXPIRY parameter    
    if (expDate == null) 
      {
	Vector vlog = new Vector();
	vlog.addElement("$EXPIRY         ");
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0472", vlog);
	throw new ETillAbortOperation((short) 3, (short) 1016);     
      } 
    else 
      {
	if (expDate.length() > 6) 
	  {
	    Vector vlog = new Vector();
	    vlog.addElement(expDate);
	    ErrorLog.log(SETCassette.getCassetteResourceID(), "0474", vlog);
	    throw new ETillAbortOperation((short) 5, 
					  (short) 1016); 
	  } 
	else if (expDate.length() < 6) 
	  {
	    Vector vlog = new Vector();
	    vlog.addElement(expDate);
	    ErrorLog.log(SETCassette.getCassetteResourceID(), "0474", vlog);
	    throw new ETillAbortOperation((short) 4, 
					  (short) 1016);
	  }

	try {
	  // The first four characters must parse to a year of at least 1 and the last two to a month
	  // from 1 to 12. For example, a month part of 13 or a year part of 0000 aborts with 7/1016.
	  int year = (new Integer(expDate.substring(0, 4))).intValue();
	  if (year < 1)
	    throw new Exception();
	  int month = (new Integer(expDate.substring(4, 6))).intValue();
	  if (month < 1 || month > 12)
	    throw new Exception();
	} 
	catch (Exception e) 
	  {
	    if (Trace.tracing())
	      Trace.trace("SETOrder.java: " + 
			  "expiration date exception = " + e.getMessage());
	    ErrorLog.log(SETCassette.getCassetteResourceID(), "0475");
	    throw new ETillAbortOperation((short) 7, 
					  (short) 1016); 
	  }
      }

    // Verify the certified BRAND exists at this merchant
    if (merchant.findCertifiedBrand(brand) == null) 
      {
	Vector vlog = new Vector();
	vlog.addElement(brand);
	vlog.addElement(myOrder.getMerchantName());
	ErrorLog.log(SETCassette.getCassetteResourceID(), "0725", vlog);
	throw new ETillAbortOperation((short) 2, 
				      (short) 208);
      }
    
    // parse out BIN from PAN
    String bin = pan.substring(0, 6);
    BIN = bin;
    
    // Bind brand and acquirer
    bindBrandAndAcquirerInfo(brand, bin);
    
    // compose the MOSET purchase request
    MOPReqParms mopParms = 
      new MOPReqParms(myOrder, purchaseBrandProfile, 
		      protocolData, extData);

    final SETMessageRecord mopSETRec = new SETMessageRecord();

    int rc = 0;
    synchronized (SETFacade.SDKLock) 
      {
	mopParms.setOrderNumber(myOrder.getOrderNumber());
	rc = setFacade.ComposeMOSETPReq(mopParms, mopSETRec);
      }
    
    // rc 10104 gets its own log 0728 and abort 15/1023; any other non-zero rc, or a missing PDU,
    // aborts with 15/0.
    if (rc == 10104) 
      {
	ErrorLog.logError(SETCassette.getCassetteResourceID(), 
			  "0728",
			  null,
			  myOrder.getMerchantName(),
			  myOrder.getOrderNumber(),
			  brand);
	throw new ETillAbortOperation((short) 15, 
				      (short) 1023);
      } 
    else if (rc != 0 || mopParms.composedPDU == null) 
      {
	Vector vlog = new Vector();
	vlog.addElement(Integer.toString(rc));
	vlog.addElement(myOrder.getMerchantName());
	vlog.addElement(myOrder.getOrderNumber());

	ErrorLog.log(SETCassette.getCassetteResourceID(), "0726", vlog);

	throw new ETillAbortOperation((short) 15, (short) 0);
      }
    
    // Decode the composed request as an inbound one to get its side effects
    final SETMessageRecord unwrapSETRec = new SETMessageRecord();    
    ProcessMessageParms unwrapParms = 
      cassette.decodeForParms(myOrder.getMerchantName(), mopParms.composedPDU,
			      unwrapSETRec);
    
    setFacade.freePReqTrxParms(unwrapParms);	

    // The decoded record, typed 1400, becomes preqContext. Its parms were already freed, since
    // only the record is kept.
    unwrapSETRec.setMessageType((short) 1400);
    preqContext = new SETMessageRecordPtr(unwrapSETRec);

    updateOrderAndMsgRecord(unwrapSETRec);
    myOrder.addToCreateList(unwrapSETRec);

    myOrder.addToCreateList(myOrder); // Add the order anyway
    
    // performAction case 23 clears this 0/0 before auto-authorization; case 22 leaves it as the
    // result.
    setReturnCode(new ReturnCodeStructure((short) 0, (short) 0));
    return;
  }  

  /**
   * Runs the current API operation as a token on the bound payment and maps its end state through
   * expectedPaymentState and paymentReturnToken. currentTransaction must be a Payment whose
   * operation expectedPaymentState knows, or this throws.
   */
  public Integer processPayment() 
    throws ETillAbortOperation
  {
    Integer outtoken = null;
    int expectedState;
    
    SETPayment pay = (SETPayment) ((Payment) currentTransaction).cassetteTransaction;
    
    Integer ptoken = new Integer(currentAPIOperation);
    expectedState = expectedPaymentState(pay, currentAPIOperation);
    
    pay.processToken(ptoken);
    outtoken = paymentReturnToken(pay, expectedState);
    
    return outtoken;
  }
  
  /**
   * 1203 always expects state 2; 1206 expects 0 for a zero amount, else 2; any other operation
   * throws.
   */
  private int expectedCreditState(SETCredit scr, 
				  int operation) 
  {
    int expectedState;
    
    switch (operation) 
      {
      case 1203:
	expectedState = 2;
	break;
      case 1206:
	if ((apiparms.getAmount()).getamount() == 0) 
	  {
	    expectedState = 0;
	  } else 
	  {
	    expectedState = 2;
	  }
	break;
      default:
	throw new ETillCassetteException();
      }
    
    return expectedState;
  }
  
  /**
   * Same mapping as paymentReturnToken, applied to the credit FSM. A code already set gives 1411;
   * states 0 and 2 give 1409 with 0/0 when expected, else 1411 with 15/1004; states 1 and 3 give
   * null with 1/1005; any other state throws.
   */
  private Integer creditReturnToken(SETCredit scr, 
				    int expectedState) 
  {
    Integer outtoken = null;
    
    int creditState = scr.creditFSM.getState();
    
    if (returnCode != null) 
      {
	outtoken = new Integer(1411);
	return outtoken;
      }
    
    switch (creditState) 
      {
      case 0:
      case 2:
	if (creditState == expectedState) 
	  {
	    outtoken = new Integer(1409);
	    setReturnCode(new ReturnCodeStructure((short) 0, (short) 0));
	  } 
	else 
	  {
	    outtoken = new Integer(1411);
	    setReturnCode(new ReturnCodeStructure((short) 15, (short) 1004));
	  }
	break;
      case 1:
      case 3:
	outtoken = null;
	setReturnCode(new ReturnCodeStructure((short) 1, (short) 1005));
	break;
      default:
	throw new ETillCassetteException();
      }
    
    return outtoken;
  }

  /**
   * Credit counterpart of processPayment; currentTransaction must be a Credit for operation 1203
   * or 1206.
   */
  public Integer processCredit() 
    throws ETillAbortOperation
  {
    Integer outtoken = null;
    int expectedState;
    
    SETCredit scr = (SETCredit) ((Credit) currentTransaction).cassetteTransaction;
    
    Integer ptoken = new Integer(currentAPIOperation);
    expectedState = expectedCreditState(scr, currentAPIOperation);
    
    scr.processToken(ptoken);
    
    outtoken = creditReturnToken(scr, expectedState);
    
    return outtoken;
  }

  /**
   * Forwards the event that triggered this action (currentToken) to the current payment for
   * operations 1201, 1202, 1204 and 1205, or to the credit for 1203 and 1206. The end state is
   * mapped as in processPayment and processCredit, and any other operation throws.
   */
  public Integer processResponse() 
    throws ETillAbortOperation
  {
    Integer outtoken = null;
    boolean isPayment;
    
    switch (currentAPIOperation) 
      {
      case 1201:
      case 1202:
      case 1204:
      case 1205:
	isPayment = true;
	break;
      case 1203:
      case 1206:
	isPayment = false;
	break;
      default:
	throw new ETillCassetteException();
      }
    
    Integer rtoken = new Integer(currentToken);
    
    if (isPayment) 
      {
	SETPayment pay = 
	  (SETPayment) currentTransaction.cassetteTransaction;
	int expectedState = expectedPaymentState(pay, 
						 currentAPIOperation);
	
	pay.processToken(rtoken);
	outtoken = paymentReturnToken(pay, expectedState);
      } 
      else 
	{
	  SETCredit scr = 
	    (SETCredit) currentTransaction.cassetteTransaction;
	  int expectedState = expectedCreditState(scr, 
						  currentAPIOperation);
	  
	  scr.processToken(rtoken);
	  outtoken = creditReturnToken(scr, expectedState);
	}
      
      return outtoken;
  }

  /**
   * Only logs 0332 with merchant and order number; state and return code are left unchanged.
   */
  public void handleInvalidStateError() 
  {
    Vector vlog = new Vector();
    vlog.addElement(myOrder.getMerchantName());
    vlog.addElement(myOrder.getOrderNumber());
    ErrorLog.log(SETCassette.getCassetteResourceID(), "0332", vlog);
  }

  /**
   * The flag is set before the write is tried. An IOException is traced and dropped, so callers
   * still go on to commit or complete the transaction; failure paths pass null as the message.
   */
  private void clientWrite(byte[] msg) 
  {
    returnedMessage = true;
    try 
      {
	myOrder.getETillConnection().write(msg);
      } 
    catch (IOException e) 
      {
	// do not throw - the write may fail in normal operation
	if (Trace.tracing()) 
	  Trace.trace("Could not write PDU to wallet socket: " + 
		      myOrder.getETillConnection().toString() 
		      + ".  Normal failure likely.  IOException follows: " 
		      + e.toString());
      }
  }

  /**
   * Another approval is allowed when no authorization exists yet, or when the acquirer supports
   * splits and an auth token is held. For example, with authContext set, a split-capable acquirer
   * and a null authToken, tokenExists is false and the result is false.
   */
  public boolean approvesAllowed() 
  {
    boolean noAuth = (authContext == null);

    boolean allows = ((setAcquirer != null) && 
		      (setAcquirer.acquirerProfile.getAcquirerSupportsSplit()));

    boolean tokenExists = !((authToken == null) && (authContext != null));

    return noAuth || (allows && tokenExists);
  }

  public Cassette cassette() 
  {
    return cassette;
  }

  /**
   * Null until an acquirer is bound; processAutoAuth uses it as the batch lookup key.
   */
  public String accountNumber() 
  {
    String accNum = null;
    if (setAcquirer != null) 
      {
	accNum = setAcquirer.acquirerProfile.getAccountNumber();
      }
    return accNum;
  }

  /**
   * Returns 0 with no acquirer bound, 1 when the acquirer controls batching, and 2 otherwise.
   */
  public short batchRequired() 
  {
    if (setAcquirer == null) 
      {
	return 0;
      } 
    else if (setAcquirer.acquirerProfile.getAcquirerControlsBatch()) 
      {
	return 1;
      } 
    else 
      {
	return 2;
      }
  }

  /**
   * Loads the newly decoded message and resets the transaction, API, protocol data,
   * returned-message and batch fields to null or 0. returnCode and returnedMessage are not touched
   * here.
   */
  public void setDecodeParms(SETDecodeParms decodeParms) 
  {
    incomingMessageRecord = decodeParms.setMessageRecord;
    incomingMessageParms  = decodeParms.processMessageParms;

    currentTransaction = null;
    currentAPIOperation = 0;
    protocolData = null;
    apiparms = null;

    returnedMessageRecord = null;
    returnedMessageParms = null;

    returnedBatchItem = null;

    returnedContentBatch = null;
    returnedOpenedBatch = null;
    returnedClosedBatch = null;

    currentOperationBatch = null;
    currentAcquirerOperation = null;
  }

  /**
   * Runs once per instance, and later calls return at once. It resets the protocol-derived fields,
   * adopts the table given (or an empty one), then checks each key: XID as raw bytes, $MERORDERNUM
   * at most 24 characters, $MERCHCATCODE exactly four digits, $MERCHGROUP 1 to 8, $REQUIRECARDCERT
   * 0 or 1, $TRANSMETHOD 0 to 9, and the saved cardCertRequired. Failures abort with 4 (too
   * short), 5 (too long), 6 (not numeric) or 7 (out of range), paired with 1025 to 1029.
   */
  private void setPersistentFields(Hashtable protocolData) throws ETillAbortOperation {
    if (persistentFields != null) {
      return;
    }

    xid = null;
    merchCatCode = null;
    merchGroup = -1;
    transMethod = -1;
    merOrderNum = null;
    cardCertRequired = -1;
    merchantRequiresCardCert = 0;

    if (protocolData != null) {
      // The caller's table object itself is adopted, so later addPersistentField calls also add
      // entries to it. It is assigned before any check runs, so even after an abort further down,
      // a later call returns early.
      persistentFields = protocolData;
    } 
    else {
      persistentFields = new Hashtable();
    }
    
    byte[] oldXid = (byte[]) persistentFields.get("XID");
    if (oldXid != null)
      xid = oldXid;
    if (xid != null && Trace.tracing()) {
      Trace.trace("Setting xid to: " + xid);
    }

    // check valid length of merOrderNum
    try {
      byte[] oldMerOrderNum =   (byte[]) persistentFields.get("$MERORDERNUM    ");
      if (oldMerOrderNum != null) {
	merOrderNum = new String(oldMerOrderNum, "8859_1");
      } 
      if (merOrderNum != null) {
	if (merOrderNum.length() > 24) {
	  if (Trace.tracing())
	    Trace.trace("SETOrder.java: Maximum length of MERORDERNUM is 24 characters");
	  throw new ETillAbortOperation((short) 5, (short) 1025);
	} 
      
	if (Trace.tracing()) {
	  Trace.trace("Setting merOrderNum to: " + merOrderNum);
	}
      }
    } catch (UnsupportedEncodingException e) 
      {
	throw new ETillAbortOperation((short) 15, (short) 400);
      }
      

    // check valid length and value of $MERCHCATCODE
    byte[] oldMerchCatCode = 
    (byte[]) persistentFields.get("$MERCHCATCODE   ");
    if (oldMerchCatCode != null) {
      try {
	merchCatCode = 
	new String(oldMerchCatCode, "8859_1");
      } catch (UnsupportedEncodingException e) 
	{
	  throw new ETillAbortOperation((short) 15, (short) 400);
	}
      if (merchCatCode.length() < 4) {
	if (Trace.tracing())
	  Trace.trace("$MERCHCATCODE parameter " + merchCatCode + 
	  " must be numeric string of length " +
	  4);
	throw new ETillAbortOperation((short) 4, (short) 1026);
      } 
      else if (merchCatCode.length() > 4) {
	if (Trace.tracing())
	  Trace.trace("$MERCHCATCODE parameter " + merchCatCode + 
	  " must be numeric string of length " +
	  4);
	throw new ETillAbortOperation((short) 5, (short) 1026);
      } 
      try {
	Integer.parseInt(merchCatCode);
      }  catch (NumberFormatException e) {
	if (Trace.tracing())
	  Trace.trace("$MERCHCATCODE parameter " + merchCatCode + 
	  " must be numeric string of length " +
	  4);
	throw new ETillAbortOperation((short) 6, (short) 1026);
      }
      
      if (Trace.tracing()) {
	Trace.trace("Setting merchCatCode to: " + merchCatCode);
      }
    }
    
    // check for valid value of $MERCHGROUP
    byte[] oldMerchGroup = 
    (byte[]) persistentFields.get("$MERCHGROUP     ");
    if (oldMerchGroup != null) {
      try {
	merchGroup = Short.parseShort(new String(oldMerchGroup, "8859_1"));
	} catch (NumberFormatException e) {
	if (Trace.tracing())
	  Trace.trace("$MERCHGROUP parameter " + merchGroup + 
	  " must be numeric.");
	throw new ETillAbortOperation((short) 6, (short) 1027);
      } catch (UnsupportedEncodingException e) 
	{
	  throw new ETillAbortOperation((short) 15, (short) 400);
	}

      if (merchGroup < 1 || merchGroup > 8) {
	if (Trace.tracing())
	  Trace.trace("$MERCHGROUP parameter " + merchGroup + 
	  " must be between 1 and " + 8);
	throw new ETillAbortOperation((short) 7, (short) 1027);
      }
      

      if (Trace.tracing()) {
	Trace.trace("Setting merchGroup to: " + merchGroup);
      }
    }
    

    // check for valid value of $REQUIRECARDCERT
    byte[] oldRequireCardCert = 
    (byte[]) persistentFields.get("$REQUIRECARDCERT");
    if (oldRequireCardCert != null) {
      try {
	merchantRequiresCardCert = 
	Short.parseShort(new String(oldRequireCardCert, "8859_1"));
	} catch (NumberFormatException e) {
	if (Trace.tracing())
	  Trace.trace("$REQUIRECARDCERT parameter " + 
	  "must be numeric.");
	throw new ETillAbortOperation((short) 6, (short) 1028);
      } catch (UnsupportedEncodingException e) 
	{
	  throw new ETillAbortOperation((short) 15, (short) 400);
	}

      if (merchantRequiresCardCert < 0 || merchantRequiresCardCert > 1) {
	if (Trace.tracing())
	  Trace.trace("$REQUIRECARDCERT parameter " + 
	  merchantRequiresCardCert + " must be 0 or 1.");
	throw new ETillAbortOperation((short) 7, (short) 1028);
      }

      if (Trace.tracing()) 
	Trace.trace("Setting merchantRequiresCardCert to: " + 
	merchantRequiresCardCert);
    }
    
    // check for valid value of $TRANSMETHOD
    byte[] oldTransMethod = 
    (byte[]) persistentFields.get("$TRANSMETHOD    ");
    if (oldTransMethod != null) {
      try {
	transMethod = Short.parseShort(new String(oldTransMethod, "8859_1"));
      } catch (NumberFormatException e) {
	if (Trace.tracing())
	  Trace.trace("$TRANSMETHOD parameter " + oldTransMethod + 
	  " must be numeric.");
	throw new ETillAbortOperation((short) 6, (short) 1029);
      } catch (UnsupportedEncodingException e) {
	throw new ETillAbortOperation((short) 15, (short) 400);
      }

      if (transMethod < 0 || 
	transMethod > 9) {
	if (Trace.tracing())
	  Trace.trace("$TRANSMETHOD parameter " + transMethod + 
	  " must be between 0" + 
	  " and " + 9);
	throw new ETillAbortOperation((short) 7, (short) 1029);
      }

      if (Trace.tracing()) 
	Trace.trace("Setting transMethod to: " + transMethod);
    }

    // sendPinitRes stores this value as an Integer through addPersistentField, unlike the
    // byte-array protocol values above.
    Object cardCertObj = persistentFields.get("cardCertRequired");
    try {
      if (cardCertObj != null)
	cardCertRequired = ((Integer)cardCertObj).intValue();
    } catch (NumberFormatException e) {}
    if (Trace.tracing()) {
      Trace.trace("Setting cardCertRequired to: " + cardCertRequired);
    }
  }

  /**
   * Does nothing until setPersistentFields has created the table.
   */
  private void addPersistentField(String fieldId, Object payload) {
    if (persistentFields != null) {
      persistentFields.put(fieldId, payload);
    }
  }

  public byte[] getXID() {
    return xid;
  }

  /**
   * The first call made while no XID is bound sets it and records it in persistentFields; later
   * calls are ignored.
   */
  public void setXID(byte[] newXid) {
    if (xid == null) {
      xid = newXid;
      addPersistentField("XID", xid);
    }
  }

  /**
   * protocolData is replaced on every call, but persistent fields come only from the first table,
   * because setPersistentFields returns early once persistentFields exists.
   */
  public void setProtocolData(Hashtable protoData) 
      throws ETillAbortOperation
  {
    protocolData = protoData;
    setPersistentFields(protoData);
  }

  /**
   * Maps FSM states to generic order states: 0, 1 and 2 give 0; 3 gives 1; 4 gives 2; 5 gives 4; 6
   * gives 3; any other state throws. currentState keeps the SET state for the database row.
   */
  public void setState() 
  {
    currentState = orderFSM.getState();
    
    int ttoState;
    
    // map the SET order state onto the generic order state
    switch (currentState) 
      {
      case 0:
      case 1:
      case 2:
	ttoState = 0;
        break;
      case 3:
	ttoState = 1;
        break;
      case 4:
	ttoState = 2;
        break;
      case 5:
	ttoState = 4;
	break;
      case 6:
	ttoState = 3;
	break;
      default:
	throw new ETillCassetteException();
      }
    
    myOrder.setCurrentState(ttoState);

  }

	// Get maximum size for a field with data type LongRaw or Clob
	private static int getAuthTokenFieldSize()
	{	if (authTokenFieldSize != -1)
			return authTokenFieldSize;
	
		// Oracle and other databases currently use the same size.
		if (ETillArchive.getDatabaseProductName().equals("Oracle"))
			authTokenFieldSize = 32000;
		else
			authTokenFieldSize = 32000;
			
		// Computed once and cached. Both branches give 32000, so a 32000-byte token is stored
		// inline and a 32001-byte token goes to a separate binary field.
		return authTokenFieldSize;
	}

  /***********************************************************************
   * JDBC support methods for database persistence are below.
   ***********************************************************************/
  private static final String SEPARATOR =
    System.getProperty("line.separator");
  private static final String SETORDER           = "ETSETORDER";
  private static final String table              = SETORDER;
  /**
   * createRecord and updateRecord bind parameters in the column order used by the statements
   * below, so any change to these columns must be mirrored in both.
   */
  private static final String COL_MERCHANTNAME   = "MERCHANTNAME";
  private static final String COL_ORDERNUMBER    = "ORDERNUMBER";
  private static final String COL_ACCOUNTNUMBER  = "ACCOUNTNUMBER";
  private static final String COL_BRANDID        = "BRANDID";
  private static final String COL_BIN            = "BIN";
  private static final String COL_PREQ           = "PREQCONTEXT";
  private static final String COL_AUTHCONTEXT    = "AUTHCONTEXT";
  private static final String COL_AUTHTOKEN      = "AUTHTOKEN";
  private static final String COL_AUTHTOKENFIELD = "AUTHTOKENFIELD";
  private static final String COL_CREDCONTEXT    = "CREDCONTEXT";
  private static final String COL_REFUNDPAYMENT  = "REFUNDPAYMENT";
  private static final String COL_CURRENTSTATE   = "CURRENTSTATE";
  /**
   * Ten SET parameters in column order, then merchant name and order number, twelve in all;
   * updateRecord binds each one, with nulls for absent values. The owner is read once, when the
   * class is initialized.
   */
  private static String sqlUpdate = "UPDATE "+ETillArchive.getOwner()+"."+
    SETORDER+
    " SET "+
    COL_ACCOUNTNUMBER+"=?, "+
    COL_BRANDID+"=?, "+
    COL_BIN+"=?, "+
    COL_PREQ+"=?, "+
    COL_AUTHCONTEXT+"=?, "+
    COL_AUTHTOKEN+"=?, "+
    COL_AUTHTOKENFIELD+"=?, "+
    COL_CREDCONTEXT+"=?, "+
    COL_REFUNDPAYMENT+"=?, "+
    COL_CURRENTSTATE+"=? "+
    "WHERE "+COL_MERCHANTNAME+" = ? AND "+
    COL_ORDERNUMBER+" = ?";                      
  
  /**
   * Parameter 1 is the merchant name and 2 the order number.
   */
  private static String sqlDelete = "DELETE FROM "+ETillArchive.getOwner()+"."+SETORDER+
    " WHERE "+
    COL_MERCHANTNAME+" = ? AND "+
    COL_ORDERNUMBER+" = ?";

  /**
   * Names only the columns whose values exist, so createRecord must bind under the same conditions
   * and in the same order. For example, with only an acquirer and a preqContext bound, the columns
   * are MERCHANTNAME, ORDERNUMBER, ACCOUNTNUMBER, PREQCONTEXT and CURRENTSTATE, with five
   * placeholders.
   */
  private String constructSQLCreate() {
    StringBuffer columns = new StringBuffer();
    StringBuffer values  = new StringBuffer();
    columns.append(COL_MERCHANTNAME+","+COL_ORDERNUMBER);
    values.append("?,?");


    if (setAcquirer != null) 
      {
	columns.append(","+COL_ACCOUNTNUMBER);
	values.append(",?");
      }

    if (purchaseBrandProfile != null) 
      {
	columns.append(","+COL_BRANDID+","+COL_BIN);
	values.append(",?,?");
      }

    if (preqContext != null) 
      {
	columns.append(","+COL_PREQ);
	values.append(",?");
      }

    if (authContext != null) 
      {
	columns.append(","+COL_AUTHCONTEXT);
	values.append(",?");
      }
    
    if (authToken != null) 
      {
	columns.append(","+COL_AUTHTOKEN);
	values.append(",?");
	// A token always fills two columns, the out-of-row key and the inline bytes, and one of them
	// is bound null.
	columns.append(","+COL_AUTHTOKENFIELD);
	values.append(",?");
      }

    if (credContext != null) 
      {
	columns.append(","+COL_CREDCONTEXT);
	values.append(",?");
      }

    if (paymentForRefunds != null) 
      {
	columns.append(","+COL_REFUNDPAYMENT);
	values.append(",?");
      }
    
    columns.append(","+COL_CURRENTSTATE);
    values.append(",?");
    
    return "INSERT INTO " + ETillArchive.getOwner() + "." +
      table + " (" + columns.toString() + ") VALUES " +
      " (" + values.toString() + ")";

  }

  /**
   * Key of the serialized persistent fields; for example, merchant shop and order 1001 give
   * SET:shop:1001.
   */
  private String getPersistentFieldsKey() {
    String retVal = "SET:";
    retVal += myOrder.getMerchantName();
    retVal += ":";
    retVal += myOrder.getOrderNumber();
    return retVal;
  }

  /**
   * Binds values under the same conditions as constructSQLCreate and runs the insert. A large auth
   * token and the serialized persistent fields are then stored as binary fields on the same
   * connection. A SQLException is logged as 0202 and becomes abort 14/0.
   */
  public void createRecord(Connection con) throws ETillAbortOperation 
  {
    boolean inlineAuthToken = false;
    try {
      String sqlCreate = constructSQLCreate();
      PreparedStatement ps = 
        con.prepareStatement(sqlCreate);
      int i = 1;
      ps.clearParameters();
      ps.setString(i++, myOrder.getMerchantName());
      ps.setString(i++, myOrder.getOrderNumber());
      if (setAcquirer != null) 
	{
	  ps.setString(i++, setAcquirer.acquirerProfile.
		       getAccountNumber());
	}
      // BRANDID and BIN are bound together, as in constructSQLCreate
      if (purchaseBrandProfile != null) 
	{
	  ps.setString(i++, purchaseBrandProfile.getBrandID());
	  ps.setString(i++, BIN);
	}

      if (preqContext != null) 
	{
	  ps.setString(i++, preqContext.getIndex());
	}

      if (authContext != null) 
	{
	  ps.setString(i++, authContext.getIndex());
	}

      if (authToken != null) 
	{
	  // large tokens are stored in a separate binary field
	  if (authToken.length <= getAuthTokenFieldSize()) 
	    {
	      inlineAuthToken = true;
	      authTokenKey = null;
	      ps.setNull(i++, Types.VARCHAR);
	      ps.setBytes(i++, authToken);
	    } 
	  else 
	    {
	      inlineAuthToken = false;
	      authTokenKey = Supervisor.getUniqueKey();
	      ps.setString(i++, authTokenKey);
	      ps.setNull(i++, Types.VARBINARY);
	    }
	}

      if (credContext != null) 
	{
	  ps.setString(i++, credContext.getIndex());
	}

      if (paymentForRefunds != null) 
	{
	  ps.setString(i++, paymentForRefunds);
	}
      
      ps.setInt(i++, currentState);

      if (Trace.tracing()) 
      {
	  Trace.trace("SETOrder: createRecord() \n" +
		      sqlCreate + SEPARATOR +
		      myOrder.toString());
      }
      ps.executeUpdate();
      ps.close();

      // The out-of-row token is written only after the row insert has succeeded.
      if ((authToken != null) && !inlineAuthToken)
        ETillArchive.createBinaryField(authToken, authTokenKey, con);

      // An empty table writes no binary field.
      if (persistentFields != null && persistentFields.size() > 0) {
	if (Trace.tracing()) 
	  Trace.trace("Persistent Fields: " + persistentFields);
	ETillArchive.createBinaryField(
	  SETCassette.serializeHashtable(persistentFields),
	  getPersistentFieldsKey(),
	  con);
      }
    }
    catch (SQLException sqle) 
    {
      ErrorLog.logError(SETCassette.getCassetteResourceID(),
			"0202", sqle,
			myOrder.getOrderNumber(),
			myOrder.getMerchantName(),
			sqle.toString());
      throw new ETillAbortOperation((short) 14, (short) 0);
    }
  }

  /**
   * First deletes the old out-of-row token and persistent-field blobs, since a large token gets a
   * new unique key on every write. It then rewrites the whole row with nulls for absent values,
   * recreates the blobs and replaces the queued operation records. A SQLException is logged as
   * 0203 and becomes abort 14/0.
   */
  public void updateRecord(Connection con) 
    throws ETillAbortOperation
  {
    boolean inlineAuthToken = false;
    try {
      if (authTokenKey != null)
	ETillArchive.deleteBinaryField(authTokenKey, con);
      if (persistentFields != null)
	ETillArchive.deleteBinaryField(getPersistentFieldsKey(), con);

      PreparedStatement ps =
	con.prepareStatement(sqlUpdate);
      
      ps.clearParameters();
      int i = 1;
      if (setAcquirer != null) 
	{
	  ps.setString(i++, 
	    setAcquirer.acquirerProfile.getAccountNumber());
	} 
      else 
	{
	  ps.setNull(i++, Types.VARCHAR);
	}
      if (purchaseBrandProfile != null) 
	{
	  ps.setString(i++, purchaseBrandProfile.getBrandID() );
	  ps.setString(i++, BIN);
	} 
      else 
	{
	  ps.setNull(i++, Types.VARCHAR);
	  ps.setNull(i++, Types.VARCHAR);
	}
      if (preqContext != null) 
	{
	  ps.setString(i++, preqContext.getIndex() );
	} else 
	{
	  ps.setNull(i++, Types.VARCHAR);
	}
      if (authContext != null) 
	{
	  ps.setString(i++, authContext.getIndex() );
	} 
      else 
	{
	  ps.setNull(i++, Types.VARCHAR);
	}
      if (authToken != null) {
	// large tokens are stored in a separate binary field
	if (authToken.length <= getAuthTokenFieldSize())
	  {
	    inlineAuthToken = true;
	    authTokenKey = null;
	    ps.setNull(i++, Types.VARCHAR);
	    ps.setBytes(i++, authToken);
	  } 
	else 
	  {
	    inlineAuthToken = false;
	    authTokenKey = Supervisor.getUniqueKey();
	    ps.setString(i++, authTokenKey);
	    ps.setNull(i++, Types.VARBINARY);
	  }
      } 
      else 
	{
	  // With no token the key is cleared, so later updates and deletes skip the blob removed
	  // above.
	  authTokenKey = null;
	  ps.setNull(i++, Types.VARCHAR);
	  ps.setNull(i++, Types.VARBINARY);
	}
      
      if (credContext != null) 
	ps.setString(i++, credContext.getIndex() );
      else 
	ps.setNull(i++, Types.VARCHAR);
      
      if (paymentForRefunds != null) 
	ps.setString(i++, paymentForRefunds);
      else 
	ps.setNull(i++, Types.VARCHAR);
      
      ps.setInt(i++, currentState);
      ps.setString(i++, myOrder.getMerchantName());
      ps.setString(i++, myOrder.getOrderNumber());
      if (Trace.tracing()) 
	Trace.trace("SETOrder: updateRecord():\n" +
	sqlUpdate + SEPARATOR +
	myOrder.toString());
      ps.executeUpdate();
      ps.close();
      
      if ((authToken != null) && !inlineAuthToken) 
        ETillArchive.createBinaryField(authToken, authTokenKey, con);
      
      if (persistentFields != null && persistentFields.size() > 0) {
	if (Trace.tracing())
	    Trace.trace("Persistent Fields: " + 
		persistentFields);
	  ETillArchive.createBinaryField(
	    SETCassette.serializeHashtable(
	      persistentFields),
	    getPersistentFieldsKey(),
	    con);
      }
      
      // Queued operations are rewritten last, after the order's row and blobs.
      updateQueuedOperations(con);
    } catch (SQLException sqle) {
      ErrorLog.logError(SETCassette.getCassetteResourceID(),
			"0203",
			sqle,
			myOrder.getOrderNumber(),
			myOrder.getMerchantName(),
			sqle.toString());
      throw new ETillAbortOperation((short) 14, (short) 0);
    }
  }

  /**
   * Deletes the row, then the out-of-row token and, when persistent fields exist, their blob.
   * Failures log 0203 and abort with 14/0.
   */
  public void deleteRecord(Connection con)
      throws ETillAbortOperation
  {
    try {
      PreparedStatement ps =
	con.prepareStatement(sqlDelete);
      ps.clearParameters();
      ps.setString(1, myOrder.getMerchantName());
      ps.setString(2, myOrder.getOrderNumber());
      if (Trace.tracing())
	Trace.trace("SETOrder: deleteRecord():\n" +
	sqlDelete + SEPARATOR +
	myOrder.toString());
      ps.executeUpdate();
      ps.close();
      if (authTokenKey != null)
	ETillArchive.deleteBinaryField(authTokenKey, con);
      
      if (persistentFields != null) {
	ETillArchive.deleteBinaryField(getPersistentFieldsKey(), con);
      }
    } catch (SQLException sqle) {
      ErrorLog.logError(SETCassette.getCassetteResourceID(),
			"0203",
			sqle,
			myOrder.getOrderNumber(),
			myOrder.getMerchantName(),
			sqle.toString());
      throw new ETillAbortOperation((short) 14, (short) 0);
    }
  }

  /**
   * Replaces rather than merges: all stored operations for the order are deleted, then each queued
   * one is inserted again in vector order.
   */
  private void updateQueuedOperations(Connection con) 
    throws ETillAbortOperation
  {
    SETOperation.deleteRecords(con, myOrder);
    for (Enumeration e = queuedOperations.elements(); e.hasMoreElements(); ) {
      ((SETOperation) e.nextElement()).createRecord(con);
    }
  }

  /**
   * Under the archive lock, reads the row for this merchant and order and rebuilds the FSM and
   * message pointers from it. It then reads the out-of-row token, the persistent fields and the
   * queued operations. The acquirer and brand profile are looked up only when both account number
   * and brand ID were stored. With no row it returns false and leaves fields as they were; SQL
   * errors become ETillCassetteException.
   */
  public boolean retrieveSETOrder() 
    throws ETillAbortOperation
  {
    boolean foundIt = false;
    String accountNumber = null;
    String brandID = null;
    // read the record from the database;
    // quotes in the keys are doubled for the SQL literals
    final String query = 
      "SELECT * " + "FROM " + ETillArchive.getOwner() + "."+SETORDER +
      " WHERE "       +
      COL_MERCHANTNAME + "=" + "'"                + 
      String.valueOf(myOrder.getMerchantName()).replace("'", "''") + "' AND "   + 
      COL_ORDERNUMBER + "="  +  "'" + 
      String.valueOf(myOrder.getOrderNumber()).replace("'", "''") + "'";
    
    synchronized(ETillArchive.archiveLock) 
      {
	ETillArchive da = new ETillArchive();
	try 
	  {
	    ResultSet rs = da.beginQuery(query);
	    if (rs.next()) {
	      // fill in wallet order from data record.
	      accountNumber = rs.getString(COL_ACCOUNTNUMBER);
	      brandID = rs.getString(COL_BRANDID);
	      BIN = rs.getString(COL_BIN);

	      String s = rs.getString(COL_PREQ);
	      if (s != null) {
		preqContext = new SETMessageRecordPtr(s);
	      }

	      s = rs.getString(COL_AUTHCONTEXT);
	      if (s != null) {
		authContext = new SETMessageRecordPtr(s);
	      }

	      authTokenKey = rs.getString(COL_AUTHTOKEN);
	      authToken = rs.getBytes(COL_AUTHTOKENFIELD);

	      s = rs.getString(COL_CREDCONTEXT);
	      if (s != null) {
		credContext = new SETMessageRecordPtr(s);
	      }

	      paymentForRefunds = rs.getString(COL_REFUNDPAYMENT);

	      currentState = rs.getInt(COL_CURRENTSTATE);
	      orderFSM = new SETOrderFSM(this, currentState);

	      foundIt = true;
	    } else {
	      if (Trace.tracing())
		Trace.trace("SETOrder: retrieveSETOrder(): SETOrder not found for order " + 
		myOrder.getOrderNumber() + "and merchant " +
		myOrder.getMerchantName());
	    }
	  } catch (SQLException e) {
	    Vector errInserts = new Vector();
	    errInserts.addElement(query);
	    ErrorLog.log(ETill.RB_ID, "0460", errInserts);
	    throw new ETillCassetteException();
	  } finally {
	    try {
	      da.endQuery();
	    } catch (Exception endException) {
	      Vector errInserts = new Vector();
	      errInserts.addElement(query);
	      ErrorLog.log(ETill.RB_ID, "0460", errInserts);
	      throw new ETillCassetteException();
	    }
	  }
	}
    if (foundIt) 
      {
	// authTokenKey is non-null only when the token was stored out of row, where the inline column
	// was written as null, so this read replaces that null.
	if (authTokenKey != null)
	  authToken = ETillArchive.readBinaryField(authTokenKey);
	// setPersistentFields runs here with the stored table, and because it returns early once
	// persistentFields exists, a later setProtocolData will not replace these values.
	setPersistentFields(SETCassette.readSerializedHashtable(
			      ETillArchive.readBinaryField(getPersistentFieldsKey())));
	queuedOperations = SETOperation.retrieveQueuedOperations(myOrder);
	
	if ((accountNumber != null) && (brandID != null)) 
	  {
	    setAcquirer = cassette.lookupAcquirer(myOrder.getMerchantName(), 
						  accountNumber);
	    purchaseBrandProfile = BrandProfile.lookupWithKeys(myOrder.getMerchantName(), 
							       accountNumber, brandID);
	  }
      }
    
    return foundIt;
  }
  
  public ReturnCodeStructure getReturnCode() 
  {
    return returnCode;
  }

  /**
   * Only the first writer counts: a call made while a code is already set is ignored.
   */
  public void setReturnCode(ReturnCodeStructure rcs) 
  {
    if (returnCode == null) 
      {
	returnCode = rcs;
      }
  }
  
  /**
   * Reopens the return code for the next setReturnCode; performAction case 23 uses this between
   * MOSET processing and auto-authorization.
   */
  public void resetReturnCode() 
  {
    returnCode = null;
  }
}
