package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.archive.FrameworkETillArchive;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.platform.PlatformCode;
import com.ibm.etill.framework.supervisor.AdminObjectKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 *
 *************************************************************
 * <PRE>
 * <B>PROGRAM DESCRIPTION</B>
 **************************************************************/
public class InstallKeyAdmin extends KeyAdmin
/*
 * InstallKeyAdmin extends KeyAdmin to create and load Key objects.
 *
 **************************************************************/
{
   private static final String COPYRIGHT =
      " Licensed Materials - Property of Northwind " +
      "(c) Copyright Northwind 1997, 2001.  All Rights Reserved. " +
      "  US Government Users Restricted Rights - Use, duplication or " + " disclosure restricted by GSA ADP Schedule Contract with Northwind.";

   /************************
    * Non Interface method *
    ************************/

   public static void initializeClass(
      String dbJDBCURL,
      String dbOwner,
      String dbUserID,
      String dbPassword,
      String rootPassword)
/*
 * initializeClass() loads all Framework root data including Key objects.
 *
 **************************************************************************
 * This method is not a normal method. Its intent is not to set or return a
 * Java value. Instead it is to initialize the objects within the the class
 * before their use in the run-time.
 *
 * Input: 1) dbUserID - name to connect to the database with 2)
 * dbPassword - password to use when connecting to the database 3)
 * rootPassword - password to use when decrypting the Key store.
 *
 * Output: None.
 *
 * Return Value: None.
 *
 * Exception(s): ETillInitException - if this method is not successful.
 *
 **************************************************************************
 */
   {
      // Order matters: platform code, then the message bundle used by ErrorLog, then the database
      // archive, then the pay server, and only then the key store that depends on them.
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "InstallKeyAdmin.initializeClass");
      } //if

      // Initialize platform code.
      PlatformCode.InitPlatform();

      ErrorLog.createResourceBundle("PMFramework");

      FrameworkETillArchive.initialize(
         dbJDBCURL,
         dbOwner,
         dbUserID,
         dbPassword,
         rootPassword);

      // This overload also starts FrameworkPayServer; the overload that takes a driver does not.
      FrameworkPayServer.initializeClass();
      FrameworkPayServer.obtainObject();

      try
      {
         // Any abort from key loading becomes an ETillInitException with a fixed message; the
         // original return code is not kept.
         KeyAdmin.initializeClass(rootPassword, null);
      } //try
      catch (ETillAbortOperation e)
      {
         throw new ETillInitException(
            "Error while creating KeyAdmin object", 0);
      }
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "InstallKeyAdmin.initializeClass");
      } //if

   } //initializeClass

   public static void initializeClass(
      String dbDriver,
      String dbJDBCURL,
      String dbOwner,
      String dbUserID,
      String dbPassword,
      String rootPassword)
/*
 * initializeClass() loads all Framework root data including Key objects.
 *
 **************************************************************************
 * This method is not a normal method. Its intent is not to set or return a
 * Java value. Instead it is to initialize the objects within the the class
 * before their use in the run-time.
 *
 * Input: 1) dbUserID - name to connect to the database with 2)
 * dbPassword - password to use when connecting to the database 3)
 * rootPassword - password to use when decrypting the Key store.
 *
 * Output: None.
 *
 * Return Value: None.
 *
 * Exception(s): ETillInitException - if this method is not successful.
 *
 **************************************************************************
 */
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "InstallKeyAdmin.initializeClass");
      } //if

      // Initialize platform code.
      PlatformCode.InitPlatform();

      ErrorLog.createResourceBundle("PMFramework");

      FrameworkETillArchive.initialize(
         dbDriver,
         dbJDBCURL,
         dbOwner,
         dbUserID,
         dbPassword,
         rootPassword);

      try
      {
         KeyAdmin.initializeClass(rootPassword, null);
      } //try
      catch (ETillAbortOperation e)
      {
         throw new ETillInitException(
            "Error while creating KeyAdmin object", 0);
      }
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "InstallKeyAdmin.initializeClass");
      } //if

   } // initializeClass

   /*****************/
   /* Interface API */
   /*****************/

   public static KeyAdmin getCryptoKey(String componentName, String keyType)
   throws ETillAbortOperation
