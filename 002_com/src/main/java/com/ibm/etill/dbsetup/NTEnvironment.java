package com.ibm.etill.dbsetup;

import java.io.File;
import java.util.Properties;

/** NTEnvironment provides utility functions to manipulate the NT Environment variables.
 *  At a minimum, the user of NTEnvironment is assumed to know what an NT Environment
 *  variable is and what its recommended usage is.
 *
 *  The NTEnvironment using the functions listed below as follows:
 *  To Set a Non-CLASSPATH Environment Variable:
 *  1) create an NTEnvironment object. ne is NTEnvironment object
 *  2) SystemEnv is a boolean - true = a system env, false = a user env
 *     call ne -> setEnvironmentValue("abc", "xyz", SystemEnv);
 *
 *  To Get a Non-CLASSPATH Environment Variable:
 *  1) create an NTEnvironment object. ne is NTEnvironment object
 *  2) SystemEnv is a boolean - true = a system env, false = a user env
 *     String Value = ne -> getEnvironmentValue("abc", SystemEnv);
 *
 *  To Delete a Non-CLASSPATH Environment Variable:
 *  1) create an NTEnvironment object. ne is NTEnvironment object
 *  2) SystemEnv is a boolean - true = a system env, false = a user en
 *     String Value = ne.deleteEnvironmentVariable("abc", SystemEnv);
 *
 *  To Append or Prepend a Non-CLASSPATH Environment Variable:
 *  1) create an NTEnvironment object. ne is NTEnvironment object
 *  2) SystemEnv is a boolean - true = a system env, false = a user env
 *  3) StrValue is a String [container for String]
 *  4) PathSepar is a String [container for String]
 *  5) PrepAppend is a boolean to signals prepend or append
 *     call ne.appendEnvironmentValue("abc", "xyz", SystemEnv, PathSepar, PrepAppend, false);
 */
public class NTEnvironment implements NTRegistryConstants
{
  private static String Copyright()
  {
    return
        " (c) Copyright Example Vendor 1997, 1998. All Rights Reserved. " +
        "Note to US Government Users - Product related to restricted rights " +
        "- Use, duplication or disclosure  is subject to restrictions set forth " +
        "in GSA ADP Schedule Contract with Example Vendor.";
  }

  /** functions to call in the main program. */
  public static String GET_FUNCTION = "get";
  public static String SET_FUNCTION = "set";
  public static String DELETE_FUNCTION = "delete";
  public static String APPEND_FUNCTION = "append";

  private static String NT_KEY_SEPARATOR = "\\";
  private static String NT_REGISTRY_SYSTEM_ENVIRONMENT_DIRECTORY_KEY =
      "SYSTEM" +
      NT_KEY_SEPARATOR +
      "CurrentControlSet" +
      NT_KEY_SEPARATOR +
      "Control" +
      NT_KEY_SEPARATOR +
      "Session Manager" +
      NT_KEY_SEPARATOR +
      "Environment";

  private static String NT_REGISTRY_USER_ENVIRONMENT_DIRECTORY_KEY =
      "Environment";

    /** a hKey of 1 equates to HKEY_LOCAL_MACHINE */
  private static int NT_REGISTRY_SYSTEM_HKEY = HKEY_LOCAL_MACHINE;

    /** a hKey of 2 equates to HKEY_CURRENT_USER */
  private static int NT_REGISTRY_USER_HKEY = HKEY_CURRENT_USER;

  public static String USER_ENVIRONMENT = "user";
  public static String SYSTEM_ENVIRONMENT = "system";
  public static String APPEND_TO_FRONT = "front";
  public static String APPEND_TO_BACK = "back";

  /** will set to true if a debug property is passed in. */
  private boolean debug = false;
  private String sClassName = "NTEnvironment : ";

  public NTEnvironment()
  {
    debug = MiscFuncs.getDebug();
  }

