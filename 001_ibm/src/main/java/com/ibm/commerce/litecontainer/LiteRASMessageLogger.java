package com.ibm.commerce.litecontainer;

import com.ibm.ras.RASConsoleHandler;
import com.ibm.ras.RASMessageLogger;

import java.util.ResourceBundle;

/**
 * Controls the output of the lite container ras logging.
 */
public final class LiteRASMessageLogger extends RASMessageLogger {

    private static final String COPYRIGHT = "(c) Copyright Sample " +
                                             "Vendor 1996,2005";

    public static ResourceBundle _loggingProperties;
    static boolean _logError = true;
    static boolean _logWarning = true;
    static boolean _logInformation = true;
    static RASConsoleHandler _handler = null;

    static {
        // Create the console handler.
        _handler = new RASConsoleHandler();
        // Every trace mask bit is set on the shared handler, so filtering is left to each logger's
        // own mask.
        _handler.setTraceMask(0xFFFFFFFFFFFFFFFFL);

        // Logging configuration file.
        _loggingProperties = ResourceBundle.getBundle("com.ibm.commerce.litecontainer.Logging");

        // Error messages are logged until otherwise stated.
        try {
            // A missing key keeps the default of true. Any value other than "true", ignoring case,
            // turns logging off.
            _logError = Boolean.valueOf(_loggingProperties.getString("LOG_ERROR")).booleanValue();
        } catch (Exception e) {
        }

        // Warning messages are logged until otherwise stated.
        try {
            _logWarning = Boolean.valueOf(_loggingProperties.getString("LOG_WARNING")).booleanValue();
        } catch (Exception e) {
        }

        // Information messages are logged until otherwise stated.
        try {
            _logInformation = Boolean.valueOf(_loggingProperties.getString("LOG_INFORMATION")).booleanValue();
        } catch (Exception e) {
        }
    }

    public LiteRASMessageLogger(String organizationName,
                                String productName,
                                String componentName,
                                String name) {
        super(name);

        // The mask is built from the flags read once at class load, so changing the properties
        // later has no effect on new loggers. With all three flags set, the mask is 4 | 2 | 1 = 7.
        long messageMask = 0;

        // Enable output of error.
        if (_logError) {
            messageMask |= 4L;
        }

        // Enable output of warnings.
        if (_logWarning) {
            messageMask |= 2L;
        }

        // Enable output of information.
        if (_logInformation) {
            messageMask |= 1L;
        }
        
        setMessageMask(messageMask);

        // Add the console handler.
        addHandler(_handler);
    }

}
