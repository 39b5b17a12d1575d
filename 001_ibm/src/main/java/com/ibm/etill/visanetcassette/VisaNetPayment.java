package com.ibm.etill.visanetcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.PaymentTransactionRequest;
import com.ibm.etill.framework.cassette.PurchaseCardData;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * The VisaNet cassette data of a framework payment.  It holds the VisaNet
 * authorization results, persists them to the eTill database and performs
 * the cassette specific payment operations (approve, approve reversal,
 * approval expiration, deposit, deposit reversal and close).
 */

public final class VisaNetPayment implements CassetteTransaction, VisaNetConstants, VisaNetReturnCodes
{

    private static String Copyright()
    {
        return " Licensed Materials - Property of Example Systems (c) Copyright Example Systems 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Systems.";
    }

    private Payment           frameworkPayment   = null;
    private String            approvalCode       = null;
    private String            authResponseCode   = null;
    private String            authResponseText   = null;
    private String            authSourceCode     = null;
    private String            CVV2ResultCode     = null;
    private String            CAVVResultCode     = null;
    private String            localTrxDate       = null;
    private String            localTrxTime       = null;
    private String            retrievalRefNum    = null;
    private String            transactionID      = null;
    private String            validationCode     = null;
    private String            returnedACI        = null;
    private String            AVSResultCode      = null;
    private String            commonAVSCode      = null;
    private String            trxSequenceNum     = null;
    private Integer           paySequenceNum     = null;
    private Integer           originalAmount     = null;
    private int               paymentState       = 0;
    private PurchaseCardData  pcData             = null;
    private String            pcDataKey          = null;
    private Integer           commCardRspInd     = null;

    private VisaNetPendingOperation   pendingOperation          = null;

    /**
     * Marks a payment whose void succeeded but whose re-authorization of the new amount has not
     * yet finished. A retry of approveReversal that finds this value re-authorizes instead of
     * voiding a second time. The value is stored in the PaymentState column, so it survives a
     * reload.
     */
    private final int   PAYMENT_AUTH_REVERSED  = 100;

    /**
     * Constructor used to create a VisaNetPayment object during an
     * acceptPayment operation.
     *
     * @param   frameworkPayment  The Payment object that is part of the framework
     * @param   protocolData      ParameterTable containing the MPI protocol data for this payment
     *
     */
    public VisaNetPayment(Payment frameworkPayment, ParameterTable protocolData)
    {

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.VisaNetPayment()");

        // A payment built this way has no row yet. createRecord writes it when the payment is
        // first committed.
        this.frameworkPayment = frameworkPayment;

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.VisaNetPayment()");

    }

    /**
     * Constructor called by the Framework when payments are being loaded
     * from the database.
     *
     * @param   frameworkPayment  The Payment object that is part of the framework
     *
     * @exception ETillAbortOperation   This is thrown if an error is encountered in
     *                                  retrieving the VisaNetPayment Record from the database
     */
    public VisaNetPayment(Payment frameworkPayment) throws ETillAbortOperation
    {

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.VisaNetPayment()");

        this.frameworkPayment = frameworkPayment;

        // Loading the row can throw, and in that case the constructor fails with the same abort.
        resurrectPayment();

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.VisaNetPayment()");
    }

    /**
     * Reset the data for this transaction.
     *
     */
    public void resetTransaction()
    {
       if(Trace.isAnyoneTracing())
           Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.resetTransaction()");

       // Clears every authorization result. The framework payment and any pending operation are
       // kept.
       approvalCode       = null;
       authResponseCode   = null;
       authResponseText   = null;
       authSourceCode     = null;
       CVV2ResultCode     = null;
       CAVVResultCode     = null;
       localTrxDate       = null;
       localTrxTime       = null;
       retrievalRefNum    = null;
       transactionID      = null;
       validationCode     = null;
       returnedACI        = null;
       AVSResultCode      = null;
       commonAVSCode      = null;
       trxSequenceNum     = null;
       paySequenceNum     = null;
       originalAmount     = null;
       paymentState       = 0;
       pcData             = null;
       pcDataKey          = null;
       commCardRspInd     = null;

       if(Trace.isAnyoneTracing())
           Trace.traceFunctionExit("VisaNet", "VisaNetPayment.resetTransaction()");
    }

