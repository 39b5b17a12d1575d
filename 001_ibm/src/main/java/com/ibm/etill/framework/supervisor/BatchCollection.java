/*
 * Keeps framework batches in a reference-counted Cache with a target size of 20, keyed by
 * BatchKey. It also indexes, per merchant, account and payment system, the batches that were in
 * state 0 or 1 when added. put files a batch into both structures, get and release bracket each
 * use, and remove forces the batch out of the cache and the index. Every method except the
 * constructor is synchronized on this instance, so the unlocked Cache is only touched under that
 * lock.
 */
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.FrameworkBatch;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  This class is used to maintain a collection of batches.  All 
 *  Framework batches are stored here.
 **/
public final class BatchCollection {

    private static final String COPYRIGHT    = " Licensed Materials - Property of Acme (c) Copyright Acme Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";

    private Cache                 batchCache;
    /**
     * Maps a BatchForAccountKey to a Hashtable of batch number to batch. Entries leave it only
     * through remove; eviction from batchCache does not touch it.
     */
    private Hashtable             openBatchForAccountCache;

    public BatchCollection() {
        this.batchCache                = new Cache(20);
        this.openBatchForAccountCache  = new Hashtable();
    }
    
    /**
     * Get the batch specified by batchKey, mark it busy and return a reference
     * to its object.
     **/
    synchronized public FrameworkBatch get(BatchKey  batchKey) {
        Trace.traceDebug("MPF",  "The batch to be obtained by BatchCollection.get():\n"  +  batchKey.toString());
        // A hit raises the entry's reference count, so each successful get must be matched by a
        // release or the entry can never be evicted.
        FrameworkBatch batch  =  (FrameworkBatch)this.batchCache.get(batchKey);
        if (batch != null) {
            PaymentServerThread.getBoundObjectList().obtainBatch(batch);
        }
        return batch;
    }
    
    /**
     * Release the batch entry for batchKey
     **/
    synchronized public void release(BatchKey batchKey)  {
        Trace.traceDebug("MPF",  "The batch to be released by BatchCollection.release():\n"  +  batchKey.toString());
        // Drops one reference; a batch already forced leaves the cache when its count reaches
        // zero, and the cache may be trimmed back to 20 here.
        this.batchCache.release(batchKey);
    }
    
    /**
     * Force the batch entry for batchKey
     **/
    synchronized public void remove(BatchKey batchKey) {
        Trace.traceDebug("MPF",  "The batch to be forced by BatchCollection.remove():\n"  +  batchKey.toString());
        // force throws ETillFrameworkException for an absent key, so batch is not null below; it
        // returns the batch whether the entry is removed now or on its last release.
        FrameworkBatch  batch  =  (FrameworkBatch)this.batchCache.force(batchKey);
        PaymentServerThread.getBoundObjectList().obtainBatch(batch);
        // Built in the same positional order as in put, so it finds the table put created; a batch
        // not in that table is left alone.
        Hashtable openBatches  =  (Hashtable)this.openBatchForAccountCache.get( new BatchForAccountKey(batch.getMerchantNumber(), batch.getAccountNumber(),  batch.getPaymentSystemName()));
        if (openBatches != null) {
            openBatches.remove(batch.getBatchNumber());
        }
    }
    
