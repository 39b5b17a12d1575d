/*
 * Describes a cassette's archivable view of an order: its owning cassette, its account number,
 * protocol data intake, and a batch-required indicator returned as a short.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.archive.Archivable;
import com.ibm.etill.payapi.ETillAbortOperation;

import java.util.Hashtable;

public interface CassetteOrder extends Archivable {

    // access methods
    public Cassette cassette();
    public String accountNumber();

    // support methods
    public void setProtocolData(Hashtable data) throws ETillAbortOperation;

    public short batchRequired();

}
