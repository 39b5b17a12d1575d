package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.archive.Archivable;

/**
 * The cassette's part of an order; it is stored along with the framework order.
 */
public interface CassetteOrder extends Archivable
{
    /**
     * This is the cassette that owns this order part.
     */
    public Cassette cassette();

    public String accountNumber();

    public short batchRequired();
}
