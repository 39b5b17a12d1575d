package com.ibm.etill.framework.platform.as400;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.platform.MemoryPtr;

/**
 * Platform memory pointer whose fields are filled in by native code; the Java code in this class
 * only reads them.
 */
public class AS400MemoryPtr extends MemoryPtr {

    private static String Copyright() {
        if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400MemoryPtr.Copyright");}

        if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400MemoryPtr.Copyright");}
        return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
    }

    // String form of the memory pointer.
    String stringMIPtr = null;
    // This variable will only be set by native code.
    // It is used to determine whether or not the pointer
    // has been set to some value by the native method or not.
    int pointerSetByNativeMethod = 0;


    /**
     * isMemoryPtrNull
     * return true if the pointer has not been set by native code,
     * otherwise return false.
     * @return boolean
     */
    public boolean isMemoryPtrNull() {
        if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400MemoryPtr.isMemoryPtrNull");}

        if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400MemoryPtr.isMemoryPtrNull");}
        // Any nonzero value counts as set, and this class never writes the field, so a new
        // instance reports null until native code fills it.
        return (pointerSetByNativeMethod == 0);
    } // isMemoryPtrNull


    /**
     * toString
     * @return string representation of Memory Pointer
     */
    public String toString() {
        if(Trace.isAnyoneTracing()){Trace.traceFunctionEntry("MPF","AS400MemoryPtr.toString");}

        if(Trace.isAnyoneTracing()){Trace.traceFunctionExit("MPF","AS400MemoryPtr.toString");}
        // Returns null until native code has filled stringMIPtr, so callers must allow for a null
        // result.
        return stringMIPtr;
    } // toString


} // AS400MemoryPtr
