package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.GenericKey;

import java.util.Vector;

/**
 *The key for a transaction object in the PaymentManager framework.
 * The key consists of the following components:
 * <ul>
 *  <li>Order number
 *  <li>Tranaction number
 * </ul>
**/
public final class TransactionKey extends GenericKey
{
	static final long serialVersionUID = -5590477022329214205L;

	/**
	 *Constructor
	 *
	 *@param orderNumber The order number that this transaction is associated with.
	 *@param transactionNumber The transaction number associated with this transaction.
	**/
	public TransactionKey(String orderNumber, String transactionNumber)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "TransactionKey.TransactionKey");
		
		// Instantiate the vector
		this.keys = new Vector<String>(2);
		
		// Add the order number and transaction number to your
		// vector of items to be used in the hashcode calculation.
		this.keys.addElement(orderNumber);
		// Insertion order is significant: swapping these two lines would swap what both getters
		// return and change the computed hash.
		this.keys.addElement(transactionNumber);
		
		// Now that all of the values that will make up this keys
		// unique identifier have been added to the vector, calculate
		// and set the hashcode now so it won't have to be calculated
		// again.
		this.hashcodeValue = this.calculateHashCode();
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "TransactionKey.TransactionKey");
	}

	/**
	 *Returns the order number that this transaction is associated with.
	 *
	 *@return The order number.
	**/
	public String getOrderNumber()
	{
		return (String)elementAt(0);
	}

	/**
	 *Returns the transaction number associated with this transaction.
	 *
	 *@return The transaction number.
	**/
	public String getTransactionNumber()
	{
		return (String)elementAt(1);
	}

	/**
	 *This is the basic tracing mechanism for a TransactionKey object.
	 *
	 *@return This transaction object's info represented as a String.
	**/
	public String toString()
	{
		String s = new String("TransactionKey: ");
		// The transaction number is printed before the order number, the reverse of how they are
		// stored.
		s += "TransactionNumber= " + (String)elementAt(1) + SEPARATOR;
		s += "OrderNumber= " + (String)elementAt(0) + SEPARATOR;
		return s;
	}
}
