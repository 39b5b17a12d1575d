package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.payapi.ETillAbortOperation;

/**
 * Transitions user entry points into the FSM for SETOrder.
 * These methods take SET order/message signals and perform
 * the appropriate SET related processing/routing required.
 */
interface SETOrderFSMUser {
    /**
     * Receives one of the action constants from SETOrderFSMConstants and runs that step; the
     * returned Integer goes back to the FSM unchanged.
     */
    public Integer performAction(int action) throws ETillAbortOperation;
    /**
     * The remaining predicates choose between alternative rows for a single input.
     */
    public boolean IsMessageDuplicate(); 
    public boolean IsAutoAuth(); 
    public boolean IsOrderRejected(); 
    public boolean IsErrorResponseRequired(); 
    public boolean NoPaymentsClosed(); 
    public boolean IsWalletError(); 
    public boolean approvesAllowed(); 
    public boolean doesXidMatch(); 
    
}
