package com.ibm.commerce.litecontainer;

import com.ibm.ras.RASTraceLogger;

/**
 * Provides the mechanism to output trace information for the lite container.
 */
public final class LiteRASTraceLogger extends RASTraceLogger {

    private static final String COPYRIGHT = "(c) Copyright Sample " +
                                             "Vendor 1996,2005";

    public LiteRASTraceLogger(String organizationName,
                              String productName,
                              String componentName,
                              String name) {
        super(name);

        // Determine if tracing is enabled for this logger.
        boolean traceEnabled = false;
        try {
            // The logger name itself is the property key, so tracing is opted in per logger. A
            // missing key or any value other than "true" leaves tracing off. This depends on
            // LiteRASMessageLogger being loaded first so its bundle is available.
            traceEnabled = Boolean.valueOf(LiteRASMessageLogger._loggingProperties.getString(name)).booleanValue();
        } catch (Exception e) {
        }

        // If tracing is enabled for this logger, enable it.
        if (traceEnabled) {
            // Disabled loggers get no handler, so their trace calls produce no output.
            isLogging = true;
            setTraceMask(0xFFFFFFFFFFFFFFFFL);

            // Add the console handler.
            addHandler(LiteRASMessageLogger._handler);
        }
    }

}
