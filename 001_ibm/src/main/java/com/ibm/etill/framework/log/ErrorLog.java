package com.ibm.etill.framework.log;

import com.ibm.commerce.ras.WASLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class ErrorLog  {

  private static String Copyright() {
    return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";
  }

  private static final String MPF_COMPONENT_NAME = "MPF";
  private static final String PRODUCT_CODE = "CEP";
  private static final String MPF_SUBCODE = "FW";
  private static final String COMPONENT_PREFIX = "payments.";
  private static final int INITIAL_LIST_SIZE = 20;

  /**
   * Names of cassettes registered through createResourceBundle, in the order they were registered.
   * logErrorMessage indexes into this list.
   */
  protected static List resourceList = new ArrayList(INITIAL_LIST_SIZE);

  static {
    createResourceBundle("PMFramework");
  }

  /**
   * A null or empty name is ignored. The logger is created on every call, but the name is listed
   * only once.
   */
  public static void createResourceBundle(String cassette) {
    if (cassette == null || cassette.length() == 0) {
    } else {
      String componentName = null;
      String loggerName = null;
      String resourceBundleName = null;

      // "PMFramework" gets the component name "MPF". Any other cassette uses its own name as the
      // component.
      if (cassette.equals("PMFramework")) {
        componentName = MPF_COMPONENT_NAME;
        loggerName = getLoggerName(cassette);
        resourceBundleName = cassette;
      } else {
        componentName =  cassette;
        loggerName = getLoggerName(cassette);
        resourceBundleName = cassette;
      }

      WASLog.createLogger(loggerName,componentName, resourceBundleName);
      if (!resourceList.contains(cassette)) {
          resourceList.add(cassette);
      }
    }
  }

  /**
   * For example, "PMFramework" gives "payments.MPF" and "Foo" gives "payments.Foo". A null
   * cassette throws NullPointerException.
   */
  private static final String getLoggerName(String cassette) {
    String loggerName =
        cassette.equals("PMFramework") ?
          COMPONENT_PREFIX + MPF_COMPONENT_NAME : 
          COMPONENT_PREFIX + cassette;
    return loggerName;
  }  

  public static final void log(String cassette, String messageNumber)
  {
    logError(cassette, messageNumber, (Throwable) null, (Object[]) null);
  }

  /**
   * Log a message to the error log.
   * @param cassette The cassette that caused this message
   * @param messageNumber The unique message number for text
   * @param inserts Replaceable inserts.  Or null.
   */
  public static final void log(
    String cassette, String messageNumber, Vector inserts)
  {
    logError(cassette, messageNumber, null, inserts);
  }

  /**
   * Log an exception to the error log.
   * @param cassette The cassette that caused this message
   * @param messageNumber The unique message number for text
   * @param throwable The throwable associated with this error
   */
  public static final void logError(
    String cassette, String messageNumber, Throwable throwable)
  {
    logError(cassette, messageNumber, throwable, (Object[]) null);
  }
    
  public static final void logError(
    String cassette, String messageNumber, Throwable throwable,
    String subst1)
  {
    Object[] parms =
    {
      subst1
    };
    logError(cassette, messageNumber, throwable, parms);
  }
    
  public static final void logError(
    String cassette, String messageNumber, Throwable throwable,
    String subst1, String subst2)
  {
    Object[] parms =
    {
      subst1,
      subst2
    };
    logError(cassette, messageNumber, throwable, parms);
  }
    
  public static final void logError(
    String cassette, String messageNumber, Throwable throwable,
    String subst1, String subst2, String subst3)
  {
    Object[] parms =
    {
      subst1,
      subst2,
      subst3
    };
    logError(cassette, messageNumber, throwable, parms);
  }
    
  public static void logError(
    String cassette, String messageNumber, Throwable throwable,
    String subst1, String subst2, String subst3, String subst4)
  {
    Object[] parms =
    {
      subst1,
      subst2,
      subst3,
      subst4
    };
    logError(cassette, messageNumber, throwable, parms);
  }
    
  public static final void logError(
    String cassette, String messageNumber, Throwable throwable,
    String subst1, String subst2, String subst3, String subst4, String subst5)
  {
    Object[] parms =
    {
      subst1,
      subst2,
      subst3,
      subst4,
      subst5
    };
    logError(cassette, messageNumber, throwable, parms);
  }

  public static final void logError(
    String cassette, String messageNumber, Throwable throwable, Vector inserts)
  {
      
    Object[] parms = null;
    // An empty Vector becomes null, so the message is formatted with no inserts.
    if (inserts != null && inserts.size() != 0)
    {
      parms = new Object[inserts.size()];
      inserts.copyInto(parms);
    }
    logError(cassette, messageNumber, throwable, parms);
  }

  /**
   * Log an exception to the error log.
   * @param cassette The cassette that caused this message
   * @param messageNumber The unique message number for text
   * @param throwable The throwable associated with this error
   * @param parms Replaceable inserts.  Or null.
   */
  public static final void logError(
    String cassette, String messageNumber, Throwable throwable, Object[] parms)
  {
    // The cassette name also serves as the resource bundle name for the text lookup.
    WASLog.errorText(
      getLoggerName(cassette),
      "", "", lookupMessage(cassette, messageNumber, parms));
    if (throwable != null)
    {
      // The stack trace is logged as a separate framework message, 0711.
      printStackTrace(throwable);
    }
  }

  public static final void logWarn(
    String cassette, String messageNumber, Object[] parms)
  {
    WASLog.warnText(
      getLoggerName(cassette),
      "", "", lookupMessage(cassette, messageNumber, parms));
  }

  public static final void logInfo(
    String cassette, String messageNumber, Object[] parms)
  {
    WASLog.infoText(
      getLoggerName(cassette),
      "", "", lookupMessage(cassette, messageNumber, parms));
  }

  /**
   * For example, "PMFramework" with "0100" gives "CEPFW0100", and "Foo" with "0100" gives
   * "CEPFoo0100".
   */
  private static final String getMsgKey( String cassette, String messageNumber )
  {
    String msgKey = null;

    if (cassette.equals("PMFramework"))
    {
      msgKey = PRODUCT_CODE + MPF_SUBCODE + messageNumber;
    }
    else
    {
      msgKey = PRODUCT_CODE + cassette + messageNumber;
    }

    return msgKey;
  }
    
  /**
   * The trace is captured into a string and passed as insert {0} of message 0711.
   */
  public static void printStackTrace(Throwable throwable)
  {
    ByteArrayOutputStream o= new ByteArrayOutputStream();
    PrintWriter p = new PrintWriter (o);
    throwable.printStackTrace(p);
    p.flush();
    Object[] parms =
    {
      o.toString()
    };
    logError("PMFramework", "0711", null, parms);
  }

  /**
   * Log an error message for the cassette registered at the given index.
   * @param cassette The index of the cassette in the resource list
   * @param messageNumber The message number in the resource bundle
   * @param inserts A Vector of replacement strings
   */
  public static void logErrorMessage(
    int cassette, String messageNumber, Vector inserts)
  {
    // The index must be a valid position in resourceList, otherwise IndexOutOfBoundsException is
    // thrown.
    String resource = (String) resourceList.get(cassette);

    logError(resource, messageNumber, null, inserts);
  }

  /**
   * Given the message number, return the text for this message.
   * @param messageNumber The message number in the resource bundle
   * @param cassette The cassette that caused this log entry
   */
  public static String lookupMessage(
    String cassette, String messageNumber )
  {
    return lookupMessage( cassette, messageNumber, (Vector) null );
  }

  /**
   * Given the message number, return the text for this message.
   * @param messageNumber The message number in the resource bundle
   * @param cassette The cassette that caused this log entry
   */
  public static String lookupMessage(
    String cassette, String messageNumber, Object[] parms )
  {
    Vector inserts = null;
    if (parms != null)
    {
      inserts = new Vector( parms.length );
      for ( int i = 0; i < parms.length; i++)
        inserts.add( parms[i] );
    }

    return lookupMessage( cassette, messageNumber, inserts );
  }    

  /**
   * Given the message number, return the text for this message.
   * @param messageNumber The message number in the resource bundle
   * @param cassette The cassette that caused this log entry
   */
  public static String lookupMessage(
    String cassette, String messageNumber, Vector inserts )
  {
    String resource = cassette;
    return lookupMessageText( resource, messageNumber, inserts );
  }

  /**
   * Return message text from the message file.
   * @param messageNumber The message number in the resource bundle
   * @param cassette The cassette that caused this log entry
   */
  public static String lookupMessageText( String cassette, String messageNumber )
  {
    return lookupMessageText(cassette, messageNumber, null );
  }

  /**
   * Return message text from the message file.
   * @param messageNumber The message number in the resource bundle
   * @param msgResName The resource bundle name
   */
  public static String lookupMessageText( String msgResName, String messageNumber, Vector inserts )
  {
    String result = null;

    try
    {
      // Looks up the key messageNumber as given, not the prefixed form built by getMsgKey.
      ResourceBundle rb = ResourceBundle.getBundle(msgResName);
      result = rb.getString(messageNumber);
      Object[] parms = null;
      if (inserts != null)
      {
        parms = new Object[inserts.size()];
        inserts.copyInto(parms);
        }
      // The text always goes through MessageFormat, even with no inserts, so a single quote in it
      // is consumed as a quote character.
      result = MessageFormat.format( result, parms) ;
    }
    catch (MissingResourceException mre)
    {
      // A missing bundle or key produces this fallback text instead of throwing.
      result = "Message text not found ('"+messageNumber+"' in resource bundle '"+msgResName+"')";
    }
    catch (IllegalArgumentException iae)
    {
      // At this point result holds the raw pattern, so the text shown is the pattern that failed.
      result =
        "Illegal MessageFormat pattern: '"+
        result +
        "' for message number '"+messageNumber+"' in resource bundle '"+msgResName+"'.";
    }
    return result;
  }

}
