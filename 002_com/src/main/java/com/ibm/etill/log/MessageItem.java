package com.ibm.etill.log;

/**
 * This interface is used to provide the mechanism for queuing error
 * or trace messages to the MessageLogger
 *
 * @see com.ibm.etill.log.MessageLogger
 * @see com.ibm.etill.log.TraceMessageItem
 */
public interface MessageItem {

    /**
     * Log the message.
     */
    public void logMessage();
}
