package com.ibm.etill.framework.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Class which extends java.net.Socket to allow for the opportunity of a SOCKS
 * connection through a SOCKS4 compliant server.
 *
 */
public class ClientSocket extends Socket {

   /**
    * COPYRIGHT
    */
   private static final String COPYRIGHT = " " +
     "Licensed Materials - Property of IBM " +
     "(c) Copyright IBM Corporation 1997, 2001. " +
     " All Rights Reserved.  " +
     " US Government Users Restricted Rights - " +
     "Use, duplication or " +
     " disclosure restricted by GSA ADP Schedule " +
     "Contract with IBM Corp.";


   /**
    * Construct a ClientSocket instance.
    */
   public ClientSocket() {
      super();
   }

   /**
    * Constructor which connects directly to the target with specified 
    * address.
    *
    * @param targetHost
    *      The TcpipHost instance which contains the target host name and port
    *      to which to connect.
    * @exception IOException
    *      Thrown if there are protocol problems connecting. This is an IOException which is specified by java.net.Socket.
    */
   public ClientSocket(TcpipHost targetHost) throws IOException {
      super(targetHost.getHostname(), targetHost.getPort());
   }

   /**
    * Constructor which connects as client to target, through specified
    * SOCKS server.
    *   
    * @param targetHost
    *      The TcpipHost instance which contains the target host name and port
    *      to which to connect.
    * @param sockshost
    *      The TcpipHost instance which contains the SOCKS4
    *      server hostname and port.
    * @exception IOException
    *      Thrown if there are protocol problems connecting. This is an
    *      IOException which is specified by java.net.Socket.
    */
   public ClientSocket(TcpipHost targetHost, TcpipHost sockshost)
       throws IOException {

      // Contact SOCKS server at specified host:port
      super(sockshost.getHostname(), sockshost.getPort());

      // input buffer is expectec to be 8 bytes:
      //    b[0] always zero
      //    b[1] result code
      //    b[2..7]  ignored by this implementation

      // output buffer is always this length
      final byte[] output = {
      //(VN) (CD)     (DSTPORT)   (DSTIP)           (USERID)
        (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x53, (byte) 0x53, (byte) 0x4c, (byte) 0x00};

      final byte[] input = new byte[8];
      // A failure after the SOCKS server is reached closes that connection before the
      // exception leaves, since the caller never gets this object to close.
      try {
         // A SOCKS4 request carries a 4-byte IPv4 address, so the target name is resolved locally
         // rather than sent to the SOCKS server.
         final InetAddress iaddr = InetAddress.getByName(targetHost.getHostname());
         final byte[] addrba = iaddr.getAddress();
         final int port = targetHost.getPort();

         // The port goes out big-endian in bytes 2 and 3. For example, port 443 (0x01BB) gives
         // output[2]=0x01 and output[3]=0xBB. Higher bits of the int are dropped by the casts.
         output[2] = (byte) (port >> 8);
         output[3] = (byte) (port);
         // Bytes 4 to 7 hold the destination address in network order, as returned by getAddress.
         output[4] = addrba[0];
         output[5] = addrba[1];
         output[6] = addrba[2];
         output[7] = addrba[3];

         final OutputStream sos = super.getOutputStream();
         final InputStream sis = super.getInputStream();

         // The whole request is written and flushed before reading, so the server has it before this
         // side blocks waiting for the reply.
         sos.write(output);
         sos.flush();
         // A reply is 8 bytes. Only the first byte (which must be 0) and the second (the result code)
         // are examined.
         new DataInputStream(sis).readFully(input, 0, input.length);

         final byte rc = input[1];

         // In SOCKS4, result code 90 means the request was granted. Any other code, or a nonzero
         // first byte, ends construction with an IOException that carries the code.
         if (input[0] != 0 || rc != 90) {
            throw new java.io.IOException("SOCKS server could not connect to " + 
               targetHost.toString() + ", socks server result code=" + rc);
         }
      } catch (IOException e) {
         super.close();
         throw e;
      }
   }
}
