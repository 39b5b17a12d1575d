/*
 * Holds a component name and a status string for a network state change, with the fixed type code
 * 3 passed to the superclass. toString writes these values, together with the event type and
 * generation time the class inherits, as name=value text.
 */
package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.log.Trace;

/** 
 * This class identifies a event type associated with network state change
 */
public  class  NetMgrEvent extends PSEvent
{
	private static final String COPYRIGHT = 
			" Licensed Materials - Property of Examplesoft " + "(c) Copyright Examplesoft Corporation 1997, 2001. "
			+ " All Rights Reserved.  "
			+ " US Government Users Restricted Rights - "
			+ "Use, duplication or " + " disclosure restricted by GSA ADP "
			+ "Schedule Contract with Examplesoft Corp.";
	/**
	 * Both fields store what the caller passes, null included. Only componentName can be changed
	 * after construction, since status has no setter.
	 */
	private String status;
	private String componentName;
	
	public NetMgrEvent(Object source, String cName, String sts)
	{
		// The 3 passed here becomes the event type that the superclass holds for every instance of
		// this class.
		super(source, 3);
		if (Trace.isAnyoneTracing())
		     Trace.traceFunctionEntry("MPF", "NetMgrEvent.NetMgrEvent()");
		componentName = cName;
		status = sts;  
		if (Trace.isAnyoneTracing())
		     Trace.traceFunctionExit("MPF", "NetMgrEvent.NetMgrEvent()");
	}
	
	/**
	 * Sets the Component Name.
	 */
	
	public void setComponentName(String cName)
	{
	    componentName = cName;
	}

	/**
	 * Gets the Component Name.
	 */
	
	public String getComponentName()
	{
	    return componentName;
	}
	
	/**
	 * Gets the Status.
	 */
	
	public String getStatus()
	{
	    return status;
	}
	
	
	/**
	 * Formats data from the event object into a string of name=value pairs.
	 */
	public String toString()
	{
    	if (Trace.isAnyoneTracing())
	     Trace.traceFunctionEntry("MPF", "NetMgrEvent.toString");
		// Each pair, the last one included, is followed by EventConstants.SEPARATOR. A null field
		// comes out as the text null because of string concatenation.
		StringBuffer ps = new StringBuffer();
		ps.append("EVENTTYPE=" + eventType + EventConstants.SEPARATOR);
		ps.append("COMPONENTNAME=" + componentName + EventConstants.SEPARATOR);
		ps.append("STATUS=" + status + EventConstants.SEPARATOR);
		ps.append("TIMEGENERATED=" + timeGenerated + EventConstants.SEPARATOR);

    	if (Trace.isAnyoneTracing())
	     Trace.traceFunctionExit("MPF", "NetMgrEvent.toString");
		return ps.toString();
	}
}
