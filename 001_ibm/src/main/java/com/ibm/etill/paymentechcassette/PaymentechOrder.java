/*
 * Holds one order's card data, address-verification data and routing data, and stores them as one
 * table row keyed by merchant name and order number. It also checks the order's state before
 * passing each API request to the payment or credit object attached to the request's transaction.
 * The three-argument constructor builds a new order from protocol data: it validates and
 * normalizes the fields, then looks up the division and the account. The two-argument constructor
 * rebuilds an existing order from its row. createRecord, updateRecord, deleteRecord and deleteCvv2
 * write through a connection the caller supplies; card number, expiry and verify code are stored
 * encrypted with the first 3DES key, and loading decrypts them with the second key. Close and
 * cancel requests count the order's payments and credits by state to decide whether the order may
 * move to state 6 or state 5.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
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
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The fields mirror the table columns one to one. A new column therefore needs matching changes in
 * the three-argument constructor, resurrectOrder, createRecord, updateRecord and toString, because
 * each handles every field in its own fixed order.
 */
public final class PaymentechOrder implements CassetteOrder, PaymentechConstants, PaymentechReturnCodes {

    /**
     * Values accepted in $TRANSACTIONTYPE. Only 5 triggers extra checks in the constructor.
     * NON_SECURE_TRANSACTION (8) is the same value used as the default for transactionType.
     */
    public static final int RECURRING_TRANSACTION     = 2;
    public static final int INSTALLMENT_PAYMENT       = 3;
    public static final int CAVV_PRESENT_PAYMENT      = 5;
    public static final int CAVV_NOT_PRESENT_PAYMENT  = 6;
    public static final int CHANNEL_ENCRYPTED	      = 7;
    public static final int NON_SECURE_TRANSACTION    = 8;

	/**
	 * When $CARDSECURITYPRESENCE is given, the constructor accepts only these values; any other
	 * number aborts with 7/10033.
	 */
	public static final int VALUE_PRESENT 	   		  = 1;
	public static final int VALUE_ILLEGIBLE    		  = 2;
	public static final int VALUE_NOT_PRESENT  		  = 9;

    private static String Copyright()
    {
        return " Licensed Materials - Property of Example Holdings (c) Copyright Example Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Holdings.";
    }

    private PaymentechCassette cassette = null;
    /**
     * Supplies merchant name, order number, current state, amount and the payment and credit
     * lists. Every record method keys its row on this order's merchant name and order number.
     */
    private Order frameworkOrder		= null;
    /**
     * Looked up by merchant name in both constructors. The three-argument constructor aborts with
     * 2/604 when no account is found.
     */
    private PaymentechAccount account 	= null;

    /**
     * Null until set from the table. getTotalAuthAmount reports null as 0, while createRecord and
     * updateRecord pass the Integer unchanged to addInteger.
     */
    private Integer totalAuthAmount = null;
    /**
     * Held in clear text in memory. Only createRecord and updateRecord encrypt card number, expiry
     * and verify code, and resurrectOrder decrypts and trims them back.
     */
    private String pan 				= null;
    private String expiry			= null;
    private String cardVerifyCode	= null;

    private String cardHolderName  	= null;

    /**
     * Of these address fields, only the postal code is required at construction, and the phone
     * type must end up as one of D, H, N or W.
     */
    private String avsStreetAddress  	= null;
    private String avsStreetAddress2 	= null;
    private String avsCity 				= null;
    private String avsStateProvince		= null;
    private String avsPostalCode  		= null;
    private String avsCountryCode 		= null;
    private String avsPhoneNumber 		= null;
    private String avsPhoneType 		= null;

    /**
     * Resolved from merchant name plus currency in the constructor, or read back from the row. A
     * null lookup result aborts construction with 2/10030.
     */
    private String divisionNumber 		= null;

	/**
	 * The initial 8 and 0 are overwritten by both constructors: the three-argument one by the
	 * protocol-data lookup, the other by whatever the row holds, null included.
	 */
	private Integer transactionType	   	= new Integer(8);
	private Integer settlementMode 	   	= new Integer(0);

	/**
	 * cardSecurityPresence stays null when not sent. cavv and xid are required only when
	 * transactionType is 5, and toString masks both.
	 */
	private Integer cardSecurityPresence 	= null;
	private String cavv 				= null;
	private String xid 					= null;

    /**
     * Copies every protocol-data key into its field, validates, uppercases text fields, and only
     * then resolves division and account. The abort code names the failing item: a null table or a
     * missing $PAN gives 3/1015, and a missing postal code gives 3/1056.
     */
    public PaymentechOrder(PaymentechCassette cassette, Order frameworkOrder, ParameterTable protocolData) throws ETillAbortOperation {

    	if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.PaymentechOrder()"); }

        this.cassette = cassette;
        this.frameworkOrder = frameworkOrder;

		// Checked before any lookup, because calling get on a null table would fail on the first
		// key.
		if (protocolData == null) {
        	if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ProtocolData was not provided.\n\tPRC = 3\n\tSRC = 1015"); }
            throw new ETillAbortOperation((short) 3, (short) 1015);
        }

		// String keys are read with a null default, so any absent key leaves its field null for
		// the checks further down.
		setPAN((String)protocolData.get("$PAN", null));
		setExpiry((String)protocolData.get("$EXPIRY", null));
		setCardVerifyCode((String)protocolData.get("$CARDVERIFYCODE", null));

		setCardHolderName((String)protocolData.get("$CARDHOLDERNAME", null));

		setAVSStreetAddress((String)protocolData.get("$AVS.STREETADDRESS", null));
		setAVSStreetAddress2((String)protocolData.get("$AVS.STREETADDRESS2", null));
		setAVSCity((String)protocolData.get("$AVS.CITY", null));
		setAVSStateProvince((String)protocolData.get("$AVS.STATEPROVINCE", null));
		setAVSPostalCode((String)protocolData.get("$AVS.POSTALCODE", null));
		setAVSCountryCode((String)protocolData.get("$AVS.COUNTRYCODE", null));
		setAVSPhoneNumber((String)protocolData.get("$AVS.PHONENUMBER", null));
		setAVSPhoneType((String)protocolData.get("$AVS.PHONETYPE", null));

		// These two keys pass defaults of 8 and 0 to get instead of null. A value of another type
		// in the table would fail the Integer cast.
		setTransactionType((Integer)protocolData.get("$TRANSACTIONTYPE", new Integer(8)));
		setSettlementMode((Integer)protocolData.get("$SETTLEMENTMODE", new Integer(0)));

		setCardSecurityPresence((Integer)protocolData.get("$CARDSECURITYPRESENCE", null));
		setCAVV((String)protocolData.get("$VISA_CAVV", null));
		setXID((String)protocolData.get("$VISA_XID", null));

		// Card number and postal code are the only mandatory values. Expiry, verify code, name and
		// every other address field may stay null.
		if (getPAN() == null) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ProtocolData $PAN was not provided.\n\tPRC = 3\n\tSRC = 1015"); }
			throw new ETillAbortOperation((short) 3, (short) 1015);
        }

