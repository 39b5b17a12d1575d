package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

/*
 * This class is the FSM superclass
 *
 */

public abstract class FSM {
/**
 * Copyright statement property
 */
private static String Copyright() {
        return " Licensed Materials - Property of Acme (c) Copyright Acme Holdings 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";
}

   /**
    * Subclasses update this state on every processed event.
    */
   protected  FSMState  myState = new FSMState(); //default
   
   
   /**
    * process the event
    *
    * @param  inputIndex index specifying which input just arrived in the lists
    *         of events
    */
   public Integer processEvent(int  inputIndex)  throws ETillAbortOperation {
	 if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("MPF","FSM.processEvent");
    // get index of input derived row in the table
    int     row  =  determineInputRow(inputIndex);

    // save off the current state
    int     currentState  =  myState.getState();

    // fetch next state
    myState.setState(getNextState(row, currentState));
   // The trace records the input, prior state, row and next state for each event.
   if (Trace.isAnyoneTracing())
   Trace.traceDebug("MPF","FSM processEvent: Input=" + inputIndex + ": Current State=" + currentState+ ": Row=" + row + ": Next State=" + myState.getState());

	 if (Trace.isAnyoneTracing())
		Trace.traceObjectState("MPF",9 ,9,"FSM("+getClass().toString()+" processEvent: Input=" + inputIndex + ": Current State=" + currentState+ ": Row=" + row + ": Next State=" + myState.getState());

	 if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit("MPF","FSM.processEvent");
    // last, do the action
    return performAction(row, currentState);
   }

   /**
    * Determines which row in the table is favorable to the occurance of this
    * event.
    *
    * @param  inputIndex  index of the input just received and its index in
    *         the list
    *
    * @return int
    *             row  index of the row in the table
    */
   protected abstract int determineInputRow(int  inputIndex);

   /**
    * validate Bus object state
    *
    *
    * @param state any potential object state
    *
    * @return boolean is the object's state a valid state
    */
   public abstract boolean  validState(int  state);

   /**
    * get current state of business object
    */
   public int getState() {
      return  myState.getState();
   }

   /**
    * Returns a new state based on the current state and decended row
    *
    * @return int
    *             new state
    */
   protected abstract int getNextState(int  row, int  currentState);

   /**
    * Performs the action for the given row and the state before the transition.
    *
    * @param row the specific row of the table
    * @param currentState the state of the object just prior to this action being performed
    *
    * @return Integer result of the action
    */
   protected abstract Integer performAction(int  row, int  currentState)  throws ETillAbortOperation;
}
