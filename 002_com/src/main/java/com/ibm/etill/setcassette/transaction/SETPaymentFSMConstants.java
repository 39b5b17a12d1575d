/*
 * Declares the payment state machine's codes: nine states whose values double as table columns,
 * two sentinel state values, twelve inputs, and twenty-two actions plus an unreachable marker.
 * Name arrays are indexed by state and action value.
 */
package com.ibm.etill.setcassette.transaction;

/**
 * Defines states, actions and inputs for SETPaymentFSM
 */
public interface SETPaymentFSMConstants 
    {

    // Defined states for SETPAymentFSM.  
    static final int Reset          = 0;
    static final int AuthPending    = 1;
    static final int Authorized     = 2;
    static final int AuthRevPending = 3;     
    static final int CapPending     = 4;
    static final int Captured       = 5;
    static final int CapRevPending  = 6;
    static final int Closed         = 7;
    static final int Declined       = 8;
    /**
     * Placed after Declined (8), so the real states keep the range 0 to 8 that stateTable covers.
     * These two values are never columns.
     */
    static final int NO_STATE_CHANGE= 9;      
    static final int INVALID_STATE  = 10;

    /**
     * One name per value 0 to 10. For example stateStrings[Captured] is the entry at index 5.
     */
    public static final String stateStrings[] = { "Reset",
                                "AuthPending",
                                "Authorized",
                                "AuthRevPending",
                                "CapPending",
                                "Captured",
                                "CapRevPending",
                                "Closed",
                                "Declined",
                                "NO_STATE_CHANGE",
                                "INVALID_STATE" };

    // Inputs to SETPaymentFSM
        static final int Approve = 1201;
        /**
         * Approve (1201) and Deposit (1202) equal the order codes ApproveAPI and DepositAPI, and
         * BatchClosed (1415) equals BatchCloseComplete. AuthRes, AuthRevRes, CapResItem,
         * ResponseFailed and SETError match their order namesakes.
         */
        static final int ApproveReversal = 1204;
        static final int Deposit = 1202;
        static final int DepositReversal = 1205;
        static final int AuthRes = 8;
        static final int AuthRevRes = 10;
        static final int CapResItem = 1405;
        static final int CapRevResItem = 1406;
        static final int BatchClosed = 1415;
        static final int ResponseFailed = 1417;
        static final int ResetFromPending = 1300;
        static final int SETError = 33;

    // Actions taken in SETPaymentFSM.  Used as: theUser.performAction(index).
        static final int INVALID_INPUT = -1;
        /**
         * Action codes are contiguous from 0, so they index actionStrings. INVALID_INPUT (-1) has
         * no name.
         */
        static final int SendAuthReq = 0;
        static final int SendAuthRevReq = 1;
        static final int NullAction = 2;
        static final int AuthSuccess = 3;
        static final int AuthRevSuccess = 4;
        static final int CapSuccess = 5;
        static final int CapRevSuccess = 6;
        static final int BatchCapReqItem = 7;
        static final int BatchCapRevReqItem = 8;
        static final int AuthSuccessDeposit = 9;
        static final int AuthResLogErrorDestroyPayment = 10;
        static final int AuthRevResLogError = 11;
        static final int CapResLogError = 12;
        static final int CapRevResLogError = 13;
        static final int DestroyPayment = 14;
        static final int CompleteAuthRevSuccess = 15;
        static final int AuthSuccessSale=16; 
        static final int AuthFailure=17; 
        static final int CapFailure=18; 
        static final int AuthRevFailure=19; 
        static final int CapRevFailure=20;
        static final int CompleteCapRevSuccess = 21; 
        
        
        // when an unreachable action is requested, this constant
        // will be returned
        static final int UNREACHABLE_STATE_ACTION = 22;
        /**
         * Twenty-three names for codes 0 to 22, in code order. For example CompleteCapRevSuccess
         * is the entry at index 21.
         */
        public static final String actionStrings[] = { "SendAuthReq",
                                    "SendAuthRevReq",
                                    "NullAction",
                                    "AuthSuccess",
                                    "AuthRevSuccess",
                                    "CapSuccess",
                                    "CapRevSuccess",
                                    "BatchCapReqItem",
                                    "BatchCapRevReqItem",
                                    "AuthSuccessDeposit",
                                    "AuthResLogErrorDestroyPayment",
                                    "AuthRevResLogError",
                                    "CapResLogError",
                                    "CapRevResLogError",
                                    "DestroyPayment",
                                    "CompleteAuthRevSuccess",
                                    "AuthSuccessSale",
                                    "AuthFailure" ,
                                    "CapFailure"  ,
                                    "AuthRevFailure",
                                    "CapRevFailure",
                                    "CompleteCapRevSuccess",
                                    "UNREACHABLE_STATE_ACTION" };
    }
