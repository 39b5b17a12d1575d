package com.ibm.etill.payapi;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.Archivable;
import com.ibm.etill.archive.Commitable;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.cassette.CassetteOrder;
import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.supervisor.Supervisor;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

//----------------------------------------------------------------------------
//  @(#)Order.java
// 
//  Description:
//		This class implements an order-object.
//----------------------------------------------------------------------------
public final class Order implements Archivable, Commitable, PaymentAPIConstants {
	// Table name and column names of the order database table.
	protected static final String ORDER = "ETORDER";
	/**
	 * Every SQL string below is built once, when the class is loaded, from the owner and the table
	 * name as they are at that moment. Assigning a new value here afterwards does not change the
	 * statements that are already built.
	 */
	protected static String table = ORDER;
	protected static final String COL_MERCHANTNAME = "MERCHANTNAME";
	protected static final String COL_ORDERNUMBER = "ORDERNUMBER";
	protected static final String COL_TIMESTAMPCREATED = "TIMECREATED";
	protected static final String COL_AMOUNTVALUE = "AMOUNT";
	protected static final String COL_AMOUNTEXP10 = "AMOUNTEXP10";
	protected static final String COL_CURRENCY = "CURRENCY";
	protected static final String COL_PAYMENTTYPE = "PAYMENTTYPE";
	protected static final String COL_BATCHREQUIRED = "BATCHREQUIRED";
	protected static final String COL_APPROVEFLAG = "INTERNAL1";
	protected static final String COL_INITIALPAYMENT = "INTERNAL2";
	protected static final String COL_PAYMENTAMOUNT = "INTERNAL3";
	protected static final String COL_DEPOSITFLAG = "INTERNAL4";
	protected static final String COL_SPLITSALLOWED = "INTERNAL5";
	protected static final String COL_BATCHID = "INTERNAL6";
	protected static final String COL_CARDHOLDERID = "BRANDID";
	protected static final String COL_CURRENTSTATE = "CURRENTSTATE";
	protected static final String COL_ORDERDESCRIPTION = "ORDERDESCRIPTION";
	protected static final String COL_CTYPECHARSET = "CTYPECHARSET";
	protected static final String COL_SUCCESSURL = "SUCCESSURL";
	protected static final String COL_CANCELURL  = "CANCELURL";
	protected static final String COL_FAILUREURL = "FAILUREURL";
	protected static final String COL_SERVICEURL = "SERVICEURL";
	protected static final String COL_ORIGIN = "ORIGIN";

	// SQL statements needed to insert, update and delete order records.
	protected static String sqlCreate =
		new StringBuffer ("INSERT INTO ").append(ETillArchive.getOwner()).append(".").append(getTable()).append(" ( ").
		append(COL_MERCHANTNAME).append(",").
		append(COL_ORDERNUMBER).append(",").
		append(COL_TIMESTAMPCREATED).append(",").
		append(COL_AMOUNTVALUE).append(",").
		append(COL_AMOUNTEXP10).append(",").
		append(COL_CURRENCY).append(",").
		append(COL_PAYMENTTYPE).append(",").
		append(COL_BATCHREQUIRED).append(",").
		append(COL_APPROVEFLAG).append(",").
		append(COL_INITIALPAYMENT).append(",").
		append(COL_PAYMENTAMOUNT).append(",").
		append(COL_DEPOSITFLAG).append(",").
		append(COL_SPLITSALLOWED).append(",").
		append(COL_BATCHID).append(",").
		append(COL_CARDHOLDERID).append(",").
		append(COL_CURRENTSTATE).append(",").
		append(COL_ORIGIN).append(",").
		append(COL_CTYPECHARSET).append(",").
		append(COL_SUCCESSURL).append(",").
		append(COL_CANCELURL).append(",").
		append(COL_FAILUREURL).append(",").
		append(COL_SERVICEURL).append(",").
		append(COL_ORDERDESCRIPTION).append(")").
		append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();

	/**
	 * The parameter order is: cardholder id, state, batch-required flag, then the key (merchant
	 * name, order number). updateRecord binds them in exactly this order.
	 */
	protected static String sqlUpdate =
		new StringBuffer ("UPDATE ").append(ETillArchive.getOwner()).append(".").append(getTable()).append(" SET ").
		append(COL_CARDHOLDERID).append("=?, ").
		append(COL_CURRENTSTATE).append("=?, ").
		append(COL_BATCHREQUIRED).append("=? ").
		append("WHERE ").append(COL_MERCHANTNAME).append(" = ? AND ").
		append(COL_ORDERNUMBER).append(" = ?").toString();

	protected static String sqlDelete =
		new StringBuffer ("DELETE FROM ").append(ETillArchive.getOwner()).append(".").append(getTable()).append(" WHERE ").
		append(COL_MERCHANTNAME).append(" = ? AND ").
		append(COL_ORDERNUMBER).append(" = ?").toString();

	protected static final String SEPARATOR = System.getProperty ("line.separator");

	// Instance variables

	// Order base fields
	protected String merchantName;
	protected String orderNumber;
	protected Amount amount;                    // Amount object 
	protected boolean merchantOriginated = false;
	protected String successURL;
	protected String failureURL;
	protected String cancelURL;
	protected String serviceURL;

	protected short approve = -1;		        // Approve flag
	public String initialPaymentNumber;         // Initial payment transaction
	public int initialPaymentAmount;            // Initial payment amount
	public boolean deposit = false;     		// Deposit flag
	public boolean splitsAllowed = false;       // Split flag
	public int batchID = -1;                    // Batch ID

