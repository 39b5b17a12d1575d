// Stand-in for the RAS trace logger of the logging toolkit (com.ibm.ras.RASTraceLogger):
// entry/exit/trace/exception lines go to the added console handlers, or to java.util.logging
// (level FINE) when none is added; nothing is written unless isLogging is set.
package com.ibm.ras;

import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one line for each entry, exit, trace or exception call. The line is written only when
 * isLogging is true and the type shares a bit with the trace mask. It goes to the added console
 * handlers, or to java.util.logging at FINE when none is added.
 */
public class RASTraceLogger {
    public boolean isLogging = false;
    private final String name;
    private long traceMask = 0;
    private final Vector handlers = new Vector();

    public RASTraceLogger(String name) {
        this.name = name;
    }

    public void setTraceMask(long mask) {
        traceMask = mask;
    }

    public void addHandler(RASConsoleHandler handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
    }

    public void trace(long type, String cls, String method, String text) {
        write(type, cls, method, text);
    }

    public void trace(long type, String cls, String method, String text, Object parm) {
        write(type, cls, method, text + " " + parm);
    }

    public void trace(long type, String cls, String method, String text, Object[] parms) {
        write(type, cls, method, text + " " + (parms == null ? "" : Arrays.asList(parms).toString()));
    }

    public void entry(long type, String cls, String method) {
        write(type, cls, method, "Entry");
    }

    public void entry(long type, String cls, String method, Object parm) {
        write(type, cls, method, "Entry " + parm);
    }

    public void entry(long type, String cls, String method, Object[] parms) {
        write(type, cls, method, "Entry " + (parms == null ? "" : Arrays.asList(parms).toString()));
    }

    public void exit(long type, String cls, String method) {
        write(type, cls, method, "Exit");
    }

    public void exit(long type, String cls, String method, Object retValue) {
        write(type, cls, method, "Exit " + retValue);
    }

    public void exception(long type, String cls, String method, Throwable t) {
        write(type, cls, method, "Exception " + t);
    }

    private void write(long type, String cls, String method, String text) {
        if (!isLogging || (type & traceMask) == 0) return;
        String line = name + " " + cls + "." + method + " " + text;
        if (handlers.isEmpty()) {
            Logger.getLogger(name).logp(Level.FINE, cls, method, text);
        } else {
            for (int i = 0; i < handlers.size(); i++)
                ((RASConsoleHandler) handlers.get(i)).write(type, line);
        }
    }
}
