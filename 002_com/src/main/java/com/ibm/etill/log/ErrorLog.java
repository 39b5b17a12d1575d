/*
 * Turns message numbers and insert lists into error log entries. Every log and logError overload
 * funnels into logErrorToLogger. When the MessageLogger thread is alive, it queues an
 * ErrorMessageItem for that thread. Otherwise it hands the message to the platform at once, on the
 * caller's thread. logErrorMessage does the formatting and writing: it puts a timestamp before the
 * text resolved by MessageRCBundle, sends the line to the platform's stdout hook, to the shared
 * errorWriter if one is set, and to the trace. initializeErrorLog has to run before any file
 * output can happen.
 */
package com.ibm.etill.log;

import com.ibm.etill.ETill;
import com.ibm.etill.platform.PlatformCode;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Vector;

/**
  * This routine handles the actual writing of the error messages
  * to the ETill error logging file.
  */
public class ErrorLog {
 
    private static String Copyright() {
        return Copyright.IBM_short;
    }

    /**
     * Read once when the class loads and added to the end of every written entry, so each entry
     * ends with the host's own line ending.
     */
    protected static String lineSeparator =
                     System.getProperty("line.separator");
    /**
     * Shared by every caller and null until initializeErrorLog sets it. While it is null,
     * logErrorMessage and logVersion skip the file write but still write stdout and trace output.
     */
    protected static Writer errorWriter = null;

    /**
     * Initialize the error log by obtaining the Writer used for
     * writing the error messages from the platform.
     */
    public static void initializeErrorLog(String erLogfile, String erLogOption)
                    throws Exception {
        // Only the first call that gets a non-null writer takes effect; later calls with a
        // different file name are ignored. If the platform returns null, the next call tries
        // again.
        if (errorWriter == null) {
            errorWriter = PlatformCode.getMyPlatform().getErrorWriter(
                                   erLogfile, erLogOption);
            if (Trace.tracing()) {
                Trace.trace("Error logging will be done to file " +
                            erLogfile + " " + erLogOption +
                            " to the errorWriter " + errorWriter);
            }
        }
    }

    /**
     * The routine which processes the error logging request.
     * Call the MessageLogger to queue the error
     */
    public static void logErrorToLogger(int rbIndex,
                        String msgNumber, Vector msgInserts) {
        // see if the message logger is active
        Thread mesThread = MessageLogger.getInstance();
        // The isAlive check stops items from piling up on a queue that a dead logger thread would
        // never drain. In that case the message is written synchronously instead.
        if ((mesThread != null) && (mesThread.isAlive())) {
            // add to the queue
            MessageLogger.addItemToList(new ErrorMessageItem(rbIndex,
                                    msgNumber, msgInserts));
        } else {
            // no active logger thread, so write it out directly
            PlatformCode.getMyPlatform().myLogErrorMessage(rbIndex,
                                    msgNumber, msgInserts);
        }
    }

    /**
     * Simplest (no insert) error call
     */
    public static void log(int id, String msgNumb) {
        // With null inserts, MessageRCBundle skips MessageFormat, so the bundle text is used as
        // written, braces included.
        logErrorToLogger(id, msgNumb, null);
    }

    /**
     * Slightly more complicated (an array of inserts) error call
     */
    public static void log(int id, String msgNumb, Vector ins) {
        logErrorToLogger(id, msgNumb, ins);
    }

    /**
     * The message is logged before the stack trace. Both take the same path, either through the
     * FIFO queue or directly, so the trace entry follows its message.
     */
    public static void logError(int rb, String messageNumber, Throwable e) {
        logErrorToLogger(rb, messageNumber, null);
        if (e != null)
            printStackTrace(e);
        return;
    }

    public static void logError(int rb, String messageNumber, Throwable e,
                                 String insert1) {
        // Inserts keep their argument order and become {0}, {1} and so on in the bundle pattern. A
        // null insert is later shown as "???".
        Vector msgInserts = new Vector();
        msgInserts.addElement(insert1);
        logErrorToLogger(rb, messageNumber, msgInserts);
        if (e != null)
            printStackTrace(e);
        return;
    }

    public static void logError(int rb, String messageNumber, Throwable e,
                                 String insert1, String insert2) {
        Vector msgInserts = new Vector();
        msgInserts.addElement(insert1);
        msgInserts.addElement(insert2);
        logErrorToLogger(rb, messageNumber, msgInserts);
        if (e != null)
            printStackTrace(e);
        return;
    }

