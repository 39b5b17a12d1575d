package com.ibm.etill.setcassette.extensions;

import com.ibm.etill.ETill;
import com.ibm.etill.archive.ETillArchive;
import com.ibm.etill.config.ConstETillProfile;
import com.ibm.etill.config.ETillProfile;
import com.ibm.etill.log.ErrorLog;
import com.ibm.etill.log.Trace;
import com.ibm.etill.payapi.Amount;
import com.ibm.etill.payapi.ETillAbortOperation;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.setcassette.config.ConstSETProfile;
import com.ibm.etill.setcassette.config.ExtensionProfile;
import com.ibm.etill.setcassette.config.SETProfile;
import com.ibm.etill.setcassette.transaction.Lid_m;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

// ---------------------------------------------------------------
/***
 * This class provides the generic funcationality of a SET Negotiation
 * Initiation Response.  It gets a list of Extensions from the config table.
 * When a Initiation Request is receive, this object calls all enabled Negotiators
 * to add the additional requested information to the response.  After
 * all negoti support Negotiation responses are provided, SET Message Content
 * is sent.
 */
public final class GenericSETNegotiationManager extends Thread
{
	private static String Copyright() { return " (c) Copyright Example Vendor 1997, 1998."; }

	static final String baseClassPath = "com.ibm.etill.setcassette.extensions.";
	static final String contentMgrClass = baseClassPath+"SETContentMgr";
	static String aSETNegotiatorNames[] = null;
	private static String aSETNegotiatorTags[] = null;

	SETNegotiatorInterface aNegotiators[];
	SETContentMgrInterface aContentManager;

	private ServerSocket aNegotiationSocket;
	private Socket aProtocolSocket;	// Socket for current processing protocol message
	static int tmpBufferSize = 2048;
	private static String ETill_LID_M = "eTill-LID_M";

	private static String MIMELE = new String("\r\n");

	static String MIMEVersion = "MIME-Version:";
	static String SETInitType = "SET-Initiation-Type:";
	static String SETVersion = "SET-Version:";
	static String SETStatus = "SET-Status:";
	static String SETErrorFeild = "SET-Error-Feild:";
	static String SETAcceptLang = "SET-Accept-Language:";
	static String SETAcceptContType = "SET-Accept-Content-Type:";
	static String SETAcceptCharset = "SET-Accept-Charset:";
	static String SETEchoResponse = "SET-Echo-In-Response:";
	static String SETEchoRequest = "SET-Echo-In-Request:";


