/*
 * Integer codes for the states, input signals and actions that fill the KitCash state machine's
 * transition table, with name arrays whose positions match the state and action codes.
 */
package com.ibm.etill.kitcashcassette;

public interface KitCashFSMConstants {

	// STATES
	public static final int Start = 0;
	public static final int PaymentRequested = 1;
	public static final int PaymentPending = 2;
	public static final int PaymentReceived = 3;
	public static final int PaymentAddedToBatch = 4;
	public static final int PaymentComplete = 5;
	public static final int ErrorState = 6;
	/**
	 * getNextState swaps this value for the current state, so a cell holding it keeps the state.
	 */
	public static final int NO_STATE_CHANGE = 7;

	public static final String stateStrings[] = {"Start","PaymentRequested",
					"PaymentPending","PaymentReceived","PaymentAddedToBatch",
					"PaymentComplete","ErrorState","NO_STATE_CHANGE","INVALID_STATE"};

	// INPUT SIGNALS
	public static final int ReceivePayment = 1200;
	/**
	 * Signal codes are not contiguous, so determineInputRow maps each to a matrix row; Deposit,
	 * 1202, becomes row 3.
	 */
	public static final int KitCashMsg = 1;
	public static final int EndOfConsumerFlow = 2;
	public static final int Error = 3;
	public static final int Deposit = 1202;
	public static final int BatchClosed = 4;
	public static final int OrderClosed = 1221;
	public static final int INVALID_INPUT = -1;

	// ACTIONS
	public static final int SendInitiationMsg = 0;
	public static final int StartPayment = 1;
	public static final int ContinuePayment = 2;
	public static final int MarkPaymentForDeposit = 3;
	public static final int MarkPaymentAsComplete = 4;
	public static final int MarkPaymentAsReceived = 5;
	public static final int ReportError = 6;
	public static final int CloseOrder = 7;
	/**
	 * Cells holding this have no action: validState returns false and performAction returns null.
	 */
	public static final int UNREACHABLE_STATE_ACTION = 8;	

	public static final String actionStrings[] = {"SendInitiationMsg",
					"StartPayment","ContinuePayment","MarkPaymentForDeposit",
					"MarkPaymentAsComplete","MarkPaymentAsReceived","ReportError",
					"CloseOrder","UNREACHABLE_STATE_ACTION"};

}
