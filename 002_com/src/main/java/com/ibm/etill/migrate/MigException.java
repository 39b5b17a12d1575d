/*
 * Checked exception, carrying no message, that marks a failed migration step.
 */
package com.ibm.etill.migrate;

public class MigException extends java.lang.Exception {

    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
    }


}
