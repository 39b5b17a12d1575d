package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * WorkItem is the generic interface to which all components of the payment server must adhere
 */
public interface WorkItem
{
	// This is the method that all workItems must implement so that the WorkerThread
	// can invoke it.
	//
	void doYourWork() throws ETillAbortOperation;

	// The cassette the item works for (null when it belongs to no single cassette); used to
	// drop a stopped cassette's items from the queues.
	Cassette getCassette();
}
