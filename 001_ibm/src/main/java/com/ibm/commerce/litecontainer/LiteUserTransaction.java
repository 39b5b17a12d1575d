/*
 * Implements the standard UserTransaction by forwarding each call to the calling thread's
 * LiteTransaction, found or created through getTransaction. Transaction state therefore lives per
 * thread rather than in this object, and one instance can serve any number of threads.
 */
package com.ibm.commerce.litecontainer;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public
class LiteUserTransaction
    implements UserTransaction
{
    private static final String COPYRIGHT = "(c) Copyright Example Software Ltd. 1996,2005";

    public
    void begin()
	throws NotSupportedException, SystemException
    {
	// Calling begin while a transaction is active nests a new one on the next level rather than
	// failing, up to four levels; commit and rollback then end the innermost level first.
	LiteTransaction liteTransaction = LiteTransaction.getTransaction();
	liteTransaction.begin();
    }

    public
    void commit()
	throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
               SecurityException, IllegalStateException, SystemException
    {
	LiteTransaction liteTransaction = LiteTransaction.getTransaction();
	liteTransaction.commit();
    }
    
    public
    void rollback()
	throws IllegalStateException, SecurityException, SystemException
    {
	LiteTransaction liteTransaction = LiteTransaction.getTransaction();
	liteTransaction.rollback();
    }

    public
    void setRollbackOnly()
	throws IllegalStateException, SystemException
    {
	LiteTransaction liteTransaction = LiteTransaction.getTransaction();
	liteTransaction.setRollbackOnly();
    }

    public
    int getStatus()
	throws SystemException
    {
	LiteTransaction liteTransaction = LiteTransaction.getTransaction();
	return liteTransaction.getStatus();
    }

    public
    void setTransactionTimeout( int seconds )
	throws SystemException
    {
	LiteTransaction liteTransaction = LiteTransaction.getTransaction();
	liteTransaction.setTransactionTimeout( seconds );
    }
}
