/*
 * Keeps one transaction record per thread, each with up to four nested levels, and runs JDBC
 * transactions over a connection opened lazily for each level. A static array maps threads to
 * records. getTransaction finds or creates the caller's record, moves it to slot 0 and doubles the
 * array when it is full. cleanUpDeadThreads closes the connections of dead threads and frees their
 * slots. Within a record, begin, commit and rollback move _currentInstance up and down the levels,
 * and the other instance methods act on the current level's connection, tracked container objects
 * and finders.
 */
package com.ibm.commerce.litecontainer;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

public
class LiteTransaction
{
    private static final String COPYRIGHT = "(c) Copyright Example Software Ltd. 1996,2005";

    /**
     * Every connection opened by getConnection uses this one shared driver, URL, user and
     * password.
     */
    private static LiteDataSource _dataSource = new LiteDataSource( LiteDataSource._defaultDataSource );

    /**
     * Nesting depth per thread is levels 0 to 3, so a begin while all four levels are open throws
     * NotSupportedException.
     */
    private static int MAX_INSTANCE = 4;
    /**
     * Holds one record per thread, and null slots are free. The array starts at 20 and only grows,
     * by doubling in getTransaction.
     */
    private static LiteTransaction[] _transactions = new LiteTransaction[20];

    /**
     * The owning thread, fixed at construction; getTransaction matches on it, and
     * cleanUpDeadThreads frees the record once it is no longer alive.
     */
    private Thread _thread;
    private Instance[] _instances = new Instance[MAX_INSTANCE];
    /**
     * Index of the level that the instance methods act on. begin raises it for nesting, and
     * commit, rollback and a failed begin lower it again.
     */
    private int _currentInstance = 0;

    /**
     * Has an empty body, so each trace call only builds its argument string.
     */
    public static
    void trace( String string )
    {
    }

    /**
     * Starts a LiteContainerNannyThread once, when the class is first loaded; if starting it
     * throws, the failure is only printed and the class still loads.
     */
    static
    {
        try
        {
            Thread nannyThread = new LiteContainerNannyThread();
            nannyThread.start();
        }
        catch ( Exception e )
        {
            System.out.println("Unable to start nanny thread.");
        }
    }

    /**
     * Synchronized on the class, as getTransaction is, so no lookup runs while a slot is being
     * freed. Slots are nulled in place and the array is never shrunk or compacted, so new records
     * fill the gaps first.
     */
    public static
    synchronized void cleanUpDeadThreads()
    {
        // for each LiteTransaction
        for ( int i = 0; i < _transactions.length; i++ )
        {
            LiteTransaction liteTransaction = _transactions[i];

            if ( liteTransaction != null )
            {
                if ( ! liteTransaction._thread.isAlive() )
                {
                    // found dead thread ... clean up
                    trace("found dead thread " + liteTransaction._thread);

                    // close any connections
                    for ( int j = 0; j < MAX_INSTANCE; j++ )
                    {
                        // Each level keeps its connection between transactions, and this is the
                        // only place in the class where those connections are closed.
                        if ( liteTransaction._instances[j]._connection != null )
                        {
                            try
                            {
                                liteTransaction._instances[j]._connection.close();
                            }
                            catch ( Exception e )
                            {
                                trace("Exception closing dead connection " + e);
                            }

                            // Nulled even when close throws, so the record holds no connection
                            // when its slot is dropped.
                            liteTransaction._instances[j]._connection = null;
                        }
                    }

                    // set the position to null
                    trace("Setting position " + i + " to null");
                    _transactions[i] = null;
                }
            }
        }    
    }
        
