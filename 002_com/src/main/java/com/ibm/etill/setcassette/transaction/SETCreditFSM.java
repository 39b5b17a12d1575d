/*
 * Drives one credit through a table-driven state machine. Each incoming event code becomes a
 * matrix row, the current state picks a column, and the cell gives both the action to run and the
 * state to move to. The class plugs into the FSM base class through determineInputRow,
 * performAction, getNextState and getAction. The work itself and the response checks are delegated
 * to the SETCreditFSMUser given at construction. For the two response inputs the row depends on
 * asking that user whether the credit or reversal failed, so the user's answers must describe the
 * response being processed before the input arrives.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.supervisor.FSM;

/**
 * Package-private, so only this package can build one. The two static tables are shared by every
 * instance, and each instance keeps only its user and the state inherited from FSM, so many
 * credits can run from the same matrix. The matrix has 11 input rows, each with one cell per state
 * column.
 */
class SETCreditFSM          // FSM
extends FSM
implements SETCreditFSMConstants
{

    /*===================================================*/
    /* instance fields                                   */
    /*===================================================*/
    private SETCreditFSMUser   theUser;

    /*================================================================*/
    /* initialization of the state table object                       */
    /*================================================================*/
	private static int[] stateTable = 
 		{

            0,    /* Reset                        */
            1,    /* CredPending                  */
            2,    /* Credited                     */
            3,    /* CredRevPending               */
            4,    /* Closed                       */
            5    /* Declined                     */

        };

    /*================================================================*/
    /* initialization of the FSM matrix object                        */
    /* rows are inputs, columns are states, cells {action, next state}*/
    /*================================================================*/
    private static int[][][]
          fsmMatrix = new int[][][] 
                              {
                                          /* 0: Refund */
                                      {
                                          /* Reset */
                                        { BatchCredReqItem,        CredPending },
                                          /* CredPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { BatchCredReqItem,        CredPending }
                                        },
                                          /* 1: CredResItem, credit failed */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { CredFailure,             Declined },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        },
                                          /* 2: CredResItem, credit succeeded */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { CredSuccess,             Credited },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        },
                                          /* 3: RefundReversal */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Credited */
                                        { BatchCredRevReqItem,     CredRevPending },
                                          /* CredRevPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        },
                                          /* 4: CredRevResItem, reversal failed */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { CredRevFailure,          Credited },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        },
                                          /* 5: CredRevResItem, complete reversal */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { CompleteCredRevSuccess,  Reset },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        },
                                          /* 6: CredRevResItem, partial reversal */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { CredRevSuccess,          Credited },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        },
                                          /* 7: BatchClosed */
                                      {
                                          /* Reset */
                                        { NullAction,              Reset },
                                          /* CredPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Credited */
                                        { NullAction,              Closed },
                                          /* CredRevPending */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Closed */
                                        { NullAction,              Closed },
                                          /* Declined */
                                        { NullAction,              Declined }
                                        },
                                          /* 8: ResponseFailed */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { DestroyCredit,           Reset },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { NullAction,              Credited },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        },
                                          /* 9: ResetFromPending */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { NullAction,              Reset },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { NullAction,              Credited },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        },
                                          /* 10: SETError */
                                      {
                                          /* Reset */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredPending */
                                        { CredResLogErrorDestroyCredit, Reset },
                                          /* Credited */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* CredRevPending */
                                        { CredRevResLogError,      Credited },
                                          /* Closed */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE },
                                          /* Declined */
                                        { UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE }
                                        }
                              }; 

    /*================================================================*/
    /* constructor                                                    */
    /*================================================================*/
    public 
    SETCreditFSM (    SETCreditFSMUser  user,
                                int              initialState)
    {
        // myState is not declared here; it comes from FSM and is set only after the base
        // constructor has run.
        super();
        // initialState must be one of Reset 0 to Declined 5, because every lookup indexes
        // stateTable, which has only those six entries, with the current state. For example, a
        // credit can be rebuilt directly in Credited rather than starting at Reset.
        myState.setState (initialState);
        // The user supplies every action and every failure check, so it must be non-null before
        // any input is processed. Both determineInputRow and performAction dereference it.
        theUser = user;
    }

    /*================================================================*/
    /* determineInputRow (int inputValue)                             */
    /*================================================================*/
    protected int determineInputRow (int input)
    {
        // The row stays -1, the value of INVALID_INPUT, for any input not matched below. Callers
        // index fsmMatrix with the row directly, so only the listed inputs may be passed. Any
        // other input makes the lookup throw ArrayIndexOutOfBoundsException, and validState throws
        // as well.
        int  inputRow = -1;
        
        // Maps scattered event codes, such as Refund 1203 or SETError 33, onto the dense row
        // indexes 0 to 10 that fsmMatrix is built on. The order of the cases does not matter; only
        // the row each case assigns does.
        switch(input)
        {
            // A new credit is accepted from Reset and also from Declined, so a declined credit can
            // be issued again. In both states it runs BatchCredReqItem and then waits in
            // CredPending.
            case Refund:
                inputRow = 0;
                break;
            // Both inputs undo a pending step. Row 8 runs DestroyCredit on a pending credit and
            // returns to Reset, while row 9 returns to Reset with NullAction. From CredRevPending,
            // both rows go back to Credited without action.
            case ResponseFailed:
                inputRow = 8;
                break;
            case ResetFromPending:
                inputRow = 9;
                break;
            // An error message is accepted only while a request is outstanding. From CredPending
            // it logs, destroys the credit and returns to Reset; from CredRevPending it logs and
            // returns to Credited.
            case SETError:
                inputRow = 10;
                break;
            // The row for a credit response comes from asking the user, so credFailure must
            // already reflect this response. In CredPending, a failed response gives row 1, action
            // CredFailure and state Declined, while a successful one gives row 2, CredSuccess and
            // Credited.
            case CredResItem:
                if (theUser.credFailure())
                    inputRow = 1;
                else
                    inputRow = 2;
                break;
            // Failure is tested first, so completeRefundReversal is consulted only for a
            // successful reversal. A full reversal, row 5, runs CompleteCredRevSuccess and returns
            // to Reset. A partial one, row 6, runs CredRevSuccess and stays Credited, and a
            // failure, row 4, also returns to Credited.
            case CredRevResItem:
                if (theUser.credRevFailure())
                    inputRow = 4;
                else
                    if (theUser.completeRefundReversal())
                        inputRow = 5;
                    else
                        inputRow = 6;
                break;
            // A batch close is accepted in every state that has no request outstanding, and runs
            // nothing in any of them. Credited becomes Closed, while Reset, Closed and Declined
            // keep their state.
            case BatchClosed:
                inputRow = 7;
                break;
            // A reversal is accepted only from Credited, where it runs BatchCredRevReqItem and
            // moves to CredRevPending. Once Closed, the credit can no longer be reversed.
            case RefundReversal:
                inputRow = 3;
                break;
       }
       return inputRow;
    }

    /*================================================================*/
    /* performAction (int inputRow, int currentState)                 */
    /*================================================================*/
    protected Integer performAction (int inputRow, int currentState) throws ETillAbortOperation 
    {
        // Looks up the action code for the current cell and hands it to the user, whose Integer
        // result goes back to the base class. The state change is not applied here but read
        // separately through getNextState. An ETillAbortOperation thrown by the user propagates
        // unchanged.
        return theUser.performAction (fsmMatrix[inputRow][stateTable[currentState]][0]);
    }

    /*================================================================*/
    /* getNextState (int inputRow, int currentState)                  */
    /*================================================================*/
    protected int getNextState (int inputRow, int currentState)
    {
        // stateTable maps a state number to its matrix column. Here it is the identity 0 to 5, so
        // Credited 2 reads column 2, and a state outside that range throws
        // ArrayIndexOutOfBoundsException.
        int stateIndex = stateTable[currentState];
        // Slot 1 of the cell holds the next state. Cells whose action is UNREACHABLE_STATE_ACTION
        // hold NO_STATE_CHANGE, 6, which names no real state.
        return fsmMatrix[inputRow][stateIndex][1];
    }

    /*================================================================*/
    /* getAction (int inputRow, int currentState)                     */
    /*================================================================*/
    protected int getAction (int inputRow, int currentState)
    {
        // Performs the same lookup as getNextState but returns slot 0, the action code, without
        // running it. This lets validState test a transition without invoking the user's
        // performAction.
        int stateIndex = stateTable[currentState];
        return fsmMatrix[inputRow][stateIndex][0];
    }

    /*================================================================*/
    /* validState (int input)                                         */
    /* checks if the input is valid for the current state.            */
    /*================================================================*/
	public boolean validState(int input)
	{
		// The row is worked out first, so for CredResItem or CredRevResItem this still calls the
		// user's failure checks. For example, in Credited, RefundReversal gives row 3 and
		// BatchCredRevReqItem, so it is valid, while Refund gives row 0 and
		// UNREACHABLE_STATE_ACTION.
		int action = getAction(determineInputRow(input), myState.getState());

		// Only the action is checked. Every cell whose action differs from
		// UNREACHABLE_STATE_ACTION also names one of the six real states, so a valid input always
		// leads to a real state.
		if (action == UNREACHABLE_STATE_ACTION)
			return false;
		else
			return true;
	}

}
