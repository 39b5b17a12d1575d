package com.ibm.etill.framework.clientapi;

import org.w3c.dom.Element;

/**
 * The PSProperty class encapsulates information about a Payment Server property 
 * (read property or write property)
 */
public class PSProperty implements XDMConstants
{
    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Ltd 1996,2005";

    /** Property is read & write */
    final private static int ReadWrite = 1;
    /** Property is read & write */
    final public static Integer READWRITE = new Integer(ReadWrite);

    /** Property is read only */
    final private static int ReadOnly = 2; 
    /** Property is read only */
    final public static Integer READONLY = new Integer(ReadOnly);

    /** Property is not visible */
    final private static int Hidden = 3; 
    /** Property is not visible */
    final public static Integer HIDDEN = new Integer(Hidden);


    /** Property is visible only in basic merchant administration */
    final private static int Basic = 1; 
    /** Property is visible only in basic merchant administration */
    final public static Integer BASIC = new Integer(Basic);

    /** Property is visible only in advanced merchant administration */
    final private static int Advanced = 2; 
    /** Property is visible only in advanced merchant administration */
    final public static Integer ADVANCED = new Integer(Advanced);

    /** Property is visible in both basic and advanced merchant administration */
    final private static int Both = 3; 
    /** Property is visible in both basic and advanced merchant administration */
    final public static Integer BOTH = new Integer(Both);



    /** Property Name */
    private String propertyID;
    
    /** Value of the property */
    private Object value;



    /** ReadWrite | Readonly | Hidden [OPTIONAL] */
    private Integer displayType = null;
    
    /** Display name of the property */
    private String displayName;
    
    /** Maximum length allowed for the value (if appropriate) or display length */
    private Integer displayLength = null;

    /** Long description of property */
    private String displayDescription;

    /** Basic (visible only in basic administration) | Advanced (visible only in advanced administration) | BOTH (visible in both) */
    private Integer displayMode = BOTH;
    
    /** Help information associated with property */
    private String displayHelp = null;

    /** True if the property is required; false if optional */
    private Boolean required = null;
    

    /**
     * Base constructor for PSProperty, defaults displayType to null and displayLength to null
     * @param propertyID name (id) of property
     * @param value value assigned to property
     */
    public PSProperty( String propertyID, Object value )
    {
	this( propertyID, value, null, null, null, null, null, null, null );
    }

    /**
     * Base constructor for PSProperty, defaults displayLength to null
     * @param propertyID name (id) of property
     * @param value value assigned to property
     * @param displayType [READWRITE | READONLY | HIDDEN]
     */
    public PSProperty( String propertyID, Object value, String displayType )
    {
	this( propertyID, value, displayType, null, null, null, null, null, null );
    }


    /**
     * Principal constructor for PSProperty
     * @param propertyID id for property
     * @param value value of the property
     * @param displayType [READWRITE | READONLY | HIDDEN]
     * @param displayName display name for property
     * @param displayLength [MaxLengthProp] maximum length allowed for property
     * @param displayDescription detailed information about property
     * @param displayMode [BASIC | ADVANCED |BOTH]
     * @param displayHelp help information associated with property
     * @param required [true | false]
     */
    public PSProperty( String propertyID, Object value, String displayType, String displayName, String displayLength, String displayDescription, String displayMode, String displayHelp, Boolean required )
    {
	// Display type, name and the other display fields pass through the setters below. The value
	// and required flag are stored as given.
	this.propertyID = propertyID;
	this.value = value;
	this.required = required;
	setDisplayType( displayType );
	setDisplayName( displayName );
	setDisplayLength( displayLength );
	setDisplayDescription( displayDescription );
	setDisplayMode( displayMode );
	setDisplayHelp( displayHelp );
    }
    
    /**
     * Reads a PSProperty from its XML element; empty attributes are treated as missing
     */
    public PSProperty( Element cassetteProperty )
    {
	this(   cassetteProperty.getAttribute("propertyId"),
		(cassetteProperty.getAttribute("value") != null && !cassetteProperty.getAttribute("value").equals("")) ? cassetteProperty.getAttribute("value") : null,
		cassetteProperty.getAttribute("displayType"),
		cassetteProperty.getAttribute("displayName"),
		cassetteProperty.getAttribute("displayLength"),
		cassetteProperty.getAttribute("displayDescription"),
		cassetteProperty.getAttribute("displayMode"),
		cassetteProperty.getAttribute("displayHelp"),
	((cassetteProperty.getAttribute("required") != null && !cassetteProperty.getAttribute("required").equals("")) ? new Boolean(cassetteProperty.getAttribute("required").equals("1")) : null )	);
    }


    /**
     * ID of the property
     * @return property ID
     */
    public String getPropertyID() 
    {
	return propertyID;
    } 
	

    /**
     * Value of the property
     * @return property value
     */
    public Object getValue()
    {
	return value;
    } 
    

    /**
     * Display type of the property
     * @return property display type
     */
    public Integer getDisplayType()
    {
	return displayType;
    }

    /**
     * Display name of the property
     * @return property display name
     */
    public String getDisplayName()
    {
	return displayName;
    }
    
    /**
     * Property display length
     * @return property display length
     */
    public Integer getDisplayLength()
    {
	return displayLength;
    }

    /**
     * Property display description
     * @return property display description
     */
    public String getDisplayDescription()
    {
	return displayDescription;
    }