    /**
     * Doubles single quotes so a value cannot break out of an SQL string literal.
     */
    private static String escapeSql(String value)
    {
        // Null passes through unchanged. A single quote becomes two quotes, so "O'Brien" becomes
        // "O''Brien".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * This method is responsible for reconstructing the VisaNetPayment Record 
     * from the database.  It retrieves the VisaNetPayment database row for this 
     * payment and loads the VisaNetPayment object with the data.
     *
     * @exception   ETillAbortOperation This is thrown if a database error occurs
     */
    private void resurrectPayment() throws ETillAbortOperation
    {

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.resurrectPayment()");

        // The key values are embedded in the SQL text, which is why they pass through escapeSql.
        String  sqlSelect = " SELECT * FROM " + ETillArchive.geteTillDatabaseOwner()
                                        + "."
                                        + "VisaNetPayment"                   +
                            " WHERE "   + "MerchantNumber"                   +
                            " = '"      + escapeSql(frameworkPayment.getMerchantName()) + "' AND "
                                        + "OrderNumber"                      + 
                            " = '"      + escapeSql(frameworkPayment.getOrderNumber())  + "' AND "
                                        + "PaymentNumber"                    + 
                            " = '"      + escapeSql(frameworkPayment.getTransactionNumber()) + "'";

        ETillArchive database = new ETillArchive();

        try
        {

            if(Trace.isAnyoneTracing())
                Trace.traceDatabaseRead("VisaNet", "\n" + sqlSelect);
    
            ResultSet rs = database.beginQuery(sqlSelect);
    
            // A missing row ends the load with 14/24000, after logging 5000.
            if(!rs.next())
            {

                if(Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("VisaNet", "VisaNetPayment Resurrection failure.\n\tPRC = 14\n\tSRC = 24000");
    
                ErrorLog.logError("VisaNet", "5000",
                                  null,
                                  frameworkPayment.getMerchantName(),
                                  frameworkPayment.getOrderNumber(),
                                  frameworkPayment.getTransactionNumber());
    
                throw new ETillAbortOperation((short) 14,
                                              (short) 24000);
            }
    
            setApprovalCode(       ETillArchive.readString(rs, "ApprovalCode"));
            setAuthResponseCode(   ETillArchive.readString(rs, "AuthResponseCode"));
            setAuthResponseText(   ETillArchive.readString(rs, "AuthResponseText"));
            setAuthSourceCode(     ETillArchive.readString(rs, "AuthSourceCode"));
            setCVV2ResultCode(     ETillArchive.readString(rs, "CVV2ResultCode"));
            setCAVVResultCode(     ETillArchive.readString(rs, "CAVVResultCode"));
            setLocalTrxDate(       ETillArchive.readString(rs, "LocalTrxDate"));
            setLocalTrxTime(       ETillArchive.readString(rs, "LocalTrxTime"));
            setRetrievalRefNum(    ETillArchive.readString(rs, "RetrievalRefNum"));
            setTransactionID(      ETillArchive.readString(rs, "TransactionID"));
            setValidationCode(     ETillArchive.readString(rs, "ValidationCode"));
            setReturnedACI(        ETillArchive.readString(rs, "ReturnedACI"));
            setAVSResultCode(      ETillArchive.readString(rs, "AVSResultCode"));
            // The common AVS code is not stored in the table. It is derived again from the AVS
            // result on every load.
            setCommonAVSCode(       determineCommonAVSCode(AVSResultCode));
            setTrxSequenceNum(     ETillArchive.readString(rs, "TrxSequenceNum"));
            setPaySequenceNum(     ETillArchive.readInteger(rs, "PaySequenceNum"));
            setOriginalAmount(     ETillArchive.readInteger(rs, "OriginalAmount"));
            // A null PaymentState column leaves the field at its default of 0.
            Integer tempInt      = ETillArchive.readInteger(rs, "PaymentState");
            if (tempInt != null)
                setPaymentState(tempInt.intValue());
           // The purchase card data lives in a separate binary field under this key. A null key
           // means there is no card data.
           pcDataKey           = ETillArchive.readString(rs, "PCDataKey");

           // Get the purchase card data if there is any
           if (pcDataKey != null)
           { 
               // Get the binary data from the database
               byte[] serializedPCData = ETillArchive.readBinaryField(pcDataKey);

               // Deserialize it back into the purchase card data object
               pcData = (PurchaseCardData)ETillArchive.readSerializedObject(serializedPCData);
           }
           else
              pcData = null;

           // The Growth1 column holds the commercial card response indicator.
           setCommCardRspInd(ETillArchive.readInteger(rs,  "Growth1"));
       }
       catch(SQLException exception)
       {
           if(Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("VisaNet", "VisaNetPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24001");

           ErrorLog.logError("VisaNet", "5001",
                             exception,
                             frameworkPayment.getMerchantName(),
                             frameworkPayment.getOrderNumber(),
                             frameworkPayment.getTransactionNumber());

           throw new ETillAbortOperation((short) 14, 
                                         (short) 24001);
       }
       finally
       {
           // endQuery always runs, whether the load succeeded or failed. A failure here is only
           // logged, so it never hides the original abort.
           try
           {
               database.endQuery();
           }
           catch(SQLException exception)
           {
               if(Trace.isAnyoneTracing())
                   Trace.traceErrorOccurred("VisaNet", "VisaNetPayment SQL Exception caught.\n\tPRC = 14\n\tSRC = 24005");

               ErrorLog.logError("VisaNet", "5002",
                                 exception,
                                 frameworkPayment.getMerchantName(),
                                 frameworkPayment.getOrderNumber(),
                                 frameworkPayment.getTransactionNumber());
           }
       }

       if(Trace.isAnyoneTracing())
           Trace.traceFunctionExit("VisaNet", "VisaNetPayment.resurrectPayment()");

    }

    /**
     * This method is responsible for persisting a newly created VisaNetPayment 
     * object to the eTill database.  It is called during the commit() method.
     *
     * @param   connection  The database connection that has been reserved for this
     *                      commit operation
     *
     * @exception   ETillAbortOperation This is thrown if a database error occurs
     */
    public void createRecord(Connection connection) throws ETillAbortOperation
    {

       if(Trace.isAnyoneTracing())
           Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.createRecord()");

       try
       {

           String sqlInsert = " INSERT INTO "   + ETillArchive.geteTillDatabaseOwner()
                                                + "."
                                                + "VisaNetPayment"   +
                              " ("              + "MerchantNumber"                    + ", "
                                                + "OrderNumber"                       + ", "
                                                + "PaymentNumber"                     + ", "
                                                + "ApprovalCode"                      + ", "
                                                + "AuthResponseCode"                  + ", "
                                                + "AuthResponseText"                  + ", "
                                                + "AuthSourceCode"                    + ", "
                                                + "CVV2ResultCode"                    + ", "
                                                + "CAVVResultCode"                    + ", "
                                                + "LocalTrxDate"                      + ", "
                                                + "LocalTrxTime"                      + ", "
                                                + "RetrievalRefNum"                   + ", "
                                                + "TransactionID"                     + ", "
                                                + "ValidationCode"                    + ", "
                                                + "ReturnedACI"                       + ", "
                                                + "AVSResultCode"                     + ", "
                                                + "TrxSequenceNum"                    + ", "
                                                + "PaySequenceNum"                    + ", "
                                                + "OriginalAmount"                    + ", "
                                                + "PaymentState"                      + ", "
                                                + "PCDataKey"                         + ", "
                                                + "Growth1"                           +
                              ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

            if(Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("VisaNet", "\n" + sqlInsert + "\n" + toString());

            PreparedStatement pstmt = connection.prepareStatement(sqlInsert);

            pstmt.clearParameters();

            // Parameters are bound by position. The binding order must match the column list
            // exactly: 22 columns and 22 placeholders.
            int index = 1;

            ETillArchive.addString(frameworkPayment.getMerchantName(),       pstmt, index++);
            ETillArchive.addString(frameworkPayment.getOrderNumber(),        pstmt, index++);
            ETillArchive.addString(frameworkPayment.getTransactionNumber(),  pstmt, index++);
            ETillArchive.addString(approvalCode,                             pstmt, index++);
            ETillArchive.addString(authResponseCode,                         pstmt, index++);
            ETillArchive.addString(authResponseText,                         pstmt, index++);
            ETillArchive.addString(authSourceCode,                           pstmt, index++);
            ETillArchive.addString(CVV2ResultCode,                           pstmt, index++);
            ETillArchive.addString(CAVVResultCode,                           pstmt, index++);
            ETillArchive.addString(localTrxDate,                             pstmt, index++);
            ETillArchive.addString(localTrxTime,                             pstmt, index++);
            ETillArchive.addString(retrievalRefNum,                          pstmt, index++);
            ETillArchive.addString(transactionID,                            pstmt, index++);
            ETillArchive.addString(validationCode,                           pstmt, index++);
            ETillArchive.addString(returnedACI,                              pstmt, index++);
            ETillArchive.addString(AVSResultCode,                            pstmt, index++);
            ETillArchive.addString(trxSequenceNum,                           pstmt, index++);
            ETillArchive.addInteger(paySequenceNum,                          pstmt, index++);
            ETillArchive.addInteger(originalAmount,                          pstmt, index++);
            ETillArchive.addInteger(new Integer(paymentState),               pstmt, index++);
            // A new unique key is generated on every write, so the binary field is never
            // overwritten in place.
            if (pcData != null)
            {
                // The purchase card data is stored under a new unique key
                pcDataKey = Supervisor.getUniqueKey();

                // Add the key to the create statement
                ETillArchive.addString(pcDataKey, pstmt, index++);

                // Now we need to convert the PC data into a byte array for saving as binary
                byte[] serializedPurchaseCardData = ETillArchive.serializeObject(pcData);
            
                // Save the serialized data to the database
                ETillArchive.createBinaryField(serializedPurchaseCardData, pcDataKey, connection);
            }
            else
            {
                // No purchase card data, so no key
                pcDataKey = null;
                // Without card data the key column is still bound, as null, so the parameter
                // positions after it keep their numbering.
                pstmt.setNull(index++, Types.VARCHAR);
            }      

            ETillArchive.addInteger(commCardRspInd,                pstmt, index++);

            pstmt.executeUpdate();

            pstmt.close();
        }
        catch(SQLException exception)
        {
           if(Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("VisaNet", "VisaNetPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24002");

           ErrorLog.logError("VisaNet", "5003",
                             exception,
                             frameworkPayment.getTransactionNumber(),
                             frameworkPayment.getMerchantName(),
                             frameworkPayment.getOrderNumber());

           throw new ETillAbortOperation((short) 14,
                                         (short) 24002);
        }

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.createRecord()");
    }

    /**
     * This method is responsible for persisting an VisaNetPayment object to the 
     * eTill database.  It is called during the commit() method if the object has 
     * been updated.
     *
     * @param   connection  The database connection that has been reserved for this
     *                      commit operation
     *
     * @exception   ETillAbortOperation This is thrown if a database error occurs
     */
    public void updateRecord(Connection connection) throws ETillAbortOperation
    {

       if(Trace.isAnyoneTracing())
           Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.updateRecord()");

       try
       {

           String sqlUpdate = " UPDATE "        + ETillArchive.geteTillDatabaseOwner()
                                                + "."
                                                + "VisaNetPayment"                          +
                              " SET "           + "ApprovalCode"                    + "= ?, "
                                                + "AuthResponseCode"                + "= ?, "
                                                + "AuthResponseText"                + "= ?, "
                                                + "AuthSourceCode"                  + "= ?, "
                                                + "CVV2ResultCode"                  + "= ?, "
                                                + "CAVVResultCode"                  + "= ?, "
                                                + "LocalTrxDate"                    + "= ?, "
                                                + "LocalTrxTime"                    + "= ?, "
                                                + "RetrievalRefNum"                 + "= ?, "
                                                + "TransactionID"                   + "= ?, "
                                                + "ValidationCode"                  + "= ?, "
                                                + "ReturnedACI"                     + "= ?, "
                                                + "AVSResultCode"                   + "= ?, "
                                                + "TrxSequenceNum"                  + "= ?, "
                                                + "PaySequenceNum"                  + "= ?, "
                                                + "OriginalAmount"                  + "= ?, "
                                                + "PaymentState"                    + "= ?, "
                                                + "PCDataKey"                       + "= ?, "
                                                + "Growth1"                         + "= ?  "
                                                + " WHERE "         + "MerchantNumber"                    + 
                              " = ? AND "       + "OrderNumber"                       +
                              " = ? AND "       + "PaymentNumber"                     +
                              " = ?";

           if(Trace.isAnyoneTracing())
               Trace.traceDatabaseWrite("VisaNet", "\n" + sqlUpdate + "\n" + toString());

           // Handle possible update of pc data 
           if (pcDataKey != null)
               ETillArchive.deleteBinaryField(pcDataKey, connection);

           PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);

           pstmt.clearParameters();

           int index = 1;

           // The SET values are bound first and the three WHERE keys last, in the order of the
           // placeholders in the statement.
           ETillArchive.addString(approvalCode,             pstmt, index++);
           ETillArchive.addString(authResponseCode,         pstmt, index++);
           ETillArchive.addString(authResponseText,         pstmt, index++);
           ETillArchive.addString(authSourceCode,           pstmt, index++);
           ETillArchive.addString(CVV2ResultCode,           pstmt, index++);
           ETillArchive.addString(CAVVResultCode,           pstmt, index++);
           ETillArchive.addString(localTrxDate,             pstmt, index++);
           ETillArchive.addString(localTrxTime,             pstmt, index++);
           ETillArchive.addString(retrievalRefNum,          pstmt, index++);
           ETillArchive.addString(transactionID,            pstmt, index++);
           ETillArchive.addString(validationCode,           pstmt, index++);
           ETillArchive.addString(returnedACI,              pstmt, index++);
           ETillArchive.addString(AVSResultCode,            pstmt, index++);
           ETillArchive.addString(trxSequenceNum,           pstmt, index++);
           ETillArchive.addInteger(paySequenceNum,          pstmt, index++);
           ETillArchive.addInteger(originalAmount,          pstmt, index++);
           ETillArchive.addInteger(new Integer(paymentState), pstmt, index++);
           if (pcData != null)
           {
                // The purchase card data is stored under a new unique key
                pcDataKey = Supervisor.getUniqueKey();

                // Add the key to the update statement
                ETillArchive.addString(pcDataKey, pstmt, index++);

                // Now we need to convert the PC data into a byte array for saving as binary
                byte[] serializedPurchaseCardData = ETillArchive.serializeObject(pcData);
            
                // Save the serialized data to the database
                ETillArchive.createBinaryField(serializedPurchaseCardData, pcDataKey, connection);
            }
            else
            {
                // No purchase card data, so no key
                pcDataKey = null;
                pstmt.setNull(index++, Types.VARCHAR);
            }      
           ETillArchive.addInteger(commCardRspInd,                pstmt, index++);
           // Merchant name, order number and transaction number identify the row. They are the
           // same keys used in the select and the delete.
           ETillArchive.addString(frameworkPayment.getMerchantName(),          pstmt, index++);
           ETillArchive.addString(frameworkPayment.getOrderNumber(),           pstmt, index++);
           ETillArchive.addString(frameworkPayment.getTransactionNumber(),     pstmt, index++);

           pstmt.executeUpdate();

           pstmt.close();
    
        }
        catch(SQLException exception)
        {
           if(Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("VisaNet", "VisaNetPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24003");
           ErrorLog.logError("VisaNet", "5004",
                             exception,
                             frameworkPayment.getTransactionNumber(),
                             frameworkPayment.getMerchantName(),
                             frameworkPayment.getOrderNumber());

           throw new ETillAbortOperation((short) 14, 
                                         (short) 24003);
        }

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.updateRecord()");
    }

    /**
     * This method is responsible for removing an VisaNetPayment object from the
     * eTill database.  It is called during the commit method if the object has 
     * been deleted.
     *
     * @param   connection  The database connection that has been reserved for this
     *                      commit operation
     *
     * @exception   ETillAbortOperation This is thrown if a database error occurs
     */

    public void deleteRecord(Connection connection) throws ETillAbortOperation
    {

       if(Trace.isAnyoneTracing())
           Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.deleteRecord()");

       try
       {

           String sqlDelete = " DELETE FROM " + ETillArchive.geteTillDatabaseOwner()
                                              + "."
                                              + "VisaNetPayment"                    +
                              " WHERE "       + "MerchantNumber"                    +
                              " = ? AND "     + "OrderNumber"                       +
                              " = ? AND "     + "PaymentNumber"                     +
                              " = ?";

           if(Trace.isAnyoneTracing())
               Trace.traceDatabaseWrite("VisaNet", "\n" + sqlDelete + "\n" + toString());

           PreparedStatement pstmt = connection.prepareStatement(sqlDelete);

           pstmt.clearParameters();

           ETillArchive.addString(frameworkPayment.getMerchantName(),     pstmt, 1);
           ETillArchive.addString(frameworkPayment.getOrderNumber(),      pstmt, 2);
           ETillArchive.addString(frameworkPayment.getTransactionNumber(),pstmt, 3);
    
           // Binary purchase card data object may need to be deleted
           if (pcDataKey != null)
                ETillArchive.deleteBinaryField(pcDataKey, connection);      

           pstmt.executeUpdate();

           pstmt.close();
    
        }
        catch(SQLException exception)
        {
           if(Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("VisaNet", "VisaNetPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24004");
           ErrorLog.logError("VisaNet", "5005",
                             exception,
                             frameworkPayment.getTransactionNumber(),
                             frameworkPayment.getMerchantName(),
                             frameworkPayment.getOrderNumber());

           throw new ETillAbortOperation((short) 14, 
                                         (short) 24004);
        }

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.deleteRecord()");

    }

    /**
     * This method is a method of the CassetteTransaction interface and is
     * used to process an ApproveRequest
     *
     * @param   request           This object contains the request parameters
     * @param   response          Container to return the response in.
     * @param   pendingOperation  This is a reference to the pending operation
     *                            object for this transaction if it is present
     *
     * @exception   ETillAbortOperation This represents a failure of the operation
     */
    public void approve(ApproveRequest request,
                        APIResponse response,
                        VisaNetPendingOperation pendingOperation) throws ETillAbortOperation
    {
       // Both public approve methods go through the same private logic. An AcceptPaymentRequest
       // differs only by its deposit flag.
       approve((OrderRequest)request, response, pendingOperation);
    }

    /**
     * This method is a method of the CassetteTransaction interface and is
     * used to process an AcceptPaymentRequest
     *
     * @param   request           This object contains the request parameters
     * @param   response          Container to return the response in.
     * @param   pendingOperation  This is a reference to the pending operation
     *                            object for this transaction if it is present
     *
     * @exception   ETillAbortOperation This represents a failure of the operation
     */
    public void approve(AcceptPaymentRequest request,
                        APIResponse response,
                        VisaNetPendingOperation pendingOperation) throws ETillAbortOperation
    {
        approve((OrderRequest)request, response, pendingOperation);
    }

    /**
     * This method is responsible for performing the Approve function of an ApproveRequest 
     * and an AcceptPaymentRequest operation.
     *
     * Method is private and only the two above functions call it.
     *
     * @param   request           This object contains the request parameters
     * @param   response          Container to return the response in.
     * @param   pendingOperation  This is a reference to the pending operation
     *                            object for this transaction if it is present
     *
     * @exception   ETillAbortOperation This represents a failure of the operation
     */
    private void approve(OrderRequest request,
                         APIResponse response,
                         VisaNetPendingOperation pendingOperation) throws ETillAbortOperation
    {

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.approve()");
    
        // Approve is accepted only from states 0, 4, 5 and 6, which the trace text names reset,
        // declined, void and pending. State 6 is how a pending operation's retry re-enters.
        if (frameworkPayment.getCurrentState() != 0 
            && frameworkPayment.getCurrentState() != 4
            && frameworkPayment.getCurrentState() != 5
            && frameworkPayment.getCurrentState() != 6)
        {
            if(Trace.isAnyoneTracing())
            {
                String debug = 
                    "VisaNetPayment Approve was requested but the payment is not in " +
                    "PAYMENT_RESET, PAYMENT_DECLINED,  PAYMENT_PENDING, or PAYMENT_VOID state.\n\t" +
                    "PRC    = " + 11  + "\n\t" +
                    "SRC    = " + 205          + "\n\t" +
                    "State  = " + frameworkPayment.getCurrentState();
                Trace.traceErrorOccurred("VisaNet", debug);
            }

            throw new ETillAbortOperation((short) 11,
                                          (short) 205);
        }

        // Save the pending operation in this payment
        this.pendingOperation = pendingOperation;
        boolean retry = false;

        // For pending operations perform a retry
        if (pendingOperation != null)
            retry = true;
        
        Order frameworkOrder = request.getOrder();
        VisaNetOrder cassetteOrder = (VisaNetOrder)frameworkOrder.getCassetteOrder();
                             
        VisaNetAccount account = cassetteOrder.getAccount();

        // Ensure the payment amount is within the Approval amount
        if(!approvalAmountOK(frameworkOrder, cassetteOrder))
        {
             // set the payment back and drop the pending operation
             if (retry)
             {
                 // On a retry the payment was left pending (6) by the earlier attempt. It is
                 // voided (5) and committed, together with removal of the pending operation,
                 // before the abort is thrown, so no retry stays queued for an amount that can no
                 // longer be approved.
                 frameworkPayment.setCurrentState(5);
                 setPaySequenceNum(null);
                 Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

                 // Remove from the commit point
                 Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);

                 Supervisor.getThreadCommitPoint().commit();
                 this.pendingOperation = null;
             }

             throw new ETillAbortOperation((short) 7, (short) 117);
        }

        // Check for the number of payments only when there is no pending operation

        if (pendingOperation == null)
        {
            // Enforce the authorization threshold
            if(cassetteOrder.numValidPayments() >= cassetteOrder.getNumPayments().intValue())
            {
               if(Trace.isAnyoneTracing())
                   Trace.traceErrorOccurred("VisaNet", "VisaNetPayment: Number of payments cannot exceed PD_NUMPAYMENTS\n\tPRC = 15\n\tSRC = 24006");

               throw new ETillAbortOperation((short) 15, (short) 24006);
            }

            // Sequence numbers start at 1. For example, with 2 valid payments this payment becomes
            // number 3.
            setPaySequenceNum(new Integer(cassetteOrder.numValidPayments() + 1));
        }

        // The total that is stored if the authorization succeeds. For example, an existing total
        // of 300 and a payment of 200 give 500.
        Integer totalAuthAmount = new Integer(cassetteOrder.getTotalAuthAmount() + frameworkPayment.getAmount());
        authorize(account, request, cassetteOrder, frameworkOrder, response, totalAuthAmount, retry);

        // An automatic deposit happens only if the authorization left the payment approved (1) and
        // the request's deposit flag is set.
        if (frameworkPayment.getCurrentState() == 1 && autoDeposit(request))
        {
            int depositAmount = depositAmount(request, frameworkPayment);
            capturePayment(request, depositAmount, frameworkOrder, account, response);
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
        }

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.approve()");
    }

    /**
     * This method is responsible for ensuring that the requested 
     * authorization amount does not exceed the total authorized amount allowed
     * for all payments in the order.
     *
     * @param    frameworkOrder    The framework Order object
     * @param    order             The VisaNetOrder object
     */
    private boolean approvalAmountOK(Order frameworkOrder, VisaNetOrder order) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.approvalAmountOK()");

        boolean result = true;

        int paymentAmount = frameworkPayment.getAmount();

        int approvedAmount = order.getTotalAuthAmount();

        int orderAmount = frameworkOrder.getAmount().getAmount();

        // This rejects authorizations that would take the order's authorized total past the order
        // amount. For example, an order of 1000 with 700 authorized and a payment of 400 gives
        // 1100 and is rejected. A sum exactly equal to the order amount is allowed.
        if((paymentAmount + approvedAmount) > orderAmount)
        {
            if(Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet", "VisaNetPayment Approval amount too large.\n\tPRC = 7\n\tSRC = 117");
    
            result = false;
        }

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.approvalAmountOK()");

        return result;
    }

    /**
     * This method is reponsible for performing the approveReversal function
     *
     * @param   request           This object contains the request parameters
     * @param   response          Container to return the response in.
     * @param   pendingOperation  This is a reference to the pending operation
     *                            object for this transaction if it is present
     *
     * @exception   ETillAbortOperation This represents a failure of the operation
     */
    public void approveReversal(ApproveReversalRequest request, 
                                APIResponse response,
                                VisaNetPendingOperation pendingOperation) throws ETillAbortOperation
    {

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.approveReversal()");

        // Allowed states are approved (1), expired (7) and pending (6). State 6 covers a retry of
        // an interrupted reversal.
        if(frameworkPayment.getCurrentState() != 1 && 
           frameworkPayment.getCurrentState() != 7 &&
           frameworkPayment.getCurrentState() != 6)
        {
            if(Trace.isAnyoneTracing())
            {
                String debug = 
                    "VisaNetPayment ApproveReversal was requested but the payment is not in " +
                    "APPROVED or PENDING state.\n\t"                  +
                    "PRC    = " + 11  + "\n\t" +
                    "SRC    = " + 205           + "\n\t" +
                    "State  = " + frameworkPayment.getCurrentState();

                Trace.traceErrorOccurred("VisaNet", debug);
            }

            throw new ETillAbortOperation((short) 11,
                                          (short) 205);
        }

        // Save the pending operation in this payment
        this.pendingOperation = pendingOperation;
        boolean retry = false;
        // If we get a pending Operation, we're retrying
        if (pendingOperation != null)
            retry = true;
                
        Order frameworkOrder = request.getOrder();
        VisaNetOrder cassetteOrder = (VisaNetOrder)frameworkOrder.getCassetteOrder();
        
        VisaNetAccount account = cassetteOrder.getAccount();

        // Ensure the new amount being approved is still within the Approval amount
        if(!reversalAmountOK(frameworkOrder, cassetteOrder, request.getAmount().getAmount()))
        {
             // Change the payment back to the original state (approved)
             if (retry)
             {
                 // A retry rejected on amount returns the payment to approved (1) and drops the
                 // pending operation. The commit is made before the throw, because the abort ends
                 // the operation.
                 frameworkPayment.setCurrentState(1);
                 Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

                 // Remove from the commit point
                 Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);

                 Supervisor.getThreadCommitPoint().commit();
                 this.pendingOperation = null;
             }

             throw new ETillAbortOperation((short) 7, (short) 117);
        }

        // Expiration already removed this payment's amount from the order total.
        boolean expired = (frameworkPayment.getCurrentState() == 7);
        frameworkPayment.setCurrentState(6);

        int saveOrderState = frameworkOrder.getCurrentState();

        // This is the same order state handling as in authorize(). An order already in state 4 is
        // restored to 2. Otherwise the order is moved to 4 for the length of the reversal.
        if (saveOrderState == 4)
        {
            saveOrderState = 2;
        }
        else
        {
           frameworkOrder.setCurrentState(4);
        }

        // Commits the pending operation and the state 6 payment before voidPayment is sent, so an
        // interrupted void can be found and retried.
        logAttempt(account, frameworkOrder, request);

        // Void approved payment

        short returnCode;

        // If failed during an authorize, we should "retry" the authorize

        if (pendingOperation != null &&
            frameworkPayment.getCurrentState() == 6 &&
            paymentState == PAYMENT_AUTH_REVERSED)
        {
            // This path is taken only when a retry finds the void already done. The void already
            // removed the old amount from the order total, so the new total is the current total
            // plus the requested amount. For example, a total of 300 and a request of 150 gives 450.
            Integer totalAuthAmount = new Integer(cassetteOrder.getTotalAuthAmount() +
                                                  request.getAmount().getAmount());

            authorize(account, request, cassetteOrder, frameworkOrder, response, totalAuthAmount, true);
        }

        else
        {

           returnCode = account.voidPayment(request,
                                            this,
                                            frameworkPayment.getAmount(),
                                            0,
                                            retry);

           switch(returnCode)
           {
               // 1041 is handled the same way as success in a void.
               case 0:
               case 1041:
               {
                    // Remove from the commit point before we commit
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                    // Reduce framework payment and cassette order amounts by current amount
                    int oldAmount = frameworkPayment.getAmount();

                    // The payment takes the requested amount. The order total is reduced by the
                    // old amount, unless an expiration already removed it, and the new amount is
                    // added back only by the re-authorization below. For example, a total of 500
                    // with an old amount of 200 becomes 300 before the re-authorization.
                    int requestAmount = request.getAmount().getAmount();
                    frameworkPayment.setAmount(requestAmount);

                    Integer totalAuthAmount = new Integer(cassetteOrder.getTotalAuthAmount() - (expired ? 0 : oldAmount));
                    cassetteOrder.setTotalAuthAmount(totalAuthAmount);

                    // Set new payment state
                    if (requestAmount == 0)
                    {
                        frameworkPayment.setReferenceNumber(this.retrievalRefNum);
                        frameworkPayment.setCurrentState(5);
                        frameworkOrder.setCurrentState(saveOrderState);
                        response.setReturnCodes((short) 0, (short) 0);
                        setPaySequenceNum(null);
                        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
                        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
                        break; // all done if full amount has been voided                       
                    }
                                                          
                    // Set the payment state to distinguish between a failed auth and failed auth-rev
                    setPaymentState(PAYMENT_AUTH_REVERSED);      

                    frameworkOrder.setCurrentState(saveOrderState);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
                    // This commit runs before the re-authorization. It persists the reduced amount
                    // and the PAYMENT_AUTH_REVERSED marker, so a failure inside authorize() still
                    // leaves a record showing that the void already happened.
                    Supervisor.getThreadCommitPoint().commit();
                    // Re-authorize the new amount
                    totalAuthAmount = new Integer(cassetteOrder.getTotalAuthAmount() + requestAmount);
                    // On a return code of 0, authorize() stores this value as the cassette order's
                    // total authorized amount. It also drops the pending operation, which the void
                    // branch already removed above. Passing false means the authorization is sent
                    // as a first attempt.
                    authorize(account, request, cassetteOrder, frameworkOrder, response, totalAuthAmount, false);

                    break;
               }
               case 30000:          // These return codes are "expected" errors
               case 30002:          // and should be retried.
               case 30003:
               case 30004:
               case 30005:
               case 30006:
               case 30007:
               case 30008:
               case 30009:
               {
                    // logAttempt set pendingOperation, so it is not null here. A true result means
                    // the void will be tried again later, and the payment stays in state 6.
                    boolean canRetry = this.pendingOperation.addOperationToTimerQueue();

                    if (canRetry)
                    {
                        response.setReturnCodes((short) 1, (short) 205);

                        if(Trace.isAnyoneTracing())
                        {
                           String debug = "VisaNetPayment Payment authorization reversal communication error occurred. The operation will be retried later.  \n\t" +
                                          "PRC = " + 1          + "\n\t" +
                                          "SRC = " + 205        + "\n\t" +
                                          "VisaNetNetworkException returnCode = " + returnCode ;
                           Trace.traceErrorOccurred("VisaNet", debug);
                        }
                    }
                    else
                    {
                        // The retry was refused. The payment returns to approved (1), because the
                        // original authorization still stands.
                        response.setReturnCodes((short) 12, returnCode);
                 
                        frameworkPayment.setCurrentState(1);
                        frameworkOrder.setCurrentState(saveOrderState);
                        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);

                        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

                        if(Trace.isAnyoneTracing())
                        {
                            String debug = "VisaNetPayment Payment authorization communication error occurred. \n\t" +
                                           "PRC = " + 12 + "\n\t" +
                                           "SRC = " + returnCode;
                            Trace.traceErrorOccurred("VisaNet", debug);
                        }
                    }
                    break;
                }
                // After a connection failure on a reversal, the payment keeps its approval and the
                // pending operation is dropped.
                case 30001:
                {
                    frameworkPayment.setCurrentState(1);
                    frameworkOrder.setCurrentState(saveOrderState);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
                    response.setReturnCodes((short) 12, (short) 30001);

                    if(Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("VisaNet", "VisaNetPayment Payment authorization reversal connection failure. \n\tPRC = 12\n\tSRC = 30001");

                    // Remove from the commit point before we commit 
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                    break;
                }
                case 30010:
                case 30020:
                case 30021:
                {
                    frameworkPayment.setCurrentState(1);
                    frameworkOrder.setCurrentState(saveOrderState);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
                    // All three format codes are reported as 30010.
                    response.setReturnCodes((short) 15, (short) 30010);

                    if(Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("VisaNet", "VisaNetPayment Payment authorization reversal message format error. \n\tPRC = 15\n\tSRC = 30010");

                    // Remove from the commit point before we commit 
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                    break;
                }
                case 30023:
                {
                    frameworkPayment.setCurrentState(1);
                    frameworkOrder.setCurrentState(saveOrderState);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
                    response.setReturnCodes((short) 15, (short) 30023);

                    if(Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("VisaNet", "VisaNetPayment Payment authorization reversal error. \n\tPRC = 15\n\tSRC = 30023");

                    // Remove from the commit point before we commit 
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                    break;
                }
                // Every failure that is not retried leaves the payment approved (1). A failed void
                // does not cancel the authorization.
                default:
                {
                    // unexpected failure, so set payment approved
                    frameworkPayment.setCurrentState(1);
                    frameworkOrder.setCurrentState(saveOrderState);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
                    Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
                    response.setReturnCodes((short) 15, (short) 4);
                    if(Trace.isAnyoneTracing())
                    {
                        String debug = "VisaNetPayment Payment authorization reversal received an unexpected return code. \n\t" +
                            "PRC = " + 15 + "\n\t" +
                            "SRC = " + 4;
                        Trace.traceErrorOccurred("VisaNet", debug);
                    }
                    break;
                }
            }
        }

        if (Trace.isAnyoneTracing()) 
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.approveReversal()");
    }

    /**
     * This method is reponsible for ensuring that the reversal amount
     * doesn't exceed the Total authorization amount.
     *
     * @param    frameworkOrder    The framework Order object
     * @param    order             The VisaNet Order object
     * @param    newAmount         The new amount for this payment
     */
    private boolean reversalAmountOK(Order frameworkOrder, VisaNetOrder order, int newAmount) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.reversalAmountOK()");

        boolean result = true;

        int paymentAmount = frameworkPayment.getAmount();

        int approvedAmount = order.getTotalAuthAmount();

        int orderAmount = frameworkOrder.getAmount().getAmount();

        // The payment's current amount is replaced by the new one before comparing. For example,
        // 700 authorized, of which this payment is 300, and a new amount of 500 gives 900. That is
        // allowed for an order of 1000 and rejected for an order of 800.
        if((approvedAmount - paymentAmount + newAmount) > orderAmount)
        {
            if(Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("VisaNet", "VisaNetPayment Approval amount too large.\n\tPRC = 7\n\tSRC = 117");

            result = false;
        }

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.reversalAmountOK()");

        return result;
    }

    /**
     * This Method is responsible for performing an approvalExpiration
     *
     * @param    request   object contains the request parameters
     * @param    response  Container to return the response in.
     *
     * @exception ETillAbortOperation This represents a hard failure of
     *                                the operation
     */
    public void approvalExpiration(ApprovalExpirationRequest request,
                                   APIResponse response) throws ETillAbortOperation
    {
        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.approvalExpiration()");
    
        if (frameworkPayment.getCurrentState() != 1)
        {
            if (Trace.isAnyoneTracing())
            {
                String debug = 
                    "VisaNetPayment ApprovalExpiration was requested but the payment " +
                    "is not in PAYMENT_APPROVED state.\n\t" +
                    "PRC    = " + 11  + "\n\t" +
                    "RC     = " + 205           + "\n\t" +
                    "State  = " + frameworkPayment.getCurrentState();

                Trace.traceErrorOccurred("VisaNet", debug);
            }
            throw new ETillAbortOperation((short) 11,
                                          (short) 205);
        }

        Order frameworkOrder = request.getOrder();
        VisaNetOrder cassetteOrder = (VisaNetOrder)frameworkOrder.getCassetteOrder();

        VisaNetAccount account = cassetteOrder.getAccount();

        // The true argument is passed to expireApproval as its retry flag. No pending operation is
        // logged for expiration.
        short returnCode = account.expireApproval(request, this, true);

        if (returnCode == 0)
        {
            int varOldAmount = frameworkPayment.getAmount();
            // Only a successful expiration removes the payment's amount from the order's
            // authorized total. For example, 500 less 200 leaves 300.
            cassetteOrder.setTotalAuthAmount(new Integer(cassetteOrder.getTotalAuthAmount() - varOldAmount));
            frameworkPayment.setCurrentState(7);
            response.setReturnCodes((short) 0, (short) 0);
        }
        else
        {
            // Any nonzero return code leaves the payment approved and is reported as 34/1041.
            frameworkPayment.setCurrentState(1);
            response.setReturnCodes((short) 34, (short) 1041);

            if(Trace.isAnyoneTracing())
            {
                String s = "VisaNetPayment Payment approvalExpiration declined. \n\t" +
                           "PRC = " + 34 + "\n\t" +
                           "RC = " + 1041;
                Trace.traceErrorOccurred("VisaNet", s);
            }
        }

        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.approvalExpiration()");
    }

    /**
     * This Method is responsible for performing the deposit function
     *
     * @param    request    This object contains the request parameters
     * @param    response   Container to return the response in.
     *
     * @exception ETillAbortOperation This represents a hard failure of the operation
     */
    public void deposit(DepositRequest request, APIResponse response) throws ETillAbortOperation
    {

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.deposit()");

        if (frameworkPayment.getCurrentState() != 1) 
        {
            if (Trace.isAnyoneTracing())
            {
                String debug =
                    "VisaNetPayment Deposit was requested but the payment is not in " +
                    "PAYMENT_APPROVED state.\n\t"   +
                    "PRC    = " + 11    + "\n\t" +
                    "SRC    = " + 205           + "\n\t" +
                    "State  = " + frameworkPayment.getCurrentState();

                Trace.traceErrorOccurred("VisaNet", debug);
            }
            throw new ETillAbortOperation((short) 11, 
                                          (short) 205);
        }

        Order frameworkOrder = request.getOrder();
        VisaNetOrder cassetteOrder = (VisaNetOrder)frameworkOrder.getCassetteOrder();

        VisaNetAccount account = cassetteOrder.getAccount();

        // Ensure the deposit amount is less than or equal to the approved amount
        int depositAmount = request.getAmount().getAmount();

        // A deposit may be partial but never larger than the approved amount. An equal amount is
        // accepted.
        if(depositAmount > frameworkPayment.getAmount())
        {
            if(Trace.isAnyoneTracing())
            {
                String debug =
                       "VisaNetPayment: Deposit amount that was requested is greater " +
                       "than the payment amount.\n\t" +
                       "PRC    = " + 7    + "\n\t" +
                       "SRC    = " + 10028;

                Trace.traceErrorOccurred("VisaNet", debug);
            }
           throw new ETillAbortOperation((short) 7, 
                                         (short) 10028);
        }

        capturePayment(request, depositAmount, frameworkOrder, account, response);

        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.deposit()");
    }

    /**
     * This Method is responsible for performing the deposit reversal function.
     *
     * @param    request  This object contains the request parameters
     * @param    response Container to return the response in.
     *
     * @exception ETillAbortOperation This represents a hard failure of
     *                                the operation
     */
    public void depositReversal(DepositReversalRequest request, APIResponse response) throws ETillAbortOperation
    {       

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.depositReversal()");

        if (frameworkPayment.getCurrentState() != 2)
        {
            if (Trace.isAnyoneTracing())
            {
                String debug =
                    "VisaNetPayment DepositReversal was requested but the payment is not in " +
                    "PAYMENT_DEPOSITED state.\n\t"   +
                    "PRC    = " + 11     + "\n\t" +
                    "SRC    = " + 205            + "\n\t" +
                    "State  = " + frameworkPayment.getCurrentState();

                Trace.traceErrorOccurred("VisaNet", debug);
            }

            throw new ETillAbortOperation((short) 11,
                                          (short) 205);
        }

        Order frameworkOrder = request.getOrder();
        VisaNetOrder cassetteOrder = (VisaNetOrder)frameworkOrder.getCassetteOrder();

        VisaNetAccount account = cassetteOrder.getAccount();
        // The payment is removed from the batch it was captured into, not from whichever batch is
        // currently open.
        Batch batch = account.retrieveBatch(frameworkPayment);

        // Remove the Payment from the Batch.

        batch.removePayment(frameworkPayment);

        // Set the deposit amount to zero.

        frameworkPayment.setDepositAmount(0);

        // We will only retain the purchase card data when capturing it
        //
        pcData = null; 

        // Set the Payment state back to approved

        frameworkPayment.setCurrentState(1);

        response.setReturnCodes((short) 0, (short) 0);
    
        Supervisor.getThreadCommitPoint().addToUpdateList(batch);
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.depositReversal()");
    }

    /**
     * This method is responsible for capturing the payment and adding it
     * to an existing batch.
     *
     * @param   request             This is the reference to the API request object 
     * @param   amount              This is the amount being captured
     * @param   frameworkOrder      The framework Order object
     * @param   account             The VisaNetAccount object
     * @param   response            Container to return the response in
     *
     * @exception ETillAbortOperation This represents a hard failure of the operation
     */
    private void capturePayment(APIRequest request, int amount, Order frameworkOrder, VisaNetAccount account, APIResponse response) throws ETillAbortOperation
    {

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.capturePayment()");

        // Check protocol data for any purchase card data
        //
        ParameterTable protocolData = request.getProtocolData();
        
        // Purchase card data is gathered only at capture, and only when the protocol data contains
        // it.
        if (PurchaseCardData.containsPurchaseCardData(protocolData))
        {           
            pcData = new PurchaseCardData(protocolData);

            // For VisaNet, the tax indicator is required in the presence of a tax amount.  If one was not specified, throw
            // away all of the purchase card data.
            //
            Object taxIndicator = pcData.getValue("$PCARD.TAXEXEMPTINDICATOR");
            Object localTaxAmount = pcData.getValue("$PCARD.LOCALTAXAMOUNT");
            Object nationalTaxAmount = pcData.getValue("$PCARD.NATIONALTAXAMOUNT");

            // A tax amount without the tax exempt indicator rejects the whole capture. pcData is
            // cleared first, so no partial data is stored.
            if ((taxIndicator == null) &&
                ((localTaxAmount != null) || (nationalTaxAmount != null)))
            {
                 // Throw away ALL purchase card data
                 pcData = null;  

                 if(Trace.isAnyoneTracing())
                     Trace.traceErrorOccurred("VisaNet", "VisaNetPayment: The tax exempt indicator is required when a tax amount is specified.\n\tPRC = 31\n\tSRC = 910");

                 throw new ETillAbortOperation((short) 31, (short) 910);
            }

            // The national and local tax amounts are mutually exclusive
            if ((localTaxAmount != null) && (nationalTaxAmount != null))
            {
                 // Throw away ALL purchase card data
                 pcData = null;  

                 if(Trace.isAnyoneTracing())
                     Trace.traceErrorOccurred("VisaNet", "VisaNetPayment: Only one purchase card tax can be specified:  PD_PCARD_NATIONALTAXAMOUNT or PD_PCARD_LOCALTAXAMOUNT.\n\tPRC = 7\n\tSRC = 24007");

                 throw new ETillAbortOperation((short) 7, (short) 24007);
             }
        }
        // The payment becomes deposited (2) with the captured amount before it is placed in a
        // batch.
        frameworkPayment.setReferenceNumber(this.retrievalRefNum);
        frameworkPayment.setDepositAmount(amount);
        frameworkPayment.setCurrentState(2);

        // Place the payment in a batch

        Batch batch = account.selectBatch(frameworkOrder);

        // The batch goes on the update list here, but the payment does not. The callers add the
        // payment themselves.
        batch.addPayment(frameworkPayment);

        Supervisor.getThreadCommitPoint().addToUpdateList(batch);

        response.setReturnCodes((short) 0, (short) 0);

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.capturePayment()");     
    }

    /**
     * This Method is responsible for performing the cassette portion of
     * a closeBatch operation
     */
    public void closePayment()
    {

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.closePayment()");

        if (frameworkPayment.getCurrentState() != 2)
        {
             // Do not allow a closeBatch if the payment is not in deposited state.
             if(Trace.isAnyoneTracing())
             {
                 String debug = 
                      "VisaNetPayment ClosePayment was requested but the payment is not in " +
                      "PAYMENT_DEPOSITED state.\n\t" +
                      "PRC    = " + 11          + "\n\t" +
                      "SRC    = " + 205   + "\n\t" +
                      "State  = " + frameworkPayment.getCurrentState();
                 Trace.traceErrorOccurred("VisaNet", debug);
              }
              // These parameters fill message 5006. Their order must match what that message
              // expects.
              Vector parms = new Vector();
              parms.addElement(frameworkPayment.getMerchantName());
              parms.addElement(frameworkPayment.getBatchNumber());
              parms.addElement(frameworkPayment.getOrderNumber());
              parms.addElement(frameworkPayment.getTransactionNumber());
              parms.addElement(Integer.toString(frameworkPayment.getCurrentState()));

              // closeBatch() thread messages
              ErrorLog.log("VisaNet", "5006", parms);
              // An unchecked exception, because closePayment declares no checked exceptions.
              throw new ETillCassetteException(ErrorLog.lookupMessage("VisaNet", "5006", parms));
        }

        // Only a deposited (2) payment can be closed, and it moves to state 3.
        frameworkPayment.setCurrentState(3);

        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if(Trace.isAnyoneTracing())
            Trace.traceFunctionExit("VisaNet", "VisaNetPayment.closePayment()");
    }

    /**
     * This method is responsible for adding the Pending operation for this
     * transcation to the commit point.
     */
    private void logAttempt(VisaNetAccount account, Order frameworkOrder, APIRequest apiRequest) throws ETillAbortOperation
    {
      if(Trace.isAnyoneTracing())
          Trace.traceFunctionEntry("VisaNet", "VisaNetPayment.logAttempt()");

      // Check for pending operations, add a new pending operation if there is
      // none, else update the retry info and count
      if (pendingOperation == null)
      {
          pendingOperation = new VisaNetPendingOperation(frameworkPayment.getMerchantNumber(),
                                             account.getAccountNumber(),
                                             frameworkPayment.getOrderNumber(),
                                             frameworkPayment.getTransactionNumber(),
                                             apiRequest);

          Supervisor.getThreadCommitPoint().addToCreateList(pendingOperation);
       }
       else
       {
           pendingOperation.updateRetryInfo();
           Supervisor.getThreadCommitPoint().addToUpdateList(pendingOperation);
       }


       // The payment row is created on its first persist and updated after that. The flag is
       // cleared so that later commits in this operation issue updates.
       if(frameworkPayment.isNewTransaction())
           Supervisor.getThreadCommitPoint().addToCreateList(frameworkPayment);
       else
           Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

      frameworkPayment.setNewTransaction(false);

      Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);

      // Commit the transaction and perform any write backs, if necessary
    
      Supervisor.getThreadCommitPoint().commit();

      if(Trace.isAnyoneTracing())
          Trace.traceFunctionExit("VisaNet", "VisaNetPayment.logAttempt()");
    }

    /**
     * This method determines whether auto deposit is required.
     *
     * @param   orderRequest      This object contains the request parameters
     *
     * @return  If true the the payment should be deposited.  If false it should not
     */
    private boolean autoDeposit(OrderRequest orderRequest)
    {
        boolean result = false;

        // Only AcceptPaymentRequest and ApproveRequest carry a deposit flag. Any other request
        // type never deposits automatically.
        if(orderRequest instanceof AcceptPaymentRequest)
        {
            result = ((AcceptPaymentRequest)orderRequest).getDepositFlag();
        }
        else if(orderRequest instanceof ApproveRequest)
        {
            result = ((ApproveRequest)orderRequest).getDepositFlag();
        }

        return result;
    }

    /**
     * This method extracts the amount to be deposited from the OrderRequest, if available
     *
     * @param   orderRequest      This object contains the request parameters
     * @param   frameworkPayment  The framework Payment object
     *
     * @return  The amount to be deposited
     */
    private int depositAmount(OrderRequest orderRequest, Payment frameworkPayment)
    {
        int depositAmount;

        // A request that carries its own amount deposits that amount. Any other request deposits
        // the whole payment amount.
        if(orderRequest instanceof PaymentTransactionRequest)
        {
            PaymentTransactionRequest paymentRequest = (PaymentTransactionRequest)orderRequest;
            depositAmount = paymentRequest.getAmount().getAmount();
        }
        else
            depositAmount = frameworkPayment.getAmount();

        return depositAmount;
    }

    /**
     * This method encapsulates the working Authorization logic
     *
     * @param   account        The VisaNetAccount object
     * @param   request        This object contains the request parameters for this transaction
     * @param   cassetteOrder  The cassetteOrder object
     * @param   frameworkOrder The framework Order object
     * @param   response       Container for the response data
     * @param   totalAuthAmount Container for the new auth amount to be saved in cassette order object
     * @param   retryAttempt   Indicates if this is a retry attempt
     *
     * @exception   ETillAbortOperation This Exception represents a hard failure
     */
    private void authorize(VisaNetAccount account,
                           APIRequest request,
                           VisaNetOrder cassetteOrder,
                           Order frameworkOrder,
                           APIResponse response,
                           Integer totalAuthAmount,
                           boolean retryAttempt) throws ETillAbortOperation
    {
        frameworkPayment.setCurrentState(6);

        int saveOrderState = frameworkOrder.getCurrentState();

        // Order state 4 is set while a payment is pending. If the order is already in state 4,
        // another payment is pending, and state 2 is restored afterwards instead of 4. Every exit
        // path sets the order back to saveOrderState.
        if (saveOrderState == 4)
        {
           // The order state 4 is only used while a payment is pending,
           // so restore state 2 afterwards.

           saveOrderState = 2;
        }
        else
        {
           frameworkOrder.setCurrentState(4);
        }

        short returnCode;

        // The pending operation, payment and order are committed here, before the network call. If
        // the process stops during authorizePayment, the persisted pending operation is what
        // allows the attempt to be retried.
        logAttempt(account, frameworkOrder, request);
               
        try
        {
            returnCode = account.authorizePayment(request, this, retryAttempt);

            switch(returnCode)
            {
                case 0:
                {
                    // A null total leaves the order's authorized total unchanged. Every caller
                    // shown passes a non-null value.
                    if (totalAuthAmount != null)
                    {
                       cassetteOrder.setTotalAuthAmount(totalAuthAmount);
                       Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
                    }

                    // The retrieval reference number is copied to the framework payment only once
                    // it has been filled in by the authorization.
                    frameworkPayment.setReferenceNumber(this.retrievalRefNum);
                    frameworkPayment.setCurrentState(1);
    
                    // Set the approveTime for the Payment
                    
                    frameworkPayment.setApproveTime(System.currentTimeMillis(), false);
    
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short) 0, (short) 0);

                    // Remove from the commit point before we commit
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                    break;
                }
                // A decline moves the payment to state 4 and the pending operation is dropped.
                // Approve accepts state 4 again, so a new attempt can be made.
                case 1041:                          // This is an expected error that 
                {                                   // can not be retried.
                    frameworkPayment.setCurrentState(4);
                    frameworkOrder.setCurrentState(saveOrderState);
    
                    response.setReturnCodes((short) 34, (short) 1041);

                    // Clearing the sequence number frees the slot, so the next approve counts
                    // valid payments again without this one.
                    setPaySequenceNum(null);                       // Set these to null 

                    // The decline reason comes from the response text that the authorization set
                    // on this payment.
                    if(Trace.isAnyoneTracing())
                    {
                        String debug = "VisaNetPayment Payment authorization declined. \n\t" +
                                       "PRC = " + 34         + "\n\t" +
                                       "SRC = " + 1041        + "\n\t" +
                                       "Reason = " + getAuthResponseText();
                        Trace.traceErrorOccurred("VisaNet", debug);
                    } 

                    // Remove from the commit point before we commit
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                     break;
                }
                case 30000:          // These return codes are "expected" errors
                case 30002:          // and should be retried.
                case 30003:
                case 30004:
                case 30005:
                case 30006:
                case 30007:
                case 30008:
                case 30009:
                {
                    // Place this operation on the timer queue.
                    // Return code will tell us if the operation should be retried

                    boolean canRetry = this.pendingOperation.addOperationToTimerQueue();

                    if (canRetry)
                    {
                        response.setReturnCodes((short) 1, (short) 205);

                        if(Trace.isAnyoneTracing())
                        {
                            String debug = "VisaNetPayment:  Payment Auhtorization communication error occurred. The operation will be retried later.  \n\t" +
                                           "PRC = " + 1 + "\n\t" +
                                           "SRC = " + 205 + "\n\t" +
                                           "VisaNetNetworkException returnCode = " + returnCode ;
                            Trace.traceErrorOccurred("VisaNet", debug);
                        }
                    }
                    else
                    {
                        // The timer queue refused the retry. The communication error becomes final
                        // and the payment moves to state 5. Unlike the other final branches, this
                        // one neither deletes the pending operation nor clears the sequence
                        // number.
                        response.setReturnCodes((short) 12, returnCode);

                        frameworkPayment.setCurrentState(5);
                        frameworkOrder.setCurrentState(saveOrderState);

                        if(Trace.isAnyoneTracing())
                        {
                            String debug = "VisaNetPayment Payment authorization communication error occurred. \n\t" +
                                           "PRC = " + 12 + "\n\t" +
                                           "SRC = " + returnCode;
                            Trace.traceErrorOccurred("VisaNet", debug);
                        }
                    }

                    break;
                }
                case 30001:
                {
                    // A connection failure is final for this attempt. The payment is voided and
                    // the pending operation is dropped instead of queued.
                    frameworkPayment.setCurrentState(5);
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short) 12, (short) 30001);

                    setPaySequenceNum(null);           // Set this to null

                    if(Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("VisaNet", "VisaNetPayment Payment authorization connection failure. \n\tPRC = 12\n\tSRC = 30001");

                    // Remove from the commit point before we commit
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                    break;
                }
                // These codes are never queued for retry. The payment is voided and the code is
                // passed back as the secondary return code.
                case 30010:       // All of these return codes are fatal and should not be retried
                case 30020:
                case 30021:
                case 30023:
                {
                    frameworkPayment.setCurrentState(5);
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short) 15, returnCode);

                    setPaySequenceNum(null);           // Set this to null

                    if(Trace.isAnyoneTracing())
                    {
                        String debug = "VisaNetPayment Payment authorization error. Retry will not be attempted.\n\t" +
                                       "PRC = " + 15         + "\n\t" +
                                       "SRC = " + returnCode;
                        Trace.traceErrorOccurred("VisaNet", debug);
                    }

                    // Remove from the commit point before we commit
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                    break;
                }
                default:
                {
                    // unexpected failure
                    frameworkPayment.setCurrentState(5);
                    frameworkOrder.setCurrentState(saveOrderState);

                    response.setReturnCodes((short) 15, (short) 4);

                    setPaySequenceNum(null);           // Set this to null
 
                    if(Trace.isAnyoneTracing())
                    {
                        String debug = "VisaNetPayment Payment authorization received an unexpected return code. \n\t" +
                                       "PRC = " + 15 + "\n\t" +
                                       "SRC = " + 4;
                        Trace.traceErrorOccurred("VisaNet",  debug);
                    }
                    // Remove from the commit point before we commit
                    Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
                    this.pendingOperation = null;

                    break;
                }
            }
        }
        catch(ETillAbortOperation e)
        {
             // unexpected failure
             frameworkPayment.setCurrentState(5);
             frameworkOrder.setCurrentState(saveOrderState);
             response.setReturnCodes(e.getPrimaryRC(), e.getSecondaryRC());

             setPaySequenceNum(null);		// Set this to null

             if(Trace.isAnyoneTracing())
             {
                String s =  "VisaNetPayment Payment authorization received an unexpected return code. \n\t" +
                            "PRC = " + e.getPrimaryRC() + "\n\t" +
                            "SRC = " + e.getSecondaryRC();
                Trace.traceErrorOccurred("VisaNet", s);
             }

             // Remove from the commit point before we commit
             Supervisor.getThreadCommitPoint().addToDeleteList(this.pendingOperation);
             this.pendingOperation = null;

             return;
        }
        finally
        {
             // These always run, including after the early return in the catch block. The payment
             // and order therefore reach the commit point whatever authorize returned.
             Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
             Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
        }
    }

