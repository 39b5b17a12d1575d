/*
 * Drives a re-encryption pass over encrypted order data for one cassette inside a single database
 * transaction. execute opens the transaction and stores its connection where subclasses reach it
 * through getDb_connection. It then repeats readData, reencryptData and writeData until
 * isMoreDataAvailable is false, and commits only if that loop finishes. The key arrays and flags
 * live here, and subclasses share state with the loop through the getters and setters.
 */
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.Trace;

import java.sql.Connection;

/**
 * Superclass that encapsulates access to the database tables containing encrypted order data.
 */
public abstract class CassetteOrderEncryptedDataMigrator {
    public static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2008";
    private String cassetteName = null;
    private Connection db_connection = null;
    private int decryptionKey[];
    private int encryptionKey[];
    /**
     * Starts true so the first pass runs; execute never resets it, so a later call on the same
     * instance starts from whatever value the previous run left.
     */
    private boolean isMoreDataAvailable = true;
    private boolean isCurrentSqlExecuted = false;
    
    /**
     * Number of sql statements to be executed under one transaction.
     */
    public static int NUM_OF_SQLS_IN_TRANSACTION = 50;
    static {
        // Read once when the class loads: an absent property keeps 50, and a non-numeric value
        // makes Integer.parseInt throw during class initialization.
        if (System.getProperty("numberOfSqlsInTransaction") != null) {
            NUM_OF_SQLS_IN_TRANSACTION = Integer.parseInt(System.getProperty("numberOfSqlsInTransaction"));
        }
    }
    
    /**
     * Creates a migrator for the given cassette.
     * @param cassetteName java.lang.String
     * @param decryptionKey int[]
     * @param encryptionKey int[]
     */
    public CassetteOrderEncryptedDataMigrator(String cassetteName, int[] decryptionKey, int[] encryptionKey) {
        super();
        this.cassetteName = cassetteName;
        this.decryptionKey = decryptionKey;
        this.encryptionKey = encryptionKey;
    }
    
    /**
     * Solely Responsible for calling appropriate functions.
     */
    public void execute() throws com.ibm.etill.framework.payapi.ETillAbortOperation {
        com.ibm.etill.framework.archive.ETillArchive database = null;
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(cassetteName, "CassetteOrderEncryptedDataMigrator.execute()");
            Trace.traceDebug(cassetteName, "Number of sqls in transaction: " + NUM_OF_SQLS_IN_TRANSACTION);
        }
        database = new com.ibm.etill.framework.archive.ETillArchive();
        // Stored in the field before the loop so the abstract steps can run their SQL on this same
        // transaction.
        db_connection = database.beginTransaction();
        boolean isMigrated = false;
        try {
            // A do-while runs at least one pass even when nothing is left to read, and a subclass
            // step must call setMoreDataAvailable(false) or the loop never ends.
            do {
                readData();
                reencryptData();
                writeData();
            } while(isMoreDataAvailable);
            isMigrated = true;
        } catch(java.sql.SQLException sqle) {
            if (Trace.isAnyoneTracing()) {
                Trace.traceDebug(cassetteName, "SQLException while migrating " + cassetteName + "Order.");
                Trace.traceDebug(cassetteName, sqle.getMessage());
            }
            throw new com.ibm.etill.framework.payapi.ETillAbortOperation();
        } finally {
            // Only a completed migration is committed; after any failure the rows written so far
            // are rolled back.
            if (isMigrated) {
                database.commitAndCloseTransaction(db_connection);
            } else {
                database.rollbackAndCloseTransaction(db_connection);
            }
        }
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(cassetteName, "CassetteOrderEncryptedDataMigrator.execute()");
        }
    }
    /**
     * Called once per pass in the order readData, reencryptData, writeData; they pass data to each
     * other through subclass state and the accessors below.
     */
    protected abstract void readData() throws java.sql.SQLException, com.ibm.etill.framework.payapi.ETillAbortOperation;
    protected abstract void reencryptData() throws com.ibm.etill.framework.payapi.ETillAbortOperation;
    protected abstract void writeData() throws java.sql.SQLException, com.ibm.etill.framework.payapi.ETillAbortOperation;
    public String getCassetteName() {
        return cassetteName;
    }
    public boolean getIsCurrentSqlExecuted() {
        return isCurrentSqlExecuted;
    }
    public java.sql.Connection getDb_connection() {
        return db_connection;
    }
    public int[] getDecryptionKey() {
        return decryptionKey;
    }
    public int[] getEncryptionKey() {
        return encryptionKey;
    }
    public boolean getIsMoreDataAvailable() {
        return isMoreDataAvailable;
    }
    public void setCassetteName(String cassetteName) {
        this.cassetteName = cassetteName;
    }
    public void setIsCurrentSqlExecuted(boolean isCurrentSqlExecuted) {
        this.isCurrentSqlExecuted = isCurrentSqlExecuted;
    }
    public void setDb_connection(java.sql.Connection db_connection) {
        this.db_connection = db_connection;
    }
    public void setDecryptionKey(int[] decryptionKey) {
        this.decryptionKey = decryptionKey;
    }
    public void setEncryptionKey(int[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
    public void setMoreDataAvailable(boolean isMoreDataAvailable) {
        this.isMoreDataAvailable = isMoreDataAvailable;
    }
}
