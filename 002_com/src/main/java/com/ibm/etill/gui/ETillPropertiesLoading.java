/*
 * Loads the eTill.ini file from the working directory into the system properties, and skips the
 * load when eTill.JDBCdriver is already set. A missing or unreadable file is logged with the
 * working directory, and the load is abandoned.
 */
package com.ibm.etill.gui;

import com.ibm.etill.ETill;
import com.ibm.etill.log.ErrorLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class ETillPropertiesLoading
{
	File datafile;
        Properties props=null;

	public
	ETillPropertiesLoading()
	{
		String tmp = "."+File.separatorChar+"eTill.ini";
		tmp = tmp.trim();
		datafile = new File(tmp);
                // Chaining the current system properties as defaults keeps them readable after
                // setProperties replaces the set.
                props = new Properties(System.getProperties());
	}

	public void
	LoadingProperties()
	{
		try {
              		if (System.getProperty("eTill.JDBCdriver") != null) {
				return;
			}
                    	// Loading properties.
                    	props.load(new BufferedInputStream(
                                 new FileInputStream(datafile)));
                    	System.setProperties(props);
		}catch (FileNotFoundException e) {
			ErrorLog.logError(ETill.RB_ID, "0457", e,
				System.getProperty("user.dir")+
				System.getProperty("file.separator"));
                	return;
              	} catch (IOException e) {
			ErrorLog.logError(ETill.RB_ID, "0458", e,
				System.getProperty("user.dir") +
				System.getProperty("file.separator"));
                	return;
                }
	}
}
