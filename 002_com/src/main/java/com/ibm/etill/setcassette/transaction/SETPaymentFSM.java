/*
 * Runs a SET payment through a table-driven state machine. A static table holds an {action, next
 * state} pair for each input row and current state. determineInputRow turns an input code into a
 * row, in several cases by asking theUser yes/no questions about the response. getAction and
 * getNextState then read that row at the state's column. performAction hands an action code to
 * theUser, which does the work. validState reports whether the current state, held in the
 * inherited myState, accepts an input.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.supervisor.FSM;

/**
 * Determines the Finite State Machine of a
 * SETPayment object and the actions that are
 * required when entering a state.
 */
class SETPaymentFSM extends FSM implements SETPaymentFSMConstants {

  /**
   * Answers the row-selection questions and carries out each action code. It is set once, in the
   * constructor.
   */
  private SETPaymentFSMUser theUser;
  /**
   * Maps a state value to its column. Every entry maps a state to itself, so the table only limits
   * legal states to 0 through 8.
   */
  private static int stateTable[];
  /**
   * Read as fsmMatrix[row][column][0 or 1], where element 0 is an action code and element 1 is the
   * next state. The field is static, so all instances share the one table built here.
   */
  private static int fsmMatrix[][][];

  static {

    // Nine slots, Reset through Declined. NO_STATE_CHANGE (9) and INVALID_STATE (10) have no slot,
    // so using either as a state throws ArrayIndexOutOfBoundsException.
    stateTable = new int[9];

    stateTable[Reset] = Reset;
    stateTable[AuthPending] = AuthPending;
    stateTable[Authorized] = Authorized;
    stateTable[AuthRevPending] = AuthRevPending;
    stateTable[CapPending] = CapPending;
    stateTable[Captured] = Captured;
    stateTable[CapRevPending] = CapRevPending;
    stateTable[Closed] = Closed;
    stateTable[Declined] = Declined;

    // Twenty-two rows, 0 to 21, matching the indexes from determineInputRow. Each row lists nine
    // pairs in state order, and {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE} marks an input the
    // state does not accept. For example, Approve with approves allowed gives {SendAuthReq,
    // AuthPending} from both Reset (column 0) and Declined (column 8).
    fsmMatrix =
        new int[22][][];

    // columns -----------Reset|AuthPend |Authoriz. |AuthRev |CapPend |Captured|CapRevPend|Closed|Declined
    // Rows = input row from determineInputRow; columns = {action, next state} for a current state

    // block for input Approve, approves allowed
    fsmMatrix[0] = new int[][] { {SendAuthReq, AuthPending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendAuthReq, AuthPending}};

    // block for input Approve, approves not allowed
    fsmMatrix[1] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AuthRes, auth failure
    fsmMatrix[2] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AuthFailure, Declined},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AuthRes, deposit but not sale
    fsmMatrix[3] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AuthSuccessDeposit, CapPending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AuthRes, deposit and sale
    fsmMatrix[4] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AuthSuccessSale, Captured},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AuthRes, auth success
    fsmMatrix[5] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AuthSuccess, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input ApproveReversal
    fsmMatrix[6] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{SendAuthRevReq, AuthRevPending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AuthRevRes, auth reversal failure
    fsmMatrix[7] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AuthRevFailure, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AuthRevRes, complete auth reversal
    fsmMatrix[8] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{CompleteAuthRevSuccess, Reset},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input AuthRevRes, partial auth reversal
    fsmMatrix[9] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AuthRevSuccess, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input Deposit
    fsmMatrix[10] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{BatchCapReqItem, CapPending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input CapResItem, capture failure
    fsmMatrix[11] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{CapFailure, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input CapResItem, capture success
    fsmMatrix[12] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{CapSuccess, Captured},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input DepositReversal
    fsmMatrix[13] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{BatchCapRevReqItem, CapRevPending},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input CapRevResItem, capture reversal failed and batch closed
    fsmMatrix[14] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Closed},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input CapRevResItem, capture reversal failed
    fsmMatrix[15] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{CapRevFailure, Captured},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input CapRevResItem, complete capture reversal
    fsmMatrix[16] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{CompleteCapRevSuccess, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input CapRevResItem, partial capture reversal
    fsmMatrix[17] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{CapRevSuccess, Captured},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input BatchClosed
    fsmMatrix[18] = new int[][] { {NullAction, Reset},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Closed},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Closed},{NullAction, Declined}};

    // block for input ResponseFailed
    fsmMatrix[19] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{DestroyPayment, Reset},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Authorized},{NullAction, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Captured},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input ResetFromPending
    fsmMatrix[20] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Reset},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Authorized},{NullAction, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{NullAction, Captured},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};

    // block for input SETError
    fsmMatrix[21] = new int[][] { {UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AuthResLogErrorDestroyPayment, Reset},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{AuthRevResLogError, Authorized},{CapResLogError, Authorized},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{CapRevResLogError, Captured},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE},{UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE}};
  }


  /**
   * initialState must be 0 to 8, because later lookups use it as a stateTable index.
   */
  public SETPaymentFSM(SETPaymentFSMUser theUser, int initialState) {
    super();
    myState.setState(initialState);
    this.theUser = theUser;
  }

  /**
   * Determine the correct matrix row, based on the input.
   */
  protected int determineInputRow(int input) {
    // The -1 stays for any input not listed below, and using it as a row throws
    // ArrayIndexOutOfBoundsException.
    int index = -1;
    switch (input) {
    case Approve:
      // Row 1 has no accepted cell, so Approve is refused in every state when approvesAllowed() is
      // false.
      if (theUser.approvesAllowed())
        index = 0;
      else
        index = 1;
      break;
    case ApproveReversal:
      index = 6;
      break;
    case Deposit:
      index = 10;
      break;
    case DepositReversal:
      index = 13;
      break;
    // SETError (row 21) is accepted only in the four pending states. It runs a log-error action
    // and returns AuthPending to Reset, AuthRevPending and CapPending to Authorized, and
    // CapRevPending to Captured.
    case SETError:
      index = 21;
      break;
    case AuthRes:
      // The checks run in order and the first true one wins. With authFailure false,
      // depositButNotSale false and depositAndSale true, the row is 4, and AuthPending runs
      // AuthSuccessSale and moves to Captured.
      if (theUser.authFailure())
        index = 2;
      else if (theUser.depositButNotSale())
        index = 3;
      else if (theUser.depositAndSale())
        index = 4;
      else
        index = 5;
      break;
    // BatchClosed (row 18) runs NullAction only in settled states. Captured moves to Closed, while
    // Reset, Authorized, Closed and Declined keep their state. Pending states refuse it.
    case BatchClosed:
      index = 18;
      break;
    case AuthRevRes:
      // The first match wins. A failure (row 7) returns to Authorized, a complete reversal (row 8)
      // goes to Reset, and anything else counts as partial (row 9) and stays Authorized.
      if (theUser.authRevFailure())
        index = 7;
      else if (theUser.completeAuthReversal())
        index = 8;
      else
        index = 9;
      break;
    case CapResItem:
      if (theUser.capFailure())
        index = 11;
      else
        index = 12;
      break;
    case CapRevResItem:
      // capRevFailedBatchClosed is checked before capRevFailed, so a failed reversal whose batch
      // has closed goes to Closed (row 14) rather than back to Captured (row 15).
      if (theUser.capRevFailedBatchClosed())
        index = 14;
      else if (theUser.capRevFailed())
        index = 15;
      else if (theUser.completeCapReversal())
        index = 16;
      else
        index = 17;
      break;
    // Rows 19 and 20 lead to the same next states. They differ only in AuthPending, where
    // ResponseFailed runs DestroyPayment instead of NullAction.
    case ResponseFailed:
      index = 19;
      break;
    case ResetFromPending:
      index = 20;
      break;
    }
    return index;
  }

  /**
   * Reads element 0 of the cell for this row and the state passed in, and gives that action code
   * to theUser. The Integer returned is passed back as is, and an ETillAbortOperation from the
   * user reaches the caller.
   */
  protected Integer performAction(int input, int nextState) throws ETillAbortOperation {
    Integer result = theUser.performAction(fsmMatrix[input][stateTable[nextState]][0]);
    return result;
  }

  protected int getNextState(int input, int currentState) {
    // For every cell that does not accept the input, this is NO_STATE_CHANGE (9).
    int state = stateTable[currentState];
    return fsmMatrix[input][state][1];
  }

  protected int getAction(int input, int currentState) {
    int index = stateTable[currentState];
    return fsmMatrix[input][index][0];
  }

  /**
   * Returns whether the desired state change from the current state is a valid
   * action.
   * 
   * @return boolean If the desired state is a valid state change, it 'true',
   *         else return 'false'.
   */
  public boolean validState(int input) {
    boolean result;
    // An input is valid when its cell holds any action other than UNREACHABLE_STATE_ACTION. For
    // example, Deposit (row 10) is accepted only in Authorized. An input unknown to
    // determineInputRow throws instead of returning false.
    if (getAction(determineInputRow(input), myState.getState()) == UNREACHABLE_STATE_ACTION)
      result = false;
    else
      result = true;
    return result;
  }
}
