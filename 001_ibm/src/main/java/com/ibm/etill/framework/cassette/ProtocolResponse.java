package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;

/**
 * Response to a cassette protocol request; it adds no state to CassetteResponse.
 */
public class ProtocolResponse extends CassetteResponse
{
    /**
     * Only hands the connection to CassetteResponse; it keeps nothing of its own.
     */
    public ProtocolResponse(ETillConnection connection)
    {
        super(connection);
    }
}
