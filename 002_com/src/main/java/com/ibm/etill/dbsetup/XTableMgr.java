/*
 * Task-guide exit that runs the TableMgr tool with arguments taken from the exit's argument
 * string. go splits the string on MiscFuncs.SEP, resolves task-guide variable references in each
 * token, and passes the resulting array to TableMgr.run in its original order. When debug is on,
 * it first prints the input and a usage summary of the expected argument order.
 */
package com.ibm.etill.dbsetup;

import java.util.Hashtable;
import java.util.StringTokenizer;

import sguide.SmartGuideExit;
import sguide.XVariableSet;

import unnamed.TableMgr;

public class XTableMgr implements SmartGuideExit
{
   private final static String Copyright() {
                  return " (c) Copyright Acme Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Acme Corp.";
          }

 private static String sClassName = "XTableMgr : ";
 private XVariableSet variables;
 private Hashtable objects;
 /**
  * debug is static, so the value set in one instance's go applies to every instance.
  */
 private static boolean debug = false;

     public String go(XVariableSet variables, Hashtable objects, String arguments)
     {

     final String logPrefix = "go() ; ";

       this.variables = variables;
       this.objects = objects;
       debug = MiscFuncs.setDebug (variables);

    if (debug) {
       System.out.println(sClassName + logPrefix + "input arguments = " + arguments);

      System.out.println("------------------------------------------------------------");
      System.out.println("Application Syntax:");
      System.out.println("TableMgr Filename JDBCURL DBdriver <DBowner> <DBpass>");
      System.out.println("   Filename  - name of the data file containing SQL commands");
      System.out.println("   JDBCURL   - JDBC URL of database (jdbc:db2:dbname, etc.)");
      System.out.println("   DBdriver  - jdbc driver (database vender supplied)");
      System.out.println("   <DBowner> - owner of the database (optional)");
      System.out.println("   <DBpass>  - password for the database (optional)");
      System.out.println("   <DBuserid> - user id to connect to the database (optional)");
      System.out.println("   <DBCCSID>  - CCSID for the database tables (optional)");
      System.out.println("------------------------------------------------------------");
    }

// ---> get the arguments that need to be sent to this exit.
        StringTokenizer st = new StringTokenizer (arguments, MiscFuncs.SEP);
        // The length is taken before any token is consumed, so there is exactly one slot per
        // token. An argument string that holds only separators gives an empty array.
        String[] args = new String [st.countTokens()];
        int count = 0;

        while (st.hasMoreTokens()) {
            args [count] = MiscFuncs.getNextToken (st);
            // Each token is resolved on its own. A separator inside a resolved value does not
            // split it into further arguments.
            args [count] = MiscFuncs.replaceTaskGuideVariable (args [count], variables);
            if (debug)
                 System.out.println(sClassName + logPrefix + count+ ") arg = " +args [count]);
            count++;
        }

        TableMgr tableMgr = new TableMgr();
        // Any exception thrown by run is not caught here and leaves go.
        tableMgr.run (args);


        // Nothing is reported back: the result is "" whatever run did.
        return "";
     }
}
