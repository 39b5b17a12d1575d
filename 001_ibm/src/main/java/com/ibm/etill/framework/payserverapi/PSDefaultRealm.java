/*
 * Keeps user names and passwords in a text file, one Base64-encoded "user:password" line per user,
 * and answers realm questions for the payment servlet from it. init picks the file, and readRealm
 * loads it into a Properties map, reusing a class-wide cache while the same path's modification
 * time has not moved past the cached one. Lookups, authentication and the add and remove edits all
 * start from readRealm, and each edit rewrites the whole file through writeRealm. main offers add,
 * remove and list from the command line, each on a fresh instance.
 */
package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.realm.PaymentServletRealm;
import com.ibm.etill.framework.realm.RealmException;
import com.ibm.etill.framework.realm.UserList;
import com.ibm.etill.framework.xdm.Base64utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class extends PaymentServletRealm to provide its own realm
 *  for Payment Framework Servlet.
 * 
 */public class PSDefaultRealm extends PaymentServletRealm
{
	private static String Copyright() {
        return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}
	
	/**
	 * Charset name for turning file lines into bytes and back; Base64 text is ASCII, so each
	 * character maps to one byte.
	 */
	private static String ISO8859_1="ISO8859_1";
	
	/**
	 * File name used when no realm file is given; File resolves it against the working directory.
	 */
	private static final String  DEFAULT_REALM_FILE = "PSRealm";
	private static final boolean CASESENSITIVE = true;
	/**
	 * Static cache shared by every instance: the parsed map, the file time it was read at and the
	 * absolute path it came from, written together and compared under the class lock.
	 */
	private static Properties cacheRealm;
	private static long cacheLastModified = -1;
	private static String cacheFile;


/**
 * Key in the realm properties whose value names the realm file.
 */
private static final String REALM_FILE_TOKEN = "RealmFile";


	private File realmFile;
	/**
	 * Initialize this PaymentServletRealm from the realm file named
	 * in the given properties, failing if the realm is empty.
	 */
	public void init(Properties realmProperties)
	throws RealmException
	{
		// A null property value falls back to the default file; a missing or unreadable file gives
		// an empty map here, so init fails with RealmException.
		init(realmProperties.getProperty(REALM_FILE_TOKEN));
		Properties users = readRealm();
		if (users == null || users.size() == 0)
		{
			if (isTracing())
				trace("Realm '" + getRealmName() + "' is empty and therefore unusable");
                  throw  new RealmException();
		}
	}

	/**
	 * Initialize this PSDefaultRealm from the given file.
	 */
	public void init(String realmFileName)	{
		this.realmFile = new File((realmFileName != null) ? realmFileName : DEFAULT_REALM_FILE);
	}

	/**
	 * Return a UserList of users in this realm whose names contain
	 * the specified userFilter, ignoring case.
	 */
	public UserList getUserNames(String userFilter)
	{
		if (isTracing())
			trace("getting user names matching '" + userFilter + "'...");

		Properties users = readRealm();
		// Matching is a substring test on upper-cased names, so filter "ad" matches "Admin" and
		// "Bad"; an empty filter matches every user, which listUsers relies on. A null filter
		// throws NullPointerException here.
		String upperFilter = userFilter.toUpperCase();

		Vector v = new Vector();
		for(Enumeration e = users.keys(); e.hasMoreElements(); )
		{
			String name = (String)e.nextElement();
			if (name.toUpperCase().indexOf(upperFilter) != -1)
			{ 
				v.addElement(name);
			}
		}
		
		if (isTracing())
			trace("returning " + v.size() + " matching users!");

		return new UserList(v, v.size());
	}

	/**
	 * Return true if the given user is in this realm and matches
	 * the given userFilter.  The userFilter is matched case 
	 * insensitively against the user name.
	 */
	public boolean isUserInRealm(String user, String userFilter)
	{
		if (isTracing())
			trace("checking for user  '" + user + "against filter " + userFilter + "'...");

		// match starts true so a null filter skips the filter test; the realm lookup below is an
		// exact, case-sensitive comparison, so user "Admin" with filter "adm" passes the filter
		// but is not found if the file holds "admin".
		boolean match = true;		
		boolean found = false;
		
		if(userFilter != null)
		{
			String upperFilter = userFilter.toUpperCase();
			String upperUser = user.toUpperCase();
			if (upperUser.indexOf(upperFilter) == -1)
			{
				match = false;
			}
		}
	
		if(match)
		{
			Properties users = readRealm();
			for(Enumeration e = users.keys(); e.hasMoreElements(); )
			{
				String name = (String)e.nextElement();
				if (name.equals(user))
				{ 
					found = true;
					break;
				}
			}
		}
					
		if (isTracing())
			trace("user '" + user + "' " + 
				(found ? "" : "not ") +	"found!");

		return found;
	}

	/**
	 * Return true if user names in this realm are 
	 * case sensitive.
	 */
	public boolean isCaseSensitiveRealm() { return CASESENSITIVE; }

	/**
	 * Return the given HttpServletRequest's user if they
	 * have already been authenticated, else null.
	 */
	public String getAuthenticatedUser(HttpServletRequest request)
	{
		// The user name comes from index 1 of the authorization string helper and the password
		// from index 0; with no user name there is nothing to check.
		String userName = getFromHTTPAuthorizationString(request, 1); 
		if(userName == null)
			return null;
			
		Properties users = readRealm();
		String actualPassword = users.getProperty(userName);
		String inputPassword = getFromHTTPAuthorizationString(request, 0);
		// Succeeds only when the stored and supplied passwords both exist and are equal character
		// for character.
		if((actualPassword != null) && 
			(inputPassword != null) && 
			(actualPassword.equals(inputPassword)))			
		{
			if (isTracing())
				trace("user '" + userName + "' was authenticated OK!");
			return userName;
		}

		if (isTracing())
			trace("user '" + userName + "' was not authenticated!");
		return null;
	}

	/**
	 * Return a friendly name for this realm.  Null can not
	 * be returned.
	 */
	public String getRealmName() { return "PSDefaultRealm [" + realmFile.getAbsolutePath() + "]"; }

	/**
	 * Add the given user name and password to this realm
	 */
	public void addUser(String userName, String password)
	{
		// Entries are stored joined by a colon and split at the last colon when read, so a colon
		// in either part is refused; the refusal only prints a message and leaves the file as it
		// was.
		if (userName.indexOf(":") > -1 || password.indexOf(":") > -1)
			System.out.println("PSDefaultRealm <userid> or <password> can not contain a colon (:)");		
		else
		{
			Properties users = readRealm();
			// put replaces any earlier password for the same name, then the whole map is written
			// back.
			users.put(userName, password);
			writeRealm(users);
		}
	}
	
	/**
	 * Remove the given user from this realm.
	 */
	public void removeUser(String userName)
	{
		Properties users = readRealm();
		users.remove(userName);
		writeRealm(users);
	}
	
	/** 
	 * Read all the users in Default Realm into a Properties object
	 */
	public Properties readRealm()
	{
		if (isTracing())
			trace("reading realm...");
		
		Properties prop = new Properties();
		Properties cached = null;
		synchronized (PSDefaultRealm.class)
		{
			// A hit needs the same absolute path and a file time no later than the cached one;
			// only the reference is taken under the lock, the reading happens outside it.
			if (realmFile.getAbsolutePath().equals(cacheFile) && realmFile.lastModified() <= cacheLastModified)
				cached = cacheRealm;
		}
		if (cached != null)
		{
			if (isTracing())
				trace("using the cached realm...");
			// The shared cache object itself is returned, not a copy.
			prop = cached; // may be empty
		}
		else
		{
			// A missing file leaves the map empty and the cache untouched.
			if (realmFile.exists())
			{
				BufferedReader reader = null;		
				try
				{
					if (isTracing())
						trace("reading the realm from the file...");
						
					reader = new BufferedReader(new FileReader(realmFile));
					String line = null;
					while(reader.ready() && (line=reader.readLine()) != null)
					{
						// Each line is Base64-decoded through ISO8859_1 bytes, then read as UTF-8.
						byte[] comboBytes = Base64utils.base64decode(line.getBytes(ISO8859_1));
						String combo = new String(comboBytes, "UTF8"); 
						// Splitting at the last colon keeps earlier colons in the user id: "a:b:c"
						// gives user "a:b" and password "c"; a line with no colon becomes a user
						// with an empty password.
						int pos = combo.lastIndexOf(":");
						String userid = pos != -1 ? combo.substring(0, pos) : combo;
						String password = pos != -1 ? combo.substring(pos+1) : "";
						prop.put (userid, password);
					}
					synchronized (PSDefaultRealm.class)
					{
						// The cache is updated only after the whole file was read; an IOException
						// skips this, so a partly read map is returned but not cached.
						cacheRealm = prop; // may be empty
						cacheLastModified = realmFile.lastModified();
						cacheFile = realmFile.getAbsolutePath();
					}
						
					if (isTracing())
						trace("realm read!");
				}
				catch (IOException ioe)
				{
					StringWriter sw = new StringWriter();
					ioe.printStackTrace(new PrintWriter(sw));
							
					if (isTracing())
						trace("error reading realm file: " + sw.toString());
				}
				finally
				{
					try{if (reader != null) reader.close();} catch (Exception e) {}
				}
					
			} // end of if (realmFile.exists())		
		} // end of else
		return prop;
	} // end of readRealm()
	
	/**
	 * FileWriter truncates the file, so the map passed in becomes the complete new content,
	 * written with the reverse of readRealm's encoding; IO errors are only traced and the caller
	 * is not told.
	 */
	public void writeRealm(Properties prop)
	{
		if (isTracing())
			trace("writing realm...");
			
		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new FileWriter(realmFile));
			for(Enumeration e = prop.keys(); e.hasMoreElements(); )
			{
				String userid = (String)e.nextElement();
				String password = prop.getProperty(userid);
				String combo = userid + ":" + password;
				byte[] comboBytes = Base64utils.base64encode(combo.getBytes("UTF8"));
				writer.write(new String(comboBytes, ISO8859_1));
				writer.newLine();					
			}			
			if (isTracing())
				trace("realm written!");
		}
		catch (IOException ioe)
		{
			StringWriter sw = new StringWriter();
			ioe.printStackTrace(new PrintWriter(sw));
					
			if (isTracing())
				trace("error writing realm file: " + sw.toString());
		}
		finally
		{
			try{if (writer != null) writer.close();} catch (Exception e) {}
		}		
	} // end of writeRealm(Properties prop)

	public static void main(String[] args)
	{
		// Arguments are the realm file name then a command matched without regard to case; add
		// needs exactly four arguments, remove three, and any other shape prints usage.
		if (args.length <= 1)
		{
			showUsage();
			return;
		}

		String realmFileName = args[0];
		String command = args[1];
		if (command.equalsIgnoreCase("ADD"))
		{
			if (args.length != 4)
			{
				showUsage();
				return;
			}
			addUser(realmFileName, args[2], args[3]);
		}
		else if (command.equalsIgnoreCase("REMOVE"))
		{
			if (args.length != 3)
			{
				showUsage();
				return;
			}
			removeUser(realmFileName, args[2]);
		}
		else if (command.equalsIgnoreCase("LIST"))
		{
			listUsers(realmFileName);
		}
		else
		{
			showUsage();
		}
	}


	private static void showUsage()
	{
		System.out.println("usage:  PSDefaultRealm <realmFileName> [ add <userid> <password> ] | ");
		System.out.println("                                       [ remove <userid> ] | ");
		System.out.println("                                       [ list ]");
		return;
	}

	private static void listUsers(String realmFile)
	{
		PSDefaultRealm realm = new PSDefaultRealm();
		realm.init(realmFile);
		// The empty filter lists every user, numbered from 1 in the map's enumeration order.
		UserList v = realm.getUserNames("");
		for (int i=0; i< v.size(); i++)
		{
			System.out.println("" + (i + 1) + ": " + "'" + v.elementAt(i) + "'");
		}
	}
	
	private static void addUser(String realmFile, String user, String password)
	{
		PSDefaultRealm realm = new PSDefaultRealm();
		realm.init(realmFile);
		realm.addUser(user, password);
	}
	
	private static void removeUser(String realmFile, String user)
	{
		PSDefaultRealm realm = new PSDefaultRealm();
		realm.init(realmFile);
		realm.removeUser(user);
	}
}
