package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.Enumeration;
import java.util.Vector;

/**
* <p>This is a group of fields within a screen</p>
*
*/

public class FieldGroup implements PsplConstants { 

  private Screen screen;          // The screen to which this field group belongs

  private boolean advanced;
  private PsplText header;
  private PsplText trailer;
  private PsplText name;
  private String groupID;

  private Vector fields;



private static String Copyright()
{
  return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
}



 /** 
  * Construct from XML element passed in, with a reference back to the parent screen 
  */
  public FieldGroup (Screen screen, Element xml)
  {
    this.screen = screen;

    fields = new Vector();                                  // for all the fields

    groupID = xml.getAttribute("id");

    String adv = xml.getAttribute("advanced");
    if (adv != null && adv.equals("1"))
    {
      advanced = true;
    } else {
      advanced = false;
    }

    name = new PsplText(xml, "name");
    header = new PsplText(xml, "header");
    trailer = new PsplText(xml, "trailer");

    // Each Field reads its group id and screen through this object, so the screen and groupID must
    // be set before the fields are built.
    Vector list = Pspl.getElements(xml, "field");
    Enumeration enumeration = list.elements();                  // build a vector of fields
    while (enumeration.hasMoreElements())
    {
      Element f = (Element)enumeration.nextElement();
      Field field = new Field(this, f);
      fields.addElement(field);
    }

    // Fields are ordered once, by fieldPosition, when the group is built. getFields relies on this
    // order.
    sort(fields);                                         // sort them

    // the following code is for the client side error checking
    list = Pspl.getElements(xml, "message");
    Enumeration e = list.elements();                  // build a vector of messages
    while (e.hasMoreElements())
    {
      Element m = (Element)e.nextElement();
      Message msg = new Message(m, screen.getPspl());
      screen.getPspl().setMessage(msg);
    }

  }

  /*
  * Bubble sort a vector of fields according to the fieldPosition property.
  *
  */
  private void sort(Vector fields)
  {

    // This is a two-way bubble sort. Each pass shrinks the range to the last swap position, so a
    // list that is already sorted finishes after one pass. Equal positions are never swapped,
    // which keeps document order.
    int hi = fields.size() -1; 
    int i = 0;
    int j = 0;
    int lo = 0; 
    while (hi > lo)  { 
      j = lo; 
      for (i = lo; i < hi; i++) 
        { 
        Field thisField = (Field)fields.elementAt(i);
        Field nextField = (Field)fields.elementAt(i+1);
        if (compare(thisField, nextField) > 0)
        {
          Field temp = (Field)fields.elementAt(i);
          fields.setElementAt(fields.elementAt(i+1), i);
          fields.setElementAt(temp, i+1);
          j = i; 
        }
      }

      hi = j;  
      for (i = hi; i > lo; i--)        
      { 
        Field thisField = (Field)fields.elementAt(i);
        Field prevField = (Field)fields.elementAt(i-1);
        if (compare(thisField, prevField) < 0)
        {
          Field temp = (Field)fields.elementAt(i);
          fields.setElementAt(fields.elementAt(i-1), i);
          fields.setElementAt(temp, i-1);
          j = i;
        }
      }
      lo = j;
    }
  }

  /*
  * Compare the fieldPosition property of two Fields.
  */
  private int compare(Field a, Field b)
  {
    int comparison = 0;
    // This assumes every field has a fieldPosition. A null lookup result throws here. Subtraction
    // is used, which is sound for ordinary small position numbers.
    comparison = a.getFieldPosition().intValue() - b.getFieldPosition().intValue();
    return comparison;
  }



  public String toString()
  {
    return toString("");
  }

  public String toString(String indent)
  {
    String s = indent + "fieldGroup" + (advanced ? "!" : "") + "\n"; 
    s = s + indent + " " + "name" + ": " + name + "\n";
    Enumeration e = fields.elements();
    while (e.hasMoreElements())
    {
      Field field = (Field)e.nextElement();
      s = s + field.toString(indent + "   ");
    }

    return s;
  }



  /*
  * Get the owning Screen
  */
  public Screen getScreen()
  {
    return screen;
  }




  /*
  * Get the (locale-sensitive) header for this section of the screen
  */
  public String getHeader()
  {
      return Pspl.lookupString(header, screen.getPspl().getLocale(), screen.getPspl().getComponent());
  }


  /*
  * Get the (locale-sensitive) trailer for this section of the screen
  */
  public String getTrailer()
  {
    return Pspl.lookupString(trailer, screen.getPspl().getLocale(), screen.getPspl().getComponent());
  }

  /*
  * Generates the HTML comment representing this object
  * 
  */
  public String getHtmlComment()
  {
     return "\n<!-- PMTID FIELDGROUP=" + screen.getPspl().getComponent()+ "." + screen.getScreenID() + "." + groupID + " -->\n";
  }


  /*
  * get the (locale-sensitive) Name of this field group
  *
  */
  public String getName()
  {
      return Pspl.lookupString(name, screen.getPspl().getLocale(), screen.getPspl().getComponent());
  }



  /*
  * Is this FieldGroup advanced
  */
  public boolean isAdvanced()
  {
      return advanced;
  }



  /*
  * get the ID of this field group
  *
  */
  public String getGroupID()
  {
      return groupID;
  }




  /** 
  * get the Fields of this field group viewable by the given role.
  *
  */
  public Enumeration getFields(String role)
  {
    Vector groupFields = new Vector();
    Enumeration e = fields.elements();
    while (e.hasMoreElements())
    {
      Field gField = (Field)e.nextElement();
      // A negative fieldPosition hides a field from role-based listings. getFields() without a
      // role still returns it.
      if (gField.isViewableBy(role) && gField.getFieldPosition().intValue() >= 0)
      {
        groupFields.addElement(gField);
      }
    }

    return groupFields.elements();

  }


  /** 
  * get all the Fields of this field group, regardless of role.
  *
  */
  Enumeration getFields()
  {
    return fields.elements();
  }



}
