package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.Transaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base class for all Payment API transaction requests. This class provides
 * access for the platform to the Payment/Credit object ID, and the Amount of
 * money for which the transaction applies.
 */
public class PaymentTransactionRequest extends OrderRequest
{
  private static String Copyright()
  {
    return " Licensed Materials - Property of ExampleCo " +
      "(c) Copyright ExampleCo 1997, 2001.  All Rights Reserved.   " +
         "US Government Users Restricted Rights - Use, duplication or  " + 
              "disclosure restricted by GSA ADP Schedule Contract " +
                             "with ExampleCo.";
  }
  /**
   * Changing this value makes requests serialized by the other end of the connection unreadable.
   */
  static final long serialVersionUID=8273586332962927677L;
  /**
   * Both fields are written and rebuilt only by writeObject and readObject below. The transaction
   * is sent as a type code plus its number, then looked up again in the receiving side's Order.
   */
  private Transaction transaction = null; // to be set on construction and when
                                          //   object is deserialized
  private Amount amount = null; // to be set on construction and when object
                                //   is deserialized

  /**
   * Fully-initializing constructor for a PaymentTransactionRequest. All fields
   * are passed at construction. The Order object is taken from the transaction.
   * 
   * @param token The protocol message token associated with the cassette request
   * @param connection The communications connection over which the cassette operation 
   *                    protocol messages flow
   * @param transaction The Payment or Credit object, a component of an Order object,
   *                     that is the object of the operation request
   * @param amount The amount of money for which the transaction applies
   * @param batchOperation If true, the request is a batch operation
   * @param batchNumber The batch number of the Account, if the request is a batch
   *                    operation
   * @param frameworkKeywords The ParameterTable object that contains framework
   *                           keywords
   * @param protocolData Any protocol specific data
   * @throws ETillAbortOperation Thrown if a serious protocol or communications failure occurs
   */  
  protected PaymentTransactionRequest(int token, ETillConnection connection,
                                      Transaction transaction, Amount amount,
                                      boolean batchOperation, String batchNumber,
                                      ParameterTable frameworkKeywords,
                                      ParameterTable protocolData)
                                      throws ETillAbortOperation
  {
    // The Order handed to the superclass comes from the transaction, so transaction must not be
    // null here. readObject later resolves the transaction number against this same Order.
    super(token, connection, transaction.getOrder(), batchOperation, batchNumber,
          frameworkKeywords, protocolData);
    this.transaction = transaction;
    this.amount = amount;
  }
  
  /**
   * (For cassette private (stack-side) use) Returns the amount of money for
   * which the transaction applies.
   *
   * @return The transaction amount
   */
  public final Amount getAmount()
  {
    return amount;
  }
  
  /**
   * (For cassette private (stack-side) use) Returns the Transaction object, a
   * Payment or Credit object, a component of an Order object, that is the
   * object of the operation request.
   * 
   * @return The Payment or Credit object
   */
  public final Transaction getTransaction()
  {
    return transaction;
  }
  
  /**
   * Type codes are written as the first int of the serialized form. Both ends of the connection
   * must agree on these values.
   */
  private final int TRANSACTION_TYPE_NONE = 0;
  private final int TRANSACTION_TYPE_PAYMENT = 1;
  private final int TRANSACTION_TYPE_CREDIT = 2;

  // Methods to support serialization of the cassette request across the
  //   protocol connection
  
  private void writeObject(ObjectOutputStream out) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PaymentTransactionRequest.writeObject");
    try
    {
      if (transaction == null)
        out.writeInt(TRANSACTION_TYPE_NONE);
      // The write order must match readObject exactly: the type int, then the transaction number,
      // then an amount presence flag, then the Amount object.
      if (transaction instanceof Payment)
        out.writeInt(TRANSACTION_TYPE_PAYMENT);
      else
      if (transaction instanceof Credit)
        out.writeInt(TRANSACTION_TYPE_CREDIT);
      else
        throw new ETillFrameworkException(
          "PaymentTransactionRequest.writeObject: invalid Transaction type");
      // Only the transaction number crosses the connection, not the Payment or Credit object
      // itself.
      if (transaction != null)
        out.writeUTF(transaction.getTransactionNumber());
      // The presence flag lets a null amount come back as null instead of being read as an object.
      if (amount != null)
      {
        out.writeBoolean(true);
        out.writeObject(amount);
      }
      else
        out.writeBoolean(false);
    }
    catch(IOException e)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPF", "PaymentTransactionRequest.writeObject: Exception: " + e.toString());
      // An I/O failure aborts the whole operation. The cause is recorded only in the trace.
      throw new ETillAbortOperation();
    }
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "PaymentTransactionRequest.writeObject");
  }
  
  private void readObject(ObjectInputStream in) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PaymentTransactionRequest.readObject");
    try
    {
      // Fields are read back in the order writeObject wrote them.
      int trxType = in.readInt();
      // The Order is superclass state, so it must already be restored here. Without it the
      // transaction number cannot be resolved.
      if (getOrder() == null)
        throw new ETillFrameworkException(
          "PaymentTransactionRequest.readObject: missing Order object");
      String trxNumber = null;
      if (trxType != TRANSACTION_TYPE_NONE)
      {
        trxNumber = in.readUTF();
        if (trxType == TRANSACTION_TYPE_PAYMENT)
        {
          // Whatever the Order returns for this number is stored as the transaction, with no
          // further check.
          Payment payment = getOrder().getPayment(trxNumber);
          transaction = payment;
        }
        else
        if (trxType == TRANSACTION_TYPE_CREDIT)
        {
          Credit credit = getOrder().getCredit(trxNumber);
          transaction = credit;
        }
        else
          throw new ETillFrameworkException(
            "PaymentTransactionRequest.readObject: invalid Transaction type: " +
              trxType);
      }
      // When the flag is false, amount keeps its initial null.
      if (in.readBoolean())
        amount = (Amount) in.readObject();
    }
    catch(IOException e)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPF", "PaymentTransactionRequest.readObject: Exception: " + e.toString());
      throw new ETillAbortOperation();
    }
    catch(ClassNotFoundException e)
    {
      // This arises when the class of the serialized Amount cannot be loaded on this side.
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPF", "PaymentTransactionRequest.readObject: Exception: " + e.toString());
      throw new ETillAbortOperation();
    }
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "PaymentTransactionRequest.readObject");
  }
}
