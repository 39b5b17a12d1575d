/*
 * Names the states, input event codes and action codes of the credit machine in SETCreditFSM,
 * together with tables that turn state and action numbers into text. States 0 to 5 double as
 * matrix columns. Inputs are the raw event codes that determineInputRow turns into rows, and
 * actions are what the cells hand to SETCreditFSMUser.performAction.
 */
package com.ibm.etill.setcassette.transaction;

/**********************************************************************/
/* states                                                             */
/**********************************************************************/

public interface SETCreditFSMConstants
{
    public static final int               Reset = 0;
    public static final int	CredPending = 1;
    public static final int	Credited = 2;
    public static final int	CredRevPending = 3;
    public static final int	Closed = 4;
    public static final int	Declined = 5;
    /**
     * These two follow the six real states. The matrix uses NO_STATE_CHANGE only in cells whose
     * action is UNREACHABLE_STATE_ACTION.
     */
    public static final int NO_STATE_CHANGE = 6;
    public static final int INVALID_STATE = 7;

    /**
     * Indexed by state number, so entry order must match the values above, from Reset at 0 to
     * INVALID_STATE at 7.
     */
    static String[] stateStrings = new String[] 
	{
	  			   "Reset",                                
		  "CredPending",                                
		  "Credited",                            
		  "CredRevPending",                          
		  "Closed",                            
		  "Declined",
			   "NO_STATE_CHANGE",
		  "INVALID_STATE"
	};

    /**
     * The inputs reuse codes from other tables. CredResItem, CredRevResItem, BatchClosed,
     * ResponseFailed and SETError equal SETConstants message codes. Refund, RefundReversal and
     * ResetFromPending equal REFUND_API, REFUND_REVERSAL_API and RESET_FROM_PENDING in
     * SETFSMConstants.
     */
    public static final int Refund                  = 1203;
    public static final int RefundReversal          = 1206;
    public static final int CredResItem             = 1407;
    public static final int CredRevResItem          = 1408;
    public static final int SETError                = 33;
    public static final int ResetFromPending        = 1300;
    public static final int ResponseFailed          = 1417;
    public static final int BatchClosed             = 1415;
    public static final int INVALID_INPUT           = -1;
    /**********************************************************************/
    /* actions                                                            */
    /*                                                                    */
    /* Explanation of the Actions:                                        */
    /* BatchCredReqItem is a credit which will get processed as part of   */
    /* batch                                                              */
    /*                                                                    */
    /**********************************************************************/
    public static final int               BatchCredReqItem = 0;
    public static final int	BatchCredRevReqItem = 1;
    public static final int	QueueCredRevReq = 2;
    public static final int	NullAction = 3;
    public static final int	CredSuccess = 4;
    public static final int	CredRevSuccess = 5;
    public static final int	CompleteCredRevSuccess = 6;
    public static final int	CredResLogErrorDestroyCredit = 7;
    public static final int	CredRevResLogError = 8;
    public static final int	DestroyCredit = 9;
    public static final int	CredFailure = 10;
    public static final int	CredRevFailure = 11;
    public static final int UNREACHABLE_STATE_ACTION = 12;

    /**
     * Indexed by action number 0 to 12, so an action added above needs its name at the same
     * position here.
     */
    static String[] actionStrings = new String[] 
	{
		 "BatchCredReqItem",        
		 "BatchCredRevReqItem",   
		 "QueueCredRevReq",
		 "NullAction",
		 "CredSuccess",
		 "CredRevSuccess",
		 "CompleteCredRevSuccess",
		 "CredResLogErrorDestroyCredit",
		 "CredRevResLogError",
		 "DestroyCredit",
		 "CredFailure",
		 "CredRevFailure",
		 "UNREACHABLE_STATE_ACTION"
	};

}
