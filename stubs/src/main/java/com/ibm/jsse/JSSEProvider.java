package com.ibm.jsse;

import java.security.Provider;
import java.security.Security;

/**
 * Stand-in for the maker's JSSE security provider that VirtualNetSSL registers.
 * It adds no algorithms of its own: the JDK's JSSE (SunJSSE) serves HTTPS.
 */
public class JSSEProvider extends Provider {

    public JSSEProvider() {
        super("JSSEStandIn", 1.0, "Stand-in handing on to the JDK's JSSE ("
              + (Security.getProvider("SunJSSE") != null ? "SunJSSE" : "default") + ")");
    }
}
