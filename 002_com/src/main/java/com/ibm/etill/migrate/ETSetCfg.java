/*
 * Copies payment-system configuration rows from the release 1.0 table into the release 1.2
 * ETSETCFG table, adding certificate, SET database and hardware-crypto settings taken from
 * command-line arguments. The constructor parses the name=value arguments into fields.
 * setTableName must set the static source table name before readR10TableContents loads every row
 * into five parallel vectors, one per column. writeR12TableContents then walks those vectors in
 * step, copies each row into the scratch fields, and inserts it with a statement that
 * constructSQLCreate builds from those same fields. A field left null is left out of both the
 * column list and the bound parameters.
 */
package com.ibm.etill.migrate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class ETSetCfg {

    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
    }


    // Variables for will pick rows from the database
    private Vector PaymentSystemNames = new Vector();
    /**
     * Together with PaymentSystemNames, these vectors are filled one entry per source row, so
     * entries at the same index belong to the same row and are consumed together.
     */
    private Vector PaymentPorts = new Vector();
    private Vector WakeupMIMETypes = new Vector();
    private Vector InquiryPorts = new Vector();
    private Vector TraceSettings = new Vector();

    // Temporary variables for doing work
    private String PaymentSystemName;
    /**
     * Hold the row being written by writeR12TableContents; constructSQLCreate reads them, so they
     * must be assigned before it is called.
     */
    private int PaymentPort;
    private String WakeupMIMEType;
    private int InquiryPort;
    private short TraceSetting;

    // Command Line Variables
    private String HardwareCryptoID;
    /**
     * These stay null unless the constructor sees a matching non-empty argument, and a null one
     * drops its column from every insert for all rows.
     */
    private String HardwareCryptoPassword;
    private String CertFlatFilePath;
    private String CertDBPassword;
    private String CertDBUID;
    private String CertDBName;
    private String CertDBOwner;
    private String SETFlatFilePath;
    private String SETDBPassword;
    private String SETDBUID;
    private String SETDBName;
    private String SETDBOwner;
    private String SETDBType;
    private String CertPassword;
    private String CertDBType;

    // This holds a hard reference to the tablename.
    private static String TABLENAME;


    // Fills the command line variables from "name=value" arguments;
    // exactly 25 arguments are expected.
    public ETSetCfg(String[] columns) throws MigException {
        int i;
        // Names are matched case-insensitively, and an argument whose name matches none of the
        // fifteen recognized names is skipped silently.
        for (i = 0; i < columns.length; i++) {
            String temp = columns[i];
            // The argument is split at its first '=', so the value may itself contain '=':
            // "setDBName=A=B" gives name setDBName and value "A=B". An argument with no '=' makes
            // substring throw StringIndexOutOfBoundsException before the count check is reached.
            String colName = temp.substring(0, temp.indexOf("="));
            String colVal = temp.substring(temp.indexOf("=") + 1, temp.length());

            // An empty value ("setDBName=") leaves the field null, which later removes SETDBNAME
            // from the insert.
            if (colName.equalsIgnoreCase("setDBName") &&
                    !colVal.equals(""))
                SETDBName = colVal;
            else if (colName.equalsIgnoreCase("setDBOwner") &&
                    !colVal.equals(""))
                SETDBOwner = colVal;
            else if (colName.equalsIgnoreCase("setDBUserID") &&
                    !colVal.equals(""))
                SETDBUID = colVal;
            else if (colName.equalsIgnoreCase("setDBPassword") &&
                    !colVal.equals(""))
                SETDBPassword = colVal;
            else if (colName.equalsIgnoreCase("setFlatFilePath") &&
                    !colVal.equals(""))
                SETFlatFilePath = colVal;
            else if (colName.equalsIgnoreCase("certPassword") &&
                    !colVal.equals(""))
                CertPassword = colVal;
            else if (colName.equalsIgnoreCase("certDBName") &&
                    !colVal.equals(""))
                CertDBName = colVal;
            else if (colName.equalsIgnoreCase("certDBOwner") &&
                    !colVal.equals(""))
                CertDBOwner = colVal;
            else if (colName.equalsIgnoreCase("certDBUserID") &&
                    !colVal.equals(""))
                CertDBUID = colVal;
            else if (colName.equalsIgnoreCase("certDBPassword") &&
                    !colVal.equals(""))
                CertDBPassword = colVal;
            else if (colName.equalsIgnoreCase("certFlatFilePath") &&
                    !colVal.equals(""))
                CertFlatFilePath = colVal;
            else if (colName.equalsIgnoreCase("hardwareCryptoID") &&
                    !colVal.equals(""))
                HardwareCryptoID = colVal;
            else if (colName.equalsIgnoreCase("hardwareCryptoPassword") &&
                    !colVal.equals(""))
                HardwareCryptoPassword = colVal;
            else if (colName.equalsIgnoreCase("setDBType") &&
                    !colVal.equals(""))
                SETDBType = colVal;
            else if (colName.equalsIgnoreCase("certDBType") &&
                    !colVal.equals(""))
                CertDBType = colVal;

        }


        // After the loop i equals columns.length, so this checks the total argument count,
        // including arguments with unrecognized names.
        if (i == 25) {
            return;
        } else {
            System.err.println("Application syntax error when reading SETCFG " +
                    "columns from command line.");
            throw new MigException();
        }

    }


    // Set the table name in this class
    public static void setTableName(boolean isNT) {
        // isNT true selects the NT name, which renameTables gives the release 1.0 tables during
        // migration; false selects the ET name.
        if (isNT) {
            TABLENAME = "NTSETCFG";
        } else {
            TABLENAME = "ETSETCFG";
        }
    }


    // Read the Release 1.0 table's contents
    public void readR10TableContents(Connection conn,
                                     String schema) throws MigException {
        try {
            Statement stmt = conn.createStatement();
            ResultSet rs =
                    stmt.executeQuery("SELECT * FROM " + schema + "." + TABLENAME);
            boolean more = rs.next();

            while (more) {
                String tempString;
                int tempInt;
                short tempShort;

                tempString = rs.getString("PaymentSystemName");
                PaymentSystemNames.addElement(tempString);

                tempInt = rs.getInt("PaymentPort");
                // getInt returns 0 for an SQL NULL port, while getString returns null, so only the
                // string columns can turn into omitted columns later.
                PaymentPorts.addElement(new Integer(tempInt));



                tempString = rs.getString("WakeupMIMEType");
                WakeupMIMETypes.addElement(tempString);


                tempInt = rs.getInt("InquiryPort");
                InquiryPorts.addElement(new Integer(tempInt));

                tempShort = rs.getShort("TraceSetting");
                // The short is stored widened to Integer and is narrowed back to short at write
                // time.
                TraceSettings.addElement(new Integer(tempShort));

                more = rs.next();
            }
            // Closing the statement also closes its result set, as JDBC requires.
            stmt.close();


        } catch (SQLException e) {
            System.err.println("An error occurred while reading the " +
                    "eTill 1.0 Database Table ETSETCFG.");
            e.printStackTrace();
            // The SQLException is printed but not attached; callers see only a bare MigException.
            throw new MigException();
        }
    }

    public void writeR12TableContents(Connection conn,
                                      String schema) throws MigException {

        try {
            Enumeration e1 = PaymentSystemNames.elements();
            Enumeration e2 = PaymentPorts.elements();
            Enumeration e3 = WakeupMIMETypes.elements();
            Enumeration e4 = InquiryPorts.elements();
            Enumeration e5 = TraceSettings.elements();

            // e1 alone drives the loop; the other four enumerations advance in lockstep and have
            // the same length because the read filled all five vectors together.
            while (e1.hasMoreElements()) {
                PaymentSystemName = (String) e1.nextElement();
                PaymentPort = ((Integer) e2.nextElement()).intValue();
                WakeupMIMEType = (String) e3.nextElement();
                InquiryPort = ((Integer) e4.nextElement()).intValue();
                // Reverses the widening done at read time; the value fits because it came from
                // getShort.
                TraceSetting = (short) ((Integer) e5.nextElement()).intValue();

                // The statement is prepared again for each row because its column list depends on
                // this row's WakeupMIMEType.
                PreparedStatement ps =
                        conn.prepareStatement(constructSQLCreate(schema));

                // Parameters must be bound in the same order and under the same null tests as
                // constructSQLCreate adds columns. For example, with WakeupMIMEType null,
                // InquiryPort binds to index 3 and TraceSetting to 4.
                int count = 1;

                ps.setString(count++, PaymentSystemName);
                ps.setInt(count++, PaymentPort);
                if (WakeupMIMEType != null)
                    ps.setString(count++, WakeupMIMEType);
                ps.setInt(count++, InquiryPort);
                ps.setShort(count++, TraceSetting);
                if (HardwareCryptoID != null)
                    ps.setString(count++, HardwareCryptoID);
                if (HardwareCryptoPassword != null)
                    ps.setString(count++, HardwareCryptoPassword);
                if (CertFlatFilePath != null)
                    ps.setString(count++, CertFlatFilePath);
                if (CertDBPassword != null)
                    ps.setString(count++, CertDBPassword);
                if (CertDBUID != null)
                    ps.setString(count++, CertDBUID);
                if (CertDBName != null)
                    ps.setString(count++, CertDBName);
                if (CertDBOwner != null)
                    ps.setString(count++, CertDBOwner);
                if (SETFlatFilePath != null)
                    ps.setString(count++, SETFlatFilePath);
                if (SETDBPassword != null)
                    ps.setString(count++, SETDBPassword);
                if (SETDBUID != null)
                    ps.setString(count++, SETDBUID);
                if (SETDBName != null)
                    ps.setString(count++, SETDBName);
                if (SETDBOwner != null)
                    ps.setString(count++, SETDBOwner);
                if (SETDBType != null)
                    ps.setString(count++, SETDBType);
                if (CertPassword != null)
                    ps.setString(count++, CertPassword);
                if (CertDBType != null)
                    ps.setString(count++, CertDBType);

                ps.executeUpdate();
                ps.close();
            }
        } catch (Exception e) {
            System.err.println("An error occurred while writing the " +
                    "eTill 1.2 Database Table ETSETCFG.");
            e.printStackTrace();
            // Catching Exception also turns a ClassCastException from a vector entry into a
            // MigException; any rows inserted before the failure stay inserted.
            throw new MigException();
        }
    }


    /**
     * Builds the column list and the placeholder list side by side, so each optional field adds
     * exactly one name and one '?'. With every optional field null the result is "INSERT INTO
     * S.ETSETCFG (PAYMENTSYSTEMNAME,PAYMENTPORT,INQUIRYPORT,TRACESETTING) VALUES  (?,?,?,?)".
     */
    private String constructSQLCreate(String schema) {
        StringBuffer sb1 = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();

        sb1.append("PAYMENTSYSTEMNAME,PAYMENTPORT");
        sb2.append("?,?");

        if (WakeupMIMEType != null) {
            sb1.append(",WakeupMIMEType");
            sb2.append(",?");
        }

        sb1.append(",INQUIRYPORT,TRACESETTING");
        sb2.append(",?,?");

        if (HardwareCryptoID != null) {
            sb1.append(",HWCRYPTOID");
            sb2.append(",?");
        }
        if (HardwareCryptoPassword != null) {
            sb1.append(",HWCRYPTOPASSWORD");
            sb2.append(",?");
        }
        if (CertFlatFilePath != null) {
            sb1.append(",CERTFLATFILEPATH");
            sb2.append(",?");
        }
        if (CertDBPassword != null) {
            sb1.append(",CERTDBPASSWORD");
            sb2.append(",?");
        }
        if (CertDBUID != null) {
            sb1.append(",CERTDBUID");
            sb2.append(",?");
        }
        if (CertDBName != null) {
            sb1.append(",CERTDBNAME");
            sb2.append(",?");
        }
        if (CertDBOwner != null) {
            sb1.append(",CERTDBOWNER");
            sb2.append(",?");
        }
        if (SETFlatFilePath != null) {
            sb1.append(",SETFLATFILEPATH");
            sb2.append(",?");
        }
        if (SETDBPassword != null) {
            sb1.append(",SETDBPASSWORD");
            sb2.append(",?");
        }
        if (SETDBUID != null) {
            sb1.append(",SETDBUID");
            sb2.append(",?");
        }
        if (SETDBName != null) {
            sb1.append(",SETDBNAME");
            sb2.append(",?");
        }
        if (SETDBOwner != null) {
            sb1.append(",SETDBOWNER");
            sb2.append(",?");
        }
        if (SETDBType != null) {
            sb1.append(",SETDBType");
            sb2.append(",?");
        }
        if (CertPassword != null) {
            sb1.append(",CERTPASSWORD");
            sb2.append(",?");
        }
        if (CertDBType != null) {
            sb1.append(",CERTDBTYPE");
            sb2.append(",?");
        }

        StringBuffer sb = new StringBuffer();

        // The target table is always ETSETCFG, whatever TABLENAME holds for the read.
        sb.append("INSERT INTO ").append(schema).append(".ETSETCFG (").
                append(sb1.toString()).append(") ").
                append("VALUES ").append(" (").append(sb2.toString()).append(")");
        return sb.toString();
    }


}
