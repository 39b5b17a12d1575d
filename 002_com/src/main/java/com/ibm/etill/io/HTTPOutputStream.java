/*
 * Writes a single HTTP/1.0 request line or status line to the wrapped stream as ISO-8859-1 bytes;
 * no headers are added and nothing is flushed here.
 */
package com.ibm.etill.io;

import com.ibm.etill.log.Trace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class HTTPOutputStream implements HTTPConst {
	private OutputStream dos;
    
	private static String Copyright() {
		return(" (c) Copyright Example Vendor 1997, 1998.");
	}

	public HTTPOutputStream(DataOutputStream os) {
		dos = os ;
	}

	/**
	 	Write the HTTP POST request line.  No headers or body are written.
		@param url is the request URI.
	 */
	public void writePost(String url) throws IOException {
		writeRequest(HTTPConst.POST, url);
	}

	public void writeRequest(String method, String url) throws IOException {
		// ("POST", "/set") gives "POST /set HTTP/1.0\r\n".
		String msg = new String (method + " " + url + " " + HTTPConst.HTTP_VERSION + HTTPConst.HTTP_EOL);
		dos.write(msg.getBytes("8859_1"));
	}

	public void writeResponse(int rc) throws IOException {
		// 404 is not in the table, so this writes "HTTP/1.0 404 Unknown response code\r\n".
		String msg = "HTTP/1.0 " + Integer.toString(rc) + " " + getResponseCodeString(rc) + HTTPConst.HTTP_EOL;
		if (Trace.tracing()) {
			Trace.trace("Write HTTP response:  "+msg);
		}
		dos.write(msg.getBytes("8859_1"));
	}


	private String getResponseCodeString(int rc) {
		// Linear scan of responseCodeTable; the first row whose code matches supplies the phrase.
		for (int i=0; i<HTTPConst.responseCodeTable.length; i++) {
			if (((Integer)HTTPConst.responseCodeTable[i][0]).intValue() == rc) {
				return (String)HTTPConst.responseCodeTable[i][1];
			}
		}
		return HTTPConst.UNKNOWN;
	}

}
