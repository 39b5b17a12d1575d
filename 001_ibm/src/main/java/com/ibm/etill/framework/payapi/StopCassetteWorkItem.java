/*
 * Work item that, when run, stops an active cassette, marks it disabled and commits that state
 * through the current payment server thread's commit point; an inactive cassette is left as it is.
 */
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.admin.FrameworkCassetteAdmin;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.supervisor.PaymentServerThread;

public final class StopCassetteWorkItem extends CassetteWorkItem {
	/**
	 * Make serializable
	 */
	static final long serialVersionUID = -4750217475403224790L;
	FrameworkCassetteAdmin cassette;

	public StopCassetteWorkItem(CassetteAdmin ca) throws ETillAbortOperation {
		super(1274, ca.getCassette());
		// The admin must be a FrameworkCassetteAdmin, or this cast throws ClassCastException.
		cassette = (FrameworkCassetteAdmin) ca;
	}

	public Cassette cassette() {
		return cassette.getCassette();
	}

	public void doYourWork() throws ETillAbortOperation {
		// An inactive cassette skips every step below, including the commit.
		if (cassette.getActive()) {
			cassette.stopObject();
			cassette.setEnabled(false);

			// persist the stopped, disabled state
			CommitPoint commitPoint = PaymentServerThread.getCommitPoint();
			// The commit comes after both the stop and the disable.
			commitPoint.commit();
		}
	}
}
