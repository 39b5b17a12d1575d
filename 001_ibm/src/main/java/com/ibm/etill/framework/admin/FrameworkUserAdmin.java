package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ReturnCodeStructure;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.xdm.PSServerUserInfoConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
*
 ***************************************************************
 * <PRE>
 * <B>PROGRAM DESCRIPTION</B>
 **************************************************************/
public class FrameworkUserAdmin extends UserAdmin implements PSServerUserInfoConstants
/*
 * FrameworkUserAdmin is derived from UserAdmin. FrameworkUserAdmin has all
 * the methods that PMFramework wants to perform on User objects, such as: let
 * create, update, and delete user access rights.
 *
 **************************************************************/
{
   private static String Copyright()
   {
      return COPYRIGHT;
   }

   /***********************
    * Copyright Statement *
    ***********************/

   private static final String COPYRIGHT =
      " Licensed Materials - Property of Northwind " +
      "(c) Copyright Northwind 1997, 2001.  All Rights Reserved. " +
      "  US Government Users Restricted Rights - Use, duplication or " + " disclosure restricted by GSA ADP Schedule Contract with Northwind.";

   public FrameworkUserAdmin(String userName, Vector merchantNumbers, String roles)
/*
 * Constructor for the MPF User object.
 *
 **************************************************************************
 * This method is not a normal method. Its intent is not to set or return a
 * Java value. Instead it is to initialize the object before use. Parameters
 * outlined below must be valid when this method is called.
 *
 * Input: 1) userName: The name of the user whose access rights we
 *    are defining.
 *    2) merchantNumbers: The merchant numbers to which the user has
 *    access.
 *    3) roles: The roles the user is allowed to perform.
 *
 * Output: None.
 *
 * Return Value: None.
 *
 **************************************************************************
 */
   {
      //--------------------
      // Method Body begins
      //--------------------

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.FrameworkUserAdmin");

      this.userName = userName;
      this.merchantNumbers = merchantNumbers;
      this.roles = roles;

      if (Trace.isAnyoneTracing())
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.FrameworkUserAdmin");

   } // constructor

   /************************
    * Non Interface method *
    ************************/

   @Override
   public void startObject()
   throws ETillAbortOperation
/*
 * startObject() does nothing.
 *
 **************************************************************************
 *
 * Parameters: None.
 *
 * Input: None.
 *
 * Output: None.
 *
 * Return Value: Void.
 *
 * Exception(s): None.
 *
 **************************************************************************
 */
   {
   } //startObject

   @Override
   public void stopObject()
   throws ETillAbortOperation
/*
 * stopObject() does nothing.
 *
 **************************************************************************
 *
 * Parameters: None.
 *
 * Input: None.
 *
 * Output: None.
 *
 * Return Value: Void.
 *
 * Exception(s): None.
 *
 **************************************************************************
 */
   {
   } //stopObject

   /*****************/
   /* Interface API */
   /*****************/

   public static synchronized ReturnCodeStructure setUserAccessRights(
      String userName, Vector merchantNumbers, String roles)
   throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.setUserAccessRights");
      } //if

      // Initially set the return code to none.
      ReturnCodeStructure rc = new ReturnCodeStructure(
            (short) 0,
            (short) 0);
      FrameworkUserAdmin userAdmin = null;

      // setUserAccessRights never rethrows abort errors from the lookup or the commit; it returns
      // them in the result, so callers must check the return code. Null roles means delete, and
      // deleting a user that does not exist commits an empty commit point and reports success.
      try
      {
         // This query searches for all users having the specified user name.
         userAdmin = FrameworkUserAdmin.obtainObject(userName);

         // The commit point is per thread and collects create, update and delete requests. The
         // commit call below writes them through createRecord, updateRecord or deleteRecord on
         // this class.
         CommitPoint commitPoint = Supervisor.getThreadCommitPoint();
         if (roles == null)
         // If no roles are specified, we want to delete the user.
         {
            if (userAdmin != null)
               commitPoint.addToDeleteList(userAdmin);
         }
         else if (userAdmin == null)
         // Otherwise, we create the user if he did not exist.
         {
            userAdmin = new FrameworkUserAdmin(userName, merchantNumbers, roles);
            commitPoint.addToCreateList(userAdmin);
         }
         else
         // Or, we modify the user.
         {
            // Only the fields in memory change here. The database row changes when commit calls
            // updateRecord, and updateRoles makes it write MerchantName and Roles instead of the
            // status columns.
            userAdmin.roles = roles;
            userAdmin.merchantNumbers = merchantNumbers;
            // updateRoles must be set before commit, because updateRecord reads it while commit
            // runs. It is reset after commit, on success and on failure, so a later status-only
            // update of the same object will not rewrite its roles.
            userAdmin.updateRoles = true;
            commitPoint.addToUpdateList(userAdmin);
         }
         commitPoint.commit();
      } //try
      catch (ETillAbortOperation e)
      {
         // The flag is cleared on the failure path as well, so an object that is still in the
         // update list does not keep asking for a roles update.
         if (userAdmin != null)
            userAdmin.updateRoles = false;
         rc = e.getReturnCodeStructure();
      }

      if (userAdmin != null)
         userAdmin.updateRoles = false;
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.setUserAccessRights");
      } //if
      return rc;
   } //setUserAccessRights

   /************************/
   /* Non-Interface Static */
   /************************/

   public static synchronized ReturnCodeStructure
   modifyObject(String userName, Boolean enabled)
   throws ETillAbortOperation
