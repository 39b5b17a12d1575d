package com.ibm.fsm.datamodel;

/*Class for Inputs*/
public class FMInput extends FMItem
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
  public  FMInput(FSMProject input_project)
  {
    //Superclass Constructor
    super(input_project);

    //Initialize variables
    project = input_project;

    // Registering in the constructor means the input is listed before it has a name; the name is
    // added to the name lists only on the first SetName.
    project.AddInput(this);
  }


  // **********
  //Public Methods
  // **********

  public void SetName(String input_name)
  {
    //Update Input Names vector and table
    project.UpdateInputNames(name,input_name);

    //Update name
    name = input_name;
  }

  public void RemoveSelf()
  {
    // Removes the input and its name from the project lists; rows that still use it are not
    // updated.
    project.RemoveInput(this);
  }

}
