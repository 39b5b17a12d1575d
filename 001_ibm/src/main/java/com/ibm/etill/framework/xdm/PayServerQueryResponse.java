package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.xml.parser.TXElement;

/**
 * This is the object that is given back to the payment handler that
 * expresses the results of a pay server query.
 *
 */
public class PayServerQueryResponse extends QueryResponse implements PaymentAPIConstants {
    private static final String COPYRIGHT =
       " Licensed Materials - Property of Northwind Systems "
     + "(c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   "
     + "US Government Users Restricted Rights - Use, duplication or  "
     + "disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.";


    PSServerPayServer payServer;
    /**
     * Create an instance of the PayServerQueryResponse class.
     * @param request A reference to the payment request.
     * @param payServer the pay server that will be returned in the response.
     */
    public PayServerQueryResponse(PayServerQueryRequest request, PSServerPayServer payServer) throws ETillAbortOperation {
        super(request);
        // The inherited command counters are copied into the pay server before it is stored, so
        // the XML includes them.
        payServer.setPerfData(orderCmdCounter, paymentCmdCounter, adminCmdCounter, queryCmdCounter);
        this.payServer = payServer;
    }

    /**
     * Get the XML collection that contains all of the objects that were
     * returned as a result of this operation.  This method is overriden
     * because the format of the XML document for this response is different
     * from the other query operations.
     * @return The collection of XML objects
     */
    protected TXElement getXMLCollection() {
        // Overridden so the XML is built from the single pay server object.
        return PSServerPayServer.toXMLPayServer(payServer);
    }
}
