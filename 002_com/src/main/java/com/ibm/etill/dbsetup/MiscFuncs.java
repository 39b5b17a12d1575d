package com.ibm.etill.dbsetup;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sguide.SmartGuideInterface;
import sguide.XElement;
import sguide.XVariableSet;

/**
 * Class has methods that perform various functions, for example, converting a
 * string to a long.
 */

public abstract class MiscFuncs
{

	/**
	 * Method returns a string that represents legal stuff about this class.
	 * 
	 * @return String - legal notice
	 *  
	 */

	private static String Copyright()
	{
		return " (c) Copyright Northwind Labs 1997, 1998. All Rights Reserved. " + "Note to US Government Users - "
				+ "Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth"
				+ " in GSA ADP Schedule Contract with Northwind Labs.";
	}
	
	/**
	 * Character that is used to separate commands in a command string
	 */
	public static String MULTIPLE_COMMAND_SEPARATOR = "!"; 
	
	/**
	 * Character that is used to separate values in a command string.
	 */
	public static String SEP = "|"; 

	/**
	 * Character that is used as the prefix of a Unix style environmental
	 * variable. Example $JAVABIN/jdbc/lib
	 */
	public static String UNIX_LOOK = "$"; 

	/**
	 * Characters that indicates the following path is a DOS/Windows path. 
	 * The string %varname% -- the DOS/Windows environmental variable style 
	 * -- is used to 
	 * define an environmental variable. Example %path%
	 */
	public static String WIN_LOOK = "%"; 
	
	/**
	 * Characters that is used as a prefix for task guide variables -- for 
	 * example, &TGDIR/jdbc/lib
	 */
	public static String TG_VAR_PREFIX = "&";	

	/**
	 * Characters that is used as a prefix for denoting a command error  
	 */
	public static String ERROR_MSG = ">>>> ERROR : ";
	
	public static int UNKNOWN_OS = 0;
	public static int WINDOWS_95 = 1;
	public static int AIX_OS = 2;
	public static int SOLARIS_OS = 3;
	public static int WINDOW_OS = 4;
	
	public static String[] OSAbbr = { "", "95", "AIX", "SUN", "NT" };

	public static boolean debug = false;
	private static String sClassName = "MiscFuncs : ";
	private static boolean inApplet = false;
	private static String osName = "";
	private static Vector nameOfDataEntry = new Vector();;
	
	
	/**
	 * Sets the debug boolean value.
	 * 
	 * @param in - boolean value
	 * 
	 */

	public static void setDebug(boolean in)
	{
		debug = in;
	}

	/**
	 * Turns debugging on if the task guide variable "debug" is not empty and
	 * returns the debug boolean value.
	 * 
	 * @return boolean - debug value
	 *  
	 */

	public static boolean setDebug(XVariableSet setIn)
	{
		if (!isStringEmpty(setIn.variableValue("debug")))
		{
			debug = true;
		}
		return debug;
	}

	/**
	 * Returns the debug boolean value.
	 * 
	 * @return boolean - debug value
	 *  
	 */

	public static boolean getDebug()
	{
		return debug;
	}

	/**
	 * Returns the value of the element in a string array.
	 * 
	 * @param arrayIn -
	 *            array of strings to inspect
	 * @param indexIn -
	 *            element within the string array that will be returned
	 * @return String - value of the wanted element, if not found, then an
	 *         empty string.
	 *  
	 */

	public static String getStrArrValue(String[] arrayIn, int indexIn)
	{
		String s = "getStrArrValue() ";

		String sRet = "";
		if (indexIn < arrayIn.length)
		{
			if (debug)
			{
				System.out.println(sClassName + s + indexIn + ") value = " + arrayIn[indexIn]);
			}
			sRet = arrayIn[indexIn];
		}

		return sRet;
	}

	/**
	 * Adds quotation marks to a string. If forceIn is set to true, only a
	 * string with blanks gets them.
	 * 
	 * @param sIn -
	 *            string that will get quotation marks added
	 * @param forceIn -
	 *            if false then quotation marks will be added, if true, then only
	 *            add if there are embedded blanks
	 * @return Return value is a string with quotation marks
	 *  
	 */

