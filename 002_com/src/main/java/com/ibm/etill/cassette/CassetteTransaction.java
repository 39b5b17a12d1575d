/*
 * An archivable cassette transaction that exposes initial and final batch IDs and a reset hook.
 */
package com.ibm.etill.cassette;

import com.ibm.etill.archive.Archivable;

public interface CassetteTransaction extends Archivable {

    public int getInitialBatchID();
    public int getFinalBatchID();

    public void resetTransaction();

}
