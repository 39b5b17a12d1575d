package com.ibm.etill.supervisor;

import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.platform.PlatformCode;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class implements a singleton object that is the basis for threads that
 * actually perform work (i.e. call methods in the cassette).
 * <p>
 * The class constructs a static object that other classes can call to put objects
 * on its service queue, or remove objects from its service queue.  The
 * service queue is a Vector of objects, and the ServiceThread calls doYourWork()
 * on the objects on the queue.  This way, each object can be implemented
 * as a subclass to provide different types of service in a convenient manner.
 * 
 * 
 **/



public final class ServiceThread implements Runnable{
   /**
    *  Name: Copyright
    *
    *  Purpose:
    *    Only for copyright instrumentation
    */

   private static String Copyright() {
      return " (c) Copyright IBM Corporation 1997, 1998.";
   }


   // Contains a list of WorkItem's that need to be doYourWork()-ed
   private static Vector serviceQ = new Vector(20, 10);


   /**
    *  Name: copyServiceQueue
    *
    * Purpose:
    *  returns a copy of the vector.
    */

   public static Vector copyServiceQueue() {
      Vector v;

      // Cloning under the queue lock gives the caller a snapshot that later adds or removes by
      // other threads do not change.
      synchronized(serviceQ){
         v = (Vector) serviceQ.clone();
      }

      return v;
   }


  /**
    *  Name: run
    *
    *  Purpose:
    *    This is the main event loop for the ServiceThread.  "doYourWork()" is called on
    *    objects on its ServiceQ, with exceptions from a PaymentTransaction
    *    caught.
    *
    */

   public void run() {
      WorkItem workItem;

      if (Trace.tracing()) {Trace.trace ("Beginning work loop.");}

      try{
         while (true) {
            // get the next item, perform the work item, and repeat until the queue is empty
            workItem = getNextItem();
            // Drains the queue completely before waiting, so items added while this thread was
            // busy are run without a wakeup.
            while(workItem != null) {

               if (Trace.tracing()) {Trace.trace("Performing work item.");}
               try{
                   // The active thread is set to the item before its work runs; getNextItem sets
                   // it back to "ServiceThread" on the next fetch.
                   PlatformCode.getMyPlatform().mySetActiveThread(workItem);
                   PlatformCode.getMyPlatform().myIsPaymentSystemActive(workItem);
                   workItem.doYourWork();
               }
               catch (ETillAbortOperation e) {
                  if (Trace.tracing()) {Trace.trace("Dropped work item.");}
               }
               workItem = getNextItem();   // try to get another one
            }


            // The queue is empty, so wait until an item is added
            synchronized(serviceQ){
               // The emptiness check and the wait share one lock with addItemToList, so a notify
               // sent between the drain and the wait cannot be lost.
               if (serviceQ.isEmpty()) {
                  if (Trace.tracing()) {Trace.trace("Waiting for the next work item.");}
                  try{
                     // An interrupt or a spurious wakeup simply goes round the loop again, which
                     // rechecks the queue.
                     serviceQ.wait();
                  }catch(InterruptedException e){}
               } else {
                  if (Trace.tracing()) {Trace.trace("Going back for more work items.");}
               }
            }
         }
      }catch(ThreadDeath t){
         // ThreadDeath is "complete" and we want to release resources
         PlatformCode.getMyPlatform().myCloseConnection();
         PlatformCode.getMyPlatform().myRemoveActiveThread();
         throw new ThreadDeath();
      }
   }


   /**
    *  Name: removeItemFromList
    *
    *  Purpose:
    *    Removes the first entry in the ServiceThread queue that is the given
    *    object (compared by reference), if there is one.
    *
    *  Parameters:
    *    obj - the object to remove from the queue
    *
    *
    */

   public static void removeItemFromList(Object obj) {
      int i = 0;
      boolean removed = false;
      synchronized(serviceQ){
         // Stops after the first match, so a duplicate entry of the same object stays queued.
         while (i < serviceQ.size() && !removed){
            if (obj == serviceQ.elementAt(i)){
               serviceQ.removeElementAt(i);
               removed = true;
            }
            i++;
         }
      }
   }


   /**
    *  Name: addItemToList
    *
    *  Purpose:
    *    Sometimes other objects need to add objects to the ServiceThread queue.
    *    They implement the WorkItem interface, which CanAddItemToServiceQueue
    *    supplies the basis for entry in the queue.  The "doYourWork()" method
    *    is implemented by each object to perform their work.
    *
    *  Parameters:
    *    workItem - a class implementing the WorkItem interface
    *
    *
    */

   public static void addItemToList(WorkItem workItem) {
      synchronized(serviceQ){
         // notify wakes only one waiting service thread, which is enough because each add puts in
         // exactly one item.
         serviceQ.addElement(workItem);
         if (Trace.tracing()) {Trace.trace("Item added to service queue.  Calling notify.");}
         serviceQ.notify();
      }
   }


   /**
    *  Name: getNextItem
    *
    *  Purpose:
    *    This method retrieves the work item at the head of the vector and returns a reference to
    *    it.
    *
    *  Results:
    *     WorkItem -  the next item in the queue, null if the queue is empty.
    *
    */

   public static WorkItem getNextItem() {
      WorkItem nextItem = null;

      // get the first object on the vector
      try {
         PlatformCode.getMyPlatform().mySetActiveThread("ServiceThread");
         synchronized(serviceQ){
            // On an empty queue firstElement throws NoSuchElementException, which is caught and
            // turned into a null result.
            nextItem = (WorkItem) serviceQ.firstElement();
            // Reading and removing happen under one lock, so two threads can never take the same
            // item.
            serviceQ.removeElementAt(0);
         }
      } catch (NoSuchElementException e) {}

      return nextItem;
   }

}
