package com.ibm.etill.setcassette.parms;

import java.util.Vector;

/** 
 *  Class PResPayloadItem
 *  This represents the PRes Payload Items to be formatted into an outbound SET message
 *  These items are part of the outgoing PRes.
 */
public final class PResPayloadItem
{
  /**encoded SET context*/ 
  private byte[] encodedContext;
  /**completionCode*/
  private int  completionCode;
  /**HOD_ok = true if Payment Payload hash ok*/
  private boolean  HOD_ok = true;
  /**authDate*/
  private int  authDate;
  /**authCode*/
  private short  authCode = -1;
  /**authRatio*/
  private double  authRatio = -1d;
  /**currConvRate*/
  private double  currConvRate = -1d;
  /**cardCurr*/
  private int  cardCurr = -1;
  /**capDate*/
  private int  capDate;
  /**capCode */
  private short  capCode;
  /**capRatio */
  private double  capRatio = -1d;
  /**creditStatusItems*/
  private Vector  creditStatusItems = new Vector();

	/**
	 * @return The encodedContext
	 */
	public byte[] getEncodedContext()
	{
		return encodedContext;
	}
  
	/**
	 * @param The encodedContext
	 */
	public void setEncodedContext(byte[] encodedContext)
	{
		this.encodedContext = encodedContext;
	}
  
	/**
	 * @return The completionCode
	 */
	public int getCompletionCode()
	{
		return completionCode;
	}
  
	/**
	 * @param The completionCode
	 */
	public void setCompletionCode(int completionCode)
	{
		this.completionCode = completionCode;
	}
	
	
	  
	/**
	 * @return The HOD_ok
	 */
	public boolean getHOD_ok()
	{
		return HOD_ok;
	}
  
	/**
	 * @param The HOD_ok
	 */
	public void setHOD_ok(boolean HOD_okFlag)
	{
		this.HOD_ok = HOD_okFlag;
	}
	
	
	
	  
	/**
	 * @return The authDate
	 */
	public int  getAuthDate()
	{
		return authDate;
	}
  
	/**
	 * @param The authDate
	 */
	public void setAuthDate(int  authDate)
	{
		this.authDate = authDate;
	}


	  
	/**
	 * @return The authCode
	 */
	public short getAuthCode()
	{
		return authCode;
	}
  
	/**
	 * @param The authCode
	 */
	public void setAuthCode(short authCode)
	{
		this.authCode = authCode;
	}
	
	
	
	
	  

	/**
	 * @return The authRatio
	 */
	public double getAuthRatio()
	{
		return authRatio;
	}
  
	/**
	 * @param The authRatio
	 */
	public void setAuthRatio(double authRatio)
	{
		this.authRatio = authRatio;
	}
	
	
	
	
	  
	/**
	 * @return The currConvRate
	 */
	public double getCurrConvRate()
	{
		return currConvRate;
	}
  
	/**
	 * @param The currConvRate
	 */
	public void setCurrConvRate(double currConvRate)
	{
		this.currConvRate = currConvRate;
	}
	
	
	  
	/**
	 * @return The cardCurr
	 */
	public int getCardCurr()
	{
		return cardCurr;
	}
  
	/**
	 * @param The cardCurr
	 */
	public void setCardCurr(int cardCurr)
	{
		this.cardCurr = cardCurr;
	}
	
	
	  
	/**
	 * @return The capDate
	 */
	public int  getCapDate()
	{
		return capDate;
	}
  
	/**
	 * @param The capDate
	 */
	public void setCapDate(int  capDate)
	{
		this.capDate = capDate;
	}
	
	  
	/**
	 * @return The capCode
	 */
	public short getCapCode()
	{
		return capCode;
	}
  
	/**
	 * @param The capCode
	 */
	public void setCapCode(short capCode)
	{
		this.capCode = capCode;
	}
	
	
	  

	/**
	 * @return The capRatio
	 */
	public double getCapRatio()
	{
		return capRatio;
	}
  
	/**
	 * @param The capRatio
	 */
	public void setCapRatio(double capRatio)
	{
		this.capRatio = capRatio;
	}
	
	
	  
	/**
	 * @return The creditStatusItems
	 * return will store a vector of CreditStatusItem
	 */
	public Vector getCreditStatusItems()
	{
		// Returns the live Vector, not a copy. PResParms appends credit status items to it
		// directly.
		return creditStatusItems;
	}
  
	/**
	 * @param The creditStatusItems
	 */
	public void setCreditStatusItems(Vector creditStatusItems)
	{
		this.creditStatusItems = creditStatusItems;
	}
	
	
	/** 
   * Constructor 
   */
  public PResPayloadItem ()
  {
  	  	
	}

}
