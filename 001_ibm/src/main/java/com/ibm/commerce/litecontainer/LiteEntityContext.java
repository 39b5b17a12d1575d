package com.ibm.commerce.litecontainer;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

/**
 * 
 * The EntityContext interface is used by the enterprise bean instance to obtain
 * runtime context properties from its container. Instances of EntityContext are
 * passed to an entity bean instance as part of the setEntityContext() method
 * call. This implementation delegates to the wrapped EJBObject and returns
 * default values for security, environment and transaction queries.
 * 
 * @see javax.ejb.EJBException
 * 
 */

public final class LiteEntityContext implements EntityContext {
    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2005";

    private EJBObject _ejbObject;

    /**
     * Constructor for <code>LiteEntityContext</code>.
     * 
     * <p>
     * The container creates and passes an instance of <code>LiteEntityContext</code>
     * to an entity bean instance as part of the setEntityContext() method
     * call. 
     */
    public LiteEntityContext(EJBObject ejbObject) {
        // The wrapped object may be null; every delegating method below then fails.
        _ejbObject = ejbObject;
    }

    /**
     * Obtain a reference to the enterprise bean's EJBObject.
     * 
     * @return EJBObject The reference to EJBObject of the specified enterprise
     *         bean instance.
     * @exception IllegalStateException
     */
    public EJBObject getEJBObject() throws IllegalStateException {
        return _ejbObject;
    }

    /**
     * Local objects are not supported. This method always throws
     * an IllegalStateException.
     * 
     * @exception IllegalStateException
     */
    public EJBLocalObject getEJBLocalObject() {
        // Unlike getEJBLocalHome(), which returns null, this throws, so callers must not probe it
        // expecting null.
        throw new IllegalStateException();
    }

    /**
     * Primary key value for the entity bean. Throws an IllegalStateException
     * if the key cannot be obtained from the EJBObject.
     * 
     * @return The primary key corresponding to this EntityContext.
     */
    public Object getPrimaryKey() throws IllegalStateException {
        // Any failure from the wrapped object, including a RemoteException or a null object,
        // surfaces as an IllegalStateException without a message or cause.
        try {
            return _ejbObject.getPrimaryKey();
        } catch (Exception e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Obtain a reference to the enterprise bean's EJBHome. 
     * 
     * @return EJBHome the reference to the EJBHome public interface.
     */
    public EJBHome getEJBHome() {
        // Same translation as getPrimaryKey(): any failure becomes an IllegalStateException with
        // no cause.
        try {
            return _ejbObject.getEJBHome();
        } catch (Exception e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Local homes are not supported.
     * 
     * @return always null.
     */
    public EJBLocalHome getEJBLocalHome() {
        return null;
    }

    /**
     * Environment properties are not supported.
     * 
     * @return always null.
     */
    public Properties getEnvironment() {
        return null;
    }

    /**
     * Security is not supported: there is never a caller identity or principal, and every role
     * check answers false.
     */
    public Identity getCallerIdentity() {
        return null;
    }

    public Principal getCallerPrincipal() {
        return null;
    }

    public boolean isCallerInRole(Identity role) {
        return false;
    }

    public boolean isCallerInRole(String roleName) {
        return false;
    }

    /**
     * User transactions are not supported.
     * 
     * @return always null.
     */
    public UserTransaction getUserTransaction() throws IllegalStateException {
        return null;
    }

    /**
     * Rollback marking is ignored, so getRollbackOnly() always reports false even after this is
     * called.
     */
    public void setRollbackOnly() throws IllegalStateException {
        return;
    }

    public boolean getRollbackOnly() throws IllegalStateException {
        return false;
    }

    /**
     * EJB 2.1: timers are not supported.
     */
    public TimerService getTimerService() throws IllegalStateException {
        throw new IllegalStateException();
    }
}