	//------------------------------------------------------------------------
	/***
	 * NegotiationManager constructor.
	 * @param passedSocket Socket to wait on.
	 */
	public GenericSETNegotiationManager(
										ServerSocket		passedSocket,
										ThreadGroup			myThreadGroup,
										String				myThreadName
									   )
	{
		super(myThreadGroup, myThreadName);

		aNegotiationSocket = passedSocket;

		// Start by loading the Generic, and Specific Sub classes of Negotiator
		// (If any exist at this point in the code)
		int				i;
		ExtensionProfile recProfile = null;
		String			tmpNegClassNames[];
		String			tmpExtensionData[];

		// Get the list of Negotiator Class names
		try
		{
			ExtensionProfile.retrieveConfigRecords();
		}
		catch (Exception notInitialized)
		{
			// Guess we don't have any classes
			aNegotiators = null;
			// On a config failure the content manager is never loaded.
			aSETNegotiatorTags = null;
			String tmpStr = "SET Extension config record not found";
			Vector errorParms = new Vector();
			errorParms.addElement(tmpStr);
			ErrorLog.log(ETill.RB_ID, "0801", errorParms);
			return;
		};

		// With no records the constructor returns early, and both negotiators and the content
		// manager stay null.
		if (ExtensionProfile.size() < 1)
			return;

		Enumeration configRecords = ExtensionProfile.getConfigRecords();

		// These arrays are static. The first instance sizes and fills them, and later instances
		// reuse them.
		if (aSETNegotiatorNames == null)
			aSETNegotiatorNames = new String[ExtensionProfile.size()];

		tmpNegClassNames = new String[ExtensionProfile.size()];
		tmpExtensionData = new String[ExtensionProfile.size()];

		// Pull out the names of all the Negotiator classes to call.
		i = 0;
		while (configRecords.hasMoreElements())
		{
			recProfile = (ExtensionProfile)configRecords.nextElement();
			aSETNegotiatorNames[i] = recProfile.getExtensionName();
			tmpNegClassNames[i] = recProfile.getNegClassName();
			tmpExtensionData[i] = recProfile.getExtensionData();
			i++;
		}

		aNegotiators = new SETNegotiatorInterface[i];

		try
		{
			// Tags already set by an earlier instance are kept; see the check below.
			if (aSETNegotiatorTags == null)
				aSETNegotiatorTags = new String[i];

			// Create and initialize the Negotiators
			for (i = 0; i < aNegotiators.length; i++)
			{
				// A record without a class name leaves both slots null, so both tag output and
				// response output skip it.
				if (tmpNegClassNames[i] != null)
				{
					// Load the desired Negotiator
					String aClassName = baseClassPath + tmpNegClassNames[i];

					Class aNegClass = Class.forName(aClassName);
					aNegotiators[i] = (SETNegotiatorInterface)aNegClass.newInstance();

					// Initialize the Negotiator

					// Get the DB Driver name
					String DBDriver = ETillArchive.getDBDriver();

					// Get the Database owner
					String DatabaseOwnerName = ETillArchive.geteTillDatabaseOwner();

					// Get the UserID
					String DatabaseUser = ETillArchive.geteTillDatabaseUserID();

					// Get the Database Password
					String DatabasePassword = ETillArchive.geteTillDatabasePassword();

					aNegotiators[i].initialize(DBDriver,
											   DatabaseOwnerName,
											   DatabaseUser,
											   DatabasePassword);

					/*
					 * Get the Negotiation Tag, unless already filled in
					 */
					if ((aSETNegotiatorTags[i] == null) ||
					   (aSETNegotiatorTags[i].length() == 0))
					{
						aSETNegotiatorTags[i] = aNegotiators[i].getNegotiationTag();
					}

					aNegotiators[i].setExtensionData(tmpExtensionData[i]);

					if (Trace.tracing()) Trace.trace("GNEG: "+aClassName+" was loaded");
				}
				else
				{
					aNegotiators[i] = null;
					aSETNegotiatorTags[i] = null;
				}
			}
		}
		catch (Exception notInitialized)
		{
			// Guess we don't have any classes
			aNegotiators = null;
			aSETNegotiatorTags = null;
			String tmpStr = "SET Negotiator load fail";
			Vector errorParms = new Vector();
			errorParms.addElement(tmpStr);
			ErrorLog.log(ETill.RB_ID, "0801", errorParms);
		};

		try
		{
			// Create the Content Manager object
			Class aContentMgrClass = Class.forName(contentMgrClass);
			// The content manager is optional. When it is null, status 3, 4 or 7 gets no reply.
			aContentManager = (SETContentMgrInterface)aContentMgrClass.newInstance();
		}
		catch (Exception notInitialized)
		{
			if (Trace.tracing()) Trace.trace("GNEG: SET Content Manager was not loaded");

			aContentManager = null;
		}
	}

	//-------------------------------------------------------------------------
	/***
	 * While waiting deamon.
	 */
	public void run()
	{

		ByteArrayOutputStream readBuffer = null;

		if (Trace.tracing()) Trace.trace( super.getName() + " ENTER: NegotiationThread.run()." );

		boolean keepGoing = true;

		int portNum = aNegotiationSocket.getLocalPort();


		while (keepGoing)
		{
			try
			{
				if (Trace.tracing()) Trace.trace( "" + super.getName()  + "waiting on port " + portNum );

				// Connections are served one at a time on this thread, and aProtocolSocket holds
				// the current one.
				aProtocolSocket = aNegotiationSocket.accept();
				FilterInputStream socketInputStream = new BufferedInputStream(aProtocolSocket.getInputStream());
				readBuffer = new ByteArrayOutputStream();

				while (keepGoing)
				{
					int i = 0;

					if (Trace.tracing()) Trace.trace( "" + super.getName() + "direct read." );

					byte readTmpBuffer[] = new byte[tmpBufferSize];
					int	readLen = 0;

					readLen = socketInputStream.read(readTmpBuffer);
					// End of stream stops reading; whatever was collected is still processed.
					if (readLen < 0)
						break;
					readBuffer.write(readTmpBuffer, 0, readLen);		// Put data in real buffer

					if (Trace.tracing())
						Trace.trace(super.getName() + " received message of " + readLen + " bytes ");

					// A read shorter than the buffer is treated as the whole message, even if the
					// peer is still sending.
					if (readLen < tmpBufferSize)	// Did we read all the data?
						break;

					// A full 2048-byte read is taken as the end of the message only when it ends
					// in CR LF CR LF, the blank line that closes a MIME header block; otherwise
					// reading goes on.
					if ( (readTmpBuffer[tmpBufferSize - 4] == 0x0D) &&
						 (readTmpBuffer[tmpBufferSize - 3] == 0x0A) &&
						 (readTmpBuffer[tmpBufferSize - 2] == 0x0D) &&
						 (readTmpBuffer[tmpBufferSize - 1] == 0x0A) )
					{
						break;
					}
				}

				BufferedOutputStream socketOutputStream = new BufferedOutputStream(
																		aProtocolSocket.getOutputStream());

				processInitiationResponse(readBuffer.toByteArray(), socketOutputStream);

				socketOutputStream.flush();

				aProtocolSocket.close();

			}
			catch( Exception e )
			{
				// A failure with one connection is printed and the loop goes back to accept.
				// keepGoing is never cleared, so the thread serves until it is stopped.
				System.out.println(e);
			}
		}
	}

