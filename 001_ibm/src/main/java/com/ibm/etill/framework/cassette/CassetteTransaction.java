package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.archive.Archivable;

/**
 * The cassette's part of a payment or credit; it is stored along with the framework transaction.
 */
public interface CassetteTransaction extends Archivable
{
    /**
     * Called on the transaction's cassette part.
     */
    public void resetTransaction();
}
