package com.ibm.etill.visanetcassette.link;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The auths waiting for a response, keyed by their transaction sequence number
 * (Integer). Adding an auth wakes the thread waiting on this list.
 */
public class OutstandingAuthList {

    private Hashtable table = new Hashtable();
    private int maxOutstanding;
    private int lastSequenceNumber = 0;

    public OutstandingAuthList(int maxOutstanding) {
        this.maxOutstanding = maxOutstanding;
    }

    /** Adds the auth under a sequence number 1..max not in use, and returns that number. */
    public synchronized int addWithNewTransactionSequenceNumber(OutstandingAuth oa) {
        Integer key;
        do {
            // Cycles through 1..maxOutstanding. With a max of 3, a last number of 3 gives 1. A max
            // of 0 throws ArithmeticException.
            lastSequenceNumber = (lastSequenceNumber % maxOutstanding) + 1;
            key = new Integer(lastSequenceNumber);
        } while (table.containsKey(key) && table.size() < maxOutstanding);
        addOutstandingAuth(key, oa);
        return lastSequenceNumber;
    }

    public synchronized void addOutstandingAuth(Integer tsn, OutstandingAuth oa) {
        table.put(tsn, oa);
        // Wakes every thread waiting on this list.
        notifyAll();
    }

    public synchronized Object get(Integer tsn)    { return table.get(tsn); }
    public synchronized Object remove(Integer tsn) { return table.remove(tsn); }
    /**
     * Enumerates a clone, so removals during the walk do not affect it.
     */
    public synchronized Enumeration keys()         { return ((Hashtable) table.clone()).keys(); }
    public synchronized Enumeration elements()     { return ((Hashtable) table.clone()).elements(); }
    public synchronized int size()                 { return table.size(); }
    public synchronized void clear()               { table.clear(); }
}