  /**
   * Every registry operation in this class goes through this guard, so a null registry, value or
   * Key is never passed on to the native code.
   */
  private boolean sanityCheck(NTRegistry ntRegistry, RegistryValue rv)
  {
    final String fName = "sanityCheck() : ";

    if (ntRegistry == null || rv == null || rv.Key == null)
    {
      if (debug)
      {
        System.out.println(sClassName + fName + "insane in the membrane.");
      }
      return false;
    }

    if (debug)
    {
      System.out.println(sClassName + fName + "registry value = " + rv.toString());
    }

    return true;
  } // sanityCheck

  /** setEnvironmentValue
   *
   * @param key String The variable to set
   * @param value String The value that the variable will now have
   * @param isSystem boolean flag to determine if this is a system variable
   *
   * @returns String The empty string if there is a failure, otherwise
   * the value that was set
   */
  public String setEnvironmentValue(String key, String value, boolean isSystem)
  {
    final String fName = "setEnvironmentValue() : ";
    String retV = "";

    if (debug)
    {
      System.out.println(sClassName + fName + "key = " + key + " value = " +
                         value + " is system = " + isSystem);
    }
    if(MiscFuncs.isStringEmpty(key) || MiscFuncs.isStringEmpty(value))
    {
      if (debug)
      {
        System.out.println(sClassName + fName + "no key, jose.");
      }
      return retV;
    }
    RegistryValue rv = new RegistryValue();
    NTRegistry ntRegistry = new NTRegistry();
    if (isSystem)
    {
      ntRegistry.setCurrentHive(NT_REGISTRY_SYSTEM_HKEY);
      rv.Key = NT_REGISTRY_SYSTEM_ENVIRONMENT_DIRECTORY_KEY;
    }
    else
    // user environment
    {
      ntRegistry.setCurrentHive(NT_REGISTRY_USER_HKEY);
      rv.Key = NT_REGISTRY_USER_ENVIRONMENT_DIRECTORY_KEY;
    }
    rv.Name = key;
    rv.Value = value;
    // they are all registry strings when they are setting an env
        // variable
    rv.Type = 4;
    retV = setEnvironmentValue(ntRegistry, rv);
    return(retV);
  } // setEnvironmentValue

  /** Setting the CLASSPATH requires that we must modify the system properties
      in the JVM. When the registry key CLASSPATH is updated, the running JVM's
      java.class.path property also should be updated with the new CLASSPATH. */
  public String setClasspathValue(String variable, String value)
  {
    final String fName = "setClasspathValue() : ";
    Properties props;
    String retV = "";
    String newValue;

    if (debug)
    {
      System.out.println(sClassName + fName + "value = " + value);
    }
    if(MiscFuncs.isStringEmpty(value))
    {
      return retV;
    }
    // The name test ignores case, so "classpath" or "ClassPath" also updates java.class.path; any
    // other name leaves the JVM untouched and returns "".
    if (variable.equalsIgnoreCase("CLASSPATH"))
    {
      try
      {
        // The old java.class.path is returned, not the new one. If the property is unset, the
        // concatenation yields the text "null" after the separator.
        props = System.getProperties();
        retV = props.getProperty("java.class.path");
        // prepend the new value
        newValue = value + File.pathSeparator + retV;
        if (debug)
        {
          System.out.println(sClassName + fName + "new value = " + newValue);
        }
        // set the classpath and return the old classpath
        props.put("java.class.path", newValue);
        // Only the running JVM's property changes; class loaders already built are not told of the
        // new entries.
        System.setProperties(props);
        if (debug)
        {
          Properties checkprop;
          checkprop = System.getProperties();
          System.out.println(sClassName + fName + "set prop = " +
                             checkprop.getProperty("java.class.path"));
        }
      }
      catch (Exception ex)
      {
        if (debug)
        {
          System.out.println(sClassName + fName + "exception = " + ex);
        }
        // On any failure the property may already be changed, yet the caller is told "" as if
        // nothing had happened.
        return "";
      }
    }
    return retV;
  } // setClasspathValue

