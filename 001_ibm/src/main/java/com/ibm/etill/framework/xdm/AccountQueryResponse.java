/*
 * Holds the accounts that answer an account query: the constructor passes the request to the
 * QueryResponse base and keeps the vector, which getXMLCollection later turns into XML through
 * PSServerAccount.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

public class AccountQueryResponse extends QueryResponse
    implements PaymentAPIConstants {

    private static final String COPYRIGHT = 
        " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    Vector accounts = null;

    public AccountQueryResponse(
        AccountQueryRequest request, Vector accounts)
        throws ETillAbortOperation {
        super(request);
        this.accounts = accounts;
    }

    /**
     * The vector is read when this is called and was not copied at construction, so a null vector
     * throws NullPointerException here.
     */
    protected TXElement getXMLCollection() {
        return PSServerAccount.toXMLAccountCollection(
            accounts.elements());
    }

}
