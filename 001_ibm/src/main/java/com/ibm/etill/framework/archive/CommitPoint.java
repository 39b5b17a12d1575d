package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.eventmgr.EventManager;
import com.ibm.etill.framework.eventmgr.PSEvent;
import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class CommitPoint - This class implements the commitable interface.
 */

public class CommitPoint implements Commitable {

//-----Implementation Section----------------------------------------

  /**
   * Method Copyright - add copyright to class
   */

  private static String Copyright() {

    return " Licensed Materials - Property of Northwind (c) Copyright Northwind Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";
  }

  private Vector createList = new Vector();
  private Vector updateList = new Vector();
  private Vector deleteList = new Vector();
  private Vector restoreList = new Vector();
  private Vector eventList = new Vector();

  /**
   * addToCreateList() - Adds an element to the vector of "Create" objects.
   *
   * @param newItem   The object to be saved
   */


  public void addToCreateList(Archivable newItem) {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "CommitPoint.addToCreateList");

    // An object marked for delete cannot also be created in the same unit of work.
    if (newItem == null) {
        throw new ETillFrameworkException();
    } else if (deleteList.contains(newItem)) {
        throw new ETillFrameworkException();
    }

    // Create takes precedence over update, so the object leaves the update list and is written
    // once, by createRecord.
    updateList.removeElement(newItem);
    if (!createList.contains(newItem)) createList.addElement(newItem);
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "CommitPoint.addToCreateList");

  }


  /**
   * addToUpdateList() - Adds an element to the vector of "Update" objects.
   *
   * @param newItem   The object to be updated
   */

  public void addToUpdateList(Archivable newItem) {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "CommitPoint.addToUpdateList");

    if (newItem == null) {
        throw new ETillFrameworkException();
    } else if (deleteList.contains(newItem)) {
        throw new ETillFrameworkException();
    }

    /* An object already in the create list or the update list is ignored; otherwise it is
    added to the update list.
    */

    if (!createList.contains(newItem) && !updateList.contains(newItem)) updateList.addElement(newItem);

    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "CommitPoint.addToUpdateList");

  }


  /**
   * addToDeleteList() - Adds an element to the vector of "Delete" objects.
   *
   * @param newItem   The object to be deleted
   */

  public void addToDeleteList(Archivable newItem) {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "CommitPoint.addToDeleteList");

    // An object created in this unit of work cannot be deleted in it.
    if (newItem == null) {
        throw new ETillFrameworkException();
    } else if (createList.contains(newItem)) {
        throw new ETillFrameworkException();
    }

    // Delete takes precedence over update; the delete list itself allows duplicates, so
    // deleteRecord can run more than once for the same object.
    if (updateList.contains(newItem))
      updateList.removeElement(newItem);

    deleteList.addElement(newItem);
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "CommitPoint.addToDeleteList");

  }

//---------- Overrides Commitable Interface's addToRestoreList-------------

  public void addToRestoreList(Restorable newItem) {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "CommitPoint.addToRestoreList");

    if (newItem == null) throw new ETillFrameworkException();
    if (!restoreList.contains(newItem)) restoreList.addElement(newItem);
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "CommitPoint.addToRestoreList");

  }