/*
 * modifyObject() Modifies the state of a user object.  Only
 * administrators modify the state of user objects and the only state
 * they can modify is whether or not they are enabled.
 *
 **************************************************************************
 *
 * Parameters:
 *
 * Input:
 *
 * Output:
 *
 * Return Value: ReturnCodeStructure.
 *
 * Exception(s): None.
 *
 **************************************************************************
 */
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.ModifyObject");
      } //if

      // Initially set the return code to none.
      ReturnCodeStructure rc = new ReturnCodeStructure(
            (short) 0,
            (short) 0);

      try
      {
         // A null enabled value is refused before the lookup, so no database read is made for an
         // incomplete request.
         if (enabled == null)
            throw new ETillAbortOperation(
               (short) 6,
               (short) 620);

         FrameworkUserAdmin userAdmin = FrameworkUserAdmin.obtainObject(userName);
         // A missing user is logged with message 0501 and reported as 2/625; the same pair is used
         // by deleteObject.
         if (userAdmin == null)
         {
            Vector inserts = new Vector();

            inserts.addElement("ModifyUserStatus");
            inserts.addElement("modify");
            inserts.addElement("User");

            // User not defined for modify, delete or query operation.
            ErrorLog.log(
               "PMFramework",
               "0501",
               inserts);

            throw new ETillAbortOperation(
               (short) 2,
               (short) 625);
         } //if
         // The update is committed only when the flag really changes, so setting a user to its
         // current state touches no row and returns success.
         if (userAdmin.enabled != enabled.booleanValue())
         {
            // updateRoles stays false on this object, so updateRecord writes only the status
            // columns and leaves merchants and roles as they are.
            userAdmin.setEnabled(enabled.booleanValue());

            CommitPoint commitPoint = Supervisor.getThreadCommitPoint();
            commitPoint.addToUpdateList(userAdmin);
            commitPoint.commit();
         } //if
      }
      catch (ETillAbortOperation e)
      {
         rc = e.getReturnCodeStructure();
      }

      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.ModifyObject");
      } //if

      return rc;
   } //modifyobject

   public static synchronized ReturnCodeStructure
   deleteObject(String userName)
   throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.DeleteObject");
      } //if

      // Initially set the return code to none.
      ReturnCodeStructure rc = new ReturnCodeStructure(
            (short) 0,
            (short) 0);

      try
      {
         FrameworkUserAdmin userAdmin = FrameworkUserAdmin.obtainObject(userName);
         // Deleting a user that does not exist is an error here, unlike setUserAccessRights with
         // null roles, which does nothing and succeeds.
         if (userAdmin == null)
         {
            Vector inserts = new Vector();

            inserts.addElement("SetUserAccessRights");
            inserts.addElement("delete");
            inserts.addElement("User");

            // User not defined for modify, delete or query operation.
            ErrorLog.log(
               "PMFramework",
               "0501",
               inserts);

            throw new ETillAbortOperation(
               (short) 2,
               (short) 625);
         } //if

         CommitPoint commitPoint = Supervisor.getThreadCommitPoint();
         // deleteRecord removes the ETUSERPERMISSIONS row first and then all mapping rows for the
         // user.
         commitPoint.addToDeleteList(userAdmin);
         commitPoint.commit();
      }
      catch (ETillAbortOperation e)
      {
         rc = e.getReturnCodeStructure();
      }
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.DeleteObject");
      } //if

      return rc;
   } //deleteObject

   /**
    * Used for the two queries built by concatenation. With a name such as O'Neil the literal
    * becomes 'O''Neil', so the quote does not end the string early.
    */
   private static String quoteSqlLiteral(String value)
   // Doubles single quotes so the value can sit inside a quoted SQL literal.
   {
      // null passes through unchanged, and the query then holds the text 'null'.
      return (value == null) ? null : value.replace("'", "''");
   } //quoteSqlLiteral

   public static FrameworkUserAdmin obtainObject(String userName)
   throws ETillAbortOperation
