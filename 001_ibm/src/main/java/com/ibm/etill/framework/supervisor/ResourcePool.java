package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pool of keyed resources lent out one per thread, with ownership recorded by thread name; two
 * threads with the same name share one assignment.
 */
public class ResourcePool
{
    // The identifier for the entire resource pool
    private String name = null;

    // A list of threads waiting for a resource
    private Vector waitingThreads = new Vector();

    // A list of all of the resources in the pool
    private Hashtable pool = null;

    // A list of resource assignments
    private Hashtable assignments = new Hashtable();

    // A list of all of the unowned resources in the pool
    private Vector availableList = new Vector();

    // Constructors
    public ResourcePool(String argName)
    {
        initialize(argName, new Hashtable());
    }

    public ResourcePool(String argName, Hashtable argPool)
    {
        initialize(argName, argPool);
    }

    private void initialize(String argName, Hashtable argPool)
    {
        name = argName;
        pool = argPool;

        Enumeration e = pool.keys();

        if(Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "ResourcePool " + name + " initializing");

        // Init the available list
        while(e.hasMoreElements())
        {
            Object next = e.nextElement();
            if(Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Adding available resource " + next);
            availableList.addElement(next);
        }
    }

    //-------------------------------------------------------------------------//
    //  Method: obtainResource
    //      Return the resource for this thread.  If the thread already owns a
    //      resource, it is returned.  Otherwise, one is taken from the pool
    //      if possible.  If no resources are available, the thread waits for a
    //      resource to become available.  When a resource is available, it is
    //      assigned to the thread, and returned.
    //-------------------------------------------------------------------------//
    public synchronized Object obtainResource()
    {
        String threadName = Thread.currentThread().getName();
        Object theResource = null;

        if(assignments.containsKey(threadName))
        {
            if(Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Thread '" + threadName + "' already owns a resource in ResourcePool " + getName());

            // A thread that already owns a resource gets that same resource again rather than a
            // second one.
            theResource = pool.get(assignments.get(threadName));
        }
        else
        {
            if(! availableList.isEmpty())
            {
                theResource = assignResource(threadName);
            }
            else
            {
                // Only reached with no free resource; the thread blocks until a return or addition
                // assigns it one.
                theResource = waitForResource();
            }
        }

        return(theResource);
    }

    //-------------------------------------------------------------------------//
    //  Method: returnResource
    //      If the current thread owns a resource, return it to the unowned
    //      resource list.  Otherwise, ignore the request.
    //-------------------------------------------------------------------------//
    public synchronized void returnResource()
    {
        String threadName = Thread.currentThread().getName();

        // If this thread owns a resource
        Object resourceKey = assignments.get(threadName);
        if(resourceKey != null)
        {
            if(Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Thread '" + threadName + "' returned resource '" + resourceKey + "' to ResourcePool " + getName());

            // Add this resource to the pool of available resources
            availableList.addElement(resourceKey);

            // Remove the thread's resource assignment
            assignments.remove(threadName);

            // If any threads are waiting for a resource
            signalResourceAvailable();
        }
        else
        {
            if(Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Thread '" + threadName + "' called returnResource '" + resourceKey + "' for ResourcePool " + getName() + " but doesn't own a resource");
        }
    }

    //-------------------------------------------------------------------------//
    //  Method: addOwnedResource
    //      Add a new resource to the pool and assign it immediately to the
    //      current thread.
    //-------------------------------------------------------------------------//
    public synchronized void addOwnedResource(Object key, Object resource)
    {
        // Make sure that the key isn't already associated with a resource
        dieIfResourceExists(key);

        // Add it to the pool
        pool.put(key, resource);

        // Assign it to this thread
        assignments.put(Thread.currentThread().getName(), key);

        if(Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Owned resource '" + key + "' added to ResourcePool " + getName());
    }

    //-------------------------------------------------------------------------//
    //  Method: addFreeResource
    //      Add a new resource to the pool and add it immediately to the
    //      unowned resource list.
    //-------------------------------------------------------------------------//
    public synchronized void addFreeResource(Object key, Object resource)
    {
        // Make sure that the key isn't already associated with a resource
        dieIfResourceExists(key);

        // Add it to the pool
        pool.put(key, resource);

        // Add it to the unowned resource list
        availableList.addElement(key);

        // Inform other threads that a resource became available
        signalResourceAvailable();

        if(Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Resource '" + key + "' added to ResourcePool " + getName());
    }

    //-------------------------------------------------------------------------//
    //  Method: removeResource
    //      Remove the resource assigned to this thread from the resource pool.
    //      If this thread doesn't own a resource, throw a framework exception.
    //-------------------------------------------------------------------------//
    public synchronized void removeResource()
    {
        String threadName = Thread.currentThread().getName();

        // If this thread owns a resource
        Object resourceKey = assignments.get(threadName);
        if(resourceKey != null)
        {
            // Remove the resource from the pool and the assignment list
            pool.remove(assignments.get(threadName));
            assignments.remove(threadName);

            if(Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Thread '" + threadName + "' removed resource from ResourcePool " + getName());
        }
        else
        {
            // The thread doesn't own a resource
            String msg = "Thread '" + threadName + "' called removeResource '" + resourceKey + "' for ResourcePool " + getName() + " but doesn't own a resource";
            if(Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("MPF", msg);
            throw new ETillFrameworkException(msg);
        }
    }


    //-------------------------------------------------------------------------//
    //  Method: replaceResource
    //      If the current thread owns a resource, remove it from the pool and
    //      add the new resource in its place.
    //-------------------------------------------------------------------------//
    public synchronized void replaceResource(Object newResourceKey, Object newResource)
    {
        String threadName = Thread.currentThread().getName();

        // If this thread owns a resource
        Object resourceKey = assignments.get(threadName);
        if(resourceKey != null)
        {
            if(Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Thread '" + threadName + "' replacing resource '" + resourceKey + "' with resource '" + newResourceKey + "' in ResourcePool " + getName());

            // Replace the key in the assignments list to point to the new resource
            assignments.put(threadName, newResourceKey);

            // Remove the old resource from the pool
            pool.remove(resourceKey);

            // Add the new resource to the pool
            pool.put(newResourceKey, newResource);
        }
        else
        {
            // With no current resource, this behaves as addOwnedResource, including its
            // duplicate-key failure.
            addOwnedResource(newResourceKey, newResource);
        }
    }

    //-------------------------------------------------------------------------//
    //  Method: getName
    //      Return the name of this pool.
    //-------------------------------------------------------------------------//
    public String getName()
    {
        return(name);
    }

    //-------------------------------------------------------------------------//
    //  Method: getResourceKey
    //      Return the key of the resource assigned to this thread, or null if
    //      this thread doesn't own a resource.
    //-------------------------------------------------------------------------//
    public Object getResourceKey()
    {
        // Not synchronized, so it may read the map while another thread changes it; the Hashtable
        // itself serializes the single get.
        return(assignments.get(Thread.currentThread().getName()));
    }

    //-------------------------------------------------------------------------//
    //  Method: getSize
    //      Return the number of resources in the pool.
    //-------------------------------------------------------------------------//
    public int getSize()
    {
        return(pool.size());
    }

    //-------------------------------------------------------------------------//
    //  Method: waitForResource
    //      Suspend the current thread while it waits for a new resource to
    //      become available.
    //-------------------------------------------------------------------------//
    private Object waitForResource()
    {
        boolean initialSuspend = true;
        String traceState = " suspended";

        Thread me = Thread.currentThread();

        waitingThreads.addElement(me);

        // notifyAll wakes every waiter, so each loops until a signal has removed it from the
        // queue; by then signalResourceAvailable has already assigned it a resource.
        while(waitingThreads.contains(me))
        {
            try
            {
                if(initialSuspend)
                    initialSuspend = false;
                else
                    traceState = " re-suspended";

                if(Trace.isAnyoneTracing())
                    Trace.traceDebug("MPF", "Thread '" + me.getName() + traceState + "' in waitForResource for " + name);

                wait();

                if(Trace.isAnyoneTracing())
                    Trace.traceDebug("MPF", "Thread '" + me.getName() + "' resumed in waitForResource for " + name);
            }
            catch (InterruptedException ie)
            {
                // Do nothing.
            }
        }

        // Return the resource that was signaled to the current thread
        return(pool.get(assignments.get(me.getName())));
    }

    //-------------------------------------------------------------------------//
    //  Method: signalResourceAvailable
    //      Signal waiting thread(s) that a resource has become available in
    //      the pool.
    //-------------------------------------------------------------------------//
    private void signalResourceAvailable()
    {
        // Hands the resource straight to the oldest waiter before waking it, so a thread arriving
        // later cannot take it first.
        if(waitingThreads.size() > 0)
        {
            Thread next = (Thread)waitingThreads.elementAt(0);
            waitingThreads.removeElementAt(0);
            assignResource(next.getName());
            notifyAll();
        }
    }
    
    //-------------------------------------------------------------------------//
    //  Method: assignResource
    //      Assign a free resource to a waiting thread.  It is assumed that so
    //      long as the assignment list and waiting list are synchronized, there
    //      is a resource available.
    //-------------------------------------------------------------------------//
    private Object assignResource(String threadName)
    {
        // Take the first object from the list of available objects
        Object key = availableList.elementAt(0);
        Object resource = pool.get(key);
        availableList.removeElementAt(0);

        // And assign it to this thread
        assignments.put(threadName, key);

        if(Trace.isAnyoneTracing())
            Trace.traceDebug("MPF", "Thread '" + threadName + "' assigned resource '" + key + "' from ResourcePool " + getName());

        // Return the new resource
        return(resource);
    }

    //-------------------------------------------------------------------------//
    //  Method: dieIfResourceExists
    //      If the given resource key already exists in the pool, throw a
    //      framework exception.  The caller implies that the resource isn't
    //      in the pool.
    //-------------------------------------------------------------------------//
    private void dieIfResourceExists(Object key)
    {
        // Check the pool for this resource
        Object temp = pool.get(key);
        // Only a non-null value counts as present; Hashtable holds no null values, so any key in
        // the pool is caught.
        if(temp != null)
        {
            String msg = "Thread '" + Thread.currentThread().getName() + "' tried to replace resource '" + key + "' in ResourcePool " + getName();
            if(Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("MPF", msg);
            // Throw a framework exception
            throw new ETillFrameworkException(msg);
        }
    }


    //-------------------------------------------------------------------------//
    //  Method: isResourceInPool
    //      Check to see if a resource exists in the pool.
    //-------------------------------------------------------------------------//
    public boolean isResourceInPool(String name)
    {
        // Check the pool for this resource
        Object temp = pool.get(name);

        return(temp != null);
    }

}
