package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class Screen implements PsplConstants
{

private static String Copyright() { return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp."; }

//
// Private Data Members
//
private Pspl pspl;
private String screenID;              // Identification of this screen
private String updateID;             // Identification of screen
private String frameworkScreenID;     // ID of a Framework screen class.
private boolean extendsFrameworkScreen;    // True if this screen extends a framework screen
private boolean configuresFrameworkScreen; // True if this screen configures a framework screen

private PsplText shortHelp;
private PsplText emptyList;
private PsplText header;              // Optional Screen header
private PsplText trailer;             // Optional Screen trailer

private PsplText name;                // Screen name


private Vector partialKeys;           // Fields used in screen to match
                                      // functionKey, functionType and
                                      // objectType

private Vector fullKeys;              // Fields used in screen to match
                                      // functionKey, functionType and
                                      // objectType.  (Not just partial keys!)

private Vector keys;                  // Combination of partialKeys and
                                      // fullKeys - duplicates could occur when
                                      // one entry appears in both vectors.


private Vector columnFields;          // Fields in the group that are
                                      // also in the list, ordered based
                                      // on their sequence in the list

private Vector sortFields;            // Fields that are used in the sort order,
                                      // listed based on their sequence in the
                                      // list.

private Vector basicGroups;           // Field groups that will always show
                                      // (basic)

private Vector advancedGroups;        // Field groups that will only show when
                                      // advanced is chosen

private Hashtable fields;             // <key = fieldID, value = Field>
private Hashtable actions;            // <key = actionID, value = Action>
private Hashtable cassetteActions;    // <key = actionID, value = Action>

private Vector roles;                 // Roles that are permitted to view this screen (optional)

private boolean report;               // True if this screen is a report

//
// Constructors
//
public Screen(Pspl pspl, Element xmlScreen)
{
    this.pspl = pspl;
    basicGroups = new Vector();
    advancedGroups = new Vector();
    partialKeys = new Vector();
    fullKeys = new Vector();
    keys = new Vector();
    fields = new Hashtable();
    actions = new Hashtable();
    cassetteActions = new Hashtable();

    screenID = xmlScreen.getAttribute("id");
    updateID = xmlScreen.getAttribute("updateID");

    String extString = xmlScreen.getAttribute("extends");
    if (extString != null && !extString.equals(""))
    {
        extendsFrameworkScreen = true;
        frameworkScreenID = extString;
    }

    // Attributes are read in this order, so when both are present the configures value is the one
    // kept in frameworkScreenID. Both flags are still set.
    String cfgString = xmlScreen.getAttribute("configures");
    if(cfgString != null && !cfgString.equals(""))
    {
        configuresFrameworkScreen = true;
        frameworkScreenID = cfgString;
    }

    String reportString = xmlScreen.getAttribute("report");
    // Only the exact string "1" marks a report. Anything else, including "true", does not.
    if (reportString != null && reportString.equals("1"))
    {
        this.report = true;
    }
    else
        this.report = false;

    String roleString = xmlScreen.getAttribute("roles");
    // With no roles attribute, roles stays null and isViewableBy admits every role.
    if (roleString != null && !roleString.equals(""))
    {
        roles = new Vector();
        // StringTokenizer skips empty tokens between adjacent commas. Each token is trimmed before
        // it is validated.
        StringTokenizer st = new StringTokenizer(roleString, ",");
        while (st.hasMoreTokens())
        {
            String role = st.nextToken().trim();
            // The first unknown role aborts construction of the whole screen.
            if (!Pspl.ALL_ROLES.contains(role))
            {
                throw new PsplException("Invalid role '"+role+"' in "+getPspl().getFilename());
            }

            roles.addElement(role);
        }
    }

    name = new PsplText(xmlScreen, "name");
    header = new PsplText(xmlScreen, "header");
    trailer = new PsplText(xmlScreen, "trailer");
    shortHelp = new PsplText(xmlScreen, "shortHelp");
    emptyList = new PsplText(xmlScreen, "emptyList");

    Vector list;
    list = Pspl.getElements(xmlScreen, "fieldGroup");
    Enumeration groupEnum = list.elements();

    while (groupEnum.hasMoreElements())
    {
        Element groupElement = (Element) groupEnum.nextElement();
        FieldGroup group = new FieldGroup(this, groupElement);

        // Add all the fields in this group into
        // the screen hashtable, so we can find
        // them quickly later.  Also build the
        // partial and full key collections.

        Enumeration e = group.getFields();

        while (e.hasMoreElements())
        {
            Field field = (Field) e.nextElement();
            // A fieldID repeated in a later group replaces the earlier one in this table. The key
            // vectors and the group itself still hold both Field objects.
            fields.put(field.getFieldID(), field);

            // A field that is both a partial and a full key is added to keys twice, once by each
            // branch.
            if (field.isPartialKeyField())
            {
                // Add the field to the
                // partial key vector.
                //
                partialKeys.addElement(field);

                // Always add the field to
                // the key vector.
                //
                keys.addElement(field);
            }

            if (field.isFullKeyField())
            {
                // Add the field to the
                // full key vector.
                //
                fullKeys.addElement(field);

                // Always add the field to
                // the key vector.
                //
                keys.addElement(field);
            }
        }

        // Every group lands in exactly one of the two vectors.
        if (group.isAdvanced())
        {
            // This is an advanced group.  Add it to the
            // advanced groups vector.
            //
            advancedGroups.addElement(group);
        }
        else
        {
            basicGroups.addElement(group);
        }
    }

    // These two lists are built from the fields table, so they have to come after every group has
    // been loaded into it.
    columnFields = buildColumnFieldVector();
    sortFields = buildSortFieldVector();

    list = Pspl.getElements(xmlScreen, "action");
    Enumeration actionEnum = list.elements();

    while (actionEnum.hasMoreElements())
    {
        Element actionElement = (Element) actionEnum.nextElement();
        Action action = new Action(actionElement, this);
        // Add it to the appropriate
        // hashtable.
        //
        if (action.getType() == 1)
        {
            cassetteActions.put(action.getActionID(), action);
        }
        else
        {
            actions.put(action.getActionID(), action);
        }
    }

    list = Pspl.getElements(xmlScreen, "message");
    Enumeration messageEnum = list.elements();
    while (messageEnum.hasMoreElements())
    {
        Element messageElement = (Element) messageEnum.nextElement();
        // Messages are registered on the owning Pspl, not kept on the screen.
        Message msg = new Message(messageElement, pspl);
        pspl.setMessage(msg);
    }
}


//
// String Representation
//
public String toString()
{
    return toString("");
}

public String toString(String indent)
{
    // The marker is "=" for an extension and "*" for anything else, including a configuring screen
    // and a plain screen.
    String s = indent + "screen" + "(" + screenID + ") " +
                    (frameworkScreenID != null ? frameworkScreenID : "") +
                    (extendsFrameworkScreen ? "=" : "*") + "\n";

    s = s + indent + " " + "name" + ": " + name + "\n";

    // Descend
    Enumeration e = basicGroups.elements();
    while (e.hasMoreElements())
    {
        FieldGroup g = (FieldGroup) e.nextElement();
        s = s + g.toString(indent + "   ");
    }

    Enumeration advancedEnum = advancedGroups.elements();
    while (advancedEnum.hasMoreElements())
    {
        FieldGroup g = (FieldGroup) advancedEnum.nextElement();
        s = s + g.toString(indent + "   ");
    }

    return s;
}

/**
 * Returns the pspl that contains this screen
 *
 * @return Pspl
 */
public Pspl getPspl() { return pspl; }

/**
 * Returns the ID of this screen
 *
 * @return String
 */
public String getScreenID() { return screenID; }

/**
 * Returns the updateID of this screen
 *   If no updateID, then return screenID
 *
 * @return String
 */
public String getUpdateID()
{
    // A blank or whitespace-only updateID falls back to the screen ID.
    return (updateID == null || updateID.trim().equals("") ? screenID : updateID);
}

/**
 * Returns the ID of the framework screen that this
 * screen extends or configures.
 * This attribute may return null.
 *
 * @return String
 */
public String getFrameworkScreenID() { return frameworkScreenID; }

/**
 * Returns true if this screen is extending
 * a framework screen.
 * If this returns true, getFrameworkScreenID
 * returns the ID of the screen that is being
 * extended.
 *
 * @return boolean
 */
public boolean isExtension() { return extendsFrameworkScreen;}

/**
 * Returns screen header
 *
 * @return String
 */
public String getHeader()
{
    return Pspl.lookupString(header, pspl.getLocale(), pspl.getComponent());
}

/**
 * Returns screen trailer
 *
 * @return String
 */
public String getTrailer()
{
    return Pspl.lookupString(trailer, pspl.getLocale(), pspl.getComponent());
}

/**
 * Returns screen shortHelp
 *
 * @return String
 */
public String getShortHelp()
{
    return Pspl.lookupString(shortHelp, pspl.getLocale(), pspl.getComponent());
}

/**
 * Returns screen emptyList
 *
 * @return String
 */
public String getEmptyList()
{
    return Pspl.lookupString(emptyList, pspl.getLocale(), pspl.getComponent());
}

/**
 * Returns screen name
 *
 * @return String
 */
public String getName()
{
    return Pspl.lookupString(name, pspl.getLocale(), pspl.getComponent());
}

/**
 * Returns a Vector of references to Field objects
 * that represent screen fields that must be fulfilled
 * by combining the functionKey, objectType and
 * functionType matches.  Note that these fields might
 * only need to have a partial match on the object type.
 *
 * @return Vector
 */
public Vector getPartialKeyFields() { return partialKeys; }

/**
 * Returns a Vector of references to Field objects
 * that represent screen fields that must be fulfilled
 * by combining the functionKey, objectType and
 * functionType matches.  Note that these fields must
 * be matched on the objectType exactly.
 *
 * @return Vector
 */
public Vector getFullKeyFields() { return fullKeys; }

/**
 * Returns a Vector of references to Field objects
 * that represent screen fields that must be fulfilled
 * by combining the functionKey, objectType and
 * functionType matches.  This method returns both fields
 * that must fully match on the objectType and those fields
 * that only need to match on a partial objectType.
 *
 * @return Vector
 */
public Vector getKeyFields() { return keys; }


/*
 * Generate HTML Comment
 *
 * @returns String
 */
public String getHtmlComment()
{
    StringBuffer sb = new StringBuffer();
    // Marks the rendered page with component.screenID so the screen behind the output can be
    // identified.
    sb.append("\n<!-- PMTID SCREEN=");
    sb.append(getPspl().getComponent()).append(".").append(getScreenID());
    sb.append(" -->\n");
    return sb.toString();
}




/**
 * Returns a list of fields.
 *
 * @return Enumeration containing Field object references
 * @param role String
 */
public Enumeration getFields(String role)
{
    Vector fieldsForRole = new Vector();
    // Hashtable enumeration order is not defined, so callers get the fields in no particular
    // order.
    Enumeration e = fields.elements();

    while (e.hasMoreElements())
    {
        Field field = (Field) e.nextElement();
        if (field.isViewableBy(role))
        {
            fieldsForRole.addElement(field);
        }
    }

    return fieldsForRole.elements();
}

/**
 * Returns a list of Field objects that are
 * part of the list generated for this screen
 *
 * @param role String
 * @return Vector
 */
public Vector getColumnFields(String role)
{
    // A new Vector is built on each call, so callers may change it freely. Order follows the
    // sorted column positions.
    Vector fieldsForRole = new Vector();
    Enumeration e = columnFields.elements();

    while (e.hasMoreElements())
    {
        Field field = (Field) e.nextElement();
        if (field.isViewableBy(role))
        {
            fieldsForRole.addElement(field);
        }
    }

    return fieldsForRole;
}

/**
 * Builds the list of Field objects that are
 * part of the list generated for this screen
 *
 * @return Vector
 */
private Vector buildColumnFieldVector()
{
    Vector columnFields = new Vector();
    Enumeration e = fields.elements();

    while (e.hasMoreElements())
    {
        Field field = (Field) e.nextElement();
        // Only fields with a column position take part, because compare unboxes the position.
        if (field.getColumnPosition() != null)
        {
            columnFields.addElement(field);
        }
    }

    // Sort the columnFields by columnPosition
    this.sort(columnFields, "columnPosition");

    return columnFields;
}

/**
 * Returns a list of Field objects that
 * contribute to the sort order of the list generated for this screen
 *
 * @param role String
 * @return Vector
 */
public Vector getSortFields(String role)
{
    // Same filtering as for columns, keeping sortOrder order.
    Vector fieldsForRole = new Vector();
    Enumeration e = sortFields.elements();

    while (e.hasMoreElements())
    {
        Field field = (Field) e.nextElement();
        if (field.isViewableBy(role))
        {
            fieldsForRole.addElement(field);
        }
    }

    return fieldsForRole;
}

/**
 * Builds the list of Field objects that
 * contribute to the sort order of the list generated for this screen
 *
 * @return Vector
 */
private Vector buildSortFieldVector()
{
    Vector sortFields = new Vector();
    Enumeration e = fields.elements();

    while (e.hasMoreElements())
    {
        Field field = (Field) e.nextElement();
        // Only fields with a sort order take part, for the same unboxing reason as the column
        // list.
        if (field.getSortOrder() != null)
        {
            sortFields.addElement(field);
        }
    }

    // Sort the sortFields by sortOrder
    sort(sortFields, "sortOrder");

    return sortFields;
}

/**
 * Returns true if this screen can be seen by the role
 *
 * @param role String
 * @return boolean
 */
public boolean isViewableBy(String role)
{
    // A null roles list means the screen is open to every role.
    return roles == null || roles.contains(role);
}


/**
 * Bidirectional bubble (cocktail) sort, in place. Adjacent fields swap only on a strict
 * difference, so fields with equal values keep their relative order. An empty or one-element
 * vector gives hi <= lo and the loop never runs.
 */
private void sort(Vector fields,
                  String sortType)
{
    int hi;
    int lo;
    int i;
    int j;

    // Loop through and sort the entire list, alternating
    // forward and backward passes.
    //
    hi = fields.size()-1;

    // After each forward pass, hi drops to the last swap position; after each backward pass, lo
    // rises to it. Everything outside [lo, hi] is already in place. For positions 3,1,2: the
    // forward pass gives 1,2,3 with its last swap at index 1, so hi=1. The backward pass makes no
    // swaps, so lo=j=1 and the loop ends.
    for (lo = 0, j = 0; hi > lo; )
    {
        // Reset the last swap position.
        //
        j = lo;

        // Sort by comparing each entry,
        // starting at the low end to high,
        // swapping adjacent elements.
        //
        for (i = lo; i < hi; i++)
        {
            Field thisField = (Field) fields.elementAt(i);
            Field nextField = (Field) fields.elementAt(i+1);
            if (compare(thisField, nextField, sortType) > 0)
            {
                // Swap the two
                // fields.
                //
                Field temp = (Field) fields.elementAt(i);
                fields.setElementAt(fields.elementAt(i+1), i);
                fields.setElementAt(temp, i+1);
                j = i;
            }
        }

        // Adjust the high til the last
        // swap.
        //
        hi = j;

        // Now walk back through the list
        // and sort back to the front.
        //
        for (i = hi; i > lo; i--)
        {
            Field thisField = (Field) fields.elementAt(i);
            Field prevField = (Field) fields.elementAt(i-1);
            if (compare(thisField, prevField, sortType) < 0)
            {
                // Swap the two
                // fields.
                //
                Field temp = (Field) fields.elementAt(i);
                fields.setElementAt(fields.elementAt(i-1), i);
                fields.setElementAt(temp, i-1);
                j = i;
            }
        }

        // Adjust the low til the last
        // swap.
        //
        lo = j;
    }
}

/**
 * Returns the sign of a minus b for the named property. For columnPosition 5 and 2 it returns 3,
 * so the pair is swapped on a forward pass. Any other sortType returns 0, which leaves the order
 * unchanged.
 */
private int compare(Field a,
                    Field b,
                    String sortType)
{
    int comparison = 0;

    // Both values are unboxed, so every field passed here needs a non-null value for the property.
    // The build methods guarantee this by filtering out nulls first.
    if (sortType == "columnPosition")
    {
        comparison = ( (a.getColumnPosition().intValue() -
                        b.getColumnPosition().intValue()) );
    }
    else if (sortType == "sortOrder")
    {
        comparison = ( (a.getSortOrder().intValue() -
                        b.getSortOrder().intValue()) );
    }

    return comparison;
}

/**
 * Returns the enumeration of all actions on the
 * screen that the role may view, as a list of
 * references to Action objects.
 *
 * @param role String
 * @return Enumeration
 */
public Enumeration getActions(String role)
{
    Vector actionsForRole = new Vector();
    // The result holds only non-cassette actions, with no defined order.
    Enumeration e = actions.elements();

    while (e.hasMoreElements())
    {
        Action action = (Action) e.nextElement();
        if (action.isViewableBy(role))
        {
            actionsForRole.addElement(action);
        }
    }

    return actionsForRole.elements();
}

/**
 * Same role filtering as getActions, applied to the type 1 actions.
 */
public Enumeration getCassetteActions(String role)
{
    Vector actionsForRole = new Vector();
    Enumeration e = cassetteActions.elements();

    while (e.hasMoreElements())
    {
        Action action = (Action) e.nextElement();
        if (action.isViewableBy(role))
        {
            actionsForRole.addElement(action);
        }
    }

    return actionsForRole.elements();
}

/**
 * Returns the action from the screen
 * for the actionID specified.  If it
 * does not exist on the screen, this
 * method will return null.
 *
 * @return Action
 */
public Action getAction(String actionID, String role)
{
    Action action = (Action) actions.get(actionID);
    // A missing action and a hidden one both yield null, so callers cannot tell them apart.
    if (action != null && action.isViewableBy(role))
    {
        return action;
    }
    return null;
}

/**
 * Returns the action from the screen
 * for the actionID specified.  If it
 * does not exist on the screen, this
 * method will return null.
 *
 * @return Action
 */
public Action getCassetteAction(String actionID, String role)
{
    Action action = (Action) cassetteActions.get(actionID);
    if (action != null && action.isViewableBy(role))
    {
        return action;
    }
    return null;
}

/**
 * Returns the Field with the specified ID,
 * or null if it does not exist or cannot
 * be viewed by the role.
 *
 * @return Field
 */
public Field getField(String fieldID, String role)
{
    Field field = (Field) fields.get(fieldID);
    if (field != null && field.isViewableBy(role))
    {
        return field;
    }
    return null;
}

/**
 * Returns the basic groups for this
 * object type and functionType
 *
 * @return Vector
 */

public Vector getBasicGroups()
{
    // The internal vector is returned, so changes made by a caller affect this screen.
    return basicGroups;
}

/**
 * Returns the advanced groups for this
 * object type and functionType
 *
 * @return Vector
 */

public Vector getAdvancedGroups()
{
    return advancedGroups;
}

public boolean isReport()
{
    return report;
}

/**
 * Builds a merged screen. Text comes from the cassette screen when it is present, otherwise from
 * the other screen. Lists hold psScreen's entries followed by cassScreen's. In tables, the
 * cassette entry wins for a shared key. The merged screen neither extends nor configures anything,
 * and its updateID and roles are left null, so getUpdateID falls back to the screen ID and every
 * role may view it.
 */
private Screen(Screen cassScreen, Screen psScreen)
{
    this.pspl = cassScreen.pspl;

    this.screenID = psScreen.screenID;
    this.frameworkScreenID = null;
    this.extendsFrameworkScreen = false;
    this.configuresFrameworkScreen = false;
    this.report = cassScreen.report || psScreen.report;

    // The getters return strings already looked up in each source's locale and component, so the
    // merged text is fixed at merge time.
    this.header = (cassScreen.getHeader() != null ?
        new PsplText(cassScreen.getHeader()) :
        new PsplText(psScreen.getHeader()));

    this.trailer = (cassScreen.getTrailer() != null ?
        new PsplText(cassScreen.getTrailer()) :
        new PsplText(psScreen.getTrailer()));

    this.emptyList = (cassScreen.getEmptyList() != null ?
        new PsplText(cassScreen.getEmptyList()) :
        new PsplText(psScreen.getEmptyList()));

    this.name = (cassScreen.getName() != null?
        new PsplText(cassScreen.getName()) :
        new PsplText(psScreen.getName()));

    this.shortHelp = (cassScreen.getShortHelp() != null?
        new PsplText(cassScreen.getShortHelp()) :
        new PsplText(psScreen.getShortHelp()));

    // Duplicates are kept. A field present in both screens appears twice in the key vectors.
    this.partialKeys = combineVectors(psScreen.partialKeys, cassScreen.partialKeys);
    this.fullKeys = combineVectors(psScreen.fullKeys, cassScreen.fullKeys);
    this.keys = combineVectors(psScreen.keys, cassScreen.keys);

    this.basicGroups = combineVectors(psScreen.basicGroups, cassScreen.basicGroups);
    this.advancedGroups = combineVectors(psScreen.advancedGroups, cassScreen.advancedGroups);

    this.actions = combineHashtables(psScreen.actions, cassScreen.actions);
    this.cassetteActions = combineHashtables(psScreen.cassetteActions, cassScreen.cassetteActions);

    // The merged fields table can hold a Field from either source, and the cassette one wins on a
    // shared ID.
    this.fields = combineHashtables(psScreen.fields, cassScreen.fields);

    // The column and sort lists are rebuilt from the merged fields rather than combined, so they
    // stay free of duplicates and in sorted order.
    this.columnFields = buildColumnFieldVector();
    this.sortFields = buildSortFieldVector();
}

/**
 * Copies into a new Vector, so neither source vector is changed. Both arguments need to be
 * non-null.
 */
private static Vector combineVectors(Vector first, Vector second)
{
    Vector v = new Vector();
    Enumeration e = first.elements();
    while (e.hasMoreElements())
        v.addElement(e.nextElement());
    e = second.elements();
    while (e.hasMoreElements())
        v.addElement(e.nextElement());

    return v;
}

/**
 * Entries from second overwrite entries from first that have the same key.
 */
private static Hashtable combineHashtables(Hashtable first, Hashtable second)
{
    Hashtable h = new Hashtable();
    Enumeration e = first.keys();
    while (e.hasMoreElements())
    {
        Object key = e.nextElement();
        h.put(key, first.get(key));
    }
    e = second.keys();
    while (e.hasMoreElements())
    {
        Object key = e.nextElement();
        h.put(key, second.get(key));
    }

    return h;
}

/**
 * When only one side exists, that same instance is returned without a copy.
 */
public static Screen combine(Screen cassScreen, Screen psScreen)
{
    if (cassScreen == null && psScreen == null)
        return null;
    if (cassScreen == null)
        return psScreen;
    if (psScreen == null)
        return cassScreen;

    return new Screen(cassScreen, psScreen);
}


}