	// payment system specific data
	protected byte[] orderDescription;		// Binary string
	protected String contentTypeCharSet;    // Content type / charset of the orderDescription

	protected String paymentSystemName;

	// Order timeStamp created
	protected long timeStampCreated;

	// cardholder id
	public String cardholderID;
 
	// The currentState of the order.
	protected int currentState;

	// The payment/credit collection of the order.
	protected Hashtable paymentCollection = new Hashtable();
	protected Hashtable creditCollection = new Hashtable();

	// List for defered creation, update, and deletion of order related objects.
	// All of them are written within one transaction on one connection, so that
	// a commit or rollback operation operates on all records of an order.
	private Vector createList = new Vector();
	private Vector updateList = new Vector();
	private Vector deleteList = new Vector();
	private Hashtable boundOrders = new Hashtable();

	// Cassette specific order object.
	public CassetteOrder cassetteOrder;

	// connection associated with this order
	protected ETillConnection etds;


//----------------------------------------------------------------------------
// Method:  Order
//
// Description:
//  This method constructs a Order instance.
//
// Input Parameters: String orderNumber, String merchantName
//
// Output Parameters:
//
//
// Exceptions: none
//----------------------------------------------------------------------------
         
	public Order (String orderNumber, String merchantName)
	{
		this.orderNumber  = orderNumber;
		this.merchantName = merchantName;
	}


//----------------------------------------------------------------------------
// Method:  setETillConnection
//
// Description:
//  This method sets the ETillConnection for this order.
//
// Input Parameters: ETillConnection
//
// Output Parameters:
//
//
// Exceptions: none
//----------------------------------------------------------------------------
	public void setETillConnection (ETillConnection etds) {
		this.etds = etds;
	}


//----------------------------------------------------------------------------
// Method:  getETillConnection
//
// Description:
//  This method gets the ETillConnection for this order.
//
// Input Parameters: 
//
// Output Parameters: ETillConnection
//
//
// Exceptions: none
//----------------------------------------------------------------------------
	public ETillConnection getETillConnection () {
		return etds;
	}


//----------------------------------------------------------------------------
// Method:  createRecord
//
// Description:
//  This method adds a record to the Order Table.
//
// Input Parameters: Connection
//
// Output Parameters:
//
//
// Exceptions: ETillAbortOperation
//----------------------------------------------------------------------------
	public void createRecord (Connection conn) 
			throws ETillAbortOperation 
	{

		PreparedStatement stmt;              // Used to execute sql statement
		Timestamp Time_created;				 // Used to add timecreated table column in appropriate format
		int j = 1;					         // Contains index of parameter in INSERT prepared statement

		try
		{
			stmt = conn.prepareStatement (sqlCreate);

			// The creation time is set here, on every call, so each insert records the moment the
			// record was written. Any earlier value is overwritten.
			timeStampCreated = System.currentTimeMillis ();	/* Record the time stamp at creation time */

			// The value is passed through getTimestamp, so the stored time has whole seconds only.
			Time_created = getTimestamp (getTimestampCreated());

			stmt.clearParameters();
			stmt.setString         (j++, getMerchantName ());
			stmt.setString         (j++, getOrderNumber ());
			stmt.setTimestamp      (j++, Time_created);
			stmt.setInt            (j++, getAmount().getamount());
			stmt.setInt            (j++, getAmount().getamountExp10());
			stmt.setShort          (j++, getAmount().getcurrency());
			stmt.setString         (j++, getPaymentSystemName ());
			stmt.setShort          (j++, getBatchRequired ());
			stmt.setShort          (j++, getApproveFlag());
			// A null initial payment number is bound as SQL NULL, not as an empty string.
			if (initialPaymentNumber != null)
				stmt.setString (j++, initialPaymentNumber);
			else
				stmt.setNull (j++, java.sql.Types.VARCHAR);
			stmt.setInt (j++, this.initialPaymentAmount);
			// Boolean flags are stored as shorts, 1 or 0. retrieveOrder reads any non-zero value
			// back as true.
			if (this.deposit)
				stmt.setShort (j++, (short)1);
			else
				stmt.setShort (j++, (short)0);
			if (this.splitsAllowed)
				stmt.setShort (j++, (short)1);
			else
				stmt.setShort (j++, (short)0);
			stmt.setInt (j++, this.batchID);
			if (cardholderID != null)
				stmt.setString (j++, this.cardholderID);
			else
				stmt.setNull (j++, java.sql.Types.VARCHAR);
			stmt.setInt            (j++, getCurrentState ());
			if (getMerchantOriginated())
				stmt.setShort (j++, (short)1);
			else
				stmt.setShort (j++, (short)0);

			// The content type is cut to its first 32 characters before it is stored. For example,
			// a 40-character value keeps characters 0 to 31. A value read back can therefore be
			// shorter than the one that was set.
			if(getContentTypeCharset().length() >32){	/* this ensures that no string bigger than 32 characters will be entered in the database */


				stmt.setString         (j++, getContentTypeCharset().substring(0, 32)); 
			}
			else{
				stmt.setString         (j++, getContentTypeCharset());
			}


			if ( getsuccessURL() != null ) 
				stmt.setString         (j++, getsuccessURL ());
			else 
				stmt.setNull	       (j++,  java.sql.Types.VARCHAR); 

			if ( getcancelURL() != null )
				stmt.setString         (j++, getcancelURL());
			else
				stmt.setNull	       (j++, java.sql.Types.VARCHAR); 

			if ( getfailureURL() != null )
				stmt.setString         (j++, getfailureURL());
			else
				stmt.setNull	       (j++, java.sql.Types.VARCHAR); 

			if ( getserviceURL() != null )
				stmt.setString         (j++, getserviceURL());
			else
				stmt.setNull	       (j++, java.sql.Types.VARCHAR); 

			// On Oracle the description is bound as a binary stream of its exact length. Other
			// databases get the byte array directly.
			if (ETillArchive.getDatabaseProductName().equals("Oracle"))
				{
					byte[] orderDesc = getOrderDescription();
					ByteArrayInputStream orderDescStream = new ByteArrayInputStream(orderDesc);
					stmt.setBinaryStream   (j++, orderDescStream, orderDesc.length);
				}
			else
				stmt.setBytes (j++, getOrderDescription ());
			if (Trace.tracing ())
				Trace.trace (new StringBuffer ("Order createRecord():\n").append(sqlCreate).append (SEPARATOR).append (toString()).toString());

			stmt.executeUpdate ();
			stmt.close ();

			// store the cassette specific part of the order
			cassetteOrder.createRecord (conn);
		}
		catch (SQLException e)
		{
			// An SQLException is logged with the order key and turned into an ETillAbortOperation.
			// commit catches that exception and rolls back the transaction.
			ErrorLog.logError (ETill.RB_ID, "0202", e, getOrderNumber(), getMerchantName(), e.toString());
		    throw new ETillAbortOperation ((short) 14, (short) 0);
		}
	}


//----------------------------------------------------------------------------
// Method:  updateRecord
//
// Description:
//  This method updates a record in the Order Table.
//
// Input Parameters: Connection
//
// Output Parameters:
//
//
// Exceptions: ETillAbortOperation
//----------------------------------------------------------------------------
	public void updateRecord (Connection conn)
			throws ETillAbortOperation
	{

		PreparedStatement stmt;
		int j = 1;                   // Contains index of parameter in UPDATE prepared statement

		try
		{
			// Only the cardholder id, the state and the batch-required flag are written here.
			// Changes to any other field are not persisted by an update.
			stmt = conn.prepareStatement (sqlUpdate);
			stmt.clearParameters ();
			if (cardholderID != null)
				stmt.setString (j++, this.cardholderID);
			else
				stmt.setNull (j++, java.sql.Types.VARCHAR);
			stmt.setInt (j++, getCurrentState ());
			stmt.setShort (j++, getBatchRequired ());
			stmt.setString (j++, getMerchantName ());
			stmt.setString (j++, getOrderNumber ());
			if (Trace.tracing ())
				Trace.trace (new StringBuffer ("Order updateRecord():\n").append(sqlUpdate).append (SEPARATOR).append (toString()).toString());

			stmt.executeUpdate ();
			stmt.close ();

			// update the cassette specific part of the order too
			cassetteOrder.updateRecord (conn);
		}
		catch (SQLException e)
		{
			ErrorLog.logError (ETill.RB_ID, "0203", e, getOrderNumber(), getMerchantName(), e.toString());
			throw new ETillAbortOperation ((short) 14, (short) 0);
		}
	}


//----------------------------------------------------------------------------
// Method:  deleteRecord
//
// Description:
//  This method deletes a record in the Order Table.
//
// Input Parameters: Connection
//
// Output Parameters:
//
//
// Exceptions: ETillAbortOperation
//----------------------------------------------------------------------------
    public void deleteRecord (Connection conn)
		throws ETillAbortOperation {

        PreparedStatement stmt;

		try  
		{
			stmt = conn.prepareStatement (sqlDelete);
			stmt.clearParameters();
			stmt.setString (1, getMerchantName ());
			stmt.setString (2, getOrderNumber ());
			if (Trace.tracing ())
				Trace.trace (new StringBuffer ("Order deleteRecord():\n").append(sqlDelete).append (SEPARATOR).append (toString()).toString());

			stmt.executeUpdate();
			stmt.close ();

			// The cassette row is removed on the same connection, after the order row.
			cassetteOrder.deleteRecord (conn);
		}
		catch (SQLException e)
		{
			ErrorLog.logError (ETill.RB_ID, "0203", e, getOrderNumber(), getMerchantName(), e.toString());
			throw new ETillAbortOperation ((short) 14, (short) 0);
		}
	} 


//----------------------------------------------------------------------------
// Method:  retrieveOrder
//
// Description:
//  This method retrieves an order and its payments and credits.
//
// Input Parameters:
//
// Output Parameters: true if the order was found
//
//
// Exceptions: ETillFrameworkException, ETillAbortOperation
//----------------------------------------------------------------------------
	public boolean retrieveOrder () throws ETillAbortOperation {
		ETillArchive archive;                     // used to query the order table
		boolean found = true;                     // will indicate wheter order was found in the database
		String query;
		ResultSet queryResults;
		Date timeStamp;							// timestamp as read from the database
		int orderAmount;
		int orderAmountExp10;
		short orderCurrency;

		// The key values are embedded as quoted literals, so each value has its single quotes
		// doubled first. For example, O'Neil becomes O''Neil.
		query = new StringBuffer ("SELECT * FROM ").append(ETillArchive.getOwner()).append(".").append(getTable())
				.append(" WHERE ").append(COL_MERCHANTNAME)
				.append("=").append("'").append(escapeSql(getMerchantName())).append("' AND ").append(COL_ORDERNUMBER)
				.append("=").append("'").append(escapeSql(getOrderNumber())).append("'").toString();
		// The query runs while holding the global archive lock, the same lock commit uses for its
		// transaction.
		synchronized (ETillArchive.archiveLock) {
			archive = new ETillArchive ();
			try {
				queryResults = archive.beginQuery (query);
				if (queryResults.next()) {

					timeStamp = queryResults.getTimestamp (COL_TIMESTAMPCREATED);
					// A null creation time leaves the timestamp field unchanged.
					if (timeStamp != null) 
						setTimeStampCreated (timeStamp.getTime());

					orderAmount = queryResults.getInt(COL_AMOUNTVALUE);
					orderAmountExp10 = queryResults.getInt(COL_AMOUNTEXP10);
					orderCurrency = queryResults.getShort(COL_CURRENCY);
					setAmount (orderCurrency, orderAmount, orderAmountExp10);
					setPaymentSystemName (queryResults.getString (COL_PAYMENTTYPE));

					setApproveFlag(queryResults.getShort (COL_APPROVEFLAG));
					this.initialPaymentNumber = queryResults.getString (COL_INITIALPAYMENT);
					this.initialPaymentAmount = queryResults.getInt (COL_PAYMENTAMOUNT);
					// Flag columns hold 0 for false. Any other value reads as true.
					this.setDepositFlag (queryResults.getShort (COL_DEPOSITFLAG) != (short)0x00);
					this.splitsAllowed = queryResults.getShort (COL_SPLITSALLOWED) != (short)0x00;
					this.cardholderID = queryResults.getString (COL_CARDHOLDERID);
					this.batchID = queryResults.getInt (COL_BATCHID);
					setCurrentState (queryResults.getInt (COL_CURRENTSTATE));
					setOrderDescription (queryResults.getBytes (COL_ORDERDESCRIPTION));
					merchantOriginated = queryResults.getShort (COL_ORIGIN) != 0;
					// A null charset column becomes "text/plain" through the setter.
					setContentTypeCharset (queryResults.getString (COL_CTYPECHARSET));
					setsuccessURL         (queryResults.getString (COL_SUCCESSURL));
					setcancelURL          (queryResults.getString (COL_CANCELURL));
					setfailureURL         (queryResults.getString (COL_FAILUREURL));
					setserviceURL         (queryResults.getString (COL_SERVICEURL));
				} else {
					// If no row matches, the fields are left as they were and false is returned.
					// The cassette order, payments and credits are not loaded.
					found = false;
					if (Trace.tracing ())
						Trace.trace (new StringBuffer("Order: retrieveOrder(): Order not found for order ")
								.append(getOrderNumber()).append("and merchant ").append(getMerchantName()).toString());
					}
			} catch (SQLException e) {
				ErrorLog.logError (ETill.RB_ID, "0101", e, getMerchantName(), getOrderNumber(), e.toString());
				// ETillFrameworkException is unchecked. That is why it can be thrown here without
				// appearing in the throws clause.
				throw new ETillFrameworkException();
			} finally  {
			try {
				// endQuery always runs. If it fails, its exception replaces any exception thrown
				// in the try block.
				archive.endQuery();
				} catch (Exception e) {
					ErrorLog.logError (ETill.RB_ID, "0101", e, getMerchantName(), getOrderNumber(), e.toString());
					throw new ETillFrameworkException();
				}
			}
		}
		// This runs after the lock is released. The cassette order is resurrected before payments
		// and credits are loaded into the collections.
		if (found)
		{
			// resurrect the cassette order
			resurrectCassetteOrder();
			// retrieve the payments and credits of the order
			Payment.retrievePayments (this, paymentCollection);
			Credit.retrieveCredits (this, creditCollection);
		}
		return found;
	}


//----------------------------------------------------------------------------
// Method:  escapeSql
//
// Description:
//  This method doubles single quotes so the value can be used inside a
//	quoted SQL string literal.
//
// Input Parameters: String value (may be null)
//
// Output Parameters: escaped value, or null
//----------------------------------------------------------------------------
	private static String escapeSql (String value) {
		// A null value stays null. It then appears as the text null inside the quotes of the
		// query.
		if (value == null)
			return null;
		return value.replace ("'", "''");
	}


//----------------------------------------------------------------------------
// Method:  addToCreateList
//
// Description:
//  This method adds an Archivable object to the createlist of the order. So
//	in commit() the newly created object can be written to the databse.
//
// Input Parameters: Archivable
//
// Output Parameters: none
//
//
// Exceptions:
//----------------------------------------------------------------------------
	public void addToCreateList (Archivable newObject) {
		// A null object is rejected, and so is an object already queued for deletion.
		if (newObject == null)
			throw new ETillFrameworkException();
		if (deleteList.contains (newObject))
			throw new ETillFrameworkException();
		// A create already covers the object's current data, so any pending update for it is
		// dropped. A second create of the same object is ignored.
		updateList.removeElement (newObject);
		if (!createList.contains (newObject))
			createList.addElement (newObject);
	}


//----------------------------------------------------------------------------
// Method:  addToUpdateList
//
// Description:
//  This method adds an Archivable object to the updatelist of the order. So
//	in commit() the object can be updated to the databse.
//
// Input Parameters: Archivable
//
// Output Parameters: none
//
//
// Exceptions:
//----------------------------------------------------------------------------
	public void addToUpdateList (Archivable changedObject) {
		if (changedObject == null)
			throw new ETillFrameworkException();
		// An object already queued for deletion cannot be updated.
		if (deleteList.contains (changedObject))
			throw new ETillFrameworkException();
		// An object queued for creation will be written in full, so a separate update is not
		// needed.
		if (createList.contains (changedObject))
			return;
		if (updateList.contains (changedObject))
			return;
		updateList.addElement (changedObject);
	}


//----------------------------------------------------------------------------
// Method:  addToDeleteList
//
// Description:
//  This method adds an Archivable object to the deletelist of the order. So
//	in commit() the object can be deleted from the databse.
//
// Input Parameters: Archivable
//
// Output Parameters: none
//
//
// Exceptions:
//----------------------------------------------------------------------------
	public void addToDeleteList (Archivable changedObject) {
		if (changedObject == null)
			throw new ETillFrameworkException();
		// Deleting an object that has a pending create or update is rejected, so the three lists
		// never share an element.
		if (createList.contains (changedObject))
			throw new ETillFrameworkException();
		if (updateList.contains (changedObject))
			throw new ETillFrameworkException();
		deleteList.addElement (changedObject);
	}


//----------------------------------------------------------------------------
// Method:  addToBoundOrders
//
// Description:
//  This method adds an Order object to the list of bound orders.
//
// Input Parameters: Order
//
// Output Parameters: none
//
//
// Exceptions:
//----------------------------------------------------------------------------
	public void addToBoundOrders (Order boundOrder) {
		// The order is both the key and the value, so adding the same order twice keeps a single
		// entry.
		boundOrders.put (boundOrder, boundOrder);
	}


//----------------------------------------------------------------------------
// Method:  flushLists
//
// Description:
//  This method removes any entry from the create, update, delete and the
//	bound order list. 
//
// exceptions: none
//----------------------------------------------------------------------------
	private void flushLists () {
		// All three lists are emptied without writing anything.
		createList.removeAllElements ();
		updateList.removeAllElements ();
		deleteList.removeAllElements ();
		// Each bound order is handed back to the Supervisor before the table is cleared.
		for (Enumeration totallyBoundOrders = boundOrders.elements (); totallyBoundOrders.hasMoreElements(); )
			Supervisor.releaseOrder ((Order) totallyBoundOrders.nextElement());
		boundOrders.clear ();
	}


//----------------------------------------------------------------------------
// Method:  commit
//
// Description:
//  This method commits all setup calls (create, update, delete of payments,
//	credit, etc. at once.
//
// exceptions: none
//----------------------------------------------------------------------------
		public void commit () {
			Connection conn = null;					// database connection
			Archivable current;						// for iterating all order objects

			try {
				// With nothing queued, no transaction is opened. The finally block still runs, so
				// the bound orders are released even in this case.
				if (createList.size() + updateList.size() + deleteList.size() == 0)
					return;

				// The database must be accessed under mutual exclusion of all threads.
				synchronized (ETillArchive.archiveLock) {
					ETillArchive archive = new ETillArchive();

					try {

						conn = archive.beginTransaction ();

						// first process all creates, then all updates, and eventually all deletes.
						for (Enumeration totallyCreates = createList.elements(); totallyCreates.hasMoreElements(); ) {
							current = (Archivable) totallyCreates.nextElement();
							current.createRecord (conn);
						}
						for (Enumeration totallyUpdates = updateList.elements(); totallyUpdates.hasMoreElements(); ) {
							current = (Archivable) totallyUpdates.nextElement();
							current.updateRecord (conn);
						}
						for (Enumeration totallyDeletes = deleteList.elements(); totallyDeletes.hasMoreElements(); ) {
							current = (Archivable) totallyDeletes.nextElement();
							current.deleteRecord (conn);
						}

						archive.commitAndCloseTransaction (conn);
					} catch (ETillAbortOperation e) {
						// roll back the open transaction; a failing rollback is ignored
						try {
							// conn is still null if beginTransaction itself failed; in that case
							// there is nothing to roll back.
							if (conn != null)
								archive.rollbackAndCloseTransaction (conn);
						} catch (ETillAbortOperation rollbackFailure) {
						}
						throw new ETillFrameworkException ("Failure establishing database connection.");
					}
				}
			} finally {
				// clear the archive lists anyhow
				flushLists ();
			}
		}


//----------------------------------------------------------------------------
// Method:  noCommit
//
// Description:
//  This method aborts the commit of all setup calls (create, update, delete of payments,
//	credit, etc.).
//
// exceptions: none
//----------------------------------------------------------------------------
	public void noCommit () {
			// This discards all queued work and releases the bound orders without touching the
			// database.
			flushLists ();
	}
					

//----------------------------------------------------------------------------
// Method:  createCassetteOrder
//
// Description:
//  This method lets the supervisor allocate a cassette order instance
//  and attaches it to this order.
//
// Input Parameters:
//
// Output Parameters:
//
//
// Exceptions: ETillAbortOperation
//----------------------------------------------------------------------------
	public void createCassetteOrder () throws ETillAbortOperation {

		// The cassette order must exist before createRecord, updateRecord, deleteRecord or
		// getBatchRequired is called, because all of them use it.
		cassetteOrder = Supervisor.createCassetteOrder (this);
	}


//----------------------------------------------------------------------------
// Method:  resurrectCassetteOrder
//
// Description:
//	This method lets the supervisor resurrect the cassette order instance and
//	attaches it to this order.
//
// Input Parameters:
//
// Output Parameters:
//
//
// Exceptions: ETillAbortOperation
//----------------------------------------------------------------------------
	public void resurrectCassetteOrder () throws ETillAbortOperation {
		cassetteOrder =  Supervisor.resurrectCassetteOrder (this);
	}


//----------------------------------------------------------------------------
// Method:  newPayment
//
// Description:
//  This method adds the Payment argument to the payment collection.
//
// Input Parameters:
//
// Output Parameters:
//
//
// Exceptions:
//----------------------------------------------------------------------------
public void newPayment (String paymentNumber, Payment pmt) 
	{
		// The payment is keyed by the number passed in. deletePayment removes it by the payment's
		// own transaction number, so the two must match.
		paymentCollection.put (paymentNumber, pmt);
	}


//----------------------------------------------------------------------------
// Method:  delete Payment
//
// Description:
//  This method deletes the Payment argument from the payment collection.
//
// Input Parameters:
//
// Output Parameters:
//
//
// Exceptions:
//----------------------------------------------------------------------------
public void deletePayment (Payment pmt) 
	{
		paymentCollection.remove (pmt.getTransactionNumber());
	}


//----------------------------------------------------------------------------
// Method:  newCredit
//
// Description:
//  This method adds the Credit argument to the credit collection.
//
// Input Parameters:
//
// Output Parameters:
//
//
// Exceptions:
//----------------------------------------------------------------------------
public void newCredit (String creditNumber, Credit crd) 
	{
		// The credit is keyed by the number passed in. deleteCredit removes it by the credit's own
		// transaction number, so the two must match.
		creditCollection.put (creditNumber, crd);
	}


//----------------------------------------------------------------------------
// Method:  deleteCredit
//
// Description:
//  This method deletes the Credit transaction-number from the credit collection.
//
// Input Parameters:
//
// Output Parameters:
//
//
// Exceptions:
//----------------------------------------------------------------------------
public void deleteCredit (Credit crd) 
	{
		creditCollection.remove (crd.getTransactionNumber());
	}


//----------------------------------------------------------------------------
// Method:  getUniquePayment
//
// Description:
//  This method returns the only Payment currently available in the payment collection.
//
// Input Parameters:
//
// Output Parameters:
//
//
// Exceptions: ETillFrameworkException
//----------------------------------------------------------------------------
	public Payment getUniquePayment ()
	{
		// This throws when the collection is empty as well as when it holds more than one payment.
		if (paymentCollection.size() != 1)
			throw new ETillFrameworkException ("multiple payments!");
		Enumeration e = paymentCollection.elements ();
		return (Payment) e.nextElement();
	}

//----------------------------------------------------------------------------
// Method:  getOrderNumber
//
// Description:
//  This method gets the order number of the order class.
//
// Input Parameters:
//
// Output Parameters: Returns the order number as a string.
//
//
// Exceptions: 
//----------------------------------------------------------------------------

public String getOrderNumber()
{
	return orderNumber;
}


//----------------------------------------------------------------------------
// Method:  getMerchantName
//
// Description:
//  This method gets the merchant Name of the order class.
//
// Input Parameters:
//
// Output Parameters: Returns the merchant name as a string.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public String getMerchantName()
{
	return merchantName;
}


//----------------------------------------------------------------------------
// Method:  getPaymentSystemName
//
// Description:
//  This method gets the payment system name of the order class.
//
// Input Parameters:
//
// Output Parameters: Returns the payment system name as a string.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public String getPaymentSystemName()
{
	return paymentSystemName;
}


//----------------------------------------------------------------------------
// Method:  getAmount
//
// Description:
//  This method gets the amount of the order class.
//
// Input Parameters:
//
// Output Parameters: Returns the amount as an amount value.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public Amount getAmount ()
{
	return amount;
}


//----------------------------------------------------------------------------
// Method:  getCurrentState
//
// Description:
//  This method gets the current state of the order class.
//
// Input Parameters:
//
// Output Parameters: Returns the crrent state as an integer.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public int getCurrentState ()
{
	return currentState;
}


//----------------------------------------------------------------------------
// Method:  getOrderDescription
//
// Description:
//  This method gets the orderdescription as an binary string.
//
// Input Parameters:
//
// Output Parameters: Returns the orderdecription.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public byte[] getOrderDescription ()
{
	return orderDescription;
}


//----------------------------------------------------------------------------
// Method:  getContentTypeCharset
//
// Description:
//  This method gets the order description content charset.
//
// Input Parameters:
//
// Output Parameters: Returns the order description content charset as a string
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public String getContentTypeCharset()
{
	return contentTypeCharSet;
         
}


//----------------------------------------------------------------------------
// Method:  getsuccessURL
//
// Description:
//  This method gets the successURL as a string.
//
// Input Parameters:
//
// Output Parameters: Returns the successURL as a string
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public String getsuccessURL ()
{
	return successURL;
}


//----------------------------------------------------------------------------
// Method:  getfailureURL
//
// Description:
//  This method gets the failureURL as a string.
//
// Input Parameters:
//
// Output Parameters: Returns the failureURL as a string
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public String getfailureURL ()
{
	return failureURL;
}


//----------------------------------------------------------------------------
// Method:  getcancelURL
//
// Description:
//  This method gets the cancelURL as a string.
//
// Input Parameters:
//
// Output Parameters: Returns the cancelURL as a string
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public String getcancelURL()
{
	return cancelURL;
}


//----------------------------------------------------------------------------
// Method:  getserviceURL
//
// Description:
//  This method gets the serviceURL as a string.
//
// Input Parameters:
//
// Output Parameters: Returns the serviceURL as a string
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public String getserviceURL ()
{
	return serviceURL;
}


//----------------------------------------------------------------------------
// Method:  getApproveFlag
//
// Description:
//  This method gets the approveFlag of the order.
//
// Input Parameters:
//
// Output Parameters: Returns the approveFlag of the order as a short.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public short getApproveFlag ()
{
	return approve;
}


//----------------------------------------------------------------------------
// Method:  getDepositFlag
//
// Description:
//  This method gets the depositFlag of the order.
//
// Input Parameters:
//
// Output Parameters: Returns the depositFlag of the order as a boolean.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public boolean getDepositFlag ()
{
	return this.deposit;
}


//----------------------------------------------------------------------------
// Method:  getBatchRequired
//
// Description:
//  This method gets the batchrequired flag of the order.
//
// Input Parameters:
//
// Output Parameters: Returns the batchrequired flag of the order as a short.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public short getBatchRequired ()
{
     // The value comes from the cassette order, so cassetteOrder must be set first.
     return cassetteOrder.batchRequired();
}


//----------------------------------------------------------------------------
// Method:  getPayment
//
// Description:
//  This method gets a payment of the order by its payment number.
//
// Input Parameters: String payment number
//
// Output Parameters: Returns the Payment, or null.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public Payment getPayment (String paymentNumber) {
	return (Payment) paymentCollection.get (paymentNumber);
}


