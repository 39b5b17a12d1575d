package com.ibm.etill.setcassette.userexit;

/**
 * The merchant's user exits, in native library userexit0 (loaded by SETCassette.initUserExits).
 * The library tells, when this object is made, which exits it defines; only defined exits are
 * called.
 */
public final class UserExit
{
  /**
   * These flags are set only by the native initialize; check the matching flag before calling its
   * Call method.
   */
  public boolean PurchaseInitRequestReceivedFnDefined;
  public boolean PurchaseRequestReceivedFnDefined;
  public boolean PurchaseResponseSentFnDefined;
  public boolean BatchAdminResponseReceivedFnDefined;

  public UserExit()
  {
    initialize();
  }

  // sets the ...FnDefined flags
  private native void initialize();

  public native void CallPurchaseInitRequestReceived(UserExitIO io);
  public native void CallPurchaseRequestReceived(UserExitIO io);
  public native void CallPurchaseResponseSent(UserExitIO io);
  public native void CallBatchAdminResponseReceived(UserExitIO io);
}
