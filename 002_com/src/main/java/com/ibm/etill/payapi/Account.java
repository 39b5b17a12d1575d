package com.ibm.etill.payapi;

/**
 * Marker interface for accounts.
 */

public interface Account {

}
