/*
 * Holds the EJBHome given at construction and returns that same reference from getEJBHome, so
 * resolving the handle needs no naming lookup.
 */
package com.ibm.commerce.litecontainer;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

public class LiteHomeHandle implements HomeHandle {
    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2005";

    public EJBHome _ejbHome = null;

    public LiteHomeHandle(EJBHome ejbHome) {
        _ejbHome = ejbHome;
    }

    public EJBHome getEJBHome() throws RemoteException {
        return _ejbHome;
    }
}
