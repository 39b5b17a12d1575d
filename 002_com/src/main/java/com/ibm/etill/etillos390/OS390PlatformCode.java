/*
 * Adapts the shared platform layer to OS/390. It loads a native library and sends console and
 * SYSPRINT output through the OS390 helper. It turns comma-separated operator command strings into
 * cassette start and stop, JDBC, query, acquirer takeover and trace actions. It shuts cassettes
 * down by draining work queues, waiting for tracked threads and protocol threads, and closing com
 * points. Static fields are shared by every instance: the helper, the connection and active-thread
 * lists, the host name, the shutdown time limit, the GUI sysplex record and the com point status
 * table. Most of them are assigned only in the constructor, so it must run before any other method
 * uses them.
 */
package com.ibm.etill.etillos390;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.cassette.APIResponse;
import com.ibm.etill.cassette.Cassette;
import com.ibm.etill.cassette.TraceRequest;
import com.ibm.etill.config.CassetteProfile;
import com.ibm.etill.config.PaymentSystemProfile;
import com.ibm.etill.gui.ETillDatabase;
import com.ibm.etill.io.ComPoint;
import com.ibm.etill.io.FrameworkDataStream;
import com.ibm.etill.io.ServerSocketComPoint;
import com.ibm.etill.log.ETillCassetteException;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.MessageRCBundle;
import com.ibm.etill.log.ResourceBundleItem;
import com.ibm.etill.log.ResourceBundleList;
import com.ibm.etill.log.Trace;
import com.ibm.etill.log.Version;
import com.ibm.etill.payapi.Batch;
import com.ibm.etill.payapi.BatchKey;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.payapi.OrderKey;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.setcassette.SETMerchant;
import com.ibm.etill.setcassette.acquirer.AcquirerOperation;
import com.ibm.etill.setcassette.acquirer.AcquirerPendingWorkItem;
import com.ibm.etill.setcassette.acquirer.AcquirerWorkItem;
import com.ibm.etill.setcassette.acquirer.SETAcquirer;
import com.ibm.etill.setcassette.comm.SETPayInitServerComPoint;
import com.ibm.etill.setcassette.config.AcquirerProfile;
import com.ibm.etill.setcassette.config.ConstAcquirerProfile;
import com.ibm.etill.setcassette.transaction.DatabasePruneWorkItem;
import com.ibm.etill.setcassette.transaction.SETBatch;
import com.ibm.etill.setcassette.transaction.SETOrder;
import com.ibm.etill.setcassette.transaction.SETWorkItem;
import com.ibm.etill.supervisor.ServiceThread;
import com.ibm.etill.supervisor.Supervisor;
import com.ibm.etill.supervisor.TimeableTransaction;
import com.ibm.etill.supervisor.WorkItem;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Platform hooks called through PlatformCode; myGetUCText reaches back through
 * PlatformCode.getMyPlatform(), so the message-number rewrite used there is whichever platform is
 * registered.
 */
public class OS390PlatformCode extends PlatformCode {
	/**
	 * OS/390 Platform specific behavior for eTill.
	 * 
	 * @see PlatformCode
	 */

	// Constant parameters for the Operator Interface
	protected final static String CMD_ABOUT = "ABOUT          ";

	/**
	 * Parameter name sent just before the API version text in the BECOME frame; as with CMD_ABOUT,
	 * its padded length is counted in the length prefix.
	 */
	protected final static String PARAM_APIVERSION = "ETAPIVERSION    ";

	// Database field names
	public final static String DBF_ADMINAPIPORT = "AdminAPIPort";

	// Database table names
	public final static String DBT_ETILLCONFIG	= "ETILLCONFIG";

	/**
	 * Set to true by mySetMultiContext when the database reports multiple-transaction support;
	 * nothing in this class sets it back to false.
	 */
	private static boolean multiContext=false;
	/**
	 * Native helper built by the constructor and handed out by getOS390; all console and DD output
	 * goes through it.
	 */
	private static OS390 os390 = null;

	/**
	 * Pool of JDBC connections; STARTCASSETTE ALL, STOPCASSETTE ALL and RESETJDBC reset it so the
	 * connections are allocated again.
	 */
	private static ConnectionList connectionList = null;
	/**
	 * Payment system names recorded per running thread by mySetActiveThread; checkThreads scans it
	 * during cassette shutdown.
	 */
	private static ThreadList activeThreads = null;
	/**
	 * Fully resolved name of this host, or null if the constructor's lookup threw
	 * UnknownHostException.
	 */
	private static String hostName = null;
	/**
	 * Milliseconds quiesceThreads waits for a cassette's active threads; myShutdownCassette sets
	 * it before each wait.
	 */
	private static long timelimit;
	/**
	 * Handle returned by openDD for SYSPRINT; the output methods skip the DD write when it is 0.
	 */
	private static int sysprint;
	private static boolean ignoreSocketException=false;

        // GUI Strings
        private static final String ACTION = "ACTION";
        private static final String ACTION_READ  = "View/Update";
        private static final String ACTION_UPDATE  = "UPDATE";
        private static final String ACTION_CREATE  = "Create";
        private static final String ACTION_ADD  = "ADD";
        private static final String ACTION_DELETE  = "Delete";
        private static final String ACTION_DELETE2  = "DELETE2";
        /**
         * Sysplex configuration record for the GUI; null until mySysplexSetupForGUI runs. The
         * getters return defaults while it is null, but the setters and myUpdateSysplex use it
         * directly, so setup must come first.
         */
        private static Sysplex eSysplex=null;
        /**
         * ComPointStatusElement entries matched by object identity; initial capacity 30, growing
         * by one slot at a time.
         */
        private static Vector comPointStatus=new Vector(30,1);
               
	/**
	 * Joined with release and a fixed service digit by myGetVersionString.
	 */
	public static final String version	= "3";
	public static final String release	= "1";
	public static final String serviceLevel	= "1";

	private static String Copyright() {
		return " (c) Copyright IBM Corporation 1997, 1998.";
	}

	/**
	 * Holds the reply to the BECOME probe: two return-code shorts and an optional response body.
	 */
	protected class ReturnCodes {
		public short primaryRC;
		public short secondaryRC;
		public byte[] response;
	}  // ReturnCodes

	/**
	 * The order of steps matters: the helper object is created, then the native library is loaded,
	 * and only then is the helper first used, through openDD on SYSPRINT.
	 */
	public OS390PlatformCode() {
		super();
		os390 = new OS390();
		connectionList = new ConnectionList();
		activeThreads = new ThreadList();
		System.loadLibrary("os390");
		try{
			// Resolves the local host to its address and then back to a name, so hostName is the
			// name found by reverse lookup; a failure is swallowed and leaves hostName null.
			hostName = InetAddress.getByName(
				InetAddress.getLocalHost().getHostAddress()).getHostName();
		} catch(UnknownHostException e){
		}
		sysprint = os390.openDD("DD:SYSPRINT");
	}

	/**
	 * Builds the text for a message number from the component's resource bundle, always with the
	 * en_US locale, rewrites the message number, fills in the arguments and uppercases the result.
	 * For example, bundle prefix CEP, number 0735 and text "n found" give "CEP0735: n found",
	 * which becomes "COT0735: N FOUND".
	 */
	private String myGetUCText (int component, String messageNumber, Vector vArgs) {
		ResourceBundleItem rbItem;
		ResourceBundle uc = null;
		Locale locale;
		String text;

		locale = new Locale("en", "US");

		try {
			rbItem = ResourceBundleList.retrieveResourceBundleItem(component);
			uc = ResourceBundle.getBundle(rbItem.getBundleName(), locale);
			text = rbItem.getMessagePrefix() + messageNumber + ": " + uc.getString(messageNumber);
		}
		catch (MissingResourceException e) {
			// A missing bundle or key returns only the rewritten message number with a fixed note,
			// uppercased; the arguments are not applied.
			return (PlatformCode.getMyPlatform().myMessageNumber(messageNumber) + ": No resource bundle defined").toUpperCase();
		}

		text = PlatformCode.getMyPlatform().myMessageNumber(text);

		if (vArgs != null) {
			for (int i = 0; i < vArgs.size(); i++) {
				// Changes the caller's vector in place: null entries become "???" and every entry
				// is cast to String and trimmed before formatting.
				if (vArgs.elementAt(i) == null) {
					vArgs.setElementAt("???", i);
				}
				vArgs.setElementAt(((String) vArgs.elementAt(i)).trim(), i);
			}
			Object[] messageArguments = null;
			messageArguments = new Object[vArgs.size()];
			vArgs.copyInto(messageArguments);			
			try {
				// If MessageFormat rejects the pattern, the error is printed and the unformatted
				// text is still uppercased and returned.
				text = MessageFormat.format(text, messageArguments);
			}
			catch (IllegalArgumentException e) {
				System.out.println(text + " failed to format: " + e);
			}
		} 
		
		return text.toUpperCase();
	} // myGetUCText

