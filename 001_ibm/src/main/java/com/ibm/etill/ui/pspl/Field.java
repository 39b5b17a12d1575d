package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* <p>This represents a field within a fieldgroup </p>
*
*/

public class Field extends Object implements PsplConstants
{

  /** Text type of field **/
  public static final int TEXT = 0;
  /** Password field - masked input **/
  public static final int PASSWORD = 1;
  /** Selection field - predetermined list of options, selected one at a time **/
  public static final int SELECTION = 2;
  /** Sorted selection field **/
  public static final int SORTEDSELECTION = 3;
  /** Boolean field - true or false
  */
  public static final int BOOLEAN = 4;
  /** Integer field - Integer type of field **/
  public static final int INTEGER = 5;
  /** Date field **/
  public static final int DATE = 6;
  /** Timestamp field **/
  public static final int DATETIME = 7;
  /** Message type of field **/
  public static final int MESSAGEID = 8;
  /** Amount filed **/
  public static final int AMOUNT = 9;
  /** Currency field **/
  public static final int CURRENCY = 10;
  /** Merchant field **/
  public static final int MERCHANT = 11;
  /** Cassette field **/
  public static final int CASSETTE = 12;
  /** Status field **/
  public static final int STATUS = 13;
  /** Account field **/
  public static final int ACCOUNT = 14;
  /** Custom field - selection with the custom option extensions **/
  public static final int CUSTOMSELECTION = 15;
  /** URL field - url type of field **/
  public static final int URL = 16;
  /** String field which does not get truncated **/
  public static final int UNTRIMMEDTEXT = 17;



  /** Field display type indicating read-write behavior. **/
  public static final int READWRITE = 0;
  /** Field display type indicating that field will be hidden for update.**/
  public static final int CREATEONLY = 1;
  /** Field display type indicating that field will be read-only.**/
  public static final int READONLY = 2;
  /** Field display type indicating that field should not be shown.**/
  public static final int HIDDEN = 3;





  /** Ascending display order **/
  public static final int ASCENDING = 0;
  /** Descending display order **/
  public static final int DESCENDING = 1;






  private FieldGroup fieldGroup;

  private String fieldID;
  private String updateID;
  private String fieldRef;
  private boolean required;
  private Integer columnPosition;
  private Integer sortOrder;
  private int sortDirection;
  private String columnJustification;        // left, right or center
  private boolean linkField;                       // is a link field
  private boolean partialKeyField;                          // is a partial key field
  private boolean fullKeyField;                       // is a full key field
  private boolean multipleValues;                       // can multiple values be entered
  private boolean displayList;                       // display list box
  private boolean sendEmptyValue;                       // send empty value
  private PsplText shortHelp;
  private PsplText columnWidth;

  private PsplText name;
  private PsplText defaultValue;
  private PsplText preferredHeight;
  private PsplText preferredWidth;
  private PsplText maximumLength;
  private PsplText fieldPosition;
  private PsplText colPosition;
  private int type;                                             // Field data type
  private int displayType;                                             // Field display type


  private Vector roles;

  private Vector options;                                       // options for selection field

  private Hashtable optionsTable;                                // options for selection field, keyed by ID


private static String Copyright()
{
  return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
}



