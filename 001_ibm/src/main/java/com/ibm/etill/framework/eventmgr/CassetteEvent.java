/*
 * Carries a cassette event: the parent constructor gets type code 2, which
 * EventDispatcher.distributeEvent uses to cast the event back and match listeners by merchant
 * number and cassette name. The cassette name and merchant number are fixed at construction. The
 * data table is attached afterwards and stays null until setCassetteData is called.
 */
package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.log.Trace;

import java.util.Hashtable;

public class CassetteEvent extends PSEvent
{
  private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  private String merchantNumber;
  private String cassetteName;
  private Hashtable cassetteData;
  
  public CassetteEvent(Object source, String cName, String merNumber)
  {
    // Type code 2 sends this event to the cassette listener list, not to the state-change or
    // network lists.
    super(source, 2);
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","CassetteEvent.CassetteEvent()");
    
    cassetteName = cName;
    merchantNumber = merNumber;

    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "CassetteEvent.CassetteEvent()");
  }
  
  public void setCassetteData(Hashtable cData) {
    
    // Only the reference is stored, so later changes the caller makes to the table are visible
    // through getCassetteData.
    cassetteData = cData;
    
  }
  public String getMerchantNumber() {
    return merchantNumber;
  }

  public String getCassetteName() {
    return cassetteName;
  }

  public Hashtable getCassetteData() {
    return cassetteData;
  }
  
  public String toString()
  {
    if(Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF","CassetteEvent.toString");
    
    // Writes NAME=value pairs, each ended by EventConstants.SEPARATOR; eventType and timeGenerated
    // come from the parent, and the data table is left out.
    StringBuffer ps = new StringBuffer();
    ps.append("EVENTTYPE=" + eventType + EventConstants.SEPARATOR);
    ps.append("MERCHANTNUMBER=" + merchantNumber + EventConstants.SEPARATOR);
    ps.append("CASSETTENAME=" + cassetteName + EventConstants.SEPARATOR);
    ps.append("TIMEGENERATED=" + timeGenerated + EventConstants.SEPARATOR);

    if(Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF","CassetteEvent.toString");
    
    return(ps.toString());
  }

}
