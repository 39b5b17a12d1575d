package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.payapi.ETillAbortOperation;

/**
 * Transitions user entry points into the FSM for SETPayment.
 * These methods take SET Payment signals and perform
 * the appropriate routing/conditions required.
 */
interface SETPaymentFSMUser {
    /**
     * Runs the action constant picked from the matrix; exceptions propagate to the FSM caller.
     */
    public Integer performAction(int action) throws ETillAbortOperation;

    /**
     * Predicates are queried only while determineInputRow resolves AuthRes, AuthRevRes,
     * CapResItem, CapRevResItem or Approve, and their order of evaluation matters there.
     */
    public boolean authFailure(); 
    public boolean depositAndSale(); 
    public boolean authRevFailure(); 
    public boolean completeAuthReversal();
    public boolean capFailure();
    public boolean capRevFailedBatchClosed();
    public boolean completeCapReversal();
    public boolean depositButNotSale();
    public boolean capRevFailed();
    public boolean approvesAllowed(); 

}