 /** 
  * Construct from XML element passed in, with a reference back to the parent FieldGroup 
  */
  public Field(FieldGroup fieldGroup, Element xml)
  {
    this.fieldGroup = fieldGroup;

    // The vector keeps the document order for display, and the table gives lookup by id. Both must
    // be updated together whenever an option is added.
    options = new Vector();
    optionsTable = new Hashtable();  //initialize the table for the options;
    
    fieldID = xml.getAttribute("id");

    //  If this is a field to be used in conjunction with the PMT, store the update ID.
    updateID = xml.getAttribute("updateID");

    fieldRef = xml.getAttribute("fieldRef");
    String req = xml.getAttribute("required");
    // Unlike the flags on Action, the value is trimmed here, so " 1 " also counts as required.
    if (req != null && req.trim().equals("1"))
    {
      required = true;
    } else {
      required = false;
    }

    String roleString = xml.getAttribute("roles");
    //  If a comma-separated list of valid roles is specified, initialize "roles" vector.
    //  If the roles vector is never initialized, the field will be viewable by all roles.
    if (roleString != null && !roleString.equals(""))
    {
      roles = new Vector();
      StringTokenizer st = new StringTokenizer(roleString, ",");
      while(st.hasMoreTokens())
      {
        String role = st.nextToken().trim();
        if (!Pspl.ALL_ROLES.contains(role))
        {
          // getScreen goes through fieldGroup, which is assigned above, so it is usable while the
          // constructor is still running.
          throw new PsplException("Invalid role '" + role + "' in " + getScreen().getPspl().getFilename());
        }
        roles.addElement(role);
      }
    }
      
    String ifield = xml.getAttribute("columnPosition");
    // A missing or blank value leaves columnPosition null rather than zero.
    if ((ifield == null) || (ifield.trim().equals("")))  {
    } else {
      try
      {
        // The raw, untrimmed text is parsed, so a value with surrounding spaces is reported as an
        // illegal value.
        columnPosition = Integer.valueOf(ifield);
      } catch (NumberFormatException nfe) {
        throw new PsplException("Illegal columnPosition value '" + ifield + "' specified for field " +
          getFieldID() + " - value must be an integer");
      }
    }

    String sfield = xml.getAttribute("sortOrder");
    // A missing or blank value leaves sortOrder null. Callers must treat null as "not sorted".
    if ((sfield == null) || (sfield.trim().equals("")))  {
    } else {
      try
      {
        sortOrder = Integer.valueOf(sfield);
      } catch (NumberFormatException nfe) {
        throw new PsplException("Illegal sortOrder value '" + sfield + "' specified for field " +
          getFieldID() + " - value must be an integer");
      }
    }

    String sdfield = xml.getAttribute("sortDirection");
    if ((sdfield != null) && (sdfield.equals("descending"))) {
      sortDirection = DESCENDING;
    } else {
      sortDirection = ASCENDING;
    }

    columnJustification = xml.getAttribute("columnJustification");
    if ((columnJustification == null) || (columnJustification.equals(""))) {
      columnJustification = "left";
    }

    String lfield = xml.getAttribute("linkField");
    if ((lfield != null) && (lfield.trim().equals("1")))
      {
      linkField = true;
    } else {
      linkField = false;
    }

    String sevfield = xml.getAttribute("sendEmptyValue");
    // Empty values are sent by default. Only an explicit "0" turns this off.
    if ((sevfield != null) && (sevfield.trim().equals("0"))) {
      sendEmptyValue = false;
    } else {
      sendEmptyValue = true;
    }

    String kfield = xml.getAttribute("keyField");
    // At most one of the two key flags can be true. Any value other than "full" or "partial"
    // leaves both false.
    fullKeyField = (kfield != null && kfield.trim().equals("full"));
    partialKeyField = (kfield != null && kfield.trim().equals("partial"));

    String t = xml.getAttribute("type");
    // Unrecognised type names fall back to TEXT without an error, unlike unknown roles.
    if (t == null || t.equals(""))
    {
      type = TEXT;                // set a default
    } else if (t.trim().equals("password")) {
      type = PASSWORD;
    } else if (t.trim().equals("text")) {
      type = TEXT;
    } else if (t.trim().equals("selection")) {
      type = SELECTION;
    } else if (t.trim().equals("sortedSelection")) {
      type = SORTEDSELECTION;
    } else if (t.trim().equals("customSelection")) {
      type = CUSTOMSELECTION;
    } else if (t.trim().equals("boolean")) {
      type = BOOLEAN;
    } else if (t.trim().equals("integer")) {
      type = INTEGER;
    } else if (t.trim().equals("date")) {
      type = DATE;
    } else if (t.trim().equals("dateTime")) {
      type = DATETIME;
    } else if (t.trim().equals("messageID")) {
      type = MESSAGEID;
    } else if (t.trim().equals("currency")) {
      type = CURRENCY;
    } else if (t.trim().equals("merchant")) {
      type = MERCHANT;
    } else if (t.trim().equals("cassette")) {
      type = CASSETTE;
    } else if (t.trim().equals("amount")) {
      type = AMOUNT;
    } else if (t.trim().equals("status")) {
      type = STATUS;
    } else if (t.trim().equals("account")) {
      type = ACCOUNT;
    } else if (t.trim().equals("URL")) {
      type = URL;
    } else if (t.trim().equals("untrimmedText")) {
      type = UNTRIMMEDTEXT;
    } else {
      type = TEXT;                // set a default
    }

    String mv = xml.getAttribute("multipleValues");
    if (mv != null && mv.equals("1"))
    {
      multipleValues = true;
    } else {
      multipleValues = false;
    }

    String dl = xml.getAttribute("displayList");
    // The list box is shown by default. Only an explicit "0" turns it off.
    if ((dl != null) && (dl.equals("0"))) {
      displayList = false;
    } else {
      displayList = true;
    }


    String dt = xml.getAttribute("displayType");
    if (dt == null || dt.equals(""))
    {
      displayType = READWRITE;                // set a default
    } else if (dt.trim().equals("readWrite")) {
      displayType = READWRITE;
    } else if (dt.trim().equals("readOnly")) {
      displayType = READONLY;
    } else if (dt.trim().equals("createOnly")) {
      displayType = CREATEONLY;
    } else if (dt.trim().equals("hidden")) {
      displayType = HIDDEN;
    } else {
      displayType = READWRITE;                // set a default
    }




    // These PsplText values are resolved on demand through the Pspl's locale, as in the getters
    // below.
    name = new PsplText(xml, "name");
    shortHelp = new PsplText(xml, "shortHelp");
    defaultValue = new PsplText(xml, "defaultValue");
    columnWidth = new PsplText(xml, "columnWidth");
    preferredWidth = new PsplText(xml, "preferredWidth");
    preferredHeight = new PsplText(xml, "preferredHeight");
    maximumLength = new PsplText(xml, "maximumLength");
    fieldPosition = new PsplText(xml, "fieldPosition");
    colPosition = new PsplText(xml, "colPosition");

    Vector list = Pspl.getElements(xml, "option");
    Enumeration enumeration = list.elements();                  // build a vector of options
    while (enumeration.hasMoreElements())
    {
      Element o = (Element)enumeration.nextElement();
      Option option = new Option(o, this);
      options.addElement(option);
      // If two options share an id, the table keeps the later one, while the vector keeps both.
      optionsTable.put(option.getOptionID(), option);
    }

    //Try to gather the custom Extended options.
    if (type == CUSTOMSELECTION)
    {
      int extensionCount = 1;
      String str = "";
      // Extension options are read from numbered properties, component.screen.group.field.1, .2
      // and so on. Reading stops at the first missing number, so a gap ends the list.
      while (str!= null)
      {
        String key = getScreen().getPspl().getComponent() + "." + getScreen().getScreenID() + "."
                    + fieldGroup.getGroupID() + "." + fieldID + "." + extensionCount;
        str = Pspl.lookupProperty(key, getScreen().getPspl().getLocale(), getScreen().getPspl().getComponent()); 
        extensionCount++;
        if (str != null)
        {
          // Each property value is split at its first colon into an option id and the rest. For
          // example, "X:Extra" gives id "X". Values without a colon are skipped but do not stop
          // the loop.
          int index = str.indexOf(":");      
          if (index != -1)
          {
            //create the extended Option and add it to the list.
            Option option = new Option(str.substring(0,index), str.substring(index+1), null, false, this);    
            options.addElement(option);
            optionsTable.put(option.getOptionID(), option);
          }
        }
      }//end while
      
      // A custom selection with neither XML options nor extension options is shown as plain text.
      if (options.isEmpty())
        type = TEXT;
    }


    list = Pspl.getElements(xml, "message");
    Enumeration e = list.elements();                  // build a vector of messages for the client side error checking
    while (e.hasMoreElements())
    {
      Element m = (Element)e.nextElement();
      Message msg = new Message(m, getScreen().getPspl());
      // Messages are registered on the shared Pspl object rather than on this field, so that
      // client-side checks can reach them.
      getScreen().getPspl().setMessage(msg);
    }

  }




