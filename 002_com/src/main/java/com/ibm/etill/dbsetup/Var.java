/*
 * Task-guide exit that reads or writes task-guide variables and JVM system properties according to
 * a command word. go splits its argument on MiscFuncs.SEP, takes the first token as the command
 * and the rest as operands, and either calls get and set or handles the command inline. Names and
 * values pass through MiscFuncs.replaceTaskGuideVariable before use, and the OS-specific commands
 * prefix the name with the OS abbreviation. Append reads through get and writes through set, so
 * both the prefix and the resolution apply on each side.
 */
package com.ibm.etill.dbsetup;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import sguide.SmartGuideExit;
import sguide.XVariableSet;

public class Var
    implements SmartGuideExit
{
   private final static String Copyright() {
                  return " (c) Copyright Acme Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Acme Corp.";
          }

    public static final String SET_VAR_COMMAND             = "setvar";
    public static final String GET_VAR_COMMAND             = "getvar";
    public static final String APPEND_VAR_COMMAND          = "appendvar";
    public static final String QUOTE_WRAP_VAR_COMMAND      = "quotewrapvar";
    public static final String GET_PROPERTY_VAR_COMMAND    = "getpropertyvar";
    public static final String SET_PROPERTY_VAR_COMMAND    = "setpropertyvar";

    public static final String SET_VAR_OS_SPECIFIC_COMMAND    = "setOSvar";
    public static final String GET_VAR_OS_SPECIFIC_COMMAND    = "getOSvar";
    public static final String APPEND_VAR_OS_SPECIFIC_COMMAND = "appendOSvar";

    private boolean debug;
    private String sClassName;

    public Var() {
        debug = false;
        sClassName = "Var : ";
    }

/**
 * Returns the variable's current value, or "" when the name is empty. Any "[empty]" text in the
 * stored value is replaced by an empty string.
 */
private String get (String action, String var, XVariableSet vars) {
     final String logPrefix = "get() : ";
     String ret;

     if (debug)
          System.out.println(sClassName + logPrefix + "command = " + action + "\nvar = " + var);

     // var is relative to operating system?
     if ("getOSvar".equals(action) || "appendOSvar".equals(action)) {
          // The prefix is added before the emptiness check below, so for an OS command an empty
          // name still looks up the bare abbreviation unless that is empty too.
          var = MiscFuncs.getOSAbbr (vars) + var;
          if (debug)
               System.out.println(sClassName + logPrefix + "var = " + var);
     }

     if (!MiscFuncs.isStringEmpty(var)) {
          var = MiscFuncs.replaceTaskGuideVariable (var, vars);
          if (debug)
               System.out.println(sClassName + logPrefix + "resolved var = " +var);
          // The name is resolved first, so a name that holds a task-guide reference reads the
          // variable the reference points to.
          ret = vars.variableValue (var);
          ret = MiscFuncs.replaceString (ret, "[empty]", "");
     }
     else
          ret = "";

     if (debug)
          System.out.println(sClassName + logPrefix + "value = " +ret);

     return ret;
}

/**
 * Stores val under var and returns the stored value. If the name is empty, nothing is stored and
 * var itself is returned.
 */
private String set (String action, String var, String val, XVariableSet vars) {
      final String logPrefix = "set() : ";
      String ret;

      if (debug)
           System.out.println(sClassName + logPrefix + "command = " +action+ "\nvar = " +var+ "\nvalue = " +val);

// var is relative to operating system?
      if ("setOSvar".equals(action) || "appendOSvar".equals(action)) {
            var = MiscFuncs.getOSAbbr (vars) + var;
            if (debug)
                 System.out.println(sClassName + logPrefix + "var = " + var);
      }

      if (!MiscFuncs.isStringEmpty(var)) {
            var = MiscFuncs.replaceTaskGuideVariable (var, vars);
            if (debug)
                System.out.println(sClassName + logPrefix + "resolved var = "+var);
            val = MiscFuncs.replaceTaskGuideVariable (val, vars);
            if (debug)
                System.out.println(sClassName + logPrefix + "resolved value = "+val);
            // A second pass over the value expands references that the first pass produced, one
            // level deeper. A reference nested a third time is left as it is.
            val = MiscFuncs.replaceTaskGuideVariable (val, vars);
            if (debug)
                System.out.println(sClassName + logPrefix + "resolved value (2nd) = "+val);
            vars.addOrReplaceVariable (var, val);
            ret = val;
      }
      else
            ret = var;
      
      return ret;
}

    /**
     * Returns the value that was read or written, or "" for an unknown command or a caught
     * exception.
     */
    public String go(XVariableSet variables, Hashtable objects, String s) {
        final String logPrefix = "go() : ";
        String retVal = "";

        debug = MiscFuncs.setDebug (variables);

        StringTokenizer st = new StringTokenizer(s, MiscFuncs.SEP);
        String command = MiscFuncs.getNextToken(st);
        String name, val;

// ---> which task are we doing?
        if (GET_VAR_COMMAND.equals(command) || 
            GET_VAR_OS_SPECIFIC_COMMAND.equals(command)) {

           name = MiscFuncs.getNextToken(st);
           retVal = get (command, name, variables);
        }
        else if (SET_VAR_COMMAND.equals(command) || 
                 SET_VAR_OS_SPECIFIC_COMMAND.equals(command)) {

            name = MiscFuncs.getNextToken(st);
            val  = MiscFuncs.getNextToken(st);
            retVal = set (command, name, val, variables);
        }
        else if (QUOTE_WRAP_VAR_COMMAND.equals(command)) {
            name = MiscFuncs.getNextToken(st);
            // Only wraps the operand in quotation marks; no variable is read or written.
            retVal = MiscFuncs.wrapStringInQuotationMarks (name, false);
        }
        else if (GET_PROPERTY_VAR_COMMAND.equals(command)) {
            // System.getProperty returns null for an unset property. A null or empty name throws,
            // and the catch turns that into "".
            try {
                // --> get the name
                name = MiscFuncs.getNextToken (st);
                // --> get the variable and set it to the return value
                retVal = System.getProperty (name);
            }
            catch (Exception e) {
                // --> return the empty string if there was an error
                retVal = "";
                if (debug)
                    System.out.println (sClassName + logPrefix + MiscFuncs.ERROR_MSG + "exception = " +e);
            }
        }
        else if (SET_PROPERTY_VAR_COMMAND.equals(command)) {
            // Properties.put already changes the live object that System.getProperties returns, so
            // setProperties passes the same object back. A null name or value makes put throw, and
            // the result is then "".
            try {
                java.util.Properties systemProperties = System.getProperties();
                name = MiscFuncs.getNextToken (st);
                val  = MiscFuncs.getNextToken (st);
                if (debug)
                    System.out.println(sClassName + logPrefix + "new value = " +val);
                systemProperties.put (name, val);
                System.setProperties (systemProperties);
                // --> get the variable and set it to the return value
                retVal = systemProperties.getProperty (name);
                if (debug) {
                    systemProperties = System.getProperties();
                    System.out.println(sClassName + logPrefix + "set prop = " + systemProperties.getProperty(name));
                }
            }
            catch (Exception e) {
                if (debug)
                    System.out.println(sClassName + logPrefix + "exception = " + e);
                retVal = "";
            }
        }
// ---> append function - adds a value to the end of the named variable
        else if (APPEND_VAR_COMMAND.equals(command) || APPEND_VAR_OS_SPECIFIC_COMMAND.equals(command)) {
            // The existing value is read with the same command, so appendOSvar reads and writes
            // the same OS-prefixed name.
            String var = MiscFuncs.getNextToken (st);
            String existingVal = get (command, var, variables);
            String delimAppendValue = MiscFuncs.getNextToken (st);

                // On Windows only, the new part is quoted before it is joined.
                if (MiscFuncs.WINDOW_OS == MiscFuncs.getOSType(variables))
                   delimAppendValue = MiscFuncs.wrapStringInQuotationMarks (delimAppendValue, true);

            if (debug)
                System.out.println(sClassName + logPrefix + "var = " +var+ "\nvalue = " +existingVal+ "\nappend this = " +delimAppendValue);

            // Joins with File.pathSeparator. With existing "/usr/lib" and new "/opt/lib" on AIX
            // the result is "/usr/lib:/opt/lib". An empty existing value leaves the new part
            // alone, and an empty new part keeps the existing value.
            if (!MiscFuncs.isStringEmpty(existingVal)) {
                    if (MiscFuncs.isStringEmpty(delimAppendValue))
                       delimAppendValue = existingVal;
                    else
                       delimAppendValue = existingVal + File.pathSeparator + delimAppendValue;
               }
               else if (debug)
                        System.out.println(sClassName + logPrefix + "empty current value");

            // set resolves the joined value twice more before storing it.
            retVal = set (command, var, delimAppendValue, variables);
        }
        else {
            if (debug)
                System.out.println (sClassName + logPrefix + MiscFuncs.ERROR_MSG + "unknown command = " + command);
        }


        if (debug)
            System.out.println(sClassName + logPrefix + "get/set = " +command+ " return = " +retVal);
        return retVal;
    }
}
