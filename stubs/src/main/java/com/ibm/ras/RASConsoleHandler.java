// Stand-in for the RAS console handler of the logging toolkit (com.ibm.ras.RASConsoleHandler):
// prints the lines of the loggers it is added to on the console, filtered by its trace mask.
package com.ibm.ras;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RASConsoleHandler {
    private long traceMask = -1L;

    public void setTraceMask(long mask) {
        traceMask = mask;
    }

    void write(long type, String line) {
        if ((type & traceMask) == 0) return;
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.out.println("[" + stamp + "] " + line);
    }
}
