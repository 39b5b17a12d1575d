// Stand-in for the application server's RAS manager (com.ibm.websphere.ras.Manager): makes the
// trace and message loggers on java.util.logging. A trace logger logs when java.util.logging
// has its name at level FINE or finer; message loggers write errors, warnings and information.
package com.ibm.websphere.ras;

import com.ibm.ras.RASMessageLogger;
import com.ibm.ras.RASTraceLogger;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Manager {
    private static final Manager MANAGER = new Manager();
    private final Hashtable groups = new Hashtable();

    public static Manager getManager() {
        return MANAGER;
    }

    public RASTraceLogger createRASTraceLogger(String organization, String product, String component, String name) {
        RASTraceLogger logger = new RASTraceLogger(name);
        logger.isLogging = Logger.getLogger(name).isLoggable(Level.FINE);
        logger.setTraceMask(-1L);
        return logger;
    }

    public RASMessageLogger createRASMessageLogger(String organization, String product, String component, String name) {
        RASMessageLogger logger = new RASMessageLogger(name);
        logger.setMessageMask(4L | 2L | 1L);
        return logger;
    }

    public synchronized void addLoggerToGroup(Object logger, String group) {
        Vector members = (Vector) groups.get(group);
        if (members == null) groups.put(group, members = new Vector());
        if (!members.contains(logger)) members.add(logger);
    }
}