	public static OS390 getOS390() {
		return os390;
	}

	/**
	 * The console gets bundle text built by myGetUCText only when the default locale is both
	 * country JP and language JA; otherwise it gets the given text. The SYSPRINT copy is always
	 * the given text.
	 */
	public void myWriteToStdout(int component, String text, String mnm, Vector vArgs) {
		Locale locale = null;
		String outMsg;

		locale = Locale.getDefault();
		outMsg = text;
		// Both tests must match; a JA language with a country other than JP keeps the given text.
		if (locale.getCountry().equalsIgnoreCase("JP") &&
			locale.getLanguage().equalsIgnoreCase("JA")) {
			outMsg = myGetUCText(component,mnm,vArgs);
		}
		os390.sendConsoleMessage(outMsg);
		if (sysprint !=0) {
			os390.writeDD(text,sysprint);
		}
	} // myWriteToStdout - 4 parm signature

	/**
	 * Same as the four-argument form but with no message arguments, so the bundle text is not put
	 * through MessageFormat.
	 */
	public void myWriteToStdout(int component, String text, String mnm) {
		Locale locale = null;
		String outMsg;

		locale = Locale.getDefault();
		outMsg = text;
		if (locale.getCountry().equalsIgnoreCase("JP") &&
			locale.getLanguage().equalsIgnoreCase("JA")) {
			outMsg = myGetUCText(component,mnm, null);
		}
		os390.sendConsoleMessage(outMsg);
		if (sysprint !=0) {
			os390.writeDD(text,sysprint);
		}
	} // myWriteToStdout - 3 parm signature

	/**
	 * Replaces everything up to and including the first "CEP" with "COT" and keeps the rest:
	 * "CEP0459" becomes "COT0459", "XCEP12" becomes "COT12", and "0459" is returned unchanged.
	 */
	public String myMessageNumber (String messageNumber) {
		if (messageNumber.indexOf("CEP") == -1)
			return messageNumber;
		else
			return "COT" + messageNumber.substring(messageNumber.indexOf("CEP")+3);
	}

	/**
	 * In a sysplex the shared sysplex host name is used instead of this host's name.
	 */
	public String myGetDomainName() {
		if(Sysplex.isSysplex())	{
			return(Sysplex.getSysplexHostName());
		}
		return (hostName);
	}
	
	/**
	 * Deletes the local profile record and returns true whatever the delete did.
	 */
	public boolean myDeleteMerchant (String pRecordName) {
		PaymentSystemProfile.deleteLocalRecord(pRecordName);
		return true;
	}
	
	public boolean myGetMultiContext() {
		return multiContext;
	}
	
	/**
	 * Only a positive answer changes the flag; a negative answer or any exception from the
	 * metadata call leaves it as it was.
	 */
	public void mySetMultiContext(DatabaseMetaData metaData) {
		try{	
			if (!metaData.supportsMultipleTransactions()) {
				return;
			}

			multiContext = true;
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Opens dir + logFile (concatenated directly, so dir must end with a separator) for overwrite,
	 * not append, and encodes with the Cp1047 charset. An IOException is logged with message 0728
	 * and rethrown.
	 */
	public Writer getTraceWriter (final String dir, final String logFile) throws Exception {
		super.verifyLogFile(dir, logFile);
		try {
			FileOutputStream fileoutputstream = new FileOutputStream(dir + logFile, false);
			return new BufferedWriter(new OutputStreamWriter(fileoutputstream, "Cp1047"));
		} catch (IOException ioe) {
			ErrorLog.logError(ETill.RB_ID, "0728", ioe, dir + logFile);
			throw ioe;
		}
	}
	
	public void myVersion()	{
		Locale	locale	= Locale.getDefault();
		// Prints the driver string only when neither the country is JP nor the language is JA.
		// This is a different test from myWriteToStdout, which needs both to switch text.
		if (!locale.getCountry().equalsIgnoreCase("JP") && !locale.getLanguage().equalsIgnoreCase("JA")) {
			myWriteToStdout(0, Version.getProductNameString() + " Driver COT990319COMP/SET sdk9902231.2", "0000");
		}
	}
	
	/**
	 * Returns false when COMMAND is missing or is not OPERCOMMAND, or when a command token or
	 * trace operand is not recognised. Otherwise it returns true with rcStruct at 0/1 unless a
	 * step stores a failure code (14, 15, 21 or 22 with secondary 1). Each comma-separated token
	 * is dispatched in turn, and a command takes its operands from the tokens after it.
	 */
	public boolean myAdminCommandProcessor(Hashtable operatorParameters, ReturnCodeStructure rcStruct) {
		int index			= 0;
		Cassette cassette		= null;

		ETillArchive os390Archive = null;
		boolean ret = true;
		rcStruct.setPrimaryRC((short)0);
		rcStruct.setSecondaryRC((short)1);

		String command = (String)operatorParameters.get("COMMAND");

		String line = null;
		ReturnCodes rcstruct = null;
		if(Trace.tracing()){
			Trace.trace("OS390PlatformCode.java: command is " + command);
		}

		if (command != null) {
			if (command.trim().equalsIgnoreCase("OPERCOMMAND")) {

				// get all of the parameters for this operator
				//  command
				try{
					// The key is blank-padded and its value must be a byte array decoded as
					// ISO-8859-1; a missing or wrong-typed value gives a null line, which skips
					// all processing and still returns true.
					line = new String((byte[])operatorParameters.get("CMDSTRING       "), "8859_1");
				} catch (Exception e) {
					line = null;
				}
				if (line != null) {
					if (Trace.tracing()) {
						Trace.trace("OS390PlatformCode.java: in myAdminCommandProcessor," + 
							" parameter is " + line.trim());
					}
					// For example, "STOPCASSETTE,SET,STARTCASSETTE,ALL" stops SET and then
					// restarts everything. STARTCASSETTE, STOPCASSETTE, BECOME and CASSETTETRACE
					// are matched ignoring case; RESETJDBC, TESTJDBC, SETURL and QUERYCASSETTE
					// must be exact uppercase.
					StringTokenizer st = new StringTokenizer (line.trim(), ",");
					while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.trim().equalsIgnoreCase("STARTCASSETTE")) {
						if (Trace.tracing()) {
							Trace.trace("Command is STARTCASSETTE");
						}
						if (st.hasMoreTokens())  {
							token = st.nextToken();
							try {
								// The operand is not trimmed, so " ALL" with a leading blank is
								// treated as a cassette name.
								if (token.equalsIgnoreCase("ALL") ) {
									// Reset JDBC connections so that they will be reallocated.
									connectionList.resetConnections();
									try {
										Trace.trace("calling systemStart");
										Supervisor.systemStart();
									} catch ( Exception startException) {
										rcStruct.setPrimaryRC((short)15);
										rcStruct.setSecondaryRC((short)1);
									}
								}
								else {
					
									try {
										// A lookup that throws is handled the same way as a
										// cassette that is not running.
										cassette = Supervisor.cassette(token);
									} catch (Exception E) {
								
									}
									if (cassette == null) {
										Vector arguments = null;
										CassetteProfile sysconf = null;
									
										if (Trace.tracing()) {
											Trace.trace("OS390PlatformCode.java: starting Cassette " +
												token);
										}
										// Profiles are reloaded from the database so a cassette
										// configured after startup can still be found by name.
										CassetteProfile.retrieveConfigRecords();
										PaymentSystemProfile.retrieveConfigRecords();
										boolean cassetteFound = false;
										Enumeration cassettes = CassetteProfile.getConfigRecords();
										while (cassettes.hasMoreElements()) {
											sysconf = ((CassetteProfile)cassettes.nextElement());
											// The name match is case-sensitive, unlike the command
											// keywords.
											if (token.equals(sysconf.getPaymentSystemName())) {
												cassetteFound = true;
												break;
											}
										}
										if (cassetteFound) {
											Supervisor.setupCassette(sysconf, arguments);
											Supervisor.cassette(token).start();
										}	
										else {
											rcStruct.setPrimaryRC((short)15);
											rcStruct.setSecondaryRC((short)1);
										}
									} else {
										if (Trace.tracing()) {
											Trace.trace("OS390PlatformCode.java: restarting Cassette " + token);
										}
										// A cassette the Supervisor already holds is just started
										// again, without reading its profile.
										Supervisor.cassette(token).start();
									}
								}
							} catch(Exception E1) {
							rcStruct.setPrimaryRC((short)15);
							rcStruct.setSecondaryRC((short)1);
							}
						}
					
					} else if (token.trim().equalsIgnoreCase("STOPCASSETTE")) {
					// Shutdown a cassette
						if (Trace.tracing())
							Trace.trace("command is STOPCASSETTE");
						if (st.hasMoreTokens()) {
							try {
								token = st.nextToken();
							
								// ALL resets the connection pool and shuts down the whole system
								// instead of one cassette.
								if (token.equalsIgnoreCase("ALL")) {
									if (Trace.tracing())
										Trace.trace("shutting down the system");
                                			                        connectionList.resetConnections();
									Supervisor.systemShutdown();
								} else {
							
									if ((Supervisor.cassette(token)) != null) {
										if (Trace.tracing()) {
											Trace.trace("stopping cassette " + token);	
										}
										Supervisor.cassette(token).shutdown();
									} else {			
									myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("CEPxxxx", null),  "xxxx");
										rcStruct.setPrimaryRC((short)15);
										rcStruct.setSecondaryRC((short)1);
									}
								}
							} catch(Exception E) {
								rcStruct.setPrimaryRC((short)15);
								rcStruct.setSecondaryRC((short)1);
							}
						}
					} else if (token.trim().equals("RESETJDBC")){
                                                connectionList.resetConnections();
					} else if (token.trim().equals("TESTJDBC")) {
						// Opening a connection with the archive's URL and properties is the test
						// itself; success prints a message and failure reports message 0459 with
						// the exception and stores 14/1.
						try {
							//   see if the connection can be
							//   made 
							DriverManager.getConnection(ETillArchive.geteTillDatabasejdbcURL(),
								ETillArchive.getConnectionProperties());
							myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("CEPxxxx", null), "xxxx");
						} catch (Exception excpt) {
							Vector arguments = new Vector();
							arguments.addElement(excpt);
							myWriteToStdout(ETill.RB_ID,
							MessageRCBundle.lookupMessage("0459", arguments), "0459", arguments);
							rcStruct.setPrimaryRC((short)14);
							rcStruct.setSecondaryRC((short)1);
						}
					} else if (token.trim().equals("SETURL")) {
					} else if (token.trim().equals("QUERYCASSETTE")) {
						// The installed list and the active list are printed separately, each with
						// its own heading or its own "none" message.
						Enumeration cassettes = Supervisor.installedCassettes();
						if (cassettes.hasMoreElements()) {
							myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("0735", null), "0735");
							while (cassettes.hasMoreElements()) {
								// Elements of installedCassettes are read as CassetteProfile
								// objects, while those of activeCassettes are read as Cassette
								// objects.
								CassetteProfile theCassette = (CassetteProfile)cassettes.nextElement();
								Vector arguments = new Vector();
								arguments.addElement(theCassette.getPaymentSystemName());
								myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("0732", arguments), "0732", arguments);
							}
						} else {
							myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("0733", null), "0733");
						}
			                        cassettes = Supervisor.activeCassettes();
                        			if (cassettes.hasMoreElements()){
							myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("0736", null), "0736");
							while (cassettes.hasMoreElements()) {
								cassette = (Cassette)cassettes.nextElement();
								Vector arguments = new Vector();
								arguments.addElement(cassette.getPaymentSystemName());
								myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("0732", arguments), "0732", arguments);
							}
						} else {
							myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("0734", null), "0734");
                        			}
			
