package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Order that is stored in and reloaded from the merchant's order table, along with its cassette
 * order, payments and credits.
 */
public final class FrameworkOrder
	extends Order
{

private static final String COPYRIGHT = 
" Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Corporation 1997, 2001.  All Rights Reserved. "+
"  US Government Users Restricted Rights - Use, duplication or " + 
" disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
/**
 * @param anOrderNumber java.lang.String
 * @param aMerchantName java.lang.String
 */
public FrameworkOrder(String anOrderNumber, String aMerchantName)
{
	if (Trace.isAnyoneTracing()) 
		Trace.traceFunctionEntry("MPF","FrameworkOrder.Order");

	orderNumber = anOrderNumber;
	merchantName = aMerchantName;
	readerWriterMonitor = new ReaderWriterMonitor("Order ("+aMerchantName+","+anOrderNumber+")");

	// A non-numeric order number is traced by its hash code instead of its numeric value.
	if (Trace.isAnyoneTracing())
		Trace.traceObjectState("MPF",1,traceId(getOrderNumber()),"Merchant " + aMerchantName + ", Order " + getOrderNumber() + ": being created with currentState = " + Integer.toString(currentState));

	if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("MPF","FrameworkOrder.Order");
}
/**
 * Returns the numeric value of an order number for tracing, or its hash code if not numeric.
 */
private static int traceId(String value)
{
	try
	{
		return Integer.parseInt(value);
	}
	catch (NumberFormatException e)
	{
		return String.valueOf(value).hashCode();
	}
}
/**
 * Escapes single quotes so a value can be placed inside a quoted SQL literal.
 */
private static String sqlQuote(String value)
{
	// Doubles each single quote so the value stays inside its quoted literal, e.g. a'b becomes
	// a''b. A null value stays null.
	return (value == null) ? null : value.replace("'", "''");
}

public void createCassetteOrder(ParameterTable aParameterTable)
	throws ETillAbortOperation
{

	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("MPF","FrameworkOrder.createCassetteOrder");
	
	setCassetteOrder(FrameworkSupervisor.createCassetteOrder(this, aParameterTable));

	if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("MPF","FrameworkOrder.createCassetteOrder");
}

public void resurrectCassetteOrder()
	throws ETillAbortOperation
{

	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("MPF","FrameworkOrder.resurrectCassetteOrder");
	
	setCassetteOrder(FrameworkSupervisor.resurrectCassetteOrder(this));

	if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("MPF","FrameworkOrder.resurrectCassetteOrder");
}
/**
 *@param paymentNumber java.lang.String
 *@param aPayment com.ibm.etill.framework.payapi.Payment
 */
public void newPayment(String paymentNumber, Payment aPayment)
{
	// Add the payment to the payment collection
	paymentCollection.put(paymentNumber, aPayment);
}
/**
 * @param aCredit com.ibm.etill.framework.payapi.Credit
 */
public void newCredit(String creditNumber, Credit aCredit)
{
	// Add the credit to the credit collection
	creditCollection.put(creditNumber, aCredit);
}
/**
 * Queries the database for this merchant and order number and initializes the order fields.
 * If the order is found, then the cassette order is resurrected and the payments and credits
 * are retrieved.
 *@return boolean True if the order successfully resurrected.
 */
public boolean retrieveOrder()
	throws ETillAbortOperation 
{
	if (Trace.isAnyoneTracing())	Trace.traceFunctionEntry("MPF","FrameworkOrder.retrieveOrder");
	boolean                result = false;
	boolean                exitRetryLoop = false;
	String                 sqlStatement;
	Timestamp              occurred;
	ETillArchive           archiveObject = new ETillArchive();
	String                 batchOwner = ETillArchive.geteTillDatabaseOwner();
	String                 tablename = getTable();
	ResultSet              orderResultSet;
	int                    maxRetries = 10, retries = 0;
 	String                 orderData5String;

	// The table name comes from getTable(), so the same query works on whichever order table that
	// method selects.
	sqlStatement = "SELECT * FROM "
						 + batchOwner + "."
						 + tablename + " WHERE "
						 + "MERCHANTNAME" + "=" + "'" + sqlQuote(getMerchantName()) + "'" + " AND "
						 + "ORDERNUMBER" + "=" + "'" + sqlQuote(getOrderNumber())+"'";   

	// on Oracle, a failed query is retried up to maxRetries times
	while (!exitRetryLoop)
	{
		try
		{
			orderResultSet = archiveObject.beginQuery(sqlStatement);
			if (orderResultSet.next())
			{						

				// When TIMECREATED or TIMEMODIFIED is null, the current timestamp field is left
				// unchanged.
				occurred = orderResultSet.getTimestamp("TIMECREATED");
				if (occurred != null) {
					setTimeStampCreated(occurred.getTime());
				}
				occurred = orderResultSet.getTimestamp("TIMEMODIFIED");
				if (occurred != null) {
					setTimeStampModified(occurred.getTime());
				}
				// Builds an Amount from its three columns, e.g. AMOUNT 1234 and AMOUNTEXP10 -2.
				setAmount(orderResultSet.getShort("CURRENCY"),
						  orderResultSet.getInt("AMOUNT"),
						  orderResultSet.getInt("AMOUNTEXP10"));
				setPaymentSystemName(orderResultSet.getString("PAYMENTTYPE"));
				// The INTERNAL1 through INTERNAL5 columns hold the approve flag, the initial
				// payment number and amount, and the deposit and splits flags. INTERNAL4 and
				// INTERNAL5 count as true for any nonzero value.
				setApproveFlag(orderResultSet.getShort("INTERNAL1"));
				setInitialPaymentNumber(orderResultSet.getString("INTERNAL2"));
				setInitialPaymentAmount(orderResultSet.getInt("INTERNAL3"));
				setDepositFlag(orderResultSet.getShort("INTERNAL4") != 0);
				setSplitsAllowed(orderResultSet.getShort("INTERNAL5") != 0);
				setCardholderID(orderResultSet.getString("BRANDID"));
				setBatchNumber(orderResultSet.getString("INITBATCHNUM"));
				currentState = orderResultSet.getInt("CURRENTSTATE");
				setOrderDescription(orderResultSet.getBytes("ORDERDESCRIPTION"));
				this.merchantOriginated = (orderResultSet.getShort("ORIGIN") != 0);
				this.approvesAllowed = (orderResultSet.getShort("APPROVESALLOWED") != 0);

				setContentTypeCharset(orderResultSet.getString("CTYPECHARSET"));
				setorderURL(orderResultSet.getString("ORDERURL"));
				setsuccessURL(orderResultSet.getString("SUCCESSURL"));
				setcancelURL(orderResultSet.getString("CANCELURL"));
				setfailureURL(orderResultSet.getString("FAILUREURL"));
				setserviceURL(orderResultSet.getString("SERVICEURL"));
				setPersistentFieldsKey(orderResultSet.getString("PRPERSISTFDSKEY"));
				setTransactionID(orderResultSet.getString("TRANSACTIONID"));
				setOrderData1(orderResultSet.getString("ORDERDATA1"));
				// ORDERDATA2 and ORDERDATA3 are decoded as UTF-8 and ORDERDATA4 is read as raw
				// bytes, all directly from the row.
				setOrderData2(
                    ETillArchive.readUTF8String(orderResultSet, "ORDERDATA2"));
				setOrderData3(
                    ETillArchive.readUTF8String(orderResultSet, "ORDERDATA3"));
				setOrderData4(
                    ETillArchive.readByteField(orderResultSet, "ORDERDATA4"));

				// ORDERDATA5 holds a key, not the data. The bytes are fetched by that key only
				// when the key is not null; otherwise orderData5 keeps its earlier value.
				orderData5String = orderResultSet.getString("ORDERDATA5");
				if (Trace.isAnyoneTracing())	Trace.traceDebug("MPF","Retrieving OrderData5 now"+orderData5String);
				if(orderData5String != null) {

					if (Trace.isAnyoneTracing())	Trace.traceDebug("MPF","OrderData5 is not Null"+orderData5String);

					setOrderData5 (
                        ETillArchive.readBinaryField(orderData5String));
				}
				
 				result = true;
			}
			else
			{
				if (Trace.isAnyoneTracing())	
					Trace.traceDebug("MPF",("Order: retrieveOrder(): Order not found for order " + getOrderNumber() + "and merchant " + getMerchantName()));
				result = false;
			}
			exitRetryLoop = true;
		}
		
		catch (SQLException e) 
		{
			exitRetryLoop = true;
			// The old count is compared, so Oracle gets up to 11 retries before the error is
			// logged and ETillFrameworkException is thrown.
			if (retries++ <= maxRetries)
			{
				if (ETillArchive.getDatabaseProductName().equals("Oracle"))
				{
					if (Trace.isAnyoneTracing())	
					{
						Trace.traceDebug("MPF",("SQLException: " + e.toString()));
						Trace.traceDebug("MPF",("Retrieve Order failed retry count is " + retries));
					}
					exitRetryLoop = false;
				}
			}
			if (exitRetryLoop == true)
			{
				ErrorLog.logError("PMFramework", "0101", e, getMerchantName(), getOrderNumber(), e.toString());
				throw new ETillFrameworkException();
			}
		} 
		finally 
		{
			// Ending the query on every attempt lets the next retry call beginQuery again. Any
			// failure while ending it aborts the method.
			try{archiveObject.endQuery();}
			catch (Exception f) 
			{
				ErrorLog.logError("PMFramework", "0101", f, getMerchantName(), getOrderNumber(), f.toString());
				throw new ETillFrameworkException();
			}
		}
	}
	// The cassette order is resurrected before the payments and credits are retrieved, and only
	// after the order fields have all been set from the row.
	if (result)
	{
		// Resurrect the CassetteOrder
		resurrectCassetteOrder();
		// Resurrect the payments
		Payment.retrievePayments(this, paymentCollection);
		// Resurrect the credits
		Credit.retrieveCredits(this, creditCollection);
	}
	if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("MPF","FrameworkOrder.retrieveOrder");
	return result;
}
/**
 * @param aCreated long
 */
public void setTimeStampCreated(long aCreated)
{		
	timeStampCreated = aCreated;
}
/**
 * Method to modify a field on the Order.
 * @param aOrderURL java.lang.String
 */
public void setorderURL ( String  aOrderURL)
{
	orderURL   = aOrderURL ;
}
/**
 * Method to modify a field on the Order.
 * @param aTransactionID java.lang.String
 */
public void setTransactionID ( String  aTransactionID)
{
	transactionID   = aTransactionID ;
}
/**
 * Method to modify a field on the Order.
 * @param aOrderData1 java.lang.String
 */
public void setOrderData1 ( String  aOrderData1)
{
	orderData1   = aOrderData1 ;
}
/**
 * Method to modify a field on the Order.
 * @param aOrderData2 java.lang.String
 */
public void setOrderData2 ( String  aOrderData2)
{
	orderData2   = aOrderData2 ;
}
/**
 * Method to modify a field on the Order.
 * @param aOrderData3 java.lang.String
 */
public void setOrderData3 ( String  aOrderData3)
{
	orderData3   = aOrderData3 ;
}
/**
 * Method to modify a field on the Order.
 * @param aOrderData4 byte[ ]
 */
public void setOrderData4 ( byte[ ]  aOrderData4)
{
	orderData4   = aOrderData4 ;
}
/**
 * Method to modify a field on the Order.
 * @param aOrderData5 byte[ ] (serialized object)
 */
public void setOrderData5 ( byte[ ]  aOrderData5)
{
	orderData5   = aOrderData5;
}
/**
 * Method to modify a field on the Order.
 * @param aSuccessURL java.lang.String
 */
public void setsuccessURL ( String  aSuccessURL)
{
	successURL   = aSuccessURL ;
}
/**
 * Method to modify a field on the Order.
 * @param aFailureURL java.lang.String
 */
public void setfailureURL ( String  aFailureURL)
{
	failureURL   = aFailureURL ;
}
/**
 * Method to modify a field on the Order.
 * @param aCancelURL java.lang.String
 */
public void setcancelURL ( String  aCancelURL)
{
	cancelURL   = aCancelURL ;
}
/**
 * Method to modify a field on the Order.
 * @param aServiceURL java.lang.String
 */
public void setserviceURL ( String  aServiceURL)
{
	serviceURL   = aServiceURL ;
}
/**
 * Method to modify a field on the Order.
 * @param aPaymentSystem java.lang.String
 */
public void setPaymentSystemName(String aPaymentSystem) 

{
		paymentSystemName = aPaymentSystem;
}
/**
 * Method to modify a field on the Order.
 * @param approveFlag short
 */
public void setApproveFlag(short approveFlag) 
{
	approve = approveFlag;
}
/**
 * Method to modify a field on the Order.
 * @param currency short
 * @param amount int
 * @param amountExp10 int
 */
public void setAmount(short currency, int amount, int amountExp10) 
{
	this.amount = new Amount(currency, amount, amountExp10);
}
/**
 * Method to modify a field on the Order.
 * @param inAmount com.ibm.etill.framework.payapi.Amount
 */
public void setAmount(Amount inAmount)
{
	this.amount = inAmount;
}
/**
 * @param orderNumber java.lang.String
 */
public void setOrderNumber(String orderNumber)
{
	this.orderNumber = orderNumber;
}
/**
 * @param merchantName java.lang.String
 */
public void setMerchantName(String merchantName)
{
	this.merchantName = merchantName;
}

public void setOrderDescription(byte[] aDescription)
{
	this.orderDescription = aDescription;
}
/**
 * Sets the content type charset, defaulting to "text/plain" when none is given.
 */
public void setContentTypeCharset(String aCharset)
{
	// A null charset becomes "text/plain", so the field is never set to null by this method.
	if(aCharset==null)
		this.contentTypeCharSet = "text/plain";
	else
		this.contentTypeCharSet = aCharset;
}
/**
 * This method binds payment information passed into the order onto the order fields.
 * @param aPaymentNumber java.lang.String
 * @param aPaymentAmount java.lang.String
 */
public void bindInitialPaymentFields(String aPaymentNumber, String aPaymentAmount,
									 boolean aDepositFlag, boolean aSplitsFlag,
									 String aBatchNumber)
{
	if (Trace.isAnyoneTracing())	Trace.traceFunctionEntry("MPF","FrameworkOrder.bindInitialPaymentFields");
	setInitialPaymentNumber(aPaymentNumber);
	// The amount must be a decimal integer string; a null or non-numeric value throws
	// NumberFormatException before any of the later fields are set.
	setInitialPaymentAmount(Integer.parseInt(aPaymentAmount));
	setDepositFlag(aDepositFlag);
	setSplitsAllowed(aSplitsFlag);
    setBatchNumber(aBatchNumber);
	if (Trace.isAnyoneTracing())	Trace.traceFunctionExit("MPF","FrameworkOrder.bindInitialPaymentFields");
}
}
