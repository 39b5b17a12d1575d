/*
 * Reads the KitCash cassette configuration row, which holds the protocol port, and attaches it to
 * the framework's cassette admin object. query builds one instance per result row and requires
 * exactly one row. combineQueryResults then puts that instance's port into a cassette extension
 * object and sets it on the given cassette. The constructor is private and only query calls it, so
 * the admin object given to combineQueryResults has to come from query.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.xdm.PSServerAdminObject;
import com.ibm.etill.framework.xdm.PSServerCassette;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public final class PSServerKitCashCassetteAdmin implements KitCashCassetteAdminConstants, PaymentAPIConstants {

  //--- protocol port ---
  private int protocolPort;

  //--- constructors ---

  private PSServerKitCashCassetteAdmin(ResultSet results)
    throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashCassetteAdmin.PSServerKitCashCassetteAdmin");

    try {
      // Reads from the current row; query calls this only after next() has returned true.
      protocolPort = ETillArchive.readInteger(results, "PROTOCOLPORT");
    }//end try
    catch (SQLException e) {
      if (Trace.isAnyoneTracing())
	Trace.traceDebug(KitCashCassette.TRACEID,
			 "PSServerKitCashCassetteAdmin(ResultSet): " + e);

      // Logged and rethrown as ETillAbortOperation, so query never returns an admin object with an
      // unread port.
      ErrorLog.logError("PMFramework", "0205", e, e.toString());
      throw new ETillAbortOperation((short) 14,
				    (short) 512);
    }//end catch

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashCassetteAdmin.PSServerKitCashCassetteAdmin");
  }//end constructor

  //--- public combination methods ---

  public static void combineQueryResults(PSServerKitCashCassetteAdmin kitcashCassetteAdmin,
					 PSServerCassette cassetteAdmin) {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashCassetteAdmin.combineQueryResults");

    //--- create the cassette extension object ---
    CassetteExtensionObject ceo = new CassetteExtensionObject();
    // The protocol port is the only property exposed; no other configuration is carried to the
    // cassette admin.
    ceo.addProperty("protocolport",
		    new Integer(kitcashCassetteAdmin.protocolPort),
		    null);

    //--- set the cassette extension object on the cassette admin ---

    ((PSServerAdminObject)cassetteAdmin).setCassetteExtensionObject(ceo);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashCassetteAdmin.combineQueryResults");
  }//end combineQueryResults

  //--- public static methods ---

  public static PSServerKitCashCassetteAdmin query(ResultSet results)
    throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry(KitCashCassette.TRACEID,
			       "PSServerKitCashCassetteAdmin.query");

    // All rows are read before they are counted, so a read failure on any row aborts before the
    // row-count check is made.
    Vector kitcashCassetteAdmins = new Vector();
    try {
      //--- turn the results into KitCash cassette admins ---
      while(results.next())
	kitcashCassetteAdmins.addElement(new PSServerKitCashCassetteAdmin(results));
    }//end try
    catch (SQLException e) {
      ErrorLog.logError("PMFramework", "0205", e, e.toString());
      throw new ETillAbortOperation((short) 14,
				    (short) 512);
    }//end catch

    //--- ensure a singleton set was returned ---

    if (kitcashCassetteAdmins.size() != 1)
      throw new ETillCassetteException();

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit(KitCashCassette.TRACEID,
			      "PSServerKitCashCassetteAdmin.query");
    // Zero rows, or two or more, have already failed with ETillCassetteException, which is
    // unchecked because query does not declare it. Reaching this line means the Vector holds
    // exactly one element.
    return (PSServerKitCashCassetteAdmin)kitcashCassetteAdmins.firstElement();
  }//end query

}//end PSServerKitCashCassetteAdmin
