/*
 * Loads the configured cassettes from the ETCASSETTECFG records when the class initialises,
 * creating each one's implementation class by reflection. Cassettes that load are kept in a shared
 * table keyed by name; the names of those that fail go into a separate list. initializeClass must
 * run first, because the static lookups throw until it has. Each admin object then drives its
 * cassette's lifecycle: startObject initialises the cassette, reopens stored batches, starts
 * protocol threads for each communication point and starts the configured pay systems, and
 * stopObject reverses these steps. State changes are queued on the current thread's commit point,
 * and updateRecord writes them back to the configuration table.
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
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.payapi.Transaction;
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
import java.util.Vector;

public final class FrameworkCassetteAdmin extends CassetteAdmin 
                           implements PSServerCassetteConstants  {
  private static final String COPYRIGHT =
    " Licensed Materials - Property of IBM " +
    "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   " +
    "US Government Users Restricted Rights - Use, duplication or  " +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * Has five SET placeholders followed by the cassette name in the WHERE clause; updateRecord
   * relies on this order and binds the name last. The string is built once when the class loads,
   * so the database owner prefix is read at that moment.
   */
  protected static final String sqlUpdate = new StringBuffer("UPDATE ").
    append(ETillArchive.geteTillDatabaseOwner()).append(".").
    append("ETCASSETTECFG").append(" SET ").
    append("ENABLED").append("=?, ").
    append("ACTIVE").append("=?, ").
    append("VALID").append("=?, ").
    append("PENDING").append("=?, ").
    append("MESSAGESKEY").append("=? ").
    append(" WHERE ").
    append("PAYMENTSYSTEMNAME").append(" = ?").
    toString();

  /**
   * Per-cassette lock, labelled with the cassette name and handed out by getReaderWriterMonitor.
   */
  private ReaderWriterMonitor readerWriterMonitor = null;

  /**
   * Instances are created only by retrieveObject, one for each configuration record.
   */
  private FrameworkCassetteAdmin(String cassetteName) {
    this.cassetteName = cassetteName;
    this.readerWriterMonitor = new ReaderWriterMonitor("Cassette ("+cassetteName+")");
  }

  /**
   * Records this cassette's name as the current thread's cassette before returning the monitor, so
   * every caller that takes the lock also tags its thread with the cassette.
   */
  public ReaderWriterMonitor getReaderWriterMonitor() {
    PaymentServerThread.setCurrentCassetteName(cassetteName);
    return readerWriterMonitor;
  }

  /**
   * Must run before obtainObject, getInstalledCassettes or getUninitializedCassettes, which throw
   * while initialized is false. The flag is set only after every record has been processed; if
   * reading fails, it stays false.
   */
  public static void initializeClass() {
    retrieveAllRecords("ETCASSETTECFG");
    initialized = true;
  }

  /**
   * Throws until initializeClass has run. After that, an unknown name returns null rather than
   * throwing, and so does a cassette whose class failed to load.
   */
  public static FrameworkCassetteAdmin obtainObject(String cassetteName)
    throws ETillRuntimeException {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.obtainObject");

    if (!initialized)
      throw new ETillCassetteException();

    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.obtainObject");
    }
    return (FrameworkCassetteAdmin) cassetteCollection.get(new AdminObjectKey(cassetteName));
  }

  /**
   * tableName only labels the error message; the records themselves come from PSServerCassette. A
   * read abort becomes an ETillInitException before any record is processed.
   */
  private static final void retrieveAllRecords(String tableName)
                     throws ETillInitException {
    Enumeration readers = null;

    try {
      readers = PSServerCassette.retrieveAllRecords().elements();
    }
    catch (ETillAbortOperation e) {
      throw new ETillInitException("SQL exception while reading "+
                                   tableName, 0);
    }

    while (readers.hasMoreElements()) {
      PSServerCassette reader = (PSServerCassette) readers.nextElement();
      // A null result means the cassette's class could not be loaded, and such records skip the
      // common initialisation.
      AdminObject newInstance = retrieveObject(reader);
      if (newInstance != null)
        newInstance.initializeCommon(reader);
    }
  }

  /**
   * Creates the admin object, derives the implementation class name and loads the class. Only on
   * success is the object stored in cassetteCollection under its name. On a load failure the name
   * is added to the uninitialised list and null is returned.
   */
  private static FrameworkCassetteAdmin retrieveObject(PSServerCassette reader) {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.retrieveObject");

    FrameworkCassetteAdmin instance = new FrameworkCassetteAdmin(reader.getCassetteName());
    instance.companyPkgName = reader.getCompanyPkgName();
    // Must come after the companyPkgName assignment, because the class name is built from it and
    // from the cassette name.
    instance.buildFullyQualifiedName();

    if (Trace.isAnyoneTracing())
      Trace.traceSystemInfo("MPF",
           new StringBuffer("Cassette information read from ").
             append("ETCASSETTECFG").append(System.getProperty("line.separator")).
             append(instance.toString()).toString());

    try {
      instance.createCassetteInstance();
    }
    catch (ETillAbortOperation e) {
      if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.retrieveObject");
       uninitializedCassetteCollection.addElement(reader.getCassetteName());
       return null;
    }
    catch (ETillInitException e) {
      if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.retrieveObject");
       uninitializedCassetteCollection.addElement(reader.getCassetteName());
       return null;
    }

    cassetteCollection.put(new AdminObjectKey(instance.getCassetteName()), instance);
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.retrieveObject");
    return instance;
  }

  /**
   * Every ETillAbortOperation raised inside is turned into the returned code instead of being
   * propagated, and that includes the missing-cassette case. On success the caller gets the
   * zero/zero code created below. A null enabled leaves the enabled flag unchanged.
   */
  public static ReturnCodeStructure modifyObject(AdminRequest request, Boolean enabled)
    throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.modifyObject");

    ReturnCodeStructure rc = new ReturnCodeStructure((short) 0, (short) 0);

    try {
      FrameworkCassetteAdmin cassette = (FrameworkCassetteAdmin) request.getCassette();
  
      if (cassette == null) {
        Vector inserts = new Vector();
        inserts.addElement("ModifyCassette");
        inserts.addElement("modify");
        inserts.addElement("Cassette");
        ErrorLog.log("PMFramework", "0501", inserts);
        // The catch at the end of this method converts this abort, so the caller receives its
        // return code and not an exception.
        throw new ETillAbortOperation((short) 2, (short) 601);
      }

      validateExtension(request);
  
      if (enabled != null)
        cassette.setEnabled(enabled.booleanValue());
  
      // The cassette is queued for update before the extension runs, so commit writes the new
      // enabled flag together with whatever the extension queued. An extension abort is rethrown
      // as ETillCassetteException before commit is reached.
      CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
      commitPoint.addToUpdateList(cassette);
      try {
        AdminObject.processExtension(request);
      }
      catch (ETillAbortOperation e) {
        if (Trace.isAnyoneTracing())
          Trace.traceDebug("MPF", "FrameworkCassetteAdmin.modifyObject exception ===>"+e.toString());
        throw new ETillCassetteException();
      }
      commitPoint.commit();

      // Runs only after commit returns, so the live cassette picks up configuration that has
      // already been stored.
      cassette.processConfigurationChanges();
    }
    catch (ETillAbortOperation e) {
      rc = e.getReturnCodeStructure();
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.modifyObject");
    return rc;
  }

  /**
   * Does nothing if the pay server is inactive or this cassette is disabled. Otherwise startup
   * proceeds in a fixed order. A failure in the cassette's own initialisation, com point creation
   * or start is reported to the supervisor, and the method then returns without throwing.
   */
  public void startObject() throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.modifyObject");

    FrameworkPayServer payServer = FrameworkPayServer.obtainObject();

    if (!payServer.getActive() || !getEnabled()) {

      if (!getEnabled()) {
        if (Trace.isAnyoneTracing()) {
          Trace.traceDebug("MPF", "The "+cassetteName+" Cassette is disabled.");
        }
      }

      if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("MPF",
          "FrameworkCassetteAdmin.startObject ignore start, PayServer is inactive.");
      }

      // Only an inactive pay server is reported to the platform; a cassette that is merely
      // disabled returns without this call.
      if (!payServer.getActive()) {
        PlatformCode.getMyPlatform().handleDisabledPayServer();
      }

      return;
    }

    // Pending is cleared as soon as startup is attempted, even if a later step fails.
    setPending(false);

    try {
      // Fetched before the cassette initialises; this same list is started at the end of the
      // method.
      configuredMerchants = PaySystemAdmin.getCassettePaySystems(cassetteName);

      try {
        cassette.initializeCassette();
      }
      catch (Exception e) {
        FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);
        return;
      }

      // Open batches are reloaded from storage only on the first start of this object. Later
      // restarts after stopObject find the flag already set and skip the reload.
      if (!batchesInitialized) {
        Enumeration batches = FrameworkBatch.retrieveOpenBatches(cassetteName);
        while (batches.hasMoreElements()) {
          FrameworkBatch batch = (FrameworkBatch) batches.nextElement();
          BatchKey key = new BatchKey(batch.getMerchantName(), batch.getBatchNumber());
          com.ibm.etill.framework.supervisor.FrameworkSupervisor.initializeOpenBatch(key, batch);
        }
        batchesInitialized = true;
      }
      // Example: a cassette named Foo gets a group called FooThreadGroup. Every protocol thread
      // joins this group, so the stop and failure paths can find the threads by enumerating it.
      protocolThreadGroup = new ThreadGroup(new StringBuffer(String.valueOf(cassetteName)).append("ThreadGroup").toString());

      try {
        protocolComPoints = cassette.createComPoints();
      }
      catch (Exception e) {
        FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);
         return;
      }

      // A null or empty list starts no protocol threads. Each com point is also added to the
      // supervisor's global list.
      if (protocolComPoints != null && protocolComPoints.size() != 0) {
        int numberComPoints = protocolComPoints.size();

        for(int i=0; i<numberComPoints; i++) {
          ComPoint comPoint = (ComPoint) protocolComPoints.elementAt(i);
          com.ibm.etill.framework.supervisor.FrameworkSupervisor.allComPoints.addElement(comPoint);
  
          // Starts getProtocolPoolSize threads per com point. With two com points and a pool of
          // three, six threads named FooProtocolThread0:0 through FooProtocolThread1:2 are
          // started.
          for(int j=0; j<ETill.getProperties().getProtocolPoolSize(); j++) {
            String name = new StringBuffer(String.valueOf(cassetteName)).append("ProtocolThread").append(i).append(":").append(j).toString();
            if (Trace.isAnyoneTracing())
              Trace.traceDebug("MPF", new StringBuffer("Creating ").append(name).toString());
            ProtocolThread pt = new ProtocolThread(protocolThreadGroup, comPoint, cassette, name);
            pt.start();
          }
        }
      }

      // Notifies the extension with request code 1271 after the threads are running and before the
      // cassette starts. An abort here reaches the ETillAbortOperation catch below.
      AdminRequest request = new AdminRequest(1271, cassetteName,
                                            null, null, null);
      AdminObject.processExtension(request);

      try {
        cassette.start();
      }
      catch (Exception e) {
        // Stops the threads already started and destroys the com points, so a failed start leaves
        // neither behind. activeCount is only an estimate, so unused slots in the array stay null
        // and are skipped.
        ProtocolThread startedThreads[] = new ProtocolThread[protocolThreadGroup.activeCount()];
        protocolThreadGroup.enumerate(startedThreads);
        for (int i=0; i<startedThreads.length; i++) {
          if (startedThreads[i] != null)
            startedThreads[i].safeStop();
        }
        cassette.destroyComPoints();
        FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);
        return;
      }

      // Reached only after a successful start. The update and the network event with state "1" are
      // queued on the commit point rather than written here.
      setActive(true);

      PaymentServerThread.getCommitPoint().addToUpdateList(this);

      NetMgrEvent ne = new NetMgrEvent(this, cassetteName, "1");
      PaymentServerThread.getCommitPoint().addToEventList(ne);

      // Each configured pay system is started only once the cassette is active.
      Enumeration merchants = configuredMerchants.elements();
      while (merchants.hasMoreElements()) {
        FrameworkPaySystemAdmin paySystem = (FrameworkPaySystemAdmin) merchants.nextElement();
        paySystem.startObject();
      }	//while
      
			// Scheduling is skipped for cassettes that report no approval expiration support.
			if( getCassette().isApprovalExpirationSupported())
				FrameworkSupervisor.scheduleApprovalExpiration(this, true);
      
    }
    catch (ETillAbortOperation e) {
      // The error is logged with the implementation class name, and the same exception is
      // rethrown.
      ErrorLog.logError("PMFramework", "0720", e, fullyQualifiedName);
      throw e;
    }
    catch (AbstractMethodError e) {
      // An AbstractMethodError, raised when the cassette class has no implementation of a method
      // it is called on, is reported as a load failure, as is an IllegalArgumentException below.
      ErrorLog.logError("PMFramework", "0721", e, fullyQualifiedName);
      throw new ETillInitException("Cassette failed to load", 0);
    }
    catch (IllegalArgumentException e) {
      ErrorLog.logError("PMFramework", "0725", e, fullyQualifiedName);
      throw new ETillInitException("Cassette failed to load", 0);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.modifyObject");
    return;
  }

  /**
   * Marks the cassette inactive and invalid and queues the change on the commit point; nothing is
   * stopped or written at once.
   */
  void handleRecoverableStartupError() {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.handleRecoverableStartupError");

    setActive(false);
    valid = false;
    PaymentServerThread.getCommitPoint().addToUpdateList(this);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.handleRecoverableStartupError");
  }

  /**
   * Returns at once if the cassette is already inactive, so repeated stops do nothing. The active
   * flag is cleared first, before any thread is stopped.
   */
  public void stopObject() throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.stopObject");

    if (!getActive()) {
      return;
    }
    setActive(false);

    if (Trace.isAnyoneTracing())
      Trace.traceDebug("MPF", "Killing all Protocol threads.");

    try {
      // checkAccess can throw SecurityException. Like any failure while stopping threads or
      // destroying com points, it goes to the supervisor and the method returns, leaving the
      // thread group, work items and pay systems as they are.
      protocolThreadGroup.checkAccess();

      ProtocolThread threads[] = new ProtocolThread[protocolThreadGroup.activeCount()];
      protocolThreadGroup.enumerate(threads);
      int j = threads.length;

      for (int i=0; i<j; i++) {
        threads[i].safeStop();
      }

      cassette.destroyComPoints();
    }
    catch (Exception e) {
      FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);
      return;
    }
    // Dropping the group lets the next startObject build a fresh one; after that, pending work for
    // this cassette is removed.
    protocolThreadGroup = null;
    FrameworkSupervisor.removeAllWorkItems(getCassette());

    // Tells the extension about the stop with request code 1274 before the cassette itself shuts
    // down.
    AdminRequest request = new AdminRequest(1274,
                                            cassetteName, null, null, null);
    AdminObject.processExtension(request);

    try {
      cassette.shutdown();
    }
    catch (ETillRuntimeException e) {
      // A runtime exception keeps its message and secondary code in the wrapping exception, while
      // any other failure becomes a bare ETillCassetteException. In both cases the update, the
      // event and the pay system stops below are skipped.
      throw new ETillCassetteException(e.toString(),
                                           e.getSecondaryErrorCode(),
                                           cassette);
    }
    catch (Exception e) {
      throw new ETillCassetteException();
    }

    PaymentServerThread.getCommitPoint().addToUpdateList(this);

    // The same event as in startObject, but with state "0".
    NetMgrEvent ne = new NetMgrEvent(this, cassetteName, "0");
    PaymentServerThread.getCommitPoint().addToEventList(ne);

    // The list is fetched again here rather than reusing the one from startObject.
    configuredMerchants = PaySystemAdmin.getCassettePaySystems(cassetteName);
    Enumeration merchants = configuredMerchants.elements();
    while (merchants.hasMoreElements()) {
      FrameworkPaySystemAdmin paySystem = (FrameworkPaySystemAdmin) merchants.nextElement();
      paySystem.stopObject();
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.stopObject");
    return;
  }

  public void createRecord(Connection conn) throws ETillAbortOperation {
  }

  /**
   * This method is used to updateRecord the current object to stable store.
   * @param  Connection  conn        a connection to the database
   *
   * @exception ETillAbortOperation  the operation should be aborted
   */

  public void updateRecord(Connection conn) throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.updateRecord");

    try {
      PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
      pstmt.clearParameters();
      // The common columns are bound starting at index 1, and setCommonDatabaseFields returns the
      // next free index, which must be the sixth placeholder, the cassette name. Any SQLException
      // becomes an ETillAbortOperation with primary code 14.
      int index = 1;
      index = setCommonDatabaseFields(conn, pstmt, index);
  
      pstmt.setString(index++, getCassetteName());
      pstmt.executeUpdate();
      pstmt.close();
    }
    catch (SQLException e) {
      throw new ETillAbortOperation((short) 14, (short) 0); // SQL error
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.updateRecord");
  }

  public void deleteRecord(Connection conn) throws ETillAbortOperation {};

  /**
   * Example: company "abc" and cassette "Foo" give com.abc.ibmetill.foocassette.FooCassette. The
   * package part is lower-cased, but the class name keeps the cassette name's case. The first
   * branch uses a fixed prefix in place of com.<company>.ibmetill.
   */
  private void buildFullyQualifiedName() {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.buildFullyQualifiedName");

    String cassettePackageName;
    if (companyPkgName.toLowerCase().equals("ibm")) {
      cassettePackageName = new StringBuffer("com.ibm.etill.").append(cassetteName.toLowerCase()).append("cassette").toString();
    }
    else {
      cassettePackageName = new StringBuffer("com.").append(companyPkgName.toLowerCase()).append(".ibmetill.").
                                      append(cassetteName.toLowerCase()).append("cassette").toString();
    }
    fullyQualifiedName = new StringBuffer(String.valueOf(cassettePackageName)).append(".").append(cassetteName).append("Cassette").toString();
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.buildFullyQualifiedName");
  }

  /**
   * Returns the shared table itself rather than a copy, so changes such as suppressCassette are
   * visible to callers.
   */
  public synchronized static Hashtable getInstalledCassettes() {
    if (!initialized)
      throw new ETillCassetteException();
    return cassetteCollection;
  }

  public synchronized static Vector getUninitializedCassettes() {
    if (!initialized)
      throw new ETillCassetteException();
    return uninitializedCassetteCollection;
  }

  /**
   * Moves this cassette from the installed table to the uninitialised list, after which
   * obtainObject returns null for it.
   */
  public synchronized void suppressCassette() {
    cassetteCollection.remove(new AdminObjectKey(getCassetteName()));
    uninitializedCassetteCollection.addElement(getCassetteName());
  }

  /**
   * Trace settings for the cassette are applied before its class loads, and newInstance needs an
   * accessible no-argument constructor. The three reflection failures are logged and turned into
   * load failures, which retrieveObject catches. Any other exception goes to the supervisor and is
   * not rethrown, so the method returns normally.
   */
  private void createCassetteInstance() throws ETillAbortOperation {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.createCassetteInstance");

    try {

      if (Trace.isAnyoneTracing())
        Trace.traceDebug("MPF", new StringBuffer("Loading cassette: ").append(fullyQualifiedName).toString());

      Trace.setTraceSettings(cassetteName);

      Class cassetteClass = Class.forName(fullyQualifiedName);
      cassette = (Cassette) cassetteClass.newInstance();
      // initialize runs before the message resource bundle is created and the message ID is set,
      // so neither is in place while it runs.
      cassette.initialize(fullyQualifiedName, cassetteName);
      ErrorLog.createResourceBundle(cassetteName);
      cassette.setMessageID(cassetteName);
    }
    catch (ClassNotFoundException e) {
      ErrorLog.logError("PMFramework", "0722", e, fullyQualifiedName);
      throw new ETillInitException("Cassette failed to load", 0);
    }
    catch (InstantiationException e) {
      ErrorLog.logError("PMFramework", "0723", e, fullyQualifiedName);
      throw new ETillInitException("Cassette failed to load", 0);
    }
    catch (IllegalAccessException e) {
      ErrorLog.logError("PMFramework", "0724", e, fullyQualifiedName);
      throw new ETillInitException("Cassette failed to load", 0);
    }
    catch (Exception e) {
      FrameworkSupervisor.handleCassetteRuntimeException(cassette, e);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.createCassetteInstance");
  }



/***
 * Gets a Vector containing the Payments that match the following criteria
 * 		In auth_wait state
 * 		Past expiration
 * 		Payment type matches this cassette's name
 * 
 * @param cassette not used; payments are matched against this cassette's name
 * @return Vector of Payments that match criteria
 */
	public Vector getExpiredPaymentsForCassette(String cassette) throws ETillAbortOperation {
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "FrameworkCassetteAdmin.getExpiredPaymentsForCassette");
		Vector result = new Vector();
				
		// Use a vector to prefetch the required info so the query is closed
		// before the orders are retrieved.
		Vector payments = new Vector();
		String identifier = null;
		Date currentDate = new Date();
	
		// Retrieve all approvals that have past their expiration date
		// and whose payment type matches this cassette's name.
		String tableName = "ETPAYMENT";
		// Matches PAYMENTTYPE against this object's cassetteName and CURRENTSTATE against 1.
		// AUTHEXPIRY must be no later than now and strictly after new Timestamp(0), so a row whose
		// expiry is exactly that instant is left out. Both timestamps are written in JDBC escape
		// syntax.
		String sqlQuery = new StringBuffer("SELECT ").
						  append("ORDERNUMBER").append(", ").
						  append("PAYMENTNUMBER").append(", ").
						  append("MERCHANTNAME").
						  append(" FROM ").
						  append(ETillArchive.geteTillDatabaseOwner()).
						  append(".").append(tableName).
						  append(" WHERE ").
						  append("PAYMENTTYPE").append(" = '").
						  append(cassetteName).append("' AND ").
						  append("CURRENTSTATE").append(" = ").
						  append(1).append(" AND ").
						  append("AUTHEXPIRY").append(" <= {ts '").
						  append(new Timestamp(currentDate.getTime())).append("'} AND ").
						  append("AUTHEXPIRY").append(" > {ts '").
						  append(new Timestamp(0)).append("'}").
						  toString();

		// Put the payment key info on a vector so we can then go and pick up
		// the payments after we've closed the query.
		ETillArchive database = new ETillArchive();
		try {
			// Go through the returned records
			ResultSet rs = database.beginQuery(sqlQuery);

			// Columns are passed out of order to match the MyPayment constructor: merchant name
			// (column 3) first, then order number (1) and payment number (2).
			while (rs.next()) {
				payments.addElement(new MyPayment(rs.getString(3), 
												  rs.getString(1), 
												  rs.getString(2)));
			}
		} catch (SQLException e1) {
			ErrorLog.logError("PMFramework", "0469", e1, tableName, e1.toString());
			throw new ETillFrameworkException(
				new StringBuffer("SQL exception while reading ").append(tableName).toString(), 0);
		} finally {
			// If endQuery fails, its exception replaces any SQLException already being thrown from
			// the try block.
			try {
				database.endQuery();
			} catch (Exception e) {
				ErrorLog.logError("PMFramework", "0469", e, tableName, e.toString());
				throw new ETillCassetteException(
					new StringBuffer("SQL exception while reading ").append(tableName).toString(), 0);
			}
		}

		// Go through the previously acquired payments and grab the individual
		// payment.
		for (int i = 0; i < payments.size(); i++) {
			MyPayment mp = (MyPayment) payments.elementAt(i);

			if (Trace.isAnyoneTracing())
				Trace.traceDebug("MPF", 
						new StringBuffer("Processing ").append(mp.getMerchantNumber()).
							append(", ").append(mp.getOrderNumber()).toString());
			
			// Each payment row triggers its own order retrieval, and the first transaction whose
			// number equals the stored payment number is added. A row whose order is missing is
			// only traced, and one whose payment is not in the order adds nothing, so the result
			// can be shorter than the row count, or empty.
			Order order = Supervisor.retrieveOrder(mp.getMerchantNumber(), mp.getOrderNumber());
			if (order != null) {
				Transaction t;
				for (Enumeration e = order.allPayments(); e.hasMoreElements();) {
					t = (Transaction) e.nextElement();
					if (t.getTransactionNumber().equals(mp.getPaymentNumber())) {
						// Add the approval to the vector.
						result.addElement(t);
						break;
					}
				}
			} else {
				if (Trace.isAnyoneTracing())
					Trace.traceDebug("MPF", 
						new StringBuffer("Order ").append(mp.getMerchantNumber()).
							append(", ").append(mp.getOrderNumber()).
							append(" not found.").toString());
			}
		}
		if (Trace.isAnyoneTracing())
			Trace.traceDebug("MPF", 
				new StringBuffer("Found ").append(result.size()).
					append(" expired payments").toString());
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "FrameworkCassetteAdmin.getExpiredPaymentsForCassette");
			
		return result;
	}



	
	/**
	 * Holds one row's key values between the query and the order lookups. merchantNumber holds the
	 * MERCHANTNAME column.
	 */
	class MyPayment {
		
		private String merchantNumber = null;
		private String orderNumber = null;
		private String paymentNumber = null;
		
		public MyPayment(String merchantNumber, String orderNumber, String paymentNumber) {
			this.merchantNumber = merchantNumber;
			this.orderNumber = orderNumber;
			this.paymentNumber = paymentNumber;
	
		}
		
		public String getMerchantNumber() {
		  return merchantNumber;
		}
		
		public String getOrderNumber() {
		  	return orderNumber;
		}
		
		public String getPaymentNumber() {
		  	return paymentNumber;
		}
	}
}
