/*
 * Resolves JNDI names for the lite container from resource bundles, creating each object on first
 * lookup and caching it in a static table that every context instance shares. A name is tried in
 * this order: the cache, the empty name, the user transaction name, "java:comp/env/" entries
 * (whose "jdbc/" values are looked up again), "eis/" factories, "jdbc/" data sources, the queue
 * connection factory, and finally a class named in the home-name bundle. Queue objects are put
 * into the cache when the class loads. The other Context operations print a message and return
 * null or do nothing, apart from the name parser and environment getters.
 */
package com.ibm.commerce.litecontainer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Context used for lookup of JNDI objects.
 */
@SuppressWarnings({"unchecked","rawtypes"})
final public class LiteContext implements Context
{
	private static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2005";
	
	// Kept only to be handed back by getEnvironment; lookups never read it.
	private Hashtable                _env;
	/**
	 * The objects maintained for this context.
	 */
	public  static Hashtable         _objects                  = new Hashtable();
	/**
	 * Map of the JNDI names to JNDI objects to be instantiated for this context.
	 */
	public  static ResourceBundle    _jndiHomeNames            = ResourceBundle.getBundle( "com.ibm.commerce.litecontainer.JNDIHomeNames" );
	/**
	 * Map of the managed connection factory objects to be instantiated for this context.
	 */
	public  static ResourceBundle    _managedConnectionFactories = ResourceBundle.getBundle( "com.ibm.commerce.litecontainer.ManagedConnectionFactories" );
	/**
	 * The environment values
	 */
	public  static ResourceBundle    _envValues                = ResourceBundle.getBundle( "com.ibm.commerce.litecontainer.Env" );
	/**
	 * The JMS settings
	 */
	public  static ResourceBundle    _jms                      = ResourceBundle.getBundle( "com.ibm.commerce.litecontainer.JMS" );
	
