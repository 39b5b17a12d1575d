package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.supervisor.FSM;

/**
 * Determines the Finite State Machine of a
 * SETOrder object and the actions that are
 * required when entering a state.
 */
class SETOrderFSM extends FSM implements SETOrderFSMConstants {

  // Response tokens of credits (CredResItem, CredRevResItem), passed on to the credit FSM.
  private static final int CredResItem = 1407;
  /**
   * Both constants are case labels in determineInputRow, so their values must differ from every
   * other input token there.
   */
  private static final int CredRevResItem = 1408;

  /**
   * Supplies the predicates that pick a matrix row and runs each chosen action.
   */
  private SETOrderFSMUser theUser;
  /**
   * Maps each state to its matrix column. Here it is the identity, so state values must stay
   * within 0-6.
   */
  private static int stateTable[];
  private static int fsmMatrix[][][];

  static {

    // The size must equal the number of state columns in every matrix row.
    stateTable = new int[7];

    stateTable[Reset] = Reset;
    stateTable[WakeupSent] = WakeupSent;
    stateTable[PInitResSent] = PInitResSent;
    stateTable[Ordered] = Ordered;
    stateTable[Refundable] = Refundable;
    stateTable[Pending] = Pending;
    stateTable[Rejected] = Rejected;

    // One row per index determineInputRow can return, 0-41; a new row needs a larger size. Each
    // cell is {action, next state}. UNREACHABLE_STATE_ACTION cells are refused by validState.
    fsmMatrix =
        new int[42][][];

    // The rows follow the tokens SETOrder's actions hand back: a wallet message runs its
    // PreProcess action (1431-1433), then its user exit (1416, 1412), then the response; an API
    // command moves the order to Pending until the payment or credit FSM settles (1409-1411,
    // 1421-1424), and responses arriving later are passed on from Pending.
    // columns -----------Reset|WakeupSent|PInitResSent|Ordered|Refundable|Pending|Rejected
    // Rows = input row from determineInputRow; columns = {action, next state} for a current state

    // block for input ReceivePaymentAPI
    fsmMatrix[0] = new int[][] { {SendWakeupMsg, WakeupSent},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AcceptPaymentAPI, auto approve
    fsmMatrix[1] = new int[][] { {ProcessMOSETAutoAuth, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AcceptPaymentAPI
    fsmMatrix[2] = new int[][] { {ProcessMOSET, Ordered},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input PInitReq
    fsmMatrix[3] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{PreProcessPInitReq, WakeupSent},{PreProcessPInitReq, PInitResSent},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input PreProcessPInitReqDone, error response required
    fsmMatrix[4] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPInitReqAndSendError, WakeupSent},{ProcessPInitReqAndSendError, PInitResSent},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input PreProcessPInitReqDone
    fsmMatrix[5] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPInitReqUserExit, WakeupSent},{ProcessPInitReqUserExit, PInitResSent},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input PInitReqUEDone
    fsmMatrix[6] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendPInitRes, PInitResSent},{SendPInitRes, PInitResSent},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input PReq
    fsmMatrix[7] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{PreProcessPReq, PInitResSent},{PreProcessPReq, Ordered},{PreProcessPReq, Refundable},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{PreProcessPReq, Rejected}};

    // block for input PreProcessPReqDone, message duplicate
    fsmMatrix[8] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{HandleDuplicatePReq, PInitResSent},{HandleDuplicatePReq, Ordered},{HandleDuplicatePReq, Refundable},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{HandleDuplicatePReq, Rejected}};

