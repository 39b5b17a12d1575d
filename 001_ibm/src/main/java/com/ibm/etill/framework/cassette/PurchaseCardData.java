package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is a holder of purchase card transaction data.
 */
public final class PurchaseCardData implements Serializable
{
  private static String Copyright()
  {
    return " Licensed Materials - Property of ExampleCo " +
         "(c) Copyright ExampleCo 1997, 2001.  All Rights Reserved.   " +
         "US Government Users Restricted Rights - Use, duplication or  " +
         "disclosure restricted by GSA ADP Schedule Contract " +
         "with ExampleCo.";
  }
  /**
   * Changing this value makes previously serialized instances unreadable.
   */
  static final long serialVersionUID=-5887630142365830355L;

  // Class-level variables
  private static final String PCARD_PREFIX = "$PCARD.";
  /**
   * Both prefixes include the trailing dot. The line item counters below match "$ITEM" without the
   * dot.
   */
  private static final String LINEITEM_PREFIX = "$ITEM.";

  // Member variables
  private HashMap pCardData = null;

  /**
   * Fully-initializing constructor for a PurchaseCardData.
   * 
   * @param protocolData The Map object that contains protocol-specific data.
   */
  public PurchaseCardData(Map protocolData)
  {
    // Only keys starting with either prefix are kept. A null or unmatched map leaves pCardData
    // null, so isEmpty() returns true.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PurchaseCardData.PurchaseCardData");

    // Copy the purchase card entries of the protocol-specific data into
    // this instance's member field.

    // If there is any real data, get it.
    if (protocolData != null)
    {
      // Get the purchase card data
      extractPCardData(protocolData);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "PurchaseCardData.PurchaseCardData");

  } // end Constructor

  /**
   * Identifies whether no key-value pair exists.
   * 
   * @return Boolean true if the collection contains no key-value pair,
   *                            false otherwise.
   */
  public boolean isEmpty()
  {
    // If member variable is not null, ask the collection if it is empty
    // If member variable IS null, return true.
    return (pCardData != null) ? pCardData.isEmpty() : true;
  }

  /**
   * Identifies if the input Map contains one or more purchase card-specific
   * key-value pairs.
   * This is a static class method so that the caller does not
   * need to create an instance of the class in order to access this method.
   * 
   * @param protocolData the Map object to be interrogated.
   * @return a boolean 'true' if the input Map contains any purchase card-specific key-value
   *                        pairs, 'false' otherise.
   */
  public static boolean containsPurchaseCardData(Map protocolData)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PurchaseCardData.containsPurchaseCardData");

    // Initialize return/flag value
    boolean hasData = false;

    // Get the Set of keys out of the input Map.
    Set setOfKeys = protocolData != null ? protocolData.keySet() : null;
    // A null or empty map yields false.
    if (setOfKeys != null && !setOfKeys.isEmpty())
    {
      // If either a "$PCARD." or "$ITEM." key-value pair exists,
      // set return/flag variable 'true'.
      Iterator keys = setOfKeys.iterator();
      while (keys.hasNext())
      {
        // Keys are cast to String, so a non-String key throws ClassCastException.
        String key = (String) keys.next();
        // The first matching key ends the scan.
        if (key.startsWith(PCARD_PREFIX) || key.startsWith(LINEITEM_PREFIX))
        {
          hasData=true;
          break;
        }
      } // end while
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceDebug("MPF",
        "Collection contains purchase card protocol data=" + hasData );
      Trace.traceFunctionExit("MPF", "PurchaseCardData.containsPurchaseCardData");
    }

