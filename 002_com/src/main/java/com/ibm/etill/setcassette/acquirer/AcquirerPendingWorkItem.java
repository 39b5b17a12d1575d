package com.ibm.etill.setcassette.acquirer;

import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ETillRuntimeException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.transaction.SETBatch;
import com.ibm.etill.setcassette.transaction.SETCredit;
import com.ibm.etill.setcassette.transaction.SETOrder;
import com.ibm.etill.setcassette.transaction.SETPayment;
import com.ibm.etill.setcassette.transaction.SETTransaction;
import com.ibm.etill.setcassette.transaction.SETWorkItem;
import com.ibm.etill.supervisor.Supervisor;

/**
 * This class represents a restart operation for a SET Acquirer
 * that was interrupted.
 **/

final public class AcquirerPendingWorkItem implements SETWorkItem {
    private AcquirerOperation operation;
    
    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
    }


    /**
     * getOperation - Method to return the operation of 
     * the work to be done. 
     * @return the AcquirerOperation contained in the work 
     * related to the incomplete transaction.
     **/
    
    public AcquirerOperation getOperation() {
        return operation;
    }

    // Tells supervisor if this work item was deleted
    private boolean deleted = false;
    
    //Tells supervisor the payment system this work item is for.
    private String paymentSystemName = "SET";

    /**
     * AcquirerPendingWorkItem - Constructor for the creation of the work 
     * item to complete an incomplete transaction of a SET Acquirer.
     * @param theOperation AcquirerOperation that represents the 
     * work item.
     **/
    
    public AcquirerPendingWorkItem(AcquirerOperation theOperation) {
        if (Trace.tracing())
            Trace.trace("Creating an AcquirerPendingWorkItem");
        operation = theOperation;
    }
   
    // Bind a restart order operation.
    private void bindRestartOrderOperation(SETOrder order,
                                SETAcquirer acquirer,
                                AcquirerOrderOperation acquirerOperation)
    {
        // Set-up the FSM operation.
        order.currentAcquirerOperation = acquirerOperation;
            
        // Set-up the current operation batch.
        if (acquirerOperation.currentOperationBatchID != -1) {
            SETBatch currentOperationBatch = (SETBatch)
                            Supervisor.retrieveBatch(
                                    acquirerOperation.merchantName,
                                    acquirer.acquirerProfile.getAccountNumber(),
                                    acquirerOperation.currentOperationBatchID);
            // A batch ID that no longer resolves makes the restart impossible, so it fails rather
            // than continuing without a batch.
            if (currentOperationBatch == null)
                throw new ETillCassetteException();
                    
            order.currentOperationBatch = currentOperationBatch;
        }

        // Set-up the restartedOperation as true.
        acquirerOperation.restartedOperation = true;
    }    

    // Execute the restart order operation.
    private void execute(AcquirerOrderOperation acquirerOperation)
                                    throws ETillRuntimeException {
        Order                       order = null;
        Transaction                 transaction;
        SETOrder                    setOrder;
        SETAcquirer                 setAcquirer;
        Integer                     returnedValue;
        
        // Execute the restart order operation.
        try {
            // Retrieve the order.
            order = PlatformCode.getMyPlatform().myRetrieveOrder(
                                                acquirerOperation.merchantName,
                                                acquirerOperation.orderNumber);
            // A missing order ends the restart as a cassette exception, logged by the handler
            // below.
            if (order == null)
                throw new ETillCassetteException();
            setOrder = (SETOrder)order.cassetteOrder;
            setAcquirer = setOrder.setAcquirer;
            
            // Lock on the acquirer and the order.
            synchronized(setAcquirer) {
                // Acquirer lock is always taken before the order lock; other code taking both
                // should use the same order to avoid deadlock.
                synchronized(order) {
                       
                    // Recover the transaction (1 = payment, 2 = credit).
                    switch(acquirerOperation.transactionType) {
                    case 1:
                        transaction = order.getPayment(
                                                  acquirerOperation.
                                                  transactionNumber);
                        break;
                    
                    case 2:
                        transaction = order.getCredit(
                                                  acquirerOperation.
                                                  transactionNumber);
                        break;
        
                    // Attempted to restart an operation on
                    // an unknown transaction type.
                    default:
                        throw new ETillCassetteException();
                    }
                        
                    // BindOperation to the order.
                    ((SETCassette)order.cassetteOrder.cassette()).bindOperation(
                                                transaction,
                                                acquirerOperation.paymentapiparms,
                                                acquirerOperation.token,
                                                acquirerOperation.protocoldata);
                                                    
                    // Set up the FSM operations.
                    bindRestartOrderOperation(setOrder,setAcquirer,acquirerOperation);
                        
                    switch(acquirerOperation.state) {
                    // Send the request again, chosen by the operation token.
                    case 11:
                    case 13:
                    case 14:
                        // States 11, 13 and 14 rebuild the request from the transaction, so the
                        // token alone picks the send method; a payment token on a credit
                        // transaction would fail the cast and surface as a cassette exception.
                        switch(acquirerOperation.token) {
                        case 1201:
                            returnedValue = setAcquirer.sendAuthReq(
                                             (SETPayment)transaction.cassetteTransaction);
                            break;
                        
                        case 1202:
                            returnedValue = setAcquirer.sendCapReq(
                                             (SETPayment)transaction.cassetteTransaction);
                            break;
                                
                        case 1203:
                            returnedValue = setAcquirer.sendCredReq(
                                             (SETCredit)transaction.cassetteTransaction);
                            break;
                        
                        case 1204:
                            returnedValue = setAcquirer.sendAuthRevReq(
                                             (SETPayment)transaction.cassetteTransaction);
                            break;
                                
                        case 1205:
                            returnedValue = setAcquirer.sendCapRevReq(
                                             (SETPayment)transaction.cassetteTransaction);
                            break;
                                
                        case 1206:
                            returnedValue = setAcquirer.sendCredRevReq(
                                             (SETCredit)transaction.cassetteTransaction);
                            break;
                                
                        default:
                            throw new ETillCassetteException();
                        }
                        break;
                            
                    // Resend the stored request message.
                    case 12:
                    case 15:
                        ((SETTransaction)transaction.cassetteTransaction).setRetryLimit(
                                                   acquirerOperation.getRemainingRetries());
                        returnedValue = setAcquirer.resendSETMessage(
                                           (SETTransaction)transaction.cassetteTransaction,
                                           acquirerOperation.setRequestMessage,
                                           acquirerOperation.PDU);
                        break;
                                
                    // Attempted to restart an operation in 
                    // an unknown state.
                    default:
                        throw new ETillCassetteException();
                    }
                        
                    // Process returned token (if any) of restart operation.                            
                    if (returnedValue != null) {
                         setOrder.processToken(returnedValue);
                    }
                }
            }                       
        } catch(ETillAbortOperation eao) {
            // AcquirerOperation aborted.  No action necessary.
            ;
        } catch(Exception whatsThis) {
            ErrorLog.printStackTrace(whatsThis);
            // Runtime exceptions of the till's own kind pass through unchanged; every other
            // failure becomes a plain cassette exception after its stack is logged.
            if (whatsThis instanceof ETillRuntimeException)
                throw (ETillRuntimeException)whatsThis;
            throw new ETillCassetteException();
        } finally {
            // The order is released on every path, including abort and error, once it was
            // retrieved; it stays null if retrieval itself threw, so nothing is released then.
            if (order != null) 
                Supervisor.releaseOrder(order);
        }
    }
        
    // Execute the restart updateBatch operation.
    private void execute(AcquirerBatchOperation acquirerOperation)
                                    throws ETillRuntimeException {
        SETBatch            batch;
        SETAcquirer         setAcquirer;
        Integer             returnedValue;                    
        
        // Restart the updateBatch operation.
        try {
            // Retrieve the batch.
            batch = (SETBatch)Supervisor.retrieveBatch(
                                    acquirerOperation.merchantName,
                                    acquirerOperation.accountNumber,
                                    acquirerOperation.paymentapiparms.batchID);                                
            if (batch == null)
                throw new ETillCassetteException();
                    
            // Retrieve the account.
            setAcquirer = (SETAcquirer)batch.cassette().retrieveAccount(
                                    acquirerOperation.merchantName,
                                    acquirerOperation.accountNumber);
            if (setAcquirer == null)
                throw new ETillCassetteException();
                    
            // Lock on the acquirer.
            synchronized(setAcquirer) {                      
                            
                // Set-up the update batch operation.
                batch.currentAPIOperation = acquirerOperation.token;
                batch.currentFSMToken = acquirerOperation.FSMToken;
                batch.apiparms = acquirerOperation.paymentapiparms;
                batch.currentAcquirerOperation = acquirerOperation;
                acquirerOperation.restartedOperation = true;
                // The return code is cleared so results left from the interrupted run are not read
                // as results of this restart.
                batch.resetReturnCode();
                        
                // Initiate sending restart the updateBatch request.
                switch(acquirerOperation.state) {
                // Send the request again, chosen by the operation token.
                case 11:
                    switch(acquirerOperation.token) {
                    case 1207:
                        returnedValue = setAcquirer.sendBatchOpen(batch);
                        break;
                            
                    case 1208:
                        // FSM token 3 means the batch totals are requested first.
                        if (batch.currentFSMToken == 3) 
                            returnedValue = setAcquirer.sendBatchTotalsRequest(batch);
                        else
                            returnedValue = setAcquirer.sendBatchClose(batch);
                        break;
                
                    default:
                        throw new ETillCassetteException();
                    }
                    break;
                                
                // Resend the stored request message.
                case 12:
                case 15:
                    returnedValue = setAcquirer.resendBatchAdminMessage(
                                        batch,
                                        acquirerOperation.setRequestMessage,
                                        acquirerOperation.PDU);
                    break;
                                
                // Attempted to restart an operation in 
                // an unknown state.
                default:
                    throw new ETillCassetteException();
                }
                        
                // Process the response.
                if (returnedValue != null) {
                    switch(acquirerOperation.token) {
                    case 1207:
                        batch.processOpenBatchResponse(returnedValue);
                        break;
                                    
                    case 1208:
                        // With FSM token 3 the totals response is handled first; a nonzero primary
                        // return code stops here without sending the close.
                        if (batch.currentFSMToken == 3) {
                            if (batch.processBatchTotalsResponse(
                                        returnedValue).getPrimaryRC().getReturnCode() != 0) 
                                break;
                            // The token moves to 2 before sending the close, so the batch records
                            // that totals are done if this send is interrupted too.
                            batch.currentFSMToken = 2;
                            returnedValue = setAcquirer.sendBatchClose(batch);
                        }
                        // The close may return null, in which case no close response is processed.
                        if (returnedValue != null)
                            batch.processCloseBatchResponse(returnedValue);
                        break;
                                            
                    default:
                        throw new ETillCassetteException();
                    }
                }
            }
        } catch(Exception whatsThis) {
            ErrorLog.printStackTrace(whatsThis);
            if (whatsThis instanceof ETillRuntimeException)
                throw (ETillRuntimeException)whatsThis;
            throw new ETillCassetteException();
        }
    }                            
    
    /**
     * doYourWork - method that drives the operation
     * related to this work item.
     **/
    
    public void doYourWork() {
        // A deleted item does nothing, even when the Supervisor still runs it.
        if(isDeleted())
            return;
        
        // Determine the type of operation to complete.
        if (operation instanceof AcquirerOrderOperation) 
            execute((AcquirerOrderOperation)operation);
        else if (operation instanceof AcquirerBatchOperation)
            execute((AcquirerBatchOperation)operation);
        else
            throw new ETillCassetteException();
    }
    
    /**
     * delete - sets the work item to be
     * deleted by the Supervisor on the next run of the work item.
     **/
    
    public void delete() {
        deleted = true;
    }
    
    /**
     * isDeleted answers whether this work item has 
     * yet been deleted.
     * @return boolean indicating whether this work item has 
     * been deleted.
     **/
    
    public boolean isDeleted() {
        return deleted;
    }
    
    /**
     * getPaymentSystemName - Method to return the payment system
     * this work item is for.
     * @return Name of the payment system this work
     * item is operating against.
     **/
    
    public String getPaymentSystemName() {
        return paymentSystemName;
    }
}
