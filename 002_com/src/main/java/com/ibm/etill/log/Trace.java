/*
 * Handles trace messages only while tracing is on. It writes them either directly or through the
 * MessageLogger thread's queue as TraceMessageItem objects, which later call back into
 * logTraceMessage. Output goes to standard output when echo is set or no writer exists, to a
 * platform DD handle when one was opened, and to a timestamped Writer set once by initializeTrace.
 * x2c formats bytes as a hex-and-text dump for trace messages.
 */
package com.ibm.etill.log;

import com.ibm.etill.platform.PlatformCode;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

public final class Trace {

    private static String Copyright() { return " (c) Copyright Sample Vendor Inc. 1997, 1998."; }

    private static final String LINESEPARATOR = System.getProperty("line.separator");
    private static final String TRACEEVENT="TRACE:";
    private static Writer traceWriter = null;
    private static boolean traceOn;
    /**
     * Handle the platform returns for DD:SYSTRACE; zero skips that output.
     */
    private static int systrace;
    private static boolean echoOnStdOutput;
    /**
     * When true, trace() queues messages for the MessageLogger thread instead of writing them in
     * the caller's thread.
     */
    private static boolean useMessageLoggerQueue;

    public static boolean tracing()
    {
	return traceOn;
    }

    public static void startTrace()
    {
	traceOn = true;
        Thread mythread;
        mythread = MessageLogger.getInstance();
        // The queue is used only if the MessageLogger thread exists and is running; otherwise
        // messages are written directly.
        if (mythread!= null)
        {
            if (mythread.isAlive())
                useMessageLoggerQueue=true;
        }
	trace("Trace facility has been started");
	systrace = PlatformCode.getMyPlatform().myOpenDD("DD:SYSTRACE");
        if (useMessageLoggerQueue)
        {
            trace("Tracing is using the MessageLogger queue");
            return;
	}
	trace("Tracing is not using the MessageLogger queue");
    }


    public static void stopTrace()
    {
        // Queueing is turned off before the last message, so that message is written directly
        // while traceOn is still true.
        useMessageLoggerQueue=false;
	trace("Trace facility has been stopped");
	traceOn = false;
    }


    public static void initializeTrace(String userDir, String fileName) 
	throws Exception
    {
	// Only the first call sets the writer; later calls leave it unchanged.
	if (traceWriter == null)
	{ 
	    traceWriter = PlatformCode.getMyPlatform().getTraceWriter(userDir, fileName);
	    trace("Tracing will be done to file " + userDir + " " + fileName +
		  " to the traceWriter " + traceWriter);
	}
    }


    public static void trace(String tracemsg)
    {
	if (traceOn)
	{
	    if (useMessageLoggerQueue)
	    {
		TraceMessageItem tmi = new TraceMessageItem(tracemsg);
		MessageLogger.addItemToList(tmi);
	    }
	    else 
		logTraceMessage(tracemsg);
        }
    }

    /**
     * Synchronized on the Trace class, so direct callers and queued items write whole messages one
     * at a time.
     */
    synchronized static void logTraceMessage(String tracemsg)
    {
	try {
	    if ( (echoOnStdOutput) || (traceWriter == null) ) {
		MessageLogger.systemOutPrintln(TRACEEVENT+tracemsg);
	    }
	    if (systrace!=0)
		PlatformCode.getMyPlatform().myWriteDD(tracemsg+"\n",systrace);
	    if (traceWriter == null) {
		return;
	    }
	    traceWriter.write(TRACEEVENT +
			      new Date(System.currentTimeMillis()).toString() +
			      LINESEPARATOR + tracemsg +
			      LINESEPARATOR);
	    traceWriter.flush();
	}
	catch(IOException ioe) {
	    MessageLogger.systemOutPrintln("IOException: " + ioe +
			       " tracing " + tracemsg);
	}
    }


    /*
     *
     * Set the echoOnStdoutput to true/false.
     *
     */
    public static void setEchoOnStdOutput(boolean p_echo)
    {
    	echoOnStdOutput = p_echo;
    }


    // ------------------------------------------------------------- //
    //    Name: x2c                                                  //
    // Purpose: Format binary data into char data.                   //
    //                                                               //
    //   input: byte[]        the byte array to transform             //
    //  output: String        the formatted string                    //
    // Objects: StringBuffer, String                                 //
    // ------------------------------------------------------------- //

    public static String x2c(byte[] data)
    {
	StringBuffer convert = new StringBuffer(data.length+100);
	String convertFormat = "                                       ";

	convert.append("Data length is " + data.length + " bytes"
		       + LINESEPARATOR);

	for (int c = 0; c < data.length; c++) {
	    // Treat the byte as unsigned, and convert it to a
	    // hexadecimal string.
	    int cpos = new Byte(data[c]).intValue() & 255;

	    // Each byte becomes exactly two hex digits; for example, 10 becomes 0a rather than a.
	    if (cpos < 16) convert.append("0");
	    convert.append(Integer.toHexString(cpos));
	    try {
		// After every sixteenth byte, the same sixteen bytes are appended as text, decoded with
		// the default charset.
		if ((c % 16) == 15)
		    // we have sixteen characters
		{
		    convert.append("      " + new String(data,c-15,16)
			    + LINESEPARATOR);
		}
		else
		    if ((c+1) == data.length)
			// Reached end of data (pad right)
		    {
			// Skipping (c%16)*2 + (c%16)/4 pad characters matches the hex digits and group spaces
			// already written, so the text starts in the same column as in a full row; for
			// example, five bytes (c%16 = 4) skip 9.
			convert.append(convertFormat.substring(
			    (c%16)*2 + (c%16)/4));
			convert.append(new String(data,c-(c%16),(c%16)+1)
				       + LINESEPARATOR);
		    }
		    else if ((c%4) == 3) convert.append(" ");
	    }
	    catch (Exception e) {}
	}
	return convert.toString();
    }

}
