/*
 * Acts as a wizard exit that answers two commands from the guide, using the guide's shared
 * variable set. "initJDBC" picks a JDBC driver class name from the chosen "db" value and stores it
 * as jdbcdrivername. "dbmigrate" stores the variables, starts run on a new thread, closes the
 * guide's enclosing frame and returns at once. run clears the variables of stores not in use,
 * turns the answers into 25 name=value arguments, calls DBMigrate.main with them and then ends the
 * JVM.
 */
package com.ibm.etill.migrate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Hashtable;

import sguide.SmartGuideExit;
import sguide.XVariableSet;

public class DBMigrateExit implements SmartGuideExit, Runnable {
	
	/**
	 * Shared with the migration thread: go assigns it before starting the thread, and run reads it
	 * from there.
	 */
	XVariableSet vars;
	private static String Copyright() { return " (c) Copyright IBM Corporation 1997, 1998."; }

   public String go(XVariableSet vars, Hashtable params, String command) {
   
   		// This must come before the thread starts at the dbmigrate branch, or run would read the
   		// variable set of an earlier call, or null.
   		this.vars = vars;

      	String cmd, cmdline, result;
      	cmdline = "";
      	result = "";
      	int i;

      	// The command word ends at the first space, e.g. "dbmigrate x" gives i = 9 and cmd
      	// "dbmigrate". A space at index 0 or 1 is not taken as a split, so the whole string stays
      	// in cmd.
      	i = command.indexOf(" ");
      	if (i > 1) {
         	cmd = command.substring(0, i);
         	cmdline = command.substring(i).trim();
      	}
      	else
         	cmd = command;

      	// The trim lets a command with leading or trailing blanks, such as " dbmigrate", still
      	// match.
      	if (cmd.trim().equals("dbmigrate")) {
      		
         	// The migration runs on its own thread so this call can return and the guide window
         	// can be closed while it works.
         	new Thread(this).start();
         
     		 //close the smart guide
      		 Object sgc = params.get("sg-smartguide");
      		 if (sgc instanceof Container) {
         		Container c = (Container)sgc;
         		Frame frame;
         
    			// Walks up the parent chain to the first Frame; if there is none, c ends as null
    			// and nothing is disposed.
    			while (c != null) {
             		if (c instanceof Frame)
                			break;
             		c = c.getParent();
         		}
         		frame = (Frame)c;
         		if (frame != null)
           	    frame.dispose();
      		 }
         
         	return "sg-nop";
      	}
      	
      	// A "db" value that matches none of the five choices leaves any earlier jdbcdrivername in
      	// place.
      	if (cmd.trim().equals("initJDBC")) {
      	//set classname based on db selected for the JDBC driver
      		if (vars.variableValue("db").equals("DB2")) {
      			vars.addOrReplaceVariable("jdbcdrivername", "COM.ibm.db2.jdbc.app.DB2Driver");
      		} else if (vars.variableValue("db").equals("Oracle")) {
      			vars.addOrReplaceVariable("jdbcdrivername", "oracle.jdbc.driver.OracleDriver");
      		} else if (vars.variableValue("db").equals("Sybase")) {
      			vars.addOrReplaceVariable("jdbcdrivername", "com.sybase.jdbc.SybDriver");
      		} else if (vars.variableValue("db").equals("Microsoft SQL")) {
      			vars.addOrReplaceVariable("jdbcdrivername", "connect.microsoft.MicrosoftDriver");
      		} else if (vars.variableValue("db").equals("Informix")) {
      			vars.addOrReplaceVariable("jdbcdrivername", "intersolv.jdbc.sequelink.SequeLinkDriver");
      		}
      	}

      	// Reached after initJDBC and for any command word that is not recognised.
      	return "";
   }
   
   public void run() {
   
   		//if db not selected for CMS, clear the DB vars
		if (vars.variableValue("CMSdbtype").equals("flatfile")) {
			// Blanking these makes a flat-file store pass empty database fields in the arguments
			// built below.
			vars.addOrReplaceVariable("CMSdatabasename", "");
			vars.addOrReplaceVariable("CMSdatabaseowner", "");
			vars.addOrReplaceVariable("CMSdatabaseuserid", "");
			vars.addOrReplaceVariable("CMSdatabasepassword", "");
		}
		
		//if db not selected for SET, clear the DB vars
		if (vars.variableValue("SETdbtype").equals("flatfile")) {
			vars.addOrReplaceVariable("SETdatabasename", "");
			vars.addOrReplaceVariable("SETdatabaseowner", "");
			vars.addOrReplaceVariable("SETdatabaseuserid", "");
			vars.addOrReplaceVariable("SETdatabasepassword", "");
		}
		
		//if crypto not selected clear the crypto vars
		if (vars.variableValue("crypto").equals("no")) {
			vars.addOrReplaceVariable("hardwarecryptoid", "");
			vars.addOrReplaceVariable("hardwarecryptopassword", "");
		}
   
   		// Indices 0 to 24 are all filled, each as "key=value" with the current wizard value.
   		String [] args = new String [25];
   		args[0] = "destTableLocation="+vars.variableValue("destinationtablefile");
   		args[1] = "dbJDBCDriver="+vars.variableValue("jdbcdrivername");
   		args[2] = "sourceJDBCURL="+vars.variableValue("sourcejdbcurl");
   		args[3] = "sourceDBUserID="+vars.variableValue("sourcedatabaseuserid");
   		args[4] = "sourceDBOwner="+vars.variableValue("sourcedatabaseowner");
   		args[5] = "sourceDBPassword="+vars.variableValue("sourcedatabasepassword");
   		args[6] = "destJDBCURL="+vars.variableValue("destinationjdbcurl");
   		args[7] = "destDBOwner="+vars.variableValue("destinationdatabaseowner");
   		args[8] = "destDBUserID="+vars.variableValue("destinationdatabaseuserid");
   		args[9] = "destDBPassword="+vars.variableValue("destinationdatabasepassword");
   		//the SET and certificate stores are passed on as selected in the wizard
   		args[10] = "setDBType="+vars.variableValue("SETdbtype");
   		args[11] = "setFlatFilePath="+vars.variableValue("SETflatfilepath");
   		args[12] = "setDBName="+vars.variableValue("SETdatabasename");
   		args[13] = "setDBOwner="+vars.variableValue("SETdatabaseowner");
   		args[14] = "setDBUserID="+vars.variableValue("SETdatabaseuserid");
   		args[15] = "setDBPassword="+vars.variableValue("SETdatabasepassword");
   		args[16] = "certDBType="+vars.variableValue("CMSdbtype");
   		args[17] = "certFlatFilePath="+vars.variableValue("CMSflatfilepath");
   		args[18] = "certDBName="+vars.variableValue("CMSdatabasename");
   		args[19] = "certDBOwner="+vars.variableValue("CMSdatabaseowner");
   		args[20] = "certDBUserID="+vars.variableValue("CMSdatabaseuserid");
   		args[21] = "certDBPassword="+vars.variableValue("CMSdatabasepassword");
   		args[22] = "hardwareCryptoID="+vars.variableValue("hardwarecryptoid");
   		args[23] = "hardwareCryptoPassword="+vars.variableValue("hardwarecryptopassword");
   		args[24] = "certPassword="+vars.variableValue("certificatepassword");
   		
   		// The migration runs to completion on this thread; System.exit then ends the JVM once main
   		// returns. If main throws, the exit is never reached.
   		DBMigrate.main(args);
      	System.exit(0);
   
   }
}