//-------- Overrides Commitable Interface's addToBoundOrders---------------

  public void addToBoundOrders(Order order) {
  }


  /**
   * addToEventList() - Adds an event to the vector of Event objects.
   *
   * @param event ETill event to be fired.
   */

  public void addToEventList(PSEvent event) {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "CommitPoint.addToEventList");

    // Events are kept in arrival order and duplicates are allowed; they are fired only after the
    // database work has committed.
    if (event==null) throw new ETillFrameworkException();
    eventList.addElement(event);
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "CommitPoint.addToEventList");

  }


  /**
   * flushLists() - Empties all of the vectors.
   */

  private void flushLists() {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "CommitPoint.flushLists");

    createList.removeAllElements();
    updateList.removeAllElements();
    deleteList.removeAllElements();
    restoreList.removeAllElements();
    eventList.removeAllElements();
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "CommitPoint.flushLists");

  }

  /**
   * commit() - Writes out to the database all objects with either Create or Update
   * status, removes rows from the database that are flagged for Delete,
   * and finally sends all events to the event manager.
   */

  public void commit() {
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "CommitPoint.commit");
    try {
        // The database is opened only when something must be written; events are still handed to
        // the event manager when all three lists are empty.
        if((createList.size() + updateList.size() + deleteList.size()) > 0 ) {
            ETillArchive database = new ETillArchive();

            Connection conn = null;
            int i;
            // At most two attempts: a first failure is logged and the whole unit of work is
            // replayed on a fresh transaction, a second failure is rethrown.
            for (i = 0; i < 2; i++) {
                try {
                    conn = database.beginTransaction();

                    Enumeration e = createList.elements();
                    while (e.hasMoreElements()) {
                        Archivable archivable = (Archivable) e.nextElement();
                        archivable.createRecord(conn);
                    }

                    e = updateList.elements();
                    while (e.hasMoreElements()) {
                        Archivable archivable = (Archivable) e.nextElement();
                        archivable.updateRecord(conn);
                    }

                    e = deleteList.elements();
                    while (e.hasMoreElements()) {
                        Archivable archivable = (Archivable) e.nextElement();
                        archivable.deleteRecord(conn);
                    }
                    database.commitAndCloseTransaction(conn);
                    conn = null;
                    // Setting i to 2 ends the loop after a successful commit, so no second attempt
                    // runs.
                    i=2;
                } catch (ETillAbortOperation e) {
                    // Only the first attempt swallows the failure; the rollback here is best
                    // effort, and the error is logged before the loop retries.
                    if (i==0) {
                        try {
                            if(conn!=null)
                                database.rollbackAndCloseTransaction(conn);
                            conn = null;
                        } catch (ETillAbortOperation ignored) {}
                        ErrorLog.logError("PMFramework", "0504", e);
                    } else {
                        try {
                            if(conn!=null)
                                database.rollbackAndCloseTransaction(conn);
                            conn = null;
                        } catch (ETillAbortOperation ignored) {}
                        throw new ETillFrameworkException("Failure committing data:" + e.toString());
                    }
                } finally {
                    // A connection handed back to the pool is set to null, since another thread may
                    // own it by now; one still held here did not commit, so it is rolled back and
                    // released whatever happened above; a failure here replaces the original
                    // exception.
                    try{
                        if(conn!=null && !conn.isClosed())
                            database.rollbackAndCloseTransaction(conn);
                    } catch (ETillAbortOperation eao) {
                        throw new ETillFrameworkException("Failure closing database connection: " + eao.toString());
                    } catch (SQLException sqle) {
                        throw new ETillFrameworkException("Failure closing database connection: " + sqle.toString());
                    }
                }
            }
        }
        EventManager em = new EventManager();
        em.handleEvent(eventList);
    } finally {
        // All lists are emptied whether commit succeeds or throws, so one CommitPoint can be
        // reused and a failed unit of work is never replayed by a later commit.
        flushLists();
    }

    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "CommitPoint.commit");

  }


  /**
   * noCommit() - Returns to the caller, restoring objects to previous attribute states
   * and ignoring all items that have been created or deleted.
   */

  public void noCommit() {
    // Only restorable objects are reverted; the create, update, delete and event lists are
    // discarded without any database access.
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionEntry("MPF", "CommitPoint.noCommit");

    try {
        if (restoreList.size() > 0) {
            Enumeration e = restoreList.elements();
            while (e.hasMoreElements()) {
                Restorable restorable = (Restorable) e.nextElement();
                restorable.restoreRecord();
            }
        }
    } catch (ETillAbortOperation e) {
        // The cause of the restore failure is not carried into this exception.
        throw new ETillFrameworkException("Failure establishing database connection.");
    } finally {
        // Lists are cleared even if a restore fails partway, so the remaining objects are left
        // unrestored.
        flushLists();
    }
    if (Trace.isAnyoneTracing())
        Trace.traceFunctionExit("MPF", "CommitPoint.noCommit");

  }
}