    /**
     * Returns the calling thread's record, creating and registering one on first use; a new record
     * binds to the current thread through its constructor.
     */
    public static 
    synchronized LiteTransaction getTransaction()
    {
	Thread currentThread = Thread.currentThread();


	// for each liteTransaction
	//   if liteTransaction gets assigned to currentThread
	//      if it wasn't in position[0]
	//         move it to position[0]
	//      return liteTransaction
	for( int i = 0; i < _transactions.length; i++ )
	{
	    LiteTransaction liteTransaction = _transactions[i];

	    if ( liteTransaction != null )
	    {
		if ( liteTransaction._thread.equals( currentThread ) )
		{
		    // Moves the record to the front: the found slot is emptied, then the first free slot
		    // from index 1 takes the old slot-0 record. Example: the record is at 5 and slots 1 to
		    // 4 are full; slot 5 is nulled, the scan stops at 5, the old front record moves there
		    // and this record takes slot 0. A free slot always exists, because slot i was just
		    // emptied.
		    if ( i != 0 )
		    {
                        trace("moving transaction from position " + i + " to position 0");
			_transactions[i] = null;

			for ( i = 1; i < _transactions.length; i++ )
			{
			    if ( _transactions[i] == null )
			    {
				_transactions[i] = _transactions[0];
				_transactions[0] = liteTransaction;
				break;
			    }
			}
		    }
		    
		    return liteTransaction;
		}
	    }
	}

	    
	// no transaction found in liteTransaction ... creating new transaction
	trace("no transaction found in liteTransaction...creating new transaction");
	    
	//   create new liteTransaction
	//   for each transaction
	//     if there's an empty position, place liteTransaction there
	//   if there was not room for liteTransaction
	//     create new array (double the size)
	//       fill with current array
	//       add liteTransaction at end
	LiteTransaction liteTransaction = new LiteTransaction();
	    
	// The first free slot wins, including slots freed by cleanUpDeadThreads.
	for( int i = 0; i < _transactions.length; i++ )
	{
	    if ( _transactions[i] == null )
	    {
		_transactions[i] = liteTransaction;
                trace("new transaction " + liteTransaction._thread + " created and assigned position " + i);
                
		return liteTransaction;
	    }
	}

	trace("no room found for new transaction");
	    

	// When the array is full, it is copied into one twice as long and the new record goes at the
	// old length. For example, 20 taken slots give a 40-slot array with the new record at 20 and
	// slots 21 to 39 free.
	LiteTransaction[] newTransactions = new LiteTransaction[_transactions.length * 2];
	for ( int i = 0; i < _transactions.length; i++ )
	{
	    newTransactions[i] = _transactions[i];
	}

        trace("new transaction " + liteTransaction._thread + " created and assigned position " + _transactions.length);

	newTransactions[_transactions.length] = liteTransaction;
	_transactions = newTransactions;

	return liteTransaction;
		
    }
 
    /**
     * Binds the record to the constructing thread and fills all four levels with empty Instance
     * objects, so _instances entries are never null.
     */
    public
    LiteTransaction()
    {
	_thread = Thread.currentThread();

	for( int i = 0; i < MAX_INSTANCE; i++ )
	{
	    _instances[i] = new Instance();
	}
    }

    /**
     * Begins only when the current level has no transaction and then returns true; otherwise it
     * leaves the running transaction alone and returns false, which tells the caller whether it
     * started one.
     */
    public
    boolean maybeBegin()
	throws NotSupportedException, SystemException
    {
	if ( _instances[_currentInstance]._status == Status.STATUS_NO_TRANSACTION )
	{
	    begin();
	    return true;
	}
	else
	{
	    return false;
	}
    }

    public
    void begin()
	throws NotSupportedException, SystemException
    {
        // A level in any status other than STATUS_NO_TRANSACTION, including UNKNOWN or
        // MARKED_ROLLBACK, makes this a nested begin on the next level up.
        if ( _instances[_currentInstance]._status != Status.STATUS_NO_TRANSACTION )
	{
            trace("begin - attempting nested transaction");
	    
	    if ( _currentInstance == MAX_INSTANCE - 1 )
	    {
                trace("begin - no room for nested transaction");
		throw new NotSupportedException();
	    }
	
            _currentInstance++;
	}

	// If the level reached is still not free, which happens only when the level above a busy one
	// is itself busy, the else branch throws NotSupportedException.
	if ( _instances[_currentInstance]._status == Status.STATUS_NO_TRANSACTION )
	{
            trace("begin - starting new transaction");
            
            // found available instance
            _instances[_currentInstance]._status = Status.STATUS_ACTIVE;
            _instances[_currentInstance]._rollbackOnly = false;
            clear();
            closeFinders();

	    // get a connection for this instance
            if ( getConnection() == null )
            {
                // A failed connection undoes this begin. The level is freed again, overriding the
                // UNKNOWN status that getConnection sets on failure, and a nested begin steps back
                // to the level below.
                _instances[_currentInstance]._status = Status.STATUS_NO_TRANSACTION;
                if ( _currentInstance != 0 )
                {
                    _currentInstance--;
                }
                throw new SystemException();
            }
	}
	else
	{
            trace("begin - no room for new transaction");
	    throw new NotSupportedException();
	}	
    }
    
