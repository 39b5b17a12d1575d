package com.ibm.etill.supervisor;

import com.ibm.etill.payapi.ETillAbortOperation;

/**
 * WorkItem is the generic interface to which all components of eTill must adhere
 */
public interface WorkItem
{
	// This is the method that all workItems must implement so that the WorkerThread
	// can invoke it.
	//
	void doYourWork() throws ETillAbortOperation;

}
