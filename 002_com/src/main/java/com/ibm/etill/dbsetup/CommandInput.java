package com.ibm.etill.dbsetup;

import java.util.Hashtable;

import sguide.XVariableSet;

// CLASS CommandInput - contains data for processing the command
public class CommandInput {
    private static String Copyright(){
        return ((" (c) Copyright Acme Widgets 1997, 1998. All Rights Reserved. " +
            "Note to US Government Users - Product related to restricted rights - " +
            "Use, duplication or disclosure  is subject to restrictions set forth in GSA " +
            "ADP Schedule Contract with Acme Widgets."));
    }


    private static String ERROR_MSG = ">>>> ERROR : ";

    private static String DEFAULT_PARM_SEPARATOR = " "; // default parameter separator

    private String  commandValue    = "";        // name of command
    private String  functionValue   = "";        // name of function
    private String  parms[];                     // string of parms
    private String  parmSeparator   = DEFAULT_PARM_SEPARATOR; // parameter separator
    private XVariableSet variableSet; // XVariableSet used by this process
    private Hashtable variableTable;  // variableTable used by this process
    private String  scriptArgs      = "";        // a buffer of text to be sent to the script
    private boolean removeScriptArgsCRLF = false;

    // this Object is a reference to another object that might be used by the command methods
    private Object  refObj;
    /**
     * Debug starts on for every new instance.
     */
    private boolean debug = true;
    private String sClassName = "CommandInput : ";

    // DEFAULT CONSTRUCTOR
    public CommandInput() {
        // Empty strings, not nulls, are passed for command and function because the setters trim
        // them.
        this(
            "",                         // command string
            "",                         // function string
            null,                       // parameter string array
            DEFAULT_PARM_SEPARATOR,     // default parameter separator
            null,                       // XVariableSet
            null,                       // variableTable
            ""                          // scriptArgs string
        );
    }

    // basic CONSTRUCTOR which only takes a command string for the constructor
    public CommandInput(String command) {
        this(
            command,                    // command string
            "",                         // function string
            null,                       // parameter string array
            DEFAULT_PARM_SEPARATOR,     // default parameter separator
            null,                       // XVariableSet
            null,                       // variableTable
            ""                          // scriptArgs string
        );
    }
    // basic CONSTRUCTOR which takes a command string and a function string for the constructor
    public CommandInput(String command, String function) {
        this(
            command,                    // command string
            function,                   // function string
            null,                       // parameter string array
            DEFAULT_PARM_SEPARATOR,     // default parameter separator
            null,                       // XVariableSet
            null,                       // variableTable
            ""                          // scriptArgs string
        );
    }

    // basic CONSTRUCTOR which takes a command string, a function string, a parameter string array and a parameter separator string for the constructor
    public CommandInput(String command, String function, String[] parms, String parmSeparator) {
        this(
            command,    // command string
            function,   // function string
            parms,      // parameter string array
            parmSeparator,   // separator string
            null,       // XVariableSet
            null,       // variableTable
            ""          // scriptArgs string
        );
    }

    // basic CONSTRUCTOR which takes a command string, a function string and a parameter string array
    public CommandInput(String command, String function, String[] parms) {
        this(
            command,                    // command string
            function,                   // function string
            parms,                      // parameter string array
            DEFAULT_PARM_SEPARATOR,     // default parameter separator
            null,                       // XVariableSet
            null,                       // variableTable
            ""                          // scriptArgs string
        );
    }

    // CONSTRUCTOR which takes an XVariableSet, a variable Hashtable and a scriptArgs string
    public CommandInput(XVariableSet variableSet, Hashtable variableTable, String scriptArgs) {
        // Command and function are empty here, so this form carries only variables and script
        // text.
        this(
            "",                         // command string
            "",                         // function string
            null,                       // parameter string array
            DEFAULT_PARM_SEPARATOR,     // default parameter separator
            variableSet,                // XVariableSet
            variableTable,              // variableTable
            scriptArgs                  // scriptArgs string
        );
    }

    // full CONSTRUCTOR which takes every value of the command input
    public CommandInput(String command, String function, String[] parms, String parmSeparator, XVariableSet variableSet, Hashtable variableTable, String scriptArgs) {
        // The setters run in this order, and the trim in the first two means a null command or
        // function fails here with a NullPointerException. The other values may be null.
        setCommandValue(command);          // set command value
        setFunctionValue(function);        // set function value
        setParms(parms);                   // set parms
        setParmSeparator(parmSeparator);   // set parm separator
        setVariableSet(variableSet);       // set XVariableSet
        setVariableTable(variableTable);   // set variable Hashtable
        setScriptArgs(scriptArgs);         // set script arguments
    }

