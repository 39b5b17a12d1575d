/*
 * Handles the table-level steps of a migration: creating the release 1.2 tables from a script
 * file, renaming the release 1.0 tables between their ET and NT names, dropping them, and undoing
 * a failed run. createNewTables reads the script with readTableDef, splits it with parseSQLString,
 * runs its CREATE and GRANT statements and records each created table in the static createdTables
 * list. rollback drops the recorded tables and, when isNT is true, renames the NT tables back to
 * ET. setTableNames points the reader classes at the same ET or NT names that renameTables uses.
 */
package com.ibm.etill.migrate;

import com.ibm.etill.migrate.dbsrc.OrgAcquirerOffDaysProfile;
import com.ibm.etill.migrate.dbsrc.OrgAcquirerProfile;
import com.ibm.etill.migrate.dbsrc.OrgBrandProfile;
import com.ibm.etill.migrate.dbsrc.OrgOrder;
import com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ETillDBTables {

    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
    }

    /**
     * etTables and ntTables are paired by index: renameTables maps etTables[i] to ntTables[i], so
     * both arrays must keep the same length and order.
     */
    private static final String[] etTables =
            {"ETILLCONFIG", "ETSETCFG", "ETPAYSYSCFG", "ETACQCFG",
             "ETACQOFFDAYS", "ETBRANDCFG", "ETORDER", "ETSETMESSAGES"};


    private static final String[] ntTables =
            {"NTILLCONFIG", "NTSETCFG", "NTPAYSYSCFG", "NTACQCFG",
             "NTACQOFFDAYS", "NTBRANDCFG", "NTORDER", "NTSETMESSAGES"};

    /**
     * Static, so it collects tables from every createNewTables call in the process; nothing here
     * clears it, and rollback drops whatever it holds.
     */
    private static Vector createdTables = new Vector();

    public void createNewTables(Connection conn, String schemaName,
                                 String filePath) throws MigException {
        Statement st = null;

        try {
            Vector statements = parseSQLString(readTableDef(filePath));
            Enumeration e = statements.elements();

            while (e.hasMoreElements()) {
                st = conn.createStatement();
                Object sb = e.nextElement();
                String s = null;
                s = new String(sb.toString()).trim();
                // The prefix test ignores case; statements beginning with anything other than
                // create or grant are skipped.
                if (s.toLowerCase().startsWith("create")) {
                    st.executeUpdate(s);
                    // The recorded name runs from the first "ET" to the first '(': "create table
                    // ETORDER (ID INT)" records "ETORDER " with its trailing space, which the
                    // later DROP TABLE accepts.
                    int one = s.toUpperCase().indexOf("ET");
                    int two = s.indexOf('(');
                    createdTables.addElement(s.substring(one, two));
                }
                if (s.toLowerCase().startsWith("grant"))
                    st.executeUpdate(s);
                st.close();
            }
        } catch (Exception E) {
            System.err.println("An error occurs when creating new tables. ");
            // A MigException has already printed its own message, so only other failures get a
            // stack trace and the hint.
            if (!(E instanceof MigException)) {
                E.printStackTrace();
                System.err.println("The table may already exist.");
            }

            throw new MigException();
        }

    }


    public String readTableDef(String filepath) throws MigException {
        FileInputStream fis = null;

        try {
            File file = new File(filepath);
            // Sizes the buffer from the file length; a missing file still reports 0 here, and the
            // FileInputStream constructor then throws FileNotFoundException to the outer catch.
            int size = (int) file.length();
            fis = new FileInputStream(file);
            byte[] data = new byte[size];
            String contents;

            try {
                fis.read(data, 0, size);
                // The bytes are decoded with the platform's default charset.
                contents = new String(data);

            } catch (IOException e) {
                System.err.println("Error in file read");
                e.printStackTrace();
                throw new MigException();
            }

            fis.close();
            return contents;

        } catch (IOException e) {
            System.err.println("An error occurs since the file " + filepath +
                    " does not exist");
            e.printStackTrace();
            throw new MigException();

        }
    }

    public Vector parseSQLString(String SQLCreateCommands) {
        Vector Statements = new Vector();
        String Command;

        // StringTokenizer treats consecutive newlines as one delimiter, so blank lines produce no
        // tokens.
        StringTokenizer st = new StringTokenizer(SQLCreateCommands, "\n");
        StringBuffer temp = new StringBuffer("");
        do {
            if (st.hasMoreTokens()) {
                Command = st.nextToken().trim(); // take string with no leading spaces

               // Removes a return line  because of Windows file format
                if (Command.indexOf("\r") != -1) {
                    int end_point = Command.length();
                    Command = Command.substring(0, end_point - 1);
                }

               // semicolon not found
                if (Command.indexOf(";") == -1) {
                    Command = " " + Command;
                    temp.append(Command);
                 } else {
              // semicolon found
                    Command = Command.substring(0, Command.indexOf(";"));
                    Command = " " + Command;
                    temp.append(Command);

                   // Add to the statements
                    if (temp.length() != 0) {
                        Statements.addElement(temp);
                        temp = new StringBuffer("");
                    }
                }
            } else
                break; // quit the loop; no more tokens
        } while (true); // system will exit early when no more token
        // Returns StringBuffer elements, not Strings; any text after the last ';' is never added.
        return (Statements);
    }

    /**
     * isNT true renames ET to NT, and false renames NT back to ET. The loop stops at the first
     * failure, leaving earlier renames in place.
     */
    public static void renameTables(Connection conn, boolean isNT) throws MigException {
        Statement st = null;
        int i = 0;

        for (i = 0; i < etTables.length; i++) {
            String oldTable;
            String newTable;
            if (isNT) {
                // want to Migrate "ET" Tables --> "NT" Tables
                oldTable = etTables[i];
                newTable = ntTables[i];
            } else {
                // Want to Rollback w/ "NT" Tables --> "ET" Tables
                oldTable = ntTables[i];
                newTable = etTables[i];
            }

            StringBuffer sb = new StringBuffer();

            // The rename syntax is chosen by exact match on the database product name string; any
            // other product gets the generic "RENAME old to new" form.
            if (DBMigrate.getDatabaseProductName().equals
                ("Microsoft SQL Server")) {
                sb.append("sp_rename ").append(oldTable).append(", ").
                        append(newTable);
            } else if (DBMigrate.getDatabaseProductName().equals
                ("Sybase SQL Anywhere")) {
                sb.append("alter table ").append(oldTable).append(" rename ").
                        append(newTable);
            } else if (DBMigrate.getDatabaseProductName().equals("Informix")) {
                sb.append("RENAME table ").append(oldTable).append(" to ").
                        append(newTable);
            } else if (DBMigrate.getDatabaseProductName().equals
                ("Sybase SQL Server")) {
                sb.append("sp_rename ").append(oldTable).append(", ").
                        append(newTable);
            } else {
                sb.append("RENAME ").append(oldTable).append(" to ").
                        append(newTable);
            }

            try {
                st = conn.createStatement();
                st.executeUpdate(sb.toString());
                st.close();
            } catch (SQLException se) {
                System.err.println("An error occurs when renaming the tables.");
                se.printStackTrace();

                throw new MigException();
            }
        }
    }


    /**
     * Must run before any readR10TableContents call, because those readers query whatever static
     * table name this sets.
     */
    public static void setTableNames(boolean isNT) {
        // Set tablenames in all classes that use them
        ETillConfig.setTableName(isNT);
        ETSetCfg.setTableName(isNT);
        ETPaySysCfg.setTableName(isNT);
        OrgAcquirerProfile.setTableName(isNT);
        OrgAcquirerOffDaysProfile.setTableName(isNT);
        OrgBrandProfile.setTableName(isNT);
        OrgOrder.setTableName(isNT);
        OrgSETMessageRecord.setTableName(isNT);

    }

    // rollback when error exception occurs
    public void rollback(Connection conn, Connection oldConn,
                         boolean isNT) throws MigException {
        Statement st = null;

        // deletes all new tables if writing to database didn't work
        for (int i = 0; i < createdTables.size(); i++) {
            StringBuffer sb = new StringBuffer();
            sb.append("Drop table ").append((String) createdTables.elementAt(i));

            try {
                     if (!isNT) // ET-> NT, delete tables in DB oldConn
                         st = oldConn.createStatement();
                     else
                         st = conn.createStatement(); // NT -> ET, delete tables in conn
                     st.executeUpdate(sb.toString());
                     st.close();
            } catch (Exception e) {
                System.out.println("An error occurs when deleting the tables " +
                        "during rollback.");
                e.printStackTrace();
                throw new MigException();
            }
        }

        if (isNT) {
            // rename the old tables back to the proper names
            renameTables(conn, false);
        }

    }

  // delete the old tables which contain eTill 1.0 data
    public void deleteOldTables(Connection conn)
            throws MigException {
        Statement st = null;
        int i = 0;

        for (i = 0; i < ntTables.length; i++) {
            StringBuffer sb = new StringBuffer();
            sb.append("Drop table ").append(ntTables[i]);
            try {
                st = conn.createStatement();
                st.executeUpdate(sb.toString());
                st.close();
            } catch (Exception e) {
                System.out.println("An error occurs when deleting the old tables.");
                e.printStackTrace();
                throw new MigException();
            }
        }
    }

}
