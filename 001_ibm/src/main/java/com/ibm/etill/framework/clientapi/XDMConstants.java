package com.ibm.etill.framework.clientapi;

/**
 * The names the XDM (query) documents give the states of orders, payments, credits and batches,
 * and the balance status of batches. Each list is indexed by the number the database stores.
 */
public interface XDMConstants {

	/**
	 * Positions are the stored numbers, so inserting or reordering an entry changes the meaning of
	 * every later one. Indexing with a number out of range throws ArrayIndexOutOfBoundsException.
	 */
	String[] orderStates = {
		"order_requested",      // 0
		"order_ordered",        // 1
		"order_refundable",     // 2
		"order_rejected",       // 3
		"order_pending",        // 4
		"order_canceled",       // 5
		"order_closed"          // 6
	};

	String[] paymentStates = {
		"payment_reset",        // 0
		"payment_approved",     // 1
		"payment_deposited",    // 2
		"payment_closed",       // 3
		"payment_declined",     // 4
		"payment_void",         // 5
		"payment_pending",      // 6
		"payment_approvalexpired" // 7
	};

	String[] creditStates = {
		"credit_reset",         // 0
		"credit_refunded",      // 1
		"credit_closed",        // 2
		"credit_declined",      // 3
		"credit_void",          // 4
		"credit_pending"        // 5
	};

	String[] batchStates = {
		"batch_opening",        // 0
		"batch_open",           // 1
		"batch_pending",        // 2
		"batch_closing",        // 3
		"batch_closed"          // 4
	};

	/**
	 * The balance status is a separate stored number from the batch state above.
	 */
	String[] batchStatusList = {
		"batch_notyetbalanced", // 0
		"batch_balanced",       // 1
		"batch_outofbalance"    // 2
	};
}