	public static String wrapStringInQuotationMarks(String sIn, boolean forceIn)
	{
		String s = "wrapStringInQuotationMarks() ";
		String sRet = sIn;

		// Only a non-empty string without quotation marks reaches the wrapping below.
		if (!isStringEmpty(sIn) && sIn.indexOf("\"") < 0)
		{
			/*
			 * If the forceIn flag is set to true, then the input string only
			 * gets wrapped with quotation marks when it has embedded blanks.
			 */
			if (forceIn && (sIn.indexOf(" ") > 0))
			{
				sRet = "\"" + sIn + "\"";
			}
			else if (!forceIn)
			{
				sRet = "\"" + sIn + "\"";
			}
		}
		if (debug)
		{
			System.out.println(sClassName + s + "ret = " + sRet);
		}
		return sRet;
	}

	/**
	 * Replaces instances of a string with another string in a command line.
	 * 
	 * @param s1In -
	 *            string to convert
	 * @param s2In -
	 *            string to be replaced
	 * @param s3In -
	 *            what to replace found instances of s2In
	 * @return String - result of replace
	 */
	public static String replaceString(String s1In, String s2In, String s3In)
	{
		return replaceString(s1In, s2In, s3In, false);
	}

	/**
	 * Replaces instances of a string with another string in a command line.
	 * 
	 * @param s1In -
	 *            string to convert
	 * @param s2In -
	 *            string to be replaced
	 * @param s3In -
	 *            what to replace found instances of s2In
	 * @param ignoreCaseIn -
	 *            true-->case is ignored, false--> case is not ignored
	 * @return String - result of replace
	 */
	public static String replaceString(String s1In, String s2In, String s3In, boolean ignoreCaseIn)
	{
		String sUpCmdLine = s1In;
		String sUpReplace = s2In;
		String s = "replaceString() ";
		String sRet = s1In;

		if (ignoreCaseIn)
		{
			//ignore case before and after !!!
			sUpCmdLine = s1In.toUpperCase();
			sUpReplace = s2In.toUpperCase();
			if (debug)
			{
				System.out.println(sClassName + s + "\nstart cmdline = " + s1In + "\nreplace = " + s2In
						+ "\nupper cmdline = " + sUpCmdLine + "\nupper replace = " + sUpReplace
						+ "\nignore case = " + ignoreCaseIn);
			}
		}
		else
		{
			if (debug)
			{
				System.out.println(sClassName + s + "\nstart cmdline = " + s1In + "\nreplace = " + s2In);
			}

		}
		// If s2In is empty, a match is always found and the loop never ends; callers must pass a
		// non-empty search string.
		int iFrom = 0;
		while (sUpCmdLine.indexOf(sUpReplace, iFrom) >= 0)
		{
			int i = sUpCmdLine.indexOf(sUpReplace, iFrom);
			if (i < 0)
			{
				break;
			}
			// Positions found in the upper-cased copy are used to cut the original, so the
			// original case of the text around each match is kept.
			String s4 = s1In.substring(0, i);
			String s5 = s1In.substring(i + sUpReplace.length(), s1In.length());
			// The search goes on after the inserted replacement, so a replacement that contains
			// the search string is not searched again, for example replacing "a" with "aa".
			s1In = s4 + s3In + s5;
			iFrom = i + s3In.length();
			sUpCmdLine = s1In;
			if (debug)
			{
				System.out.println(sClassName + s + i + " : before = " + s4 + "\nafter = " + s5 + "\nresult = " + s1In);
			}

			if (ignoreCaseIn)
			{
				sUpCmdLine = s1In.toUpperCase();
			}
		}
		sRet = s1In;
		if (debug)
		{
			System.out.println(sClassName + s + "done with cmdline = " + sRet);
		}

		return sRet;
	}

	/**
	 * Returns true is a string is empty or is null.
	 * 
	 * @param sIn -
	 *            String value
	 * @return boolean - true--> string is empty or is null
	 */
	public static boolean isStringEmpty(String sIn)
	{
		boolean b = true;
		if (sIn != null && sIn.trim().length() > 0)
		{
			b = false;
		}
		return b;
	}

