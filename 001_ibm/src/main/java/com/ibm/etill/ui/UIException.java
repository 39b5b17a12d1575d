package com.ibm.etill.ui;

/**
 *  Defines an exception that occured within the Payment Server UI servlet.
 * 
 */
public class UIException extends RuntimeException {


  private static final String COPYRIGHT =
          " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or " +
          " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


  /**
   * Constructor with primary and secondary return codes from the Payment Server.
   *
   * @param prc  The primary return code.
   * @param src  The secondary return code.
   */
  public UIException(short prc, short src) {
    // Builds a message such as "PRC=2-SRC=14" from return codes 2 and 14.
    this("PRC="+prc+"-SRC="+src);
  }

  /**
   * Constructor with explicit message string
   *
   * @param msgCode  The exception message.
   */
  public UIException(String msgCode) {
    super(msgCode);
  }

}
