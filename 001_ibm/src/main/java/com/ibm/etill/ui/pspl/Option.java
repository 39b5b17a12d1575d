package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An Option is a string-value pair that makes up one of the possible
 * values of a field.
 * 
 * An Option has the following:
 * <ul>
 *   <LI> an option ID 
 *   <LI> a name 
 *   <LI> an attribute 
 *   <LI> a default indicator
 * </ul>
 * 
 * An option ID identifies a particular option within the option group.
 * A name is a text string that describes the option.  This may be
 * localized.  An attribute is the string value associated with this
 * option.  A default indicator specifies whether this option is the
 * default (initial) value of the field that contains this option.
 */
public class Option implements PsplConstants {
	
    private static String Copyright() {
        return " Licensed Materials - Property of Northwind Ltd (c) Copyright Northwind Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";
    }
    
	/* Option types */
    private int PSPL_ORIGINATED = 0;
    private int DYNAMIC_OPTION = 1;
  	
	private int TYPE;
	
	private Pspl pspl;		/* A reference to the Pspl object associated with this option */
	private Field field;	/* A reference to the Field object that contains this option */
    
	private boolean isDefaultValue;
	private String optionID;	/* The ID of this option */
	private String attribute;	/* The value of the option */
	private PsplText name;		/* An internationalized description of the option */
  	private Vector roles;      /* An optional vector of roles allowed to view this option */
  
  
  /**
   * This optional constructor creates an Option object from the specified parameters.
   */
  public Option(String optionID, String name, String attribute, boolean isDefaultValue, Field field) {
  	// Marks the option as dynamic, which makes getHtmlComment return an empty string.
  	TYPE = DYNAMIC_OPTION;
  	this.optionID = optionID;
    // The name is stored as given text rather than an XML element, and it is still looked up
    // through the Pspl when read.
    this.name = new PsplText(name);
    this.attribute = attribute;
    this.isDefaultValue = isDefaultValue;
    this.field = field;
	// The field must already be attached to a screen that has a Pspl, because the Pspl is taken
	// from it here.
	this.pspl = field.getScreen().getPspl();
  }
  
  /**
   * This primary constructor creates an Option object from an XML DOM structure.
   */
  public Option(Element xml, Field field) {
  	TYPE = PSPL_ORIGINATED;
	this.field = field;
	this.pspl = field.getScreen().getPspl();

  	optionID = xml.getAttribute("id");
    attribute = xml.getAttribute("attribute");
    String def = xml.getAttribute("default");
    // Only the exact string "1" marks the default; "true" or " 1" does not.
    if (def != null && def.equals("1"))
      isDefaultValue = true;
    else
      isDefaultValue = false;
    // The roles attribute is a comma-separated list; each entry is trimmed and must be one of
    // Pspl.ALL_ROLES, otherwise parsing fails with a PsplException.
    String roleString = xml.getAttribute("roles");
    if (roleString != null && !roleString.equals("")) {
      this.roles = new Vector();
      StringTokenizer st = new StringTokenizer(roleString, ",");
      while (st.hasMoreTokens()) {
        String role = st.nextToken().trim();
        if (Pspl.ALL_ROLES.contains(role))
          roles.addElement(role);
        else 
          throw new PsplException("Invalid role '"+role+"'");
      }
    }
    // Built last, so an invalid role throws before the name text is read.
    name = new PsplText(xml);
  }

 
  /**
   * Creates an ordinary string representation of the contents of an Option object.
   * 
   * @return	A descriptive string representing the Option object
   */
  public String toString() {
  	 return toString("");
  }

  public String toString(String indent) {
    String s = indent + "option"
    		+ "(" + optionID + ") "
    		+ (isDefaultValue ? "^ " : "  ")
    		+ name
    		+ "\n";
    return s;
  }

  /** 
   * Returns the option ID of an option
   * 
   * @return	The ID of the option
   */
  public String getOptionID(){
  	return optionID;
  }
  
  /**
   * Returns the Pspl object that the Option belongs to.
   * 
   * @return Pspl object that the Option belongs to
   */
  public Pspl getPspl(){
  	return pspl;
  }
  
  /**
   * Returns the name of the option as a String.
   * 
   * @return	the name of the option
   */
  public String getName(){
  	// Like Message text, the name is looked up for the Pspl's locale and component on each call.
  	return Pspl.lookupString(name, pspl.getLocale(), pspl.getComponent());
  }

  /**
   * Returns the value (attribute) of the option as a String.
   * 
   * @return	the value (attribute) of the option
   */
  public String getAttribute(){
  	return attribute;
  }
  
  /**
   * Is this option the default value of its parent field.
   * 
   * @return true if this option is a default value of its parent field.
   */
  public boolean isDefault() {
  	return isDefaultValue;
  }
  
  /**
   * Is this option viewable by role.  If the roles list associated with this option
   * indicates that the role is allowed to view this option, then return true, otherwise
   * return false.  Roles are validated at PSPL parse time.
   * 
   * @return True if this option is viewable by role
   */
  public boolean isViewableBy(String role) {
  	// No roles attribute, or an empty one, leaves roles null, which means every role can see the
  	// option; a non-null list allows only the roles it names.
  	if (roles == null)
  		return true;
  	else
  		return roles.contains(role);
  }
  
  /**
   * Returns a one-line HTML comment that describes this option.
   * Options created dynamically get an empty comment.
   * 
   * @return the description of the option
   */
  public String getHtmlComment() {
	// Only options parsed from XML carry the identifying comment, since a dynamic option was not
	// built from a PSPL element.
	if (TYPE == PSPL_ORIGINATED) {
		// The path is component.screen.group.field.option, so a field "f1" in group "g" on screen
		// "s" of component "c" with option "o" gives "c.s.g.f1.o.OPTION".
		return "\n<!-- PMTID OPTION="
			+field.getScreen().getPspl().getComponent()
			+"."
			+field.getScreen().getScreenID()
			+"."
			+field.getFieldGroup().getGroupID()
			+"."
			+field.getFieldID()
			+"."
			+optionID
			+".OPTION -->\n";
	}
	else return "";
  }

}