//   Take over the ownership of an acquirer                                                                          
					} else if (token.trim().equalsIgnoreCase("BECOME")) {

						// BECOME takes over the pending acquirer operations of another host, but
						// only when that host is not this one and cannot be reached and does not
						// answer the ABOUT probe.
						if (st.hasMoreTokens()) {
							try {
								String target = st.nextToken();
								if (target != null) {
									if (Trace.tracing()) {
										Trace.trace("target is " + target);
									}
									// preset the flag
									// to failed
									boolean step1 = false;
                        						int Serverport = 0;
									DataOutputStream oto = null;
									DataInputStream ifrom = null;
									Socket ks = null;

									String remote = null;
									String local = null;
									// Only the part before the first dot is compared, so
									// "alpha.beta" and "ALPHA" both count as the short name
									// "alpha".
									if (target.indexOf(".")== -1) {
										remote = target;
									} else {
										StringTokenizer cn = new
											StringTokenizer(target.trim(), ".");
										if (cn.hasMoreTokens()) {
											remote = cn.nextToken();
										}
									}
									if (hostName.indexOf(".")== -1) {
										local = hostName;
									} else {
										StringTokenizer cn = new StringTokenizer(hostName.trim(), ".");
										if (cn.hasMoreTokens()) {
											local = cn.nextToken();
										}
									}
									// When the target is this host, step1 is set so no takeover
									// happens and message 0762 is reported.
									if (local.toUpperCase().equals(remote.toUpperCase())) {
										step1 = true;
									} else {
										try {
											os390Archive = 
												new ETillArchive();
											// The admin port comes from the first row of the
											// owner-qualified configuration table; an empty result
											// throws and is handled by the outer catch with
											// message 0761.
											ResultSet portResult = os390Archive.beginQuery("SELECT " + 
												DBF_ADMINAPIPORT + 
												" FROM " + ETillArchive.geteTillDatabaseOwner() + "." +
												DBT_ETILLCONFIG);
											if (portResult != null && portResult.next()) {
												Serverport = portResult.getInt(DBF_ADMINAPIPORT);
												os390Archive.endQuery();
											} else {

												throw new Exception(
												"No Port Number defined in the database"); 
											}
											if (Trace.tracing()) {
												Trace.trace("about to open socket to " + remote);
											}
											// An IOException while connecting is swallowed and
											// leaves ks null, which the takeover logic reads as
											// the remote host being down.
											ks = new Socket(remote, Serverport);
											if (Trace.tracing()) {
												Trace.trace("socket is " + 
												ks.toString());
											}
					
											oto = new DataOutputStream(ks.getOutputStream());
											ifrom = new DataInputStream(ks.getInputStream());
					
										} catch (IOException iox) {
							
										} 
									} 
			
									if (ks != null) {

										Vector ov = new Vector();
										ov.addElement(CMD_ABOUT);
										ov.addElement(PARAM_APIVERSION);
										ov.addElement(Version.getApiVersionString());

										index = 0;
										// Three entries give one name/text pair: (3 - 1) / 2 = 1.
										// The length prefix is the sum of the three string lengths
										// plus 4 for the one text-length int, for example 15 + 16
										// + 3 + 4 = 38 when the strings are 15, 16 and 3
										// characters long.
										int ovlimit = (ov.size() - 1) / 2;  // loop limit is total past command / 2
										for (int i=0; i < ov.size(); i++) {
											index += ((String)ov.elementAt(i)).length();
										}
										index += ovlimit * 4; // we send the parm text length
                                                                                      //  4 bytes for each
										if (Trace.tracing()) {
											Trace.trace("preparing to send about");
										}
						
										try {
											// Frame layout: a 4-byte total length, the command
											// bytes, then for each pair a 4-byte text length, the
											// name and the text; writeBytes sends only the low
											// byte of each char.
											oto.writeInt(index);

											oto.writeBytes((String)ov.elementAt(0));
							
											for (int i=0; i < ovlimit; i++) {
												// Pair i sits at indexes 2i+1 (name) and 2i+2 (text)
												// because index 0 holds the command.
												oto.writeInt(((String)ov.elementAt(i*2+2)).length()); // 4 byte parm text length
												oto.writeBytes((String)ov.elementAt(i*2+1)); // parm name
												oto.writeBytes((String)ov.elementAt(i*2+2)); // parm text
											}
								
											oto.flush();
										} catch (IOException iox) {
							
										}

										if (Trace.tracing()) {
											Trace.trace("sent about");
										}
	
										try {	
											rcstruct = new ReturnCodes();
						
											// receive responses
											//  2 bytes primary return code from admin command processor
											//  2 bytes secondary return code from admin command processor
											//  4 bytes response length
	
											rcstruct.primaryRC = ifrom.readShort();
											rcstruct.secondaryRC = ifrom.readShort();
											index = ifrom.readInt();
											if (index > 0) {
												rcstruct.response = new byte[index];
								
												ifrom.readFully(rcstruct.response);
											}
											step1 = true;
											if (Trace.tracing()) {
												Trace.trace("received about response");
											}
										} catch (IOException iox) {
							
										}	
									}
									// step1 is still false only when the target is another host
									// and the socket or the exchange failed, so its operations are
									// moved here.
									if (step1 == false) {
										try {
											// get a list of all of the
											//  operations that are pending for the old acquirer
											//  and take them over to this Cassette

											if (Trace.tracing()) {
												Trace.trace("attempting to retrieve acquireroperations for " + remote);
											}
											// Operations are looked up by the short host name
											// taken from the target, not by the full name.
											Vector ops = AcquirerOperation.retrieveAllAcquirerOperations(remote);
											Enumeration ENtil = ops.elements();
											index = 0;
											Vector Iv = new Vector();
											Iv.addElement(String.valueOf(ops.size()));
											Iv.addElement(remote);
											myWriteToStdout(ETill.RB_ID,
												MessageRCBundle.lookupMessage("0759", Iv), "0759", Iv);
											while (ENtil.hasMoreElements()) {
												AcquirerOperation Op = (AcquirerOperation)ENtil.nextElement();
												// need to add to the queues
												//  according to the state
												boolean hasWaitTime = true;
												long then = 0;
						
												// States 11, 13 and 14 are delayed until their
												// activation time if it is still in the future; 12
												// and 15 go straight to the service queue. Any other
												// state throws, which abandons the rest of the list
												// while the operations already queued stay queued.
												switch (Op.state)  {
												case 11:
												case 13:
												case 14:
													then = Op.activationTime.getTime();
						
													// if we are past the
													//  activation time then we need
													//  to put it on the service queue
													//  at the end

													if (then <= System.currentTimeMillis()) {
														hasWaitTime = false;
													}
													break;
						
												case 12:
												case 15:
													hasWaitTime = false;
													then = 0;
													break;
						
												default:
													throw new ETillCassetteException();
												}
					
												AcquirerPendingWorkItem pending = new AcquirerPendingWorkItem(Op);
												if (hasWaitTime) {
													// Future work goes on the timer thread with its
													// activation time, and the timer thread later
													// releases it for service.
													TimeableTransaction waitWI = new TimeableTransaction(pending, then);
													ETill.tillTimerThread().addItemToList(waitWI);
												} else {
													ServiceThread.addItemToList(pending);
												}
												// index counts queued operations; message 0759
												// reports how many were found and message 0760 how
												// many were queued.
												index++;
											}  // end while
					
											Vector arguments = new Vector();
											arguments.addElement(String.valueOf(index));
											arguments.addElement(remote);
											myWriteToStdout(ETill.RB_ID,
												MessageRCBundle.lookupMessage("0760", arguments), "0760", arguments);
										} catch (Exception e) {
							
											if(Trace.tracing()){
												Trace.trace("exception " + e.getMessage() + " occurred");
											}
											myWriteToStdout(ETill.RB_ID,
												MessageRCBundle.lookupMessage("0761", null), "0761");
											rcStruct.setPrimaryRC((short)15);
											rcStruct.setSecondaryRC((short)1);
										}
									} else {
										myWriteToStdout(ETill.RB_ID,
											MessageRCBundle.lookupMessage("0762", null), "0762");

										rcStruct.setPrimaryRC((short)15);
										rcStruct.setSecondaryRC((short)1);
									}
								} else {


									myWriteToStdout(ETill.RB_ID,
											MessageRCBundle.lookupMessage("0763", null), "0763");
					
									rcStruct.setPrimaryRC((short)15);
									rcStruct.setSecondaryRC((short)1);
								}
							} catch (Exception e) {
					
								if(Trace.tracing()){
									Trace.trace("exception " + e.getMessage() + " occurred");
								}
								myWriteToStdout(ETill.RB_ID,
									MessageRCBundle.lookupMessage("0761", null), "0761");
								rcStruct.setPrimaryRC((short)15);
								rcStruct.setSecondaryRC((short)1);
								}
							}
						}

					else if (token.trim().equalsIgnoreCase("CASSETTETRACE")) {		

							if(Trace.tracing()){
								Trace.trace("command is CASSETTETRACE");
							}

						// CASSETTETRACE needs a cassette name and a level. For a cassette that is
						// not running, the code reports whether it is configured (message 0757, rc
						// 21) or unknown (message 0758, rc 22).
						if (st.hasMoreTokens()) {	
							try {	
								String token2 = st.nextToken();

								cassette = Supervisor.cassette(token2);	
								if (cassette == null) {
									Vector arguments = null;
							
									if (Trace.tracing()) {
										Trace.trace("OS390PlatformCode.java: looking for Cassette " +
											token);
									}

									CassetteProfile.retrieveConfigRecords();
									boolean cassetteFound = false;
									Enumeration cassettes = CassetteProfile.getConfigRecords();
									while (cassettes.hasMoreElements()) {
										CassetteProfile sysconf = ((CassetteProfile)cassettes.nextElement());
										if (token2.equals(sysconf.getPaymentSystemName())) {
											cassetteFound = true;
											break;
										}
									}
									if (cassetteFound) {
									arguments = new Vector();
									arguments.addElement(token2);
									myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("0757", arguments), "0757", arguments);
									rcStruct.setPrimaryRC((short)21);
									rcStruct.setSecondaryRC((short)1);
									}	
									else {
										arguments = new Vector();
										arguments.addElement(token2);
										myWriteToStdout(ETill.RB_ID, MessageRCBundle.lookupMessage("0758", arguments), "0758", arguments);
										rcStruct.setPrimaryRC((short)22);
										rcStruct.setSecondaryRC((short)1);
									}
								} else {
									if (st.hasMoreTokens())  {	
										token = st.nextToken();
														
										if(Trace.tracing()){
											Trace.trace("command is " + token2 + ", " + token);
										}
										// The level word is turned into a request code: ON 1301,
										// OFF 1302, LEVEL1 1303, LEVEL2 1304, LEVEL3 1305. An
										// exception from the cassette's service call is swallowed.
										if (token.trim().equalsIgnoreCase("ON")) {
                                                                                        
                                                                        		try {
                                                                                		TraceRequest traceData = new TraceRequest(1301, null);
                                                                                
												APIResponse response = new APIResponse(null);
                                                                                		cassette.service(traceData, response);
                                                                                		rcStruct = response.getReturnCodeStructure();
                                                                        		} catch (Exception tox) {
                                                                        		}
										} else if (token.trim().equalsIgnoreCase("OFF")) {
                                                                        		try {
                                                                                		TraceRequest traceData = new TraceRequest(1302, null);
                                                                                
												APIResponse response = new APIResponse(null);
                                                                                		cassette.service(traceData, response);
                                                                                		rcStruct = response.getReturnCodeStructure();
                                                                        		} catch (Exception tox) {
                                                                        		}
										} else if (token.trim().equalsIgnoreCase("LEVEL1")) {
                                                                        		try {
                                                                                		TraceRequest traceData = new TraceRequest(1303, null);
                                                                                
                                                                                		APIResponse response = new APIResponse(null);
                                                                                		cassette.service(traceData, response);
                                                                                		rcStruct = response.getReturnCodeStructure();
                                                                        		} catch (Exception tox) {
                                                                        		}
										} else if (token.trim().equalsIgnoreCase("LEVEL2")) {
                                                                        		try {
                                                                                		TraceRequest traceData = new TraceRequest(1304, null);
                                                                                
                                                                                		APIResponse response = new APIResponse(null);
                                                                                		cassette.service(traceData, response);

                                                                                		rcStruct = response.getReturnCodeStructure();
                                                                        		} catch (Exception tox) {
                                                                        		}
										} else if (token.trim().equalsIgnoreCase("LEVEL3")) {
                                                                        		try {
                                                                                		TraceRequest traceData = new TraceRequest(1305, null);
                                                                                
                                                                                		APIResponse response = new APIResponse(null);
                                                                                		cassette.service(traceData, response);
                                                                                		rcStruct = response.getReturnCodeStructure();
                                                                        		} catch (Exception tox) {
                                                                        		}
										} else {
											// An unknown level word, like a missing one, makes the
											// method return false.
											ret = false;
										}
									} else {
										ret = false;
									}
								}	
							} catch(Exception E) {
							}
						} else {
						ret = false;
						}	
					} else {
						ret = false;
					}
				}
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
	}
	return ret;
	}

