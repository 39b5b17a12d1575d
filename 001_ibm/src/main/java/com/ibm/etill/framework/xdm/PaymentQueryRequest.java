package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.util.Hashtable;

/*
 * PaymentQueryRequest is a class which represents a queried payment environment.
 * Contains all of the fields associated with a payment
 * It will also have methods for processing the fields.
 *
 */
public class PaymentQueryRequest extends TransactionQueryRequest implements PSServerPaymentConstants {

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

    /**
     * Query parameters
     */
    private String[] paymentNumbers = null;
    private String[] batchNumbers = null;
    private String[] referenceNumbers = null;
    private Boolean withOrders = null;
    private Integer minApproveAmount = null;
    private Integer maxApproveAmount = null;
    private Integer minDepositAmount = null;
    private Integer maxDepositAmount = null;

    /**
     * Payment src to SQL mappings
     */
    private static Hashtable paymentSrcMapping;

    /**
     * Payment state table
     */
    private static Hashtable paymentStateTable;

    /**
     * Static Initializer for this class that is responsible for initializing
     * fields that are shared between all instances of this class.  These
     * fields will be used to map parameter names used in the query request
     * to actual column names in the database.
     */
    static {
        paymentSrcMapping = new Hashtable();
        // The numbers are source codes of the query parameters; each parameter name maps to one
        // code.
        paymentSrcMapping.put("WITHORDERS", new Short((short) 145));

        /**
         * Add payment specific mappings.
         */
        paymentSrcMapping.put("PAYMENTNUMBER", new Short((short) 112));
        paymentSrcMapping.put("BATCHNUMBER", new Short((short) 114));
        paymentSrcMapping.put("REFERENCENUMBER", new Short((short) 144));

        paymentSrcMapping.put("MINAPPROVEAMOUNT", new Short((short) 156));
        paymentSrcMapping.put("MAXAPPROVEAMOUNT", new Short((short) 157));
        paymentSrcMapping.put("MINDEPOSITAMOUNT", new Short((short) 158));
        paymentSrcMapping.put("MAXDEPOSITAMOUNT", new Short((short) 159));

        /**
         * Add the mapping for the transaction objects to the mapping
         */
        TransactionQueryRequest.initializeSrcMapping(paymentSrcMapping);
        paymentStateTable = new Hashtable();
        // Each payment state name maps to its index in XDMConstants.paymentStates.
        for (int i=0; i<XDMConstants.paymentStates.length; i++) {
            paymentStateTable.put(XDMConstants.paymentStates[i], new Integer(i));
        }
    }

    public PaymentQueryRequest(String command, Hashtable parameters) throws ETillAbortOperation {
        super(command, parameters, paymentStateTable, paymentSrcMapping);

        /**
         * Extract values from the parameters
         */
        paymentNumbers = getNumericTokenListParameter("PAYMENTNUMBER");
        batchNumbers = getNumericTokenListParameter("BATCHNUMBER");
        referenceNumbers = getStringListParameter("REFERENCENUMBER");
        withOrders = getBooleanParameter("WITHORDERS");
        minApproveAmount = getIntegerParameter("MINAPPROVEAMOUNT");
        maxApproveAmount = getIntegerParameter("MAXAPPROVEAMOUNT");
        minDepositAmount = getIntegerParameter("MINDEPOSITAMOUNT");
        maxDepositAmount = getIntegerParameter("MAXDEPOSITAMOUNT");

        /**
         * Validate certain parameters
         */
        validateAmounts("MINAPPROVEAMOUNT", minApproveAmount, "MAXAPPROVEAMOUNT", maxApproveAmount);
        validateAmounts("MINDEPOSITAMOUNT", minDepositAmount, "MAXDEPOSITAMOUNT", maxDepositAmount);
        validateWith();
        query();
    }

    private void validateWith() throws ETillAbortOperation {

        // An absent WITHORDERS parameter counts as false, so only an explicit true can clash with
        // keys-only.
        boolean withOrders = getWithOrders();
        boolean keysOnly = getKeysOnly();

        /**
         * If the keysOnly flag is set (only key values should be returned)
         * then it is an error if withOrders is set to true.  This is because
         * if we are only interesed in returning the keys from the view, we
         * will not be able to join in the order table because we are not
         * even selecting the ORDERNUMBER column from the view.
         */
        if (withOrders && keysOnly) {
            throw new ETillAbortOperation((short) 32, (short) 141);
        }
    }

    /**
     * Create a new PaymentQueryRequest instance based off of the QueryRequest
     * that this payment request is dependent upon.  This will be done because
     * the payment view and the batch payment views have the same exact structure,
     * but differ only in the name.  This is so that a generic mechanism for
     * dealing with querying attributes from a query request can be consolidated
     * in one area (the QueryRequest super class).
     *
     * One other purpose for this constructor is to allow the where condition
     * clause to be generated outside of the payment class.  The reason for
     * wanting to do this is because in the case of a batchPayment query
     * we will want to generate the where condition clause from the batch
     * query request still, because they should return batch information, and
     * in order to figure out what payments we want back, we will need to
     * determine which batches will be returned.
     */
    public PaymentQueryRequest(QueryRequest originalRequest) throws ETillAbortOperation {
        // Runs immediately with the original request's condition, so the fields parsed by the
        // other constructor stay null here.
        super(originalRequest);
        query();
    }

