package com.ibm.commerce.payments.configurator;

import com.ibm.commerce.payments.configurator.cassette.CassetteGenerator;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Factory class used by Payment Manager Configurator.
 */
public class Factory {
	
    /**
     * Created lazily on the first getConfigurator call and reused after that.
     */
    private static IConfigurator configurator = null;
	private static IWASAdmin wasAdminM = null;
	/**
	 * Open instances, keyed by lower-cased name, so lookups ignore case.
	 */
	private static Map instances = null;
	/**
	 * Stays null until initCassettes runs; every cassette lookup depends on that call having
	 * populated it.
	 */
	private static Map cassettes = null;
		
	static {
		Trace.entry("Factory", "static", 2);
		instances = new HashMap();
		Trace.exit("Factory", "static", 2);
	}

	static String copyright() {
		return "(c) Copyright IBM Corporation 2003";
	}

	/**
	 * Constructs and returns a WASAdmin object with the specified instance name
	 * @return A WASAdmin object with specified instance name
	 */
	public static IWASAdmin getWASAdmin(IPMInstance instance) {
		// Falls back to WAS50Admin when the WASVersion property is unset or unrecognised; matching
		// ignores case.
		String WASVersion = System.getProperty("WASVersion");
		try {
			if (WASVersion != null && WASVersion.toUpperCase().equals("WAS40")) {
				wasAdminM = new WAS40Admin(instance);
			}
			else if (WASVersion != null && WASVersion.toUpperCase().equals("WSAD50")) {
				wasAdminM = new WSAD50Admin(instance);
			}
			else {
				wasAdminM = new WAS50Admin(instance);
			}
		} catch (WASAdminException wae) {
			// On failure the exception is printed and null is returned.
			wae.printStackTrace();
			wasAdminM = null;
		}
		return wasAdminM;
	}
	
	/**
	 * Constructs and returns a WASAdmin object with the specified instance name
	 * @return A WASAdmin object with specified instance name
	 */
	public static IWASAdmin getWASAdmin(String instanceName, Properties instanceProps) {
		String WASVersion = System.getProperty("WASVersion");
		try {
			// For WAS40 no admin object is built here, so the caller gets whatever this shared
			// field last held.
			if (WASVersion != null && WASVersion.toUpperCase().equals("WAS40")) {
				System.out.println("The redeployAll() method works only for WAS50.");
			}
			else if (WASVersion != null && WASVersion.toUpperCase().equals("WSAD50")) {
				wasAdminM = new WSAD50Admin(instanceName, instanceProps);
			}
			else {
				wasAdminM = new WAS50Admin(instanceName, instanceProps);
			}
		} catch (WASAdminException wae) {
			wae.printStackTrace();
			wasAdminM = null;
		}
		return wasAdminM;
	}

	/**
	 * Constructs and returns a configurator object.
	 * @return a configurator object.
	 */	
	public static IConfigurator getConfigurator() throws ConfigurationException {
		if (configurator == null) {
			Trace.message("Creating instance of configurator...", 1);
			configurator = PaymentsConfigurator.getPaymentsConfigurator();
		}
		return configurator;			
	}
		
	/**
	 * Attempts to retrieve an instance with the name provided
	 * @param name <code>String</code> with the name 
	 * @param password <code>String</code> with the password
	 * @throws InvalidPasswordException if a valid password was not provided
	 * @throws InstanceDoesNotExistException if the named instance is not in PMCONFIG
	 * @throws PropertyValueNotValidException
	 * @throws DatabaseConnectionFailedException
	 * @return IPMInstance if successfull, null otherwise
	 */
	static IPMInstance getPMInstance(String name, String password)
			throws InvalidPasswordException, InstanceDoesNotExistException, 
			PropertyValueNotValidException,
			DatabaseConnectionFailedException {
		// A null name misses the cache and then fails at the toLowerCase call in the put below.
		IPMInstance instance = (IPMInstance) instances.get(name == null ? null : name.toLowerCase()); // check to see if it's already a saved "open" instance
		if (instance == null) {
			// Only the first open of a name builds the instance and checks the password; later
			// calls reuse the cached object and recheck the password against it.
			instance = new PMInstance(name, password);
			instances.put(name.toLowerCase(), instance);
		}
		else {
			if (!instance.validatePassword(password)) {
				throw(new InvalidPasswordException());
			}
		}
		return instance;
	}	
		