    public static void logError(int rb, String messageNumber, Throwable e,
                                 String insert1, String insert2,
                                 String insert3) {
        Vector msgInserts = new Vector();
        msgInserts.addElement(insert1);
        msgInserts.addElement(insert2);
        msgInserts.addElement(insert3);
        logErrorToLogger(rb, messageNumber, msgInserts);
        if (e != null)
            printStackTrace(e);
        return;
    }

    public static void logError(int rb, String messageNumber, Throwable e,
                                 String insert1, String insert2,
                                 String insert3, String insert4) {
        Vector msgInserts = new Vector();
        msgInserts.addElement(insert1);
        msgInserts.addElement(insert2);
        msgInserts.addElement(insert3);
        msgInserts.addElement(insert4);
        logErrorToLogger(rb, messageNumber, msgInserts);
        if (e != null)
            printStackTrace(e);
        return;
    }

    public static void logError(int rb, String messageNumber, Throwable e,
                                 String insert1, String insert2,
                                 String insert3, String insert4,
                                 String insert5) {
        Vector msgInserts = new Vector();
        msgInserts.addElement(insert1);
        msgInserts.addElement(insert2);
        msgInserts.addElement(insert3);
        msgInserts.addElement(insert4);
        msgInserts.addElement(insert5);
        logErrorToLogger(rb, messageNumber, msgInserts);
        if (e != null)
            printStackTrace(e);
        return;
    }


    /**
     * Push the exception stack out to the error log with a stack trace
     */
    public static void printStackTrace(Throwable e) {
        // The trace is rendered into memory. The flush is needed because the PrintWriter buffers,
        // so without it the byte stream could still be empty. The whole trace then becomes the
        // single insert of message 0711.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(b);
        e.printStackTrace(pw);
        pw.flush();
        String stack = b.toString();
        Vector errV = new Vector();
        errV.addElement(stack);
        log(ETill.RB_ID, "0711", errV);    
    }

    /**
     * Writes the supplied messageNumber to the ETill error log
     * according to the parameters passed to it, and defined
     * in the resource bundle for ETill.
     */
    public static void logErrorMessage(int bundle, String msgNumber,
                                       Vector msgInserts) {
        String temp;

        try {
            // The entry is built as "<Date.toString()> <resolved message><line separator>"; the
            // resolved part carries the bundle prefix and the key.
            Date date = new Date(System.currentTimeMillis());
            temp = date.toString();
            temp += " "
                 + MessageRCBundle.lookupMessage(msgNumber, msgInserts, bundle)
                 + lineSeparator;

            // The platform receives both the finished line and the raw message number and inserts,
            // so it can choose its own output format.
            PlatformCode.getMyPlatform().myWriteToStdout(bundle, temp,
                              msgNumber, msgInserts);
            if (errorWriter != null) {
                // Flushing after each write puts the entry on disk before the call returns, which
                // keeps entries complete if the process stops.
                errorWriter.write(temp);
                errorWriter.flush();
            }
            // The same timestamped line is also sent to the trace, so trace output shows errors in
            // sequence with the trace messages.
            new TraceMessageItem(temp).logMessage();

        } catch (Exception ex) {
            // A lookup or write failure, including a ClassCastException from a non-String insert,
            // is only printed to System.out. Logging never throws to its caller.
            MessageLogger.systemOutPrintln("Exception: " + ex +
                                      " writing " + msgNumber);
        }

        return;
    }

    /**
     * Write the Product Version String to the error log.
     */
    public static void logVersion() {
        // The version line has no timestamp and no stdout platform call. It goes only to the file,
        // when one is set, and to the trace.
        String temp = Version.getSimpleProductNameString();

        try {

            if (errorWriter != null) {
                errorWriter.write(temp + lineSeparator);
                errorWriter.flush();
            }
            new TraceMessageItem(temp).logMessage();
        } catch (Exception ex) {
            MessageLogger.systemOutPrintln("Exception caught while writing " +
                               "the version: " + ex);
        }
    }

     /**
      * These wrappers take the bundle index first and the key second, the reverse of
      * MessageRCBundle's order. The Text variants return the message without the prefix and key.
      */
     static public String lookupMessage(int rb, String key) {
        return MessageRCBundle.lookupMessage(key, null, rb);
    }

    static public String lookupMessageText(int rb, String key) {
        return MessageRCBundle.lookupMessageText(key, null, rb);
    }

    static public String lookupMessage(int rb, String key, Vector inserts) {
        return MessageRCBundle.lookupMessage(key, inserts, rb);
    }

    static public String lookupMessageText(int rb, String key, Vector inserts) {
        return MessageRCBundle.lookupMessageText(key, inserts, rb);
    }

}
