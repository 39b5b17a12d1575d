/*
 * Resolves a message key to text from the resource bundle that ResourceBundleList keeps under an
 * index. The text can be prefixed with the bundle's message prefix and the key. Inserts are
 * substituted with MessageFormat, and every result passes through the platform's myMessageNumber.
 * A null key, a missing bundle or a missing key each give a descriptive string instead of an
 * exception.
 */
package com.ibm.etill.log;

import com.ibm.etill.platform.PlatformCode;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Vector;

/** This class provides access to the message resources.
*/
public final class MessageRCBundle {

    private static ResourceBundleItem rbItem;

    private static String Copyright() {
        return Copyright.IBM_short;
    }

    /**
     * Overloads without an index use bundle index 1.
     */
    public static String lookupMessage(String key, Vector values) {
        return lookupMessageMaster(key, values,
                             1, true);
    }

    public static String lookupMessage(String key, Vector
                        values, int rbIndex) {
        return lookupMessageMaster(key, values, rbIndex, true);
    }

    /**
     * The Text variants pass withPrefix false, which returns only the bundle text with inserts
     * applied.
     */
    public static String lookupMessageText(String key, Vector values) {
        return lookupMessageMaster(key, values,
                             1,
                             false);
    }

    public static String lookupMessageText(String key, 
                            Vector values, int rbIndex) {
        return lookupMessageMaster(key, values,
                             rbIndex, false);
    }

    private static String lookupMessageMaster(String key, Vector values,
                            int rbIndex, boolean withPrefix) {

        ResourceBundleItem myRBItem = null;
        String returnString = null;
        myRBItem = ResourceBundleList.
                   retrieveResourceBundleItem(rbIndex);

        // The null-key test comes first, so it answers even when no bundle is registered for the
        // index.
        if (key == null) {
            returnString = "Internal error, No message Number";
        } else if (myRBItem == null) {
            if (withPrefix) {
                returnString = key + ": No resource bundle defined";
            } else {
                returnString = "No resource bundle defined";
            }
        } else {
            try {
                if (withPrefix) {
                    // For example, prefix "X" and key "0617" give "X0617: " followed by the
                    // bundle's text for 0617.
                    returnString = myRBItem.
                        getMessagePrefix() + key + ": "
                        + myRBItem.getResourceBundle().
                                                getString(key);
                } else {
                    returnString = myRBItem.getResourceBundle().
                                                getString(key);
                }
                // This cleanup changes the caller's Vector in place: null elements become "???"
                // and each element is trimmed. Every element is cast to String, so any other type
                // throws ClassCastException, which this method does not catch.
                if (values != null) {
                    Object[] temp;
                    for (int i = 0; i < values.size(); i++) {
                        if (values.elementAt(i) == null) {
                            values.setElementAt("???", i);
                        }
                        // trim surrounding blanks
                        values.setElementAt(((String)values
                                    .elementAt(i)).trim(), i);
                    }
                    // The inserts are copied into an array for MessageFormat. For example, the
                    // pattern "port {1} on {0}" with inserts ["h", "80"] gives "port 80 on h".
                    temp = new Object[values.size()];
                    values.copyInto(temp);
                    try {
                        returnString = MessageFormat.format(
                                   returnString, temp);

                    } catch (IllegalArgumentException e) {
                        // A malformed pattern is reported on stdout, and the unformatted text,
                        // placeholders included, is returned.
                        System.out.println(returnString
                                    + " failed to format: " + e);
                    }
                }
            } catch (MissingResourceException e) {
                if (withPrefix) {
                    returnString = myRBItem.
                               getMessagePrefix() + key
                               + ": Message text not "
                               + "found in resource bundle property file";
                } else {
                    returnString = "Message text not "
                               + "found in resource bundle property file";
                }

            }
        }

        // Every branch, fallback strings included, goes through the platform's message-number hook
        // before it is returned.
        return (PlatformCode.getMyPlatform().
                myMessageNumber(returnString));
    }
}
