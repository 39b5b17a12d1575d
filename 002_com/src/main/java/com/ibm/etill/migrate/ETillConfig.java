/*
 * Migrates till configuration: reads every row of the release 1.0 till table into seven parallel
 * vectors and writes each one back as an insert into the release 1.2 ETILLCONFIG table.
 * setTableName must run first so the static TABLENAME names the source table; otherwise the query
 * names a null table. During the write, the scratch fields hold the current row and
 * constructSQLCreate builds the insert from them, omitting LOGPATH and USEREXITPASSTHRU when they
 * are null. writeR12CassetteTable is separate and adds one fixed row to ETCASSETTECFG.
 */
package com.ibm.etill.migrate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class ETillConfig {

    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
    }


    // Variables for will pick rows from the database
    private Vector TillNames = new Vector();
    /**
     * With TillNames, these vectors gain one entry per source row, so the same index in each
     * refers to the same row.
     */
    private Vector AdminAPIPorts = new Vector();
    private Vector PaymentAPIPorts = new Vector();
    private Vector ErrorLogPorts = new Vector();
    private Vector TraceSettings = new Vector();
    private Vector LogPaths = new Vector();
    private Vector UserExitPassThrus = new Vector();

    // Temporary variables for doing work
    private String TillName;
    /**
     * Scratch copies of the row being written; constructSQLCreate reads LogPath and
     * UserExitPassThru from here.
     */
    private int AdminAPIPort;
    private int PaymentAPIPort;
    private int ErrorLogPort;
    private short TraceSetting;
    private String LogPath;
    private String UserExitPassThru;


    // This holds a hard reference to the tablename.
    private static String TABLENAME;


    // Set the table name in this class

    public static void setTableName(boolean isNT) {
        // The NT name is what renameTables gives the release 1.0 table during migration.
        if (isNT) {
            TABLENAME = "NTILLCONFIG";
        } else {
            TABLENAME = "ETILLCONFIG";
        }
    }


    // Read the Release 1.0 table's contents

    public void readR10TableContents(Connection conn, String schema)
            throws MigException {

        try {
            Statement stmt = conn.createStatement();
            ResultSet rs =
                    stmt.executeQuery("SELECT * FROM " + schema + "." + TABLENAME);

            boolean more = rs.next();

            while (more) {
                String tempString;
                int tempInt;
                short tempShort;

                // getString yields null for an SQL NULL, which later drops that column from the
                // insert; getInt and getShort yield 0 instead.
                tempString = rs.getString("TILLNAME");
                TillNames.addElement(tempString);

                tempInt = rs.getInt("AdminAPIPort");
                AdminAPIPorts.addElement(new Integer(tempInt));


                tempInt = rs.getInt("PaymentAPIPort");
                PaymentAPIPorts.addElement(new Integer(tempInt));

                tempInt = rs.getInt("ErrorLogPort");
                ErrorLogPorts.addElement(new Integer(tempInt));


                tempShort = rs.getShort("TraceSetting");
                // Widened to Integer for storage; writeR12TableContents narrows it back to short.
                TraceSettings.addElement(new Integer(tempShort));


                tempString = rs.getString("LogPath");
                LogPaths.addElement(tempString);


                tempString = rs.getString("UserExitPassThru");
                UserExitPassThrus.addElement(tempString);

                more = rs.next();
            }
            // Closing the statement also closes its result set.
            stmt.close();
        } catch (Exception e) {
            System.err.println("An error occurred while reading eTill 1.0 " +
                        "Database Table ETILLCONFIG.");
            e.printStackTrace();
            throw new MigException();
        }
    }


    // write the release 1.2 table's content

    public void writeR12TableContents(Connection conn,
                                      String schema) throws MigException {
        try {
            Enumeration e1 = TillNames.elements();
            Enumeration e2 = AdminAPIPorts.elements();
            Enumeration e3 = PaymentAPIPorts.elements();
            Enumeration e4 = ErrorLogPorts.elements();
            Enumeration e5 = TraceSettings.elements();
            Enumeration e6 = LogPaths.elements();
            Enumeration e7 = UserExitPassThrus.elements();

            // e1 drives the loop and the other six enumerations advance in step, relying on the
            // read having filled all seven vectors together.
            while (e1.hasMoreElements()) {
                TillName = (String) e1.nextElement();
                AdminAPIPort = ((Integer) e2.nextElement()).intValue();
                PaymentAPIPort = ((Integer) e3.nextElement()).intValue();
                ErrorLogPort = ((Integer) e4.nextElement()).intValue();
                TraceSetting = (short) ((Integer) e5.nextElement()).intValue();
                LogPath = (String) e6.nextElement();
                UserExitPassThru = (String) e7.nextElement();

                // Prepared per row because the column list changes with whether this row's LogPath
                // and UserExitPassThru are null.
                PreparedStatement ps =
                        conn.prepareStatement(constructSQLCreate(schema));

                int count = 1;

                ps.setString(count++, TillName);
                ps.setInt(count++, AdminAPIPort);
                ps.setInt(count++, PaymentAPIPort);
                ps.setInt(count++, ErrorLogPort);
                ps.setShort(count++, TraceSetting);

                // The bindings follow constructSQLCreate's order: with LogPath null,
                // UserExitPassThru takes index 6 instead of 7.
                if (LogPath != null)
                    ps.setString(count++, LogPath);

                if (UserExitPassThru != null)
                    ps.setString(count++, UserExitPassThru);

                ps.executeUpdate();

                ps.close();
            }
        } catch (Exception e) {
            System.err.println("An error occurred while writing the eTill 1.2 " +
                    "Database Table ETILLCONFIG.");
            e.printStackTrace();
            // Rows inserted before a failure are not removed here.
            throw new MigException();
        }
    }


    /**
     * The five required columns are always present; each non-null optional field appends one
     * column and one '?'. With both optional fields set, the result is "INSERT INTO S.ETILLCONFIG
     * (TILLNAME,ADMINAPIPORT,PAYMENTAPIPORT,ERRORLOGPORT,TRACESETTING,LOGPATH,USEREXITPASSTHRU)
     * VALUES  (?,?,?,?,?,?,?)".
     */
    private String constructSQLCreate(String schema) {
        StringBuffer sb1 = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();

        sb1.append("TILLNAME" + "," + "ADMINAPIPORT" + "," + "PAYMENTAPIPORT" +
                "," + "ERRORLOGPORT" + "," + "TRACESETTING");
        sb2.append("?,?,?,?,?");

        if (LogPath != null) {
            sb1.append(",LOGPATH");
            sb2.append(",?");
        }
        if (UserExitPassThru != null) {
            sb1.append(",USEREXITPASSTHRU");
            sb2.append(",?");
        }

        StringBuffer sb = new StringBuffer();

        // The target is always ETILLCONFIG, independent of TABLENAME.
        sb.append("INSERT INTO ").append(schema).append(".ETILLCONFIG (").
                append(sb1.toString()).append(") ").
                append("VALUES ").append(" (").append(sb2.toString()).append(")");
        return sb.toString();
    }


    // write the data which makes up the CassetteCfg table

    public void writeR12CassetteTable(Connection conn, String schema)
            throws MigException {
        try {
            String owner = "ibm";
            String type = "SET";

            // No column list is given, so the two values fill the table's columns in their
            // declared order; each call inserts one more row.
            PreparedStatement ps =
                    conn.prepareStatement("INSERT INTO " + schema + ".ETCASSETTECFG VALUES " +
                            "(?,?)");
            ps.setString(1, owner);
            ps.setString(2, type);

            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            System.err.println("An error occurred while writing the " +
                    "eTill 1.2 Database Table ETCASSETTECFG.");
            e.printStackTrace();
            throw new MigException();
        }
    }

}
