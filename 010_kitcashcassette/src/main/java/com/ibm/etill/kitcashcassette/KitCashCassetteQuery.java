package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.PaymentSystemQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.util.Vector;

/**
 * This class implements the KitCash cassette side of a query.  It combines the KitCash cassette's
 * persistent data with the eTill objects returned from a query.
 */
public final class KitCashCassetteQuery extends CassetteQuery {
/**
 * Create a KitCashCassetteQuery instance.
 */
public KitCashCassetteQuery() {

	super (KitCashCassette.TRACEID);

if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteQuery.KitCashCassetteQuery");

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteQuery.KitCashCassetteQuery");
}

/**
 * For the object identified by queryRequest, query the KitCash cassette's persistent storage.
 * NOTE: pass the vector for the result set
 *
 * @param queryRequest XML The non-persistent query request that is going to instantiate a persistent object
 * @param resultSet Vector The vector containing the instantiated persistent objects to be filled
 */
public void query (QueryRequest queryRequest, Vector resultSet) throws ETillAbortOperation
{

// Any request type not listed here, and the payment, credit, batch and payment system types, fall
// through with no cassette data added.
if (Trace.isAnyoneTracing())
	Trace.traceFunctionEntry (KitCashCassette.TRACEID, "KitCashCassetteQuery.query");

	// Use the appropriate query request object.
	if (queryRequest instanceof OrderQueryRequest)
	{
		/*
		 * Create a KitCashPurchase query request and pass the original XML query request 
		 * specification as well as the list of eTill objects returned as a result of the query. 
		 * Then get the purchases from the query request object created.
		 */
		PSServerKitCashPurchase.combineQueryResults (
												new KitCashPurchaseQueryRequest ((OrderQueryRequest)queryRequest, resultSet.elements ()).getPurchases ().elements(),
												resultSet.elements ()
												);
	}

	else if (queryRequest instanceof CassetteQueryRequest)
	{
		/*
		 * Create a KitCashCassetteAdmin query object and pass the original XML query request 
		 * specification as well as the list of eTill persistent cassette admin objects returned 
		 * as a result of the query. Then get the PSServerKitCashCassetteAdmin from the query request object created.
		 */
		PSServerKitCashCassetteAdmin.combineQueryResults (
												new KitCashCassetteAdminQueryRequest (
													(CassetteQueryRequest)queryRequest, 
													resultSet.elements ()).getKitCashCassette (), 
													resultSet != null && resultSet.size() == 1 ?
													(PSServerCassette)resultSet.firstElement() : null
											);
	}

	else if (queryRequest instanceof AccountQueryRequest)
	{
		// As with orders, the account query is run in its constructor and its results are merged
		// into the framework objects already in resultSet.
		PSServerKitCashAccount.combineQueryResults (
										   new KitCashAccountQueryRequest ((AccountQueryRequest)queryRequest, resultSet.elements ()).getAccounts ().elements (),
										   resultSet.elements ()
										 );
	}

	else if (queryRequest instanceof PaymentQueryRequest)
	{
	}

	else if (queryRequest instanceof CreditQueryRequest)
	{
	}

	else if (queryRequest instanceof BatchQueryRequest)
	{
	}

	else if (queryRequest instanceof PaymentSystemQueryRequest)
	{
	}

if (Trace.isAnyoneTracing())
	Trace.traceFunctionExit (KitCashCassette.TRACEID, "KitCashCassetteQuery.query");
}
}