  public String toString()
  {
    return toString("");
  }

  public String toString(String indent)
  {
    String s = indent + "field" + "(" + fieldID + ") " + (required?"*" : "") + "\n";
    s = s + indent + " " + "updateID" + ": '" + updateID + "'\n";
    s = s + indent + " " + "name" + ": '" + name + "'\n";
    s = s + indent + " " + "shortHelp" + ": " + shortHelp + "\n";

    String displayTypeString = "readWrite";
    if (displayType == READONLY) {
      displayTypeString = "readOnly";
    } else {
      if (displayType == HIDDEN) {
        displayTypeString = "hidden";
      }
    }
    s = s + indent + " " + "displayType" + ": " + displayTypeString + "\n";


    Enumeration e = options.elements();
    while (e.hasMoreElements())
    {
      Option option = (Option)e.nextElement();
      s = s + option.toString(indent + "   ");
    }

    return s;
  }

  /** 
  * Get the Options belonging to this Field accessible by the given role
  */
  public Vector getOptions(String role)
  {
    Vector optionsForRole = new Vector();
    Enumeration e = options.elements();
    while (e.hasMoreElements())
    {
      Option option = (Option)e.nextElement();
      if (option.isViewableBy(role))
        optionsForRole.addElement(option);
    }

    return optionsForRole;
  }

