package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.xdm.QueryRequest;
import com.ibm.etill.xml.parser.AttDef;
import com.ibm.etill.xml.parser.DTD;
import com.ibm.etill.xml.parser.ElementDecl;
import com.ibm.etill.xml.parser.ExternalID;
import com.ibm.etill.xml.parser.Parser;
import com.ibm.etill.xml.parser.PseudoNode;
import com.ibm.etill.xml.parser.Source;
import com.ibm.etill.xml.parser.Stderr;
import com.ibm.etill.xml.parser.TXComment;
import com.ibm.etill.xml.parser.TXDocument;
import com.ibm.etill.xml.parser.TXElement;

import java.io.File;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * This is the base class that contains the methods common to Order API and POS API responses
 * to build XML responses.
 */
public class PSAPIResponse implements PaymentAPIConstants, XDMConstants, PaymentServletConstants
{
	private static String Copyright() {
		return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}
	/**
	 * The primary return code
	 */
	protected short prc = 0;
	
	/**
	 * The secondary return code
	 */
	protected short src = 0;
	
	/**
	 * Number of objects returned
	 */
	protected int objectCount = 0;
	
	/**
	 * Message for the buyer
	 */
	protected String buyerMessage = null;

	/**
	 * Message for the merchant
	 */
	protected String merchantMessage = null;
	
	/**
	 * Both stay null or "unknown" when the second constructor gets a null request. The header
	 * comment then reads "Results of unknown" and the DTD comes from wpm.includeDir.
	 */
	private String dtdPath = null;
	private String command = "unknown";
	/**
	 * One lock shared by all instances guards the four static counters, because every constructed
	 * response may increment one of them.
	 */
	private static Object perfDataLock = new Object();
	protected static long orderCmdCounter = 0;
	protected static long paymentCmdCounter = 0;
	protected static long adminCmdCounter = 0;
	protected static long queryCmdCounter = 0;

    /**
    * PSAPIResponse - build an empty response structure for the given request
    */
	public PSAPIResponse (QueryRequest pReq)	throws ETillAbortOperation	
	{
		dtdPath = pReq.getDTDPath();
		command = pReq.getCommand();
		setPerfData();
	}

	/**
	 * PSAPIResponse - build a response document from the command and the
	 * return codes of an aborted operation
	 * @param pReq - PRP command object that was executed
	 * @param pRC - the aborted operation carrying the return codes
	 */
	public PSAPIResponse (QueryRequest pReq, ETillAbortOperation pRC)
	{
		// A null request is accepted here, and then no command is counted. pRC must not be null,
		// since its codes are read unconditionally.
		if (pReq != null) {
			dtdPath = pReq.getDTDPath();
			command = pReq.getCommand();
			setPerfData();
		}
		prc = pRC.getPrimaryRC();
		src = pRC.getSecondaryRC();
	}
	
	/**
	 * PSAPIResponse - build a response document from a returnCodes structure
	 * @param pRC - ReturnCodes object from the command execution
	 * @param command - the command
	 * @param dtdPath - the path to the user's DTD
	 */
	public PSAPIResponse (ReturnCodes pRC, String command, String dtdPath)
	{		
		this.dtdPath = dtdPath;
		this.command = command;		
		prc = pRC.rc1;
		src = pRC.rc2;
		setPerfData();
	}

	/**
	 * PSAPIResponse - build a response document from a returnCodes structure
	 * and a message
	 * @param pRC - ReturnCodes object from the command execution
	 * @param command - the command
	 * @param dtdPath - the path to the user's DTD
	 * @param messageForBuyer - message to the buyer
	 * @param messageForMerchant - message to the merchant
	 */
	public PSAPIResponse (ReturnCodes pRC, String command, String dtdPath, 
					String messageForBuyer, String messageForMerchant)
	{		
		this.dtdPath = dtdPath;
		this.command = command;				
		prc = pRC.rc1;
		src = pRC.rc2;
        buyerMessage = messageForBuyer;
        merchantMessage = messageForMerchant;		
		setPerfData();
	}	
	
	/**
	 * getXMLCollection - build the collection object into an XML structure
	 * @return TXElement - the XML object
	 */
	protected TXElement getXMLCollection()
	{
		// The base class has no collection to build, so calling this here always throws.
		throw new ETillFrameworkException();
	}

    /**
     * getXMLDocument - build the XML Document which is returned
     * @return TXDocument - the XML Document
     */
	public TXDocument getXMLDocument()
	{
		// The header must be appended first so the document reads comment, DTD, then the
		// PSApiResult root.
		TXDocument doc = getHeaderDocument();
		TXElement root = getRootElement(doc);
		doc.appendChild(root);
		return doc;
	}
	
    /**
     * getHeaderDocument - build the Header of the XML Document which is returned
     * @return TXDocument - the XML Document containing the header information
     */
	public TXDocument getHeaderDocument()
	{
		TXDocument doc = new TXDocument();
		doc.setVersion("1.0");
		doc.setEncoding("UTF-8");
		TXComment comment = (TXComment)doc.createComment(" Results of " + command + " ");
		doc.appendChild(comment);
		// A blank or whitespace-only path counts as absent. The server DTD is then inlined if it
		// can be found and read, otherwise the document carries no DTD.
		if(dtdPath != null && !dtdPath.trim().equals(""))
		{
			// The DTD name must match the root element name created in getRootElement.
			DTD dtd = doc.createDTD("PSApiResult", new ExternalID(dtdPath));
			doc.appendChild(dtd);
		}
		else
		{
			DTD fullPaymentServerDTD = getDTD(doc);
			if (fullPaymentServerDTD != null)
				doc.appendChild(fullPaymentServerDTD);
		}
		return doc;
	}
	
