/*
 * Parses a start or stop command line, reads a password from standard input, and sends a START or
 * STOP command to a payment server at a given host and port, exiting with 0 on success and 1
 * otherwise. main walks the options with a small state machine, asks for the password with
 * getPasswordFromStdIn, then hands off to startPM or stopPM. Both of those go through issueCommand
 * and map the response return codes to messages from the resource bundle. While input is awaited,
 * an instance of this class runs on its own thread and redraws the prompt until indicateStop
 * clears it.
 */
package com.ibm.etill.framework;

import com.ibm.etill.framework.admin.PSNewUtil;
import com.ibm.etill.framework.clientapi.Base64utils;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerClientException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Command line utility that starts or stops the Payment Manager.
 */
public class InitPM implements PaymentCommandConstants,
							   PaymentAPIConstants,
							   Runnable	{

	private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String LANG = Locale.getDefault().getLanguage();
	private static final String PLATFORM = System.getProperty("os.name");
	private static final String COMPONENT = "MultiPaymentFramework";

	/**
	 * Each value-taking flag sets the state that says which field the next argument fills, and the
	 * state returns to S_RESET once that value is used.
	 */
	private static final int S_RESET=0;            // Begin state.
	private static final int S_WASUID=1;           // Processing potential argument to WasUserID.
	private static final int S_WASPW=2;            // Processing potential argument to WasPassword.
	private static final int S_PMHOST=3;		   // Processing potential argument to PM hostname.
	private static final int S_PMPORT=4;           // Processing potential argument to PM port number.

	private static ResourceBundle bundle;
	/**
	 * One reader is shared by all prompts, so input buffered by one readLine is still available to
	 * the next call.
	 */
	private static BufferedReader stdin = new BufferedReader (new InputStreamReader (System.in));
	/**
	 * Set once standard input is exhausted, so that main's prompt loop stops asking instead of
	 * spinning on repeated nulls.
	 */
	private static boolean endOfInput = false;
	/**
	 * Text that the prompt thread redraws; null tells run to finish.
	 */
	private String prompt;

	public static void main( String[] args ) {
		boolean success = false;
		// Must be loaded before any prompt or message, because getPasswordFromStdIn and println
		// both read this static field.
		bundle = ResourceBundle.getBundle("PMFramework");
		
		// Only the first argument selects the action, in any letter case; all options are read
		// from index 1 on.
		if ( args.length == 0 ||
			!(args[0].equalsIgnoreCase("start") ||
			  args[0].equalsIgnoreCase("stop")) ) {
			System.err.println("usage: java com.ibm.etill.framework.InitPM  ( start | stop )");
			System.err.println("                                            [ -changepassword ]");
			System.err.println("                                            [ -wasuid <userid> ]");
			System.err.println("                                            [ -waspw <password> ]");
			System.err.println("                                            [ -pmhost <hostname> ]");
			System.err.println("                                            [ -pmport <port> ]");
			System.exit(1);
		}

		boolean changepw = false;
		String password = null;
		String newpassword = null;
		String wasuserid = null;
		String waspassword = null;
		String pmhost = "localhost";
		// Defaults used when -pmhost or -pmport is absent.
		int pmport = 80;

		int state = S_RESET;
		// Example: "start -pmhost h1 -pmport 8080" sets S_PMHOST at -pmhost, stores h1 and resets,
		// then stores 8080 in pmport the same way. A value with no flag before it is seen in
		// S_RESET, which no case matches, so it is ignored.
		for (int i=1; i<args.length; i++) {
			if (args[i].equalsIgnoreCase("-WASUID")) {
				state = S_WASUID;
				continue;
			} else if (args[i].equalsIgnoreCase("-WASPW")) {
				state = S_WASPW;
				continue;
			} else if (args[i].equalsIgnoreCase("-PMHOST")) {
				state = S_PMHOST;
				continue;
			} else if (args[i].equalsIgnoreCase("-PMPORT")) {
				state = S_PMPORT;
				continue;
			} else if (args[i].equalsIgnoreCase("-CHANGEPASSWORD")) {
				changepw = true;
				state = S_RESET;
				continue;
			} else if ( args[i].equalsIgnoreCase("-PIP") ) {
				// -PIP is handled at once and ends the program, so options after it are not
				// applied; the argument that follows it, if there is one, is the value encoded.
				encodePIP(i+1 < args.length ? args[i+1] : null);
				System.exit(0);
			}

			switch(state) {
			case S_WASUID:
				wasuserid = args[i];
				state = S_RESET;
				break;
			case S_WASPW:
				waspassword = args[i];
				state = S_RESET;
				break;
			case S_PMHOST:
				pmhost = args[i];
				state = S_RESET;
				break;
			case S_PMPORT:
				try {
					// A non-numeric port leaves pmport at its previous value, which is 80 unless
					// an earlier -pmport set it.
					pmport = Integer.parseInt(args[i]);
				} catch(NumberFormatException numex) { }
				state = S_RESET;
				break;
			}
		}

		// Asks again until a non-blank password is entered; a blank line yields null and repeats
		// the prompt. At end of input the tool exits with 1.
		while ( password == null && !endOfInput ) {
			password = getPasswordFromStdIn(changepw?"0829":"0827");
		}
		if ( password == null ) {
			System.exit(1);
		}

		if ( args[0].equalsIgnoreCase("START") ) {
			if (changepw) {
				// A blank or missing new password cancels the change, and startPM then sends no
				// NEWPASSWORD entry.
				newpassword = getPasswordFromStdIn("0828");
				if (newpassword == null) {
					changepw = false;
				}
			}
			success = startPM(password, newpassword, wasuserid, waspassword, pmhost, pmport);
		} else {
			// The usage check above ensures that any first argument other than start is stop.
			success = stopPM(password, wasuserid, waspassword, pmhost, pmport);
		}

		if (success) {
			System.exit(0);
		} else {
			System.exit(1);
		}
	}

	/**
	 * Sends START with the password and, when given, a new one, and returns true only for primary
	 * return code 0. Some primary and secondary code pairs have their own messages, and any other
	 * pair is shown as numbers in message 0821. A null response has already been reported by
	 * issueCommand, so nothing more is printed and false is returned.
	 */
	public static boolean startPM(String password, String newpassword,
								  String wasuserid, String waspassword,
								  String pmhost, int pmport) {
		boolean success = false;
		Hashtable pairs = new Hashtable();
		pairs.put("PASSWORD", password);
		if (newpassword != null)
			pairs.put("NEWPASSWORD", newpassword);

		PaymentServerResponse response = issueCommand("START", pairs,
													  wasuserid, waspassword,
													  pmhost, pmport);
		if (response != null)
			if (response.getPrimaryRC() == 0) {
				println("0702");
				success = true;
			} else if (response.getPrimaryRC() == 50 && 
					   response.getSecondaryRC() == 512) {
				println("0818");
			} else if (response.getPrimaryRC() == 7 && 
					   response.getSecondaryRC() == 515) {
				println("0818");
			} else if (response.getPrimaryRC() == 56 && 
					   response.getSecondaryRC() == 632) {
				println("0826");
			} else {
					// The two codes become the message arguments, so the unexpected pair is shown
					// to the user.
					Object objs[] = {new Short(response.getPrimaryRC()), 
								     new Short(response.getSecondaryRC())};
					println("0821", objs);
			}
		return success;
	}

	/**
	 * Same pattern as startPM with STOP and only the current password; success still requires
	 * primary code 0, and unmatched code pairs go to message 0822.
	 */
	public static boolean stopPM(String password, 
								 String wasuserid, String waspassword,
								 String pmhost, int pmport) {
		boolean success = false;
		Hashtable pairs = new Hashtable();
		pairs.put("PASSWORD", password);

		PaymentServerResponse response = issueCommand("STOP", pairs,
													  wasuserid, waspassword,
													  pmhost, pmport);
		if (response != null)
			if (response.getPrimaryRC() == 0) {
				println("0703");
				success = true;
			} else if (response.getPrimaryRC() == 50 && 
					   response.getSecondaryRC() == 600) {
				println("0830");
			} else if (response.getPrimaryRC() == 7 && 
					   response.getSecondaryRC() == 515) {
				println("0818");
			} else {
					Object objs[] = {new Short(response.getPrimaryRC()), 
								     new Short(response.getSecondaryRC())};
					println("0822", objs);
			}
		return success;
	}

	/**
	 * Opens a client for the host and port, sends the command with the name/value pairs and the
	 * wasuserid and waspassword credentials, and returns the response. Each client exception is
	 * reported here and leaves the result null, so callers only need to test for null. The client
	 * is closed in finally whether or not the call succeeded, and a failure to close is ignored.
	 */
	public static PaymentServerResponse issueCommand(String command, Hashtable pairs,
											  String wasuserid, String waspassword,
											  String pmhost, int pmport) {
		boolean success = false;
		PaymentServerClient server  = null;
		PaymentServerResponse response = null;

		try {
			server = new PaymentServerClient("include/IBMPaymentServer.dtd",
										     pmhost, pmport);
			response = server.issueCommand(command, pairs, wasuserid, waspassword);
		} catch ( PaymentServerAuthorizationException paex ) {
			Object objs[] = {wasuserid};
			println("0620", objs);
		} catch ( PaymentServerCommunicationException pcex ) {
			Object objs[] = {pmhost, new Integer(pmport)};
			println("0819", objs);
		} catch ( PaymentServerClientException pcex ) {
			System.err.println(pcex.toString());
			pcex.printStackTrace();
		} finally {
			if (server != null)
				try {
					server.close();
				} catch(IOException ioex) { }
		}

		return response;
	}

	private static void println(String msgCode) {
		println(msgCode, null);
	}

	/**
	 * Waits for the user to type something followed by a return.
	 * If the user just presses return (i.e. you read a blank line)
	 * then this is used to return null.
	 */
	public static String getPasswordFromStdIn(String promptCode) {
		
		String line = null;
		String prompt = bundle.getString(promptCode);

		try {
			/*
			 * Fire off a prompt displayer thread.
			 */
			InitPM promptDisplayer  = new InitPM(prompt);
			// The prompt thread keeps redrawing while this thread blocks in readLine; each normal
			// return path calls indicateStop so that thread ends.
			Thread promptDisplayerThread = new Thread(promptDisplayer);
			promptDisplayerThread.start();

			/*
			 * Now really read the STDIN to get the password.
			 */
			// A null from readLine at end of input is recorded so that callers stop asking; the
			// method then returns null, the same result as a blank line.
			String read = stdin.readLine();
			if ( read == null ) {
				endOfInput = true;
				promptDisplayer.indicateStop();
				return null;
			}
			// Surrounding spaces are removed, so a line made only of spaces counts as blank.
			line = read.trim();
			if ( line.equals("") ) {
				promptDisplayer.indicateStop();
				return null;
			}

			/*
			 * Tell the prompt thread to go away.
			 */
			promptDisplayer.indicateStop();
		} catch ( Exception xx ) {
			System.err.println("**Exception thrown reading STDIN**");
			xx.printStackTrace();
		}
		return line;
	}

	/***
	 * Constructs the prompt displayer somewhat funkily so it can
	 * blank out the rest of the line (in case the prompt was variable length).
	 */
	private InitPM(String prompt) {
		// The carriage return moves the cursor to the start of the line so each redraw overwrites
		// the last one; three spaces clear leftover characters, and the two backspaces leave the
		// cursor one space after the prompt.
		this.prompt = "\r" + prompt + "   \b\b";
	}

	/**
	 * Displays (and re-displays) the prompt at regular intervals
	 * until told to stop.
	 */
	public void run( ) {
		// Redraws about every 10 milliseconds; the field is read on each pass, so a stop from
		// indicateStop takes effect on a later check.
		while ( prompt != null ) {
			display(prompt);
			try { Thread.sleep(10); } catch (Exception xx) { }			
		}
	}

	/**
	 * Tells the prompt thread to go away.
	 */
	public void indicateStop( ) {
		prompt = null;
	}

	/**
	 * Formats a message from the resource bundle and displays it.
	 */
	private static void println(String msgCode, Object[] args) {
		String bundleText = bundle.getString( msgCode );
		String text = "**Unknown message code: " + msgCode + "**";
		if (bundleText != null)
			text = MessageFormat.format(bundleText, args );
		// The code is shown with a CEPFW prefix, so code 0702 prints as "CEPFW0702: " followed by
		// the formatted text and a line separator.
		display("CEPFW" + msgCode + ": " + text + LINE_SEPARATOR);
	}

	/**
	 * Maps a language code to the byte encoding used for console output on Windows; a language
	 * with no entry uses plain print.
	 */
	private static Properties codepages = new Properties();
	static {
			codepages.put("fr", "Cp850");
			codepages.put("de", "Cp850");
			codepages.put("it", "Cp850");
			codepages.put("es", "Cp850");
			codepages.put("pt", "Cp850");
			codepages.put("nl", "Cp850");
	}

	/**
	 * Writes a message to the console, using the console code page on Windows
	 * where one is configured for the current language.
	 */
	private static void display(String text) {
		String codepage = codepages.getProperty(LANG);
		// On Windows with a mapped language, the text is encoded to that code page and written as
		// raw bytes, with print as the fallback on IOException. Output is flushed on every path so
		// a prompt without a line end appears at once.
		if (PLATFORM.startsWith("Windows") && codepage!=null) {
			try {
				System.out.write(text.getBytes(codepage));
			} catch (IOException ioe) {
				System.out.print(text);
			}
		} else {
			System.out.print(text);
		}
		System.out.flush();
	}

	/**
	 * Encrypts the given value with PSNewUtil, Base64-encodes the UTF-8 bytes of the result, and
	 * prints it to standard error as a wpm.pip line. A missing argument or a failed encryption
	 * prints an error and returns; an encryption exception goes to the trace only when tracing is
	 * on.
	 */
	private static void encodePIP(String pip) {
		if ( pip == null ) {
			System.err.println("***Error.  You did not correctly enter a pip.***");
			return;
		}

		// The encryption key is the component name reversed.
		char OSName[] = new char[COMPONENT.length()];
		for ( int xx = 0; xx < COMPONENT.length(); xx++ ) {
			OSName[xx] = COMPONENT.charAt(COMPONENT.length() - 1 - xx);
		}
		String platformName = new String(OSName);

		try {
			String language = null;
			try { 
				PSNewUtil util = new PSNewUtil(platformName);
				language = util.encrypt(pip);
			} catch ( Exception xx ) {
				StringWriter sw = new StringWriter();
				xx.printStackTrace(new PrintWriter(sw));
				if ( Trace.isAnyoneTracing() ) {
					Trace.traceErrorOccurred("MPF", "Error occurred: "+sw.toString());
				}
			}

			if ( language == null ) {
				System.err.println("***Error.  Something bad happened.***");
				return;
			}

			byte pipBytes[] = Base64utils.base64encode(language.getBytes("UTF8"));
			// Base64 output is ASCII, so ISO8859_1 maps each byte to one character unchanged.
			String pipValue = new String(pipBytes, "ISO8859_1");
			System.err.println("wpm.pip = "+pipValue);
		} catch ( SecurityException se ) {
			StringWriter sw = new StringWriter();
			se.printStackTrace(new PrintWriter(sw));
			System.err.println("***Security error while storing pip in system properties: "+sw.toString());
		} catch ( UnsupportedEncodingException uee ) {
			StringWriter sw = new StringWriter();
			uee.printStackTrace(new PrintWriter(sw));
			System.err.println("***Encoding error while storing pip in system properties: "+sw.toString());
		}
	}
}
