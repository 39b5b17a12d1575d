package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.archive.Archivable;

/**
 * The cassette's part of a batch; it is stored along with the framework batch.
 */
public interface CassetteBatch extends Archivable
{
    /**
     * This is the cassette that owns this batch part.
     */
    public Cassette cassette();
}