//----------------------------------------------------------------------------
// Method:  getCredit
//
// Description:
//  This method gets a credit of the order by its credit number.
//
// Input Parameters: String credit number
//
// Output Parameters: Returns the Credit, or null.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public Credit getCredit (String creditNumber) {
	return (Credit) creditCollection.get (creditNumber);
}


//----------------------------------------------------------------------------
// Method:  numberOfPayments
//
// Description:
//  This method gets the number of payments.
//
// Input Parameters:
//
// Output Parameters: Returns the number of payments.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public int numberOfPayments () {
	return paymentCollection.size();
}


//----------------------------------------------------------------------------
// Method:  allPayments
//
// Description:
//  This method gets all the payments available.
//
// Input Parameters:
//
// Output Parameters: Returns an enumeration of the payments
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public Enumeration allPayments () {
	return paymentCollection.elements();
}


//----------------------------------------------------------------------------
// Method:  numberOfCredits
//
// Description:
//  This method gets the number of credits.
//
// Input Parameters:
//
// Output Parameters: Returns the number of credits.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public int numberOfCredits () {
	return creditCollection.size();
}


//----------------------------------------------------------------------------
// Method:  allCredits
//
// Description:
//  This method gets all the credits available.
//
// Input Parameters:
//
// Output Parameters: Returns an enumeration of the credits
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public Enumeration allCredits () {
	return creditCollection.elements();
}


