package com.ibm.etill.dbsetup;

/** constants that can be used with the NTRegistry class */
public interface NTRegistryConstants {
  /*
   * The HKEY_LOCAL_MACHINE registry hive stores configuration information
   * about the local computer system, such as hardware and operating system
   * data, including bus type, system memory, device drivers, and startup
   * control data.
   * NT uses the HKEY_LOCAL_MACHINE hive data to configure the operating
   * system while it is running.
   */
  public static final int HKEY_LOCAL_MACHINE = 0x1;

  /*
   * The HKEY_CLASSES_ROOT registry hive is stored in two locations.
   * The Windows NT 4.0 subkeys are stored in the NT registry on the local
   * machine.
   * The Windows NT 3.5x subkeys in HKEY_CLASSES_ROOT are stored in the
   * \WINNT35\SYSTEM32\CONFIG\SOFTWARE file.
   * HKEY_CLASSES_ROOT stores data for object linking and embedding (OLE),
   * including file association data and data about registered COM objects.
   */
  public static final int HKEY_CLASSES_ROOT = 0x3;

  /*
   * The HKEY_CURRENT_USER registry hive stores configuration information
   * about the user who is currently logged on to the local computer.
   * The registry values in HKEY_CURRENT_USER are volatile and change over time.
   * From time to time the system modifies these registry values to track the
   * configuration of the user's environment.
   * The stored configuration information remains persistent.
   * This information is also exported to the Hkcu subkey of the
   * HKEY_USERS registry hive whenever the user profile is loaded.
   * A set of keys (AppEvents, Keyboard Layout, and Console) in
   * HKEY_CURRENT_USER overrides the values stored in the default user
   * profile located in the HKEY_USERS hive.
   * By default, the configuration of HKEY_CURRENT_USER defined by Hkcu\Software
   * does not apply to computers running Windows NT Workstation or
   * Windows NT Server 4.0.
   */
  public static final int HKEY_CURRENT_USER = 0x2;

  /*
     * The HKEY_CURRENT_CONFIG registry hive contains information about the
     * hardware configuration selected by the system for the local computer,
     * including information about the display and printers.
     * Where possible, information about the current hardware configuration
     * is derived from the HKEY_LOCAL_MACHINE\SYSTEM hive.
     * This hive allows configuration information to be shared between
     * Windows NT Workstations and Windows 95/98 clients.
     */
  public static final int HKEY_CURRENT_CONFIG = 0x4;

  /*
   * The HKEY_USERS registry hive contains information about the default
   * configuration as well as the configurations for all active users of the
   * local computer.
   * The Hkcu subkey in HKEY_USERS contains default configuration data for
   * new users.
   * HKEY_USERS also contains data about individual users, including application
   * preferences, desktop settings, and Start menu programs.
   * The Hkcu subkey maintains two user profiles, .DEFAULT and a user-defined
   * profile.
   * The key is assigned the name .DEFAULT and serves as the default
   * configuration when another user logs on to the system.
   * The second key corresponds to the configuration information for the
   * current user.
   */
  public static final int HKEY_USERS = 0x5;

} // NTRegistryConstants
