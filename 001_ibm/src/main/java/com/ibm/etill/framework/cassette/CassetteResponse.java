package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;

/**
 * Base of the responses a cassette fills in while servicing a request.
 */
public class CassetteResponse
{
    /**
     * The connection of the command; it may be null.
     */
    private ETillConnection connection;

    public CassetteResponse(ETillConnection connection)
    {
        this.connection = connection;
    }

    /**
     * It cannot be overridden, so every response type returns the same connection.
     */
    public final ETillConnection getConnection()
    {
        return connection;
    }
}