//----------------------------------------------------------------------------
// Method:  getTimestampCreated
//
// Description:
//  This method gets the time stamp created.
//
// Input Parameters:
//
// Output Parameters: Returns the time stamp created as a long value.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public long getTimestampCreated() {
	return timeStampCreated;
}


//----------------------------------------------------------------------------
// Method:  getTimestamp
//
// Description:
//  This method gets the timestamp expected by the DB (y, m, d, hh, mm, ss).
//
// Input Parameters: long time in milliseconds
//
// Output Parameters: Returns the time stamp expected by the DB as a Timestamp.
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public static Timestamp getTimestamp (long datelong) {
	// The calendar uses the JVM's default time zone, so the fields handed to the database are
	// local wall-clock time.
	java.util.Calendar calendarDate = new java.util.GregorianCalendar ();
	Date timeCreated;

	timeCreated = new Date (datelong); 
	calendarDate.setTime (timeCreated);
	// The deprecated Timestamp constructor takes the year minus 1900 and a zero-based month, which
	// is what Calendar returns. Fractions of a second are dropped, so 12:00:05.987 is stored as
	// 12:00:05.000.
	return new Timestamp ( calendarDate.get (Calendar.YEAR) - 1900, calendarDate.get (Calendar.MONTH), calendarDate.get (Calendar.DATE),
					calendarDate.get (Calendar.HOUR_OF_DAY), calendarDate.get (Calendar.MINUTE),
					calendarDate.get (Calendar.SECOND), 0);
}


