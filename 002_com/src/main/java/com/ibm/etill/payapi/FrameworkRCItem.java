package com.ibm.etill.payapi;

import com.ibm.etill.supervisor.RCItem;

/**
 * FrameworkRCItem provides a very simple element for the return
 * code queue.
 *
 */

public final class FrameworkRCItem extends RCItem {
  private static String Copyright() 
  {
	  return " (c) Copyright Acme Widgets 1997, 1998.";
  }

  /**
   * Constructs a FrameworkRCItem object with the given return code.
   */
  public FrameworkRCItem( short returnCode ) {
    // The return code is only passed on to RCItem, which holds it for the return code queue.
    super( returnCode );
  }
}
