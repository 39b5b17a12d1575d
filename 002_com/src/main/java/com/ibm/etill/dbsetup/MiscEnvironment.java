package com.ibm.etill.dbsetup;

import java.util.StringTokenizer;

public class MiscEnvironment
{
	private static String Copyright()
	{
		return " (c) Copyright IBM Corporation 1997, 1998. All Rights Reserved. Note to US Government Users - Product related to restricted rights - Use, duplication or disclosure  is subject to restrictions set forth in GSA ADP Schedule Contract with IBM Corp.";
	}

	private static int OSTYPE = MiscFuncs.getOSType();

	// file stuff
private static final String[] SETVAL = new String[] {"<none>", "SET", "export", "export", ""};
private static String[] commentPrefix = new String[] {"<none>", "REM ", "# ", "# ", "# " };
public static String GET_FUNCTION = "get";
public static String SET_FUNCTION = "set";
public static String DELETE_FUNCTION = "delete";
public static String APPEND_FUNCTION = "append";
private static final String ENVIRONMENT_SEP = "=";
public static String APPEND_TO_FRONT = "front";
public static String APPEND_TO_BACK = "back";
private static String[] filePrefix = new String[] {"<none>", "c:\\", "", "", ""};
private static String[] environmentFileName = new String[] {"<none>", "autoexec.bat", ".kshrc", ".kshrc", ".kshrc"};
private boolean debug = true;
private String sClassName = "MiscEnvironment : ";

public MiscEnvironment()
{
	debug = MiscFuncs.getDebug();
}

class ChangeFileValue
{
	private String sClassName = "ChangeFileValue : ";

	ChangeFileValue(String key, String value, String comment, java.io.File inputFileName, java.io.File outputFileName, boolean exactMatchOnly, boolean addToEndOfEnvironmentVarList)
	{
		this.key = key;
		this.value = value;
		this.comment = comment;
		this.inputFileName = inputFileName; // input file name.
		this.outputFileName = outputFileName; // temporary output file name.
		this.exactMatchOnly = exactMatchOnly; // boolean write environment variable only when exact match happens.
		this.addToEndOfEnvironmentVarList = addToEndOfEnvironmentVarList; // if exact match only is false, add at end of the variable list.

		if (debug == true)
		{
			printOut();
		}
	}
	public String key = "";
	public String value = "";
	public String comment = "";
	public java.io.File inputFileName;
	public java.io.File outputFileName;
	public boolean exactMatchOnly = false;
	public boolean addToEndOfEnvironmentVarList = false;
	public boolean wroteVariable = false;
	public boolean inputFileExists = false;

	public void printOut()
	{
		System.out.println(sClassName + "printOut() : " + "\n - key = " + key + "\n - value = " + value + "\n - exact match = " + exactMatchOnly + "\n - add to end = " + addToEndOfEnvironmentVarList + "\n - wrote variable = " + wroteVariable + "\n - file exists = " + inputFileExists);
	}
} // end of class definition.

private boolean isEntryValid(String entry)
{
	boolean returnValue = true;

	// An entry is rejected when it is empty or holds "=". The file parser splits on "=", so such a
	// key or value could not be found again.
	if (((MiscFuncs.isStringEmpty(entry)) == true) || (entry.indexOf(ENVIRONMENT_SEP) >= 0))
	{
		returnValue = false;
	}

	return returnValue;
} // end of isEntryValid() method.

private void adjustFilePrefix()
{
	String methodTag = "adjustFilePrefix() : ";

	/*
	 * N.B.
	 * this function cannot change the value of filePrefix for Windows
	 * or otherwise get the value could get messed up. This function will only
	 * change its value for AIX and SOLARIS. Try not to change the names
	 * of the AIX and SOLARIS platforms in the MiscFuncs class, or you will
	 * mess us up here.
	 */
	if (((MiscFuncs.isStringEmpty(filePrefix[OSTYPE])) == true) && ((MiscFuncs.AIX_OS == OSTYPE) || (MiscFuncs.SOLARIS_OS == OSTYPE)))
	{
		filePrefix[OSTYPE] = System.getProperty("user.home");

		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "home = " + filePrefix[OSTYPE]);
		}
	}

	if (((MiscFuncs.isStringEmpty(filePrefix[OSTYPE])) == false) && (filePrefix[OSTYPE].endsWith(java.io.File.separator) == false))
	{
		filePrefix[OSTYPE] = filePrefix[OSTYPE] + java.io.File.separator;
	}
} // end of adjustFilePrefix.

