package com.ibm.etill.setcassette.comm;

/**
  * This class is a stub.
  */
  
public final class SETTCPPayClientDataStream {
    private static String Copyright() {
        return " (c) Copyright Acme 1997, 1998.";
    }
}