    /**
     * sets the command value for the command.
     * @param  value String - the command value, leading / trailing spaces are removed
     * @return None.
     */
    public void setCommandValue(String value) {
        // Precondition: value must not be null.
        commandValue = value.trim();
    }

    /**
     * gets the command value for the command.
     * @param  null
     * @return The command value for this command.
     */
    public String getCommandValue() {
        return commandValue;
    }

    /**
     * sets the function value for the command.
     * @param  value String - the function value, leading / trailing spaces are removed
     * @return None.
     */
    public void setFunctionValue(String value) {
        // Precondition: value must not be null.
        functionValue = value.trim();   // remove leading / trailing spaces
    }

    /**
     * gets the function value for the command.
     * @param  null
     * @return The function value for this command.
     */
    public String getFunctionValue() {
        return functionValue;
    }

    /**
     * sets the parms array to the specified size.
     * @param  size int - the size of the parameters array.
     * @return The parm String array.
     */
    public String[] setParmsSize(int size) {
        // With no array yet, a fresh array of the requested size is made and every slot is null.
        if(parms == null) {
            parms = new String[size];
        } else if(parms.length != size) {
            // this should expand or shrink the string array and retain its contents
            String tempParms[] = new String[size];

            // if the current size of parms is smaller than the requested size
            if (parms.length < size) {
                System.arraycopy(parms, 0, tempParms, 0, parms.length); // this only copies the original size of the parms array before expansion
            }
            else {
                System.arraycopy(parms, 0, tempParms, 0, size);         // this only copies the requested parms size
            }

            // After a resize the old array is no longer held, so callers keeping the previous
            // reference no longer see changes made through this object.
            parms = tempParms;
        }

        // The same array stays in place when the size already matches, and the held array is
        // returned so callers can fill it in directly.
        return parms;
    }

    /**
     * gets the parms array size.
     * @param  null
     * @return The parms array size as an integer.
     */
    public int getParmsSize() {
        // A missing array counts as size 0, the same as an empty one.
        if(parms == null) {
            return 0;
        } else {
            return parms.length;
        }
    }

