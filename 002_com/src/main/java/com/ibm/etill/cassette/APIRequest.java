package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;
import com.ibm.etill.payapi.PaymentAPIConstants;

import java.util.Hashtable;

/**
 API Request - Contains information for all Payment API requests.
 @see CassetteRequest
 */
public class APIRequest extends CassetteRequest implements PaymentAPIConstants {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    // Member variables

    private Hashtable protocolData;

    // Member methods

    /**
     Constructor

     @param request_ID int
     @param connection ETillConnection
     */
    public APIRequest(int request_ID, ETillConnection connection)
    {
        // The request ID becomes the token held by CassetteRequest.
        super(request_ID, connection);
    }

    // Access methods

    /**
     @return   ProtocolData
     */
    public final Hashtable getProtocolData() {
        // Returns the stored table itself, so changes made by the caller show through this
        // request; null until setProtocolData is called.
        return protocolData;
    }

    /**
     @param protocolData Data
     */
    public final void setProtocolData(Hashtable protocolData) {
        this.protocolData = protocolData;
    }

}
