package com.ibm.etill.log;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class is a thread used to log Error Messages or Trace Messages.
 * If the message logger is active, these messages will be written by this
 * thread.
 * If the logger is inactive, the message is written directly by the
 * thread originating the message.
 *
 * @see com.ibm.etill.log.ErrorMessageItem
 * @see com.ibm.etill.log.TraceMessageItem
 * @see com.ibm.etill.log.MessageItem
 */
public final class MessageLogger extends Thread {

    private static String Copyright() {
        return Copyright.IBM_short;
    }


    /**  messageQ is used to store both trace messages and error messages
         which are to be logged to the specified destinations by the
         single threaded Message Logger.
         The messages are stored as implementers of the MessageItem
         interface.
    */
    private static Vector messageQ = new Vector(20, 10);

    /**
     * The constructor for the MessageLogger is for setup.
     * Only the first instance created is registered and started.
     */
    public MessageLogger() {
        super("Message Thread");
        // Only the first instance is registered and started; later instances are neither
        // registered nor started.
        if (messageLogger == null) {
            // set for the only allowed thread
            messageLogger = this;
            // start the thread
            start();
        }
    }

    /**
     * The messageLogger is the single instance of the MessageLogger thread
     */
    private static MessageLogger messageLogger = null;

    /**
     * Getter for the messageLogger
     * @return the single instance of the MessageLogger thread.
     */
    public static MessageLogger
                   getInstance() {
        return messageLogger;
    }

    /**
     * The run method for the message logging thread.
     * Logs all queued items, then waits for more.
     */
    public void run() {
        boolean loggerActive = true;
        while (loggerActive) {
            // Drains the whole queue before checking whether to wait, so items added during
            // logging are not missed.
            MessageItem messageItem = getNextItem();
            while (messageItem != null) {
                messageItem.logMessage();
                messageItem = getNextItem();
            }

            /* Check for a clear Q and go to sleep again */
            synchronized (messageQ) {
                // The check and the wait happen under the same lock that addItemToList uses for
                // notify, so no wakeup is lost between them.
                if (messageQ.isEmpty()) {
                    try {
                        messageQ.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

        }
    }

    /**
     * Register a messageItem to the Message Queue and wake the
     * logger thread.
     * @param item the MessageItem to be logged
     */

    public static void addItemToList(MessageItem item) {
        synchronized (messageQ) {
            messageQ.addElement(item);
            messageQ.notify();
        }
    }

    /**
     * Access method for the Message Queue
     * @return the next MessageItem from the queue.
     */
    public static MessageItem getNextItem() {
        MessageItem retVal = null;
        try {
            synchronized (messageQ) {
                // Queue is first in, first out. An empty queue throws NoSuchElementException,
                // which is caught below and returned as null.
                retVal = (MessageItem)messageQ.firstElement();
                messageQ.removeElementAt(0);
            }
        } catch (NoSuchElementException e) {
            return null;
        }
        return retVal;
    }

    /**
     * Issue the message to the System.out.println.
     * @param msgToBeSent - the message to be sent to System.out
     */
    public static void systemOutPrintln(String msgToBeSent) {
        System.out.println(msgToBeSent);
    }

}
