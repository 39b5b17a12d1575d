/*
 * Holds one named setting, its value and optional display hints, all kept as strings, and writes
 * them out as a CassetteProperty XML element. The constructor converts every typed input to text
 * at the start. The value is converted according to its runtime type, the display type and mode
 * codes go through the two convert methods, and booleans become "1" or "0". toXml copies those
 * strings into attributes, requiring propertyId and value and skipping the null ones.
 * getApproximateXDMSize estimates the serialized length from the same fields.
 */
package com.ibm.etill.framework.cassette.query;

import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.Timestamp;

/**
 * <b>CassetteProperty</b>
 * This class represents a single property.
 *
 */

public class CassetteProperty 
implements XDMConstants
{

	private static final String COPYRIGHT =
	" Licensed Materials - Property of IBM" +
	" (c) Copyright IBM Corporation 1997, 2001." +
	"  All Rights Reserved." +
	"   US Government Users Restricted Rights" +
	" - Use, duplication or" +
	"  disclosure restricted by GSA ADP Schedule" + 
	" Contract with IBM Corp.";
	
	private String propertyID;
	private String value;
	private String displayType;
	private String displayName;
	private String displayLength;
	private String displayDescription;
	private String displayMode;
	private String displayHelp;
	private String required;
	
	// Constants for display type
	public static final Integer READ_WRITE   = new Integer( 0 );
	public static final Integer READ_ONLY    = new Integer( 1 );
	public static final Integer HIDDEN       = new Integer( 2 );

	/**
	 * Codes for the displayMode argument. convertDisplayMode turns 0, 1 and 2 into basic, advanced
	 * and both, and any other number makes the constructor throw.
	 */
	public static final Integer DISPLAYMODE_BASIC    = new Integer( 0 );
	public static final Integer DISPLAYMODE_ADVANCED = new Integer( 1 );
	public static final Integer DISPLAYMODE_BOTH     = new Integer( 2 );
	
    /**
	 * public constructor
	 */
	public CassetteProperty(String propertyID, Object value, Integer displayType, String displayName, Integer displayLength, String displayDescription, Integer displayMode, String displayHelp, Boolean required)
	{
		// propertyID and value are the only arguments rejected when null. toXml writes both as
		// required attributes.
		if ( propertyID == null )
		{
			throw new ETillCassetteException();
		}
		
		if ( value == null )
		{
			throw new ETillCassetteException();
		}
		
		this.propertyID 		= propertyID;
		this.displayType		= convertDisplayType( displayType );
		this.displayName		= displayName;
		// The length is kept as decimal text, so 40 becomes "40". A null length leaves the
		// attribute out of the XML.
		this.displayLength		= displayLength != null ? displayLength.toString() : null ;
		this.displayDescription = displayDescription;
		this.displayMode	    = convertDisplayMode( displayMode );
		this.displayHelp		= displayHelp;
		// A null flag stays null, so the required attribute is omitted. true becomes "1" and false
		// becomes "0".
		if (required != null) 
		{
			this.required = required.booleanValue()?"1":"0" ;
		}
		
		// Now convert the object into a String.  The object can be one of:
		//	String, Integer, Long, Timestamp, Boolean or Double
		if (value instanceof String) 
		{
			this.value = ((String) value );
		}
		else if (value instanceof Integer) 
		{
			Integer intValue = (Integer) value;
			this.value = (String) intValue.toString();
		}
		else if (value instanceof Long) 
		{
			Long longValue = (Long) value;
			this.value = (String) longValue.toString();
		}
		else if (value instanceof Timestamp) 
		{
			// The timestamp is stored as milliseconds since the epoch, so any finer part of its
			// nanos is dropped.
			Timestamp timeValue = (Timestamp) value;
			// convert time into milliseconds
			this.value = Long.toString( timeValue.getTime() );
		}
		else if (value instanceof Boolean) 
		{
			Boolean booleanValue = (Boolean)value;
			this.value = booleanValue.booleanValue()?"1":"0";
		}
		else if (value instanceof Double) 
		{
			Double doubleValue = (Double) value;
			this.value = (String) doubleValue.toString();
		}
		else {
			// Any other value type, such as Float, is rejected.
			throw new ETillCassetteException();
		}
	}

	/**
	 * A null code returns null, so the displayType attribute is skipped. An unknown code such as 3
	 * throws instead of being ignored.
	 */
	private String convertDisplayType( Integer dType )
	{
		String result = null;
		if ( dType != null )
		{
			switch ( dType.intValue() )
			{
				case 0 :
					result = "readWrite";
					break;
				case 1 :
					result = "readOnly";
					break;
				case 2 :
					result = "hidden";
					break;
				default :
					throw new ETillCassetteException();
			}
		}
		return result;
	}

	private String convertDisplayMode( Integer mode )
	{
		String result = null;
		if ( mode != null )
		{
			switch ( mode.intValue() )
			{
				case 0 :
					result = "basic";
					break;
				case 1 :
					result = "advanced";
					break;
				case 2 :
					result = "both";
					break;
				default :
					throw new ETillCassetteException();
				}
		}
		return result;
	}
					
	/**
	 * Throws when the value is null instead of leaving the attribute out.
	 */
	private static void setRequiredAttribute(TXElement xmlElement, String key,
											 String value)
	{
		if (value == null)
			throw new ETillCassetteException();
			
		xmlElement.setAttribute(key, value );
	}
	/**
	 * Null values are skipped, so optional fields left unset produce no attribute at all.
	 */
	private static void setOptionalAttribute(TXElement xmlElement,
											 String key, String value)
	{
		if (value != null)
			xmlElement.setAttribute(key, value);
	}
	
	public TXElement toXml()
	{
		TXElement xmlProperty = new TXElement("CassetteProperty");
		setRequiredAttribute(xmlProperty, "propertyId", propertyID );
		setRequiredAttribute(xmlProperty, "value", value );
		setOptionalAttribute(xmlProperty, "displayType", displayType);
		setOptionalAttribute(xmlProperty, "displayName", displayName);
		setOptionalAttribute(xmlProperty, "displayLength", displayLength);
		setOptionalAttribute(xmlProperty, "displayDescription",
												   displayDescription);
		setOptionalAttribute(xmlProperty, "displayMode", displayMode);
		setOptionalAttribute(xmlProperty, "displayHelp", displayHelp);
		setOptionalAttribute(xmlProperty, "required", required);

		return xmlProperty;
	}

	/**
	 * getApproximateXDMSize
	 * return int
	 *
	 * Calculate the approximate size of this object when serialized
	 * as an XML doc.
	 * this probably is not very accurate because the question of double byte
	 * string is not known
	 */
	public int getApproximateXDMSize()
	{
		// fixed overhead of the element name
		int size = 38;
		
		// Each field adds its character count plus a fixed amount for its attribute. For
		// propertyID "id" and value "5" with nothing else set, the total is 38 + 2 + 13 + 1 + 8 =
		// 62.
		size += propertyID.length() + 13;
		
		size += value.length() + 8;
		
		// Optional fields count only when non-null, which matches toXml omitting null attributes.
		if ( displayType != null )
		{
			size += displayType.length() + 14;
		}
		
		if ( displayName != null )
		{
			size += displayName.length() + 14;
		}
		
		if ( displayLength != null )
		{
			size += displayLength.length() + 16;
		}
		
		if ( displayDescription != null )
		{
			size += displayDescription.length() + 21;
		}
		
		if ( displayMode != null )
		{
			size += displayMode.length() + 14;
		}
		
		if ( displayHelp != null )
		{
			size += displayHelp.length() + 14;
		}
		
		if ( required != null )
		{
			size += required.length() + 12;
		}
		
		return size;
	}
	
}
