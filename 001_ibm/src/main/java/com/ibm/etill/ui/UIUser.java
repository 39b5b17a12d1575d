/*
 * Builds a PSObject describing a UI user as named properties: a role and a user name, plus a
 * merchant number when built from PSUserInfo, with the given Handler kept alongside.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PSUserInfo;

public class UIUser extends PSObject implements UIConstants
{
	private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	private Handler handler;

	public UIUser(Handler handler, String userName)
		{
			this.handler = handler;
			// A user known only by name gets the role ghost and no merchant property.
			setProperty(new PSProperty("role", "ghost"));
			setProperty(new PSProperty("userName", userName));
			objectName = "UIUser";
		}

	public UIUser(Handler handler, PSUserInfo user)
		{
			this.handler = handler;
			String role = null;
			// Flags are checked in this order, so a user with several flags gets the first
			// matching role, and one with none gets ghost.
			if (user.isPaymentServerAdministrator()) role = "psadmin";
			else if (user.isMerchantAdministrator()) role = "madmin";
			else if (user.isSupervisor()) role = "supervisor";
			else if (user.isClerk()) role = "clerk";
			else role = "ghost";

			setProperty(new PSProperty("role", role));
			setProperty(new PSProperty("merchant", user.getMerchantNumber()));			
			setProperty(new PSProperty("userName", user.getUserName()));			
			objectName = "UIUser";
		}
}