    public boolean getWithOrders() {
        return withOrders != null ? withOrders.booleanValue() : false;
    }
    protected String[] getPaymentNumbers() {
        return paymentNumbers;
    }
    protected String[] getBatchNumbers() {
        return batchNumbers;
    }
    protected String[] getReferenceNumbers() {
        return referenceNumbers;
    }
    private Integer getMinApproveAmount() {
        return minApproveAmount;
    }
    private Integer getMaxApproveAmount() {
        return maxApproveAmount;
    }
    private Integer getMinDepositAmount() {
        return minDepositAmount;
    }
    private Integer getMaxDepositAmount() {
        return maxDepositAmount;
    }

    /**
     * Return a string that corresponds to all of the fields in the What part
     * of the SQL SELECT statement.  This implementation will override the
     * selectStatement in the TransactionQueryRequest class as it should return
     * just a '*' because all payment transaction objects have the same
     * exact underlying table structure.  Please see comments for this method
     * in the QueryRequest class for further information.
     */
    protected String selectStatement() {
        return "*";
    }

    /**
     * Returns a string that descibes the name of table that the payment
     * view lies within.  This implementation of this method differes from
     * the corresponding method in the TransactionQueryRequest class because
     * it will decide the name of the table depending upon whether or not
     * the request originated from an batch query operation or a regular
     * payment query operation.  Please see comments for this method in
     * the QueryRequest class for further information.
     */
    protected String tableName() {

        /**
         * Determine if we are coming from a batch query request.  If we are,
         * then we want to use the batch payment view.  If we are coming from
         * a payment or order query, we use the regular payment view.  If we
         * are coming from neither, then it is programming error.
         */
        String tableName= null;
        QueryRequest originalRequest = getOriginalRequest();
        // A request that is its own original is a direct payment query.
        if (originalRequest == this) {
            tableName = "ETPAYMENTVIEW";
        } else if (originalRequest instanceof BatchQueryRequest) {
            tableName = "ETBATCHPAYMENTVIEW";
        } else if (originalRequest instanceof OrderQueryRequest) {
            tableName = "ETPAYMENTVIEW";
        } else {
            // Only a direct, batch or order request gives a view name; any other origin throws.
            throw new ETillFrameworkException();
        }

        /**
         * Prepend the table name with the database owner
         */
        return ETillArchive.geteTillDatabaseOwner() + "." + tableName;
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
     * A direct query builds its condition from its own parameters, while a request built from
     * another request reuses that request's condition.
     */
    public String whereCondition() {
        QueryRequest originalRequest = getOriginalRequest();
        String result;
        if (originalRequest == this) {
            QueryCondition condition = new QueryCondition();
            condition.addTerm("MERCHANTNAME", getMerchantNumbers());
            condition.addTerm("ACCOUNTNUMBER", getMerchantAccounts());
            condition.addTerm("ORDERNUMBER", getOrderNumbers());
            condition.addTerm("PAYMENTNUMBER", getPaymentNumbers());
            condition.addTerm("PAYMENTSTATE", getStates());
            condition.addTerm("PAYMENTTIMECREATED", getCreateBeginTime(), ">=");
            // When the last fetch returned the full maximum, the upper creation-time bound becomes
            // the last payment's time so the next fetch continues from there. The bound is
            // inclusive, so payments with that same time can appear again.
            if ((objects != null) &&
                (objects.size() == getMaxObjectsToReturn().intValue())) {
                PSServerPayment lastPayment = (PSServerPayment)objects.lastElement();
                condition.addTerm("PAYMENTTIMECREATED", lastPayment.getTimeCreated(), "<=");
            } else {
                condition.addTerm("PAYMENTTIMECREATED", getCreateEndTime(), "<=");
            }
            condition.addTerm("PAYMENTTIMEMODIFY", getModifyBeginTime(), ">=");
            condition.addTerm("PAYMENTTIMEMODIFY", getModifyEndTime(), "<=");
            condition.addTerm("PAYMENTAMOUNT", getMinApproveAmount(), ">=");
            condition.addTerm("PAYMENTAMOUNT", getMaxApproveAmount(), "<=");
            condition.addTerm("DEPOSITAMOUNT", getMinDepositAmount(), ">=");
            condition.addTerm("DEPOSITAMOUNT", getMaxDepositAmount(), "<=");
            condition.addTerm("CURRENCY", getCurrency());
            condition.addTerm("BRANDID", getBrands());
            condition.addTerm("PAYMENTTYPE", getPaymentTypes());
            condition.addTerm("BATCHNUMBER", getBatchNumbers());
            condition.addTerm("REFERENCENUMBER", getReferenceNumbers());
            result = condition.getCondition();
        } else {
            result = originalRequest.whereCondition();
        }
        return result;
    }

    /**
     * Returns the name of the column that should be used for ordering
     * the payment objects that are returned from the result set.
     * @return The order by clause
     */
    protected String orderBy() {
        // Paging by creation time needs the rows ordered by that column.
        return "PAYMENTTIMECREATED";
    }

    /**
     * Process a JDBC ResultSet of information into transaction objects.
     * @param resultSet A JDBC result set
     * @return The number of transaction objects in the transaction list
     * field.
     */
    protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation {

        /**
         * Walk through the results and create transaction objects.  The objects
         * will be returned in a vector.
         */
        objects = PSServerPayment.query(this, resultSet);

        /**
         * Return the number of objects in the transaction list
         */
        return objects.size();
    }
}