    /**
     * This method is responsible for determining the common AVS code from the AVS
     * result code
     *
     * @param   avsResult   This is the AVS result that has been translated by
     *                      the API
     *
     * @return  The String version of the int which represents the common AVS result
     */
    private String determineCommonAVSCode(String avsResult)
    {
       String commonCode = null;

       if(avsResult != null)
       {
           // Maps the AVS result to a common code: X or Y give 0, A gives 1, W or Z give 2, N
           // gives 3, and any other non-null value gives 4. A null result gives null.
           if(avsResult.equals("X") || avsResult.equals("Y"))
               commonCode = String.valueOf(0);

           else if(avsResult.equals("A"))
               commonCode = String.valueOf(1);

           else if(avsResult.equals("W") || avsResult.equals("Z"))
               commonCode = String.valueOf(2);

           else if(avsResult.equals("N"))
               commonCode = String.valueOf(3);

           else
               commonCode = String.valueOf(4);
       }

       return commonCode;       
    }

    /**
     * This gets the Payment object attached to this transaction
     *
     * @return  The Payment object attached to this transaction
     */
    public Payment getFrameworkPayment()
    {
        return frameworkPayment;
    }

    /**
     * This gets the approvalCode data member
     *
     * @return  The String representation of the approval code
     */
    public String getApprovalCode()
    {
        return approvalCode;
    }

