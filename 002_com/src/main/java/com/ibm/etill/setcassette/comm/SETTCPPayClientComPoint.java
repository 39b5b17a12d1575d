package com.ibm.etill.setcassette.comm;

/** This class is a stub; TCP/IP transport is not implemented for the SET Cassette.
*/
public class SETTCPPayClientComPoint {
    private static String Copyright() {
        return " (c) Copyright Acme 1997, 1998.";
    }
}
