package com.ibm.etill.ui.pspl;

import org.w3c.dom.Element;

/**
 * A message object holds one localized message with an ID and a type.
 */
public class Message implements PsplConstants {
	
    private static String Copyright() {
        return " Licensed Materials - Property of Northwind Ltd (c) Copyright Northwind Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";
    }
    
 	/* The possible types of messages. */
	public static final int ERROR = 0;		/* Error */
	public static final int WARNING = 1;	/* Warning */
	public static final int INFO = 2;		/* Information */
	
	/**
	 * Read from the "id" attribute and returned unchanged by getMessageID.
	 */
	private String messageID;		/* Each message has a unique ID */
	private PsplText message;			/* The PsplText object contained within the message */
	private Pspl pspl;				/* A reference to the Pspl object associated with this message */
	private int type;

	/**
	 * Method: Message(xml, pspl)
	 * 
	 * Creates a message object using an XML-DOM tree.
	 */
	public Message(Element xml, Pspl pspl) {
		
		/* Maintain a reference to the Pspl object. */
		
		this.pspl = pspl;

		/* Extract the message's ID. */
		
		messageID = xml.getAttribute("id");

  		/* Create a text entry from the XML-DOM data. */
  
  		message = new PsplText(xml);

		/* Get the message's type; anything unknown is treated as an error. */
		
		String t = xml.getAttribute("type");
		// A missing or empty type attribute defaults to ERROR; leading and trailing spaces are
		// ignored on the other values, but matching is case-sensitive, so "Warning" also becomes
		// ERROR.
		if( t == null || t.equals("") ) {
			type = ERROR;
		} else if( t.trim().equals("warning") ) {
			type = WARNING;
		} else if( t.trim().equals("info") ){
			type = INFO;
		} else {
			type = ERROR;
		}
	}
  
 	
 	/**
	 * Method: toString
	 * 
	 * Generates a simple string representation of the message.
	 * 
	 * @return	a string representing the message object
	 */
	public String toString() {
		return toString("");
	}

	/**
	 * The type is printed as its number, so a warning shows as "[1]"; the indent prefix lets
	 * nested structures print as a tree.
	 */
	public String toString(String indent) {
		String s = indent + "message"
			+ "(" + messageID + ")"
			+ " = ["+type+"] '"+message+"'";
	  	return s;  
	}
  	/**
  	 * Method: getPspl
  	 * 
  	 * Returns the Pspl object associated with this message
  	 * 
  	 * @return  A Pspl object
  	 */
  	public Pspl getPspl() {
	  	return pspl;
  	}
  	  
	/**
	 * Method: getMessage
	 * 
	 * Returns the string part of the message text object.
	 * 
	 * @return	the unencoded message text for the Pspl's locale
	 */
	public String getMessage() {
		// The text is resolved on every call against the Pspl's current locale and component, so
		// the result follows any later change to them and needs a non-null Pspl.
		return Pspl.lookupUnencodedString(message, pspl.getLocale(), pspl.getComponent());
	}
	
	/**
	 * Method: getMessageID
	 * 
	 * Returns the string part of the messageID
	 * 
	 */
	public String getMessageID() {
		return this.messageID;
	}
	
	/**
	 * Method: getType
	 * 
	 * Returns the type of this message, which can take on the following
	 * values.
	 * 
	 *  @return:
	 *       Message.ERROR	  0  Error
	 *       Message.WARNING  1  Warning
	 *       Message.INFO     2  Information.
	 */
	public int getType() {
		return type;
	}
	
}
