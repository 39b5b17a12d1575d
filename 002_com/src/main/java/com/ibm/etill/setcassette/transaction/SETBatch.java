package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.Archivable;
import com.ibm.etill.archive.Commitable;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Batch;
import com.ibm.etill.payapi.BatchKey;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.payapi.Transaction;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.acquirer.AcquirerBatchOperation;
import com.ibm.etill.setcassette.acquirer.SETAcquirer;
import com.ibm.etill.setcassette.parms.PaymentAPIParms;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;
import com.ibm.etill.setcassette.userexit.UserExit;
import com.ibm.etill.setcassette.userexit.UserExitIO;
import com.ibm.etill.supervisor.Supervisor;
import com.ibm.etill.supervisor.TokenProcessor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * SETBatch contains the batch methods.  It holds an array of 
 * BatchItems and has the methods to create and maintain those 
 * objects.
 */
public final class SETBatch 
    implements Batch, Commitable
{
    // Constants for use in determining and updating batch state
    public static final short BATCH_OPENING          = 0;
    public static final short BATCH_OPEN             = 1;
    public static final short BATCH_PENDING          = 2;
    public static final short BATCH_CLOSING          = 3;
    public static final short BATCH_CLOSED           = 4;

    // Values for batchStatus.
    public static final short BATCH_NOT_YET_BALANCED = 0;
    public static final short BATCH_BALANCED         = 1;
    public static final short BATCH_OUT_OF_BALANCE   = 2;

    // Basic batch operations that are performed against the Acquirer.
    public static final int BATCH_START_OPERATION = 0;
    public static final int BATCH_OPEN_MESSAGE    = 1;
    public static final int BATCH_CLOSE_MESSAGE   = 2;
    public static final int BATCH_TOTALS_MESSAGE  = 3;

    public static final String BATCH    = "ETBATCH";
    public static final String SETBATCH = "ETSETBATCH";
   
    public static final String COL_UNIQUEKEY    = "UNIQUEKEY";
    public static final String COL_MERCHANTNAME = "MERCHANTNAME";
    public static final String COL_ACCOUNTNUMBER= "ACCOUNTNUMBER";
    public static final String COL_BATCHID      = "BATCHID";
    public static final String COL_CURRENTSTATE = "CURRENTSTATE";
    public static final String COL_TIMECREATED  = "TIMECREATED";
    public static final String COL_STATUS       = "STATUS";
    public static final String COL_CLOSEALLOWED = "CLOSEALLOWED";
    public static final String COL_PAYMENTTYPE = "PAYMENTTYPE";

    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
    }

    // Columns that are in the ETBATCH table
    //
    //X UNIQUEKEY     : Unique ID for this batch.
    //X MERCHANTNAME  : Merchant name.
    //X ACCOUNTNUMBER : Currently used account number.
    //X BATCHID       : Batch ID.
    //X CURRENTSTATE  : Status of this batch.
    //X TIMECREATED   : Time batch was created.
    //X STATUS        : Status of batch, balanced/out of balance
    //X CLOSEALLOWED  : Is the merchant allowed to close the batch?
    //X PAYMENTTYPE   : Which payment system cassette is responsible? 
    //
    // and for the ETSETBATCH table:
    //X UNIQUEKEY     : Unique ID for this batch.
    //X CURRENTSTATE  : State of the On-Line Admin.

        /************************************************************************
        *                        SQL STATEMENTS  (START)
        ************************************************************************/

    private static String sqlCreate =
        "INSERT INTO " + ETillArchive.getOwner() + "." + BATCH +
        " ( " + COL_UNIQUEKEY + "," + COL_MERCHANTNAME + "," +
        COL_ACCOUNTNUMBER + "," + COL_BATCHID + "," + COL_CURRENTSTATE + "," +
        COL_STATUS + "," + COL_CLOSEALLOWED + ","+ COL_TIMECREATED + ","
            + COL_PAYMENTTYPE + ")" +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
  
    private static String sqlUpdate =
        "UPDATE " + ETillArchive.getOwner() + "." + BATCH + 
        " SET " + COL_CURRENTSTATE + " = ?, " +
        COL_STATUS + " = ?, " + COL_CLOSEALLOWED + " = ? " +
        " WHERE " + COL_UNIQUEKEY + " = ?";
  
    private static String sqlDelete =
        "DELETE FROM " + ETillArchive.getOwner() + "." + BATCH + 
        " WHERE " + COL_UNIQUEKEY + " = ?";

    private static String sqlCreateSET =
        "INSERT INTO " + ETillArchive.getOwner() + "." + SETBATCH +
        " ( " + COL_UNIQUEKEY + "," + COL_CURRENTSTATE + ")" + 
        "VALUES (?, ?)";
  
    private static String sqlUpdateSET =
        "UPDATE " + ETillArchive.getOwner() + "." + SETBATCH + 
        " SET " + COL_CURRENTSTATE + " = ? WHERE " + 
        COL_UNIQUEKEY + " = ?";
  
    private static String sqlDeleteSET =
        "DELETE FROM " + ETillArchive.getOwner() + "." + SETBATCH + 
        " WHERE " + COL_UNIQUEKEY + " = ?";

        /************************************************************************
        *                        SQL STATEMENTS  (END)
        ************************************************************************/


     // Instance variables of Batch related to live values.
     public String         uniqueKey;     // Unique key to this batch     
     public String         merchantName;   // Merchant Name.
     public String         accountNumber;// Account number.
     public int            batchID;         // Batch ID.
     public int            currentState;    // State of SET batch.
     public short          batchStatus = BATCH_NOT_YET_BALANCED; // Balance status of the batch.
     public Timestamp      timeCreated;

        public Hashtable protocolData;

     // The contents of this batch.
     public Vector content = new Vector();

        // Counters for the merchant's side of the story.
     public short          batchCurrency;       // Batch Currency
     public int            batchAmountExp10;    // Base 10 exponent for whole units

     public int totalMerchantCredits;
     public int merchantCreditAmount;
     public int totalMerchantDebits;
     public int merchantDebitAmount;

     // Commitable data for saves...
     private Vector createList  = new Vector();
     private Vector updateList  = new Vector();
     private Vector deleteList  = new Vector();    

     private Hashtable boundOrders  = new Hashtable();

     // Cassette that owns this Batch.
     private SETCassette  cassette;
     private SETAcquirer acquirer;

     // Current message record and message parms.
     public SETMessageRecord       returnedMessageRecord;
     public ProcessMessageParms    returnedMessageParms;
     public int                    currentAPIOperation;
     public int                    currentFSMToken = 0;
     public PaymentAPIParms        apiparms;
	 public AcquirerBatchOperation currentAcquirerOperation;

        // Used to manage batch creation...
        public boolean newBatch = false;

        // Number of remaining batch admin retries.
        private int retryLimit;

     // Return Code.
     public ReturnCodeStructure returnCode;

     /**
      * SETBatch is the constructor used by restart only.
      */
     private SETBatch()
     {

     }


     /**
      * SETBatch is the constructor used to create new Batch objects.
      */
    public SETBatch(BatchKey batchkey)
        throws ETillAbortOperation
    {
        // Copy the information we need from the key.
        // Generate a key, etc.
        uniqueKey     = Supervisor.getUniqueKey();
        merchantName   = batchkey.getMerchantNumber();
        accountNumber = batchkey.getAccountNumber();
        batchID       = batchkey.getBatchID();

        // Default the state to opening and set the time.
        currentState = BATCH_OPENING;
        // New batches always start in OPENING. openBatch() moves them to OPEN only on a successful
        // response.
        timeCreated  = Order.getTimestamp(
            System.currentTimeMillis()
            );

        // Initialize the object.
        initialize();

            // This flag makes the first addToDatabaseList() call insert the rows rather than
            // update them.
            newBatch = true;
        }


     /**
      * initialize() initializes the SET batch object by looking
      * up pertinent objects.
      */
        private void initialize()
            throws ETillAbortOperation
        {
             // Find my owner cassette.
       cassette = (SETCassette) Supervisor.cassette("SET");
       acquirer = cassette.lookupAcquirer(merchantName, accountNumber);    
     }


      /**
       * Used to flow to the acquirer and open a batch.
       *
       * @return              ReturnCodeStructure for the open operation.
       */
     public synchronized ReturnCodeStructure openBatch()
     {
          // Set the current Acquirer operation.
          // This is the open batch operation.
          currentFSMToken = BATCH_OPEN_MESSAGE;

          // Send a batch open.
          Integer rc = acquirer.sendBatchOpen(this);
          
          // No valid message echo.
          if (rc == null)
              return new ReturnCodeStructure(
                  (short) 1,
                  (short) 1005
                  );
          else
              return processOpenBatchResponse(rc);
     }
  
    private void batchAdminUserExit() {
        UserExit exit = SETCassette.UE;
        if (exit.BatchAdminResponseReceivedFnDefined) {
            UserExitIO transaction =
                new UserExitIO(returnedMessageRecord,this);

            exit.CallBatchAdminResponseReceived(transaction);
            if (Trace.tracing()) Trace.trace(transaction.toString());
        }
    }

    private void destroyBatch() {
            // Release the logical lock on the batch,
            // delete any references...
        Supervisor.releaseBatch(this);
        addToDeleteList(this); 
    }

      /**
       * Used to process the response to an openBatch operation.
       *
       * @return              ReturnCodeStructure for the open operation.
       */
    public synchronized ReturnCodeStructure processOpenBatchResponse(
        Integer token
        )
    {
            // Token 22 means a valid response was received. Within it, baStatus 0 alone marks
            // success at the batch level.
            if (token.intValue() == 22)
            {
                // Check batchAdministrationStatus
                // Open completed successfully. Set status to open 
                if (returnedMessageParms.baStatus == 0)
                {
                    currentState = BATCH_OPEN;
                    addToUpdateList(this);
                }
                else
                {
                    // Something is amiss. 
                    // Log an error and return.
                    destroyBatch();
                    setReturnCode(new ReturnCodeStructure(
                        (short) 15,
                        (short) 1021
                        ));
                                                      
                    Vector vargs = new Vector();

                    vargs.addElement(
                        SETCassette.getMessageString((short)token.intValue())
                        );

                    vargs.addElement(merchantName);
                    vargs.addElement(String.valueOf(batchID));
                    vargs.addElement(
                        "BAStatus = " + String.valueOf(returnedMessageParms.baStatus)
                        );

                    ErrorLog.log(
                        SETCassette.getCassetteResourceID(),
                        "0164", 
                        vargs
                        );
                }
                // The user exit runs for every response that carries token 22, whether baStatus
                // succeeded or not.
                batchAdminUserExit();
            }
            else
            {
                // Error opening a batch.  Release the batch's 
                // logical lock and return.
                destroyBatch();
                setReturnCode(new ReturnCodeStructure(
                    (short) 15,
                    (short) 1020
                    ));
            }

        // Commit whatever is in the lists and kill the lists...
        commit();

        // Check if there is a return code defined in this SETBatch object.
        if (returnCode != null)
            return returnCode;

        // Translate the token result that was passed to us.
        ReturnCodeStructure rc;

        // Any token not listed here raises an exception. A failure that set a return code above
        // has already returned before reaching this switch.
        switch(token.intValue()) {
            case 22:
                rc = new ReturnCodeStructure(
                    (short) 0,
                    (short) 0);
                break;
            case 33:
                                        rc = new ReturnCodeStructure(
                        (short) 15, 
                        (short) 1008
                        );
                        break;
            case 1417:
                rc = new ReturnCodeStructure(
                        (short) 15, 
                        (short) 1001
                        );
                break;
            default:
                throw new ETillCassetteException();
        }

            return rc;
    }


    /**
     * Used to close batched transactions. 
     */
    public void closeBatchedTransactions(Commitable commitable)
    {
            // Define a token to record the clearing
           
          Integer token = new Integer(1415);

          // The Hashtables are used as sets keyed by the objects themselves. An order shared by
          // several items, or a transaction that repeats, is processed only once.
          Hashtable boundorders = new Hashtable();
          Hashtable transactions = new Hashtable();

          Enumeration e = content.elements();
          
          while (e.hasMoreElements())
            {
                BatchItem item = (BatchItem)e.nextElement();
                Order order = null;
                try {
                    order = 
                        PlatformCode.getMyPlatform().myRetrieveOrder
                        (item.merchantName,item.orderNumber);
                } catch (ETillAbortOperation eao) {}

                    if (order == null)
                        throw new ETillCassetteException();

                // The order is bound to the commitable, so commit() or noCommit() releases it
                // later.
                commitable.addToBoundOrders(order);
                boundorders.put(order,order);

                Transaction transaction = null;

                synchronized(order) {
                        // Type 1 is a payment and type 2 a credit. Any other type raises an
                        // exception.
                        switch (item.transactionType) {
                    case 1:
                        transaction = order.getPayment(item.transactionNumber);
                        break;
                    case 2:
                        transaction = order.getCredit(item.transactionNumber);
                        break;
                            default:
                                throw new ETillCassetteException();
                        }

                if (transaction != null) {
                            // Only transactions whose final batch ID matches this batch are
                            // cleared. Items whose final batch is a different one are skipped.
                            if (((SETTransaction) transaction.cassetteTransaction).getFinalBatchID() == batchID)
                                transactions.put(transaction,transaction);
                        }
                }
            }      
            
            Enumeration elist = transactions.elements();
        while (elist.hasMoreElements()) {
                Transaction transaction = (Transaction) elist.nextElement();
                TokenProcessor cassettetran = (SETTransaction)
                transaction.cassetteTransaction;

            commitable.addToUpdateList(transaction);

            try {
                // Token 1415 is fed to each transaction first and then to each order. Any abort
                // becomes an unchecked exception, and nothing is committed here.
                cassettetran.processToken(token);
            } catch (ETillAbortOperation eao) {
                throw new ETillCassetteException();
            }
        }
            
            elist = boundorders.elements();
            while (elist.hasMoreElements()) {
            Order order = (Order) elist.nextElement();
                SETOrder cassetteorder = (SETOrder) order.cassetteOrder;

            commitable.addToUpdateList(order);

              try {
                cassetteorder.processToken(token);
                } catch (ETillAbortOperation eao) {
                    throw new ETillCassetteException();
                }

              }
          }



    /**
     * Used to flow to the acquirer and close a batch.
     * 
     * If the acquirer always requires totals on close, a batch
     * totals request is flowed before the close.
     */
    public synchronized ReturnCodeStructure closeBatch()
    {     
        // The state becomes CLOSING before anything is sent. On failure, the response handlers set
        // it back to OPEN.
        currentState = BATCH_CLOSING;

        if (acquirer.
            acquirerProfile.
            getAlwaysRequestTotalsOnClose()
            )
        {
            currentFSMToken = SETBatch.BATCH_TOTALS_MESSAGE; 

            Integer rc = acquirer.sendBatchTotalsRequest(this);

            ReturnCodeStructure rcs;

            if (rc == null)
                rcs = new ReturnCodeStructure(
                            (short) 1,
                            (short) 1005
                            );
            else
                rcs = processBatchTotalsResponse(rc);

            // If they didn't get the totals properly, quit.
            if (rcs.getPrimaryRC().getReturnCode() != 0)
                return rcs;

            // Everything's all right, proceed to flow a close.
        }

            currentFSMToken = SETBatch.BATCH_CLOSE_MESSAGE;

        // Send a batch close.
        Integer rc = acquirer.sendBatchClose(this);

            // No valid message echo.
            if (rc == null)
                return new ReturnCodeStructure(
                            (short) 1,
                            (short) 1005
                            );
            else
                return processCloseBatchResponse(rc);
    }


      /**
       * Used to process the response to a batch totals request.
       *
       * @return              ReturnCodeStructure for the totals request.
       */
    public synchronized ReturnCodeStructure processBatchTotalsResponse(
        Integer token)
    {
            if (token.intValue() == 22)
            {
                // Check batchAdministrationStatus
                // Totals request completed successfully.
                if (returnedMessageParms.baStatus == 0)
                {
                     // Log the results.
                    Trace.trace(
                        "processBatchTotalsResponse(): Totals received successfully." + "\n"+
                        "          Total Credits:   " + returnedMessageParms.trxCountCredit        + "\n" +
                        "          Credit Amount:   " + returnedMessageParms.trxTotalAmtCredit     + "\n" +
                        "          Credit Currency: " + returnedMessageParms.trxTotalAmtCreditCurrency + "\n" +
                        "          Credit AmtExp10: " + returnedMessageParms.trxTotalAmtCreditAmtExp10 + "\n" +
                        "          Total Debits:    " + returnedMessageParms.trxCountDebit        + "\n" +
                        "          Debit Amount:    " + returnedMessageParms.trxTotalAmtDebit     + "\n" +
                        "          Debit Currency:  " + returnedMessageParms.trxTotalAmtDebitCurrency + "\n" +
                        "          Debit AmtExp10:  " + returnedMessageParms.trxTotalAmtDebitAmtExp10 + "\n"
                        );
                    
                    // Log our side of the story.
                    Trace.trace(
                        "processBatchTotalsResponse(): Local Calculation for comparison.\n"     + 
                        "          Batch Currency:  " + batchCurrency              + "\n" +    
                        "          Batch Exponent:  " + batchAmountExp10            + "\n" +
                        "          Total Credits:   " + totalMerchantCredits       + "\n" +
                        "          Credit Amount:   " + merchantCreditAmount       + "\n" +
                        "          Total Debits:    " + totalMerchantDebits        + "\n" +
                        "          Debit Amount:    " + merchantDebitAmount        + "\n"  
                        );

                    // Verify the acquirer's assertions.
                    // Only check zero case on returnedMessageParms.... 
                        if (
                        (
                                (    totalMerchantCredits == 0
                            && returnedMessageParms.trxTotalAmtCredit == 0
                            )
                        ||        (
                        (returnedMessageParms.trxTotalAmtCreditCurrency == batchCurrency)    &&
                      (returnedMessageParms.trxTotalAmtCreditAmtExp10 == batchAmountExp10)     &&
                            (returnedMessageParms.trxCountCredit               == totalMerchantCredits)    &&
                                (returnedMessageParms.trxTotalAmtCredit         == merchantCreditAmount)
                        )
                        )
                        &&
                        (
                                (    totalMerchantDebits == 0
                            && returnedMessageParms.trxTotalAmtDebit == 0
                            )
                        ||        (            
                          (returnedMessageParms.trxTotalAmtDebitCurrency == batchCurrency)    &&
                      (returnedMessageParms.trxTotalAmtDebitAmtExp10 == batchAmountExp10)     &&
                            (returnedMessageParms.trxCountDebit               == totalMerchantDebits)    &&
                                (returnedMessageParms.trxTotalAmtDebit          == merchantDebitAmount)
                        )
                    )
                    )
                        {
                            // Batch is balanced.
                            batchStatus = BATCH_BALANCED;
                            Trace.trace("Batch balanced.");
                        }
                        else
                        {
                            // Batch is out of balance.
                            currentState = BATCH_OPEN;
                            batchStatus  = BATCH_OUT_OF_BALANCE;
                            Trace.trace("Batch out of balance.");
                                
                            setReturnCode(new ReturnCodeStructure(
                                (short) 15,
                                (short) 1022
                                ));

                            ErrorLog.logError(
                                SETCassette.getCassetteResourceID(),
                                "0165",    
                                null,
                                merchantName,
                                String.valueOf(batchID)
                                );
                        }
                }
                else
                {
                    // Something is amiss. 
                    // Log an error and return.
                    currentState = BATCH_OPEN;
                    // The batch is released but not deleted, because it still exists at the
                    // acquirer.
                    Supervisor.releaseBatch(this);

                    setReturnCode(new ReturnCodeStructure(
                        (short) 15,
                        (short) 1021
                        ));
                                                      
                    Vector vargs = new Vector();

                    vargs.addElement(
                        SETCassette.getMessageString((short)token.intValue())
                        );

                    vargs.addElement(merchantName);
                    vargs.addElement(String.valueOf(batchID));
                    vargs.addElement(
                        "BAStatus = " + String.valueOf(returnedMessageParms.baStatus)
                        );

                    ErrorLog.log(
                        SETCassette.getCassetteResourceID(),
                        "0164", 
                        vargs
                        );
                }

                batchAdminUserExit();
            }
            else
            {
                // Were not able to get totals from the the acquirer.
                // Log an error and return.
                    currentState = BATCH_OPEN;
                setReturnCode(new ReturnCodeStructure(
                    (short) 15,
                    (short) 1020
                    ));
            }

            // Update the batch object. 
            addToUpdateList(this);
      
            // Commit now unless the batch balanced; a balanced batch
            // is committed together with the close that follows.
            if (batchStatus != BATCH_BALANCED)
                commit();

        // Check if there is a return code defined in this SETBatch object.
        if (returnCode != null)
            return returnCode;

        // Translate the token result that was passed to us.
        ReturnCodeStructure rc;

            switch(token.intValue()) {
            case 22:
                rc = new ReturnCodeStructure(
                    (short) 0,
                    (short) 0);
                break;
            case 33:
                                        rc = new ReturnCodeStructure(
                        (short) 15, 
                        (short) 1008
                        );
                        break;
            case 1417:
                rc = new ReturnCodeStructure(
                        (short) 15, 
                        (short) 1001
                        );
                break;
            default:
                throw new ETillCassetteException();
        }

            return rc;
    }


    /**
     * Used to process the response to a closeBatch operation.
     */
    public synchronized ReturnCodeStructure processCloseBatchResponse(
        Integer token
        )
    {
            if (token.intValue() == 22)
            {
                // Check batchAdministrationStatus
                // Close completed successfully. Set status to closed 
                if (returnedMessageParms.baStatus == 0)
                {
                    // The batch must be CLOSED before closeBatchedTransactions() runs. Its
                    // transactions and orders are queued and then written in the same commit as
                    // this batch.
                    currentState = BATCH_CLOSED;
                    Supervisor.releaseBatch(this);
                    closeBatchedTransactions(this);
                }
                else
                {
                    // Something is amiss. 
                    // Log an error and return.
                    currentState = BATCH_OPEN;
                    Supervisor.releaseBatch(this);

                    setReturnCode(new ReturnCodeStructure(
                        (short) 15,
                        (short) 1021
                        ));
                                                      
                    Vector vargs = new Vector();

                    vargs.addElement(
                        SETCassette.getMessageString((short)token.intValue())
                        );

                    vargs.addElement(merchantName);
                    vargs.addElement(String.valueOf(batchID));
                    vargs.addElement(
                        "BAStatus = " + String.valueOf(returnedMessageParms.baStatus)
                        );

                    ErrorLog.log(
                        SETCassette.getCassetteResourceID(),
                        "0164", 
                        vargs
                        );
                }
                batchAdminUserExit();
            }
            else
            {
                currentState = BATCH_OPEN;
                setReturnCode(new ReturnCodeStructure(
                    (short) 15,
                    (short) 1020
                    ));
            }
            
            // Update the batch object. 
            addToUpdateList(this);

            // Commit what is in the lists and kill the lists...
            commit();

        // Check if there is a return code defined in this SETBatch object.
        if (returnCode != null)
            return returnCode;

        // Translate the token result that was passed to us.
        ReturnCodeStructure rc;

            switch(token.intValue()) {
            case 22:
                rc = new ReturnCodeStructure(
                    (short) 0,
                    (short) 0
                        );
                break;
            case 33:
                                        rc = new ReturnCodeStructure(
                        (short) 15, 
                        (short) 1008
                        );
                        break;
            case 1417:
                rc = new ReturnCodeStructure(
                        (short) 15, 
                        (short) 1001
                        );
                break;
            default:
                throw new ETillCassetteException();
        }

            return rc;
    }



      /**
       * Used to add an operation to a batch it the status = open. 
       *
       * @param  token    Integer containing value used to process the token.
       * @param  parms    PaymentAPIParms from the original call.
       * @param  order    SETOrder the operation belongs to.
       *
       * @return              ReturnCode 
     * @exception           ETillAbortOperation
       */
    public ReturnCodeStructure addOperationToBatch(
        Integer            token,
        PaymentAPIParms     parms,
        SETOrder              order
        ) throws ETillAbortOperation
    {
            // Check if the order is locked by another before continuing.    
            ReturnCodeStructure rc;

            synchronized (order.myOrder) {
                // Only an OPEN batch accepts operations. It moves to PENDING while the order token
                // is processed; OPENING, PENDING and any other state raise an exception.
                switch (currentState)
                {
                    case BATCH_OPENING :
                    case BATCH_PENDING :
                        // We should never be here...
                                            throw new ETillCassetteException();
                    case BATCH_OPEN :
                currentState = BATCH_PENDING;
                order.currentOperationBatch = this;
                rc = cassette.processOrderToken(token, parms, order);
                break;
                   default :
                                   throw new ETillCassetteException();
                }
            }
            return rc;
    }


    public void setRetryLimit(int limit) {
        retryLimit = limit;
    }


    /**
     * Each call uses up one retry. It returns false once the limit set by setRetryLimit() reaches
     * 0.
     */
    public boolean retryBatchAdmin() {
        if (retryLimit > 0) {
            retryLimit--;
            return true;
        }
        else
            return false;   
    }


      /**
       * Used to add an BatchItem object to a batch. This method adds
     * the item to the batch array and updates the merchant totals.
       *
       * @param  item        BatchItem object to be added .
     * @exception           ETillAbortOperation
       */
    public void addItem(BatchItem item)
        throws ETillAbortOperation
    {
            // Currency & AmountExp10 are "latched" from the first item.
        if (batchCurrency == 0) {
            batchCurrency    = item.itemCurrency;
            batchAmountExp10 = item.itemAmountExp10;
        }

            if (batchCurrency != item.itemCurrency) {
            ErrorLog.logError(
                SETCassette.getCassetteResourceID(),
                "0717",
                null
                );
            throw new ETillAbortOperation(
                (short) 9,
                (short) 1011
                );
        }

        if (batchAmountExp10 != item.itemAmountExp10) {
            ErrorLog.logError(
                SETCassette.getCassetteResourceID(),
                "0719",
                null
                );
            throw new ETillAbortOperation(
                (short) 9,
                (short) 1012
                );
        }
            
        // Types 8 and 12 add one credit and types 16 and 18 add one debit. Types 14 and 18 add
        // their amount and take one from the count only when itemAmount is 0. Any other msgType is
        // stored without touching the totals.
        switch (item.msgType) {
            case 8:
            case 12:
                totalMerchantCredits++;
                merchantCreditAmount += item.creditAmount;
                break;
            case 14:
                if (item.itemAmount == 0)
                    totalMerchantCredits--;
                merchantCreditAmount += item.creditAmount;
                break;
            case 16:
                totalMerchantDebits++;
                merchantDebitAmount += item.debitAmount;
                break;
            case 18:
                if (item.itemAmount == 0)
                    totalMerchantDebits--;
                merchantDebitAmount += item.debitAmount;
                break;
        }

            // Add the item to the batch item Vector.
            content.addElement(item);
    }


    /**
     * Add this batch to the create or update list...
     */
    public void addToDatabaseList() {
        // newBatch makes the first save an insert; every save after that is an update.
        if (newBatch) {
            addToCreateList(this);
            newBatch = false;
        }
        else {
            addToUpdateList(this);
        }
    }


    /**
     * The value is stored as CLOSEALLOWED: 0 when the acquirer controls the batch, 1 otherwise.
     */
    private short closeAllowed() {
        if (acquirer.acquirerProfile.getAcquirerControlsBatch()) 
            return 0;
        else
            return 1;
    }


    /**
    * Used restore all of the batches...
     *
     * @return                Vector of SETBatches.
     *
     * @exception             ETillCassetteException
     */
    public static Vector retrieveBatches()
    throws ETillCassetteException
    {    
        Vector vbatch = new Vector();

        // Only batches that are not CLOSED are reloaded. Reading ETSETBATCH first gives only the
        // key and state; the rest comes from ETBATCH.
        String retrieveBatchSQL =
            "SELECT * FROM " + ETillArchive.getOwner() + "." + SETBATCH +
            " WHERE " + COL_CURRENTSTATE + " <> " + BATCH_CLOSED;

        synchronized(ETillArchive.archiveLock) {
            ETillArchive archive = new ETillArchive();
            try {
                ResultSet rs = archive.beginQuery(retrieveBatchSQL);

                // Create some pigeonholes for all the batches we scarf up...
                while (rs.next()) {
                    // The private constructor skips initialize(), so cassette and acquirer stay
                    // unset until the loop below.
                    SETBatch batch = new SETBatch();

                    batch.uniqueKey     = rs.getString(COL_UNIQUEKEY);

                    batch.currentState   = rs.getInt(COL_CURRENTSTATE);
                    vbatch.addElement(batch);
                }
            } catch (SQLException se) {
                // Log error and kill the boot process.

                // Load up the vars...
                Vector vargs = new Vector();

                vargs.addElement(SETBATCH);
                vargs.addElement(se.toString());

                ErrorLog.log(
                    ETill.RB_ID,
                    "0469",
                    vargs
                    );

                    throw 
                    new ETillCassetteException(
                        "SQL exception while reading "+SETBATCH, 0
                        );
            }
            finally {
                try {
                    archive.endQuery();
                }
                catch (Exception e) {
                    // Load up the vars...
                    Vector vargs = new Vector();

                    vargs.addElement(SETBATCH);

                    vargs.addElement(e.toString());
                    ErrorLog.log(
                        ETill.RB_ID,
                        "0469",
                        vargs 
                        );

                    throw 
                    new ETillCassetteException(
                        "SQL exception while reading "+SETBATCH, 0
                        );
                }
            }
        }

        // We have to go through some pretty contorted stuff to get
        // the batch to properly restart itself.
      
        try {
            Enumeration e = vbatch.elements();

            while (e.hasMoreElements()) {
                SETBatch batch = (SETBatch) e.nextElement();

                // Get, if you will, the data from the generic batch...
                batch.retrieveGenericBatch();

                // Find the cassette and acquirer
                batch.initialize();
            }
        }
        catch (ETillAbortOperation eao) {
                    throw 
                        new ETillCassetteException(
                            "SQL exception while retrieving SET batches", 0
                            );
        }

        // Iterate through all the items in the batches and
        // reinsert them into the batches.
        Enumeration e = vbatch.elements();

        // Items are reloaded only after every batch has been initialized.
        while (e.hasMoreElements())
            BatchItem.retrieveBatchItems((SETBatch)e.nextElement());

        // The batch objects should be in memory at this point.
        return vbatch;
    }


    /**
     * Reads the generic ETBATCH row of this batch.
     */
    private void retrieveGenericBatch()
        throws ETillAbortOperation
    {
        String retrieveBatchSQL =
            "SELECT * FROM " + ETillArchive.getOwner() + "." + BATCH +
            " WHERE " + COL_UNIQUEKEY + " = '" + 
            uniqueKey + "'";

            String PaySysType = null;

        synchronized(ETillArchive.archiveLock) {
            ETillArchive archive = new ETillArchive();
            try {
                ResultSet rs = archive.beginQuery(retrieveBatchSQL);

            if (rs.next()) {
                        merchantName   = rs.getString(COL_MERCHANTNAME);
                        accountNumber  = rs.getString(COL_ACCOUNTNUMBER);
    
                batchID       = rs.getInt(COL_BATCHID);
    
                        currentState   = rs.getInt(COL_CURRENTSTATE);
                        // The state read from ETBATCH overwrites the one already read from
                        // ETSETBATCH.
                        batchStatus    = rs.getShort(COL_STATUS);
    
                timeCreated    = rs.getTimestamp(COL_TIMECREATED); 
            
                        PaySysType     = rs.getString(COL_PAYMENTTYPE);

            if (Trace.tracing())
                                Trace.trace("PaySysType: " + PaySysType);
            }
                else {
                    // Load up the vars...
                    Vector vargs = new Vector();

                    vargs.addElement(uniqueKey);
                    vargs.addElement(BATCH);

                    ErrorLog.log(
                        SETCassette.getCassetteResourceID(),
                        "0160",
                        vargs
                        );

                    // A missing ETBATCH row fails the restart of every batch, not just this one.
                    throw 
                    new ETillAbortOperation(
                    (short) 14, (short) 0
                        );
                }
            } catch (SQLException se) {
                // Load up the vars...
            Vector vargs = new Vector();

            vargs.addElement(BATCH);
                vargs.addElement(se.toString());
    
                ErrorLog.log(
                    ETill.RB_ID,
                    "0469",
                    vargs
                    );

                    throw 
                    new ETillAbortOperation(
                    (short) 14, (short) 0
                        );
            }
            finally {
                try {
                    archive.endQuery();
                }
                catch (Exception e) {
                    // Load up the vars...
                    Vector vargs = new Vector();

                    vargs.addElement(BATCH);

                    vargs.addElement(e.toString());
                    ErrorLog.log(
                        ETill.RB_ID,
                        "0469",
                        vargs 
                        );

                    throw 
                    new ETillAbortOperation(
                    (short) 14, (short) 0
                        );
                }
            }
        }
    }


        public void createRecord(Connection connection)
            throws ETillAbortOperation
        {
            try {    
                // The parameter order must match the column list in sqlCreate. The payment type is
                // always written as "SET".
                int paramcount = 1;
    
                PreparedStatement pstmt = connection.
                    prepareStatement(sqlCreate);
    
                pstmt.clearParameters();
    
                pstmt.setString(paramcount++, uniqueKey);     
                pstmt.setString(paramcount++, merchantName);     
                pstmt.setString(paramcount++, accountNumber);
                pstmt.setInt   (paramcount++, batchID);
                pstmt.setInt   (paramcount++, currentState);   
                pstmt.setShort (paramcount++, batchStatus); 
                pstmt.setShort (paramcount++, closeAllowed()); 
                pstmt.setTimestamp(paramcount++, timeCreated); 
                pstmt.setString(paramcount++, "SET"); 
    
                // Trace the transaction.
                if (Trace.tracing())
                    Trace.trace("Batch createRecord():\n" + sqlCreate + "\n" + toString());
    
                // Create the batch.
                pstmt.executeUpdate();

                // Close the statement.
                pstmt.close();

                // Each batch is stored as a generic ETBATCH row and an ETSETBATCH row under the
                // same key. Both are written on one connection so they commit together.
                int paramcount2 = 1;
    
                PreparedStatement pstmt2 = connection.
                    prepareStatement(sqlCreateSET);
    
                pstmt2.clearParameters();
    
                pstmt2.setString(paramcount2++, uniqueKey);     
                pstmt2.setInt   (paramcount2++, currentState);   
    
                // Trace the transaction.
                if (Trace.tracing())
                    Trace.trace("SETBatch createRecord():\n" + sqlCreateSET + "\n" + toString());
    
                // Create the batch.
                pstmt2.executeUpdate();

                // Close the statement.
                pstmt2.close();
            }
            catch (SQLException se) {
                ErrorLog.logError(
                    SETCassette.getCassetteResourceID(),
                    "0202",
                    se, 
                    accountNumber, 
                    merchantName,
                    se.toString()
                    );

                throw new ETillAbortOperation(
                    (short) 14, (short) 0
                    );       
            }
        }    


        public void updateRecord(Connection connection)
            throws ETillAbortOperation 
        {
            try {    
                PreparedStatement pstmt = connection.
                    prepareStatement(sqlUpdate);
    
                int paramcount = 1;
    
                pstmt.clearParameters();
    
                // The order must match sqlUpdate: state, status and close flag, then the key in
                // the WHERE clause.
                pstmt.setInt   (paramcount++, currentState);
                pstmt.setShort (paramcount++, batchStatus);
                pstmt.setShort (paramcount++, closeAllowed());
                pstmt.setString(paramcount++, uniqueKey);
    
                // Trace the transaction.
                if (Trace.tracing())
                    Trace.trace("Batch: updateRecord():\n" + sqlUpdate + "\n" + toString());
    
                // Execute the sql statement.
                pstmt.executeUpdate();

                // Close the statement.
                pstmt.close();

                PreparedStatement pstmt2 = connection.
                    prepareStatement(sqlUpdateSET);
    
                int paramcount2 = 1;
    
                pstmt2.clearParameters();
    
                pstmt2.setInt   (paramcount2++, currentState);
                pstmt2.setString(paramcount2++, uniqueKey);
    
                // Trace the transaction.
                if (Trace.tracing())
                    Trace.trace("SETBatch: updateRecord():\n" + sqlUpdateSET + "\n" + toString());
    
                // Execute the sql statement.
                pstmt2.executeUpdate();

                // Close the statement.
                pstmt2.close();
            }

            catch(SQLException se) {
                ErrorLog.logError(
                    SETCassette.getCassetteResourceID(),
                    "0203",
                    se, 
                    accountNumber, 
                    merchantName,
                    se.toString()
                    );

                 throw new ETillAbortOperation(
                    (short) 14, (short) 0
                    );
            }
        }


        public void deleteRecord(Connection connection)
            throws ETillAbortOperation
        {    
            try {
                // Both rows of the batch are deleted by uniqueKey.
                PreparedStatement pstmt = connection.
                    prepareStatement(sqlDelete);
    
                int paramcount = 1;
    
                pstmt.clearParameters();
                pstmt.setString(paramcount++, uniqueKey);
    
                // Trace the transaction.
                if (Trace.tracing())
                    Trace.trace("Batch: deleteRecord():\n" + sqlDelete + "\n" + toString());
    
                // Execute the sql statement.
                pstmt.executeUpdate();

                // Close the statement.
                pstmt.close();

                PreparedStatement pstmt2 = connection.
                    prepareStatement(sqlDeleteSET);
    
                int paramcount2 = 1;

                pstmt2.clearParameters();
                pstmt2.setString(paramcount2++, uniqueKey);
    
                // Trace the transaction.
                if (Trace.tracing())
                    Trace.trace("SETBatch: deleteRecord():\n" + sqlDeleteSET + "\n" + toString());
    
                // Execute the sql statement.
                pstmt2.executeUpdate();

                // Close the statement.
                pstmt2.close();
        }
        catch (SQLException se) {
            ErrorLog.logError(
                    ETill.RB_ID,
                    "0203",
                    se, 
                    accountNumber, 
                    merchantName,
                    se.toString()
                    );

                throw new ETillAbortOperation(
                    (short) 14, (short) 0
                    );       
            }
        }



    public void addToCreateList(Archivable archivable)
    {
        if (archivable == null) 
            throw new ETillCassetteException();

        // An object already queued for deletion cannot be created again in the same unit of work.
        if (deleteList.contains(archivable))
            throw new ETillCassetteException();

        // Create replaces update: a new row is inserted with current values, so a pending update
        // for it would be redundant.
        updateList.removeElement(archivable);

        if (!createList.contains(archivable))
            createList.addElement(archivable);
    }


    public void addToUpdateList(Archivable archivable)
    {
        if (archivable == null) 
            throw new ETillCassetteException();

        if (deleteList.contains(archivable))
            throw new ETillCassetteException();
 
        // An object already queued for create needs no update, because the insert writes its
        // current values. An object queued twice is written only once.
        if (!createList.contains(archivable) &&
            !updateList.contains(archivable)
            )
            updateList.addElement(archivable);
    }


    public void addToDeleteList(Archivable archivable)
    {
        if (archivable == null) 
            throw new ETillCassetteException();

        // An object queued for create or update cannot also be deleted. For that reason
        // destroyBatch() must run before anything queues this batch for update.
        if (createList.contains(archivable))
            throw new ETillCassetteException();   
            
        if (updateList.contains(archivable)) 
            throw new ETillCassetteException();

        deleteList.addElement(archivable);
    }

    public void addToBoundOrders(Order order) {
        boundOrders.put(order,order);
    }

    /**
     * Releasing the orders here undoes the binding made through addToBoundOrders() during
     * closeBatchedTransactions().
     */
    private void flushLists() {
        createList.removeAllElements();
        updateList.removeAllElements();
        deleteList.removeAllElements();

        Enumeration e = boundOrders.elements();

        while (e.hasMoreElements())
            Supervisor.releaseOrder((Order)e.nextElement());

        boundOrders.clear();
    }


    public void commit() {
        try {
            // Nothing is opened when all three lists are empty, but the finally block still
            // flushes them and releases the bound orders.
            if (createList.size() +                    
                updateList.size() +
                deleteList.size() != 0)
            synchronized (ETillArchive.archiveLock) {
                ETillArchive archive = new ETillArchive();
 
                Connection connection = null;

                try {
                    connection = archive.beginTransaction();
  
                    Enumeration e;
    
                    // The order is create, then update, then delete, all on one connection. A
                    // failure in any record rolls back the whole transaction.
                    for (e = createList.elements();
                        e.hasMoreElements();
                        ((Archivable)e.nextElement())
                        .createRecord(connection)
                        );

                    for (e = updateList.elements();
                        e.hasMoreElements();
                        ((Archivable)e.nextElement())
                        .updateRecord(connection)
                        );

                    for (e = deleteList.elements();
                        e.hasMoreElements();
                        ((Archivable)e.nextElement())
                        .deleteRecord(connection)
                        );

                    archive.commitAndCloseTransaction(connection);
                } catch (ETillAbortOperation eao) {
                    try {
                        if (connection != null)
                            archive.rollbackAndCloseTransaction(connection);
                    } catch (ETillAbortOperation error) {}
    
                    // A rollback that fails is ignored. The rethrown exception reports the
                    // original failure.
                    throw new ETillCassetteException(
                        "Failure establishing database connection.");
                }
            }
        }
        finally {
            // The lists are cleared and bound orders released whether or not the commit succeeded,
            // so a failed commit leaves nothing queued for a retry.
            flushLists();
        }
    }


    public void noCommit() {
        flushLists();
    }


    // Returns the cassette that owns this batch.
    public Cassette cassette() {
        return cassette;
    }


    /**
     * getMerchantName() returns the merchant name for this batch
     *
     * @return                String containing merchant name.
     */
    public String getMerchantName()
    {
        return merchantName;
    }


    /**
     * getAccountNumber() returns the account id for this batch
     *
     * @return                String containing account number.
     */
    public String getAccountNumber()
    {
        return accountNumber;
    }


    /**
     * getBatchID() returns the batchid for this batch
     *
     * @return                int containing batch id.
     */
    public int getBatchID()
    {
        return batchID;
    }


    /**
     * getAcquirerControlsBatch() get an acquirer profile value
     *
     * @return    boolean containing true if acquirer controls batch, 
     *                    false otherwise.
     */
    public boolean getAcquirerControlsBatch()
    {
        return acquirer.acquirerProfile.getAcquirerControlsBatch();
    }

    /**
     * getReturnCode() returns the return code for the current operation
     *
     */
    public ReturnCodeStructure getReturnCode()
    {
        return returnCode;
    }

    /**
     * setReturnCode() sets the return code for the current operation
     *
     *
     * @param rc    The returnCode for the current operation. Will only
     *               set the first return code for this operation.
     */
    public void setReturnCode(ReturnCodeStructure rc)
    {
        // Only the first return code set during an operation is kept. Later calls are ignored
        // until resetReturnCode() clears it, so the earliest failure is what the caller sees.
        if (returnCode == null)
            returnCode = rc;
    }

    /**
     * resetReturnCode() resets the return code for the current operation
     *
     */
    public void resetReturnCode()
    {
        returnCode = null;
    }
}