    return hasData;
  } // end containsPurchaseCardData()

  /**
   * Returns the number of line items
   *
   * @param protocolData the Map object to be interrogated.
   * @return The highest line item number found among the "$ITEM" keys of the Map.
   */
  public static int getNumberOfLineItems(Map protocolData)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PurchaseCardData.getNumberOfLineItems(Map)");

    // Initialize return/count variable
    int numItems = 0;

    // Get the Set of keys out of the input Map.
    Set setOfKeys = protocolData != null ? protocolData.keySet() : null;
    if (setOfKeys != null && !setOfKeys.isEmpty())
    {
      // For any "$ITEM" key-value pairs, get the line
      // item number, and if it's larger than the current return/count variable, replace
      // the value.
      String key = null;
      Iterator keys = setOfKeys.iterator();
      while (keys.hasNext())
      {
        key = (String) keys.next();
        // This returns the highest item number, not a count. For example, "$ITEM.Qty.3" has suffix
        // "3", giving 3, and keys for items 1 and 5 give 5. A non-numeric suffix counts as 0, as
        // does "$ITEM" alone, where lastIndexOf returns -1 and the whole key fails to parse.
        if (key.startsWith("$ITEM"))
        {
          int i = 0;
          int index = key.lastIndexOf(".");
          String suffix = key.substring(index+1,key.length());
          try
          {
            i=Integer.parseInt(suffix);
          }
          catch (NumberFormatException nfe) {}
          if (i >  numItems)
            numItems = i;
        } // end if
      } // end while
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceDebug("MPF",
        "This PurchaseCardData instance contains " + numItems + " line items");
      Trace.traceFunctionExit("MPF", "PurchaseCardData.getNumberOfLineItems(Map)");
    }

    return numItems;
  } // end getNumberOfLineItems(Map protocolData)

  /**
   * Returns how many line items this instance contains, taken as the
   * highest number that follows the last '.' of any "$ITEM" key.
   * This is a 'non-static' method, meaning the caller needs
   * to create an instance of the class in order to access
   * this method.
   *
   * @return How many line items this instance contains.
   */
  public int getNumberOfLineItems()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PurchaseCardData.getNumberOfLineItems()");

    // Initialize return/count variable
    int numItems = 0;

    // If member variable is not null and not empty
    if (pCardData != null && !pCardData.isEmpty())
    {
      // Get the Set of keys out of the Map.
      Set aSet = pCardData.keySet();
      if (aSet != null && !aSet.isEmpty())
      {
        // For any "$ITEM" key-value pairs, get the line
        // item number, and if it's larger than the current return/count variable, replace
        // the value.
        String key = null;
        Iterator keys = aSet.iterator();
        while (keys.hasNext())
        {
          key = (String) keys.next();
          // This follows the same rule as the static version but works on the copied entries only.
          // For example, items 2 and 7 give 7.
          if (key.startsWith("$ITEM"))
          {
            int i = 0;
            int index = key.lastIndexOf(".");
            String suffix = key.substring(index+1,key.length());
            try
            {
              i=Integer.parseInt(suffix);
            }
            catch (NumberFormatException nfe) {}
            if (i >  numItems)
              numItems = i;
          } // end if
        } // end while
      }
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceDebug("MPF",
        "This PurchaseCardData instance contains " + numItems + " line items");
      Trace.traceFunctionExit("MPF", "PurchaseCardData.getNumberOfLineItems()");
    }

    return numItems;
  } // end getNumberOfLineItems()

  /**
   * Returns how many keys starting with a particular prefix this instance contains
   *
   * @param protocolDataKey the key prefix to be counted  ex. "$ITEM" or "$PCARD"
   * @return How many specific occurrences this instance contains.
   */
  public int getNumberOfLineItems( String protocolDataKey)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PurchaseCardData.getNumberOfLineItems(String)");

    // Initialize return/count variable
    int count = 0;

    // If member variable is not null and not empty
    if (pCardData != null && !pCardData.isEmpty())
    {
      // Get the Set of keys out of the Map.
      Set aSet = pCardData.keySet();
      if (aSet != null && !aSet.isEmpty())
      {
        String key = null;
        Iterator keys = aSet.iterator();
        while (keys.hasNext())
        {
          key = (String) keys.next();
          // This counts keys, not items. Item 2 with three fields adds 3. A null prefix throws
          // NullPointerException from startsWith.
          if (key.startsWith(protocolDataKey))
          { // increment the counter
            count += 1;
          } // end if
        } // end while
      }
    }

    if (Trace.isAnyoneTracing())
    {
      Trace.traceDebug("MPF",
        "This PurchaseCardData instance contains " + count + " " + 
              protocolDataKey + " line items");
      Trace.traceFunctionExit("MPF", "PurchaseCardData.getNumberOfLineItems(String)");
    }

    return count;
  } // end getNumberOfLineItems(String)

  /**
   * Accessor for obtaining a value for a given key
   *
   * @param key The key that is used for storing/retrieving Map values.
   * @return The key's associated value.
   */
  public Object getValue( String key )
  {
    // Returns null both when there is no data and when the key is absent.
    if ( pCardData != null )
      return pCardData.get(key);
    return null;

  }


  /**
   * Given the input Map, finds any Purchase Card elements ("$PCARD." or
   * "$ITEM." keys), and adds them to this instance's HashMap.
   *
   * @param protocolData The Map object to be examined for purchase card entries
   */
  private void extractPCardData(Map protocolData)
  {
    Set aSet = protocolData != null ? protocolData.keySet() : null;

    // get keys
    if (aSet != null && !aSet.isEmpty())
    {
      String key;
      Iterator entries = aSet.iterator();

      // go through each key and add each purchase card value to the member HashMap.
      while (entries.hasNext())
      {
        key = (String) entries.next();
        if (key.startsWith(PCARD_PREFIX) || key.startsWith(LINEITEM_PREFIX))
        {
          // The map is created lazily, so input with no purchase card keys leaves it null.
          if (pCardData == null)
            pCardData = new HashMap();
          // Values are stored by reference from the input map.
          pCardData.put(key, protocolData.get(key));
        }
      } // end while
    }
  }

  // Methods to support serialization of the PurchaseCardData object across the
  //   protocol connection

  private void writeObject(ObjectOutputStream out) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PurchaseCardData.writeObject");
    try
    {
      // An empty map is written as false, so after reading it becomes null. isEmpty() still
      // returns true.
      if ((pCardData != null) && !pCardData.isEmpty())
      {
        out.writeBoolean(true);
        out.writeObject(pCardData);
      }
      else
        out.writeBoolean(false);
    }
    catch (IOException e)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPF", "PurchaseCardData.writeObject: Exception: " + e.toString());
      throw new ETillAbortOperation();
    }
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "PurchaseCardData.writeObject");
  }

  private void readObject(ObjectInputStream in) throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "PurchaseCardData.readObject");
    try
    {
      if (in.readBoolean())
      {
        // The stream is expected to hold a HashMap. Any other type throws ClassCastException.
        pCardData = (HashMap) in.readObject();
      }
      else
        pCardData = null;
    }
    catch (IOException e)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPF", "PurchaseCardData.readObject: Exception: " + e.toString());
      throw new ETillAbortOperation();
    }
    catch (ClassNotFoundException e)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("MPF", "PurchaseCardData.readObject: Exception: " + e.toString());
      throw new ETillAbortOperation();
    }
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "PurchaseCardData.readObject");
  }
}
