package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;

/**
 * This class is used to deliver an APPROVEREVERSAL request for a payment
 * to the cassette.  No cassette reads splitAllowed,
 * so it is not kept.
 */
public class ApproveReversalRequest extends PaymentTransactionRequest
{
   static final long serialVersionUID = -3095587136826474390L;

   /**
    * splitAllowed is accepted but never used.
    */
   public ApproveReversalRequest(ETillConnection connection,
                                 Payment payment,
                                 Amount amount,
                                 boolean splitAllowed,
                                 ParameterTable frameworkKeywords,
                                 ParameterTable protocolData)
                                 throws ETillAbortOperation
   {
      // 1204 is the command code. With false and null, the account is never locked and no batch
      // number is passed.
      super(1204, connection, payment, amount, false, null,
            frameworkKeywords, protocolData);
   }
}
