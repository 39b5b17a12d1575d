package com.ibm.etill.paymentechcassette.link;

import java.util.Hashtable;

/**
 * The authorizations sent and not yet answered (OutstandingAuth), keyed by their merchant
 * order number (Integer). The list is also the lock the link's loop waits on while it is
 * empty.
 */
public class OutstandingAuthList extends Hashtable
{
    public OutstandingAuthList()
    {
        super();
    }

    /**
     * Adds an authorization and wakes the loop waiting for work.
     */
    public synchronized void addOutstandingAuth(OutstandingAuth oa)
    {
        // A second authorization with the same order number replaces the first.
        put(oa.getRequest().getMerchantOrderNumber(), oa);
        // notifyAll wakes every thread waiting on the list. It must be called while holding the
        // lock, which this method's synchronized provides.
        notifyAll();
    }
}
