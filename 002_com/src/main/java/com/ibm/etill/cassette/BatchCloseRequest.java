/*
 * A batch request whose token is fixed at 1208; its batch, batch ID and account are filled in
 * later through the setters.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.io.ETillConnection;

public class BatchCloseRequest extends BatchRequest {

    private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

    public BatchCloseRequest(ETillConnection conn)
    {
        super(1208, conn);
    }
}