    /**
     * This gets the authResponseCode data member
     *
     * @return  The String representation of the authorization response code
     */
    public String getAuthResponseCode()
    {
        return authResponseCode;
    }

    /**
     * This gets the authResponseText data member
     *
     * @return  The String representation of the authorization response text
     */
    public String getAuthResponseText()
    {
        return authResponseText;
    }

    /**
     * This gets the authSourceCode data member
     *
     * @return  The String representation of the authorization source code
     */
    public String getAuthSourceCode()
    {
        return authSourceCode;
    }

    /**
     * This gets the CVV2ResultCode data member
     *
     * @return  The String representation of the CVV2 result code for
     *          a visa
     */
    public String getCVV2ResultCode()
    {
        return CVV2ResultCode;
    }

    /**
     * This gets the local transaction date data member
     *
     * @return  The String representation of the local transaction date
     */
    public String getLocalTrxDate()
    {
        return localTrxDate;
    }

    /**
     * This gets the local transaction time data member
     *
     * @return  The String representation of the local transaction time
     */
    public String getLocalTrxTime()
    {
        return localTrxTime;
    }

    /**
     * This gets the retrieval ref. num. data member
     *
     * @return  The String representation of the retrieval ref. num.
     */
    public String getRetrievalRefNum()
    {
        return retrievalRefNum;
    }