public String setClasspathValue(String key, String value)
{
	String methodTag = "setClasspathValue() : ";
	String returnValue = "";

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "value = " + value);
	}

	// Only CLASSPATH is handled. The new value goes in front of this JVM's java.class.path, and
	// the old path is returned, or an empty string if an exception occurs.
	if (((MiscFuncs.isStringEmpty(value)) == false) && (key.equalsIgnoreCase("CLASSPATH")))
	{
		try
		{
			java.util.Properties properties = System.getProperties();

			returnValue = properties.getProperty("java.class.path");
			String newClassPath = value + java.io.File.pathSeparator + returnValue;

			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "new value = " + newClassPath);
			}

			properties.put("java.class.path", newClassPath);

			// save it away.
			System.setProperties(properties);

			if ((MiscFuncs.AIX_OS == OSTYPE) || (MiscFuncs.SOLARIS_OS == OSTYPE))
			{
				Runtime.getRuntime().exec("export CLASSPATH=" + newClassPath);
			}

			// see if it got set.

			if (debug == true)
			{
				properties = System.getProperties();

				System.out.println(sClassName + methodTag + "set prop = " + properties.getProperty("java.class.path"));
			}
		}
		catch (Exception e)
		{
			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "exception = " + e);
			}

			returnValue = "";
		}
    }

    return returnValue;
}  // end of setClasspathValue() method.

private void writeEnvironmentVarToFile(java.io.FileWriter writer, String key, String value, String comment)
{
	String methodTag = "writeEnvironmentVarToFile() : ";

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "write key = " + key + " and value = " + value);
	}

	try
	{
		if (writer == null)
		{
			return;
		}

		// The comment line puts the key in lower case. deleteEnvironmentVariable relies on this
		// "(key=" form to find the comment and drop it.
		if (((MiscFuncs.isStringEmpty(comment)) == false))
		{
			key = key.toLowerCase();

			writer.write(commentPrefix[OSTYPE] + comment + " (" + key + ENVIRONMENT_SEP + value + ")" + "\n");
		}

		// special cases.
		if ((MiscFuncs.AIX_OS == OSTYPE) ||
		(MiscFuncs.SOLARIS_OS == OSTYPE))
		{
			key = key.toUpperCase();
			value = MiscFuncs.convertWinEnvironmentToUnix(value);
		}

		if (((MiscFuncs.isStringEmpty(SETVAL[OSTYPE])) == true))
		{
			writer.write(key + ENVIRONMENT_SEP + value + "\n");
		}
		else
		{
			writer.write(SETVAL[OSTYPE] + " " + key + ENVIRONMENT_SEP + value + "\n");
		}
	}
	catch (java.io.IOException e)
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + " i/o exception = " + e);
		}
	}
	catch (Exception e)
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + " general exception = " + e);
		}
	}

	return;
}  // end of writeEnvironmentVarToFile().

private boolean isThisLineAComment(String line)
{
	boolean returnValue = false;
	String methodTag = "isThisLineAComment() : ";
	// The prefix is trimmed, so "#" or "REM" at the very start of a line counts, but an indented
	// comment does not.
	String comment = commentPrefix[OSTYPE].trim();

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "line = " + line);
	}
	
	if (line.startsWith(comment))
	{
		returnValue = true;
	}

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "line = " + line + " comment = " + comment + " return = " + returnValue);
	}

	return returnValue;
} // end of isThisLineAComment() method.

