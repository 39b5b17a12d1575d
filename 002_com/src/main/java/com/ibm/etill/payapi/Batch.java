package com.ibm.etill.payapi;

import com.ibm.etill.archive.Archivable;
import com.ibm.etill.cassette.Cassette;

/**
 * The Batch interface gives generic access to the account and
 * batch information of a cassette batch.
 * 
 * @see com.ibm.etill.supervisor.GenericKey
 * @see com.ibm.etill.payapi.BatchKey
 * @see com.ibm.etill.payapi.Transaction
 * 
 */
public interface Batch extends Archivable
{
  /**
   * Returns the cassette of this batch.
   */
  public Cassette cassette();

  /**
   * Returns the merchant name.
   */
  public String getMerchantName();

  /**
   * Returns the account number.
   */
  public String getAccountNumber();

  /**
   * Returns the batch ID.
   */
  public int getBatchID();
}
