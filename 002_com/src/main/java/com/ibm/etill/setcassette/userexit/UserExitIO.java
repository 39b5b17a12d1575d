/*
 * Gathers what a native user exit is given about one SET message. The order form copies the order
 * number, account, amount, batch ID and initial payment amount. The batch form copies only the
 * merchant, account and batch ID, so orderNumber stays null, amount stays -1 and authNewAmt stays
 * 0. toString lists every field for tracing.
 */
package com.ibm.etill.setcassette.userexit;

import com.ibm.etill.setcassette.transaction.SETBatch;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETOrder;

/**
 * What a user exit sees of a SET message and its order or batch; an exit may change newBatchID
 * and authNewAmt, which the caller reads back.
 */
public final class UserExitIO
{
  public SETMessageRecord messageRecord;
  public String merchantName;
  public String orderNumber;
  public String accountNumber;
  public short messageType;
  /**
   * Stays -1 for a batch, which carries no amount.
   */
  public int amount = -1;
  public int newBatchID = -1;
  public int authNewAmt;

  public UserExitIO(SETMessageRecord record, SETOrder order)
  {
    messageRecord = record;
    messageType = record.getMessageType();
    merchantName = order.myOrder.getMerchantName();
    orderNumber = order.myOrder.getOrderNumber();
    accountNumber = order.accountNumber();
    amount = order.myOrder.getAmount().getamount();
    newBatchID = order.myOrder.batchID;
    authNewAmt = order.myOrder.initialPaymentAmount;
  }

  public UserExitIO(SETMessageRecord record, SETBatch batch)
  {
    messageRecord = record;
    // A batch exit may be called with no message record, and messageType is then -1.
    messageType = (record == null) ? -1 : record.getMessageType();
    merchantName = batch.merchantName;
    accountNumber = batch.accountNumber;
    newBatchID = batch.batchID;
  }

  public String toString()
  {
    return "UserExitIO: merchant=" + merchantName + " order=" + orderNumber +
      " account=" + accountNumber + " messageType=" + messageType + " amount=" + amount +
      " newBatchID=" + newBatchID + " authNewAmt=" + authNewAmt;
  }
}