private ChangeFileValue changeFile(ChangeFileValue value) throws java.io.IOException
{
	String methodTag = "changeFile() : ";

	value.wroteVariable = false;
	value.inputFileExists = true;

	java.io.LineNumberReader reader = null;
	java.io.FileWriter writer = null;

	try
	{
		writer = new java.io.FileWriter(value.outputFileName);
		reader = new java.io.LineNumberReader(new java.io.FileReader(value.inputFileName));
	}
	catch (java.io.FileNotFoundException e)
	{
		value.inputFileExists = false;

		if (debug == true)
		{
			System.out.println(sClassName + methodTag + " file not found exception = " + e);
		}
	}
	catch (java.io.IOException e)
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + " i/o exception = " + e);
		}
	}

	if (debug == true)
	{
		value.printOut();
	}

	// Two passes use this: the first runs with exactMatchOnly true, so only a line whose name
	// equals the key is rewritten, and everything else is copied unchanged. If the writer or
	// reader could not be opened, or the copy fails, the error is passed on to the caller, which
	// then leaves the environment file as it was.
	try
	{
		if (value.inputFileExists == true)
		{
			/*
			 * at this point, the file exists and wrote
			 * variable is still false.
			 */

			String insertedKeyName = "";
			boolean foundName = false;

			while (true)
			{
				String ln = reader.readLine();

				if (ln == null)
				{
					break;
				}

				// StringTokenizer treats every "=" as a separator and skips empty tokens. So
				// "A=B=C" counts as three tokens, and a line such as "=x" counts as only one
				// token, which means it is not treated as an assignment.
				StringTokenizer tokenizer = new StringTokenizer(ln, ENVIRONMENT_SEP);

				if (tokenizer.countTokens() > 1)
				{
					foundName = true;
					String name = tokenizer.nextToken().trim();

					if (debug == true)
					{
						System.out.println(sClassName + methodTag + "environment variable from file = " + name);
					}

					String tempString = "";
					String tempValue = "";

					// A line counts as a SET or export line if its name token starts with the
					// keyword. The keyword's length is then cut off the front of the
					// name token, so "export PATH" gives "PATH".
					if (((MiscFuncs.isStringEmpty(SETVAL[OSTYPE])) == false) && (name.startsWith(SETVAL[OSTYPE])))
					{
						tempString = name.substring(SETVAL[OSTYPE].length(), name.length()).trim();
					}
					else
					{
						tempString = name.trim();
					}

					if (debug == true)
					{
						System.out.println(sClassName + methodTag + "key = " + value.key + " temp string = " + tempString);
					}

					// see if it is the one we are looking for.
					if ((tempString.equalsIgnoreCase(value.key)) && (value.wroteVariable == false))
					{
						// got a match, should change value.
						writeEnvironmentVarToFile(writer, value.key, value.value, value.comment);
						value.wroteVariable = true;
						if (debug == true)
						{
							System.out.println(sClassName + methodTag + "match key = " + value.key + " wrote variable = " + value.wroteVariable);
						}
					}
					else
					{
						// In the second pass, when the new line is not meant for the end of the
						// list, it goes before the first assignment line whose name differs from
						// the key. That original line is still written right after it.
						if (((value.exactMatchOnly == false) && (value.addToEndOfEnvironmentVarList == false)) && (value.wroteVariable == false))
						{
							// insert key here
							writeEnvironmentVarToFile(writer, value.key, value.value, value.comment);

							if (debug == true)
							{
								System.out.println(sClassName + methodTag + "inserted key = " + value.key + " wrote variable = " + value.wroteVariable);
							}

							writer.write(ln + "\n");
							value.wroteVariable = true;
						}
						else
						{
							writer.write(ln + "\n");
						}
					} // end of else part of if found name we're looking for
				}
				else
				{
					if (debug == true)
					{
						System.out.println(sClassName + methodTag + "\n - line = " + ln + "\n - found it = " + foundName + "\n - wrote it = " + value.wroteVariable + "\n - empty line = " + MiscFuncs.isStringEmpty(ln) + "\n - comment line = " + isThisLineAComment(ln));
					}

					/*
					 * if at the end, or at a win environment command,
					 * should insert key before its too late.
					 */
					if (((foundName == false) && (value.exactMatchOnly == false)) && ((value.addToEndOfEnvironmentVarList == true) && (value.wroteVariable == false) && ((MiscFuncs.isStringEmpty(ln)) == false) && (isThisLineAComment(ln) == false)))
					{
						writeEnvironmentVarToFile(writer, value.key, value.value, value.comment);
						if (debug == true)
						{
							System.out.println(sClassName + methodTag + "inserted key here = " + value.key + " wrote variable = " + value.wroteVariable);
						}
						value.wroteVariable = true;
					}
					writer.write(ln + "\n");
				}
			} // end of while loop.

			if (debug == true)
			{
				System.out.println(sClassName + methodTag + " found name = " + value.wroteVariable);
			}
		}
		else
		{
			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "no input file - create one.");
			}

			/*
			 * need to create a new file here, and will do so in rename section.
			 * can cheat and let it fall through
			 */
		} // end if else for inputFileExists

		// This catches every case not yet written: no input file (the writer alone makes a new
		// file with just this entry), or no suitable spot found. With exactMatchOnly true, nothing
		// is appended, so the caller can run a second, relaxed pass.
		if ((value.wroteVariable == false) && (value.exactMatchOnly == false))
		{
			writeEnvironmentVarToFile(writer, value.key, value.value, value.comment);
			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "inserted key at end = " + value.key + " wrote variable = " + value.wroteVariable);
			}
			value.wroteVariable = true;
		}

		if (reader != null)
		{
			reader.close();
		}

		writer.close();
	}
	catch (java.io.IOException e)
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + " i/o exception = " + e);
		}

		throw e;
	}
	catch (Exception x)
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + " exception = " + x);
		}

		throw x;
	}

	if (debug == true)
	{
		value.printOut();
	}

	return value;
} // end of changeFile() method.

