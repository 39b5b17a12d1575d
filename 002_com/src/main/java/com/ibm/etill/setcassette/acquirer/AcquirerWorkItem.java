package com.ibm.etill.setcassette.acquirer;

import com.ibm.etill.ETill;
import com.ibm.etill.log.Trace;
import com.ibm.etill.setcassette.transaction.SETWorkItem;
import com.ibm.etill.supervisor.TimeableTransaction;

import java.util.Date;

/**
 * This class represents the work needed to be performed
 * for a SET Acquirer.
 **/

final public class AcquirerWorkItem implements SETWorkItem {
    private SETAcquirer acquirer;
    
    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
    }              


    /**
     * getAcquirer - Method to return the SET Acquirer of the
     * work needed to be done. 
     * @return the SETAcquirer associated to the
     * work related to this item.
     **/
    
    public SETAcquirer getAcquirer() {
        return acquirer;
    }

    // Tells supervisor if this work item was deleted
    private boolean deleted = false;
    
    //Tells supervisor the payment system this work item is for.
    private String paymentSystemName = "SET";
    
    /**
     * AcquirerWorkItem - Constructor for the work item 
     * related to a SET Acquirer.
     * @param theAcquirer The SETAcquirer represented by 
     * the work item being created.
     **/
    
    public AcquirerWorkItem(SETAcquirer theAcquirer) {
        if (Trace.tracing())
            Trace.trace(
             new StringBuffer("Creating an AcquirerWorkItem for acquirer ").append(
                theAcquirer.toString()).toString());
        acquirer = theAcquirer;
    }
    
    /**
     * doYourWork - Method that drives the operation needed
     * from the work item.  In this instance, the work item
     * should add itself back to the timer thread.
     **/
    
    public void doYourWork() {
        
        // A deleted item neither changes the acquirer nor re-queues itself, which ends its timer
        // cycle.
        if (isDeleted())
            return;
        
        if (Trace.tracing())
            Trace.trace("AcquirerWorkItem->doYourWork has started");
        
      	//
        // Add self to list for next call
        //
        boolean[] isIn = new boolean[1];
        long timeForTransition = 0;
        timeForTransition = acquirer.getNextTransition(isIn);
        
        // The acquirer is only opened or closed when its state disagrees with the schedule, so
        // repeated runs leave a correct state unchanged.
        if (acquirer.isOpen() && !isIn[0])
        {
            //
            // time to close shop
            //
            if (Trace.tracing())
                Trace.trace(
                    new StringBuffer("AcquirerWorkItem->closing the Acquirer ").append(
                     acquirer.acquirerProfile.getAccountNumber()).toString());
            acquirer.close();
        } else if (!acquirer.isOpen() && isIn[0]) {
            //
            //time to open shop
            //
            if (Trace.tracing())
                Trace.trace(
                 new StringBuffer("AcquirerWorkItem->opening the Acquirer ").append(
                 acquirer.acquirerProfile.getAccountNumber()).toString());
            acquirer.open();
        }
        
        // A transition time of 0 means no further transition, so the item is not re-queued and the
        // cycle ends here.
        if (timeForTransition != 0) {
            if (Trace.tracing())
                Trace.trace(
                 new StringBuffer("AcquirerWorkItem->Queueing an AcquirerWorkItem for acquirer ").append(
                 acquirer.toString()).toString());
        
            Date nextTime = new Date(timeForTransition);
            if (Trace.tracing())
                Trace.trace(
                 new StringBuffer("AcquirerWorkItem->The next transition will occur on ").append(
                 nextTime.toString()).toString());
            
            // The item re-queues itself, so it keeps running until deleted or until no next
            // transition is returned.
            ETill.tillTimerThread().addItemToList(new TimeableTransaction(this, timeForTransition));
        }
        if (Trace.tracing())
            Trace.trace("AcquirerWorkItem->doYourWork has completed");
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
