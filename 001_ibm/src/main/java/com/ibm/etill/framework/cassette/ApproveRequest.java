package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;

/**
 * This class is used to deliver an APPROVE request for a payment to the
 * cassette.  With the deposit flag on, the payment is also deposited, so
 * the request is then a batch operation.  No cassette reads
 * splitAllowed, so it is not kept.
 */
public class ApproveRequest extends PaymentTransactionRequest
{
   static final long serialVersionUID = 6172334859063125846L;

   private boolean depositFlag;

   public ApproveRequest(ETillConnection connection,
                         Payment payment,
                         Amount amount,
                         boolean splitAllowed,
                         boolean depositFlag,
                         String batchNumber,
                         ParameterTable frameworkKeywords,
                         ParameterTable protocolData)
                         throws ETillAbortOperation
   {
      // 1201 is the command code. depositFlag is passed on as the lock argument, so only a deposit
      // locks the account, and the batch number goes with it.
      super(1201, connection, payment, amount, depositFlag, batchNumber,
            frameworkKeywords, protocolData);
      // getDepositFlag answers from this field.
      this.depositFlag = depositFlag;
   }

   public boolean getDepositFlag()
   {
      return depositFlag;
   }
}
