package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.FSM;

/**
 * A table-driven state machine for KitCash orders. For each input row and current state it holds
 * an action and a next state, and it runs the actions through KitCashFSMUser.
 */
public class KitCashFSM extends FSM implements KitCashFSMConstants {

	private KitCashFSMUser theUser;
	private static int[] stateTable = null;
	private static int[][][] fsmMatrix;

	static{
		stateTable = new int[7];
		// Maps each state to its line in fsmMatrix. Every state maps to itself, and the slot for
		// Start is left at 0 by default, so Start also maps to line 0.
		stateTable[1] = 1;
		stateTable[2] = 2;
		stateTable[3] = 3;
		stateTable[4] = 4;
		stateTable[5] = 5;
		stateTable[6] = 6;

		/* fsmMatrix is a 7x7x2 array.  Each row is an input row (see
		   determineInputRow), each line within it a state, and each entry
		   holds the action and the next state.
		 */
		fsmMatrix = new int[7][][];
		fsmMatrix[0] = new int[][]{       /** Receive Payment **/
			{SendInitiationMsg,PaymentRequested},	/** Start State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Requested State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Pending State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Received State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Added to Batch State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Complete **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Error State **/
		}; /** Done with Message to deliver for ReceivePayment **/

		fsmMatrix[1] = new int[][]{       /** KitCashMsg **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Start State **/
			{StartPayment,PaymentPending},	/** Payment Requested State **/
			{ContinuePayment,PaymentPending},	/** Payment Pending State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Received State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Added to Batch State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Complete **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Error State **/
		}; /** Done with Message to deliver for KitCashMsg **/

		fsmMatrix[2] = new int[][]{       /** EndOfConsumerFlow **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Start State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Requested State **/
			{MarkPaymentAsReceived,PaymentReceived},	/** Payment Pending State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Received State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Added to Batch State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Complete **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Error State **/
		}; /** Done with Message to deliver for EndOfConsumerFlow **/

		fsmMatrix[3] = new int[][]{       /** Deposit **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Start State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Requested State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Pending State **/
			{MarkPaymentForDeposit,PaymentAddedToBatch},	/** Payment Received State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Added to Batch State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Complete **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Error State **/
		}; /** Done with Message to deliver for Deposit **/

		fsmMatrix[4] = new int[][]{       /** BatchClosed **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Start State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Requested State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Pending State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Received State **/
			{MarkPaymentAsComplete,PaymentComplete},	/** Payment Added to Batch State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Complete **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Error State **/
		}; /** Done with Message to deliver for BatchClosed **/

		fsmMatrix[5] = new int[][]{       /** Error **/
			{ReportError,ErrorState},	/** Start State **/
			{ReportError,ErrorState},	/** Payment Requested State **/
			{ReportError,ErrorState},	/** Payment Pending State **/
			{ReportError,ErrorState},	/** Payment Received State **/
			{ReportError,ErrorState},	/** Payment Added to Batch State **/
			{ReportError,ErrorState},	/** Payment Complete **/
			{ReportError,ErrorState},	/** Error State **/
		}; /** Done with Message to deliver for Error **/

		fsmMatrix[6] = new int[][]{       /** OrderClosed **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Start State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Requested State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Pending State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Received State **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Payment Added to Batch State **/
			{CloseOrder,PaymentComplete},	/** Payment Complete **/
			{UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE},	/** Error State **/
		}; /** Done with Message to deliver for OrderClosed **/


	}

	public KitCashFSM(KitCashFSMUser pUser,int state){
		super();
		// The starting state is used as given; a value outside 0..6 makes the table lookups throw
		// ArrayIndexOutOfBoundsException.
		myState.setState(state);
		theUser = pUser;
	}

	// Maps an input signal to its row in fsmMatrix.
	protected int determineInputRow(int inputSignal){
		// The signal values are not row numbers (ReceivePayment is 1200 but maps to row 0), so
		// every new signal needs a case here and a row in fsmMatrix.
		int theInputRow = INVALID_INPUT;
		switch(inputSignal){
			case KitCashMsg:
				theInputRow = 1;
				break;
			case EndOfConsumerFlow:
				theInputRow = 2;
				break;
			case Error:
				theInputRow = 5;
				break;
			case BatchClosed:
				theInputRow = 4;
				break;
			case ReceivePayment:
				theInputRow = 0;
				break;
			case Deposit:
				theInputRow = 3;
				break;
			case OrderClosed:
				theInputRow = 6;
				break;
			default:
				break;
		}
		return theInputRow;
	}

	protected Integer performAction(int rowIndex,int curState) throws ETillAbortOperation{
		Integer rc = null;
		// UNREACHABLE_STATE_ACTION matches no case below, so for a forbidden transition rc stays
		// null and no user method is called.
		int action = fsmMatrix[rowIndex][stateTable[curState]][0];
		switch(action){
			case SendInitiationMsg:
				rc = theUser.sendInitiationMsg();
				break;
			case StartPayment:
				rc = theUser.startPayment();
				break;
			case ContinuePayment:
				rc = theUser.continuePayment();
				break;
			case MarkPaymentForDeposit:
				rc = theUser.markPaymentForDeposit();
				break;
			case MarkPaymentAsComplete:
				rc = theUser.markPaymentAsComplete();
				break;
			case MarkPaymentAsReceived:
				rc = theUser.markPaymentAsReceived();
				break;
			case ReportError:
				rc = theUser.reportError();
				break;
			case CloseOrder:
				rc = theUser.closeOrder();
				break;
		}
		return rc;
	}

	protected int getNextState(int rowIndex,int curState){
		int nextState;
		nextState = fsmMatrix[rowIndex][stateTable[curState]][1];
		// NO_STATE_CHANGE (7) is not a real state, so it is swapped for the current state before
		// it is returned.
		if (nextState == NO_STATE_CHANGE)
			nextState = curState;
		return nextState;
	}

	protected int getAction(int rowIndex,int curState){
		int action;
		action = fsmMatrix[rowIndex][stateTable[curState]][0];
		return action;
	}

	public boolean validState(int input){
		// An unknown signal gives INVALID_INPUT (-1), so getAction throws
		// ArrayIndexOutOfBoundsException rather than returning false.
		int rowIndex = determineInputRow(input);
		int curState = myState.getState();
		int action = getAction(rowIndex,curState);
		if (action != KitCashFSMConstants.UNREACHABLE_STATE_ACTION){
			return true;
		}
		return false;
	}
}
