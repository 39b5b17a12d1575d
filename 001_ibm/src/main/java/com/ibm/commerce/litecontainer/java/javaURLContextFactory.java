package com.ibm.commerce.litecontainer.java;

import com.ibm.commerce.litecontainer.LiteContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * This class is in charge of instantiating a new LiteContext when
 * there is a request for one.
 * 
 */
public class javaURLContextFactory implements ObjectFactory {
	
	/**
	 * A field for copyright purposes.
	 */
	private static final String COPYRIGHT = "(c) Copyright Example Company 1996,2005";

	/**
	 * This method will create a LiteContext instance.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) throws NamingException{
		// A new context is built on every lookup from the environment only; obj, name and nameCtx
		// are ignored.
		return new LiteContext(env);
	}

}
