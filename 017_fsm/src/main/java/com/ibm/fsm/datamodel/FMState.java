package com.ibm.fsm.datamodel;

//Class for States
public class FMState extends FMItem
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
  public FMState(FSMProject input_project)
  {
    //Superclass Constructor
    super(input_project);

    //Initialize variables
    project = input_project;

    // Registering in the constructor means the state is listed before it has a name; the name is
    // added to the name lists only on the first SetName.
    project.AddState(this);
  }


  // **********
  //Public Methods
  // **********

  public void SetName(String input_name)
  {
    //Update State Names vector and table
    project.UpdateStateNames(name, input_name);

    //Update name
    name = input_name;
  }

  public void RemoveSelf()
  {
    // Removes the state from the project list only; matrices that hold it keep it.
    project.RemoveState(this);
  }

}
