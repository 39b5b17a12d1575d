/*
 * Builds the cassette list as HTML table rows, one per cassette. Each row holds the cassette name,
 * linked to its details address and preceded by its icon, then a short help text, then a vendor
 * link. The help text and vendor link come from the cassette's PSPL, loaded through the handler.
 * If that load fails, the row shows a message in place of the help and an empty vendor cell, so
 * every row keeps three cells.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * List widget for cassettes.
 *
 *
 */
public class CassetteListWidget extends ListWidget implements XDMConstants, UIConstants {

   private static String Copyright() {
      return
      " Licensed Materials - Property of Northwind Systems (c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved." +
      "   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Systems." ;
   }

   /**
    * Constructor
    */
   public CassetteListWidget(SettingsHandler handler, Screen screen, Vector cassettes)
      throws PsplException {

      // The cassette objects are passed to ListWidget, which drives the calls to doListRow().
      super(handler, screen, cassettes, null, false);

   }

   /**
    * Adds a row for specified cassette.
    * @param columns Vector of columns to be included for the specified object.
    * @param object Cassette object row will be for.
    * @param alternateRow Whether this row uses the alternate row style.
    */
   protected void doListRow(Vector columns, PSObject object, boolean alternateRow) {
      // The details address built by the handler becomes the target of the name link below.
      Address cfgAddress = handler.createDetailsAddress(screen, object);
 
      // Alternating rows switch between the "list_row1" and "list_row2" styles.
      html.append(getStartTableRow(null, null, (alternateRow) ? "list_row2" : "list_row1"));

      String cassname = (String) object.getPropertyValue("cassette");
      html.append(getTableData("t0", getTextLink(((SettingsHandler)handler).getCassetteIcon(object) + 
                    cassname, cfgAddress.getURI()), "left", "top", null, 1, false,
                    "list_header"));

      try {
         // Looks up the cassette's PSPL by name; a PsplException skips both PSPL-based cells and
         // falls through to the message path.
         Pspl cassPspl = handler.getPspl(cassname);
         html.append(getTableData("t1", cassPspl.getShortHelp(), "left", "top"));
         html.append(getTableData("t2", getLink(cassPspl.getVendorName(),
                                                cassPspl.getVendorURL(),
                                                "vendorFrame", null)));
      } catch (PsplException pe) {
    	  // The stack trace is captured into a string and traced only when tracing is on; the
    	  // failure is otherwise not reported.
    	  if (Trace.isAnyoneTracing()) {
    		StringWriter sw = new StringWriter();
    		pe.printStackTrace(new PrintWriter(sw));
        	Trace.traceErrorOccurred("MPFUI", "Failed to load " + cassname + " cassette pspl.");
        	Trace.traceErrorOccurred("MPFUI", sw.toString());
    	  }
          // The INOPSPL message and an empty vendor cell replace the two PSPL cells, so the row
          // still has three columns.
          html.append(getTableData("t1", handler.getMessageString("INOPSPL"), "left", "top"));
          html.append(getTableData("t2", "", "left", "top"));
      }

      html.append(getEndTableRow());
   }

}
