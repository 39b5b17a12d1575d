/*
 * Holds one registry entry as a key, a name, a type code from the constants below and an untyped
 * value. It also offers a test for a blank entry, a field-by-field copy and a readable dump for
 * logging.
 */
package com.ibm.etill.dbsetup;

import java.io.Serializable;

public class RegistryValue
    implements Serializable
{
        private final static String Copyright() {
               return " (c) Copyright Acme Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with Acme Corp.";
          }

       public final static int binary = 0;
       public final static int dword =1;
       public final static int expand_sz = 2;
       public final static int multi_sz = 3;
       public final static int sz = 4;
       public final static int file = 5; // virtual class...signifies this is a file to restore.
       public final static int unknown = 99;

       
      /**
       * All three conditions must hold: blank key, blank name (as judged by
       * MiscFuncs.isStringEmpty) and the unknown type. Value is never checked, so a
       * default-constructed object with only Value set still counts as empty.
       */
      public boolean isEmpty() {
         if (MiscFuncs.isStringEmpty(Key) && MiscFuncs.isStringEmpty(Name) && (Type == unknown))
             return true;

          return false;
      }
    
    public RegistryValue()
    {
        Type = unknown;
        Key = "";
        Name = "";
    }

    /**
     * Name and Key get new String objects, but Value is shared by reference with the source, so
     * changes to a mutable value object show in both. A null from.Name or from.Key makes new
     * String throw NullPointerException.
     */
    public void copy(RegistryValue from)
    {
        Value = from.Value;
        Name = new String(from.Name);
        Type = from.Type;
        Key = new String(from.Key);
    }

    /**
     * A type code outside the listed constants prints an empty type, so Type=7 gives "Type=," in
     * the result.
     */
    public String toString(){
        String sType="";
        if (Type==binary)
            sType="binary";
        if (Type==dword)
            sType="dword";
        if (Type==expand_sz)
            sType="expand_sz";
        if (Type==multi_sz)
            sType="multi_sz";
        if (Type==sz)
            sType="sz";
        if (Type==file)
            sType="file";
        if (Type==unknown)
            sType="unknown";
        return "Key="+Key+",Name="+Name+",Type="+sType+",Value="+Value;
    }

    public Object Value;
     public String Name;
     public int Type;
     public String Key;

    
}
