package com.ibm.etill.ldbcardcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.PaymentTransactionRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Cassette-side state for one framework Payment: the approval code and decline reason, kept in
 * table LDBCARDPAYMENT under the merchant, order and payment numbers of that Payment.
 */
public final class LdbCardPayment implements CassetteTransaction, LdbCardConstants {

	/**
	 * Define copyright.
	 *
	 */
	private static final String COPYRIGHT =
	                                                   "(c) Copyright Example Corp 2000" +
	                                                   " - All Rights Reserved.";
	/** Framework Payment object. */
	private Payment objFrameworkPayment;

	/** approval code. */
	private String objApprovalCode;

	/** Decline reason. */
	private String objDeclineReason;


	/**
	 * LdbCardPayment constructor method for new Paymentss.
	 *
	 * @param objPayment payment object.
	 * @param objParameterTable Parmeter table object.
	 */
	public LdbCardPayment(Payment objPayment, ParameterTable objParameterTable) {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.LdbCardPayment()");
		}

		// The parameter table is not kept. Approval code and decline reason stay null until set or
		// reset.
		objFrameworkPayment = objPayment;

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.LdbCardPayment()");
		}
	}


	/**
	 * LdbCardPayment constructor method for paymentss that are being resurrected
	 * @param      objPayment payment object.
	 * @exception ETillAbortOperation - Thrown if error occurs
	 */
	public LdbCardPayment(Payment objPayment)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.LdbCardPayment()");
		}

		objFrameworkPayment = objPayment;

		// Loads the approval code and decline reason from the database. The constructor fails with
		// ETillAbortOperation if the row is missing, duplicated or unreadable.
		resurrectPayment();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.LdbCardPayment()");
		}
	}


	/**
	 * @see com.ibm.etill.framework.cassette.CassetteTransaction#resetTransaction()
	 */
	public void resetTransaction() {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.resetTransaction()");
		}

		// Clears only the cassette fields. The framework Payment and its database row are not
		// touched.
		objApprovalCode = null;
		objDeclineReason = null;

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.resetTransaction()");
		}
	}


	/**
	 * Select a row from the database.
	 * @exception ETillAbortOperation - Thrown if error occurs they are
	 *									relayed to Supervisor.
	 */
	private void resurrectPayment() throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.resurrectPayment()");
		}

		// quotes inside the values are doubled so they cannot end the SQL literal
		StringBuffer sbQuery = new StringBuffer(" SELECT * FROM ");
		sbQuery.append(ETillArchive.geteTillDatabaseOwner());
		sbQuery.append(".");
		sbQuery.append("LDBCARDPAYMENT");
		sbQuery.append(" WHERE ");
		sbQuery.append("MerchantNumber");
		sbQuery.append(" = '");
		sbQuery.append(String.valueOf(((Transaction) objFrameworkPayment).getMerchantName()).replace("'", "''"));
		sbQuery.append("' AND ");
		sbQuery.append("OrderNumber");
		sbQuery.append(" = '");
		sbQuery.append(String.valueOf(((Transaction) objFrameworkPayment).getOrderNumber()).replace("'", "''"));
		sbQuery.append("' AND ");
		sbQuery.append("PaymentNumber");
		sbQuery.append(" = '");
		sbQuery.append(String.valueOf(((Transaction) objFrameworkPayment).getTransactionNumber()).replace("'", "''"));
		sbQuery.append("'");

		ETillArchive dbArchive = new ETillArchive();

		// Held for the whole query and for endQuery, so no other thread using the archive lock
		// interleaves with this read.
		synchronized (ETillArchive.getArchiveLock()) {
			try {
				if (Trace.isAnyoneTracing()) {
					Trace.traceDatabaseRead("LdbCard", "\n" + sbQuery.toString());
				}

				ResultSet dbResultSet = dbArchive.beginQuery(sbQuery.toString());

				// Exactly one row must match. No row aborts with 14/24001, and a second row is
				// checked right after.
				if (dbResultSet.next()) {
					setApproval(ETillArchive.readString(dbResultSet, "ApprovalCode"));
					setReason(ETillArchive.readString(dbResultSet, "DeclineReason"));
				} else {
					if (Trace.isAnyoneTracing()) {
						Trace.traceErrorOccurred("LdbCard",
							"LdbCardPayment Resurrection failure." + "\n\tPRC = " +
							14 + "\n\tSRC = " + 24001);
					}

					//Log Error 5001, then Abort the Operation
					ErrorLog.logError("LdbCard", "5001", null,
									  ((Transaction) objFrameworkPayment).getMerchantName(),
									  ((Transaction) objFrameworkPayment).getOrderNumber(),
									  ((Transaction) objFrameworkPayment).getTransactionNumber());

					throw new ETillAbortOperation((short) 14, (short) 24001);
				}

				// A second matching row means the key is not unique. It is logged as 5000 and
				// raised as a cassette exception, not as an abort, so the caller sees a different
				// exception type.
				if (dbResultSet.next()) {
					if (Trace.isAnyoneTracing()) {
						Trace.traceErrorOccurred("LdbCard",
							"LdbCardPayment Found too many rows." + "\n\tPRC = " +
							14 + "\n\tSRC = " + 24000);
					}

					//Log Error 5000, then Throw an exception.
					Vector objFields = new Vector();

					objFields.addElement(((Transaction) objFrameworkPayment).getMerchantName());
					objFields.addElement(((Transaction) objFrameworkPayment).getOrderNumber());
					objFields.addElement(((Transaction) objFrameworkPayment).getTransactionNumber());

					ErrorLog.log("LdbCard", "5000", objFields);

					throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "5000", objFields));
				}
			} catch (SQLException eException) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred("LdbCard",
						"LdbCardPayment SQLException caught." + "\n\tPRC = " +
						14 + "\n\tSRC = " + 24002);
				}

				//Log Error 5002, then Abort the Operation
				ErrorLog.logError("LdbCard", "5002", eException,
								  ((Transaction) objFrameworkPayment).getMerchantName(),
								  ((Transaction) objFrameworkPayment).getOrderNumber(),
								  ((Transaction) objFrameworkPayment).getTransactionNumber());

				throw new ETillAbortOperation((short) 14, (short) 24002);
			} finally {
				// endQuery runs on every path, including the throws above. A failure here is only
				// logged (5003) and never replaces the exception already on its way out.
				try {
					dbArchive.endQuery();
				} catch (SQLException eException) {
					if (Trace.isAnyoneTracing()) {
						Trace.traceErrorOccurred("LdbCard",
							"LdbCardPayment SQL Exception caught." + "\n\tPRC = " +
							14 + "\n\tSRC = " + 24003);
					}

					//Log Error 5003, Ignore Error
					ErrorLog.logError("LdbCard", "5003", eException,
									  ((Transaction) objFrameworkPayment).getMerchantName(),
									  ((Transaction) objFrameworkPayment).getOrderNumber(),
									  ((Transaction) objFrameworkPayment).getTransactionNumber());
				}
			}
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.resurrectPayment()");
		}
	}


	/**
	 * Insert row in database.
	 * @param      dbConnection database connection to the database.
	 * @exception ETillAbortOperation - Thrown if error occurs.
	 */
	public void createRecord(Connection dbConnection)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.createRecord()");
		}

		try {
			StringBuffer sbQuery = new StringBuffer(" INSERT INTO ");

			sbQuery.append(ETillArchive.geteTillDatabaseOwner());
			sbQuery.append(".");
			sbQuery.append("LDBCARDPAYMENT");
			sbQuery.append(" (");
			sbQuery.append("MerchantNumber");
			sbQuery.append(", ");
			sbQuery.append("OrderNumber");
			sbQuery.append(", ");
			sbQuery.append("PaymentNumber");
			sbQuery.append(", ");
			sbQuery.append("ApprovalCode");
			sbQuery.append(", ");
			sbQuery.append("DeclineReason");
			sbQuery.append(")");
			sbQuery.append(" VALUES (?, ?, ?, ?, ?)");

			if (Trace.isAnyoneTracing()) {
				StringBuffer sbWrite = new StringBuffer("\n");

				sbWrite.append(sbQuery.toString());
				sbWrite.append("\n");
				sbWrite.append("MerchantNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getMerchantName());
				sbWrite.append("\n");
				sbWrite.append("OrderNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getOrderNumber());
				sbWrite.append("\n");
				sbWrite.append("PaymentNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getTransactionNumber());
				sbWrite.append("\n");
				sbWrite.append("ApprovalCode");
				sbWrite.append(" = ");
				sbWrite.append(getApproval());
				sbWrite.append("\n");
				sbWrite.append("DeclineReason");
				sbWrite.append(" = ");
				sbWrite.append(getReason());
				sbWrite.append("\n");

				Trace.traceDatabaseWrite("LdbCard", sbWrite.toString());
			}

			PreparedStatement dbStatement =
			        dbConnection.prepareStatement(sbQuery.toString());

			dbStatement.clearParameters();

			// Parameter order must match the column list above: merchant, order, payment,
			// approval, reason.
			ETillArchive.addString(((Transaction) objFrameworkPayment).getMerchantName(),
				 dbStatement, 1);
			ETillArchive.addString(((Transaction) objFrameworkPayment).getOrderNumber(),
				 dbStatement, 2);
			ETillArchive.addString(((Transaction) objFrameworkPayment).getTransactionNumber(),
				 dbStatement, 3);
			ETillArchive.addString(getApproval(), dbStatement, 4);
			ETillArchive.addString(getReason(), dbStatement, 5);

			// Any count other than 1 is treated as an error, including 0, after the statement is
			// closed.
			int iUpdateCount = dbStatement.executeUpdate();

			// Closed only on the normal path. If executeUpdate throws, control goes straight to
			// the SQLException handler below.
			dbStatement.close();

			//IF iUpdateCount isn't 1, log an error.
			if (iUpdateCount != 1) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred("LdbCard",
						"LdbCardPayment Created too many rows." + "\n\tPRC = " +
						14 + "\n\tSRC = " + 24004);
				}

				//Log Error 5004, then Throw an Exception
				Vector objFields = new Vector();

				objFields.addElement(((Transaction) objFrameworkPayment).getMerchantName());
				objFields.addElement(((Transaction) objFrameworkPayment).getOrderNumber());
				objFields.addElement(((Transaction) objFrameworkPayment).getTransactionNumber());
				objFields.addElement(Integer.toString(iUpdateCount));

				ErrorLog.log("LdbCard", "5004", objFields);

				throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "5004",
						objFields));
			}
		} catch (SQLException eException) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment SQLException caught." + "\n\tPRC = " +
					14 + "\n\tSRC = " + 24005);
			}

			//Log Error 5005, then Abort the Operation
			ErrorLog.logError("LdbCard", "5005", eException,
							  ((Transaction) objFrameworkPayment).getMerchantName(),
							  ((Transaction) objFrameworkPayment).getOrderNumber(),
							  ((Transaction) objFrameworkPayment).getTransactionNumber());

			throw new ETillAbortOperation((short) 14, (short) 24005);
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.createRecord()");
		}
	}


	/**
	 * Update row in database.
	 * @param      dbConnection database connection to the database.
	 * @exception ETillAbortOperation - Thrown if error occurs.
	 */
	public void updateRecord(Connection dbConnection)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.updateRecord()");
		}

		try {
			StringBuffer sbQuery = new StringBuffer(" UPDATE ");

			sbQuery.append(ETillArchive.geteTillDatabaseOwner());
			sbQuery.append(".");
			sbQuery.append("LDBCARDPAYMENT");
			sbQuery.append(" SET ");
			sbQuery.append("ApprovalCode");
			sbQuery.append("= ?, ");
			sbQuery.append("DeclineReason");
			sbQuery.append("= ?  ");
			sbQuery.append(" WHERE ");
			sbQuery.append("MerchantNumber");
			sbQuery.append(" = ? AND ");
			sbQuery.append("OrderNumber");
			sbQuery.append(" = ? AND ");
			sbQuery.append("PaymentNumber");
			sbQuery.append(" = ?");

			if (Trace.isAnyoneTracing()) {
				StringBuffer sbWrite = new StringBuffer("\n");

				sbWrite.append(sbQuery.toString());
				sbWrite.append("\n");
				sbWrite.append("ApprovalCode");
				sbWrite.append(" = ");
				sbWrite.append(getApproval());
				sbWrite.append("\n");
				sbWrite.append("DeclineReason");
				sbWrite.append(" = ");
				sbWrite.append(getReason());
				sbWrite.append("\n");
				sbWrite.append("MerchantNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getMerchantName());
				sbWrite.append("\n");
				sbWrite.append("OrderNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getOrderNumber());
				sbWrite.append("\n");
				sbWrite.append("PaymentNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getTransactionNumber());
				sbWrite.append("\n");

				Trace.traceDatabaseWrite("LdbCard", sbWrite.toString());
			}

			PreparedStatement dbStatement =
			        dbConnection.prepareStatement(sbQuery.toString());

			dbStatement.clearParameters();

			// The SET values come first (positions 1 and 2), then the three key columns (3 to 5),
			// matching the placeholders in the statement.
			ETillArchive.addString(getApproval(), dbStatement, 1);
			ETillArchive.addString(getReason(), dbStatement, 2);
			ETillArchive.addString(((Transaction) objFrameworkPayment).getMerchantName(),
				 dbStatement, 3);
			ETillArchive.addString(((Transaction) objFrameworkPayment).getOrderNumber(),
				 dbStatement, 4);
			ETillArchive.addString(((Transaction) objFrameworkPayment).getTransactionNumber(),
				 dbStatement, 5);

			int iUpdateCount = dbStatement.executeUpdate();

			dbStatement.close();

			//IF iUpdateCount isn't 1, log an error.
			if (iUpdateCount != 1) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred("LdbCard",
						"LdbCardPayment Modified too many rows." + "\n\tPRC = " +
						14 + "\n\tSRC = " + 24006);
				}

				//Log Error 5006, then Throw an Exception
				Vector objFields = new Vector();

				objFields.addElement(((Transaction) objFrameworkPayment).getMerchantName());
				objFields.addElement(((Transaction) objFrameworkPayment).getOrderNumber());
				objFields.addElement(((Transaction) objFrameworkPayment).getTransactionNumber());
				objFields.addElement(Integer.toString(iUpdateCount));

				ErrorLog.log("LdbCard", "5006", objFields);

				throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "5006",
						objFields));
			}
		} catch (SQLException eException) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment SQLException caught." + "\n\tPRC = " +
					14 + "\n\tSRC = " + 24007);
			}

			//Log Error 5007, then Abort the Operation
			ErrorLog.logError("LdbCard", "5007", eException,
							  ((Transaction) objFrameworkPayment).getMerchantName(),
							  ((Transaction) objFrameworkPayment).getOrderNumber(),
							  ((Transaction) objFrameworkPayment).getTransactionNumber());

			throw new ETillAbortOperation((short) 14, (short) 24007);
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.updateRecord()");
		}
	}


	/**
	 * Delete row in database.
	 * @param      dbConnection database connection to the database.
	 * @exception ETillAbortOperation - Thrown if error occurs.
	 */
	public void deleteRecord(Connection dbConnection)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.deleteRecord()");
		}

		try {
			StringBuffer sbQuery = new StringBuffer(" DELETE FROM ");

			sbQuery.append(ETillArchive.geteTillDatabaseOwner());
			sbQuery.append(".");
			sbQuery.append("LDBCARDPAYMENT");
			sbQuery.append(" WHERE ");
			sbQuery.append("MerchantNumber");
			sbQuery.append(" = ? AND ");
			sbQuery.append("OrderNumber");
			sbQuery.append(" = ? AND ");
			sbQuery.append("PaymentNumber");
			sbQuery.append(" = ?");

			if (Trace.isAnyoneTracing()) {
				StringBuffer sbWrite = new StringBuffer("\n");

				sbWrite.append(sbQuery.toString());
				sbWrite.append("\n");
				sbWrite.append("MerchantNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getMerchantName());
				sbWrite.append("\n");
				sbWrite.append("OrderNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getOrderNumber());
				sbWrite.append("\n");
				sbWrite.append("PaymentNumber");
				sbWrite.append(" = ");
				sbWrite.append(((Transaction) objFrameworkPayment).getTransactionNumber());
				sbWrite.append("\n");

				Trace.traceDatabaseWrite("LdbCard", sbWrite.toString());
			}

			PreparedStatement dbStatement =
			        dbConnection.prepareStatement(sbQuery.toString());

			dbStatement.clearParameters();

			ETillArchive.addString(((Transaction) objFrameworkPayment).getMerchantName(),
				 dbStatement, 1);
			ETillArchive.addString(((Transaction) objFrameworkPayment).getOrderNumber(),
				 dbStatement, 2);
			ETillArchive.addString(((Transaction) objFrameworkPayment).getTransactionNumber(),
				 dbStatement, 3);

			int iUpdateCount = dbStatement.executeUpdate();

			dbStatement.close();

			//IF iUpdateCount isn't 1, log an error.
			if (iUpdateCount != 1) {
				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred("LdbCard",
						"LdbCardPayment Deleted too many rows." + "\n\tPRC = " +
						14 + "\n\tSRC = " + 24008);
				}

				//Log Error 5008, then Throw an Exception
				Vector objFields = new Vector();

				objFields.addElement(((Transaction) objFrameworkPayment).getMerchantName());
				objFields.addElement(((Transaction) objFrameworkPayment).getOrderNumber());
				objFields.addElement(((Transaction) objFrameworkPayment).getTransactionNumber());
				objFields.addElement(Integer.toString(iUpdateCount));

				ErrorLog.log("LdbCard", "5008", objFields);

				throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "5008",
						objFields));
			}
		} catch (SQLException eException) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment SQLException caught." + "\n\tPRC = " +
					14 + "\n\tSRC = " + 24009);
			}

			//Log Error 5009, then Abort the Operation
			ErrorLog.logError("LdbCard", "5009", eException,
							  ((Transaction) objFrameworkPayment).getMerchantName(),
							  ((Transaction) objFrameworkPayment).getOrderNumber(),
							  ((Transaction) objFrameworkPayment).getTransactionNumber());

			throw new ETillAbortOperation((short) 14, (short) 24009);
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.deleteRecord()");
		}
	}


	/**
	 * LdbCardPayment method to process an Approve request.
	 *
	 * @param objAPIRequest API request.
	 * @param objAPIResponse API response.
	 * @exception ETillAbortOperation - Thrown if error occurs.
	 */
	public void approve(ApproveRequest objAPIRequest, APIResponse objAPIResponse)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.approve()");
		}

		// check to make sure the payment is in the correct state
		if ((((Transaction) objFrameworkPayment).getCurrentState() != 0) &&
			    (((Transaction) objFrameworkPayment).getCurrentState() !=
			     4) &&
			    (((Transaction) objFrameworkPayment).getCurrentState() != 5)) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment Approve was requested but the payment is" +
					" not in PAYMENT_RESET, PAYMENT_DECLINED," +
					"  or PAYMENT_VOID state." + "\n\tPRC    = " +
					11 + "\n\tSRC    = " +
					205 + "\n\tState  = " +
					((Transaction) objFrameworkPayment).getCurrentState());
			}

			throw new ETillAbortOperation((short) 11, (short) 205);
		}

		// get the LdbCardOrder and LdbCardAccount objects
		Order objOrder = ((OrderRequest) objAPIRequest).getOrder();
		// The order must belong to this cassette. Another cassette's order fails this cast with
		// ClassCastException.
		LdbCardOrder objLdbCardOrder = (LdbCardOrder) objOrder.getCassetteOrder();
		LdbCardAccount objLdbCardAccount = objLdbCardOrder.getAccount();

		// check that the approval amount is <= the remaining order amount
		checkApprovalAmount(objOrder, objLdbCardOrder);

		// attempt to authorize the payment
		if (objLdbCardAccount.authorizePayment(this)) {
			// add to the order amount, set the payment reference number, and
			// set the payment state to approved
			objLdbCardOrder.setAmount(objLdbCardOrder.getAmount() +
									  ((Transaction) objFrameworkPayment).getAmount());
			// The order total was just raised by this payment, so the order must be written back
			// in the same commit.
			Supervisor.getThreadCommitPoint().addToUpdateList(objOrder);

			((Transaction) objFrameworkPayment).setReferenceNumber(objApprovalCode);
			((Transaction) objFrameworkPayment).setCurrentState(1);

			// set the return codes
			objAPIResponse.setReturnCodes((short) 0, (short) 0);
		} else {
			// payment approval was declined
			((Transaction) objFrameworkPayment).setCurrentState(4);
			objAPIResponse.setReturnCodes((short) 34,
										  (short) 1041);

			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment Payment authorization declined. " +
					"\n\tPRC = " + 34 + "\n\tSRC = " +
					1041 + "\n\tReason = " + getReason());
			}
		}

		// save the payment to the database. Use the Supervisor to add the payment
		// to the right list in the ThreadCommitPoint so that it is created or updated.
		if (((Transaction) objFrameworkPayment).isNewTransaction()) {
			Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkPayment);
		} else {
			Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);
		}

		((Transaction) objFrameworkPayment).setNewTransaction(false);

		// see if the request wants to immediately deposit the payment
		if (
		    (((Transaction) objFrameworkPayment).getCurrentState() == 1) &&
			    objAPIRequest.getDepositFlag()) {
			// capture amount is the same as the approval request amount
			int iAmount = ((PaymentTransactionRequest) objAPIRequest).getAmount().getAmount();

			if (objLdbCardAccount.capturePayment(this, iAmount)) {
				((Transaction) objFrameworkPayment).setReferenceNumber(objApprovalCode);
				objFrameworkPayment.setDepositAmount(iAmount);
				((Transaction) objFrameworkPayment).setCurrentState(2);
				// A payment is added to a batch only after a successful capture, with the deposit
				// amount already set.
				objLdbCardAccount.selectBatchAndAddPayment(objFrameworkPayment);
				objAPIResponse.setReturnCodes((short) 0, (short) 0);
			} else {
				((Transaction) objFrameworkPayment).setCurrentState(1);
				objAPIResponse.setReturnCodes((short) 34,
											  (short) 1041);

				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred("LdbCard",
						"LdbCardPayment Payment capture declined. " +
						"\n\tPRC = " + 34 +
						"\n\tSRC = " + 1041 + "\n\tReason = " +
						getReason());
				}
			}

			// Added to the update list again after the create or update above, so the state after
			// capture is also written.
			Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.approve()");
		}
	}


	/**
	 * LdbCardPayment method to make sure that the approval amount is valid.
	 *
	 * @param objOrder Order Object.
	 * @param objLdbCardOrder LdbCardOrder Object.
	 * @exception ETillAbortOperation Thrown if
	 *                                supplied amount is too large
	 */
	private void checkApprovalAmount(Order objOrder, LdbCardOrder objLdbCardOrder)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.checkApprovalAmount()");
		}

		// make sure that approval amount <= remaining order amount
		int iAmount = (objLdbCardOrder.getAmount() +
			           ((Transaction) objFrameworkPayment).getAmount());

		if (iAmount > objOrder.getAmount().getAmount()) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment Approval amount too large." + "\n\tPRC = " +
					7 + "\n\tSRC = " +
					117);
			}

			throw new ETillAbortOperation((short) 7,
										  (short) 117);
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.checkApprovalAmount()");
		}
	}


	/**
	 * LdbCardPayment method to process an ApproveReversal request.
	 *
	 * @param objAPIRequest API request.
	 * @param objAPIResponse API response.
	 * @exception ETillAbortOperation - Thrown if error occurs.
	 */
	public void approveReversal(ApproveReversalRequest objAPIRequest,
								APIResponse objAPIResponse)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.approveReversal()");
		}

		// check to make sure the payment is in the correct state
		if (((Transaction) objFrameworkPayment).getCurrentState() != 1) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment ApproveReversal was requested but the payment is" +
					" not in PAYMENT_APPROVED state." + "\n\tPRC    = " +
					11 + "\n\tSRC    = " +
					205 + "\n\tState  = " +
					((Transaction) objFrameworkPayment).getCurrentState());
			}

			throw new ETillAbortOperation((short) 11, (short) 205);
		}

		// get the LdbCardOrder and LdbCardAccount objects
		Order objOrder = ((OrderRequest) objAPIRequest).getOrder();
		LdbCardOrder objLdbCardOrder = (LdbCardOrder) objOrder.getCassetteOrder();
		LdbCardAccount objLdbCardAccount = objLdbCardOrder.getAccount();

		// check that the approval amount is <= the remaining order amount
		int iAmount = ((PaymentTransactionRequest) objAPIRequest).getAmount().getAmount();

		// Checked before voiding, so an amount that is too large fails without touching the
		// account.
		checkReversalAmount(objOrder, objLdbCardOrder, iAmount);

		// attempt to void the payment
		if (objLdbCardAccount.voidPayment(this,
				((Transaction) objFrameworkPayment).getAmount())) {
			// adjust the order and payment amounts and recompute the reference number
			int iApprovalAmount = ((Transaction) objFrameworkPayment).getAmount();
			((Transaction) objFrameworkPayment).setAmount(((PaymentTransactionRequest) objAPIRequest).getAmount().getAmount());

			// A requested amount of zero means a full reversal: the payment becomes void and the
			// order loses the whole old amount.
			if (((PaymentTransactionRequest) objAPIRequest).getAmount().getAmount() == 0) {
				// change the payment state to PAYMENT_VOID and set payment reference number
				objLdbCardOrder.setAmount(objLdbCardOrder.getAmount() - iApprovalAmount);
				Supervisor.getThreadCommitPoint().addToUpdateList(objOrder);
				((Transaction) objFrameworkPayment).setReferenceNumber(objApprovalCode);
				((Transaction) objFrameworkPayment).setCurrentState(5);
				objAPIResponse.setReturnCodes((short) 0, (short) 0);
			} else {
				// authorize the new payment amount. The void already occurred
				if (objLdbCardAccount.authorizePayment(this)) {
					// change the payment state to PAYMENT_APPROVED and set payment reference number
					objLdbCardOrder.setAmount(objLdbCardOrder.getAmount() -
											  iApprovalAmount +
											  ((PaymentTransactionRequest) objAPIRequest).getAmount().getAmount());
					Supervisor.getThreadCommitPoint().addToUpdateList(objOrder);
					((Transaction) objFrameworkPayment).setReferenceNumber(objApprovalCode);
					((Transaction) objFrameworkPayment).setCurrentState(1);
					objAPIResponse.setReturnCodes((short) 0, (short) 0);
				} else {
					// payment approval was declined
					((Transaction) objFrameworkPayment).setCurrentState(4);
					objAPIResponse.setReturnCodes((short) 34,
												  (short) 1041);
				}
			}
		} else {
			((Transaction) objFrameworkPayment).setCurrentState(1);
			objAPIResponse.setReturnCodes((short) 34,
										  (short) 1041);

			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment Payment void declined. " + "\n\tPRC = " +
					34 + "\n\tSRC = " +
					1041 + "\n\tReason = " + getReason());
			}
		}

		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.approveReversal()");
		}
	}


	/**
	 * LdbCardPayment method to make sure that the approval amount is ok.
	 *
	 * @param objOrder Order Object.
	 * @param objLdbCardOrder LdbCardOrder Object.
	 * @param iRequestedReversalAmount the requested amount for the reversal.
	 * @exception ETillAbortOperation Thrown if
	 *                                supplied amount is too large
	 */
	private void checkReversalAmount(Order objOrder, LdbCardOrder objLdbCardOrder,
									 int iRequestedReversalAmount)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.checkReversalAmount()");
		}

		// make sure that approval amount <= remaining order amount
		int iCurrentApprovalAmount = ((Transaction) objFrameworkPayment).getAmount();
		// Example: order approved 80, this payment 50, requested 70. The new total is 100, which
		// is allowed only if the order amount is at least 100.
		int iNewOrderAmount = ((objLdbCardOrder.getAmount() -
		iCurrentApprovalAmount) +
		iRequestedReversalAmount);

		if (iNewOrderAmount > objOrder.getAmount().getAmount()) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment Approval amount too large." + "\n\tPRC = " +
					7 + "\n\tSRC = " +
					117);
			}

			throw new ETillAbortOperation((short) 7,
										  (short) 117);
		}

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.checkReversalAmount()");
		}
	}


	/**
	 * LdbCardPayment method to process a Deposit request.
	 *
	 * @param objAPIRequest API request.
	 * @param objAPIResponse API response.
	 * @exception ETillAbortOperation - Thrown if error occurs.
	 */
	public void deposit(DepositRequest objAPIRequest, APIResponse objAPIResponse)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.deposit()");
		}

		// check to make sure the payment is in the correct state
		if (((Transaction) objFrameworkPayment).getCurrentState() != 1) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment Deposit was requested but the payment is" +
					" not in PAYMENT_APPROVED state." + "\n\tPRC    = " +
					11 + "\n\tSRC    = " +
					205 + "\n\tState  = " +
					((Transaction) objFrameworkPayment).getCurrentState());
			}

			throw new ETillAbortOperation((short) 11, (short) 205);
		}

		// get the LdbCardAccount object
		LdbCardOrder objLdbCardOrder = (LdbCardOrder) ((OrderRequest) objAPIRequest).getOrder()
										.getCassetteOrder();
		LdbCardAccount objLdbCardAccount = objLdbCardOrder.getAccount();

		// capture amount is the same as the approval request amount
		int iAmount = ((PaymentTransactionRequest) objAPIRequest).getAmount().getAmount();

		// attempt to do the capture
		if (objLdbCardAccount.capturePayment(this, iAmount)) {
			((Transaction) objFrameworkPayment).setReferenceNumber(objApprovalCode);
			objFrameworkPayment.setDepositAmount(iAmount);
			((Transaction) objFrameworkPayment).setCurrentState(2);
			objLdbCardAccount.selectBatchAndAddPayment(objFrameworkPayment);
			objAPIResponse.setReturnCodes((short) 0, (short) 0);
		} else {
			((Transaction) objFrameworkPayment).setCurrentState(1);
			objAPIResponse.setReturnCodes((short) 34,
										  (short) 1041);

			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment Payment capture declined. " + "\n\tPRC = " +
					34 + "\n\tSRC = " +
					1041 + "\n\tReason = " + getReason());
			}
		}

		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.deposit()");
		}
	}


	/**
	 * LdbCardPayment method to process a DepositReversal request.
	 *
	 * @param objAPIRequest API request.
	 * @param objAPIResponse API response.
	 * @exception ETillAbortOperation - Thrown if error occurs.
	 */
	public void depositReversal(DepositReversalRequest objAPIRequest,
								APIResponse objAPIResponse)
	        throws ETillAbortOperation {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.depositReversal()");
		}

		// check to make sure the payment is in the correct state
		if (((Transaction) objFrameworkPayment).getCurrentState() != 2) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment DepositReversal was requested but the payment is" +
					" not in PAYMENT_DEPOSITED state." + "\n\tPRC    = " +
					11 + "\n\tSRC    = " +
					205 + "\n\tState  = " +
					((Transaction) objFrameworkPayment).getCurrentState());
			}

			throw new ETillAbortOperation((short) 11, (short) 205);
		}

		// get the LdbCardAccount object
		LdbCardOrder objLdbCardOrder = (LdbCardOrder) ((OrderRequest) objAPIRequest).getOrder()
										.getCassetteOrder();
		LdbCardAccount objLdbCardAccount = objLdbCardOrder.getAccount();

		// attempt to void the deposit capture amount
		if (objLdbCardAccount.voidPayment(this, objFrameworkPayment.getDepositAmount())) {
			// remove the payment from the batch
			objLdbCardAccount.retrieveBatchAndRemovePayment(objFrameworkPayment);
			objFrameworkPayment.setDepositAmount(0);

			// authorize
			if (objLdbCardAccount.authorizePayment(this)) {
				((Transaction) objFrameworkPayment).setReferenceNumber(objApprovalCode);
				((Transaction) objFrameworkPayment).setCurrentState(1);
				objAPIResponse.setReturnCodes((short) 0, (short) 0);
			} else {
				// payment approval was declined
				((Transaction) objFrameworkPayment).setCurrentState(4);
				objAPIResponse.setReturnCodes((short) 34,
											  (short) 1041);

				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred("LdbCard",
						"LdbCardPayment Payment authorization declined. " +
						"\n\tPRC = " + 34 + "\n\tSRC = " +
						1041 + "\n\tReason = " + getReason());
				}
			}
		} else {
			((Transaction) objFrameworkPayment).setCurrentState(2);
			objAPIResponse.setReturnCodes((short) 34,
										  (short) 1041);

			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment Payment void declined. " + "\n\tPRC = " +
					34 + "\n\tSRC = " +
					1041 + "\n\tReason = " + getReason());
			}
		}

		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.depositReversal()");
		}
	}


	/**
	 * LdbCardPayment method to process a ClosePayment request.
	 */
	public void closePayment() {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("LdbCard", "LdbCardPayment.closePayment()");
		}


		// check to make sure the payment is in the correct state
		if (((Transaction) objFrameworkPayment).getCurrentState() != 2) {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("LdbCard",
					"LdbCardPayment ClosePayment was requested but the payment is" +
					" not in PAYMENT_DEPOSITED state." + "\n\tPRC    = " +
					11 + "\n\tSRC    = " +
					205 + "\n\tState  = " +
					((Transaction) objFrameworkPayment).getCurrentState());
			}

			//Log Error 5010, then Throw an Exception
			Vector objFields = new Vector();

			objFields.addElement(((Transaction) objFrameworkPayment).getMerchantName());
			objFields.addElement(((Transaction) objFrameworkPayment).getBatchNumber());
			objFields.addElement(((Transaction) objFrameworkPayment).getOrderNumber());
			objFields.addElement(((Transaction) objFrameworkPayment).getTransactionNumber());
			objFields.addElement(
				Integer.toString(((Transaction) objFrameworkPayment).getCurrentState()));

			ErrorLog.log("LdbCard", "5010", objFields);

			throw new ETillCassetteException(ErrorLog.lookupMessage("LdbCard", "5010",
					objFields));
		}

		((Transaction) objFrameworkPayment).setCurrentState(3);

		Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkPayment);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("LdbCard", "LdbCardPayment.closePayment()");
		}
	}


	/**
	 * LdbCardPayment method to get the payment approval code.
	 * @return      approval code
	 */
	public String getApproval() {
		return objApprovalCode;
	}


	/**
	 * LdbCardPayment method to get the Payment object.
	 *
	 * @return      Payment
	 */
	public Payment getFrameworkPayment() {
		return objFrameworkPayment;
	}


	/**
	 * LdbCardPayment method to get the payment decline reason.
	 * @return      decline reason
	 */
	public String getReason() {
		return objDeclineReason;
	}


	/**
	 * LdbCardPayment method to set the payment approval code.
	 * @param       objApprovalCode approval code
	 */
	public void setApproval(String objApprovalCode) {
		// Read by approve, reversal and deposit after each account call to set the payment
		// reference number. A null here is passed on as it stands.
		this.objApprovalCode = objApprovalCode;
	}


	/**
	 * LdbCardPayment method to set the payment decline reason.
	 * @param       objDeclineReason decline reason
	 */
	public void setReason(String objDeclineReason) {
		this.objDeclineReason = objDeclineReason;
	}
}
