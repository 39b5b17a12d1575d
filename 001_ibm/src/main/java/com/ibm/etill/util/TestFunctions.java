/*
 * Answers checks as "true"/"false" strings: whether the which command, judged by its exit code,
 * finds a program. reflect returns its argument unchanged.
 */
package com.ibm.etill.util;

import java.io.IOException;

public class TestFunctions
{
   private static final String COPYRIGHT = "(c) Copyright Example Vendor Inc. "
         + "1996,2005";   

   public String onPath(String program) throws IOException, InterruptedException
   {
      ChildProcess p = new ChildProcess("which " + program);
      int ret = p.run();

      if (ret == 0)
         return "true";
      else
         return "false";
   }

   public String reflect(String arg)
   {
      return arg;
   }
}