//----------------------------------------------------------------------------
// Method:  setTimeStampCreated
//
// Description:
//  This method sets the timestamp creared field of the order class.
//
// Input Parameters: long timestamp
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setTimeStampCreated (long newTime) {
	timeStampCreated = newTime;
}


//----------------------------------------------------------------------------
// Method:  setsuccessURL
//
// Description:
//  This method sets the successURL of the order class.
//
// Input Parameters: String with URL
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setsuccessURL (String url) {
	successURL = url;
}


//----------------------------------------------------------------------------
// Method:  setfailureURL
//
// Description:
//  This method sets the failureURL of the order class.
//
// Input Parameters: String with URL
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setfailureURL (String url) {
	failureURL = url;
}


//----------------------------------------------------------------------------
// Method:  setcancelURL
//
// Description:
//  This method sets the cancelURL of the order class.
//
// Input Parameters: String with URL
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setcancelURL (String url) {
	cancelURL = url;
}


//----------------------------------------------------------------------------
// Method:  setserviceURL
//
// Description:
//  This method sets the serviceURL of the order class.
//
// Input Parameters: String with URL
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setserviceURL (String url) {
	serviceURL = url;
}


//----------------------------------------------------------------------------
// Method:  setPaymentSystemName
//
// Description:
//	This method sets the paymentsystem name of the order class.
//
// Input Parameters: String with paymentSystemName
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setPaymentSystemName (String name) {
	paymentSystemName = name;
}


