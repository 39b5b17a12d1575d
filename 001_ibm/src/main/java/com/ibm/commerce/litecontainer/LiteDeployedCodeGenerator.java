package com.ibm.commerce.litecontainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class LiteDeployedCodeGenerator {
  private static final String COPYRIGHT = "(c) Copyright Sample Vendor 1996,2005";

  /**
   * Platform path separator. Its first character replaces the dots of a package name to form
   * output directories, so 'com.x.y' with '/' becomes 'com/x/y'.
   */
  public static String _fileSeparator = System.getProperty("file.separator");
  /**
   * Directory that holds ejb-jar.xml, the .xmi binding, extension and mapping files, and the
   * Schema subdirectory that loadDescriptor reads.
   */
  public String _descriptorDirectory;
  /**
   * Root for the generated .java files, with one subdirectory per package.
   */
  public String _targetDirectory;
  /**
   * Root under which JNDIHomeNames.properties is read and written back.
   */
  public String _propertiesTargetDirectory;
  /**
   * Process exit status. It stays 0 unless a generation step fails and sets it to -2, and main
   * passes it to System.exit.
   */
  public int _exitCode;
  /**
   * Any non-null value of the litecontainer.debug system property turns on stack traces in the
   * catch blocks. The value itself is never inspected.
   */
  public static String _debug = System.getProperty("litecontainer.debug");

  /**
   * Beans read from ejb-jar.xml by loadDescriptor. The arrays start empty, so loops over them run
   * zero times before loading instead of failing.
   */
  public Entity[] _entities = new Entity[0];
  public Session[] _sessions = new Session[0];
  /**
   * Table objects from every schema file. Every Map constructor shares this list to resolve table
   * and discriminator column references.
   */
  public Vector _tables = new Vector();

  /**
   * Generates deployed code.
   * @param args - descriptor directory, target directory and properties target directory.
   */
  public static void main(String[] args) {
    // Exactly three arguments are required. Any other count prints the usage line and returns
    // without calling System.exit.
    if (args.length != 3) {
      System.out.println("usage: java J2EELiteGenDeployedCode descriptorDirectory targetDirectory propertiesTargetDirectory");
      return;
    }

    LiteDeployedCodeGenerator generator = new LiteDeployedCodeGenerator(args[0],args[1],args[2]);

    try {
      generator.generate();
    }
    catch (Exception e) {
      if ( _debug != null ) {
        e.printStackTrace();
      }
      // Any exception that escapes generate is reported only through exit status -2, with a stack
      // trace when debugging is on.
      generator._exitCode = -2;
    }

    // The status is 0 on full success and -2 when any step failed. loadDescriptor itself exits
    // with -1 when a required descriptor cannot be parsed.
    System.exit(generator._exitCode);
  }

  /**
   * Only stores the three directories. Nothing is read until generate runs.
   */
  public LiteDeployedCodeGenerator(String descriptorDirectory, String targetDirectory, String propertiesTargetDirectory) {
     _descriptorDirectory = descriptorDirectory;
     _targetDirectory = targetDirectory;
     _propertiesTargetDirectory = propertiesTargetDirectory;
  }

  /**
   * Drives the whole run in three steps: load and link all descriptors, write the JNDI name
   * properties, then write the source files for each bean in descriptor order.
   */
  public void generate() {
    System.out.println(LiteUtil.getMessage(INFO_GENERATING_CODE,_descriptorDirectory));

    // This call must come first, because every later step reads the beans, maps and finders it
    // builds.
    loadDescriptor();

    generateJNDIHomeNames();

    for (int i=0;i<_entities.length;i++) {
      Entity entity = _entities[i];

      // An entity with no mapping gets no classes at all, because the remote, finder and container
      // writers all depend on its table mapping.
      if ( entity._map == null ) {
        System.out.println(LiteUtil.getMessage(ERR_MAP_NOT_FOUND,entity._baseName));
      }
      else {
        // The four generated classes refer to each other by name (Lite<Base>, Lite<Base>Home,
        // Lite<Base>Finder, Lite<Base>ContainerObject), so they are written together.
        generateRemoteClass(entity);
        generateHomeClass(entity);
        generateFinderClass(entity);
        generateContainerObjectClass(entity);
      }
    }

    for (int i=0;i<_sessions.length;i++) {
      Session session = _sessions[i];

      // Session beans get only a remote class and a home class. Their generated home creates
      // instances directly and has no persistence code.
      generateRemoteClass(session);
      generateHomeClass(session);
    }
  }

  /**
   * Parses the descriptor files in a fixed order and links the results. The order is: beans, their
   * RequiresNew methods, JNDI bindings, finders and read-only methods, tables, mappings, and last
   * the finder resolution that needs mapped columns. The ejb-jar and binding files are required,
   * and the process exits with -1 if either fails to parse. The extension, schema and mapping
   * inputs are optional and skipped when absent.
   */
  public void loadDescriptor() {
    Document document;
    String descriptorFileName;

    descriptorFileName = _descriptorDirectory + _fileSeparator + "ejb-jar.xml";

    document = parseDocument(descriptorFileName);

    if ( document == null ) {
      System.out.println(LiteUtil.getMessage(ERR_DOCUMENT_NOT_PARSED,descriptorFileName));
      // Exits the JVM directly with -1 instead of returning, so generation never runs on an empty
      // bean list.
      System.exit(-1);
    }

    NodeList elements;

    // getElementsByTagName searches all descendants, so every entity element anywhere in the
    // document becomes an Entity, in document order.
    elements = document.getElementsByTagName("entity");
    if ( elements != null ) {
      _entities = new Entity[elements.getLength()];

      for (int i=0;i<elements.getLength();i++) {
        _entities[i] = new Entity((Element) elements.item(i));
      }
    }

    elements = document.getElementsByTagName("session");
    if ( elements != null ) {
      _sessions = new Session[elements.getLength()];

      for (int i=0;i<elements.getLength();i++) {
        _sessions[i] = new Session((Element) elements.item(i));
      }
    }

    // Only methods marked RequiresNew are recorded. generateRemoteClass then makes their wrappers
    // always begin their own transaction instead of joining the current one.
    elements = document.getElementsByTagName("container-transaction");
    if ( elements != null ) {
      Element element;
      String transactionAttribute;

      for (int i=0;i<elements.getLength();i++) {
        element = (Element) elements.item(i);

        // getChildValue takes the first matching descendant. A container-transaction that lists
        // several methods therefore contributes only its first ejb-name and method-name.
        transactionAttribute = getChildValue(element,"trans-attribute");

        if ( "RequiresNew".equals(transactionAttribute) ) {
          String ejbName;
          String methodName;

          ejbName = getChildValue(element,"ejb-name");
          methodName = getChildValue(element,"method-name");

          // Matching here is by ejb-name, not by id, and every bean with that name receives the
          // method.
          for (int j=0;j<_entities.length;j++) {
            Entity entity = _entities[j];

            if ( entity._ejbName.equals(ejbName) ) {
              entity._newTransactionMethods.addElement(methodName);
            }
          }

          for (int j=0;j<_sessions.length;j++) {
            Session session = _sessions[j];

            if ( session._ejbName.equals(ejbName) ) {
              session._newTransactionMethods.addElement(methodName);
            }
          }
        }
      }
    }

    NodeList nodeList;

    descriptorFileName = _descriptorDirectory + _fileSeparator + "ibm-ejb-jar-bnd.xmi";

    document = parseDocument(descriptorFileName);

    if ( document == null ) {
      System.out.println(LiteUtil.getMessage(ERR_DOCUMENT_NOT_PARSED,descriptorFileName));
      System.exit(-1);
    }

    // Each binding points at its bean through an href. The text after the last '#' is the bean's
    // id attribute in ejb-jar.xml, so an href ending in '#Order_1' binds the bean whose _id is
    // 'Order_1'.
    elements = document.getElementsByTagName("ejbBindings");
    if ( elements != null ) {
      Element element;
      String jndiName;

      for (int i=0;i<elements.getLength();i++) {
        element = (Element) elements.item(i);

        // jndiName is an empty string when the attribute is absent, because DOM getAttribute
        // returns '' rather than null.
        jndiName = element.getAttribute("jndiName");

        nodeList = element.getElementsByTagName("enterpriseBean");
        if ( nodeList != null && nodeList.getLength() > 0 ) {
          Element enterpriseBeanElement;
          String href;
          String ejbId;

          // Only the first enterpriseBean element of a binding is used.
          enterpriseBeanElement = (Element) nodeList.item(0);

          href = enterpriseBeanElement.getAttribute("href");
          ejbId = href.substring(href.lastIndexOf("#") + 1);

          for (int j=0;j<_entities.length;j++) {
            Entity entity = _entities[j];

            if ( entity._id.equals(ejbId) ) {
              entity._jndiName = jndiName;
            }
          }

          for (int j=0;j<_sessions.length;j++) {
            Session session = _sessions[j];

            if ( session._id.equals(ejbId) ) {
              session._jndiName = jndiName;
            }
          }
        }
      }
    }

    descriptorFileName = _descriptorDirectory + _fileSeparator + "ibm-ejb-jar-ext.xmi";

    document = parseDocument(descriptorFileName);

    // The extension file is optional. If it is absent or fails to parse, entities keep no finder
    // descriptors and no read-only methods.
    if ( document != null ) {
      elements = document.getElementsByTagName("finderDescriptors");
      if ( elements != null ) {
        Finder finder;
        Entity entity;
        boolean found;

        for (int i=0;i<elements.getLength();i++) {
          // The Finder constructor reads the where clause, EJB-QL, name and parameter list from
          // the descriptor, and records the id of the bean it belongs to.
          finder = new Finder((Element) elements.item(i));

          found = false;
          // The !found test stops at the first entity with a matching id, so a finder attaches to
          // at most one entity.
          for (int j=0;!found&&j<_entities.length;j++) {
            entity = _entities[j];

            if ( entity._id.equals(finder._ejbId) ) {
              entity._finders.addElement(finder);
              // A descriptor with neither a where clause nor EJB-QL can only be served by the
              // bean's own finder object. The entity is therefore flagged to get the user-finder
              // support code.
              if ( finder._whereClause == null && finder._ejbqlQueryString == null ) {
                entity._hasUserFinder = true;
              }
              found = true;
            }
          }

          if ( !found ) {
            System.out.println(LiteUtil.getMessage(ERR_EJB_FOR_FINDER_NOT_FOUND,finder._ejbId,finder._name));
          }
        }
      }

      // Each accessIntents element becomes a read-only method name. generateRemoteClass does not
      // mark the entity dirty when such a method is called.
      elements = document.getElementsByTagName("accessIntents");
      if ( elements != null ) {
        ReadOnlyMethod readOnlyMethod;
        Entity entity;
        boolean found;

        for (int i=0;i<elements.getLength();i++) {
          readOnlyMethod = new ReadOnlyMethod((Element) elements.item(i));

          found = false;
          for (int j=0;!found&&j<_entities.length;j++) {
            entity = _entities[j];

            if ( entity._id.equals(readOnlyMethod._ejbId) ) {
              entity._readOnlyMethods.addElement(readOnlyMethod);
              found = true;
            }
          }

          if ( !found ) {
            System.out.println(LiteUtil.getMessage(ERR_EJB_FOR_METHOD_NOT_FOUND,readOnlyMethod._ejbId,readOnlyMethod._name));
          }
        }
      }
    }

    File schemaDirectory;

    // Every file in the Schema subdirectory is parsed. If the directory does not exist, listFiles
    // returns null and the loop is skipped.
    schemaDirectory = new File(_descriptorDirectory + _fileSeparator + "Schema");

    try {
      File[] schemaFiles;

      schemaFiles = schemaDirectory.listFiles();

      if ( schemaFiles != null ) {
        for (int i=0;i<schemaFiles.length;i++) {
          descriptorFileName = schemaFiles[i].getAbsolutePath();
          document = parseDocument(descriptorFileName);

          if ( document != null ) {
            elements = document.getElementsByTagName("RDBSchema:RDBTable");
            if ( elements != null ) {
              for (int j=0;j<elements.getLength();j++) {
                _tables.addElement(new Table((Element) elements.item(j), schemaFiles[i].getName()));
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      if ( _debug != null ) {
        e.printStackTrace();
      }
    }

    // The mapping file needs _tables and _entities already loaded. Map resolves table and column
    // hrefs against _tables, and FieldMap resolves field ids against the entities' CMP fields.
    descriptorFileName = _descriptorDirectory + _fileSeparator + "Map.mapxmi";
    document = parseDocument(descriptorFileName);

    if ( document != null ) {
      elements = document.getElementsByTagName("nested");
      if ( elements != null ) {
        Vector maps;
        Map map;
        Element element;

        maps = new Vector();
        for (int i=0;i<elements.getLength();i++) {
          element = (Element) elements.item(i);

          // Only nested elements of the EJB-to-table mapper type become Map objects. The nested
          // field mappings inside them are read by the Map constructor itself.
          if ( "ejbrdbmapping:RDBEjbMapper".equals(element.getAttribute("xmi:type")) ) {
            map = new Map(element,_tables,_entities);

            maps.addElement(map);
          }
        }

        // Links each map to its parent by matching its inheritedStrategy to another map's strategy
        // id, and records it among that parent's children. This must run before setMap, which
        // walks _inheritedMap to find inherited field mappings.
        for (int i=0;i<maps.size();i++) {
          map = (Map) maps.elementAt(i);

          if ( map._inheritedStrategyId != null ) {
            for (int j=0;j<maps.size();j++) {
              Map m = (Map) maps.elementAt(j);

              if ( map._inheritedStrategyId.equals(m._strategyId)) {
                map._inheritedMap = m;
                m._children.addElement(map);
              }
            }
          }
        }

        for (int i=0;i<maps.size();i++) {
          map = (Map) maps.elementAt(i);

          boolean found;
          found = false;
          for (int j=0;!found&&j<_entities.length;j++) {
            Entity entity = _entities[j];

            if ( entity._id.equals(map._ejbId) ) {
              // A second map for the same entity is reported, but it still replaces the first.
              if ( entity._map != null ) {
                System.out.println(LiteUtil.getMessage(ERR_DUPLICATE_MAP,entity._id));
              }
              // setMap resolves each CMP field to its Column. The back link map._entity is used
              // later to name child container classes in generated code.
              entity.setMap(map);
              map._entity = entity;
              found = true;
            }
          }

          if ( !found ) {
            System.out.println(LiteUtil.getMessage(ERR_EJB_FOR_MAP_NOT_FOUND,map._ejbId));
          }
        }
      }
    }

    // Finder resolution runs last because turning EJB-QL into SQL needs each field's Column, which
    // setMap has just set.
    for (int i=0;i<_entities.length;i++) {
      Entity entity;

      entity = _entities[i];

      entity.resolveFinders();
    }
  }

  /**
   * Returns the DOM of the named file, or null on any failure. Validation is off and external
   * entities resolve to empty input, so referenced DTDs need not be present. A SAX error prints
   * the file name and the parser message. Any other exception, such as a missing file, yields null
   * silently. Callers treat null as an absent optional file, or as fatal for required files.
   */
  public static Document parseDocument(String fileName) {
    Document document = null;

    try {
      DocumentBuilderFactory documentBuilderFactory;
      DocumentBuilder parser;

      documentBuilderFactory = DocumentBuilderFactory.newInstance();

      documentBuilderFactory.setValidating(false);

      parser = documentBuilderFactory.newDocumentBuilder();

      parser.setEntityResolver(new LiteEntityResolver());

      // FileReader decodes with the platform default charset, not with any encoding declared in
      // the XML.
      FileReader fileReader = new FileReader(fileName);

      document = parser.parse(new InputSource(fileReader));

      fileReader.close();
    }
    catch (SAXException e) {
      System.out.println(LiteUtil.getMessage(ERR_DOCUMENT_NOT_PARSED,fileName));
      System.out.println(e.getMessage());
      
      if ( _debug != null ) {
        e.printStackTrace();
      }
    }
    catch (Exception e) {
    }

    return(document);
  }

  /**
   * Merges into an existing JNDIHomeNames.properties under the properties target directory.
   * Existing entries are loaded first, each bean's JNDI name is then set to its generated home
   * class, and the whole set is written back. Entries for beans no longer in the descriptor are
   * kept.
   */
  public void generateJNDIHomeNames() {
    String packageName,baseName,fileName,fullTargetDirectory;
    Properties homeNames;

    // See if there is an existing HomeNames...
    packageName = "com.ibm.commerce.litecontainer";
    fullTargetDirectory = _propertiesTargetDirectory + _fileSeparator + packageName.replace('.',_fileSeparator.charAt(0));
    baseName = "JNDIHomeNames";
    fileName = fullTargetDirectory + _fileSeparator + baseName + ".properties";

    homeNames = new Properties();

    // A missing or unreadable file is ignored, and the properties start empty.
    try {
      FileInputStream fileInputStream;

      fileInputStream = new FileInputStream(fileName);

      homeNames.load(fileInputStream);

      fileInputStream.close();
    }
    catch (Exception e) {
    }

    for (int i=0;i<_entities.length;i++) {
      Entity entity;

      entity = _entities[i];

      // Build the base name for the EJB...
      packageName = entity._remoteInterface.substring(0,entity._remoteInterface.lastIndexOf("."));
      baseName = entity._remoteInterface.substring(entity._remoteInterface.lastIndexOf(".")+1);

      // The key is the JNDI name and the value is the home class. For example, remote
      // 'com.x.Order' bound to 'ejb/Order' gives 'ejb/Order=com.x.LiteOrderHome'. A bean with no
      // binding has a null _jndiName, which Properties, being a Hashtable, rejects with a
      // NullPointerException that propagates out of generate.
      homeNames.setProperty(entity._jndiName,packageName + ".Lite" + baseName + "Home");
    }

    for (int i=0;i<_sessions.length;i++) {
      Session session;

      session = _sessions[i];

      // Build the base name for the EJB...
      packageName = session._remoteInterface.substring(0,session._remoteInterface.lastIndexOf("."));
      baseName = session._remoteInterface.substring(session._remoteInterface.lastIndexOf(".")+1);

      homeNames.setProperty(session._jndiName,packageName + ".Lite" + baseName + "Home");
    }

    try {
      File file;
      FileOutputStream fileOutputStream;

      file = new File(fullTargetDirectory);
      // mkdirs creates the package path on the first run. Any failure here surfaces as the
      // FileOutputStream exception below.
      file.mkdirs();

      fileOutputStream = new FileOutputStream(fileName);

      homeNames.store(fileOutputStream,"home classes");

      fileOutputStream.close();

    }
    catch (Exception e) {
      // A write failure does not stop the run, but it makes the exit status -2.
      _exitCode = -2;
      if ( _debug != null ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes Lite<Base>.java, a class that implements the bean's remote interface, owns one bean
   * instance and forwards each business method to it inside transaction handling. Its constructors
   * mirror the home's create methods. Entities also get a (bean, key) constructor for rows loaded
   * from the database, plus the key, a dirty flag and a link to the container object. Any
   * exception while writing is reported with the file name and sets the exit code to -2.
   */
  public void generateRemoteClass(EJB ejb) {
    String packageName,baseName,fileName,fullTargetDirectory,methodString;
    Vector createMethods;

    packageName = ejb._packageName;
    baseName = ejb._baseName;

    fullTargetDirectory = _targetDirectory + _fileSeparator + packageName.replace('.',_fileSeparator.charAt(0));

    // For example, bean 'com.x.Order' with target '/out' writes '/out/com/x/LiteOrder.java'.
    fileName = fullTargetDirectory + _fileSeparator + "Lite" + baseName + ".java";

    try {
      File file;
      FileOutputStream fileOutputStream;
      PrintStream out;
      Method[] remoteMethods,homeMethods;

      file = new File(fullTargetDirectory);
      file.mkdirs();

      fileOutputStream = new FileOutputStream(fileName);

      out = new PrintStream(fileOutputStream);

      // These Class.forName calls only check that the interfaces load, and a failure jumps to the
      // catch block. The method arrays themselves come from the EJB constructor.
      Class.forName(ejb._remoteInterface);
      remoteMethods = ejb._remoteMethods;

      Class.forName(ejb._homeInterface);
      homeMethods = ejb._homeMethods;

      createMethods = new Vector();
      // homeMethods is null when the home interface failed to load in the EJB constructor. No
      // create constructors are written in that case.
      if ( homeMethods != null ) {
        for (int i=0;i<homeMethods.length;i++) {
          if ( homeMethods[i].getName().equals("create") ) {
            createMethods.addElement(homeMethods[i]);
          }
        }
      }

      out.println("package " + packageName + ";");
      out.println();
      out.println("import com.ibm.commerce.litecontainer.LiteEntityContext;");
      out.println("import com.ibm.commerce.litecontainer.LiteHandle;");
      out.println("import com.ibm.commerce.litecontainer.LiteSessionContext;");
      out.println("import com.ibm.commerce.litecontainer.LiteTransaction;");
      out.println("import java.rmi.RemoteException;");
      out.println("import javax.ejb.EJBHome;");
      out.println("import javax.ejb.EJBObject;");
      out.println("import javax.ejb.Handle;");
      out.println("import javax.ejb.RemoveException;");
      out.println();

      out.println("public class Lite" + baseName + " implements " + baseName);
      out.println(" {");
      // The static _home gives every instance the same home object to return from getEJBHome.
      out.println("  public static " + baseName + "Home _home = new Lite" + baseName + "Home();");
      out.println("  public " + baseName + "Bean _bean = null;");
      String keyName = null;
      if ( ejb._isEntity ) {
        keyName = ((Entity) ejb)._primaryKeyClass;
        out.println("  public " + keyName + " _key = null;");

        out.println("  public boolean _dirty = false;");

        // Add the container object for the handle to use.
        out.println("  public Lite" + baseName + "ContainerObject _containerObject = null;");
      }
      out.println("");
      // Writes one constructor per home create method, with the same parameter list named arg0,
      // arg1 and so on. For example, create(String, int) yields 'public LiteOrder(java.lang.String
      // arg0, int arg1) throws ...', whose body calls '_bean.ejbCreate(arg0, arg1);'.
      for (int i=0;i<createMethods.size();i++) {
        String line,ejbCreateLine;
        Method createMethod;
        Class[] parmTypes,exceptionTypes;

        line = "  public Lite" + baseName + "(";
        ejbCreateLine = "    _bean.ejbCreate(";

        createMethod = (Method) createMethods.elementAt(i);

        parmTypes = createMethod.getParameterTypes();
        for (int j=0;j<parmTypes.length;j++) {
          if ( j != 0 ) {
            line += ", ";
            ejbCreateLine += ", ";
          }
          line += convertClassToTypeString(parmTypes[j]) + " arg" + j;
          ejbCreateLine += "arg" + j;
        }

        line += ") throws ";
        ejbCreateLine += ");";

        exceptionTypes = createMethod.getExceptionTypes();
        for (int j=0;j<exceptionTypes.length;j++) {
          if ( j != 0 ) {
            line += ", ";
          }
          line += exceptionTypes[j].getName();
        }
        out.println(line);
        out.println("   {");

        // Instantiate the bean, and call ejbCreate...
        out.println("    _bean = new " + baseName + "Bean();");
        // The context is set before ejbCreate so the bean can reach its context while it is being
        // created.
        if ( ejb._isEntity ) {
          out.println("    _bean.setEntityContext(new LiteEntityContext(this));");
        }
        else {
          out.println("    _bean.setSessionContext(new LiteSessionContext(this));");
        }
        out.println(ejbCreateLine);

        if ( ejb._isEntity ) {
          // A single-field key is read from the bean's primkey field. A compound key is a new key
          // object, with each key field copied from the bean, for example '_key.id = _bean.id;'.
          if ( ((Entity) ejb)._primaryKeyField != null ) {
            out.println("    _key = _bean." + ((Entity) ejb)._primaryKeyField + ";");
          }
          else {
            out.println("    _key = new " + keyName + "();");

            Vector fields;
            EntityField entityField;

            // Now, copy as many fields into the key object as needed.
            fields = ((Entity) ejb)._fields;
            for (int j=0;j<fields.size();j++) {
              entityField = (EntityField) fields.elementAt(j);

              if ( entityField._key ) {
                out.println("    _key." + entityField._name + " = _bean." + entityField._name + ";");
              }
            }
          }
        }

        out.println("   }");
        out.println("");
      }

      // Used by the generated container object to wrap a bean loaded from the database without
      // running ejbCreate.
      if ( ejb._isEntity ) {

        // Constructor from an existing bean and key
        out.println("  public Lite" + baseName + "(" + baseName + "Bean bean, " + keyName + " key)");
        out.println("   {");
        out.println("    _bean = bean;");
        out.println("    _key = key;");
        out.println("   }");
        out.println("");
      }

      out.println("  public EJBHome getEJBHome() throws RemoteException");
      out.println("   {");
      out.println("    return _home;");
      out.println("   }");
      out.println("");

      out.println("  public Handle getHandle() throws RemoteException");
      out.println("   {");
      if ( ejb._isEntity ) {
        out.println("    return new LiteHandle(_containerObject);");
      }
      else {
        out.println("    return null;");
      }
      out.println("   }");
      out.println("");

      out.println("  public boolean isIdentical(EJBObject obj) throws RemoteException");
      out.println("   {");
      out.println("    return this == obj;");
      out.println("   }");
      out.println("");

      out.println("  public Object getPrimaryKey() throws RemoteException");
      out.println("   {");
      if ( ejb._isEntity ) {
        out.println("    return _key;");
      }
      else {
        out.println("    return null;");
      }
      out.println("   }");
      out.println("");

      // Every remaining remote method becomes a wrapper. Methods declared by EJBObject are skipped
      // because getEJBHome, getHandle, isIdentical, getPrimaryKey and remove are written
      // explicitly.
      for (int i=0;i<remoteMethods.length;i++) {
        if ( remoteMethods[i].getDeclaringClass().getName().equals("javax.ejb.EJBObject") ) {
          continue;
        }

        Method method;
        boolean readOnly;

        method = remoteMethods[i];

        readOnly = false;
        // Read-only status is decided by method name alone. Every overload of a read-only name is
        // treated as read-only.
        if ( ejb._isEntity ) {
          Vector readOnlyMethods;
          ReadOnlyMethod readOnlyMethod;

          readOnlyMethods = ((Entity) ejb)._readOnlyMethods;
          for (int j=0;j<readOnlyMethods.size();j++) {
            readOnlyMethod = (ReadOnlyMethod) readOnlyMethods.elementAt(j);

            if ( readOnlyMethod._name.equals(method.getName()) ) {
              readOnly = true;
              break;
            }
          }
        }

        boolean newTransaction;
        newTransaction = false;
        {
          Vector newTransactionMethods;
          String newTransactionMethod;

          // Also matched by name only, against the RequiresNew methods gathered from ejb-jar.xml.
          newTransactionMethods = ejb._newTransactionMethods;
          for (int j=0;j<newTransactionMethods.size();j++) {
            newTransactionMethod = (String) newTransactionMethods.elementAt(j);

            if ( newTransactionMethod.equals(method.getName()) ) {
              newTransaction = true;
              break;
            }
          }
        }

        Class returnClass;
        String returnClassString;

        returnClass = method.getReturnType();
        returnClassString = convertClassToTypeString(returnClass);
        methodString = "  public " + returnClassString + " " + method.getName() + "(";

        String methodContentString;
        String methodReturnString;

        methodContentString = "      ";
        methodReturnString = "      ";

        // A non-void method keeps the bean's result in a local, so the return happens inside the
        // try after performRollback has been cleared.
        if ( !returnClassString.equals("void") ) {
          methodContentString += returnClassString + " result = ";
          methodReturnString += "return result;";
        }
        else {
          methodReturnString += "return;";
        }

        methodContentString += "_bean." + method.getName() + "(";

        Class[] parmTypes;

        parmTypes = method.getParameterTypes();

        for (int j=0;j<parmTypes.length;j++) {
          if ( j != 0 ) {
            methodString += ", ";
            methodContentString += ", ";
          }
          methodString += convertClassToTypeString(parmTypes[j]) + " arg" + j;
          methodContentString += "arg" + j;
        }

        methodString += ") throws ";
        methodContentString += ");";

        Class exceptionTypes[];

        exceptionTypes = method.getExceptionTypes();
        for (int j=0;j<exceptionTypes.length;j++) {
          if ( j != 0 ) {
            methodString += ", ";
          }
          methodString += exceptionTypes[j].getName();
        }

        out.println(methodString);
        out.println("   {");
        out.println("    boolean performRollback = true;");
        out.println("    boolean newTransaction = false;");
        out.println("    try");
        out.println("     {");
        // A RequiresNew method always begins, and therefore always ends, its own transaction.
        // Other methods call maybeBegin, whose result says whether this call started a transaction
        // and so must finish it.
        if ( newTransaction ) {
          out.println("      LiteTransaction.getTransaction().begin();");
          out.println("      newTransaction = true;");
        }
        else {
          out.println("      newTransaction = LiteTransaction.getTransaction().maybeBegin();");
        }
        out.println("     }");
        out.println("    catch (Exception e)");
        out.println("     {");
        out.println("      e.printStackTrace();");
        out.println("     }");

        // For an entity, every method that is not read-only, not named get*, and not _copyFromEJB
        // marks the object dirty and registers its container object before the bean runs. This way
        // a later persist writes the change.
        if ( ejb._isEntity && !readOnly && !method.getName().startsWith("get") && !method.getName().equals("_copyFromEJB")) {
          out.println("    _dirty = true;");
          out.println("    _containerObject.addToContainer();");
        }

        out.println("    try");
        out.println("     {");
        out.println(methodContentString);
        // performRollback is cleared only after the bean call returns. If the bean throws, it
        // stays true and the finally block rolls back a transaction this call began; otherwise
        // that transaction is committed.
        out.println("      performRollback = false;");
        out.println(methodReturnString);
        out.println("     }");
        out.println("    finally");
        out.println("     {");
        out.println("      if (newTransaction)");
        out.println("       {");
        out.println("        try");
        out.println("         {");
        out.println("          if (performRollback)");
        out.println("           {");
        out.println("            LiteTransaction.getTransaction().rollback();");
        out.println("           }");
        out.println("          else");
        out.println("           {");
        out.println("            LiteTransaction.getTransaction().commit();");
        out.println("           }");
        out.println("         }");
        out.println("        catch (Exception e)");
        out.println("         {");
        out.println("          e.printStackTrace();");
        out.println("         }");
        out.println("       }");
        out.println("     }");
        out.println("   }");
        out.println("");
      }

      out.println("  public void remove() throws RemoteException, javax.ejb.RemoveException");
      out.println("   {");
      // Removing an entity deletes its rows through the container object. A session's remove does
      // nothing.
      if ( ejb._isEntity ) {
        out.println("    _containerObject.remove();");
      }
      out.println("   }");

      out.println(" }");
    }
    catch (Exception e) {
      System.out.println(LiteUtil.getMessage(ERR_GENERATION_ERROR,fileName));
      _exitCode = -2;
      if ( _debug != null ) {
        e.printStackTrace();
      }
    }
  }

   /**
    * Writes Lite<Base>Home.java, which implements the home interface. For an entity, each home
    * method (creates and finders) forwards to the static method with the same name and arguments
    * on Lite<Base>ContainerObject. For a session, each home method returns new Lite<Base>(args),
    * so every create makes a fresh instance. EJBHome's own methods are written explicitly:
    * metadata is null, the home handle wraps this home, and remove delegates for entities and does
    * nothing for sessions.
    */
   public void generateHomeClass(EJB ejb) {
     String packageName,baseName,fileName,fullTargetDirectory,methodString,methodContentString;

     packageName = ejb._packageName;
     baseName = ejb._baseName;

     fullTargetDirectory = _targetDirectory + _fileSeparator + packageName.replace('.',_fileSeparator.charAt(0));

     fileName = fullTargetDirectory + _fileSeparator + "Lite" + baseName + "Home.java";

     try {
       File file;
       FileOutputStream fileOutputStream;
       PrintStream out;
       Method[] homeMethods;

       file = new File(fullTargetDirectory);
       file.mkdirs();

       fileOutputStream = new FileOutputStream(fileName);

       out = new PrintStream(fileOutputStream);

       Class.forName(ejb._homeInterface);
       homeMethods = ejb._homeMethods;

       out.println("package " + packageName + ";");
       out.println();
       out.println("import com.ibm.commerce.litecontainer.LiteHomeHandle;");
       out.println("import java.rmi.RemoteException;");
       out.println("import java.util.Enumeration;");
       out.println("import javax.ejb.CreateException;");
       out.println("import javax.ejb.EJBMetaData;");
       out.println("import javax.ejb.FinderException;");
       out.println("import javax.ejb.Handle;");
       out.println("import javax.ejb.HomeHandle;");
       out.println("import javax.ejb.RemoveException;");
       out.println("");
       out.println("public class Lite" + baseName + "Home implements " + baseName + "Home");
       out.println(" {");

       for (int i=0;i<homeMethods.length;i++) {
         if ( homeMethods[i].getDeclaringClass().getName().equals("javax.ejb.EJBHome") ) {
           continue;
         }

         Method method = homeMethods[i];

         methodString = "  public " + convertClassToTypeString(method.getReturnType()) + " " + method.getName() + "(";

         methodContentString = "    ";
         // The return keyword is left out for void methods so the generated body compiles.
         if ( !method.getReturnType().getName().equals("void") ) {
           methodContentString += "return ";
         }

         // For example, findByName(String) on entity Order becomes 'return
         // LiteOrderContainerObject.findByName(arg0);'.
         if ( ejb._isEntity ) {
           methodContentString += "Lite" + baseName + "ContainerObject." + method.getName() + "(";
         }
         else {
           methodContentString += "new Lite" + baseName + "(";
         }

         Class[] parmTypes;

         parmTypes = method.getParameterTypes();

         for (int j=0;j<parmTypes.length;j++) {
           if ( j != 0 ) {
             methodString += ", ";
             methodContentString += ", ";
           }
           methodString += convertClassToTypeString(parmTypes[j]) + " arg" + j;
           methodContentString += "arg" + j;
         }

         methodString += ") throws ";
         methodContentString += ");";

         Class exceptionTypes[];

         exceptionTypes = method.getExceptionTypes();
         for (int j=0;j<exceptionTypes.length;j++) {
           if ( j != 0 ) {
             methodString += ", ";
           }
           methodString += exceptionTypes[j].getName();
         }

         out.println(methodString);
         out.println("   {");
         out.println(methodContentString);
         out.println("   }");
         out.println("");
       }

       out.println("  public EJBMetaData getEJBMetaData() throws RemoteException");
       out.println("   {");
       out.println("    return null;");
       out.println("   }");
       out.println("");

       out.println("  public HomeHandle getHomeHandle() throws RemoteException");
       out.println("   {");
       out.println("    return new LiteHomeHandle(this);");
       out.println("   }");
       out.println("");

       out.println("  public void remove(Object key) throws RemoteException, RemoveException");
       out.println("   {");
       String keyName = null;
       if ( ejb._isEntity ) {
         keyName = ((Entity) ejb)._primaryKeyClass;
         // The Object key is cast to the declared primary key class before delegating to the
         // static remove.
         out.println("    Lite" + baseName + "ContainerObject.remove((" + keyName + ") key);");
       }
       out.println("   }");
       out.println("");

       out.println("  public void remove(Handle handle) throws RemoteException, RemoveException");
       out.println("   {");
       if ( ejb._isEntity ) {
         // The handle's EJB object is cast to the generated remote class to reach its container
         // object, so this works only for handles that hold Lite objects.
         out.println("    Lite" + baseName + " lite" + baseName + " = (Lite" + baseName + ") handle.getEJBObject();");
         out.println("    lite" + baseName + "._containerObject.remove();");
       }
       out.println("   }");

       out.println(" }");
     }
     catch (Exception e) {
       System.out.println(LiteUtil.getMessage(ERR_GENERATION_ERROR,fileName));
       _exitCode = -2;
       if ( _debug != null ) {
         e.printStackTrace();
       }
     }
    }

   /**
    * Writes Lite<Base>Finder.java, a LiteFinder subclass. It takes the statement, result set and
    * transaction flag from a generated finder, and turns rows and keys into remote objects by
    * delegating to the container object's constructObject and findByPrimaryKey.
    */
   public void generateFinderClass(Entity entity) {
     String packageName,baseName,fileName,fullTargetDirectory;

     packageName = entity._packageName;
     baseName = entity._baseName;

     fullTargetDirectory = _targetDirectory + _fileSeparator + packageName.replace('.',_fileSeparator.charAt(0));

     fileName = fullTargetDirectory + _fileSeparator + "Lite" + baseName + "Finder.java";

     try {
       File file;
       FileOutputStream fileOutputStream;
       PrintStream out;

       file = new File(fullTargetDirectory);
       file.mkdirs();

       fileOutputStream = new FileOutputStream(fileName);

       out = new PrintStream(fileOutputStream);

       out.println("package " + packageName + ";");
       out.println("");
       out.println("import com.ibm.commerce.litecontainer.LiteFinder;");
       out.println("import java.sql.PreparedStatement;");
       out.println("import java.sql.ResultSet;");
       out.println("");

       out.println("public class Lite" + baseName + "Finder extends LiteFinder");
       out.println(" {");

       out.println("  public Lite" + baseName + "Finder(PreparedStatement preparedStatement, ResultSet resultSet, boolean newTransaction)");
       out.println("   {");
       out.println("    super(preparedStatement, resultSet, newTransaction);");
       out.println("   }");
       out.println("");

       out.println("  public Object constructObject(ResultSet resultSet)");
       out.println("   {");
       out.println("    return Lite" + baseName + "ContainerObject.constructObject(resultSet);");
       out.println("   }");


       // A key that cannot be found yields null, because the generated catch block discards the
       // exception.
       out.println("  public Object constructObjectFromKey(Object key)");
       out.println("   {");
       out.println("    try");
       out.println("     {");
       out.println("      return Lite" + baseName + "ContainerObject.findByPrimaryKey((" + entity._primaryKeyClass + ")key);");
       out.println("     }");
       out.println("    catch (Exception e)");
       out.println("     {");
       out.println("     }");
       out.println("    return null;");
       out.println("   }");

       out.println(" }");
     }
     catch (Exception e) {
       System.out.println(LiteUtil.getMessage(ERR_GENERATION_ERROR,fileName));
       _exitCode = -2;
       if ( _debug != null ) {
         e.printStackTrace();
       }
     }

   }

  /**
   * Writes Lite<Base>ContainerObject.java, the persistence side of an entity. The first part
   * builds SQL text from the entity's Map: aliases T1, T2 and so on follow the order of
   * map._tableMaps, and per-table column, value, key and SET clauses are built from join key
   * columns, CMP fields and discriminator columns. The generated class stores these strings as
   * constants, has static create, find and remove entry points for the home, and has instance
   * _create, load, persist and remove methods that bind parameters in the same order the clauses
   * were built.
   */
  public void generateContainerObjectClass(Entity entity) {
    String packageName,baseName,fileName,fullTargetDirectory;
    Map map;
    int tableCount;
    String[] createString,storeString,loadString,removeString,columnsClause,valuesClause,keyWhereClause,setClause,genericFindSqlString;
    String qualifiedColumnsClause,tableClause,descriminatorWhereClause,joinKeyWhereClause,qualifiedKeyWhereClause;
    int[] nonKeyFieldCount;
    String keyName;

    packageName = entity._packageName;
    baseName = entity._baseName;

    fullTargetDirectory = _targetDirectory + _fileSeparator + packageName.replace('.',_fileSeparator.charAt(0));

    fileName = fullTargetDirectory + _fileSeparator + "Lite" + baseName + "ContainerObject.java";

    try {
      File file;
      FileOutputStream fileOutputStream;
      PrintStream out;

      file = new File(fullTargetDirectory);
      file.mkdirs();

      fileOutputStream = new FileOutputStream(fileName);

      out = new PrintStream(fileOutputStream);

      out.println("package " + packageName + ";");
      out.println("");
      out.println("import com.ibm.commerce.litecontainer.LiteContainerObject;");
      out.println("import com.ibm.commerce.litecontainer.LiteEntityContext;");
      out.println("import com.ibm.commerce.litecontainer.LiteTransaction;");
      // Only entities with a user finder implement the raw finder statement helper interface. Its
      // methods are written at the end of the class.
      if ( entity._hasUserFinder ) {
        out.println("import com.ibm.vap.finders.VapEJSJDBCRawFinderStatementHelper;");
      }
      out.println("import java.rmi.RemoteException;");
      out.println("import java.sql.PreparedStatement;");
      out.println("import java.sql.ResultSet;");
      out.println("import java.sql.SQLException;");
      out.println("import java.sql.Types;");
      out.println("import java.util.Enumeration;");
      out.println("import javax.ejb.CreateException;");
      out.println("import javax.ejb.DuplicateKeyException;");
      out.println("import javax.ejb.FinderException;");
      out.println("import javax.ejb.ObjectNotFoundException;");
      out.println("import javax.ejb.RemoveException;");
      out.println("");

      out.println("public class Lite" + baseName + "ContainerObject extends LiteContainerObject");

      if ( entity._hasUserFinder ) {
        out.println("  implements VapEJSJDBCRawFinderStatementHelper");
      }

      out.println(" {");

      map = entity._map;

      // Every per-table array below is indexed like map._tableMaps, which the Map constructor
      // keeps sorted by table name.
      tableCount = map._tableMaps.size();

      createString = new String[tableCount];
      storeString = new String[tableCount];
      loadString = new String[tableCount];
      removeString = new String[tableCount];
      columnsClause = new String[tableCount];
      valuesClause = new String[tableCount];
      qualifiedKeyWhereClause = "";
      keyWhereClause = new String[tableCount]; // For the WHERE clause
      setClause = new String[tableCount]; // For the UPDATE clause
      genericFindSqlString = new String[tableCount];
      nonKeyFieldCount = new int[tableCount];

      qualifiedColumnsClause = "";
      tableClause = "";

      joinKeyWhereClause = "";

      // Qualified key columns in field order, such as 'T1.ID'. They are reused to pair each entity
      // key with the join key columns of every table.
      Vector qualifiedKeys;

      qualifiedKeys = new Vector();
      // Join key columns open each table's column, value and key-WHERE lists, so they take the
      // first parameter positions on insert. For example, a joined table with join key ORDER_ID
      // starts with columns 'ORDER_ID', values '?' and key WHERE 'ORDER_ID = ?'.
      for (int i=0;i<tableCount;i++) {
        TableMap tableMap;
        Table table;

        tableMap = (TableMap) map._tableMaps.elementAt(i);
        table = tableMap._table;

        columnsClause[i] = "";
        valuesClause[i] = "";
        keyWhereClause[i] = "";
        setClause[i] = "";

        // Tables are listed with commas, which forms a plain join that joinKeyWhereClause then
        // filters. For example: 'ORDERS T1, LINES T2'.
        if ( i != 0 ) {
          tableClause += ", ";
        }

        // Alias numbers are position plus one, which matches the 'T' + (j+1) prefixes the Map
        // constructor gave to qualified join keys.
        tableClause += table._name + " T" + (i+1);

        for (int j=0;j<tableMap._joinKeyColumns.size();j++) {
          if ( j != 0 ) {
            columnsClause[i] += ", ";
            valuesClause[i] += ", ";
            keyWhereClause[i] += " AND ";
          }

          columnsClause[i] += ((Column) tableMap._joinKeyColumns.elementAt(j))._name;
          valuesClause[i] += "?";
          keyWhereClause[i] += ((Column) tableMap._joinKeyColumns.elementAt(j))._name + " = ?";
        }
      }
      
      // Each CMP field lands in the lists of the table that owns its column. Take key id and field
      // name, both on ORDERS (T1). The result is columns 'ID, NAME', values '?, ?', key WHERE 'ID
      // = ?', SET 'NAME = ?', nonKeyFieldCount 1, qualified columns 'T1.ID, T1.NAME' and qualified
      // key WHERE 'T1.ID = ?'.
      for (int i=0;i<entity._fields.size();i++) {
        EntityField entityField;
        Column column;
        int tableIndex;

        entityField = (EntityField) entity._fields.elementAt(i);

        column = entityField._column;
        // A field without a mapped column stops generation for this entity after reporting it,
        // because no SQL position can be assigned to it.
        if ( column == null ) {
          System.out.println(LiteUtil.getMessage(ERR_GENERATION_ERROR,fileName));
          System.out.println(LiteUtil.getMessage(ERR_COLUMN_NOT_FOUND,entityField._id));
          _exitCode = -2;
          return;
        }

        // If the column's table is not among the mapped tables, tableIndex stays 0 and the column
        // goes into the first table's clauses.
        tableIndex = 0;
        for (int j=0;j<tableCount;j++) {
          TableMap tableMap;
          Table table;

          tableMap = (TableMap) map._tableMaps.elementAt(j);
          table = tableMap._table;

          if ( table._name.equals(column._table._name)) {
            tableIndex = j;
            break;
          }
        }

        if ( columnsClause[tableIndex].length() > 0 ) {
          columnsClause[tableIndex] += ", ";
          valuesClause[tableIndex] += ", ";
        }
        
        // qualifiedColumnsClause lists every field in field order with no gaps. This is the column
        // order the generated load(ResultSet) reads by position 1 to n.
        if ( i != 0 ) {
          qualifiedColumnsClause += ", ";
        }

        columnsClause[tableIndex] += column._name;
        qualifiedColumnsClause += "T" + (tableIndex+1) + "." + column._name;
        valuesClause[tableIndex] += "?";

        if ( entityField._key ) {
          if ( keyWhereClause[tableIndex].length() != 0 ) {
            keyWhereClause[tableIndex] += " AND ";
          }

          // Any update is based upon the db columns, and not the object fields
          keyWhereClause[tableIndex] += column._name + " = ?";
          
          if ( qualifiedKeyWhereClause.length() != 0 ) {
            qualifiedKeyWhereClause += " AND ";
          }
          // Keys are added in field order, so the placeholders of qualifiedKeyWhereClause are
          // numbered in the same order the generated load(key) binds them.
          qualifiedKeys.addElement("T" + (tableIndex+1) + "." + column._name);
          qualifiedKeyWhereClause += qualifiedKeys.lastElement() + " = ?";
        }
        else {
          if ( setClause[tableIndex].length() != 0 ) {
            setClause[tableIndex] += ", ";
          }

          setClause[tableIndex] += column._name + " = ?";

          // nonKeyFieldCount[i] is the number of SET placeholders for table i. The generated
          // persist numbers the key parameters after it.
          nonKeyFieldCount[tableIndex] += 1;
        }
      }

      // Pairs the j-th entity key with the j-th join key column of each table, ending every term
      // with ' AND ' so more conditions can follow. For example, key T1.ID and table T2 joined on
      // ORDER_ID give 'T1.ID = T2.ORDER_ID AND '. The pairing depends on the join key members
      // being listed in the same order as the key fields.
      for (int i=0;i<tableCount;i++) {
        TableMap tableMap;
        
        tableMap = (TableMap) map._tableMaps.elementAt(i);
        
        for (int j=0;j<tableMap._qualifiedJoinKeys.size();j++) {
          joinKeyWhereClause = joinKeyWhereClause + qualifiedKeys.elementAt(j) + " = " + tableMap._qualifiedJoinKeys.elementAt(j) + " AND ";
        }
      }
      
      descriminatorWhereClause = "";

      {
        Map m;

        m = map;
        // Walks from this map up through its ancestors. Each level with a discriminator column
        // adds that column to its table's insert, select and SET lists. As a non-key SET column,
        // it also raises nonKeyFieldCount.
        while (m != null) {
          if ( m._descriminatorColumn != null ) {
            Column column;
            int tableIndex;

            column = m._descriminatorColumn;

            tableIndex = 0;
            for (int j=0;j<tableCount;j++) {
              TableMap tableMap;
              Table table;

              tableMap = (TableMap) map._tableMaps.elementAt(j);
              table = tableMap._table;

              if ( table._name.equals(column._table._name)) {
                tableIndex = j;
                break;
              }
            }

            columnsClause[tableIndex] += ", " + column._name;
            qualifiedColumnsClause += ", T" + (tableIndex+1) + "." + column._name;
            valuesClause[tableIndex] += ", ?";

            // Any update is based upon the db columns, and not the object fields
            setClause[tableIndex] += ", " + column._name + " = ?";

            nonKeyFieldCount[tableIndex] += 1;

            // Only a map without children filters by its own discriminator value, for example
            // "T1.TYPE = 'B' AND ". A parent's queries return rows of every subtype, and its
            // generated load(ResultSet) hands subtype rows to the child class.
            if ( map._children.size() == 0 ) {
              descriminatorWhereClause = "T" + (tableIndex+1) + "." + column._name + " = '" + map._descriminatorValue + "' AND ";
            }
          }

          m = m._inheritedMap;
        }
      }

      for (int i=0;i<tableCount;i++) {
        TableMap tableMap;
        Table table;

        tableMap = (TableMap) map._tableMaps.elementAt(i);
        table = tableMap._table;

        // For example: 'INSERT INTO ORDERS (ID, NAME) VALUES (?, ?)' and 'DELETE FROM ORDERS WHERE
        // ID = ?'.
        createString[i] = "INSERT INTO " + table._name + " (" + columnsClause[i] + ") VALUES (" + valuesClause[i] + ")";

        removeString[i] = "DELETE FROM " + table._name + " WHERE " + keyWhereClause[i];

        // An UPDATE is built only when the table has a non-key column to set. For a table with
        // only key columns, storeString[i] stays null.
        if ( setClause[i].length() > 0 ) {
          storeString[i] = "UPDATE " + table._name + " SET " + setClause[i] + " WHERE " + keyWhereClause[i];
        }
      }

      // One select joins every table, for example 'SELECT T1.ID, T1.NAME FROM ORDERS T1 WHERE
      // T1.ID = ?'. The discriminator and join conditions are literal SQL, so the key values are
      // its only placeholders.
      loadString[0] = "SELECT " + qualifiedColumnsClause + " FROM ";

      loadString[0] += tableClause + " WHERE ";

      // genericFindSqlString is the same select without the key condition. It ends in 'WHERE ' or
      // ' AND ', so a search condition can be appended directly.
      genericFindSqlString[0] = loadString[0] + descriminatorWhereClause + joinKeyWhereClause;

      loadString[0] += descriminatorWhereClause + joinKeyWhereClause + qualifiedKeyWhereClause;

      {      
        // CLASS_NAME is the key under which the transaction caches objects of this class. Parent
        // container classes look up their children by this constant.
        out.println("  public static String CLASS_NAME = \"" + packageName + ".Lite" + baseName + "ContainerObject\";");

        // With one table, the SQL constants are plain strings. With several, they are arrays in
        // _tableMaps order, and later code adds an '[i]' index only when tableCount is above one.
        if ( tableCount == 1 ) {
          out.println("  private static final String _createString = \"" + createString[0] + "\";");

          out.println("  private static final String _removeString = \"" + removeString[0] + "\";");
          if ( storeString[0] != null ) {
            out.println("  private static final String _storeString = \"" + storeString[0] + "\";");
          }
        }
        else {
          out.println("  private static final String _createString[] =");
          out.println("   {");
          for (int i=0;i<tableCount;i++) {
            out.println("    \"" + createString[i] + "\",");
          }
          out.println("   };");

          out.println("  private static final String _removeString[] =");
          out.println("   {");
          for (int i=0;i<tableCount;i++) {
            out.println("    \"" + removeString[i] + "\",");
          }
          out.println("   };");

          out.println("  private static final String _storeString[] =");
          out.println("   {");
          for (int i=0;i<tableCount;i++) {
            out.println("    \"" + storeString[i] + "\",");
          }
          out.println("   };");
        }

        out.println("  private static final String _loadString = \"" + loadString[0] + "\";");

        // Get user finder statements. 
        if ( entity._hasUserFinder ) {
          out.println("  private static final String _genericFindSqlString = \"" + genericFindSqlString[0] + "\";");

          // These strings are used when finders are declared.  They allow user statements to be constructed.
          out.println("  private static final int _genericFindInsertPoints[] =");
          out.println("   {");
          out.println("    _genericFindSqlString.length()");
          out.println("   };");
        }

        out.println("");

        // Find the create method for the bean, and make the LiteXXXContainerObject create method
        Method[] homeMethods;

        // Only checks that the home interface loads. The methods themselves come from the Entity.
        Class.forName(entity._homeInterface);
        homeMethods = entity._homeMethods;

        // Writes one static create per home create method. The generated home forwards create
        // calls to these.
        for (int i=0;i<homeMethods.length;i++) {
          Method homeMethod;

          homeMethod = homeMethods[i];

          if ( !homeMethod.getName().equals("create") ) {
            continue;
          }

          // For each matching create, find the ejbPostCreate, and match the parameters.

          Class[] createMethodParameterTypes = homeMethod.getParameterTypes();
          boolean foundEJBPostCreate = false;

          // The matching ejbPostCreate is the first bean method of that name whose parameter type
          // strings equal the create's, compared through convertClassToTypeString. If none
          // matches, the generated create skips the post-create call.
          for (int j=0;j<entity._beanMethods.length && !foundEJBPostCreate;j++) {
            Method method;

            method = entity._beanMethods[j];

            if ( method.getName().equals("ejbPostCreate") ) {
              Class[] parameterTypes;
              parameterTypes = method.getParameterTypes();

              // Need to match the create method parms...
              if ( parameterTypes.length == createMethodParameterTypes.length ) {
                foundEJBPostCreate = true;
                for (int k=0;k<parameterTypes.length;k++) {
                  if ( !convertClassToTypeString(createMethodParameterTypes[k]).equals(convertClassToTypeString(parameterTypes[k])) ) {
                    foundEJBPostCreate = false;
                    break;
                  }
                }
              }
            }
          }

          String methodLine,remoteObjectCreateLine,ejbPostCreateLine;

          // For example, create(String) on Order gives 'public static Order
          // create(java.lang.String arg0) throws CreateException, RemoteException'.
          methodLine = "  public static " + baseName + " create(";
          remoteObjectCreateLine = "      Lite" + baseName + " lite" + baseName + " = new Lite" + baseName + "(";
          ejbPostCreateLine = "      lite" + baseName + "._bean.ejbPostCreate(";

          for (int j=0;j<createMethodParameterTypes.length;j++) {
            if ( j != 0 ) {
              methodLine += ", ";
              remoteObjectCreateLine += ", ";
              ejbPostCreateLine += ", ";
            }
            methodLine += convertClassToTypeString(createMethodParameterTypes[j]) + " arg" + j;
            remoteObjectCreateLine += "arg" + j;
            ejbPostCreateLine += "arg" + j;
          }
          methodLine += ") throws CreateException, RemoteException";
          remoteObjectCreateLine += ");";
          ejbPostCreateLine += ");";

          out.println(methodLine);
          out.println("   {");

          out.println("    boolean performRollback = true;");
          out.println("    boolean newTransaction = false;");
          out.println("    try");
          out.println("     {");
          out.println("      newTransaction = LiteTransaction.getTransaction().maybeBegin();");
          out.println("     }");
          out.println("    catch (Exception e)");
          out.println("     {");
          out.println("      e.printStackTrace();");
          out.println("     }");

          out.println("    try");
          out.println("     {");

          // The order matters. Constructing Lite<Base> runs ejbCreate and sets the key. The
          // container object then links itself to it, _create inserts the rows, ejbPostCreate runs
          // on a bean whose rows exist, and finally the object is registered with the transaction.
          out.println(remoteObjectCreateLine);
          out.println("      Lite" + baseName + "ContainerObject lite" + baseName + "ContainerObject = new Lite" + baseName + "ContainerObject(lite" + baseName + ");");
          out.println("      lite" + baseName + "ContainerObject._create();");

          if ( foundEJBPostCreate ) {
            out.println(ejbPostCreateLine);
          }

          out.println("      lite" + baseName + "ContainerObject.addToContainer();");

          out.println("      performRollback = false;");

          out.println("      return lite" + baseName + ";");

          out.println("     }");


          // A SQL failure goes to handleCreateException, marks the transaction rollback-only and
          // is rethrown as RemoteException. Any other failure becomes CreateException. In both
          // cases performRollback is still true, so a transaction this call began is rolled back
          // in finally.
          out.println("    catch (SQLException e)");
          out.println("     {");
          out.println("      handleCreateException((SQLException)e);");
          out.println("      try");
          out.println("       {");
          out.println("        LiteTransaction.getTransaction().setRollbackOnly();");
          out.println("       }");
          out.println("      catch (Exception e2)");
          out.println("       {");
          out.println("        e2.printStackTrace();");
          out.println("       }");
          out.println("      throw new RemoteException(e.toString());");
          out.println("     }");

          out.println("    catch (Exception e)");
          out.println("     {");
          out.println("      throw new CreateException(e.toString());");
          out.println("     }");

          out.println("    finally");
          out.println("     {");
          out.println("      if (newTransaction)");
          out.println("       {");
          out.println("        try");
          out.println("         {");
          out.println("          if (performRollback)");
          out.println("           {");
          out.println("            LiteTransaction.getTransaction().rollback();");
          out.println("           }");
          out.println("          else");
          out.println("           {");
          out.println("            LiteTransaction.getTransaction().commit();");
          out.println("           }");
          out.println("         }");
          out.println("        catch (Exception e)");
          out.println("         {");
          out.println("          e.printStackTrace();");
          out.println("         }");
          out.println("       }");
          out.println("     }");
          out.println("   }");
          out.println("");
        }

        // Get the primary key class
        keyName = entity._primaryKeyClass;

        // Looks the key up in the current transaction's cache, first under this class and then
        // under each direct child class. An object already loaded as a subtype is therefore found
        // by its parent's lookup.
        out.println("  public static LiteContainerObject findContainerObject(" + keyName + " key)");
        out.println("   {");
        out.println("    LiteContainerObject liteContainerObject = LiteTransaction.getTransaction().findContainerObject(CLASS_NAME, key);");

        for (int i=0;i<map._children.size();i++) {
          Map childMap;

          childMap = (Map) map._children.elementAt(i);

          out.println("    if (liteContainerObject == null)");
          out.println("     {");
          out.println("      liteContainerObject = LiteTransaction.getTransaction().findContainerObject(" + childMap._entity._packageName + ".Lite" + childMap._entity._baseName + "ContainerObject.CLASS_NAME, key);");
          out.println("     }");
        }
        out.println("    return liteContainerObject;");
        out.println("   }");
        out.println("");

        // Removes only an object the transaction already holds. A key that has not been loaded is
        // not looked up in the database, and nothing is deleted.
        out.println("  public static void remove(" + keyName + " key) throws RemoveException");
        out.println("   {");
        out.println("    boolean performRollback = true;");
        out.println("    boolean newTransaction = false;");
        out.println("    try");
        out.println("     {");
        out.println("      newTransaction = LiteTransaction.getTransaction().maybeBegin();");
        out.println("     }");
        out.println("    catch (Exception e)");
        out.println("     {");
        out.println("      e.printStackTrace();");
        out.println("     }");
        out.println("    try");
        out.println("     {");
        out.println("      LiteContainerObject liteContainerObject = findContainerObject(key);");
        out.println("      if (liteContainerObject != null)");
        out.println("       {");
        out.println("        liteContainerObject.remove();");
        out.println("       }");
        out.println("      performRollback = false;");
        out.println("     }");
        out.println("    finally");
        out.println("     {");
        out.println("      if (newTransaction)");
        out.println("       {");
        out.println("        try");
        out.println("         {");
        out.println("          if (performRollback)");
        out.println("           {");
        out.println("            LiteTransaction.getTransaction().rollback();");
        out.println("           }");
        out.println("          else");
        out.println("           {");
        out.println("            LiteTransaction.getTransaction().commit();");
        out.println("           }");
        out.println("         }");
        out.println("        catch (Exception e)");
        out.println("         {");
        out.println("          e.printStackTrace();");
        out.println("         }");
        out.println("       }");
        out.println("     }");
        out.println("   }");
        out.println("");

        out.println("  public static " + baseName + " findByPrimaryKey(" + keyName + " key) throws FinderException");
        out.println("   {");

        if ( entity._primaryKeyField == null ) {
          // A null key fails with a NullPointerException and marks the transaction for rollback.
          out.println("    try");
          out.println("     {");
          out.println("      key.hashCode();");
          out.println("     }");
          out.println("    catch (NullPointerException e)");
          out.println("     {");
          out.println("      try");
          out.println("       {");
          out.println("        LiteTransaction.getTransaction().setRollbackOnly();");
          out.println("       }");
          out.println("      catch (Exception e2)");
          out.println("       {");
          out.println("        e2.printStackTrace();");
          out.println("       }");
          out.println("      throw e;");
          out.println("     }");
        }

        // On a cache miss, a fresh bean with the given key is loaded through the key-based load.
        // load returns non-null only when the row belongs to a child subtype, and that child's
        // object is then returned as is. Otherwise the new object is cached and returned. A
        // missing row surfaces as ObjectNotFoundException from load.
        out.println("    LiteContainerObject liteContainerObject = findContainerObject(key);");
        out.println("    if (liteContainerObject == null)");
        out.println("     {");
        out.println("      Lite" + baseName + " lite" + baseName + " = new Lite" + baseName + "(new " + baseName + "Bean(), key);");
        out.println("      try");
        out.println("       {");
        out.println("        lite" + baseName + "._bean.setEntityContext(new LiteEntityContext(lite" + baseName + "));");
        out.println("       }");
        out.println("      catch (Exception e)");
        out.println("       {");
        out.println("       }");
        out.println("      Lite" + baseName + "ContainerObject lite" + baseName + "ContainerObject = new Lite" + baseName + "ContainerObject(lite" + baseName + ");");
        out.println("      " + baseName + " object = lite" + baseName + "ContainerObject.load(key);");
        out.println("      if (object != null)");
        out.println("       {");
        out.println("        return object;");
        out.println("       }");
        out.println("      liteContainerObject = lite" + baseName + "ContainerObject;");
        out.println("      liteContainerObject.addToContainer();");
        out.println("     }");
        out.println("    return (" + baseName + ") liteContainerObject._ejbObject;");
        out.println("   }");
        out.println("");

        // Generate the finder methods
        {
          {
            // Writes one static method per finder whose home method was resolved. Descriptors
            // whose name or parameters matched no home method have a null _homeMethod and are
            // skipped.
            for (int i=0;i<entity._finders.size();i++) {
              Finder finder;

              finder = (Finder) entity._finders.elementAt(i);

              Method finderMethod;

              finderMethod = finder._homeMethod;
              if ( finderMethod == null ) {
                continue;
              }
              
              String line;
              Class[] parmTypes;
              String collectionName;
              boolean enumeration,collection;

              collectionName = convertClassToTypeString(finderMethod.getReturnType());

              // The declared return type picks the shape of the result. Enumeration returns a lazy
              // Lite<Base>Finder that keeps the statement open. Collection drains that finder into
              // a Vector. Any other type returns the first row or throws ObjectNotFoundException.
              enumeration = collectionName.equals("java.util.Enumeration");
              collection = collectionName.equals("java.util.Collection");

              line = "  public static " + collectionName + " " + finder._name + "(";

              parmTypes = finderMethod.getParameterTypes();
              for (int j=0;j<parmTypes.length;j++) {
                if ( j != 0 ) {
                  line += ", ";
                }
                line += convertClassToTypeString(parmTypes[j]) + " arg" + j;
              }

              line += ") throws FinderException";

              out.println(line);
              out.println("   {");

              // The Enumeration form has no finally block, because the statement and transaction
              // stay open for the returned finder. So performRollback is not declared there.
              if ( !enumeration ) {
              out.println("    boolean performRollback = true;");
              }
              out.println("    boolean newTransaction = false;");
              out.println("    try");
              out.println("     {");
              out.println("      newTransaction = LiteTransaction.getTransaction().maybeBegin();");
              out.println("     }");
              out.println("    catch (Exception e)");
              out.println("     {");
              out.println("      e.printStackTrace();");
              out.println("     }");
              out.println("    PreparedStatement pstmt = null;");
              out.println("    ResultSet resultSet = null;");
              out.println("    try");
              out.println("     {");

              // The where clause is appended to the joined select after the discriminator and join
              // conditions. The finder's arguments are bound as parameters 1 to n in declaration
              // order. The column type is passed as null, so CHAR trimming never applies to finder
              // arguments.
              if ( finder._whereClause != null ) {
                out.println("      pstmt = getConnection().prepareStatement(\"SELECT " + qualifiedColumnsClause + " FROM " + tableClause + " WHERE " + descriminatorWhereClause + joinKeyWhereClause + finder._whereClause + "\");");
                for (int j=0;j<parmTypes.length;j++) {
                  String arg;

                  arg = "arg" + j;
                  generatePreparedStatementParameter(out,"      ",arg,convertClassToTypeString(parmTypes[j]),null,j+1);
                }
              }
              else {
                // Lookup the statement used by the bean finder
                out.println("      " + baseName + "BeanFinderObject finderObject = new " + baseName + "BeanFinderObject();");
                // The persister is a container object built with null, which the generated
                // constructor allows by skipping the back link. The bean's finder object builds
                // the prepared statement using it.
                out.println("      finderObject.setPersister(new Lite" + baseName + "ContainerObject(null));");
                String stmt;
                stmt = "      pstmt = finderObject." + finder._name + "(";
                for (int j=0;j<parmTypes.length;j++) {
                  if ( j != 0 ) {
                    stmt += ", ";
                  }
                  stmt += "arg" + j;
                }
                stmt += ");";
                out.println(stmt);
              }

              out.println("      resultSet = pstmt.executeQuery();");
              // On failure, the Enumeration form closes what it opened and rolls back a
              // transaction it began. On success, that cleanup is left to the returned finder.
              if ( enumeration ) {
                out.println("      return new Lite" + baseName + "Finder(pstmt, resultSet, newTransaction);");
                out.println("     }");
                out.println("    catch (Exception e)");
                out.println("     {");
                out.println("      if (resultSet != null)");
                out.println("       {");
                out.println("        try");
                out.println("         {");
                out.println("          resultSet.close();");
                out.println("         }");
                out.println("        catch (Exception e2)");
                out.println("         {");
                out.println("         }");
                out.println("       }");
                out.println("      if (pstmt != null)");
                out.println("       {");
                out.println("        try");
                out.println("         {");
                out.println("          pstmt.close();");
                out.println("         }");
                out.println("        catch (Exception e2)");
                out.println("         {");
                out.println("         }");
                out.println("       }");
                out.println("      if (newTransaction)");
                out.println("       {");
                out.println("        try");
                out.println("         {");
                out.println("          LiteTransaction.getTransaction().rollback();");
                out.println("         }");
                out.println("        catch (Exception e2)");
                out.println("         {");
                out.println("         }");
                out.println("       }");
                // A FinderException passes through unchanged; any other failure is wrapped in a
                // new FinderException.
                out.println("      if (e instanceof FinderException)");
                out.println("       {");
                out.println("        throw (FinderException) e;");
                out.println("       }");
                out.println("      throw new FinderException(e.toString());");
              }
              else {
                out.println("      performRollback = false;");
                if (collection) {
                  out.println("      Lite"+baseName+"Finder finder = new Lite"+baseName+"Finder(pstmt, resultSet, newTransaction);");
                  out.println("      java.util.Vector collection = new java.util.Vector();");
                  out.println("      while (finder.hasMoreElements())");
                  out.println("       {");
                  out.println("        collection.add(finder.nextElement());");
                  out.println("       }");
                  out.println("      return collection;");
                }
                else {
                  // Only the first row is used; any further matching rows are ignored.
                  out.println("      if (!resultSet.next())");
                  out.println("       {");
                  out.println("        throw new ObjectNotFoundException();");
                  out.println("       }");
                  out.println("      return constructObject(resultSet);");
                  out.println("     }");
                  out.println("    catch (FinderException e)");
                  out.println("     {");
                  out.println("      throw (FinderException) e;");
                }
                out.println("     }");
                out.println("    catch (Exception e)");
                out.println("     {");
                out.println("      throw new FinderException(e.toString());");
                out.println("     }");
                out.println("    finally");
                out.println("     {");
                out.println("      if (resultSet != null)");
                out.println("       {");
                out.println("        try");
                out.println("         {");
                out.println("          resultSet.close();");
                out.println("         }");
                out.println("        catch (Exception e)");
                out.println("         {");
                out.println("         }");
                out.println("       }");
                out.println("      if (pstmt != null)");
                out.println("       {");
                out.println("        try");
                out.println("         {");
                out.println("          pstmt.close();");
                out.println("         }");
                out.println("        catch (Exception e)");
                out.println("         {");
                out.println("         }");
                out.println("       }");
                out.println("      if (newTransaction)");
                out.println("       {");
                out.println("        try");
                out.println("         {");
                out.println("          if (performRollback)");
                out.println("           {");
                out.println("            LiteTransaction.getTransaction().rollback();");
                out.println("           }");
                out.println("          else");
                out.println("           {");
                out.println("            LiteTransaction.getTransaction().commit();");
                out.println("           }");
                out.println("         }");
                out.println("        catch (Exception e)");
                out.println("         {");
                out.println("          e.printStackTrace();");
                out.println("         }");
                out.println("       }");
              }

              out.println("     }");
              out.println("   }");
              out.println("");
            }
          }
        }

        // Builds an object from the current row of a finder result. A compound key starts as a new
        // key object that load fills in. A single-field key starts null, and load sets it.
        out.println("  public static " + baseName + " constructObject(ResultSet resultSet)");
        out.println("   {");
        if ( entity._primaryKeyField == null ) {
          out.println("    Lite" + baseName + " lite" + baseName + " = new Lite" + baseName + "(new " + baseName + "Bean(), new " + keyName + "());");
        }
        else {
          out.println("    Lite" + baseName + " lite" + baseName + " = new Lite" + baseName + "(new " + baseName + "Bean(), null);");
        }

        out.println("    try");
        out.println("     {");
        out.println("      lite" + baseName + "._bean.setEntityContext(new LiteEntityContext(lite" + baseName + "));");
        out.println("     }");
        out.println("    catch (Exception e)");
        out.println("     {");
        out.println("     }");
        out.println("    Lite" + baseName + "ContainerObject lite" + baseName + "ContainerObject = new Lite" + baseName + "ContainerObject(lite" + baseName + ");");
        out.println("    " + baseName + " object = lite" + baseName + "ContainerObject.load(resultSet);");
        // A non-null result means the row belonged to a child subtype and was answered by the
        // child class.
        out.println("    if (object != null)");
        out.println("     {");
        out.println("      return object;");
        out.println("     }");
        // If the transaction already holds an object with this key, that instance is returned
        // instead of the new one, so each key maps to one object per transaction.
        out.println("    LiteContainerObject existingLiteContainerObject = findContainerObject(lite" + baseName + "._key);");
        out.println("    if (existingLiteContainerObject != null)");
        out.println("     {");
        out.println("      return (" + baseName + ") existingLiteContainerObject._ejbObject;");
        out.println("     }");
        out.println("    lite" + baseName + "ContainerObject.addToContainer();");
        out.println("    return (" + baseName + ") lite" + baseName + "ContainerObject._ejbObject;");
        out.println("   }");
        out.println("");
      }

      // Now, the constructor...
      out.println("  public Lite" + baseName + "ContainerObject(Lite" + baseName + " lite" + baseName + ")");
      out.println("   {");
      // super stores the remote object as _ejbObject. The link back to this container object is
      // skipped for null, which is the case for the persister that user finders create.
      out.println("    super(lite" + baseName + ");");
      out.println("    if (lite" + baseName + " != null)");
      out.println("     {");
      out.println("      lite" + baseName + "._containerObject = this;");
      out.println("     }");
      out.println("   }");
      out.println("");

      // Now, the create method...
      {
        // Inserts one row per mapped table. Tables are taken in the mapping file's order from
        // _createTableMaps, while each table's INSERT is picked by its position in the name-sorted
        // _tableMaps.
        out.println("  public void _create() throws Exception");
        out.println("   {");
        out.println("    Lite" + baseName + " lite" + baseName + " = (Lite" + baseName + ") _ejbObject;");
        out.println("    " + baseName + "Bean bean = lite" + baseName + "._bean;");
        out.println("    PreparedStatement pstmt;");

        for (int i=0;i<tableCount;i++) {
          TableMap tableMap;
          Table table;
          int parmCount;
          String index;

          tableMap = (TableMap) map._createTableMaps.elementAt(i);
          table = tableMap._table;

          index = "";
          // This is an identity search. For example, if the map lists ORDERS before ADDRESSES, the
          // first insert uses _createString[1], because ADDRESSES sorts first.
          if ( tableCount > 1 ) {
            for (int j=0;j<tableCount;j++) {
              if ( tableMap == map._tableMaps.elementAt(j)) {
                index = "[" + j + "]";
              }
            }
          }

          out.println("    pstmt = getConnection().prepareStatement(_createString" + index + ");");

          parmCount = 1;

          // For a joined table, the entity's key fields fill the leading join key columns, so
          // their values are bound first, in key field order.
          if ( !tableMap._joinKeyColumns.isEmpty() ) {
            // Need to add the join key columns
            EntityField keyEntityField;
            String arg;

            keyEntityField = null;
            for (int j=0;j<entity._fields.size();j++) {
              EntityField entityField;

              entityField = (EntityField) entity._fields.elementAt(j);

              if ( entityField._key ) {
                keyEntityField = entityField;
                arg = "bean." + keyEntityField._name;

                generatePreparedStatementParameter(out,"    ",arg,keyEntityField._type,keyEntityField._column._type,parmCount);
                parmCount += 1;
              }
            }
          }

          // Next come the fields whose column belongs to this table, in field order, mirroring the
          // order in which columnsClause was built.
          for (int j=0;j<entity._fields.size();j++) {
            EntityField entityField;
            String arg;

            entityField = (EntityField) entity._fields.elementAt(j);

            if ( entityField._column._table._name.equals(table._name) ) {
              arg = "bean." + entityField._name;

              generatePreparedStatementParameter(out,"    ",arg,entityField._type,entityField._column._type,parmCount);

              parmCount += 1;
            }
          }

          {
            // The discriminator value written is always this entity's own, even when the column
            // comes from an ancestor map. It goes last, matching the INSERT column list.
            Map m;

            m = map;
            while (m != null) {
              if ( m._descriminatorColumn != null && m._descriminatorColumn._table._name.equals(table._name) ) {
                out.println("    pstmt.setString(" + parmCount + ", \"" + map._descriminatorValue + "\");");
                parmCount += 1;
                break;
              }

              m = m._inheritedMap;
            }
          }

          out.println("    pstmt.executeUpdate();");
          out.println("    pstmt.close();");
        }

        out.println("   }");
        out.println("");
      }

      // Now, the load method...
      {
        // Copies the current row into the bean, reading columns 1 to n in field order as listed in
        // the select. Key fields also update the key: field by field for a compound key, or by
        // replacing it for a single-field key. Returns null after ejbLoad when the row is of this
        // class. Any exception is discarded and also yields null.
        out.println("  public " + baseName + " load(ResultSet resultSet)");
        out.println("   {");
        out.println("    Lite" + baseName + " lite" + baseName + " = (Lite" + baseName + ") _ejbObject;");
        out.println("    " + baseName + "Bean bean = lite" + baseName + "._bean;");
        out.println("    " + keyName + " key = lite" + baseName + "._key;");
        out.println("    try");
        out.println("     {");
        for (int i=0;i<entity._fields.size();i++) {
          EntityField entityField;

          entityField = (EntityField) entity._fields.elementAt(i);

           generateResultSetRetrieval(out,"      ","bean." + entityField._name,entityField._type,entityField._column._type,i+1);

          if ( entityField._key ) {
            if ( entity._primaryKeyField == null ) {
              out.println("      key." + entityField._name + " = bean." + entityField._name + ";");
            }
            else {
              out.println("      key = bean." + entityField._name + ";");
              out.println("      lite" + baseName + "._key = key;");
            }
          }
        }

        // For a class with subclasses, the discriminator column follows the fields at position
        // n+1. When it equals a child's value, the row is handed to that child's findByPrimaryKey,
        // and the child's object is returned instead.
        if ( map._children.size() > 0) {
          generateResultSetRetrieval(out,"      ","String descriminator","java.lang.String",map._descriminatorColumn._type,entity._fields.size()+1);
          for (int i=0;i<map._children.size();i++) {
            Map m = (Map) map._children.elementAt(i);

            out.println("      if (descriminator.equals(\"" + m._descriminatorValue + "\"))");
            out.println("       {");
            out.println("        return " + m._entity._packageName + ".Lite" + m._entity._baseName + "ContainerObject.findByPrimaryKey(key);");
            out.println("       }");
          }
        }
        out.println("      bean.ejbLoad();");
        out.println("     }");
        out.println("    catch (Exception e)");
        out.println("     {");
        out.println("     }");
        out.println("    return null;");
        out.println("   }");
        out.println("");

        // Now, the load method by key...
        out.println("  public " + baseName + " load(" + keyName + " key) throws FinderException");
        out.println("   {");
        out.println("    boolean performRollback = true;");
        out.println("    boolean newTransaction = false;");
        out.println("    try");
        out.println("     {");
        out.println("      newTransaction = LiteTransaction.getTransaction().maybeBegin();");
        out.println("     }");
        out.println("    catch (Exception e)");
        out.println("     {");
        out.println("      e.printStackTrace();");
        out.println("     }");
        out.println("    PreparedStatement pstmt = null;");
        out.println("    ResultSet resultSet = null;");
        out.println("    try");
        out.println("     {");
        // Do the select...
        out.println("      pstmt = getConnection().prepareStatement(_loadString);");
        {
          int index;

          index = 0;

          // Key fields are bound as parameters 1 to k in field order, matching the placeholders of
          // qualifiedKeyWhereClause. A single-field key is bound directly; a compound key is bound
          // field by field.
          for (int i=0;i<entity._fields.size();i++) {
            EntityField entityField;
            String arg;

            entityField = (EntityField) entity._fields.elementAt(i);

            if ( entityField._key ) {
              index += 1;

              arg = "key";
              if ( entity._primaryKeyField == null ) {
                arg += "." + entityField._name;
              }

              generatePreparedStatementParameter(out,"      ",arg,entityField._type,entityField._column._type,index);
            }
          }
        }

        out.println("      resultSet = pstmt.executeQuery();");
        out.println("      if (!resultSet.next())");
        out.println("       {");
        out.println("        throw new ObjectNotFoundException();");
        out.println("       }");
        out.println("      " + baseName + " result = load(resultSet);");
        out.println("      performRollback = false;");
        out.println("      return result;");
        out.println("     }");
        out.println("    catch (FinderException e)");
        out.println("     {");
        out.println("      throw (FinderException) e;");
        out.println("     }");
        out.println("    catch (Exception e)");
        out.println("     {");
        out.println("      throw new FinderException(e.toString());");
        out.println("     }");
        out.println("    finally");
        out.println("     {");
        out.println("      if (resultSet != null)");
        out.println("       {");
        out.println("        try");
        out.println("         {");
        out.println("          resultSet.close();");
        out.println("         }");
        out.println("        catch (Exception e)");
        out.println("         {");
        out.println("         }");
        out.println("       }");
        out.println("      if (pstmt != null)");
        out.println("       {");
        out.println("        try");
        out.println("         {");
        out.println("          pstmt.close();");
        out.println("         }");
        out.println("        catch (Exception e)");
        out.println("         {");
        out.println("         }");
        out.println("       }");
        out.println("      if (newTransaction)");
        out.println("       {");
        out.println("        try");
        out.println("         {");
        out.println("          if (performRollback)");
        out.println("           {");
        out.println("            LiteTransaction.getTransaction().rollback();");
        out.println("           }");
        out.println("          else");
        out.println("           {");
        out.println("            LiteTransaction.getTransaction().commit();");
        out.println("           }");
        out.println("         }");
        out.println("        catch (Exception e)");
        out.println("         {");
        out.println("          e.printStackTrace();");
        out.println("         }");
        out.println("       }");
        out.println("     }");
        out.println("   }");
        out.println("");
      }

      // Rereads the row for the current key. The result of load is dropped because the row is
      // copied into the existing bean.
      out.println("  public void refresh() throws Exception");
      out.println("   {");
      out.println("    load(((Lite" + baseName + ")_ejbObject)._key);");
      out.println("   }");
      out.println("");

      // ejbStore always runs. The UPDATEs run only when a mutating method has set _dirty, which is
      // then cleared. No body is written when the first table has no UPDATE.
      out.println("  public void persist() throws Exception");
      out.println("   {");
      if ( storeString[0] != null ) {
        Table table;
        TableMap tableMap;

        out.println("    Lite" + baseName + " lite" + baseName + " = (Lite" + baseName + ") _ejbObject;");
        out.println("    lite" + baseName + "._bean.ejbStore();");

        out.println("    if (lite" + baseName + "." +  "_dirty)");
        out.println("     {");

        out.println("      " + baseName + "Bean bean = lite" + baseName + "._bean;");
        out.println("      PreparedStatement pstmt;");

        for (int i=0;i<tableCount;i++) {
          int keyIndex,nonKeyIndex;
          String argString;

          argString = "";
          if ( tableCount > 1 ) {
            argString = "[" + i + "]";
          }

          out.println("      pstmt = getConnection().prepareStatement(_storeString" + argString + ");");

          tableMap = (TableMap) map._tableMaps.elementAt(i);
          table = tableMap._table;

          keyIndex = 0;
          nonKeyIndex = 0;

          // Placeholders put the SET columns first and the key columns after them. With SET 'NAME
          // = ?, TYPE = ?' and key ID, NAME is bound at 1, TYPE at nonKeyFieldCount 2, and ID at
          // 2+1 = 3.
          for (int j=0;j<entity._fields.size();j++) {
            EntityField entityField;

            entityField = (EntityField) entity._fields.elementAt(j);

            String arg;

            arg = "bean." + entityField._name;

            // Every key field is bound, whatever table its column belongs to, at the positions
            // after that table's SET placeholders.
            if ( entityField._key ) {
              keyIndex += 1;
              generatePreparedStatementParameter(out,"      ",arg,entityField._type,entityField._column._type,nonKeyFieldCount[i]+keyIndex);
            }
            else if ( entityField._column._table._name.equals(table._name) ){
              nonKeyIndex += 1;

              generatePreparedStatementParameter(out,"      ",arg,entityField._type,entityField._column._type,nonKeyIndex);
            }
          }

          {
            Map m;

            m = map;
            while (m != null) {
              // The discriminator's slot is nonKeyFieldCount[i], because it was appended last to
              // the SET clause and counted there.
              if ( m._descriminatorColumn != null && m._descriminatorColumn._table._name.equals(table._name) ) {
                out.println("      pstmt.setString(" + nonKeyFieldCount[i] + ", \"" + map._descriminatorValue + "\");");
              }

              m = m._inheritedMap;
            }
          }
          out.println("      pstmt.executeUpdate();");
          out.println("      pstmt.close();");
        }

        out.println("      lite" + baseName + "._dirty = false;");
        out.println("     }");
      }
      out.println("   }");
      out.println("");

      // Now, the remove method...
      {
        // Runs ejbRemove, deletes the key's row from every table in _tableMaps order, then drops
        // the object from the transaction. Any failure closes the current statement and becomes a
        // RemoveException.
        out.println("  public void remove() throws RemoveException");
        out.println("   {");
        out.println("    Lite" + baseName + " lite" + baseName + " = (Lite" + baseName + ") _ejbObject;");
        out.println("    " + baseName + "Bean bean = lite" + baseName + "._bean;");
        out.println("    PreparedStatement pstmt = null;");
        out.println("    try");
        out.println("     {");

        out.println("      lite" + baseName + "._bean.ejbRemove();");

        for (int i=0;i<tableCount;i++) {
          int index;
          String argString;

          argString = "";
          if ( tableCount > 1 ) {
            argString = "[" + i + "]";
          }

          out.println("      pstmt = getConnection().prepareStatement(_removeString" + argString + ");");
          index = 1;
          for (int j=0;j<entity._fields.size();j++) {
            EntityField entityField;

            entityField = (EntityField) entity._fields.elementAt(j);

            String arg;

            // Each DELETE binds all key fields at positions 1 to k in field order.
            if ( entityField._key ) {
              arg = "bean." + entityField._name;

              generatePreparedStatementParameter(out,"      ",arg,entityField._type,entityField._column._type,index);

              index += 1;
            }
          }

          out.println("      pstmt.executeUpdate();");
          out.println("      pstmt.close();");
        }

        out.println("      removeFromContainer();");

        out.println("     }");
        out.println("    catch (Exception e)");
        out.println("     {");
        out.println("      try");
        out.println("       {");
        out.println("        pstmt.close();");
        out.println("       }");
        out.println("      catch (Exception e2)");
        out.println("       {");
        out.println("       }");
        out.println("      throw new RemoveException(e.toString());");
        out.println("     }");
        out.println("   }");

      }

      // Helper methods required by the raw finder interface. getMergedPreparedStatement inserts
      // the caller's condition at each insertion point, for example 'T1.NAME = ?' right after the
      // generic select's trailing 'WHERE '.
      if ( entity._hasUserFinder ) {
        out.println("");
        out.println("  public PreparedStatement getMergedPreparedStatement(String searchCondition) throws Exception");
        out.println("   {");
        out.println("    StringBuffer sb = new StringBuffer(_genericFindSqlString);");
        out.println("    for(int i = 0; i < _genericFindInsertPoints.length; i++)");
        out.println("     {");
        out.println("      sb.insert(_genericFindInsertPoints[i], searchCondition);");
        out.println("     }");
        out.println("    return getConnection().prepareStatement(sb.toString());");
        out.println("   }");
        out.println("");
        out.println("  public int getMergedWhereCount()");
        out.println("   {");
        out.println("    return _genericFindInsertPoints.length;");
        out.println("   }");
        out.println("");
        out.println("  public String getGenericFindSqlString()");
        out.println("   {");
        out.println("    return _genericFindSqlString;");
        out.println("   }");
        out.println("");
        out.println("  public int[] getGenericFindInsertPoints()");
        out.println("   {");
        out.println("    return _genericFindInsertPoints;");
        out.println("   }");
        out.println("");
        out.println("  public PreparedStatement getPreparedStatement(String sql) throws Exception");
        out.println("   {");
        out.println("    return getConnection().prepareStatement(sql);");
        out.println("   }");
      }

      out.println(" }");
    }
    catch (Exception e) {
      System.out.println(LiteUtil.getMessage(ERR_GENERATION_ERROR,fileName));
      _exitCode = -2;
      if ( _debug != null ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes code that binds arg as parameter index of a variable named pstmt, choosing the setter
   * from the Java field type. Wrapper and object types get a null check that calls setNull with a
   * matching SQL type; primitives are bound directly. A String mapped to a CHAR column first goes
   * through the trim-string converter. An unknown type prints a message and throws
   * UnsupportedOperationException, which the calling writer's catch turns into a generation error.
   */
  public void generatePreparedStatementParameter(PrintStream out, String indent, String arg, String fieldType, String columnType, int index) throws UnsupportedOperationException {
    // columnType may be null, for example for finder arguments. Putting the constant first in the
    // equals call keeps that from failing.
    if ( "CHAR".equals(columnType) && fieldType.equals("java.lang.String") ) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.VARCHAR);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setString(" + index + ", (String) com.ibm.vap.converters.VapTrimStringConverter.singleton().dataFrom(" + arg + "));");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.String") ) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.VARCHAR);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setString(" + index + ", " + arg + ");");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Integer")) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.INTEGER);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setInt(" + index + ", " + arg + ".intValue());");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Short")) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.SMALLINT);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setShort(" + index + ", " + arg + ".shortValue());");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Float")) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.FLOAT);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setFloat(" + index + ", " + arg + ".floatValue());");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.math.BigDecimal") ) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.DECIMAL);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setBigDecimal(" + index + ", " + arg + ");");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Double")) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.DOUBLE);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setDouble(" + index + ", " + arg + ".doubleValue());");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.sql.Date")) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.DATE);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setDate(" + index + ", " + arg + ");");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.sql.Time")) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.TIME);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setTime(" + index + ", " + arg + ");");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.sql.Timestamp")) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.TIMESTAMP);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setTimestamp(" + index + ", " + arg + ");");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Character") ) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.CHAR);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setString(" + index + ", " + arg + ".toString());");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Boolean") ) {
      // Boolean and Byte nulls are both written as SMALLINT.
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.SMALLINT);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setBoolean(" + index + ", " + arg + ".booleanValue());");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Byte") ) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.SMALLINT);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setByte(" + index + ", " + arg + ".byteValue());");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Long") ) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.BIGINT);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setLong(" + index + ", " + arg + ".longValue());");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.util.Hashtable") ) {
      // A Hashtable is turned into bytes by the binary-stream converter and bound as a stream of
      // that length.
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.BLOB);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  Object objectTemp = com.ibm.vap.converters.streams.VapBinaryStreamToSerializableObjectConverter.singleton().dataFrom(" + arg + ");");
      out.println(indent + "  pstmt.setBinaryStream(" + index + ", new java.io.ByteArrayInputStream((byte[]) objectTemp), ((byte[]) objectTemp).length);");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.util.Calendar") ) {
      out.println(indent + "if (" + arg + " == null)");
      out.println(indent + " {");
      out.println(indent + "  pstmt.setNull(" + index + ", Types.TIMESTAMP);");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  Object objectTemp = com.ibm.vap.converters.VapTimestampToCalendarConverter.singleton().dataFrom(" + arg + ");");
      out.println(indent + "  pstmt.setTimestamp(" + index + ", (java.sql.Timestamp)objectTemp);");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("int") ) {
      out.println(indent + "pstmt.setInt(" + index + ", " + arg + ");");
    }
    else if ( fieldType.equals("long") ) {
      out.println(indent + "pstmt.setLong(" + index + ", " + arg + ");");
    }
    else if ( fieldType.equals("short") ) {
      out.println(indent + "pstmt.setShort(" + index + ", " + arg + ");");
    }
    else if ( fieldType.equals("float") ) {
      out.println(indent + "pstmt.setFloat(" + index + ", " + arg + ");");
    }
    else if ( fieldType.equals("double") ) {
      out.println(indent + "pstmt.setDouble(" + index + ", " + arg + ");");
    }
    else if ( fieldType.equals("char") ) {
      // A char is bound as a one-character string.
      out.println(indent + "pstmt.setString(" + index + ", String.valueOf(" + arg + "));");
    }
    else if ( fieldType.equals("boolean")) {
      out.println(indent + "pstmt.setBoolean(" + index + ", " + arg + ");");
    }
    else if ( fieldType.equals("byte")) {
      out.println(indent + "pstmt.setByte(" + index + ", " + arg + ");");
    }
    else if ( fieldType.equals("byte[]")) {
      out.println(indent + "pstmt.setBytes(" + index + ", " + arg + ");");
    }
    else {
      System.out.println(LiteUtil.getMessage(ERR_TYPE_NOT_SUPPORTED,fieldType));
      throw new UnsupportedOperationException("Error: unsupported type: " + fieldType);
    }
  }

  /**
   * Writes code that assigns column index of a variable named resultSet to arg, mirroring the
   * binder's type cases. Wrapper numeric and Boolean types read the primitive and then set null
   * when wasNull is true, because getInt and similar getters return 0 or false for SQL NULL.
   */
  public void generateResultSetRetrieval(PrintStream out, String indent, String arg, String fieldType,String columnType, int index) throws UnsupportedOperationException {
    if ( "CHAR".equals(columnType) && fieldType.equals("java.lang.String") ) {
      out.println(indent + arg + " = (String) com.ibm.vap.converters.VapTrimStringConverter.singleton().objectFrom(resultSet.getString(" + index + "));");
    }
    else if ( fieldType.equals("java.lang.String") ) {
      out.println(indent + arg + " = resultSet.getString(" + index + ");");
    }
    else if ( fieldType.equals("java.lang.Integer")) {
      out.println(indent + arg + " = new Integer(resultSet.getInt(" + index + "));");
      out.println(indent + "if (resultSet.wasNull())");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = null;");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Short")) {
      out.println(indent + arg + " = new Short(resultSet.getShort(" + index + "));");
      out.println(indent + "if (resultSet.wasNull())");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = null;");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Float")) {
      out.println(indent + arg + " = new Float(resultSet.getFloat(" + index + "));");
      out.println(indent + "if (resultSet.wasNull())");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = null;");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.math.BigDecimal") ) {
      // Object getters such as getBigDecimal already return null for SQL NULL.
      out.println(indent + arg + " = resultSet.getBigDecimal(" + index + ");");
    }
    else if ( fieldType.equals("java.lang.Double")) {
      out.println(indent + arg + " = new Double(resultSet.getDouble(" + index + "));");
      out.println(indent + "if (resultSet.wasNull())");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = null;");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.sql.Date")) {
      out.println(indent + arg + " = resultSet.getDate(" + index + ");");
    }
    else if ( fieldType.equals("java.sql.Time")) {
      out.println(indent + arg + " = resultSet.getTime(" + index + ");");
    }
    else if ( fieldType.equals("java.sql.Timestamp")) {
      out.println(indent + arg + " = resultSet.getTimestamp(" + index + ");");
    }
    else if ( fieldType.equals("java.lang.Character") ) {
      // The temporary is suffixed with the column index, so several Character fields in one
      // generated method do not declare the same local twice. A null or empty string yields null.
      out.println(indent + "String tempVal" + index + " = resultSet.getString(" + index + ");");
      out.println(indent + "if (tempVal" + index + " == null || tempVal" + index + ".length() == 0)");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = null;");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = new Character(tempVal" + index + ".charAt(0));");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Boolean") ) {
      out.println(indent + arg + " = new Boolean(resultSet.getBoolean(" + index + "));");
      out.println(indent + "if (resultSet.wasNull())");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = null;");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Byte") ) {
      out.println(indent + arg + " = new Byte(resultSet.getByte(" + index + "));");
      out.println(indent + "if (resultSet.wasNull())");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = null;");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.lang.Long") ) {
      out.println(indent + arg + " = new Long(resultSet.getLong(" + index + "));");
      out.println(indent + "if (resultSet.wasNull())");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = null;");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("java.util.Hashtable") ) {
      out.println(indent + arg + " = (java.util.Hashtable) com.ibm.vap.converters.streams.VapBinaryStreamToSerializableObjectConverter.singleton().objectFrom(resultSet.getBlob(" + index + "));");
    }
    else if ( fieldType.equals("java.util.Calendar") ) {
      out.println(indent + arg + " = (java.util.Calendar) com.ibm.vap.converters.VapTimestampToCalendarConverter.singleton().objectFrom(resultSet.getTimestamp(" + index + "));");
    }
    else if ( fieldType.equals("int") ) {
      out.println(indent + arg + " = resultSet.getInt(" + index + ");");
    }
    else if ( fieldType.equals("long") ) {
      out.println(indent + arg + " = resultSet.getLong(" + index + ");");
    }
    else if ( fieldType.equals("short") ) {
      out.println(indent + arg + " = resultSet.getShort(" + index + ");");
    }
    else if ( fieldType.equals("float") ) {
      out.println(indent + arg + " = resultSet.getFloat(" + index + ");");
    }
    else if ( fieldType.equals("double") ) {
      out.println(indent + arg + " = resultSet.getDouble(" + index + ");");
    }
    else if ( fieldType.equals("char") ) {
      // A null or empty string gives the zero character; otherwise the first character is used.
      out.println(indent + "String tempVal" + index + " = resultSet.getString(" + index + ");");
      out.println(indent + "if (tempVal" + index + " == null || tempVal" + index + ".length() == 0)");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = '\\0';");
      out.println(indent + " }");
      out.println(indent + "else");
      out.println(indent + " {");
      out.println(indent + "  " + arg + " = tempVal" + index + ".charAt(0);");
      out.println(indent + " }");
    }
    else if ( fieldType.equals("boolean")) {
      out.println(indent + arg + " = resultSet.getBoolean(" + index + ");");
    }
    else if ( fieldType.equals("byte")) {
      out.println(indent + arg + " = resultSet.getByte(" + index + ");");
    }
    else if ( fieldType.equals("byte[]")) {
      out.println(indent + arg + " = resultSet.getBytes(" + index + ");");
    }
    else {
      System.out.println(LiteUtil.getMessage(ERR_TYPE_NOT_SUPPORTED,fieldType));
      throw new UnsupportedOperationException("Error: unsupported type: " + fieldType);
    }
  }

   /**
    * Returns the trimmed text of the first descendant element with the given tag, or null when
    * there is none. The element must have a child node: for an empty element, getFirstChild
    * returns null and the call throws NullPointerException.
    */
   public static String getChildValue(Element element, String name) {
     NodeList nodeList;
     String value;

     value = null;

     nodeList = element.getElementsByTagName(name);
     if ( nodeList != null && nodeList.getLength() > 0 ) {
       Node node;

       node = nodeList.item(0);
       value = node.getFirstChild().getNodeValue().trim();
     }

    return(value);
  }

  /**
   * Class.getName gives JVM forms such as '[I' for arrays, which are not valid in source code. So
   * one array level is rewritten as the component name plus '[]': int[] gives 'int[]' and String[]
   * gives 'java.lang.String[]'. Only one level is handled, so int[][] gives '[I[]'.
   */
  public static String convertClassToTypeString(Class c) {
    String typeString;

    if ( c.isArray() ) {
      typeString = c.getComponentType().getName() + "[]";
    }
    else {
      typeString = c.getName();
    }

    return(typeString);
  }

  /**
   * getMethods can return the same signature more than once when several superinterfaces declare
   * it, and the writers would then emit that method twice. Later copies with an equal name and
   * equal parameter type names are set to null in the given array, which is modified in place. The
   * survivors are then compacted in order, so [a(int), b(), a(int)] gives [a(int), b()]. With no
   * duplicates, the same array is returned.
   */
  public static Method[] removeDuplicateMethods(Method[] methods) {
    Method[] newMethods;
    int removeCount;

    removeCount = 0;
    for (int i = 0;i < methods.length;i++) {
      Method method;

      method = methods[i];

      if ( method == null ) {
        continue;
      }

      String name;
      Class[] parameterTypes;

      name = method.getName();
      parameterTypes = method.getParameterTypes();

      for (int j = i + 1;j < methods.length;j++) {
        Method m;

        m = methods[j];

        if ( m == null ) {
          continue;
        }

        if ( name.equals(m.getName()) ) {
          Class[] pt;

          pt = m.getParameterTypes();

          if ( pt.length == parameterTypes.length ) { // Same parameter count...
            boolean parametersMatch;

            parametersMatch = true;
            for (int k = 0;k < parameterTypes.length;k++) {
              if ( !parameterTypes[k].getName().equals(pt[k].getName()) ) {
                parametersMatch = false;
                break;
              }
            }

            if ( parametersMatch ) {
              methods[j] = null;

              removeCount += 1;
            }
          }
        }
      }
    }

    if ( removeCount == 0 ) {
      newMethods = methods;
    }
    else {
      newMethods = new Method[methods.length - removeCount];

      int newIndex;
      newIndex = 0;
      for (int i=0;i<methods.length;i++) {
        if ( methods[i] != null ) {
          newMethods[newIndex] = methods[i];
          newIndex += 1;
        }
      }
    }

    return(newMethods);
  }

  /**
   * Wraps a table or column name that exactly and case-sensitively equals one of these reserved
   * words in double quotes, each preceded by a backslash. The backslashes are needed because names
   * end up inside Java string literals in the generated code.
   */
  public static String quoteKeyWord(String string) {
    String s;

    s = string;

    if ( "ACTION".equals(string) || "CATALOG".equals(string) || "COUNT".equals(string) || "DAY".equals(string) || "DOMAIN".equals(string) || "LANGUAGE".equals(string) || "MONTH".equals(string) || "TIME".equals(string) || "USAGE".equals(string) ) {
      s = "\\\"" + string + "\\\"";
    }

    return(s);
  }

  /**
   * Replaces every '!=' with '<>', so 'a!=1 AND b!=2' becomes 'a<>1 AND b<>2'. The search resumes
   * two characters past each replacement, which is the length of '<>'.
   */
  public static String adjustOperators(String clause) {
    String adjustedClause;
    int index;

    adjustedClause = clause;

    // Replace != with <>
    for (index = adjustedClause.indexOf("!=");index != -1;index += 2,index = adjustedClause.indexOf("!=",index)) {
      adjustedClause = adjustedClause.substring(0,index) + "<>" + adjustedClause.substring(index+2);
    }

    return(adjustedClause);
  }

  /**
   * Applies the single-keyword quoting for each reserved word in turn. The flag selects
   * backslash-escaped quotes for clauses that will sit inside a generated Java string literal.
   */
  public static String quoteAllKeyWords(String clause, boolean useTwoBackSlashes) {
    String adjustedClause;

    // The WHERE clause might contain reserved words.
    adjustedClause = clause;

    adjustedClause = quoteKeyWord(adjustedClause,"ACTION",useTwoBackSlashes);
    adjustedClause = quoteKeyWord(adjustedClause,"CATALOG",useTwoBackSlashes);
    adjustedClause = quoteKeyWord(adjustedClause,"COUNT",useTwoBackSlashes);
    adjustedClause = quoteKeyWord(adjustedClause,"DAY",useTwoBackSlashes);
    adjustedClause = quoteKeyWord(adjustedClause,"DOMAIN",useTwoBackSlashes);
    adjustedClause = quoteKeyWord(adjustedClause,"LANGUAGE",useTwoBackSlashes);
    adjustedClause = quoteKeyWord(adjustedClause,"MONTH",useTwoBackSlashes);
    adjustedClause = quoteKeyWord(adjustedClause,"TIME",useTwoBackSlashes);
    adjustedClause = quoteKeyWord(adjustedClause,"USAGE",useTwoBackSlashes);

    return(adjustedClause);
  }

  /**
   * Characters that may bound a keyword. A keyword next to any other character, such as a letter,
   * is part of a longer name and is left alone.
   */
  public static String SEPARATORS = " .,=)(";
  /**
   * Finds keyWord case-insensitively and quotes each whole-word occurrence outside single-quoted
   * literals, writing it in upper case. With the flag, the quotes are backslash-escaped and the
   * text grows by 4 characters. Without it, plain quotes add 2, and COUNT is left unquoted. For
   * example, in 'day = ? AND today = ?' the first day is quoted, but the DAY inside today is
   * skipped because the character before it is a letter.
   */
  public static String quoteKeyWord(String clause, String keyWord, boolean useTwoBackSlashes) {
    String adjustedClause;
    int index;

    adjustedClause = clause;

    index = adjustedClause.toUpperCase().indexOf(keyWord);
    while (index != -1) {
      if ( !isQuoted(adjustedClause,index) ) {
        if ( isSeparator(adjustedClause,index-1) ) {
          if ( isSeparator(adjustedClause,index+keyWord.length()) ) {
            if ( useTwoBackSlashes ) {
              adjustedClause = adjustedClause.substring(0,index) + "\\\"" + keyWord + "\\\"" + adjustedClause.substring(index+keyWord.length());
              index += 4;
            }
            else {
              if ( !keyWord.equals("COUNT") ) {
                adjustedClause = adjustedClause.substring(0,index) + "\"" + keyWord + "\"" + adjustedClause.substring(index+keyWord.length());
                index += 2;
              }
            }
          }
        }
      }

      // Skips past the keyword and any quotes just added before searching again, so the same
      // occurrence is never processed twice.
      index += keyWord.length();

      index = adjustedClause.toUpperCase().indexOf(keyWord,index);
    }

    return(adjustedClause);
  }
  
  /**
   * Quotes reserved words, then rewrites != as <>. Finder calls this with the flag set, because
   * its where clause is embedded in a generated string literal.
   */
  public static String adjustForCloudscape(String sql,boolean useTwoBackSlashes) {
    String adjustedSql;

    // Quote all key words.
    adjustedSql = quoteAllKeyWords(sql,useTwoBackSlashes);
    
    adjustedSql = adjustOperators(adjustedSql);
    
    return(adjustedSql);
  }
  
  /**
   * Positions before the start or past the end count as separators, so a keyword at either end of
   * the clause still matches.
   */
  public static boolean isSeparator(String clause,int index) {
    boolean isSeparator;
    char c;

    if ( index < 0 || index >= clause.length() ) {
      isSeparator = true;
    }
    else {
      c = clause.charAt(index);

      isSeparator = SEPARATORS.indexOf(c) != -1;
    }

    return(isSeparator);
  }

  /**
   * Counts single quotes from the start through index; an odd count means index is inside a
   * literal. In "'DAY' AND DAY", the first DAY at index 1 is quoted and the second at index 10 is
   * not.
   */
  public static boolean isQuoted(String clause,int index) {
    int i;
    boolean quoted;

    quoted = false;

    for (i=0;i<=index;i++) {
      char c;

      c = clause.charAt(i);

      if ( c == '\'' ) {
        quoted = !quoted;
      }
    }

    return(quoted);
  }

  /**
   * Fields shared by entity and session beans, read from an entity or session element of
   * ejb-jar.xml. The constructor loads the home, remote and bean classes by name to collect their
   * public methods; a class that fails to load leaves its array null. Package and base names are
   * split from the remote interface name at the last dot, so 'com.x.Order' gives 'com.x' and
   * 'Order'. That name must therefore contain a dot.
   */
  public static class EJB {
    /**
     * The element's id attribute, which binding, extension and mapping hrefs refer to after '#'.
     */
    public String _id;
    public String _ejbName;
    public String _jndiName;
    public String _homeInterface;
    public String _remoteInterface;
    public String _ejbClass;
    public boolean _isEntity;
    public Method[] _homeMethods;
    public Method[] _remoteMethods;
    public Method[] _beanMethods;
    public String _baseName;
    public String _packageName;
    /**
     * Names of the methods marked RequiresNew, filled in by loadDescriptor.
     */
    public Vector _newTransactionMethods;

    public EJB(Element element) {
      _newTransactionMethods = new Vector();

      _id = element.getAttribute("id");
      _ejbName = getChildValue(element,"ejb-name");
      _homeInterface = getChildValue(element,"home");
      _remoteInterface = getChildValue(element,"remote");
      _ejbClass = getChildValue(element,"ejb-class");

      try {
        // The classes must be on the generator's own classpath. Load failures are silent here and
        // show up later, when the writers use the arrays.
        _homeMethods = removeDuplicateMethods(Class.forName(_homeInterface).getMethods());
      }
      catch (Exception e) {
      }
      
      try {
        _remoteMethods = removeDuplicateMethods(Class.forName(_remoteInterface).getMethods());
      }
      catch (Exception e) {
      }
      
      try {
        _beanMethods = removeDuplicateMethods(Class.forName(_ejbClass).getMethods());
      }
      catch (Exception e) {
      }

      _packageName = _remoteInterface.substring(0,_remoteInterface.lastIndexOf("."));
      _baseName = _remoteInterface.substring(_remoteInterface.lastIndexOf(".")+1);
    }
  }

  /**
   * An entity bean with its CMP fields, finder descriptors, read-only methods and table mapping.
   * The constructor marks which fields are keys and reads each field's Java type from the bean
   * class's public field of the same name. setMap and resolveFinders complete the entity after the
   * mapping file is read.
   */
  public static final class Entity extends EJB {
    public Vector _fields;
    public Vector _finders;
    public Vector _readOnlyMethods;
    public Map _map;
    /**
     * True when some finder needs the bean's own finder object: either a descriptor without SQL or
     * EJB-QL, or a find method with no descriptor.
     */
    public boolean _hasUserFinder;
    public String _persistenceType;
    public String _primaryKeyClass;
    /**
     * Name of the single CMP field that is the whole key. It is null for a compound key class.
     */
    public String _primaryKeyField;
    public String _reentrant;

    public Entity(Element element) {
      super(element);
      
      _isEntity = true;

      _fields = new Vector();

      _finders = new Vector();
      _readOnlyMethods = new Vector();

      _persistenceType = getChildValue(element,"persistence-type");
      _primaryKeyClass = getChildValue(element,"prim-key-class");
      _primaryKeyField = getChildValue(element,"primkey-field");
      _reentrant = getChildValue(element,"reentrant");

      // Get the primary key class declared fields...
      Class primaryKeyClass = null;

      try {
        primaryKeyClass = Class.forName(_primaryKeyClass);
      } catch (Exception e) {
        System.out.println(LiteUtil.getMessage(ERR_CLASS_NOT_LOADED,_primaryKeyClass));
      }

      Class ejbClass = null;

      try {
        ejbClass = Class.forName(_ejbClass);
      } catch (Exception e) {
        System.out.println(LiteUtil.getMessage(ERR_CLASS_NOT_LOADED,_ejbClass));
      }


      NodeList nodeList;

      nodeList = element.getElementsByTagName("cmp-field");
      if ( nodeList != null ) {
        EntityField field;
        Element fieldElement;

        for (int i=0;i<nodeList.getLength();i++) {
          fieldElement = (Element) nodeList.item(i);

          field = new EntityField(fieldElement);
          _fields.addElement(field);

          // With a compound key, a field is a key field when the key class has a public field of
          // the same name. If the key class failed to load, getField on null throws and is caught,
          // so no field becomes a key.
          if ( _primaryKeyField == null ) {
            try {
              primaryKeyClass.getField(field._name);

              // Found one
              field._key = true;
            } catch (Exception e) {
            }
          }
          else {
            // With a primkey-field, only the field with exactly that name is a key.
            if ( field._name.equals(_primaryKeyField) ) {
              field._key = true;
            }
          }

          try {
            Field beanField;
            // The field's type string is what the binding and retrieval writers switch on. If the
            // bean class did not load, or has no public field of that name, _type stays null after
            // the message.
            beanField = ejbClass.getField(field._name);

            // Found one
            field._type = convertClassToTypeString(beanField.getType());
           } catch (Exception e) {
             System.out.println(LiteUtil.getMessage(ERR_CMP_FIELD_NOT_FOUND,field._name,_ejbClass));
          }
        }
      }
    }

    /**
     * Stores the map and resolves each CMP field to a Column. The field is looked up by name in
     * this map's field mappings, then in each ancestor's. The mapped column id is searched only
     * among this map's own tables. A field found in no map of the chain, or whose column id
     * matches nothing, is reported and keeps a null column, which generateContainerObjectClass
     * later rejects.
     */
    public void setMap(Map map) {
      int i;

      _map = map;

      for (i=0;i<_fields.size();i++) {
        EntityField entityField;
        boolean found;

        // The walk restarts at this entity's own map for every field.
        map = _map;

        entityField = (EntityField) _fields.elementAt(i);

        found = false;
        while (!found&&map != null) {
          int j;

          j=0;
          while (j<map._fieldMaps.size()) {
            FieldMap fieldMap;

            fieldMap = (FieldMap) map._fieldMaps.elementAt(j);

            // Field mappings are compared by field name, so an ancestor's mapping of a field with
            // the same name also serves the subtype.
            if ( entityField._name.equals(fieldMap._entityField._name) ) {
              boolean columnFound;

              columnFound = false;
              for (int k=0;k<_map._tableMaps.size()&&!columnFound;k++) {
                TableMap tableMap;
                Table table;

                tableMap = (TableMap) _map._tableMaps.elementAt(k);

                table = tableMap._table;
                for (int l=0;l<table._columns.size();l++) {
                  Column column;

                  column = (Column) table._columns.elementAt(l);

                  if ( column._id.equals(fieldMap._columnId) ) {
                    entityField._column = column;
                    columnFound = true;
                    break;
                  }
                }
              }

              if ( !columnFound ) {
                System.out.println(LiteUtil.getMessage(ERR_COLUMN_NOT_FOUND,fieldMap._columnId));
              }

              found = true;
              break;
            }

            j+=1;
          }

          map = map._inheritedMap;
        }

        if ( !found ) {
          System.out.println(LiteUtil.getMessage(ERR_FIELD_MAP_NOT_FOUND,entityField._id));
        }
      }
    }

    /**
     * Attaches each home find method except findByPrimaryKey to its finder descriptor, matching by
     * name and exact parameter list. It adds a bare Finder for find methods that have no
     * descriptor. It then turns EJB-QL finders without a where clause into SQL where clauses using
     * the mapped column names.
     */
    public void resolveFinders() {
      for (int i=0;i<_homeMethods.length;i++) {
        String name;
        Class[] parms;
        Method homeMethod;

        homeMethod = _homeMethods[i];

        name = homeMethod.getName();
        parms = homeMethod.getParameterTypes();

        if ( name.equals("findByPrimaryKey") ) {
          continue;
        }

        if ( name.startsWith("find") ) {
          boolean found;

          // Look for the matching finder descriptor.
          found = false;
          for (int j=0;j<_finders.size();j++) {
            Finder finder;

            finder = (Finder) _finders.elementAt(j);

            if ( finder._name.equals(name) ) {
              // Check the parameter types
              if ( parms.length != finder._parms.size() ) {
                continue;
              }

              found = true;
              for (int k=0;k<finder._parms.size();k++) {
                String parm = "";
                // Need to get the full declared name
                Class parmClass = parms[k];
                // Builds the declared type name from the outer array inward. For int[][], it gives
                // '[]', then '[][]', then 'int[][]', the same form Finder builds from the
                // descriptor's parms attribute.
                while (parmClass != null) {
                  if ( parmClass.isArray() ) {
                    parm += "[]";
                  }
                  else {
                    parm = parmClass.getName() + parm;
                  }
                  parmClass = parmClass.getComponentType();
                }

                parmClass = parms[k];
                parmClass.getName();
                if ( !parm.equals((String) finder._parms.elementAt(k))) {
                  found = false;
                  break;
                }
              }

              if ( found ) {
                finder._homeMethod = homeMethod;
                break;
              }
            }
          }

          if ( !found ) {
            // With no descriptor, the bean's own finder object must supply the statement, so the
            // entity gets the user-finder support code.
            _finders.addElement(new Finder(homeMethod));
            _hasUserFinder = true;
          }
        }
      }

      // Resolve any finders that have ejb ql that were not converted automatically.
      for (int i=0;i<_finders.size();i++) {
        Finder finder;

        finder = (Finder) _finders.elementAt(i);

        if ( finder._ejbqlQueryString != null && finder._whereClause == null ) {
          StringTokenizer st;
          String token;

          // Tokens before WHERE are skipped. A query without WHERE matches every row through the
          // clause '1=1'.
          st = new StringTokenizer(finder._ejbqlQueryString);
          token = null;
          while (st.hasMoreTokens()) {
            token = st.nextToken();

            if ( "WHERE".equals(token.toUpperCase())) {
              break;
            }
            token = null;
          }

          if ( token == null ) {
            finder._whereClause = "1=1";
          }
          else {
            // After WHERE, each token is copied with single spaces between. Parameters such as
            // '?1' become '?', and path expressions drop the variable and map to the field's
            // column. So 'WHERE o.name = ?1 AND o.qty > ?2', with columns NAME and QTY, gives
            // 'NAME = ? AND QTY > ?'.
            while (st.hasMoreTokens()) {
              token = st.nextToken();

              if ( token.startsWith("?") ) {
                token = "?";
              }
              else if ( token.indexOf('.') != -1 ) {
                token = token.substring(token.indexOf('.')+1);
                for (int j=0;j<_fields.size();j++) {
                  EntityField field;

                  field = (EntityField) _fields.elementAt(j);

                  if (token.equals(field._name) ) {
                    if ( field._column == null ) {
                      System.out.println(LiteUtil.getMessage(ERR_COLUMN_NOT_FOUND,field._name));
                    }
                    else {
                      token = field._column._name;
                    }
                    break;
                  }
                }
              }

              if ( finder._whereClause == null ) {
                finder._whereClause = token;
              }
              else {
                finder._whereClause += " " + token;
              }
            }
          }
        }
      }
    }
  }

  /**
   * A session bean. It adds only the session-type value to the shared fields.
   */
  public static final class Session extends EJB {
    public String _sessionType;

    public Session(Element element) {
      super(element);

      _sessionType = getChildValue(element,"session-type");
    }
  }

  /**
   * One CMP field. _id comes from the cmp-field element and is what mapping hrefs point to. _key
   * and _type are set by the Entity constructor, and _column by setMap.
   */
  public static final class EntityField {
    public String _id;
    public String _name;
    public boolean _key;

    public Column _column;
    public String _type;

    public EntityField(Element element) {
      _id = element.getAttribute("id");
      _name = getChildValue(element,"field-name");
    }
  }

  /**
   * A finder method. It is either read from a finderDescriptors element of the extension file, or
   * made from a home find method that has no descriptor, in which case it has no SQL and no
   * parameters.
   */
  public static final class Finder {
    public String _name;
    public String _whereClause; // Used to construct the query
    public String _ejbqlQueryString; // Used to resolve the query
    /**
     * Declared parameter type names, such as 'int[]' or 'java.lang.String'.
     */
    public Vector _parms;

    /**
     * Id of the owning bean: the text after '#' in the enterpriseBean href.
     */
    public String _ejbId;

    /**
     * The home method this finder serves, set by resolveFinders. If it stays null, the finder is
     * left out of the generated code.
     */
    public Method _homeMethod;

    public Finder(Method homeMethod) {
      _parms = new Vector();

      _homeMethod = homeMethod;
      _name = homeMethod.getName();
    }

    public Finder(Element element) {
      NodeList nodeList;
      Element finderMethodElementsElement,enterpriseBeanElement;
      String parms,token;

      _parms = new java.util.Vector();

      _whereClause = element.getAttribute("whereClause");
      // DOM getAttribute returns '' for a missing attribute, so empty strings are folded to null
      // and later checks only need to test for null.
      if ( _whereClause != null && _whereClause.length() == 0 ) {
        _whereClause = null;
      }

      _ejbqlQueryString = element.getAttribute("ejbqlQueryString");
      if ( _ejbqlQueryString != null && _ejbqlQueryString.length() == 0 ) {
        _ejbqlQueryString = null;
      }

      String selectStatement;

      selectStatement = element.getAttribute("selectStatement");

      // Without a where clause, the text after the first ' WHERE ' of a full select statement is
      // used.
      if ( _whereClause == null && selectStatement != null && selectStatement.length() > 0 ) {
        _whereClause = selectStatement.substring(selectStatement.indexOf(" WHERE ") + " WHERE ".length());
      }

      if ( _whereClause != null ) {
        // Adjusted with escaped quotes, because this clause is pasted into a Java string literal
        // in the generated finder.
        _whereClause = adjustForCloudscape(_whereClause,true);
      }

      nodeList = element.getElementsByTagName("finderMethodElements");
      finderMethodElementsElement = (Element) nodeList.item(0);

      _name = finderMethodElementsElement.getAttribute("name");

      parms = finderMethodElementsElement.getAttribute("parms");
      // Parameter names are separated by spaces, and an array suffix may stand as its own token.
      // So 'int [] java.lang.String' gives 'int[]' and 'java.lang.String'.
      if ( parms.length() > 0 ) {
        StringTokenizer st;

        st = new StringTokenizer(parms);
        while (st.hasMoreTokens()) {
          token = st.nextToken();

          if ( token.equals("[]") ) {
            _parms.setElementAt((String) _parms.lastElement() + token, _parms.size()-1);
          }
          else {
            _parms.addElement(token);
          }
        }
      }

      // Only the first enterpriseBean under the method element decides the owning bean.
      nodeList = finderMethodElementsElement.getElementsByTagName("enterpriseBean");
      enterpriseBeanElement = (Element) nodeList.item(0);

      String href;
      href = enterpriseBeanElement.getAttribute("href");

      _ejbId = href.substring(href.lastIndexOf("#") + 1);
    }
  }

  /**
   * A method named in an accessIntents element. generateRemoteClass matches it by name alone when
   * deciding whether a call marks the entity dirty.
   */
  public static final class ReadOnlyMethod {
    public String _name;
    public String _ejbId;
    public Vector _parms;

    public ReadOnlyMethod(Element element) {
      NodeList nodeList;
      Element methodElementsElement,enterpriseBeanElement;
      String parms,token;

      _parms = new Vector();

      nodeList = element.getElementsByTagName("methodElements");
      methodElementsElement = (Element) nodeList.item(0);

      _name = methodElementsElement.getAttribute("name");

      parms = methodElementsElement.getAttribute("parms");
      if ( parms.length() > 0 ) {
        StringTokenizer st;

        st = new StringTokenizer(parms);
        while (st.hasMoreTokens()) {
          token = st.nextToken();

          if ( token.equals("[]") ) {
            _parms.setElementAt((String) _parms.lastElement() + token, _parms.size()-1);
          }
          else {
            _parms.addElement(token);
          }
        }
      }

      nodeList = methodElementsElement.getElementsByTagName("enterpriseBean");
      enterpriseBeanElement = (Element) nodeList.item(0);

      String href;
      href = enterpriseBeanElement.getAttribute("href");

      _ejbId = href.substring(href.lastIndexOf("#") + 1);
    }
  }

  /**
   * The mapping of one entity to its tables, read from an EJB-to-table mapper element. It holds
   * the tables the entity spans, its field-to-column mappings, its inheritance strategy ids and
   * its discriminator. loadDescriptor links maps into an inheritance tree through _inheritedMap
   * and _children, and ties each map to its Entity.
   */
  public static final class Map {
    String _ejbId;
    Entity _entity;
    /**
     * Tables sorted by name. This order sets the T1, T2 aliases and the index of each per-table
     * SQL constant.
     */
    Vector _tableMaps;
    Vector _fieldMaps;
    String _strategyId;
    String _inheritedStrategyId;
    String _descriminatorValue;
    String _descriminatorMember;
    Column _descriminatorColumn;
    Map _inheritedMap;
    Vector _children;
    /**
     * The same tables in the order the mapping file lists them. Rows are inserted in this order.
     */
    Vector _createTableMaps;

    public Map(Element element, Vector tables, Entity[] entities) {
      NodeList nodeList;
      Element helperElement;

      _createTableMaps = new Vector();
      _tableMaps = new Vector();
      _fieldMaps = new Vector();
      _children = new Vector();

      // Only direct children are examined here, so the tables and entity references of nested
      // mappings are not collected.
      nodeList = element.getChildNodes();
      for (int i=0;i<nodeList.getLength();i++) {
        int j;
        boolean found;
        Node node;

        node = nodeList.item(i);
        if ( node.getNodeType() != Node.ELEMENT_NODE ) {
          continue;
        }

        Element e = (Element) node;

        String typeString = e.getAttribute("xmi:type");

        if ( "RDBSchema:RDBTable".equals(typeString) ) {
          Table table;
          String tableId;

          tableId = e.getAttribute("href");

          // Walk the tables and match up...
          found = false;
          for (j=0;j<tables.size();j++) {
            table = (Table) tables.elementAt(j);

            if ( table._id.equals(tableId) ) {
              int index;
              TableMap tableMap;

              // Find the correct index to use to keep sorted by table name.
              index = 0;

              // An insertion sort by name; equal names go after earlier ones. Adding ORDERS, then
              // ADDRESSES, then LINES gives ADDRESSES, LINES, ORDERS.
              while (index < _tableMaps.size() && table._name.compareTo(((TableMap) _tableMaps.get(index))._table._name) >= 0) {
                index += 1;
              }

              tableMap = new TableMap(table);

              _tableMaps.insertElementAt(tableMap,index);

              _createTableMaps.add(tableMap);

              found = true;
              break;
            }
          }

          if ( !found ) {
            System.out.println(LiteUtil.getMessage(ERR_TABLE_NOT_FOUND,tableId));
          }
        }
        else if ( "ejb:ContainerManagedEntity".equals(typeString) ) {
          // A second entity reference in the same mapper is reported and ignored, so the first one
          // wins.
          if ( _ejbId == null ) {
            String href;

            href = e.getAttribute("href");

            _ejbId = href.substring(href.lastIndexOf("#") + 1);
          }
          else {
            System.out.println(LiteUtil.getMessage(ERR_DUPLICATE_EJB_FOUND,_ejbId));
          }
        }
      }

      // getElementsByTagName returns all descendants, so field mappings at any depth are
      // collected.
      nodeList = element.getElementsByTagName("nested");
      for (int i=0;i<nodeList.getLength();i++) {
        _fieldMaps.addElement(new FieldMap((Element) nodeList.item(i),entities));
      }

      nodeList = element.getElementsByTagName("helper");
      // The mapper must contain a helper element. With none, item(0) is null and the next line
      // throws NullPointerException.
      helperElement = (Element) nodeList.item(0);

      _strategyId = helperElement.getAttribute("xmi:id");
      _inheritedStrategyId = helperElement.getAttribute("inheritedStrategy");

      _descriminatorValue = getChildValue(helperElement,"discriminatorValues");
      // A value written between single quotes, such as 'B', is stored without them, because the
      // writers add their own quotes in SQL and Java literals.
      if ( _descriminatorValue != null && _descriminatorValue.length() >= 2 && _descriminatorValue.charAt(0) == '\'' && _descriminatorValue.charAt(_descriminatorValue.length()-1) == '\'' ) {
        _descriminatorValue = _descriminatorValue.substring(1,_descriminatorValue.length()-1);
      }

      nodeList = element.getElementsByTagName("discriminatorMembers");
      if ( nodeList.getLength() > 0 ) {
        helperElement = (Element) nodeList.item(0);
        _descriminatorMember = helperElement.getAttribute("href");

        // Walk tables.
        for (int i=0;i<tables.size()&&_descriminatorColumn==null;i++) {
          Table table;
          table = (Table) tables.elementAt(i);

          for (int j=0;j<table._columns.size();j++) {
            Column column;
            column = (Column) table._columns.elementAt(j);

            if ( column._id.equals(_descriminatorMember) ) {
              // Found it
              _descriminatorColumn = column;
              break;
            }
          }
        }

        if ( _descriminatorColumn == null) {
          System.out.println(LiteUtil.getMessage(ERR_DESCRIMINATOR_NOT_FOUND,_descriminatorMember));
        }
      }
      
      // Each joinKey names a named group by the text after '#'. Every table of this map that has a
      // group with that id gets its join key columns set.
      nodeList = element.getElementsByTagName("joinKey");
      for (int i=0;i<nodeList.getLength();i++) {
        helperElement = (Element) nodeList.item(i);
        String href;
        String joinKey;
        boolean joinKeyColumnMapFound;
        
        href = helperElement.getAttribute("href");
        
        joinKey = href.substring(href.lastIndexOf("#")+1);
        
        // Resolve the join key from each table involved in the mapping
        joinKeyColumnMapFound = true;
        for (int j=0;j<_tableMaps.size();j++) {
          TableMap tableMap;
          
          tableMap = (TableMap) _tableMaps.elementAt(j);
          
          // Find the join key
          for (int k=0;k<tableMap._table._namedGroups.size();k++) {
            NamedGroup namedGroup;
            
            namedGroup = (NamedGroup) tableMap._table._namedGroups.elementAt(k);
            
            if ( namedGroup._id.equals(joinKey) ) {
              StringTokenizer stringTokenizer;
              Vector members;
              
              // Found the join key; now gather the Column objects
              stringTokenizer = new StringTokenizer(namedGroup._members);
              
              // Parse the members giving fully qualified Column ids.
              
              members = new Vector();
              while (stringTokenizer.hasMoreTokens()) {
                String id;
                
                // Members are bare xmi ids, so they are prefixed here with the table's file path
                // to match Column._id.
                id = tableMap._table._fileName + "#" + stringTokenizer.nextToken();
                members.addElement(id);
              }
              
              // Now, find the column objects in declared order.
              tableMap._joinKeyColumns.setSize(members.size());
              tableMap._qualifiedJoinKeys.setSize(members.size());
              for (int l=0;l<tableMap._table._columns.size();l++) {
                Column column;
                int index;
                
                column = (Column) tableMap._table._columns.elementAt(l);
                
                index = members.indexOf(column._id);
                if ( index != -1 ) {
                  tableMap._joinKeyColumns.setElementAt(column,index);
                  tableMap._qualifiedJoinKeys.setElementAt("T" + (j+1) + "." + ((Column) tableMap._joinKeyColumns.elementAt(index))._name,index);
                }
              }
              
              // A member with no matching column leaves a null slot, which marks the join key as
              // unresolved for the message below.
              joinKeyColumnMapFound &= !tableMap._joinKeyColumns.contains(null);
            }
          }
        }
          
        if ( !joinKeyColumnMapFound ) {
          System.out.println(LiteUtil.getMessage(ERR_JOIN_KEY_COLUMN_NOT_FOUND,joinKey));
        }
      }
    }
  }

  /**
   * One field-to-column link from a nested mapping element. Either its inputs element or its
   * outputs element may be the column side, recognised by the column xmi type, and the other is
   * taken as the field side. The column href is kept whole to compare with Column._id. The field
   * href's fragment is looked up among all entities' CMP fields.
   */
  public static final class FieldMap {
    String _columnId;
    String _fieldId;

    EntityField _entityField;

    public FieldMap(Element element, Entity[] entities) {
      NodeList nodeList;
      Element inputElement,outputElement;
      String xmiType,href;
      Element schemaElement;
      Element ejbElement;
      boolean found;

      nodeList = element.getElementsByTagName("inputs");
      inputElement = (Element) nodeList.item(0);

      xmiType = inputElement.getAttribute("xmi:type");
      schemaElement = null;
      ejbElement = null;
      if ( "RDBSchema:RDBColumn".equals(xmiType) ) {
        schemaElement = inputElement;
      }
      else {
        ejbElement = inputElement;
      }

      nodeList = element.getElementsByTagName("outputs");
      outputElement = (Element) nodeList.item(0);

      xmiType = outputElement.getAttribute("xmi:type");
      if ( "RDBSchema:RDBColumn".equals(xmiType) ) {
        schemaElement = outputElement;
      }
      else {
        ejbElement = outputElement;
      }

      // If neither element is a column, schemaElement is null here; if both are, ejbElement is
      // null below. Either way a NullPointerException follows.
      _columnId = schemaElement.getAttribute("href");

      href = ejbElement.getAttribute("href");

      _fieldId = href.substring(href.lastIndexOf("#") + 1);

      found = false;
      // The first entity that owns a field with this id wins.
      for (int i=0;!found&&i<entities.length;i++) {
        Entity entity;

        entity = entities[i];

        for (int j=0;j<entity._fields.size();j++) {
          EntityField entityField;

          entityField = (EntityField) entity._fields.elementAt(j);

          if ( entityField._id.equals(_fieldId) ) {
            _entityField = entityField;
            found = true;
            break;
          }
        }
      }

      if ( !found ) {
        System.out.println(LiteUtil.getMessage(ERR_FIELD_NOT_FOUND,_fieldId));
      }
    }
  }

  /**
   * A table as used by one map, with its join key columns and their 'T<n>.' qualified names, both
   * in join key member order.
   */
  public static final class TableMap {
    public Table _table;
    public Vector _joinKeyColumns,_qualifiedJoinKeys;

    public TableMap(Table table) {
      _joinKeyColumns = new Vector();
      _qualifiedJoinKeys = new Vector();

      _table = table;
    }
  }

  /**
   * A table from a schema file. _id and each column id have the form '<schema path>#<xmi:id>', so
   * mapping hrefs can be compared as plain strings. The name is quoted when it is a reserved word.
   */
  public static final class Table {
    public String _id;
    public String _name;
    public String _fileName;
    public String _primaryKey;

    public Vector _columns, _namedGroups;

    public Table(Element element, String fileName) {
      _columns = new Vector();
      _namedGroups = new Vector();

      // A schema file named f gives the path 'META-INF/Schema/f'.
      _fileName = "META-INF/Schema/" + fileName;

      _id = _fileName + "#" + element.getAttribute("xmi:id");
      _name = quoteKeyWord(element.getAttribute("name"));
      _primaryKey = element.getAttribute("primaryKey");

      NodeList nodeList;

      nodeList = element.getElementsByTagName("columns");
      for (int i=0;i<nodeList.getLength();i++) {
        _columns.addElement(new Column((Element) nodeList.item(i),this));
      }

      nodeList = element.getElementsByTagName("namedGroup");
      for (int i=0;i<nodeList.getLength();i++) {
        _namedGroups.addElement(new NamedGroup((Element) nodeList.item(i),this));
      }
    }
  }

  /**
   * A table column. _type is the SQL type name found by looking up the fragment of its
   * originatingType href in _sqlTypeMaps. A type not in that table leaves it null, which the
   * writers treat like a non-CHAR column.
   */
  public static final class Column {
    public String _id;
    public String _name;
    public boolean _allowNull;
    public String _type;

    public Table _table;

    public Column(Element element, Table table) {
      NodeList nodeList;
      Element type,originatingType;

      _table = table;

      _id = table._fileName + '#' + element.getAttribute("xmi:id");
      _name = quoteKeyWord(element.getAttribute("name"));
      _allowNull = Boolean.getBoolean(element.getAttribute("allowNull"));

      // Extract the simple type...
      nodeList = element.getElementsByTagName("type");
      if ( nodeList.getLength() > 0 ) {
        type = (Element) nodeList.item(0);

        nodeList = type.getElementsByTagName("originatingType");
        // A type element must contain an originatingType; otherwise item(0) is null and the next
        // call throws.
        originatingType = (Element) nodeList.item(0);

        {
          String href;
          href = originatingType.getAttribute("href");

          _type = (String) _sqlTypeMaps.get(href.substring(href.lastIndexOf("#") + 1));
        }
      }
    }
  }

  /**
   * A named group of a table. _members is the space-separated list of column xmi ids that Map
   * reads when resolving join keys.
   */
  public static final class NamedGroup {
    public String _id;
    public String _type;
    public String _name;
    public String _members;

    public Table _table;

    public NamedGroup(Element namedGroupElement, Table table) {
      _table = table;

      _id     = namedGroupElement.getAttribute("xmi:id");
      _type   = namedGroupElement.getAttribute("xmi:type");
      _name   = namedGroupElement.getAttribute("name");
      _members = namedGroupElement.getAttribute("members");
    }
  }

  /**
   * Every external entity resolves to empty input, so the non-validating parser never opens
   * referenced DTD files.
   */
  public static final class LiteEntityResolver implements EntityResolver {
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
      InputSource result;

      // Resolve DTDs to a string that can be safely ignored.
      result = new InputSource(new StringReader(""));

      return(result);
    }
  }

  /**
   * Maps the fragment after '#' of a column's originatingType href to a SQL type name. Of these
   * values, only 'CHAR' changes what the binding and retrieval writers produce.
   */
  public static Hashtable _sqlTypeMaps;
  static {
    _sqlTypeMaps = new Hashtable();   
    _sqlTypeMaps.put("SQLCharacterStringType_1","CHAR");
    _sqlTypeMaps.put("SQLCharacterStringType_3","VARCHAR");
    _sqlTypeMaps.put("SQLExactNumeric_1","INTEGER");
    _sqlTypeMaps.put("SQLExactNumeric_2","INTEGER");
    _sqlTypeMaps.put("SQLExactNumeric_3","BIGINT");
    _sqlTypeMaps.put("SQLExactNumeric_4","SMALLINT");
    _sqlTypeMaps.put("SQLApproximateNumeric_1","FLOAT");
    _sqlTypeMaps.put("SQLApproximateNumeric_2","DOUBLE");
    _sqlTypeMaps.put("SQLBinaryLargeObject_5","VARBINARY");
    _sqlTypeMaps.put("SQLNumeric_3","DECIMAL");
    _sqlTypeMaps.put("RDBFloat_1","FLOAT");
    _sqlTypeMaps.put("SQLDate_1","DATE");
    _sqlTypeMaps.put("SQLTime_1","TIME");
    _sqlTypeMaps.put("SQLTimestamp_1","TIMESTAMP");
  }  

  /**
   * Message keys passed to LiteUtil.getMessage; each value equals its constant's name.
   */
  public static String INFO_GENERATING_CODE = "INFO_GENERATING_CODE";
  public static String ERR_DOCUMENT_NOT_PARSED = "ERR_DOCUMENT_NOT_PARSED";
  public static String ERR_MAP_NOT_FOUND = "ERR_MAP_NOT_FOUND";
  public static String ERR_GENERATION_ERROR = "ERR_GENERATION_ERROR";
  public static String ERR_COLUMN_NOT_FOUND = "ERR_COLUMN_NOT_FOUND";
  public static String ERR_TYPE_NOT_SUPPORTED = "ERR_TYPE_NOT_SUPPORTED";
  public static String ERR_CLASS_NOT_LOADED = "ERR_CLASS_NOT_LOADED";
  public static String ERR_CMP_FIELD_NOT_FOUND = "ERR_CMP_FIELD_NOT_FOUND";
  public static String ERR_FIELD_MAP_NOT_FOUND = "ERR_FIELD_MAP_NOT_FOUND";
  public static String ERR_TABLE_NOT_FOUND = "ERR_TABLE_NOT_FOUND";
  public static String ERR_DUPLICATE_EJB_FOUND = "ERR_DUPLICATE_EJB_FOUND";
  public static String ERR_DESCRIMINATOR_NOT_FOUND = "ERR_DESCRIMINATOR_NOT_FOUND";
  public static String ERR_JOIN_KEY_COLUMN_NOT_FOUND = "ERR_JOIN_KEY_COLUMN_NOT_FOUND";
  public static String ERR_FIELD_NOT_FOUND = "ERR_FIELD_NOT_FOUND";
  public static String ERR_EJB_FOR_FINDER_NOT_FOUND = "ERR_EJB_FOR_FINDER_NOT_FOUND";
  public static String ERR_EJB_FOR_METHOD_NOT_FOUND = "ERR_EJB_FOR_METHOD_NOT_FOUND";
  public static String ERR_DUPLICATE_MAP = "ERR_DUPLICATE_MAP";
  public static String ERR_EJB_FOR_MAP_NOT_FOUND = "ERR_EJB_FOR_MAP_NOT_FOUND";
}
