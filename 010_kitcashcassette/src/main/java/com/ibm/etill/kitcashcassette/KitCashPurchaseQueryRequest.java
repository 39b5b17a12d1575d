/*
 * Answers queries for KitCash purchases by reading the purchase view as a step in a framework
 * query chain. The constructor runs query() right away. selectStatement, fromClause and
 * whereCondition supply all columns, the view name and a condition taken from the originating
 * request. processQueryResults turns the rows into a Vector through PSServerKitCashPurchase.query
 * and keeps it for getPurchases. Only this request, an order query or a payment query pass both
 * fromClause and whereCondition; a credit query passes whereCondition alone.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

/*
Purpose: handle query requests for KitCashPurchases by querying
the KitCash purchase view.
*/

public class KitCashPurchaseQueryRequest extends QueryRequest implements KitCashPurchaseConstants {

/**
 * Null until processQueryResults runs.
 */
private Vector purchases = null;

public KitCashPurchaseQueryRequest(OrderQueryRequest parent, Enumeration newPredecessors) throws ETillAbortOperation 
{
	super(parent);
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.KitCashPurchaseQueryRequest");
	// Runs during construction, after super(parent) has set up the chain that getOriginalRequest
	// reads.
	query();
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.KitCashPurchaseQueryRequest");
		
}

protected String fromClause() 
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.fromClause");

	QueryRequest origRequest = getOriginalRequest();
	
	// Accepts only this request, an order query or a payment query as the original; any other type
	// throws ETillCassetteException.
	if(origRequest != this && 
		!(origRequest instanceof OrderQueryRequest) &&
		!(origRequest instanceof PaymentQueryRequest))
	{
		/*	if you see this exception then you've encountered
			an unsupported lateral predecessor
		*/
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.fromClause");
		throw new ETillCassetteException();		
	}
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.fromClause");
	return tableName();
}

protected java.util.Vector getPurchases() 
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.getPurchases");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.getPurchases");
	return purchases;
}

protected int processQueryResults(ResultSet rs) throws ETillAbortOperation
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.processQueryResults");
	// Its size is returned as the count of rows processed.
	purchases = PSServerKitCashPurchase.query(rs);
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.processQueryResults");
	return purchases.size();
}

protected String selectStatement() 
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.selectStatement");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.selectStatement");
	// Selects every column of the view.
	return "*";
}

protected String tableName() 
{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.tableName");
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.tableName");
	return KITCASHPURCH_VIEW;
}
public String whereCondition() {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.whereCondition");
	QueryRequest origRequest = getOriginalRequest();
	// An order query as the original supplies its own condition, and payment or credit queries get
	// null. Any other original type throws.
	if (origRequest != this && !(origRequest instanceof OrderQueryRequest))
	{
		if (origRequest instanceof PaymentQueryRequest || origRequest instanceof CreditQueryRequest)
		{
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.whereCondition");
			return null;
		}
		/*	if you see this exception then you've encountered
			an unsupported lateral predecessor
		*/
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.whereCondition");
		throw new ETillCassetteException();		
	}
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashPurchaseQueryRequest.whereCondition");
	// Delegates to the original request, so the purchase rows are filtered by that request's
	// condition.
	return origRequest.whereCondition();
}}
