package com.ibm.etill.framework.io;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * Implementation of the ETillConnection interface that layers additional
 * framework function at the Socket & DataStream API level.
 *
 */
public final class FrameworkDataStream implements ETillConnection {

   /**
    * Returns the copyright string.
    *
    * @return String
    *     Copyright string.
    */
   private static String Copyright() {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.Copyright");
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.Copyright");
      }

      return " " +
         "Licensed Materials - Property of IBM " +
         "(c) Copyright IBM Corporation 1997, 2001. " +
         " All Rights Reserved.  " +
         " US Government Users Restricted Rights - " +
         "Use, duplication or " +
         " disclosure restricted by GSA ADP Schedule " +
         "Contract with IBM Corp.";
   }// end Copyright

   /**
    * Default constructor, creates new instance of object without having
    * actually connected.
    */
   public FrameworkDataStream() {

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.FrameworkDataStream");
      }

      //Identify this Object
      setClassName("FrameworkDataStream");

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.FrameworkDataStream");
      }
   }// end Constructor


   /**
    * Sets the value of the String representation of the object name.
    * 
    * @param name
    *      String representation of the full name of this object
    */
   public void setClassName(String name) {

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.setClassName");
      }

      className = name;

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.setClassName");
      }
   }// end setClassName(String name)


   /**
    * Returns the string representation of the object name.
    *
    * @return String
    *      The string representation of the name of this object
    */
   public String getClassName() {

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.getClassName");
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.getClassName");
      }

      return className;
   }// end getClassName()

   /**
    * Outputs the string representation of the object.
    *
    * @return String
    *      The string representation of the object.
    */
   public String toString() {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.toString");
      }

      // The time shown is when toString is called, not when the connection was made.
      String date = new Date(System.currentTimeMillis()).toString();
      String s;

      s = className + " - " + date + "\n";
      if (socket != null ) {
         s = s + "     Socket = " + socket.toString();
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.toString");
      }

      return (s);
   }// end toString()

   /**
    * Returns the underlying the Socket.
    *
    * @return Socket
    *      The Socket.
    */
   public Socket getSocket() {

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.getSocket");
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.getSocket");
      }

      return this.socket;
   }// end getSocket()

   /**
    * Sets the connection object.
    * 
    * @param conn
    *      The Socket to use for this connection.
    * 
    * @exception IOException
    *      Declared by the ETillConnection interface.
    *
    * @see com.ibm.etill.framework.io.ETillConnection
    * 
    */
   public void setConnection(Object conn) throws IOException {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.setConnection");
      }

      // Only a java.net.Socket is accepted. Any other type throws ClassCastException from the
      // cast. Every read and write uses this socket.
      socket = (Socket) conn;

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.setConnection");
      }
   }// end setConnection(Object conn)

   /**
    * Reads object from the host.
    * 
    * @return Object
    *      A byte[]
    * @exception java.io.IOException
    *      The implementation expects there to be one int greater than zero, 
    *      representing the number of bytes expected over the connection.
    *
    * <P><B>Description:</B></P>
    * <DL>
    * <DT>&nbsp;<DD>Reads the Object being received over the socket connection.  
    *      The int being received over the connection is the length
    *      of the message that follows it.  
    * </DL>
    */
   public Object read() throws java.io.IOException {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.read");
      }

      String          methodName          = className + "->read()";
      byte[]          msgObject           = null;
      int             bytesRead           = 0;
      int             bytesAvailable      = 0;
      DataInputStream inStream;
      int transactionIDLength = 4;

      /*
       * The stream of input bytes is extrapolated into a byte[] using
       * a DataInputStream object.  The int at the beginning of the stream
       * sets the buffer for the incomming transaction data.
       */
      inStream = new DataInputStream(socket.getInputStream());

      // A frame starts with a 4-byte big-endian length, the same format that write and
      // writeErrorResponse produce with writeInt. For example, the bytes 00 00 00 05 announce a
      // 5-byte message.
      bytesAvailable = inStream.readInt();

      if (Trace.isAnyoneTracing()) {
         Trace.traceTcpRead("MPF", 2, transactionIDLength,Integer.toString(bytesAvailable));
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceDebug("MPF", methodName + " reading " + bytesAvailable +
             " bytes from " + socket.toString());
      }

      // A negative length is rejected. A length of zero yields an empty array, because the loop
      // below never runs.
      if (bytesAvailable < 0) {
         throw new java.io.IOException("Bytes Read = " + bytesRead + "; Bytes Available: " + bytesAvailable);
      }

      // The int preceeding the data gives the length of the
      // incomming request; the buffer grows as the data arrives.
      ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(bytesAvailable, 8192));
      // Buffers are capped at 8192 bytes, so a large announced length does not allocate its full
      // size up front. For example, a length of 20000 is read in pieces of 8192, 8192 and 3616
      // bytes.
      byte[] chunk = new byte[Math.min(bytesAvailable, 8192)];

      // The message may arrive in several pieces; read until full or end of stream.
      while (bytesRead < bytesAvailable) {
         // A read may return fewer bytes than requested. The request never asks beyond the
         // announced length, so bytes of the next frame stay in the stream.
         int count = inStream.read(chunk, 0, Math.min(chunk.length, bytesAvailable - bytesRead));
         // A negative count means the peer closed the stream. The loop stops and the length check
         // below reports the short message.
         if (count < 0) {
            break;
         }
         received.write(chunk, 0, count);
         bytesRead += count;
      }
      msgObject = received.toByteArray();

      if (Trace.isAnyoneTracing()) {
         Trace.traceTcpRead("MPF", 3, bytesRead,new String(msgObject,ISO8859_1));
      }

      // The partial data has already been traced at this point; the mismatch then ends the read
      // with an IOException and nothing is returned.
      if (bytesRead != bytesAvailable) {
         // Incomplete message received
         throw new java.io.IOException("Bytes Read = " + bytesRead + "; Bytes Available: " + bytesAvailable);
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceDebug("MPF", methodName + " closing data stream associated with " + socket.toString());
      }

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.read");
      }

      return msgObject;
   }// end read()

   /**
    * Write a byte[] or a ReturnCodeStructure to the host.  A byte[] is
    * written to the channel as:
    * <OL>
    *    <LI>int = message length as the next message piece.
    *    <LI>data[messageLength]
    * </OL>
    *
    * @param object
    *      The Object to be written.
    * @exception java.io.IOException
    *      Standard Messages are:
    *      <DL>
    *         <DT><B>0612&nbsp;&nbsp&nbsp&nbsp:</B>
    *         <DD>If the object is neither a valid byte[] nor a
    *             ReturnCodeStructure.</DD>
    *      </DL>
    *      <BR>
    *      For complete description, see Javadoc from Standard Message Assistant.
    */
   public Object write(Object object) throws java.io.IOException {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.write");
      }

      String methodName = className + "->write()";

      /*
       * An instance of a ReturnCodeStructure has been passed to be written.
       */
      if (object instanceof ReturnCodeStructure) {
         // A ReturnCodeStructure writes itself to the stream; no length prefix is added here.
         ReturnCodeStructure rcs = (ReturnCodeStructure) object;
         DataOutputStream outStream = new DataOutputStream(
                                             socket.getOutputStream());
         rcs.write(outStream);

      }// end if(object instanceof ReturnCodeStructure)
      /*
       * If the object isn't a byte[] -- error!
       */
      else if (!(object instanceof byte[])) {
         // Anything other than a ReturnCodeStructure or a byte[], including null, is logged as
         // message 0612 and rejected.
         ErrorLog.log("PMFramework","0612");
         String errMsg = methodName +
                         " was passed an invalid parameter. " +
                         "Byte Array required.";

         throw new java.io.IOException(errMsg);
      }// end else message isn't a byte[]
      else {
         byte[]           msg       = (byte[]) object;
         DataOutputStream outStream;

         // Empty arrays are rejected, so this method never sends a zero-length frame, even though
         // read accepts one.
         if ((msg == null) || (msg.length <= 0)) {
            ErrorLog.log("PMFramework","0612");
            throw new java.io.IOException(methodName + " was passed an " +
                                    "invalid parameter." +
                                    "Byte Array null or zero length.");
         }//end if

         /*
         * Write to the stream attached to the socket.
         */
         outStream = new DataOutputStream(socket.getOutputStream());
         if (Trace.isAnyoneTracing()) {
            Trace.traceTcpWrite("MPF",3, msg.length+4, Integer.toString(msg.length)+Integer.toString(msg.length)+
                    new String(msg,ISO8859_1));
         }

         // Length first, then the payload, matching the framing read expects.
         outStream.writeInt(msg.length);
         outStream.write(msg, 0, msg.length);
      }// end else message is a byte[]

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.write");
      }

      return null;
   }// end write(Object object)

   /**
    * Write an error response byte[] to the host.
    *
    * @param object
    *      The Object to be written.
    * @exception java.io.IOException
    *      <OL>
    *         <LI>Unable to write because the byte[] being written has
    *             zero length or is a null.
    *         <LI>Implementation doesn't know how to read the Object
    *             that was passed to it -- it expects a byte[].
    *      </OL>
    *      <BR><BR>
    *      Standard Messages are:
    *      <DL>
    *         <DT><B>0612&nbsp;&nbsp&nbsp&nbsp</B>
    *        <DD>Invalid parameter.</DD>
    *       </DL>
    *       <BR>
    *       For complete descriptioni of Standard Messages, 
    *       see Javadoc from Standard Message Assistant
    */
   public Object writeErrorResponse(Object object) throws java.io.IOException {
      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.writeErrorResponse");
      }

      String methodName = className + "->writeErrorResponse()";

      /*
      * If the object isn't a byte[] -- error!
      */
      if (!(object instanceof byte[])) {
         ErrorLog.log("PMFramework","0612");
         String errMsg = methodName + " was passed an " +
                         "invalid parameter. " +
                         "Byte Array required.";

         throw new java.io.IOException(errMsg);
      }// end if !(object instanceof byte[])
      else {
         byte[]           msg       = (byte[]) object;
         DataOutputStream outStream;

         // The same rules as write apply, except that a ReturnCodeStructure is not accepted here.
         if ((msg == null) || (msg.length <= 0)) {
            ErrorLog.log("PMFramework","0612");
            throw new java.io.IOException(methodName + " was passed an " +
                                          "invalid parameter." +
                                          "Byte Array null or zero length.");
         }// end if byte[] isn't valid

         /*
         * Write to the stream attached to the socket.
         */
         outStream = new DataOutputStream(socket.getOutputStream());
         if (Trace.isAnyoneTracing()) {
            Trace.traceTcpWrite("MPF",4, msg.length+4, Integer.toString(msg.length)+
                                      new String(msg,ISO8859_1));
         }

         // Uses the same length-prefixed framing as write.
         outStream.writeInt(msg.length);
         outStream.write(msg, 0, msg.length);
      }// end else message is a byte[].

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.writeErrorResponse");
      }

      return null;
   }// end writeErrorResponse(Object object)

   /**
    * Close all connections.
    *
    * @exception The java.io.IOException
    *             thrown on close failure.
    */
   public void closeConnection() throws java.io.IOException
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF","FrameworkDataStream.closeConnection");
      }

      // ************************************************************************
      // Trace the connection drop if we're tracing.
      // ************************************************************************
      if ((socket != null) && Trace.isAnyoneTracing())
      {
         Trace.traceTcpConnectionDropped("MPF",
                                         socket.getLocalAddress(),
                                         socket.getLocalPort(),
                                         socket.getInetAddress(),
                                         socket.getPort(),
                                         5);
      }// end if(socket != null) {
      // Closing the socket also closes the streams obtained from it.
      socket.close();

      if (Trace.isAnyoneTracing()) {
         Trace.traceFunctionExit("MPF","FrameworkDataStream.closeConnection");
      }
   }// end closeConnection()

   /**
    * The String representation of this object.
    */
   private String className = null;

   /**
    * The Socket  associated with this object.
    */
   private Socket socket = null;

   private static String ISO8859_1 = "ISO8859_1";

}// end Class FrameworkDataStream
