/*
 * Builds and runs a database query over event listener records, filtered by merchant numbers,
 * cassette names, event types and listener URLs. The parameterized constructor reads each
 * qualifier through the inherited list getters, checks the event types and URLs, and rewrites each
 * URL into a canonical form before it calls query(). The overrides below supply the select list,
 * the owner-qualified table and a where condition built from the stored qualifiers.
 * processQueryResults turns the rows into listener objects held in the inherited objects vector.
 */
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Handles a Query Request for a Event Listener.
 *
 */

public class EventListenerQueryRequest 
    extends QueryRequest
    implements PSServerEventListenerConstants
{

    private final static String COPYRIGHT = " Licensed Materials - Property of Northwind (c) Copyright Northwind Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";

    // Qualifier values
    private String[] merchantNumbers = null;
    private String[] cassetteNames = null;
    private Integer[] eventTypes = null;
    private String[] listenerURL = null;

    // Table for mapping query parameter names to source codes.
    private static Hashtable eventListenerSrcMapping = new Hashtable();

    static {
        // Maps each accepted parameter name to the short source code handed to the superclass; the
        // table is filled once when the class loads, before any constructor passes it to super.
        eventListenerSrcMapping.put("MERCHANTNUMBER", new Short((short) 110));
        eventListenerSrcMapping.put("CASSETTENAME", new Short((short) 615));
        eventListenerSrcMapping.put("EVENTTYPE", new Short((short) 134));
        eventListenerSrcMapping.put("LISTENERURL", new Short((short) 622));
        QueryRequest.initializeSrcMapping(eventListenerSrcMapping);
    }

    /**
     * Construct a Query Request.
     * @param parameters The Query parameters (searching criteria)
     */

    public EventListenerQueryRequest(String operation, Hashtable parameters)
      throws ETillAbortOperation
    {
        super(operation,parameters, eventListenerSrcMapping);    

        // Qualifiers are parsed only after super has taken the parameter table and the mapping.
        // Both checks run on the parsed arrays before query(), so whereCondition sees validated,
        // canonical URLs.
        merchantNumbers = getNumericTokenListParameter("MERCHANTNUMBER");

        cassetteNames = getCassetteListParameter("CASSETTENAME");

        eventTypes = getIntegerListParameter("EVENTTYPE");

        listenerURL = getStringListParameter("LISTENERURL");

        validateEventType("EVENTTYPE",eventTypes);
        validateListenerURL("LISTENERURL",listenerURL);
        
        query();
    }

    public String[] getMerchantNumbers() {
        return merchantNumbers;
    }

    public String[] getCassetteNames() {
        return cassetteNames;
    }

    public Integer[] getEventTypes() {
        return eventTypes;
    }

    public String[] getListenerURL() {
        return listenerURL;
    }

    /**
     * Skips parameter parsing entirely, so every qualifier array is still null when query() runs.
     */
    public EventListenerQueryRequest()
      throws ETillAbortOperation
    {
        super(0);
        query();
    }

    //Validate that an eventType is a valid supported type
    private void validateEventType(String keyword, Integer[] eventTypes)
      throws ETillAbortOperation 
    {
      // Accepts event types 0 through 3 inclusive, 3 being the highest allowed. A negative value
      // is logged and then rejected. A value above 3, such as 4, is rejected with the same code
      // pair without a log entry.
      final int ORDER_COMPLETE = 3;

      for (int i=0; i < eventTypes.length; i++) {
          int eventTypeValue = eventTypes[i].intValue();
          if (eventTypeValue < 0)
          {
            ErrorLog.logError("PMFramework","0110",
                              null,keyword,eventTypes[i].toString(),"0");
            throw new ETillAbortOperation((short) 7,
                                          (short) 134);
          }
          if (eventTypeValue > ORDER_COMPLETE)
          {
            throw new ETillAbortOperation((short) 7,
                                          (short) 134);
          }
      }
    }

    //Validate that a URL is a valid link
    private void validateListenerURL(String keyword, String[] listenerURL)
      throws ETillAbortOperation 
    {
      // Each raw URL must be 1 to 254 characters long, checked before decoding. It is then decoded
      // and parsed, and a parse failure aborts with the same code pair as the rebuild below.
      for (int i=0; i < listenerURL.length; i++) {
        String listenerURLValue = listenerURL[i];
        if (listenerURLValue.length() == 0) {
          ErrorLog.logError("PMFramework","0104",
			    null,keyword,Integer.toString(listenerURLValue.length()),
			    Integer.toString(1));
          throw new ETillAbortOperation((short) 4,
                                        (short) 622);
        }
        if (listenerURLValue.length() > 
	    254) {
          ErrorLog.logError("PMFramework","0108",
			    null,keyword, Integer.toString(listenerURLValue.length()),
			    Integer.toString(254));
          throw new ETillAbortOperation((short) 5,
                                        (short) 622);
        }

        URL url = null;
        try {
          url = new URL(URLDecoder.decode(listenerURLValue));
        } catch (MalformedURLException e) {
          throw new 
            ETillAbortOperation((short) 6,
                                (short) 622);
        }

        // canonicalize the URL (sort of)
        int port = 80;
        if (url.getPort() != -1) {
          port = url.getPort();
        }
        String host = "localhost";  
        if (url.getHost() != null && !url.getHost().equals("")) {
          host = url.getHost();
        }
        try {
          url = new URL(url.getProtocol(), host, port, url.getFile());
        } catch(MalformedURLException e) {
          throw new 
            ETillAbortOperation((short) 6,
                                (short) 622);
        }  
        // Writes back into the caller's array, which is the listenerURL field, so the stored
        // qualifier holds the canonical form that whereCondition matches.
        listenerURL[i] = url.toString();
      }
    }

    protected String selectStatement()
    {
        return "*";
    }

    protected String tableName()
    {
        // Qualifies the table with the configured database owner; an owner "ETILL" gives
        // "ETILL.ETEVENTLISTENER".
        return (ETillArchive.geteTillDatabaseOwner() + "." + "ETEVENTLISTENER");
    }

    protected String fromClause()
    {
        return tableName();
    }

    /**
     * One term per qualifier array. The merchant numbers are matched against the MERCHANTNAME
     * column.
     */
    public String whereCondition()
    {
        QueryCondition where = new QueryCondition();
        where.addTerm("MERCHANTNAME", getMerchantNumbers());
        where.addTerm("CASSETTENAME", getCassetteNames());
        where.addTerm("EVENTTYPE", getEventTypes());
        where.addTerm("LISTENERURL", getListenerURL());

        return where.getCondition();
    }

    protected int processQueryResults(ResultSet result)
        throws ETillAbortOperation
    {
        // Converts the result set into listener objects, keeps them in the inherited objects
        // vector and returns how many were built.
        objects = PSServerEventListener.query(this, result);
        return objects.size();
    }

}  // end class EventListenerQueryRequest
