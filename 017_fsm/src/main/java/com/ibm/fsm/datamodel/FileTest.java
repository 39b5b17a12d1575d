package com.ibm.fsm.datamodel;

public class FileTest
{

  static String syntaxMessage = "    java FileTest inputFileName outputFileName";

  public static void main(String[] args)
  {
    //Check for correct number of arguments.  If not, then print message.
    if (args.length != 2)
    {
      // Log writes to standard output, not standard error.
      Log.ErrorMessage(syntaxMessage);
      System.exit(1);
    }

    // Read failure is not checked, so a bad input still writes an empty project.
    FSMProject test = new FSMProject(args[0]);
    // Writes to the new file name, which replaces the stored project file name.
    test.WriteFile(args[1]);


  }


}