    /**
     * Add a new (merchant, batch) pair to the collection.
     **/
    synchronized public void put(BatchKey batchKey, FrameworkBatch batch) {
        Trace.traceDebug("MPF",  "The new batch to be added by BatchCollection.put():\n"  +  batchKey.toString());
        // Throws ETillFrameworkException if this key already has a referenced entry; a full cache
        // first tries to evict one unreferenced entry.
        this.batchCache.put(batchKey,  batch);
        
        switch (batch.getCurrentState()) {
            case 3 :
            case 4 :  {
                PaymentServerThread.getBoundObjectList().obtainBatch(batch);
                break;
            }
        }
        
        // Only the state at put time counts; a later state change is not reflected in the index.
        switch (batch.getCurrentState()) {
            case 0 :
            case 1 : {
                BatchForAccountKey  keyForOpenBatchesForAccount  =  new BatchForAccountKey(batch.getMerchantNumber(), batch.getAccountNumber(), batch.getPaymentSystemName());
                Hashtable           openBatches  =  (Hashtable)this.openBatchForAccountCache.get(keyForOpenBatchesForAccount);
                if (openBatches == null) {
                    openBatches = new Hashtable();
                    this.openBatchForAccountCache.put(keyForOpenBatchesForAccount, openBatches);
                }
                // Keyed by batch number, so a second batch with the same number for the same
                // account replaces the first.
                openBatches.put(batch.getBatchNumber(), batch);
                break;
            }
        }
    }
    
    /**
     * Returns the live inner table, not a copy; an account with no open batches gets a new empty
     * table that is not stored.
     */
    synchronized public Hashtable batchesForAccount(String nameOfMerchant,  String paymentSystemName,  String accountNumber) {  
        Vector      allBatches  = new Vector();
        
        BatchForAccountKey  keyForOpenBatchesForAccount  =  new BatchForAccountKey(nameOfMerchant, accountNumber, paymentSystemName);
        Hashtable           returnTable   =  (Hashtable)this.openBatchForAccountCache.get(keyForOpenBatchesForAccount);
        if (returnTable==null) {
            return new Hashtable(10);
        }
        else {
            return returnTable;
        }
    }
    
    /**
     * Scans every open batch in the index and collects those whose account number matches into a
     * new Vector, which is empty when none match.
     */
    synchronized Vector batchesForAccount(String accountNumber) {
        Vector      returnVector  =  new Vector();
        Enumeration openBatchesEnum ;
        
        Enumeration accountHashElements  =  this.openBatchForAccountCache.elements();
        while (accountHashElements.hasMoreElements()) {
            Hashtable batches =  (Hashtable) accountHashElements.nextElement();
            openBatchesEnum =  batches.elements();
            while (openBatchesEnum.hasMoreElements()) {
                FrameworkBatch batch  =  (FrameworkBatch)openBatchesEnum.nextElement();
                if (batch.getAccountNumber().equals(accountNumber)) {
                    returnVector.addElement(batch);
                }
            }
        }
        return returnVector;
    }
    
    /**
     * Same full scan, but the first argument must also equal the batch's merchant name.
     */
    synchronized Vector batchesForAccount(String  merchantNumber,String accountNumber){
        Vector      returnVector  =  new Vector();
        Enumeration openBatchesEnum ;
        
        Enumeration accountHashElements  =  this.openBatchForAccountCache.elements();
        while (accountHashElements.hasMoreElements()) {
            Hashtable batches =  (Hashtable) accountHashElements.nextElement();
            openBatchesEnum =  batches.elements();
            while (openBatchesEnum.hasMoreElements()) {
                FrameworkBatch batch  =  (FrameworkBatch)openBatchesEnum.nextElement();
                if (  batch.getAccountNumber().equals(accountNumber) &&   batch.getMerchantName().equals(merchantNumber )    ) {
                    returnVector.addElement(batch);
                }
            }
        }
        return returnVector;
    }
    /**
     * This is the key for the hashtable that keeps track which batches are open for each account.
     */
    private static final class BatchForAccountKey extends GenericKey {
        static final long serialVersionUID = 9093465980716236005L;
        
        /**
         * Values are stored by position; this class passes merchant, account number, then payment
         * system name, and GenericKey compares keys position by position.
         */
        public BatchForAccountKey(String nameOfMerchant,  String paymentSystemName,  String accountNumber) {
            keys =  new Vector(3,0);
            keys.addElement(nameOfMerchant);
            keys.addElement(paymentSystemName);
            keys.addElement(accountNumber);
            
            // The key values are fixed after construction, so the hash is computed once.
            hashcodeValue  = calculateHashCode();
        }
    }
}