    /**
     * This gets the transaction ID data member
     *
     * @return  The String representation of the transaction ID
     */
    public String getTransactionID()
    {
        return transactionID;
    }

    /**
     * This gets the ValidationCode data member
     *
     * @return  The String representation of the validation code
     */
    public String getValidationCode()
    {
        return validationCode;
    }

    /**
     * This gets the returnedACI data member
     *
     * @return  The String representation of the ACI returned for
     *          Visa 
     */
    public String getReturnedACI()
    {
        return returnedACI;
    }

    /**
     * This gets the AVS result code data member
     *
     * @return  The String representation of the AVS result code
     */
    public String getAVSResultCode()
    {
        return AVSResultCode;
    }

    /**
     * This gets the common AVS code data member
     *
     * @return  The String representation of the common AVS code
     */
    public String getCommonAVSCode()
    {
        return commonAVSCode;
    }

    /**
     * This gets the trxSequenceNum data member
     *
     * @return  The String representation of the trxSequenceNum
     */
    public String getTrxSequenceNum()
    {
        return trxSequenceNum;
    }

    /**
     * This gets the paySequenceNum data member
     *
     * @return  The Integer representation of the paySequenceNum
     */
    public Integer getPaySequenceNum()
    {
        return paySequenceNum;
    }

    /**
     * This gets the original amount data member.
     */
    public Integer getOriginalAmount()
    {
        return originalAmount;
    }

