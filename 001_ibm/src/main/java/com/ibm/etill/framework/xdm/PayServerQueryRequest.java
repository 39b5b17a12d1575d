package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.realm.PaymentServletRealm;

import java.sql.ResultSet;
import java.util.Hashtable;

/*
 * PayServerQueryRequest is a class which represents a QueryConfigurationRequest payment transaction
 * Contains all of the fields associated with a QueryConfigurationRequest
 * It will also have methods for processing the fields.
 *
 */
public class PayServerQueryRequest extends QueryRequest implements PSServerPayServerConstants {
    /**
     * Contains Copyright Statement.
     * @return String Copyright Statement
     */
    private static String Copyright() {
        return (" Licensed Materials - Property of Northwind Systems "
            + "(c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.   "
            + "US Government Users Restricted Rights - Use, duplication or  "
            + "disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.");
    }

    private PaymentServletRealm realm;

    /**
     * Some mapping data that is use to translate query parameter names into column
     * names.
     */
    private static Hashtable payServerSrcMapping;

    /**
     * Static initializer for this class.  Initializes some data that will
     * allows us to easily translate query parameter names into database
     * column names.
     */
    static {
        payServerSrcMapping = new Hashtable();
        QueryRequest.initializeSrcMapping(payServerSrcMapping);
    }

    /**
     * Create an instance of the PayServerQueryRequest class.
     * @param command The query command that the payment layer is passing to us
     *  to be processed
     */
    public PayServerQueryRequest(String command, Hashtable parameters,
                                 PaymentServletRealm realm) throws ETillAbortOperation {
        super(command, parameters, payServerSrcMapping);
        this.realm = realm;
        // Validation runs before query(), so rejected parameters never reach the database.
        validate();
        query();
    }

    public PayServerQueryRequest() throws ETillAbortOperation {
        // This constructor skips validation and has no realm, so result processing gets a null
        // realm.
        super(0);
        query();
    }

    /**
     * Rejects the keys-only and return-at-most parameters, which this
     * query does not support.
     */
    private void validate() throws ETillAbortOperation {
        // Keys-only and return-at-most are refused because results are not row keys or paged sets.
        if (getKeysOnly()) {
            throw new ETillAbortOperation((short) 7, (short) 141);
        }

        if (getReturnAtMost() != null) {
            throw new ETillAbortOperation((short) 7, (short) 140);
        }
    }

    /**
     * Returns a string that describes the columns that should be selected
     * from the database.
     * @return The columns that should be selected
     */
    protected String selectStatement() {
        // Every column is selected because the pay server object is built from the whole
        // configuration row.
        return "*";
    }

    /**
     * Returns the name of the configuration table, prefixed with the
     * database owner.
     * @return The configuration table name
     */
    protected String tableName() {
        String tableName = ETillArchive.geteTillDatabaseOwner() + "." + "ETillConfig";
        return tableName;
    }

    /**
     * Returns a string that will be the from clause of the SQL statement
     * that this query request will produce.
     * @return The from clause
     */
    protected String fromClause() {
        return tableName();
    }

    /**
     * Returns a string that will be the where clause of the SQL statement
     * that this query request will produce.
     * @return The where clause
     */
    public String whereCondition() {
        // No where clause, so every configuration row is read.
        return null;
    }

    /**
     * Process a JDBC ResultSet of information into transaction objects.
     * @param resultSet A JDBC result set
     * @return The number of objects found
     */
    protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation {
        // Keeps the objects in the inherited field for the response, and returns their count.
        objects = PSServerPayServer.query(this, resultSet, realm);
        return objects.size();
    }
}
