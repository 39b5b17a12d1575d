package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* <p>This defines an action that can be performed on the screen, such as "Submit" or "Cancel" </p>
*
*/

public class Action extends Object implements PsplConstants 
{ 

  /** Framework action - client side **/
  public static final int FRAMEWORK = 0;

  /** Cassette action - server side **/
  public static final int CASSETTE = 1;


  private Pspl pspl;
  private Screen screen;
  private String actionID;
  private String updateID;
  private PsplText name;
  private int type;

  private Vector roles;

  private boolean defaultAction;                                // default action?
  private boolean safeAction;                                    // safe action?
  private boolean sendNoData;                                // send no data?


private static String Copyright()
{
  return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
}



 /** 
  * Construct from XML element passed in, with a reference back to the parent Screen 
  */
  public Action(Element xml, Screen screen)
  {
    this.screen = screen;
    pspl = screen.getPspl();

    // The id becomes part of the marker that getHtmlComment writes, as component.screen.id.ACTION.
    actionID = xml.getAttribute("id");

    //  If this is an action to be used in conjunction with the PMT addin, store the update ID.
    updateID = xml.getAttribute("updateID");

    // Only the exact, case-sensitive value "cassette" makes this a server-side action. Any other
    // value, including an empty or missing one, leaves it a client-side framework action.
    String typeString = xml.getAttribute("type");
    if (typeString != null && typeString.equals("cassette"))
    {
      type = CASSETTE; 
    } else {
      type = FRAMEWORK;
    }

    String defaultString = xml.getAttribute("default");    // default action?
    // The flag is set only for the exact string "1". Values such as "true", "yes" or " 1" leave it
    // false.
    defaultAction  = (defaultString != null && defaultString.equals("1"));

    String safeString = xml.getAttribute("safe");        // safe action?
    safeAction  = (safeString != null && safeString.equals("1"));

    String sendNoDataString = xml.getAttribute("sendNoData");        // send no data?
    sendNoData  = (sendNoDataString != null && sendNoDataString.equals("1"));

    String roleString = xml.getAttribute("roles");
    //  If a comma-separated list of valid roles is specified, initialize "roles" vector.
    //  If the roles vector is never initialized, the action will be viewable by all roles.
    if (roleString != null && !roleString.equals(""))
    {
      roles = new Vector();
      // Each role is trimmed, so "admin, clerk" yields two roles. A list made only of commas
      // yields no tokens and leaves an empty vector, which hides the action from every role.
      StringTokenizer st = new StringTokenizer(roleString, ",");
      while(st.hasMoreTokens())
      {
        String role = st.nextToken().trim();
        // A single unknown role rejects the whole action definition, so a typo fails at load time
        // instead of silently hiding the action.
        if (!Pspl.ALL_ROLES.contains(role))
        {
          throw new PsplException("Invalid role '" + role + "'");
        }
        roles.addElement(role);
      }
    }
      
    // The display name is read from the element itself. It is resolved against the locale only
    // when getName is called.
    name = new PsplText(xml);
  }






  public String toString()
  {
    return toString("");
  }

  public String toString(String indent)
  {
    String s = indent + "action" + "(" + actionID + ") " + name + "\n";
    return s;
  }

  /**     
  *
  *  Get the ID of this action. 
  */
  public String getActionID()
  {
    return actionID;
  }  

  /**     
  *
  *  Get the update ID of this action. 
  */
  public String getUpdateID()
  {
    return updateID;
  }  

  /**     
  *
  *  Get the (locale-sensitive) name to be displayed for this action. 
  */
  public String getName()
  {
    Locale locale = pspl.getLocale();
    // The lookup runs on every call, so the result follows the Pspl's current locale rather than
    // the one in effect at construction.
    return Pspl.lookupString(name, locale, pspl.getComponent());
  }  

  /** 
  * Get the PSPL object for this Action 
  */
  public Pspl getPspl() 
  {
    return pspl;
  }

  /**     
  *
  *  Get type of action this represents
  */
  public int getType()
  {
    return type;
  }


  /**
  * Is this action the default?
  *
  * @return boolean
  */
  public boolean isDefault()    // default action?
  {
    return defaultAction;
  }


  /**
  * Is this action safe?
  *
  * @return boolean
  */
  public boolean isSafe() // safe action?
  {
    return safeAction;
  }


  /**
  * Is no data sent for this action?
  *
  * @return boolean
  */
  public boolean isSendNoData()    // send no data?
  {
    return sendNoData;
  }


  /*
  * Answer true if the Action is viewable to the specified role
  * 
  */
  public boolean isViewableBy(String role)
  {
    //  If the roles vector has not been initialized, this action will be viewable
    //  by all roles.  Otherwise, just check the contents of the roles vector.
    return (roles == null || roles.contains(role));
  }
  


  /** 
  *  Generate the HTML comment represeting this object 
  */
  public String getHtmlComment()
  {
    // The marker for an action with id "ok" on screen "S1" of component "C" reads PMTID
    // ACTION=C.S1.ok.ACTION.
    return "\n<!-- PMTID ACTION=" + pspl.getComponent()+ "." + screen.getScreenID() + "." + getActionID() +".ACTION -->\n";
  }

  



}
