package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.ETill;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.eventmgr.NetMgrEvent;
import com.ibm.etill.framework.io.ComPoint;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.FrameworkBatch;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.platform.PlatformCode;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.ProtocolThread;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PSServerCassetteConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * This class serves as the interface between the Framework and the 
 * Administrative methods.  It keeps the contents of ETCASSETTECFG
 * entries in memory.
**/

public final class FrameworkCassetteAdmin extends CassetteAdmin implements PSServerCassetteConstants
{
	private static final String COPYRIGHT =
	  " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";  

    // SQL statement for updating the attributes that can change.
    protected final static String sqlUpdate =
      "UPDATE " + ETillArchive.geteTillDatabaseOwner()+
	  "." + "ETCASSETTECFG" + " SET "
      +"ENABLED=?, "
      +"ACTIVE=?, "
      +"VALID=?, "
      +"PENDING=?, "
      +"MESSAGESKEY=? "
      +" WHERE "
      + "PAYMENTSYSTEMNAME" + " = ?";

    private ReaderWriterMonitor readerWriterMonitor = null;


    // Constructor
    private FrameworkCassetteAdmin(String cassetteName)
    {
        this.cassetteName = cassetteName;
        this.readerWriterMonitor = 
            new ReaderWriterMonitor("Cassette (" + cassetteName + ")");
    }

    // RWM maintenance for singleton cassette
    public ReaderWriterMonitor getReaderWriterMonitor()
    {
        // Records the current cassette on the calling thread as a side effect of fetching the
        // monitor, so callers that lock through it also mark which cassette the thread is working
        // for.
        PaymentServerThread.setCurrentCassetteName(cassetteName);
        return readerWriterMonitor;
    }

    /**
    * initializeClass will read records from the underlying data store and
    * initialize the objects.
    */
    public static void initializeClass()
    {
        retrieveAllRecords("ETCASSETTECFG");
        // The flag is set only after every record has been read. obtainObject,
        // getInstalledCassettes and getUninitializedCassettes throw until then. If reading throws
        // ETillInitException, the flag stays false.
        initialized = true;
    }

    public static FrameworkCassetteAdmin obtainObject(String cassetteName) throws ETillRuntimeException
    {
        if(Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.obtainObject");

        if (!initialized)
            throw new ETillCassetteException();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.obtainObject");    
        
        // Returns null when no cassette of that name was loaded, including one that failed to load
        // and sits only in the uninitialized list. The initialized check must pass first, or an
        // ETillCassetteException is thrown before any lookup.
        return (FrameworkCassetteAdmin)cassetteCollection.get(new AdminObjectKey(cassetteName));
    }

    private static final void retrieveAllRecords(String tableName) throws ETillInitException
    {
        Enumeration readers;
        try
        {
            // Read all cassette records
            readers = PSServerCassette.retrieveAllRecords().elements();
        }
        catch (ETillAbortOperation e) 
        { 
            String txt = "SQL exception while reading " + tableName;
            throw new ETillInitException(txt, 0) ;
        }
        while (readers.hasMoreElements())
        {
            PSServerCassette reader = (PSServerCassette)readers.nextElement();
            // Null means the cassette could not be loaded and was already recorded as
            // uninitialized, so initializeCommon is skipped for it.
            FrameworkCassetteAdmin newInstance = (FrameworkCassetteAdmin)retrieveObject(reader);
            if (newInstance!=null)
                newInstance.initializeCommon(reader);
        }
    }

    private static FrameworkCassetteAdmin retrieveObject(PSServerCassette reader)
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.retrieveObject");

        FrameworkCassetteAdmin instance = new FrameworkCassetteAdmin(reader.getCassetteName());
        instance.companyPkgName = reader.getCompanyPkgName();

        // Build the fully qualified name of the cassette object for later use.
        instance.buildFullyQualifiedName();
        if (Trace.isAnyoneTracing())
            Trace.traceSystemInfo("MPF","Cassette information read from ETCASSETTECFG"
                                  +System.getProperty("line.separator")
                                  +instance.toString());
        try
        {
            instance.createCassetteInstance();
        }
        catch(ETillAbortOperation ae)
        {
            // if we cannot load the Cassette, then we should not
            // initialize it.
            uninitializedCassetteCollection.addElement(reader.getCassetteName());
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.retrieveObject");
            return null;
        }
        catch(ETillInitException ie)
        {
            // if we cannot initialize the Cassette, then that's the
            // Cassette's problem.  createCassetteInstance should have
            // logged the error.  We should remember the Cassette, but
            // not initialize it.
            uninitializedCassetteCollection.addElement(reader.getCassetteName());
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.retrieveObject");
            return null;
        }
        // A cassette is registered here only after createCassetteInstance returns normally. Each
        // load failure above lands only in uninitializedCassetteCollection.
        cassetteCollection.put(new AdminObjectKey(instance.getCassetteName()), instance);
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.retrieveObject");
         return instance;
    }