	/**
	 * Attempts to create an instance with the name provided
	 * @param name <code>String</code> with the name 
	 * @param password <code>String</code> with the password
	 * @param properties <code>Properties</code> of the instance
	 * @throws InstanceAlreadyExistsException if table ETillConfig already exists for the instance
	 * @throws PropertyValueNotValidException
	 * @return IPMInstance if successfull, null otherwise
	 */
	static IPMInstance getPMInstance(String name, String password, Properties properties) 
	throws InstanceCannotBeCreatedException,
	InstanceAlreadyExistsException,
	PropertyValueNotValidException,
	DatabaseConnectionFailedException {
		
		if (name == null || password == null) {
			Trace.error("Arguments for getPMInstance cannot be null.", 3);
			return null;
		}
		
		IPMInstance instance = null;
		instance = new PMInstance(name, password, properties);
		// The ETillConfig check is skipped only when the TablesExist property is exactly "1".
		if (!"1".equals(instance.getProperty("TablesExist"))) {
			//should check to make sure instance does not exist
			if (instance.getDBMS().checkETillConfigTable()) {
				Trace.message("ERROR: table ETillConfig already exists for instance " + name,
				3);
				throw(new InstanceAlreadyExistsException());
			}		
		}
		// Replaces any cached instance with the same case-insensitive name.
		instances.put(name.toLowerCase(), instance);
		
		return instance;
	}
	
	static IDBMS getDBMS(Properties properties)	throws DatabaseConnectionFailedException {
		if (properties == null)
			return null;
		String dbType = properties.getProperty("DBType");
		if (dbType == null) 
			return null;
			
		// On OS/400 the OS400 adapter is returned whatever the DBType says.
		if ("OS/400".equals(System.getProperty("os.name"))) {
			return new OS400DBMS(properties);
		}	
		else if (dbType.equalsIgnoreCase("DB2")) {
			return new DB2DBMS(properties);
		}		
		else if (dbType.equalsIgnoreCase("DB2/390")) {
			return new DB2390DBMS(properties);
		}		
		else if (dbType.equalsIgnoreCase("Oracle")) {
			return new OracleDBMS(properties);
		}		
		return null;
	}	
	
  /**
   * Returns an instance of a DBMS
   * That already has a connection available.
   */
	public static IDBMS getDBMS(Properties properties, Connection conn) 
      throws DatabaseConnectionFailedException {
		// Throws NullPointerException if properties is null, unlike the one-argument overload, and
		// "DB2/390" is not mapped here, so it returns null.
		String dbType = properties.getProperty("DBType");
		if (dbType == null || conn == null) 
			return null;
			
		if ("OS/400".equals(System.getProperty("os.name"))) {
			return new OS400DBMS(conn, properties);
		}	
		else if (dbType.equalsIgnoreCase("DB2")) {
			return new DB2DBMS(conn, properties);
		}		
		else if (dbType.equalsIgnoreCase("Oracle")) {
			return new OracleDBMS(conn, properties);
		}		
		return null;
	}	
		
	/**
	 * Returns an instance of a Cassette based on the name
	 * @param name name of the cassette
	 * @return Cassette if successfull, null otherwise
	 */
	public static ICassetteConfigurator getCassette(String name) {
	  // Loads all installed cassettes on the first call only; later calls reuse the map.
	  initCassettes();
	  
	  if (name == null) {
	    Trace.error("'name' argument for getCassette cannot be null.", 3);
	    return null;
	  }
	  name = name.toLowerCase();
		return (ICassetteConfigurator) cassettes.get(name);
	}

	
  /**
   * The cassette generator object has the capability to hold all
   * of the information loaded on a get or created on a set.  The
   * cassette generator should then be initialized with the information
   * provided and then stored in the cassette hashmap.
   */
	static ICassetteConfigurator getCassette(CassetteGenerator cassettegen) {
    
	  if (cassettegen == null) {
	    Trace.error("'properties' argument for getCassette cannot be null.", 3);
	    return null;
	  }

    // Assumes initCassettes has already run; otherwise cassettes is still null and the lookup
    // throws.
    String name = cassettegen.getCassName();
	  name = name.toLowerCase();
		ICassetteConfigurator cassette = (ICassetteConfigurator) cassettes.get(name);
		if (cassette == null) {
			cassette = createCassette(name, cassettegen);
		}
		return cassette;		
	}	
	

