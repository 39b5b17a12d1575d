/*
 * Wraps a finished QueryRequest as a response, copying its KEYSONLY flag and result count into the
 * inherited response state. getQueryXMLDocument appends the result collection to the header
 * document only when the inherited return code prc is 0. A static helper masks sensitive strings
 * with asterisks.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payserverapi.PSAPIResponse;
import com.ibm.etill.xml.parser.TXDocument;
import com.ibm.etill.xml.parser.TXElement;

public class QueryResponse extends PSAPIResponse
{
	private final static String
  COPYRIGHT =
  " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001." +
  "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
  " disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

  /**
   * Masks are cut from the front of this run of asterisks.
   */
  static String stars = "********************************************************************************";

  private boolean keysOnly = false;

  public QueryResponse (QueryRequest request)
    throws ETillAbortOperation
  {
    super(request);

    this.keysOnly = request.getKeysOnly();
    this.objectCount = request.getResultCount();
  }

  /**
   * Error form: keysOnly stays false and objectCount is not set here.
   */
  public QueryResponse(QueryRequest request, ETillAbortOperation e)
  {
    super(request, e);
  }

  /**
   * Lets the caller give a count other than the request's own resultCount.
   */
  public QueryResponse(QueryRequest request, int objectCount)
    throws ETillAbortOperation
  {
    super(request);

    this.keysOnly = request.getKeysOnly();
    this.objectCount = objectCount;
  }

  protected boolean getKeysOnly()
  {
		return keysOnly;
  }

  public TXDocument getQueryXMLDocument ()
  {
		TXDocument doc = getHeaderDocument();
		TXElement root = getRootElement(doc);

		//
		// Here is where we should have a complete list of all results...
		//
		if (prc == 0)
		{
			TXElement collection = getXMLCollection();
			root.appendChild(collection);
		}

		doc.appendChild(root);
		return doc;
  }

	/**
	 * Positive charsToShow keeps that many trailing characters, negative keeps leading ones:
	 * "1234567890" with 4 gives "******7890", with -4 gives "1234******", and with 11 it is
	 * returned unchanged.
	 */
	public static String maskSensitiveData(String sensitiveData, int charsToShow)
	{
    String result = null;
		if (sensitiveData != null)
		{
			int stringLength = sensitiveData.length();
			
			//
			// No need to protect the data if the number of characters we show is greater than
			// the number of characters we are supposed to protect or the length is zero.
			//
			if ((charsToShow > stringLength) || (-charsToShow > stringLength) || (stringLength == 0))
			{
				result = sensitiveData;
			}
			else
			{
				if (charsToShow == 0)
				{
					result = stars.substring(0, stringLength);
				}
				else if (charsToShow > 0)
				{
					result = stars.substring(0, stringLength-charsToShow) + sensitiveData.substring(stringLength-charsToShow);
				}
				else
				{
					result = sensitiveData.substring(0, -1*charsToShow) + stars.substring(0, stringLength+charsToShow);
				}
			}
		}
		
		return result;
	}
		
	/**
	 * Masks every character, so "abcd" becomes "****".
	 */
	public static String maskSensitiveData(String sensitiveData)
	{
		return maskSensitiveData(sensitiveData, 0);
	}
}