	protected static String removeTGPrefix(String sIn)
	{
		String sRet = sIn;

		if (!isStringEmpty(sIn))
		{
			if (sIn.indexOf(TG_VAR_PREFIX) >= 0)
			{
				// Everything up to and including the first prefix is cut away, so "x&NAME "
				// becomes "NAME".
				sRet = sIn.substring(sIn.indexOf(TG_VAR_PREFIX) + 1, sIn.length());
				sRet = sRet.trim();
			}
		}

		return sRet;
	}

	/**
	 * Replaces the task guide variables in a string with values obtained
	 * from the task guide environment. When the variable set is null, the
	 * variables are replaced by empty strings.
	 * 
	 * @param sIn -
	 *            String with vars in it (&var)
	 * @param varSetIn -
	 *            a set of task guide variables
	 * 
	 * @return String - converted string
	 * 
	 */
	public static String replaceTaskGuideVariable(String sIn, XVariableSet varSetIn)
	{
		String s1 = "replaceTaskGuideVariable() ";
		String sret = sIn;
		String s = null;
		String s3 = null;
		String s4 = null;
		String s5 = null;
		String sValue = null;
		int i = 0;

		if (debug)
		{
			System.out.println(sClassName + s1 + "with vars = " + sIn);
		}

		//replace found variables
		s3 = sIn;
		// Every pass removes one prefix and its name, so the loop ends only when the values put in
		// contain no prefix; a value holding the prefix is expanded again.
		while (s3.indexOf(TG_VAR_PREFIX) >= 0)
		{
			// search for the first remaining prefix
			i = s3.indexOf(TG_VAR_PREFIX);
			s = s3.substring(0, i);
			
			int end1 = s3.indexOf(' ', i);
			int end2 = s3.indexOf(';', i);
			int suffixTG = end1;
			/*
			  A variable ends at the next blank. When a semicolon comes
			  first, the variable ends after the semicolon and the looked up
			  name keeps the prefix and the semicolon.
			 */
			if (end2 >= 0)
			{
				// With a blank before the semicolon, the name is the text between the prefix and
				// the blank; for "&A B;" the name is "A".
				if (end1 >= 0 && end2 >= end1)
				{
					i++;
				}
				else
				{
					// The semicolon is kept in the name and i is not moved past the prefix, so for
					// "&A;x" the looked-up name is "&A;" and "x" follows the value.
					suffixTG = end2 + 1;
				}
			}
			else
			{
				i++;
			}
			/*
			 * end negative or beyond length means its not in this string 
			 */
			if (suffixTG < 0 || suffixTG > s3.length())
			{
				suffixTG = s3.length();
			}

			s4 = s3.substring(i, suffixTG);
			s5 = s3.substring(suffixTG, s3.length());

			// When there is no variable set, the variable and its name are simply removed.
			sValue = ""; 
			
			if(varSetIn!=null)
			{
				sValue = varSetIn.variableValue(s4);
			}
			s3 = s + sValue + s5;
			if (debug)
			{
				System.out.println(sClassName + s1 + " start index = " + i + " stop index = " + suffixTG
						+ "\n before = " + s + "\n command = " + s4 + "\n evaluated command  = " + sValue + "\n after = "
						+ s5 + "\n result = " + s3);
			}
		}
		// The marker "[empty]" is dropped after all variables are expanded, so a value of
		// "[empty]" yields nothing in the result.
		sret = MiscFuncs.replaceString(s3, "[empty]", "");
		if (debug)
		{
			System.out.println(sClassName + s1 + "result = " + sret);
		}

		return sret;
	}

	protected static int findIndexOfDataEntry(String sIn)
	{
		String s = "findIndexOfDataEntry() : ";
		int iRet = -1;

		if (isStringEmpty(sIn))
		{
			return iRet;
		}

		// Both the search name and the stored names lose the prefix and are compared ignoring
		// case, so "&Field1" matches "field1".
		sIn = removeTGPrefix(sIn);

		if (debug)
		{
			System.out.println(sClassName + s + "find this name = " + sIn);
		}

		String s2 = "";
		int i = 0;
		for (Enumeration en = nameOfDataEntry.elements(); en.hasMoreElements();)
		{
			
			s2 = removeTGPrefix((String) (en.nextElement()));
			if (debug)
			{
				System.out.println(sClassName + s + "stored data entry = " + s2);
			}
			if (sIn.equalsIgnoreCase(s2))
			{
				// The index returned is the position in nameOfDataEntry and is used directly by
				// the int overloads below.
				return i;
			}
			i++;
		}

		return iRet;
	}

