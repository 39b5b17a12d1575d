/*
 * Declares a read-only view of an acquirer's configuration: merchant and account identity, a
 * signing brand, gateway host, port and protocol, connection and retry limits, timing values and
 * yes/no flags. It offers getters, a text form and a trace display, and no setters.
 */
package com.ibm.etill.setcassette.config;

public interface
ConstAcquirerProfile {

  /**
   * String representation of the AcquirerProfile config data
   */
  public String toString();

  public void displayConfigRecord();

  public String getAccountNumber();

  public String getMerchantName();

  public String getSigningBrandID();

  public int    getStartTime();

  public int    getStopTime();

  public String getGatewayHostName();

  public int    getGatewayPort();

  public String getGatewayProtocol();

  public int 	getMaxConnections();

  public int    getReadTimeout();

  public int    getMaxImmediateRetries();

  public int    getDelayedRetryInterval();

  public int    getMaxDelayedRetries();

  /**
   * The auth confirm and auth pending settings each come as a pair: an int code and an int
   * interval.
   */
  public int 	getAuthConfirmCode();

  public int 	getAuthConfirmIntervl();

  public int 	getAuthPendingCode();

  public int 	getAuthPendingIntervl();

  public boolean getAcquirerControlsBatch();

  public boolean getAcquirerSupportsSplit();

  public boolean getAcquirerUsesSaleTransaction();

  public boolean getAcquirerUsesReverseCapRev();

  public boolean getAcquirerUsesCompleteCapRev();

  public boolean getAcquirerUsesReverseCredRev();

  public boolean getAlwaysRequestTotalsOnClose();

  public boolean getSendMessageIDsInAuthRevReq();
}