	//--------------------------------------------------------------------------
	/***
	 * Get Negotiator Tag fields for insertion into Inquiry Response
	 */

 	public static String getNegotiatorTags(Order order)
	{
		String					negotiatorString = new String();
		// The LID is built from the order's merchant name and order number.
		Lid_m					myLid_m = new Lid_m(order.getMerchantName(), order.getOrderNumber());

		if (aSETNegotiatorTags != null)
		{
			for (int index = 0; index < aSETNegotiatorTags.length; index++)
			{
				if ((aSETNegotiatorTags[index] != null) &&
					(ExtensionProfile.merchantSupported(aSETNegotiatorNames[index], myLid_m.getMerchantName())))
				{
					negotiatorString = negotiatorString + aSETNegotiatorTags[index];

					// The separator is decided by array index, not by how many tags were actually
					// added.
					if (index != aSETNegotiatorTags.length - 1)
					{
						negotiatorString = negotiatorString + MIMELE;
					}
				}
			}

			// The LID_M echo line is added only when tags exist; otherwise the result is an empty
			// string.
			negotiatorString = "SET-Echo-In-Response: "+ETill_LID_M+" "+myLid_m.getLID_M()+MIMELE +
																					negotiatorString;

		}

		return negotiatorString;
	}

	//--------------------------------------------------------------------------
	/***
	 * Convert a String to its hex string equivalent.
	 * @param inputString String to convert
	 * @return Hex String equivalent of inputString.
	 */
	private String convertStringToHex(String inputString)
	{
		String outputString = "";
		byte byteString[];
		int len = inputString.length();
		byteString = inputString.getBytes();
		// The loop runs over the character count, which equals the byte count only for single-byte
		// characters.
		for(int i = 0; i < len; i++)
		{

			// Each byte gives exactly two lowercase hex digits. The masks keep negative bytes in
			// the range 0 to 15, so "AB" becomes "4142".
			outputString = outputString +
			  Integer.toString((byteString[i] & 0xf0) >> 4, 16) +
			  Integer.toString((byteString[i] & 0x0f), 16);
		}

		return(outputString);
	}