	/**
	 * Adds the names of the dataentry fields from a separated list of dataentries.
	 * @param sIn - list of the fields -- "textfield1|textfield2|...|textfield3"
	 * @return void
	 *  
	 */
	public static void setNameOfDataEntry(String sIn)
	{
		String s = "setNameOfDataEntry() : ";

		if (debug)
		{
			System.out.println(sClassName + s + "list of dataentry fields =" + sIn);
		}
		// Empty entries between separators are skipped by StringTokenizer, so "a||b" gives two
		// names.
		StringTokenizer st5 = new StringTokenizer(sIn, SEP);
		if (st5.countTokens() == 0)
		{
			if (debug)
			{
				System.out.println(sClassName + s + "There are no data entry fields specified.");
			}
		}
		else
		{
			while (st5.hasMoreTokens())
			{
				String  s2 = getNextToken(st5);
				s2 = removeTGPrefix(s2);
				if (debug)
				{
					System.out.println(sClassName + s + "data entry = " + s2);
				}
				// Names are only appended and never removed, so calling this again adds
				// duplicates; a lookup then returns the first match.
				nameOfDataEntry.addElement(s2);

				if (debug)
				{
					System.out.println(sClassName + s + "Data entry field = " + ((String) (nameOfDataEntry.lastElement())));
				}
			}
		}
	}
	/**
	 * Gets the value of the data entry field using a separate list of dataentries. If the name isn't found,
	 * then an empty string is returned.
	 * 
	 * NOTE: Call method setNameOfDataEntry() before calling this method.
	 * 
	 * @param sIn - data entry field name
	 * @param hashtTableIn -- holds the smart guide that has the fields
	 * 
	 * @return String -- current value of the data entry field
	 * 
	 */
	public static String getValueOfDataEntry(String sIn, Hashtable hashtTableIn)
	{
		String s = "getValueOfDataEntry() : ";
		int iRet = -1;
		String sValue = "";
		
		iRet = findIndexOfDataEntry(sIn);
		if(iRet >= 0)
		{
			sValue = getValueOfDataEntry(iRet, hashtTableIn);
		}
		else
		{
			if(debug)
			{
				System.out.println(sClassName + s + "bad name for dataentry : " + sIn);
			}
		}
		return sValue;
	}
	/**
	 * Gets the value of the data entry field. If that fields doesn't exist, then an empty string is 
	 * returned.
	 * @param iIn - index of the data field name
	 * @param hashtTableIn -- holds the smart guide that has the fields
	 * @return String - current value
	 *  
	 */
	protected static String getValueOfDataEntry(int iIn, Hashtable hashtTableIn)
	{
		String s = "getValueOfDataEntry() : ";
		String sRet = "";

		SmartGuideInterface sgInterface = null;
		int iSize = nameOfDataEntry.size();
		String sName = "";
		
		// An index outside the stored names returns an empty string without touching the smart
		// guide.
		if(iIn >= iSize || iIn < 0)
		{
			return sRet;
		}
		sName = (String) (nameOfDataEntry.elementAt(iIn));

		if (debug)
		{
			System.out.println(sClassName + s + "int index = " + iIn);
			System.out.println(sClassName + s + "name of dataentry =" + sName);
		}
		// The hashtable must hold the smart guide under "sg-smartguide"; if it is missing, the
		// next line throws a NullPointerException.
		sgInterface = (SmartGuideInterface) (hashtTableIn.get("sg-smartguide"));
		XElement xelementLiveField = sgInterface.elementWithName(sName);

		if (xelementLiveField != null)
		{
			sRet = xelementLiveField.getCurrentValue();
			if (debug)
			{
				System.out.println(sClassName + s + "current value of data entry field : " + sRet);
			}
		}
		else
		{
			if (debug)
			{
				System.out.println(sClassName + s + "bad name for dataentry : " + sName);
			}
		}
		return sRet;
	}
	/**
	 * Sets the value of the data entry field. If that name doesn't exist, then it doesn't set the
	 * value.
	 * @param sName - TG var representing the data field name
	 * @param sIn - value that will replace the current value of the data entry field
	 * @param hashtTableIn -- holds the smart guide that has the fields
	 * @return void
	 *  
	 */
	public static void setValueOfDataEntry(String sName, String sIn, Hashtable hashtTableIn)
	{
		String s = "setValueOfDataEntry() : ";
		int iRet = 0;
		
		if (debug)
		{
			System.out.println(sClassName + s +"dataentry : "+ sName+"\nvalue = " + sIn);
		}
		
		iRet = findIndexOfDataEntry(sName);
		if(iRet >= 0)
		{
			setValueOfDataEntry(iRet, sIn, hashtTableIn);
		}
		else
		{
			if(debug)
			{
				System.out.println(sClassName + s + "bad name for dataentry : " + sName);
			}
		}
	}

