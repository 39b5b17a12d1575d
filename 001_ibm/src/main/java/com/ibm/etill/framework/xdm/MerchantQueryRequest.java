/*
 * Builds and runs a query over merchant configuration rows, filtered only by merchant number. The
 * parameterized constructor parses the numbers and then calls query(). The overrides below supply
 * the select list, the owner-qualified table and the where condition. processQueryResults turns
 * the rows into merchant objects stored in the inherited objects vector.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Handles a Query Request for an entity.
 *
 */

public class MerchantQueryRequest 
    extends QueryRequest
    implements PSServerMerchantConstants
{

    private final static String COPYRIGHT = " Licensed Materials - Property of Northwind (c) Copyright Northwind Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";

    // Qualifier value
    private String[] merchantNumbers = null;

    // Table for mapping query parameter names to source codes.
    private static Hashtable merchantSrcMapping = new Hashtable();

    static {
        // The only accepted qualifier; the table is filled once at class load, before any
        // constructor passes it to super.
        merchantSrcMapping.put("MERCHANTNUMBER", new Short((short) 110));
        QueryRequest.initializeSrcMapping(merchantSrcMapping);
    }

    /**
     * Construct a Query Request.
     * @param parameters The Query parameters (searching criteria)
     */

    public MerchantQueryRequest(String operation, Hashtable parameters)
      throws ETillAbortOperation
    {
        super(operation,parameters, merchantSrcMapping);    

        // Parsed after super has taken the parameters, and before query() so that whereCondition
        // sees the value.
        merchantNumbers = getNumericTokenListParameter("MERCHANTNUMBER");

        query();
    }

    public String[] getMerchantNumbers() {
        return merchantNumbers;
    }

    /**
     * Skips parsing, so merchantNumbers stays null when the query runs.
     */
    public MerchantQueryRequest()
      throws ETillAbortOperation
    {
        super(0);
        query();
    }

    protected String selectStatement()
    {
        return "*";
    }

    protected String tableName()
    {
        return (ETillArchive.geteTillDatabaseOwner() + "." + "ETMERCHANTCFG");
    }

    protected String fromClause()
    {
        return tableName();
    }

    public String whereCondition()
    {
        QueryCondition where = new QueryCondition();
        where.addTerm("MERCHANTNUMBER", getMerchantNumbers());

        return where.getCondition();
    }

    protected int processQueryResults(ResultSet result)
        throws ETillAbortOperation
    {
        // Builds merchant objects from the rows, keeps them in objects and reports their count.
        objects = PSServerMerchant.query(this, result);
        return objects.size();
    }

}  // end class MerchantQueryRequest
