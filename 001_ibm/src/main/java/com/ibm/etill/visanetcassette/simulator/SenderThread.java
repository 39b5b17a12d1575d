package com.ibm.etill.visanetcassette.simulator;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;
import com.ibm.etill.visanetcassette.link.VisaNetLLPConstants;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * This class is a thread so that it can sleep asyncronously from
 * the listening thread.
 */

public class SenderThread
  extends Thread implements VisaNetLLPConstants
{
   private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor "+
                                   "(c) Copyright Sample Vendor Corporation 1997, 2001.  All Rights Reserved.  "+
                                   " US Government Users Restricted Rights - Use, duplication or "+
                                   " disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.";

    /** Instance variables.
     */
    private Vector vResponseInfo;

    /** Create a new thread that sends the simulator's responses
     */
    public SenderThread(ThreadGroup threadGroup,
                        String senderThreadName,
                        Vector vResponses)
    {
        // call super
        super(threadGroup, senderThreadName);

        // set the response vector
        vResponseInfo = vResponses;
    }


    /** Begin execution of the class
     */
    public void run()
    {
        System.out.println(Thread.currentThread().getName() + ": Sender thread starting");

        // Each pass picks the response with the earliest service time and waits until it is due.
        // It then sends the response outside the lock, so responses can still be queued while a
        // send is in progress.
        for (;;)     // do forever
        {
            // the next thing to service is - initially - the maximum number
            // of milliseconds.
            ResponseInfo soonestElement = null;
            long soonestTime = Long.MAX_VALUE;

            // tell whether we should send a response now
            boolean sendResponse = false;
            debugOutput("Synchronizing ready to wait on response info elements");


            // wait on the vector
            synchronized (vResponseInfo)
            {
                debugOutput("Waiting for responses to show up in vector");

                while (vResponseInfo.size() == 0)
                {
                    try
                    {
                        vResponseInfo.wait();
                    }
                    catch (InterruptedException ignored)
                    {
                        // check the vector again
                    }
                }

                debugOutput("Sender thread awake w/ " + vResponseInfo.size() +
                                                " responses in vector");

                // there is positively at least one member of the vector right now
                // so see which is the earliest one
                Enumeration enumeration = vResponseInfo.elements();
                while (enumeration.hasMoreElements())
                {
                    ResponseInfo ri = (ResponseInfo) enumeration.nextElement();
                    // The comparison is strict, so when timestamps are equal the earlier element
                    // in the vector wins.
                    if (soonestTime > ri.getTimestampToService())
                    {
                        soonestElement = ri;
                        soonestTime = ri.getTimestampToService();
                    }
                }

                debugOutput("Soonest element is " + soonestTime + ".  " +
                            "Now is " + System.currentTimeMillis());

                // "soonestElement" is now the element that needs to be serviced the soonest.
                // so find out if it needs to be serviced right now.
                long timeNow = System.currentTimeMillis();
                if (timeNow < soonestTime)
                {
                    // it is not yet time to send the response, so wait
                    // just long enough for the first one to become due
                    long waitTime = soonestTime - timeNow;

                    try
                    {
                        // A newly queued response or a spurious wakeup can end this wait early. In
                        // that case nothing is sent, and the next pass picks the soonest element
                        // again.
                        vResponseInfo.wait(waitTime);
                    }
                    catch (InterruptedException ignored)
                    {
                    }

                    // we got control again, now see if it is time to send the response.
                    if (System.currentTimeMillis() >= soonestTime)
                        sendResponse = true;
                }
                else
                {
                    // it is time to send the response out. this is done
                    // outside the scope of the vector-synchronize block.
                    sendResponse = true;
                }
            } // RELEASE LOCK HERE

            if (sendResponse)
            {
                // sendResponse is only set once a soonest element has been found, so the argument
                // is not null here.
                sendResponse(soonestElement);
            }
            debugOutput("bottom of do forever loop");

        } // loop forever
    }

    private void sendResponse(ResponseInfo ri)
    {
        // Send the message on its way
        TypicalClientSocket tsocket = ri.getResponseSocket();
        String communicationHost = ri.getCommunicationHost();

        // A response marked to drop the connection closes the socket without writing anything.
        if (ri.shouldWeDropConnectionAtServiceTime())
        {
            output("Closing socket connection per simulator settings.");
            tsocket.close();
            vResponseInfo.removeElement(ri);
        }
        else
        {
            try
            {
                // transmit the response
                byte[] ba = ri.getResponseBytes();

                // copy of the response without parity bits (VITAL only), used for logging
                byte[] baWithoutParity = new byte[ba.length];
                // For VITAL, the high bit of every byte is cleared in this copy, for example 0xC1
                // & 0x7F = 0x41. The bytes written to the socket keep that bit.
                for (int i = 0; i < ba.length; i++)
                {
                    if (communicationHost.equals("VITAL"))
                        baWithoutParity[i] = (byte)(ba[i] & 0x7F);
                    else if (communicationHost.equals("FHMS"))
                        baWithoutParity[i] = ba[i];
                }

                if (ri.isAuth())
                {
                    // find out what the TSN is for the sake of printing
                    String tsn = null;
                    // The TSN lookup arguments depend on the host: 1 and length-2 for VITAL, 3 and
                    // length-1 for FHMS. Any other host prints null.
                    if (communicationHost.equals("VITAL"))
                        tsn = VisaNetAuthResponse.getTransactionSequenceNumber(baWithoutParity, 1, ba.length-2);
                    else if (communicationHost.equals("FHMS"))
                        tsn = VisaNetAuthResponse.getTransactionSequenceNumber(baWithoutParity, 3, ba.length-1);

                    output("<-- Auth response # " + tsn);
                }
                else
                {
                    output("<-- Batch response");
                }

                debugOutput("Sending "
                            + (ri.isAuth() ? "auth" : "batch")
                            + " response bytes: ");
                if (VisaNetHostLLSimulator.DEBUG)
                    debugOutput(new ByteArray(baWithoutParity).toString());
                tsocket.write(ba);
                tsocket.flush();
                debugOutput("Sent response");
            }
            catch (IOException e)
            {
                // output a message as to the fact that the response was not
                // sent back.
                output("Caught exception sending response: " + e);
            }

            // remove the current element from the vector of responses
            // because it is dead.
            vResponseInfo.removeElement(ri);

            // close the socket connection after a batch response
            if (ri.isBatch())
               tsocket.close();
            debugOutput("done removing element");
        }
    }

    /**
     * Quiet suppresses all output, debug lines included.
     */
    private void output(String string)
    {
        if (!VisaNetHostLLSimulator.QUIET)
            System.out.println(Thread.currentThread().getName() + ": " + string);
    }

    private void debugOutput(String string)
    {
        if (VisaNetHostLLSimulator.DEBUG)
            output(string);
    }

}
