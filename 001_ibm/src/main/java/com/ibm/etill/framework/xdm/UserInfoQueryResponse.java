package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.xml.parser.TXElement;

import java.util.Vector;

/**
 * 
 * This class encapsulates a PaymentServer query response.
 */
public class UserInfoQueryResponse extends QueryResponse implements PaymentAPIConstants
{
    private static String Copyright() {
        String COPYRIGHT = " Licensed Materials - Property of Example (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
        return COPYRIGHT;
    }
	
	Vector userInfos = null;

	/**
	 * creates a PaymentServer query response given the query request to which the
	 * response applies and a collection of users corresponding to the query 
	 * matches.
	 *
	 * @param request the request that generated the response
	 * @param userInfos a collection of users that match the query
	 */
    public UserInfoQueryResponse(UserInfoQueryRequest request, Vector userInfos)
    throws ETillAbortOperation
	{
		// The superclass receives the request; userInfos must be non-null before the XML
		// collection is built.
		super(request);
		
		this.userInfos = userInfos;
	}
	
	protected TXElement getXMLCollection()
	{
        // The XML is built from the stored vector at call time, so later changes to that vector
        // appear in the output.
        return PSServerUserInfo.toXMLUserInfoCollection(userInfos.elements());
	}
}