  /**
   * The registry write happens first, and the JVM classpath is updated only if it succeeded. The
   * stored value is returned, so callers cannot tell a CLASSPATH update from any other set.
   */
  protected String setEnvironmentValue(NTRegistry ntRegistry,
                                        RegistryValue rv)
  {
    final String fName = "setEnvironmentValue() : ";
    String retV = "";

    if (sanityCheck(ntRegistry, rv) == false)
    {
      return retV;
    }
    try
    {
      if (debug)
      {
        System.out.println(sClassName + fName + "set key = " + rv.Name +
                           " set value " + rv.Value);
      }
      ntRegistry.putValue(rv);
      // set the System property classpath correctly
      setClasspathValue(rv.Name, (String) rv.Value);
    }
    catch (Exception ex)
    {
      if (debug)
      {
        System.out.println(sClassName + fName + MiscFuncs.ERROR_MSG +
                           "failed = " + ex);
      }
      return retV;
    }
    if (debug)
    {
      System.out.println(sClassName + fName + "successfully set variable " + rv.Name);
    }
    return((String) rv.Value);
  } // setEnvironmentValue


  /** appendEnvironmentValue
   *
   * @param key String The variable to append to
   * @param value String The value that will be appended to the variable
   * @param isSystem boolean flag to determine if this is a system variable
   * @param separator String the separator between the values
   * @param toFront boolean if true, the value is prepended else it is appended
   * @param skipIfPresent boolean if true, the value will only be added if
   * it is not present
   *
   * @returns String The empty string if there is a failure, otherwise
   * the value that was set
   */
  public String appendEnvironmentValue(String key, String value, boolean isSystem,
                                       String separator, boolean toFront,
                                       boolean skipIfPresent)
  {
    final String fName = "appendEnvironmentValue() : ";
    String retV = "";

    if (debug)
    {
      System.out.println(sClassName + fName + "key = " + key + " value = " + value +
                         " to front = " + toFront + " is system = " + isSystem);
    }
    if(MiscFuncs.isStringEmpty(key) || MiscFuncs.isStringEmpty(value))
    {
      if (debug)
      {
        System.out.println(sClassName + fName + "no key, jose.");
      }
      return retV;
    }
    RegistryValue rv = new RegistryValue();
    NTRegistry ntRegistry = new NTRegistry();
    if (isSystem)
    {
      ntRegistry.setCurrentHive(NT_REGISTRY_SYSTEM_HKEY);
      rv.Key = NT_REGISTRY_SYSTEM_ENVIRONMENT_DIRECTORY_KEY;
    }
    else
    // user environment
    {
      ntRegistry.setCurrentHive(NT_REGISTRY_USER_HKEY);
      rv.Key = NT_REGISTRY_USER_ENVIRONMENT_DIRECTORY_KEY;
    }
    rv.Name = key;
    rv.Value = value;
        // they are all registry strings when they are setting an env
        // variable
    rv.Type = 4;
    retV = appendEnvironmentValue(ntRegistry, rv, separator, toFront,
                                  skipIfPresent);
    return(retV);
  } // appendEnvironmentValue


  public String appendEnvironmentValue(NTRegistry ntRegistry,
                                       RegistryValue rv,
                                       String separator,
                                       boolean toFront,
                                       boolean skipIfPresent)

