package com.ibm.etill.visanetcassette.link;

/**
 * The gateway's answer to a VisaNetSSLRequest: the request type, the MIME type
 * of the answer and its body.
 */
public class VisaNetSSLResponse {

    private String responseType;
    private String contentType;
    private byte[] message;

    public VisaNetSSLResponse(String responseType, String contentType, byte[] message) {
        this.responseType = responseType;
        this.contentType = contentType;
        // The body is kept as given, not copied; getMessage returns this same array.
        this.message = message;
    }

    public String getResponseType() { return responseType; }
    public String getContentType()  { return contentType; }
    public byte[] getMessage()      { return message; }
}
