package com.ibm.etill.bankservachcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * This class exists within the scope of a BankServACH cassette.
 */
public class BankServACHPendingWorkItem extends CassetteWorkItem  {

  private static String Copyright() {
    return
    " Licensed Materials - Property of ExampleCo " +
    "(c) Copyright ExampleCo Inc. 1997, 2001.  " +
    "All Rights Reserved.   US Government Users" +
    " Restricted Rights - Use, duplication or  disclosure " +
    "restricted by GSA ADP Schedule Contract with ExampleCo Inc.";
  }

  /**
   * anOp must not be null; its API request and unique key are read at once.
   */
  public BankServACHPendingWorkItem(BankServACHPendingOperation anOp) throws ETillAbortOperation {
    // The cassette is looked up by name through Admin, so the BankServACH cassette admin must be
    // registered before any work item is built.
    super(anOp.getAPIRequest(), thisCassette());
    // Only the unique key is stored; doYourWork rebuilds the full operation from it.
    uniqueKey = anOp.getUniqueKey();

    if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("BankServACH", "Created a BankServACHPendingWorkItem");
    }
  }

  /**
   * Looks the cassette up again on every call instead of keeping a reference.
   */
  public Cassette cassette() { return thisCassette(); }

  // This defines what this work item must actually do.
  // Recreate the operation and then let the cassette service it.

  public void doYourWork() {
    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("BankServACH", "BankServACHPendingWorkItem.doYourWork" );
    }

    // An abort while resurrecting or servicing the operation is swallowed, so the exit trace still
    // runs and no error reaches the caller.
    try {
      // Recreate the operation
      BankServACHPendingOperation pendingOp = BankServACHPendingOperation.resurrect(uniqueKey);
      ((BankServACHCassette)thisCassette()).service(pendingOp.getAPIRequest(), new APIResponse(null), pendingOp);
    } catch (ETillAbortOperation abort) {}

    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("BankServACH", "BankServACHPendingWorkItem.doYourWork" );
    }
  }

  String uniqueKey = null;

  // Looks up the BankServACH cassette through its admin object
  private static Cassette thisCassette() {
    CassetteAdmin cassetteAdmin =
        Admin.getCassetteAdminObject("BankServACH");
    // A missing "BankServACH" admin object makes this throw NullPointerException.
    return cassetteAdmin.getCassette();
  }
}
