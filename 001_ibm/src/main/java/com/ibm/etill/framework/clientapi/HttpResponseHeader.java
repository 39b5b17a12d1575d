package com.ibm.etill.framework.clientapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The status line and header fields of an HTTP response, read from the stream up to the empty
 * line; the stream is left at the first byte of the body. Header names are kept in upper case.
 */
public class HttpResponseHeader {

    private static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc. 1996,2005";

    private String statusCode;
    private Hashtable headerFields = new Hashtable();

    public HttpResponseHeader(InputStream in) throws IOException {
        String statusLine = readLine(in);
        // e.g. "HTTP/1.1 200 OK"
        StringTokenizer st = new StringTokenizer(statusLine, " ");
        // At least the version and the code must be present; the reason phrase may be missing.
        if (st.countTokens() < 2 || !st.nextToken().startsWith("HTTP/"))
            throw new IOException("Response invalid: status line '" + statusLine + "'");
        // Kept as text. Nothing checks that it is numeric.
        statusCode = st.nextToken();

        String line;
        // Stops at the first empty line. A line without a colon, or starting with one, is skipped.
        // A repeated name keeps its last value.
        while ((line = readLine(in)).length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headerFields.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
        }
    }

    /** Reads one line, byte by byte so that nothing of the body is consumed. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Only LF ends a line, and every CR is dropped, even one inside the line. Reading single
        // bytes leaves the body unread on the stream.
        while ((c = in.read()) != '\n') {
            if (c == -1)
                throw new IOException("Response invalid: connection closed in the HTTP header");
            if (c != '\r')
                line.write(c);
        }
        // ISO-8859-1 maps each byte to one char, so no header byte is lost or rejected.
        return line.toString("ISO8859_1");
    }

    /** The status code of the response, e.g. "200". */
    public String getStatusCode() {
        return statusCode;
    }

    /** The Content-Length of the response, or 0 when it has none. */
    public int getBodySize() {
        String length = (String) headerFields.get("CONTENT-LENGTH");
        // A missing or non-numeric Content-Length reads as 0, the same as an empty body.
        if (length == null)
            return 0;
        try {
            return Integer.parseInt(length);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The header fields, keyed by their names in upper case. */
    public Hashtable getHeaderFields() {
        return headerFields;
    }
}
