package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.ui.pspl.Screen;

/**
 * A <code>NavigationHandler</code> handles the page used
 * when the "navigation" keyword is used in the URL.
 */
public class NavigationHandler extends Handler implements UIConstants {

private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001." +
  "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
  " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

/**
 * Renders the navigation page for the current role.
 */
public void handle() 
  throws PaymentServerAuthorizationException, 
    PaymentServerCommunicationException {
    
	Screen screen = adminPspl.getScreen("navigation", getRole());
  
  // Log-off is only displayed when the request carries no
  // Authorization header.
  boolean canLogoff = request.getHeader("Authorization")==null;
  
  NavWidget nav = new NavWidget(this, adminPspl, paymentPspl, screen, canLogoff);
  nav.toHtml(out);
}
}
