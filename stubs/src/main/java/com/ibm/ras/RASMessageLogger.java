// Stand-in for the RAS message logger of the logging toolkit (com.ibm.ras.RASMessageLogger):
// message keys are looked up in the message file (a resource bundle) and formatted with their
// parameters; type 4 is an error, 2 a warning, 1 information. Lines go to the added console
// handlers, or to java.util.logging when none is added.
package com.ibm.ras;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RASMessageLogger {
    private final String name;
    private long messageMask = 0;
    private String messageFile;
    private ResourceBundle messages;
    private final Vector handlers = new Vector();

    public RASMessageLogger(String name) {
        this.name = name;
    }

    public void setMessageFile(String bundleName) {
        messageFile = bundleName;
        messages = null;
    }

    public void setMessageMask(long mask) {
        messageMask = mask;
    }

    public void addHandler(RASConsoleHandler handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
    }

    public void message(long type, String cls, String method, String key, Object[] parms) {
        String text = key;
        try {
            if (messages == null && messageFile != null) messages = ResourceBundle.getBundle(messageFile);
            text = messages.getString(key);
            if (parms != null) text = MessageFormat.format(text, parms);
        } catch (Exception e) {
            // no bundle or no such key: the key and its parameters are written as they are
            if (parms != null) for (int i = 0; i < parms.length; i++) text += " " + parms[i];
        }
        write(type, cls, method, text);
    }

    public void textMessage(long type, String cls, String method, String text) {
        write(type, cls, method, text);
    }

    private void write(long type, String cls, String method, String text) {
        if ((type & messageMask) == 0) return;
        String line = name + " " + cls + "." + method + " " + text;
        if (handlers.isEmpty()) {
            Level level = (type & 4L) != 0 ? Level.SEVERE : (type & 2L) != 0 ? Level.WARNING : Level.INFO;
            Logger.getLogger(name).logp(level, cls, method, text);
        } else {
            for (int i = 0; i < handlers.size(); i++)
                ((RASConsoleHandler) handlers.get(i)).write(type, line);
        }
    }
}
