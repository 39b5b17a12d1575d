/*
 * Maps each calling thread to one stored object. Entries are ThreadItem pairs held in the threads
 * vector at indexes 0 to threadCount-1. Every method locks that vector and finds the caller's
 * entry by scanning from index 0, comparing threads by identity. setThreadItem appends without
 * checking for an existing entry, so after two sets by one thread, get, update and remove act on
 * the lower-indexed entry. A thread with no entry gets null from getThreadItem, and update and
 * remove leave the list as it is.
 */
package com.ibm.etill.etillos390;

import com.ibm.etill.log.ETillFrameworkException;
import com.ibm.etill.log.Trace;

import java.util.Vector;

/*  NOTES        Provides mechanisms for setting and removing objects
                 associated with a specific thread. The getThreadItem method
                 is used to retrieve the elements value for the thread on
                 which the call was made.

   FILES         This class utilizes the ThreadItem class.
*/

public class
ThreadList
{

   private static String
   Copyright()
   {
      return " (c) Copyright Example Vendor 1997, 1998.";
   }

      private Vector threads;
      private int threadCount;

      public
      ThreadList()
      {
           super();
           threadCount = 0;
           // Starts with room for 20 entries and grows capacity one slot at a time.
           threads = new Vector(20, 1);
      }

      public void 
      setThreadItem(Object element)
      {
	      if (Trace.tracing())
	         Trace.trace("In setThreadItem for thread: " +
	                     Thread.currentThread().toString());
              synchronized(threads)
              {
		try
		{
                        // Grows the vector so that index threadCount exists: with threadCount 3
                        // the size becomes 4, the new item lands at index 3, and the count becomes
                        // 4.
                        threads.setSize(threadCount + 1);
                        threads.setElementAt(
                                  new ThreadItem(Thread.currentThread(), 
                                                         element), 
                                               (int) threadCount);
                        threadCount++;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
                   // Failures are printed and then rethrown as ETillFrameworkException carrying
                   // the index that was tried.
                   System.out.println(e + " setting threadList ");
		   throw new ETillFrameworkException(e.getMessage() + 
							" index= " + threadCount);
		}
              }

           return;

       }

      public void 
      updateThreadItem(Object element)
      {

             Thread currentThread = Thread.currentThread();
             ThreadItem currentItem = null;
	     int i;
	     int position;

	     if (Trace.tracing())
	         Trace.trace("In updateThreadItem for thread: " +
	                     Thread.currentThread().toString());

             synchronized(threads)
             {
                     // threadCount serves as the not-found marker, and position stays at it unless
                     // the scan finds a match.
                     position = (int) threadCount;
                     for (i = 0; i < threadCount; i++)
                     {
                          currentItem = (ThreadItem) threads.elementAt(i);
                          if (currentItem != null)
                              if (currentItem.getThread() == currentThread)
                                  {
                                     position = i;
                                     break;
                                  } 
                      }

                      if (position < threadCount)
                       { 
                         // currentItem is the matched entry because the loop broke on it, so its
                         // object is replaced in place and the same item is written back to its
                         // slot.
                         currentItem.setObject(element);
                         threads.setElementAt(currentItem, position);
                        }
             } 

             return;

       }

      public Object 
      getThreadItem()
      {

             Thread currentThread = Thread.currentThread();
             ThreadItem currentItem = null;
             int i;
             int position;
             Object currentElement = null;

	     if (Trace.tracing())
	         Trace.trace("In getThreadItem for thread: " +
	                     Thread.currentThread().toString());

             synchronized(threads)
             {
                    position = (int) threadCount;
                    for (i = 0; i < threadCount; i++)
                    {
                        currentItem = (ThreadItem) threads.elementAt(i);
                        if (currentItem != null)
                           if (currentItem.getThread() == currentThread)
                              {
                                 position = i;
                                 break;
                              }
                    }
                    // No match leaves currentElement null, so null is returned both for a thread
                    // with no entry and for a stored null.
                    if (position < threadCount)
                       currentElement = currentItem.getObject();
             }

             return currentElement;
       }

      public void
      removeThreadItem()
      {
           Thread currentThread = Thread.currentThread();
           ThreadItem currentItem = null;
           int i;
	   int position = 0;

	   if (Trace.tracing())
	       Trace.trace("In removeThreadItem for thread: " +
                   Thread.currentThread().toString());
           synchronized(threads)
           {
        		position = (int) threadCount;
        		for (i = 0; i < threadCount; i++)
        		{
        		   currentItem = (ThreadItem) threads.elementAt(i);
        		   if (currentItem != null)
        		     if (currentItem.getThread() == currentThread)
        		     {
        			position = i;
        			break;
        		     }
        		}
        		if (position < threadCount)
        		{
        			// Removing shifts later entries down one place, which keeps the in-use slots
        			// contiguous from index 0 so the decremented count stays accurate.
        			threads.removeElementAt(position);
        			threadCount--;
        		}
            }
           return;
        }

      public void
      resetThreadList()
      {
	   if (Trace.tracing())
	       Trace.trace("In resetThreadList for thread: " +
	                           Thread.currentThread().toString());

           synchronized(threads)
	   {
                        for(int i=0; i < threadCount; i++)
                        {
                                  // Clears each in-use slot, then shrinks the vector to one empty
                                  // slot; the next setThreadItem keeps size 1 and writes index 0.
                                  threads.setElementAt(null, i);
                        }
		        threadCount = 0;
                        threads.setSize(1);
           }

           return;

      }

      public Vector
      getThreadList()
      {
        // Returns the internal vector itself, so callers see later changes and share the object
        // these methods synchronize on.
        return threads;
      }

}