		if (getAVSPostalCode() == null) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ProtocolData $AVS.POSTALCODE was not provided.\n\tPRC = 3\n\tSRC = 1056"); }
			throw new ETillAbortOperation((short) 3, (short) 1056);
        }

		// For transaction type 5, CAVV is checked before XID, so a request missing both gets
		// 7/10034. Other transaction types accept both absent.
		if (transactionType.intValue() == CAVV_PRESENT_PAYMENT) {
			if ( cavv==null )
				throw new ETillAbortOperation((short) 7, (short) 10034);
			if ( xid==null )
				throw new ETillAbortOperation((short) 7, (short) 10035);
		}
		// Null means no presence indicator was sent and passes. A given value must be 1, 2 or 9;
		// for example, 3 aborts with 7/10033.
		if ((getCardSecurityPresence() != null) && ((cardSecurityPresence.intValue() != VALUE_PRESENT) && (cardSecurityPresence.intValue() != VALUE_ILLEGIBLE) && (cardSecurityPresence.intValue() != VALUE_NOT_PRESENT))) {
			throw new ETillAbortOperation((short) 7, (short) 10033);
		}
		// The phone type is uppercased before the test, so a lowercase "h" passes as "H". Anything
		// outside D, H, N and W aborts with 7/10025.
		if (avsPhoneType != null) {
    		setAVSPhoneType(avsPhoneType.toUpperCase());	//uppercase user specified AVS phone type
			if ((!avsPhoneType.equals("D")) && (!avsPhoneType.equals("H")) && (!avsPhoneType.equals("N")) && (!avsPhoneType.equals("W"))) {
				throw new ETillAbortOperation((short) 7, (short) 10025);
			}
        }

		// Only the name and the first four address fields are stored uppercase. Postal code,
		// country code and phone number keep the caller's case.
		if(cardHolderName!=null)
			setCardHolderName(cardHolderName.toUpperCase()); 	//uppercase user specified card holder name

		//Uppercase user specified AVS
		if(avsStreetAddress!=null)
			setAVSStreetAddress(avsStreetAddress.toUpperCase());
		if(avsStreetAddress2!=null)
			setAVSStreetAddress2(avsStreetAddress2.toUpperCase());
		if(avsCity!=null)
			setAVSCity(avsCity.toUpperCase());
		if(avsStateProvince!=null)
			setAVSStateProvince(avsStateProvince.toUpperCase());

		// Currency comes from the framework order's amount. The division lookup uses merchant name
		// plus currency, while the account lookup below uses the merchant name alone.
		String merchantNum = this.frameworkOrder.getMerchantName();
		Integer currencyCode = new Integer(this.frameworkOrder.getAmount().getCurrency());

		if(currencyCode == null) {
			throw new ETillAbortOperation((short) 3, (short) 119);
		}

		this.divisionNumber =  PaymentechDivision.getDivisionByCurrency(merchantNum, currencyCode);

		// A merchant with no division for the order's currency is rejected before the account is
		// looked up.
		if(this.divisionNumber == null){
			//No divisions found
			throw new ETillAbortOperation((short) 2, (short) 10030);
		}

		//get account via framework merchant name
		this.account = PaymentechAccount.retrieveAccount(merchantNum);

		if (this.account == null) {
			if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: No account could be found for merchant " + this.frameworkOrder.getMerchantName() + " , currencyCode " + currencyCode + "\n\tPRC = 2\n\tSRC = 604"); }
			throw new ETillAbortOperation((short) 2, (short) 604);
		}

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.PaymentechOrder()"); }
    }

      /**
     * constructor that restores the order from the database
    **/
    public PaymentechOrder(PaymentechCassette cassette, Order frameworkOrder) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.PaymentechOrder()"); }

        this.cassette = cassette;
        this.frameworkOrder = frameworkOrder;
        // Nothing is validated on this path. The fields take whatever resurrectOrder reads from
        // the row, including nulls for columns left empty.
        resurrectOrder();

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.PaymentechOrder()"); }
    }

    public Cassette cassette() {
        return this.cassette;
    }

    /**
     * Reads through the account object, so it needs account to be set and returns whatever that
     * object currently reports.
     */
    public String accountNumber() {
		return this.account.getAccountNumber();
    }

    public short batchRequired() {
        return 0;
    }


	///////////////////////////////////////
    // DBMS related methods
    ///////////////////////////////////////

    private void resurrectOrder() throws ETillAbortOperation {

        // Loads the row matching merchant and order number in its own transaction, which is
        // committed and closed in the finally block whether or not reading succeeded. A missing
        // row logs 4000 and aborts with 14/23000; an SQL error logs 4001 and aborts with 14/23001.
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.resurrectOrder()"); }

        // SELECT * is used and every column is then read by name, so the column order in the table
        // does not matter to this method.
        String sqlSelect = " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechOrder" +
                           " WHERE " + "MerchantNumber" + " = ? AND " +
                                       "OrderNumber"  + " = ?";
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement pstmt = null;

		// A new archive object supplies the connection, so this read runs apart from any
		// transaction the caller may hold.
		ETillArchive database = new ETillArchive();       // used to access archive database

        try {
            if (Trace.isAnyoneTracing()) { Trace.traceDatabaseRead("Paymentech", "\n" + sqlSelect +
                                                                   "\n" + "MerchantNumber"    + " = " + frameworkOrder.getMerchantName() +
                                                                   "\n" + "OrderNumber"       + " = " + frameworkOrder.getOrderNumber()); }
            conn = database.beginTransaction();
            pstmt = conn.prepareStatement(sqlSelect);
            pstmt.clearParameters();

            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
            ETillArchive.addString(frameworkOrder.getOrderNumber(),  pstmt, 2);

            rs = pstmt.executeQuery();

            // Only the first matching row is read; any further rows are ignored.
            if (!rs.next()) {
                if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: Resurrection failed.\n\tPRC = 14\n\tSRC = 23000"); }
                ErrorLog.logError( "Paymentech", "4000", null, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber() );
                throw new ETillAbortOperation((short) 14, (short) 23000);
            }

            // The account is looked up again from the merchant name. The stored AccountNumber
            // column is not read back here.
            setAccount(frameworkOrder.getMerchantName());

			this.setTotalAuthAmount(ETillArchive.readInteger(rs, "TotalAuthAmount"));

			String encryptedPan = ETillArchive.readString(rs, "PAN");
			String encryptedCardExpiry = ETillArchive.readString(rs, "Expiry");
			String encryptedCVV2 = ETillArchive.readString(rs, "CardVerifyCode");

			int[] decryptionKey = null;
			//if any field is not null ==> set keyAdmin and triple des key
	        if(encryptedPan != null || encryptedCardExpiry != null || encryptedCVV2 != null) {
				try{
		            KeyAdmin keyAdminInstance = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");
					if(keyAdminInstance == null) throw new ETillInitException("exception occurred while attempting to obtain the crypto key", 0);

					// Decryption uses the second key, while createRecord and updateRecord encrypt
					// with the first. Each decrypted value is trimmed before it is stored in its
					// field.
					decryptionKey = keyAdminInstance.getSecondKey();
            		//decrypt and set the PAN
					if (encryptedPan != null) {
	            		String decryptedPan = PaymentechPSUtil.decrypt(encryptedPan, decryptionKey, true);
	        	    	this.setPAN(decryptedPan.trim());
					}

					if (encryptedCardExpiry != null) {
	            		String decryptedCardExpiry = PaymentechPSUtil.decrypt(encryptedCardExpiry, decryptionKey, true);
        		    	this.setExpiry(decryptedCardExpiry.trim());
					}

					if (encryptedCVV2 != null) {
	            		String decryptedCVV2 = PaymentechPSUtil.decrypt(encryptedCVV2, decryptionKey, true);
        		    	this.setCardVerifyCode(decryptedCVV2.trim());
					}
				}catch(ETillAbortOperation e) {
            		throw new ETillInitException("exception occurred while attempting to decrypt the PAN", 0);
				}
           	}

			this.setCardHolderName(ETillArchive.readString(rs, "CardHolderName"));
			this.setAVSStreetAddress(ETillArchive.readString(rs, "AVSStreetAddress"));
			this.setAVSStreetAddress2(ETillArchive.readString(rs, "AVSStreetAddress2"));
			this.setAVSCity(ETillArchive.readString(rs, "AVSCity"));
			this.setAVSStateProvince(ETillArchive.readString(rs, "AVSStateProvince"));
			this.setAVSPostalCode(ETillArchive.readString(rs, "AVSPostalCode"));
			this.setAVSCountryCode(ETillArchive.readString(rs, "AVSCountryCode"));
			this.setAVSPhoneNumber(ETillArchive.readString(rs, "AVSPhoneNumber"));
			this.setAVSPhoneType(ETillArchive.readString(rs, "AVSPhoneType"));

			this.setDivisionNumber(ETillArchive.readString(rs, "DivisionNumber"));

			// These replace the field defaults of 8 and 0 with the row's values, even when the row
			// holds null.
			this.setTransactionType(ETillArchive.readInteger(rs, "TransactionType"));
			this.setSettlementMode(ETillArchive.readInteger(rs, "SettlementMode"));

			this.setCardSecurityPresence(ETillArchive.readInteger(rs, COL_CARDSECURITYPRESENCE));
			this.setCAVV(ETillArchive.readString(rs, "CAVV"));
			this.setXID(ETillArchive.readString(rs, "XID"));

        }
        catch (SQLException e) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught.\n\tPRC = 14\n\tSRC = 23001"); }
            ErrorLog.logError( "Paymentech", "4001", e, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber() );
            throw new ETillAbortOperation((short) 14, (short) 23001);
        }
        finally {
            // Close and commit run even after an exception, so a failed read still ends its
            // transaction. A failure here is only traced and logged with 4002, and it does not
            // replace an exception already propagating.
            try {
                if (rs != null) { rs.close(); }
                if (pstmt != null) { pstmt.close(); }
                if (conn != null) {
                    conn.commit();
                    conn.close();
                }
            } catch (SQLException e) {
				if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQL Exception caught.\n\tPRC = 14\n\tSRC = 23005"); }
                ErrorLog.logError( "Paymentech", "4002", e, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber() );
            }
        }

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.resurrectOrder()"); }
    }

    /**
     * Inserts this order as a new row through the caller's connection and leaves the commit to the
     * caller. A missing 3DES key aborts with 56/23006 before the card columns are bound; an SQL
     * error logs 4003 and aborts with 14/23002.
     */
    public void createRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.createRecord()"); }

        try {
            // Lists 22 columns for 22 placeholders. The binding code increments index once per
            // value, so it must follow this column order exactly.
            String sqlInsert = " INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechOrder" + " (" +
                                                        "MerchantNumber"        + ", " +
                                                        "OrderNumber"           + ", " +
                                                        "AccountNumber"         + ", " +
														//assign PaymentechOrder column names to parameter placeholders
														"TotalAuthAmount"		+ ", " +
														"PAN"					+ ", " +
														"Expiry"				+ ", " +
														"CardVerifyCode"		+ ", " +

														"CardHolderName"		+ ", " +

														"AVSStreetAddress"		+ ", " +
														"AVSStreetAddress2"		+ ", " +
														"AVSCity"				+ ", " +
														"AVSStateProvince"		+ ", " +
														"AVSPostalCode"			+ ", " +
														"AVSCountryCode"		+ ", " +
														"AVSPhoneNumber"		+ ", " +
														"AVSPhoneType"			+ ", " +

														"DivisionNumber"		+ ", " +

														"TransactionType"		+ ", " +
														"SettlementMode"		+ ", " +

														COL_CARDSECURITYPRESENCE+ "," +
														"CAVV"					+ ", " +
														"XID"					+   ")" +

                           " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            if (Trace.isAnyoneTracing()) { Trace.traceDatabaseWrite( "Paymentech",
				                                                            "\n" + sqlInsert +
																			"\n" + "MerchantNumber"    + " = " + this.frameworkOrder.getMerchantName() +
								                                            "\n" + "OrderNumber"       + " = " + this.frameworkOrder.getOrderNumber() +
								                                            "\n" + this.toString()); }

            PreparedStatement pstmt = connection.prepareStatement(sqlInsert);
            pstmt.clearParameters();
            int index = 1;

            //merchant name and order number fields
            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, index++);
            ETillArchive.addString(frameworkOrder.getOrderNumber(),  pstmt, index++);

            //account number field
            ETillArchive.addString(getAccountNumber(),  pstmt, index++);

            //eTill integer data
			ETillArchive.addInteger(totalAuthAmount,    pstmt, index++);


			//card data is stored encrypted with the first 3DES key
			KeyAdmin keyAdminInstance = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");

			// The key is obtained after the first four parameters are bound; without it the
			// statement is never executed.
			if(keyAdminInstance == null) throw new ETillAbortOperation((short) 56, (short) 23006);

			// Card number, expiry and card verify code are stored only as the output of encrypt,
			// with 24 for the card number and 8 for the others; a null field is stored as SQL NULL
			// instead.
			if (this.pan != null)
				ETillArchive.addString(PaymentechPSUtil.encrypt(this.pan, 24, keyAdminInstance.getFirstKey()), pstmt, index++);
			else
				pstmt.setNull(index++,java.sql.Types.VARCHAR);

			if (this.expiry != null)
				ETillArchive.addString(PaymentechPSUtil.encrypt(this.expiry, 8, keyAdminInstance.getFirstKey()), pstmt, index++);
			else
				pstmt.setNull(index++,java.sql.Types.VARCHAR);

			if (this.cardVerifyCode != null)
				ETillArchive.addString(PaymentechPSUtil.encrypt(this.cardVerifyCode, 8, keyAdminInstance.getFirstKey()), pstmt, index++);
			else
				pstmt.setNull(index++,java.sql.Types.VARCHAR);

            // The remaining fields are bound as plain values, with null passed straight to the
            // helpers.
            ETillArchive.addString(cardHolderName,      pstmt, index++);
            ETillArchive.addString(avsStreetAddress,    pstmt, index++);
            ETillArchive.addString(avsStreetAddress2,   pstmt, index++);
            ETillArchive.addString(avsCity,             pstmt, index++);
            ETillArchive.addString(avsStateProvince,    pstmt, index++);
            ETillArchive.addString(avsPostalCode,       pstmt, index++);
            ETillArchive.addString(avsCountryCode,      pstmt, index++);
            ETillArchive.addString(avsPhoneNumber,      pstmt, index++);
            ETillArchive.addString(avsPhoneType,        pstmt, index++);

			ETillArchive.addString(divisionNumber,      pstmt, index++);

			ETillArchive.addInteger(transactionType,    pstmt, index++);
			ETillArchive.addInteger(settlementMode,     pstmt, index++);

			ETillArchive.addInteger(cardSecurityPresence, pstmt, index++);
			ETillArchive.addString(cavv,				pstmt, index++);
			ETillArchive.addString(xid,					pstmt, index++);

			pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException e) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught.\n\tPRC = 14\n\tSRC = 23002"); }
            ErrorLog.logError( "Paymentech", "4003", e, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber() );
            throw new ETillAbortOperation((short) 14, (short) 23002);
        }

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.createRecord()"); }
    }

    /**
     * Rewrites every column except the two keys with the current field values, encrypting the card
     * data again on each call. It uses the caller's connection and leaves the commit to the
     * caller. An SQL error logs 4004 and aborts with 14/23003.
     */
    public void updateRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.updateRecord()"); }

        try {
            //assign PaymentechOrder column names to parameter placeholders
			String sqlUpdate = " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechOrder" +
                           								" SET " +
																//MerchantNumber and OrderNumber are non-updatable
																"AccountNumber"            + "= ?, " +
																"TotalAuthAmount"          + "= ?, " +
																"PAN" 					   + "= ?, " +
																"Expiry" 				   + "= ?, " +
																"CardVerifyCode"  		   + "= ?, " +
																"CardHolderName"           + "= ?, " +
																"AVSStreetAddress"         + "= ?, " +
																"AVSStreetAddress2"        + "= ?, " +
																"AVSCity"         		   + "= ?, " +
																"AVSStateProvince"         + "= ?, " +
																"AVSPostalCode"			   + "= ?, " +
																"AVSCountryCode"           + "= ?, " +
																"AVSPhoneNumber"       	   + "= ?, " +
																"AVSPhoneType"             + "= ?, " +
																"DivisionNumber"           + "= ?, " +
																"TransactionType"          + "= ?, " +
																"SettlementMode"           + "= ?, " +
																COL_CARDSECURITYPRESENCE   + "= ?, " +
																"CAVV"					   + "= ?, " +
																"XID"				   	   + "= ? " +
																  " WHERE " 
																  	+ "MerchantNumber"    + " = ? AND " 
                                                                    + "OrderNumber"       + " = ?";

            if (Trace.isAnyoneTracing()) { Trace.traceDatabaseWrite( "Paymentech",
				                                                            "\n" + sqlUpdate +
                                                                            "\n" + this.toString() +
																			"\n" + "MerchantNumber"    + " = " + this.frameworkOrder.getMerchantName() +
								                                            "\n" + "OrderNumber"       + " = " + this.frameworkOrder.getOrderNumber() +
								                                            "\n" ); }
            PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);
            pstmt.clearParameters();

            //parameters follow the column order of the SET clause, then the WHERE keys
			int index = 1;

			ETillArchive.addString(getAccountNumber(), pstmt, index++);
            ETillArchive.addInteger(totalAuthAmount,  pstmt, index++);

			//card data is stored encrypted with the first 3DES key
			KeyAdmin keyAdminInstance = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");

			// As in createRecord, a missing key stops the update before any card value is bound.
			if(keyAdminInstance == null) throw new ETillAbortOperation((short) 56, (short) 23006);

			// A null card field is written as SQL NULL; a non-null field is encrypted again, so
			// the column always reflects the value held in memory.
			if (this.pan != null)
				ETillArchive.addString(PaymentechPSUtil.encrypt(this.pan, 24, keyAdminInstance.getFirstKey()), pstmt, index++);
			else
				pstmt.setNull(index++,java.sql.Types.VARCHAR);

			if (this.expiry != null)
				ETillArchive.addString(PaymentechPSUtil.encrypt(this.expiry, 8, keyAdminInstance.getFirstKey()), pstmt, index++);
			else
				pstmt.setNull(index++,java.sql.Types.VARCHAR);

			if (this.cardVerifyCode != null)
				ETillArchive.addString(PaymentechPSUtil.encrypt(this.cardVerifyCode, 8, keyAdminInstance.getFirstKey()), pstmt, index++);
			else
				pstmt.setNull(index++,java.sql.Types.VARCHAR);

			ETillArchive.addString(cardHolderName,    pstmt, index++);
 			ETillArchive.addString(avsStreetAddress,    pstmt, index++);
			ETillArchive.addString(avsStreetAddress2,   pstmt, index++);
			ETillArchive.addString(avsCity,             pstmt, index++);
			ETillArchive.addString(avsStateProvince,    pstmt, index++);
			ETillArchive.addString(avsPostalCode,       pstmt, index++);
			ETillArchive.addString(avsCountryCode,      pstmt, index++);
			ETillArchive.addString(avsPhoneNumber,      pstmt, index++);
			ETillArchive.addString(avsPhoneType,        pstmt, index++);

			ETillArchive.addString(divisionNumber,      pstmt, index++);

			ETillArchive.addInteger(transactionType,    pstmt, index++);
			ETillArchive.addInteger(settlementMode,     pstmt, index++);

			ETillArchive.addInteger(cardSecurityPresence, pstmt, index++);
			ETillArchive.addString(cavv,				pstmt, index++);
			ETillArchive.addString(xid,					pstmt, index++);

			// The keys are bound last because the WHERE clause follows the SET list in the
			// statement text.
			ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, index++);
            ETillArchive.addString(frameworkOrder.getOrderNumber(),  pstmt, index++);

            pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException e) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught.\n\tPRC = 14\n\tSRC = 23003"); }
            ErrorLog.logError( "Paymentech", "4004", e, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber() );
            throw new ETillAbortOperation((short) 14, (short) 23003);
        }

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.updateRecord()"); }
    }

    /**
     * Removes the row for this merchant and order number through the caller's connection. The
     * update count is not checked, so a missing row raises no error. An SQL error logs 4005 and
     * aborts with 14/23004.
     */
    public void deleteRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.deleteRecord()"); }

        try {
            String sqlDelete = " DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechOrder" +
                               " WHERE " + "MerchantNumber"    + " = ? AND " +
                                           "OrderNumber"       + " = ?";

            if (Trace.isAnyoneTracing()) { Trace.traceDatabaseWrite( "Paymentech", "\n" + sqlDelete +
								                                                                    "\n" + "MerchantNumber"    + " = " + this.frameworkOrder.getMerchantName() +
								                                                                    "\n" + "OrderNumber"       + " = " + this.frameworkOrder.getOrderNumber() +
								                                                                    "\n"
                                             ); }
            PreparedStatement pstmt = connection.prepareStatement(sqlDelete);
            pstmt.clearParameters();

            ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
            ETillArchive.addString(frameworkOrder.getOrderNumber(),  pstmt, 2);

            pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException e) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught.\n\tPRC = 14\n\tSRC = 23004"); }
            ErrorLog.logError( "Paymentech", "4005", e, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber() );
            throw new ETillAbortOperation((short) 14, (short) 23004);
        }

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.deleteRecord()"); }
    }

	 ///////////////////////////////////////
    // Order Processing Methods. These methods process a cassette API request.
    ///////////////////////////////////////


    public void receivePayment(ReceivePaymentRequest request, APIResponse response)
        throws ETillAbortOperation {
        // Always refuses with 55/0 after tracing, without touching the request or the response.
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.receivePayment()"); }

        if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ReceivePayment is not supported.\n\tPRC = 55\n\tSRC = 0"); }
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.receivePayment()"); }
        throw new ETillAbortOperation((short) 55, (short) 0);
    }

    /**
     * Works by order state. State 0 starts a new order: it moves to 2, is queued for creation and
     * may have its initial payment approved. State 4 retries the approval recorded in pendingOp.
     * Any other state aborts with 11/204.
     */
    public void acceptPayment(AcceptPaymentRequest request, APIResponse response, PaymentechPendingOperation pendingOp)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.acceptPayment()"); }

        if ((frameworkOrder.getCurrentState() != 0) && (frameworkOrder.getCurrentState() != 4)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech",
                  "PaymentechOrder: AcceptPayment was requested but the order is not in ORDER_RESET state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        if (frameworkOrder.getCurrentState() == 0) {
            // Setting state 2 here is what lets the approve call below pass its state check for
            // the new order.
            frameworkOrder.setCurrentState(2);
            Supervisor.getThreadCommitPoint().addToCreateList(frameworkOrder);

			// Success codes are set before approval, so an accept without the approve flag still
			// returns 0/0.
			response.setReturnCodes((short) 0, (short) 0);

            // the initial payment is only approved when the request asks for it
            if (request.getApproveFlag()) {
                // The amount uses the order's currency and exponent with the initial payment
                // amount, not the order total.
                Amount amount = new Amount(
						frameworkOrder.getAmount().getCurrency(),
						frameworkOrder.getInitialPaymentAmount(),
						frameworkOrder.getAmount().getAmountExp10()
				    );

                Payment frameworkPayment = Supervisor.createPayment(
						frameworkOrder,
						frameworkOrder.getInitialPaymentNumber(),
						amount,
						request.getProtocolData()
				    );

                // The new payment is wrapped with the accept request's connection, deposit flag,
                // batch, keywords and protocol data, then sent through this order's own approve.
                ApproveRequest approveRequest = new ApproveRequest(
						request.getConnection(),
						frameworkPayment,
						amount,
						true,
						request.getDepositFlag(),
						request.getBatchNumber(),
						request.getFrameworkKeywords(),
						request.getProtocolData()
				    );
                approve(approveRequest, response, pendingOp);

                // The payment is fetched again from the order by transaction number, so the state
                // test below sees the payment as it is after approval.
                PaymentechOrder cassetteOrder = (PaymentechOrder)approveRequest.getOrder().getCassetteOrder();
                String transactionNumber = approveRequest.getTransaction().getTransactionNumber();
                frameworkPayment = approveRequest.getOrder().getPayment(transactionNumber);

                // once the payment is settled the stored card verify code is removed
                if ( (frameworkPayment.getCurrentState() == 4) || (frameworkPayment.getCurrentState() == 1) ) {
					// The thread's commit point is committed first, so the order row queued on the
					// create list is in the database when the separate transaction below updates
					// it by merchant and order number.
					Supervisor.getThreadCommitPoint().commit();

					ETillArchive etill = new ETillArchive();
					Connection conn = null;
					try {
						conn = etill.beginTransaction();
						cassetteOrder.deleteCvv2(conn);

						etill.commitAndCloseTransaction(conn);
					}
					catch (Exception e) {
						// A failure while clearing the code is only printed and the accept still
						// completes. Only a failure closing the connection aborts, with 14/0.
						e.printStackTrace();
					}
					finally {
						try {
							if (conn != null) {
								conn.close();
								conn = null;
							}
						} catch (SQLException closeExc) {
							ErrorLog.logError("PMFramework", "0461", closeExc);
							throw new ETillAbortOperation((short) 14, (short) 0);
						}
					}
                }
            }

		} else {
			// A pending order can only be retried with the pending operation that recorded it.
			// Without one, it aborts with the wrong-state code 11/204.
			if(pendingOp == null) {
				throw new ETillAbortOperation((short) 11, (short) 204);
			}
			//the order is pending: retry the approval of the pending payment
			AcceptPaymentRequest apr = (AcceptPaymentRequest)pendingOp.getAPIRequest();
			// The payment is found on the original request's order by the transaction number saved
			// in pendingOp; if none is found, ETillCassetteException is raised.
			Payment frameworkPayment = apr.getOrder().getPayment(pendingOp.getTransactionNumber());

			if (frameworkPayment == null) {
				throw new ETillCassetteException("PaymentechOrder.acceptPayment(retry): null payment!");
			}
			PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();

			// The payment object is called directly with the accept request, so the order-level
			// state check in approve is not run on this path.
			cassettePayment.approve ( request, response, pendingOp );
			frameworkPayment = cassettePayment.getFrameworkPayment();

			// This repeats the new-order test: payment state 4 or 1 clears the stored verify code
			// in its own transaction, and other states leave it in place.
			if ( (frameworkPayment.getCurrentState() == 4) || (frameworkPayment.getCurrentState() == 1) ) {
				Supervisor.getThreadCommitPoint().commit();

				ETillArchive etill = new ETillArchive();
				Connection conn = null;
				try {
					conn = etill.beginTransaction();
					PaymentechOrder cassetteOrder = (PaymentechOrder)request.getOrder().getCassetteOrder();
					cassetteOrder.deleteCvv2(conn);

					etill.commitAndCloseTransaction(conn);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					try {
						if (conn != null) {
							conn.close();
							conn = null;
						}
					} catch (SQLException closeExc) {
						ErrorLog.logError("PMFramework", "0461", closeExc);
						throw new ETillAbortOperation((short) 14, (short) 0);
					}
				}
			}
		}

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.acceptPayment()"); }
	}

    /**
     * Allowed in order states 1, 2 and 4; any other state aborts with 11/204. The payment object
     * attached to the request's transaction does the work and also receives pendingOp.
     */
    public void approve(ApproveRequest request, APIResponse response, PaymentechPendingOperation pendingOp)
            throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.approve()"); }

        if ((frameworkOrder.getCurrentState() != 1) &&
            (frameworkOrder.getCurrentState() != 2) &&
			(frameworkOrder.getCurrentState() != 4)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: Approve was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_PENDING state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        Payment frameworkPayment = (Payment)request.getTransaction();
		// get our payment class
        PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();

		// Pass the request on to our payment object
		cassettePayment.approve( request, response, pendingOp );

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.approve()"); }
        return;
    }

    /**
     * Follows the same pattern as approve, but only states 1 and 2 pass; a pending order (state 4)
     * is rejected.
     */
    public void approveReversal(ApproveReversalRequest request, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.approveReversal()"); }

        if ((frameworkOrder.getCurrentState() != 1) &&
            (frameworkOrder.getCurrentState() != 2)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ApproveReversal was requested but the order is not in ORDERED or REFUNDABLE state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        Payment frameworkPayment = (Payment)request.getTransaction();
		// get our payment class
        PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();

		// Pass the request on to our payment object
		cassettePayment.approveReversal( request, response);

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.approveReversal()"); }
        return;
    }
    /**
     * Allowed in states 1, 2 and 4, like approve. The payment comes from request.getPayment()
     * rather than from getTransaction().
     */
    public void approvalExpiration(ApprovalExpirationRequest request, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.approvalExpiration()"); }

        if ((frameworkOrder.getCurrentState() != 1) &&
            (frameworkOrder.getCurrentState() != 2) &&
			(frameworkOrder.getCurrentState() != 4)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder:  ApprovalExpiration was requested but the order is not in ORDERED, REFUNDABLE, or PENDING state.\n" +
                  "\tPRC    = 11\n" +
                  "\tRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

		Payment frameworkPayment = request.getPayment();
		PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();
		cassettePayment.approvalExpiration( request, response );

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.approvalExpiration()"); }
        return;
    }

    /**
     * Only states 1 and 2 pass. The deposit itself is done by the payment object attached to the
     * request's transaction.
     */
    public void deposit(DepositRequest request, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.deposit()"); }

        if ((frameworkOrder.getCurrentState() != 1) &&
            (frameworkOrder.getCurrentState() != 2)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: Deposit was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        Payment frameworkPayment = (Payment)request.getTransaction();
		PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();

		cassettePayment.deposit( request, response );

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.deposit()"); }
        return;
    }

    /**
     * Uses the same two states as deposit and hands the reversal to the transaction's payment
     * object.
     */
    public void depositReversal(DepositReversalRequest request, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.depositReversal()"); }

        if ((frameworkOrder.getCurrentState() != 1) &&
            (frameworkOrder.getCurrentState() != 2)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: DepositReversal was requested but the order is not in ORDER_ORDERED or ORDER_REFUNDABLE state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        Payment frameworkPayment = (Payment)request.getTransaction();
		PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();

		cassettePayment.depositReversal( request, response );

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.depositReversal()"); }
        return;
    }

    /**
     * Only state 2 passes, which the order reaches through acceptPayment or through closePayment
     * from state 1. The work goes to the credit object attached to the transaction.
     */
    public void refund(RefundRequest request, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.refund()"); }

        if (frameworkOrder.getCurrentState() != 2) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: Refund was requested but the order is not in ORDER_REFUNDABLE state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        Credit frameworkCredit = (Credit)request.getTransaction();
        PaymentechCredit cassetteCredit = (PaymentechCredit)frameworkCredit.getCassetteTransaction();

        cassetteCredit.refund ( request, response );

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.refund()"); }
        return;
    }

    /**
     * Follows the same single-state rule as refund and hands the reversal to the transaction's
     * credit object.
     */
    public void refundReversal(RefundReversalRequest request, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.refundReversal()"); }

        if (frameworkOrder.getCurrentState() != 2) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: RefundReversal was requested but the order is not in ORDER_REFUNDABLE state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        Credit frameworkCredit = (Credit)request.getTransaction();
        PaymentechCredit cassetteCredit = (PaymentechCredit)frameworkCredit.getCassetteTransaction();

        cassetteCredit.refundReversal ( request, response );

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.refundReversal()"); }
        return;
    }

    /**
     * Accepts states 1, 2 and 6, so closing an already closed order repeats the checks. Once
     * isCloseOrderAllowed returns 0, the order goes to state 6 and is either pruned or queued for
     * update, depending on the delete flag.
     */
    public void closeOrder(CloseOrderRequest request, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.closeOrder()"); }

        if ((frameworkOrder.getCurrentState() != 1) &&
            (frameworkOrder.getCurrentState() != 2) &&
            (frameworkOrder.getCurrentState() != 6)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CloseOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        // The secondary code is passed through unchanged: 204 when nothing is closed, 205 or 206
        // when a payment or a credit is still active.
        short src = isCloseOrderAllowed();
        if (src != 0) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CloseOrder was requested but their are either no payments/credits associated with the order or the payments/credits are not in CLOSED state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = " + src
               ); }
            throw new ETillAbortOperation((short) 11, src);
        }

        frameworkOrder.setCurrentState(6);
        // With the delete flag set, the order is pruned instead of being saved in its new state.
        if (request.getDeleteOrder()) {
            Supervisor.pruneOrder(frameworkOrder);
        } else{
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
        }

		response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.closeOrder()"); }
        return;
    }


    /**
     * Requires at least one payment in state 3 or credit in state 2, otherwise returns 204; any
     * active transaction then still blocks closing. For example, payments in states 3 and 2 give
     * one closed payment, so the active check runs, counts the state-2 payment and returns 205.
     */
    private short isCloseOrderAllowed() {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.isCloseOrderAllowed()"); }

        short result = 0;
        int closedPayments = 0;
        int closedCredits = 0;

        Enumeration frameworkPaymentList = frameworkOrder.allPayments();
        while (frameworkPaymentList.hasMoreElements()) {
            Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
            if (frameworkPayment.getCurrentState() == 3) {
                closedPayments++;
            }
        }

        Enumeration frameworkCreditList = frameworkOrder.allCredits();
        while (frameworkCreditList.hasMoreElements()) {
            Credit frameworkCredit = (Credit)frameworkCreditList.nextElement();
            if (frameworkCredit.getCurrentState() == 2) {
                closedCredits++;
            }
        }


        if ((closedPayments + closedCredits) == 0) {
       		result = 204;
        } else {
            result = areThereActiveTransactions();
        }

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.isCloseOrderAllowed()"); }
        return result;
    }

    /**
     * Payments outside states 0, 3, 4 and 5, and credits outside states 0, 2, 3 and 4, count as
     * active. The credit test runs last, so when both kinds are active the result is 206, not 205.
     */
    private short areThereActiveTransactions() {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.areThereActiveTransactions()"); }
        short result = 0;
        int activePayments = 0;
        int activeCredits = 0;

        Enumeration frameworkPaymentList = frameworkOrder.allPayments();
        while (frameworkPaymentList.hasMoreElements()) {
            Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
            if ((frameworkPayment.getCurrentState() != 5) &&
                (frameworkPayment.getCurrentState() != 4) &&
                (frameworkPayment.getCurrentState() != 3) &&
                (frameworkPayment.getCurrentState() != 0)) {
                activePayments++;
            }
        }

        Enumeration frameworkCreditList = frameworkOrder.allCredits();
        while (frameworkCreditList.hasMoreElements()) {
            Credit frameworkCredit = (Credit)frameworkCreditList.nextElement();
            if ((frameworkCredit.getCurrentState() != 4) &&
                (frameworkCredit.getCurrentState() != 3) &&
                (frameworkCredit.getCurrentState() != 2) &&
                (frameworkCredit.getCurrentState() != 0)) {
                activeCredits++;
            }
        }
        if (activePayments != 0) {
            result = 205;
        }
        if (activeCredits != 0) {
            result = 206;
        }
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.areThereActiveTransactions()"); }
        return result;
    }

    /**
     * Payments in states 1, 2, 3 or 6 and credits in states 1, 2 or 5 count as not voided; payment
     * states 0, 4, 5 and credit states 0, 3, 4 are skipped. Any other state throws
     * ETillCassetteException, which needs no throws clause here. Credits set the code last, so 206
     * wins over 205.
     */
    private short areThereNonVoidedTransactions() {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.areThereNonVoidedTransactions()"); }
        short result = 0;
        int nonVoidPayments = 0;
        int nonVoidCredits = 0;

        Enumeration frameworkPaymentList = frameworkOrder.allPayments();
        while (frameworkPaymentList.hasMoreElements()) {
            Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
            switch (frameworkPayment.getCurrentState()) {
                case 0:
                case 4:
                case 5:
                    break;           // leave count as is
                case 1:
                case 2:
                case 3:
                case 6:
                    nonVoidPayments++;
                    break;         //increment count
                default:
                    throw new ETillCassetteException("Invalid payment state");
            }
        }

        Enumeration frameworkCreditList = frameworkOrder.allCredits();
        while (frameworkCreditList.hasMoreElements()) {
            Credit frameworkCredit = (Credit)frameworkCreditList.nextElement();
            switch (frameworkCredit.getCurrentState()) {
                case 0:
                case 3:
                case 4:
                    break;           // leave count as is
                case 1:
                case 2:
                case 5:
                    nonVoidCredits++;
                    break;         //increment count
                default:
                    throw new ETillCassetteException("Invalid credit state");
            }
        }

        if (nonVoidPayments != 0) {
            result = 205;
        }
        if (nonVoidCredits != 0) {
            result = 206;
        }
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.areThereNonVoidedTransactions()"); }
        return result;
    }

    /**
     * Accepts states 1, 2 and 5, so a canceled order can be canceled again. Unlike close, an order
     * with no transactions at all passes, because only non-voided transactions block it.
     */
    public void cancelOrder(CancelOrderRequest request, APIResponse response)
        throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.cancelOrder()"); }

        if ((frameworkOrder.getCurrentState() != 1) &&
            (frameworkOrder.getCurrentState() != 2) &&
            (frameworkOrder.getCurrentState() != 5)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CancelOrder was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CANCELED state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }
            throw new ETillAbortOperation((short) 11, (short) 204);
        }

        short src = isCancelOrderAllowed();
        if (src != 0) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CancelOrder was requested but their are either no payments/credits associated with the order or the payments/credits are not in CLOSED state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = " + src
               ); }
            throw new ETillAbortOperation((short) 11, src);
        }

        frameworkOrder.setCurrentState(5);
        // As in closeOrder, the delete flag chooses between pruning the order and queuing the
        // state change for update.
        if (request.getDeleteOrder()) {
            Supervisor.pruneOrder(frameworkOrder);
        } else{
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
        }

       	response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.cancelOrder()"); }
        return;
    }

    private short isCancelOrderAllowed() {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.cancelOrderAllowed()"); }

        short result = 0;
        result =  areThereNonVoidedTransactions();
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.cancelOrderAllowed()"); }
        return result;
    }

    /**
     * Takes a framework payment rather than a request, so a bad order state (not 1, 2 or 6) is
     * reported differently. It logs 4006 with merchant, batch, order, transaction and state, then
     * throws ETillCassetteException with the matching message instead of an abort code.
     */
    public void closePayment(Payment frameworkPayment) {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.closePayment()"); }

        if ((frameworkOrder.getCurrentState() != 1) &&
            (frameworkOrder.getCurrentState() != 2) &&
            (frameworkOrder.getCurrentState() != 6)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ClosePayment was requested but the order is not in ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }

            Vector vector = new Vector();
            vector.addElement(frameworkOrder.getMerchantName());
            vector.addElement(frameworkPayment.getBatchNumber());
            vector.addElement(frameworkOrder.getOrderNumber());
            vector.addElement(frameworkPayment.getTransactionNumber());
            vector.addElement(Integer.toString(frameworkOrder.getCurrentState()));
            ErrorLog.log("Paymentech", "4006", vector);


            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", "4006", vector));
        }

        PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();
        cassettePayment.closePayment();

        // The first closed payment moves an order from state 1 to 2, the only state refund and
        // refundReversal accept. Orders already in 2 or 6 keep their state.
        if (frameworkOrder.getCurrentState() == 1){
            frameworkOrder.setCurrentState(2);
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
        }

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.closePayment()"); }
    }

    /**
     * Needs order state 2 or 6, logs 4007 otherwise, and, unlike closePayment, never changes the
     * order's state.
     */
    public void closeCredit(Credit frameworkCredit) {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.closeCredit()"); }

        if ((frameworkOrder.getCurrentState() != 2) &&
            (frameworkOrder.getCurrentState() != 6)) {
            if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CloseCredit was requested but the order is not in ORDER_REFUNDABLE or ORDER_CLOSED state.\n" +
                  "\tPRC    = 11\n" +
                  "\tSRC    = 204\n" +
                  "\tState  = " + frameworkOrder.getCurrentState()
               ); }

            Vector vector = new Vector();
            vector.addElement(frameworkOrder.getMerchantName());
            vector.addElement(frameworkCredit.getBatchNumber());
            vector.addElement(frameworkOrder.getOrderNumber());
            vector.addElement(frameworkCredit.getTransactionNumber());
            vector.addElement(Integer.toString(frameworkOrder.getCurrentState()));
            ErrorLog.log("Paymentech", "4007", vector);
            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", "4007", vector));
        }

        PaymentechCredit cassetteCredit = (PaymentechCredit)frameworkCredit.getCassetteTransaction();
        cassetteCredit.closeCredit();

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.closeCredit()"); }
    }



	/**
	 * Counts payments in states 1, 2, 3 and 6, the same set areThereNonVoidedTransactions treats
	 * as not voided. Credits are not counted.
	 */
	public int numValidPayments() {
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.numValidPayments()"); }

		int numPayments = 0;

        Enumeration payments = frameworkOrder.allPayments();
        while (payments.hasMoreElements()) {
            Payment frameworkPayment = (Payment)payments.nextElement();
			if (frameworkPayment.getCurrentState() == 1 ||
				frameworkPayment.getCurrentState() == 2 ||
				frameworkPayment.getCurrentState() == 3 ||
				frameworkPayment.getCurrentState() == 6) {
				numPayments++;
			}
		}

        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.numValidPayments()"); }

        return (numPayments);
	}

	///////////////////////////////////////
    // Accessor methods
    ///////////////////////////////////////

	public PaymentechAccount getAccount()    {   return this.account;        }

    /**
     * Depends on account being non-null; createRecord and updateRecord call it for the
     * AccountNumber column.
     */
    public String getAccountNumber()    {   return this.account.getAccountNumber(); }

	/**
	 * A missing amount reads as 0 rather than null.
	 */
	public int getTotalAuthAmount()     {   return (totalAuthAmount == null) ? 0 : totalAuthAmount.intValue(); }
    public String getPAN()              {   return this.pan;            }
	public String getCAVV() 			{   return this.cavv; 			}
	public String getXID() 				{   return this.xid; 			}

	/**
	 * Replaces every character with '*' and keeps only the length: "abc" becomes "***", an empty
	 * string stays empty and null stays null.
	 */
	public String obscureData(String data){
		if (data == null) {
			return null;
		}

		// Create a buffer to scratch data with
		StringBuffer buffer = new StringBuffer(data);

		// Determine lower and upper boundaries for obscuring the data
		int beginIndex = 0;
		int endIndex = buffer.length() - 1;

		for (int varIndex = beginIndex; varIndex <= endIndex; varIndex++)
			buffer.setCharAt(varIndex, '*');
		return (buffer.toString());
    }


	/**
	 * Values of 16 or more characters keep their last four characters visible; shorter values are
	 * fully masked. For example, a 16-character value gives endIndex 11, so positions 0 to 11
	 * become '*' and positions 12 to 15 show; a 15-character value gives endIndex 14 and shows
	 * nothing.
	 */
	public String obscurePAN(String data) {
		if (data == null) {
			return null;
		}

		// Create a buffer to scratch data with
		StringBuffer buffer = new StringBuffer(data);

		// Determine lower and upper boundaries for obscuring the data
		int beginIndex = 0;

		int endIndex;

		// Never show more than last four digits of PAN.
		if ( buffer.length() >= 16 ){
			endIndex = buffer.length() - 5;
		} else {
			endIndex = buffer.length() - 1;
		}

		for (int varIndex = beginIndex; varIndex <= endIndex; varIndex++){
			buffer.setCharAt(varIndex, '*');
		}

		return (buffer.toString());
	}

	public String getExpiry()           {   return this.expiry;         }

	/**
	 * Reorders the stored expiry, taking characters 2-3 as year and 4-5 as month and returning
	 * month then year. For example, "123456" yields "56" + "34" = "5634". The value needs at least
	 * six characters, or substring throws.
	 */
	public String getPaymentechExpiry()        {
			if (this.expiry == null) {
				return null;
			}
			else {
				 String year =  this.expiry.substring(2,4);
				 String month =  this.expiry.substring(4,6);
				 return month + year;
			}

	}

	public String getCardVerifyCode()        { 	return this.cardVerifyCode; 	}

    public String getCardHolderName()    	{   return this.cardHolderName; 	}

    public String getAVSStreetAddress()  	{   return this.avsStreetAddress; 	}
    public String getAVSStreetAddress2() 	{   return this.avsStreetAddress2; 	}
    public String getAVSCity()      		{   return this.avsCity; 			}
    public String getAVSStateProvince() 	{   return this.avsStateProvince; 	}
    public String getAVSPostalCode()  		{   return this.avsPostalCode; 		}
    public String getAVSCountryCode() 		{   return this.avsCountryCode; 	}
    public String getAVSPhoneNumber() 		{   return this.avsPhoneNumber; 	}
    public String getAVSPhoneType() 		{   return this.avsPhoneType; 		}

    public String getDivisionNumber() 		{   return this.divisionNumber; 	}

	public Integer getTransactionType() 	{	return this.transactionType; 	}
	public Integer getSettlementMode()  	{	return this.settlementMode;  	}

	public Integer getCardSecurityPresence(){   return this.cardSecurityPresence;}

	/**
	 * Builds a new Integer from the framework order's amount on each call rather than reading a
	 * field.
	 */
	public Integer getCurrencyCode() 		{   return new Integer(this.frameworkOrder.getAmount().getCurrency()); }

	/**
	 * Replaces the account with a fresh lookup by merchant number; resurrectOrder restores the
	 * account this way.
	 */
	public void setAccount(String merchantNumber) {
		this.account = PaymentechAccount.retrieveAccount(merchantNumber);
 	}

	public void setTotalAuthAmount(Integer totalAuthAmount) {	this.totalAuthAmount = totalAuthAmount; }
    public void setPAN(String PAN) 										{	this.pan = PAN; }
	public void setExpiry(String expiry)								{	this.expiry = expiry; }
	public void setCardVerifyCode(String cardVerifyCode) 				{ 	this.cardVerifyCode = cardVerifyCode; }

	public void setCardHolderName(String cardHolderName) 				{	this.cardHolderName = cardHolderName; }

	public void setAVSStreetAddress(String avsStreetAddress) 			{ 	this.avsStreetAddress = avsStreetAddress; }
    public void setAVSStreetAddress2(String avsStreetAddress2) 			{ 	this.avsStreetAddress2 = avsStreetAddress2; }
    public void setAVSCity(String avsCity) 								{ 	this.avsCity = avsCity; }
    public void setAVSStateProvince(String avsStateProvince) 			{ 	this.avsStateProvince = avsStateProvince; }
    public void setAVSPostalCode(String avsPostalCode) 					{ 	this.avsPostalCode = avsPostalCode; }
    public void setAVSCountryCode(String avsCountryCode) 				{ 	this.avsCountryCode = avsCountryCode; }
    public void setAVSPhoneNumber(String avsPhoneNumber) 				{ 	this.avsPhoneNumber = avsPhoneNumber; }
    public void setAVSPhoneType(String avsPhoneType) 					{ 	this.avsPhoneType = avsPhoneType; }

	public void setDivisionNumber(String divisionNumber) 				{ 	this.divisionNumber = divisionNumber; }

	public void setTransactionType(Integer transactionType) 			{	this.transactionType = transactionType; }
	public void setSettlementMode(Integer mode) 						{	this.settlementMode = mode; }

	public void setCardSecurityPresence(Integer cardSecurityPresence)	{	this.cardSecurityPresence = cardSecurityPresence;}
	public void setCAVV(String CAVV) 			    					{	this.cavv = CAVV;}
	public void setXID(String XID) 			    						{	this.xid = XID;}


    /**
     * The record methods put this text into trace output. Card number, expiry, verify code, CAVV
     * and XID pass through obscurePAN or obscureData, while name, address, phone and the remaining
     * fields appear as stored.
     */
    public String toString() {

		return new StringBuffer().
		append("TotalAuthAmount   =  ").append(this.totalAuthAmount) .append("\n").
        append("PAN               =  ").append(this.obscurePAN(this.pan)).append("\n").
		append("Expiry            =  ").append(this.obscureData(this.expiry)) .append("\n").
		append("CardVerifyCode    =  ").append(this.obscureData(this.cardVerifyCode)) .append("\n").

		append("CardHolderName    =  ").append(this.cardHolderName) .append("\n").

		append("AVSStreetAddress  =  ").append(this.avsStreetAddress) .append("\n").
		append("AVSStreetAddress2 =  ").append(this.avsStreetAddress2) .append("\n").
		append("AVSCity           =  ").append(this.avsCity) .append("\n").
		append("AVSStateProvince  =  ").append(this.avsStateProvince) .append("\n").
		append("AVSPostalCode     =  ").append(this.avsPostalCode) .append("\n").
		append("AVSCountryCode    =  ").append(this.avsCountryCode) .append("\n").
		append("AVSPhoneNumber    =  ").append(this.avsPhoneNumber).append("\n").
		append("AVSPhoneType      =  ").append(this.avsPhoneType) .append("\n").

		append("DivisionNumber    =  ").append(this.divisionNumber) .append("\n").

		append("TransactionType   =  ").append(this.transactionType) .append("\n").
		append("SettlementMode    =  ").append(this.settlementMode) .append("\n").

		append("CardSecurityPresence = ").append(this.cardSecurityPresence).append("\n").
		append("CAVV              =  ").append(this.obscureData(this.cavv)) .append("\n").
		append("XID               =  ").append(this.obscureData(this.xid)) .append("\n").

		toString();

    }

	// clears the stored card verify code of this order
	public void deleteCvv2(Connection connection) throws ETillAbortOperation {
		// Sets only the CardVerifyCode column to null for this merchant and order; the field in
		// this object keeps its value. It runs in the caller's connection, which acceptPayment
		// commits afterwards. Errors reuse updateRecord's 4004 log entry and its 14/23003 abort.
		if (Trace.isAnyoneTracing()) { Trace.traceFunctionEntry("Paymentech", "PaymetechOrder.DeleteCvv2()"); }
		try {
			String sqlUpdate = " UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechOrder" +
								" SET " + "CardVerifyCode"	+ " = null " +
					" WHERE " + "MerchantNumber"	+ " = ? AND "
							  + "OrderNumber"		+ " = ?";

			if (Trace.isAnyoneTracing()) { Trace.traceDatabaseWrite( "Paymentech",
																			"\n" + sqlUpdate +
                                                                            "\n" + this.toString() +
																			"\n" + "MerchantNumber"    + " = " + this.frameworkOrder.getMerchantName() +
								                                            "\n" + "OrderNumber"       + " = " + this.frameworkOrder.getOrderNumber() +
								                                            "\n" ); }
			PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);
			pstmt.clearParameters();

			// Only the two keys are bound, because the null value is written directly in the
			// statement text.
			ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
			ETillArchive.addString(frameworkOrder.getOrderNumber(),  pstmt, 2);

			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException e) {
			if (Trace.isAnyoneTracing()) { Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught.\n\tPRC = 14\n\tSRC = 23003"); }
			ErrorLog.logError( "Paymentech", "4004", e, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber() );
			throw new ETillAbortOperation((short) 14, (short) 23003);
		}
        if (Trace.isAnyoneTracing()) { Trace.traceFunctionExit("Paymentech", "PaymentechOrder.deleteCvv2()"); }
    }

}