  /*
   *  The next two methods handle the dynamic loading of the cassettes
   */
	private static ICassetteConfigurator createCassette(String name, CassetteGenerator cassettegen) {
	  Trace.entry("Factory",(new StringBuffer("createCassette(").append(name).append(")")).toString(),2);
    Trace.message((new StringBuffer("Creating cassette ").append(name).append(" dynamically...")).toString(), 1);
	  ICassetteConfigurator existing = null;
	  CassetteConfiguratorAdapter cassette = null;
	  existing = (ICassetteConfigurator)cassettes.get(name);
	  if(existing != null)
	  {
	  	Trace.message("Cassette already exists...",1);
	  }
	  else{
		String qualifiedClassName = cassettegen.getConfigName();
		  Trace.message((new StringBuffer("classname: ").append(qualifiedClassName)).toString(), 1);
		  if(qualifiedClassName != null)
		  {
	     	try {
	     		String classPath = ((new StringBuffer(String.valueOf(NameBuilder.getCassetteDirectory("CSS_LIB", name)))).append(cassettegen.getArcName())).toString();
		    	Trace.message((new StringBuffer("classpath: ").append(classPath)).toString(), 1);
		    	Trace.message("Loading Class dynamically...", 1);
		    	URL[] urls = new URL[]{new URL((new StringBuffer("file://").append(classPath)).toString())};
		    	URLClassLoader loader = new URLClassLoader(urls);
		    	Class cassetteClass = loader.loadClass(qualifiedClassName);
		    	cassette = (CassetteConfiguratorAdapter) cassetteClass.newInstance();
	    	} catch (Exception e) {
	    		Trace.error("Class not found...", 3);
			    Trace.exception(e, 3);
	    	}
		  }
		  else{
			// No configurator class name means the generic configurator is used.
			cassette = new GenericCassetteConfigurator();
		  }
		  // Null here means loading or instantiation failed; the cassette is not registered and
		  // null is returned.
		  if(cassette == null){
		  	Trace.error("Invalid cassette name.", 3);
		  }
		  else {
				try{
					cassette.init(cassettegen);
		    		existing = (ICassetteConfigurator) cassette;
		    		// Registered only after init succeeds; on CassetteNotInstalledException the
		    		// method returns null and nothing is stored.
		    		cassettes.put(name.toLowerCase(), existing);
				} catch (CassetteNotInstalledException cnie) {
					Trace.exception(cnie, 3);
				}
		  }
	  }
	  Trace.exit("Factory", "createCassette", 2);
	  return existing;
	}
  
	private static void initCassettes() {
	  Trace.entry("Factory", "initCassettes()",2);
    
    if(cassettes==null)
    {    
      // Assigned before scanning, so a cassette that fails to load is not retried on later calls.
      cassettes = new HashMap();
    
      /*
       * The call looks for the installed css's and dynamically loads them
       * to add to the hashmap of active cassettes.
       */
      String rootDir = NameBuilder.getDirectory("CSS_PATH");
    
      PropertyNode node = new PropertyNode(rootDir);
      String[] css = node.listSubdirs();
      String xmlFile = null;
      if (css != null) {
        for (int i = 0; i < css.length; i++) {
          CassetteGenerator cassettegen = new CassetteGenerator();
      
          node.reset(NameBuilder.getCassetteDirectory("CSS_PATH", css[i]));
          xmlFile = NameBuilder.getCassettePath("cassette_properties.xml", css[i]);
          File fileTest = new File (xmlFile);
      
          // directories without a cassette properties file are skipped
          if (fileTest.exists()){
            cassettegen.loadExistingInstance(xmlFile);
          
            createCassette(css[i], cassettegen);
          }
          else{
            StringBuffer msg = new StringBuffer("The ");
            msg.append("cassette_properties.xml");
            msg.append(" file does not exist for cassette ");
            msg.append(css[i]);
            msg.append(".  The cassette is not installed properly");
            msg.append(" and will not be initialized.");
            Trace.message(msg.toString(), 3);
          }
        }
      }
      else {
        Trace.message("No cassette directories.", 2);
      }
    }
    
	  Trace.exit("Factory", "initCassettes", 2);
	}
	
	public static boolean removePMInstance(String name){
		Trace.entry("Factory", new StringBuffer("removePMInstance(").append(name).append(")").toString(), 2);
		if (name == null){
			Trace.message("Name is null.", 2);
			Trace.exit("Factory", "removePMInstance()", 2);
			return false;
		}
		try{
			// Removing a missing name still returns true.
			instances.remove(name.toLowerCase());
		} catch (UnsupportedOperationException e) {
		    Trace.error(new StringBuffer("Unable to remove instance <").append(name).append("> from factory").toString(),
						3);
			Trace.exit("Factory", "removePMInstance", 2);
			return false;
		}
		Trace.exit("Factory", "removePMInstance()", 2);
		return true;

	}


}