	/**
	 * Sets the value of the data entry field. If that index doesn't exist, then it doesn't set the
	 * value. A null value is set as an empty string.
	 * @param iIn - index of the data field name
	 * @param sIn - value that will replace the current value of the data entry field
	 * @param hashtTableIn -- holds the smart guide that has the fields
	 * @return void
	 *  
	 */
	protected static void setValueOfDataEntry(int iIn, String sIn, Hashtable hashtTableIn)
	{
		String s = "setValueOfDataEntry() : ";

		SmartGuideInterface sgInterface = null;
		int iSize = nameOfDataEntry.size();
		String sName = "";
		
		// An index outside the stored names leaves every field unchanged.
		if(iIn >= iSize || iIn < 0)
		{
			return;
		}
		if(sIn==null)
		{
			sIn ="";
		}
			
		sName = (String) (nameOfDataEntry.elementAt(iIn));
		if (debug)
		{
			System.out.println(sClassName + s + "int index = " + iIn);
			System.out.println(sClassName + s + "name of dataentry =" + sName);
		}
		sgInterface = (SmartGuideInterface) (hashtTableIn.get("sg-smartguide"));
		XElement xelementLiveField = sgInterface.elementWithName(sName);

		if (xelementLiveField != null)
		{
			xelementLiveField.setCurrentValue(sIn);
			if (debug)
			{
				System.out.println(sClassName + s +"set current value of data entry field : "+ sIn);
			}
		}
		else
		{
			if(debug)
			{
				System.out.println(sClassName + s + "bad name for dataentry : " + sName);
			}
		}
	}

	public static String generateTempFileName(String sIn)
	{
		String sRet = "";

		if (isStringEmpty(sIn))
		{
			sIn = ".dat";
		}
		// Only the last 7 digits of the millisecond time are kept, so names change every
		// millisecond; for 1234567890123 the name with ".dat" is "t7890123.dat".
		String s1 = "" + (new Date().getTime());
		if (s1.length() > 7)
		{
			s1 = s1.substring(s1.length() - 7);
		}
		s1 = "t" + s1;
		s1 = s1 + sIn;
		sRet = s1;

		return sRet;
	}
	public static String getContentsOfFile(String sIn, boolean deleteIn)
	{
		String s = "";
		String s1 = "getContentsOfFile() ";

		try
		{
			String s2 = "";
			LineNumberReader linenumberreader = new LineNumberReader(new FileReader(sIn));
			do
			{
				s2 = linenumberreader.readLine();
				if (s2 != null)
				{
					// Lines are joined without line breaks, so "a\nb" comes back as "ab".
					s = s + s2;
				}
			}
			while (s2 != null);
			// A read error skips this close and returns whatever was read so far, which is empty
			// if the file could not be opened.
			linenumberreader.close();
		}
		catch (Exception exception)
		{
		}

		// The file is deleted even when it could not be read.
		if (deleteIn)
		{
			if (debug)
			{
				System.out.println(sClassName + s1 + " delete file = " + sIn);
			}
			try
			{
				(new File(sIn)).delete();
			}
			catch (Exception e)
			{
			}
		}

		if (debug)
		{
			System.out.println(sClassName + s1 + " file contents = " + s);
		}
		return s;
	}