    /**
     * Property display mode
     * @return property display mode
     */
    public Integer getDisplayMode()
    {
	return displayMode;
    }

    /**
     * Property help display
     * @return property help information for display
     */
    public String getDisplayHelp()
    {
	return displayHelp;
    }

    
    /**
     * Property required flag
     * @return property required flag
     */
    public Boolean getRequired()
    {
	return required;
    }


    /**
     * Property set accessor method
     * Value was read as a String; this method sets the property to either
     * readWrite, readOnly, or Hidden; an unrecognized value leaves the
     * display type unchanged, a missing one clears it
     * @param displayTypeString property display type string read from xml [OPTIONAL]
     */
    private void setDisplayType( String displayTypeString ) 
    {
        if( displayTypeString != null && !displayTypeString.equals("") )
        {
	    // Names are matched without regard to case. An unknown non-empty name leaves displayType
	    // as it was; during construction that is null.
	    if( displayTypeString.equalsIgnoreCase("readWrite") )
	    {
	        displayType = READWRITE;
	    }
	    else if( displayTypeString.equalsIgnoreCase("readOnly") )
	    {
	        displayType = READONLY;
	    }
	    else if( displayTypeString.equalsIgnoreCase("hidden") )
	    {
	        displayType = HIDDEN;
	    }
        }
        else
        {
	    displayType = null;
        }
    }

    /**
     * property set accessor method
     * Value is read as a String
     * @param displayName property display name read from xml [OPTIONAL]
     */
    private void setDisplayName( String displayName )
    {
	if( displayName != null && !displayName.equals("") )
	{
	    this.displayName = displayName;
	}
	else
	{
	    this.displayName = null;
	}
    }

    /**
     * property set accessor method
     * Value is read as a String
     * @param displayDescription property display description read from xml [OPTIONAL]
     */
    private void setDisplayDescription( String displayDescription )
    {
	if( displayDescription != null && !displayDescription.equals("") )
	{
	    this.displayDescription = displayDescription;
	}
	else
	{
	    this.displayDescription = null;
	}
    }

    /**
     * property set accessor method
     * Value is read as a String
     * @param displayHelp property help string read from xml [OPTIONAL]
     */
    private void setDisplayHelp( String displayHelp )
    {
	if( displayHelp != null && !displayHelp.equals("") )
	{
	    this.displayHelp = displayHelp;
	}
	else
	{
	    this.displayHelp = null;
	}
    }

    /**
     * property set accessor method
     * Value is read as a String
     * @param displayLengthString property display length string read from xml [OPTIONAL]
     */
    private void setDisplayLength( String displayLengthString )
    {	
	// An empty or null length leaves the field unchanged. A value that is not a number throws
	// PaymentServerClientException and loses the original NumberFormatException.
	if( displayLengthString != null && !displayLengthString.equals("") )
	{
	    try
	    {
	        displayLength = new Integer( displayLengthString );
	    }
	    catch( NumberFormatException e )
	    {
	        throw new PaymentServerClientException();
	    }
	}
    }

    /**
     * property set accessor method
     * Value is read as a String
     * @param mode property display mode read from xml [OPTIONAL]
     */
    private void setDisplayMode( String mode )
    {
	// An unknown, empty or missing mode keeps the default BOTH. In this setter, unlike
	// setDisplayType, nothing resets the field to null.
	if( mode != null && !mode.equals("") )
	{
	    if( mode.equalsIgnoreCase("basic") )
	    {
		displayMode = BASIC;
	    }
	    else if( mode.equalsIgnoreCase("advanced") )
	    {
		displayMode = ADVANCED;
	    }
	    else if( mode.equalsIgnoreCase("both") )
	    {
		displayMode = BOTH;
	    }
	}
    }

    /**
     * This method will return a String representation of the property
     * @return String holding the property
     */
    public String toString() 
    {           
	String s = new String( "["+getPropertyID() );
	if( displayType != null )
	{
	    // The labels printed here depend on the display-type codes matching the constants above.
	    // The switch for display mode below depends on its own set of codes.
	    switch( displayType.intValue() )
	    {
	        case ReadWrite:		s = s + "(readWrite)";
                                        break;
	        case ReadOnly:   		s = s + "(readOnly)";
                                        break;
	        case Hidden:		s = s + "(hidden)";
                                        break;
	        default:		// don't print anything if missing
	    }
	}
	s = s + " = '"+getValue()+"'] ";
	if( displayName != null )
	{
	    s = s + "(" + displayName+")";
	}
	if( displayLength != null )
	{
	    s = s + "(" + displayLength+")";
	}
	if( displayDescription != null )
	{
	    s = s + "(" + displayDescription+")";
	}
	if( displayMode != null )
	{
	    switch( displayMode.intValue() )
	    {
	        case Basic:		s = s + "(basic)";
                                        break;
	        case Advanced:   	s = s + "(advanced)";
                                        break;
	        case Both:		s = s + "(both)";
                                        break;

	        default:		// don't print anything if missing
	    }
	}
	if( displayHelp != null )
	{
	    s = s + "(" + displayHelp+")";
	}
	if( required != null)
	{
	    if( required.booleanValue() == true )
	    {
	        s = s + "(REQUIRED)";
	    }
	    else
	    {
	        s = s + "(OPTIONAL)";
	    }
	}
	return s;
    }
}
