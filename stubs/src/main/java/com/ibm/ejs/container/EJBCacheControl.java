// Stand-in for the EJB container's cache-control interface (com.ibm.ejs.container.EJBCacheControl):
// flush() writes the cached bean state out.
package com.ibm.ejs.container;

import java.rmi.RemoteException;

public interface EJBCacheControl {
    void flush() throws RemoteException;
}
