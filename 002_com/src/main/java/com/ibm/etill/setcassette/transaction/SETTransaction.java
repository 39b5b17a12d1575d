package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.cassette.CassetteTransaction;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.supervisor.TokenProcessor;

/**
 * Combines cassette transaction and token processing for SET messages.
 */
public interface SETTransaction extends CassetteTransaction, TokenProcessor 
{
    /**
     * Return the Transaction object for this SET Transaction.
     */
    public Transaction myTransaction();
    
    /**
     * Return the SETOrder associated with the transaction.
     */    
    public SETOrder getSETOrder();
    
    /**
     * Sets the retry limit to the passed in value.
     * 
     * @param retryLimit The amount of (additional) times the transaction
     *      should attempt processing.
     */ 
    public void setRetryLimit(int retryLimit);

    /**
     * Gets the retry limit for this transaction.
     * 
     * @return The current retry limit for this transaction.
     * @see #setRetryLimit
     */
    public int getRetryLimit();

    /**
     * Set this transaction to be retried depending on the current
     * retry limit.
     *
     * @return If the retry succeeded.
     */
    public boolean retryTransaction();

    /**
     * Tell the transaction manager underneath to remove the transaction.
     *
     * @return true if the transaction was able to be removed.
     */
    public boolean removeTransaction();
    
    /**
     * Mark the transaction as removable.
     */
    public void setTransactionRemovable();

    /**
     * Retrieve the SETTransaction from the database.
     */
    public boolean retrieveSETTransaction();

    /**
     * The meaning of the state value and the batch IDs is defined by implementers.
     */
    public int getState();
    /**
     * Takes no argument; the implementer derives the new state itself.
     */
    public void setState();
    /**
     * Initial and final batch IDs are reported separately, so one transaction can touch two
     * batches.
     */
    public int getInitialBatchID();
    public int getFinalBatchID();
    
    /**
     * Register the transaction in the database list.
     */
    public void addToDatabaseList();
    
}