  {
    final String fName = "appendEnvironmentValue() : ";
    RegistryValue retValue;
    String retV = "";

    if (sanityCheck(ntRegistry, rv) == false)
    {
      return retV;
    }

    retValue = new RegistryValue();
    retValue.copy(rv);

    retValue = getEnvironmentValue(ntRegistry, retValue);

    if (debug)
    {
      System.out.println(sClassName + fName + "original rv = " + rv.toString() +
                         " new rv = " + retValue);
    }
    if(retValue == null || retValue.isEmpty())
    {
      if (retValue == null)
      {
        return retV;
      }
      // When there is no current value, the new value is written as it stands, with no separator.
      retValue.copy(rv);
    }
    else
    {
      if (debug)
      {
        System.out.println(sClassName + fName + "key = " + rv.Name +
                           " new value = " + rv.Value +
                           " existing key = " + retValue.Name +
                           " existing value = " + retValue.Value);
      }
      // get the value of this environment variable
      if (!MiscFuncs.isStringEmpty((String) retValue.Value))
      {
        // if we are skipping repetitions
        if (skipIfPresent &&
            (separator + (String) retValue.Value + separator).indexOf(
                separator + (String) rv.Value + separator) >= 0)
        {
          if (debug)
          {
            System.out.println(sClassName + fName + "value = " +
                               rv.Value + " already exists.");
          }
        }
        else
        {
          if (debug)
          {
            System.out.println(sClassName + fName + "front = " +
                               toFront);
          }
          // This branch can never run, because the outer test has already ruled out an empty
          // value; it is kept as a guard.
          if (MiscFuncs.isStringEmpty((String) retValue.Value))
          {
          // then the env var = env var value
            retValue.Value = rv.Value;
          }
          else
          {
            if (toFront)
            {
              // With separator ";" and an existing "b", prepending "a" gives "a;b" and appending
              // gives "b;a".
              retValue.Value = rv.Value + separator + (String) retValue.Value;
            }
            else
            {
              retValue.Value = ((String) retValue.Value) + separator + rv.Value;
            }
          }
        }
        retV = (String) retValue.Value;
        rv.Value = retValue.Value;
        if (debug)
        {
          System.out.println(sClassName + fName + "appended value " +
                             rv.Value);
        }
      }
      else
      {
        retValue.Value = rv.Value;
        retV = (String) rv.Value;
        if (debug)
        {
          System.out.println(sClassName + fName + "set value " +
                             rv.Value);
        }
      }
    }
    // Every path ends in a full rewrite of the value through setEnvironmentValue, so CLASSPATH
    // also gets the JVM update. A skipped duplicate still rewrites the unchanged value.
    retV = setEnvironmentValue(ntRegistry, retValue);
    return(retV);
  } // appendEnvironmentValue

  /** getEnvironmentValue
   *
   * @param key String The variable to get
   * @param isSystem boolean flag to determine if this is a system variable
   *
   * @returns String The empty string if there is a failure, otherwise
   * the value of the variable
   */
  public String getEnvironmentValue(String key, boolean isSystem)
  {
    final String fName = "getEnvironmentValue() : ";
    String retV = "";

    if (debug)
    {
      System.out.println(sClassName + fName + "key = " + key +
                         " is system = " + isSystem);
    }
    try
    {
      if(MiscFuncs.isStringEmpty(key))
      {
        if (debug)
        {
          System.out.println(sClassName + fName + "no key, jose.");
        }
        return retV;
      }
      RegistryValue rv = new RegistryValue();
      NTRegistry ntRegistry = new NTRegistry();
      if (isSystem)
      {
        ntRegistry.setCurrentHive(NT_REGISTRY_SYSTEM_HKEY);
        rv.Key = NT_REGISTRY_SYSTEM_ENVIRONMENT_DIRECTORY_KEY;
      }
      else
      // user environment
      {
        ntRegistry.setCurrentHive(NT_REGISTRY_USER_HKEY);
        rv.Key = NT_REGISTRY_USER_ENVIRONMENT_DIRECTORY_KEY;
      }
      rv.Name = key;
      // they are all registry strings when they are setting an env
        // variable
      rv.Type = 4;
      rv = getEnvironmentValue(ntRegistry, rv);
      if (rv == null || rv.isEmpty())
      {
        return retV;
      }
      retV = (String) rv.Value;
    }
    catch (Exception ex)
    {
      retV = "";
      if (debug)
      {
        System.out.println(sClassName + fName + MiscFuncs.ERROR_MSG +
                           "key = " + key);
      }
    }
    return(retV);
  } // getEnvironmentValue

