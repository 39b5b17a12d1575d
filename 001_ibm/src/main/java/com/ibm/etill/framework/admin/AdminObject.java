package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillRuntimeException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.PaymentServerThread;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.xdm.PSServerAdminConstants;
import com.ibm.etill.framework.xdm.PSServerAdminObject;
import com.ibm.etill.framework.xdm.XDMMessages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * This is the base class for objects that require persistence and receiving administration
 * commands.
 * <p>
 * This class defines behavior and variables that are common to all objects which are
 * stored in the database, such as:
 * <ul>
 * <li>  enabled
 * <li>  active
 * <li>  valid
 * <li>  pending
 * </ul>
 *
 * @see Archivable
 * @see ETillArchive
 */

public abstract class AdminObject implements Archivable, PSServerAdminConstants 
{
	/**
	 * Base class for persisted, administered objects; subclasses supply startObject, stopObject
	 * and toString.
	 */
	private static String Copyright()
	{
		return " Licensed Materials - Property of Acme Software (c) Copyright Acme Software 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Software.";
	}

	// Admin specific column list for inserts
	protected static final String ADMINCREATESTRING = "ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY";

	/**
	 * Must keep one "?" per column in ADMINCREATESTRING (five), matching the five parameters
	 * setCommonDatabaseFields binds.
	 */
	protected static final String ADMINCREATEQUESTIONMARKS = "?,?,?,?,?";

	// Admin specific update string
	protected static final String ADMINUPDATESTRING = "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? ";

	protected boolean enabled        = true;          ///< Whether the object is enabled.
	protected boolean active         = false;         ///< An object is active when it has been started.
	protected boolean valid          = true;          ///< Whether the object is valid.

	/**
	 * Private, so subclasses change it only through setPending.
	 */
	private boolean pending          = false;         ///< Delete of object is pending.

	private XDMMessages messages;			///< Messages object holding a list of messages returned from Cassette or framework.

	private Hashtable invalidList    = new Hashtable();     ///< The cassette can store a collection of invalid objects here.
	protected String invalidListKey	 = null;				///< Key of the stored invalid list data.



	protected AdminObject()
	{
		this.active         = false;      // set false on startup
	}

	/**
	 * A null Boolean leaves enabled at its default of true.
	 */
	protected AdminObject(Boolean enabled)
	{
		this();

		if (enabled != null)
		{
			this.enabled = enabled.booleanValue();
		}
	}

	/**
	 * Pull XDMObject data out of xdm object in subclass implementations.
	 *
	 * @param queryObject XDMObject containing the admin data
	 */
    protected void initializeCommon(PSServerAdminObject queryObject)
	{
		// Copies only enabled and messages; active, valid and pending are not taken from the query
		// object.
		enabled = queryObject.isEnabled();
		messages = queryObject.getMessages();

	}

	/**
	 * Create implementation from database result set.
	 *
	 * @param rs database ResultSet object.
	 */

	protected void initializeCommon(ResultSet rs)
	{
		try
		{
			// Reads only ENABLED. A SQLException is swallowed, so enabled keeps its previous
			// value.
			enabled = (rs.getInt("ENABLED") == 1);
		}
		catch (SQLException e)
		{
		}
	}

	/**
	 * Delete any complex Objects that are part of this one.
	 */
	protected void deleteObject()
	{
	}

