/*
 * Parses the first line of an HTTP/1.0 exchange read from a TimeOutInputStream. readResponse takes
 * the status code and reason from a status line, and readRequest takes the method, URI and any
 * Content-Type or Content-Length from a request line. The getters expose whatever the last call
 * stored, and parse failures do not throw.
 */
package com.ibm.etill.io;

import java.io.IOException;
import java.util.StringTokenizer;

public final class HTTPInputStream implements HTTPConst {
	protected TimeOutInputStream tois;

	private byte baMsg[] ; 
	private String requestMethod; 
	private String requestURI; 
	private String contentType; 
	private String contentLength;
    
	private static String Copyright() {
		return(" (c) Copyright Example Vendor 1997, 1998.");
	}

	/**
		Constructor takes the TimeOutInputStream to be used to read in the
		msg. 

		@see com.ibm.etill.io.TimeOutInputStream
	*/
	public HTTPInputStream(TimeOutInputStream is) {
		tois = is ;
	}

	public void readResponse() throws IOException {
		baMsg = tois.readUntilStop(HTTPConst.HTTP_EOL,1,MAX_SIZE_HTTPHEADER);	
		if(baMsg == null) {
			throw new IOException("HTTPInputStream->Nothing was read");
		}
	
		String tmp = new String(baMsg,0,baMsg.length, "8859_1");
		try {
			//HTTP V1.0 message response:
			//           HTTP/1.0 200 Document follows 

			int i1 = tmp.indexOf(' ');

			while ( tmp.charAt(i1) == ' ') i1++;

			// For "HTTP/1.0 200 OK" the first space is at 8 and the loop steps past it to 9, so
			// the code is the substring 9 to 12, "200", and the message is the trimmed text from
			// 13, "OK".
			responseCode = Integer.parseInt(tmp.substring(i1,i1+3));
			responseMessage = tmp.substring(i1+4).trim();
		}
		catch (Exception e) {
			// A line with no space (charAt(-1)), a line too short or a non-numeric code all land
			// here and reset both fields.
			responseCode = -1;
			responseMessage = null ;
		}
	}

	public void readRequest() throws IOException {
		baMsg = tois.readUntilStop(HTTPConst.HTTP_EOL,1,MAX_SIZE_HTTPHEADER);	
		if(baMsg == null) {
			throw new IOException("HTTPInputStream->Nothing was read");
		}
	
		String tmp = new String(baMsg,0,baMsg.length, "8859_1");

		try {
			//HTTP V1.0 request message:
			//           POST URI HTTP/1.0 \r\n

			StringTokenizer st = new StringTokenizer(tmp," ");

			requestMethod = (st.nextToken()).trim();
			requestURI = (st.nextToken()).trim();
			// nextToken("") returns the rest of the line after the URI, leading space included,
			// which trim removes before header parsing.
			parseTokens((st.nextToken("")).trim());
		}
		catch (Exception e) {
			// Errors such as a line with fewer than three tokens are printed and swallowed, so
			// fields not reached keep their earlier values.
			System.out.println(e.toString());
		}
	}

	public String getContentType() {
		return(this.contentType);
	}

	public int getContentLength() {
		if (this.contentLength != null) {
			// Throws NumberFormatException if the stored value is not an integer; with no
			// Content-Length seen the result is 0.
			return(Integer.parseInt(this.contentLength));
		}
		return 0;
	}

	public String getRequestMethod() {
		return(this.requestMethod);
	}

	public String getRequestURI() {
		return(this.requestURI);
	}

	private int responseCode = RC_WRONG;

	private String responseMessage = null;

	public int getResponseCode () {
		return(this.responseCode);
	}

	public String getResponseMessage () {
		return(this.responseMessage);
	}

	/**
	 * Maps a code to its long RCS_ description; -1 or any other unlisted code yields UNKNOWN.
	 */
	public String getAdvantisResponseCodeMessage (int code) {
		switch(code) {
			case RC_OK :
				return RCS_OK;
			case RC_BAD_REQUEST :
			    return RCS_BAD_REQUEST;
			case RC_UNAUTHORIZED :
				return RCS_UNAUTHORIZED;
			case RC_FORBIDDEN :
				return RCS_FORBIDDEN;
			case RC_INTERNAL_SERVER_ERROR :
				return RCS_INTERNAL_SERVER_ERROR;
			case RC_NOT_IMPLEMENTED :
				return RCS_NOT_IMPLEMENTED;
			case RC_SERVICE_UNAVAILABLE :
				return RCS_SERVICE_UNAVAILABLE;
		}
		return (UNKNOWN);
	}

	private boolean isValidMethod(String method) {

		if (!(method.equalsIgnoreCase("GET")) &&
			 !(method.equalsIgnoreCase("HEAD")) &&
			 !(method.equalsIgnoreCase("POST"))) {
			return false;
		}
		return true;
	}

	private void parseTokens(String hTokens) {
			String key = null;
			String value = null;
		// Each newline-separated piece is split at colons, and only the text between the first and
		// second colon is kept as the value. Keys match case-sensitively.
		StringTokenizer st = new StringTokenizer(hTokens,"\n");
		while (st.hasMoreTokens()) {
			String tmpTokens2 = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(tmpTokens2,":");
			if(st2.hasMoreTokens()) {
					key = (st2.nextToken()).trim();
				if(st2.hasMoreTokens()) {
					value = (st2.nextToken()).trim();
					if(key.equals("Content-Type")) {
						contentType = value; 
					}
					if(key.equals("Content-Length")) {
						contentLength = value; 
					}
				}
			}
		}
	}

}