/*
 * obtainObject() ensures that the user object associated with the supplied
 * user name is represented by a single and unique object in on object
 * session.
 *
 **************************************************************************
 *
 * Parameters: 1) userName - The user to obtain.
 *
 * Input: None.
 *
 * Output: None.
 *
 * Return Value: UserAdmin object, or null if the user is not found.
 *
 * Exception(s): ETillAbortOperation.
 *
 **************************************************************************
 */
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.ObtainObject");
      } //if

      FrameworkUserAdmin userAdmin = null;

      // Only the first matching row is read, so if the table had several rows for one name, the
      // others would be ignored.
      String sqlQuery = new StringBuilder("SELECT * FROM ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("ETUSERPERMISSIONS")
         .append(" WHERE ")
         .append("UserName")
         .append(" = ")
         .append("'")
         .append(quoteSqlLiteral(userName))
         .append("'")
         .toString();

      //---------------------
      // Method Body Begins
      //---------------------

      ETillArchive database = new ETillArchive();
      try
      {
         try
         {
            ResultSet rs = database.beginQuery(sqlQuery);
            // No row means the user is unknown, and null is returned rather than an exception.
            if (rs.next())
            {
               // The object is built with null merchants and roles; only the fields set by
               // initializeCommon come from the row. MerchantName, Roles and mapping rows are not
               // loaded.
               userAdmin = new FrameworkUserAdmin(userName, null, null);
               userAdmin.initializeCommon(rs);
               if (Trace.isAnyoneTracing())
               {
                  Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.ObtainObject");
               } //if
               return userAdmin;
            } //if
            if (Trace.isAnyoneTracing())
            {
               Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.ObtainObject");
            } //if
            return userAdmin;
         } //try
         catch (SQLException e)
         {
            Vector inserts = new Vector();
            inserts.addElement("USER");
            inserts.addElement(e.toString());

            // An internal error occurred for NAME.  SQL returned ERROR.
            ErrorLog.log(
               "PMFramework",
               "0469",
               inserts);

            throw new ETillAbortOperation(
               (short) 14,
               (short) 0);
         } //catch
      } //try
      finally
      {

         try
         {
            // endQuery runs on every path. If it fails, its abort replaces the value or exception
            // coming from the try block.
            database.endQuery();
         } //try
         catch (Exception e)
         {
            Vector inserts = new Vector();
            inserts.addElement("USER");
            inserts.addElement(e.toString());

            // An internal error occurred for NAME.  SQL returned ERROR.
            ErrorLog.log(
               "PMFramework",
               "0469",
               inserts);

            throw new ETillAbortOperation(
               (short) 14,
               (short) 0);

         } //catch
      } //finally

      // Method should never reach this point.

   } //obtainObject

   /**
    * Counts distinct user names whose view rows name this merchant. Users linked to it more than
    * once are counted once, and an unknown merchant gives 0.
    */
   static int
   obtainNumberOfMerchantUsers(String merchantNumber)
   throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.obtainMerchantUsers");
      } //if

      String sqlQuery = new StringBuilder("SELECT DISTINCT ")
         .append("UserName")
         .append(" FROM ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("ETUSERPERMVIEW")
         .append(" WHERE ")
         .append("MerchantName")
         .append(" = ")
         .append("'")
         .append(quoteSqlLiteral(merchantNumber))
         .append("'")
         .toString();

      int result = 0;

      //---------------------
      // Method Body Begins
      //---------------------

      ETillArchive database = new ETillArchive();
      try
      {
         ResultSet rs = database.beginQuery(sqlQuery);
         while (rs.next())
            result++;
      } //try
      catch (SQLException e)
      {
         // An internal error occurred for NAME.  SQL returned ERROR.
         ErrorLog.logError(
            "PMFramework",
            "0469",
            e,
            "USER",
            e.toString());

         throw new ETillAbortOperation(
            (short) 14,
            (short) 0);
      } //catch
      finally
      {
         try
         {
            database.endQuery();
         } //try
         catch (Exception e)
         {
            // An internal error occurred for NAME.  SQL returned ERROR.
            ErrorLog.logError(
               "PMFramework",
               "0469",
               e,
               "USER",
               e.toString());

            throw new ETillAbortOperation(
               (short) 14,
               (short) 0);

         } //catch
      } //finally

      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.obtainMerchantUsers");
      } //if

      return result;

   } //obtainNumberOfMerchantUsers

   /*************************/
   /* Object Persistence 	 */
   /*************************/

   protected static final String sqlCreate =
      new StringBuilder("INSERT INTO ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("ETUSERPERMISSIONS")
         .append(" ( ")
         .append("UserName")
         .append(",")
         .append("MerchantName")
         .append(",")
         .append("Roles")
         .append(",")
         .append("ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY")
         .append(" ) ")
         .append("VALUES (?,?,?,")
         .append("?,?,?,?,?")
         .append(")")
         .toString();

   /**
    * The five SET placeholders are filled by setCommonDatabaseFields, and the WHERE placeholder is
    * bound last with the user name.
    */
   protected static final String sqlUpdate =
      new StringBuilder("UPDATE ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("ETUSERPERMISSIONS")
         .append(" SET ")
         .append("ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? ")
         .append(" WHERE ")
         .append("UserName")
         .append(" = ")
         .append("?")
         .toString();

   /**
    * Bind order is merchant, roles, then user name. MerchantName holds only the first merchant;
    * any further merchants go to ETUSERMERMAPPINGS.
    */
   protected static final String sqlUpdateRoles =
      new StringBuilder("UPDATE ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("ETUSERPERMISSIONS")
         .append(" SET ")
         .append("MerchantName")
         .append("=?, ")
         .append("Roles")
         .append("=? ")
         .append(" WHERE ")
         .append("UserName")
         .append(" = ")
         .append("?")
         .toString();

   protected static final String sqlDelete =
      new StringBuilder("DELETE FROM ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("ETUSERPERMISSIONS")
         .append(" WHERE ")
         .append("UserName")
         .append(" = ")
         .append("?")
         .toString();

   protected static final String sqlUserMerchMappingCreate =
      new StringBuilder("INSERT INTO ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("ETUSERMERMAPPINGS")
         .append(" ( ")
         .append("UserName")
         .append(",")
         .append("MerchantName")
         .append(" ) ")
         .append("VALUES (?,?)")
         .toString();

   protected static final String sqlUserMerchMappingDelete =
      new StringBuilder("DELETE FROM ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("ETUSERMERMAPPINGS")
         .append(" WHERE ")
         .append("UserName")
         .append(" = ")
         .append("?")
         .toString();

   /********************************************/
   /* Object Persistence, Record Maintenance.  */
   /********************************************/

   @Override
   public void createRecord(Connection conn)
   throws ETillAbortOperation
/*
 * createRecord() Creates an adminitstration record in the database for this
 * Framework user object.
 *
 **************************************************************************
 *
 * Parameters: 1) conn - DB session in which the generic record maintenance
 *    is being performed by the framework.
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
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.CreateRecord");
      } //if

      try
      {
         PreparedStatement pstmt = conn.prepareStatement(sqlCreate);

         int index = 1;

         pstmt.clearParameters();

         pstmt.setString(index++, userName);
         // The first merchant is stored in the main row and the rest in the mapping table. With
         // merchants [A, B, C], A goes in the row and B and C become two mapping rows. An empty
         // vector would fail on elementAt(0).
         if (merchantNumbers != null)
            pstmt.setString(index++, (String) merchantNumbers.elementAt(0));
         else
            pstmt.setNull(index++, java.sql.Types.VARCHAR);
         pstmt.setString(index++, roles);

         // The returned index points past the common fields. Nothing after this call binds more
         // values to this statement.
         index = setCommonDatabaseFields(
               conn,
               pstmt,
               index);

         pstmt.executeUpdate();

         // Statements are closed only on success. A SQLException leaves them open and is turned
         // into abort 14/0 with no log entry.
         pstmt.close();

         // Insert rows in the user/merchant mapping table
         // if there are more than one merchant mappings
         if ((merchantNumbers != null) && (merchantNumbers.size() > 1))
         {
            // The loop starts at 1 because element 0 is already in the main row.
            for (int i = 1; i < merchantNumbers.size(); i++)
            {
               pstmt = conn.prepareStatement(sqlUserMerchMappingCreate);
               index = 1;
               pstmt.clearParameters();
               pstmt.setString(index++, userName);
               pstmt.setString(index++, (String) merchantNumbers.elementAt(i));
               pstmt.executeUpdate();
               pstmt.close();
            }

         }
      } //try
      catch (SQLException e)
      {
         throw new ETillAbortOperation(
            (short) 14,
            (short) 0);
      }

      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.CreateRecord");
      }
   }

   @Override
   public void updateRecord(Connection conn)
   throws ETillAbortOperation
/*
 * updateRecord() Updates the administration record that reflects the
 * restore state of this object.
 *
 **************************************************************************
 *
 * Parameters: 1) conn - DB session in which the generic record maintenance
 *    is being performed by the framework.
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
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.UpdateRecord");
      } //if

      try
      {
         // When the roles flag is set, the enabled, active, valid, pending and messages-key
         // columns are not written. Any status change made alongside a roles update is not saved
         // by this call.
         if (updateRoles)
         {
            PreparedStatement pstmt = conn.prepareStatement(sqlUpdateRoles);
            pstmt.clearParameters();
            int index = 1;
            if (merchantNumbers != null)
            {
               pstmt.setString(index++, (String) merchantNumbers.elementAt(0));
               // Delete from the mapping table and recreate
               deleteRecordFromMappingTable(conn);
               if (merchantNumbers.size() > 1)
               {
                  // This statement is prepared with the delete SQL but is never run; it is
                  // closed straight away and the loop prepares its own.
                  PreparedStatement pstmt2 = conn.prepareStatement(sqlUserMerchMappingDelete);
                  pstmt2.close();
                  for (int i = 1; i < merchantNumbers.size(); i++)
                  {
                     pstmt2 = conn.prepareStatement(sqlUserMerchMappingCreate);
                     int index2 = 1;
                     pstmt2.clearParameters();
                     pstmt2.setString(index2++, userName);
                     pstmt2.setString(index2++, (String) merchantNumbers.elementAt(i));
                     pstmt2.executeUpdate();
                     pstmt2.close();
                  }
               }
            }
            else
            {
               // Null merchants clears both the main merchant column and all mapping rows for the
               // user.
               pstmt.setNull(index++, java.sql.Types.VARCHAR);
               deleteRecordFromMappingTable(conn);
            }
            // Roles and user name are bound after the merchant branch so that the parameter order
            // matches sqlUpdateRoles in either case.
            pstmt.setString(index++, roles);
            pstmt.setString(index++, userName);
            pstmt.executeUpdate();
            pstmt.close();
         }
         else
         {
            PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);

            pstmt.clearParameters();

            int index = 1;

            index = setCommonDatabaseFields(
                  conn,
                  pstmt,
                  index);
            pstmt.setString(index++, userName);

            pstmt.executeUpdate();

            pstmt.close();
         }
      } //try
      catch (SQLException e)
      {
         throw new ETillAbortOperation(
            (short) 14,
            (short) 0);
      }

      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.UpdateRecord");
      }
   }

   @Override
   public void deleteRecord(Connection conn)
   throws ETillAbortOperation
/*
 * deleleRecord() Deletes the adminitstration record from the database for
 * this Framework user object.
 *
 **************************************************************************
 *
 * Parameters: 1) conn - DB session in which the generic record maintenance
 *    is being performed by the framework.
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
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.DeleteRecord");
      } //if

      try
      {
         // Delete from the USER table
         PreparedStatement pstmt = conn.prepareStatement(sqlDelete);

         pstmt.clearParameters();

         int index = 1;

         pstmt.setString(index++, userName);

         pstmt.executeUpdate();

         pstmt.close();
         // Now delete from the mapping table
         deleteRecordFromMappingTable(conn);

      } //try
      catch (SQLException e)
      {
         throw new ETillAbortOperation(
            (short) 14,
            (short) 0);
      }

      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.DeleteRecord");
      }
   }

   /**
    * Removes every mapping row for this user. It is used both for delete and before a mapping
    * rebuild.
    */
   public void
   deleteRecordFromMappingTable(Connection conn) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "FrameworkUserAdmin.DeleteRecordFromMappingTable");
      } //if

      try
      {
         PreparedStatement pstmt = conn.prepareStatement(sqlUserMerchMappingDelete);

         pstmt.clearParameters();

         int index = 1;

         pstmt.setString(index++, userName);

         pstmt.executeUpdate();

         pstmt.close();
      } //try
      catch (SQLException e)
      {
         throw new ETillAbortOperation(
            (short) 14,
            (short) 0);
      }

      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "FrameworkUserAdmin.DeleteRecordFromMappingTable");
      }
   }

} // class FrameworkUserAdmin
