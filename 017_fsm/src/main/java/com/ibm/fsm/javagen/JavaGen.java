package com.ibm.fsm.javagen;

import com.ibm.fsm.datamodel.FSMProject;
import com.ibm.fsm.datamodel.Log;

/**
 * JavaGen is the entry point for the fsm code gen.
 * It drives all the code gen pieces from the FSM
 * project file: the FSMUser interface, the FSM subclass
 * and the constants file.
 */
public class JavaGen {
  
public static void main(java.lang.String[] args) {
	FSMProject sw=null;

    String usage = "    java JavaGen fsmFileName";

    // Without a file name the usage line is logged and the run exits with status 1.
    if (args.length==0) {
        Log.ErrorMessage(usage);
        System.exit(1);
    }
	  
	// Generation runs only if the project file reads; the user interface, FSM subclass and
	// constants file are then written in that order, each its own file.
	sw = new FSMProject(args[0]);
	  
	if (sw.readSucceeded()) {
        UserFile  user = new UserFile(sw);
        FSMFile   fsm  = new FSMFile(sw);
		ConstantsFile cst = new ConstantsFile(sw);
        user.GenerateCode();
        fsm.GenerateCode();
		cst.GenerateCode();
	} else { 
		System.out.println("Read of file : " + args[0] + " : failed.");
	} 
}
}
