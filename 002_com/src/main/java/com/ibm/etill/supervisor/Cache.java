/*
 * Stores objects under keys with a reference count and an age per entry, and trims toward a target
 * size by evicting the unreferenced entries with the highest age. Callers take a reference with
 * get or put and give it back with release; referenced entries are never evicted, so the cache can
 * stay above its target. Ages grow on each trim pass and reset to zero on each get.
 */
package com.ibm.etill.supervisor;

import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.OrderKey;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A reference-counted cache.
 *
 * When it grows past its target size, the oldest unreferenced
 * entries are removed.
 */
public final class Cache {

    private int targetSize;

    private Hashtable cache;

    /**
     * Public constructor.
     */
    public Cache(int size)
    {
        targetSize = size;
        cache = new Hashtable();
    }

    /**
     *  Remove all of the orders for target merchant
     */
     public void removeMerchantOrders(String merchant)
     {
        if (Trace.tracing())
            Trace.trace("Cache.java: enter removeMerchantOrders for merchant " + merchant);
        if (Trace.tracing())
            Trace.trace("Cache.java: the number of orders in Cache is " + cache.size());
        try
        {
            // Removes each entry whose Order has this merchant name, whatever its reference count,
            // rebuilding the key from the order's merchant name and number.
            Enumeration orderCacheList = cache.elements();

            while (orderCacheList.hasMoreElements())
            {
                if (Trace.tracing())
                    Trace.trace("Cache.java: orderCacheList.hasMoreElements()="
                               + orderCacheList.hasMoreElements());
                CacheEntry orderCacheEntry = (CacheEntry)orderCacheList.nextElement();
                Order orderCache = (Order)orderCacheEntry.object;
                if (Trace.tracing())
                    Trace.trace("Cache.java: got an Order");
                if (Trace.tracing())
                    Trace.trace("Cache.java: checking order " + orderCache.getOrderNumber()
                        + " name " + orderCache.getMerchantName());
                if (orderCache.getMerchantName().equals(merchant))
                {
                    if (Trace.tracing())
                        Trace.trace("Cache.java: remove order "
                             + orderCache.getOrderNumber() + " for merchant " + merchant);
                    OrderKey removeKey = new OrderKey(orderCache.getMerchantName(),
                                                     orderCache.getOrderNumber());

                    cache.remove(removeKey);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a stored object that is not an Order, ends the scan and is
            // only traced.
            if (Trace.tracing())
                Trace.trace("Cache.java: caught exception " + e.getMessage());
        }
        if (Trace.tracing())
            Trace.trace("Cache.java: exit removeMerchantOrders for merchant " + merchant);
     }

    /**
     * Gets an object from the cache.
     */
    public Object get(Object key)
    {
        Object result = null;
        // A hit counts as a new reference that the caller must later give back with release; a
        // miss returns null and changes nothing.
        CacheEntry entry = (CacheEntry)cache.get(key);
        if (entry != null) {
            entry.refCount++;
            entry.age = 0;
            result = entry.object;
        }
        return result;
    }

    /**
     * Releases a reference to an object in the cache.
     */
    public void release(Object key)
    {
        CacheEntry entry = (CacheEntry)cache.get(key);
        if (entry != null && entry.refCount > 0) {
            entry.refCount--;
            // A forced entry leaves once its last reference is given back.
            if (entry.force && entry.refCount == 0) {
                cache.remove(key);
            }
            // A reference given back may make an entry evictable, so the cache is trimmed here
            // when it is over its target.
            if (cache.size() > targetSize)
                freeCacheSlots(targetSize);
        }
    }

    /**
     * Forces the object to be deleted from the cache as soon as it is
     * out of the active list.
     */
    public void force(Object key)
    {
        CacheEntry entry = (CacheEntry)cache.get(key);
        entry.force = true;
    }

    /**
     * Puts an object into the cache.
     */
    public void put(Object key, Object object)
    {
        // Replacing an entry that is still referenced is refused; the new entry starts with one
        // reference held by the caller.
        CacheEntry entry = (CacheEntry)cache.get(key);
        if ( entry != null && entry.refCount > 0)
            throw new ETillFrameworkException();

        // Trims to one below the target so the new entry fits: with target 3 and three entries,
        // one unreferenced entry goes, and the put brings the size back to 3.
        if (cache.size() >= targetSize)
            freeCacheSlots(Math.max(targetSize-1,0));
        cache.put(key, new CacheEntry(object));
    }

    // Free up some slots on the cache.
    private void freeCacheSlots(int targetSize) {
        // The parameter shadows the field. This first pass ages every entry by one and counts the
        // unreferenced ones.
        int cachedObjects = 0;

        Enumeration orderCacheList = cache.elements();
        while (orderCacheList.hasMoreElements()) {
            CacheEntry orderCacheEntry = (CacheEntry)orderCacheList.nextElement();
            if (orderCacheEntry.refCount == 0) {
                cachedObjects++;
            }
            orderCacheEntry.age++;
        }

        // With 5 entries, goal 3 and 3 unreferenced, min(3, 2) gives 2 evictions; at or below the
        // goal the result is zero or less and the loop does not run.
        cachedObjects = Math.min(cachedObjects, cache.size() - targetSize);

        for (int i = 0; i < cachedObjects; i++) {
            Object oldEntry = null;
            CacheEntry oldestRunner = null;

            // Each round evicts the unreferenced entry with the highest age; on a tie the first
            // one enumerated wins, since only a strictly greater age replaces it.
            Enumeration keys = cache.keys();
            while (keys.hasMoreElements()) {
                Object entry = keys.nextElement();
                CacheEntry orderCacheEntry = (CacheEntry)cache.get(entry);
                if (orderCacheEntry.refCount == 0) {
                    if (oldEntry == null) {
                        oldEntry = entry;
                        oldestRunner = orderCacheEntry;
                    }
                    if (orderCacheEntry.age > oldestRunner.age) {
                        oldEntry = entry;
                        oldestRunner = orderCacheEntry;
                    }
                }
            }
            cache.remove(oldEntry);
        }
        if (Trace.tracing()) Trace.trace( "Cache:  freeing " + cachedObjects + " cache slots"  );
        return;
    }

}
