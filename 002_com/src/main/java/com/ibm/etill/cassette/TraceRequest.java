/*
 * An API request whose token is supplied by the caller; it adds no fields beyond those in
 * APIRequest.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

public class TraceRequest extends APIRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    public TraceRequest(int request_ID, ETillConnection conn)
    {
        super(request_ID, conn);

    }

}
