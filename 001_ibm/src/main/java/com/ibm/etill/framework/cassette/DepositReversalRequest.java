package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;

/**
 * This class is used to deliver a deposit reversal request
 * to a Supervisor work queue.  
 */
public class DepositReversalRequest extends PaymentTransactionRequest 
{
	static final long serialVersionUID = 8537165204761054795L;

   /**
    * This constructor is called to instantiate a deposit reversal
    * request for the specified payment, with a zero amount in the
    * currency and exponent of the payment's order.
    */
   
   public DepositReversalRequest(ETillConnection connection,
   							        Payment payment,
   							        ParameterTable frameworkKeywords,
   							        ParameterTable protocolData)
   							        throws ETillAbortOperation

	{
       // The amount is zero, in the currency and decimal exponent of the order's amount; for
       // example, an order in a currency with exponent 2 yields a reversal amount of 0 with
       // exponent 2.
       super(1205, 
          	 connection, payment, 
             new Amount(payment.getOrder().getAmount().
			        getCurrency(),
					0, 
					payment.getOrder().getAmount().
					getAmountExp10()),
             true,
			 null, 
             frameworkKeywords, protocolData);
   }
}