    // block for input PreProcessPReqDone, error response required
    fsmMatrix[9] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPReqAndSendError, PInitResSent},{ProcessPReqAndSendError, Ordered},{ProcessPReqAndSendError, Refundable},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPReqAndSendError, Rejected}};

    // block for input PreProcessPReqDone, XID does not match
    fsmMatrix[10] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendError, PInitResSent},{SendError, Ordered},{SendError, Refundable},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendError, Rejected}};

    // block for input PreProcessPReqDone
    fsmMatrix[11] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPReqUserExit, PInitResSent},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input PReqUEDone, order rejected
    fsmMatrix[12] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessRejectSendPRes, Rejected},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input PReqUEDone, auto approve
    fsmMatrix[13] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AutoAuth, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input PReqUEDone
    fsmMatrix[14] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendPRes, Ordered},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AutoAuthSucceeded
    fsmMatrix[15] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessSuccessSendPRes, Ordered},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AutoAuthFailed
    fsmMatrix[16] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessFailureSendPRes, Ordered},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AutoAuthError
    fsmMatrix[17] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessErrorSendPRes, Ordered},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AutoAuthPending
    fsmMatrix[18] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input InqReq
    fsmMatrix[19] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{PreProcessInqReq, PInitResSent},{PreProcessInqReq, Ordered},{PreProcessInqReq, Refundable},{PreProcessInqReq, Pending},{PreProcessInqReq, Rejected}};

    // block for input PreProcessInqReqDone, error response required
    fsmMatrix[20] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendError, PInitResSent},{SendError, Ordered},{SendError, Refundable},{SendError, Pending},{SendError, Rejected}};

    // block for input PreProcessInqReqDone, XID does not match
    fsmMatrix[21] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendInqResUnknown, PInitResSent},{SendInqResUnknown, Ordered},{SendInqResUnknown, Refundable},{SendInqResUnknown, Pending},{SendInqResUnknown, Rejected}};

    // block for input PreProcessInqReqDone
    fsmMatrix[22] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendInqResUnknown, PInitResSent},{SendPRes, Ordered},{SendPRes, Refundable},{SendPRes, Pending},{SendPRes, Rejected}};

    // block for input ApproveAPI, approves allowed
    fsmMatrix[23] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPayment, Pending},{ProcessPayment, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input ApproveAPI, approves not allowed
    fsmMatrix[24] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input ApproveReversalAPI
    fsmMatrix[25] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPayment, Pending},{ProcessPayment, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input DepositAPI
    fsmMatrix[26] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPayment, Pending},{ProcessPayment, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input DepositReversalAPI
    fsmMatrix[27] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessPayment, Pending},{ProcessPayment, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input RefundAPI, no payments closed
    fsmMatrix[28] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input RefundAPI
    fsmMatrix[29] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessCredit, Pending},{ProcessCredit, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input RefundReversalAPI
    fsmMatrix[30] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessCredit, Pending},{ProcessCredit, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input APISucceeded, no payments closed
    fsmMatrix[31] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessSuccess, Ordered},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input APISucceeded
    fsmMatrix[32] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessSuccess, Refundable},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input APIFailed, no payments closed
    fsmMatrix[33] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessFailure, Ordered},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input APIFailed
    fsmMatrix[34] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessFailure, Refundable},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input APIError, no payments closed
    fsmMatrix[35] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessError, Ordered},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input APIError
    fsmMatrix[36] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessError, Refundable},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AuthRes, AuthRevRes, CapResItem, CapRevResItem, credit responses or ResponseFailed
    fsmMatrix[37] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{ProcessResponse, Pending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input SETError, wallet error
    fsmMatrix[38] = new int[][] { {LogError, Reset},{LogError, WakeupSent},{LogError, PInitResSent},{LogError, Ordered},{LogError, Refundable},{LogError, Pending},{LogError, Rejected}};

    // block for input SETError
    fsmMatrix[39] = new int[][] { {LogError, Reset},{LogError, WakeupSent},{LogError, PInitResSent},{LogError, Ordered},{LogError, Refundable},{ProcessResponse, Pending},{LogError, Rejected}};

    // block for input BatchCloseComplete, no payments closed
    fsmMatrix[40] = new int[][] { {NullAction, Reset},{NullAction, WakeupSent},{NullAction, PInitResSent},{NullAction, Ordered},{NullAction, Refundable},{NullAction, Pending},{NullAction, Rejected}};

    // block for input BatchCloseComplete
    fsmMatrix[41] = new int[][] { {NullAction, Reset},{NullAction, WakeupSent},{NullAction, PInitResSent},{NullAction, Refundable},{NullAction, Refundable},{NullAction, Pending},{NullAction, Rejected}};

  }


  /**
   * initialState must be a real state from 0 to 6; it indexes stateTable directly.
   */
  public SETOrderFSM(SETOrderFSMUser theUser, int initialState) {
    super();
    // No range check here. A state outside 0-6 throws ArrayIndexOutOfBoundsException on the first
    // table lookup.
    myState.setState(initialState);
    this.theUser = theUser;
  }

  /**
   * Determine the correct matrix row, based on the input.
   */
  protected int determineInputRow(int input) {
    // An input not listed keeps -1. validState treats that as invalid, but getNextState and
    // getAction throw ArrayIndexOutOfBoundsException for it.
    int index = -1;
    switch (input) {
    case ReceivePaymentAPI:
      index = 0;
      break;
    case AcceptPaymentAPI:
      // Only valid in Reset. With auto approve the order goes to Pending until an AutoAuth result
      // (rows 15-18) moves it to Ordered; AutoAuthPending keeps it Pending.
      if (theUser.IsAutoAuth())
        index = 1;
      else
        index = 2;
      break;
    case PInitReq:
      index = 3;
      break;
    case PreProcessPInitReqDone:
      if (theUser.IsErrorResponseRequired())
        index = 4;
      else
        index = 5;
      break;
    case PInitReqUEDone:
      index = 6;
      break;
    case PReq:
      index = 7;
      break;
    case PreProcessPReqDone:
      // The order of tests sets precedence: duplicate beats error response, which beats XID
      // mismatch. A plain PReq proceeds only from PInitResSent.
      if (theUser.IsMessageDuplicate())
        index = 8;
      else if (theUser.IsErrorResponseRequired())
        index = 9;
      else if (!theUser.doesXidMatch())
        index = 10;
      else
        index = 11;
      break;
    case PReqUEDone:
      // A rejection wins over auto approve. All three rows apply only in PInitResSent.
      if (theUser.IsOrderRejected())
        index = 12;
      else if (theUser.IsAutoAuth())
        index = 13;
      else
        index = 14;
      break;
    case AutoAuthSucceeded:
      index = 15;
      break;
    case AutoAuthFailed:
      index = 16;
      break;
    case AutoAuthError:
      index = 17;
      break;
    case AutoAuthPending:
      index = 18;
      break;
    case InqReq:
      index = 19;
      break;
    case PreProcessInqReqDone:
      // In PInitResSent even a matching XID is answered with SendInqResUnknown. In Pending an
      // inquiry is answered without leaving Pending.
      if (theUser.IsErrorResponseRequired())
        index = 20;
      else if (!theUser.doesXidMatch())
        index = 21;
      else
        index = 22;
      break;
    case ApproveAPI:
      // Row 24 is unreachable in every state, so validState refuses ApproveAPI when approves are
      // not allowed.
      if (theUser.approvesAllowed())
        index = 23;
      else
        index = 24;
      break;
    case ApproveReversalAPI:
      index = 25;
      break;
    case DepositAPI:
      index = 26;
      break;
    case DepositReversalAPI:
      index = 27;
      break;
    case RefundAPI:
      // Row 28 is unreachable in every state, so a refund is refused while no payment is closed.
      if (theUser.NoPaymentsClosed())
        index = 28;
      else
        index = 29;
      break;
    case RefundReversalAPI:
      index = 30;
      break;
    case APISucceeded:
      // Pending resolves to Ordered while no payment is closed and to Refundable otherwise. The
      // same rule holds for APIFailed and APIError.
      index = theUser.NoPaymentsClosed() ? 31 : 32;
      break;
    case APIFailed:
      index = theUser.NoPaymentsClosed() ? 33 : 34;
      break;
    case APIError:
      index = theUser.NoPaymentsClosed() ? 35 : 36;
      break;
    case AuthRes:
    case AuthRevRes:
    case CapResItem:
    case CapRevResItem:
    case CredResItem:
    case CredRevResItem:
    case ResponseFailed:
      // Row 37 is reachable only in Pending and keeps the order there. Credit response tokens land
      // here as well.
      index = 37;
      break;
    case SETError:
      // A wallet error is only logged and never changes state. A non-wallet SET error in Pending
      // goes to ProcessResponse instead.
      if (theUser.IsWalletError())
        index = 38;
      else
        index = 39;
      break;
    case BatchCloseComplete:
      // Once a payment is closed, a batch close moves Ordered to Refundable. Every other state is
      // kept, and the action is NullAction in all cells.
      index = theUser.NoPaymentsClosed() ? 40 : 41;
      break;
    }
    return index;
  }

  /**
   * input is a matrix row from determineInputRow; the second argument is the state the row was
   * entered from, whose column holds the action.
   */
  protected Integer performAction(int input, int nextState) throws ETillAbortOperation {
    // Only the action half of the cell is used. The returned token, if any, is the next input to
    // process.
    Integer result = theUser.performAction(fsmMatrix[input][stateTable[nextState]][0]);
    return result;
  }

  /**
   * NO_STATE_CHANGE keeps the current state, so an unreachable cell leaves the order where it was.
   */
  protected int getNextState(int input, int currentState) {
    int state = fsmMatrix[input][stateTable[currentState]][1];
    // A row marked unreachable for the current state leaves the order in that state; for example,
    // ApproveAPI without approves in Ordered stays Ordered.
    if (state == NO_STATE_CHANGE)
      state = currentState;
    return state;
  }

  protected int getAction(int input, int currentState) {
    int index = stateTable[currentState];
    return fsmMatrix[input][index][0];
  }

  /**
   * Returns whether the input is allowed in the current state; an input with no row is not.
   */
  public boolean validState(int input) {
    int row = determineInputRow(input);
    if (row < 0)
      return false;
    // Only UNREACHABLE_STATE_ACTION cells are refused; NullAction cells count as valid.
    return getAction(row, myState.getState()) != UNREACHABLE_STATE_ACTION;
  }
}
