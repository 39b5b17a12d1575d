/*
 * Wraps a LiteContainerObject as an EJB Handle; getEJBObject just returns that object's _ejbObject
 * field, with no lookup or remote call.
 */
package com.ibm.commerce.litecontainer;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class LiteHandle implements Handle {
    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2005";

    public LiteContainerObject _liteContainerObject = null;

    public LiteHandle(LiteContainerObject liteContainerObject) {
        _liteContainerObject = liteContainerObject;
    }

    public EJBObject getEJBObject() throws RemoteException {
        return _liteContainerObject._ejbObject;
    }
}