	// Runs when the class loads, after the bundles above are read; a missing bundle makes
	// getBundle throw MissingResourceException, and class initialization fails. For each JMS key
	// that begins with "queue.", the key's value becomes a cache name, so a later lookup of that
	// value is served from _objects without reaching the chain in lookup(String).
	static
	{
		// Register a queue object under each name given by a "queue." key
		Enumeration keys = _jms.getKeys();
		while ( keys.hasMoreElements() ) 
		{
			String key = (String)keys.nextElement();
			if ( key.startsWith( "queue." ) )
			{
				try
				{
					String value = _jms.getString( key );
					// Every registered queue is built with the same fixed argument, whatever its
					// key or value; if two keys have the same value, only the later put remains.
					_objects.put( value, new LiteQueueConnectionFactory.LiteQueue( "JMSInboundQueue" ) );
				}
				catch ( Exception e )
				{
					// A failure for one key is printed, and the loop goes on with the remaining
					// keys.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Construct the context
	 */
	public LiteContext( Hashtable env )
	throws NamingException
	{
		_env = env;
	}
	/**
	 * Not implemented.
	 */
	public Object lookup(Name name)
    throws NamingException
    {
    	// Only the String form of lookup resolves names; this form prints a message and returns
    	// null instead of throwing.
    	System.out.println( "lookup by Name not implemented " + name );
	return null;
    }
    /**
     * Retrieve a named object
     */
    public Object lookup(String name)
    throws NamingException {
    	// The cache is static, so an object made through one context is returned by every other
    	// context for the same name.
    	Object object = (Object)_objects.get( name );
    	if ( object == null )
    	{
    		try {
    			// The empty name returns before the put at the end, so the context itself is never
    			// cached.
    			if ( "".equals( name ) )
    			{
    				return this;
    			}
    			else if ( "java:comp/UserTransaction".equals( name ) )
    			{
    				// This object is cached like the others, so every later lookup of this name
    				// returns the same instance.
    				object = new LiteUserTransaction();
   				} 
   				else if ( name.startsWith( "java:comp/env/" ) ) 
 	  			{ 
    				// getString throws MissingResourceException for an unknown name, which becomes
    				// a NamingException below. Example: if Env maps "java:comp/env/jdbc/X" to
    				// "jdbc/WCDB", the value starts with "jdbc/" and is resolved again, so the
    				// same data source ends up cached under both names; any other value is
    				// returned as a plain string.
    				String value = _envValues.getString( name );
    				if ( value.startsWith( "jdbc/" ) )
    				{
    					// A NamingException from this nested lookup is not a
    					// MissingResourceException, so it falls to the generic catch and is
    					// printed. The NamingException thrown at the end then carries the outer
    					// name.
    					object = lookup( value );
    				}
    				else
    				{
    					object = value;
    				}
    			}
	   			else if ( name.startsWith( "eis/" ) ) 
			    {
	    			// Instantiate the configured managed connection factory
	    			// and let it create the connection factory.
	    			String className = _managedConnectionFactories.getString( name );
					// The class named in the bundle must have a public no-argument constructor; a
					// reflection failure is printed by the generic catch and ends as a
					// NamingException.
					Class managedConnectionFactoryClass = Class.forName( className );
					ManagedConnectionFactory f = (ManagedConnectionFactory)managedConnectionFactoryClass.newInstance();
					if ( f != null )
					{
						object = f.createConnectionFactory();
					}
    			}
    			else if ( name.startsWith( "jdbc/" ) )
    			{
    				// Any "jdbc/" name that does not go through java:comp/env lands here, and each
    				// new name gets its own data source object.
    				object = new LiteDataSource( name );
    			}
    			else if ( name.equals( "JMSQueueConnectionFactory" ) )
    			{
    				object = new LiteQueueConnectionFactory();
    			}    	
       			else
    			{
    				// This is the fallback for every other name: the class named in JNDIHomeNames
    				// is instantiated with its no-argument constructor and returned as the object.
    				String homeInterfaceName = _jndiHomeNames.getString( name );
    				Class homeInterfaceClass = Class.forName( homeInterfaceName );
    				object = homeInterfaceClass.newInstance();
    			}
    		}
    		catch (MissingResourceException e1)
    		{
    			// Only a missing bundle key reaches here; the exception carries just the name.
    			throw new NamingException( name );
    		}
    		catch (Exception e2)
    		{
    			// Other failures are printed and leave object null, so the check below still
    			// throws.
    			e2.printStackTrace();
    		}
    	}
    	// Also reached when a factory returns null, so null is never cached or returned.
    	if ( object == null ) throw new NamingException( name );
    	_objects.put( name, object );
        return object;
    }
    /**
     * Not implemented.
     */
    public void bind(Name name, Object object)
    throws NamingException
    {
    	System.out.println( "bind Name to Object not implemented " + name );
    }
    /**
     * Not implemented.
     */
    public void bind(String name, Object object)
    throws NamingException
    {
    	System.out.println( "bind String to Object not implemented " + name );
    }
    /**
     * Not implemented; does nothing.
     */
    public void rebind(Name name, Object object)
    throws NamingException
    {
    }
    /**
     * Not implemented; does nothing.
     */
    public void rebind(String name, Object object)
    throws NamingException
    {
    }
    /**
     * Not implemented.
     */
    public void unbind(Name name)
    throws NamingException
    {
        	System.out.println( "unbind Name not implemented " + name );
    }
    /**
     * Not implemented.
     */
    public void unbind(String name)
    throws NamingException
    {
        	System.out.println( "unbind String not implemented " + name );
    }
    /**
     * Not implemented.
     */
    public void rename(Name oldName, Name newName)
    throws NamingException
    {
    	System.out.println( "rename Name Name not implemented " + oldName + " " + newName );
   	}
    /**
     * Not implemented.
     */
    public void rename(String oldName, String newName)
    throws NamingException
    {
    	System.out.println( "rename String String not implemented " + oldName + " " + newName );
    }
    /**
     * Not implemented.
     */
    public Context createSubcontext(Name name)
    throws NamingException
    {
    	System.out.println( "createSubcontext Name not implemented " + name );
    	return null;
    }
    /**
     * Not implemented.
     */
    public Context createSubcontext(String name)
    throws NamingException
    {
        	System.out.println( "createSubcontext String not implemented " + name );
    	return null;
    }
    /**
     * Not implemented.
     */
    public void destroySubcontext(Name name)
    throws NamingException
    {
    	System.out.println( "destroySubcontext Name not implemented " + name );
    }
    /**
     * Not implemented.
     */
    public void destroySubcontext(String name)
    throws NamingException
    {
            	System.out.println( "destroySubcontext String not implemented " + name );
    }
    /**
     * Not implemented.
     */
    public NamingEnumeration list(Name name)
    throws NamingException
    {
            	System.out.println( "list Name not implemented " + name );
    	return null;
    }
    /**
     * Not implemented.
     */
    public NamingEnumeration list(String name)
    throws NamingException
    {
            	System.out.println( "list String not implemented " + name );
    	return null;
    }
    /**
     * Not implemented.
     */
    public NamingEnumeration listBindings(Name name)
    throws NamingException
    {
            	System.out.println( "listBindings Name not implemented " + name );
    	return null;
    }
    /**
     * Not implemented.
     */
    public NamingEnumeration listBindings(String name)
    throws NamingException
    {
            	System.out.println( "listBindings String not implemented " + name );
    	return null;
    }
    /**
     * Not implemented.
     */
    public Object lookupLink(Name name)
    throws NamingException
    {
            	System.out.println( "lookupLink Name not implemented " + name );
    	return null;
    }
    /**
     * Not implemented.
     */
    public Object lookupLink(String name)
    throws NamingException
    {
            	System.out.println( "lookupLing String not implemented " + name );
    	return null;
    }
    /**
     * Returns a new name parser.
     */
    public NameParser getNameParser(Name name)
    throws NamingException
    {
    	// A new parser is made on each call, and the name argument is ignored.
    	return new LiteNameParser();
    }
    /**
     * Returns a new name parser.
     */
    public NameParser getNameParser(String name)
    throws NamingException
    {
    	return new LiteNameParser();
    }
    /**
     * Not implemented.
     */
    public Name composeName(Name name, Name prefix)
    throws NamingException
    {
        	System.out.println( "composeName Name Name not implemented " + name + " " + prefix );
    	return null;
    }
    /**
     * Not implemented.
     */
    public String composeName(String name, String prefix)
    throws NamingException
    {
        	System.out.println( "composeName String String " + name + " " + prefix );
    	return null;
    }
    /**
     * Not implemented.
     */
    public Object addToEnvironment(String propName, Object propVal)
    throws NamingException
    {
        	System.out.println( "addToEnvironment String Object not implemented " + propName );
    	return null;
    }
    /**
     * Not implemented.
     */
    public Object removeFromEnvironment(String propName)
    throws NamingException
    {
        	System.out.println( "removeFromEnvironment String not implemented " + propName );
    	return null;
    }
    /**
     * Returns the environment this context was created with.
     */
    public Hashtable getEnvironment()
    throws NamingException
    {
    	// Returns the same table passed to the constructor, which may be null.
    	return _env;
    }
    /**
     * Not implemented.
     */
    public void close()
    throws NamingException
    {
            	System.out.println( "close() not implemented " );
    }
    /**
     * Not implemented.
     */
    public String getNameInNamespace()
    throws NamingException
    {
    	System.out.println( "getNameInNamespace not implemented" );
    	return null;
    }
}
