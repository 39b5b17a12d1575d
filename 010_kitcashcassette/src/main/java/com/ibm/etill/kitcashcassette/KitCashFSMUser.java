/*
 * Callbacks that KitCashFSM invokes, one per action code, when a transition fires; each returned
 * Integer becomes performAction's result.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

public interface KitCashFSMUser {

	/**
	 * KitCashFSM dispatches to the named methods below rather than to this code-based method.
	 */
	public Integer performAction(int action) throws ETillAbortOperation;
	
	public Integer sendInitiationMsg() throws ETillAbortOperation;
	public Integer startPayment() throws ETillAbortOperation;
	public Integer continuePayment() throws ETillAbortOperation;
	public Integer markPaymentForDeposit() throws ETillAbortOperation;
	public Integer markPaymentAsComplete() throws ETillAbortOperation;
	public Integer markPaymentAsReceived() throws ETillAbortOperation;
	public Integer reportError() throws ETillAbortOperation;
	public Integer closeOrder() throws ETillAbortOperation;

}
