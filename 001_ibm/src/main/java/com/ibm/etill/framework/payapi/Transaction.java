package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.Restorable;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.eventmgr.StateEvent;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.Supervisor;

/**
 *Base class for all transactions (payments and credits) in the PaymentManager framework.
 * The class Transaction is a superclass of all types of transactions.
 * Transactions maintain state for the object they're part of,
 * identify batch, and keep track of what cassette is responsible for them.
**/
public abstract class Transaction implements PaymentAPIConstants, Archivable, Restorable
{
	/**
	 * The Order object associated with this transaction.
	**/
	public Order order;

	/**
	 * The transaction number associated with this transaction.
	**/
	public String transactionNumber = null;

	/**
	 * The amount associated with this transaction.
	**/
	public int amount;

	/**
	 * The current state of this transaction.
	**/
	public int currentState = 0;

	/**
	 * The acquirer reference number (i.e., "Voucher Number" for Mastercard)
	**/
	protected String referenceNumber;

	/**
	 * The Cassette transaction associated with this transaction.
	**/
	public CassetteTransaction cassetteTransaction = null;

	/**
	 * A flag indicating that this is a new transaction
	 * and not just a work object
	**/
	public boolean newTransaction = false;

	// storage used for creating tracing text
	static final String SEPARATOR = System.getProperty("line.separator");

	/**
	 * The time that the transaction was created.
	**/
	public long timeStampCreated;

	/**
	 * The time that the transaction was modified.
	**/
	public long timeStampModified;

	/**
	 * An optional framework order.
	**/
	protected FrameworkOrder fwOrder;

	/**
	 * The batch number of the batch this order belongs to.
	**/
	private String batchNumber = null;

