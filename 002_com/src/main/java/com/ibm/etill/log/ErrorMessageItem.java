package com.ibm.etill.log;

import com.ibm.etill.platform.PlatformCode;

import java.util.Vector;

/**
 * This class is used to queue the error message to the Message Logger
 * for logging.
 *
 * @see com.ibm.etill.log.MessageLogger
 * @see com.ibm.etill.log.TraceMessageItem
 * @see com.ibm.etill.log.MessageItem
 */
public class ErrorMessageItem implements MessageItem {

    private Vector inserts;
    private int rbIndex;
    private String messageNumber;

    private static String Copyright() {
        return Copyright.IBM_short;
    }

    /**
     * The inserts Vector is kept by reference. Lookup later replaces null elements with "???" and
     * trims the rest, changing the caller's Vector.
     */
    public ErrorMessageItem(int bundle, String msgNumber, Vector msgInserts) {
        rbIndex = bundle;
        messageNumber = msgNumber;
        inserts = msgInserts;
    }

    /**
     * Runs on the logger thread when the item is taken off the queue, not on the thread that
     * logged it.
     */
    public void logMessage() {
        PlatformCode.getMyPlatform().myLogErrorMessage(rbIndex,
                                       messageNumber, inserts);
    }

}
