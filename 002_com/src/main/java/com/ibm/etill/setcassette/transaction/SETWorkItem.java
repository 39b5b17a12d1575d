/*
 * A work item that can be deleted, report whether it was deleted, and name its payment system.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.supervisor.WorkItem;

public interface SETWorkItem extends WorkItem {
  public void delete();
  public boolean isDeleted();
  public String getPaymentSystemName();
}
