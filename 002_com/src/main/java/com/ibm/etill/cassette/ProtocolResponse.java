/*
 * A cassette response for protocol traffic that adds nothing beyond the connection it stores.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

public class ProtocolResponse extends CassetteResponse {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    public ProtocolResponse(ETillConnection connection) {
        super(connection);
    }
}
