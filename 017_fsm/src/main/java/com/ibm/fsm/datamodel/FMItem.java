package com.ibm.fsm.datamodel;

/**Superclass for all FMItems*/
public abstract class FMItem
{

  // **********
  //Variables
  // **********


  /**The name of the FMItem*/
  String name = null;

  /**The description of the FMItem*/
  String description = null;

  /**The code fragment for the FMItem*/
  String codeFragment = null;

  /**The project to which this object belongs*/
  FSMProject project = null;

  // **********
  //Constructors
  // **********


  /**Superclass Constructor*/
  public FMItem(FSMProject input_project)
  {
    //Initialize variables
    project = input_project;
  }



  // **********
  //Abstract Public Methods
  // **********

  public abstract void SetName(String newName);

  /**
   * Subclasses unregister from the project list that matches their type.
   */
  public abstract void RemoveSelf();



  // **********
  //Public Methods
  // **********

  public final String GetName()
  {
    // Null until SetName has been called.
    return(name);
  }

  public void SetDescription(String description)
  {
    // Stored as given; null is allowed.
    this.description = description;
  }

  public String GetDescription()
  {
    return(description);
  }

  public void SetCodeFragment(String codeFragment)
  {
    // Stored as given; null is allowed.
    this.codeFragment = codeFragment;
  }

  public String GetCodeFragment()
  {
    return(codeFragment);
  }

}