   /**
	* Set all of the common database fields from the AdminObject's
	* internal fields.
	* <p>Implementation specific field setting methods in Archivable implementations must 
	* call this method FIRST and set implementation specific fields commencing from the 
	* return value (the next available field count).
	*
	* @param conn database connection object
	* @param pstmt prepared statement to set fields in
	* @param index first field number index to start setting fields from
	* @return next available field numeric index for implementation field setting methods to
	*		  use when setting implementation specific fields.
	* @throws SQLException
	*/
	protected int setCommonDatabaseFields(Connection conn, PreparedStatement pstmt, int index) throws SQLException, ETillAbortOperation
	{
		// Binds five values in ADMINCREATESTRING order, the same columns as ADMINUPDATESTRING.
		// Example: index 3 fills 3..7 and returns 8.
		int newIndex = index;
		//
		// Set fields in prepared statement
		//
		if (enabled)
			pstmt.setInt(newIndex++,1);
		else
			pstmt.setInt(newIndex++,0);

		if (active)
			pstmt.setInt(newIndex++,1);
		else
			pstmt.setInt(newIndex++,0);

		if (valid)
			pstmt.setInt(newIndex++,1);
		else
			pstmt.setInt(newIndex++,0);

		if (pending)
			pstmt.setInt(newIndex++,1);
		else
			pstmt.setInt(newIndex++,0);

		// serialize messages
		if (messages != null)
		{
			// Messages are stored as a separate binary record under a freshly generated key; only
			// that key goes into MESSAGESKEY. Each save therefore writes a new record with a new
			// key.
			byte[] messagesBytes = ETillArchive.serializeObject(messages);
			String messagesKey = Supervisor.getUniqueKey();
			pstmt.setString(newIndex++, messagesKey);
			ETillArchive.createBinaryField(messagesBytes, messagesKey, conn);
		}
		else
		{
			// With no messages the column is explicitly NULL, so the parameter count stays at
			// five.
			pstmt.setNull(newIndex++,java.sql.Types.VARCHAR);
		}

		return newIndex;		// return the next available index to its caller
	}

    /**
     * Starts the object if it is enabled but not active, or stops it if it is
     * disabled but active, committing after either change.
     */
    public final void processConfigurationChanges()
    		throws ETillAbortOperation
    {
    	if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "AdminObject.processConfigurationChanges");

    	// Acts only when enabled and active disagree. Each transition is committed at once, so a
    	// failure in startObject or stopObject throws before the commit.
    	if (enabled && !active)
    	{
	    	if (Trace.isAnyoneTracing())
				Trace.traceDebug("MPF", "AdminObject.processConfigurationChanges try to start object");
			startObject();
			PaymentServerThread.getCommitPoint().commit();
    	}
    	else if (!enabled && active)
    	{
	    	if (Trace.isAnyoneTracing())
				Trace.traceDebug("MPF", "AdminObject.processConfigurationChanges try to stop object");
    		stopObject();
    		PaymentServerThread.getCommitPoint().commit();
    	}

