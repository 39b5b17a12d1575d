/*
 * Chooses a welcome screen from the user's role, fetches that screen for the role from adminPspl,
 * and writes the screen header out as HTML.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.ui.pspl.Screen;

public class StartHandler extends Handler implements UIConstants
{

   private static final String COPYRIGHT = " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor Inc. 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

   public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
   {
      String screenID = null;
      // Roles are compared exactly; a role other than psadmin, madmin, supervisor or clerk leaves
      // screenID null, and that null is still passed to getScreen.
      if (getRole().equals("psadmin"))
         screenID = "WelcomePSA";
      else
         if (getRole().equals("madmin"))
            screenID = "WelcomeMA";
         else
            if (getRole().equals("supervisor"))
               screenID = "WelcomeSup";
            else
               if (getRole().equals("clerk"))
                  screenID = "WelcomeClerk";

      // get the screen from the pspl and display it

      Screen screen = adminPspl.getScreen(screenID, getRole());
      // Only the screen's header is wrapped and printed.
      HtmlWidget frames = new HtmlWidget(this, screen.getHeader());

      out.println(frames.toHtml());
   }
}
