/*
 * Manages the admin objects for installed payment cassettes. At class initialization it reads
 * every cassette configuration record and loads each cassette class by a name built from its
 * company package and cassette name. Successes are filed in a shared table keyed by cassette name,
 * and failures go into a list of names; obtainObject and the other static getters refuse to work
 * until initializeClass has finished. startObject brings a cassette up in a fixed order:
 * initialize it, reopen its batches, start protocol threads per communication point, notify
 * extensions, start the cassette, mark it active, then start its pay systems. stopObject stops
 * threads and communication points first, then extensions and the cassette itself, and its pay
 * systems last. State changes are queued on the current thread's commit point rather than written
 * directly, and updateRecord supplies the SQL that rewrites the cassette's configuration row.
 */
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
 * Admin object for one installed cassette. Instances are created only by retrieveObject during
 * class initialization, and live in the shared installed-cassette table until suppressCassette
 * moves one out. Each instance owns the loaded Cassette, its protocol thread group and a
 * reader/writer monitor that guards calls into the cassette.
 */
public final class FrameworkCassetteAdmin extends CassetteAdmin implements PSServerCassetteConstants
{
    /**
     * Built once when the class is loaded, so the database owner prefix is fixed from then on. The
     * statement has six placeholders: the five SET columns followed by the payment system name in
     * the WHERE clause. updateRecord relies on this order.
     */
    protected static final String sqlUpdate =
        "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "ETCASSETTECFG"
            + " SET " + "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " +
            " WHERE " +
            "PAYMENTSYSTEMNAME" + " = ?";


    /**
     * The readerWriterMonitor is used to control access to Cassette APIs
     */
    private ReaderWriterMonitor readerWriterMonitor = null;

    /**
     * Creates the admin object for the named cassette
     */
    private FrameworkCassetteAdmin(String name)
    {
        // The name is stored before the monitor is built, because the monitor's label is "Cassette
        // (" plus the name plus ")"; a cassette named Card gives "Cassette (Card)".
        super.cassetteName = name;
        readerWriterMonitor =
            new ReaderWriterMonitor(
                new StringBuffer(
                    "Cassette (").append(name).append(")").toString());
    }


    /**
     * Each call also tags the calling thread with this cassette's name. Code that fetches the
     * monitor therefore leaves that name on the thread as a side effect, even if it never locks
     * the monitor.
     */
    public ReaderWriterMonitor getReaderWriterMonitor()
    {
        // record on the current thread which cassette is being accessed
        PaymentServerThread.setCurrentCassetteName(super.cassetteName);
        return readerWriterMonitor;
    }

    /**
     * Initialize the class variables/fields
     * @return void.
     */
    public static void initializeClass()
    {
        // The flag is set only after every record has been processed. If retrieveAllRecords
        // throws, initialized stays false, and obtainObject, getInstalledCassettes and
        // getUninitializedCassettes keep throwing.
        retrieveAllRecords("ETCASSETTECFG");
        initialized = true;
    }

