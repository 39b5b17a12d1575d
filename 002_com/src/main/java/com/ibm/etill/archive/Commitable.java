package com.ibm.etill.archive;

import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;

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
    * Add an Order to the bound orders.
    *
    * @param order the order to be added
    */
    public void addToBoundOrders(Order order);
    /**
     * Physically write the contents of the lists to the database.
     * @exception ETillAbortOperation
     */
    public void commit() throws ETillAbortOperation;
    /**
     * Flush the contents of the lists without writing them to the database.
     * @exception ETillAbortOperation
     */
    public void noCommit() throws ETillAbortOperation;
}
