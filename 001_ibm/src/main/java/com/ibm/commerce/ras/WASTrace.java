package com.ibm.commerce.ras;

import com.ibm.ras.RASTraceLogger;
import com.ibm.websphere.ras.Manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a wrapper for logging tracing events to
 * the WebSphere tracing/logging mechanisms.  It provides
 * a simplified interface.  The prefix for
 * all of the trace groups is com.ibm.websphere.commerce.<br>
 * Logger names are to be specified without the tracing prefix
 * com.ibm.websphere.commerce. (i.e. if logs are to be processed
 * for the com.ibm.websphere.commerce.accessbean trace logger, then
 * accessbean is the string used for a parameter passed into methods).<br>
 * 
 */
public class WASTrace {
	/**
	 * Static wrapper that keeps one RASTraceLogger per short trace group name, with an optional
	 * lookup by integer index.
	 */
	public static final String COPYRIGHT = "(c) Copyright Example Company 1996,2005";

	private static final String LOGGER_PREFIX = "com.ibm.websphere.commerce.";
	private static final String ORGANIZATION_NAME = "IBM";
	private static final String PRODUCT_NAME = "WebSphere Commerce";
	private static final String GROUP_NAME = "WebSphere Commerce";
	
	private static final Manager MANAGER = Manager.getManager();
	private static final int INITIAL_LOGGER_SIZE = 60;
	
	/**
	 * The capacity is about 60 / 0.75 + 1 = 81, so 60 loggers fit without rehashing under the
	 * default load factor.
	 */
	private static Map loggers = new HashMap(INITIAL_LOGGER_SIZE + INITIAL_LOGGER_SIZE/3 +1);
	/**
	 * Positions that were never registered hold null; the list only grows.
	 */
	private static List listLoggers = new ArrayList(INITIAL_LOGGER_SIZE);
		
	/**
	 * A method to determine if a particular trace group is being logged.  This
	 * is used as an optimization for several of the methods in this class
	 * because it saves performance costs that would otherwise be
	 * incurred by building parameters for the other log methods.<br>
	 * The method uses a string to determine if tracing is to occur, so there is
	 * additional overhead processing the HashMap.  Whenever possible it is better
	 * to use a different isTracing method that provides quicker indexing.
	 * @param loggerName The string representing the name of the logger.
	 * @return boolean True if the trace group is to be logged.
	 */
	public static final boolean isTracing(String loggerName) {
		// A first call for an unknown name creates and registers the logger as a side effect.
		return getTraceLogger(loggerName).isLogging;
	}
	
	/**
	 * A method to determine if a particular trace group is being logged.  This
	 * is used as an optimization for several of the methods in this class
	 * because it saves performance costs that would otherwise be
	 * incurred by building parameters for the other log methods.<br>
	 * @param loggerIndex The index number of the logger.
	 * @return boolean True if the trace group is to be logged.
	 */
	public static final boolean isTracing(int loggerIndex) {
		// Throws IllegalArgumentException unless this index was registered earlier with
		// getTraceLogger(String, int).
		return getTraceLogger(loggerIndex).isLogging;
	}

	/**
	 * Writes a debug trace with a text String.
	 * @param loggerName The trace logger name.
	 * @param className The class name to be associated with the debug
	 * log.
	 * @param methodName The method name to be associated with the debug
	 * log.
	 * @param text The text to be traced.
	 */
	public static void debug(String loggerName, String className, String methodName, String text) {
		RASTraceLogger log = getTraceLogger(loggerName);
		// Mask 8192 is used for debug, 2048 for events, 8 for exceptions and 4 for both entry and
		// exit.
		log.trace(8192L, className, methodName, text);
	}
	
	public static void debug(String loggerName, String className, String methodName, String text, Object parm) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.trace(8192L, className, methodName, text, parm);
	}
	
	public static void debug(String loggerName, String className, String methodName, String text, Object[] parms) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.trace(8192L, className, methodName, text, parms);
	}
	
	public static void entry(String loggerName, String className, String methodName) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.entry(4L, className, methodName);
	}

	public static void entry(String loggerName, String className, String methodName, Object parm) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.entry(4L, className, methodName, parm);
	}

	public static void entry(String loggerName, String className, String methodName, Object[] parms) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.entry(4L, className, methodName, parms);
	}

	public static void exit(String loggerName, String className, String methodName) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.exit(4L, className, methodName);
	}

	public static void exit(String loggerName, String className, String methodName, Object retValue) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.exit(4L, className, methodName, retValue);
	}

	public static void event(String loggerName, String className, String methodName, String text) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.trace(2048L, className, methodName, text);
	}	
	
	public static void event(String loggerName, String className, String methodName, String text, Object[] objs) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.trace(2048L, className, methodName, text, objs);
	}

	public static void exception(String loggerName, String className, String methodName, Throwable t) {
		RASTraceLogger log = getTraceLogger(loggerName);
		log.exception(8L, className, methodName, t);
	}
	
	/**
	 * Get the RASTraceLogger for the trace group.
	 * @param loggerName The name string representing the name of the logger.
	 * @return RASTraceLogger The trace logger for the trace group.
	 */
	public static final RASTraceLogger getTraceLogger(String loggerName) {
		// A null or empty name is rejected, because it would produce a logger named only by the
		// prefix.
		if (loggerName == null || loggerName.equals(""))
			throw new IllegalArgumentException();
		
		RASTraceLogger log = (RASTraceLogger)loggers.get(loggerName);
		
		if (log == null) {
			// The group is named after the trace group itself, prefixed with
			// com.ibm.websphere.commerce., and joined to the shared group.
			log = MANAGER.createRASTraceLogger(ORGANIZATION_NAME, PRODUCT_NAME, loggerName, LOGGER_PREFIX + loggerName);
			MANAGER.addLoggerToGroup(log, GROUP_NAME);
			// The map is not synchronized, so two threads asking at once may each create a logger
			// and the last one stored wins.
			loggers.put(loggerName, log);
		}
			
		return log;
	}

	/**
	 * Get the RASTraceLogger for the trace group and register it under the given index.
	 * @param loggerName The name string representing the name of the logger.
	 * @param loggerIndex The index the logger is registered under.
	 * @return RASTraceLogger The trace logger for the trace group.
	 */
	public static final RASTraceLogger getTraceLogger(String loggerName, int loggerIndex) {
		RASTraceLogger log = getTraceLogger(loggerName);

		// The list is padded with nulls up to the index, so registering index 5 on an empty list
		// gives six entries. A negative index adds nothing and then fails in set.
		for (int i = listLoggers.size(); i <= loggerIndex; i++) {
			listLoggers.add(null);
		}
		
		// An index that is already registered is silently overwritten with this logger.
		listLoggers.set(loggerIndex, log);

		return log;
	}

	/**
	 * Get the RASTraceLogger for the trace group.
	 * @return RASTraceLogger The trace logger for the trace group.
	 */
	public static final RASTraceLogger getTraceLogger(int loggerIndex) {
		// Out-of-range indexes and gaps left by padding both throw IllegalArgumentException.
		if (loggerIndex < 0 || loggerIndex >= listLoggers.size())
			throw new IllegalArgumentException();

		RASTraceLogger log = (RASTraceLogger)listLoggers.get(loggerIndex);

		if (log == null)
			throw new IllegalArgumentException();
		
		return log;
	}
}
