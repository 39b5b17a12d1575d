/*
 * A batch request fixed to token 1207; its batch, batch ID and account number are set afterwards
 * through the inherited setters.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

public class BatchOpenRequest extends BatchRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    public BatchOpenRequest(ETillConnection conn)
    {
        super(1207, conn);

    }

}
