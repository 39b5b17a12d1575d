package com.ibm.etill.visanetcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

/**
 * This class exists within the scope of a VisaNet cassette.
 */
public class VisaNetPendingWorkItem extends CassetteWorkItem  {

  private static String Copyright() {
    return
    " Licensed Materials - Property of ExampleCo " +
    "(c) Copyright ExampleCo Inc. 1997, 2001.  " +
    "All Rights Reserved.   US Government Users" +
    " Restricted Rights - Use, duplication or  disclosure " +
    "restricted by GSA ADP Schedule Contract with ExampleCo Inc.";
  }

  public VisaNetPendingWorkItem(VisaNetPendingOperation anOp) throws ETillAbortOperation {
    // The cassette is looked up by name through Admin, so the VisaNet cassette admin must be
    // registered before any work item is built.
    super(anOp.getAPIRequest(), thisCassette());
    // Only the unique key is stored; doYourWork rebuilds the full operation from it.
    uniqueKey = anOp.getUniqueKey();

    if (Trace.isAnyoneTracing()) {
        Trace.traceDebug("VisaNet", "Created a VisaNetPendingWorkItem");
    }
  }

  /**
   * Looked up through Admin on each call rather than stored.
   */
  public Cassette cassette() { return thisCassette(); }

  // This defines what this work item must actually do.
  // Recreate the operation and then let the cassette service it.

  public void doYourWork() {
    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("VisaNet", "VisaNetPendingWorkItem.doYourWork" );
    }

    // An abort while resurrecting or servicing the operation is swallowed, so the exit trace still
    // runs and no error reaches the caller.
    try {
      // Recreate the operation
      VisaNetPendingOperation pendingOp = VisaNetPendingOperation.resurrect(uniqueKey);
      ((VisaNetCassette)thisCassette()).service(pendingOp.getAPIRequest(), new APIResponse(null), pendingOp);
    } catch (ETillAbortOperation abort) {}

    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("VisaNet", "VisaNetPendingWorkItem.doYourWork" );
    }
  }

  /**
   * A fixed value, so Java serialization keeps accepting serialized work items after recompiling.
   */
  static final long serialVersionUID = 8024438769435093448L;
  /**
   * This is the only state carried by the work item; the whole operation is rebuilt from it.
   */
  String uniqueKey = null;

  // Looks up the VisaNet cassette through its admin object
  private static Cassette thisCassette() {
    // Looked up on each call, so later calls follow whatever cassette Admin holds at the time.
    CassetteAdmin cassetteAdmin =
        Admin.getCassetteAdminObject("VisaNet");
    // A missing "VisaNet" admin object makes this throw NullPointerException.
    return cassetteAdmin.getCassette();
  }
}
