/*
 * Keeps the cassette-side data of one framework order (account, approved amount, address and two
 * auxiliary strings) and routes the framework's payment and credit requests for it. A new order is
 * built from protocol data, with its account found by payment method; an existing one is rebuilt
 * from its CUSTOMORDER row by resurrectOrder. createRecord, updateRecord and deleteRecord write
 * that row through a connection the caller supplies. Every request handler first checks the
 * framework order's current state, which all of them share, then either aborts with codes or hands
 * the request to the CustomOfflinePayment or CustomOfflineCredit attached to the transaction.
 * Within this class that state is set only by acceptPayment, closePayment, closeOrder and
 * cancelOrder, each of which queues the order on the thread's commit point or prunes it.
 */
package com.ibm.etill.customofflinecassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementing CassetteOrder lets the framework call the handlers below; the constants interfaces
 * it implements supply the ORDER_ state names that are compared unqualified throughout.
 */
final public class CustomOfflineOrder
  implements CassetteOrder, PaymentAPIConstants, CustomOfflineConstants
{
	private static final String COPYRIGHT = 
		" Licensed Materials - Property of Sample Vendor (c) "
		+ "Copyright Sample Vendor 1997, 2001.  All Rights Reserved.  "
		+ " US Government Users Restricted Rights - "
		+ "Use, duplication or "
		+ " disclosure restricted by GSA ADP Schedule Contract "
		+ "with Sample Vendor.";

	// Object reference to its parent Cassette object.	
	private CustomOfflineCassette objCassette = null;

	// These objects contain the variables that are needed for processing Cassette 
	// transaction. 
	//	==========================================================================
	private Order objFrameworkOrder = null;
	/**
	 * Set by the first constructor from the payment method, or by setAccount while resurrecting.
	 * accountNumber() dereferences it, so it has to be set before any record is written or traced.
	 */
	private CustomOfflineAccount objAccount = null;
	/**
	 * Filled only by resurrectOrder from AmountApproved, so an order built from protocol data
	 * keeps 0 until setAmount is called.
	 */
	private int objAmount = 0;
	/**
	 * Each of these address and auxiliary strings may be null when its protocol key is missing;
	 * the record methods write and read them as UTF-8 strings.
	 */
	private String objStreetAddress = null;
	private String objCity = null;
	private String objStateProvince = null;
	private String objCountry = null;
	private String objPostalCode = null;
	private String objAuxiliary1 = null;
	private String objAuxiliary2 = null;
	/* The following two objects (payAuthCode and payReason) do not
	   pertain to any particular attributes of the order, but
	   will hold information pertaining to a newly created payment. */
	private String payAuthCode = null;
	/**
	 * Neither value is bound by createRecord or updateRecord, so an order rebuilt by the second
	 * constructor has both as null.
	 */
	private String payReason   = null;
	//	==========================================================================
	
	public CustomOfflineOrder(CustomOfflineCassette argCassette, 
					Order argFrameworkOrder, 
					ParameterTable argProtocolData) throws ETillAbortOperation
	{
				// Builds a new order: the protocol data supplies the address fields and the
				// payment method, and the account must resolve, otherwise construction aborts.
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.CustomOfflineOrder()");

				objCassette = argCassette;
				objFrameworkOrder = argFrameworkOrder;
			
				//  A new order takes its data from the protocol data.
				if (argProtocolData == null) {
								// Without protocol data nothing can be read, so construction stops
								// here with abort codes 3/1100; the trace line is optional but the
								// throw always happens.
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder ProtocolData was not provided.\n"
																+ "\tPRC = 3\n\tRC = 1100"); }

								throw new ETillAbortOperation((short)3, (short)1100); }

				// Each key is read with a null default, so an absent address or auxiliary key
				// leaves that field null instead of aborting; the country comes from $COUNTRYCODE.
				setStreetAddress((String) argProtocolData.get("$STREETADDRESS", null));
				setCity((String) argProtocolData.get("$CITY", null));
				setStateProvince((String) argProtocolData.get("$STATEPROVINCE", null));
				setCountry((String) argProtocolData.get("$COUNTRYCODE", null));
				setPostalCode((String) argProtocolData.get("$POSTALCODE", null));
				setAuxiliary1((String) argProtocolData.get("$AUXILIARY1", null));
				setAuxiliary2((String) argProtocolData.get("$AUXILIARY2", null));
				// The authorization code and decline reason are only handed out later through
				// getAuthCode and getDeclineReason.
				payAuthCode = (String) argProtocolData.get("$AUTHCODE", null);
				payReason = (String) argProtocolData.get("$DECLINEREASON", null);
				
				// The account is looked up by the payment method.
				String varMethod = (String) argProtocolData.get("$METHOD");
				// $METHOD is read without a default. A null result is treated like missing
				// protocol data and gives the same 3/1100 codes, so callers cannot tell the two
				// cases apart by code.
				if (varMethod == null) {
							if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder ProtocolData $METHOD was not provided.\n"
																+ "\tPRC = 3\n\tRC = 1100"); }

							throw new ETillAbortOperation((short)3, (short)1100); }

				// The lookup is keyed by the merchant number together with the method string.
				objAccount = CustomOfflineAccount.retrieveAccountByMethod
					(objFrameworkOrder.getMerchantNumber(), varMethod);

				// A failed lookup aborts with 2/604, so a new order that finishes construction
				// always holds a non-null account for accountNumber().
				if (objAccount==null) {
							if(Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline",
																"CustomOfflineOrder No account could be found for merchant.\n"
																+ "\tPRC = 2\n\tRC = 604"); }

							throw new ETillAbortOperation((short)2, (short) 604); }

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.CustomOfflineOrder()");
	}// CustomOfflineOrder(CustomOfflineCassette, Order, ParameterTable)
	
	
	/**
	 * Rebuilds an order already stored; if resurrectOrder throws, the exception leaves the
	 * constructor and no object is returned.
	 */
	public CustomOfflineOrder(CustomOfflineCassette argCassette, Order argFrameworkOrder) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.CustomOfflineOrder()");

				objCassette = argCassette;
				objFrameworkOrder = argFrameworkOrder;
			
				// An existing order is restored from the database.
				resurrectOrder();

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.CustomOfflineOrder()");
	}// CustomOfflineOrder(CustomOfflineCassette, Order)


	public Cassette cassette()
	{
					return  objCassette;
	}// cassette()


	/**
	 *	Returns the account number to use for the payment transactions
	 *	of this order.
	 */
	public String accountNumber()
	{
					// Dereferences objAccount directly; getAccountNumber and all three record
					// methods reach the account through here.
					return objAccount.getAccountNumber();
	}// accountNumber()


	/**
	 * Returns the constant 0 for every order.
	 */
	public short batchRequired()
	{
					return 0;
	}// batchRequired()


	// Doubles single quotes so a value can be placed inside a quoted SQL literal.
	private static String escapeSqlLiteral(String argValue)
	{
					// Doubling each quote stops a value from ending the literal early: a'b becomes
					// a''b. A null input returns null, which string concatenation in
					// resurrectOrder then writes as the four letters null between the quotes.
					return argValue == null ? null : argValue.replace("'", "''");
	}// escapeSqlLiteral(String)


	/**
	 * Reads the CUSTOMORDER row for this merchant and order and copies its columns into the fields
	 * through the setters. The key values are placed in the SQL text as escaped literals, and only
	 * the first row of the result is read.
	 */
	private void resurrectOrder() throws ETillAbortOperation
	// CAUTION: This method uses "objFrameworkOrder.getMerchantName()"
	//          instead of "objFrameworkOrder.getMerchantNumber()" for
	//          all MerchantNumber values.
	{
				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.resurrectOrder()");

				// Construct the Select statement.
				String varSelect = " SELECT * FROM "
									+ ETillArchive.geteTillDatabaseOwner() + "." + "CUSTOMORDER"
									+ " WHERE " + "MerchantNumber" + " = "
									+ "'" + escapeSqlLiteral(objFrameworkOrder.getMerchantName()) + "' AND "
									+ "OrderNumber"	+ " = " 
									+ "'" + escapeSqlLiteral(objFrameworkOrder.getOrderNumber()) + "'";	
				
				//	The try-catch-finally blocks below ensure that this object
				// will be closed properly if it was opened.
				ETillArchive varDatabase = new ETillArchive();
				try {
								if (Trace.isAnyoneTracing())
												Trace.traceDatabaseRead("CustomOffline", "\n" + varSelect);

								// The result set belongs to varDatabase, which is why endQuery in
								// the finally block must run whether the read succeeds or not.
								ResultSet varResult = varDatabase.beginQuery(varSelect);

								// When no row matches, error 4001 is logged and the method aborts
								// with 14/23001. That abort is not an SQLException, so it passes
								// the catch below untouched while finally still ends the query.
								if (varResult.next() == false) {
												if (Trace.isAnyoneTracing()) {
																Trace.traceErrorOccurred(
																		"CustomOffline", "CustomOfflineOrder Resurrection failed."
																		+ "\n\tPRC = 14"
																		+ "\n\tRC = 23001");
												}
           
												ErrorLog.logError("CustomOffline", "4001",
														null, objFrameworkOrder.getMerchantNumber(),
																			objFrameworkOrder.getOrderNumber());
												
												throw new ETillAbortOperation((short)14, (short)23001);

								} else {
												// The account is looked up again from the merchant
												// name and the stored account number, and the result
												// is stored as returned.
												setAccount(objFrameworkOrder.getMerchantName(), 
													ETillArchive.readString(varResult, "AccountNumber"));
												// This is the only place objAmount takes a stored
												// value.
												setAmount(ETillArchive.readInteger(varResult, "AmountApproved"));
												// These UTF-8 reads pair with the addUTF8String
												// binds used for the same columns in createRecord
												// and updateRecord.
												setStreetAddress(ETillArchive.readUTF8String(varResult, "StreetAddress"));
												setCity(ETillArchive.readUTF8String(varResult, "City"));
												setStateProvince(ETillArchive.readUTF8String(varResult, "StateProvince"));
												setCountry(ETillArchive.readUTF8String(varResult, "Country"));
												setPostalCode(ETillArchive.readUTF8String(varResult, "PostalCode"));
												setAuxiliary1(ETillArchive.readUTF8String(varResult, "Aux1"));
												setAuxiliary2(ETillArchive.readUTF8String(varResult, "Aux2"));
								}// if
				}
				catch (SQLException varException) {
								// Any SQLException from the query or from reading a column is
								// logged as 4002 and turned into a 14/23002 abort, so the
								// SQLException itself does not reach the caller.
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder SQLException caught."
																+ "\n\tPRC = 14\n\tRC = 23002"); }

								ErrorLog.logError("CustomOffline", "4002",	
										varException, objFrameworkOrder.getMerchantNumber(), objFrameworkOrder.getOrderNumber());
								throw new ETillAbortOperation((short)14, (short)23002);
				}// try catch
				finally {
								// A failure while ending the query is logged as 4003 but not
								// rethrown, so it neither replaces an abort already in flight nor
								// fails a read that succeeded.
								try { varDatabase.endQuery(); }
								catch(SQLException varException) {
												if (Trace.isAnyoneTracing()) {
																Trace.traceErrorOccurred("CustomOffline",
																		"CustomOfflineOrder SQL Exception caught."
																		+ "\n\tPRC = 14\n\tRC = 23003"); }
												ErrorLog.logError("CustomOffline", "4003", varException, 
													objFrameworkOrder.getMerchantNumber(), objFrameworkOrder.getOrderNumber()); }
				}// try catch finally

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.resurrectOrder()");
	}// resurrectOrder()


	/**
	 * Inserts this order's row through the caller's connection, which it neither commits nor
	 * closes. Values are bound by position 1 to 11 in the same order as the column list, so a
	 * column added to one must be added at the same place in the other.
	 */
	public void createRecord(Connection argConnection) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", 
						"CustomOfflineOrder.createRecord()");

				// Construct the Insert statement
				try { 
					String varInsert = " INSERT INTO "
									+ ETillArchive.geteTillDatabaseOwner()
									+ "." + "CUSTOMORDER" + " ("
									+ "MerchantNumber" + ", " + "OrderNumber" +
									", " + "AccountNumber" + ", " + "AmountApproved" +
									", " + "StreetAddress" + ", " + "City" +
									", " + "StateProvince" + ", " +
									"Country" + ", " + "PostalCode" +
									", " + "Aux1" + ", " + "Aux2" +
									") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ;

								// The trace repeats each bound value so that the logged INSERT can
								// be matched against what was written.
								if (Trace.isAnyoneTracing()) {
												Trace.traceDatabaseWrite("CustomOffline",
													"\n" +
													varInsert +
													"\n" + "MerchantNumber" +
													" = " + objFrameworkOrder.getMerchantName() +
													"\n" + "OrderNumber" +
													" = " + objFrameworkOrder.getOrderNumber() +
													"\n" + "AccountNumber" +
													" = " + getAccountNumber() +
													"\n" + "AmountApproved" +
													" = " + getAmount() +
													"\n" + "StreetAddress" +
													" = " + getStreetAddress() +
													"\n" + "City" +
													" = " + getCity() +
													"\n" + "StateProvince" +
													" = " + getStateProvince() +
													"\n" + "Country" +
													" = " + getCountry() +
													"\n" + "PostalCode" +
													" = " + getPostalCode() +
													"\n" + "Aux1" +
													" = " + getAuxiliary1() +
													"\n" + "Aux2" +
													" = " + getAuxiliary2() +
													"\n"); }

								PreparedStatement varStatement =
									argConnection.prepareStatement(varInsert);

								varStatement.clearParameters();
								// The MerchantNumber column receives the merchant name, the same
								// value resurrectOrder, updateRecord and deleteRecord use as the
								// key, so all four address the same row.
								ETillArchive.addString(objFrameworkOrder.getMerchantName(),
									varStatement, 1);
								ETillArchive.addString(objFrameworkOrder.getOrderNumber(),
									varStatement, 2);
								ETillArchive.addString(getAccountNumber(), varStatement, 3);
								// The int amount is boxed because addInteger takes an Integer; a
								// new order writes 0 here unless setAmount ran first.
								ETillArchive.addInteger(new Integer(getAmount()), varStatement, 4);
								ETillArchive.addUTF8String(getStreetAddress(), varStatement, 5);
								ETillArchive.addUTF8String(getCity(), varStatement, 6);
								ETillArchive.addUTF8String(getStateProvince(), varStatement, 7);
								ETillArchive.addUTF8String(getCountry(), varStatement, 8);
								ETillArchive.addUTF8String(getPostalCode(), varStatement, 9);
								ETillArchive.addUTF8String(getAuxiliary1(), varStatement, 10);
								ETillArchive.addUTF8String(getAuxiliary2(), varStatement, 11);
									
								varStatement.executeUpdate();
								varStatement.close(); }

				catch (SQLException varException) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline",
														"CustomOfflineOrder SQLException caught."
														+ "\n\tPRC = 14\n\tRC = 23005"); }

								// The failure is logged as 4005 and rethrown as a 14/23005 abort.
								ErrorLog.logError("CustomOffline", "4005", varException,
													objFrameworkOrder.getMerchantName(),
													objFrameworkOrder.getOrderNumber());

								throw new ETillAbortOperation((short)14, (short)23005); }

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.createRecord()");

	}// createRecord(Connection)


	/**
	 * Rewrites every non-key column of this order's row. The nine SET values come first as
	 * parameters 1 to 9, and the two key values come last as 10 and 11.
	 */
	public void updateRecord(Connection argConnection) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.updateRecord()");

				// Construct the Update statement
				try { 
					String varUpdate = " UPDATE "
									+ ETillArchive.geteTillDatabaseOwner() + "."
									+ "CUSTOMORDER" + " SET "
									+ "AccountNumber" + "= ?, "
									+ "AmountApproved" + "= ?, "
									+ "StreetAddress" + "= ?, "
									+ "City" + "= ?, "
									+ "StateProvince" + "= ?, "
									+ "Country" + "= ?, "
									+ "PostalCode" + "= ?, "
									+ "Aux1" + "= ?, "
									+ "Aux2" + "= ? "
									+ " WHERE "
									+ "MerchantNumber" + " = ? AND "
									+ "OrderNumber" + " = ?";

								if (Trace.isAnyoneTracing()) {
												Trace.traceDatabaseWrite("CustomOffline",
													"\n" + varUpdate +
													"\n" + "AccountNumber" +
													" = " + getAccountNumber() +
													"\n" + "AmountApproved" +
													" = " + getAmount() +
													"\n" + "StreetAddress" +
													" = " + getStreetAddress() +
													"\n" + "City" +
													" = " + getCity() +
													"\n" + "StateProvince" +
													" = " + getStateProvince() +
													"\n" + "Country" +
													" = " + getCountry() +
													"\n" + "PostalCode" +
													" = " + getPostalCode() +
													"\n" + "Aux1" +
													" = " + getAuxiliary1() +
													"\n" + "Aux2" +
													" = " + getAuxiliary2() +
													"\n" + "MerchantNumber" +
													" = " + objFrameworkOrder.getMerchantNumber() +
													"\n" + "OrderNumber" +
													" = " + objFrameworkOrder.getOrderNumber() +
													"\n"); }

								PreparedStatement varStatement =
									argConnection.prepareStatement(varUpdate);

								varStatement.clearParameters();
								ETillArchive.addString(getAccountNumber(), varStatement, 1);
								ETillArchive.addInteger(new Integer(getAmount()), varStatement, 2);
								ETillArchive.addUTF8String(getStreetAddress(), varStatement, 3);
								ETillArchive.addUTF8String(getCity(), varStatement, 4);
								ETillArchive.addUTF8String(getStateProvince(), varStatement, 5);
								ETillArchive.addUTF8String(getCountry(), varStatement, 6);
								ETillArchive.addUTF8String(getPostalCode(), varStatement, 7);
								ETillArchive.addUTF8String(getAuxiliary1(), varStatement, 8);
								ETillArchive.addUTF8String(getAuxiliary2(), varStatement, 9);
								// The key is bound from the merchant name, as in createRecord. If
								// no row matches, executeUpdate changes nothing and no error
								// follows, because its count is not checked.
								ETillArchive.addString(objFrameworkOrder.getMerchantName(),
									varStatement, 10);
								ETillArchive.addString(objFrameworkOrder.getOrderNumber(),
									varStatement, 11);
									
								varStatement.executeUpdate();
								varStatement.close(); }

				catch (SQLException varException) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline",
														"CustomOfflineOrder SQLException caught."
														+ "\n\tPRC = 14\n\tRC = 23007"); }

								// The failure is logged as 4007 and rethrown as a 14/23007 abort.
								ErrorLog.logError("CustomOffline", "4007", varException,
													objFrameworkOrder.getMerchantNumber(),
														objFrameworkOrder.getOrderNumber());

								throw new ETillAbortOperation((short)14, (short)23007); }

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.updateRecord()");
	}// updateRecord(Connection)


	/**
	 * Removes this order's row, keyed the same way as createRecord; deleting a row that does not
	 * exist raises no error here.
	 */
	public void deleteRecord(Connection argConnection) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.deleteRecord()");

				// Construct the Delete statement
				try { 
					String varDelete = " DELETE FROM "
									+ ETillArchive.geteTillDatabaseOwner() + "."
									+ "CUSTOMORDER" + " WHERE "
									+ "MerchantNumber" + " = ? AND "
									+ "OrderNumber"	+ " = ?";

								if (Trace.isAnyoneTracing()) {
												Trace.traceDatabaseWrite("CustomOffline",
														"\n" + varDelete +
														"\n" + "MerchantNumber" +
														" = " + objFrameworkOrder.getMerchantName() +
														"\n" + "OrderNumber" +
														" = " + objFrameworkOrder.getOrderNumber() +
														"\n"); }

								PreparedStatement varStatement = argConnection.prepareStatement(varDelete);
								varStatement.clearParameters();
								ETillArchive.addString(objFrameworkOrder.getMerchantName(),
									varStatement, 1);
								ETillArchive.addString(objFrameworkOrder.getOrderNumber(),
									varStatement, 2);

								varStatement.executeUpdate();
								varStatement.close(); }

				catch (SQLException varException) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline",
													"CustomOfflineOrder SQLException caught."
													+ "\n\tPRC = 14\n\tRC = 23009"); }

								// The failure is logged as 4009 and rethrown as a 14/23009 abort.
								ErrorLog.logError("CustomOffline", "4009", varException,
													objFrameworkOrder.getMerchantName(),
														objFrameworkOrder.getOrderNumber());

								throw new ETillAbortOperation((short)14, (short)23009); }

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.deleteRecord()");
	}// deleteRecord(Connection)


	/**
	 * Every call ends in an abort: a wrong state gives 11/204, otherwise 55/0, and argResponse is
	 * never set.
	 */
	public void receivePayment(ReceivePaymentRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.receivePayment()");

				if (objFrameworkOrder.getCurrentState() != ORDER_RESET) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder ReceivePayment was requested but the order is not in ORDER_RESET state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				if (Trace.isAnyoneTracing()) {
								Trace.traceErrorOccurred("CustomOffline", 
												"CustomOfflineOrder ReceivePayment is not supported.\n"
												+ "\tPRC = 55" 
												+ "\n\tRC = 0"); }

				throw new ETillAbortOperation((short)55, (short)0);
	}// receivePayment(ReceivePaymentRequest, APIResponse)


	/**
	 *	Accepts a payment created by a consumer.  This moves the order to
	 *	ORDER_REFUNDABLE.
	 */
	public void acceptPayment(AcceptPaymentRequest argRequest, APIResponse argResponse) 
	throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.acceptPayment()");

				// Only an order still in ORDER_RESET can accept a payment; any other state aborts
				// with 11/204.
				if (objFrameworkOrder.getCurrentState() != ORDER_RESET) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder AcceptPayment was requested but the order is not in ORDER_RESET state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				// The state must change before the optional approve below, because approve accepts
				// only ORDER_ORDERED or ORDER_REFUNDABLE and would abort on ORDER_RESET. The order
				// then goes on this thread's commit point create list.
				objFrameworkOrder.setCurrentState(ORDER_REFUNDABLE);
				Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkOrder);

				// Success codes are set here, before approve runs, and approve receives the same
				// response object.
				argResponse.setReturnCodes((short)0, (short)0);


				/*
				 *	If the approve flag is set to true, then change the amount
				 *	to be an approved-for amount and then do approve processing.
				 */
				if (argRequest.getApproveFlag()) {
								// The approved amount takes the order's currency and exponent but
								// uses the initial payment amount as its value. With exponent 2
								// and an initial payment amount of 1500, the Amount holds 1500 at
								// exponent 2 whatever the order total is.
								Amount varAmount = new Amount(objFrameworkOrder.getAmount().getCurrency(),
												objFrameworkOrder.getInitialPaymentAmount(), 
												objFrameworkOrder.getAmount().getAmountExp10());
												
								// A framework payment is created under the order's initial payment
								// number, with that amount and the request's protocol data.
								Payment varFrameworkPayment = Supervisor.createPayment(objFrameworkOrder,
												objFrameworkOrder.getInitialPaymentNumber(), varAmount, 
												argRequest.getProtocolData());
												
								// The approve request carries the new payment, the same amount,
								// true for its flag, and the caller's deposit flag, batch number
								// and keywords.
								ApproveRequest varApproveRequest = new ApproveRequest(argRequest.getConnection(),
												varFrameworkPayment, varAmount, true, argRequest.getDepositFlag(),
												argRequest.getBatchNumber(), argRequest.getFrameworkKeywords(), 
												argRequest.getProtocolData());
												
								// This goes through this class's approve, so the state check and
								// delegation there apply to the new payment.
								approve(varApproveRequest, argResponse); }


				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.acceptPayment()");

	}// acceptPayment(AcceptPaymentRequest, APIResponse)


	public void approve(ApproveRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.approve()");

				// Approval needs ORDER_ORDERED or ORDER_REFUNDABLE; any other state aborts with
				// 11/204.
				if (objFrameworkOrder.getCurrentState() != ORDER_ORDERED &&
					objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder Approve was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				// The request's transaction must be a Payment whose cassette transaction is a
				// CustomOfflinePayment; any other type fails the cast with ClassCastException.
				Payment varFrameworkPayment = (Payment) argRequest.getTransaction();
				CustomOfflinePayment varCassettePayment =
					(CustomOfflinePayment) varFrameworkPayment.getCassetteTransaction();

				// All approval work, including setting response codes, is left to the payment
				// object.
				varCassettePayment.approve(argRequest, argResponse);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.approve()");
	}// approve(ApproveRequest, APIResponse)
	
	
	public void approveReversal(ApproveReversalRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.approveReversal()");

				// Uses the same two-state rule as approve.
				if (objFrameworkOrder.getCurrentState() != ORDER_ORDERED &&
						objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder ApproveReversal was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				Payment varFrameworkPayment = (Payment) argRequest.getTransaction();
				CustomOfflinePayment varCassettePayment =
					(CustomOfflinePayment) varFrameworkPayment.getCassetteTransaction();

				// The reversal goes to the cassette payment attached to the request's transaction,
				// in the same way approve does.
				varCassettePayment.approveReversal(argRequest, argResponse);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.approveReversal()");
	}// approveReversal(ApproveReversalRequest, APIResponse)


	public void deposit(DepositRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.deposit()");

				// Deposit uses the same two-state rule as approve and approveReversal.
				if (objFrameworkOrder.getCurrentState() != ORDER_ORDERED &&
						objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder Deposit was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				Payment varFrameworkPayment = (Payment) argRequest.getTransaction();
				CustomOfflinePayment varCassettePayment =
					(CustomOfflinePayment) varFrameworkPayment.getCassetteTransaction();

				// The request and the caller's response are passed to the payment object
				// unchanged.
				varCassettePayment.deposit(argRequest, argResponse);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.deposit()");
	}// deposit(DepositRequest, APIResponse)


	public void depositReversal(DepositReversalRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.depositReversal()");

				// Uses the same two-state rule as deposit.
				if (objFrameworkOrder.getCurrentState() != ORDER_ORDERED &&
						objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder DepositReversal was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				Payment varFrameworkPayment = (Payment) argRequest.getTransaction();
				CustomOfflinePayment varCassettePayment =
					(CustomOfflinePayment) varFrameworkPayment.getCassetteTransaction();

				varCassettePayment.depositReversal(argRequest, argResponse);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.depositReversal()");
	}// depositReversal(DepositReversalRequest, APIResponse)


	public void refund(RefundRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.refund()");

				// Refunds require ORDER_REFUNDABLE alone, which acceptPayment sets directly and
				// closePayment sets from ORDER_ORDERED. An order still in ORDER_ORDERED aborts
				// here with 11/204.
				if (objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder Refund was requested but the order is not in ORDER_REFUNDABLE state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				// Credits, not payments, carry refunds: the transaction is cast to Credit and its
				// cassette transaction to CustomOfflineCredit.
				Credit varFrameworkCredit = (Credit) argRequest.getTransaction();
				CustomOfflineCredit varCassetteCredit =
					(CustomOfflineCredit) varFrameworkCredit.getCassetteTransaction();

				varCassetteCredit.refund(argRequest, argResponse);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.refund()");
	}// refund(RefundRequest, APIResponse)


	public void refundReversal(RefundReversalRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.refundReversal()");

				// Uses the same single-state rule as refund.
				if (objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder RefundReversal was requested but the order is not in ORDER_REFUNDABLE state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				Credit varFrameworkCredit = (Credit) argRequest.getTransaction();
				CustomOfflineCredit varCassetteCredit =
					(CustomOfflineCredit) varFrameworkCredit.getCassetteTransaction();

				varCassetteCredit.refundReversal(argRequest, argResponse);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.refundReversal()");
	}// refundReversal(RefundReversalRequest, APIResponse)


	/**
	 * Closes the order, making it impossible to modify the order or post any
	 * further financial transactions against the order.
	 */
	public void closeOrder(CloseOrderRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.closeOrder()");

				// This test aborts only when the state is none of the three and closing is also
				// not allowed, so an ORDER_RESET order with a closed payment passes it. The
				// separate isCloseOrderAllowed check after it is what every successful close must
				// pass, whatever the state.
				if (objFrameworkOrder.getCurrentState() != ORDER_ORDERED &&
						objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE &&
						objFrameworkOrder.getCurrentState() != ORDER_CLOSED &&
						!isCloseOrderAllowed()) {

								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder CloseOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC     = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				/*
				 *	if there are no payments/credits associated with the order,
				 *	then we cannot close the order.
				 */
				if (!isCloseOrderAllowed()) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder CloseOrder was requested but the there are either no payments/credits associated with the order"
																+ " or the payments/credits are not in CLOSED state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC     = 204"); }
								throw new ETillAbortOperation((short)11, (short)204); }

				/*
				 *	Change the current state and either prune the order or
				 *	add it to the update list so the change is saved.
				 */
				objFrameworkOrder.setCurrentState(ORDER_CLOSED);
				// ORDER_CLOSED is set first in either case; with the delete flag the order is
				// pruned, otherwise it is queued for update so the new state is saved.
				if (argRequest.getDeleteOrder())
						Supervisor.pruneOrder(objFrameworkOrder);
				else
						Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder);

				// Success codes are reached only when neither check aborted.
				argResponse.setReturnCodes((short)0, (short)0);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.closeOrder()");

	}// closeOrder(CloseOrderRequest argRequest, APIResponse argResponse)


	/**
	 *	Is close order allowed?  Basically, there has to be some credits/payments
	 *	that have been processed downward and all of those transactions are in
	 *	CLOSED state.
	 */
	private boolean isCloseOrderAllowed()
	{
				// Counts payments in state 3 and credits in state 2. With none of either, the
				// result stays false, as it does for an order with no transactions at all.
				if(Trace.isAnyoneTracing()) 
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.closeOrderAllowed()");

				boolean varResult = false;
				int varClosedPayments = 0;
				int varClosedCredits  = 0;
				
				/*
				 *	Go through each payment and determine the number that are closed.
				 */
				Enumeration varFrameworkPaymentList = objFrameworkOrder.allPayments();
				while(varFrameworkPaymentList.hasMoreElements()) {
								Payment varFrameworkPayment = (Payment) varFrameworkPaymentList.nextElement();
								if (varFrameworkPayment.getCurrentState() == 3) 
												varClosedPayments++; }


				/*
				 *	Go through each credit and determine the number that are closed.
				 */
				Enumeration varFrameworkCreditList = objFrameworkOrder.allCredits();
				while(varFrameworkCreditList.hasMoreElements()) {
								Credit varFrameworkCredit = (Credit) varFrameworkCreditList.nextElement();
								if (varFrameworkCredit.getCurrentState() == 2) 
												varClosedCredits++; }

				/*
				 *	If the sum of both the closed payments and credits are greater than 0,
				 *	then we can try the close order. (There may be active transactions)
				 */
				if (varClosedPayments + varClosedCredits > 0) {
								/*
								 *	A closed transaction counts as active, so as in the offline
								 *	card cassette the order can close when one is active.
								 */
								if (areThereActiveTransactions()) {
												// For example, one payment in state 3 and no credits
												// give a count of 1. State 3 lies outside the set
												// that areThereActiveTransactions skips, so that
												// payment also counts as active and the result is
												// true.
												varResult = true; }} 


				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.closeOrderAllowed()");

				return varResult;
	}// isCloseOrderAllowed()


	private boolean areThereActiveTransactions()
	{
				if(Trace.isAnyoneTracing()) 
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.areThereActiveTransactions()");

				// A payment counts as active unless its state is 5, 4, 7 or 0, and a credit unless
				// its state is 4, 3 or 0. Payments in states 4 and 7 plus a credit in state 3 give
				// a total of 0 and a false result, while a single payment in state 1 makes it
				// true.
				boolean varResult = false;
				int varActivePayments = 0;
				int varActiveCredits  = 0;
								
				/*
				 *	Go through each payment and determine the number that are active.
				 */
				Enumeration varFrameworkPaymentList = objFrameworkOrder.allPayments();
				while(varFrameworkPaymentList.hasMoreElements()) {
								Payment varFrameworkPayment = (Payment) varFrameworkPaymentList.nextElement();
								if ((varFrameworkPayment.getCurrentState() == 5) ||
										(varFrameworkPayment.getCurrentState() == 4) ||
										(varFrameworkPayment.getCurrentState() == 7) ||
										(varFrameworkPayment.getCurrentState() == 0)) {
										/*
										 *	do nothing.
										 */}
								else {
												varActivePayments++; }} 
								

				/*
				 *	Go through each credit and determine the number that are active.
				 */
				Enumeration varFrameworkCreditList = objFrameworkOrder.allCredits();
				while(varFrameworkCreditList.hasMoreElements()) {
								Credit varFrameworkCredit = (Credit) varFrameworkCreditList.nextElement();
								if ((varFrameworkCredit.getCurrentState() == 4) ||
										(varFrameworkCredit.getCurrentState() == 3) ||
										(varFrameworkCredit.getCurrentState() == 0)) {
										/*
										 *	do nothing.
										 */}
								else {
											varActiveCredits++; }}

				/*
				 *	Report whether any payment/credit is still active.
				 */
				if (varActivePayments + varActiveCredits > 0) 
									varResult = true;


				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.areThereActiveTransactions()");

				return varResult;

	}// areThereActiveTransactions()


	/**
	 * Cancels the entire order, making it impossible to modify the order or
	 * post any further financial transactions against the order.
	 */
	public void cancelOrder(CancelOrderRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.cancelOrder()");

				// As in closeOrder, this test aborts only if the state is none of the three and
				// cancelling is also not allowed; the separate isCancelOrderAllowed check below
				// applies in every state.
				if (objFrameworkOrder.getCurrentState() != ORDER_ORDERED &&
						objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE &&
						objFrameworkOrder.getCurrentState() != ORDER_CANCELED &&
						!isCancelOrderAllowed()) {

								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder CancelOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CANCELED state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				/*
				 *	if there are active payments/credits associated with the order,
				 *	then we cannot cancel the order.
				 */
				if (!isCancelOrderAllowed()) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder CancelOrder was requested but the there are either no payments/credits associated with"
																+ " the order or the payments/credits are not in CLOSED state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204"); }

								throw new ETillAbortOperation((short)11, (short)204); }

				/*
				 *	Change the current state and either prune the order or
				 *	add it to the update list so the change is saved.
				 */
				objFrameworkOrder.setCurrentState(ORDER_CANCELED);
				// ORDER_CANCELED is set before the order is pruned or queued for update, the same
				// sequence closeOrder follows.
				if (argRequest.getDeleteOrder())
						Supervisor.pruneOrder(objFrameworkOrder);
				else
						Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder);

				argResponse.setReturnCodes((short)0, (short)0);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.cancelOrder()");

	}// cancelOrder(CancelOrderRequest argRequest, APIResponse argResponse)


	/**
	 *	Cancel order is only allowed if there are no active payments/credits
	 * associated with the order.
	 */
	private boolean isCancelOrderAllowed()
	{
					if(Trace.isAnyoneTracing()) 
						Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.cancelOrderAllowed()");

					// True exactly when no payment or credit is active, so an order with no
					// transactions can be cancelled while one holding a payment in state 1 cannot.
					boolean varResult = !areThereActiveTransactions();
				
					if (Trace.isAnyoneTracing()) 
						Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.cancelOrderAllowed()");

					return varResult;
	}// isCancelOrderAllowed()


	/**
	 *	Called when a cassette payment (approve/deposit) has been CLOSED.
	 *	If the order is in ORDER_ORDERED state, it moves to ORDER_REFUNDABLE.
	 */
	public void closePayment(Payment argFrameworkPayment)
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.closePayment()");

				// Accepts ORDER_ORDERED, ORDER_REFUNDABLE or ORDER_CLOSED; any other state is
				// reported through ErrorLog and a cassette exception rather than an abort.
				if (objFrameworkOrder.getCurrentState() != ORDER_ORDERED &&
						objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE &&
						objFrameworkOrder.getCurrentState() != ORDER_CLOSED) {
						
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder ClosePayment was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								// The message arguments are the merchant name, batch number, order
								// number, transaction number and the state as text; the same
								// vector fills both the log entry and the exception text.
								Vector varVector = new Vector();
								varVector.addElement(objFrameworkOrder.getMerchantName());
								varVector.addElement(argFrameworkPayment.getBatchNumber());
								varVector.addElement(objFrameworkOrder.getOrderNumber());
								varVector.addElement(argFrameworkPayment.getTransactionNumber());
								varVector.addElement(Integer.toString(objFrameworkOrder.getCurrentState()));											
								ErrorLog.log("CustomOffline", "4010", varVector);

								// ETillCassetteException is thrown although the method declares no
								// exception, so it is unchecked and goes straight to the caller.
								throw new ETillCassetteException(
									ErrorLog.lookupMessage("CustomOffline", "4010", varVector)); }


				CustomOfflinePayment varCassettePayment =
					(CustomOfflinePayment) argFrameworkPayment.getCassetteTransaction();
						
				// The payment is closed before the order state is touched.
				varCassettePayment.closePayment();


				/*
				 *	If the order is in a state equal to ORDER_ORDERED, then move the order
				 *	to state ORDER_REFUNDABLE
				 */
				if (objFrameworkOrder.getCurrentState() == ORDER_ORDERED) {
								// A REFUNDABLE or CLOSED order is left as it is and is not queued.
								objFrameworkOrder.setCurrentState(ORDER_REFUNDABLE);
								Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder); }


				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.closePayment()");
	}// closePayment(Payment)



	/**
	 *	Called when a cassette credit (refund) has been CLOSED.
	 *	The order state is left unchanged.
	 */
	public void closeCredit(Credit argFrameworkCredit)
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.closeCredit()");

				// Only ORDER_REFUNDABLE and ORDER_CLOSED are accepted, matching the states in
				// which refunds can exist.
				if (objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE &&
						objFrameworkOrder.getCurrentState() != ORDER_CLOSED) {
						
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder CloseCredit was requested but the order is not in ORDER_REFUNDABLE or ORDER_CLOSED state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								// Same five message arguments as closePayment, under message 4011.
								Vector varVector = new Vector();
								varVector.addElement(objFrameworkOrder.getMerchantName());
								varVector.addElement(argFrameworkCredit.getBatchNumber());
								varVector.addElement(objFrameworkOrder.getOrderNumber());
								varVector.addElement(argFrameworkCredit.getTransactionNumber());
								varVector.addElement(Integer.toString(objFrameworkOrder.getCurrentState()));

								ErrorLog.log("CustomOffline", "4011", varVector);

								throw new ETillCassetteException(
									ErrorLog.lookupMessage("CustomOffline", "4011", varVector)); }


				CustomOfflineCredit varCassetteCredit =
					(CustomOfflineCredit) argFrameworkCredit.getCassetteTransaction();
						
				// Nothing is queued for the order afterwards, because its state does not change
				// here.
				varCassetteCredit.closeCredit();

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.closeCredit()");

	}// closeCredit(Credit)


	public void approvalExpiration(ApprovalExpirationRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
				if (Trace.isAnyoneTracing())
					Trace.traceFunctionEntry("CustomOffline", "CustomOfflineOrder.approvalExpiration()");

				// Expiration follows the same two-state rule as approve.
				if (objFrameworkOrder.getCurrentState() != ORDER_ORDERED &&
					objFrameworkOrder.getCurrentState() != ORDER_REFUNDABLE) {
								if (Trace.isAnyoneTracing()) {
												Trace.traceErrorOccurred("CustomOffline", 
																"CustomOfflineOrder ApprovalExpiration was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state."
																+ "\n\tPRC    = 11" 
																+ "\n\tRC    = 204" 
																+ "\n\tState  = " + objFrameworkOrder.getCurrentState()); }

								throw new ETillAbortOperation((short)11, (short)204); }

				// The payment comes from getPayment rather than getTransaction as in approve.
				Payment varFrameworkPayment = argRequest.getPayment();
				CustomOfflinePayment varCassettePayment =
					(CustomOfflinePayment) varFrameworkPayment.getCassetteTransaction();

				varCassettePayment.approvalExpiration(argRequest, argResponse);

				if (Trace.isAnyoneTracing()) 
					Trace.traceFunctionExit("CustomOffline", "CustomOfflineOrder.approvalExpiration()");
	}// approvalExpiration(ApprovalExpirationRequest, APIResponse)


	public CustomOfflineAccount getAccount()
	{
				return objAccount;
	}// getAccount()


	public String getAccountNumber()
	{
				// Goes through accountNumber, so it needs objAccount to be set.
				return accountNumber();
	}// getAccountNumber()
	

	public int getAmount()
	{
				return objAmount;
	}// getAmount()


	public String getStreetAddress()
	{
				return objStreetAddress;
	}// getStreetAddress()


	public String getCity()
	{
				return objCity;
	}// getCity()


	public String getStateProvince()
	{
				return objStateProvince;
	}// getStateProvince()


	public String getCountry()
	{
				return objCountry;
	}// getCountry()


	public String getPostalCode()
	{
				return objPostalCode;
	}// getPostalCode()

	
	public String getAuxiliary1()
	{
				return objAuxiliary1;
	}// getAuxiliary1()


	public String getAuxiliary2()
	{
				return objAuxiliary2;
	}// getAuxiliary2()


	public String getAuthCode()
	{
				// Holds the $AUTHCODE value from protocol data, or null for a restored order.
				return payAuthCode;
	}// getAuthCode()


	public String getDeclineReason()
	{
				// Holds the $DECLINEREASON value from protocol data, or null for a restored order.
				return payReason;
	}// getDeclineReason()


	public void setAccount(String argMerchant, String argAccountNumber)
	{
				// Replaces objAccount with whatever retrieveAccount returns for the merchant and
				// account number.
				objAccount = CustomOfflineAccount.retrieveAccount(argMerchant, argAccountNumber);
	}// setAccount(String, String)


	public void setAmount(int argAmount)
	{
				// Only resurrectOrder calls this within the class; the value is written as
				// AmountApproved.
				objAmount = argAmount;
	}// setAmount(int)


	public void setStreetAddress(String argStreetAddress)
	{
				objStreetAddress = argStreetAddress;
	}// setStreetAddress(String)


	public void setPostalCode(String argPostalCode)
	{
				objPostalCode = argPostalCode;
	}// setPostalCode(String)


	public void setCity(String argCity)
	{
				objCity = argCity;
	}// setCity(String)


	public void setStateProvince(String argStateProvince)
	{
				objStateProvince = argStateProvince;
	}// setStateProvince(String)


	public void setCountry(String argCountry)
	{
				objCountry = argCountry;
	}// setCountry(String)

	
	public void setAuxiliary1(String argAuxiliary1)
	{
				objAuxiliary1 = argAuxiliary1;
	}// setAuxiliary1()


	public void setAuxiliary2(String argAuxiliary2)
	{
				objAuxiliary2 = argAuxiliary2;
	}// setAuxiliary2()
}