/*
	The following set of methods will retrieve or change nonstandard data
*/
	public void myHandleNullVersion(String controlVersion, String requestType,
			FrameworkDataStream recvPktFramework) throws ETillAbortOperation {
		// Unsupported version. Write message to error log.
		
		if (!requestType.equals("RECEIVEPAYMENT ")) {	// only force error when not receive payment
			// Only the blank-padded RECEIVEPAYMENT request is allowed without a version; any other
			// request logs message 0729 with the socket's local port and aborts with codes -32768
			// and 0.
			Vector vArgs = new Vector();
			vArgs.addElement(Integer.toString(recvPktFramework.getSocket().getLocalPort()));
			ErrorLog.log(ETill.RB_ID, "0729", vArgs);
			throw new ETillAbortOperation((short)-32768, (short)0);
		}
	}

	/**
	 * Configuration records are loaded before initialize so that it runs with the stored sysplex
	 * settings.
	 */
	public void myInitializeSysplex() {
		Sysplex.retrieveConfigRecords();
		Sysplex.initialize();
	}
	
        public void myDisconnectSysplex() {
        	Sysplex.disconnect();
		return;
	}
		
	public boolean myIsSysplex() {
		return Sysplex.isSysplex();
	}	

	/**
	 * The acquirers are stopped before the merchant's orders are released; the method always
	 * reports success.
	 */
	public boolean myShutdownMerchant(Vector nullv, Vector acqVec, String merchant) {
		stopAcquirers(nullv, acqVec);
		Supervisor.releaseMerchantOrders(merchant);
		return true;
	}

	/**
	 * For each acquirer, removes its work items from the timer and service queues, releases its
	 * cached batches when not in a sysplex and empties its certified brands. Afterwards the
	 * acquirers vector is cleared. The first vector is cleared at entry and not used again.
	 */
	public void stopAcquirers(Vector Empty, Vector acquirers) {
		SETAcquirer acquirer = null;
		Vector	batches = null;

		if(Trace.tracing()){
			Trace.trace("OS390PlatformCode.java: enter stopAcquirers");
		}
		Empty.removeAllElements();
		// Process acquirers here  Need to stop all processing for this Acquirer.
		Enumeration ENum = acquirers.elements();
		while (ENum.hasMoreElements()) {
			acquirer = (SETAcquirer) ENum.nextElement();
	 	  // First we remove any AcquirerWorkItem or AcquirerPendingWorkItem from the timer queue
	
			if (Trace.tracing()) {
				Trace.trace("removing the acquirerworkitems");
			}
			// Iterating over a copy lets removeItemFromList change the live queue without shifting
			// the indexes of this loop.
			Vector timerQ = ETill.tillTimerThread().copyTimeSortedQueue();

			if (Trace.tracing()) {
				Trace.trace("timerQ has " + timerQ.size() + " elements");
			}
			for (int i = 0; i < timerQ.size(); i++) {
		  		// Every queued work item is cast to SETWorkItem, so only SET work may be on these
		  		// queues when this runs.
		  		SETWorkItem wi = (SETWorkItem) ((TimeableTransaction)timerQ.elementAt(i)).workItem();
		  		if (wi instanceof AcquirerPendingWorkItem) {
					try{
		  				Order ORDER = Supervisor.retrieveOrder(
		  					((AcquirerPendingWorkItem)wi).getOperation().merchantName,
		  					((AcquirerPendingWorkItem)wi).getOperation().orderNumber);
		  				if (ORDER != null) {
		  					// A pending item belongs to this acquirer only when its order's SET
		  					// acquirer is this same object; an order that is not found leaves the
		  					// item queued.
		  					if (((SETOrder)ORDER.cassetteOrder).setAcquirer == acquirer) {
		  						if (Trace.tracing()) {
									Trace.trace("removing AcquirerPendingWorkItem at " + i);
								}
			  					ETill.tillTimerThread().removeItemFromList(wi);
		  					}
		  				}
					}catch (Exception exception) {
						// Any failure while checking an item ends the whole stop with an
						// ETillCassetteException carrying the acquirer's account number.
						throw new ETillCassetteException("Exception " + exception.getMessage() + " removing elements from the timer queue for acquirer " + acquirer.acquirerProfile.getAccountNumber(), 0);
					}
				} else if (wi instanceof AcquirerWorkItem && (((AcquirerWorkItem)wi).getAcquirer() == acquirer)) {
		  			if (Trace.tracing()) {
						Trace.trace("removing AcquirerWorkItem at " + i);
					}
			  		ETill.tillTimerThread().removeItemFromList(wi);
		  		}
			}			

			// Now we remove any service work items for this acquirer.

			if (Trace.tracing()) {
				Trace.trace("removing pending service items for acquirer");
			}
			Vector sq = ServiceThread.copyServiceQueue();
			if (Trace.tracing()) {
				Trace.trace("number of items in Service queue is " + sq.size());
			}
			// Same removal pass as for the timer queue, applied to a copy of the service queue.
			for (int i = 0; i < sq.size(); i++) {
				SETWorkItem wi = (SETWorkItem)sq.elementAt(i);
				if(Trace.tracing()){
					Trace.trace("processing item " + i);
				}
				if (wi instanceof AcquirerPendingWorkItem) {
					try {
						Order ORDER = Supervisor.retrieveOrder(
							((AcquirerPendingWorkItem)wi).getOperation().merchantName,
							((AcquirerPendingWorkItem)wi).getOperation().orderNumber);
						if (ORDER != null) {
							if (((SETOrder)ORDER.cassetteOrder).setAcquirer == acquirer) {
								if (Trace.tracing()) {
									Trace.trace("removing AcquirerPendingWorkItem at " + i);
								}
								ServiceThread.removeItemFromList(wi);
							}
						}
					}catch (Exception exception1) {
						throw new ETillCassetteException("Exception " + exception1.getMessage() + " removing elements from the service queue for acquirer " + acquirer.acquirerProfile.getAccountNumber(), 0);
					}
				} else if (wi instanceof AcquirerWorkItem && (((AcquirerWorkItem)wi).getAcquirer() == acquirer)) {
					if (Trace.tracing()) {
						Trace.trace("removing AcquirerWorkItem at " + i);
					}
					ServiceThread.removeItemFromList(wi);
				}
			}
			// Batches are released from the cache only outside a sysplex; in a sysplex, batches
			// are read from the database on demand (see myRetrieveBatches).
			if (Sysplex.isSysplex() == false) {
				// Remove batches from the cache for this acquirer. only local 
				if (Trace.tracing()) {
					Trace.trace("OS390PlatformCode.java: removing all batches for acquirer " +
						acquirer.acquirerProfile.getAccountNumber());
				}
	
				try {
					batches = Supervisor.batchesForAccount(
						acquirer.acquirerProfile.getMerchantName(),
						acquirer.acquirerProfile.getAccountNumber());
				}catch(Exception exception){}
				if (batches != null) {
					Enumeration ENum1 = batches.elements();
					while (ENum1.hasMoreElements()) {
						Batch batch = (Batch)ENum1.nextElement();
						Supervisor.releaseBatch(batch);
					}
				}
			} else {
				if (Trace.tracing()) {
					Trace.trace("OS390PlatformCode.java: sysplex mode, no cached batches to remove");
				}
			}
			
			Enumeration Enum2 = acquirer.certifiedBrands.elements();
			while(Enum2.hasMoreElements()) {
				acquirer.certifiedBrands.removeElement(Enum2.nextElement());
			}
		}
		acquirers.removeAllElements();
		if(Trace.tracing()){
			Trace.trace("OS390PlatformCode.java: exit stopAcquirers");
		}
	}