  /**
   * This returns null only on an exception or when the guard fails; a missing name gives an empty
   * RegistryValue, which callers test with isEmpty().
   */
  protected RegistryValue getEnvironmentValue(NTRegistry ntRegistry,
                                     RegistryValue rv)
  {
    final String fName = "getEnvironmentValue() : ";
    RegistryValue retRV = null;
    String retS = "";

    if (sanityCheck(ntRegistry, rv) == false)
    {
      return retRV;
    }
    if (debug)
    {
      System.out.println(sClassName + fName + "reg value = " + rv.toString());
    }
    try
    {
      String originalName;
      String originalKey;
      originalName = rv.Name;
      originalKey = rv.Key;
      retRV = ntRegistry.getOneValue(rv);
      if (retRV == null)
      {
        if (debug)
        {
          System.out.println(sClassName + fName + "failed - could not fine name " +
                             originalName + " for key " + originalKey);
        }
        retRV = new RegistryValue();
      }
      else
      {
        retS =  (String) retRV.Value;
        if (debug)
        {
          System.out.println(" value of " + retRV.Name + " is " +
                             (String) retRV.Value);
        }
      }
    }
    catch (Exception ex)
    {
      retRV = null;
      if (debug)
      {
        System.out.println(sClassName + fName + MiscFuncs.ERROR_MSG +
                           "key = " + rv.Name);
      }
    }
    return(retRV);
  } // getEnvironmentValue

  /** deleteEnvironmentVariable
   *
   * @param key String The variable to delete
   * @param isSystem boolean flag to determine if this is a system variable
   *
   * @returns String The empty string if there is a failure, otherwise
   * the value of the variable that was deleted
   */
  public String deleteEnvironmentVariable(String key, boolean isSystem)
  {
    final String fName = "deleteEnvironmentVariable() : ";
    String retV = "";

    if (debug)
    {
      System.out.println(sClassName + fName + "key = " + key +
                         " is system = " + isSystem);
    }
    if(MiscFuncs.isStringEmpty(key))
    {
      if (debug)
      {
        System.out.println(sClassName + fName + "no key, jose.");
      }
      return retV;
    }
    RegistryValue rv = new RegistryValue();
    NTRegistry ntRegistry = new NTRegistry();

    if (isSystem)
    {
      ntRegistry.setCurrentHive(NT_REGISTRY_SYSTEM_HKEY);
      rv.Key = NT_REGISTRY_SYSTEM_ENVIRONMENT_DIRECTORY_KEY;
    }
    else
    // user environment
    {
      ntRegistry.setCurrentHive(NT_REGISTRY_USER_HKEY);
      rv.Key = NT_REGISTRY_USER_ENVIRONMENT_DIRECTORY_KEY;
    }
    rv.Name = key;
    // they are all registry strings when they are setting an env
        // variable
    rv.Type = 4;
    // The deleted value is read first so it can be returned; if the variable is missing or empty,
    // nothing is deleted and "" comes back.
    rv = getEnvironmentValue(ntRegistry, rv);
    if (rv == null || rv.isEmpty())
    {
      return retV;
    }

    retV = (String) rv.Value;
    if (MiscFuncs.isStringEmpty(retV))
    {
      if (debug)
      {
        System.out.println(sClassName + fName + "couldn't find " + key);
      }
      return retV;
    }

    // A failed delete shows only in debug output, so the returned value does not prove that the
    // delete happened.
    deleteEnvironmentVariable(ntRegistry, rv);
    return(retV);

  } // deleteEnvironmentVariable

  /** deleteEnvironmentVariable
   * deletes the given registry value; failures are only reported in debug mode
   */
  protected void deleteEnvironmentVariable(NTRegistry ntRegistry,
                                           RegistryValue rv)
  {
    final String fName = "deleteEnvironmentVariable() ";

    if (sanityCheck(ntRegistry, rv) == false)
    {
      return;
    }
    try
    {
      //delete the value
      ntRegistry.delete(rv);
    }
    catch (Exception ex)
    {
      if (debug)
      {
        System.out.println(sClassName + fName + MiscFuncs.ERROR_MSG +
                           "failed = " + ex);
      }
      return;
    }
  } // deleteEnvironmentVariable

  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