    public static ReturnCodeStructure modifyObject(AdminRequest request, Boolean enabled) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.modifyObject");

        ReturnCodeStructure rc = new ReturnCodeStructure((short)0, (short)0);
        try
        {
            FrameworkCassetteAdmin cassette = (FrameworkCassetteAdmin)request.getCassette();
            if (cassette==null)
            {
                // log the error
                Vector inserts = new Vector();
                inserts.addElement("ModifyCassette");
                inserts.addElement("modify");
                inserts.addElement("Cassette");

                ErrorLog.log("PMFramework","0501", inserts);
                throw new ETillAbortOperation((short)2, (short)601);
            }

            // validate the request block
            validateExtension(request);

            // Apply the values directly to the in-memory image.
            if (enabled != null)
                cassette.setEnabled(enabled.booleanValue());

            CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
            // The cassette must be on the update list before commit so that commit calls
            // updateRecord and writes the changed flags to ETCASSETTECFG.
            commitPoint.addToUpdateList(cassette);
            try
            {
                processExtension(request);
            }
            catch(ETillAbortOperation ae)
            {
                // if we couldn't process the request, note it in the
                // trace file and report it as a cassette exception.
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("MPF","FrameworkCassetteAdmin.modifyObject exception ===>"
                                     +ae.toString());
                // Any failure from processExtension is reported as a plain ETillCassetteException.
                // That exception is not an ETillAbortOperation, so the catch below does not turn
                // it into a return code, and it reaches the caller instead.
                throw new ETillCassetteException();
            }
            commitPoint.commit();

            // Update the Framework values for this Cassette.
            cassette.processConfigurationChanges();
        }
        catch (ETillAbortOperation et)
        {
            // Pass on the error code, if any
            rc = et.getReturnCodeStructure();
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.modifyObject");

        return rc;
    }