  /** 
  * Get the Options belonging to this Field, keyed by ID
  */
  public Hashtable getOptionsTable()
  {
    return optionsTable;
  }

  /** 
  * Get the Option with the given ID if it can be viewed by the given role.
  */
  public Option getOption(String id, String role)
  {
     // An id that exists but is not viewable by the role returns null, the same as an unknown id.
     Option opt = (Option)optionsTable.get(id);
     if (opt != null)
     {
      if (opt.isViewableBy(role))
        return opt;
     }
       
    return null;
  }


  /*
   * Get the parent FieldGroup object for this field
   */
  public FieldGroup getFieldGroup()
  {
    return fieldGroup;  
  }


  /*
   * Get the Screen that contains this Field
   */
  public Screen getScreen()
  {
    return fieldGroup.getScreen();  
  }


  /**     
   *
   *  Get the (locale-sensitive) short help message for this field. 
   */
  public String getShortHelp()
  {
    Locale locale = getScreen().getPspl().getLocale();
    return Pspl.lookupString(shortHelp, locale, getScreen().getPspl().getComponent());
  }
  
   /**     
   *
   *  Set the short help
   */
  public void setShortHelp(String shortHelp)
  {
    this.shortHelp = new PsplText(shortHelp);
  }


  /*
  * Get the (locale-sensitive) name of this field
  */
  public String getName()
  {
      Locale locale = getScreen().getPspl().getLocale();
      return Pspl.lookupString(name, locale, getScreen().getPspl().getComponent());
  }


  /*
  * Generates the HTML comment representing this object
  * 
  */
  public String getHtmlComment()
  {
     return "\n<!-- PMTID FIELD=" + getPropID() + " -->\n";
  }


  /** 
   *  Construct the property id for this field 
   */
   public String getPropID()
   {
     return getScreen().getPspl().getComponent()+ "." + getScreen().getScreenID() + "." + fieldGroup.getGroupID() + "." + fieldID;
   }


  /*
  * Get the icon for this element
  */
  public String getIcon()
  {
      Locale locale = getScreen().getPspl().getLocale();
      return Pspl.lookupProperty(getPropID() + ".ICON", locale, getScreen().getPspl().getComponent());
  }

  /*
  * Get the ID of this field
  */
  public String getFieldID()
  {
      return fieldID;
  }

  /*
  * Get the update ID of this field - if no update ID is set, the field ID will be returned 
  */
  public String getUpdateID()
  {
    // A missing or blank updateID falls back to the field id.
    return (updateID == null || updateID.trim().equals("")) ? fieldID : updateID;
  }


