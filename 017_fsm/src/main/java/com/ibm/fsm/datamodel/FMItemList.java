package com.ibm.fsm.datamodel;

import java.util.Enumeration;
import java.util.Vector;

/**FMItemList class maintains a list of items and their names*/
class FMItemList
{
  // **********
  //Variables
  // **********

  /**This is the list of FMItem's*/
  private Vector items = new Vector();

  /**This is the list of names of the FMItem's*/
  private Vector names = new Vector();

  /**This is the choice list for the table (the names of the FMItem's)*/
  private Vector choices = new Vector();

  /**This is a reference to the list of all names in the project.  This is updated when items are added/removed.*/
  private Vector allNames = null;

  // **********
  //Constructors
  // **********

  /**Class constructor. 
  Need to know whether or not keep a blank name item in table.*/
  public FMItemList(Vector allNamesVector, boolean blankNameItem)
  {
    //Initialize variables
    allNames = allNamesVector;

    //Add initial blank choice
    if (blankNameItem == true)
    {
      // The leading blank choice stays at index 0 of choices, so choice indexes are one higher
      // than item indexes.
      choices.addElement(" ");
    }
  }


  // **********
  //Public Methods
  // **********

  /**Adds an item to the end of the list*/
  public void AddItem(FMItem fmitem)
  {
    // Items are nearly always added unnamed from constructors, so this branch usually adds no
    // names.
    String item_name = null;
    //Get name of fmitem
    item_name = fmitem.GetName();

    //Add item to items vector 
    items.addElement(fmitem);

    //Add names to vectors
    if (item_name != null)
    {
      names.addElement(item_name);
      // allNames is shared by all lists of the project, so it holds names of every kind together.
      allNames.addElement(item_name);
      choices.addElement(item_name);
    }
  }

  /**Updates the vectors and table with new names*/
  public void UpdateNames(String old_name,String new_name)
  { 
    //Update names if both old and new names are given
    if ( ((old_name != null) && (new_name != null)))
    {
      //Replace the old name with the new name in all name vectors
      names.setElementAt(new_name,names.indexOf(old_name));
      // If old_name is missing, indexOf returns -1 and setElementAt throws; the rename assumes the
      // old name is present.
      allNames.setElementAt(new_name,allNames.indexOf(old_name));
      // Replacing in place keeps the item's position in the choices list.
      choices.setElementAt(new_name,choices.indexOf(old_name));
    }

    //Update if old name is null
    if ( (old_name == null) && (new_name != null) )
    {
        //Add names to vectors
        names.addElement(new_name);
        // A first naming (null to a name) appends, as in AddItem.
        allNames.addElement(new_name);
        choices.addElement(new_name);
    }
        
    //Update if new name is null
    if ( (old_name != null) && (new_name == null) )
    {
        //Remove from names vectors
        names.removeElement(old_name);
        allNames.removeElement(old_name);
        // removeElement drops only the first equal entry, so a name used twice keeps its other
        // copies.
        choices.removeElement(old_name);
    }
        

  }

  /** Remove Item From The List*/
  public void RemoveItem(FMItem input_item)
  {
    //Remove name from name vectors
    names.removeElement(input_item.GetName());
    // Removes by name, so if two items share a name the first match goes, which may belong to
    // another item.
    allNames.removeElement(input_item.GetName());
    choices.removeElement(input_item.GetName());

    //Remove Item from Item List
    items.removeElement(input_item);
  }

  /**Get the Item Vector*/
  public Vector GetItemList()
  {
    // The live vector, not a copy; items add themselves to it from their constructors.
    return(items);
  }

  /**Get the Name Vector*/
  public Vector GetNameList()
  {
    return(names);
  }

  /**Get the Choice Vector*/
  public Vector GetChoicesList()
  {
    return(choices);
  }

  /**Gets an id list number for the item*/
  public String GetID(FMItem item)
  {
    // Returns "-1" when the item is not in the list.
    return ( Integer.toString( items.indexOf(item) ) );
  }


  /**Gets an enumeration for the items*/
  public Enumeration elements()
  {
    return items.elements();
  }


  /**Gets the size of the item vector*/
  public int size()
  {
    return(items.size());
  }

  /**Finds the FMItem in the items vector with 
  input_name.  Returns null if no match can be found*/
  public FMItem GetItemWithName(String input_name)
  {
    FMItem match=null;
    int size = 0;

    if (input_name != null)
    {
      size = items.size();

      // No break, so with duplicate names the last match wins.
      for (int i=0; i<size ; i++)
      {
        if ( input_name.equals(((FMItem)items.elementAt(i)).GetName() ) )
        {
          match = (FMItem) items.elementAt(i);
        }
      }
    }
    return (match);
  }




}
