package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

/**
 Base Cassette Request - Contains information for all cassette requests.
 */
public class CassetteRequest {

    // Member variables
    private int token;
    private ETillConnection connection;


    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    // Member methods

    /**
     Constructor

     @param token int
     @param connection ETillConnection
     */
    public CassetteRequest(int token, ETillConnection connection)
    {
        // The token identifies the request kind; the constructors of the subclasses pass fixed
        // values.
        setToken(token);
        // The connection is the one the request came in on; responses are created with a
        // connection too.
        setConnection(connection);
    }

    // Access methods

    /**
     @return   int
     */
    public final int getToken() {
        return token;
    }

    /**
     @param value The token to set
     */
    public final void setToken(int value) {
        token = value;
    }

    /**
     @return   ETillConnection
     */
    public final ETillConnection getConnection() {
        return connection;
    }

    /**
     @param value The connection to set
     */
    public final void setConnection(ETillConnection value) {
        connection = value;
    }
}
