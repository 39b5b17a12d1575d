/*
 * Holds a string and rewrites it in place of the old reference, replacing every occurrence of a
 * key with a value, or deleting it when value is null.
 */
package com.ibm.etill.util;

public class StringEditor
{
   private static final String   COPYRIGHT = "(c) Copyright Example Vendor Inc. "
         + "1996,2005";
   
   private String d_string;
   
   public StringEditor(String string)
   {
      d_string = string;
   }
   
   public void replace(String key, String value)
   {
      int i = d_string.indexOf(key);
      int skip = key.length();
      
      while (i > -1)
      {
         if (value == null)      // remove key
         {
            d_string = d_string.substring(0, i)
               + d_string.substring(i + skip);
            i = d_string.indexOf(key);
         }
         else
         {
            d_string = d_string.substring(0, i)
                  + value + d_string.substring(i + skip);
            // The search resumes after the inserted value, so a value containing the key is not
            // replaced again. For example, key a with value aa turns ab into aab.
            i = d_string.indexOf(key, i + value.length());   // past replacement point
         }
      }
   }

   public String toString()
   {
       return d_string;
   }
}
