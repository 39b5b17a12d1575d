package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.io.ReconnectableClientSocket;
import com.ibm.etill.framework.io.TcpipHost;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Adds VisaNet link handling to the reconnectable socket: waiting for the host's first ENQ after a
 * reconnect, and sending DLE EOT before closing.
 */
public class ReconnectableVisaNetClientSocket 
   extends ReconnectableClientSocket
   implements VisaNetLLPConstants
{
    private static String copyright() {
      return " Licensed Materials - Property of ExampleCo (c) Copyright ExampleCo " +
          "1997, 2001.  All Rights Reserved.  " + 
          " US Government Users Restricted Rights - Use, duplication or " +
          " disclosure restricted by GSA ADP Schedule Contract with ExampleCo.";
   }

   private TcpipHost visaNetHost, socksHost;

   public ReconnectableVisaNetClientSocket(TcpipHost visaNetHost,
                                           TcpipHost socksHost)
   {
       // 500 millisecond connect timeout
       super(visaNetHost,socksHost,500);
       this.visaNetHost = visaNetHost;
       this.socksHost   = socksHost;
   }

   // When visaNetHost is true, block after a successful reconnect
   // until the host's first ENQ has been received.
   public synchronized boolean reconnectIfKnownDown(boolean visaNetHost) 
      throws ConnectException, IOException 
   {
       boolean reconnected = super.reconnectIfKnownDown();

       // Blocks only when this call actually made a new connection.
       if(visaNetHost && reconnected)
       {
            // Block until we have received our single ENQ
           // byte.
           blockOnFirstENQ();
       }
               
       return reconnected;
   }

   /**
    * Sends <DLE> <EOT> to the host, if the socket is up,
    * before closing the socket.
    */
   public void closeSendingDLEandEOT()
   {
      // Write errors are ignored, and the socket is closed either way.
      if (isUp())
      {
         try
         {
            byte[] ba = {16, 4};   // Send <DLE> <EOT>
            super.write(ba);
            super.flush();
         }
         catch (IOException e)
         {
         }
      }
      super.close();
   }
   
   
   // Blocks until the first ENQ (or NAK) arrives from the host,
   // closing the connection if none arrives in time.
   public synchronized void blockOnFirstENQ() throws IOException
   {
       // set timeout on socket to 15 seconds.
       int saveTimeout = getSoTimeout();
       // Gives the host 15 seconds (15000 ms) to send its first byte.
       setSoTimeout(15000);
       
       // here we simply wait for the first ENQ from VisaNet
       // possibly throwing an IOException if no byte arrives
       // in a given period of time
       int thebyte = readByte(getVirtualSocketNumber());
       // -2 must stay unmasked because -2 & 0x7f is 126, which would hide the timeout.
       if(thebyte != -2) // If not timeout
       {
           // Force unset most significant bit just to be safe
           thebyte &= 0x7f;
       }
       
       // A NAK (21) is accepted as the first byte, just as an ENQ (5) is.
       if(thebyte == ENQ || thebyte == NAK)
       {
           // restore original timeout value and return from method if we
           // got an ENQ - readByte() will not throw exceptions unless there
           // is a real problem with the socket itself.
           setSoTimeout(saveTimeout);
       }
       else if (thebyte == -2) // timeout
       {
           // no response from the host, so send <DLE> <EOT> and close
           closeSendingDLEandEOT();
           
           // The socket is already closed by the time this reaches the caller.
           throw new IOException
             ("Time expired on receiving first ENQ from VisaNet host.");       
       }
   }
}
