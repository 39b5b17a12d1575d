package com.ibm.etill.framework.supervisor;

/*****************************************************************************
 * This class is used to hold the object in the Cache.
 *****************************************************************************/

class CacheEntry
{
    /**
     * The cached value, returned by Cache.get.
     */
    public Object object;

    /**
     * Starts at 1 because creating an entry counts as the first reference.
     */
    public int refCount;

    public boolean force;

    public int age;

    public CacheEntry(Object object)
    {
        this.object = object;
        // The creator's own use is the first reference; force and age start cleared.
        this.refCount = 1;
        this.force = false;
        this.age = 0;
    }

}
