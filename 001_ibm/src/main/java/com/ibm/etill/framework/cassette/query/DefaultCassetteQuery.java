/*
 * Supplies a CassetteQuery that returns nothing. It is built only through the protected
 * constructor, which passes the cassette name to the superclass.
 */
package com.ibm.etill.framework.cassette.query;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.util.Vector;

/**
 * Fallback query used when a cassette's query class cannot be loaded;
 * it adds no objects.
 */

public class DefaultCassetteQuery extends CassetteQuery
{

	private static String Copyright()
	{
		return " Licensed Materials - Property of IBM" +
		" (c) Copyright IBM Corporation 1997, 2001." +
		"  All Rights Reserved." +
		"   US Government Users Restricted Rights" +
		" - Use, duplication or" +
		"  disclosure restricted by GSA ADP Schedule" + 
		" Contract with IBM Corp.";
	}
	
	protected DefaultCassetteQuery(String cassetteName)
	{
		super(cassetteName);
	}
	
	/**
	 * Leaves the objects vector exactly as given and never throws ETillAbortOperation.
	 */
	@Override
	public void query( QueryRequest query, Vector objects ) throws ETillAbortOperation {}
}
