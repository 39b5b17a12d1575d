/*
 * Holds the card details and merchant account for one offline card order, stores them in the
 * OFFLINECARDORDER table, and enforces the framework order's state rules. An order is built in one
 * of two ways: from request protocol data, which is checked field by field, or from its table row,
 * with PAN and expiry decrypted on the way in. Each operation method reads the framework order's
 * numeric state. It then either changes that state and queues the order at the thread commit
 * point, or hands the request to the OfflineCardPayment or OfflineCardCredit held by the framework
 * transaction. createRecord, updateRecord and deleteRecord write the row through a connection
 * supplied by the caller, and PAN and expiry are encrypted before they are bound. Close and cancel
 * decisions come from counting the states of every payment and credit on the order.
 */
package com.ibm.etill.offlinecardcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.admin.PSCassetteUtil;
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
import com.ibm.etill.framework.log.ETillInitException;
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
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

//	------------------------------------------------------------
//	Class Description

/**
 *	Implementation of the CassetteOrder interface.
 */
public final class OfflineCardOrder implements CassetteOrder, PaymentAPIConstants, OfflineCardConstants
{	
    private static final String COPYRIGHT = " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Ltd 1997, "
                                          + "2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, "
                                          + "duplication or  disclosure restricted by GSA ADP Schedule Contract with Examplesoft "
                                          + "Ltd.";

        
	// ------------------------------------------------------------
	// Instance Variables

	private OfflineCardCassette	objCassette		= null;
	/**
	 * Framework order that this object stands beside. It supplies the merchant name and number,
	 * order number, amount, current state and the payments and credits that every state check and
	 * record method reads.
	 */
	private Order				objFrameworkOrder		= null;

	/**
	 * Merchant account. The first-use constructor aborts when no account is found, so
	 * accountNumber() can dereference it afterwards. After resurrection it holds whatever
	 * setAccount's lookup returned.
	 */
	private OfflineCardAccount	objAccount		= null;
	/**
	 * Approved amount, as stored in the AmountApproved column. Only resurrectOrder and setAmount
	 * change it. The first-use constructor leaves it at 0, so a new order's row is created with 0
	 * unless setAmount runs before createRecord.
	 */
	private int objAmount		= 0;
	/**
	 * PAN and expiry stay in clear text in memory. They are encrypted only when bound into the
	 * INSERT or UPDATE, and decrypted only in resurrectOrder.
	 */
	private String objPan			= null;
	private String objExpiry		= null;
	private String objBrand		= null;
	/**
	 * The address fields and the card holder are optional. The constructor stores whatever the
	 * protocol data holds, null included, and nothing checks them before they are written with
	 * addUTF8String.
	 */
	private String objStreetAddress	= null;
	private String objCity			= null;
	private String objStateProvince	= null;
	private String objCountry		= null;
	private String objPostalCode	= null;
	private String objCardHolder	= null;
    /**
     * These three codes come only from the first-use protocol data and are never written to the
     * table. On an order rebuilt by resurrectOrder their getters therefore return null.
     */
    private String payAuthCode      = null;
    private String payReason        = null;
    private String payAVSCode       = null;


	// ------------------------------------------------------------
	// Constructors

	/**
	 *	Construct order for first use.
	 */
	public OfflineCardOrder(OfflineCardCassette argCassette, Order argFrameworkOrder, ParameterTable argProtocolData)
		throws ETillAbortOperation
	{
		// Validation stops at the first failure, in this order: missing protocol data or $PAN
		// gives 3/1015, $BRAND gives 3/1014, $EXPIRY gives 3/1016, an unknown account gives 2/604,
		// and an undefined brand object gives 2/1014.
		super();
		// Every trace call in this class is wrapped in isAnyoneTracing, so the concatenated
		// message strings are built only while tracing is active.
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.OfflineCardOrder()");
		}
		objCassette = argCassette;
		objFrameworkOrder = argFrameworkOrder;

		// Populate request specific business data