    /**
     * This gets the payment state data member.
     */
    public int getPaymentState()
    {
        return paymentState;
    }

    /**
     * This gets the PurchaseCardData attached to this payment, if any
     *
     * @return  The PurchaseCardData object, or null if there isn't any
     *          purchase card data for this payment
     */
    public PurchaseCardData getPurchaseCardData()
    {
        return pcData;
    }

    /**
     * This gets the Comm card rsp indicator.
     */
    public Integer getCommCardRspInd()
    {
        return commCardRspInd;
    }

    /**
     * This method sets the approvalCode for this payment
     *
     * @param   value   The String representation of the approval code
     */
    public void setApprovalCode(String value)
    {
       approvalCode = value;
    }

    /**
     * This method sets the authResponseCode for this payment
     *
     * @param   value   The String representation of the authorization response code
     */
    public void setAuthResponseCode(String value)
    {
       authResponseCode = value;
    }

    /**
     * This method sets the authResponseText for this payment
     *
     * @param   value   The String representation of the authorization response text
     */
    public void setAuthResponseText(String value)
    {
       authResponseText = value;
    }

    /**
     * This method sets the authSourceCode for this payment
     *
     * @param   value   The String representation of the authorization source code
     */
    public void setAuthSourceCode(String value)
    {
       authSourceCode = value;
    }

