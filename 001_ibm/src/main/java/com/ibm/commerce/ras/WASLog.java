/*
 * Keeps a static map from short logger names to RASMessageLogger instances built by the WebSphere
 * RAS Manager, and routes error, warning and info messages through them. createLogger builds and
 * registers a logger under its unprefixed name, and getMessageLogger looks one up, creating it on
 * first use. Every overload with a single parameter wraps it in an array and hands off to the
 * Object[] variant of the same level, which fetches the logger and emits the message.
 */
package com.ibm.commerce.ras;

import com.ibm.ras.RASMessageLogger;
import com.ibm.websphere.ras.Manager;

import java.util.HashMap;
import java.util.Map;

public class WASLog {	
	public static final String COPYRIGHT = "(c) Copyright Example Company 1996,2005";
		
	/**
	 * Prepended to the caller's name to form the full logger name, so "orders" becomes
	 * "com.ibm.websphere.commerce.log.orders"; the map keys stay unprefixed.
	 */
	private static final String LOGGER_PREFIX = "com.ibm.websphere.commerce.log.";
	private static final String ORGANIZATION_NAME = "IBM";
	private static final String PRODUCT_NAME = "WebSphere Commerce";

	private static final String DEFAULT_BUNDLE_NAME = "com.ibm.commerce.ras.properties.ecServerMessages";
	private static final Manager MANAGER = Manager.getManager();
	private static final int INITIAL_LOGGER_SIZE = 20;
	
	/**
	 * Keyed by the unprefixed logger name; calling createLogger again with the same name replaces
	 * the earlier entry.
	 */
	private static Map loggers = new HashMap(INITIAL_LOGGER_SIZE);
	
	public static void createLogger(String loggerName, String moduleName) {
		createLogger(loggerName, moduleName, DEFAULT_BUNDLE_NAME);
	}
	
	public static void createLogger(String loggerName, String moduleName, String resourceBundleName) {
		// All three strings must be non-null and non-empty; the first failing check throws with no
		// message and nothing is registered.
		if (loggerName == null || loggerName.equals(""))
			throw new IllegalArgumentException();
		else if (moduleName == null || moduleName.equals(""))
			throw new IllegalArgumentException();
		else if (resourceBundleName == null || resourceBundleName.equals(""))
			throw new IllegalArgumentException();
		else {
			RASMessageLogger log = MANAGER.createRASMessageLogger(ORGANIZATION_NAME, PRODUCT_NAME, moduleName, LOGGER_PREFIX + loggerName);
			log.setMessageFile(resourceBundleName);
			loggers.put(loggerName, log);
		}
	}
	
	public static final RASMessageLogger getMessageLogger(String loggerName) {
		if (loggerName == null || loggerName.equals("")) throw new IllegalArgumentException();
		
		RASMessageLogger log = (RASMessageLogger)loggers.get(loggerName);
		
		if (log == null) {
			// On first use the logger name doubles as the module name and the default bundle is
			// used; the entry createLogger just stored is then read back.
			createLogger(loggerName, loggerName);
			log = (RASMessageLogger)loggers.get(loggerName);
		}
			
		return log;
	}

	public static final void error(String loggerName, String msgId, String className, String methodName) {
		// The cast picks the Object[] overload; a bare null would be ambiguous between the String
		// and Object[] versions.
		error(loggerName, msgId, className, methodName, (Object[]) null);
	}

	public static final void error(String loggerName, String msgId, String className, String methodName, String parm) {
		Object[] parms = new Object[] {parm};
		error(loggerName, msgId, className, methodName, parms);
	}
	
	public static final void error(String loggerName, String msgId, String className, String methodName, Object parm) {
		Object[] parms = new Object[] {parm};
		error(loggerName, msgId, className, methodName, parms);
	}
	
	
	public static final void error(String loggerName, String msgId, String className, String methodName, Object[] parms) {
		RASMessageLogger msgLogger = getMessageLogger(loggerName);
		// Error, warn and info differ only in the type value passed here: 4, 2 and 1 respectively.
		msgLogger.message(4L, className, methodName, msgId, parms);
	}

	public static final void errorText(String loggerName, String className, String methodName, String text) {
		// Logs the given text as is, with no message ID or parameter array.
		RASMessageLogger msgLogger = getMessageLogger(loggerName);
		msgLogger.textMessage(4L, className, methodName, text);
	}

	public static final void warn(String loggerName, String msgId, String className, String methodName) {
		warn(loggerName, msgId, className, methodName, (Object[]) null);
	}

	public static final void warn(String loggerName, String msgId, String className, String methodName, String parm) {
		Object[] parms = new Object[] {parm};
		warn(loggerName, msgId, className, methodName, parms);
	}

	public static final void warn(String loggerName, String msgId, String className, String methodName, Object[] parms) {
		RASMessageLogger msgLogger = getMessageLogger(loggerName);
		msgLogger.message(2L, className, methodName, msgId, parms);
	}
	
	public static final void warnText(String loggerName, String className, String methodName, String text) {
		RASMessageLogger msgLogger = getMessageLogger(loggerName);
		msgLogger.textMessage(2L, className, methodName, text);
	}

	public static final void info(String loggerName, String msgId, String className, String methodName) {
		info(loggerName, msgId, className, methodName, (Object[]) null);
	}

	public static final void info(String loggerName, String msgId, String className, String methodName, String parm) {
		Object[] parms = new Object[] {parm};
		info(loggerName, msgId, className, methodName, parms);
	}

	public static final void info(String loggerName, String msgId, String className, String methodName, Object[] parms) {
		RASMessageLogger msgLogger = getMessageLogger(loggerName);
		msgLogger.message(1L, className, methodName, msgId, parms);
	}

	public static final void infoText(String loggerName, String className, String methodName, String text) {
		RASMessageLogger msgLogger = getMessageLogger(loggerName);
		msgLogger.textMessage(1L, className, methodName, text);
	}
}
