/*
 * Abstract base for cassette-specific protocol requests, the type Cassette.createProtocolRequest
 * returns; it holds an order and requires each subclass to report the order number and merchant
 * name.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.Order;

public abstract class ProtocolRequest extends CassetteRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    private Order order;

    public ProtocolRequest(int token, ETillConnection connection) {
        super(token, connection);
    }

    public final void setOrder(Order value) {
        order = value;
    }

    public final Order getOrder() {
        return order;
    }

    public abstract java.lang.String getOrderNumber();
    public abstract java.lang.String getMerchantName();

}