    	if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "AdminObject.processConfigurationChanges");
    }

    public static void processExtension(AdminRequest request) throws ETillAbortOperation
    {
    	if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("MPF", "AdminObject.processExtension");

    	// Runs the cassette in execution mode. Checked abort codes pass through unchanged. Any
    	// other exception becomes an ETillCassetteException, and only ETillRuntimeException keeps
    	// its secondary code.
    	APIResponse response = new APIResponse(null);
    	request.setExecutionMode();

    	if (Trace.isAnyoneTracing())
			Trace.traceDebug("MPF", "AdminObject.request=" + request.toString());

    	try
    	{
    		// call service method
    		request.getCassette().getCassette().service(request, response);
    	}
    	catch (ETillAbortOperation e)
    	{
    		throw e;
    	}
    	catch (ETillRuntimeException e) 	// catch un-caught runtime exceptions thrown by the cassette
        {
            ErrorLog.printStackTrace(e);
            throw new ETillCassetteException(e.toString(), e.getSecondaryErrorCode(), request.getCassette().getCassette());
        }
        catch (Exception e)
        {
    		ErrorLog.printStackTrace(e);
    		throw new ETillCassetteException(e.toString());
    	}

    	// Throws only when both return codes are nonzero; a primary error with secondary code 0 is
    	// not reported here.
    	if (response.getPrimaryRC() != 0 && response.getSecondaryRC() != 0)
    		throw new ETillAbortOperation(response.getPrimaryRC(), response.getSecondaryRC());

    	if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("MPF", "AdminObject.processExtension");
    }

    public static void validateExtension(AdminRequest request) throws ETillAbortOperation
    {

    	APIResponse response = new APIResponse(null);
    	// Same wrapping as processExtension but in validation mode, and a nonzero primary code
    	// alone is enough to abort.
    	request.setValidationMode();

    	try
    	{
    		// call service method
    		request.getCassette().getCassette().service(request, response);
    	}
    	catch (ETillAbortOperation e)
    	{
    		throw e;
    	}
    	catch (ETillRuntimeException e) 	// catch un-caught runtime exceptions thrown by the cassette
        {
            ErrorLog.printStackTrace(e);
            throw new ETillCassetteException(e.toString(), e.getSecondaryErrorCode(), request.getCassette().getCassette());
        }
        catch (Exception e)
        {
    		ErrorLog.printStackTrace(e);
    		throw new ETillCassetteException(e.toString());
    	}
    	if (response.getPrimaryRC() != 0)
    		throw new ETillAbortOperation(response.getPrimaryRC(), response.getSecondaryRC());

    }

    /**
     * This method must be implemented by all classes derived from AdminObject.  It is
     * called when an enabled object is not yet active.
     */

    public abstract void startObject()
			throws ETillAbortOperation;

    /**
     * This method must be implemented by all classes derived from AdminObject.  It is
     * called when a disabled object is still active.
     */

    public abstract void stopObject()
			throws ETillAbortOperation;

    /**
     * This method must be implemented by all classes derived from AdminObject.  It is used
     * to get the string representation of the variables in the object.
     */
    public abstract String toString();

    /**
     * Indicates whether an object has been started (is currently active)
     * @return indicator specifying if object is active (true) or not active (false)
     */

    public boolean getActive()
    {
        return this.active;
    }

    /**
     * Sets the active status of this object; an active object is also marked valid.
     * @param value status to set objects active value to.
     */

    public void setActive(boolean value)
    {
        // Activating also marks the object valid. Deactivating leaves valid as it was.
        this.active = value;

        if(this.active)
        {
        	this.valid = true;
        }
    }

    /**
     * Determines if the object has been enabled.
     * @return status whether this object is currently enabled or not.
     */
    public boolean getEnabled()
    {
        return this.enabled;
    }

    public void setEnabled(boolean value)
    {
        this.enabled = value;
    }

    /**
     * A null value leaves enabled unchanged.
     */
    public void setEnabled(Boolean value)
    {
        if(value != null)
        {
        	this.enabled = value.booleanValue();
        }
    }

    public boolean getPending()
    {
        return pending;
    }

    public void setPending(boolean value)
    {
        pending = value;
    }

    /*
	 * Allow a cassette to add messages to adminobjects that contain XDMMessages
	 */
    public void addCassetteMessage(String message)
    {
    	// Created on first use, so a message can be added even if none were loaded.
    	if (messages == null)
    		messages = new XDMMessages();
    	messages.addCassetteMessage(message);
    }

    /*
     * Allow framework to add messages to admin objects that contain XDMMessages.
     */
    public void addFrameworkMessage(String message)
    {
    	if (messages == null)
    		messages = new XDMMessages();
    	messages.addFrameworkMessage(message);
    }




	/**
	 * Clear the invalid objects list.
	 */
   	void clearInvalidList()
   	{
   		clearList(invalidList);
   	}

	/**
	 * Add an entry to the invalid list.
	 */
	void addToInvalidList(String key, Object invalidObject)
	{
		addToList(key, invalidObject, invalidList);
	}

	/**
	 * Retrieve the hashtable holding the invalid list for this object.
	 */

	public Hashtable getInvalidList()
	{
		// Returns the live table, not a copy, so callers see later additions and clears.
		return invalidList;
	}


	/**
	 * Generic method to add an entry to a particular list.
	 * @param key - key of the entry
	 * @param object - the entry to add
	 */
   	private void addToList(String key, Object object, Hashtable list)
	{
		list.put(key, object);
	}

	private void clearList(Hashtable list)
	{
		list.clear();
	}

}
