// Stand-in for the dependency checker's trace formatter (com.ibm.commerce.depchecker.trace.PayManagerFormatter):
// puts a time stamp in front of each trace line.
package com.ibm.commerce.depchecker.trace;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PayManagerFormatter {
    public String format(String message) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message;
    }
}