//----------------------------------------------------------------------------
// Method:  setCurrentState
//
// Description:
//  This method sets the current state of the order class.
//
// Input Parameters: int with the current state.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setCurrentState (int newValue) {
	currentState = newValue;
}


//----------------------------------------------------------------------------
// Method:  setApproveFlag
//
// Description:
//  This method sets the approveflag of the order class.
//
// Input Parameters: short with the appproveflag.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setApproveFlag(short newValue) {
	approve = newValue;
}


//----------------------------------------------------------------------------
// Method:  setDepositFlag
//
// Description:
//  This method sets the depositflag of the order class.
//
// Input Parameters: boolean with the depositflag.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
	public void setDepositFlag (boolean b) {
		this.deposit = b;
	}


//----------------------------------------------------------------------------
// Method:  setAmount
//
// Description:
//  This method sets the amount of the order.
//
// Input Parameters: short currency, int value, int Exp10 as the amount value.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setAmount (short newCurrency, int newValue, int newExp10)
{
	amount = new Amount (newCurrency, newValue, newExp10);
}


//----------------------------------------------------------------------------
// Method:  setAmount
//
// Description:
//  This method sets the amount of the order using an amount object.
//
// Input Parameters: amount object.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setAmount (Amount newAmount) 
{
	amount = newAmount;
}


