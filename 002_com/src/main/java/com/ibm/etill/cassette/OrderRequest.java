/*
 * Adds an order to the API request so that subclasses such as ReceivePaymentRequest,
 * AcceptPaymentRequest and PaymentTransactionRequest carry it; the order stays null until setOrder
 * is called.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.Order;

public class OrderRequest extends APIRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    private Order order;

    public OrderRequest(int request_ID, ETillConnection conn)
    {
        super(request_ID, conn);
    }

    public final void setOrder(Order value) {
        order = value;
    }

    public final Order getOrder() {
        return order;
    }

}
