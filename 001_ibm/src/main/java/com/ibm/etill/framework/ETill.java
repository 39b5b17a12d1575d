package com.ibm.etill.framework;

import com.ibm.etill.framework.admin.FrameworkAccountAdmin;
import com.ibm.etill.framework.admin.FrameworkCassetteAdmin;
import com.ibm.etill.framework.admin.FrameworkMerchantAdmin;
import com.ibm.etill.framework.admin.FrameworkPayServer;
import com.ibm.etill.framework.admin.FrameworkPaySystemAdmin;
import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.archive.FrameworkETillArchive;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.eventmgr.EventListener;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.log.Version;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payserverapi.PaymentServletProperties;
import com.ibm.etill.framework.platform.PlatformCode;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.ReaderWriterMonitor;
import com.ibm.etill.framework.supervisor.TimerThread;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The payment engine inside the payment servlet: startPM loads the framework (database,
 * keys, configuration, cassettes) and starts its service threads; enablePM starts the payment
 * server, its merchants and cassettes.
 */
public final class ETill
{
    /** When set, the Payment API takes no locks on its requests. */
    public static boolean complianceMode = false;

    /** The names of the cassettes configured in ETCASSETTECFG; filled at start. */
    public static Vector loadableCassettes = null;

    private static PaymentServletProperties properties = null;
    private static ReaderWriterMonitor readerWriterMonitor = new ReaderWriterMonitor("ETill");
    private static Thread[] serviceThreads = null;
    private static ThreadGroup serviceThreadGroup = new ThreadGroup("ETillServiceThreadGroup");

    private ETill()
    {
    }

    public static void setProperties(PaymentServletProperties props)
    {
        properties = props;
    }

    public static PaymentServletProperties getProperties()
    {
        return properties;
    }

    /**
     * The monitor every request reads (or, for changes to the whole server, writes) under.
     */
    public static ReaderWriterMonitor getReaderWriterMonitor()
    {
        return readerWriterMonitor;
    }

    /**
     * The timer thread of the payment server (null until the server is started).
     */
    public static final TimerThread tillTimerThread()
    {
        FrameworkPayServer payServer = FrameworkPayServer.obtainObject();
        return (payServer == null) ? null : payServer.tillTimer;
    }

    /**
     * Loads the framework with the settings given by setProperties. The root password unlocks
     * the key store; a new password, when given, becomes the root password.
     */
    public static synchronized void startPM(String password, String newPassword)
        throws ETillAbortOperation
    {
        // startPM and enablePM are both static synchronized on ETill, so they never overlap.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "ETill.startPM");

        // setProperties must have run first. A null props fails with NullPointerException at its
        // first use below.
        PaymentServletProperties props = getProperties();
        if (Trace.isAnyoneTracing())
            Trace.traceSystemInfo("MPF", "Payment servlet settings" + props.toString());

        // Order matters: platform code, then the message bundle used by ErrorLog, then the
        // database archive, then the configuration records, and the key store after them.
        PlatformCode.InitPlatform();

        ErrorLog.createResourceBundle("PMFramework");

        // The archive opens with the new password when one is given, the same one KeyAdmin makes
        // the root password below.
        FrameworkETillArchive.initialize(
            props.getJdbcDriver(),
            props.getJdbcURL(),
            props.getDbOwner(),
            props.getDbUserID(),
            props.getDbPassword(),
            (newPassword != null) ? newPassword : password);

        // This is a fresh, empty list on each start, filled while the configuration is loaded.
        loadableCassettes = new Vector();

        FrameworkPayServer.initializeClass();
        Version.initializeClass();

        // This needs the archive opened above. Both passwords are passed so the key store can move
        // to newPassword when it is set.
        KeyAdmin.initializeClass(password, newPassword);

        // Cassettes must be loaded before the loop below, which walks getInstalledCassettes.
        // Accounts come last, after merchants and payment systems.
        FrameworkMerchantAdmin.initializeClass();
        FrameworkCassetteAdmin.initializeClass();
        FrameworkPaySystemAdmin.initializeClass();
        FrameworkAccountAdmin.initializeClass();
        // each cassette reads and checks its own configuration once the accounts are loaded
        for (Enumeration e = FrameworkCassetteAdmin.getInstalledCassettes().elements(); e.hasMoreElements();)
        {
            // An exception here leaves startPM before the commit and before any service thread
            // starts.
            Cassette cassette = ((FrameworkCassetteAdmin) e.nextElement()).getCassette();
            cassette.readCassetteConfig();
            cassette.verifyConfig();
        }
        CassetteQuery.loadCassettes();
        EventListener.retrieveListeners();

        FrameworkSupervisor.setApprovalExpirationDelayTimeInMins(
            props.getApprovalExpirationDelayTimeInMinutes());

        // keys re-encrypted under a new password are written here
        PaymentServerThread.getCommitPoint().commit();

        // A pool size of zero gives an empty array. A negative size makes new Thread[] throw
        // NegativeArraySizeException.
        int spoolsize = props.getServiceThreadPoolSize();
        serviceThreads = new Thread[spoolsize];
        PlatformCode.getMyPlatform().startServiceThreads(spoolsize, serviceThreads, serviceThreadGroup);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "ETill.startPM");
    }

    /**
     * Starts the payment server (a server already active is left as it is).
     */
    public static synchronized void enablePM()
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "ETill.enablePM");

        try
        {
            // Call this only after startPM, which initializes FrameworkPayServer.
            FrameworkPayServer.obtainObject().startObject();
            PaymentServerThread.getCommitPoint().commit();
        }
        finally
        {
            // This runs on both paths: after the commit, or in place of it when startObject
            // throws. Resources are released either way.
            PaymentServerThread.getCommitPoint().noCommit();
            PaymentServerThread.releaseResources();
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "ETill.enablePM");
    }
}
