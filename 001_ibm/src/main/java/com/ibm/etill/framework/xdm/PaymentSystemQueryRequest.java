/*
 * Builds and runs a query over the payment system configuration table, filtered by cassette names
 * and merchant numbers taken from the request parameters. The constructor parses both lists and
 * then calls query(). whereCondition turns the lists into terms on the merchant and payment system
 * name columns. processQueryResults passes the result set to PSServerPaymentSystem and keeps the
 * objects it builds.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.util.Hashtable;

public class PaymentSystemQueryRequest extends QueryRequest implements PSServerPaymentSystemConstants {

	private static final String COPYRIGHT = " Licensed Materials - Property of Northwind Ltd (c) Copyright Northwind Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";

	private String[] cassetteNames = null;
	private String[] merchantNumbers = null;

	private static Hashtable paymentSystemSrcMapping = new Hashtable();

	static {
		// Map query tokens to their source columns
		paymentSystemSrcMapping.put("MERCHANTNUMBER", new Short((short) 110));
		paymentSystemSrcMapping.put("CASSETTENAME", new Short((short) 615));

		// The shared QueryRequest setup receives the table only after both tokens are in it.
		QueryRequest.initializeSrcMapping(paymentSystemSrcMapping);
	}

	/**
	 * @param command (String)
	 * @param requestParameters (Hashtable)
	 * @exception ETillAbortOperation
	 */
	public PaymentSystemQueryRequest(String command, Hashtable requestParameters)
		throws ETillAbortOperation {
		super(command, requestParameters, paymentSystemSrcMapping);

		// Both lists are set before query() is invoked; whereCondition reads these fields.
		cassetteNames = getCassetteListParameter("CASSETTENAME");
		merchantNumbers = getNumericTokenListParameter("MERCHANTNUMBER");
		query();
	}

	public PaymentSystemQueryRequest() throws ETillAbortOperation {

		// Here no parameters are parsed, so both lists stay null when query() runs and
		// whereCondition passes null to each term.
		super(0);
		query();
	}

	/**
	 * @return java.lang.String[]
	 */
	public String[] getCassetteNames() {
		return cassetteNames;
	}

	/**
	 * @return java.lang.String[]
	 */
	public String[] getMerchantNumbers() {
		return merchantNumbers;
	}

	@Override
	protected String selectStatement() {
		return "*";
	}

	@Override
	protected String tableName() {
		// The table is qualified with the archive's configured database owner.
		return ETillArchive.geteTillDatabaseOwner() + "." + "ETPAYSYSCFG";
	}

	@Override
	protected String fromClause() {
		return tableName();
	}

	/**
	 * @return java.lang.String
	 */
	@Override
	public String whereCondition() {
		QueryCondition conditon = new QueryCondition();
		conditon.addTerm("MERCHANTNAME", getMerchantNumbers());
		conditon.addTerm("PAYMENTSYSTEMNAME", getCassetteNames());
		return conditon.getCondition();

	}

	/**
	 * Process the database results from the query request.
	 * 
	 * @param resultSet ResultSet
	 * @return (int) The number of objects in the result set.
	 * @exception ETillAbortOperation
	 */
	@Override
	protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation {
		// The inherited objects field is replaced by the built list, and its size becomes the
		// reported count.
		objects = PSServerPaymentSystem.query(this, resultSet);
		return objects.size();
	}
}
