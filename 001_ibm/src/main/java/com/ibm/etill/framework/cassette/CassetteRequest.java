package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * This class is used as a superclass for the requests delivered to
 * the internal work queues.  It holds the request token, the connection
 * and the set of monitors to be locked while the request is processed.
 */
public class 
CassetteRequest implements Serializable
{
   /**
    * Changing this value makes previously serialized requests unreadable.
    */
   static final long serialVersionUID = 4710979872816754849L;
   /**
    * This variable is used to hold a 'token' value passed by the cassette
    * when making the request.  This value may be used by the cassette to
    * differentiate API requests in callback routines.
    */
	private int token;

	
   /**
    * This variable is used to hold a reference to the ETillConnection
    * object associated with the cassette connection to the ETill system, 
    * so that the information on the connection can be used as necessary 
    * in the processing of the request by that cassette.
    */
	private ETillConnection connection = null;
	

   /**
    * This constructor is called to instantiate a CassetteRequest object.
    * @param token        a 'token' value assigned by the cassette to identify 
    *   					 its request in callback routines if necessary. 
    * @param connection   a reference to the ETillConnection object associated
    *					   with the cassette connection to the ETill system.
    */
   protected CassetteRequest(int token, ETillConnection connection) 
   {
	   this.token = token;	
	   this.connection = connection; 
   }
   /**
    * This public method can be used to retrieve the token value associated
    * with this request.
    * @return a 'token' value assigned by the cassette for its request.
    */
   public final int getToken() 
   { 
      return this.token; 
   }
   	
   /**
    * This public method can be used to retrieve a reference to the
    * ETillConnection object associated with this request.
    * @return a reference to the ETillConnection object associated with this 
    *						   request.
    */
   public final ETillConnection getConnection() 
   { 
      return this.connection; 
   }	   
   /**
    * This variable is a vector that contains the set of monitors 
    * required to be held while this request is being processed.  
    * These monitors are locked by obtainLocks and released by
    * releaseLocks.  The monitors to be locked are specified by the
    * subclass for the request.
   */
   protected Vector monitors = new Vector();
 
   /**
    * Kinds of lock that can be held on a monitor.
    */
   protected static final int NoLock       = 0;
   /**
    * Any value other than WriteLock, including NoLock, is treated as a read lock by HeldMonitor.
    */
   protected static final int ReadLock     = 1;
   protected static final int WriteLock    = 2;

   /**
    * Private class that pairs a monitor with the kind of lock
    * to be held on it.
    */
   private class HeldMonitor
   {
   	  /**
   	   * Contents of a locking entry.
   	   */
      ReaderWriterMonitor monitor = null;
      int lock = CassetteRequest.NoLock;
   	  
      /**
       * This constructor sets the lock fields for this lock entry.
       */
      public HeldMonitor(ReaderWriterMonitor monitor, int lock)
	  {
		 this.monitor = monitor;
		 this.lock = lock;
	  }

      public void obtainLock()
	  {
      	 // Only WriteLock takes the write side; every other lock value falls through to startread.
      	 if(this.lock == CassetteRequest.WriteLock)
	     {
	     	this.monitor.startwrite();
	     }
	     else
	     {
	     	this.monitor.startread();
	     }
	  }

      public void releaseLock()
	  {
      	// Must mirror obtainLock exactly so that each start call is paired with the matching end
      	// call.
      	if(this.lock == CassetteRequest.WriteLock)
	    {
	    	this.monitor.endwrite();
	    }
	    else
	    {
	    	this.monitor.endread();
	    }
	  }
  }
   /**
    * Removes all monitors from this request.
    */	
  protected void clearMonitors()
  {
  	  monitors.removeAllElements();
  }
   /**
    * This method is called to indicate that the specified monitor 
    * should be held for the processing of this request.
    *
    * Note: A request may have multiple monitors held for its
    *	    processing.  
    *
    * Note: Locks are obtained in the order in which the monitors
    * were added and released in the reverse order, so a global
    * monitor must be added before a specific one to prevent
    * deadlocking.
    */	   
   protected void addMonitor(ReaderWriterMonitor monitor, int lock)
   {
   	   // Duplicates are not filtered; adding the same monitor twice locks it twice.
   	   this.monitors.addElement(new HeldMonitor(monitor, lock));
   }

   public void obtainLocks()
   {
   	   // Locks are taken in the order the monitors were added; all requests share the
   	   // global-before-specific order, which prevents deadlock.
   	   for(int i = 0; i < this.monitors.size(); i++)
   	   {
   	   	  HeldMonitor monitor = (HeldMonitor) this.monitors.elementAt(i);
       	  monitor.obtainLock();
   	   }
   }
   public void releaseLocks()
   {
   	   // Release runs in reverse order of acquisition.
   	   for(int i = this.monitors.size()-1; i >= 0; i--)
   	   {
   	   	  HeldMonitor monitor = (HeldMonitor) this.monitors.elementAt(i);
       	  monitor.releaseLock();
   	   }
   }

   /**
    * This method implements the Serializable interface.  Its purpose
    * is to serialize the object; only the token is written.
    * @throws ETillAbortOperation if an exception occurs.
    */
	private void writeObject(ObjectOutputStream out)
	throws ETillAbortOperation
	{
	    try
	    {
		   /* Write out the parameters.
		    */
	       out.writeInt(this.token);
		}
		catch(IOException e)
		{
	        if(Trace.isAnyoneTracing())
		  	  Trace.traceDebug("MPF",
								   "Exception: " + e.toString());
			throw new ETillAbortOperation();
		}
	}

   /**
    * This method implements the Serializable interface.  Its purpose
    * is to read back the fields from the serialized object, and move
    * them into local fields of this object.
    * @param in ObjectInputStream
    * @throws ETillAbortOperation if an exception occurs.
    */
	private void readObject(ObjectInputStream in)
	throws ETillAbortOperation
	{
		try
		{
			 this.token = in.readInt();
			 // The monitor list starts empty after deserialization; subclasses must add their
			 // monitors again, and the connection stays null.
			 this.monitors = new Vector();
			}
			catch(IOException e)
			{
	          if(Trace.isAnyoneTracing())
		  	    Trace.traceDebug("MPF",
										"Exception: " + e.toString());
			    throw new ETillAbortOperation();
			}
	}
}
