package com.ibm.etill.dbsetup;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.StringTokenizer;

import sguide.SmartGuideExit;
import sguide.XVariableSet;

/**
 * Exit that runs each command in the argument string in turn and returns a summary line per
 * command.
 */
public class TaskGuideCommand implements SmartGuideExit
{
    private final static String Copyright() {
        return " (c) Copyright Acme Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Acme Corp.";
    }

    private boolean debug = false;
    private String sClassName = "TaskGuideCommand : ";

    public TaskGuideCommand() {
    }

    public String go(XVariableSet variables, Hashtable objects, String args) {
        String retVal = "";
        final String logPrefix = "go() ; ";

        debug = MiscFuncs.setDebug (variables);

// ---> create the command resource once. handle different invocation types together
        CommandResource cr = new CommandResource ();

        StringTokenizer stCommands = new StringTokenizer (args, MiscFuncs.MULTIPLE_COMMAND_SEPARATOR);
        String tName;
        while (stCommands.hasMoreTokens()) {
// ---> this should be some command to invoke
            tName = MiscFuncs.getNextToken (stCommands);

// ---> construct the command input object
            CommandInput ci = new CommandInput (variables, objects, tName);
            ci.setParmSeparator (MiscFuncs.SEP);
            ci.setRefObj (cr); // --> for command use later 
            ci.setDebug (debug);
            if (debug)
                System.out.println(sClassName + logPrefix + " command input = " + ci.toString());

// ---> operate via the command resource
            cr.invokeCommand (ci);
            if (debug)
                System.out.println(sClassName + logPrefix + " returned command input = " + ci.toString());

// ---> whatever process the type of invoke this is and the give an additional opportunity for a command
// to be it's own exit/action.
            retVal += "Function = " + tName + " : " + additionalProcessing (ci) + "\n\n"; 
        }

        if (debug)
            System.out.println(sClassName + logPrefix + "the complete return string = " +retVal);
        return retVal;
    }


// ---> after the processing, attempt to determine the type of invoke, if relevant and do additional things 
// with the info
    private String additionalProcessing (CommandInput ci) { 
// ---> this return value will be sent back with the completed command input info (based on invocation type)
        String retVal = ci.getFunctionValue(); 
        final String logPrefix = "additionalProcessing() ";
// ---> acquire the object or method that does additional stuff
        Object obj = null;
        
        if (debug)
            System.out.println(sClassName + logPrefix + " initial return val = " + retVal);

        Constructor[] cList;
        Class[] pList;
        int i;
        try {
            String commandClassName = ci.getCommandValue ();
            // A missing command class is normal: the original function value is returned
            // unchanged.
            Class invokeClass = Class.forName (commandClassName);

// ---> find the constructor 
            cList = invokeClass.getConstructors();
            if (debug)
                System.out.println(sClassName + logPrefix + " # of constructor = " + cList.length);
            for (i=0; i<cList.length; i++) {
                pList = cList[i].getParameterTypes();
                if (debug) {
                    System.out.println(sClassName + logPrefix + " constructor = " + cList[i].toString());
                }
                // Every Class object is an Object, so this accepts any one-argument constructor;
                // newInstance throws if the parameter type cannot take a CommandInput.
                if ((pList.length == 1) && (pList[0] instanceof Object)) {
// ---> found the right method call
                    if (debug) { 
                        System.out.println(sClassName + logPrefix + " parm type = " + pList[0].toString());
                    }

                    Object[] args = new Object[1];
                    args[0] = ci;
                    // Constructing the object is the point; the constructor may update the
                    // CommandInput, which is then reread as the result.
                    obj = cList[i].newInstance (args);

                    if (args[0] instanceof CommandInput) { 
                        retVal = ci.getFunctionValue();
                        if (debug) {
                            System.out.println(sClassName + logPrefix + " obj = " + retVal);
                        }
// ---> got what we were looking for, break out of the loop
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
              if (e instanceof ClassNotFoundException) {
                  if (debug) {
                      System.out.println(sClassName + logPrefix + "no class for thie function");
                  }
              }
              else {
                  if (debug) { 
                      System.out.println(sClassName + logPrefix + MiscFuncs.ERROR_MSG + "exception = " + e);
                  }
                  // Any other failure discards the function value and returns the empty string.
                  retVal = "";
              }
        }

        if (debug)
            System.out.println(sClassName + logPrefix + " exit = " + retVal);
        return retVal;
    }
}
