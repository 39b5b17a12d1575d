package com.ibm.fsm.datamodel;

import java.util.Enumeration;
import java.util.Vector;

/*Class for Matrixes (state machines). 
A Matrix contains the name, description
and the states of the matrix.
Contains list of FMRows.
*/
public class FMMatrix
{

  // **********
  //Variables
  // **********

  /**The name of the Matrix*/
  private String name;

  /**The description of the Matrix*/
  private String description;

  /** The vector containing the total states for this matrix*/
  private Vector stateList = new Vector();

  /**The vector containing all rows of a matrix.
  These contain the inputs, conditions and next
  states for a specific matrix.*/
  private Vector rowList = new Vector();

  // **********
  //Constructors
  // **********

  /**Class Constructor*/
  public FMMatrix(String input_name)
  {
    //Initialize variables
    name = input_name;
  }


  // **********
  //Public Methods
  // **********

  /*Add a State to the state list*/
  public void AddState( FMState state)
  {
    // No duplicate check; the same state can be added twice.
    stateList.addElement(state);
  }

  public void DeleteState(String name)
  {
    // Size is read once; this is safe only because the loop breaks right after the one removal.
    int size = stateList.size();

    //Find state based on name and delete it
    for (int i=0 ; i<size ; i++)
    {
      String temp = (((FMState)stateList.elementAt(i)).GetName());
      // Only the first state with this name is removed; a null name never matches.
      if ((temp != null) && (temp.equals(name) ) )
      {
        stateList.removeElementAt(i);
        break;
      }
    }
  }


  /*Add a row to the FMMatrix*/
  public void addRow(FMRow row)
  {
    rowList.addElement(row);
  }

  public void InsertRow(FMRow row, int index)
  {
    // index may equal the size to append; anything outside 0..size throws.
    rowList.insertElementAt(row, index);
  }


  public void DeleteRow(int index)
  { 
    // Throws if index is out of range.
    rowList.removeElementAt(index);
  }
  
  /**Enumeration for States*/
  public Enumeration GetStateEnumeration()
  {
    return(stateList.elements());
  }
  
  /**Enumeration for Rows*/
  public Enumeration GetRowEnumeration()
  {
    return(rowList.elements());
  }

  /*Set the Name for the FMMatrix*/
  public void SetName(String name)
  {
    this.name = name;
  }

  /*Get the Name for the FMMatrix*/
  public String GetName()
  {
    return(name);
  }

  /*Set the Description for the FMMatrix*/
  public void SetDescription(String description)
  {
    this.description = description;
  }

  /*Get the Description for the FMMatrix*/
  public String GetDescription()
  {
    return(description);
  }


  /**Returns the  current total number of states for this matrix*/
  public int NumberOfStates()
  {
    return(stateList.size());
  }

  /*Get index of the state (row or column) in the matrix*/
  public int GetIndex(FMState state)
  {
    // Returns -1 when the state is not in this matrix.
    return(stateList.indexOf(state));
  }

  /*Get the Vector of States*/
  public Vector GetStateList()
  {
    // The live vector; changes made through it change the matrix.
    return(stateList);
  }

  public Vector GetRowList()
  {
    return(rowList);
  }

  public String GetID(FMState state)
  {
    // Returns "-1" for a state not in the matrix.
    return( Integer.toString(stateList.indexOf(state)));
  }

}