	/**
	 * getRootElement - build the root of the XML Document which is returned
	 * @param doc - the XML document
	 * @return TXElement - the XML element representing the root
	 */
	public TXElement getRootElement(TXDocument doc)
	{
		TXElement root = (TXElement)doc.createElement("PSApiResult");
		// Codes become decimal attribute strings. For example, prc 1, src 0 and objectCount 3 give
		// primaryRC="1" secondaryRC="0" objectCount="3".
		root.setAttribute("primaryRC", new Short(prc).toString());
		root.setAttribute("secondaryRC", new Short(src).toString());
		root.setAttribute("objectCount", new Integer(objectCount).toString());
		// Null messages leave the attribute out entirely rather than writing it empty.
		if(buyerMessage != null)
			root.setAttribute("buyerMessage", buyerMessage);		
		if(merchantMessage != null)
			root.setAttribute("merchantMessage", merchantMessage);
		return root;
	}
		
	/**
	 * Return a DTD that describes the response's XML document, built from
	 * IBMPaymentServer.dtd found in the wpm.includeDir path, or null if
	 * the file is not found or can not be parsed.
	 * @return DTD
	 */
	private DTD getDTD(TXDocument doc)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF","QueryResponse.getDTD");
		
		DTD dtd = null;
		StringTokenizer st = null;
		// wpm.includeDir holds directories split on the platform path separator. The first
		// directory that contains IBMPaymentServer.dtd is used.
		st = new StringTokenizer(System.getProperty("wpm.includeDir"), System.getProperty("path.separator"));
		File file = null;
		boolean findFile = false;
		while (st.hasMoreTokens())
		{	
			file = new File(st.nextToken() + System.getProperty("file.separator") +
			"IBMPaymentServer.dtd");
			if (file != null && file.exists())
			{	findFile = true;
				break;
			}
		}		
		if (!findFile)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceDebug("MPF","QueryResponse.getDTD: IBMPaymentServer.dtd DTD not found in classpath. No DTD returned with xml document.");			
		}
	    else
	    {	
			try
			{
				String fileName = file.getAbsolutePath();
				Parser parser = new Parser(fileName);
				Source source = parser.getInputStream(fileName, null, 
														Stderr.file2URL(fileName).toString());
				DTD psdtd = parser.readDTDStream(source);				
				parser.closeInputStream(source);								
				// The internal subset is rebuilt by printing each element declaration, followed by
				// an ATTLIST for that element.
				dtd = doc.createDTD("PSApiResult", null);
				StringWriter sw = null;
				for(Enumeration e = psdtd.getElementDeclarations(); e.hasMoreElements(); )
				{
					ElementDecl ed = (ElementDecl)e.nextElement();
					sw = new StringWriter();
					ed.print(sw);
					sw.write("\n");
					dtd.appendChild(new PseudoNode(sw.toString()));					
					// A fresh writer per element keeps one element's attribute lines from leaking
					// into the next.
					sw = new StringWriter();
					for(Enumeration f = psdtd.getAttributeDeclarations(ed.getName()); f.hasMoreElements(); )
					{					
						AttDef ad = (AttDef)f.nextElement();
						sw.write("  ");
						ad.print(sw);
						sw.write("\n");				
					}
					// Elements with no attribute declarations get no ATTLIST, which avoids an
					// empty one. Two attributes a and b give "<!ATTLIST name\n  a ...\n  b
					// ...\n>".
					if(!sw.toString().trim().equals(""))
						dtd.appendChild(new PseudoNode("<!ATTLIST " + ed.getName() + "\n" + sw.toString() + ">"));					
				}				
				if (Trace.isAnyoneTracing())
					Trace.traceDebug("MPF","QueryResponse.getDTD: Imbedding IBMPaymentServer.dtd in xml response.");
			}
			catch (Exception e)
			{	
				// Any failure while reading or parsing drops the whole DTD instead of returning a
				// partial one.
				if (Trace.isAnyoneTracing())
					Trace.traceDebug("MPF","QueryResponse.getDTD: error parsing IBMPaymentServer.dtd. No DTD returned with xml document.");
				dtd = null;
			}
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF","QueryResponse.getDTD");
		return dtd;
	}
	
	/**
	 * Counts this response's command by its type from the servlet's command-type table. PE_A and
	 * SERVLET both count as admin, and types not in the table are not counted.
	 */
	public void setPerfData()
	{
		if (command == null) // bail...
			return;
		
		synchronized (perfDataLock)
		{
			String commandType = (String)PaymentServlet.getHtCommand_Type().get(command);
			if (commandType == null)
				return;

			if (commandType.equals("PE_O"))
				orderCmdCounter++;
			else if (commandType.equals("PE_P"))
				paymentCmdCounter++;			
			else if (commandType.equals("XDM"))
				queryCmdCounter++;
			else if (commandType.equals("PE_A") ||
						commandType.equals("SERVLET"))
				adminCmdCounter++;			
		}
	}

	/**
	 * The counters are static, so these totals cover all responses, not just this one.
	 */
	public String getOrderCmdCounter() {
		return String.valueOf(orderCmdCounter);
	}
	public String getPaymentCmdCounter() {
		return String.valueOf(paymentCmdCounter);
	}
	public String getAdminCmdCounter() {
		return String.valueOf(adminCmdCounter);
	}
	public String getQueryCmdCounter() {
		return String.valueOf(queryCmdCounter);
	}
	

}