    /**
     * This method sets the CVV2ResultCode for this payment
     *
     * @param   value   The String representation of the CVV2 result Code
     */
    public void setCVV2ResultCode(String value)
    {
       CVV2ResultCode = value;
    }

    /**
     * This method sets the localTrxDate for this payment
     *
     * @param   value   The String representation of the local transaction date
     */
    public void setLocalTrxDate(String value)
    {
       localTrxDate = value;
    }

    /**
     * This method sets the localTrxTime for this payment
     *
     * @param   value   The String representation of the local transaction time
     */
    public void setLocalTrxTime(String value)
    {
       localTrxTime = value;
    }

    /**
     * This method sets the retrievalRefNum for this payment
     *
     * @param   value   The String representation of the retrieval ref number
     */
    public void setRetrievalRefNum(String value)
    {
       retrievalRefNum = value;
    }

    /**
     * This method sets the transactionID for this payment
     *
     * @param   value   The String representation of the transaction ID
     */
    public void setTransactionID(String value)
    {
       transactionID = value;
    }

    /**
     * This method sets the validationCode for this payment
     *
     * @param   value   The String representation of the validation code
     */
    public void setValidationCode(String value)
    {
       validationCode = value;
    }

    /**
     * This method sets the returnedACI for this payment (Visa)
     *
     * @param   value   The String representation of the returnedACI
     */
    public void setReturnedACI(String value)
    {
       returnedACI = value;
    }