	public static String getListIndex(String sIn)
	{
		String S_SEP = "|";
		String s = "getListIndex() : ";
		String sRet = "";

		if (debug)
		{
			System.out.println(sClassName + s + "input = " + sIn);
		}

		if (!isStringEmpty(sIn))
		{
			StringTokenizer stringtokenizer = new StringTokenizer(sIn, S_SEP);
			// Only the text before the first "|" is returned, trimmed; "3|Name" gives "3".
			sRet = getNextToken(stringtokenizer);
		}

		if (debug)
		{
			System.out.println(sClassName + s + "index = " + sRet);
		}

		return sRet;
	}

	/**
	 * Returns the next token from the string tokenizer if there are any
	 * tokens. If there are no tokens, the subroutine returns an empty
	 * string. Any leading and trailing blanks are removed. 
	 * 
	 * @param st5In string tokenizer
	 * 
	 * @return String - next token 
	 * 
	 */
	public static String getNextToken(StringTokenizer st5In)
	{

		String sRet = "";

		if (st5In.hasMoreTokens())
		{
			sRet = st5In.nextToken();

			sRet = sRet.trim();
		}

		return sRet;
	} //get next token from tokenizer object

	public static long strToLong(String nIn)
	{
		long nOut = 0L;
		try
		{
			// A value that is not a number, or null, gives 0, so 0 also stands for bad input.
			nOut = Long.parseLong(nIn);
		}
		catch (NumberFormatException numberformatexception)
		{
		}

		if (debug)
		{
			System.out.println("long returned = " + nOut);
		}

		return nOut;
	}

	/**
	 * Returns a frame for an incoming line container.
	 * 
	 * @param containerIn -
	 *            Class that contains the current line
	 * 
	 * @return Frame - Frame that holds this line
	 * 
	 */
	public static Frame findFrame(Container containerIn)
	{
		Frame frame = null;
		Container container = containerIn;

		while (container != null)
		{
			if (container instanceof Frame)
			{
				break;
			}
			// Walks up the parents until a Frame is found; null comes back when no ancestor is a
			// Frame.
			container = container.getParent();
		}

		if (container != null)
		{
			frame = (Frame) container;
		}

		return frame;
	}
	/**
	 * Method returns a InputStreamReader to read the file's contents.
	 * 
	 * @param sIn - name of the file
	 * @return InputStreamReader -- Reader for the file contents, null if the file can't be read
	 *  
	 */
	public static Reader getReader( String sIn)
	{
		String s = "getReader() ";
		URL url1 = null;

		InputStreamReader inputstreamreader = null;

		if (debug)
		{
			System.out.println(s + "file name = " + sIn);
		}

		if (!inApplet)
		{
			// Trying to read from local application - use a FileInputStream.
			try
			{
				FileInputStream in = new FileInputStream(sIn);
				inputstreamreader = new InputStreamReader(in);
			}
			catch (Exception e)
			{
				if (debug)
				{
					System.out.println(s + ERROR_MSG + "no reader ");
				}
				
				return null;
			}
		}
		else //in an applet, use a URL object
		{
			/*
			 * A name with a protocol is used as a URL, a relative name is put
			 * after the path and any other name is read as a local file.
			 */
			String sFile = sIn;
			int ic = sFile.indexOf(":");

			// A colon after the second character is read as a protocol such as "http:", while a
			// colon at position 1 is read as a drive letter like "c:" and goes to the file branch.
			if (ic > 1)
			{
				try
				{
					if (debug)
					{
						System.out.println(s + "file 1 " + sFile);
					}
					url1 = new URL(sFile);
				}
				catch (MalformedURLException malformedurlexception)
				{
					if (debug)
					{
						System.out.println(s + ERROR_MSG + "no url " + sFile);
					}
				}
			}
			else if (ic < 0 && (sFile.length() <= 0 || sFile.charAt(0) != '/'))
			{
				String sPath = "";

				try
				{
					if (debug)
					{
						System.out.println(s + " path = " + sPath);
					}
				}
				catch (NullPointerException NPE)
				{
					sPath = "";
				}

				// sPath is always empty here, so the relative name alone is given to URL and fails
				// unless it has a protocol.
				sPath = sPath.substring(0, sPath.lastIndexOf("/") + 1);
				try
				{
					if (debug)
					{
						System.out.println(s + "file 3 = " + sPath + sFile);
					}
					url1 = new URL(sPath + sFile);
				}
				catch (MalformedURLException malformedurlexception)
				{
					if (debug)
					{
						System.out.println(s + ERROR_MSG + "no url 3 " + sPath + sFile);
					}
				}
			}
			else
			{
				sFile = sFile.substring(0, 1).toUpperCase() + sFile.substring(1);
				try
				{
					if (debug)
					{
						System.out.println(s + "file 2 " + sFile);
					}
					url1 = new URL("file:///" + sFile);
				}
				catch (MalformedURLException malformedurlexception3)
				{
					if (debug)
					{
						System.out.println(s + ERROR_MSG + "no url 2 " + sFile);
					}
				}
			}

			try
			{
				if (url1 != null)
				{
					// A null url1 after a malformed name gives back null without an error message.
					inputstreamreader = new InputStreamReader(url1.openStream());
				}
			}
			catch (Exception e1)
			{
				if (debug)
				{
					System.out.println(s + ERROR_MSG + "no reader ");
				}
				return null;
			}
		}
		if (debug && inputstreamreader!=null)
		{
			System.out.println("good reader ");
		}
		return inputstreamreader;
	}
	
