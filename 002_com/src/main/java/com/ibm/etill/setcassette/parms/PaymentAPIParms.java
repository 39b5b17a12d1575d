package com.ibm.etill.setcassette.parms;

import com.ibm.etill.payapi.Amount;

/** 
 *  Class PaymentAPIParms
 *  is used to transfer parameters from the Check card calls to the PaymentsAPI
 */
public final class PaymentAPIParms
{

  /** the amount */
  public Amount amount;
    
  /** indicates that the payments in this order are split payments */
  public boolean splitsAllowed = false;

  /** indicates a Check card payment (deposited) or refunds */
  public boolean depositFlag = false;
 
  /** batch ID */
  public int batchID = -1;
  
  /** account number */
  public String accountNumber;


/** set the amount 
 *
 * @param  amount.
 */
public void setamount (Amount amount)
  {
    // The Amount is stored by reference, so later changes by the caller are seen here.
    this.amount = amount;
  }

/** get the amount 
 *
 * @return amount The amount for this instance.
 */
  public Amount getAmount()
  {
    return(amount);
  }

/** set the depositFlag 
 *
 * @param  depositFlag. 
 */
public void setDepositFlag (boolean depositFlag)
  {
    this.depositFlag = depositFlag;
  }

/** get the depositFlag 
 *
 * @return depositFlag The depositFlag for this instance.
 */
  public boolean getDepositFlag()
  {
    return(depositFlag);
  }


/** set the splitsAllowed 
 *
 * @param  splitsAllowed. 
 */
public void setSplitsAllowed (boolean splitsAllowed)
  {
    this.splitsAllowed = splitsAllowed;
  }

/** get the splitsAllowed 
 *
 * @return splitsAllowed The splitsAllowed for this instance.
 */
  public boolean getSplitsAllowed()
  {
    return(splitsAllowed);
  }


}
