/*
 * Keeps a static registry that maps each cassette name to the query handler for that cassette, and
 * sends query requests to the right handler. loadCassettes must run first: it reads every server
 * cassette record, loads each named query class by reflection and registers the instance under the
 * cassette name. A later record with the same name replaces the earlier entry. queryCassette and
 * isCassetteLoaded only read that table. Each concrete subclass implements the abstract query
 * method and receives the request and the caller's Vector unchanged.
 */
package com.ibm.etill.framework.cassette.query;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for all cassette query implementation classes
 */
public abstract class CassetteQuery {
    private static String Copyright() {
          return (" Licensed Materials - Property of IBM " +
          "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. " +
          "  US Government Users Restricted Rights - Use, duplication or " +
          " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
    }

    /**
     * Shared by all callers and filled only by loadCassettes. Before loading it is empty, so every
     * lookup misses.
     */
    private static Hashtable cassetteTable = new Hashtable();
    protected String messageID = null;

    /**
     * Subclasses pass their cassette name, which is stored and used to create the error resource
     * bundle under that name.
     */
    protected CassetteQuery(String cassetteName) {
        messageID = cassetteName;
        ErrorLog.createResourceBundle(cassetteName);
    }

    public static void loadCassettes() {
        Vector cassetteList;
        try {
	    // A failure to read the records becomes an initialization error, so nothing is registered.
	    cassetteList = PSServerCassette.retrieveAllRecords();
        } catch (ETillAbortOperation e) {
            throw new ETillInitException(e.toString(), 0);
        }

        for (Enumeration cassettes = cassetteList.elements() ; cassettes.hasMoreElements() ; ) {
            PSServerCassette cassette = (PSServerCassette)cassettes.nextElement();

            // If the query class of the cassette cannot be loaded,
            // a default implementation is used instead

            String cassetteClassName = cassette.getFullyQualifiedQueryClassName();
            CassetteQuery cassetteQuery = null;
            try {
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("MPF", "Loading CassetteQuery class: " + cassetteClassName);
                // The class is loaded through Class.forName and created with newInstance, so it
                // needs an accessible no-argument constructor. If it is not a CassetteQuery, the
                // cast throws a ClassCastException that none of these catches handle, and loading
                // of the remaining cassettes stops.
                Class cassetteQueryClass = Class.forName(cassetteClassName);
                cassetteQuery = (CassetteQuery) cassetteQueryClass.newInstance();
            } catch (ClassNotFoundException e) {
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("MPF", "CassetteQuery class not found, using default (" + e.toString() + ")");
                // A missing class is only traced, not logged as an error, before falling back to
                // the default handler.
                cassetteQuery = new DefaultCassetteQuery("PMFramework");
            } catch (AbstractMethodError e) {
                // Each of the other handled failures logs its own error code against the class
                // name and then registers the default handler, so every record read ends up with
                // an entry.
                ErrorLog.logError("PMFramework", "0721", e, cassetteClassName);
                cassetteQuery = new DefaultCassetteQuery("PMFramework");
            } catch (InstantiationException e) {
                ErrorLog.logError("PMFramework", "0723", e, cassetteClassName);
                cassetteQuery = new DefaultCassetteQuery("PMFramework");
            } catch (IllegalAccessException e) {
                ErrorLog.logError("PMFramework", "0724", e, cassetteClassName);
                cassetteQuery = new DefaultCassetteQuery("PMFramework");
            } catch (IllegalArgumentException e) {
                ErrorLog.logError("PMFramework", "0725", e, cassetteClassName);
                cassetteQuery = new DefaultCassetteQuery("PMFramework");
            }

            // Register the Query Object
            cassetteTable.put(cassette.getCassetteName(), cassetteQuery);
        }
    }

    public static void queryCassette (String cassetteName, QueryRequest request, Vector cassetteObject) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("MPF", "CassetteQuery.queryCassette");
        }

        // An unknown name, or any name before loadCassettes has run, throws instead of returning
        // no results.
        CassetteQuery cassette = (CassetteQuery)cassetteTable.get(cassetteName);
        if (cassette == null)
            throw new ETillFrameworkException();
        // If query throws, the exit trace below is skipped.
        cassette.query(request, cassetteObject);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("MPF", "CassetteQuery.queryCassette");
        }
    }

    /**
     * Return true if the cassetteName is loaded and registered with the CassetteQuery class
     */
    public static boolean isCassetteLoaded(String cassetteName) throws ETillAbortOperation {
        // Only checks whether the registry has an entry. A cassette served by the default fallback
        // handler also counts as loaded.
        CassetteQuery cassette = (CassetteQuery)cassetteTable.get(cassetteName);
        return (cassette != null);
    }

    //
    // this method needs to be overridden in the Query plugin classes
    //
    public abstract void query(QueryRequest request, Vector cassetteObject) throws ETillAbortOperation;
}
