/*
 * Holds the cassettes that answer a cassette query: the constructor passes the request to the
 * QueryResponse base and keeps the vector, which getXMLCollection later turns into one XML element
 * through PSServerCassette.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

public class CassetteQueryResponse extends QueryResponse
    implements PaymentAPIConstants {

    private static final String COPYRIGHT = 
        " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    Vector cassettes = null;

    public CassetteQueryResponse(
        CassetteQueryRequest request, Vector cassettes)
        throws ETillAbortOperation {
        super(request);
        this.cassettes = cassettes;
    }

    /**
     * Enumerates the stored vector itself, so changes made to it after construction show up here,
     * and a null vector throws NullPointerException.
     */
    protected TXElement getXMLCollection() {
        return PSServerCassette.toXMLCassetteCollection(
            cassettes.elements());
    }

}
