package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

public class CassetteResponse {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    // Member variables
    private ETillConnection connection;

    // Member methods

    /**
     Constructor
     @param conn ETillConnection
     */
    public CassetteResponse
    (ETillConnection conn)
    {
        // The response keeps the connection it will be sent on; it may be replaced later through
        // setConnection.
        setConnection(conn);
    }

    /**
     @param value The connection to set
     */
    public final void setConnection(ETillConnection value) {
        connection = value;
    }

    /**
     @return   ETillConnection
     */
    public final ETillConnection getConnection() {
        return connection;
    }
}