    /**
     * Ends the current level. An ACTIVE level persists its tracked objects, drops them and its
     * finders, then commits the connection; a marked level is rolled back and reported as
     * RollbackException.
     */
    public
    void commit()
	throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
               SecurityException, IllegalStateException, SystemException
    {
	trace("commit");

        try
        {
            if ( _instances[_currentInstance]._status == Status.STATUS_ACTIVE )
            {
                trace("found active transaction");
                
                try
                {
                    // Order matters: objects write their state through persist before clear
                    // removes them and before the connection commits those writes.
                    persist();
                    clear();
                    closeFinders();

                    _instances[_currentInstance]._connection.commit();
                }
                catch ( Exception e )
                {
                    trace("exception thrown during commit " + e);
                    e.printStackTrace();
                    
                    try
                    {
                        // A rollback failure is swallowed so that the RollbackException below
                        // carries the message of the original failure.
                        _instances[_currentInstance]._connection.rollback();
                    }
                    catch ( Exception e2 )
                    {} // sink exception from rollback

                    throw new RollbackException(e.getMessage());
                }
            }
            else if ( _instances[_currentInstance]._status == Status.STATUS_ROLLEDBACK )
            {
                trace("rolled back transaction found during commit");
                throw new RollbackException();
            }
            else if ( _instances[_currentInstance]._status == Status.STATUS_MARKED_ROLLBACK )
            {
                trace("marked rollback transaction found during commit");
                rollbackLevel();
                throw new RollbackException();
            }
            else
            {
                trace("unexpected state found during commit");
                throw new IllegalStateException();
            }
        }
        finally
        {
            // Runs on every path, including the exceptions above, so the level is freed and a
            // nested level returns to its parent even when commit fails.
            _instances[_currentInstance]._status = Status.STATUS_NO_TRANSACTION;
            
            if ( _currentInstance != 0 )
            {
                trace("end of nested transaction in commit");
                _currentInstance--;
            }

            // Requests a garbage collection after every commit attempt.
            Runtime.getRuntime().gc();
        }
    }
    
    /**
     * Undoes the current level if it is ACTIVE or MARKED_ROLLBACK; any other status throws
     * IllegalStateException. Either way, the finally block frees the level and steps down from a
     * nested one.
     */
    public
    void rollback()
	throws IllegalStateException, SecurityException, SystemException
    {
	trace("rollback");
	    
        try
        {
            if ( _instances[_currentInstance]._status == Status.STATUS_ACTIVE ||
                 _instances[_currentInstance]._status == Status.STATUS_MARKED_ROLLBACK )
            {
                trace("rolling back transaction");
                rollbackLevel();
            }
            else
            {
                trace("invalid status found during rollback");
                throw new IllegalStateException();
            }
        }
        finally
        {
            _instances[_currentInstance]._status = Status.STATUS_NO_TRANSACTION;
            
            if ( _currentInstance != 0 )
            {
                trace("end of nested transaction in rollback");
                _currentInstance--;	    
            }
        }
    }

    /**
     * Drops the level's objects and finders, then rolls back its connection without ending the
     * level. A rollback failure is raised as SystemException.
     */
    private
    void rollbackLevel()
	throws SystemException
    {
        clear();
        closeFinders();
        
        try
        {
            _instances[_currentInstance]._connection.rollback();
        }
        catch ( Exception e )
        {
            trace("exception occurred during rollback" + e);
            throw new SystemException();
        }
    }

    /**
     * Sets both the flag and the MARKED_ROLLBACK status, and that status makes the next commit
     * roll back and throw RollbackException. With no active or marked transaction it throws
     * IllegalStateException.
     */
    public
    void setRollbackOnly()
	throws IllegalStateException, SystemException
    {
        if ( _instances[_currentInstance]._status == Status.STATUS_ACTIVE ||
             _instances[_currentInstance]._status == Status.STATUS_MARKED_ROLLBACK )
	{
	    _instances[_currentInstance]._rollbackOnly = true;
	    _instances[_currentInstance]._status = Status.STATUS_MARKED_ROLLBACK;
	}
	else
	{
	    throw new IllegalStateException();
	}
    }

    public
    int getStatus()
	throws SystemException
    {
	return _instances[_currentInstance]._status;
    }

    public
    void setTransactionTimeout( int seconds )
	throws SystemException
    {
        // Only stored; nothing in this class reads the timeout.
        _instances[_currentInstance]._transactionTimeout = seconds;
    }



    /**
     * Returns the current level's connection and opens it on first use. The connection then stays
     * with the level across transactions until cleanUpDeadThreads closes it.
     */
    public
    Connection getConnection()
    {
	if ( _instances[_currentInstance]._connection == null )
	{
            trace("getting connection.  currentInstance=" + _currentInstance);
	    
	    try
	    {
		// Loads and instantiates the driver class named by the data source so that DriverManager
		// knows it before the connect call.
		Class.forName( _dataSource._driver ).newInstance();
		    
		_instances[_currentInstance]._connection = 
                    DriverManager.getConnection( _dataSource._url, _dataSource._user, _dataSource._password );
                // Auto-commit is off, so the work on this connection ends only through commit or
                // rollback.
                _instances[_currentInstance]._connection.setAutoCommit( false );

                // URLs beginning with jdbc:db2: get REPEATABLE_READ, and every other URL gets
                // READ_COMMITTED.
                if ( _dataSource._url.startsWith("jdbc:db2:") )
                {
                    _instances[_currentInstance]._connection.setTransactionIsolation( 
                        Connection.TRANSACTION_REPEATABLE_READ );
                }
                else
                {
                    _instances[_currentInstance]._connection.setTransactionIsolation( 
                        Connection.TRANSACTION_READ_COMMITTED );
                }
	    }
	    catch ( Exception e )
	    {
		trace("exception occurred while getting a connection " + e);
                e.printStackTrace();

		// On failure the level status becomes UNKNOWN, and the field keeps whatever was assigned,
		// which is null when the connect itself failed; begin treats a null return as failure.
		_instances[_currentInstance]._status = Status.STATUS_UNKNOWN;
	    }
	}

	if ( _instances[_currentInstance]._status == Status.STATUS_NO_TRANSACTION )
	{
	}

	return _instances[_currentInstance]._connection;
    }