		if (argProtocolData == null)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder ProtocolData was not provided." + "\n\t" + "PRC = 3" + "\n\t" + "RC = 1015");
			}
			// The table is checked before any get call, because every field read below would
			// dereference it.
			throw new ETillAbortOperation((short) 3, (short) 1015);
		}

		// Each key is read with a null default and cast to String. A missing key leaves the field
		// null, and a value of another type fails the cast with ClassCastException instead of an
		// abort code.
		setPan							( (String) argProtocolData.get("$PAN", null) );
		setExpiry						( (String) argProtocolData.get("$EXPIRY", null) );
		setBrand						( (String) argProtocolData.get("$BRAND", null) );
		setStreetAddress				( (String) argProtocolData.get("$AVS.STREETADDRESS", null) );
		setCity							( (String) argProtocolData.get("$AVS.CITY", null) );
		setStateProvince				( (String) argProtocolData.get("$AVS.STATEPROVINCE", null) );
		setCountry						( (String) argProtocolData.get("$AVS.COUNTRYCODE", null) );
		setPostalCode					( (String) argProtocolData.get("$AVS.POSTALCODE", null) );
		setCardHolder					( (String) argProtocolData.get("$CARDHOLDERNAME", null) );

        payAuthCode =                              (String)argProtocolData.get("$AUTHCODE", null);
        payReason =                                (String)argProtocolData.get("$DECLINECODE", null);
        payAVSCode =                               (String)argProtocolData.get("$AVSCODE", null);


		// The required fields are checked only after all fields are read, so the optional fields
		// are already set when a check fails. The thrown abort still means the object is never
		// handed back.
		if (getPan() == null)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder ProtocolData $PAN was not provided." + "\n\t" + "PRC = 3" + "\n\t" + "RC = 1015");
			}
			throw new ETillAbortOperation((short) 3, (short) 1015);
		}
		if (getBrand() == null)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder ProtocolData $BRAND was not provided." + "\n\t" + "PRC = 3" + "\n\t" + "RC = 1014");
			}
			throw new ETillAbortOperation((short) 3, (short) 1014);
		}
		if (getExpiry() == null)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder ProtocolData $EXPIRY was not provided." + "\n\t" + "PRC = 3" + "\n\t" + "RC = 1016");
			}
			throw new ETillAbortOperation((short) 3, (short) 1016);
		}

		// Populate merchant account reference
		objAccount = OfflineCardAccount.retrieveAccount(objFrameworkOrder.getMerchantNumber(), objFrameworkOrder.getAmount().getCurrency());
		// The account is looked up by merchant number plus the currency of the order amount. A
		// null result aborts before the brand check below, which needs the account.
		if (objAccount == null)
		{
			// if no account could be found throw exception
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder No account could be found for merchant." + "\n\t" + "PRC = 2" + "\n\t" + "RC = 604");
			}
			throw new ETillAbortOperation((short) 2, (short) 604);
		}

		// This must follow the account check, because accountNumber() dereferences objAccount. The
		// brand object is looked up by merchant number, account number and the $BRAND value, and a
		// missing one gives 2/1014.
		if (OfflineCardBrand.obtainObject(objFrameworkOrder.getMerchantNumber(), accountNumber(), objBrand) == null)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder ProtocolData $BRAND object has not been defined." + "\n\t" + "PRC = 2" + "\n\t" + "RC = 1014");
			}
			throw new ETillAbortOperation((short) 2, (short) 1014);
		}

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.OfflineCardOrder()");
		}
	}

	/**
	 *	Resurrect order from persistent instance data.
	 */
	public OfflineCardOrder(OfflineCardCassette argCassette, Order argFrameworkOrder)
		throws ETillAbortOperation
	{
		// This constructor does no protocol-data validation. Every field comes from the stored row
		// through resurrectOrder, which throws 14/23001 when no row matches.
		super();
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.OfflineCardOrder()");
		}
		objCassette = argCassette;
		objFrameworkOrder = argFrameworkOrder;
		resurrectOrder();
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.OfflineCardOrder()");
		}
	}

	// ------------------------------------------------------------
	// Implementation of CassetteOrder interface.

	/**
	 *	Accessor method for the Cassette instance.
	 */
	public Cassette cassette()
	{
		return objCassette;
	}

	/**
	 *	Accessor method for the OfflineCard account number.
	 */
	public String accountNumber()
	{
		// Throws NullPointerException when objAccount is null. The first-use constructor rules
		// that out, but a resurrected order depends on setAccount's lookup.
		return objAccount.getAccountNumber();
	}

	/**
	 *	Indicates whether a batch number is required for first use.
	 *	The OfflineCard cassette always returns 0.
	 */
	public short batchRequired()
	{
		return 0;	// 0 => no batch
	}

	// ------------------------------------------------------------
	// Instance methods

	/**
	 *	Doubles single quotes so a value can be embedded in an SQL string literal.
	 */
	private static String escapeQuotes(String argValue)
	{
		// Example: it's becomes it''s, so the quote cannot end the SQL literal early. A null
		// argument is returned as null.
		return argValue == null ? null : argValue.replace("'", "''");
	}

	/**
	 *	Resurrect the OfflineCardOrder instance from the database.
	 */
	private void resurrectOrder()
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.resurrectOrder()");
		}
		String			varSelect			= null;
		ETillArchive	varDatabase			= new ETillArchive();
		ResultSet		varResult			= null;
        

		// Unlike the write methods, which bind parameters, this query is built as literal text, so
		// both values go through escapeQuotes first. The MerchantNumber column is matched against
		// getMerchantName(), which is the same value createRecord stores there.
		varSelect
			= " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDORDER"
			+ " WHERE " + "MerchantNumber" + " = '" + escapeQuotes(objFrameworkOrder.getMerchantName()) + "' AND " + "OrderNumber" + " = '" + escapeQuotes(objFrameworkOrder.getOrderNumber()) + "'";
		try
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseRead("OfflineCard", "\n" + varSelect);
			}
			// Only the first matching row is read. Any further rows with the same key pair are
			// ignored.
			varResult = varDatabase.beginQuery(varSelect);
			if (varResult.next())
			{
				// The key is fetched only when at least one of PAN and expiry is stored, so a row
				// with both null reads without needing the crypto key.
				int[] varDecryptionKey = null;
				String varPan = ETillArchive.readString(varResult, "Pan");
				String varExpiry = ETillArchive.readString(varResult, "Expiry");
				
				if (varPan != null || varExpiry != null)
				{
					// for these fields, get key for decryption and decrypt.

					try
					{
						// Rows are read back with the key object's second key, while createRecord
						// and updateRecord encrypt with its first key. Both come from the same
						// 3DES key lookup.
						KeyAdmin varKeyAdminInstance = KeyAdmin.obtainCryptoKey("OfflineCardCassette", "3DES");

						if (varKeyAdminInstance == null)
						{
							// ETillInitException is not handled by the SQLException catch below.
							// It leaves the method directly, after the finally block has ended the
							// query.
							throw new ETillInitException("Exception occurred while attempting to obtain thre crypto key", 0);
						}

						varDecryptionKey = varKeyAdminInstance.getSecondKey();

						if (varPan != null)
						{
							setPan(PSCassetteUtil.decryptString(varPan, varDecryptionKey, true).trim());
						}
						if (varExpiry != null)
						{
							setExpiry(PSCassetteUtil.decryptString(varExpiry, varDecryptionKey, true).trim());
						}

					} catch (ETillAbortOperation varE) {
						// A decryption failure reported as ETillAbortOperation is rethrown as
						// ETillInitException, so callers see it in that form and not as an abort
						// code. This applies to expiry as well as PAN.
						throw new ETillInitException("Exception occurred while attempting to decrypt the PAN", 0);
					}

				}
				// The account is found again from the stored account number, with the merchant
				// name as the first argument. This differs from the first-use constructor, which
				// looks it up by merchant number and currency.
				setAccount(objFrameworkOrder.getMerchantName(), ETillArchive.readString(varResult, "AccountNumber"));
				// The amount is set only here and in setAmount. The first-use path never reads it
				// from the request.
				setAmount(ETillArchive.readInteger(varResult, "AmountApproved"));
				setBrand(ETillArchive.readString(varResult, "Brand"));
				setStreetAddress(ETillArchive.readUTF8String(varResult, "StreetAddress"));
				setCity(ETillArchive.readUTF8String(varResult, "City"));
				setStateProvince(ETillArchive.readUTF8String(varResult, "StateProvince"));
				setCountry(ETillArchive.readUTF8String(varResult, "Country"));
				setPostalCode(ETillArchive.readUTF8String(varResult, "PostalCode"));
				setCardHolder(ETillArchive.readUTF8String(varResult, "CardHolder"));
			}
			else
			{
				// The order record could not be found, so the order cannot be resurrected.
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder Resurrection failed." + "\n\t" + "PRC = 14" + "\n\t" + "RC = 23001");
				}
				// A missing row is logged as 4001 with the merchant number and order number, and
				// then aborts with 14/23001.
				ErrorLog.logError("OfflineCard", "4001", null, objFrameworkOrder.getMerchantNumber(), objFrameworkOrder.getOrderNumber());
				throw new ETillAbortOperation((short) 14, (short) 23001);
			}
		}
		catch (SQLException varException)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder SQLException caught." + "\n\t" + "PRC = 14" + "\n\t" + "RC = 23002");
			}
			ErrorLog.logError("OfflineCard", "4002", varException, objFrameworkOrder.getMerchantNumber(), objFrameworkOrder.getOrderNumber());
			throw new ETillAbortOperation((short) 14, (short) 23002);
		}
		finally
		{
			// endQuery runs on every exit, success or failure. An error while ending is logged as
			// 4003 but not rethrown, so it neither replaces an exception already in flight nor
			// fails a successful read.
			try
			{
				varDatabase.endQuery();
			}
			catch (SQLException varException)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder SQL Exception caught." + "\n\t" + "PRC = 14" + "\n\t" + "RC = 23003");
				}
				ErrorLog.logError("OfflineCard", "4003", varException, objFrameworkOrder.getMerchantNumber(), objFrameworkOrder.getOrderNumber());
			}
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.resurrectOrder()");
		}
	}

	/**
	 *	Create the record for the order in the database.
	 */
	public void createRecord(Connection argConnection)
		throws ETillAbortOperation
	{
		// Writes one new row through the caller's connection. This method neither commits nor
		// closes that connection, so the transaction stays with the caller.
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.createRecord()");
		}
		try
		{
			PreparedStatement	varStatement	= null;
			String				varInsert		= null;
            KeyAdmin varKeyAdminInstance = null;


			// The 13 column names match the 13 placeholders and the parameter indices bound below
			// by position. Adding or moving a column means changing all three together.
			varInsert
				= " INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDORDER"
				+ " (" + "MerchantNumber"
				+ ", " + "OrderNumber"
				+ ", " + "AccountNumber"
				+ ", " + "AmountApproved"
				+ ", " + "Pan"
				+ ", " + "Expiry"
				+ ", " + "Brand"
				+ ", " + "StreetAddress"
				+ ", " + "City"
				+ ", " + "StateProvince"
				+ ", " + "Country"
				+ ", " + "PostalCode"
				+ ", " + "CardHolder"
				+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			if (Trace.isAnyoneTracing())
			{
				// The trace prints every bound value except Pan and Expiry.
				Trace.traceDatabaseWrite("OfflineCard", "\n" + varInsert + "\n" + "MerchantNumber" + " = " + objFrameworkOrder.getMerchantName() + "\n" + "OrderNumber" + " = " + objFrameworkOrder.getOrderNumber() + "\n" + "AccountNumber" + " = " + getAccountNumber() + "\n" + "AmountApproved" + " = " + getAmount() + "\n" + "Brand" + " = " + getBrand() + "\n" + "StreetAddress" + " = " + getStreetAddress() + "\n" + "City" + " = " + getCity() + "\n" + "StateProvince" + " = " + getStateProvince() + "\n" + "Country" + " = " + getCountry() + "\n" + "PostalCode" + " = " + getPostalCode() + "\n" + "CardHolder" + " = " + getCardHolder() + "\n");
			}
			varStatement = argConnection.prepareStatement(varInsert);
			varStatement.clearParameters();
			ETillArchive.addString(objFrameworkOrder.getMerchantName(), varStatement, 1);
			ETillArchive.addString(objFrameworkOrder.getOrderNumber(), varStatement, 2);
			ETillArchive.addString(getAccountNumber(), varStatement, 3);
			ETillArchive.addInteger(new Integer(getAmount()), varStatement, 4);
			// The key is fetched after parameters 1 to 4 are bound. A null key aborts with 56/635
			// before the statement is executed, so no row is written.
			varKeyAdminInstance = KeyAdmin.obtainCryptoKey("OfflineCardCassette", "3DES");

			if (varKeyAdminInstance == null)
			{
				throw new ETillAbortOperation ((short) 56, (short) 635);
			}

			if (objPan != null)
			{
				// PAN is encrypted with 24 as the second argument and expiry with 8. A null field
				// is bound as SQL NULL of type VARCHAR instead, which matches the null checks
				// resurrectOrder makes before decrypting.
				ETillArchive.addString(PSCassetteUtil.encryptString(getPan(), 24, varKeyAdminInstance.getFirstKey()), varStatement, 5);
			}
			else
			{
				varStatement.setNull(5, Types.VARCHAR);
			}

			if (objExpiry != null)
			{
				ETillArchive.addString(PSCassetteUtil.encryptString(getExpiry(), 8, varKeyAdminInstance.getFirstKey()), varStatement, 6);
			}
			else
			{
				varStatement.setNull(6, Types.VARCHAR);
			}

			ETillArchive.addString(getBrand(), varStatement, 7);
			ETillArchive.addUTF8String(getStreetAddress(), varStatement, 8);
			ETillArchive.addUTF8String(getCity(), varStatement, 9);
			ETillArchive.addUTF8String(getStateProvince(), varStatement, 10);
			ETillArchive.addUTF8String(getCountry(), varStatement, 11);
			ETillArchive.addUTF8String(getPostalCode(), varStatement, 12);
			ETillArchive.addUTF8String(getCardHolder(), varStatement, 13);

			// The row count is not checked. A duplicate key or any other database error arrives as
			// SQLException, which is logged as 4005 and turned into 14/23005.
			varStatement.executeUpdate();
			varStatement.close();
		}
		catch (SQLException varException)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder SQLException caught." + "\n\t" + "PRC = 14" + "\n\t" + "RC = 23005");
			}
			ErrorLog.logError("OfflineCard", "4005", varException, objFrameworkOrder.getMerchantName(), objFrameworkOrder.getOrderNumber());
			throw new ETillAbortOperation((short) 14, (short) 23005);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.createRecord()");
		}
	}

	/**
	 *	Update the record for the order in the database.
	 */
	public void updateRecord(Connection argConnection)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.updateRecord()");
		}
		try
		{
			PreparedStatement	varStatement	= null;
			String				varUpdate		= null;
            KeyAdmin varKeyAdminInstance = null;


			// Every column except the two key columns is rewritten. A field that is null in memory
			// therefore sets its column to NULL, and PAN and expiry are encrypted again on each
			// update.
			varUpdate
				= " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDORDER"
				+ " SET " + "AccountNumber" + "= ?, " 
				+ "AmountApproved" + "= ?, " 
				+ "Pan" + "= ?, " 
				+ "Expiry" + "= ?, " 
				+ "Brand" + "= ?, " 
				+ "StreetAddress" + "= ?, " 
				+ "City" + "= ?, " 
				+ "StateProvince" + "= ?, " 
				+ "Country" + "= ?, " 
				+ "PostalCode" + "= ?, " 
				+ "CardHolder" + "= ? "
				+ " WHERE " + "MerchantNumber" + " = ? AND " + "OrderNumber" + " = ?";
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseWrite("OfflineCard", "\n" + varUpdate + "\n" + "AccountNumber" + " = " + getAccountNumber() + "\n" + "AmountApproved" + " = " + getAmount() + "\n" + "Brand" + " = " + getBrand() + "\n" + "StreetAddress" + " = " + getStreetAddress() + "\n" + "City" + " = " + getCity() + "\n" + "StateProvince" + " = " + getStateProvince() + "\n" + "Country" + " = " + getCountry() + "\n" + "PostalCode" + " = " + getPostalCode() + "\n" + "CardHolder" + " = " + getCardHolder() + "\n" + "MerchantNumber" + " = " + objFrameworkOrder.getMerchantNumber() + "\n" + "OrderNumber" + " = " + objFrameworkOrder.getOrderNumber() + "\n");
			}
			varStatement = argConnection.prepareStatement(varUpdate);
			varStatement.clearParameters();

			// Indices 1 to 11 follow the SET list in order, and 12 and 13 are the WHERE keys. As
			// in createRecord, the merchant name fills the MerchantNumber key.
			ETillArchive.addString(getAccountNumber(), varStatement, 1);
			ETillArchive.addInteger(new Integer(getAmount()), varStatement, 2);
			// PAN and expiry are stored encrypted.
			varKeyAdminInstance = KeyAdmin.obtainCryptoKey("OfflineCardCassette", "3DES");

			if (varKeyAdminInstance == null)
			{
				throw new ETillAbortOperation ((short) 56, (short) 635);
			}

			if (objPan != null)
			{
				ETillArchive.addString(PSCassetteUtil.encryptString(getPan(), 24, varKeyAdminInstance.getFirstKey()), varStatement, 3);
			}
			else
			{
				varStatement.setNull(3, Types.VARCHAR);
			}

			if (objExpiry != null)
			{
				ETillArchive.addString(PSCassetteUtil.encryptString(getExpiry(), 8, varKeyAdminInstance.getFirstKey()), varStatement, 4);
			}
			else
			{
				varStatement.setNull(4, Types.VARCHAR);
			}

			ETillArchive.addString(getBrand(), varStatement, 5);
			ETillArchive.addUTF8String(getStreetAddress(), varStatement, 6);
			ETillArchive.addUTF8String(getCity(), varStatement, 7);
			ETillArchive.addUTF8String(getStateProvince(), varStatement, 8);
			ETillArchive.addUTF8String(getCountry(), varStatement, 9);
			ETillArchive.addUTF8String(getPostalCode(), varStatement, 10);
			ETillArchive.addUTF8String(getCardHolder(), varStatement, 11);

			ETillArchive.addString(objFrameworkOrder.getMerchantName(), varStatement, 12);
			ETillArchive.addString(objFrameworkOrder.getOrderNumber(), varStatement, 13);
			// When no row matches, executeUpdate changes nothing and returns 0. That count is
			// ignored, so updating a missing record completes without error.
			varStatement.executeUpdate();
			varStatement.close();
		}
		catch (SQLException varException)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder SQLException caught." + "\n\t" + "PRC = 14" + "\n\t" + "RC = 23007");
			}
			ErrorLog.logError("OfflineCard", "4007", varException, objFrameworkOrder.getMerchantNumber(), objFrameworkOrder.getOrderNumber());
			throw new ETillAbortOperation((short) 14, (short) 23007);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.updateRecord()");
		}
	}

	/**
	 *	Delete the record for the order in the database.
	 */
	public void deleteRecord(Connection argConnection)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.deleteRecord()");
		}
		try
		{
			PreparedStatement	varStatement = null;
			String				varDelete = null;
		
			// The row is found by the same merchant name and order number pair that createRecord
			// stored. Deleting a row that does not exist is not reported.
			varDelete
				= " DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "OFFLINECARDORDER"
				+ " WHERE " + "MerchantNumber" + " = ? AND " + "OrderNumber" + " = ?";

			if (Trace.isAnyoneTracing())
			{
				Trace.traceDatabaseWrite("OfflineCard", "\n" + varDelete + "\n" + "MerchantNumber" + " = " + objFrameworkOrder.getMerchantName() + "\n" + "OrderNumber" + " = " + objFrameworkOrder.getOrderNumber() + "\n");
			}
			varStatement = argConnection.prepareStatement(varDelete);
			varStatement.clearParameters();

			ETillArchive.addString(objFrameworkOrder.getMerchantName(), varStatement, 1);
			ETillArchive.addString(objFrameworkOrder.getOrderNumber(), varStatement, 2);
			varStatement.executeUpdate();
			varStatement.close();
		}
		catch (SQLException varException)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder SQLException caught." + "\n\t" + "PRC = 14" + "\n\t" + "RC = 23009");
			}
			ErrorLog.logError("OfflineCard", "4009", varException, objFrameworkOrder.getMerchantName(), objFrameworkOrder.getOrderNumber());

			throw new ETillAbortOperation((short) 14, (short) 23009);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.deleteRecord()");
		}
	}

	// --------------------------------------------------------------------------------
	// Order methods

	/**
	 *	The ReceivePayment operation is not supported.  If the order is not
     *	in the ORDER_RESET state, an order state error is raised instead.
	 */
	public void receivePayment(ReceivePaymentRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.receivePayment()");
		}
		// Both branches throw, so this operation never succeeds. State 0 gives 55/0, reporting the
		// operation as unsupported, and any other state gives the state error 11/204.
		if (objFrameworkOrder.getCurrentState() == 0)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder ReceivePayment is not supported." + "\n\t" + "PRC = 55" + "\n\t" + "RC = 0");
			}
			throw new ETillAbortOperation((short) 55, (short) 0);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder ReceivePayment was requested but the order is not in ORDER_RESET state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
	}

	/**
	 *	The AcceptPayment operation is only supported when the
     *	order is in the ORDER_RESET state.
	 */
	public void acceptPayment(AcceptPaymentRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.acceptPayment()");
		}
		// Only state 0 is accepted. The order moves to state 2, records the brand as its card
		// holder ID and is queued for creation at the thread commit point.
		if (objFrameworkOrder.getCurrentState() == 0)
		{
			objFrameworkOrder.setCurrentState(2);
			objFrameworkOrder.setCardholderID(objBrand);
			Supervisor.getThreadCommitPoint().addToCreateList(objFrameworkOrder);

			// Success codes are set before the optional approve call. If approve throws, the
			// exception propagates and overrides this result.
			argResponse.setReturnCodes((short) 0, (short) 0);

			// State 2 has to be set before this point. approve rejects every state except 1 and 2,
			// and the order was in state 0 when this method was entered.
			if (argRequest.getApproveFlag())
			{
				// The approval amount combines the order's currency and exponent with
				// getInitialPaymentAmount(), not with the order total.
				Amount
					varAmount = new Amount(objFrameworkOrder.getAmount().getCurrency(), objFrameworkOrder.getInitialPaymentAmount(), objFrameworkOrder.getAmount().getAmountExp10());
				// The payment is created under the order's initial payment number. The request
				// built for approve passes true as its fourth argument and copies the connection,
				// deposit flag, batch number, keywords and protocol data from the accept request.
				Payment
					varFrameworkPayment
					= Supervisor.createPayment(objFrameworkOrder, objFrameworkOrder.getInitialPaymentNumber(), varAmount, argRequest.getProtocolData());
				ApproveRequest
					varApproveRequest
					= new ApproveRequest(argRequest.getConnection(),
										 varFrameworkPayment,
										 varAmount,
										 true,
										 argRequest.getDepositFlag(),
										 argRequest.getBatchNumber(),
										 argRequest.getFrameworkKeywords(),
										 argRequest.getProtocolData());

				approve(varApproveRequest, argResponse);
			}
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder AcceptPayment was requested but the order is not in ORDER_RESET state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.acceptPayment()");
		}
	}

	/**
	 *	The Approve operation is only supported when the
	 *	order is in the ORDER_REFUNDABLE or ORDER_ORDERED state.
	 *
	 *	The request is delegated to the payment of the request.
	 */
	public void approve(ApproveRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.approve()");
		}
		// Only states 1 and 2 pass. The transaction is cast to Payment and its cassette
		// transaction to OfflineCardPayment, so a request carrying any other type fails with
		// ClassCastException instead of 11/204.
		if (objFrameworkOrder.getCurrentState() == 1 || objFrameworkOrder.getCurrentState() == 2)
		{
			Payment
				varFrameworkPayment = (Payment) argRequest.getTransaction();
			OfflineCardPayment
				varCassettePayment = (OfflineCardPayment) varFrameworkPayment.getCassetteTransaction();
			varCassettePayment.approve(argRequest, argResponse);

		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder Approve was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.approve()");
		}
	}

	/**
	 *	The ApproveReversal operation is only supported when the
	 *	order is in the ORDER_REFUNDABLE or ORDER_ORDERED state.
	 *
	 *	The request is delegated to the payment of the request.
	 */
	public void approveReversal(ApproveReversalRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.approveReversal()");
		}
		// Uses the same state gate and delegation as approve; only the OfflineCardPayment method
		// called differs.
		if (objFrameworkOrder.getCurrentState() == 1 || objFrameworkOrder.getCurrentState() == 2)
		{
			Payment
				varFrameworkPayment = (Payment) argRequest.getTransaction();
			OfflineCardPayment varCassettePayment = (OfflineCardPayment) varFrameworkPayment.getCassetteTransaction();
			varCassettePayment.approveReversal(argRequest, argResponse);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder ApproveReversal was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.approveReversal()");
		}
	}

	/**
	 *	The Deposit operation is only supported when the
	 *	order is in the ORDER_REFUNDABLE or ORDER_ORDERED state.
	 *
	 *	The request is delegated to the payment instance.
	 */
	public void deposit(DepositRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.deposit()");
		}
		// Uses the same state gate as approve. The deposit itself, including any amount check, is
		// left to OfflineCardPayment.deposit.
		if (objFrameworkOrder.getCurrentState() == 1 || objFrameworkOrder.getCurrentState() == 2)
		{
			Payment varFrameworkPayment = (Payment) argRequest.getTransaction();
			OfflineCardPayment varCassettePayment = (OfflineCardPayment) varFrameworkPayment.getCassetteTransaction();
			varCassettePayment.deposit(argRequest, argResponse);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder Deposit was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.deposit()");
		}
	}

	/**
	 *	The DepositReversal operation is only supported when the
	 *	order is in the ORDER_REFUNDABLE or ORDER_ORDERED state.
	 *
	 *	The request is delegated to the payment instance.
	 */
	public void depositReversal(DepositReversalRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.depositReversal()");
		}
		// Uses the same state gate and casts as deposit, and forwards to the payment's
		// depositReversal.
		if (objFrameworkOrder.getCurrentState() == 1 || objFrameworkOrder.getCurrentState() == 2)
		{
			Payment
				varFrameworkPayment = (Payment) argRequest.getTransaction();
			OfflineCardPayment
				varCassettePayment = (OfflineCardPayment) varFrameworkPayment.getCassetteTransaction();
			varCassettePayment.depositReversal(argRequest, argResponse);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder DepositReversal was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.depositReversal()");
		}
	}

	/**
	 *	The Refund operation is only supported when the
	 *	order is in the ORDER_REFUNDABLE state.
	 *
	 *	The request is delegated to the credit of the request.
	 */
	public void refund(RefundRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.refund()");
		}
		// Refund is allowed in state 2 only, which is narrower than the payment operations. The
		// credit's cassette transaction must be an OfflineCardCredit, or the cast fails.
		if (objFrameworkOrder.getCurrentState() == 2)
		{
			Credit
				varFrameworkCredit = (Credit) argRequest.getTransaction();
			OfflineCardCredit
				varCassetteCredit = (OfflineCardCredit) varFrameworkCredit.getCassetteTransaction();
			varCassetteCredit.refund(argRequest, argResponse);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder Refund was requested but the order is not in ORDER_REFUNDABLE state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.refund()");
		}
	}

	/**
	 *	The RefundReversal operation is only supported when the
	 *	order is in the ORDER_REFUNDABLE state.
	 *
	 *	The request is delegated to the credit instance.
	 */
	public void refundReversal(RefundReversalRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.refundReversal()");
		}
		// Uses the same state-2 gate and credit cast as refund.
		if (objFrameworkOrder.getCurrentState() == 2)
		{
			Credit
				varFrameworkCredit = (Credit) argRequest.getTransaction();
			OfflineCardCredit
				varCassetteCredit = (OfflineCardCredit) varFrameworkCredit.getCassetteTransaction();
			varCassetteCredit.refundReversal(argRequest, argResponse);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder RefundReversal was requested but the order is not in ORDER_REFUNDABLE state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.refundReversal()");
		}
	}

	/**
	 *	The CloseOrder operation is supported in the ORDER_REFUNDABLE, ORDER_ORDERED,
	 *	and ORDER_CLOSED states, or whenever closing the order is allowed.
	 */
	public void closeOrder(CloseOrderRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.closeOrder()");
		}
		// Because the outer test also ORs in isCloseOrderAllowed, an order in any state is closed
		// when the transaction check passes. States 1, 2 and 6 only choose which 11/204 message is
		// traced when the check fails. The check runs twice, once in each test.
		if (objFrameworkOrder.getCurrentState() == 1 || objFrameworkOrder.getCurrentState() == 2 || objFrameworkOrder.getCurrentState() == 6 || isCloseOrderAllowed())
		{
			if (isCloseOrderAllowed())
			{
				// State 6 is set first. With the delete flag the order is pruned; otherwise it is
				// queued for update at the thread commit point.
				objFrameworkOrder.setCurrentState(6);
				if (argRequest.getDeleteOrder())
				{
					Supervisor.pruneOrder(objFrameworkOrder);
				}
				else
				{
					Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder);
				}
			}
			else
			{
				// cannot close order because transactions associated with order are not all in Closed states.
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder  CloseOrder was requested but there are either no payments/credits associated with the order or the payments/credits are not in CLOSED state.\n\tPRC    = 11\n\tRC     = 204");
				}
				throw new ETillAbortOperation((short) 11, (short) 204);
			}
			// Success codes are set only after the state change has been made.
			argResponse.setReturnCodes((short) 0, (short) 0);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder CloseOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.closeOrder()");
		}
	}

	/**
	 *	Predicate method which determines if Order can be closed.
	 */
	private boolean isCloseOrderAllowed()
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.closeOrderAllowed()");
		}

		// Example: a single payment in state 3 gives one closed transaction.
		// areThereNoActiveTransactions then counts that payment as active and returns false, so
		// the result is true. A single payment in state 5 gives zero closed transactions and the
		// result false.
		boolean varResult = false;
		Enumeration varFrameworkPaymentList = null;
		Enumeration varFrameworkCreditList = null;
		int varClosedPayments = 0;
		int varClosedCredits = 0;

		varFrameworkPaymentList = objFrameworkOrder.allPayments();
		while (varFrameworkPaymentList.hasMoreElements())
		{
			Payment	varFrameworkPayment		= (Payment) varFrameworkPaymentList.nextElement();
			if (varFrameworkPayment.getCurrentState() == 3)
			{
				varClosedPayments++;
			}
		}

		varFrameworkCreditList = objFrameworkOrder.allCredits();
		while (varFrameworkCreditList.hasMoreElements())
		{
			Credit
				varFrameworkCredit = (Credit) varFrameworkCreditList.nextElement();
			if (varFrameworkCredit.getCurrentState() == 2)
			{
				varClosedCredits++;
			}
		}

		// Closing needs at least one payment in state 3 or credit in state 2. Such a closed
		// transaction counts as active, so the check below then always passes. An order with no
		// transactions at all can never be closed.
		if ((varClosedPayments + varClosedCredits) > 0)
		{
			if (!areThereNoActiveTransactions())
			{
				varResult = true;
			}
		}

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.closeOrderAllowed()");
		}
		return varResult;
	}

	/**
	 *	Counts the payments and credits outside the listed states; returns
	 *	true when there are none.
	 */
	private boolean areThereNoActiveTransactions()
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.areThereNoActiveTransactions()");
		}

		// Payments in states 0, 4, 5 and 7, and credits in states 0, 3 and 4, count as inactive;
		// every other state counts as active. With no payments and no credits both counts stay 0
		// and the result is true.
		boolean varResult = false;
		Enumeration varFrameworkPaymentList = null;
		Enumeration varFrameworkCreditList = null;
		int varActivePayments = 0;
		int varActiveCredits = 0;

		varFrameworkPaymentList = objFrameworkOrder.allPayments();
		while (varFrameworkPaymentList.hasMoreElements())
		{
			Payment	varFrameworkPayment		= (Payment) varFrameworkPaymentList.nextElement();
			if ((varFrameworkPayment.getCurrentState() != 5) && (varFrameworkPayment.getCurrentState() != 4) && (varFrameworkPayment.getCurrentState() != 7) && (varFrameworkPayment.getCurrentState() != 0))
			{
				varActivePayments++;
			}
		}

		varFrameworkCreditList = objFrameworkOrder.allCredits();
		while (varFrameworkCreditList.hasMoreElements())
		{
			Credit varFrameworkCredit = (Credit) varFrameworkCreditList.nextElement();
			if ((varFrameworkCredit.getCurrentState() != 4) && (varFrameworkCredit.getCurrentState() != 3) && (varFrameworkCredit.getCurrentState() != 0))
			{
				varActiveCredits++;
			}
		}

		if ((varActivePayments + varActiveCredits) == 0)
		{
			varResult = true;
		}

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.areThereNoActiveTransactions()");
		}
		return varResult;
	}

	/**
	 *	The CancelOrder operation is supported in the ORDER_REFUNDABLE, ORDER_ORDERED,
	 *	and ORDER_CANCELED states, or whenever canceling the order is allowed.
	 */
	public void cancelOrder(CancelOrderRequest argRequest, APIResponse argResponse)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.cancelOrder()");
		}
		// Same structure as closeOrder, so any state passes when cancelling is allowed. Unlike
		// closing, cancelling needs no closed transaction: an order with no payments or credits
		// passes.
		if (objFrameworkOrder.getCurrentState() == 1 || objFrameworkOrder.getCurrentState() == 2 || objFrameworkOrder.getCurrentState() == 5 || isCancelOrderAllowed())
		{

			if (isCancelOrderAllowed())
			{
				// State 5 is set, and then the order is either pruned or queued for update,
				// depending on the delete flag.
				objFrameworkOrder.setCurrentState(5);
				if (argRequest.getDeleteOrder())
				{
					Supervisor.pruneOrder(objFrameworkOrder);
				}
				else
				{
					Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder);
				}
			}
			else
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceErrorOccurred("OfflineCard", "OfflineCardOrder CancelOrder was requested but there are either no payments/credits associated with the order or the payments/credits are not in CLOSED state.\n\tPRC    = 11\n\tRC     = 204");
				}
				throw new ETillAbortOperation((short) 11, (short) 204);
			}
			argResponse.setReturnCodes((short) 0, (short) 0);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder CancelOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CANCELED state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC     = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.cancelOrder()");
		}
	}

	/**
	 *	Predicate method which determines if order can be canceled.
	 */
	private boolean isCancelOrderAllowed()
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.cancelOrderAllowed()");
		}

		boolean varResult = false;
		// Cancelling is allowed exactly when no payment or credit is in an active state, including
		// when the order has none at all.
		varResult = areThereNoActiveTransactions();

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.cancelOrderAllowed()");
		}
		return varResult;
	}


	/**
	 *	Closes the cassette payment and updates the state of the framework
	 *	order.  This method raises an exception if the order is not in the
	 *	correct state.
	 */
	public void closePayment(Payment argFrameworkPayment)
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.closePayment()");
		}
		// Accepts states 1, 2 and 6. The cassette payment is closed first. Only an order in state
		// 1 then moves to state 2 and is queued for update; orders in states 2 and 6 keep their
		// state.
		if ((objFrameworkOrder.getCurrentState() == 2) || (objFrameworkOrder.getCurrentState() == 1) || (objFrameworkOrder.getCurrentState() == 6))
		{
			OfflineCardPayment
				varCassettePayment = (OfflineCardPayment) argFrameworkPayment.getCassetteTransaction();
			varCassettePayment.closePayment();
			if (objFrameworkOrder.getCurrentState() == 1)
			{
				objFrameworkOrder.setCurrentState(2);
				Supervisor.getThreadCommitPoint().addToUpdateList(objFrameworkOrder);
			}
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder ClosePayment was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}

			// The vector carries merchant name, batch number, order number, transaction number and
			// state, in that order. It fills both the 4010 log entry and the message of the thrown
			// ETillCassetteException, which is unchecked because the method declares no throws
			// clause.
			Vector	varVector = new Vector();
			varVector.addElement(objFrameworkOrder.getMerchantName());
			varVector.addElement(argFrameworkPayment.getBatchNumber());
			varVector.addElement(objFrameworkOrder.getOrderNumber());
			varVector.addElement(argFrameworkPayment.getTransactionNumber());
			varVector.addElement(Integer.toString(objFrameworkOrder.getCurrentState()));

			ErrorLog.log("OfflineCard", "4010", varVector);
			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "4010", varVector));
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.closePayment()");
		}
	}

	/**
	 *	Closes the cassette credit.  This method raises an exception if
	 *	the order is not in the correct state.
	 */
	public void closeCredit(Credit argFrameworkCredit)
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("OfflineCard", "OfflineCardOrder.closeCredit()");
		}
		// Accepts only states 2 and 6, so a credit cannot be closed on an order in state 1, unlike
		// a payment. The order state is never changed here.
		if ((objFrameworkOrder.getCurrentState() == 2) || (objFrameworkOrder.getCurrentState() == 6))
		{
			OfflineCardCredit varCassetteCredit = (OfflineCardCredit) argFrameworkCredit.getCassetteTransaction();
			varCassetteCredit.closeCredit();
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred("OfflineCard", new StringBuffer().append("OfflineCardOrder CloseCredit was requested but the order is not in ORDER_REFUNDABLE or ORDER_CLOSED state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}

			Vector varVector = new Vector();
			varVector.addElement(objFrameworkOrder.getMerchantName());
			varVector.addElement(argFrameworkCredit.getBatchNumber());
			varVector.addElement(objFrameworkOrder.getOrderNumber());
			varVector.addElement(argFrameworkCredit.getTransactionNumber());
			varVector.addElement(Integer.toString(objFrameworkOrder.getCurrentState()));

			ErrorLog.log("OfflineCard", "4011", varVector);
			throw new ETillCassetteException(ErrorLog.lookupMessage("OfflineCard", "4011", varVector));
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("OfflineCard", "OfflineCardOrder.closeCredit()");
		}
	}





	/**
	 *	This method is called if it is determined that an approval has expired.
	 *	The request is delegated to the payment of the request.
	 */

	public void approvalExpiration(ApprovalExpirationRequest argRequest, APIResponse argResponse) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry ("OfflineCard", "OfflineCardOrder.approvalExpiration()");
		}
		// The state gate matches approve, but the payment is taken from getPayment() instead of
		// from getTransaction().
		if ( (objFrameworkOrder.getCurrentState() == 1) || (objFrameworkOrder.getCurrentState() == 2) )
		{
			Payment		varFrameworkPayment		= null;
			OfflineCardPayment		varCassettePayment		= null;

			varFrameworkPayment = argRequest.getPayment();
			varCassettePayment = (OfflineCardPayment) varFrameworkPayment.getCassetteTransaction();
			varCassettePayment.approvalExpiration(argRequest, argResponse);
		}
		else
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceErrorOccurred ("OfflineCard", new StringBuffer().append("OfflineCardOrder ApprovalExpiration was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.").append("\n\t").append("PRC    = 11").append("\n\t").append("RC    = 204").append("\n\t").append("State  = ").append(objFrameworkOrder.getCurrentState()).toString());
			}
			throw new ETillAbortOperation((short) 11, (short) 204);
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit ("OfflineCard", "OfflineCardOrder.approvalExpiration()");
		}
	}

	public OfflineCardAccount getAccount()
	{
		return objAccount;
	}

	/**
	 * Delegates to accountNumber(), so the same rule applies: objAccount must not be null.
	 */
	public String getAccountNumber()
	{
		return accountNumber();
	}

	public int getAmount()
	{
		return objAmount;
	}

	public String getPan()
	{
		return objPan;
	}
	
	/**
	 * Replaces every character except the last four with '*'. Example: a 16-character PAN gives an
	 * end index of 11, so positions 0 to 11 are masked and 12 to 15 stay. A PAN of four characters
	 * or fewer gives a negative end index and comes back unchanged. A null PAN makes the
	 * StringBuffer constructor throw NullPointerException.
	 */
	public String getObscurePan()
	{
		StringBuffer	varBuffer = new StringBuffer(getPan());
		int varBegIndex = 0;
		int varEndIndex = varBuffer.length() - 5;

        int varIndex = 0;


		for (varIndex = varBegIndex; varIndex <= varEndIndex; varIndex++ )
		{
			varBuffer.setCharAt(varIndex, '*');
		}

		return varBuffer.toString();
	}

	public String getBrand()
	{
		return objBrand;
	}

	public String getExpiry()
	{
		return objExpiry;
	}

	public String getStreetAddress()
	{
		return objStreetAddress;
	}

	public String getCity()
	{
		return objCity;
	}

	public String getStateProvince()
	{
		return objStateProvince;
	}

	public String getCountry()
	{
		return objCountry;
	}

	public String getPostalCode()
	{
		return objPostalCode;
	}

	public String getCardHolder()
	{
		return objCardHolder;
	}

    public String getAuthCode() { return payAuthCode; }

    public String getDeclineReason() { return payReason; }

    public String getAVSCode() { return payAVSCode; }


	/**
	 * Not a plain setter: it runs an account lookup with the two arguments and stores the result,
	 * null included, which later calls to accountNumber() depend on.
	 */
	public void setAccount(String argMerchant, String argAccountNumber)
	{
		objAccount = OfflineCardAccount.retrieveAccount(argMerchant, argAccountNumber);
	}

	public void setAmount(int argAmount)
	{
		objAmount = argAmount;
	}

	/**
	 * Stores the value as given. Neither this setter nor the constructor checks the PAN's format
	 * beyond the null test.
	 */
	public void setPan(String argPan)
	{
		objPan = argPan;
	}

	public void setBrand(String argBrand)
	{
		objBrand = argBrand;
	}

	public void setExpiry(String argExpiry)
	{
		objExpiry = argExpiry;
	}

	public void setStreetAddress(String argStreetAddress)
	{
		objStreetAddress = argStreetAddress;
	}

	public void setPostalCode(String argPostalCode)
	{
		objPostalCode = argPostalCode;
	}

	public void setCity(String argCity)
	{
		objCity = argCity;
	}

	public void setStateProvince(String argStateProvince)
	{
		objStateProvince = argStateProvince;
	}

	public void setCountry(String argCountry)
	{
		objCountry = argCountry;
	}

	public void setCardHolder(String argCardHolder)
	{
		objCardHolder = argCardHolder;
	}

}
