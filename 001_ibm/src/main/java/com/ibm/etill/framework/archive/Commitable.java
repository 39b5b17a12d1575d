package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.eventmgr.PSEvent;
import com.ibm.etill.framework.payapi.Order;

/**
 * The Commitable interface defines the common methods that are used by a
 * transactional context to collect the objects whose database operations
 * are to be performed.
 */
public interface Commitable {

    /**
     * Add the specified Archivable to the creation list.
     *
     * @param arch  The archivable to add.
     */
    public void addToCreateList(Archivable arch);

    /**
     * Add the specified Archivable to the update list.
     *
     * @param arch  The archivable to add.
     */
    public void addToUpdateList(Archivable arch);

    /**
     * Add the specified Archivable to the delete list.
     *
     * @param arch  The archivable to add.
     */
    public void addToDeleteList(Archivable arch);

    /**
     * Add the specified Restorable to the restore list.
     *
     * @param rest  The restorable to add.
     */
    public void addToRestoreList(Restorable rest);

    /**
    * Add an Order to the bound orders.
    *
    * @param order the order to be added
    */
    public void addToBoundOrders(Order order);

    /**
     * Add an event to be fired once the work is committed.
     *
     * @param event the event
     */
    public void addToEventList(PSEvent event);

    /**
     * Physically write the contents of the lists to the database.
     */
    public void commit();

    /**
     * Flush the contents of the lists without writing them to the database.
     */
    public void noCommit();
}
