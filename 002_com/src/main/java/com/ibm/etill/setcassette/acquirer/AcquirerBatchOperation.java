/*
 * Represents a batch administration operation of the SET acquirer so that it can be stored in the
 * acquirer operations table and recovered from it. It only fills the inherited fields; storing and
 * reading rows is done by AcquirerOperation.
 */
package com.ibm.etill.setcassette.acquirer;

import com.ibm.etill.payapi.Batch;
import com.ibm.etill.setcassette.parms.PaymentAPIParms;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.supervisor.Supervisor;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Payment API Administration (batch) operation
 * for the SET acquirer cassette.
 */
public final class AcquirerBatchOperation extends AcquirerOperation
{
  private static String Copyright()
  {
    return " (c) Copyright Acme Software 1997, 1998.";
  }

  protected AcquirerBatchOperation()
  {
  }

  /**
   * Gets a fresh unique key, takes the merchant and account from the batch, and fixes the type as
   * BatchAdminType. orderNumber and transactionNumber stay null, so createRecord binds them as SQL
   * NULL.
   */
  public AcquirerBatchOperation(Batch eZBatch,
    PaymentAPIParms parms, Hashtable protocoldata, int command, int fsmToken, short op_state, 
    Timestamp activationTime,
    SETMessageRecord setRequestMessage, byte PDU[])
  {
    uniqueKey = Supervisor.getUniqueKey();
    state = op_state;
    merchantName = eZBatch.getMerchantName();
    accountNumber = eZBatch.getAccountNumber();
    transactionType = BatchAdminType;
    paymentapiparms = parms;
    this.protocoldata = protocoldata;
    token = command;
    FSMToken = fsmToken;
    this.activationTime = activationTime;
    this.setRequestMessage = setRequestMessage;
    this.PDU = PDU;
  }
}
