package com.ibm.etill.visanetcassette.simulator;

/*
 * Thread class whose run method starts up the real simulator code.
 */
public class ReceiverThread
  extends Thread
{
   private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor "+
                                   "(c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.  "+
                                   " US Government Users Restricted Rights - Use, duplication or "+
                                   " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

    // constructors
    public ReceiverThread()
    { super(); }

    public ReceiverThread(ThreadGroup threadGroup, String threadName)
    { super(threadGroup, threadName); }

    // run () - start the simulator
    public void run()
    {

        System.out.println("Receiver thread starting: " + Thread.currentThread().getName());

        // actually run the simulator
        new VisaNetHostLLSimulator();
    }
}
