/*
 * Drains one output stream of a child process into a StringBuffer it shares with ChildProcess,
 * which starts one instance per stream. The thread keeps reading until the parent's isAlive flag
 * turns false. On OS/400, output of a command containing startServer is decoded with an EBCDIC
 * code page; otherwise the platform default charset is used.
 */
package com.ibm.etill.util;

import java.io.IOException;
import java.io.InputStream;

/** 
 * stdout/stderr dumper for child processes
 *
 * just a thread that buffers things up from the output of a child
 * process
 */
class OutputThread extends Thread
{   
   private static final String COPYRIGHT = "(c) Copyright Example Vendor Inc. "
      + "1996,2005";   

   private InputStream     d_iStream;
   private StringBuffer    d_sBuffer;
   private ChildProcess    d_parent;
   
   private static String   OS400 = "OS/400";
   private static final String OS = System.getProperty("os.name");
   private static String   START_SERVER_COMMAND = "startServer";
   // This should always be EBCDIC for OS/400.
   private static String     EBCDIC_CODE_PAGE = "Cp037";

   public OutputThread(InputStream iStream,
                       StringBuffer sBuffer,
                       ChildProcess parent)
   {
      d_iStream = iStream;
      d_sBuffer = sBuffer;
      d_parent = parent;
   }

   public void run()
   {
      byte[] b = new byte[1024];
      int numRead=0;
      // Each pass reads to end of stream, then yields and checks the parent again. A read
      // IOException just ends that pass quietly, so the loop goes on while the parent lives.
      do
      {
         try
         {
            if ((OS400.equals(OS)) && (d_parent.d_command.indexOf(START_SERVER_COMMAND)>-1))
            {
               while ((numRead = d_iStream.read(b)) != -1) {
                  d_sBuffer.append(new String(b,0,numRead, EBCDIC_CODE_PAGE));
               }
            }
            else
            {
               while ((numRead = d_iStream.read(b)) != -1) {
                  d_sBuffer.append(new String(b,0,numRead));
               }
            }
         }
         catch (IOException io) {}
         yield();
      } while (d_parent.isAlive());
   }
}
