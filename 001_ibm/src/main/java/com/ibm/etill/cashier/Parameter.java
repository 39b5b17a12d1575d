/*
 * Builds one parameter definition from a DOM element, reading a required name, an optional
 * encoding, the sensitive and allowNullValue flags and an optional byte limit. The source of the
 * value is chosen by looking for a CharacterText, then an ExtensionValue, then a DatabaseValue
 * element, and the first that occurs exactly once sets the source and value. If none matches, the
 * source stays -1 and the value stays null. The constructor leaves the separator, trim and
 * extension-multiples fields at their defaults. Getters and toString expose the parsed state.
 */
package com.ibm.etill.cashier;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Parameter {

  private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";
  

  String _name;
  String _encoding = null;
  /**
   * Holds -1 until a maxBytes attribute is parsed; _maxBytesSet, not this value, tells callers
   * whether a limit applies.
   */
  int _maxBytes = -1;
  boolean _maxBytesSet = false;
  /**
   * Stays -1 when none of the three source elements occurs exactly once.
   */
  int _source = -1;
  String _value;
  String _selectStatementReference = null;
  boolean _trimWhitespace = false;
  boolean _useSeparator = false;
  String _separator = null;
  boolean _extensionMultiples = false;
  boolean _sensitive = false;
  boolean _allowNullValue = false; // whether or not to allow a 'null' value for the parameter
  
  /**
   * Codes stored in _source; the constructor assigns only CHARACTERTEXT, DATABASE or EXTENSION.
   */
  public final static int CHARACTERTEXT = 0;
  public final static int DATABASE = 1;
  public final static int EXTENSION = 2;
  public final static int DATASOURCES = 3;
  
  
  public Parameter(
      Element parameterElement) throws ProfileException {

    _name = parameterElement.getAttribute("name");

    // A missing attribute comes back from getAttribute as an empty string, so both an absent name
    // and a whitespace-only name are rejected here.
    if (_name.trim().equals("")) {
      throw new ProfileException("A parameter was provided which contained no 'name' attribute.");
    }
    
    _encoding = parameterElement.getAttribute("encoding");
    // A blank encoding is stored as null, so getEncoding and toString treat it as absent.
    if (_encoding.trim().equals(""))
      _encoding = null;
    
    String tempSensitive = parameterElement.getAttribute("sensitive");
    // Only the exact lowercase text "true" sets the flag; "TRUE" or an absent attribute leaves it
    // false.
    _sensitive = tempSensitive.equals("true");
    
    String tempNull = parameterElement.getAttribute("allowNullValue");
    _allowNullValue = tempNull.equals("true");
    
    String tempMaxBytes = parameterElement.getAttribute("maxBytes");
    if (!tempMaxBytes.trim().equals(""))
      try {
        // The untrimmed text is parsed, so " 12" throws while "12" gives 12.
        _maxBytes = Integer.parseInt(tempMaxBytes);
        // A zero or negative limit such as "0" is stored but leaves _maxBytesSet false.
        if (_maxBytes > 0)
          _maxBytesSet = true;
      } catch (NumberFormatException nfe) {
        throw new ProfileException("A parameter was provided which contained an invalid value for the 'maxBytes' attribute.");
      }
    
    // The search covers all descendants, not only direct children, and exactly one match is
    // required; two CharacterText elements fall through to the ExtensionValue check.
    NodeList characterTextNodes = parameterElement.getElementsByTagName("CharacterText");
    if (characterTextNodes.getLength() == 1) {
      _source = CHARACTERTEXT;
      Node characterText = characterTextNodes.item(0);
      
      // concatenate the values of all child nodes
      StringBuffer value = new StringBuffer();
      NodeList childNodes = characterText.getChildNodes();
      // The value joins the node values of the direct children in document order, so an element
      // with no children gives an empty string.
      for (int i=0;i<childNodes.getLength();i++) {
        Node node = childNodes.item(i);
        value.append(node.getNodeValue());
      }
      
      _value = value.toString();
      
    } else {
      NodeList extensionValueNodes = parameterElement.getElementsByTagName("ExtensionValue");
      if (extensionValueNodes.getLength() == 1) {
        _source = EXTENSION;
        Node extensionValue = extensionValueNodes.item(0);
        String extensionClassName = ((Element)extensionValue).getAttribute("name").trim();
        if (extensionClassName.equals(""))
          throw new ProfileException(new StringBuffer().append("No extension class name was provided for parameter '").append(_name).append("'.").toString());
        _value = extensionClassName;
      } else {
        NodeList databaseValueNodes = parameterElement.getElementsByTagName("DatabaseValue");
        if (databaseValueNodes.getLength() == 1) {
          _source = DATABASE;
          Node databaseValue = databaseValueNodes.item(0);
          String statementID = ((Element)databaseValue).getAttribute("statementID").trim();
          if (statementID.equals(""))
            throw new ProfileException(new StringBuffer().append("No 'statementID' attribute was provided for parameter '").append(_name).append("'.").toString());
          // For a database source the statement ID goes here, while _value holds the column name.
          _selectStatementReference = statementID;
          String columnName = ((Element)databaseValue).getAttribute("columnName").trim();
          if (columnName.equals(""))
            throw new ProfileException(new StringBuffer().append("No 'columnName' attribute was provided for parameter '").append(_name).append("'.").toString());
          _value = columnName;
        }
      }
    }
      
  } // end Parameter
  
  public String getName() {
    return _name;
  }
  
  public String getEncoding() {
    return _encoding;
  }

  public String getValue() {
    return _value;
  }
  
  public int getSource() {
    return _source;
  }
  
  public String getSelectStatementReference() {
    return _selectStatementReference;
  }
  
  public String getSeparator() {
    return _separator;
  }
  
  public boolean useSeparator() {
    return _useSeparator;
  }
  
  public boolean trimWhitespace() {
    return _trimWhitespace;
  }
  
  public boolean doesExtensionAllowMultiples() {
    return _extensionMultiples;
  }
  
  public int getMaxBytes() {
    return _maxBytes;
  }
  
  public boolean isMaxBytesSet() {
    return _maxBytesSet;
  }
  
  public boolean isSensitive() {
    return _sensitive;
  }
  
  public boolean allowNullValue() {
    return _allowNullValue;
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer(new StringBuffer().append("Parameter: ").append(_name).append(", ").toString());
    
    // Only the three assigned source codes get a prefix; for any other code just the value follows
    // the name.
    switch (_source) {
      case CHARACTERTEXT:
        sb.append("CHARACTERTEXT value is ");
        break;
      case DATABASE:
        sb.append(new StringBuffer().append("DATABASE (statement=").append(_selectStatementReference).append(") column name is ").toString());
        break;
      case EXTENSION:
        sb.append("EXTENSION class is ");
        break;
    }
    
    sb.append(_value);

    // The limit is printed only when it was positive.
    if (isMaxBytesSet()) {
      sb.append(new StringBuffer().append(", maxBytes=").append(getMaxBytes()).toString());
    }
    
    if (getEncoding() != null) {
      sb.append(new StringBuffer().append(", encoding=").append(getEncoding()).toString());
      
    }
    
    // The flag is printed only when true.
    if (isSensitive()) {
      sb.append(new StringBuffer().append(", sensitive=").append(isSensitive()).toString());
    }
  
    return sb.toString();
  }
  
} // end Parameter
