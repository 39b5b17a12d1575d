package com.ibm.fsm.datamodel;

import java.util.Enumeration;
import java.util.Vector;

//Class for FSM Project.  Gets and sets values which it stores in a file for this project.
public class FSMProject
{
  //**************
  //Variables
  //**************

  /**The Project File containing all Information*/
  ProjectFile projectFile;

  /**The File Name*/
  String projectFileName;

  /**All names used in the project (inputs, conditions, states, actions)*/
  Vector allNames = new Vector();

  /**All states in the project*/
  FMItemList stateList = new FMItemList(allNames,true);

  /**All inputs in the project*/
  FMItemList inputList = new FMItemList(allNames,false);
   
  /**All conditions in the project*/
  FMItemList conditionList = new FMItemList(allNames,true);

  /**All actions in the project*/
  FMItemList actionList = new FMItemList(allNames,true);

  /**All Matrix tables (state machines).*/
  Vector matrixList = new Vector();

  /**All Matrix names*/
  Vector matrixNames = new Vector();

  /**All import packages*/
  Vector importPackages = new Vector();

  //String variables
  String projectName; 
  /**
   * Null until ReadFile runs or a setter is called.
   */
  String projectDescription;
  String packageName;


  /**Is File Read Or Not?*/
  private boolean read = false;


  //**************
  //Constructors
  //**************

  /**Class constructor*/
  public FSMProject(String input_projectFileName)
  {
    //Check if the input value is valid
    if ( (input_projectFileName != null) && (input_projectFileName.endsWith(".prj")) )
    {
    //Initialize variables
    projectFile = new ProjectFile(this);
    // The name must end in .prj; otherwise the file name is not kept and the project starts
    // empty.
    projectFileName = input_projectFileName;

    //Set values of FMItems from File
    ReadFile();
    }
    else
    { 
    //Say File Not Read
    read = false;
    projectFile = new ProjectFile(this);
    }

  }

  //Use to construct empty FSMProject
  public FSMProject()
  {
    //Initialize variables
    projectFile = new ProjectFile(this);
  }


//**************
//Public Methods
//**************

  /**Tells the file to read the data and set the variable values
  Sets all FMItem values (will read in entire file)*/
  public void ReadFile()
  {
    // The buffers receive the text read; if reading fails they stay empty, so the strings become
    // "", not null.
    StringBuffer newProjectName = new StringBuffer("");
    StringBuffer newProjectDescription = new StringBuffer("");
    StringBuffer newPackageName = new StringBuffer("");

    //Call read file 
    if (projectFile.ReadFile(
      newProjectName,
      newProjectDescription,
      newPackageName,
      importPackages,
      stateList.GetItemList(),
      inputList.GetItemList(),
      conditionList.GetItemList(),
      actionList.GetItemList(),
        matrixList))
      read = true;

    //Set string variables
    projectName = newProjectName.toString();
    // Set even when the read fails, which overwrites any earlier values.
    projectDescription = newProjectDescription.toString();
    packageName = newPackageName.toString();

  }

  
  /**Whether Read was successful or not*/
  public boolean readSucceeded()
  {
    return read;
  }
  

  /**Writes the current project to a file*/
  public void WriteFile(String inputFileName)
  {
    //Use the new file name if it is not null
    if (inputFileName != null)
      {
      //Set new file name
      projectFileName = inputFileName;
      }

    //Calls write for the project file object
    projectFile.WriteFile();
  }

  /**Sets the name of the project*/
  public void SetName(String input_name)
  {
    projectName = input_name;
  }

  /**Gets the name of the project*/
  public String GetName()
  {
    return(projectName);
  }

  /**Gets the fileName for project*/
  public String GetProjectFileName()
  {
    return(projectFileName);
  }


  /**Sets the fileName for project*/
  public void SetProjectFileName(String projectFileName)
  {
    this.projectFileName = projectFileName;
  }

  /**Set the Project Description*/
  public void SetProjectDescription(String projectDescription)
  {
    this.projectDescription = projectDescription;
  }

  /**Gets the project description*/
  public String GetProjectDescription()
  {
    return(projectDescription);
  }


  public String GetID(FMState input_state)
  {
    // Indexes count from 0 in item order and do not include the blank choice.
    return(stateList.GetID(input_state));
  }

  public String GetID(FMInput input_input)
  {
    return(inputList.GetID(input_input));
  }

  public String GetID(FMCondition input_condition)
  {
    return(conditionList.GetID(input_condition));
  }

  public String GetID(FMAction input_action)
  {
    return(actionList.GetID(input_action));
  }

  public Enumeration GetStateEnumeration()
  {
    return(stateList.elements());
  }

  public Enumeration GetInputEnumeration()
  {
    return(inputList.elements());
  }

  public Enumeration GetConditionEnumeration()
  {
    return(conditionList.elements());
  }

  public Enumeration GetActionEnumeration()
  {
    return(actionList.elements());
  }

  public Enumeration GetMatrixEnumeration()
  {
    return(matrixList.elements());
  }


