/*
 * Creates an order request that always carries token 1209 and stores the order passed in at
 * construction time.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.Order;

public class AcceptPaymentRequest extends OrderRequest 
{
    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    public AcceptPaymentRequest(ETillConnection connection, Order order)
    {
        super(1209, connection);
        setOrder(order);
    }

}
