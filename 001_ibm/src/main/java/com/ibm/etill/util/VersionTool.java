package com.ibm.etill.util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Tool to compare version strings
 * 
 */
public class VersionTool
{
   private static final String COPYRIGHT = "(c) Copyright Example Vendor Inc. "
      + "1996,2005";   

   private static final int s_LESS_THAN = -1;
   private static final int s_EQUAL_TO = 0;
   private static final int s_GREATER_THAN = 1;

   protected String d_v1;
   protected String d_v2;

   /**
    * Compare 2 versions with a given comparison operator
    *
    * @param v1 first version
    * @param op comparison operator (=, !=, <>, <, >, <=, >=)
    * @param v2 second version
    *
    * @return the truth of the comparison
    */
   public static boolean compare(String v1, String op, String v2)
   {
      // "!=" is mapped to "<>" so that it matches on either "<" or ">".
      if (op.equals("!="))
         op = "<>";

      if ((op.indexOf("=") == -1) &&
          (op.indexOf("<") == -1) &&
          (op.indexOf(">") == -1))
         throw new RuntimeException(op + " is an invalid "
                                    + "comparison operator");

      VersionTool tool = new VersionTool(v1, v2);
      int relationship = tool.i_compare();
      String testOp = null;

      if (relationship == s_EQUAL_TO)
         testOp = "=";
      else if (relationship == s_LESS_THAN)
         testOp = "<";
      else
         testOp = ">";

      // Operator characters are matched individually, so "<=" is true for less or equal and "<>"
      // for anything but equal.
      if (op.indexOf(testOp) > -1) return true;
      else return false;
   }

   /**
    * Whether or not a string is a valid version
    * 
    * @param ver string to check
    * 
    * @return true if version, false otherwise
    */
   public static boolean isVersion(String ver)
   {
      // Empty fields are skipped, so "1..2" counts as two tokens and passes.
      StringTokenizer tokens = new StringTokenizer(ver, ".");
      int count = tokens.countTokens();

      if ((count < 1) || (count > 4))
         return false;

      while (tokens.hasMoreTokens())
      {
         try
         {
            Integer.parseInt(tokens.nextToken());
         }
         catch (NumberFormatException e)
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Constructor 
    * 
    * @param v1
    * @param v2
    */
   protected VersionTool(String v1, String v2)
   {
      d_v1 = v1;
      d_v2 = v2;
   }

   protected VersionTool()
   {
   }

   /**
    * Compare 2 versions
    *
    * @return relationship (LESS_THAN || EQUAL_TO || GREATER_THAN)
    *
    */
   private int i_compare() throws NumberFormatException
   {
      StringTokenizer v1Tokenizer = new StringTokenizer(d_v1, ".");
      StringTokenizer v2Tokenizer = new StringTokenizer(d_v2, ".");
      int v1val, v2val;

      while (true)
      {
         // Missing fields on the shorter side count as 0, so "1.2" equals "1.2.0".
         if (!v1Tokenizer.hasMoreTokens() && !v2Tokenizer.hasMoreTokens())
            return s_EQUAL_TO;

         v1val = i_nextInt(v1Tokenizer);
         v2val = i_nextInt(v2Tokenizer);

         if (v1val > v2val) return s_GREATER_THAN;
         else if (v1val < v2val) return s_LESS_THAN;
      }
   }

   private int i_nextInt(StringTokenizer valueTokenizer)
      throws NumberFormatException
   {
		try
      {
         // A non-numeric field throws NumberFormatException out of compare().
         return Integer.parseInt(valueTokenizer.nextToken());
      }
      catch (NoSuchElementException ne)
      {
         return 0;
      }
   }
}
