/*
 * Builds and runs a credit query in one of two modes. Built from a parameter table, it parses
 * credit parameters, rejects a with-orders request that also asks for keys only, and queries the
 * owner-qualified ETCREDITVIEW with its own conditions ordered by CREDITTIMECREATED. Built from
 * another QueryRequest, it reuses that request's where condition and picks the view by its type:
 * ETBATCHCREDITVIEW for a batch query, ETCREDITVIEW for an order query. Either constructor ends
 * with query(), and processQueryResults leaves the PSServerCredit rows in objects.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.util.Hashtable;

public class CreditQueryRequest extends TransactionQueryRequest implements PSServerCreditConstants {
	private        static String Copyright() {
		return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
	}

	// Parameter variables.
	private String[] creditNumbers = null;
	private String[] batchNumbers = null;
	private String[] referenceNumbers = null;
	private Boolean withOrders = null;
	/**
	 * Bounds on CREDITAMOUNT, checked against each other before the query runs.
	 */
	private Integer minAmount = null;
	private Integer maxAmount = null;

	// Maps names of columns in DB to numeric values usable in XML.
	private static Hashtable creditSrcMapping = new Hashtable();
	static {
		creditSrcMapping.put("WITHORDERS", new Short((short) 145));
		creditSrcMapping.put("CREDITNUMBER", new Short((short) 113));
		creditSrcMapping.put("BATCHNUMBER", new Short((short) 114));
		creditSrcMapping.put("REFERENCENUMBER", new Short((short) 144));
		creditSrcMapping.put("MINAMOUNT", new Short((short) 138));
		creditSrcMapping.put("MAXAMOUNT", new Short((short) 139));

		// Credit codes are added first so the table is complete before the parent initializer sees
		// it.
		TransactionQueryRequest.initializeSrcMapping(creditSrcMapping);
	}

	// Maps names of supported states to their indexes.
	private static Hashtable creditStateTable;
		
	static
	{
		creditStateTable = new Hashtable();
		for (int i = 0; i < XDMConstants.creditStates.length; i++)
		{
			// Maps each credit state name to its index in XDMConstants.creditStates; this table
			// goes to the parent constructor.
			creditStateTable.put(XDMConstants.creditStates[i], new Integer(i));
		}
	}

public CreditQueryRequest(String command, Hashtable parameters) throws ETillAbortOperation {
	super(command, parameters, creditStateTable, creditSrcMapping);

	// Extract parameters.
	creditNumbers = getNumericTokenListParameter("CREDITNUMBER");
	batchNumbers = getNumericTokenListParameter("BATCHNUMBER");
	referenceNumbers = getStringListParameter("REFERENCENUMBER");
	withOrders = getBooleanParameter("WITHORDERS");
	minAmount = getIntegerParameter("MINAMOUNT");
	maxAmount = getIntegerParameter("MAXAMOUNT");
	
	// Validate parameters.
	validateAmounts("MINAMOUNT", minAmount, "MAXAMOUNT", maxAmount);
	// Runs after WITHORDERS is parsed, because validateWith reads it.
	validateWith();
		
	query();
}

private void validateWith() throws ETillAbortOperation
{
	boolean withOrders = getWithOrders();
	boolean keysOnly = getKeysOnly();

	// Order detail and keys-only output cannot be combined; absent WITHORDERS reads as false, and
	// the abort uses the same codes as the batch query's check.
	if (withOrders && keysOnly)
	{
		throw new ETillAbortOperation(
				(short) 32,
				(short) 141 );
	}
}

/**
 * No parameters are parsed here, so the credit fields stay null and tableName and whereCondition
 * follow the original request.
 */
public CreditQueryRequest(QueryRequest originalRequest) throws ETillAbortOperation {
	super(originalRequest);
	query();
}

public boolean getWithOrders() 
{
	return (withOrders != null) ? withOrders.booleanValue() : false;
}

protected String[] getCreditNumbers()
{
	return creditNumbers;
}

protected String[] getBatchNumbers()
{
	return batchNumbers;
}

protected String[] getReferenceNumbers()
{
	return referenceNumbers;
}

private Integer getMinAmount()
{
	return minAmount;
}

private Integer getMaxAmount()
{
	return maxAmount;
}

protected String selectStatement() {
	return "*";
}

protected String tableName() {
	String tableName = null;

	QueryRequest originalRequest = getOriginalRequest();

	if (originalRequest == this)
	{
		tableName = "ETCREDITVIEW";
	}
	else if (originalRequest instanceof BatchQueryRequest)
	{
		tableName = "ETBATCHCREDITVIEW";
	}
	else if (originalRequest instanceof OrderQueryRequest)
	{
		tableName = "ETCREDITVIEW";
	}
	else 
	{
		// Unknown query type.
		throw new ETillFrameworkException();
	}

	return	new StringBuffer()
			.append(ETillArchive.geteTillDatabaseOwner())
			.append(".")
			.append(tableName)
			.toString();
}

protected String fromClause() {
	return tableName();
}

public String whereCondition() {
	String result;

	QueryRequest originalRequest = getOriginalRequest();

	if (originalRequest == this)
	{
		QueryCondition condition = new QueryCondition();
		condition.addTerm("MERCHANTNAME", getMerchantNumbers());
		condition.addTerm("ACCOUNTNUMBER", getMerchantAccounts());
		condition.addTerm("ORDERNUMBER", getOrderNumbers());

		condition.addTerm("CREDITNUMBER", getCreditNumbers());
		condition.addTerm("CREDITSTATE", getStates());
		condition.addTerm("CREDITTIMECREATED", getCreateBeginTime(), ">=");
        // If the last run returned exactly the maximum, the creation-time upper bound becomes the
        // last credit's creation time instead of the requested end time; with a maximum of 20 and
        // 20 credits held, a credit created at T gives CREDITTIMECREATED <= T.
        if (objects != null && objects.size() == getMaxObjectsToReturn().intValue()) {
            PSServerCredit lastCredit = (PSServerCredit) objects.lastElement();
            condition.addTerm("CREDITTIMECREATED", lastCredit.getTimeCreated(), "<=");
        }
        else {
            condition.addTerm("CREDITTIMECREATED", getCreateEndTime(), "<=");
        }
		condition.addTerm("CREDITTIMEMODIFIED", getModifyBeginTime(), ">=");
		condition.addTerm("CREDITTIMEMODIFIED", getModifyEndTime(), "<=");
		condition.addTerm("CREDITAMOUNT", getMinAmount(), ">=");
		condition.addTerm("CREDITAMOUNT", getMaxAmount(), "<=");
		condition.addTerm("CURRENCY", getCurrency());
		condition.addTerm("BRANDID", getBrands());
		condition.addTerm("PAYMENTTYPE", getPaymentTypes());
		condition.addTerm("BATCHNUMBER", getBatchNumbers());
		condition.addTerm("REFERENCENUMBER", getReferenceNumbers());
		
		result = condition.getCondition();
	}
	else
	{
		// Reuses the original's condition string, so credits are filtered by the batch or order
		// criteria; that call reads the original's own objects, so a batch query that hit its
		// limit also narrows the credit query.
		result = originalRequest.whereCondition();
	}

	return result;
}

protected String orderBy()
{
	// Matches the column whose upper bound moves in whereCondition.
	return "CREDITTIMECREATED";
}

protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
{
	// The count returned is the size of the stored vector, which whereCondition compares with the
	// maximum later.
	this.objects = PSServerCredit.query(this, rs);
	return objects.size();
}
}
