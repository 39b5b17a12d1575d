/*
 * Queries kit cash merchant accounts by extending the framework QueryRequest and overriding its
 * pieces: select every column ("*"), read from the accounts view, and reuse the where condition of
 * the wrapped original request. The query runs as soon as an instance is built.
 * processQueryResults turns the returned rows into an account list through
 * PSServerKitCashAccount.query. getAccounts then hands that list out.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

public class KitCashAccountQueryRequest extends QueryRequest implements KitCashAccountConstants {

    /**
     * Set only in processQueryResults and null before then. The null initializer runs after
     * super() but before the constructor body, so it cannot overwrite results produced by query().
     */
    private Vector accounts = null;

    public KitCashAccountQueryRequest(AccountQueryRequest xdmAccountQueryRequest,
                                      Enumeration merchantNumbers)
        throws ETillAbortOperation
    {
        super(xdmAccountQueryRequest);

        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.KitCashAccountQueryRequest");
        }

        // The query runs during construction, so a caller has the results once the constructor
        // returns, or sees the ETillAbortOperation it throws.
        query();

        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.KitCashAccountQueryRequest");
        }
    }

    protected String fromClause() {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.fromClause");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.fromClause");
        }
        
        // The FROM target is whatever tableName() returns, which is the view rather than the base
        // table.
        return tableName();
    }

    protected Vector getAccounts() {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.getAccounts");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.getAccounts");
        }
        
        return accounts;
    }

    protected int processQueryResults(ResultSet queryResults)
        throws ETillAbortOperation
    {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.processQueryResults");
        }
        
        // Each call replaces any earlier list, and the count returned is the size of the new list.
        accounts = PSServerKitCashAccount.query(queryResults);
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.processQueryResults");
        }
        
        return accounts.size();
    }

    protected String selectStatement() {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.selectStatement");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.selectStatement");
        }
        
        return "*";
    }

    protected String tableName() {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.tableName");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.tableName");
        }
        
        return KITCASHACCOUNTS_VIEW;
    }

    public String whereCondition() {
        
        if(Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.whereCondition");
            Trace.traceFunctionExit(KitCashCassette.TRACEID, "KitCashAccountQueryRequest.whereCondition");
        }
        
        // Filtering is not built here; the condition of the wrapped original request is passed
        // through unchanged.
        return getOriginalRequest().whereCondition();
    }

}