	/**
	 * Method returns a integer value corresponding to the OS. The task guide
	 * variable "OSTypeForDebug" overrides the detected OS when it is set to
	 * a positive number.
	 * 
	 * @return int value of the operating system, a static integer value from this class
	 * 
	 */
	public static int getOSType(XVariableSet vars)
	{
		String s = "getOSType() : ";
		int iOS = UNKNOWN_OS; 
		String sOS = "";
		
		sOS = vars.variableValue("OSTypeForDebug");
		
		 if(!isStringEmpty(sOS))
		 {
		 	iOS = strToInt(sOS);
		 }
		 
		// A zero, negative or non-numeric override falls back to the detected operating system.
		if(iOS <= 0)
		{
			iOS = getOSType();
		}
		if (debug)
		{
			System.out.println(sClassName + s+"os type = "+iOS);
		}
		
		 return iOS;
	}
	/**
	 * Method returns a integer value corresponding to the OS.
	 * 
	 * @return int value of the operating system, a static integer value from this class
	 * 
	 */
	public static int getOSType()
	{
		String s = "getOSType() : ";
		int iOS = 0;

		// The system name is read once and cached upper-case; later calls reuse it.
		if(isStringEmpty(osName))
		{
			osName = System.getProperty("os.name");
			if (debug)
			{
				System.out.println(sClassName + s+"OS = "+osName);
			}
			osName = osName.toUpperCase();
		}
		// The checks run in this order, so a name holding both "AIX" and "NT" counts as AIX.
		if( osName.indexOf("AIX") >= 0 )
		{
			iOS = AIX_OS;
		}
		else if(osName.indexOf("SOLARIS") >= 0)
		{
			iOS = SOLARIS_OS;
		}
		else if(osName.indexOf("95") >= 0)
		{
			iOS = WINDOWS_95;
		}
		else if(osName.indexOf("NT") >= 0)
		{
			iOS = WINDOW_OS;
		}
		else
		{
			iOS = UNKNOWN_OS;
		}
		if (debug)
		{
			System.out.println(sClassName + s+"os type = "+iOS);
		}
		
		return iOS;
	}
	
	/**
	 * Method returns a string representing the abbreviation for the operating
	 * system.
	 * 
	 * @return String - abbreviation of the operating system
	 * 
	 */
	public static String getOSAbbr()
	{
		// The result is always between 0 and 4 and indexes OSAbbr, whose order must match the OS
		// constants.
		return OSAbbr[getOSType()];
	}
	public static String getOSAbbr(XVariableSet vars)
	{
		// An override above 4 indexes past OSAbbr and throws ArrayIndexOutOfBoundsException.
		return OSAbbr[getOSType(vars)];
	}
	
	/**
	 * Checks whether the incoming string is already in the existing list. The list is only
	 * searched when it has more than one value.
	 * @param addThisPath -- new value
	 * @param listIn -- list of existing values that are separated by the string
	 * @param separatorIn -- character that separates the existing values
	 * @return boolean -- true, if the name was found in the list, false, if it wasn't
	 *  
	 */