/*
 * getCryptoKey() ensures that the key object associated with the supplied
 * component name and key type is represented by a single and uniquie
 * object in on object session.
 *
 **************************************************************************
 *
 * Parameters: 1) componentName - The Key component to obtain.
 *    2) keyType - The Key type to obtain.
 *
 * Input: None.
 *
 * Output: None.
 *
 * Return Value: KeyAdmin object.
 *
 * Exception(s): ETillAbortOperation - if an existing key fails validation.
 *
 **************************************************************************
 */
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "InstallKeyAdmin.getCryptoKey");
      } //if

      // The lookup is by component name and key type together. A later call for the same pair
      // returns the cached object and does not create a new record.
      KeyAdmin keyAdminInstance = (KeyAdmin) keyCollection.get(new AdminObjectKey(componentName, keyType));

      // If we need to create a new KeyAdmin do so, generate the localized
      // copy of the key and insert a record into the Key table.
      if (keyAdminInstance == null)
      {
         // A new key is written to ETKEY before it is cached. If createRecord throws, nothing is
         // cached, and the next call tries again.
         keyAdminInstance =
            PSUtil.generateKeyAdmin(componentName, keyType);

         keyAdminInstance.setKeyExist(false); //record is not found in archive
         keyAdminInstance.setFrameworkCryptoLevel(PSUtil.getFrameworkCryptoLevel());

         InstallKeyAdmin.createRecord(keyAdminInstance);

         keyCollection.put(
            new AdminObjectKey(componentName, keyType),
            keyAdminInstance);
      }
      else
      {
         // An existing key is marked as present and is checked before it is returned. A failed
         // check gives 56/628, and the key stays in the collection.
         keyAdminInstance.setKeyExist(true);
         keyAdminInstance.setFrameworkCryptoLevel(PSUtil.getFrameworkCryptoLevel());

         if (!PSUtil.validateKey(keyAdminInstance))
            throw new ETillAbortOperation(
               (short) 56,
               (short) 628);
      } //else

      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "InstallKeyAdmin.getCryptoKey");
      } //if

      return keyAdminInstance;
   } //getCryptoKey

   /********************************************/
   /* Object Persistence, Record Maintenance.  */
   /********************************************/

   public static void createRecord(KeyAdmin keyAdminInstance)
   throws ETillAbortOperation
/*
 * createRecord() Creates an adminitstration record in the database for this
 * Framework Key object.
 *
 **************************************************************************
 *
 * Parameters: 1) keyAdminInstance - The Key object to store.
 *
 * Input: None.
 *
 * Output: None.
 *
 * Return Value: Void.
 *
 * Exception(s): ETillAbortOperation.
 *
 **************************************************************************
 */
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "InstallKeyAdmin.createRecord");
      } //if

      String sqlCreate =
         new StringBuilder("INSERT INTO ")
            .append(ETillArchive.geteTillDatabaseOwner())
            .append(".")
            .append("ETKEY")
            .append(" ( ")
            .append("ComponentName")
            .append(",")
            .append("KeyType")
            .append(",")
            .append("KEYPAIR")
            .append(",")
            .append("FirstKeyHash")
            .append(",")
            .append("SecondKeyHash")
            .append(",")
            .append("TimeCreated")
            .append(",")
            .append("ExpirationTime")
            .append(" ) ")
            .append("VALUES (?,?,?,?,?,?,?)")
            .toString();

      ETillArchive database = new ETillArchive();
      Connection conn = null;

      PreparedStatement pstmt;

      // Each key record is written in its own transaction, committed here or rolled back on a SQL
      // error, so it does not depend on any thread commit point.
      try
      {
         conn = database.beginTransaction();

         pstmt = conn.prepareStatement(sqlCreate);

         pstmt.clearParameters();

         int index = 1;

         pstmt.setString(index++, keyAdminInstance.getComponentName());
         pstmt.setString(index++, keyAdminInstance.getKeyType());
         pstmt.setBytes(index++, keyAdminInstance.getKeyPair());
         pstmt.setBytes(index++, keyAdminInstance.getFirstKeyHash());
         pstmt.setBytes(index++, keyAdminInstance.getSecondKeyHash());
         pstmt.setTimestamp(index++, keyAdminInstance.getTimeCreated());

         // A key without an expiry time is stored with a NULL ExpirationTime.
         if (keyAdminInstance.getTimeExpire() != null)
            pstmt.setTimestamp(index++, keyAdminInstance.getTimeExpire());
         else
            pstmt.setNull(index++, java.sql.Types.TIMESTAMP);

         pstmt.executeUpdate();

         pstmt.close();

         database.commitAndCloseTransaction(conn);

      } //try
      catch (SQLException e)
      {
         // A failed rollback is ignored, so the logged 0470 message and the 14/0 abort always
         // describe the first SQL error.
         try
         {
            if (conn != null)
               database.rollbackAndCloseTransaction(conn);
         } //try
         catch (ETillAbortOperation e2)
         {
            // A failed rollback is ignored; the original error is reported below.
         } //catch
         Vector inserts = new Vector();
         inserts.addElement("Create");
         inserts.addElement("ETKEY");
         inserts.addElement(e.toString());

         ErrorLog.log(
            "PMFramework",
            "0470",
            inserts);

         throw new ETillAbortOperation(
            (short) 14,
            (short) 0);
      }

      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "InstallKeyAdmin.createRecord");
      } //if

   } // createRecord

} // class InstallKeyAdmin
