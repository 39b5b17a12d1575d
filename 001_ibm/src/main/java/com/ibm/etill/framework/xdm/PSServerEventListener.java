package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.xml.parser.TXElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

/**
 Describes the properties of an event listener database record.
 <p>
 This data type constructs <code>PSEventListener</code>-labelled
 XML elements, with the following add'l attributes:
 <ul>
 <li>eventType
 <li>listenerURL
 <li>timeRegistered
 <li>merchantNumber
 <li>cassette
 <li>socksHost
 <li>socksPort
 </ul>
 */

public final class PSServerEventListener extends PSServerAdminObject implements PSServerEventListenerConstants {
    // object fields
    private int eventType;
    private String merchantNumber;
    private String cassetteName;
    private String socksHost;
    private int socksPort;
    private String listenerURL;
    private long timeRegistered;

    /**
     * Constructs an empty PSServerEventListener object.
     */
    public PSServerEventListener() {
    }
    
    /**
     * Constructs a new PSServerEventListener object from the current row of
     * a result set.
     *
     * @param rs                    the database's result set
     * @exception ETillAbortOperation
     *                              an error was received while constructing the
     *                              new PSServerEventListener object
     */
    private PSServerEventListener (ResultSet rs) throws ETillAbortOperation {
        try {
            this.eventType = rs.getInt("EVENTTYPE");
            this.merchantNumber = rs.getString("MERCHANTNAME");
            this.cassetteName = rs.getString("CASSETTENAME");
            this.socksHost = rs.getString("SOCKSHOST");
            // A SQL NULL port reads as 0 through getInt.
            this.socksPort = rs.getInt("SOCKSPORT");
            this.listenerURL = rs.getString("LISTENERURL");

            Timestamp ts = rs.getTimestamp("TIMEREGISTERED");
            // A null registration time leaves the field at 0.
            if(ts != null)
                this.timeRegistered = ts.getTime();

            // form this Event Listener as an AdministrativeObject as well
            initializeAdminObject(rs);

        } catch (SQLException e) {
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("MPF", "PSServerEventListener.PSServerEventListener(ResultSet): "+ e + " received while constructing new PSServerEventListener object");
            // Every SQLException is mapped to the same abort codes as the other record types.
            throw new ETillAbortOperation((short) 14, (short) 512);
        }
    }
    

    /**
     * Return the event type for the event listener.
     */
    public int getEventType() { return eventType; }

    /**
     * Return the merchant number associated with the event listener.
     */
    public String getMerchantNumber() { return merchantNumber; }

    /**
     * Return the cassette name associated with the event listener.
     */
    public String getCassetteName() { return cassetteName; }

    /**
     * Return the SOCKSHost associated with the event listener.
     * This is optional.
     */
    public String getSocksHost() { return socksHost; }

    /**
     * Return the SOCKSPort associated with the event listener.
     * This is optional.
     */
    public int getSocksPort() { return socksPort; }

    /**
     * Return the URL to inform about the event.
     */
    public String getListenerURL() { return listenerURL; }

    /**
     * Return the time the Event Listener has registered.
     */
    public long getTimeRegistered() { return timeRegistered; }

    /**
     * Returns null always as the Event Listener object does not have 
     * an embedded payment type. 
     *
     * @return null 
     */
    public String getPaymentType() {
        // Event listeners are not tied to a payment type, so this always returns null.
        return null;
    }

    /**
     * Submit a query to retrieve Event Listener records.
     *
     * @param request           the event listener query request
     * @param rs                the database's result set
     * @return                  the event listeners query result
     * @exception ETillAbortOperation
     *                          an error was received while retrieving
     *                          information for event listener objects
     */
    public static Vector query(EventListenerQueryRequest request, ResultSet rs) throws ETillAbortOperation {
        Vector result = new Vector();
        try {
            while (rs.next()) {
                PSServerEventListener eventListener = new PSServerEventListener(rs);
                result.addElement(eventListener);
            }
        } catch (SQLException e) {
            throw new ETillAbortOperation((short) 14, (short) 512);
        }
        return result;
    }

    /**
     * Format this object as an XML document.
     *
     * @return                  an XML document element describing this object
     */
    public TXElement toXml() {
        if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("MPF", "PSServerEventListener.toXml");

        TXElement xml = new TXElement("PSEventListener");

        // persisted attributes
        setRequiredAttribute(xml, "eventType", new Integer(getEventType()).toString());
        setRequiredAttribute(xml, "listenerURL", getListenerURL());
        // Emitted as milliseconds since the epoch, so 0 means no time was stored.
        setRequiredAttribute(xml, "timeRegistered", String.valueOf(getTimeRegistered()));

        setOptionalAttribute(xml, "merchantNumber", getMerchantNumber());
        setOptionalAttribute(xml, "cassette", getCassetteName());
        setOptionalAttribute(xml, "socksHost", getSocksHost());
        // The port is written only when a host is present, because a port of 0 without a host
        // carries no meaning.
        if (getSocksHost() != null) setOptionalAttribute(xml, "socksPort", Integer.toString(getSocksPort()));

        // add optional administrative fields (if any)
        super.toXml(xml);

        if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("MPF", "PSServerEventListener.toXml");
        return xml;
    }

    /**
     * Returns a collection of <code>PSEventListener</code> records in the form of an XML document.
     *
     * @param listeners         an Enumeration of <code>PSServerEventListener</code> objects
     * @return                  the XML document describing the collection of <code>PSEventListeners</code> objects 
     */
    public static TXElement toXMLEventListenerCollection(Enumeration listeners) {
        // Unlike the credit collections, no size attribute is written here.
        TXElement collection = new TXElement("EventListenerCollection");

        while (listeners.hasMoreElements()) {
            PSServerEventListener listener = (PSServerEventListener) listeners.nextElement();
            TXElement xmlListener = listener.toXml();
            collection.appendChild(xmlListener);
        }

        return collection;
    }

    /**
     * Get all of the <code>PSServerEventListener</code> records, and return them
     * in a <code>Vector</code>.
     */
    public static Vector retrieveAllRecords() throws ETillAbortOperation {
        EventListenerQueryRequest queryRequest = new EventListenerQueryRequest();
        return queryRequest.getObjects();
    }

    /**
     * Return the approximate XDM size of the object.
     *
     * @return                  the size of the object in bytes, used
     *                          for data caching purposes
     */
    protected int getApproximateXDMObjectSize() {
        return 225;
    }


}
