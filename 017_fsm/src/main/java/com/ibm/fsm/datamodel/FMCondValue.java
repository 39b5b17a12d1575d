package com.ibm.fsm.datamodel;

/*Class for Conditions with values for rows.*/
public class FMCondValue 
{
  /**
   * Holds the condition object itself, so a later rename of that condition is seen here.
   */
  FMCondition condition;
  boolean value;

  /*Class Constructor*/
  public FMCondValue(FMCondition input_condition, boolean input_value)
  {
    /*Initialize variables*/
    condition = input_condition;
    // True or false is the value the condition must have for the row to match.
    value = input_value;
  }

/*Get the condition for the Condition */
public FMCondition GetCondition()
{
  return(condition);
}

/*Get the value for the Condition */
public boolean GetValue()
{
  return(value);
}

/*Set the value for the Condition*/
public void SetValue(boolean state)
{
  value = state;
}

/*Set the condition for the Condition*/
public void SetCondition(FMCondition condition)
{
  // Swaps the condition and keeps the current value.
  this.condition = condition;
}


}
