package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;

/**
 * This class is used to deliver a DEPOSIT request for a payment to the
 * cassette; the deposit is added to a batch of the order's account.
 */
public class DepositRequest extends PaymentTransactionRequest
{
   static final long serialVersionUID = 2213585093779408247L;

   public DepositRequest(ETillConnection connection,
                         Payment payment,
                         Amount amount,
                         String batchNumber,
                         ParameterTable frameworkKeywords,
                         ParameterTable protocolData)
                         throws ETillAbortOperation
   {
      // Request code 1202 with the caller's batch number. RefundRequest has the same shape but
      // takes a Credit and code 1203.
      super(1202, connection, payment, amount, true, batchNumber,
            frameworkKeywords, protocolData);
   }
}
