/*
 * Declares one delivery callback for each event kind (state, cassette and network manager); each
 * of them may fail with ETillFrameworkException.
 */
package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.log.ETillFrameworkException;

/**
 * Delivers events to one listener.
 */
public interface EventMonitor
{
  public void stateEvent(StateEvent sEvent) throws ETillFrameworkException;

  public void cassetteEvent(CassetteEvent cEvent) throws ETillFrameworkException;

  public void netMgrEvent(NetMgrEvent nmEvent) throws ETillFrameworkException;
}
