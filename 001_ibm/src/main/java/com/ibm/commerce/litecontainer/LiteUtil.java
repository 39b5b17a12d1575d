package com.ibm.commerce.litecontainer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This is a utility class that will perform various utility functions.
 * 
 */
public class LiteUtil {
	
	
	// A copyright field.
	private static final String COPYRIGHT = "(c) Copyright Example Company 1996,2005";
	
	/**
	 * The resource bundle.
	 */
	public static ResourceBundle _messages = ResourceBundle.getBundle("com.ibm.commerce.litecontainer.LiteContainer");

	/**
	 * Entry point into the class to perform the following utilities.<br>
	 * 1. quotePaths - Adds an extra backslash ("\") to any existing backslash('\') or colon (':') in the file
	 * @param args The first element is the utility and the other elements will be parameters for that utility.<br>
	 * 1. quotePaths - <br>
	 * &nbsp; &nbsp; The arguments are:<br>
	 * &nbsp; &nbsp; args[0]="-quotePaths"<br>
	 * &nbsp; &nbsp; args[1]="filepath" - The path to the file being processed.
	 */
	public static void main(String[] args) {
		// Any other argument count or utility name does nothing, and the process still exits with
		// status 0.
		if (args.length == 2) {
			if ("-quotePaths".equals(args[0]))
				quotePaths(args[1]);		
		}
		System.exit(0);
	}
	
	/**
	 * This method makes all of the paths listed in a file have an extra backslash ('\').<br>
	 * 
	 * @param filepath The true path to the file being quoted.
	 */
	public static void quotePaths(String filepath) {
		// Only an existing file is rewritten; a missing one prints a message and ends the whole
		// JVM with status -2.
		File fpath = new File(filepath);
		if (fpath.exists()) {
			File orig = fpath;
			// The result goes to a sibling ".temp" file first, so the original is only replaced
			// once every line has been written.
			fpath = new File(filepath + ".temp");
			try {
				// Both streams use ISO-8859-1, which maps every byte to one char, so bytes other
				// than backslash and colon pass through unchanged.
				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fpath), "ISO-8859-1");
				BufferedWriter bw = new BufferedWriter(osw);
				InputStreamReader isr = new InputStreamReader(new FileInputStream(orig), "ISO-8859-1");				
				BufferedReader br = new BufferedReader(isr);
				String line = br.readLine();
				boolean firstOne = true;
				int index;
				while (line != null) {
					// Each backslash is doubled, for example a\b becomes a\\b; the search resumes
					// at index + 2 so the inserted copy is not found again.
					index = line.indexOf("\\");
					while (index != -1) {
						line = new StringBuffer().append(line.substring(0, index)).append("\\").append(line.substring(index)).toString();
						index = line.indexOf("\\", index + 2);
					}
					// Colons are escaped after backslashes, so the backslash added here is never
					// doubled again; C:\x becomes C\:\\x.
					index = line.indexOf(":");
					while (index != -1) {
						line = new StringBuffer().append(line.substring(0, index)).append("\\").append(line.substring(index)).toString();
						index = line.indexOf(":", index + 2);
					}
					// A newline goes only between lines, so no trailing line break is written, and
					// an empty input gives an empty file.
					if (!firstOne) {
						bw.newLine();
					}
					else {
						firstOne = false;
					}
					bw.write(line);
					line = br.readLine();
				}
				br.close();
				isr.close();
				bw.close();
				osw.close();
				// If the delete or rename fails, the return value is ignored and the ".temp" file
				// is left beside the original.
				orig.delete();
				fpath.renameTo(orig);
			} 
			catch (Exception e) {
				// On an I/O error the original stays in place, the trace is printed and the method
				// returns normally.
				e.printStackTrace();
			}
		}
		else {
			System.out.println("File does not exist: " + filepath);
			System.exit(-2);
		}
	}	

    /**
     * Get a formatted String message from the ResourceBundle with replacement arguements.
     * @param key The key to the message.
     * @return String The formatted message with substituted arguements.
     */
    public static String getMessage(String key, String arg1) {
    	Object[] obj = new Object[1];
    	obj[0] = arg1;
    	return getMessage(key, obj);
    }

    /**
     * Get a formatted String message from the ResourceBundle with replacement arguements.
     * @param key The key to the message.
     * @return String The formatted message with substituted arguements.
     */
    public static String getMessage(String key, String arg1, String arg2) {
    	Object[] obj = new Object[2];
    	obj[0] = arg1;
    	obj[1] = arg2;
    	
    	return getMessage(key, obj);
    }

    /**
     * Get a formatted String message from the ResourceBundle with replacement arguements.
     * @param key The key to the message.
     * @return String The formatted message with substituted arguements.
     */
    static public String getMessage(String key, Object args[]) {
		int index;
		String tmp = null;
		
		try {
			tmp = _messages.getString(key);
			// Every single quote is doubled before MessageFormat runs, so quotes print literally
			// and cannot start a quoted section; it's becomes it''s.
			index = tmp.indexOf("'");
			while (index != -1) {
				tmp = tmp.substring(0, index) + "''" + tmp.substring(index + 1);
				index = tmp.indexOf("'", index + 2);
			}
			tmp = MessageFormat.format(tmp, args);
		}
		catch (Exception e) {
			// On a missing key or bad pattern the key itself is returned, followed by each
			// argument after a space.
			tmp = key;
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					tmp += " " + args[i];
				}
			}
		} 
		
		return tmp;
	}
	
	/**
	 * Get a String message from the ResourceBundle.
     * @param key The key to the message.
     * @return String The message.
     */
    static public String getMessage(String key) {
		String tmp = null;
		
		try {
			tmp = _messages.getString(key);
		}
		catch (Exception e) {
			// A missing key or bundle returns the key itself instead of throwing.
			tmp = key;
		}
		
		return tmp;
	}
}