public String setEnvironmentValue(String key, String value, String comment)
{
	String methodTag = "setEnvironmentValue() : ";
	String returnValue = "";

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "key = " + key + " value = " + value);
	}

	if ((isEntryValid(key) == false) || (isEntryValid(value) == false))
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "no key, jose.");
		}

		return returnValue;
	}

	/*
	 *  - read in existing environment file, output to tmp output file.
	 *  - if we find the variable, change its value and flush the
	 *    rest of the variables to the file.
	 *  - if we don't find the key, write it at the end and print
	 *    a message
	 *  - finally, if the environment file doesn't exist, print a
	 *    message and create the environment variable file.
	 */

	adjustFilePrefix();

	String inputFileName = environmentFileName[OSTYPE];
	String outputFileName = MiscFuncs.generateTempFileName("");

	// back up file may need to strip off extension and add
	// .bak. If there is no extension, just add .bak.

	int prefix = (environmentFileName[OSTYPE]).indexOf(".");

	if (prefix < 0)
	{
		prefix = (environmentFileName[OSTYPE]).length();
	}

	String backUpFileName = (environmentFileName[OSTYPE]).substring(0, prefix) + ".bak";

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "\n - file name = " + filePrefix[OSTYPE] + inputFileName + "\n - tmp file = " + filePrefix[OSTYPE] + outputFileName + "\n - backup file name = " + filePrefix[OSTYPE] + backUpFileName);
	}

	try
	{
		java.io.File inputFile = new java.io.File(filePrefix[OSTYPE] + inputFileName);
		java.io.File outputFile = new java.io.File(filePrefix[OSTYPE] + outputFileName);
		java.io.File backUpFile = new java.io.File(filePrefix[OSTYPE] + backUpFileName);
		boolean exactMatchOnly = true;
		boolean addToEndOfEnvirontArray = false;

		ChangeFileValue aChangeFileValue = new ChangeFileValue(key, value, comment, inputFile, outputFile, exactMatchOnly, addToEndOfEnvirontArray);
		aChangeFileValue = changeFile(aChangeFileValue);

		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "wrote the variable = " + aChangeFileValue.wroteVariable);
		}

		/*
		 * may have write the variable, may not have,
		 * have to deal.
		 * if still havent written the variables
		 * then add it.
		 */
		if (aChangeFileValue.wroteVariable == false)
		{
			exactMatchOnly = false;

			// set flag if need to check substring

			if (key.equalsIgnoreCase("CLASSPATH"))
			{
				addToEndOfEnvirontArray = true;
			}

			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "There is an input file and we haven't written " + key);
			}

			aChangeFileValue = new ChangeFileValue(key, value, comment, inputFile, outputFile, exactMatchOnly, addToEndOfEnvirontArray);
			aChangeFileValue = changeFile(aChangeFileValue);
		}

		// also set the classpath. This may actually be ok here.
		setClasspathValue(key, value);

		/*
		 * remove the backup file, rename the old one to backup,
		 * rename the new one to the input file name,
		 * but keep the old classpath.
		 * and hope everything goes ok. :-)
		 */
		if (aChangeFileValue.inputFileExists == true)
		{
			if (backUpFile != null)
			{
				backUpFile.delete();
			}

			if (inputFile != null)
			{
				if (debug == true)
				{
					System.out.println(sClassName + methodTag + "rename " + inputFileName + " to backup " + backUpFileName);
				}

				inputFile.renameTo(backUpFile);
			}
		}

		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "rename " + outputFileName + " to backup " + inputFileName);
		}

		outputFile.renameTo(inputFile);
	}
	catch (Exception x)
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + " exception = " + x);
		}

		return returnValue;
	}

	returnValue = value;

	return returnValue;
} // end of setEnvironmentValue() method.

