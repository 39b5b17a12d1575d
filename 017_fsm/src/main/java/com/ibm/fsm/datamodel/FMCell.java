package com.ibm.fsm.datamodel;

/* Class for Cells.  A matrix consists of rows of cells. */
public class FMCell 
{

  //**********
  //Variables
  //**********

  /**The first state for a cell*/
  FMState state;

  /**The next state for a cell*/
  FMState nextState;

  /**The action for a cell*/
  FMAction action;



  //**********
  //Constructors
  //**********

  /**Default Class Constructor*/
  public FMCell()
  {
  }

  //**********
  //Public Methods
  //**********

  /**Set the State for the Cell*/
  public void SetState(FMState input_state)
  {
    // Only this row-state slot is set; nothing checks that the state belongs to the matrix.
    state = input_state;
  }

  /**Get the state for a cell*/
  public FMState GetState()
  {
    // May return null if SetState was never called.
    return state;
  }

  /**Set the next State for the Cell*/
  public void SetNextState(FMState input_state)
  {
    // The target state of the transition; null until it is set.
    nextState = input_state;
  }

  /**Get the next state for a cell*/
  public FMState GetNextState()
  {
    // May return null if SetNextState was never called.
    return nextState;
  }

  /**Set the action for a cell (null if no action)*/
  public void SetAction(FMAction input_action)
  {
    // Null is allowed and means the transition runs no action.
    action = input_action;
  }

  /**Get the action for a cell*/
  public FMAction GetAction()
  {
    // Null when the cell has no action.
    return action;
  }

}
