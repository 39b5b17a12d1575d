package com.ibm.etill.framework.eventmgr;

import com.ibm.etill.framework.admin.AdminObject;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.supervisor.FrameworkSupervisor;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.xdm.PSServerEventListenerConstants;

import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 * This class represents an event listener. Three types of event listener
 * objects are supported:
 * Merchant Number + Listener URL, Merchant Number + Cassette + Listener URL,
 * Listener URL only (Network Manager).
 * <p>
 *
 * Enabled listeners are registered with the EventDispatcher, listeners that
 * are not enabled are kept in a local list. Listeners are stored in the
 * ETEVENTLISTENER table.
 * <p>
 *
 * The supported operations are:
 *                                  <br>
 *          <b>createObject</b>             - creates the specified object and
 *                                            checks that we can connect to the listener URL
 *          <b>modifyObject</b>             - modifies the enabled flag
 *          <b>deleteObject</b>             - deletes an event listener object
 *          <b>obtainObject</b>             - gets an event listener object
 *          <b>removeObject</b>             - removes an event listener object from the lists
 *                          <br>
 *
 * This class also supports the following methods for persistent objects:
 *                                      <br>
 *          <b>retrieveListeners</b>        - retrieve objects from database on startup
 *          <b>createRecord</b>             - create a record for this event
 *                                            listener in the database
 *          <b>updateRecord</b>             - update the record in the database
 *          <b>deleteRecord</b>             - deletes the record from the
 *                                            database
 *
 * Finally some additional methods have been added for convenience:
 *          <b>getListenerURI</b>           - retrieve the file part of the
 *                                            listener URL
 *          <b>getHostName</b>              - retrieve the host name from the
 *                                            listener URL
 *          <b>getPortNumber</b>            - retrieve the port number from the
 *                                            listener URL, 80 if it has none
 *          <b>toString</b>                 - get the current string
 *                                            representation for this object.
 *
 */