public String appendEnvironmentValue(String key, String value, String pathSeparator, boolean appendToFrontOfPath, boolean onlyAppendIfUnique, String comment)
{
	String methodTag = "appendEnvironmentValue() : ";
	String returnValue = "";

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "\n - key = " + key + "\n - value = " + value + "\n - comment= " + comment + "\n - unique = " + onlyAppendIfUnique);
	}

	if ((isEntryValid(key) == false) || (isEntryValid(value) == false))
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "no key, jose.");
		}

		return returnValue;
	}

	// get value. if no key, set value as value.
	String existingValue = MiscEnvironment.this.getEnvironmentValue(key);

	if (((MiscFuncs.isStringEmpty(existingValue)) == false))
	{
		// see if the value is already embedded in the existing value.
		boolean uniqueDir = MiscFuncs.onlyAppendIfUnique(value, existingValue, java.io.File.pathSeparator);

		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "\n - key = " + key + "\n - new value = " + value + "\n - existing value = " + existingValue + "\n - unique = " + uniqueDir);
		}

		// The value is joined when MiscFuncs reports it as unique, or when it is not already a
		// case-insensitive substring of the existing value. Otherwise the existing value is
		// written back unchanged. Note that pathSeparator is used for joining, while the
		// uniqueness check always uses File.pathSeparator.
		if ((uniqueDir == true) || ((existingValue.toUpperCase()).indexOf(value.toUpperCase()) < 0))
		{
			if (appendToFrontOfPath == true)
			{
				value = value + pathSeparator + existingValue;
			}
			else
			{
				// on end of path
				value = existingValue + pathSeparator + value;
			}
		}
		else
		{
			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "value = " + value + " already exists.");
			}
		}

		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "appended value " + value);
		}
	}
	else
	{
		String origValue = value;

		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "set value " + value);
		}
	}

	returnValue = setEnvironmentValue(key, value, comment);

	return returnValue;
} // end of appendEnvironmentValue() method.

public String getEnvironmentValue(String key)
{
	String methodTag = "getEnvironmentValue() : ";
	String returnValue = "";
	boolean done = false;
	boolean inputFileExists = true;
	boolean entryValid = isEntryValid(key);

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "key = " + key + "is entry valid = " + entryValid);
	}

	try
	{
		if ((isEntryValid(key)) == false)
		{
			return returnValue;
		}

		adjustFilePrefix();

		String inputFileName = environmentFileName[OSTYPE];

		java.io.File inputFile = new java.io.File(filePrefix[OSTYPE] + inputFileName);
		java.io.LineNumberReader reader = null;

		try
		{
			reader = new java.io.LineNumberReader(new java.io.FileReader(inputFile));
		}
		catch (java.io.FileNotFoundException e)
		{
			inputFileExists = false;
			returnValue = "";
			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "no environment file = " + e);
			}
		}

		if (inputFileExists == true)
		{
			while (done == false)
			{
				String ln = reader.readLine();

				if (ln == null)
				{
					break;
				}

				StringTokenizer tokenizer = new StringTokenizer(ln, ENVIRONMENT_SEP);

				if (tokenizer.countTokens() > 1)
				{
					String name = tokenizer.nextToken();
					String tempString = "";
					String tempValue = "";

					if (((MiscFuncs.isStringEmpty(SETVAL[OSTYPE])) == false) && (name.startsWith(SETVAL[OSTYPE])))
					{
						tempString = name.substring(SETVAL[OSTYPE].length(), name.length()).trim();
					}
					else
					{
						tempString = name.trim();
					}

					// see if it is the one we are looking for.

					if ((tempString.equalsIgnoreCase(key)) && (ln.endsWith(")") == false))
					{
						done = true;
						tempValue = tokenizer.nextToken();

						if ((MiscFuncs.AIX_OS == OSTYPE) || (MiscFuncs.SOLARIS_OS == OSTYPE))
						{
							if (debug == true)
							{
								int i = tempValue.indexOf(commentPrefix[OSTYPE]);

								System.out.println("value of i = " + i);
							}

							// if there is a comment in the value,
							// strip it off, since we haven't yet
							if ((tempValue.indexOf(commentPrefix[OSTYPE])) >= 0)
							{
								tempValue = tempValue.substring(0, tempValue.indexOf(commentPrefix[OSTYPE]));
							}

							// which means there could be spaces.
							tempValue = tempValue.trim();
						}

						if (MiscFuncs.WINDOWS_95 == OSTYPE)
						{
							tempValue = tempValue.trim();
						}

						returnValue = tempValue;

						if (debug == true)
						{
							System.out.println(sClassName + methodTag + " tempString name = " + tempString + "tempvalue =" + tempValue + "return =" + returnValue);
						}
					}
				}
			} // end of while loop.
		}
		else
		{
			returnValue = "";

			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "no input file, no value. it's that simple, pancho.");
			}
		}

		if (reader != null)
		{
			reader.close();
		}
	}
	catch (Exception x)
	{
		returnValue = "";

		if (debug == true)
		{
			System.out.println(sClassName + methodTag + MiscFuncs.ERROR_MSG + "key = " + key + " exception = " + x);
		}
	}

	return returnValue;
} // end of getEnvironmentValue() method.

