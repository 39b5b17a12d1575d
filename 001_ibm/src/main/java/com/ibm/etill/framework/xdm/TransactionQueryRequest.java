/*
 * Base class for payment transaction queries. Its programmatic constructor reads these parameters
 * from the parameter table through inherited parsers: order numbers, creation and modification
 * time windows, a currency and brand names. It then checks each time window with
 * validateTimeInterval. The static initializeSrcMapping registers these parameter names with their
 * numeric codes and then chains to FinancialObjectQueryRequest, so the base parameters are added
 * too. Subclasses read the parsed values through the protected getters.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * 
 * This class encapsulates a PaymentServer query request.
 */
public abstract class TransactionQueryRequest extends FinancialObjectQueryRequest
{
    private static final String COPYRIGHT =
    " Licensed Materials - Property of Example (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    
    // VARIABLES
    private String[]    orderNumbers    = null;
    private Timestamp   createBeginTime = null;
    private Timestamp   createEndTime   = null;
    private Timestamp   modifyBeginTime = null;
    private Timestamp   modifyEndTime   = null;
    private Short       currency        = null;
    private String[]    brands          = null;
    private String[]    paymentTypes    = null;  


    /**
     * creates a PaymentServer query request given an instance of a the request
     * */
    protected TransactionQueryRequest(QueryRequest originalRequest)
    {
        // Only the superclass state is built from the original request; the fields of this class
        // keep their null initial values here.
        super(originalRequest);
    }
    
    
    /**
     * creates a PaymentServer query request from a programmatic request
     *
     * @param command the query command
     * @param parameters the query parameter values
     **/
    public TransactionQueryRequest(String command, Hashtable parameters, Hashtable stateTable, Hashtable srcMapping)
    throws ETillAbortOperation
    {
        super(command, parameters, stateTable, srcMapping);
        
        orderNumbers    = getNumericTokenListParameter("ORDERNUMBER");
        createBeginTime = getTimestampParameter("CREATEBEGINTIME");
        createEndTime   = getTimestampParameter("CREATEENDTIME");
        modifyBeginTime = getTimestampParameter("MODIFYBEGINTIME");
        modifyEndTime   = getTimestampParameter("MODIFYENDTIME");
        currency        = getCurrencyParameter("CURRENCY");
        brands          = getStringListParameter("BRAND");
        
        // Both ends of each window are read before either check runs, and begin and end are
        // validated as a pair. A window given with only one end reaches validateTimeInterval with
        // a null bound.
        validateTimeInterval("CREATEBEGINTIME",createBeginTime,"CREATEENDTIME",createEndTime);
        validateTimeInterval("MODIFYBEGINTIME",modifyBeginTime,"MODIFYENDTIME",modifyEndTime);
    }
    
    /**
     * adds the definitions of the parameters supported by this super class and sub classes
     * to the src mapping table.
     *
     * @param srcMapping the src mapping table.
     */
    protected static void initializeSrcMapping(Hashtable srcMapping)
    {               
        // Own entries go in before the parent's. Hashtable.put replaces an existing value, so if
        // the parent put the same key, its code would win over the one set here.
        srcMapping.put("ORDERNUMBER",    new Short((short) 111));
        srcMapping.put("CREATEBEGINTIME",new Short((short) 136));
        srcMapping.put("CREATEENDTIME",  new Short((short) 137));
        srcMapping.put("MODIFYBEGINTIME",new Short((short) 161));
        srcMapping.put("MODIFYENDTIME",  new Short((short) 162));
        srcMapping.put("CURRENCY",       new Short((short) 119));
        srcMapping.put("BRAND",          new Short((short) 208));
        
        // The same table is filled in place, so a subclass passes one Hashtable and gets every
        // level's parameter codes in it.
        FinancialObjectQueryRequest.initializeSrcMapping(srcMapping);
    }
    
    protected String[] getOrderNumbers() {return orderNumbers;}
    protected Timestamp getCreateBeginTime() {return createBeginTime;}
    protected Timestamp getCreateEndTime()   {return createEndTime;}
    protected Timestamp getModifyBeginTime() {return modifyBeginTime;}
    protected Timestamp getModifyEndTime()   {return modifyEndTime;}
    protected Short getCurrency()            {return currency;}
    protected String[] getBrands()           {return brands;}
}
