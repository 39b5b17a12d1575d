package com.ibm.etill.util;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Get information on software packages installed with IBM installp.
 * 
 */

public class LPPTool
{
   private static final String COPYRIGHT = "(c) Copyright Example Vendor Inc. "
         + "1996,2005";   
   
   /**
    * Determine if a package is installed
    * 
    * @return true if package is installed, false otherwise
    */
   public static String pkgInstalled(String pkg) throws IOException, InterruptedException
   {
      String ret;

      // An empty name would make the command list every package and exit 0.
      if (pkg.equals(""))
         throw new RuntimeException("Empty string is not a valid package name");

      // Only the exit status is used; output is captured but ignored.
      ChildProcess lslpp = new ChildProcess("lslpp -l " + pkg);

      if (lslpp.run() == 0)
      {
         ret = "true";
      }
      else
      {
         ret = "false";
      }

      return ret;
   }

   /** 
    * Get version of package
    * 
    * @return version as string
    */
   public static String pkgVersion(String pkg) throws IOException, InterruptedException
   {
      ChildProcess lslpp = new ChildProcess("lslpp -lcq " + pkg);

      if (lslpp.run() != 0)
      {
         throw new RuntimeException(pkg + " is apparantly "
               + "not installed on the AIX system.");
      }

      String out = lslpp.getStdOut();
      // With -c the output is colon-separated, and the version is expected as the third field.
      StringTokenizer fields = new StringTokenizer(out, ":");

      // the version is the third colon-separated field
      fields.nextToken();
      // Fewer than three fields makes nextToken() throw NoSuchElementException.
      fields.nextToken();
      String version = fields.nextToken();

      if (VersionTool.isVersion(version))
         return version;
      else
         throw new RuntimeException("unable to parse version from "
               + "lslpp output: " + out);
   }

   /**
    * Get a package's location on disk
    * 
    * @param pkg
    * @param keyfile
    * 
    * @return location
    */
   public static String pkgLocation(String pkg, String keyfile)
         throws IOException, InterruptedException
   {
      ChildProcess lslpp = new ChildProcess("lslpp -qfc " + pkg);

      if (lslpp.run() != 0)
      {
         throw new RuntimeException(pkg + " is apparantly "
               + "not installed on the AIX system.");
      }

      String out = lslpp.getStdOut();
      // Only the first occurrence of keyfile is used.
      int idx = out.indexOf(keyfile);

      if (idx == -1)
         throw new RuntimeException(keyfile + " not found in package " + pkg);

      // Returns the text between the preceding colon and keyfile, so "x:/usr/lib/key" with keyfile
      // "key" gives "/usr/lib/".
      return out.substring(out.lastIndexOf(":", idx) + 1, idx);
   }

}