public class EventListener extends AdminObject implements EventConstants,
                                                          PSServerEventListenerConstants
{

    private static final String COPYRIGHT =
        " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001."+
        "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
        " disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private int eventType;			// enumerated value
    private String merchantNumber;	// not used for network manager listeners
    private String cassetteName;	// used by cassette listeners
    private String hostName;		// taken from the listener URL
    private int portNumber = 80;	// taken from the listener URL, 80 if it has none
    private String socksHost;
    private int socksPort = 1080;
    private String listenerURI;
    private String listenerURL;
    private long timeRegistered;	// time the listener was registered

    // listeners that are not enabled and therefore not registered with the EventDispatcher
    private static Vector unEnabledEventListeners = new Vector(10, 5);


    /**
     * Primary constructor for creating event listeners and retrieving them
     * from the database.
	 *<ul>
	 * <li>eType       - enum value for the type of object we need to create
	 * <li>mNumber     - merchant number
	 * <li>cName       - cassette name
	 * <li>sHost       - socks host
	 * <li>sPort       - socks port
	 * <li>uString     - listener URL as a string
	 * <li>tr          - time registered
	 *</ul>
     */
    public EventListener ( int eType,
                           String mNumber,
                           String cName,
                           String sHost,
                           int sPort,
                           String uString,
                           long tr  )
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.EventListener()");

	// event type selects one of the three kinds of listener
	this.eventType = eType;
	this.merchantNumber = mNumber;
	// only needed for merchant/cassette listeners
	this.cassetteName = cName;
	// all listeners need this
	this.listenerURL = uString;

	// extract the host name, port number, and URI
	URL url = null;
	try {
	    // The stored string is URL-decoded before parsing, so an encoded URL such as one with
	    // "%3A" for the port colon still yields its host and port. Any parse failure is swallowed
	    // here, which leaves url null.
	    url = new URL(URLDecoder.decode(uString));
	} catch (Exception e) {}

	// A listener URL that failed to parse above leaves url null; host name and URI then stay
	// null and the port keeps its default.
	if (url != null) {
	    this.hostName = url.getHost();

	    if(url.getPort() != -1)
		this.portNumber = url.getPort();

	    // file part of the listener URL
	    this.listenerURI = url.getFile();
	}

	this.socksHost = sHost;
	this.socksPort = sPort;

	this.timeRegistered = tr;

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.EventListener()");
    }


    //
    // Override implementations of these for the AdminObject Interface
    //
    public void startObject() throws ETillRuntimeException{}
    public void stopObject() throws ETillRuntimeException {}

    //-------------------------------------------------------------------------
    //
    //		|--------------------------------------------------------|
    //		|	 Messages between LNL to Framework (X-Listener)	     |
    //		|--------------------------------------------------------|
    //
    //-------------------------------------------------------------------------


    /**
     * Creates an event listener. First calls obtainObject to check for an
     * existing instance of the event listener; if one exists the creation fails.
     * After the listener has been committed, a connection to the listener URL
     * is attempted and a failure is reported in the secondary return code.
	 *<ul>
	 * <li>eventType         - enum value for the type of object we need to create
	 * <li>merchantNumber    - merchant number
	 * <li>cassetteName      - cassette name
	 * <li>socksHost         - socks host
	 * <li>socksPort         - socks port
	 * <li>listenerURL       - listener URL in string format
	 *</ul>
 	 * @return rc - return code structure
     */
    public static synchronized ReturnCodeStructure createObject(int eventType,
								String merchantNumber,
								String cassetteName,
								String socksHost,
								int socksPort,
								String listenerURL)
        throws ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.CreateObject");

	ReturnCodeStructure rc = new ReturnCodeStructure((short)0, (short)0);

        try{
	    EventListener eventListener =
		EventListener.obtainObject( eventType,
					    merchantNumber,
					    cassetteName,
					    listenerURL);

	    // An existing listener with the same key makes creation fail with primary 8, secondary
	    // 621; the message is logged first.
	    if (eventListener != null) {
                Vector inserts = new Vector();
                inserts.addElement("CreateMerEventListener or CreateSNMEventListener");
                inserts.addElement("EventListener");
                ErrorLog.log("PMFramework", "0500", inserts);
                throw new ETillAbortOperation((short)8, (short)621);
	    }

	    // The creation time is taken once here and later written as the TIMEREGISTERED column.
	    long tr = System.currentTimeMillis();
	    eventListener =  new EventListener(eventType,
					       merchantNumber,
					       cassetteName,
					       socksHost,
					       socksPort,
					       listenerURL,
					       tr);

            // always enabled
            eventListener.setEnabled(true);

	    // associate this listener with the event dispatcher
	    EventManager.getEventDispatcherThread().registerListener(eventListener);

	    // and store it through the commit point
	    CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
	    // Registration with the dispatcher happens before the commit, so the dispatcher already
	    // holds the listener if the commit throws.
	    commitPoint.addToCreateList(eventListener);
	    commitPoint.commit();

	} catch(ETillAbortOperation e) {
	    rc = e.getReturnCodeStructure();
	}

	// The connection test runs only after a successful commit, and its failure sets only the
	// secondary code, so the listener stays created and registered even when its URL cannot be
	// reached.
	if (rc.getPrimaryRC().getReturnCode() == 0) {
	    // connectToUrlOK parses the URL without decoding it, unlike the constructor, so an encoded
	    // URL can fail here while the stored listener still holds the decoded host.
	    if(!connectToUrlOK(listenerURL)){
		// the listener URL could not be reached
		rc.setSecondaryRC((short)622);
	    }
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.CreateObject");
	return rc;
    };


    /**
     * Only the enabled attribute can be modified.
     *<ul>
     * <li>eventType        - enum value for the type of object to modify
     * <li>merchantNumber   - merchant number
     * <li>cassetteName     - cassette name
     * <li>listenerURL      - listener URL
     * <li>enabled 			- Boolean value
     *</ul>
     * @return rc - return code structure
     */
    public static synchronized ReturnCodeStructure modifyObject( int eventType,
                                                                 String merchantNumber,
                                                                 String cassetteName,
                                                                 String listenerURL,
                                                                 Boolean enabled)
        throws ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.Modify");

	ReturnCodeStructure rc = new ReturnCodeStructure((short)0, (short)0);

	try{
	    // A null enabled value is rejected before any lookup, since it is unboxed below.
	    if(enabled == null) {
		throw new ETillAbortOperation((short)6, (short)620);
	    }

	    EventListener eventListener =
		EventListener.obtainObject( eventType,
					    merchantNumber,
					    cassetteName,
					    listenerURL);

	    if (eventListener == null) {
                Vector inserts = new Vector();
                inserts.addElement("ModifyMerEventListener or ModifySNMEventListener");
                inserts.addElement("modify");
                inserts.addElement("EventListener");
                ErrorLog.log("PMFramework", "0501", inserts);
                throw new ETillAbortOperation((short)2, (short)621);
	    }

	    // Only a real change of the enabled flag is persisted and moves lists; asking for the
	    // current value returns success with no database work.
	    if (eventListener.enabled != enabled.booleanValue()) {
                eventListener.setEnabled(enabled.booleanValue());

                CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
                commitPoint.addToUpdateList(eventListener);
                commitPoint.commit();

                // remove it from the list it is on, and put it on the appropriate one
                removeObject( eventListener.getEventType(),
                              eventListener.getMerchantNumber(),
                              eventListener.getCassetteName(),
                              eventListener.getListenerURL() );

                if(enabled.booleanValue() == true) {
                    // register it with the Event dispatcher thread
                    EventManager.getEventDispatcherThread().registerListener(eventListener);
                } else {
                    // add to the list of listeners that are not enabled
                    unEnabledEventListeners.addElement(eventListener);
                }
	    }

	}catch(ETillAbortOperation e) {
	    rc = e.getReturnCodeStructure();
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.ModifyObject");
        return rc;
    };


    /**
     * Delete the event listener object from the database and from the
     * local list or the EventDispatcher.
     *<ul>
     * <li> eventType      - enum value for the type of object to delete
     * <li> merchantNumber - merchant number
     * <li> cassetteName   - cassette name
	 * <li> listenerURL    - listener URL
     *</ul>
     * @return rc - return code structure
     */
    public static synchronized ReturnCodeStructure deleteObject( int eventType,
                                                                 String merchantNumber,
                                                                 String cassetteName,
                                                                 String listenerURL)
        throws ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.DeleteObject");

	ReturnCodeStructure rc = new ReturnCodeStructure((short)0, (short)0);

	try {
	    EventListener eventListener =
		EventListener.obtainObject( eventType,
					    merchantNumber,
					    cassetteName,
					    listenerURL);
	    if (eventListener == null) {
                Vector inserts = new Vector();
                inserts.addElement("DeleteMerEventListener or DeleteSNMEventListener");
                inserts.addElement("delete");
                inserts.addElement("EventListener");
                ErrorLog.log("PMFramework", "0501", inserts);
		throw new ETillAbortOperation((short)2, (short)621);
	    }

	    // remove the record from the database
	    CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
                // The database record is deleted before the in-memory entry is removed; if the
                // commit throws, the listener stays in its list.
                commitPoint.addToDeleteList(eventListener);
                commitPoint.commit();

                // remove it from the listener lists
                removeObject( eventListener.getEventType(),
                              eventListener.getMerchantNumber(),
                              eventListener.getCassetteName(),
                              eventListener.getListenerURL());
	} catch(ETillAbortOperation e) {
	    rc = e.getReturnCodeStructure();
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.DeleteObject");
	return rc;
    };


    /**
     * Retrieve this object from the local list, or else from the
     * EventDispatcher, with the following parameters.
     *<ul>
     * <li>eventType      - enum value for the type of object
     * <li>merchantNumber - merchant number
     * <li>cassetteName   - cassette name
     * <li>listenerURL    - listener URL
     *</ul>
     */
    public static EventListener obtainObject(int eventType,
					     String merchantNumber,
					     String cassetteName,
					     String listenerURL)
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.ObtainObject");

	EventListener eventListener;
	// The list of listeners that are not enabled is searched first; only when none matches is the
	// EventDispatcher asked. Event types other than 1, 2 and 3 never match here.
	for (int i = 0 ; i < unEnabledEventListeners.size(); i++) {
	    eventListener = (EventListener)unEnabledEventListeners.elementAt(i);
	    switch (eventType) {
	      case 1: // merchant listener
		  // Merchant listeners match on event type, merchant number and listener URL. The stored
		  // merchant number must be non-null here, or equals throws.
		  if( eventListener.getEventType() == eventType &&
		      eventListener.getMerchantNumber().equals(merchantNumber) &&
		      eventListener.getListenerURL().equals(listenerURL) )
		  {
		      return eventListener;
		  }
	      break;

	      case 2: // cassette listener
		  // Cassette listeners also need the cassette name to match.
		  if( eventListener.getEventType() == eventType &&
		      eventListener.getMerchantNumber().equals(merchantNumber) &&
		      eventListener.getListenerURL().equals(listenerURL) &&
		      eventListener.getCassetteName().equals(cassetteName) )
		  {
		      return eventListener;
		  }
	      break;

	      case 3: // network manager listener
		  // Network manager listeners match on event type and URL only; merchant number and
		  // cassette name are ignored.
		  if (eventListener.getEventType() == eventType &&
		      eventListener.getListenerURL().equals(listenerURL))
		  {
		      return eventListener;
		  }
		  break;

	      default:
		break;
	    }
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.ObtainObject");
	// return it from the EventDispatcher
	return EventDispatcher.obtainEventListenerObject(eventType, merchantNumber, cassetteName, listenerURL);
    };


    /**
     * Remove this object from the local list with the following parameters.
     * If it is not in the local list, it is removed from the EventDispatcher.
     *<ul>
     * <li>eventType      - enum value for the type of object
     * <li>merchantNumber - merchant number, can be null
     * <li>cassetteName   - cassette name
     * <li>listenerURL    - listener URL as a string
     *</ul>
     */
    public static void removeObject(int eventType,
				    String merchantNumber,
				    String cassetteName,
				    String listenerURL)
	throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.removeObject");

	EventListener eventListener;
	// Matching follows the same rules as obtainObject; only the first match is removed, and
	// removal returns at once so the shifted index is never reused.
	for (int i=0 ; i<unEnabledEventListeners.size(); i++) {
	    eventListener = (EventListener)unEnabledEventListeners.elementAt(i);
	    switch (eventType) {
	      case 1: // merchant listener
		  if( eventListener.getEventType() == eventType &&
		      eventListener.getMerchantNumber().equals(merchantNumber) &&
		      eventListener.getListenerURL().equals(listenerURL) )
		  {
		      unEnabledEventListeners.removeElementAt(i);
		      if (Trace.isAnyoneTracing())
			  Trace.traceFunctionExit("MPF", "EventListener.removeObject");
		      return;
		  }
	      break;

	      case 2: // cassette listener
		  if( eventListener.getEventType() == eventType &&
		      eventListener.getMerchantNumber().equals(merchantNumber) &&
		      eventListener.getListenerURL().equals(listenerURL) &&
		      eventListener.getCassetteName().equals(cassetteName) ) {
		      unEnabledEventListeners.removeElementAt(i);
		      if (Trace.isAnyoneTracing())
			  Trace.traceFunctionExit("MPF", "EventListener.removeObject");
		      return;
		  }
	      break;

	      case 3: // network manager listener
		  if (eventListener.getEventType() == eventType &&
		      eventListener.getListenerURL().equals(listenerURL))
		  {
		      unEnabledEventListeners.removeElementAt(i);
		      if (Trace.isAnyoneTracing())
			  Trace.traceFunctionExit("MPF", "EventListener.removeObject");
		      return;
		  }
	      break;

	      default:
		break;
	    }
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.removeObject");

	// find and then delete from the EventDispatcher
	EventDispatcher.removeEventListenerObject(eventType, merchantNumber, cassetteName, listenerURL);
    };



    //-------------------------------------------------------------------------
    //
    //      |------------------------------------------------------------|
    //      |                 Persistent Methods                         |
    //      |------------------------------------------------------------|
    //
    //-------------------------------------------------------------------------
    // This class supplies methods to access the persistent data of this class.
    //
    //
    // There are three possible conditions for an event listener record.
    //		Merchant_Number, Listener_URL
    //		Merchant_Number, Cassette_Name, Listener_URL
    //		Listener_URL (network manager)
    //
    // The following constants define SQL strings used for persistent processing.
    //
    protected final static String sqlCreate = "INSERT INTO " + ETillArchive.geteTillDatabaseOwner()  + "." +
					      "ETEVENTLISTENER" + " ( " +
					      "EVENTTYPE" + "," +
					      "MERCHANTNAME" + "," +
					      "CASSETTENAME" + "," +
					      "SOCKSHOST" + "," +
					      "SOCKSPORT" + "," +
					      "LISTENERURL" + "," +
					      "TIMEREGISTERED" + "," +
					      "ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY" +
					      " ) VALUES (?,?,?,?,?,?,?," +
					                 "?,?,?,?,?" +
					      ")";

    // The following constants define SQL strings used to update the state fields
    protected final static String sqlUpdateStateChange = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." +
							  "ETEVENTLISTENER" + " SET " +
							  "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " +
							  " WHERE " +
							  "MERCHANTNAME" + " = ? AND " +
							  "EVENTTYPE" + " = ? AND " +
							  "LISTENERURL" + " = ?";

    protected final static String sqlUpdateCassette = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." +
							  "ETEVENTLISTENER" + " SET " +
							  "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " +
							  " WHERE " +
							  "MERCHANTNAME" + " = ? AND " +
							  "EVENTTYPE" + " = ? AND " +
							  "LISTENERURL" + " = ? AND " +
							  "CASSETTENAME" + " = ?";

    protected final static String sqlUpdateNetMgr = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." +
							  "ETEVENTLISTENER" + " SET " +
							  "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " +
							  " WHERE " +
							  "EVENTTYPE" + " = ? AND " +
							  "LISTENERURL" + " = ?";

    // The following constants define SQL strings used for deleting this object
    protected final static String sqlDeleteStateChange = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." +
							  "ETEVENTLISTENER" + " WHERE " +
							  "MERCHANTNAME" + " = ? AND " +
							  "EVENTTYPE" + " = ? AND " +
							  "LISTENERURL" + " = ?";

    protected final static String sqlDeleteCassette = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." +
							  "ETEVENTLISTENER" + " WHERE " +
							  "MERCHANTNAME" + " = ? AND " +
							  "EVENTTYPE" + " = ? AND " +
							  "LISTENERURL" + " = ? AND " +
							  "CASSETTENAME" + " = ?";

    protected final static String sqlDeleteNetMgr = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." +
							  "ETEVENTLISTENER" + " WHERE " +
							  "EVENTTYPE" + " = ? AND " +
							  "LISTENERURL" + " = ?";

    /**
     * Retrieve all the event listener records and store them in
     * memory.
     */
    public static void retrieveListeners() throws ETillInitException
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.retrieveListener");

	// These hold values across rows; a row with a null TIMEREGISTERED keeps the previous row's
	// time, or -1 for the first row.
	long            timeRegistered = -1L;
	String          merchantNumber = null;
	String          cassetteName = null;
	String          socksHostname = null;
	int             eventType;
	int		socksPort = 0;
	String          listenerURL = null;
        Timestamp       ts;
	EventListener   eventListener = null;
	// get all event listener records from the database.
	String query = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." +
	    "ETEVENTLISTENER";
	ETillArchive database = new ETillArchive();

	try {
	    ResultSet rs = database.beginQuery(query);
	    while (rs.next()) {
		eventType = rs.getInt("EVENTTYPE");
		merchantNumber = rs.getString("MERCHANTNAME");
		cassetteName = rs.getString("CASSETTENAME");
		socksHostname = rs.getString("SOCKSHOST");
		socksPort = rs.getInt("SOCKSPORT");
		listenerURL = rs.getString("LISTENERURL");

		ts = rs.getTimestamp("TIMEREGISTERED");
		if(ts != null)
		    timeRegistered = ts.getTime();

		eventListener =  new EventListener( eventType,
						    merchantNumber,
						    cassetteName,
						    socksHostname,
						    socksPort,
						    listenerURL,
						    timeRegistered);
		// add attributes from AdminObject class
		eventListener.initializeCommon(rs);

		if (Trace.isAnyoneTracing())
		    Trace.traceDebug( "MPF", "Event listeners read from the database: \n"  + eventListener.toString());


		// Each stored listener goes to exactly one place at startup, the EventDispatcher when
		// enabled and the local list otherwise, matching what modifyObject keeps.
		if(eventListener.enabled == true) {
		    // we can register this with the Event dispatcher thread
		    EventManager.getEventDispatcherThread().registerListener(eventListener);
		} else {
		    // add to the list of listeners that are not enabled
		    unEnabledEventListeners.addElement(eventListener);
		}
	    }

        } catch (SQLException e) {
            Vector inserts = new Vector();
            inserts.addElement("EVENTLISTENER");
            inserts.addElement(e.toString());
            ErrorLog.log("PMFramework", "0469", inserts);
	    // Any SQL failure while reading the table aborts startup.
	    throw new ETillInitException("SQL exception while reading ETEVENTLISTENER", 0);

        } catch (ETillAbortOperation ex) {
            Vector inserts = new Vector();
            inserts.addElement("EVENTLISTENER");
            inserts.addElement(ex.toString());
            throw new ETillInitException("EventType value error while reading ETEVENTLISTENER",
                                         ex.getReturnCodeStructure().getSecondaryRC().getReturnCode());

	} finally {
	    try {
		database.endQuery();
	    } catch (Exception e) {
		Vector inserts = new Vector();
		inserts.addElement("EVENTLISTENER");
		inserts.addElement(e.toString());
		ErrorLog.log("PMFramework", "0469", inserts);
		// A failure while ending the query also aborts startup, and replaces any exception thrown
		// from the try block.
		throw new ETillInitException("SQL exception while reading ETEVENTLISTENER", 0);
	    }
        }
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.retrieveListener");
    };


    /**
     * The following method creates an event listener record.
     *<ul>
     *<li>conn    		- Connection
     *</ul>
     * @exception ETillAbortOperation
     */
    public void createRecord(Connection conn) throws ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.CreateRecord");

        try {
	    PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
	    // Parameter positions follow the column order of sqlCreate: type, merchant, cassette,
	    // socks host, socks port, URL, time, then the common fields.
	    int index = 1;
	    pstmt.clearParameters();
	    pstmt.setInt(index++,eventType);
	    if(merchantNumber != null)
		pstmt.setString(index++, merchantNumber);
	    else
		pstmt.setNull(index++,Types.VARCHAR);

	    if(cassetteName != null)
		pstmt.setString(index++, cassetteName);
	    else
		pstmt.setNull(index++,Types.VARCHAR);

	    // The socks port is stored only together with a socks host; without a host both columns
	    // are written as null.
	    if(socksHost != null ) {
		pstmt.setString(index++, socksHost);
		pstmt.setInt(index++, socksPort);
	    } else {
		pstmt.setNull(index++,Types.VARCHAR);
		pstmt.setNull(index++,Types.INTEGER);
	    }


	    pstmt.setString(index++, listenerURL);

	    // registration time of this listener
	    pstmt.setTimestamp(index++, FrameworkSupervisor.getTimestamp(timeRegistered));

            // The common AdminObject fields fill the last five placeholders (ENABLED to
            // MESSAGESKEY).
            index = setCommonDatabaseFields(conn, pstmt, index);

	    pstmt.executeUpdate();
	    pstmt.close();

	} catch(SQLException e) {
	    // Report SQL error
	    throw new ETillAbortOperation((short)14, (short)0);
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.CreateRecord");
    };


    /**
     * Update the record of this EventListener object.
     *<ul>
     * <li>conn            - connection used for the database operation
     *</ul>
     * @exception ETillAbortOperation
     */
    public void updateRecord(Connection conn) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "EventListener.updateRecord");

         PreparedStatement pstmt = null;

        try {
	    // The statement is chosen by event type: 1 merchant, 2 cassette, anything else the network
	    // manager form.
	    if( eventType == 1 ) {
		pstmt = conn.prepareStatement(sqlUpdateStateChange);
	    } else if (eventType == 2 ) {
		pstmt = conn.prepareStatement(sqlUpdateCassette);
	    } else {
		pstmt = conn.prepareStatement(sqlUpdateNetMgr);
	    }

	    pstmt.clearParameters();
	    int index = 1;

	    // The common fields come first here because the five SET columns precede the WHERE
	    // parameters.
	    index = setCommonDatabaseFields(conn, pstmt, index);

	    // not used for netmgr updates
	    if (eventType != 3)
		pstmt.setString(index++, merchantNumber);
	    pstmt.setInt(index++, eventType);
	    pstmt.setString(index++, listenerURL);

	    if( eventType == 2 )
		pstmt.setString(index++, cassetteName);
	    pstmt.executeUpdate();
	    pstmt.close();

	} catch(SQLException e) {
	    // Report SQL error
	    throw new ETillAbortOperation((short)14, (short)0);
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.updateRecord");
    };


    /**
     * Delete the record of this EventListener object.
     *<ul>
     *<li>conn - connection
     *</ul>
     * @exception ETillAbortOperation
     */
    public void deleteRecord(Connection conn) throws ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("MPF", "EventListener.deleteRecord");

        try {
	    PreparedStatement pstmt = null;

	    // Same type-to-statement choice and parameter order as updateRecord, without the SET
	    // fields.
	    if( eventType == 1 ) {
		pstmt = conn.prepareStatement(sqlDeleteStateChange);
	    } else if (eventType == 2 ) {
		pstmt = conn.prepareStatement(sqlDeleteCassette);
	    } else {
		pstmt = conn.prepareStatement(sqlDeleteNetMgr);
	    }

	    pstmt.clearParameters();
	    int index = 1;

	    // not used for netmgr deletes
	    if (eventType != 3)
		pstmt.setString(index++, merchantNumber);
	    pstmt.setInt(index++, eventType);
	    pstmt.setString(index++, listenerURL);

	    if( eventType == 2 )
		pstmt.setString(index++, cassetteName);

	    pstmt.executeUpdate();
	    pstmt.close();
	} catch(SQLException e) {
	    // Report SQL error
	    if (Trace.isAnyoneTracing())
		Trace.traceDebug("MPF", "EventListener.deleteRecord SQLError="+e.toString());
	    throw new ETillAbortOperation((short)14, (short)0);
	}

	if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("MPF", "EventListener.deleteRecord");
    };


    /**
     * Retrieve the event type from the EventListener object.
     *<ul>
     *<li>null
     *</ul>
     * @return eventType
     */
    public int getEventType()
    {
        return eventType;
    }


    /**
     * Retrieve the Merchant Number from the EventListener object.
     *<ul>
     *<li>null
     *</ul>
     * @return merchantNumber
     */
    public String getMerchantNumber()
    {
        return merchantNumber;
    }


   /**
    * Retrieve the Listener URI from the EventListener object.
    * <ul>
    * <li> null
    * </ul>
    * @return listenerURI
    */
    public String getListenerURI()
    {
        return listenerURI;
    }


    /**
     * Retrieve the Listener URL from the EventListener object.
     * <ul>
     * <li> null
     * </ul>
     * @return listenerURL
     */
    public String getListenerURL()
    {
        return listenerURL;
    }


    /**
     * Retrieve the HostName from the EventListener object.
     *<ul>
     *<li> null
     *</ul>
     * @return hostName
     */
    public String getHostName()
    {
        return hostName;
    }


    /**
     * Retrieve the PortNumber from the EventListener object.
     *<ul>
     *<li> null
     *</ul>
     * @return portNumber
     */
    public int getPortNumber()
    {
        return portNumber;
    }


     /**
     * Retrieve the SocksHost from the EventListener object.
     *<ul>
     *<li> null
     *</ul>
     * @return socksHost
     */
    public String getSocksHost()
    {
        return socksHost;
    }


    /**
     * Retrieve the SocksPort from the EventListener object.
     *<ul>
     *<li> null
     *</ul>
     * @return socksPort
     */
    public int getSocksPort()
    {
        return socksPort;
    }


    /**
     * Retrieve the Time Registered from the EventListener object.
     *<ul>
     *<li> null
     *</ul>
     * @return timeRegistered
     */
    public long getTimeRegistered()
    {
        return timeRegistered;
    }


    /**
     * Retrieve the CassetteName from the EventListener object.
     *<ul>
     *<li> null
     *</ul>
     * @return cassetteName
     */
    public String getCassetteName()
    {
        return cassetteName;
    }


    /**
     * Retrieve all the attributes from the EventListener object.
     *<ul>
     *<li>null
     *</ul>
     * @return string representation of the attributes
     */
    public String toString()
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("MPF", "EventListener.toString");

        StringBuffer ps = new StringBuffer();
        ps.append("EVENTTYPE=" + eventType + EventConstants.SEPARATOR);
        ps.append("MERCHANTNUMBER=" + merchantNumber + EventConstants.SEPARATOR);
        ps.append("CASSETTENAME=" + cassetteName + EventConstants.SEPARATOR); // only for cassettes
        ps.append("SOCKSHOST=" + socksHost + EventConstants.SEPARATOR);
        ps.append("SOCKSPORT=" + socksPort + EventConstants.SEPARATOR);
        ps.append("HOSTNAME=" + hostName + EventConstants.SEPARATOR);
        ps.append("PORTNUMBER=" + portNumber + EventConstants.SEPARATOR);
        ps.append("LISTENERURI=" + listenerURI + EventConstants.SEPARATOR);
        ps.append("TIMEREGISTERED=" + timeRegistered + EventConstants.SEPARATOR);
        ps.append("ENABLED=" + enabled + EventConstants.SEPARATOR);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("MPF", "EventListener.toString");

        return ps.toString();
    };


    // private helper function to test the url string when in Create mode
    private static boolean connectToUrlOK(String listenerURL) {
	boolean connected = false;
	Socket socket = null;
	try{
	    URL url = new URL(listenerURL);
	    // same default port as the constructor uses
	    int port = url.getPort() != -1 ? url.getPort() : 80;
	    // Success means only that a TCP connection to the host and port opened; nothing is sent.
	    // The socks host and port are not used for this test.
	    socket = new Socket(url.getHost(), port);
	    if(socket != null)
		connected = true;
	} catch (Exception e) {
	} finally {
	    try {
		// The socket is always closed so the probe leaves no open connection behind.
		if(socket != null)
		    socket.close();
	    } catch (Exception e2) {
	    }
	}
	return connected;
    }


}
