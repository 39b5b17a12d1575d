package com.ibm.etill.visanetcassette.link;

/**
 * One request to the VirtualNet gateway: its type (AUTH or SETTLE), the MIME
 * type it is posted with and the framed packets.
 */
public class VisaNetSSLRequest {

    private String requestType;
    private String contentType;
    private byte[] message;

    public VisaNetSSLRequest(String requestType, String contentType, byte[] message) {
        this.requestType = requestType;
        this.contentType = contentType;
        // The array is stored as given and returned as is, so later changes by the caller show up
        // in getMessage.
        this.message = message;
    }

    public String getRequestType() { return requestType; }
    public String getContentType() { return contentType; }
    public byte[] getMessage()     { return message; }
}