public String deleteEnvironmentVariable(String key)
{
	String methodTag = "deleteEnvironmentVariable() : ";
	String returnValue = "";

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "key = " + key);
	}

	if ((isEntryValid(key)) == false)
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "no key, jose.");
		}

		return returnValue;
	}

	adjustFilePrefix();

	String inputFileName = environmentFileName[OSTYPE];
	String outputFileName = MiscFuncs.generateTempFileName("");

	// back up file may need to strip off extension and add
	// .bak. If there is no extension, just add .bak.

	int prefix = (environmentFileName[OSTYPE]).indexOf(".");

	if (prefix < 0)
	{
		prefix = (environmentFileName[OSTYPE]).length();
	}

	String backUpFileName = (environmentFileName[OSTYPE]).substring(0, prefix) + ".bak";

	if (debug == true)
	{
		System.out.println(sClassName + methodTag + "file name = " + filePrefix[OSTYPE] + inputFileName + "\ntmp file = " + filePrefix[OSTYPE] + outputFileName + "\nbackup file name = " + filePrefix[OSTYPE] + backUpFileName);
	}

	try
	{
		boolean inputFileExists = true;

		java.io.File inputFile = new java.io.File(filePrefix[OSTYPE] + inputFileName);
		java.io.File outputFile = new java.io.File(filePrefix[OSTYPE] + outputFileName);
		java.io.File backUpFile = new java.io.File(filePrefix[OSTYPE] + backUpFileName);

		java.io.FileWriter writer = new java.io.FileWriter(outputFile);
		java.io.LineNumberReader reader = null;

		try
		{
			reader = new java.io.LineNumberReader(new java.io.FileReader(inputFile));
		}
		catch (java.io.FileNotFoundException e)
		{
			inputFileExists = false;

			if (debug == true)
			{
				System.out.println(sClassName + methodTag + " i/o exception = " + e);
			}
		}

		if (inputFileExists == true)
		{
			while (true)
			{
				String ln = reader.readLine();

				if (ln == null)
				{
					break;
				}

				StringTokenizer tokenizer = new StringTokenizer(ln, ENVIRONMENT_SEP);

				if (tokenizer.countTokens() > 1)
				{
					String name = tokenizer.nextToken();

					if (debug == true)
					{
						System.out.println(sClassName + methodTag + " current name = " + name);
					}

					String tempName = "";
					// The comment lines written by writeEnvironmentVarToFile hold "(key=". A line
					// holding it in all upper or all lower case is taken as that comment and
					// dropped, and the next line, which is assumed to be the assignment itself, is
					// read and thrown away too. Mixed-case keys match only if the comment text
					// happens to match.
					String commentMarker = "(" + key + ENVIRONMENT_SEP;

					if (((MiscFuncs.isStringEmpty(SETVAL[OSTYPE])) == false) && (name.startsWith(SETVAL[OSTYPE])))
					{
						tempName = name.substring(SETVAL[OSTYPE].length(), name.length()).trim();
					}
					else
					{
						// tempName stays empty for non-SET lines that hold the marker. Those lines
						// are then handled by the comment branch below, not by a name compare.
						if ((ln.indexOf(commentMarker.toUpperCase()) < 0) && (ln.indexOf(commentMarker.toLowerCase()) < 0))
						{
							tempName = name.trim();
						}
					}

					if (((ln.indexOf(commentMarker.toUpperCase()) < 0) && (ln.indexOf(commentMarker.toLowerCase()) < 0)))
					{
						// m.. its not a comment.
						if ((tempName.equalsIgnoreCase(key)) == false)
						{
							// not a match, write.
							writer.write(ln + "\n");
						}
						else
						{
							if (debug == true)
							{
								System.out.println("made it this far");
							}
						}
					}
					else
					{
						// a comment. skip this line and the next
						ln = reader.readLine();
					}
				}
				else
				{
					writer.write(ln + "\n");
				}
			} // end of while loop.

			reader.close();
			writer.close();
		}
		// These steps run even when there was no input file. In that case the writer was never
		// closed, and the rename moves an empty or unflushed temp file into place.
		if (backUpFile != null)
		{
			backUpFile.delete();
		}

		if (inputFile != null)
		{
			inputFile.renameTo(backUpFile);
		}

		outputFile.renameTo(inputFile);
	}
	catch (java.io.IOException x)
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + " i/o exception = " + x);
		}
	}

	return returnValue;
} // end of deleteEnvironmentVariable() method.