    /**
     * This method is responsible for setting the trxSequenceNum 
     *
     * @param   value   The trxSequenceNum extracted from the repsonse
     *
     */
    public void setTrxSequenceNum(String value)
    {
       trxSequenceNum = value;
    }

    /**
     * This method sets the AVS result code for this payment
     *
     * @param   value   The String representation of the AVS result code
     */
    public void setAVSResultCode(String value)
    {
       AVSResultCode = value;
    }

    /**
     * This method sets the Common AVS code for this payment
     *
     * @param   value   The String representation of the common AVS code
     */
    public void setCommonAVSCode(String value)
    {
       commonAVSCode = value;
    }

    /**
     * This method sets the paySequenceNum for this payment
     *
     * @param   value   The Integer representation of the paySequenceNum
     */
    public void setPaySequenceNum(Integer value)
    {
        paySequenceNum = value;
    }

    /**
     * This method sets the original amount for this payment
     *
     * @param   value   The original amount for this payment
     */
    public void setOriginalAmount(Integer value)
    {
        originalAmount = value;
    }

    /**
     * This method sets the payment state for this payment
     *
     * @param   value   The status indicating the payment state (see constants above)
     */
    public void setPaymentState(int value)
    {
        paymentState = value;
    }

    /**
     * This sets the commcardrspind Growth field
     *
     * @param   value   The indicator value to be set
     */
    private void setCommCardRspInd(Integer value)
    {
        commCardRspInd = value;
    }

    /**
     * This sets the commcardrspind Growth field
     *
     * @param   value   This string represents the character value from the 
     *                  purchase card response
     */
    public void setCommCardRspInd(String value)
    {
        // Stores the character code of a one-character value. For example, "Y" becomes 89.
        // Characters above 127 come out negative because of the byte cast. Null, empty and longer
        // values store null.
        if((value != null) && (value.length() == 1))
            commCardRspInd = new Integer((byte)value.charAt(0));
        else
            commCardRspInd = null;
    }

    /**
     * This method provides a String representation of this object
     *
     * @return  String representation of this object
     */
    public String toString()
    {
        // Lists the purchase card data key, not the card data itself.
        return "MerchantName      = " + frameworkPayment.getMerchantName()       + "\n" +
               "OrderNumber       = " + frameworkPayment.getOrderNumber()        + "\n" +
               "TransactionNumber = " + frameworkPayment.getTransactionNumber()  + "\n" +
               "approvalCode      = " + approvalCode       + "\n" +
               "authResponseCode  = " + authResponseCode   + "\n" +
               "authResponseText  = " + authResponseText   + "\n" +
               "authSourceCode    = " + authSourceCode     + "\n" +
               "CVV2ResultCode    = " + CVV2ResultCode     + "\n" +
               "CAVVResultCode    = " + CAVVResultCode     + "\n" +
               "localTrxDate      = " + localTrxDate       + "\n" +
               "localTrxTime      = " + localTrxTime       + "\n" +
               "retrievalRefNum   = " + retrievalRefNum    + "\n" +
               "transactionID     = " + transactionID      + "\n" +
               "validationCode    = " + validationCode     + "\n" +
               "returnedACI       = " + returnedACI        + "\n" +
               "AVSResultCode     = " + AVSResultCode      + "\n" +
               "commonAVSCode     = " + commonAVSCode      + "\n" +
               "paySequenceNum    = " + paySequenceNum     + "\n" +
               "trxSequenceNum    = " + trxSequenceNum     + "\n" +
               "originalAmount    = " + originalAmount     + "\n" + 
               "paymentState      = " + paymentState       + "\n" +
               "PurchaseCardDataKey= " + pcDataKey         + "\n" + 
               "commCardRspInd    = " + commCardRspInd     + "\n";
    }

    /**
     * This method is responsible for retrieving the CAVV Result code from the Authorization Response.
     */
    public String getCAVVResultCode()
    {
       return CAVVResultCode;
    }

    /**
     * This method is responsible for setting the CAVV Result code on a payment.
     */
    public void setCAVVResultCode(String cAVVResultCode)
    {
       CAVVResultCode = cAVVResultCode;
    }
}