// Shutdown the Cassette
	public boolean myShutdownCassette (Cassette cassette, Hashtable merchants,
	 Vector comPoints, Object pruneWorkItem0, int componentMessageId, Object pruneWorkItem, Hashtable sessionTable) {
		// Reset so the maximum below is taken only over the current profiles.
		timelimit=0L;
		if(Trace.tracing()){
			Trace.trace("OS390PlatformCode.java: enter myShutdownCassette");
		}
		boolean ret = false;
		// The first prune item is cast to DatabasePruneWorkItem; the second is used as a plain
		// Object when it is removed.
		DatabasePruneWorkItem pruneWorkItem1 = (DatabasePruneWorkItem) pruneWorkItem0;

		if (Trace.tracing()) {
			Trace.trace("removing the cassette");
		}

		// Find the cassette and remove it from the list of active cassettes
		Supervisor.releaseCassette(cassette.getPaymentSystemName());

		// Now we call our quiesceThreads to wait until we are sure all active threads
		// are complete before we delete the database prune work item.
		// See if the cassette is SET by name.

		if (cassette.getPaymentSystemName().equalsIgnoreCase("SET")) {
			ConstAcquirerProfile profile;
			Enumeration acquirerProfiles = AcquirerProfile.getConfigRecords();
			while (acquirerProfiles.hasMoreElements()) {
				profile = (ConstAcquirerProfile) acquirerProfiles.nextElement();
				//The SET protocol could have a large number of retries vary 
				// long time. Compute how long to wait for the active threads to 
				// complete
				long TLimit=1000*
					(((profile.getReadTimeout()*(profile.getMaxImmediateRetries()+1))*
					  (profile.getMaxDelayedRetries()+1))+60*
					  (profile.getDelayedRetryInterval()*profile.getMaxDelayedRetries()));
				timelimit=Math.max(timelimit,TLimit);					
			}						
		} else {
			// Default the time limit if another PaymentSystem
			timelimit = 10000L;
		}

		if (Trace.tracing()) {
			Trace.trace("Waiting for active threads");
		}

		// On timeout nothing else is torn down and false is returned, so the caller can try the
		// shutdown again later.
		if (!quiesceThreads(cassette.getPaymentSystemName())) {
			//   save the cassette in the active list
		        Supervisor.newCassette(cassette, cassette.getPaymentSystemName());
			if (Trace.tracing()) {
				Trace.trace("quiesceThreads timed out");
			}
			return (ret);
		}
		if(Trace.tracing()){
			Trace.trace("removing database prune work items");
		}
		// Each prune item may be waiting on the timer or due for service, so both are removed from
		// both queues.
		ETill.tillTimerThread().removeItemFromList(pruneWorkItem1);
		ServiceThread.removeItemFromList(pruneWorkItem1);
		ETill.tillTimerThread().removeItemFromList(pruneWorkItem);
		ServiceThread.removeItemFromList(pruneWorkItem);

		sessionTable.clear();

		// go through list and call shutdown method for each
		Enumeration enumeration = merchants.elements();
		while (enumeration.hasMoreElements()) {
			SETMerchant merchant = (SETMerchant) enumeration.nextElement();
			merchant.shutdown();
			// Each merchant is shut down and then removed from the table under its name.
			merchants.remove(merchant.name());
		}

		// We are about to close the com points. Any pending socket
		// operations will throw an exception.
		// Since we are shutting the cassette we do not care.

		if (Trace.tracing()) {
			Trace.trace("closing com points");
		}
		// The first com point that fails to close logs message 0357 and aborts the shutdown with
		// an ETillCassetteException; the remaining com points are not closed.
		try {
			SETPayInitServerComPoint comPoint = null;
			Enumeration enum1 = comPoints.elements();
			while (enum1.hasMoreElements()) {
				comPoint = (SETPayInitServerComPoint) enum1.nextElement();
				if(Trace.tracing()){
					Trace.trace("OS390PlatformCode.java: closing ComPoint " + 
						comPoint.toString());
				}
				comPoint.close();
				if(Trace.tracing()){
					Trace.trace("OS390PlatformCode.java: closed  ComPoint " +
						comPoint.toString());
				}
			}
		} catch (Exception e) {
			ErrorLog.log(componentMessageId, "0357");
e.printStackTrace();	
			throw new com.ibm.etill.log.ETillCassetteException("Unable to close SET ComPoints", 0, cassette);
		} 
		if (Trace.tracing()) {
			Trace.trace("stopping protocol threads");
		}
		try {	
			// Protocol threads of this cassette are found by a case-insensitive name prefix, the
			// payment system name followed by "ProtocolThread", and each match is stopped with
			// Thread.stop.
			ThreadGroup pgroup = Supervisor.getProtocolThreadGroup();
			int threadCount = pgroup.activeCount();
			Thread threads[] = new Thread[threadCount];
			pgroup.enumerate(threads);
			String prefix = cassette.getPaymentSystemName() + "ProtocolThread";
			for(int i = 0; i < threadCount; i++){		
				if(threads[i].getName().regionMatches(true, 0, prefix, 0, prefix.length())){
					if(Trace.tracing()){
						Trace.trace("Stopping " + prefix);
					}
 	     				threads[i].stop();
				}
			}
		} catch (Exception e) {
			throw new com.ibm.etill.log.ETillCassetteException("Unable to stop SET ProtocolThreads", 0, cassette);
		}

		ThreadGroup pgroup = Supervisor.getProtocolThreadGroup();
		// This waits with no time limit until no protocol thread of this cassette remains.
		// Threads that belong to other cassettes are not waited for.
		while(countProtocolThreads(pgroup, cassette.getPaymentSystemName() + "ProtocolThread")>0){
			if(Trace.tracing()){
				Trace.trace("OS390PlatformCode.java: active protocolthread = " + pgroup.activeCount());
			}
			try{
				// Polls every 500 ms; countProtocolThreads takes a fresh snapshot on each pass.
				Thread.sleep(500);
			}catch(Exception e){}
		}

		SETPayInitServerComPoint serverComPoint = null;
		enumeration = comPoints.elements();
		while (enumeration.hasMoreElements()) {
			serverComPoint = (SETPayInitServerComPoint) enumeration.nextElement();
		}
            	ret = true;
		// Message 0729 is logged only after all protocol threads are gone and just before true is
		// returned.
		ErrorLog.log(componentMessageId, "0729");
		if (Trace.tracing()) {
			Trace.trace("OS390PlatformCode.java: exit myShutdownCassette");
		}
		return (ret);
	}  // shutdownCassette

	/**
	 * Counts threads in the group whose names start with the prefix, ignoring case. It uses the
	 * count returned by enumerate and skips null slots, so threads that exit between activeCount
	 * and enumerate are not counted.
	 */
	private int countProtocolThreads(ThreadGroup pgroup, String prefix) {
		Thread threads[] = new Thread[pgroup.activeCount()];
		int n = pgroup.enumerate(threads);
		int count = 0;
		for (int i = 0; i < n; i++) {
			if (threads[i] != null && threads[i].getName().regionMatches(true, 0, prefix, 0, prefix.length())) {
				count++;
			}
		}
		return count;
	}

	private boolean quiesceThreads(String paymentSystemName) {
		// The deadline is fixed at entry: with the 10,000 ms default, the loop checks about every
		// 500 ms for roughly 20 rounds before giving up.
		long timep=System.currentTimeMillis() + timelimit;
		boolean q=true;
		if(Trace.tracing()){
			String pSN = null;
			Trace.trace("In quiesceThreads");
			Vector aTL=activeThreads.getThreadList();
			for(int i=0;i<aTL.size();i++) {
				ThreadItem threadItem = (ThreadItem) aTL.elementAt(i);
 				pSN = (String) threadItem.getObject();
				Trace.trace("quiesceThreads paymentsystem "+i+" = "+pSN);
			}
		}

		try{
			// The deadline is checked after a positive check and before sleeping, so at least one
			// check always runs even when timelimit is 0.
			while ((q=checkThreads(paymentSystemName)) == true) {
				if(System.currentTimeMillis() > timep){
				     break;
				}
				if(Trace.tracing()){
					Trace.trace("Found an active thread");
				}
				Thread.sleep(500L);
			}
		}catch (InterruptedException e) {
		}

		if(Trace.tracing()){
			Trace.trace("quiesceThreads returned" + !q);
		}		
		// Returns true only when the last check found no thread registered for this payment
		// system.
		if(q){
			return false;
		}
		return true;
	}

	/**
	 * Returns true on the first entry whose payment system name matches, ignoring case; entries
	 * with a null name never match.
	 */
	private boolean checkThreads(String paymentSystemName) {
		String pSN = null;
		Vector activeThreadList = null;
		boolean threadFound = false;
		boolean found = false;

		activeThreadList =activeThreads.getThreadList();
		int i = 0;
		// check each active thread item for the payment system name
		while ((i < activeThreadList.size()) && (found == false)) {
			ThreadItem threadItem = (ThreadItem) activeThreadList.elementAt(i);
 			pSN = (String) threadItem.getObject();
			if(paymentSystemName.equalsIgnoreCase(pSN)){
				threadFound = true;
				found = true;
			}
			i++;
		}
		return threadFound;
	}

	/**
	 * Does nothing; the connections stay with connectionList until myCloseConnection or a reset.
	 */
	public void myReleaseConnection(Connection connection) throws SQLException {
        }

	public void myCloseConnection() {
                connectionList.closeConnection();

	}

	public Connection myGetConnection() throws SQLException {
		return connectionList.getConnection();
	}

	/**
	 * Counting-semaphore P on the object's lock counter: waits while the counter is 0 or less,
	 * then decrements it. For example, with the counter at 1 the first caller takes it to 0 and a
	 * second caller waits until myV raises it again.
	 */
	public void myP(ServerSocketComPoint object) {
		// Safely synchronize calling thread with notifying threads
		// Calling thread waits here until the thread synchronizing to this object completes.
		// Each completion call is followed by a notifyAll()
		int x = 0;
		synchronized(object) {
			while ((x = object.getLock()) <= 0) {
			  try {
				// Interrupts are ignored; the loop checks the counter again, so a thread only
				// leaves after it has taken a unit.
				object.wait();
			  } catch (java.lang.InterruptedException e) {
			  }
			}
			x = x - 1;
			object.setLock(x);
		}
	}

	public void myV(ServerSocketComPoint object) {
		// Safely synchronize calling thread with notifying threads
		// Completing thread completes call and notifies all waiting threads then returns.
		synchronized(object) {
			// Semaphore V: increments the counter and wakes every waiter; each waiter then checks
			// the counter again, so only as many waiters pass as there are units.
			int x = object.getLock();
			x = x + 1;
			object.setLock(x);
			object.notifyAll();
		}
	}

	public void myLogError(int componentId, String cepMessageNumber, Throwable error, String errorParm1, String errorParm2 ) {
		ErrorLog.logError(componentId,cepMessageNumber,error,errorParm1,errorParm2 );
	} 

	public void myLog(int componentId, String cepMessageNumber) {
		ErrorLog.log(componentId, cepMessageNumber); 
	}

	public void myLog(int componentId, String cepMessageNumber, Vector vArgs) {
		ErrorLog.log(componentId, cepMessageNumber, vArgs); 
	} 

	public void myLogErrorMessage(int componentId, String cepMessageNumber, Vector vArgs) {
		ErrorLog.logErrorMessage(componentId, cepMessageNumber, vArgs);
	} 

	public void myRemoveActiveThread() {
		activeThreads.removeThreadItem();
	}

	public void mySetActiveThread(String payment) {
		// activeThreads keeps one item per thread, so the first call records the payment system
		// and later calls replace it.
		if ((String)activeThreads.getThreadItem() != null)  {
			if (Trace.tracing()) {
				Trace.trace("In mySetActiveThread updating threaditem paymentSystem = " + payment);
			}
			//  there is a threaditem already so just update it
			activeThreads.updateThreadItem(payment);
		} else {
			if (Trace.tracing()) {
				Trace.trace("In mySetActiveThread adding new threaditem paymentSystem = " + payment);
			}
			//  first time so save thread item
			activeThreads.setThreadItem(payment);
		}
	}

	public void mySetActiveThread(WorkItem wi) {
		// The work item must be a SETWorkItem; its payment system name is what gets recorded.
		mySetActiveThread(((SETWorkItem)wi).getPaymentSystemName());
	}

	public void myIsPaymentSystemActive(String paymentSystem) throws ETillAbortOperation  {
		// A payment system with no running cassette logs message 0106 and aborts with codes 2 and
		// 202.
		if (Supervisor.cassette(paymentSystem) == null) {
		 	ErrorLog.logError(ETill.RB_ID, "0106", null, null, paymentSystem);
		 	throw new ETillAbortOperation((short)2, (short)202);
		}
	}

	public void myIsPaymentSystemActive(WorkItem wi) throws ETillAbortOperation  {
		myIsPaymentSystemActive(((SETWorkItem)wi).getPaymentSystemName());
	}
	
	public synchronized Order myRetrieveOrder(String orderNumber, String merchantNumber) throws ETillAbortOperation {
		Order ORDER = null;
		OrderKey ORDERKEY = new OrderKey(orderNumber, merchantNumber);
		
		// In a sysplex, other members can change orders, so the cache is skipped and a new Order
		// is filled from the database; if retrieveOrder reports failure, null is returned.
		if(Sysplex.isSysplex()) {
			if(Trace.tracing()) {
				Trace.trace("myRetrieveOrder: Sysplexmode so ignore cache and retrieve from database");
			}
			ORDER = new Order(ORDERKEY.getOrderNumber(), ORDERKEY.getMerchantNumber());
			if(!ORDER.retrieveOrder()) {
				ORDER = null;
			}
		} else {
			ORDER = Supervisor.retrieveOrder(orderNumber, merchantNumber);
		}
		return (ORDER);
	
	}

	public boolean myFilterAcquirerOperations(ResultSet resultSet) throws SQLException {
		//if Sysplex mode only select records where TheTillOwner equals hostName
		boolean myReturn = true;  //default result set as true
		// Outside a sysplex every row is kept; inside one a row is kept only when THETILLOWNER
		// equals the full hostName exactly, including case.
		if(Sysplex.isSysplex()) {
			String TillOwner = resultSet.getString("THETILLOWNER");
			if(TillOwner.equals(hostName)) {
				if(Trace.tracing()) {
					Trace.trace("myFilterAcqOperations: sysplex mode and hostname=TillOwner"+TillOwner);
				}
				myReturn = true;
			} else {
			//TillOwner doesn't equal hostName
				if(Trace.tracing()) {
					Trace.trace("myFilterAcqOperations: sysplex mode and hostname not equal TillOwner"+TillOwner);
				}
				myReturn = false;
			}
		}
		return(myReturn);
	}
	
	public String myAcqTillName()  {
		//myReturn is default to this platform.
		String myReturn = null;
		//if Sysplex mode return theTillName 
		if(Trace.tracing()) {
			Trace.trace("myAcqTillName isSysplex="+Sysplex.isSysplex());
		}
		// Returns this host's full name in a sysplex and null otherwise.
		if(Sysplex.isSysplex()) {
			if(Trace.tracing()) {
				Trace.trace("myAcqTillName theTillName="+hostName);
			}
			myReturn = hostName;
		}
		return(myReturn);
	}

    public boolean myIgnoreException(ComPoint object){
        // True only when the stored status is 2; a com point that was never registered reports 0
        // and so gives false.
        if(myGetComPointStatus(object) == 2){
            return true;
        }else{
            return false;
        }
    }

	public String myGetVersionString()	{
		String returnString = null;
		// The two literals differ, so the second branch always runs and the result is "3.1.1".
		if("1".equals("0")) {
			returnString = version+"."+release;
		} else {
			returnString = version+"."+release+"."+"1";
		}
    		return(returnString);
	}
	
	public int myOpenDD(String dd) {
		return os390.openDD(dd);
	}
	
	public int myWriteDD(String line, int dd) {
		return os390.writeDD(line, dd);
	}

      public void mySysplexSetupForGUI(){

        // If not in sysplex mode then default attributes
        // set from constructor
        eSysplex = new Sysplex();
        // A failed load only prints a message; eSysplex is then set to whatever getConfigRecord
        // returns, so the Sysplex built just above is always replaced.
        try{
        Sysplex.retrieveConfigRecords();
        }catch(Exception exception){
          System.out.println("retrieve of IBM Payment Server Sysplex failed");
          System.out.println(exception.toString());
        }

        eSysplex = Sysplex.getConfigRecord();

        return;
      }


      public void mySysplexSetupForGUI(Object rowset){
      // Same as the no-argument setup but loads the records through the caller's rowset, which
      // must be an ETillDatabase.
      ETillDatabase CRS = (ETillDatabase) rowset;
        // If not in sysplex mode then default attributes
        // set from constructor
        eSysplex = new Sysplex();
        try{
        Sysplex.retrieveConfigRecords(CRS);
        }catch(Exception exception){
          System.out.println("retrieve of IBM Payment Server Sysplex failed");
          System.out.println(exception.toString());
        }

        eSysplex = Sysplex.getConfigRecord();

        return;
      }


      public String mygetSysplexFlag(){
        // Until setup has run, the getters return fixed defaults: "NO" for the flag and "NONE" for
        // the names and types.
        if(eSysplex == null){
          return("NO");
        }
        return(eSysplex.getSysplexFlag());
      }

      public String mygetCommType(){
        if(eSysplex == null){
          return("NONE");
        }
        return(eSysplex.getCommType());
      }
      

      public String mygetPaymentGroupName(){
        if(eSysplex == null){
          return("NONE");
        }
        return(eSysplex.getPaymentGroupName());
      }


      public String mygetAdminHostname() throws UnknownHostException{
        String myReturn = null;
        // Without setup, the admin host falls back to the local host name, which may throw
        // UnknownHostException.
        if(eSysplex != null){
          myReturn = eSysplex.getAdminHostname();
        }else{
          myReturn = InetAddress.getLocalHost().getHostName();
        }
        return(myReturn);
      }


      public String mygetNDHostname(){
        if(eSysplex == null){
          return("NONE");
        }
        return(eSysplex.getNDHostname());
      }


      public String mygetPlexName(){
        if(eSysplex == null){
          return("NONE");
        }
        return(eSysplex.getPlexName());
      }


      public void mysetSysplexFlag(String sysplexFlag){
        // Uses eSysplex directly, so mySysplexSetupForGUI must run first; the same holds for every
        // setter below and for myUpdateSysplex.
        eSysplex.setSysplexFlag(sysplexFlag);
      }

      public void mysetCommType(String commType){
        eSysplex.setCommType(commType);
      }
      

      public void mysetPaymentGroupName(String pGroupName){
        eSysplex.setPaymentGroupName(pGroupName);
      }


      public void mysetAdminHostname(String adminName){
        eSysplex.setAdminHostname( adminName);
      }


      public void mysetNDHostname(String ndName){
        eSysplex.setNDHostname(ndName);
      }


      public void mysetPlexName(String plexName){
        eSysplex.setPlexName(plexName);
      }


      public void myUpdateSysplex() throws Exception{
        try{
        // Writes the edited record back; any exception is passed on unchanged.
        eSysplex.updateConfigRecord();
        }catch(Exception exception){
          throw exception;
        }
        return;
      }
      /*
      ComPointStatus Functions
      */

     public void myInitComPointStatus(ComPoint comPoint, int status){

       // Each new entry starts at status 1 and the status argument is not stored; registering the
       // same com point twice adds a second entry, which lookups never reach because they stop at
       // the first match.
       ComPointStatusElement cPE = new ComPointStatusElement(comPoint, 1);
       comPointStatus.addElement(cPE);
    }


     public void mySetComPointStatus(ComPoint comPoint, int status){
       Enumeration enumeration = comPointStatus.elements();
       ComPointStatusElement cPE = null;
       boolean found = false;

       // Updates only the first entry for this com point, matched by identity; an unregistered com
       // point is silently ignored.
       while(enumeration.hasMoreElements() && !(found)){
         cPE = (ComPointStatusElement)enumeration.nextElement();
         if(cPE.getComPoint() == comPoint){
           cPE.setStatus(status);
           found = true;
         }
       }

     }

     /**
      * Returns the status of the first matching entry, or 0 when the com point was never
      * registered.
      */
     public int myGetComPointStatus(ComPoint comPoint){
       Enumeration enumeration = comPointStatus.elements();
       ComPointStatusElement cPE = null;
       boolean found = false;
      int status=0;

       while(enumeration.hasMoreElements() && !(found)){
         cPE = (ComPointStatusElement)enumeration.nextElement();
         if(cPE.getComPoint() == comPoint){
           status = cPE.getStatus();
           found = true;
         }
       }
		return (status);
     }

   private void myRemoveComPointStatus(ComPoint comPoint){
       Enumeration enumeration = comPointStatus.elements();
       ComPointStatusElement cPE = null;
       boolean found = false;
	int status=0;

       while(enumeration.hasMoreElements() && !(found)){
         cPE = (ComPointStatusElement)enumeration.nextElement();
         if(cPE.getComPoint() == comPoint){
           status = cPE.getStatus();
           comPointStatus.removeElement(cPE);
           found = true;
         }
       }

     }

     public String myToLowerCase(String s){
       return(s.toLowerCase());
     }

    public boolean myPruneDatabase(){
    String localhost = "NONE";

      if(Trace.tracing()){
        Trace.trace("enter myPruneDatabase");
      }
      try{
        // Only the part of the local host name before the first dot is compared, for example
        // "alpha" from "alpha.beta".
        localhost = InetAddress.getLocalHost().getHostName();
        StringTokenizer st = new StringTokenizer(localhost.trim(), ".");
        if (st.hasMoreTokens()) {
          localhost = st.nextToken();
        }
        if(Trace.tracing()){
          Trace.trace("myPruneDatabase Local host name = "+ localhost);
        }

        // Pruning is allowed on any host outside a sysplex, but in a sysplex only on the admin
        // host; any exception denies it.
        if(!myIsSysplex()){
          return(true);
        }else{
          if((myIsSysplex()) && (Sysplex.getAdminHostName().equals(localhost))){
            return(true);
          }else{
            return(false);
          }
        }
      }catch(Exception e){
        if(Trace.tracing()){
          Trace.trace("myPruneDatabase exception = " + e.toString());
        }
        return(false);
      }
    }

    public Object myRetrieveBatch(BatchKey batchKey){
	SETBatch searchBatch=null;
	boolean batchFound = false;
	// Returns null outside a sysplex. In a sysplex it reads every batch from the database and
	// returns the first whose merchant, account and batch ID all match.
	if(!Sysplex.isSysplex()){
        }else{
		Vector allBatches=SETBatch.retrieveBatches();
		Enumeration eBatches = allBatches.elements();
		while(eBatches.hasMoreElements() && !batchFound){
			searchBatch = (SETBatch)eBatches.nextElement();
			if(searchBatch.merchantName.equals(batchKey.getMerchantNumber()) && 
				searchBatch.accountNumber.equals(batchKey.getAccountNumber()) && 
				searchBatch.batchID == batchKey.getBatchID()){
					batchFound = true;
			}
		}
		if(!batchFound){
			searchBatch = null;
		}
        }
	return(searchBatch);
    }

    public Vector myRetrieveBatches(){
	Vector batches = new Vector();
        // Returns an empty vector outside a sysplex, where batches come from the Supervisor's
        // cache instead.
        if(Sysplex.isSysplex()){
		batches = SETBatch.retrieveBatches();
	}
	return(batches);
    }

    public boolean myCheckAPICommand(){
    boolean checkflag = false;
	// hostName is cut at the first dot and compared with the admin host name; the result is true
	// only in a sysplex where they match.
	StringTokenizer st = new StringTokenizer(hostName.trim(), ".");
	String localhost = hostName;
	if(st.hasMoreTokens()) {
		localhost = st.nextToken();
	}
	if(Trace.tracing()){
		Trace.trace("Checking local host name "+localhost+" with admin host name "+Sysplex.getAdminHostName());
	}
          if((Sysplex.isSysplex()) && (Sysplex.getAdminHostName().equals(localhost))){
            checkflag=true;
          }else{
            checkflag = false;
	}
	return(checkflag);
    }

    public void myHandleShutdownCassetteException(ETillCassetteException E){
	// With no cassette attached, the process exits with the exception's primary error code;
	// otherwise only that cassette is shut down.
	if(E.getCassette() == null){
		System.exit(E.getPrimaryErrorCode());
	}else{
		E.getCassette().shutdown();
	}
    }

    public int myHandleCassetteExceptionOnStartup(Cassette cassette){
	// Always returns 4. The steps run in order: shut down the cassette, stop its protocol threads
	// by name prefix, and only then release it from the Supervisor.
	int returnCode = 4;

	// This method must shutdown the cassette
	cassette.shutdown();

	// Stop the protocol threads belonging to this cassette
	ThreadGroup pgroup = Supervisor.getProtocolThreadGroup();
        int threadCount = pgroup.activeCount();
	Thread threads[] = new Thread[threadCount];
	pgroup.enumerate(threads);
	String prefix = cassette.getPaymentSystemName()+"ProtocolThread";
        for(int i=0;i<threadCount;i++){
          if(threads[i].getName().regionMatches(true,0,prefix,0,prefix.length())){
		if(Trace.tracing()){
			Trace.trace("Stopping "+prefix);
		}
 	        threads[i].stop();
	  }
	}
	// Now we can safely release the cassette
        Supervisor.releaseCassette(cassette.getPaymentSystemName());
	return(returnCode);
    }

    public void myHandleETillInitExceptionOnStartup(ETillInitException E, boolean systemStarted, boolean rollbackApiStartup){
	// The exception is rethrown only when the system had already started and the API startup is
	// not being rolled back; in every other case it is dropped.
	if(systemStarted && !rollbackApiStartup){
		throw E;
	}
    }

    /**
     * Determines if this platform runs finalize() methods when the VM exits.
     */
    public void setRunFinalizersOnExit() {
    	System.runFinalizersOnExit(true);
    }

    /**
     * Socket close exceptions are ignored on this platform.
     */
    public boolean myIgnoreSocketCloseException() {
	return(true);
    }

}
