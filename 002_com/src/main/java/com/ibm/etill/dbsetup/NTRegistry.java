package com.ibm.etill.dbsetup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** This class is used to get, set and delete values from the
    Windows NT Registry.
 * It manages the
    Windows NT Registry.  Using wrapper native code, you set the current
    hive and then start getting, putting and deleting values.
    @see RegistryValue.java */
public class NTRegistry implements NTRegistryConstants, Registry
{
  private static String Copyright()
  {
    return
        " (c) Copyright Example Vendor 1997, 1998. All Rights Reserved. " +
        "Note to US Government Users - Product related to restricted rights " +
        "- Use, duplication or disclosure  is subject to restrictions set forth " +
        "in GSA ADP Schedule Contract with Example Vendor.";
  }

  /** The NT Registry looks like a tree that stores values at the leaves of
      the tree.  The root of the tree is one of the hives.  There are five
      hives: HKEY_LOCAL_MACHINE, HKEY_CLASSES_ROOT, HKEY_CURRENT_USER,
      HKEY_USERS, HKEY_CURRENT_CONFIG */
  int current_hive = HKEY_LOCAL_MACHINE;

    /** will set to true if a debug property is passed in. */
  private boolean debug = false;
  private String sClassName = "NTRegistry : ";

  /**
     * Loads the native library.
     */
    static  {

        // Loading happens once per class load; if the JavaNTRegistry library is missing, the first
        // use of NTRegistry fails with an UnsatisfiedLinkError.
        System.loadLibrary( "JavaNTRegistry" );
    }


    /** Constructor.  The current hive defaults to HKEY_LOCAL_MACHINE.
    To change it, use the method setCurrentHive().
    */
    public NTRegistry() {
      debug = MiscFuncs.getDebug();
      return;
    }

    /** Constructor.  The current hive is set to the input value.
    */
    public NTRegistry(int  cc) {

        // set the current hive
        this.current_hive = cc;
		return;
    }

    /** get a specified Vector of values.  Calls the native code.
        @param rv, the RegistryValue object used to locate the information
            for which to get the value(s).
        @return A vector of values.
        */
     native Vector getRegistryValue( RegistryValue rv );

    /** put a specified value.  Calls the native code.
        @param rv, the RegistryValue object used to locate the information
            for which to put the value(s).
        */
     native void putRegistryValue(RegistryValue rv );

    /** deletes a specified value.  Calls the native code.
        @param rv, the RegistryValue object used to locate the information
            for which to delete the value(s).
        */
     native void deleteRegistry(RegistryValue rv );


 /**
     * Gets the current registry hive.
     * @return The registry hive.
     * @see NTRegistryConstants
     */
    public int getCurrentHive()
    {
        return( current_hive );
    }

    /** sets the current registry hive.
        @param cc The current hive
        @see NTRegistryConstants */
    public void setCurrentHive(int cc)
    {
        current_hive = cc;
        return;
    }

    /** get a Vector of values.  Used to get information at any node of
        the registry tree from the specified path (key path) to the
        specified name.
        <br>If the RegistryValue.Type is 5, it treats it as if it is a local file.
        Otherwise, it will treat it as if it is in the registry.
        @param rv, the RegistryValue object used to locate the information
            for which to get the value(s).
        @return A vector of values, or null if rv is null.
        @see RegistryValue.java */
    public
    Vector getValue(RegistryValue rv)
    {
      if (debug)
      {
        System.out.println("NTRegistry getValue " + rv);
      }
      if (rv == null)
      {
        return ( null );
      }
      // Type 5 is handled as a local file named by rv.Name, not as a registry value.
      if (rv.Type == 5)
      {
        return getFile(rv);
      }
      else
      {
        return (getRegistryValue(rv));
      }
    }

    /** put a specified value.  Used to put information onto a
        specified node of the registry tree from the specified path (key path)
        and specified name.
        <br>If the RegistryValue.Type is 5, it treats it as if it is a local file.
        Otherwise, it will treat it as if it is in the registry.
        @param rv, the RegistryValue object used to locate the information
            for which to put the value(s).
        @see RegistryValue.java */
    public
    void putValue(RegistryValue rv)
    {
        if (rv == null)
        {
          return;
        }
        if (rv.Type == 5)
        {
            putFile(rv);
        }
        else
        {
          putRegistryValue(rv);
        }
    }

    /** deletes a specified value.  Used to delete information from a
        specified node of the registry tree from the specified path (key path)
        and specified name.
        <br>If the RegistryValue.Type is 5, it is ignored.  Otherwise, it is deleted.
        @param rv, the RegistryValue object used to locate the information
            for which to delete the value(s).
        @see RegistryValue.java */
     public
     void delete( RegistryValue rv )
     {
         if (rv == null)
         {
             return;
         }

         // File-type values are never deleted; the call returns without any notice.
         if( rv.Type != 5 )
             deleteRegistry( rv );

         return;
     }