	public static boolean onlyAppendIfUnique(String addThisPath, String listIn, String separatorIn)
	{
		String s = "onlyAppendIfUnique() : ";

		if (debug)
		{
			System.out.println(sClassName + s + "input = " + addThisPath + " exist = " + listIn + " sep = "
					+ separatorIn);
		}
		StringTokenizer st5 = null;
		String s2 = "";

		st5 = new StringTokenizer(listIn, separatorIn);
		boolean bReturnValue = false;

		// A list with one value is never searched, so adding "a" to "a" returns false.
		if (st5.countTokens() > 1)
		{
			while (st5.hasMoreTokens())
			{
				s2 = st5.nextToken();
				// Values are compared ignoring case and without trimming, so "a " does not match
				// "a".
				if (s2.equalsIgnoreCase(addThisPath))
				{
					bReturnValue = true;
					if (debug)
					{
						System.out.println(sClassName + s + "Current name = " + s2 + " value is " + addThisPath);
					}
					return bReturnValue;
				}
			}
		}

		if (debug)
		{
			System.out.println(sClassName + s + "didn't find = " + addThisPath);
		}
		return bReturnValue;
	}
	
	/**
	 * Converts the Windows style environmental variable, which are in this 
	 * format -- %javabin%/jdbc/lib --, to the Unix style.
	 * 
	 */
	public static String convertWinEnvironmentToUnix(String strIn)
	{
		String s = "convertWinEnvironmentToUnix() : ";
		String sRet = "";
		String a[];
		int i;
		StringTokenizer st5 = null;
		int iOS = getOSType();
		//Only do a conversion if it's a Unix-based system.
		if (!(AIX_OS == iOS || SOLARIS_OS == iOS))
		{
			return strIn;
		}

		st5 = new StringTokenizer(strIn, File.pathSeparator);
		i = st5.countTokens();
		a = new String[i];
		if (debug)
		{
			System.out.println(sClassName + s + "input = " + strIn + " number of tokens = " + i);
		}
		for (int j = 0; j <= i - 1; j++)
		{
			a[j] = getNextToken(st5);
			if (debug)
			{
				System.out.println(sClassName + s + j + ") token " + a[j]);
			}

			int iPercent1 = a[j].indexOf(WIN_LOOK);
			while (iPercent1 >= 0)
			{

				int iPercent2 = a[j].indexOf(WIN_LOOK, iPercent1 + 1);

				if (iPercent2 > iPercent1)
				{
					String rep = a[j].substring(iPercent1 + 1, iPercent2);
					if (debug)
					{
						System.out.println(sClassName + s + "replace = " + rep);
					}

					// Every copy of the same %name% in this token is replaced at once, so
					// "%A%/%A%" becomes "$A/$A".
					a[j] = replaceString(a[j], WIN_LOOK + rep + WIN_LOOK, UNIX_LOOK + rep);
				}
				// The search restarts past the old position; because the rewrite shortens the
				// token, the next % may be found after it even when unmatched.
				iPercent1 = a[j].indexOf(WIN_LOOK, iPercent1 + 1);
				if (debug)
				{
					System.out.println(sClassName + s + "next percent = " + iPercent1 + " remainder = " + a[j]);
				}

			}
			// Empty tokens are skipped by StringTokenizer, so "a::b" comes back as "a:b".
			if (isStringEmpty(sRet))
			{
				sRet = a[j];
			}
			else
			{
				sRet += File.pathSeparator + a[j];
			}
			
			if (debug)
			{
				System.out.println(sClassName + s + j + ")return = " + sRet);
			}
		}

		return sRet;
	}
	/**
	 * This method converts a string to an int value and it catches any errors 
	 * in number format.
	 * 
	 * @param strIn - string to convert
	 * @return int - converted value, 0 if the string isn't a number
	 */
	public static int strToInt(String strIn)
	{
		int iRet = 0;
		
		try
		{
			// A value that is not a number, or null, gives 0, the same as the text "0".
			iRet = Integer.parseInt(strIn); 
		}
		catch(NumberFormatException e)
		{			
		}
		
		return iRet;		
	}
}