    @Override
    public void startObject() throws ETillAbortOperation
    {     
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.modifyObject");

        // ensure that the PayServer is active and that the Cassette is enabled
        // before doing anything.
        FrameworkPayServer payServer = FrameworkPayServer.obtainObject();
        // Work happens only when the pay server is active and this cassette is enabled. Otherwise
        // the call only traces, and it calls handleDisabledPayServer if the pay server is
        // inactive.
        if (payServer.getActive() && getEnabled())
        {
            setPending(false);

            try {

                // The cassette will not be available for external requests
                // until the cassette's "active" attribute is set to true.

                // load the pay systems configured for this cassette
                configuredMerchants =
                    FrameworkPaySystemAdmin.getCassettePaySystems(cassetteName);

                try
                {
                    cassette.initializeCassette();
                }
                catch(Exception e)
                {
                    FrameworkSupervisor.handleCassetteRuntimeException(cassette,e);
                    return;
                }


                // Open batches are initialized only once, on the first
                // cassette started.
                if (!batchesInitialized)
                {
                    Enumeration batches = FrameworkBatch.retrieveOpenBatches(cassetteName);
                    while(batches.hasMoreElements())
                    {
                        FrameworkBatch batch = (FrameworkBatch)batches.nextElement();
                        BatchKey key = new BatchKey(batch.getMerchantName(), batch.getBatchNumber());
                        FrameworkSupervisor.initializeOpenBatch(key, batch);
                    }
                    batchesInitialized = true;  // so they will not be done again
                }

                protocolThreadGroup = new ThreadGroup(cassetteName + "ThreadGroup");

                try
                {
                    protocolComPoints = cassette.createComPoints();
                }
                catch(Exception e)
                {
                    FrameworkSupervisor.handleCassetteRuntimeException(cassette,e);
                    return;
                }

                // A null or empty list starts no protocol threads, and startup still continues.
                if(protocolComPoints !=null && protocolComPoints.size() != 0)
                {
                    int numberComPoints = protocolComPoints.size();
                    ComPoint comPoint = null;
                    ProtocolThread pt = null;
                    for(int i = 0; i < numberComPoints; i++)
                    {
                        comPoint = (ComPoint)protocolComPoints.elementAt(i);
                    
                        FrameworkSupervisor.allComPoints.addElement(comPoint);

                        // start a pool of protocol threads for each comPoint
                        for (int j=0;j<ETill.getProperties().getProtocolPoolSize();j++)
                        {
                            String name = (cassetteName + "ProtocolThread" + i + ":"+j);

                            if (Trace.isAnyoneTracing())
                                Trace.traceDebug("MPF","Creating "+name);

                            pt = new ProtocolThread(protocolThreadGroup, comPoint, cassette, name);
                            pt.start();
                        }
                    }
                }
                // Request code 1271 is passed to the extension after the threads exist but before
                // cassette.start.
                AdminRequest request = new AdminRequest(1271,
                                                        this.cassetteName,
                                                        null,
                                                        null,
                                                        null);
                processExtension(request);

                try
                {
                    cassette.start();
                }
                catch(Exception e)
                {
                    // The cassette stays inactive, so stopObject would not stop these threads.
                    ProtocolThread[] threads = new ProtocolThread[protocolThreadGroup.activeCount()];
                    protocolThreadGroup.enumerate(threads);
                    for(int i = 0; i < threads.length; i++)
                        if (threads[i] != null)
                            threads[i].safeStop();
                    cassette.destroyComPoints();
                    FrameworkSupervisor.handleCassetteRuntimeException(cassette,e);
                    return;
                }

                // the active flag is set only after the cassette is started.
                setActive(true);
                PaymentServerThread.getCommitPoint().addToUpdateList(FrameworkCassetteAdmin.this);

                // notify the Merchant Tree in the GUI that this cassette
                // is now being managed
                NetMgrEvent ne = new NetMgrEvent(this, cassetteName, "1");
                PaymentServerThread.getCommitPoint().addToEventList(ne);


                // The pay systems start only after this cassette is active. Each
                // paySystem.startObject decides for itself whether it is enabled.
                Enumeration merchants = configuredMerchants.elements();
                while (merchants.hasMoreElements())
                {
                    FrameworkPaySystemAdmin paySystem = (FrameworkPaySystemAdmin)merchants.nextElement();
                    // start the paySystem, if its enabled
                    paySystem.startObject();
                }

                // Expiration scheduling happens last, once the cassette and its pay systems are
                // up.
                if(getCassette().isApprovalExpirationSupported())
                {
                    FrameworkSupervisor.scheduleApprovalExpiration(this, true);
                }
            }
            catch(ETillAbortOperation ae)
            {
                // note the failure in the log and pass it on
                ErrorLog.logError("PMFramework","0720",ae,fullyQualifiedName);
                throw ae;
            }
            catch(AbstractMethodError ame)
            {
                // note the failure in the log and report it as a load failure
                ErrorLog.logError("PMFramework","0721",ame,fullyQualifiedName);
                throw new ETillInitException("Cassette failed to load", 0);
            }
            catch(IllegalArgumentException ame)
            {
                // note the failure in the log and report it as a load failure
                ErrorLog.logError("PMFramework","0725",ame,fullyQualifiedName);
                throw new ETillInitException("Cassette failed to load", 0);
            }
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.modifyObject");
        }
        else
        {
            // The PayServer is inactive or the cassette is disabled: do nothing.
            if (!getEnabled() && Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "The "+this.cassetteName+" Cassette is disabled.");

            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF",
                                 "FrameworkCassetteAdmin.startObject ignore start, PayServer is inactive.");

        if ( ! payServer.getActive()) {
            PlatformCode.getMyPlatform().handleDisabledPayServer();
        }
        }
    }

    // Makes the Cassette invalid and inactive after a recoverable
    // startup error.
    void handleRecoverableStartupError()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.handleRecoverableStartupError");

        // Valid is cleared directly, and the change is queued for the next commit, which writes it
        // to the database.
        setActive(false);
        // cannot be sure of validity.
        valid = false;
        PaymentServerThread.getCommitPoint().addToUpdateList(this);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.handleRecoverableStartupError");
    }

    @Override
    public void stopObject() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.stopObject");

        // Stopping a cassette that is not active does nothing, so this method can be called more
        // than once.
        if(getActive() == false)
        {
            // Cassette has not been started -- just return
            return;
        }

        // The cassette is marked inactive before its threads are stopped.
        setActive(false);

        // Stop all protocol threads of this cassette
        if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Killing all Protocol threads.");        
        try
        {
            protocolThreadGroup.checkAccess();
            // The array is sized from activeCount, which is only an estimate. enumerate can fill
            // fewer slots than the array holds, and safeStop is called on every slot, empty ones
            // included.
            ProtocolThread[] threads = new ProtocolThread[protocolThreadGroup.activeCount()];
            protocolThreadGroup.enumerate(threads);
            int j = threads.length;
            for(int i = 0; i < j; i++)
                threads[i].safeStop();
            cassette.destroyComPoints();
        }
        catch(Exception e) // ETillCassetteException, SecurityException
        {
            // On failure the method returns early. protocolThreadGroup keeps its value, and the
            // work items, the 1274 extension call, shutdown, the database update and the pay
            // system stops are all skipped, even though active is already false.
            FrameworkSupervisor.handleCassetteRuntimeException(cassette,e);
            return;
        }
        protocolThreadGroup = null;

        // Remove all work items for this cassette from the work queue
        FrameworkSupervisor.removeAllWorkItems(getCassette());

        // Request code 1274 is passed to the extension after the threads and ComPoints are gone
        // but before cassette.shutdown.
        AdminRequest request = new AdminRequest(1274,
                                                this.cassetteName,
                                                null,
                                                null,
                                                null);
        processExtension(request);

        try
        {
            cassette.shutdown();
        }
        catch (ETillRuntimeException e)
        {
            // Keeps the cassette's secondary error code. Any other exception is reduced to a bare
            // ETillCassetteException.
            throw new ETillCassetteException(e.toString(), e.getSecondaryErrorCode(), cassette);
        }
        catch(Exception e) // IllegalArgumentException
        {
            throw new ETillCassetteException();
        }

        PaymentServerThread.getCommitPoint().addToUpdateList(FrameworkCassetteAdmin.this);

        // notify the Merchant Tree in the GUI that this cassette
        // is no longer being managed
        NetMgrEvent ne = new NetMgrEvent(this, cassetteName, "0");
        PaymentServerThread.getCommitPoint().addToEventList(ne);

        // load the pay systems configured for this cassette and stop them
        configuredMerchants = FrameworkPaySystemAdmin.getCassettePaySystems(cassetteName);
        Enumeration merchants = configuredMerchants.elements();
        while (merchants.hasMoreElements())
        {
            FrameworkPaySystemAdmin paySystem = (FrameworkPaySystemAdmin)merchants.nextElement();
            paySystem.stopObject();
        }
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.stopObject");
    }

    @Override
    public void createRecord(Connection conn) throws ETillAbortOperation
    {
        // dummy
    }

    @Override
    public void updateRecord(Connection conn) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.updateRecord");

        try
        {
            // Set the parameters for the update
            PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
            pstmt.clearParameters();
            int index = 1;
            // setCommonDatabaseFields must fill the first five markers in sqlUpdate's order
            // (ENABLED, ACTIVE, VALID, PENDING, MESSAGESKEY) and return the next index, which is 6
            // for the WHERE name.
            index = setCommonDatabaseFields(conn, pstmt, index);
            // where clause
            pstmt.setString(index++, getCassetteName());

            // Perform the actual update
            pstmt.executeUpdate();
            // The statement is closed only when executeUpdate succeeds. Any SQLException becomes
            // abort (14, 0).
            pstmt.close();
        }
        catch(SQLException e)
        {
            // Report the error.
            throw new ETillAbortOperation((short)14, (short)0);
        }


        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.updateRecord");
    }

    @Override
    public void deleteRecord(Connection conn) throws ETillAbortOperation
    {
       // dummy for this class
    }

    private void buildFullyQualifiedName()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.buildFullyQualifiedName");

        String cassettePackageName;
        Locale eng_Locale = new Locale("en", "US");

        // The package name is built two ways. If companyPkgName is "ibm" in any case, the class is
        // com.ibm.etill.<name lower>cassette.<name>Cassette. Otherwise it is com.<company
        // lower>.ibmetill.<name lower>cassette.<name>Cassette. For example, cassette "Foo" from
        // company "Acme" gives com.acme.ibmetill.foocassette.FooCassette. The company is
        // lowercased with a fixed en-US locale, but the cassette name uses the default locale.
        if (companyPkgName.toLowerCase(eng_Locale).equals("ibm"))
            cassettePackageName = "com.ibm.etill." + cassetteName.toLowerCase() + "cassette";
        else
            cassettePackageName = "com." + companyPkgName.toLowerCase(eng_Locale) + ".ibmetill." + cassetteName.toLowerCase() + "cassette";

        // The class name part keeps cassetteName in its original case, so the stored name must
        // match the class name's case exactly for Class.forName to find it.
        fullyQualifiedName = cassettePackageName + "." + cassetteName + "Cassette";

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.buildFullyQualifiedName");
    }

    public static synchronized Hashtable getInstalledCassettes()
    {
        if (!initialized)
            throw new ETillCassetteException();

        return cassetteCollection;
    }

    public static synchronized Vector getUninitializedCassettes()
    {
        if (!initialized)
            throw new ETillCassetteException();

        return uninitializedCassetteCollection;
    }

    /**
    * remove the cassette from the installed cassettes and
    * add it to the uninitializedCassetteCollection.
    **/
    public synchronized void suppressCassette()
    {
        // The key is built from getCassetteName, the same way it is built at registration, so the
        // entry is found and removed. The name is added to the uninitialized list without checking
        // for duplicates.
        cassetteCollection.remove(new AdminObjectKey(getCassetteName()));
        uninitializedCassetteCollection.addElement(getCassetteName());
    }

    private void createCassetteInstance() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.createCassetteInstance");

        try
        {
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Loading cassette: " + fullyQualifiedName);

            //Turn on specified trace settings for this cassette.
            com.ibm.etill.framework.log.Trace.setTraceSettings(cassetteName);

            // Attempt to dynamically load the target class
            final Class cassetteClass = Class.forName(fullyQualifiedName);

            // Create the Cassette instance
            cassette = (Cassette)cassetteClass.newInstance();
            cassette.initialize(fullyQualifiedName, cassetteName); // parms: fullyQualifiedName, cassetteName

            // Add the cassette's message file to the ErrorLogs
            // messageBundleHashTable so that the cassette's error numbers can be found
                      ErrorLog.createResourceBundle(cassetteName);

            // Set the casset's messageID string.  This is used by the Cassette
            // object in error logging methods to identify the cassette that logged
            // the error.
            cassette.setMessageID(cassetteName);

        }
        catch (final ClassNotFoundException e)
        {
            ErrorLog.logError("PMFramework", "0722", e, fullyQualifiedName);
            throw new ETillInitException("Cassette failed to load", 0);
        }
        catch (final InstantiationException e)
        {
            ErrorLog.logError("PMFramework", "0723", e, fullyQualifiedName);
            throw new ETillInitException("Cassette failed to load", 0);
        }
        catch (final IllegalAccessException e)
        {
            ErrorLog.logError("PMFramework", "0724", e, fullyQualifiedName);
            throw new ETillInitException("Cassette failed to load", 0);
        }
        catch (final Exception e)
        {
            // you get here, for example, if cassette.initialize fails.
            FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.createCassetteInstance");
    }

    /**
     * Return a vector of expired payments for this cassette.
     */
    public Vector getExpiredPaymentsForCassette(String cassette) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", 
                                     "FrameworkCassetteAdmin.getExpiredPaymentsForCassette");

        // Vector for returning Payment objects
        Vector result = new Vector();

        // Vector for collecting MyPayment objects while database is open
        Vector payments = new Vector();

        String            identifier = null;
        // Current date and time
        Date              currentDate = new Date();
        // Table holding the payments
        String            tableName = "ETPAYMENT";
        
        // Select the payments of this cassette whose authorization has expired
        String sqlQuery = "SELECT " + 
            "ORDERNUMBER" + ", " +
            "PAYMENTNUMBER" + ", " +
            "MERCHANTNAME" +
            " FROM " + ETillArchive.geteTillDatabaseOwner()+"."+tableName + 
            " WHERE " + "PAYMENTTYPE" + " = " + 
            "'" + cassetteName + "'" + " AND " +
            "CURRENTSTATE" + " = " + 
            1 + " AND " +
            "AUTHEXPIRY" + " <= {ts '" + 
            new Timestamp(currentDate.getTime()) + "'}" +
            " AND " + "AUTHEXPIRY" + 
            " > {ts '" + new Timestamp(0L) + "'}";
        
        
        // Open a database connection to get the list of expired Payments
        ResultSet rs = null;
        ETillArchive db = new ETillArchive();
        try
        {
            rs = db.beginQuery(sqlQuery);
            // The rows are copied into MyPayment objects before endQuery runs, because the
            // ResultSet is not used after the query ends.
            while(rs.next())
            {
                payments.addElement(new MyPayment(rs.getString(3),
                                                  rs.getString(1),
                                                  rs.getString(2)));
            }
        }
        catch(SQLException e)
        {
            String txt = "SQL exception while reading " + tableName;
            ErrorLog.logError("PMFramework", "0469", e, tableName, e.toString());
            throw new ETillFrameworkException(txt, 0) ;
        }
        finally
        {
            // A failure in endQuery is thrown from the finally block, and it replaces any
            // exception already thrown from the catch above.
            try
            {
                db.endQuery();
            }
            catch(Exception e)
            {
                ErrorLog.logError("PMFramework", "0469", e, tableName, e.toString());
                throw new ETillCassetteException("SQL exception while reading " + tableName, 0) ;
            }
        }
        
        // Build the list of Payment to return by looking at the Payments in memory
        for(int i = 0; i < payments.size(); i++)
        {
            MyPayment mp = (MyPayment)payments.elementAt(i);

            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Processing " + mp.getMerchantNumber() +
                                 ", " + mp.getOrderNumber());

            Order order = Supervisor.retrieveOrder(mp.getMerchantNumber(), 
                                                   mp.getOrderNumber());
            if(order != null)
            {
                // add the first payment with the matching number
                for (Enumeration e=order.allPayments();e.hasMoreElements();)
                {
                    Payment payment = (Payment)e.nextElement();
                    if (payment.getTransactionNumber().equals(mp.getPaymentNumber()))
                    {
                        result.addElement(payment);
                        break;
                    }
                }
            }
            else if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "Order " + mp.getMerchantNumber() +
                                 ", " + mp.getOrderNumber() +" not found.");
        }

        if (Trace.isAnyoneTracing()) Trace.traceDebug("MPF", "Found "+result.size()+" expired payments");
        if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", 
                                                             "FrameworkCassetteAdmin.getExpiredPaymentsForCassette");
        return result;
    }

    /**
     * A holder for the three key columns of one ETPAYMENT row. Its constructor takes the merchant
     * first, matching column 3 of the query.
     */
    class MyPayment
    {
        private String merchantNumber = null;
        private String orderNumber    = null;
        private String paymentNumber  = null;
        
        public MyPayment(String merchantNumber, String orderNumber, String paymentNumber)
        {
            this.merchantNumber = merchantNumber;
            this.orderNumber    = orderNumber;
            this.paymentNumber  = paymentNumber;
        }
        
        public String getMerchantNumber()
        {
            return merchantNumber;
        }
        
        public String getOrderNumber()
        {
            return orderNumber;
        }
        
        public String getPaymentNumber()
        {
            return paymentNumber;
        }
    }

}
