/*
 * Asks the Solaris pkginfo and pkgchk commands, run through ChildProcess with a fixed English
 * locale, whether a package is installed, what its version is, and where one of its files lives.
 * Each method runs a command to completion and treats a non-zero exit as not installed. It then
 * searches the captured stdout for a label and cuts text out after it.
 */
package com.ibm.etill.util;

import java.io.IOException;

/**
 * Retrieve information on packages from the "pkginfo" command on Solaris
 * systems.
 *
 *
 */
public class PkgTool
{
   private static final String   COPYRIGHT = "(c) Copyright Example Vendor Inc. "
      + "1996,2005";   

   /**
    * Passed as the child's whole environment, so the output labels match the English strings
    * VERSION: and Pathname: searched for below.
    */
   private static String[]       environment = {"LANG=en_US","LC_ALL=en_US"};

   /**
    * Returns the strings "true" or "false", not a boolean, as decided by pkginfo's exit code.
    */
   public static String pkgInstalled(String pkg) throws IOException, InterruptedException
   {
      String ret;
      
      if (pkg.equals(""))
         throw new RuntimeException("Empty string is not a valid package name");

		ChildProcess pkginfo = new ChildProcess("pkginfo " + pkg);
      pkginfo.setEnvironment(environment);
      
		if (pkginfo.run() == 0)
      {
         ret = "true";
      }
      else
      {
         ret = "false";
      }

      return ret;
   }

   public static String pkgVersion(String pkg)
       throws IOException, InterruptedException
   {
		ChildProcess pkginfo = new ChildProcess("pkginfo -l " + pkg);
      pkginfo.setEnvironment(environment);

		if (pkginfo.run() != 0)
      {
			throw new RuntimeException(pkg + " is apparantly "
				+ "not installed on this Solaris system.");
      }

		String out = pkginfo.getStdOut();
		int idx = out.indexOf("VERSION:");
      String ret = null;

      // Takes the text after the colon that follows VERSION:, up to the next newline, trimmed. For
      // example, "   VERSION:  5.10" yields "5.10".
      if (idx > -1)
      {
			ret = out.substring(out.indexOf(":", idx) + 1,
                          out.indexOf("\n", idx)).trim();
      }

		if (ret == null)
      {
			throw new RuntimeException("unable to parse version from "
                                 + "pkginfo output: " + out);
      }

      if (!VersionTool.isVersion(ret))
      {
         throw new RuntimeException("parsed " + ret + " which isn't a version number from "
               + out);
      }

      return ret;
   }

   /**
    * Gets the base directory that a keyfile in a particular package is located
    * in, by finding the keyfile among the package's listed paths and
    * returning that path with the keyfile stripped off.
    * 
    * @param pkg     package name
    * @param keyfile what file to grep for
    *
    * @return the package's install location
    */
   public static String pkgLocation(String pkg, String keyfile)
         throws IOException, InterruptedException
   {
      ChildProcess pkgchk = new ChildProcess("pkgchk -l " + pkg);
      pkgchk.setEnvironment(environment);


      if (pkgchk.run() != 0)
      {
         throw new RuntimeException(pkg + " is apparantly "
               + "not installed on this Solaris system.");
      }

      int idx = 0;
      String path = null;

      String out = pkgchk.getStdOut();

      if (out.indexOf("Pathname:") == -1)
         throw new RuntimeException("Could not find any files associated "
               + "with package " + pkg + " using pkgchk");

      // Walks the Pathname: entries in order until one contains keyfile. idx moves to each label's
      // colon, so the next search starts past that entry; running out of entries throws.
      do
      {
         int lineidx = out.indexOf("Pathname:", idx);

         if (lineidx > -1)
         {
            idx = out.indexOf(":", lineidx);
            path = out.substring(idx + 1, out.indexOf("\n", idx)).trim();
         }
         else
         {
            throw new RuntimeException("Could not find keyfile " + keyfile
               + " associated with package " + pkg + " using pkgchk");
         }

      } while (path.indexOf(keyfile) < 0);

      // Returns the path up to keyfile's first occurrence, so /opt/pkg/bin/tool with keyfile
      // bin/tool gives /opt/pkg/.
      return path.substring(0, path.indexOf(keyfile));
   }
}
