package com.ibm.etill.supervisor;

import com.ibm.etill.log.Trace;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Maintains the list of items who want to be "timed" - a callback.
 */
public final class TimerThread extends Thread 
{
	private static String Copyright()
	{
		return " (c) Copyright Sample Works 1997, 1998.";
	}

	/**
	 * Due items in ascending timesUpTime order, so element 0 is always the next one due; run()
	 * only ever inspects the head.
	 */
	private java.util.Vector timeSortedQueue = new java.util.Vector( 20, 10 );

	/**
	 * A copy is taken under the lock so callers can walk it while this thread keeps adding and
	 * removing; the elements themselves are shared, not copied.
	 */
	public synchronized java.util.Vector copyTimeSortedQueue() {
		return (java.util.Vector)timeSortedQueue.clone();
	}

	public TimerThread(String name) 
	{
		super(name);
	}
	/**
	 * removeItemFromList.
	 * @param item Object	 
	 */
	public synchronized void removeItemFromList( Object item )
	{
		boolean		foundTO = false;
		int				i = 0;

		Trace.trace("TimerThread.java: enter removeItemFromList");
		// Scan the list from front to back looking for the specified item.
		//	
		for( i=0; (i<timeSortedQueue.size()) && (foundTO == false); i++ )
		{
			// Items are matched by identity against workItem(), not by equals(). Only the first
			// match is removed; elements that are not a TimeableTransaction are skipped.
			if( (timeSortedQueue.elementAt(i) instanceof TimeableTransaction)
					&& item == ((TimeableTransaction) timeSortedQueue.elementAt(i)).workItem() )
			{
				timeSortedQueue.removeElementAt( i );
				foundTO = true;
			}
		}
		Trace.trace("TimerThread.java: exit removeItemFromList");
	}

	public synchronized void addItemToList( Timeable newItem )
	{
		int					i = 0;

		// Vector is sorted by timesUpTime from earliest to latest.  Traverse down
		// the list until we have located the correct position for the new item.
		//
		int q_size = timeSortedQueue.size();

		// Using <= puts a new item after all entries with the same due time, so equal times fire
		// in insertion order.
		while( (i < q_size) && (((Timeable)timeSortedQueue.elementAt(i))
				.timesUpTime() <= newItem.timesUpTime()) )
		{
			i++;
		}

		// Now put the new item in the list in its proper position.
		//
		timeSortedQueue.insertElementAt( newItem, i );
		if( Trace.tracing() )
		{
			Trace.trace( "Inserting Timeable item at " + i );
			Trace.trace( "TimesUp Time = " + newItem.timesUpTime() );
			Trace.trace( dumpQ() );
		}

		// If the Timeable ended up at the beginning of the list notify
		// the TimerThread so it can reset its wait interval (poll freq).
		//
		if( i == 0 )
		{
			if( Trace.tracing() )
				Trace.trace( "Notifying TimerThread." );

			// Only a new head can shorten the current wait; an insert further back is reached
			// anyway when the earlier head's wait ends.
			notify();
		}
	}

	/**
	* Dump elements of TimerThread's Q for testing purposes.
 	*/
	public String dumpQ()
	{
		StringBuffer sb = new StringBuffer( "" );
		Enumeration elements = timeSortedQueue.elements();

		sb.append( "###########  Q DUMP ########################\n" );
		while( elements.hasMoreElements() )
		{
			Timeable temp = (Timeable)elements.nextElement();
			sb.append( timeSortedQueue.indexOf( temp ) + ": " + temp.timesUpTime() );
			sb.append( "\n" );
		}
		sb.append( "########### END Q DUMP #####################\n" );
		return sb.toString();
	}

	/**
	 * Runs forever holding this monitor except while inside wait(), so add and remove calls only
	 * get in during a wait.
	 */
	public void run()
	{
		int					waitNPoll = -1;
		Timeable				currItem = null;

		// initialization
		if( Trace.tracing() )
			Trace.trace( "TimerThread started" );
		
		synchronized( this )
		{
			// Note that the loop and lock will prevent other threads from
			// adding a Timeable to TimerThread's Q while TimerThread is
			// checking for a thread whose "Timer" has expired.
			// 
			while( true )
			{
				// check each item in the list & remove & tell those that
				// timed out
				//
				try
				{
					currItem = (Timeable) timeSortedQueue.firstElement();
					while( currItem.timesUpTime() <= System.currentTimeMillis() )
					{
						// timesUp() runs while the lock is held and before the item leaves the
						// queue, so a callback that calls back into this object runs on this same
						// thread.
						currItem.timesUp();
						timeSortedQueue.removeElementAt(0);
						currItem = (Timeable) timeSortedQueue.firstElement();
					}
					// fall-through after timed-out items have been notified.
				}
				catch( NoSuchElementException noEx )
				{
					// This exception is thrown by timeSortedQueue.firstElement() 
					// when the Queue is empty.  I am using a try so I don't 
					// have to destroy this thread when the Q empties. We 
					// simply go into the wait() without a timeout because
					// we can count on the notify to wake us as soon as a 
					// new Timeable item is added to the Q.
					//
				}

				try
				{
					// Example: the head is due 1500 ms from now, so waitNPoll is 1500 and the
					// thread sleeps up to 1500 ms or until notified. A head already past due gives
					// a negative value, and the loop runs again without waiting.
					waitNPoll = (int)
							((Timeable) timeSortedQueue.firstElement())
							.timesUpTime() - (int)System.currentTimeMillis();
					
					// A zero wait time would mean waiting forever, so
					// use -1 to skip the wait and check the Q again.
					//
					if( waitNPoll == 0 ) waitNPoll = -1;
				}
				catch( NoSuchElementException noEx )
				{
					// This exception is thrown by timeSortedQueue.firstElement() 
					// when the Queue is empty.  I am using a try so I don't 
					// have to destroy this thread when the Q empties. We simply 
					// go into the wait() without a timeout because we can count
					// on the notify to wake us as soon as a new Timeable item 
					// is added to the Q.
					//
					waitNPoll = 0;
				}

				// A value of 0 means there is no Q entry, so we wait()
				// without a timeout until an item is added.  A negative
				// value means the top Q element is already due, so we
				// skip the wait and check the Q again.  Otherwise we wait
				// until the top Q element is due or a new item is added
				// in front of it; wait() releases the lock meanwhile.
				// 
				if( waitNPoll >= 0 )
				{
					// Null body catches InterruptedException...
					//
					try
					{
						// An empty queue has no deadline, so the thread waits until addItemToList
						// notifies it.
						if( waitNPoll == 0 )
						{
							wait();
						}
						else
						{
							wait( waitNPoll );
						}
					}
					catch (InterruptedException intEx)
					{}
				}
			} // end while
		}
	}
}
