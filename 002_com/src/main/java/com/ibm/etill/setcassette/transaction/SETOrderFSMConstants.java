/*
 * Declares the integer codes for the SET order state machine: seven states, two sentinel state
 * values, the inputs that drive the machine, and the action codes passed to the user's
 * performAction. The two name arrays give a label for a state or action code by using the code
 * itself as the index, so each array must stay in the same order as its codes.
 */
package com.ibm.etill.setcassette.transaction;

// Defines states, actions and inputs for SETOrderFSM
public interface SETOrderFSMConstants {
  // position in matrix for SET states
  static final int Reset = 0;
  static final int WakeupSent = 1;
  static final int PInitResSent = 2;
  static final int Ordered = 3;
  static final int Refundable = 4;
  static final int Pending = 5;
  static final int Rejected = 6;
  /**
   * NO_STATE_CHANGE and INVALID_STATE come after the seven real states (0 to 6), so they never
   * collide with a state. They still have names in stateStrings, at indexes 7 and 8.
   */
  static final int NO_STATE_CHANGE = 7;
  static final int INVALID_STATE = 8;

  /**
   * Indexed by state value. For example Pending is 5, and the sixth entry is "Pending". A new
   * state needs its name inserted at the matching index.
   */
  public static final String stateStrings[] = { "Reset", "WakeupSent",
    "PInitResSent", "Ordered", "Refundable", "Pending", "Rejected",
    "NO_STATE_CHANGE", "INVALID_STATE" };

  // SET message inputs
  static final int PInitReq = 1;
  static final int PReq = 3;
  static final int InqReq = 5;
  /**
   * Input and action codes overlap in value: PInitReq and SendPInitRes are both 1. The two kinds
   * of code are told apart only by where they are used, never by their number.
   */
  static final int ReceivePaymentAPI = 1200;

  // user exit and processing inputs
  static final int PInitReqUEDone = 1416;
  static final int PReqUEDone = 1412;
  static final int CriticalExtensionDetected = 1413;
  static final int Timeout = 1414;
  static final int SETError = 33;
  static final int BatchCloseComplete = 1415;

  // payment inputs
  static final int AuthRes = 8;
  /**
   * AuthRes (8), AuthRevRes (10), CapResItem (1405), SETError (33), ResponseFailed (1417) and
   * BatchCloseComplete (1415) have the same values as the payment inputs AuthRes, AuthRevRes,
   * CapResItem, SETError, ResponseFailed and BatchClosed in SETPaymentFSMConstants.
   */
  static final int AuthRevRes = 10;

  // result inputs
  static final int APISucceeded = 1409;
  static final int APIFailed = 1410;
  static final int APIError = 1411;
  static final int CapResItem = 1405;
  static final int CapRevResItem = 1406;
  static final int AutoAuthSucceeded = 1421;
  static final int AutoAuthFailed = 1422;
  static final int AutoAuthPending = 1424;
  static final int AutoAuthError = 1423;

  // API inputs
  static final int ApproveAPI = 1201;
  static final int ApproveReversalAPI = 1204;
  static final int DepositAPI = 1202;
  static final int DepositReversalAPI = 1205;
  static final int RefundAPI = 1203;
  static final int RefundReversalAPI = 1206;

  static final int ResponseFailed = 1417;
  static final int AcceptPaymentAPI = 1209;

  // user events to take inputs into the state machine
  static final int PreProcessPReqDone = 1431;
  static final int PreProcessInqReqDone = 1432;
  static final int PreProcessPInitReqDone = 1433;

  // State actions called from theUser.performAction(int index);
  static final int INVALID_INPUT = -1;
  /**
   * Action codes run from 0 with no gaps, so they double as indexes into actionStrings.
   * INVALID_INPUT (-1) is outside that range and has no name.
   */
  static final int SendWakeupMsg = 0;
  static final int SendPInitRes = 1;
  static final int SendPRes = 2;
  static final int ProcessPInitReqUserExit = 3;
  static final int ProcessPReqUserExit = 4;
  static final int SendError = 5;
  static final int ProcessFailure = 6;
  static final int ProcessPInitReqAndSendError = 7;
  static final int ProcessPReqAndSendError = 8;
  static final int LogError = 9;
  static final int NullAction = 10;

  static final int AutoAuth = 11;
  static final int ProcessPayment = 12;
  static final int ProcessCredit = 13;
  static final int QueueAPI = 14;
  static final int ProcessSuccess = 15;
  static final int ProcessSuccessSendPRes = 16;
  static final int ProcessFailureSendPRes = 17;
  static final int ProcessResponse = 18;
  static final int ProcessError = 19;
  static final int ProcessErrorSendPRes = 20;
  static final int ProcessRejectSendPRes = 21;
  static final int ProcessMOSET = 22;
  static final int ProcessMOSETAutoAuth = 23;
  static final int HandleDuplicatePReq = 24;
  static final int SendInqResUnknown = 25;
  static final int PreProcessPReq = 26;
  static final int PreProcessInqReq = 27;
  static final int PreProcessPInitReq = 28;

  // when an unreachable action is requested, this constant will be returned
  static final int UNREACHABLE_STATE_ACTION = 29;

  /**
   * Thirty names for codes 0 to 29, with UNREACHABLE_STATE_ACTION last. For example
   * actionStrings[HandleDuplicatePReq] is the entry at index 24.
   */
  public static final String actionStrings[] = { "SendWakeupMsg",
    "SendPInitRes", "SendPRes", "ProcessPInitReqUserExit",
    "ProcessPReqUserExit", "SendError", "ProcessFailure",
    "ProcessPInitReqAndSendError", "ProcessPReqAndSendError", "LogError",
    "NullAction", "AutoAuth", "ProcessPayment", "ProcessCredit", "QueueAPI",
    "ProcessSuccess", "ProcessSuccessSendPRes", "ProcessFailureSendPRes",
    "ProcessResponse", "ProcessError", "ProcessErrorSendPRes",
    "ProcessRejectSendPRes", "ProcessMOSET", "ProcessMOSETAutoAuth",
    "HandleDuplicatePReq", "SendInqResUnknown", "PreProcessPReq",
    "PreProcessInqReq", "PreProcessPInitReq", "UNREACHABLE_STATE_ACTION" };
}
