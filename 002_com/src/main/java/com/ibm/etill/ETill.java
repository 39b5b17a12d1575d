package com.ibm.etill;

import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.config.ConstETillProfile;
import com.ibm.etill.config.ETillProfile;
import com.ibm.etill.log.ETillInitException;
import com.ibm.etill.log.ETillRuntimeException;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.MessageLogger;
import com.ibm.etill.log.ResourceBundleList;
import com.ibm.etill.log.Trace;
import com.ibm.etill.log.Version;
import com.ibm.etill.payapi.ReturnCodeStructure;
import com.ibm.etill.platform.PlatformCode;
import com.ibm.etill.supervisor.ServiceThread;
import com.ibm.etill.supervisor.Supervisor;
import com.ibm.etill.supervisor.TimerThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ETill
	{
	//  Copyright message
	private static String Copyright()
		{
			return " (c) Copyright Example Vendor 1997, 1998. All Rights Reserved. "
				+ "Note to US Government Users - Product related to restricted rights - "
				+ "Use, duplication or disclosure  is subject to restrictions set forth "
				+ "in GSA ADP Schedule Contract with Example Vendor.";
		}
	//  eTillServerSockets is a Vector of the ServerSocket objects opened by eTill
	private static Vector eTillServerSockets = new Vector();
	//  tillTimer is the eTill TimerThread object
	private static TimerThread tillTimer;
	//  serviceThreadsPerTill holds the default number of service threads to
	//    create during initialization (eTill.spoolsize overrides it).
	private static int serviceThreadsPerTill = 3;
	//  serviceThreads is an array of threads to process API commands
	private static Thread [] serviceThreads = null;
	//  serviceThreadGroup is a ThreadGroup for the above service threads
	private static ThreadGroup serviceThreadGroup = new ThreadGroup("ETillServiceThreadGroup");

	//  exitReturnCode holds a system return code to set when exiting.
	private static int exitReturnCode;

        // exitSleep is the amount of time that we sleep before we exit
        private static int exitSleep = 5000;


	//  This member holds the maximum command length
	public static final int MAX_COMMAND_LENGTH   = 65535;
	//  This member holds the minimum command length
	public static final int MIN_COMMAND_LENGTH = 1;
	//  This member holds the number of bytes in a command name.
	public static final int COMMANDNAME_LENGTH  = 15;
	//  This member holds the number of bytes in a parameter name.
	public static final int PARAMETERNAME_LENGTH = 16;
	//  MAX_PARAMETER_LENGTH is the largest parameter size permitted
	//    in a command
	public static final int MAX_PARAMETER_LENGTH = 16000;

	///
	/// The name of the properties file containing framework related properties
	///
	public static final String FRAMEWORK_PROPERTIES = "IBMPaymentServer";
	
	///
	/// Resource Bundle ID for the framework based resources
	///
	public static final int RB_ID;

	//  API_READ_TIMEOUT represents the amount of time (in milliseconds) that
	//    eTill should wait on a blocking read.
	public static final int API_READ_TIMEOUT = 5000;
	
	//  tillPlatform gives us a way to apply
	//    platform-specific code across platforms
	//    at run-time.
	private static PlatformCode tillPlatform;
	/*
	This static block causes the initialization methods to run exactly once
	at the very beginning of ETill execution.
	*/
	static
		{
		//  We get a single copy of our tillPlatform object since
		//    it is constant for the life of the process.
		PlatformCode.InitPlatform();
		// Order matters: the platform comes first, then the bundle list, then RB_ID. Every
		// ErrorLog call depends on RB_ID, including the argument check at the start of main.
		tillPlatform = PlatformCode.getMyPlatform();
		ResourceBundleList.initResourceBundleList();
		//  The resource bundle list must be initialized before the bundle is created
		RB_ID = ResourceBundleList.createResourceBundle(FRAMEWORK_PROPERTIES);
		}

	/**
	 * Returns null until main has created the timer.
	 */
	public static final TimerThread tillTimerThread()
		{
		return tillTimer;
		}

	public static void main(String argv[])
		{
		//  Holds true if it's time to shut down
		boolean shutdown = false;
		//  Holds the AdminAPI server socket
		ServerSocket tillAdminServer = null;
		//  Holds the individual socket within the server socket
		Socket aSocket = null;
		//  Holds the DataInputStream for reading the inbound API command
		DataInputStream input = null;
		//  Holds the DataOutputStream for writing any necessary responses
		DataOutputStream output = null;
		//  Holds an enumeration of the above Vector
		Enumeration serverSocket;
		//  Holds the object in the enumeration of server sockets
		ServerSocket i;
		//  Hashtable for holding Admin API values
		Hashtable adminParms = new Hashtable(5);
		//  Parameter Structure
		ReturnCodeStructure paramStruct;
		//  Holds # of service threads to start (uses same name for finding size
		//    as from framework)
		String serviceSpoolSize;
		//  Holds the configuration read from the database
		ConstETillProfile config = null;

		//  Have finalizers run when the process exits
		PlatformCode.getMyPlatform().setRunFinalizersOnExit();

		// At least three arguments are required, and they are handed to ETillArchive.initialize.
		// With fewer, the process logs, waits the platform shutdown sleep and exits with 2.
		if (argv.length < 3)
			{
			ErrorLog.log(RB_ID,"0707");
	                try
               		        {
                       		Thread.currentThread().sleep(
				tillPlatform.getMyShutdownSleepValue());
	                        }
               		catch (InterruptedException ie)
                       		{
                       		}

			System.exit(2);
			}

        	// This try-catch block will allow us to log start-up
        	// problems and notify the administrator via the console.
        	try {
			//  Query the platform version
			PlatformCode.getMyPlatform().myVersion();
			//  Initialize the ETillArchive class
			ETillArchive.initialize(argv);
			//  Retrieve any database configuration records
			ETillProfile.retrieveConfigRecords();
			config = ETillProfile.getConfigRecord();
			//  Load the platform-specific parameters
			tillPlatform.getMyPlatformParms();

			//get the trace info
			try       //  Error log and Trace...
				{
				ErrorLog.initializeErrorLog(config.getLogPath(),"eTillError");
				if (config.getTraceSetting())
					{
					// The version is written to the log only when tracing is enabled.
					Trace.initializeTrace(config.getLogPath(),"eTillTrace");
					ErrorLog.logVersion();
					}
				}
			catch (Exception e)
				{
					// Wrapping the failure sends it to the outer start-up catch, which logs 0701
					// and exits with 2.
					throw new ETillInitException(e.getMessage(), 0);
				}

			/*start the message log*/
			new MessageLogger();

			if (config.getTraceSetting())
				Trace.startTrace();
			else
				Trace.stopTrace();

            	} catch (Throwable e) {
			// Log the start-up failure and exit
                        ErrorLog.logError(RB_ID,"0701",e,e.toString());
                        try
                                {
				Thread.currentThread().sleep(
					tillPlatform.getMyShutdownSleepValue());
                                }
                        catch (InterruptedException ie)
                                {
                                }

                        System.exit(2);

            	}  // Outer-most try block

        	try {

			if (Trace.tracing())
				{
				Trace.trace("Show the ETillProfile read from the database "+
					System.getProperty("line.separator")+config.toString());
				}

			//  Create and start the TimerThread.
			tillTimer = new TimerThread("TimerThread");
			tillTimer.start();

			//  The eTill.spoolsize property overrides the default number
			//    of service threads
			int threadCount = serviceThreadsPerTill;
			serviceSpoolSize = System.getProperty("eTill.spoolsize");
			if (serviceSpoolSize != null)
				{
				int spoolSize;
				try
					{
					// A non-numeric spoolsize rethrows NumberFormatException to the outer
					// Throwable handler, which exits with 3.
					spoolSize = Integer.parseInt(serviceSpoolSize);
					}
				catch (NumberFormatException e)
					{
					if (Trace.tracing())
						{
						Trace.trace("Non number value specified for eTill.spoolsize");
						}
					throw e;
					}
				// Zero is rejected along with negative values, so at least one service thread
				// always runs.
				if (spoolSize <= 0)
					{
					if (Trace.tracing())
						{
						Trace.trace("Negative number specified for eTill.spoolsize");
						}
					throw new ETillInitException("Negative number specified for eTill.spoolsize", 0);
					}
				threadCount = spoolSize;
				}
			serviceThreads = new Thread[threadCount];

			//  Start our ServiceThreads
			for (int s = 0; s < threadCount; s++)
				{
				serviceThreads[s] = new Thread(serviceThreadGroup,new ServiceThread(),"ServiceThread"+s);
				String threadName = "ServiceThread"+s;

				if (Trace.tracing())
					{
					Trace.trace("Creating " + threadName);
					}

				serviceThreads[s].start();
				}

			//  Now start the supervisor
			Supervisor.systemStart();

			//  Open the communications socket
			try                     //  Create a listening socket
				{
				// A bind failure exits with 2 even though service threads and the supervisor are
				// already running.
				tillAdminServer = new ServerSocket(config.getAdminAPIPort());
				}
			catch (IOException e)
				{
				ErrorLog.logError(RB_ID,"0218",e,Integer.toString(config.getAdminAPIPort()));
                                try
                                	{
					Thread.currentThread().sleep(
							tillPlatform.getMyShutdownSleepValue());
                                	}
                                catch (InterruptedException ie)
                                        {
                                        }
				System.exit(2);
				}


			//  Add our new ServerSocket to the Vector
			eTillServerSockets.addElement(tillAdminServer);

			//  Report that start-up succeeded
			tillPlatform.sendStartedOKMessage();


			//  Loop waiting for commands until we get a STOP
			//  Create an instance of the object we will use to return
			//  the command RC to the caller
			paramStruct = new ReturnCodeStructure();
			// Connections are served one at a time on this thread, so a slow client holds up the
			// next one for up to API_READ_TIMEOUT per blocking read.
			while (shutdown == false)
				{
				if (Trace.tracing())
					{
					Trace.trace("Wait on AdminPort "+String.valueOf(config.getAdminAPIPort()));
					}
	
				//  Wait for a client to connect to the socket
				aSocket = tillAdminServer.accept();

		                //  Set the socket timeout for a blocking read
                		aSocket.setSoTimeout(API_READ_TIMEOUT);

				// Local variable to store administration command name.
				String adminCommand = "";

				try
					{
					//  Open the socket for reading and writing by using an input
					//    stream and an output stream
					//  Open a reader to receive the input
					input = new DataInputStream(aSocket.getInputStream());
					//  Open a writer to provide the output
					output = new DataOutputStream(aSocket.getOutputStream());


					//  The below method parses the entire incoming eTAPI command
					//    stream and passes it back to the calling routine in
					//    the hashtable adminParms.
					parseAPI(aSocket,input,adminParms);
	
					adminCommand = (String) adminParms.get("COMMAND");
					}
				catch(InterruptedIOException e) {
                                        // A read request timed out
					Vector parms = new Vector();
					// On timeout the peer address is logged and the command is cleared.
					parms.addElement(aSocket.getInetAddress().toString());
					ErrorLog.log(RB_ID,"0710",parms);

					// Nuke the command to make sure we don't do anything with it.
					adminCommand = "";
				}
				catch (IOException e)
					{
					//  Return to top of loop waiting on a command.
                                	// Nuke the command to make sure we don't do anything with it.
                                	adminCommand = "";
					}
				catch (IndexOutOfBoundsException e)
					{
					//  Return to top of loop waiting on a command.
                                	// Nuke the command to make sure we don't do anything with it.
                                	adminCommand = "";
					}


				//Decide what to do with the parsed command.

				// The API version must be specified in ALL commands.
				// An invalid version is tolerated only for the STOP command.
				boolean bInvalidVersion = false;
				// An empty command means the read timed out or failed to parse. In that case
				// nothing is written back before the socket is closed.
				if (adminCommand.length() != 0)
					{
					String eTAPIVersion = null;
					// The key must carry the trailing spaces that pad parameter names to 16 bytes,
					// or the lookup misses.
					byte [] versionB = (byte []) adminParms.get("ETAPIVERSION    ");
					if (versionB != null)
						{
						eTAPIVersion = new String(versionB,"8859_1");
						}

					// A missing version blocks every command, including STOP. Only an unparsable
					// or wrong version lets STOP through.
					if (eTAPIVersion == null)
						{
						Vector parms = new Vector();
	                                        parms.addElement(Integer.toString(tillAdminServer.getLocalPort()));
	                                        ErrorLog.log(RB_ID,"0729",parms);

						ReturnCodeStructure eTAPIVersionError = new ReturnCodeStructure((short)-32768,(short)0);
						eTAPIVersionError.write(output);
						//
						// Missing ETAPIVERSION - Cannot process this command
						//
						adminCommand = "";
						}
					else
						{
						try
							{
							int apiVersion = Integer.parseInt(eTAPIVersion);
							// Only version 2 is accepted. Text that does not parse, including text
							// with padding, counts as invalid.
							if (apiVersion > 2 || apiVersion < 2)
								{
								bInvalidVersion = true;
								}
							}
						catch (NumberFormatException e)
							{
								bInvalidVersion = true;
							}

						if (bInvalidVersion == true)
							{
							Vector parms = new Vector();
                                                	parms.addElement(eTAPIVersion);
                                        		parms.addElement(Integer.toString(tillAdminServer.getLocalPort()));
                                        		ErrorLog.log(RB_ID,"0730",parms);

							// trim() lets a space-padded 15-byte name such as "STOP" followed by
							// 11 spaces match.
							if (!adminCommand.trim().equals("STOP"))
								{
								ReturnCodeStructure eTAPIVersionError = new ReturnCodeStructure((short)17,(short)0);
                                                        	eTAPIVersionError.write(output);
								adminCommand="";
								}
							}
						}
					}


				// STOP Payment Server
				if (adminCommand.trim().equals("STOP"))
					{
					if (Trace.tracing())
						{
						Trace.trace("ETill Main: STOP");
						}
					String platform = System.getProperty("os.name");
					// On these two platforms the process exits at once with 0. It skips closing
					// sockets, the supervisor shutdown, stopping threads, the sysplex disconnect
					// and the final 0703 log entry.
					if (platform.equals("Solaris"))
						{
						//
						// We don't wait for threads to finish, we don't
						// do any cleanup.  Just try to exit as fast as
						// possible!
						//
						if (Trace.tracing())
							{
							Trace.trace("Platform is Solaris: Immediate termination");
							}
						System.exit(0);
						}
					if (platform.equals("AIX"))
						{
						//
						// We don't wait for threads to finish, we don't
						// do any cleanup.  Just try to exit as fast as
						// possible!
						//
						if (Trace.tracing())
							{
							Trace.trace("Platform is AIX: Immediate termination");
							}
						System.exit(0);
						}
					// The loop ends after this pass, but this request's streams and socket are
					// still closed below.
					shutdown = true;
					serverSocket = eTillServerSockets.elements();

					//  Close all open sockets
					while (serverSocket.hasMoreElements() == true)
						{
						i = (ServerSocket) serverSocket.nextElement();

						if (Trace.tracing())
							{
							Trace.trace("Closing ServerSocket for port: "+i.getLocalPort());
							}

						try
							{
							i.close();
							}
						catch (IOException e)
							{
							//  Who cares if it doesn't?  We're
							//    exiting anyway...
							};
						}

					//  Shutdown the Supervisor
					if (Trace.tracing())
						{
						Trace.trace("Shutting down all TransactionManagers.");
						}
					try
						{
						// The supervisor is shut down before the service threads are stopped. Each
						// step ignores its own failure so the later steps still run.
						Supervisor.systemShutdown();
						}
					catch (Exception e)
						{
						}

					//  "Purge" (Kill) all of the ServiceThreads
					if (Trace.tracing())
						{
						Trace.trace("Killing all ServiceThreads.");
						}
					try
	                                     	{
						serviceThreadGroup.stop();
                                     		}
				        catch (Exception e)
                                      		{
                                     		}

                                     	// Kill the TimerThread
					if (Trace.tracing())
						{
						Trace.trace("Killing the TimerThread.");
						}
					try
						{
                                     		tillTimer.stop();
                                		}
                                	catch (Exception e)
                                        	{
						}

					}
				// Turn ETill TRACE ON
				else if (adminCommand.trim().equals("TRACEON"))
					{
	                                //  Turn trace on and report success
					Trace.startTrace();
					ReturnCodeStructure eTAPITraceOn = new ReturnCodeStructure((short)0,(short)0);
					eTAPITraceOn.write(output);
					}
				// Turn ETill TRACE OFF
				else if (adminCommand.trim().equals("TRACEOFF"))
                                        {
					//  Turn trace off and report success
					Trace.stopTrace();
					ReturnCodeStructure eTAPITraceOff = new ReturnCodeStructure((short)0,(short)0);
					eTAPITraceOff.write(output);
					}
				// ABOUT ETill
				else if (adminCommand.trim().equals("ABOUT"))
					{
					ReturnCodeStructure eTAPIAbout =
							new ReturnCodeStructure((short)0,(short)1);
					eTAPIAbout.message = Version.getProductNameString().getBytes("8859_1");
					eTAPIAbout.write(output);
					}
				// Platform specific command processor
				else if (adminCommand.length() != 0 &&
					PlatformCode.getMyPlatform().myAdminCommandProcessor(adminParms,paramStruct))
					{
					paramStruct.write(output);
					}
				// ETill does not support the command
				else if (adminCommand.length() != 0)
					{
					Vector parms = new Vector();
					parms.addElement(adminCommand);
					parms.addElement(Integer.toString(tillAdminServer.getLocalPort()));
					ErrorLog.log(RB_ID,"0700",parms);
					}

				//  Close open streams and sockets for this API request
				try
					{
					input.close();
					output.close();
					aSocket.close();
					}
				catch (Exception e)
					{
					 //  We had a problem closing the socket
					}
				} //  End of the 'waitOnCommand' loop
			}
		catch (Throwable E)
			{
			Vector errorParms = new Vector();
			errorParms.addElement(E.toString());
			ErrorLog.log(RB_ID,"0701",errorParms);
			ErrorLog.printStackTrace(E);
			// Exit code rules: an ETillRuntimeException supplies its primary error code, and
			// anything else gives 3.
			if (E instanceof ETillRuntimeException) {
        			exitReturnCode =
				((ETillRuntimeException)E).getPrimaryErrorCode();
			} else {
				exitReturnCode = 3;
			}
		}


		// We can get here after a STOP command closes the server
		// socket or if there is a major error.

		// Disconnect from the Sysplex if we are in one
		PlatformCode.getMyPlatform().myDisconnectSysplex();

		if (Trace.tracing()) {
			Trace.trace("ETill exiting main.");
		}
		// Inform the error log for the last time.
		ErrorLog.log(RB_ID,"0703");

                // A clean exit sleeps the fixed 5000 ms, and a failing exit sleeps the platform
                // shutdown value instead.
                if (exitReturnCode != 0) {
                        exitSleep = tillPlatform.getMyShutdownSleepValue();
                }

                try {
                        Thread.currentThread().sleep(exitSleep);
                }
                catch (InterruptedException ie) {
                }

		System.exit(exitReturnCode);

		}  // end of "main" function

	/**
	 * Wire format, all big-endian: a 4-byte total length, a 15-byte command name, then repeated
	 * entries of a 4-byte value length, a 16-byte parameter name and the value bytes. The total
	 * length counts everything after its own 4 bytes. For example, one parameter with a 1-byte
	 * value gives 15 + 4 + 16 + 1 = 36. Any framing error is logged, the stream is drained and
	 * IndexOutOfBoundsException is thrown so the caller discards the command.
	 */
	private static void parseAPI(Socket adminSocket,DataInputStream adminSocketReader,Hashtable apiHashTable)
		throws IOException
		{
		//  Length of command received
		long commandLength = 0;
		//  Number of bytes read so far
		int bytesRead = 0;
		//  Number of bytes to read for a parm value
		int bytesToRead = 0;
		//  Byte buffer for a parm name/value
		byte [] parmNameBuffer;
		byte [] parmValueBuffer = null;
		//  Command name buffer
		byte [] commandNameBuffer;
		//  Command name
		String commandNameValue;
		//  Parm name
		String parmNameValue;

		//  Clear out the hashtable passed in
		apiHashTable.clear();

		//  Read an int containing the length of the input stream
		commandLength = adminSocketReader.readInt();

		//  Now we know the length of the entire command structure

		//  Before getting into anything else, reject the command
		//    of indicated length less than MIN_COMMAND_LENGTH
		if (commandLength < MIN_COMMAND_LENGTH)
			{
			//  The length indicated is less than the minimum for
			//    a command, so reject it without parsing the buffers.
			Vector parms = new Vector();
			parms.addElement(Long.toString(commandLength));
			parms.addElement(adminSocket.getInetAddress().toString());
			parms.addElement(Integer.toString(MIN_COMMAND_LENGTH));
			ErrorLog.log(RB_ID,"0709",parms);

			// Discard the rest of the command in the buffer.
			drainInputStream(adminSocketReader);
			throw new IndexOutOfBoundsException(
				"The AdminAPI command length "+
				commandLength+" specified is less than "+
				"the minimum valid length "+MIN_COMMAND_LENGTH
				);
			}

		//  Read 15 bytes into commandNameBuffer


		commandNameBuffer = new byte[COMMANDNAME_LENGTH];


		// A length below 15 reads only that many name bytes, and the rest of the buffer stays
		// zero. bytesRead is then set to 15, which is already past commandLength, so no parameters
		// are read.
		if (commandLength < COMMANDNAME_LENGTH)
			{
			//  Read the name into the buffer
			bytesRead = 0;
			adminSocketReader.readFully (commandNameBuffer,bytesRead,(int) commandLength);
			bytesRead += COMMANDNAME_LENGTH;
			}
		else
			{
			adminSocketReader.readFully (commandNameBuffer,0,COMMANDNAME_LENGTH);
			bytesRead += COMMANDNAME_LENGTH;
			}


		// The name is always decoded from all 15 bytes. Padding, including the zero bytes left by
		// a short read, is removed later by trim(), so "STOP" sent with length 4 still matches.
		commandNameValue = new String(commandNameBuffer,0,COMMANDNAME_LENGTH,"8859_1");
		apiHashTable.put("COMMAND",commandNameValue);


		//  If the command length indicated is greater than
		//    MAX_COMMAND_LENGTH, it needs to be rejected
		if (commandLength > MAX_COMMAND_LENGTH)
			{
			//  The length indicated is greater than the maximum for
			//    a command, so reject it without parsing the buffers.
			Vector parms = new Vector();
			parms.addElement(Long.toString(commandLength));
			parms.addElement(adminSocket.getInetAddress().toString());
			parms.addElement(Integer.toString(MAX_COMMAND_LENGTH));
			ErrorLog.log(RB_ID,"0708",parms);
			// Discard the rest of the command in the buffer.
			drainInputStream(adminSocketReader);

			throw new IndexOutOfBoundsException(
					"The command length "+
					commandLength+" specified for the "+
					"AdminAPI command exceeds the maximum "+
					"valid length "+
					MAX_COMMAND_LENGTH
					);
			}

		//  Loop through remaining stream processing the
		//    name/value pairs until we run out of buffer
		while (bytesRead < commandLength)
			{
			//  Read the length of the name/value pair
			bytesToRead = adminSocketReader.readInt();

			bytesRead += 4;
			//  Read the parameter name
			parmNameBuffer = new byte[PARAMETERNAME_LENGTH];
			adminSocketReader.readFully(parmNameBuffer,0,PARAMETERNAME_LENGTH);

			bytesRead += PARAMETERNAME_LENGTH;
			parmNameValue = new String(parmNameBuffer,0,PARAMETERNAME_LENGTH,"8859_1");

			//  Check to confirm that the parameter length will
			//    stay within bounds.
			if (bytesToRead <= 0)
				{
				//  This is not a valid parm length so log an error
				//    and proceed no further.
				Vector parms = new Vector();
				parms.addElement(commandNameValue);
				parms.addElement(parmNameValue);
				parms.addElement(Integer.toString(bytesToRead));
				ErrorLog.log(RB_ID,"0211",parms);
				// Discard the rest of the command in the buffer.
				drainInputStream(adminSocketReader);


				throw new IndexOutOfBoundsException(
						commandNameValue +
						" parameter length of "+
						parmNameValue+" "+
						bytesToRead+
						" is less than or equal to zero "
						);
				}

				else if (bytesToRead > MAX_PARAMETER_LENGTH)
				{
				//  The length indicated is greater than the maximum for
				//    a parameter, so reject the command without parsing
				//    the buffers.
				Vector parms = new Vector();
                                parms.addElement(commandNameValue);
                                parms.addElement(parmNameValue);
                                parms.addElement(Integer.toString(bytesToRead));
                                parms.addElement(Integer.toString(MAX_PARAMETER_LENGTH));
                                ErrorLog.log(RB_ID,"0213",parms);
				// Discard the rest of the command in the buffer.
				drainInputStream(adminSocketReader);
				throw new IndexOutOfBoundsException(
						commandNameValue + " parameter "
						+parmNameValue+" of length "+
						bytesToRead+" exceeds the maximum "+
						"valid length of a parameter "+
						MAX_PARAMETER_LENGTH
						);
				}
				//  Read the value only if it fits within the command length.
			else if ((bytesToRead < commandLength) &&
				((bytesToRead +bytesRead <= commandLength)))
				{
				//  Allocate a new local buffer to hold the parmValue
				parmValueBuffer = new byte[bytesToRead];
				//  Now read the parameter value
				adminSocketReader.readFully(parmValueBuffer,0,bytesToRead);

				bytesRead+= bytesToRead;
				//  Now add the parmName and parmValue to the hashtable
				apiHashTable.put(parmNameValue,parmValueBuffer);
				}
				else
				{
				//  The parameter length specified causes the command buffer
				//    to be longer than the reported input stream size.  Log
				//    an error and reject processing of the command.
				Vector parms = new Vector();
				parms.addElement(commandNameValue);
				parms.addElement(parmNameValue);
				parms.addElement(Integer.toString(bytesToRead));
				parms.addElement(Long.toString(commandLength));
				ErrorLog.log(RB_ID,"0212",parms);
				// Discard the rest of the command in the buffer.
				drainInputStream(adminSocketReader);


				throw new IndexOutOfBoundsException(
							commandNameValue + " parameter "
							+parmNameValue+" of length "+
							bytesToRead + " causes the length of the "+
							"command to exceed the total length "+
							commandLength
							);
				}
			} /* while bytesRead < commandLength */

		return;
		}


	/**
	 * Only what is already available is discarded, capped at MAX_COMMAND_LENGTH, in a single read
	 * that may return fewer bytes. Any failure is silently ignored, since the caller closes the
	 * socket afterwards.
	 */
	private static void drainInputStream(DataInputStream adminSocketReader)
		{
                int bytesToRead = 0;
		try{
                	bytesToRead = Math.min(adminSocketReader.available(),MAX_COMMAND_LENGTH);
		}
		catch(IOException e) {
                        return;
		}

                if (Trace.tracing())
                        Trace.trace("ETill Admin: Draining "+bytesToRead+" bytes from input stream");

                if (bytesToRead > 0) {
			byte[] temporaryBuffer = new byte[bytesToRead];
			try {
                        	adminSocketReader.read(temporaryBuffer,0,bytesToRead);
			} catch(IOException e) {
                        	return;
			}
                }
                return;
		}


	} /* Class ETill */
