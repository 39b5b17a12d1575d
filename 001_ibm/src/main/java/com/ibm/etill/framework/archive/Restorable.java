package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * An object whose attributes can be put back to their last saved state when a unit of work
 * is not committed (CommitPoint.noCommit).
 */
public interface Restorable {

    /**
     * Restore the object's attributes from its record.
     *
     * @exception ETillAbortOperation
     */
    public void restoreRecord() throws ETillAbortOperation;
}
