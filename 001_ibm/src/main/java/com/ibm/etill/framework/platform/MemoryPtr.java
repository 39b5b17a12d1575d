package com.ibm.etill.framework.platform;

import com.ibm.etill.framework.log.Trace;

public class MemoryPtr
{

  private static String Copyright() 
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF","MemoryPtr.Copyright");
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF","MemoryPtr.Copyright");
    return " Licensed Materials - Property of Acme "
         + "(c) Copyright Acme Corporation 1997, 2001.  All Rights Reserved.  "
         + " US Government Users Restricted Rights - "
         + "Use, duplication or  disclosure restricted "
         + "by GSA ADP Schedule Contract with Acme Corp.";
  }

  /**
   * Zero stands for a null pointer. Nothing in this class ever changes the value from 0.
   */
  int integerPtr = 0; // dummy pointer

  public boolean isMemoryPtrNull()
  {
    // Entry and exit are both traced before any work is done, so the trace does not bracket the
    // check below.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF","MemoryPtr.isMemoryPtrNull");
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF","MemoryPtr.isMemoryPtrNull");
    /* Return true or false based on whether this pointer is null (not pointing to memory). This will be modeled as NULL or not by the pointer value */

    if (integerPtr == 0)
      return true;   /* true means that the pointer is null */
    
    else
      return false;   /* false means that the pointer isn't null and is pointing to memory */
  }
  
  public String toString()
  /* Returns a String representation of this memoryPtr object
  ** Note: String may change.  ONLY USE FOR DEBUGGING TRACING
  */
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF","MemoryPtr.toString");
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF","MemoryPtr.toString");

    // Gives only the numeric pointer value, for tracing.
    return Integer.toString(integerPtr);    
  }
  
} // end of class
