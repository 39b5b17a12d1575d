/*
 * Static string helpers: turning null into empty, and pulling a leading numeric version out of
 * free text.
 */
package com.ibm.etill.util;

public class StringUtils
{
   private static final String   COPYRIGHT = "(c) Copyright Example Vendor Inc. "
         + "1996,2005";
 
   public static String safeString(String s)
   {
      if (s != null)
      {
         return s;
      }
      else
      {
         return "";
      }
   }
   
   /**
    * Keeps the first run of digits and single dots, starting at the first digit; any other
    * character, or a double dot, ends it. A trailing dot is dropped and no digits gives "0", so
    * "v1.2.3-beta" gives "1.2.3" and "1..2" gives "1".
    */
   public static String clipVersion(String s)
   {
      StringBuffer verBuf = new StringBuffer();
      boolean saving = false;
      boolean cont = true;
      
      if (s == null) return "0";
      
      char lastCh = ' ';
      
      for (int i=0; cont && (i < s.length()); i++)
      {
         char ch = s.charAt(i);
         
         if (Character.isDigit(ch))
         {
            verBuf.append(ch);
            lastCh = ch;
            saving = true;
         }
         else
         {
            if (saving && (ch == '.'))
            {
               if (lastCh != '.')
               {
                  verBuf.append(ch);
                  lastCh = ch;
               }
               else
                  cont = false;
            }
            else
               if (saving)
                  cont = false;
         }
      }
      
      if (lastCh == '.')
         verBuf.setLength(verBuf.length() - 1);
      
      if (verBuf.length() == 0)
         verBuf.append(0);
         
      return verBuf.toString();
   }
   
   /**
    * Prints clipVersion of each argument on its own line.
    */
   public static void main(String[] args)
   {
      for (int i=0; i<args.length; i++)
         System.out.println(clipVersion(args[i]));
   }
}
