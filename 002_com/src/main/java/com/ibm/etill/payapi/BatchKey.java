package com.ibm.etill.payapi;

import com.ibm.etill.supervisor.GenericKey;

import java.util.Vector;

/**
 * This class defines the unique key for an instance of a Batch object,
 * made of the merchant number, the account number and the batch ID.
 */

public final class BatchKey extends GenericKey
{
  private static String Copyright() 
  {
    return " (c) Copyright Acme Widgets 1997, 1998.";
  }

  /**
   * Creates a BatchKey.
   *
   * @param merchantNumber  - merchant.
   * @param accountNumber   - account number.
   * @param batchID         - batch ID.
   */

  public BatchKey(String merchantNumber, String accountNumber, int batchID)
  {
    // The element order is merchant, account, batch ID, and the getters below read by these
    // positions.
    keys = new Vector(3);

    keys.addElement(merchantNumber);
    keys.addElement(accountNumber);
    // The batch ID is stored as text so that every key element is a String; getBatchID parses it
    // back.
    keys.addElement(Integer.toString(batchID));

    // The hash is computed once here, after all three elements are added. Changing the elements
    // later would leave it stale.
    hashcodeValue = calculateHashCode();
  }

  /**
   * Obtains the merchant identification number from the BatchKey object.
   * @return the merchant number as a String.
   */
  public String getMerchantNumber()
  {
    return elementAt(0);
  }

  /**
   * Obtains the account number from the BatchKey object.
   * @return the same.
   */
  public String getAccountNumber()
  {
    return elementAt(1);
  }

  /**
   * Obtains the batch ID from the BatchKey object.
   * @return the same.
   */
  public int getBatchID()
  {
    return Integer.parseInt(elementAt(2));
  }
}
