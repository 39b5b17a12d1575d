/*
 * Creates an order request with the fixed token 1200 and stores the given order right after the
 * superclass constructor runs.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.Order;

public class ReceivePaymentRequest extends OrderRequest 
{
    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    public ReceivePaymentRequest(ETillConnection conn, Order order)
    {
        super(1200, conn);
        setOrder(order);
    }

}
