package com.ibm.etill.visanetcassette.link;

/**
 * Makes the VirtualNet for a network's settings: the HTTPS gateway when a URL is
 * set, TCP/IP otherwise; with no settings, the loopback link.
 */
public class VirtualNetFactory {

    public static VirtualNet createVirtualNet(VisaNetTCPParms tcpparms) {
        if (tcpparms == null)
            throw new IllegalArgumentException("VisaNetTCPParms must not be null");
        // A URL wins when a host is also set.
        if (tcpparms.getVisaNetURL() != null)
            return new VirtualNetSSL(tcpparms);
        if (tcpparms.getVisaNetHost() == null)
            throw new IllegalArgumentException("Neither a URL nor a host is set");
        return new VirtualNetIP(tcpparms);
    }

    /** The loopback link: answers every request from its test record. */
    public static VirtualNet createVirtualNet() {
        // Null settings make VirtualNetIP start no AuthIP and no thread.
        return new VirtualNetIP(null);
    }
}