    /*
     * checks if the parms are empty - either null or the array is empty (zero size)
     * @param
     * @return boolean - true indicates that the parms are empty, otherwise false is returned
     */
    public boolean isParmsEmpty() {
        // Both null and zero-length arrays count as empty, so callers need only this one check.
        if (parms == null || parms.length == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * sets the parms for the command.
     * @param  String[] parmsArray - contains the String to set as the current command parms
     * @return None.
     */
    public void setParms(String[] parmsArray) {
        // The caller's array is stored as given, so later changes to either side are seen by both.
        // A null argument is allowed and counts as empty parms.
        parms = parmsArray;
    }

    /**
     * gets the parms for the function.
     * @param  None
     * @return The parm String array.
     */
    public String[] getParms() {
        // This returns the held array itself, which may be null.
        return parms;
    }

    /*
     * gets the parm at the specified offset.
     * @param  int offset to retrieve from the parms array
     * @return String - contains the parm offset from the parms array, if no parms exist or the offset is too large, a blank string ("") is returned.
     */
    public String getParm(int offset) {
        // A negative offset is not guarded here and fails on the array index. Only an offset past
        // the end, or a missing array, gives the blank result.
        if (parms != null && offset < parms.length) {
            return parms[offset];
        }
        else {
            return "";
        }
    }

    /**
     * gets the parm separator.
     * @param  null
     * @return The parm separator as a String.
     */
    public String getParmSeparator() {
        return parmSeparator;
    }

    /**
     * sets the parm separator.
     * @param  String, which is the parameter separator
     * @return None
     */
    public void setParmSeparator(String parmSeparator) {
        // No default is put back on null, so a null separator is kept, and toString then leaves it
        // out.
        this.parmSeparator = parmSeparator;
    }

    /**
     * gets the VariableSet.
     * @param  null
     * @return The VariableSet.
     */
    public XVariableSet getVariableSet() {
        return variableSet;
    }

    /**
     * sets the VariableSet.
     * @param  XVariableSet, which is the variable set
     * @return None
     */
    public void setVariableSet(XVariableSet value) {
        variableSet = value;
    }

    /**
     * gets the variableTable.
     * @param  null
     * @return The variableTable.
     */
    public Hashtable getVariableTable() {
        return variableTable;
    }

    /**
     * sets the variableTable.
     * @param  Hashtable, which is the variable Hashtable
     * @return None
     */
    public void setVariableTable(Hashtable value) {
        variableTable = value;
    }


    /**
     * gets the script arguments.
     * @param  null
     * @return The script arguments.
     */
    public String getScriptArgs() {
        return scriptArgs;
    }

    /**
     * sets the script args
     * @param  String which to pass to the script
     * @return None
     */
    public void setScriptArgs(String value) {
        scriptArgs = value;
    }

    /**
     * sets the Remove script args Carriage Return and Line Feed
     * @param  Boolean true/false
     * @return None
     */
    public void setRemoveScriptArgsCRLF(boolean value) {
        boolean oldValue = removeScriptArgsCRLF;
        removeScriptArgsCRLF = value;

        if (oldValue != removeScriptArgsCRLF && removeScriptArgsCRLF) {
            // An empty scriptArgs is skipped so that only text with content is rewritten.
            if (!MiscFuncs.isStringEmpty(scriptArgs)) {
                // Newlines and carriage returns are replaced only when this call turns the flag on;
                // setting the same value again, or a scriptArgs set afterwards, is left as it is.
                scriptArgs = scriptArgs.replace( '\n', ' ');
                // Each CR or LF becomes one space, so the length is kept: "a\r\nb" becomes "a  b".
                scriptArgs = scriptArgs.replace( '\r', ' ');
            }
        }
    }

    /**
     * gets the "remove the scriptArgs CarriageReturn and LineFeed" flag.
     * @param  null
     * @return boolean if the flag is true then newlines and CR/LF should be removed from the scriptArgs.
     */
    public boolean removeScriptArgsCRLF() {
        // This only reports the flag; the text is rewritten in setRemoveScriptArgsCRLF.
        return removeScriptArgsCRLF;
    }

    /**
     * gets the object reference.
     * @param  null
     * @return The object reference.
     */
    public Object getRefObj() {
        return refObj;
    }

    /**
     * sets the object reference. Code the object reference when you need to pass a reference from one Cmd_ method to another.
     * @param  Object which is a reference
     * @return None
     */
    public void setRefObj(Object objectRef) {
        // Any object may be stored; nothing here reads it, so its type is agreed only between the
        // methods that set and get it.
        refObj = objectRef;
    }

    // Make sure we remove references to objects so that the object can be garbage collected
    public void finalize() {
        // remove references to objects so that the object can be garbage collected
        variableSet = null;
        // This only clears this object's own references; the objects themselves are not changed.
        variableTable = null;
        parms = null;
        refObj = null;
    }

    // Dump the contents of the object
    public String toString() {
        String    sText = "\n<<<<<<<<<< >>>>>>>>>>>\n";

        // commandValue and functionValue are never null once set through the setters, so these
        // checks always pass.
        if (commandValue != null) {
            sText += ("command" + " = " + commandValue + "\n");
        }
        if (functionValue != null) {
            sText += ("function" + " = " + functionValue + "\n");
        }

        // Null entries are listed by index too, which shows the empty slots left by setParmsSize.
        if (parms != null) {
            for (int i = 0; i < parms.length; i++) {
                if (parms[i] != null) {
                    sText += (i + ") parm" + " = " + parms[i] + "\n");
                }
                else {
                    sText += (i + ") NULL parm " + "\n");
                }
            }
        }

        // scriptArgs and the separator can be null because their setters store any value as given.
        if (scriptArgs != null) {
            sText += ("script arguments" + " = " + scriptArgs + "\n");
        }
        if (parmSeparator != null) {
            sText += (" parameter separator" + " = " + parmSeparator + "\n");
        }
        sText += "<<<<<<<<<< >>>>>>>>>>>\n";

        return sText;
    }

    /**
     * gets the debug flag.
     * @return The debug flag.
     */
    public boolean getDebug() {
        return debug;
    }

    /**
     * sets the debug flag.
     * @return None
     */
    public void setDebug(boolean debugFlag) {
        debug = debugFlag;
    }
}
