/*
 * Builds the XML reply to an "ABOUT" request. On success with a user name, it adds a PSAbout
 * element holding the user name, the framework version and one PSCassetteAbout child for each
 * cassette row. Versions come from the GROWTH3 column of the ETILLCONFIG and ETCASSETTECFG tables,
 * cut from between a "$FV=" or "$CV=" marker and the next "$". The database helpers share one
 * ETillArchive in the db field, so startDbOperations must run before either query and
 * endDbOperations after the last row is read. SQL errors are only traced, and they lead to an
 * empty version or an early end to the cassette list.
 */
package com.ibm.etill.framework.payserverapi;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.xml.parser.TXDocument;
import com.ibm.etill.xml.parser.TXElement;

public class AboutResponse extends PSAPIResponse implements XDMConstants, PaymentCommandConstants {
  private static String Copyright() {
    return " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Corporation 1997, 2001. "
        + " All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or "
        + " disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
  }

  private TXElement root = null;

  private ReturnCodes rc;
  private String userName;
  private static final ReturnCodes rcGood = new ReturnCodes((short) 0, (short) 0);

  /**
   * A return code pair of rc1 0 and rc2 1 is replaced by the shared rcGood (0, 0), both for the
   * superclass and for the rc field, so such a response reports plain success.
   */
  public AboutResponse(ReturnCodes rc, String dtdPath, String userName) {
    super(
        rc.rc1 == 0 && rc.rc2 == 1 ? rcGood : rc,
        "ABOUT",
        dtdPath);
    this.rc = rc.rc1 == 0 && rc.rc2 == 1 ? rcGood : rc;
    this.userName = userName;
  }

  public TXDocument getAboutXMLDocument() {
    TXDocument doc = getHeaderDocument();
    TXElement root = getRootElement(doc);

    // The PSAbout block is built only when rc1 is 0 and a user name was given; otherwise the
    // document holds just the header's root element.
    if (rc.rc1 == 0) {
      if (userName != null) {
        // PSAbout
        TXElement psAbout = new TXElement("PSAbout");
        // set user name and framework version
        startDbOperations();
        psAbout.setAttribute("userName", userName);
        String fv = queryDbForFrameworkVersion();
        psAbout.setAttribute("version", fv);
        // get each cassette name and version
        queryDbForCassetteNamesAndVersions();
        String[] nameAndVersion = null;
        // The loop stops when nextCassetteNameAndVersion returns null, which happens after the
        // last row, when the query gave no result set, or on an SQL error.
        while ((nameAndVersion = nextCassetteNameAndVersion()) != null) {
          TXElement cassetteAbout = new TXElement("PSCassetteAbout");
          cassetteAbout.setAttribute("cassette", nameAndVersion[0]);
          cassetteAbout.setAttribute("version", nameAndVersion[1]);
          psAbout.appendChild(cassetteAbout);
        }
        // This is called only after every cassette row has been read, because it ends the query on
        // the shared archive handle.
        endDbOperations();
        root.appendChild(psAbout);
      }
    }
    doc.appendChild(root);
    return doc;
  }

  // cassette names versions stuff
  private java.sql.ResultSet rsCassetteNamesAndVersions =
      null;

  private void queryDbForCassetteNamesAndVersions() {
    String queryStmt =
        "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "ETCASSETTECFG";
    if (Trace.isAnyoneTracing()) {
      Trace.traceDebug(
          "MPF",
          "reading the cassettes names/versions from database using:" + queryStmt);
    }
    rsCassetteNamesAndVersions = performSingleDbOperation(queryStmt);
  }

  private String[] nextCassetteNameAndVersion() {
    try {
      if (rsCassetteNamesAndVersions != null && rsCassetteNamesAndVersions.next()) {
        String cassetteName =
            rsCassetteNamesAndVersions.getString("PAYMENTSYSTEMNAME");
        String growth3 =
            rsCassetteNamesAndVersions.getString("GROWTH3");
        String version = "";
        // The +4 skips the four-character marker. For example, GROWTH3 "a$CV=2.1$b" gives "2.1",
        // and "$CV=2.1" with no closing "$" also gives "2.1". Without the marker the version stays
        // empty.
        if (growth3 != null && growth3.indexOf("$CV=") != -1) {
          version = growth3.substring(growth3.indexOf("$CV=") + 4);
          if (version.indexOf("$") > -1) {
            version = version.substring(0, version.indexOf("$"));
          }
        }
        String[] output = {
          cassetteName, version
        };
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug(
              "MPF",
              "nextCassetteNameAndVersion returning: {"
                  + cassetteName
                  + ","
                  + version
                  + "}");
        }
        return output;
      }
    } catch (java.sql.SQLException ex) {
      if (Trace.isAnyoneTracing()) {
        java.io.StringWriter sw = new java.io.StringWriter();
        ex.printStackTrace(new java.io.PrintWriter(sw));
        Trace.traceDebug("MPF", "caught SQL exception:" + sw.toString());
      }
    }
    // something went wrong, there are no more rows
    return (String[]) null;
  }

  // versions stuff
  private String queryDbForFrameworkVersion() {
    // Only the first ETILLCONFIG row is read, and "$FV=" is cut out the same way as the cassette
    // marker. An empty string is returned when there is no row, no marker or an SQL error.
    String queryStmt =
        "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "ETILLCONFIG";
    if (Trace.isAnyoneTracing()) {
      Trace.traceDebug("MPF", "reading framework version from database ...");
    }
    java.sql.ResultSet rs = performSingleDbOperation(queryStmt);
    try {
      if (rs != null && rs.next()) {
        String growth3 = rs.getString("GROWTH3");
        String version = "";
        if (growth3 != null && growth3.indexOf("$FV=") != -1) {
          version = growth3.substring(growth3.indexOf("$FV=") + 4);
          if (version.indexOf("$") > -1) {
            version = version.substring(0, version.indexOf("$"));
          }
        }
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPF", "Framework version found:" + version);
        }
        return version;
      }
    } catch (java.sql.SQLException ex) {
      if (Trace.isAnyoneTracing()) {
        java.io.StringWriter sw = new java.io.StringWriter();
        ex.printStackTrace(new java.io.PrintWriter(sw));
        Trace.traceDebug("MPF", "caught SQL exception:" + sw.toString());
      }
    }
    return "";
  }

  /**
   * Set by startDbOperations and used by performSingleDbOperation and endDbOperations; it is null
   * until the first of these runs.
   */
  ETillArchive db = null;

  private void startDbOperations() {
    db = new ETillArchive();
  }

  private void endDbOperations() {
    try {
      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPF", "ending sql command ...");
      }
      db.endQuery();
      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPF", "ended sql command ...");
      }
    } catch (Exception e) {
      if (Trace.isAnyoneTracing()) {
        java.io.StringWriter sw = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(sw));
        Trace.traceDebug("MPF", "ended query badly ..." + sw.toString());
      }
    }
  }

  private java.sql.ResultSet performSingleDbOperation(String sqlString) {
    java.sql.ResultSet rs = null;
    try {
      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPF", "performing SQL command: " + sqlString);
      }
      // If beginQuery throws an SQLException, rs stays null; both callers check for null before
      // reading rows.
      rs = db.beginQuery(sqlString);
    } catch (java.sql.SQLException e) {
      if (Trace.isAnyoneTracing()) {
        java.io.StringWriter sw = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(sw));
        Trace.traceDebug("MPF", "Caught an SQL exception:" + sw.toString());
      }
    }
    return rs;
  }
}
