package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payserverapi.PaymentServletConstants;

import java.util.Vector;

/**
 * Holds a user's name, merchant numbers and roles for administration.
 */
public abstract class UserAdmin extends AdminObject {

  static private String Copyright() {
    return (" Licensed Materials - Property of IBM "
        + "(c) Copyright IBM Corporation 1997, 2001. "
        + " All Rights Reserved. "
        + "  US Government Users Restricted Rights - Use, "
        + "duplication or "
        + " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
  }

  protected String userName;

  protected Vector merchantNumbers;

  protected String roles;

  // whether the Roles field of the user should be updated
  protected boolean updateRoles = false;

  /**
   * This method is used to write a representative ASCII stream for this object
   * to a String.
   * 
   * @return String
   */

  public String toString() {
    // merchantNumbers must be non-null here, or the loop throws a NullPointerException.
    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry( "MPF", "UserAdmin.toString" );
    }

    StringBuffer ps = new StringBuffer();
    ps.append( "UserName=" + userName + PaymentServletConstants.EOL );

    for ( int i = 0; i < merchantNumbers.size(); i++ ) {
      // Each merchant number is written under the label "MerchantName", one line per entry.
      ps.append( "MerchantName=" + merchantNumbers.elementAt( i )
          + PaymentServletConstants.EOL );
    }

    ps.append( "Roles=" + roles + PaymentServletConstants.EOL );

    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit( "MPF", "UserAdmin.toString" );
    }
    return ps.toString();

  }
}
