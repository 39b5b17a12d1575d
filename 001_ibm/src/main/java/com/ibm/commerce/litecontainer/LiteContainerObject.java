package com.ibm.commerce.litecontainer;

import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;

/**
 * Base container object inherited by lite container objects. Defines
 * the common properties and methods a container object uses.
 */
public abstract class LiteContainerObject {

	private static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2005";
	
	public EJBObject _ejbObject = null;
	public boolean _containerManaged = false;
	
	/**
	 * Initialize the lite container object with its associated EJB object.
	 * 
	 * @param containerObject The EJB which is associated with this lite container object.
	 */
	public LiteContainerObject( EJBObject containerObject )
	{
		_ejbObject = containerObject;
	}

	public abstract void persist() throws Exception;
	
	public abstract void remove() throws RemoveException;

	public abstract void refresh() throws Exception;
	
	/**
	 * Add the lite container object to the lite transaction which manages the containers
	 * for the current thread. The transaction stores each of the active containers so it 
	 * can properly clean up the resources associated with the container objects used by the 
	 * transaction.
	 */
	public void addToContainer() {
		// The flag keeps the object from being added to the transaction more than once.
		if ( !_containerManaged )
		{
			LiteTransaction.getTransaction().addContainerObject( this );
			_containerManaged = true;
		}
	}
	
	/**
	 * Remove the lite container object from the lite transaction which manages the
	 * containers for the current thread. This method should be called whenever a call
	 * to remove() is made on the lite container object.
	 */
	public void removeFromContainer() {
		if ( _containerManaged )
		{
			// Uses the current thread's transaction, so this must run on the thread that added the
			// object.
			LiteTransaction.getTransaction().removeContainerObject( this );
			_containerManaged = false;
		}
	}
	
	/**
	 * Returns the connection of the current thread's lite transaction.
	 */
	public static Connection getConnection()
	{
		return LiteTransaction.getTransaction().getConnection();
	}
	
	/**
	 * This method is called on exceptions that occur during create.
	 * Duplicate key errors reported by Oracle, db2j or DB2 are translated
	 * to DuplicateKeyExceptions; other exceptions are ignored.
	 */
	public static void handleCreateException( java.sql.SQLException e )
		throws javax.ejb.DuplicateKeyException
	{
		String databaseName = "";

		try
		{
			// If the product name cannot be read it stays empty, no branch matches and the method
			// returns without throwing.
			databaseName = getConnection().getMetaData().getDatabaseProductName();
		}
		catch (Exception notused)
		{
			notused.printStackTrace();
		}

		// Each product is matched by substring on its name; the DB2 check comes last so names
		// containing "db2j" take the db2j branch first.
		if (databaseName.indexOf("Oracle") != -1 &&
			e.getSQLState().startsWith("23000") &&
			e.getErrorCode() == 1)
		{
			throw new DuplicateKeyException(e.toString());
		}
		else if (databaseName.indexOf("db2j") != -1 &&
				 (e.getSQLState().startsWith("23500") ||
				 e.getSQLState().startsWith("23L01")))
		{
			throw new DuplicateKeyException(e.toString());
		}
		else if (databaseName.indexOf("DB2") != -1 &&
				 e.getSQLState().startsWith("23505"))
		{
			throw new DuplicateKeyException(e.toString());
		}
	}
}