    /**
     * This method returns an instance of the cassette corresponding to the
     *  cassette name
     * @return FrameworkCassetteAdmin.
     */
    public static FrameworkCassetteAdmin
    obtainObject(String cassetteName) throws ETillRuntimeException
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin"
                    + ".obtainObject");
        }

        // Guards against lookups before initializeClass has filled the shared table; without it a
        // caller would get null for every name rather than an error.
        if (!initialized)
        {
            throw new ETillCassetteException();
        }

        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin" + ".obtainObject");
        }

        // Hashtable.get returns null when no installed cassette matches the key. This covers names
        // that failed to load, since those were put only in the uninitialized list, so callers
        // must handle null.
        return (FrameworkCassetteAdmin) cassetteCollection.get(new AdminObjectKey(cassetteName));
    }

    /**
     * Retrieve all records
     * @return void.
     */
    private static final void retrieveAllRecords(String table)
        throws ETillInitException
    {
        Enumeration e;
        try
        {
            // The table argument is used only to build the error message. The rows themselves
            // always come from PSServerCassette.retrieveAllRecords.
            e = PSServerCassette.retrieveAllRecords().elements();
        }
        catch (ETillAbortOperation ao)
        {
            throw new ETillInitException(
                "SQL exception while reading " + table,
                0);
        }
        while (e.hasMoreElements())
        {
            PSServerCassette dictionary = (PSServerCassette) e.nextElement();
            // retrieveObject returns null for a cassette that could not be loaded. Such a cassette
            // has already been recorded as uninitialized, so it is skipped here and gets no common
            // initialization.
            AdminObject obj = retrieveObject(dictionary);
            if (obj != null)
            {
                // Runs after retrieveObject has already put the object in the installed table, so
                // a failure here leaves a registered but partly initialized cassette.
                obj.initializeCommon(dictionary);
            }
        }
    }

    /**
     * Retrieves one cassette configuration record
     * @param cassetteRecord - a PSServerCassette object
     * @return FrameworkCassetteAdmin, or null if the cassette could not be created
     */
    private static FrameworkCassetteAdmin
    retrieveObject(PSServerCassette cassetteRecord)
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin"
                    + ".retrieveObject");
        }
        FrameworkCassetteAdmin cassette =
            new FrameworkCassetteAdmin(cassetteRecord.getCassetteName());

        // The company package must be set before buildFullyQualifiedName, which reads it to choose
        // the package of the cassette class.
        cassette.companyPkgName = cassetteRecord.getCompanyPkgName();

        // createCassetteInstance loads the class by this name, so it has to be computed first.
        cassette.buildFullyQualifiedName();

        if (Trace.isAnyoneTracing())
        {
            Trace.traceSystemInfo(
                "MPF",
                "Cassette information read from "
                    + "ETCASSETTECFG"
                    + System.getProperty("line.separator")
                    + cassette.toString());
        }
        try
        {
            cassette.createCassetteInstance();
        }
        catch (ETillAbortOperation ao)
        {
            // A cassette that fails to load is remembered by name only and never enters the
            // installed table. getUninitializedCassettes reports it, and obtainObject returns null
            // for it.
            uninitializedCassetteCollection.addElement(cassetteRecord.getCassetteName());
            if (Trace.isAnyoneTracing())
            {
                Trace.traceFunctionExit(
                    "MPF",
                    "FrameworkCassetteAdmin" + ".retrieveObject");
            }
            return null;
        }
        catch (ETillInitException ie)
        {
            // could not initialize cassette, suppress
            uninitializedCassetteCollection.addElement(cassetteRecord.getCassetteName());
            if (Trace.isAnyoneTracing())
            {
                Trace.traceFunctionExit(
                    "MPF",
                    "FrameworkCassetteAdmin" + ".retrieveObject");
            }
            return null;
        }

        // Only cassettes whose class loaded and initialized reach this point, so every entry in
        // the installed table holds a created Cassette instance.
        cassetteCollection.put(
            new AdminObjectKey(cassette.getCassetteName()),
            cassette);
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkCassetteAdmin" + ".retrieveObject");
        }
        return cassette;
    }


    /**
     * Writes any changes to the object to the database
     * @return ReturnCodeStructure
     */
    public static ReturnCodeStructure modifyObject(
        AdminRequest request, Boolean enabled)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin"
                    + ".modifyObject");
        }
        // Defaults to a (0, 0) return code. Any ETillAbortOperation raised below replaces it with
        // that exception's codes, so this method reports failures through its return value rather
        // than by throwing them.
        ReturnCodeStructure rc = new ReturnCodeStructure((short) 0, (short) 0);
        try
        {
            // get cassette from AdminRequest
            FrameworkCassetteAdmin stashDictionary =
                (FrameworkCassetteAdmin) request.getCassette();
            if (stashDictionary == null)
            {
                // The three inserts name the operation, the action and the object type for message
                // 0501. The abort thrown next is caught by the outer handler and becomes the
                // returned code.
                Vector messageInserts = new Vector();
                messageInserts.addElement("ModifyCassette");
                messageInserts.addElement("modify");
                messageInserts.addElement("Cassette");
                ErrorLog.log(
                    "PMFramework",
                    "0501",
                    messageInserts);
                throw new ETillAbortOperation(
                    (short) 2,
                    (short) 601);
            }
            // Validation runs before the enabled flag is changed. If it throws, the object is left
            // unmodified and nothing is queued for commit.
            AdminObject.validateExtension(request);

            //null indicates don't care
            if (enabled != null)
            {
                stashDictionary.setEnabled(enabled);
            }

            CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
            // The object is queued on the thread's commit point before the extension runs. The
            // commit that follows then covers both this object's change and whatever the extension
            // adds, and an extension failure prevents the commit.
            commitPoint.addToUpdateList(stashDictionary);
            try
            {
                AdminObject.processExtension(request);
            }
            catch (ETillAbortOperation ae)
            {
                if (Trace.isAnyoneTracing())
                {
                    Trace.traceDebug("MPF", "FrameworkCassetteAdmin"
                            + ".modifyObject exception ===>" + ae.toString());
                }
                throw new ETillCassetteException();
            }
            commitPoint.commit();

            // Applied only after a successful commit, so the running cassette reacts only to
            // configuration that has been stored.
            stashDictionary.processConfigurationChanges();
        }
        catch (ETillAbortOperation ae)
        {
            rc = ae.getReturnCodeStructure();
        }

        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin"
                    + ".modifyObject");
        }
        return rc;

    }

    public void startObject() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin"
                    + ".modifyObject");
        }

        FrameworkPayServer payServer = FrameworkPayServer.obtainObject();

        //if payserver was started then try to start the cassette
        if (payServer.getActive() && getEnabled())
        {
            // Pending is cleared as soon as a start is attempted, even though a failure further on
            // can still leave the cassette inactive.
            setPending(false);
            try
            {
	            // Loaded before the cassette is initialized and kept on the object; the loop near
	            // the end of this branch starts each of these pay systems once the cassette is
	            // active.
	            this.configuredMerchants = PaySystemAdmin.getCassettePaySystems(cassetteName);
	            try
	            {
	                cassette.initializeCassette();
	            }
	            catch (Exception e)
	            {
	                // Each early return in this method leaves active false. stopObject returns at
	                // once for an inactive cassette, so a half-started one is not torn down there.
	                FrameworkSupervisor.handleCassetteRuntimeException(
	                        cassette,
	                        e);
	                return;
	            }
	
	            //Initialize all open batches
	            if (!batchesInitialized)
	            {
	                Enumeration e =
	                    FrameworkBatch.retrieveOpenBatches(cassetteName);
	                while (e.hasMoreElements())
	                {
	                    FrameworkBatch b = (FrameworkBatch) e.nextElement();
	                    BatchKey k =
	                        new BatchKey(
	                            b.getMerchantName(),
	                            b.getBatchNumber());
	                    FrameworkSupervisor.initializeOpenBatch(k, b);
	                }
	                batchesInitialized = true;
	            }
	
	            // A new thread group per start gives stopObject one handle through which it can
	            // find and stop every protocol thread created here.
	            this.protocolThreadGroup = new ThreadGroup(this.cassetteName + "ThreadGroup");
	
	            // create Protocol Threads for each one of the ComPoints
	            try
	            {
	                protocolComPoints = this.cassette.createComPoints();
	            }
	            catch (Exception e)
	            {
	                FrameworkSupervisor.handleCassetteRuntimeException(
	                        cassette,
	                        e);
	                return;
	            }
	
	            int numberComPoints;
	            // The assignment inside the condition both guards against null and an empty vector
	            // and captures the count, so no threads are created when the cassette has no
	            // communication points.
	            if (protocolComPoints != null
	                && (numberComPoints = protocolComPoints.size()) != 0)
	            {
	                for (int i = 0; i < numberComPoints; i++)
	                {
	                    ComPoint comPoint =
	                        (ComPoint) protocolComPoints.elementAt(i);
	                    FrameworkSupervisor.allComPoints.addElement(comPoint);
	                    // Each communication point gets a pool of protocol threads sized by the
	                    // protocol pool size property. For example, 2 points with a pool size of 3
	                    // start 6 threads, named CardProtocolThread0:0 through
	                    // CardProtocolThread1:2 for a cassette called Card.
	                    for (int threadCount = 0; threadCount < ETill.getProperties().getProtocolPoolSize();
	                        threadCount++)
	                    {
	                        ProtocolThread pt;
	                        String threadName =
	                            cassetteName
	                                + "ProtocolThread"
	                                + i
	                                + ":"
	                                + threadCount;
	                        if (Trace.isAnyoneTracing())
	                        {
	                            Trace.traceDebug("MPF",
	                                "Creating " + threadName);
	                        }
	                        pt =
	                            new ProtocolThread(
	                                this.protocolThreadGroup,
	                                comPoint,
	                                this.cassette,
	                                threadName);
	                        pt.start();
	                    }
	                }
	            }
	            // Extensions are told about the start after the protocol threads are running but
	            // before cassette.start is called.
	            AdminRequest request = new AdminRequest(1271,
	                    cassetteName,
	                    null,
	                    null,
	                    null);
	            AdminObject.processExtension(request);
	
	
	            try
	            {
	                cassette.start();
	            }
	            catch (Exception e)
	            {
	                FrameworkSupervisor.handleCassetteRuntimeException(
	                        cassette,
	                        e);
	                return;
	            }
	
	            // Active is set only after cassette.start succeeds. The change and the NetMgrEvent
	            // with value "1" are queued on the commit point, not written here.
	            setActive(true);
	            PaymentServerThread.getCommitPoint().addToUpdateList(this);
	            NetMgrEvent ne = new NetMgrEvent(this, cassetteName, "1");
	            PaymentServerThread.getCommitPoint().addToEventList(ne);
	            Enumeration merchants = this.configuredMerchants.elements();
	            while (merchants.hasMoreElements())
	            {
	                // Pay systems are started only after the cassette is active, using the list
	                // loaded at the top of this branch.
	                FrameworkPaySystemAdmin paySystem = (FrameworkPaySystemAdmin) merchants.nextElement();
	                paySystem.startObject();
	            }
	            // Kick off approvalExpiration thread
	            if (getCassette().isApprovalExpirationSupported())
	            {
	                // Scheduled only for cassettes that report approval expiration support.
	                // getExpiredPaymentsForCassette is the query side of that work.
	                FrameworkSupervisor.scheduleApprovalExpiration(this, true);
	            }
            }
            catch (ETillAbortOperation ao)
            {
                // Abort failures are logged with the cassette class name and rethrown unchanged.
                // The two catches below turn linkage and argument errors into ETillInitException.
                ErrorLog.logError("PMFramework",
                        "0720",
                        ao, fullyQualifiedName);
                throw ao;
            }
            catch (java.lang.AbstractMethodError ab)
            {
                // AbstractMethodError occurs when the loaded cassette class lacks an
                // implementation of a method called on it. It is reported as a failed load rather
                // than left to propagate as an Error.
                ErrorLog.logError("PMFramework",
                        "0721",
                        ab, fullyQualifiedName);
                throw new ETillInitException("Cassette failed to load", 0);
            }
            catch (java.lang.IllegalArgumentException iaex)
            {
                ErrorLog.logError(
                    "PMFramework",
                    "0725",
                    iaex,
                    fullyQualifiedName);
                throw new ETillInitException("Cassette failed to load", 0);
            }

            if (Trace.isAnyoneTracing())
            {
                Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin"
                        + ".modifyObject");
            }
        }
        else
        {
            if (!getEnabled())
            {
                if (Trace.isAnyoneTracing())
                {
                    Trace.traceDebug("MPF", "The " + cassetteName +" Cassette is disabled.");
                }
            }
            if (Trace.isAnyoneTracing())
            {
                Trace.traceDebug("MPF", "FrameworkCassetteAdmin"
                        + ".startObject ignore start, PayServer is inactive.");
            }
            
            // Payment Manager is the core of ETill. If it is disabled, the
            // platform must handle it.
            if (!payServer.getActive()) 
               PlatformCode.getMyPlatform().handleDisabledPayServer(); 
            
        }
    }

    /**
     * Cleans up after a failed operation during startup
     */
    void handleRecoverableStartupError()
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin"
                    + ".handleRecoverableStartupError");
        }

        // Marks the cassette inactive and invalid and queues the change; the caller's commit point
        // decides when it is stored.
        setActive(false);

        valid = false;
        PaymentServerThread.getCommitPoint().addToUpdateList(this);

        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkCassetteAdmin" + ".handleRecoverableStartupError");
        }
    }


    public void stopObject() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin"
                    + ".stopObject");
        }

        // Also covers a cassette whose start returned early, since active is set only at the end
        // of a successful start.
        if (!getActive())
        {
            // No need to do this if it is already stopped
            return;
        }
        // Active is cleared before anything is stopped. Even if stopping fails below and the
        // method returns early, the cassette is already recorded as inactive.
        setActive(false);

        // For each ProtocolThread, safe stop it.
        if (Trace.isAnyoneTracing())
        {
            Trace.traceDebug("MPF", "Killing all Protocol threads.");
        }
        try
        {
            // checkAccess may throw SecurityException; that and any failure while stopping threads
            // or destroying points fall into the catch below.
            protocolThreadGroup.checkAccess();
            // The array is sized from activeCount, and enumerate fills it from the group, so
            // threads that have already ended are not in it.
            ProtocolThread threads[] = new ProtocolThread[protocolThreadGroup.activeCount()];
            protocolThreadGroup.enumerate(threads); // Convert list of threads to array
            for (int i = 0, j = threads.length; i < j; i++)
            {
                threads[i].safeStop();
            }
            // Communication points are destroyed only after every protocol thread has been asked
            // to stop.
            cassette.destroyComPoints();
        }
        catch (Exception e)
        {
            FrameworkSupervisor.handleCassetteRuntimeException(
                cassette,
                e);
            return;
        }
        // Dropping the group lets the next startObject create a fresh one.
        protocolThreadGroup = null;
        FrameworkSupervisor.removeAllWorkItems(getCassette());
        AdminRequest request = new AdminRequest(1274,
                cassetteName,
                null,
                null,
                null);
        // Extensions are notified after threads and queued work are gone but before the cassette
        // itself shuts down.
        AdminObject.processExtension(request);
        try
        {
            cassette.shutdown();
        }
        catch (ETillRuntimeException re)
        {
            // Runtime failures keep their message and secondary code, and are tied to this
            // cassette. Any other exception becomes an ETillCassetteException without details.
            throw new ETillCassetteException(
                re.toString(),
                re.getSecondaryErrorCode(),
                cassette);
        }
        catch (Exception e)
        {
            throw new ETillCassetteException();
        }

        PaymentServerThread.getCommitPoint().addToUpdateList(this);
        // Mirrors the "1" event queued by startObject; both the event and the record update wait
        // for the commit point.
        NetMgrEvent ne = new NetMgrEvent(this, cassetteName, "0");
        PaymentServerThread.getCommitPoint().addToEventList(ne);
        // The pay system list is reloaded rather than reused from startObject, so pay systems
        // configured since the start are stopped too.
        this.configuredMerchants = PaySystemAdmin.getCassettePaySystems(this.cassetteName);
        Enumeration merchants = this.configuredMerchants.elements();
        while (merchants.hasMoreElements())
        {
            FrameworkPaySystemAdmin paySystem = (FrameworkPaySystemAdmin) merchants.nextElement();
            paySystem.stopObject();
        }

        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin"
                    + ".stopObject");
        }
    }

    public void createRecord(Connection connection)
    throws ETillAbortOperation
    {
        // cassette configuration rows are not created here
    }

    public void updateRecord(Connection connection)
    throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkCassetteAdmin" + ".updateRecord");
        }
        try
        {

            PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);
            pstmt.clearParameters();
            int index = 1;
            // setCommonDatabaseFields starts at index 1 and returns the next free index. Because
            // sqlUpdate has five SET placeholders before the WHERE one, the cassette name must
            // land at index 6.
            index = setCommonDatabaseFields(connection, pstmt, index);
            pstmt.setString(index++, getCassetteName());
            pstmt.executeUpdate();
            pstmt.close();
        }
        catch (SQLException e)
        {
            // Any SQL failure, in preparing, binding or executing, becomes an abort with codes
            // (14, 0).
            throw new ETillAbortOperation(
                (short) 14,
                (short) 0);
        }
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkCassetteAdmin" + ".updateRecord");
        }
    }

    public void deleteRecord(Connection connection)
    throws ETillAbortOperation
    {
        // cassette configuration rows are not deleted here
    }

    /**
     * Builds the fully qualified cassette class name from the company
     * package name and the cassette name
     */
    private void buildFullyQualifiedName()
    {
		if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin"
                    + ".buildFullyQualifiedName");
        }

        String cassettePackageName = "";
        // A fixed US English locale makes the company name comparison and the lower-cased package
        // segment independent of the default locale.
        Locale eng_Locale = new Locale("en", "US");
        // One particular company value maps to a fixed com package prefix. Any other value is
        // placed under com, then the lower-cased company name, then a fixed segment. For example,
        // company Foo and cassette Card yield com.foo, then that segment, then
        // cardcassette.CardCassette.
        if (companyPkgName.toLowerCase(eng_Locale).equals("ibm"))
        {
            // if it is an ibm package put into com.ibm.etill
            cassettePackageName =
                "com.ibm.etill."
                    + cassetteName.toLowerCase()
                    + "cassette";
        }
        else
            cassettePackageName =
                "com."
                    + companyPkgName.toLowerCase(eng_Locale)
                    + ".ibmetill."
                    + cassetteName.toLowerCase()
                    + "cassette";
        // The class name is the cassette name as stored plus the suffix Cassette, so the case of
        // the stored name must match the class name.
        fullyQualifiedName =
            cassettePackageName + "." + cassetteName + "Cassette";

        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin" + ".buildFullyQualifiedName");
        }
    }

    /**
     * Returns the shared table itself, so later changes such as suppressCassette are visible to
     * anyone holding it.
     */
    public static synchronized Hashtable
    getInstalledCassettes()
    {
        if (initialized == false)
        {
            throw new ETillCassetteException();
        }
        return cassetteCollection;

    }

    /**
     * Returns the names of the cassettes that could not be initialized.
     */
    public static synchronized Vector getUninitializedCassettes()
    {
        if (initialized == false)
        {
            throw new ETillCassetteException();
        }
        return uninitializedCassetteCollection;
    }
    /**
     * Moves this cassette from the installed cassettes to the
     * uninitialized cassettes.
     */
    public synchronized void suppressCassette()
    {
        // Removing by key and recording the name keeps the two collections consistent: the
        // cassette is no longer found by obtainObject and is reported as uninitialized.
        cassetteCollection.remove(new AdminObjectKey(getCassetteName()));
        uninitializedCassetteCollection.addElement(this.getCassetteName());
    }


    /**
     * Loads and initializes the cassette class named by fullyQualifiedName.
     * @return void.
     */
    private void createCassetteInstance() throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin" + ".createCassetteInstance");
        }

        try
        {

            if (Trace.isAnyoneTracing())
            {
                Trace.traceDebug("MPF", "Loading cassette: " + this.fullyQualifiedName);
            }

            // apply the cassette's trace settings
            Trace.setTraceSettings(cassetteName);

            // Loading by reflection means the class needs a public no-argument constructor for
            // newInstance to succeed.
            Class cls = Class.forName(this.fullyQualifiedName);
            cassette = (Cassette) cls.newInstance();
            // The cassette receives both its class name and its cassette name. The resource bundle
            // and message ID are then set under the cassette name so later error log calls can
            // find its messages.
            cassette.initialize(fullyQualifiedName, cassetteName);
            ErrorLog.createResourceBundle(cassetteName);
            cassette.setMessageID(cassetteName); // save for future errorlog invocations
        }
        catch (ClassNotFoundException cnf)
        {
            // Each of the three reflection failures is logged under its own message ID with the
            // class name, then rethrown as ETillInitException. retrieveObject catches that
            // exception and marks the cassette uninitialized.
            ErrorLog.logError("PMFramework",
                    "0722",
                    cnf, fullyQualifiedName);
            throw new ETillInitException("Cassette failed to load", 0);
        }
        catch (InstantiationException cnf)
        {
            ErrorLog.logError(
                "PMFramework",
                "0723",
                cnf,
                fullyQualifiedName);
            throw new ETillInitException("Cassette failed to load", 0);
        }
        catch (IllegalAccessException iaex)
        {
               ErrorLog.logError(
                   "PMFramework",
                   "0724",
                   iaex,
                   fullyQualifiedName);
               throw new ETillInitException("Cassette failed to load", 0);
        }
        catch (Exception r)
        {
            // Other exceptions, including those from the cassette's own initialize, go to the
            // supervisor instead of being turned into an init failure here.
            FrameworkSupervisor.handleCassetteRuntimeException(cassette, r);
        }
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin" + ".createCassetteInstance");
        }
    }
    /**
     * Returns a vector containing all the expired Approval payments for a particular cassette.
     * @param cassette - cassette for which expired payments must be retrieved
     * @exception ETillAbortOperation  upon any error.
     */
    public Vector getExpiredPaymentsForCassette(String cassette)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionEntry(
                "MPF",
                "FrameworkCassetteAdmin" + ".getExpiredPaymentsForCassette");
        }
        Vector result = new Vector();

        Vector payments = new Vector();
        Date now = new Date();
        String tableName = "ETPAYMENT";

        // Selects this cassette's payments in state 1 whose authorization expiry is at or before
        // now and later than the epoch. The lower bound excludes rows whose expiry is stored at or
        // before the epoch time.
        String sqlStatement =
            "SELECT "
                + "ORDERNUMBER"
                + ", "
                + "PAYMENTNUMBER"
                + ", "
                + "MERCHANTNAME"
                + " FROM "
                + ETillArchive.geteTillDatabaseOwner()
                + "."
                + tableName
                + " WHERE "
                + "PAYMENTTYPE"
                + " = '"
                + this.cassetteName
                + "' AND "
                + "CURRENTSTATE"
                + " = "
                + 1
                + " AND "
                + "AUTHEXPIRY"
                + " <= {ts '"
                + new Timestamp(now.getTime())
                + "'} AND "
                + "AUTHEXPIRY"
                + " > {ts '"
                + new Timestamp(0)
                + "'}";
        ETillArchive archive = new ETillArchive();
        try
        {

            ResultSet resultSet = archive.beginQuery(sqlStatement);
            while (resultSet.next())
            {
                // The constructor takes merchant, order and payment in that order, while the
                // SELECT returns order, payment and merchant. A row (17, 1, 42) therefore becomes
                // merchant 42, order 17, payment 1.
                payments.addElement(
                    new MyPayment(
                        resultSet.getString(3),
                        resultSet.getString(1),
                        resultSet.getString(2)));
            }

        }
        catch (SQLException e)
        {
            ErrorLog.logError(
                "PMFramework",
                "0469",
                e,
                tableName,
                e.toString());
            throw new ETillFrameworkException(
                "SQL exception while reading " + tableName, 0);
        }
        finally
        {
            try
            {
                // The query is ended in finally, whether reading succeeds or not. If ending it
                // fails, the ETillCassetteException thrown here replaces any exception from the
                // try block.
                archive.endQuery();

            }
            catch (Exception e)
            {
                ErrorLog.logError(
                    "PMFramework",
                    "0469",
                    e,
                    tableName,
                    e.toString());

                throw new ETillCassetteException(
                    "SQL exception while reading " + tableName, 0);
            }
        }

        // Orders are looked up only after the query has been ended, working from the collected
        // rows.
        for (int i = 0; i < payments.size(); i++)
        {
            MyPayment mp = (MyPayment) payments.elementAt(i);

            if (Trace.isAnyoneTracing())
            {
                Trace.traceDebug(
                    "MPF",
                    "Processing "
                        + mp.getMerchantNumber()
                        + ", "
                        + mp.getOrderNumber());
            }

            // Missing orders are traced and skipped, so the result can be shorter than the number
            // of rows the query returned.
            Order order =
                Supervisor.retrieveOrder(
                    mp.getMerchantNumber(),
                    mp.getOrderNumber());
            if (order != null)
            {
                Enumeration e = order.allPayments();
                while (e.hasMoreElements())
                {
                    Payment p = (Payment) e.nextElement();
                    // Only the first payment whose transaction number matches is added; the break
                    // stops the search within that order.
                    if (p.getTransactionNumber().equals(mp.getPaymentNumber()))
                    {
                        result.addElement(p);
                        break;
                    }
                }
            }
            else
            {
                if (Trace.isAnyoneTracing())
                {
                    Trace.traceDebug(
                        "MPF",
                        "Order "
                            + mp.getMerchantNumber()
                            + ", "
                            + mp.getOrderNumber()
                            + " not found.");
                }
            }
        }
        if (Trace.isAnyoneTracing())
        {
            Trace.traceDebug(
                "MPF",
                "Found " + result.size() + " expired payments");
        }

        if (Trace.isAnyoneTracing())
        {
            Trace.traceFunctionExit(
                "MPF",
                "FrameworkCassetteAdmin" + ".getExpiredPaymentsForCassette");
        }
        return result;
    }

    /**
     * Inner class that stores information about a payment, used to collect data for getExpiredPaymentsForCassette
     */
    class MyPayment
    {

        /**
         * These values are filled by getExpiredPaymentsForCassette from the ETPAYMENT columns
         * MERCHANTNAME, ORDERNUMBER and PAYMENTNUMBER.
         */
        private String merchantNumber = null;
        private String orderNumber = null;
        private String paymentNumber = null;

        public MyPayment(
            String merchantNumber,
            String orderNumber,
            String paymentNumber)
        {
            this.merchantNumber = merchantNumber;
            this.orderNumber = orderNumber;
            this.paymentNumber = paymentNumber;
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
