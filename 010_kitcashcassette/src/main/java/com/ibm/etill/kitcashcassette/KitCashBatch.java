/*
 * Adapts a framework Batch to the CassetteBatch interface for the kit cash cassette, keeping no
 * database record of its own. Changes are persisted by queuing the batch, its payments or this
 * object on the Supervisor's thread commit point. close sets the batch's status and state and
 * commits, then completes the related orders. With fewer than 50 orders this happens inline,
 * otherwise later through a service-queue work item. markOrdersAsComplete sends an event to every
 * order not already in state 6, then stamps, removes and commits the batch.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.BatchTotalsItem;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.WorkItem;
import com.ibm.etill.kitcashcassette.test.card.KitCashConstants;

import java.sql.Connection;
import java.util.Enumeration;

public class KitCashBatch implements CassetteBatch,
                                     KitCashConstants,
                                     PaymentAPIConstants
{

    /**
     * All batch state lives in this wrapped framework object; this class holds no copy of it.
     */
    private Batch batch;
    private Cassette cassette;

    public KitCashBatch(Cassette cassette, Batch batch) {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.KitCashBatch");
        }
        
        this.batch = batch;
        // The cast makes construction fail with ClassCastException for any cassette that is not a
        // KitCashCassette.
        this.cassette = (KitCashCassette)cassette;
        // The passed batch is changed here so that it may be closed at once.
        batch.setCloseAllowed(true);
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.KitCashBatch");
        }
    }

    public Cassette cassette() {
        return this.cassette;
    }

    /**
     * The three record hooks only trace, because persistence goes through the commit point in the
     * methods below.
     */
    public void createRecord(Connection dbConnection) {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.createRecord");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.createRecord");
        }
        
        // no db update necessary
    }

    public void deleteRecord(Connection dbConnection) {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.deleteRecord");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.deleteRecord");
        }
        
        // no db update necessary
    }

    public void updateRecord(Connection dbConnection) {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.updateRecord");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.updateRecord");
        }
        
        // no db update necessary
    }

    public int getCurrentTakings()
        throws ETillAbortOperation
    {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.getCurrentTakings");
        }
        
        // Adds up getPaymentTotal over every totals item. For example, items of 500 and 250 give
        // 750, and no items give 0. The int sum wraps on overflow.
        Enumeration totalsEnum = batch.getTotals();
        int currentTakings = 0;
        BatchTotalsItem totalsItem = null;
        while (totalsEnum.hasMoreElements()) {
            totalsItem = (BatchTotalsItem)totalsEnum.nextElement();
            // Should we be checking or filtering on the type of payment before
            // adding its value to the current takings?
            int theTotal = totalsItem.getPaymentTotal();
            currentTakings += theTotal;
        }

        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.getCurrentTakings");
        }
       
        return currentTakings;
    }

    public void markOrdersAsComplete()
        throws ETillAbortOperation
    {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.markOrdersAsComplete");
        }
        
        // Each related order is fetched by the batch's merchant number plus the order number.
        Enumeration relatedOrders = batch.getRelatedOrders();
        while (relatedOrders.hasMoreElements()) {
            String orderNumber = (String)relatedOrders.nextElement();
            Order order = Supervisor.retrieveOrder(batch.getMerchantNumber(),
                                                      orderNumber);
            // Orders already in state 6 are skipped. Every other order must carry a
            // KitCashPurchase as its cassette order, or the cast throws, and that purchase
            // receives event 4.
            if (order.getCurrentState() != 6) {
                KitCashPurchase purchase =
                    (KitCashPurchase)order.getCassetteOrder();
                purchase.processEvent(new Integer(4));

            }
        }

        // The batch moves to state 4 only after every order has been handled. It is then
        // timestamped and removed from the Supervisor, and both the batch and this object are
        // committed together.
        batch.setCurrentState(4);
        batch.setTimeClosed(Supervisor.getTimestamp(System.currentTimeMillis()));
        Supervisor.removeBatch(batch);

        // Add to update list for persistence
        Supervisor.getThreadCommitPoint().addToUpdateList(batch);
        Supervisor.getThreadCommitPoint().addToUpdateList(this);
        Supervisor.getThreadCommitPoint().commit();
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.markOrdersAsComplete");
        }
    }

    public String getBatchNumber() {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.getBatchNumber");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.getBatchNumber");
        }
        
        return batch.getBatchNumber();
    }

    public void close()
        throws ETillAbortOperation
    {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.close");
        }
        
        
        // Status 1 and state 3 are committed before any order is touched, so this state is stored
        // even when completion is deferred to the queue.
        batch.setBatchStatus((short)1);
        batch.setCurrentState(3);
        
        // Add to update list for persistence
        Supervisor.getThreadCommitPoint().addToUpdateList(batch);
        Supervisor.getThreadCommitPoint().commit();
        
        // small batches are completed synchronously,
        // larger ones on the service queue
        Enumeration ordersInBatch = batch.getRelatedOrders();
        int ordersToUpdate = 0;
        while(ordersInBatch.hasMoreElements()) {
            ordersToUpdate++;
            ordersInBatch.nextElement();
        }
        
        // For example, 49 orders complete inline before close returns, while 50 or more are handed
        // to the service queue.
        if(ordersToUpdate < 50) {
            markOrdersAsComplete();
        }
        else {
            // The work item later runs markOrdersAsComplete on this same instance. Its getCassette
            // looks the cassette up through Admin by TRACEID instead of using the field.
            Supervisor.addItemToServiceQueue(new WorkItem() {
                
                public void doYourWork()
                throws ETillAbortOperation
                {
                    markOrdersAsComplete();
                }
                
                public Cassette getCassette() {
                    return Admin.getCassetteAdminObject(KitCashCassette.TRACEID).getCassette();
                }
            });
        }
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.close");
        }
    }

    public void addPayment(Payment payment) {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.addPayment");
        }
        
        // The payment and the batch are queued for update but not committed here. They are written
        // when the thread's commit point is next committed.
        batch.addPayment(payment);

        // Add to update list for persistence
        Supervisor.getThreadCommitPoint().addToUpdateList(payment);
        Supervisor.getThreadCommitPoint().addToUpdateList(batch);
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.addPayment");
        }
    }

    public void delete(APIResponse response) throws ETillAbortOperation {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashBatch.delete");
        }
        
        // The batch is removed from the Supervisor, queued for deletion and committed. Only after
        // that succeeds are return codes 0 and 0 set, so if the commit throws, the response is
        // left untouched.
        Supervisor.removeBatch(batch);

        // Add to delete list for persistence
        Supervisor.getThreadCommitPoint().addToDeleteList(batch);
        Supervisor.getThreadCommitPoint().commit();
        response.setReturnCodes((short)0, (short)0);
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashBatch.delete");
        }
    }
}