//----------------------------------------------------------------------------
// Method:  setOrderNumber
//
// Description:
//  This method sets the ordernumber of the order.
//
// Input Parameters: String with order number.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setOrderNumber ( String newOrdnum )
 {
	orderNumber = newOrdnum;
}


//----------------------------------------------------------------------------
// Method:  setMerchantName
//
// Description:
//  This method sets the merchantname of the order.
//
// Input Parameters: String with merchant Name.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setMerchantName ( String newMername )
{
	merchantName = newMername;
}


//----------------------------------------------------------------------------
// Method:  setOrderDescription
//
// Description:
//  This method sets the orderdescription as a binary string.
//
// Input Parameters: binary string with the order description.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setOrderDescription (byte newOrderdesc []) {
	orderDescription = newOrderdesc;
}


//----------------------------------------------------------------------------
// Method:  setContentTypeCharset
//
// Description:
//  This method sets the content type charset of the order description;
//	null is replaced by "text/plain".
//
// Input Parameters: String with the content charset.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
public void setContentTypeCharset(String newCTypeCharSet)
{
	// A null content type is replaced by "text/plain".
	if(newCTypeCharSet == null){
		contentTypeCharSet = "text/plain" ;
	}
	else contentTypeCharSet = newCTypeCharSet ;
}