	/**
	 *Constructor.
	 *
	 *@param order The Order object to associate with this transaction.
	 *@param transactionNumber The transaction number of this transaction.
	**/
	protected Transaction(FrameworkOrder order,
  	                      String transactionNumber)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "Transaction.Transaction");

		// The order is stored in the Order-typed field, which getOrder returns. The fwOrder field
		// is not set by this constructor.
		this.order = order;
		this.transactionNumber = transactionNumber;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "Transaction.Transaction");
	}

	/**
	 * Gets the merchant number for this transaction.
	 *
	 * THE VALUE RETURNED IS THE MERCHANT NAME FIELD.
	 *
	 *@return This transaction's merchant number.
	**/
	public String getMerchantNumber()
	{
		// This returns the merchant name, so getMerchantNumber and getMerchantName always give the
		// same value.
		return order.getMerchantName();
	}

	/**
	 * Gets the merchant name for this transaction.
	 *
	 *@return This transaction's merchant name.
	**/
	public String getMerchantName()
	{
		return order.getMerchantName();
	}

	/**
	 * Gets the order number for this transaction.
	 *
	 *@return The order number.
	**/
	public String getOrderNumber()
	{
		return order.getOrderNumber();
	}

	/**
	 * Gets the Order object associated with this transaction.
	 *
	 *@return The Order object associated with this transaction.
	**/
	public Order getOrder()
	{
		return order;
	}

	/**
	 * Gets the transaction number of this transaction.
	 *
	 *@return The transaction number of this transaction.
	**/
	public String getTransactionNumber()
	{
		return transactionNumber;
	}

	/**
	 * Gets the amount associated with this transaction.
	 *
	 *@return The amount.
	**/
	public int getAmount()
	{
		return amount;
	}

	/**
	 * Gets the state of this transaction.
	 *
	 *@return The state of this transaction.
	**/
	public int getCurrentState()
	{
		return currentState;
	}

	/**
	 * Gets the batch number of the batch this order belongs to.
	 *
	 *@return String The batch number.
	**/
	public String getBatchNumber()
	{
		return batchNumber;
	}

	/**
	 * Gets the cassette transaction associated with this transaction.
	 *
	 *@return The cassette transaction associated with this transaction.
	**/
	public CassetteTransaction getCassetteTransaction()
	{
		return cassetteTransaction;
	}

	/**
	 * Used to determine if this is a new transaction
	 *
	 *@return true or false;
	**/
	public boolean isNewTransaction()
	{
		return newTransaction;
	}

	/**
	 * Sets the flag that indicates whether this is a new transaction or an old one.
	 *
	 *@param aFlag true or false
	 * Specifies whether this is a new transaction or not.
	**/
	public void setNewTransaction(boolean aFlag)
	{
		newTransaction = aFlag;
	}

	/**
	 * Sets the cassette-specific transaction.
	 *
	 *@param aTransaction The cassette-specific transaction.
	**/
	public void setCassetteTransaction(CassetteTransaction aTransaction)
	{
		cassetteTransaction = aTransaction;
	}

	/**
	 * Get time stamp details for this transaction.
	 *
	 *@return The creation timestamp for this transaction.
	**/
	public long getTimestampCreated()
	{
		return timeStampCreated;
	}

	/**
	 * Get time stamp details for this transaction.
	 *
	 *@return The modification timestamp for this transaction.
	**/
	public long getTimestampModified()
	{
		return timeStampModified;
	}

	/**
	 * Sets the creation time stamp for this transaction.
	 *
	 *@param timeCreated The creation time stamp.
	**/
	public void setTimeStampCreated(long timeCreated)
	{
		timeStampCreated = timeCreated;
	}

	/**
	 * Sets the modification time stamp for this transaction.
	 *
	 *@param timeModified The modification time stamp.
	**/
	public void setTimeStampModified(long timeModified)
	{
		timeStampModified = timeModified;
	}

	/**
	 * Sets the current state of this object.
	 *
	 *@param state The state of this payment. Each payment instance type will
	 * have its own supported states.
	**/
	public void setCurrentState(int state)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "Transaction.setCurrentState");

		// Setting the state it already has does nothing at all, so no trace is written and no
		// StateEvent is queued.
		if (state != currentState)
		{
			String objectName = null;
			// Only Payment and Credit subclasses are allowed to change state. Any other subclass
			// makes this method throw before currentState is altered.
			if (this instanceof Payment)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceObjectState("MPF", 3, Integer.parseInt(getTransactionNumber()),
					                       "Merchant "+getMerchantName()+", Order "+
						                   getOrderNumber()+", Payment "+getTransactionNumber()+
						                   ": previous state = "+Integer.toString(getCurrentState())+
						                   " current state = "+state);
				objectName = "PAYMENT";
			}
			else if (this instanceof Credit)
			{
				if (Trace.isAnyoneTracing())
					Trace.traceObjectState("MPF", 4, Integer.parseInt(getTransactionNumber()),
					                       "Merchant "+getMerchantName()+", Order "+
					                       getOrderNumber()+", Credit "+getTransactionNumber()+
					                       ": previous state = "+Integer.toString(getCurrentState())+
					                       " current state = "+state);
				objectName = "CREDIT";
			}
			else
				throw new ETillFrameworkException();

			// The old state has to be captured before the assignment, because the StateEvent needs
			// both the previous and the new value.
			int previousState = currentState;
			currentState = state;

			//add state event to ThreadCommitPoint object
			StateEvent se = new StateEvent(this, objectName, getMerchantName(), getOrderNumber(), getTransactionNumber(),
			                               previousState, currentState, order.getTransactionID(), order.getOrderData1(),
			                               order.getOrderData2(), order.getOrderData3(), order.getOrderData4(),
			                               order.getOrderData5());

			// The event is added to the current thread's commit point rather than being delivered
			// here. The order, merchant and transaction fields are read at call time, so order
			// must not be null.
			Supervisor.getThreadCommitPoint().addToEventList(se);
		}
	}

	/**
	 * Sets the batch number attribute.
	 *
	 *@param batchNumber The batch number of the batch that this order belongs to.
	**/
	public void setBatchNumber(String batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	/**
	 * Sets the amount attribute.
	 *
	 *@param amount The amount for this transaction.
	 *@see #setAmount(int amount)
	**/
	public void setAmount(Amount amount)
	{
		// Only the integer value is copied out of the Amount object, and amount must not be null.
		this.amount = amount.getAmount();
	}

	/**
	 * Sets the amount attribute.
	 *
	 *@param amount The amount for this transaction.
	**/
	public void setAmount(final int amount)
	{
		this.amount = amount;
	}

	/**
	 * Sets the acquirer reference number (i.e., "Voucher Number" for Mastercard)
	 *
	 *@param aRef String
	**/
	public void setReferenceNumber(String aRef)
	{
		referenceNumber = aRef;
	}

	/**
	 * Gets the acquirer reference number (i.e., "Voucher Number" for Mastercard)
	 *
	 *@return String String
	**/
	public String getReferenceNumber()
	{
		return referenceNumber;
	}

	/**
	 * Same as setReferenceNumber.
	 *
	 * This method sets the acquirer reference number (i.e., "Voucher Number" for Mastercard)
	 *
	 *@param newID String
	 *@see #setReferenceNumber(String aRef)
	**/
	public void setAcquirerID(String newID)
	{
		// This shares the same field as setReferenceNumber, so the last call to either one is the
		// value that sticks.
		referenceNumber = newID;
	}

	/**
	 * Same as getReferenceNumber.
	 *
	 * This method gets the acquirer reference number (i.e., "Voucher Number" for Mastercard)
	 *
	 *@return String String
	 *@see #getReferenceNumber()
	**/
	public String getAcquirerID()
	{
		return referenceNumber;
	}


	/**
	 * This is the basic tracing mechanism for a Transaction.
	 *
	 *@return This transactions info represented as a String.
	**/
	public String toString()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "Transaction.toString");

		String s = new String("Transaction: ");
		s += "merchantName= " + getMerchantName() + SEPARATOR;
		s += "orderNumber= " + getOrderNumber() + SEPARATOR;
		s += "transactionNumber= " + transactionNumber + SEPARATOR;

		// A value of -1 is treated as "not set" and is left out. The fields themselves default to
		// 0, and 0 is still printed.
		if (timeStampCreated != -1)
			s += ("TimeStamp = " +( new Long(timeStampCreated)).toString() + SEPARATOR);
		// Both timestamps are printed under the same "TimeStamp" label, with the created time
		// first and the modified time second.
		if (timeStampModified != -1)
			s += ("TimeStamp = " +( new Long(timeStampModified)).toString() + SEPARATOR);

		s += "amount= " + Integer.toString(amount) + SEPARATOR;
		s += "CurrentState= " + currentState + SEPARATOR;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "Transaction.toString");

		return s;
	}
}
