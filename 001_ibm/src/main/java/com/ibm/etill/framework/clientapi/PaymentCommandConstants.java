package com.ibm.etill.framework.clientapi;

/**
 * Constants of the Payment Server commands (none are needed: the command names are written inline).
 */
public interface PaymentCommandConstants {
}
