package com.ibm.etill.setcassette.parms;

/** 
 *  Class CreditStatusItem
 *  This represents the Credit Status Items to be formatted into an outbound SET message
 *  These items are part of the outgoing PRes.
 */
public final class CreditStatusItem
{

  /**creditCode*/
  private short  creditCode;
  /**creditDate*/
  private int  creditDate;
  /**creditRatio*/
  private double  creditRatio;
  
  /** 
   * Constructor
   */
  public CreditStatusItem (short creditCode, int creditDate, double creditRatio)
  {
    // Dates are whole seconds since the epoch, and the ratio is the credited amount divided by the
    // order amount, as built in PResParms.
    this.creditCode = creditCode;
  	this.creditDate = creditDate;
  	this.creditRatio = creditRatio;
	}
	/**
	 * @return The credit code
	 */
  public short  getCreditCode() {
  		return this.creditCode;
 	}
 	/**
 	 * @return The credit date
 	 */
  public int  getCreditDate() {
  		return this.creditDate;
 	}
 	/**
 	 * @return The credit ratio
 	 */
	public double getCreditRatio() {
  		return this.creditRatio;
 	}

}