  /** isSystemVariable
   * Figure out the scope of this operation.
   *
   * @param variable String value is either the 'system' or 'user'
   * (case-insensitive) if anything else, the default is user.
   * @return boolean - true = system variables, false = user variables.
   */
  public boolean isSystemVariable(String variable)
  {
    final String fName = "isSystemVariable() : ";
    // This throws NullPointerException on null; any text other than "system" in any case counts as
    // the user scope.
    String envString = variable.toLowerCase();
    boolean scope = false;

    if (SYSTEM_ENVIRONMENT.equals(envString))
    {
      scope = true;
    }
    if (debug)
    {
      System.out.println(sClassName + fName + "system variable = " + scope);
    }
    return scope;
  } // isSystemVariable


  /** runTest
   *
   * @param params String[] all the parameters of the call.  The elements are
   * as follows:
   * [0] = function name to call ("get", "set", "append", "delete"), [1] = key value
   * [2] = value if applicable, [3] = system or 'user', [4] = front or back
   *
   * @returns String The empty string if there is a failure, otherwise
   * the value that was set
   */
  public String runTest(String[] params)
  {
    final String fName = "runTest() : ";
    String strReturn = "";
    String envVar;
    boolean isSystem;

    debug = MiscFuncs.getDebug();
    // At least four arguments are needed even for get and delete, because [3] always carries the
    // scope.
    if (params.length > 3)
    {
      String aCase = MiscFuncs.getStrArrValue(params, 0);

      aCase = aCase.toLowerCase();
      if (SET_FUNCTION.equals(aCase))
      {
        envVar = MiscFuncs.getStrArrValue(params, 3);
        isSystem = isSystemVariable(envVar);
        strReturn = setEnvironmentValue(
            MiscFuncs.getStrArrValue(params, 1),
            MiscFuncs.getStrArrValue(params, 2),
            isSystem);
      }
      else if (APPEND_FUNCTION.equals(aCase))
      {
        envVar = MiscFuncs.getStrArrValue(params, 3);
        isSystem = isSystemVariable(envVar);

        // Any value other than exactly "front" (case-sensitive) appends to the back. Both paths
        // use the platform path separator and skip values already present.
        if (APPEND_TO_FRONT.equals(MiscFuncs.getStrArrValue(params, 4)))
        {
          strReturn = appendEnvironmentValue(
              MiscFuncs.getStrArrValue(params, 1),
              MiscFuncs.getStrArrValue(params, 2),
              isSystem, java.io.File.pathSeparator, true, true);
            // makes sure not repetitions on appending
        }
        else
        {
          strReturn = appendEnvironmentValue(
              MiscFuncs.getStrArrValue(params, 1),
              MiscFuncs.getStrArrValue(params, 2),
              isSystem, java.io.File.pathSeparator, false, true);
        }
      }
      else if (GET_FUNCTION.equals(aCase))
      {
        envVar = MiscFuncs.getStrArrValue(params, 3);
        isSystem = isSystemVariable(envVar);

        // This reads params[1] directly, unlike the other branches, which use getStrArrValue.
        strReturn = getEnvironmentValue(params[1], isSystem);
      }
      else if (DELETE_FUNCTION.equals(aCase))
      {
        envVar = MiscFuncs.getStrArrValue(params, 3);
        isSystem = isSystemVariable(envVar);
        // The deleted value is not stored, so runTest returns "" for delete.
        deleteEnvironmentVariable(MiscFuncs.getStrArrValue(params, 1),
                                  isSystem);
      }
      else
      {
        if (debug)
        {
          System.out.println(sClassName + fName +
                             "unrecognzied function = " +
                             MiscFuncs.getStrArrValue(params, 0));
          System.out.println(sClassName + fName +
                             "The choices are get, set or delete.");
        }
        return strReturn;
      }
    }
    else
    {
      if (debug)
      {
        System.out.println(sClassName + fName +
                           "wrong number of args = " + params.length);
        System.out.println(sClassName + fName +
            "syntax is <environment var key> <environment var value> ");
      }
    }
    return strReturn;
  } // runTest
} // NTEnvironment
