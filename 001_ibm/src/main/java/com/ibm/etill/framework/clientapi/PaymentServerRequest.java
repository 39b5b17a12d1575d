package com.ibm.etill.framework.clientapi;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One command to the Payment Server as the HTTP POST the PaymentServlet reads: the keywords as an
 * application/x-www-form-urlencoded body (OPERATION, ETAPIVERSION, DTDPATH, PMAUTHOBJECT and the
 * command's own keywords), credentials as HTTP Basic authorization or as the PMAUTHOBJECT keyword,
 * and any additional HTTP header fields.
 * <p>
 * A keyword value may be a String or any other object (its toString), a Boolean (sent as "1" or
 * "0", as the Server reads flags), or a Vector or String[] for a keyword given several times.
 * Values are sent as their UTF-8 bytes, URL encoded, in a body declared ISO-8859-1: the Server
 * takes each byte as one character and decodes the keywords' bytes itself (as UTF-8 where a keyword
 * takes it).
 */
public class PaymentServerRequest {

    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc. 1996,2005";

    // the path that web.xml maps to the PaymentServlet
    private static final String SERVLET_PATH = "/PaymentServlet";

    /**
     * Sent as ETAPIVERSION with every command.
     */
    private static final String API_VERSION = "3";
    private static final String ISO8859_1 = "ISO8859_1";
    private static final String UTF8 = "UTF8";

    private byte[] bytes;

    public PaymentServerRequest(String hostAndPort, String command, Hashtable keywordValuePairs, String basicAuthUserid, String basicAuthPassword, String dtdPath, Hashtable httpHeaderFields)
            throws UnsupportedEncodingException {
        String authorization = null;
        if (basicAuthUserid != null) {
            // A null password is sent as empty. For example, "u" with password "p" gives "u:p",
            // which encodes to "Basic dTpw".
            String userPass = basicAuthUserid + ":" + (basicAuthPassword == null ? "" : basicAuthPassword);
            // Base64 output is ASCII, so reading it as ISO8859_1 is exact.
            authorization = "Basic " + new String(Base64utils.base64encode(userPass.getBytes(UTF8)), ISO8859_1);
        }
        build(hostAndPort, command, keywordValuePairs, null, authorization, dtdPath, httpHeaderFields);
    }

    public PaymentServerRequest(String hostAndPort, String command, Hashtable keywordValuePairs, byte[] pmAuthObject, String dtdPath, Hashtable httpHeaderFields)
            throws UnsupportedEncodingException {
        build(hostAndPort, command, keywordValuePairs, pmAuthObject, null, dtdPath, httpHeaderFields);
    }

    private void build(String hostAndPort, String command, Hashtable keywordValuePairs, byte[] pmAuthObject, String authorization, String dtdPath, Hashtable httpHeaderFields)
            throws UnsupportedEncodingException {
        StringBuffer body = new StringBuffer();
        addKeyword(body, "OPERATION", command);
        addKeyword(body, "ETAPIVERSION", API_VERSION);
        if (dtdPath != null)
            addKeyword(body, "DTDPATH", dtdPath);
        // Each byte becomes one char under ISO8859_1, so urlEncode gets back exactly these bytes.
        if (pmAuthObject != null)
            // the authorization object is sent byte for byte
            body.append("&PMAUTHOBJECT=").append(urlEncode(new String(pmAuthObject, ISO8859_1)));
        if (keywordValuePairs != null) {
            // Hashtable order is unspecified, so caller keywords follow the fixed ones in no set
            // order. A caller keyword named OPERATION is sent a second time.
            for (Enumeration keys = keywordValuePairs.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement().toString();
                Object value = keywordValuePairs.get(key);
                if (value instanceof Vector) {
                    for (Enumeration values = ((Vector) value).elements(); values.hasMoreElements();)
                        addKeyword(body, key, values.nextElement());
                } else if (value instanceof Object[]) {
                    Object[] values = (Object[]) value;
                    for (int i = 0; i < values.length; i++)
                        addKeyword(body, key, values[i]);
                } else {
                    addKeyword(body, key, value);
                }
            }
        }
        // After URL encoding the body is all ASCII, so its length in bytes equals its length in
        // chars and matches Content-Length.
        byte[] content = body.toString().getBytes(ISO8859_1);

        StringBuffer header = new StringBuffer();
        header.append("POST ").append(SERVLET_PATH).append(" HTTP/1.0\r\n");
        header.append("Host: ").append(hostAndPort).append("\r\n");
        header.append("Content-Type: application/x-www-form-urlencoded; charset=ISO-8859-1\r\n");
        header.append("Content-Length: ").append(content.length).append("\r\n");
        if (authorization != null)
            header.append("Authorization: ").append(authorization).append("\r\n");
        if (httpHeaderFields != null) {
            for (Enumeration keys = httpHeaderFields.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                // Values must be Strings, or the cast throws ClassCastException. They are appended
                // after Authorization.
                header.append(key).append(": ").append((String) httpHeaderFields.get(key)).append("\r\n");
            }
        }
        // The empty line ends the header; the body follows directly.
        header.append("\r\n");
        // Encoded as UTF-8, unlike the body. Both agree for ASCII text.
        byte[] head = header.toString().getBytes(UTF8);

        bytes = new byte[head.length + content.length];
        System.arraycopy(head, 0, bytes, 0, head.length);
        System.arraycopy(content, 0, bytes, head.length, content.length);
    }

    private static void addKeyword(StringBuffer body, String key, Object value) throws UnsupportedEncodingException {
        String text;
        // A null value is sent as an empty value, e.g. KEY=.
        if (value == null)
            text = "";
        else if (value instanceof Boolean)
            text = ((Boolean) value).booleanValue() ? "1" : "0";
        else
            text = value.toString();
        // '&' goes only between pairs, so the first pair has none.
        if (body.length() > 0)
            body.append('&');
        // The key is encoded like a value: first its UTF-8 bytes, then each byte URL encoded.
        body.append(urlEncode(new String(key.getBytes(UTF8), ISO8859_1)));
        body.append('=');
        // a value given as bytes (the Cashier's, the UI's) is sent as those bytes
        byte[] bytes = (value instanceof byte[]) ? (byte[]) value : text.getBytes(UTF8);
        // For example, "é" becomes UTF-8 C3 A9, which is sent as "%C3%A9".
        body.append(urlEncode(new String(bytes, ISO8859_1)));
    }

    /**
     * The whole request: the HTTP header and the form-encoded body.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * URL encodes a string of byte values (each character below 256, as a String made from bytes
     * with ISO8859_1): letters, digits and "-_.*" stay, a space becomes '+', every other byte
     * becomes %XX.
     */
    public static String urlEncode(String s) throws UnsupportedEncodingException {
        // A char above 255 cannot be mapped to ISO8859_1 and becomes '?'.
        byte[] in = s.getBytes(ISO8859_1);
        // Only an initial capacity; the buffer grows when many bytes need %XX.
        StringBuffer out = new StringBuffer(in.length * 3 / 2);
        for (int i = 0; i < in.length; i++) {
            // Masking makes bytes from 0x80 up positive, so (byte)0xC3 is 195 and becomes "%C3".
            int b = in[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%');
                // forDigit gives lowercase letters, so they are raised to get %C3 rather than %c3.
                out.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
                out.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return out.toString();
    }
}
