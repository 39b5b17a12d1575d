package com.ibm.fsm.datamodel;

/*Class for Conditions*/
public class FMCondition extends FMItem
{

  // **********
  //Variables
  // **********

  /*The project to which this object belongs*/
  FSMProject project = null;


  // **********
  //Constructors
  // **********


  /*Class Constructor*/
  public FMCondition(FSMProject input_project)
  {
    //Superclass Constructor
    super(input_project);

    //Initialize variables
    project = input_project;

    // Registering in the constructor means the condition is listed before it has a name; the name
    // is added to the name lists only on the first SetName.
    project.AddCondition(this);
  }


  // **********
  //Public Methods
  // **********

  public void SetName(String input_name)
  {
    //Update Condition Names vector and table
    project.UpdateConditionNames(name,input_name);

    //Update name
    name = input_name;
  }

  /**
   * Removes the condition and its name from the project lists; rows that still pair it are not
   * updated.
   */
  public void RemoveSelf()
  {
    project.RemoveCondition(this);
  }

}
