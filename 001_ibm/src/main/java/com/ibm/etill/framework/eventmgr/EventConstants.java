package com.ibm.etill.framework.eventmgr;

/**
 * Constants shared by the events, the listeners and the dispatcher.
 */
public interface EventConstants
{
  /** Ends each KEY=value line of an event's text. */
  public static final String SEPARATOR = "\r\n";
}
