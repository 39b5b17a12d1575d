/*
 * Gives a bean a SessionContext built around one EJBObject supplied at construction. getEJBObject
 * returns that object and getEJBHome asks it for its home. The caller, role, environment and
 * transaction queries return null or false, and setRollbackOnly does nothing. flush is the one
 * link to the transaction code: it persists the calling thread's current LiteTransaction level.
 */
package com.ibm.commerce.litecontainer;

import com.ibm.ejs.container.EJBCacheControl;

import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

public final
class LiteSessionContext
    implements SessionContext, EJBCacheControl
{
    private static final String COPYRIGHT = "(c) Copyright Example Software Ltd. 1996,2005";

    // a reference to the EJBObject for this EJBContext.
    private EJBObject _ejbObject;

    public
    LiteSessionContext( EJBObject ejbObject )
    {
	_ejbObject = ejbObject;
    }

    // 
    // SessionContext interface
    //

    public
    EJBObject getEJBObject()
	throws IllegalStateException
    {
	return _ejbObject;
    }

    public
    EJBLocalObject getEJBLocalObject()
    {
	// No local view exists here, so asking for one always throws IllegalStateException.
	throw new IllegalStateException();
    }

    public
    EJBHome getEJBHome()
    {
	// Any failure from the EJBObject, including a RemoteException, is turned into an unchecked
	// IllegalStateException that carries no cause.
	try
	{
	    return _ejbObject.getEJBHome();
	}
	catch ( Exception e )
	{
	    throw new IllegalStateException();
	}
    }

    public
    EJBLocalHome getEJBLocalHome()
    {
	return null;
    }

    public
    Properties getEnvironment()
    {
	return null;
    }

    public
    Identity getCallerIdentity()
    {
	return null;
    }

    public
    Principal getCallerPrincipal()
    {
	return null;
    }

    /**
     * Both role checks return false for any role.
     */
    public
    boolean isCallerInRole( Identity role )
    {
	return false;
    }

    public
    boolean isCallerInRole( String roleName )
    {
	return false;
    }

    public
    UserTransaction getUserTransaction()
	throws IllegalStateException
    {
	return null;
    }

    /**
     * Empty: it does not mark the thread's LiteTransaction, unlike
     * LiteUserTransaction.setRollbackOnly, and getRollbackOnly below always reports false.
     */
    public
    void setRollbackOnly()
	throws IllegalStateException
    {
    }
    
    public
    boolean getRollbackOnly()
	throws IllegalStateException
    {
	return false;
    }

    /**
     * EJB 2.1: timers are not supported.
     */
    public
    TimerService getTimerService()
	throws IllegalStateException
    {
	throw new IllegalStateException();
    }

    /**
     * EJB 2.1: beans are never called through a web service endpoint here.
     */
    public
    MessageContext getMessageContext()
	throws IllegalStateException
    {
	throw new IllegalStateException();
    }

    //
    // EJBCacheControl interface
    //

    public
    void flush()
	throws RemoteException
    {
	// Acts on whatever transaction level the calling thread has open, not on anything tied to
	// _ejbObject; persist failures come back as RemoteException.
	LiteTransaction.getTransaction().flush();
    }
}
