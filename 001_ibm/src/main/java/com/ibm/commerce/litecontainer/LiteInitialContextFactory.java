/*
 * JNDI factory that builds a new LiteContext from the environment table it is passed, once for
 * each getInitialContext call.
 */
package com.ibm.commerce.litecontainer;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class LiteInitialContextFactory implements InitialContextFactory {

    private static final String COPYRIGHT = "(c) Copyright Example Vendor Ltd. 1996,2005";

    public Context getInitialContext(Hashtable env) throws NamingException {
        return new LiteContext(env);
    }
}
