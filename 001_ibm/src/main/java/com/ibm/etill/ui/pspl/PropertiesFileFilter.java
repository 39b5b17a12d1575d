/*
 * Accepts the names of files that start with a component's filename prefix plus an underscore and
 * end in ".properties"; the prefix is computed once, when the filter is built.
 */
package com.ibm.etill.ui.pspl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This is a FilenameFilter that accepts the properties files of a component.
 */
class PropertiesFileFilter implements FilenameFilter {
	
    private static String Copyright() {
        return " Licensed Materials - Property of Northwind Ltd (c) Copyright Northwind Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";
    }

	private String filter;
	
	public PropertiesFileFilter(String component) {
		filter = Pspl.getComponentFilename(component);
	}
	
	/**
	 * With prefix "p", "p_fr.properties" passes, but "p.properties" fails because the underscore
	 * is required.
	 */
	public boolean accept(File dir, String name) {
		return (name.startsWith(filter+"_")) && (name.endsWith(".properties") );
	}
}