//----------------------------------------------------------------------------
// Method:  setMerchantOriginated
//
// Description:
//  This method defines if the order was merchant originated.
//
// Input Parameters: none.
//
// Output Parameters:
//
//
// Exceptions: 
//----------------------------------------------------------------------------
	public void setMerchantOriginated () {
		// This only sets the flag. It can be cleared only by loading a row whose origin column is
		// 0.
		merchantOriginated = true;
	}


//----------------------------------------------------------------------------
// Method:  getMerchantOriginated
//
// Description:
//  This method determines if the order was merchant originated.
//
// Input Parameters: none.
//
// Output Parameters: boolean (merchantOriginated)
//
//
// Exceptions: 
//----------------------------------------------------------------------------
	public boolean getMerchantOriginated () {
		return merchantOriginated;
	}


//----------------------------------------------------------------------------
// Method:  bindInitialPaymentFields
//
// Description:
//  This method binds the initial payment fields to the order.
//
// Input Parameters: String firstPayment transaction number, String firstPayment amount,
//					 boolean deposit flag, boolean splits allowed flag, int batch id
//
// Output Parameters: none
//
//
// Exceptions: 
//----------------------------------------------------------------------------
	void bindInitialPaymentFields (	String firstPayment, String firstPaymentAmount,
						   			boolean deposit, boolean splitsAllowed, int batchID)
	{
		this.initialPaymentNumber = firstPayment;
		// The amount arrives as a string. A null or non-numeric value throws NumberFormatException
		// before the fields that follow are set.
		this.initialPaymentAmount = Integer.parseInt  (firstPaymentAmount);
		this.setDepositFlag (deposit);
		this.splitsAllowed = splitsAllowed;
		this.batchID      = batchID;
	}


//----------------------------------------------------------------------------
// Method:  getTable
//
// Description:
//  This method returns the table name used in the database for these instances.
//
// Input Parameters: none
//
// Output Parameters: table name
//
//
// Exceptions: 
//----------------------------------------------------------------------------
	protected static String getTable () {
		return table;
	}


//----------------------------------------------------------------------------
// Method: toString
//
// Descriprion: 
//		This method converts the internal fields of this class 
//		of a string. 
//
// Input Parameters: none 
//
// Output Parameters: String with the internal data.
//
// Exceptions: none 
//----------------------------------------------------------------------------

public String toString()
{
	String rc = new String("Order: ");

	rc = rc + "orderNumber= " + orderNumber + SEPARATOR;
	rc = rc + "merchantName= " + merchantName +SEPARATOR;

	// The creation time is printed unless it is -1.
	if(timeStampCreated != -1){
		rc = rc + "TimeStamp = " + (new Long(timeStampCreated)).toString() + SEPARATOR;
	}

	if(amount != null){
		rc = rc + "amount= " + amount.toString();
	
	}else{
		rc = rc + "amount= " + "NULL";
	}

	rc = rc + "paymentSystem= " + paymentSystemName+ SEPARATOR;
	rc = rc + "approve= " + (new Integer(approve)).toString()+SEPARATOR;
	rc = rc + "CurrentState= " + currentState + SEPARATOR;
	rc = rc + "successURL=  " + successURL + SEPARATOR;
	rc = rc + "failureURL=  " + failureURL + SEPARATOR;
	rc = rc + "cancelURL=   " + cancelURL + SEPARATOR;

	return rc;
}
}
