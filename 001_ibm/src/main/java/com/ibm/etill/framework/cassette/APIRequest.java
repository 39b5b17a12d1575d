package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * Base of the Payment API requests: it carries the validated framework keywords
 * and the cassette's protocol data of the command.
 * @see CassetteRequest
 */
public class APIRequest extends CassetteRequest
{
    /**
     * Keep this value while the serialized form stays compatible.
     */
    static final long serialVersionUID = -2335466291640447658L;

    private ParameterTable frameworkKeywords;
    private ParameterTable protocolData;

    /**
     * The token is the command code the subclasses pass in.
     */
    protected APIRequest(int token, ETillConnection connection,
                         ParameterTable frameworkKeywords, ParameterTable protocolData)
    {
        super(token, connection);
        // Both tables are kept as passed, so later changes to them show through the getters.
        this.frameworkKeywords = frameworkKeywords;
        this.protocolData = protocolData;
    }

    /**
     * @return the framework keywords of the command (may be null).
     */
    public final ParameterTable getFrameworkKeywords()
    {
        return frameworkKeywords;
    }

    /**
     * @return the protocol data of the command (may be null).
     */
    public final ParameterTable getProtocolData()
    {
        return protocolData;
    }
}
