package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * This class is used to deliver a REFUND request for a credit to the
 * cassette; the refund is added to a batch of the order's account.
 */
public class RefundRequest extends PaymentTransactionRequest
{
   static final long serialVersionUID = -7874118400913496716L;

   public RefundRequest(ETillConnection connection,
                        Credit credit,
                        Amount amount,
                        String batchNumber,
                        ParameterTable frameworkKeywords,
                        ParameterTable protocolData)
                        throws ETillAbortOperation
   {
      // Same as DepositRequest except code 1203 and a Credit in place of a Payment.
      super(1203, connection, credit, amount, true, batchNumber,
            frameworkKeywords, protocolData);
   }
}
