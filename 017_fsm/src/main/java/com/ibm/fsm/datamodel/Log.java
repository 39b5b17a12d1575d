/*
 * Reports error messages by printing each one to standard output.
 */
package com.ibm.fsm.datamodel;

public class Log
{

  public static void ErrorMessage(String message)
  {
    System.out.println (message);
  }


}
