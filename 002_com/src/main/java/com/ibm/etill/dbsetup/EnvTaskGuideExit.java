/*
 * Acts as a task guide exit that runs environment tests described in its argument string. go()
 * splits the string into commands on MULTIPLE_COMMAND_SEPARATOR and each command into fields on
 * SEP, then substitutes task guide variables in the fields. Field 2 names the data entry that
 * receives the test result, and field 3 names a comment entry that is cleared. The arguments go to
 * NTEnvironment on Windows or MiscEnvironment on AIX, Windows 95 and Solaris. Results come back
 * through the data entries in objects rather than through the return value.
 */
package com.ibm.etill.dbsetup;

import java.util.Hashtable;
import java.util.StringTokenizer;

import sguide.SmartGuideExit;
import sguide.XVariableSet;

public class EnvTaskGuideExit implements SmartGuideExit
{
    private static String Copyright()
    {
	return " (c) Copyright Sample Vendor 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Sample Vendor.";
    }

    /**
     * This flag is static, so every instance shares it, and each go() call resets it from the task
     * guide variables.
     */
    private static boolean debug = false;
    private static String sClassName = "EnvTaskGuideExit : ";
    private XVariableSet	variables;
    private Hashtable		objects;

    public String go(XVariableSet inpVariables, 	Hashtable inpObjects, 	String inpArgs)
    {
	String sFname = new String("go() ; ");
	String returnString = new String("");
	StringTokenizer stringTok;

	variables	= inpVariables;
	objects		= inpObjects;
	debug 		= MiscFuncs.setDebug( inpVariables);
	if (debug == true)
	    System.out.println( sClassName+sFname+"input arguments = "+inpArgs);

	String strCommands = new String(inpArgs);
	StringTokenizer sTok1 = new StringTokenizer( strCommands, MiscFuncs.MULTIPLE_COMMAND_SEPARATOR);
	String command;
	while (sTok1.hasMoreTokens()) {
	    command = MiscFuncs.getNextToken(sTok1);
	    if (debug == true)
		System.out.println( sClassName+sFname+"one command line = "+command);
	    stringTok = new StringTokenizer( command, MiscFuncs.SEP);
	    // The array is sized to the full field count. Field 3 is skipped in the loop, which leaves
	    // one slot that is filled after the loop. For fields a,b,c,d,e the result is [a,b,c,e,d],
	    // with each entry substituted.
	    String[] arguments = new String[ stringTok.countTokens()];
	    int indx = 0;
	    int argsIndx = 0;
	    String substitutedString = new String("");
	    String strDataVal 		 = new String("");
	    String strDataCmnt 		 = new String("");
	    while (stringTok.hasMoreTokens()) {
		substitutedString = MiscFuncs.getNextToken(stringTok);
		// The comment field is recorded unsubstituted and is not placed at its own position.
		if (indx == 3) {
		    if (debug == true)
			System.out.println( sClassName+sFname+indx+")comment dataentry = "+substitutedString);
		    strDataCmnt = substitutedString;
		    MiscFuncs.setNameOfDataEntry( strDataCmnt);
		} else {
		    if (indx == 2) {
			if (debug == true)
			    System.out.println( sClassName+sFname+indx+") value dataentry = "+substitutedString);
			// The value field is kept raw to name the result entry, and it is also passed on
			// substituted as an argument.
			strDataVal = substitutedString;
			MiscFuncs.setNameOfDataEntry( strDataVal);
		    }
		    arguments[ argsIndx] = MiscFuncs.replaceTaskGuideVariable( substitutedString, variables);
		    if (debug == true)
			System.out.println( sClassName+sFname+argsIndx+") evaluated input = "+arguments[ argsIndx]+"<<<");
		    argsIndx++;
		}
		indx++;
	    }
	    //
	    // process the resulted arguments to resolve comments
	    // and assign new values to the data entry
	    //
	    if (MiscFuncs.isStringEmpty( strDataCmnt) == false) {
		// With fewer than four fields strDataCmnt stays empty and this move is skipped. Otherwise
		// the substituted comment fills the last slot and then the comment entry is set to "".
		arguments[ argsIndx] = MiscFuncs.replaceTaskGuideVariable( strDataCmnt, variables);
		MiscFuncs.setValueOfDataEntry( strDataCmnt, "", objects);
	    }
	    if (debug == true)
		for (int idx = 0; idx < arguments.length; ++idx)
		    System.out.println( sClassName+sFname+"arg["+idx+"] = "+arguments[ idx]);
	    // The OS type is read from the task guide variables. For any OS type not listed, no test
	    // runs and returnString keeps its earlier value.
	    int osType = MiscFuncs.getOSType( variables);
	    if (MiscFuncs.WINDOW_OS == osType) {
		NTEnvironment ntEnv = new NTEnvironment();
		returnString = ntEnv.runTest( arguments);
	    } else if ((MiscFuncs.AIX_OS == osType) 		||
		       (MiscFuncs.WINDOWS_95 == osType) ||
		       (MiscFuncs.SOLARIS_OS == osType)) {
		MiscEnvironment miscEnv = new MiscEnvironment();
		returnString = miscEnv.runTest( arguments);
	    }
	    //
	    // process the resulted arguments to resolve values
	    // and assign new values to the data entry
	    //
	    MiscFuncs.setValueOfDataEntry( strDataVal, returnString, objects);
	}		// end of while

	// Callers always get "", because each result has already been stored in its data entry.
	return "";
    }
}