    /**
     * Searches the current level's objects in order for one whose runtime class name equals
     * className exactly and whose EJB primary key equals key. Objects without an _ejbObject, or
     * whose getPrimaryKey throws, are skipped, and null means no match. key must be non-null once
     * a candidate of that class is found.
     */
    public
    LiteContainerObject findContainerObject( String className, Object key )
    {
	for ( int i = 0; i < _instances[_currentInstance]._objects.size(); i++ )
	{
	    LiteContainerObject o = (LiteContainerObject)_instances[_currentInstance]._objects.elementAt(i);

	    if ( o.getClass().getName().equals( className ) )
	    {
		if ( o._ejbObject != null )
		{
		    try
		    {
			if ( key.equals( o._ejbObject.getPrimaryKey() ) )
			{
			    return o;
			}
		    }
		    catch ( Exception e )
		    {
		    }
		}
	    }
	}

	return null;
    }

    public
    void addContainerObject( LiteContainerObject containerObject )
    {
	_instances[_currentInstance]._objects.addElement( containerObject );
    }

    public
    void removeContainerObject( LiteContainerObject containerObject )
    {
	_instances[_currentInstance]._objects.remove( containerObject );
    }

    public
    void addFinder( LiteFinder finder )
    {
	_instances[_currentInstance]._finders.addElement( finder );
    }

    public
    void removeFinder( LiteFinder finder )
    {
	_instances[_currentInstance]._finders.remove( finder );
    }

    /**
     * Always takes element 0, so the loop ends only if each finder's close removes it from this
     * level's list, for example through removeFinder.
     */
    public
    void closeFinders()
    {
	while ( _instances[_currentInstance]._finders.size() > 0 )
	{
	    LiteFinder finder = (LiteFinder)_instances[_currentInstance]._finders.elementAt(0);
	    finder.close();
	}
    }

    /**
     * Writes the current level's objects without ending the transaction. A failure sets the
     * level's _rollbackOnly flag and is rethrown as RemoteException with the same message.
     */
    public
    void flush()
	throws RemoteException
    {
	try
	{
	    persist();
	}
	catch ( Exception e )
	{
	    _instances[_currentInstance]._rollbackOnly = true;
	    throw new RemoteException( e.getMessage() );
	}
    }

    /**
     * Calls persist on each tracked object in the order the objects were added; the first
     * exception stops the loop and reaches the caller, leaving later objects unwritten.
     */
    public
    void persist()
	throws Exception
    {
	for ( int i = 0; i < _instances[_currentInstance]._objects.size(); i++ )
	{
	    LiteContainerObject containerObject = 
		(LiteContainerObject)_instances[_currentInstance]._objects.elementAt(i);

	    containerObject.persist();
	}
    }
    
    /**
     * Unlike persist, a failing refresh is printed and the loop moves on to the next object.
     */
    public
    void refresh()
    {
	for ( int i = 0; i < _instances[_currentInstance]._objects.size(); i++ )
	{
	    LiteContainerObject containerObject = 
		(LiteContainerObject)_instances[_currentInstance]._objects.elementAt(i);

            try
            {
                containerObject.refresh();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
	}
    }

    /**
     * Always takes element 0, so the loop ends only if removeFromContainer takes the object out of
     * this list, for example through removeContainerObject; exceptions are printed and the loop
     * goes on.
     */
    public
    void clear()
    {
	while ( _instances[_currentInstance]._objects.size() > 0 )
	{
	    LiteContainerObject containerObject =
		(LiteContainerObject)_instances[_currentInstance]._objects.elementAt(0);
	    try
            {
                containerObject.removeFromContainer();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
	}
    }

    /**
     * State of one nesting level. A level is free when _status is STATUS_NO_TRANSACTION, and its
     * connection and lists are reused by later transactions on that level.
     */
    public static final
    class Instance
    {
	public int _status = Status.STATUS_NO_TRANSACTION;
	public int _transactionTimeout;
	public boolean _rollbackOnly;
	public Connection _connection;
	public Vector _objects = new Vector();
	public Vector _finders = new Vector();
    }
}
