package com.ibm.fsm.datamodel;

import java.util.Enumeration;
import java.util.Vector;

/* Class for Rows*/
public class FMRow 
{
  //**********
  //Variables
  //**********

  /**The input for this row.*/
  FMInput input;

  /**A vector of FMCondValue objects.
  This is a vector of the condition 
  value pairs for this row.*/
  Vector conditionValuePairs = new Vector();

  /**A vector of cells that have first 
  state, next state and action.*/
  Vector cells = new Vector();

  /**Row id*/
  int id;


  //**********
  //Public Methods
  //**********

  /**Set the Input for the row*/
  public void SetInput(FMInput input)
  {
    this.input = input;
  }

  /**Get the input for the row*/
  public FMInput GetInput()
  {
    return(input);
  }


  /** Add a condition value pair to the vector*/
  public void AddConditionValuePair(FMCondition condition, boolean value)
  {
    // Adding the same condition twice gives two pairs; DeleteConditionValuePair removes all of
    // them.
    FMCondValue cond = new FMCondValue(condition, value);

    conditionValuePairs.addElement(cond);
  }


  public void DeleteConditionValuePair(String condition_name)
  {
    FMCondValue temp = null;

    //iterate through elements and find condition with name to be deleted
    for(int i=0, size = conditionValuePairs.size() ; i<size ; i++)
    {
    temp = ((FMCondValue)conditionValuePairs.elementAt(i));
      // Throws if a pair has a null condition or a condition with no name.
      if(temp.GetCondition().GetName().equals(condition_name) )
    {
    conditionValuePairs.removeElementAt(i);
    //Stay on the same index, the following elements have shifted down
    i--;
    // Shrinking size along with i-- keeps the loop in range after a removal; e.g. with 3 pairs,
    // removing index 1 leaves 2 to check.
    size--;
    }
    }
  }
  
  /**Add a cell to the row*/
  public void AddCell(FMCell cell)
  {
    cells.addElement(cell);
  }

  /**Insert a cell into the row at the index*/
  public void InsertCell(FMCell cell, int index)
  {
    cells.insertElementAt(cell, index);
  }

  public void DeleteCell(FMCell cell)
  {
      // Removes only the first occurrence of the cell, compared with equals.
      cells.removeElement(cell);
  }
  
  /**Enumeration for CVPs*/
  public Enumeration GetCVPEnumeration()
  {
    return(conditionValuePairs.elements());
  }
  
  /**Enumeration for Cells*/
  public Enumeration GetCellEnumeration()
  {
    return(cells.elements());
  }

  public boolean HasCVPs()
  {
    // True when the row has at least one condition value pair.
    if (conditionValuePairs.isEmpty() == false)
      return true;
    else 
      return false;
  }

}
