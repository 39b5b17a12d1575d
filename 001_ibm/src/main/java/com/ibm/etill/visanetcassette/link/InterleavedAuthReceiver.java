package com.ibm.etill.visanetcassette.link;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.visanetcassette.VisaNetConstants;
import com.ibm.etill.visanetcassette.protocol.VisaNetAuthResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reassembles STX to ETX packets from the host socket, plus a trailing LRC byte when the
 * destination is VisaNet, and hands each complete response to the OutstandingAuth waiting on its
 * transaction sequence number. Single bytes that arrive outside a packet are handled as one-byte
 * control packets.
 */
public class InterleavedAuthReceiver
   implements VisaNetLLPConstants, VisaNetConstants
{
    private static String copyright() {
      return " Licensed Materials - Property of ExampleCo (c) Copyright ExampleCo " +
          "1997, 2001.  All Rights Reserved.  " + 
          " US Government Users Restricted Rights - Use, duplication or " +
          " disclosure restricted by GSA ADP Schedule Contract with ExampleCo.";
   }

   // Receive state: 1 = waiting for a new packet (STX),
   // 2 = inside a packet waiting for ETX, 3 = waiting for the LRC byte
   private int state                  = STATE_READY_FOR_NEW_PACKET;
   private ReconnectableVisaNetClientSocket rSocket;
   private OutstandingAuthList      outstandingAuthList;
   private boolean                  isDestVisaNet;
   
   // Need to timeout really long waits for a full packet response as we hold
   // up receipt of data if we can't receive a reasonably sized (up to 1000 bytes)
   // packet in a reasonable amount of time (set below to a minute.)
   private long startPacketTimestamp;
   /**
    * Milliseconds counted from the STX of the packet being assembled. It is checked only while
    * state is not 1, so an idle connection never times out here.
    */
   private static final int MAX_WAIT_FOR_PACKET = 60000; 

   // -1 indicates we haven't connected once yet on a connect attempt
   // (any positive value represents the virtual socket number
   // used when we get connected once and we can detect
   // which socket we're using.
   private static final int NOT_CONNECTED_ONCE = -1;   
   private int usingVirtualSocketNumber = NOT_CONNECTED_ONCE;   
   
   // setup byte buffer and streams for copying data from socket
   private byte []        read_buffer = new byte[8*1024];
   /**
    * Reused on every call and reset before each bulk read. It grows past 64K if more data than
    * that is available.
    */
   private ByteArrayOutputStream bytesRead = new ByteArrayOutputStream(64*1024);

   /**
    * The capacity matches the 1000-byte packet limit enforced in processMidPacketByte.
    */
   private ByteArrayOutputStream packetBeingAssembled 
            = new ByteArrayOutputStream(MAX_RESPONSE_PACKET_SIZE);

   // Primary class constructor
   public InterleavedAuthReceiver(ReconnectableVisaNetClientSocket rSocket, 
                               OutstandingAuthList outstandingAuthList,
                               boolean isDestVisaNet) {
      this.rSocket = rSocket;
      this.outstandingAuthList = outstandingAuthList;
      this.isDestVisaNet = isDestVisaNet;
   }


   /**
    * Only one thread drives the state machine at a time. State and packetBeingAssembled carry over
    * between calls, so one packet may span several calls.
    */
   public synchronized void readAndProcessSocketData() {
       // Stays -1 while the socket is down, which skips the bulk read below.
       int usingVirtualSocketNumber = -1;
       
       // reconnectIfKnownDown is synchronized on the socket, so holding its lock keeps a reconnect
       // from landing between the isUp check and reading the socket number.
       synchronized(rSocket) {
           if(rSocket.isUp()) {
               usingVirtualSocketNumber = rSocket.getVirtualSocketNumber();
           }
       }
       
       try {
           // Optimize the byte by byte read case with data read all in one go
           // if data is available now in big chunks
           if((usingVirtualSocketNumber != -1) && 
               (rSocket.available(usingVirtualSocketNumber) > 0)) {
               if(Trace.isAnyoneTracing()) {
                   Trace.traceDebug("VisaNet","Reading bytes from virtual socket number " + 
                       usingVirtualSocketNumber);
               }

               // Clears bytes left from the previous call so they are not fed to the state machine
               // twice.
               bytesRead.reset();
               readAllDataAvailable(bytesRead,usingVirtualSocketNumber);
               processBytesRead(bytesRead);
           }

           // after processing data read in a big chunk, continue to read
           // individual bytes until there are no more (-2 indicates a timeout)
           // or until the socket goes down.
           int thebyte;
           if(rSocket.isUp()) {
               thebyte = readSingleByte(usingVirtualSocketNumber);
               // readByte returns -2 when the read times out. Any other value is one byte for the
               // state machine.
               while (thebyte != -2) {    
                   processSingleByte(thebyte);
                   thebyte = readSingleByte(usingVirtualSocketNumber);
               }
           }

           // Check for whether we've been waiting too long
           // and close the connection if so.
           if(state != STATE_READY_FOR_NEW_PACKET) {
               // Runs only mid-packet. On expiry it closes the socket and throws, which lands in
               // the catch below and drops the partial packet.
               checkForLongWait();
           }
      }
      catch (IOException e) {
          // On a socket error, discard the partial packet and close.
          if(Trace.isAnyoneTracing()) {
              Trace.traceDebug("VisaNet","Socket went down clearing packet being assembled.");
          }
          // Keeps the discarded bytes from prefixing whatever packet is assembled next.
          packetBeingAssembled.reset();
          state = STATE_READY_FOR_NEW_PACKET;
          rSocket.close();
      }
      
   }

   private void processBytesRead(ByteArrayOutputStream baos) {
       int i = 0;
       int startCounter = 0;
    
       if(baos.size() != 0) {
           if(Trace.isAnyoneTracing()) {
               Trace.traceDebug("VisaNet","InterleavedAuthReceiver.processBytesRead() ... processing " +
                   baos.size()  + " bytes");
           }
           
           if(Trace.isAnyoneTracing()) {
               Trace.traceDebug("VisaNet","Auth Response for Host " + 
                   (isDestVisaNet ? "VITAL" : "FHMS") + " Processing" );
           }
           
           if(!isDestVisaNet) {
               // Ensure first two bytes get skipped.  These will be
               // in every incoming packet for the FHMS package
               // and can be interpreted by the state machine
               // as 02 8f, which might get incorrectly treated
               // as the start of a new packet, which would
               // send the state machine to an error state
               // when the subsequent 8f comes down later.
               startCounter = 2;
           }

           byte bytes[] = baos.toByteArray();

           // Masking turns the signed byte into 0..255, e.g. (byte)0x8f becomes 143 rather than
           // -113.
           for(i = startCounter; i < bytes.length; i++)
           {
               // Pass the byte read from the stream designated
               // within the range of 0 to 255.
               processSingleByte(bytes[i] & 0xff);
           }
       }
   }

 // Routines for processing of packet bytes read
    
    private void processSingleByte(int thebyte) {
    	// All bytes passed in MUST be within the range of 0 to 255
        if(thebyte < 0 || thebyte > 255) {
            // An out-of-range value is only traced. The byte is still run through the state
            // machine.
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("VisaNet","Assumption failed!  " +
                    "InterleavedAuthReceiver.processSingleByte() failure " +
                    "w/ byte value: " + thebyte);
            }
        }
        
        // Force most significant bit of incoming bytes to 0 only when 
        // dealing with a VisaNet destination, and never for the LRC byte.
        if(isDestVisaNet && state != STATE_ETX_RECEIVED)
            thebyte = (thebyte & 0x7f);

        // -------------------------------------------------
        // Insert byte into current packet or process as a special case
        // -------------------------------------------------

        byte packet[] = null;

        // State 1 expects STX, state 2 collects bytes until ETX, state 3 takes the LRC. A non-null
        // result is either a complete packet or a one-byte control packet.
        if(state == STATE_READY_FOR_NEW_PACKET)
            packet = processNewPacketByte(thebyte);
        else if(state == STATE_MID_PACKET)
            packet = processMidPacketByte(thebyte);
        else if(state == STATE_ETX_RECEIVED)
            packet = processLRCByte(thebyte);

        if (packet != null) {
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("VisaNet","Completed reading of a whole packet.  "
                    + "About to process it.");
            }
            processPacket(packet);
        }
    }


    /**
     * Drains data in chunks the size of read_buffer. It stops as soon as available() reports 0,
     * even if more data arrives a moment later.
     */
    private void readAllDataAvailable(ByteArrayOutputStream baos,int usingVirtualSocketNumber) throws IOException {
        int numRead;
        while(rSocket.available(usingVirtualSocketNumber) > 0) {
            numRead = rSocket.read(usingVirtualSocketNumber,this.read_buffer,0,this.read_buffer.length);
            if(numRead > 0)
                baos.write(this.read_buffer,0,numRead);
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("VisaNet","Just read " + numRead + " bytes from socket.");
                Trace.traceDebug("VisaNet","Response Bytes: " + new String(baos.toByteArray()));
            }
        }
        if(Trace.isAnyoneTracing() && (baos.size() > 0)) {
            Trace.traceDebug("VisaNet","Total size read was: " + baos.size());
        }
    }
    

    private int readSingleByte(int usingVirtualSocketNumber) throws IOException {
        return rSocket.readByte(usingVirtualSocketNumber);
    }

    /**
     * In state 1 an STX starts a new packet and stamps its start time for the long-wait check. Any
     * other byte, e.g. ENQ (5) or EOT (4), is returned as a one-byte packet.
     */
    private byte[] processNewPacketByte(int thebyte) {
        if(thebyte == STX) {
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("VisaNet","InterleavedAuthReceiver.processNewPacketByte()... "
                    + "Processing");
                Trace.traceDebug("VisaNet","Got a STX");
            }
            packetBeingAssembled.reset();
            this.startPacketTimestamp = System.currentTimeMillis();
            packetBeingAssembled.write(thebyte);
            state = STATE_MID_PACKET;
        }
        else
        {
            // Any other byte outside a packet is handed back
            // as a single byte packet
            byte returnArray[] = new byte[1];
            returnArray[0] = (byte)thebyte;
            return returnArray;
        }
        return null;
    }


    // The reasons for returning null are 1) we're still waiting for the 
    // end of packet, and 2) we had an error and disconnected.
    // The method should only return an actual packet if it reached the end.
    private byte[] processMidPacketByte(int thebyte) {
        // The size counts the STX and ETX. The LRC is added later in processLRCByte.
        packetBeingAssembled.write(thebyte);
            // If packet is invalidly large, then we don't 
            // know how much of the packet we've skipped so far
            // so just disconnect.
        if(packetBeingAssembled.size() > MAX_RESPONSE_PACKET_SIZE)
        {
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("VisaNet","Received too big of a packet!");
            }
            packetBeingAssembled.reset();
            state = STATE_READY_FOR_NEW_PACKET;
            rSocket.close();
        }
        else if(thebyte == ETX)
        {
            // Keep in midst of same packet if VisaNet, and expect
            // LRC byte next.  Otherwise the packet is complete.
            
            state = STATE_ETX_RECEIVED;

            // FHMS packets carry no LRC, so the packet ends at ETX and the state goes straight
            // back to 1.
            if(!isDestVisaNet) {
                if(Trace.isAnyoneTracing()) {
                    Trace.traceDebug("VisaNet","Processing ETX byte for FHMS");
                }

                state = STATE_READY_FOR_NEW_PACKET;
                return packetBeingAssembled.toByteArray();
            }
        }
           
        return null;
    }
       
    
    /**
     * The LRC byte arrives here unmasked so it can be compared byte for byte with the computed
     * value in processPacket.
     */
    private byte[] processLRCByte(int thebyte) {
        if(Trace.isAnyoneTracing()) {
            Trace.traceDebug("VisaNet","InterleavedAuthReceiver.processLRCByte()... Processing");
        }
        packetBeingAssembled.write(thebyte);
        state = STATE_READY_FOR_NEW_PACKET;
        return packetBeingAssembled.toByteArray();
    }


    private void checkForLongWait() throws IOException {
        // Check to see if we've waited more than a minute
        // for a response in which case we should assume there
        // was some unrecoverable error and disconnect.
        long currentTime = System.currentTimeMillis();
        // E.g. with an STX at t=0 and no complete packet by t=60001 ms, the connection is closed.
        if( (currentTime - this.startPacketTimestamp) > MAX_WAIT_FOR_PACKET ) {
            if(Trace.isAnyoneTracing()) {
                Trace.traceDebug("VisaNet","Closing connection because of " +
                   "absurdly long wait for a response.");
            }
            
            rSocket.close();
            throw new IOException("Connection closed because of absurdly long wait " +
                "for a response ...");
        }
    }

    /**
     * Handles a completed packet in order: control bytes first, then the LRC check, then removing
     * and waking the matching OutstandingAuth.
     */
    private void processPacket(byte[] packet) {
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("VisaNet","InterleavedAuthReceiver.processPacket()");
        }
        // Handle single control bytes sent by the host
        if(packet.length == 1)
        {
            if(packet[0] == ENQ)
            {
                if(Trace.isAnyoneTracing()) {
                    Trace.traceDebug("VisaNet","VisaNet host sent us an ENQ.");
                }
            }
            // else if we get an EOT back, it's the host dropping the
            // connection, so close the socket.
            else if(packet[0] == EOT)
            {
                if(Trace.isAnyoneTracing()) {
                    Trace.traceDebug("VisaNet","Host sent EOT to signal drop connection.");
                }
                rSocket.close();
            }
            else 
            {
                if(Trace.isAnyoneTracing()) {
                    Trace.traceDebug("VisaNet","Unexpected single byte from host: " + packet[0]);
                }
            }
            
            // Nothing else to do w/ a 1 byte packet
            return;
        }
            
        // If this is from VisaNet, ensure we received a correct check byte (LRC)
        if(isDestVisaNet) {
            // Offset 1 skips the STX, and the last byte is the received LRC, e.g. a 10-byte packet
            // passes 8.
            byte computedLRC = VirtualNetIP.computeLRC(packet,1,packet.length - 2,false);
            
            byte receivedLRC = packet[packet.length - 1];
            if(computedLRC != receivedLRC) {
                if(Trace.isAnyoneTracing()) {
                    Trace.traceDebug("VisaNet","LRC error in received packet.");
                }
                
                // A packet with a bad LRC is dropped. Its auth stays in the list for the
                // retransmitter to resend or expire.
                return;
            }
        }
        
        if(Trace.isAnyoneTracing() && (packet != null))
        {
            Trace.traceDebug("VisaNet","Host auth response bytes: " + new ByteArray(packet).toString());
        }
        
        // Get the transaction sequence number from the packet
        String tsn = null;
        // VisaNet packets end with an LRC and FHMS packets do not, so the FHMS length is one
        // larger. A 10-byte packet passes 8 for VisaNet and 9 for FHMS.
        if(isDestVisaNet)
             tsn = VisaNetAuthResponse.
                 getTransactionSequenceNumber(packet, 1, packet.length - 2);
        else
            tsn = VisaNetAuthResponse.
             getTransactionSequenceNumber(packet, 1, packet.length - 2 + 1);
         
        // Get the OutstandingAuth object corresponding to this transaction sequence
        // number, set the response packet object in that OutstandingAuth, and
        // notify that OutstandingAuth object so that the waiting auth record 
        // can be processed (i.e. collected from the OutstandingAuth successfully)
        //
        // Trace a message in the event that this doesn't work.
        if(tsn != null)
        {
            int tsni = 0;
            try {
                tsni = Integer.parseInt(tsn);
            }
            catch (NumberFormatException e) {
                if(Trace.isAnyoneTracing()) {
                    Trace.traceDebug("VisaNet","Host sent an invalid transaction " + 
                        "sequence number:  " + tsn);
                }
                return;
            }
            
            // Removing the entry before notifying means a late duplicate response with the same
            // number finds nothing and is only traced.
            OutstandingAuth oa = 
                (OutstandingAuth) outstandingAuthList.remove(new Integer(tsni));
            if(oa != null) {
                oa.setResponsePacket(packet);
                // notify() must be called while holding oa's monitor, otherwise it throws
                // IllegalMonitorStateException.
                synchronized(oa) {
                    oa.notify();
                }
            }
            else {
                if(Trace.isAnyoneTracing()) {
                    Trace.traceDebug("VisaNet","No outstanding auth found for this incoming response.");
                }
            }
        }
    }

}