  /*
  * Get the fieldRef for this field
  */
  public String getFieldRef()
  {
    return fieldRef;  
  }


/*
  * Get the (locale-sensitive) default value of this field
  */
  public String getDefaultValue()
  {
      Locale locale = getScreen().getPspl().getLocale();
      return Pspl.lookupString(defaultValue, locale, getScreen().getPspl().getComponent());
  }
  /**     
   *
   *  Set the default value
   */
  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = new PsplText(defaultValue);
  }



  /*
  *  Get whether or not this is a required field.
  */
  public boolean isRequired()
  {
      return required;
  }

  /*
  *  Get whether or not this is a link field.
  */
  public boolean isLinkField()
  {
      return linkField;
  }

  /*
  *  Get whether or not this is a partial key field.
  */
  public boolean isPartialKeyField()
  {
      return partialKeyField;
  }


  /*
  *  Get whether or not this is a full key field.
  */
  public boolean isFullKeyField()
  {
      return fullKeyField;
  }

  /*
  *  Get the column position of this field.
  */
  public Integer getColumnPosition()
  {
    Integer colPos = getColPosition();
    // A positive colPosition from the localized text takes precedence. Zero, a negative value or
    // null falls back to the columnPosition attribute.
    if ((colPos != null) && (colPos.intValue() > 0)) 
    {
      return colPos;
    }

    return columnPosition;
  }

  /*
  *  Get the sort order of this field.
  */
  public Integer getSortOrder()
  {
      return sortOrder;
  }

  /*
  * Get the sort direction of this field.
  */
  public int getSortDirection()
  {
    return sortDirection;
  }


  /*
  * Get the column justification of this field.
  */
  public String getColumnJustification()
  {
    return columnJustification;
  }


  /**
  * Gets the type of data
  * 
  * @return   int
  */
  public int getType()
  {
      return type;
  }


  /**
  * Allows multiple values to be entered?
  *
  * @return boolean
  */
  public boolean isMultipleValues()
  {
    return multipleValues;
  }

  /**
  * Send empty values?
  *
  * @return boolean
  */
  public boolean isSendEmptyValue()
  {
    return sendEmptyValue;
  }




  /**
  * Display list boxes?
  *
  * @return boolean
  */
  public boolean isDisplayList()
  {
    return displayList;
  }


  /**
  * Gets the display type of the field
  *
  * @return   int
  */
  public int getDisplayType()
  {
      return displayType;
  }


  /**     
   *
   *  Get the maximum length of this property entry
   */
  public Integer getMaximumLength()
  {
    Locale locale = getScreen().getPspl().getLocale();
    return Pspl.lookupInteger(maximumLength, locale, getScreen().getPspl().getComponent());
  }

  /**     
  *
  *  Get the field position of this property entry
  */
  public Integer getFieldPosition()
  {
    Locale locale = getScreen().getPspl().getLocale();
    return Pspl.lookupInteger(fieldPosition, locale, getScreen().getPspl().getComponent());
  }

  /**     
  *
  *  Get the column position of this property entry
  */
  private Integer getColPosition()
  {
    Locale locale = getScreen().getPspl().getLocale();
    return Pspl.lookupInteger(colPosition, locale, getScreen().getPspl().getComponent());
  }


  /**     
  *
  *  Get the column width of this property entry
  */
  public String getColumnWidth()
  {
    Locale locale = getScreen().getPspl().getLocale();
    return Pspl.lookupString(columnWidth, locale, getScreen().getPspl().getComponent());
  }

  /**     
  *
  *  Get the preferred width for the input field.
  */
  public Integer getPreferredWidth()
  {
    Locale locale = getScreen().getPspl().getLocale();
    return Pspl.lookupInteger(preferredWidth, locale, getScreen().getPspl().getComponent());
  }

  /**     
  *
  *  Get the preferred height for the input field.
  */
  public Integer getPreferredHeight()
  {
    Locale locale = getScreen().getPspl().getLocale();
    return Pspl.lookupInteger(preferredHeight, locale, getScreen().getPspl().getComponent());
  }
  


  /*
  * Answer true if the Field is viewable to the specified role
  * 
  */
  public boolean isViewableBy(String role)
  {
    //  If the roles vector has not been initialized, this field will be viewable
    //  by all roles.  Otherwise, just check the contents of the roles vector.
    return (roles == null || roles.contains(role));
  }


  

 }
