/*
 * Keeps a static, 1-based registry of ResourceBundleItem objects in a Vector. createResourceBundle
 * stores a new item and returns its id, and retrieveResourceBundleItem turns an id back into the
 * item. Slot 0 is never filled because the counter starts at 1.
 */
package com.ibm.etill.log;

import java.util.MissingResourceException;
import java.util.Vector;

public final class ResourceBundleList {

    private static String Copyright() { return " (c) Copyright Sample Vendor Inc. 1997, 1998."; }

    private static Vector resourceBundles = new Vector(10, 1);
    private static int resourceBundleCount = 1;

    private static ResourceBundleList theResourceBundleList;

    public static int createResourceBundle(String name) {
	try {
	    // The vector grows to count+1 so that index count exists for setElementAt; for example,
	    // count 1 gives size 2, and index 1 is filled.
	    resourceBundles.setSize(resourceBundleCount+1);
	    resourceBundles.setElementAt(new ResourceBundleItem(name),
					 resourceBundleCount);
	}
	catch (MissingResourceException ex) {
	    System.out.println(
		""  + ex + " reading " + name + " message file ");
	    throw new RuntimeException(
		ex.getMessage() + " reading " + name);
	}
	catch (ArrayIndexOutOfBoundsException iex) {
	    System.out.println(
		"" + iex + " setting ResourceBundleList ");
	    throw new RuntimeException(
		iex.getMessage() + " index= " + resourceBundleCount);
	}
	return (resourceBundleCount++);
    }

    public static ResourceBundleItem retrieveResourceBundleItem(int id) {
	ResourceBundleItem resourceBundleItem = null;
	// Ids outside 1..count-1, including 0 and ids not yet issued, give null.
	if ((id < resourceBundleCount) && (id >= 1)) {
	    resourceBundleItem = (ResourceBundleItem)resourceBundles.elementAt(id);
	}
	return resourceBundleItem;
    }

    public static void initResourceBundleList() {
	theResourceBundleList = new ResourceBundleList();
    }

    public static ResourceBundleList getResourceBundleList() {
	return theResourceBundleList;
    }
}
