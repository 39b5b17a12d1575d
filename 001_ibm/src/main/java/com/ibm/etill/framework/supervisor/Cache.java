/*
 * Holds objects in a Hashtable of reference-counted, aged entries that callers bracket with get
 * and release. put refuses a key that is still referenced, and force marks an entry for removal
 * once its count reaches zero. When the cache grows past its target size, the least recently
 * obtained unreferenced entries are evicted. Referenced entries are never evicted, so the size can
 * exceed the target.
 */
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;

import java.util.Enumeration;
import java.util.Hashtable;

public class Cache {
    protected Hashtable cache;
    /**
     * Soft limit: trimming stops when only referenced entries remain.
     */
    private int targetSize;

/**
 * Copyright statement property
 */
    private static String Copyright() {
        return " Licensed Materials - Property of Acme (c) Copyright Acme Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";
    }


    public Cache(int size) {
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("MPF","Cache.Cache");
      targetSize =  size;
      cache = new Hashtable();
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("MPF","Cache.Cache");
   }

   public Object get(Object key) {
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("MPF","Cache.get");
      Object result  =  null;
      CacheEntry cacheEntry  =  (CacheEntry)cache.get(key);
      if (cacheEntry != null) {
         // Each hit adds a reference that release must undo; age 0 marks the entry as just used.
         cacheEntry.refCount++;
         cacheEntry.age  =  0;
         result  =  cacheEntry.object;
      }
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("MPF","Cache.get");
      return result;
   }

   public void release(Object key) {
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("MPF","Cache.release");
      CacheEntry entry  =  (CacheEntry)cache.get(key);
      // A release for an absent key or an entry with no outstanding reference does nothing.
      if (entry != null && entry.refCount > 0) {
         entry.refCount--;
         if (entry.force && entry.refCount <= 0) {
             this.cache.remove(key);
         }
         if (this.cache.size() > targetSize) {
            freeCacheSlots(targetSize);
         }
      }
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("MPF","Cache.release");
   }

   public Object force(Object key) {
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("MPF","Cache.force");
      CacheEntry entry  =  (CacheEntry)cache.get(key);
      if (entry != null) {
           entry.force  =  true;
           if (entry.refCount <= 0) {
                this.cache.remove(key);
           }
           if (entry.refCount <= 0 && this.cache.size() > targetSize) {
                freeCacheSlots(targetSize);
            }
           if (Trace.isAnyoneTracing())
              Trace.traceFunctionExit("MPF","Cache.force");
           // The object is returned even if the entry stays because it is still referenced;
           // release removes it later.
           return entry.object;
      }
      else {
           Trace.traceDebug("MPF","The Cache.force(key) entry returns an null entry, where the key is:\n" + key.toString());
           throw new ETillFrameworkException();
      }
   }

   public void put(Object key,  Object object) {
    if (Trace.isAnyoneTracing())
       Trace.traceFunctionEntry("MPF","Cache.put");
      CacheEntry entry  =  (CacheEntry)cache.get(key);
      // An unreferenced existing entry is simply replaced by a fresh one.
      if (entry == null || entry.refCount <= 0) {
            if (cache.size() >=targetSize) {
                // Trims to one below the target to leave room: with targetSize 20 and 20 entries,
                // at most one unreferenced entry goes.
                freeCacheSlots(Math.max(targetSize-1,0));
          }
            cache.put(key,  new CacheEntry(object));
      }
      else {
            throw new ETillFrameworkException();
        }
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("MPF","Cache.put");
   }

   private void freeCacheSlots(int desiredSize) {
      if (Trace.isAnyoneTracing())
          Trace.traceFunctionEntry("MPF","Cache.freeCacheSlots");
      // age all entries, then drop the oldest unreferenced ones until desiredSize is reached
      Enumeration e  =  this.cache.elements();
      int refCountCount  =  0;
      while (e.hasMoreElements()) {
         CacheEntry entry  =  (CacheEntry)e.nextElement();
         if (entry.refCount <= 0) {
            refCountCount++;
         }
         // Every entry ages on each trim, while get resets age to 0, so the highest age marks the
         // entry obtained least recently.
         entry.age++;
      }
      // Example: desiredSize 20, 23 entries, 2 unreferenced gives min(2, 3) = 2 removals, leaving
      // 21 entries.
      refCountCount  =  Math.min(refCountCount,this.cache.size()-desiredSize);
      for (int count=0;count<refCountCount;count++) {
         Object oldestKey  =  null;
         CacheEntry oldestEntry  =  null;
         e =  this.cache.keys();
         while(e.hasMoreElements()) {
            Object key  =  e.nextElement();
            CacheEntry entry  =  (CacheEntry)this.cache.get(key);
            if (entry.refCount <= 0) {
               if (oldestKey == null) {
                   oldestKey = key;
                   oldestEntry = entry;
               }
               // The strict comparison keeps the first of equally old entries, so ties follow
               // Hashtable enumeration order.
               if (entry.age > oldestEntry.age) {
                   oldestKey = key;
                   oldestEntry =  entry;
               }
            }
         }
         cache.remove(oldestKey);
      }
      if (Trace.isAnyoneTracing()) {
      Trace.traceDebug("MPF","Cache:  freeing " + refCountCount + " cache slots");
    }
      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("MPF","Cache.freeCacheSlots");
   }
}