	//-------------------------------------------------------------------------
	/***
	 * Process protocol specific Negotiation request processing.
	 * @param protocolData Message from customer.
	 * @param outStream Stream to write the Negotiation response to.
	 */
	private void processInitiationResponse(
								    	   byte						protocolData[],
								    	   BufferedOutputStream			outStream
										  )
	{
		String					errMessage = null;
		String					protocolString = new String(protocolData);
		StringTokenizer			strTokenizer;
		Vector					negotiatorStrings = new Vector();
		Vector					echoRequests = new Vector();
		int						intStatus;
		String					lid_M = null;


		// Exit if there are no Negotiators
		if ((aNegotiators == null) || (aNegotiators.length == 0))
			return;

		// Tokenize the input lines
		strTokenizer = new StringTokenizer(protocolString, "\n\r");
		// Delimiters CR and LF are merged, so blank lines yield no token and are not counted.
		int numlines = strTokenizer.countTokens();

		// Step through the lines looking for the ones we need
		for (int iLineNum = 0; iLineNum < numlines; iLineNum++)
		{
			String nextLine = strTokenizer.nextToken();
			// A line with only delimiter characters yields no token, and nextToken would then
			// throw.
			StringTokenizer lineTokenizer = new StringTokenizer(nextLine, " ,\n\r");
			String mimeHeader = lineTokenizer.nextToken();

			// A version or type mismatch only moves on to the next line; the message is still
			// answered.
			if (mimeHeader.compareTo(MIMEVersion) == 0)
			{
				if (lineTokenizer.nextToken().compareTo("1.0") != 0)
				{
					continue;
				}
			}
			else if (mimeHeader.compareTo(SETInitType) == 0)
			{
				if (lineTokenizer.nextToken().compareTo("Payment-Initiation-Response") != 0)
				{
					continue;
				}
			}
			else if (mimeHeader.compareTo(SETVersion) == 0)
			{
				if (lineTokenizer.nextToken().compareTo("1.0") != 0)
				{
					continue;
				}
			}
			else if (mimeHeader.compareTo(SETStatus) == 0)
			{
				int nTokens = lineTokenizer.countTokens();

				for (int iIndex = 0; iIndex < nTokens; iIndex++)
				{
					// A non-numeric status throws out of this method to the catch in run, and no
					// response is written.
					intStatus = (new Integer(lineTokenizer.nextToken())).intValue();

					// Tokens are checked in order. 0 moves on to the next token, and the first
					// nonzero status ends processing.
					switch (intStatus)
					{
						case 0:		// OK
							break;

						case 3:		// partially OK
						case 4:		// Recognized data for which extensions are not supported
						case 7:		//  Additional data in Option Field optional, MAC does not match

							// Send the requesting wallet the correct additional info.
							// The wallet can then reinitiate the message
							// with the extended information
							if (aContentManager != null)
								aContentManager.getNewContent(protocolData, outStream);

							// The content manager writes the whole reply. If none was loaded,
							// nothing is sent.
							return;

						default:

							errMessage = "GNEG: Error" + nextLine;
							{
								Vector errorParms = new Vector();
								errorParms.addElement(errMessage);
								ErrorLog.log(ETill.RB_ID, "0801", errorParms);
							}

							return;
					}
				}

				continue;
			}
			else if (mimeHeader.compareTo(SETErrorFeild) == 0)
			{
					continue;
			}
			else if (mimeHeader.compareTo(SETAcceptLang) == 0)
			{
					continue;
			}
			else if (mimeHeader.compareTo(SETAcceptContType) == 0)
			{
					continue;
			}
			else if (mimeHeader.compareTo(SETAcceptCharset) == 0)
			{
					continue;
			}
			else if (mimeHeader.compareTo(SETEchoResponse) == 0)
			{
				// Parse through the data fields looking for the eTill token
				int nTokens = lineTokenizer.countTokens();
				String eTillToken;

				// nTokens was counted with the line's original delimiters, so the loop bound is
				// only an upper limit once the delimiters change.
				for (int iToken = 0; iToken < nTokens; iToken++)
				{
					// Tokens are split on space and comma to find the marker. The value after it
					// is then read up to the next comma only, so it may hold spaces, which are
					// trimmed.
					eTillToken = lineTokenizer.nextToken(" ,");

					if (eTillToken.compareTo(ETill_LID_M) == 0)
					{
						lid_M = lineTokenizer.nextToken(",");
						lid_M = lid_M.trim();
						break;
					}
				}

				continue;
			}
			else if (mimeHeader.compareTo(SETEchoRequest) == 0)
			{
				// Add these headers to the response.  Starting with the found headers
				// just record the whole line here, the merchant negotiator will add the
				// appropriate headers on the way back.
				echoRequests.addElement(nextLine);

				continue;
			}

		}	// end of for
		// End of processing all input lines

		/*
		** Read in our Lid_m string so we can figure out who is requesting the data.
		*/
		Lid_m			myLid_m = new Lid_m(lid_M);
		String			setURL = null;
		String			eTillQueryURL = null;
		String			eTillResponseURL = null;


		/*
		** Now, just get the customer that we are associated with.  In this case, it's the
		** merchant we were passed in the Lid_M.  We cannot use ID because this one has to
		** match up with the one created by the merchant's wallet.
		*/
		ConstSETProfile	mySETProfile = SETProfile.getConfigRecord();
		ConstETillProfile	myMachineProfile = ETillProfile.getConfigRecord();

		// Fill in the URLs
		// Get the port # for the Initiation Response
		String responsePort = System.getProperty("eTill.initiationResponsePort");

		setURL = "http://" + myMachineProfile.getETillHostname() + ":" +
			mySETProfile.getPaymentPort() + "/" + myLid_m.getMerchantName().trim();

		eTillResponseURL = "http://" + myMachineProfile.getETillHostname() + ":" +
			responsePort + "/" + myLid_m.getMerchantName().trim();

		eTillQueryURL = "http://" + myMachineProfile.getETillHostname() + ":" +
			mySETProfile.getInquiryPort() + "/" + myLid_m.getMerchantName().trim();

		// Go get the order
		Order aOrder = new Order( myLid_m.getOrderNumber().trim(),
								  myLid_m.getMerchantName().trim() );

		try
		{
			// When the order cannot be retrieved, nothing is written, and run flushes and closes
			// the socket.
			aOrder.retrieveOrder();
		}
		catch (ETillAbortOperation opError)
		{
			return;
		}

		Amount aAmt = aOrder.getAmount();

		String outputStr = "MIME-Version: 1.0" + MIMELE;
		outputStr += "Content-Type: " + aOrder.getContentTypeCharset() + MIMELE;
		outputStr += "Content-Transfer-Encoding: binary" + MIMELE;
		outputStr += "SET-Initiation-Type: Payment-Initiation" + MIMELE;
		outputStr += "SET-Version: 1.0" + MIMELE;
		// Content-Length counts only the order description bytes written last. Header lines and
		// negotiator output are not counted, so the description must stay the final write.
		outputStr += "Content-Length: " + new Integer(aOrder.getOrderDescription().length).toString() + MIMELE;
		outputStr += "SET-PurchAmt: " + aAmt.getcurrencyAsString() + " " + aAmt.getamount() + " " +
					 aAmt.getamountExp10() + MIMELE;
		outputStr += "SET-LID-M: " + convertStringToHex(myLid_m.getLID_M().trim()) + MIMELE;
		outputStr += "SET-SET-URL: " + setURL + MIMELE;
		outputStr += "SET-Response-URL: " + eTillResponseURL + MIMELE;
		outputStr += "SET-Query-URL: " + eTillQueryURL + MIMELE;

		// Add optional URLs
		if (aOrder.getsuccessURL().length() != 0)
			outputStr += "SET-Success-URL: " + aOrder.getsuccessURL() + MIMELE;

		if (aOrder.getfailureURL().length() != 0)
			outputStr += "SET-Failure-URL: " + aOrder.getfailureURL() + MIMELE;

		if (aOrder.getcancelURL().length() != 0)
			outputStr += "SET-Cancel-URL: " + aOrder.getcancelURL() + MIMELE;

		if (aOrder.getserviceURL().length() != 0)
			outputStr += "SET-Service-URL: " + aOrder.getserviceURL() + MIMELE;

		// Put out any Echo in Request lines that we have.
		for (int iCntr = 0; iCntr < echoRequests.size(); iCntr++)
			outputStr += (String)(echoRequests.elementAt(iCntr)) + MIMELE;

		// Put these at the end
		outputStr += "SET-Echo-In-Response: " + ETill_LID_M + " " + myLid_m.getLID_M().trim() + MIMELE;

		// Send response to Wallet
		try
		{
			outStream.write(outputStr.getBytes());

			if (aNegotiators != null)
			{
				// Add in the Merchant Negotiator's additional header fields
				for (int iNegotiator = 0; iNegotiator < aNegotiators.length; iNegotiator++)
				{
					// This is the same filter as in getNegotiatorTags: a negotiator answers only
					// when it has a tag and the merchant supports it, so the response matches what
					// was advertised.
					if ((aSETNegotiatorTags[iNegotiator] != null) &&
					    (ExtensionProfile.merchantSupported(aSETNegotiatorNames[iNegotiator], myLid_m.getMerchantName())))
					{
						// The protocolEcho argument is always null here.
						outStream.write(aNegotiators[iNegotiator].processInitiationResponse(
																			protocolString,
																			null,
																			aOrder).getBytes());
					}
				}
			}

			// And send the content, after the negotiators can finish processing
			outStream.write(aOrder.getOrderDescription());
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

}
