package com.ibm.fsm.datamodel;

/*Class for Actions*/
public class FMAction extends FMItem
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
  public FMAction(FSMProject input_project)
  {
    //Superclass Constructor
    super(input_project);

    //Initialize variables
    project = input_project;

    // Registering in the constructor means every new action is listed in the project at once; its
    // name is still null here, so no name is recorded until SetName is called.
    project.AddAction(this);
  }


  // **********
  //Public Methods
  // **********


  public void SetName(String input_name)
  {
    //Update Action Names vector and table
    project.UpdateActionNames(name,input_name);
    
    //Update name
    name = input_name;
  }

  /**
   * Drops the action and its current name from the project lists; cells that still point to it are
   * not touched.
   */
  public void RemoveSelf()
  {
    project.RemoveAction(this);
  }

}