     /** puts a vector of values.  Calls putValue( RegistryValue) for
         each element that has a key and a name.
        @param vrv, the Vector of values used to locate the information
            for which to put the value(s).
        @see RegistryValue.java */
    public
    void putValues(Vector vrv)
    {
        if (vrv == null)
        {
          return;
        }
        Enumeration elements = vrv.elements();
        RegistryValue rv;

        while (elements.hasMoreElements())
        {
            RegistryValue temp = (RegistryValue)elements.nextElement();
            rv = temp;

        // Entries with no key or name are skipped without notice, so a partial write is not
        // reported.
        if( rv == null || rv.Key == null || rv.Name == null  )
            {
                continue;
            }

            // putFile and putValue send Type 5 to each other, so either call ends in the same
            // place.
            if (rv.Type == 5)
            {
              putFile(rv);
            }
            else
            {
              putValue(rv);
            }
        }
        return;
    }

    /** get the first value at a specified node of the registry tree.
        @param rv, the RegistryValue object used to locate the information
            for which to get the value.  A null name is treated as empty.
        @return The first value found, or null if there is none.
        @see RegistryValue.java */
    public
    RegistryValue getOneValue(RegistryValue rv)
    {
      RegistryValue retRV = null;

      if (rv == null)
        return null;
      // get all of the values at a node and then send back one.
      if (rv.Name == null)
      {
        rv.Name = "";
      }
      Vector vrv = getValue(rv);
      if (vrv != null && vrv.size() > 0)
      {
        // Only the first element is returned; any further values at the node are dropped.
        retRV = (RegistryValue) vrv.firstElement();
      }
      return retRV;
    }

        /** put a specified file.  Writes the value into the local file
        named by the RegistryValue name.
        <br>If the RegistryValue.Type is 5, it treats it as if it is a local file.
        Otherwise, it will treat it as if it is in the registry.
        @param rv, the RegistryValue object used to locate the information
            for which to put the file(s).
        @see RegistryValue.java */
    public
    void putFile(RegistryValue rv)
    {
      if (rv == null)
      {
        return;
      }
      if (rv.Type != 5)
      {
        putValue(rv);
        return;
      }

      if (rv.Name != null)
       {
        FileOutputStream fos;
        DataOutputStream dos;
        try
        {
          fos = new FileOutputStream(rv.Name);
        }
        catch (IOException ex)
        {
          Logit( "Error opening file " + rv.Name + " for output");
          return;
        }
        if (fos != null)
        {
          try
          {
            dos = new DataOutputStream (fos);
            // writeBytes keeps only the low byte of each char, so non-Latin-1 text is altered. The
            // value must be a String, or a ClassCastException escapes.
            dos.writeBytes((String) rv.Value);
            fos.close();
          }
          catch (IOException ex)
          {
            Logit( "Error writing file " + rv.Name);
            return;
          }
          return;
        }
      }
    }

    /** get the specified file.  Used to get the file.
        @param rv, the RegistryValue object used to locate the information
            for which to get the file.
        @return A vector of values of size 0 or 1, or null on a read error.
        @see RegistryValue.java */
    public
    Vector getFile(RegistryValue rv)
    {
      Vector vrv = new Vector();

      if (rv == null)
      {
        return vrv;
      }
      if (rv.Type != 5)
      {
        return getValue(rv);
      }

      FileInputStream fis = null;
      DataInputStream dis = null;
      StringBuffer sb;
      RegistryValue temp;

        // get the file
      try
      {
        fis = new FileInputStream(rv.Name);
      }
      catch (FileNotFoundException ff)
      {
        if (debug)
        {
          System.out.println("File not found " + rv.Name);
        }
        return(vrv);
      }
      if (fis != null)
      {
        try
        {
          dis = new DataInputStream (fis);
          sb = new StringBuffer();
          // available() only estimates how much can be read without blocking. readLine turns every
          // line ending into "\n", so the result always ends with a newline.
          while (dis.available() > 0)
          {
            sb.append(dis.readLine());
            sb.append("\n");
          }
        }
        catch (IOException ex2)
        {
          return null;
        }
        finally
        {
          try
          {
            fis.close();
          }
          catch (IOException ex3)
          {
          }
        }
        // The caller's rv is filled in and returned as the single element, not a copy.
        rv.Value = sb.toString();
        temp = rv;
        vrv.addElement(temp);
      }
      return vrv;
    }

  /** Logit
  * prints the message when debugging is on
  */
  private void Logit(String message)
  {
    if (debug)
    {
      System.out.println(message);
    }
  } // Logit

}