  public Vector GetStateVector()
  {
    return(stateList.GetItemList());
  }

  public Vector GetInputVector()
  {
    return(inputList.GetItemList());
  }

  public Vector GetConditionVector()
  {
    return(conditionList.GetItemList());
  }

  public Vector GetActionVector()
  {
    return(actionList.GetItemList());
  }

  public Vector GetMatrixVector()
  {
    return(matrixList);
  }


  public Vector GetAllNames()
  {
    // Shared by all four item lists; it can hold duplicate names across types.
    return(allNames);
  }

  public Vector GetStateNames()
  {
    return(stateList.GetNameList());
  }

  public Vector GetInputNames()
  {
    return(inputList.GetNameList());
  }

  public Vector GetConditionNames()
  {
    return(conditionList.GetNameList());
  }

  public Vector GetActionNames()
  {
    return(actionList.GetNameList());
  }

  public Vector GetMatrixNames()
  {
    return(matrixNames);
  }


  public Vector GetStateChoices()
  {
    return(stateList.GetChoicesList());
  }

  public Vector GetInputChoices()
  {
    return(inputList.GetChoicesList());
  }

  public Vector GetConditionChoices()
  {
    return(conditionList.GetChoicesList());
  }

  public Vector GetActionChoices()
  {
    return(actionList.GetChoicesList());
  }


  public void UpdateStateNames(String oldName, String newName)
  { 
    //Update state names
    stateList.UpdateNames(oldName,newName);
  }

  public void UpdateInputNames(String oldName, String newName)
  {
    //Update input names
    inputList.UpdateNames(oldName,newName);
  }


  public void UpdateConditionNames(String oldName, String newName)
  {
    //Update condition names
    conditionList.UpdateNames(oldName,newName);
  }


  public void UpdateActionNames(String oldName, String newName)
  {
    //Update action names
    actionList.UpdateNames(oldName,newName);
  }


  public void AddInput(FMInput input)
  {
    inputList.AddItem(input);
  }

  public void AddCondition(FMCondition condition)
  {
    conditionList.AddItem(condition);
  }

  public void AddState(FMState state)
  {
    stateList.AddItem(state);
  }


  public void AddAction(FMAction action)
  {
    actionList.AddItem(action);
  }


  public void AddMatrix(FMMatrix matrix)
  {
    matrixList.addElement(matrix);
    // An unnamed matrix is listed without an entry in matrixNames, so the two vectors need not
    // line up by index.
    if (matrix.GetName() != null)
    {
      matrixNames.addElement(matrix.GetName());
    }
  }


  public void RemoveInput(FMInput input)
  {
    inputList.RemoveItem(input);
  }

  public void RemoveCondition(FMCondition condition)
  {
    conditionList.RemoveItem(condition);
  }

  public void RemoveState(FMState state)
  {
    stateList.RemoveItem(state);
  }

  public void RemoveAction(FMAction action)
  {
    actionList.RemoveItem(action);
  }


  public void RemoveMatrix(FMMatrix matrix)
  {
    matrixList.removeElement(matrix);
    // Removes by name, so if two matrices share a name the first entry goes.
    matrixNames.removeElement(matrix.GetName());
  }



  public FMMatrix GetMatrix(int matrixIndex)
  {
    FMMatrix matrix = null;

    // A negative index is not caught and elementAt throws.
    if (matrixIndex < matrixList.size())
    {
      matrix =  (FMMatrix) (matrixList.elementAt(matrixIndex));
    }
    return (matrix);
  }


  public Vector GetRows(int matrixIndex)
  {
    Vector rows = null;
    FMMatrix matrix = GetMatrix(matrixIndex);

    if (matrix != null)
    {
      // The live row vector of the matrix, or null for an index out of range.
      rows = matrix.GetRowList();
    }
    return (rows);
  }


  public int NumberOfRows(int matrixIndex)
  {
    int temp = 0;
    FMMatrix matrix = GetMatrix(matrixIndex);

    if (matrix != null)
    {
      // Returns 0 both for an empty matrix and for an index out of range.
      temp = matrix.GetRowList().size();
    }
    return (temp);
  }


  public int NumberOfInputs()
  {
    return (inputList.size());
  }
  

  public int NumberOfConditions()
  {
    return (conditionList.size());
  }
 

  public int NumberOfStates()
  {
    return (stateList.size());
  }


  public int NumberOfActions()
  {
    return (actionList.size());
  }



  public Enumeration GetImportEnumeration()
  {
  return(importPackages.elements());
  }

  public void AddImportPackage(String inputString)
  {
    importPackages.addElement(inputString);
  }


  public void RemoveImportPackages()
  {
    // Clears all imports, usually before they are rebuilt.
    importPackages.removeAllElements();
  }


    /**Sets the packageName*/
  public void SetPackageName(String packageName)
  {
    this.packageName = packageName;
  }



  /**Gets the packageName for project*/
  public String GetPackageName()
  {
    return(packageName);
  }





}
