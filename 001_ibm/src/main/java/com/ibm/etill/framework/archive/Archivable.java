package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * The Archivable interface defines the set of persistence methods that
 * can be performed upon an Archivable object. It defines a side for
 * each of the operations that could have a deferred input/output.
 */
public interface Archivable {

    /**
     * Create the Archivable object's record as part of a
     * transactional context.
     * 
     * @param conn
     *            The transactional context connection.
     * @exception ETillAbortOperation
     */
    public void createRecord(java.sql.Connection conn) throws ETillAbortOperation;

    /**
     * Update a Archivable object's record as part of a transactional
     * context.
     * 
     * @param conn
     *            The transactional context connection.
     * @exception ETillAbortOperation
     */
    public void updateRecord(java.sql.Connection conn) throws ETillAbortOperation;

    /**
     * Delete a Archivable object's record as part of a transactional
     * context.
     * 
     * @param conn
     *            The transactional context connection.
     * @exception ETillAbortOperation
     */
    public void deleteRecord(java.sql.Connection conn) throws ETillAbortOperation;
}
