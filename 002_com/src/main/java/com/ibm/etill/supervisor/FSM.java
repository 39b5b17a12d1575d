package com.ibm.etill.supervisor;

import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.ETillAbortOperation;

/**
 * Finite State Machine Class
 */
public abstract class FSM {

  /** Current State */
  protected FSMState myState;

  /** Finite State Machine Constructor */
  public FSM() {

    // A new FSMState holds the int default 0, so every machine starts in state 0.
    myState = new FSMState();
  } // end FSM method

  /**
   * Process the incoming event.
   * First find the row index in the state table.
   * Second, determine the column (current state) index.
   * Third, set the new state.
   * Fourth, perform the action.
   */
   public Integer processEvent(int input) throws ETillAbortOperation {

     Integer outcome;

     // First find the row index in the state table.
     int row = determineInputRow(input);

     // Second, determine the column (current state) index.
     int currentState = myState.getState();

     // Third, set the new state.
     myState.setState(getNextState(row, currentState));

     if (Trace.tracing())
       Trace.trace("FSM processEvent: Input=" + input + ": Current State="+ currentState +": Row=" + row + ": Next State=" + myState.getState());

     // Fourth, perform the action.
     outcome = performAction(row, currentState);

     return outcome;

   } // end processEvent
   
   /**
    * Determine the row for this input type
    */
    abstract protected int determineInputRow(int input);


  /**
   * Perform the action.
   * The action executed after looking up the action in the Action
   * Matrix using the input number and the current state.
   */
  abstract protected Integer performAction(int row, int column) throws ETillAbortOperation;


/**
* Is the state valid?
*/
abstract public boolean validState(int state);


/**
* Get the current state for this FSM
*
* @return int
* The current state.
*/
 public int getState() {

    return myState.getState();

  } // end getState

/**
 * Get the new state for the current state.
 */
  abstract protected int getNextState(int row, int column);


} // end FSM