public void setDebug(boolean aBoolean)
{
	debug = aBoolean;

	return;
} // end of setDebug().

public String runTest(String[] args)
{
	String methodTag = "runTest() : ";

	debug = MiscFuncs.getDebug();

	String returnValue = "";

	// At least four arguments are needed for every function, even get and delete, which use only
	// the second one. The fifth and sixth are read through getStrArrValue.
	if (args.length > 3)
	{
		String function = (MiscFuncs.getStrArrValue(args, 0)).toLowerCase();

		if (SET_FUNCTION.equals(function))
		{
			returnValue = MiscEnvironment.this.setEnvironmentValue(MiscFuncs.getStrArrValue(args, 1), MiscFuncs.getStrArrValue(args, 2), MiscFuncs.getStrArrValue(args, 4));
		}
		else if (APPEND_FUNCTION.equals(function))
		{
			if (APPEND_TO_FRONT.equals(MiscFuncs.getStrArrValue(args, 4)))
			{
				returnValue = MiscEnvironment.this.appendEnvironmentValue(MiscFuncs.getStrArrValue(args, 1), MiscFuncs.getStrArrValue(args, 2), java.io.File.pathSeparator, true, true, MiscFuncs.getStrArrValue(args, 5));
			}
			else
			{
				returnValue = MiscEnvironment.this.appendEnvironmentValue(MiscFuncs.getStrArrValue(args, 1), MiscFuncs.getStrArrValue(args, 2), java.io.File.pathSeparator, false, true, MiscFuncs.getStrArrValue(args, 5));
			}
		}
		else if (GET_FUNCTION.equals(function))
		{
			returnValue = MiscEnvironment.this.getEnvironmentValue(args[1]);
		}
		else if (DELETE_FUNCTION.equals(function))
		{
			MiscEnvironment.this.deleteEnvironmentVariable((MiscFuncs.getStrArrValue(args, 1)));
		}
		else
		{
			if (debug == true)
			{
				System.out.println(sClassName + methodTag + "unrecognzied function = " + MiscFuncs.getStrArrValue(args, 0));
				System.out.println(sClassName + methodTag + "The choices are get, set or delete.");
			}

			return "";
		}
	}
	else
	{
		if (debug == true)
		{
			System.out.println(sClassName + methodTag + "wrong number of args = " + args.length);
			System.out.println(sClassName + methodTag + "syntax is <environment var key> <environment var value> ");
		}
	}

	return returnValue;
} // end of runTest() method.
}
