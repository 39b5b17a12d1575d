/*
 * Collects header values through setters and writes them in one writeMime call as an ISO-8859-1
 * header block followed by the body bytes. With content "application/set-payment", msg-tag "7" and
 * length 3 it writes "MIME-Version: 1.0\r\nContent-Type:
 * application/set-payment;msg-tag=7\r\nContent-Length: 3\r\n\r\n" and then three bytes. Set values
 * stay in place across calls.
 */
package com.ibm.etill.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class MimeOutputStream implements MimeConst {
	protected OutputStream dos;

	protected String content ;
	protected String ctMsgTag ;
	protected String ctControl ;
	protected String ctClass ;
	protected int ctDelay ;
	protected String encoding ;
	protected int length ;
	protected byte baMsg[] ; 
    
	private static String Copyright() {
		return(" (c) Copyright Example Vendor 1997, 1998.");
	}

	public MimeOutputStream(DataOutputStream os) {
		dos = os ;
	}

	/**
	 	Write the mime headers, ending with the empty line, followed by
		the message body if one was set.
	 */
	public void writeMime() throws IOException {

		// Version
		StringBuffer sb = new StringBuffer(MHL_MVERSION+MHL_SEP+MHL_SPACE+MHL_VERSION+MHL_EOL);
		// Content
		if(content != null) {
			sb.append(MHL_CTYPE+MHL_SEP+MHL_SPACE+content);
		}
		else {
			// Nothing has reached the stream when this throws, because the buffer is only written
			// out at the end.
			throw new IOException("MimeOutputStream->content missing");
		}
		if(ctControl != null) {
			sb.append(MHL_CTYPE_SEP+MHL_CTYPE_CONTROL+MHL_EQUAL+ctControl);
		}
		if(ctClass != null) {
			sb.append(MHL_CTYPE_SEP+MHL_CTYPE_CLASS+MHL_EQUAL+ctClass);
		}
		// Parameters are appended in the fixed order control, class, delay, msg-tag, each without
		// spaces, and a delay of 0 is left out.
		if(ctDelay != 0) {
			sb.append(MHL_CTYPE_SEP+MHL_CTYPE_DELAY+MHL_EQUAL+ctDelay);
		}
		if(ctMsgTag != null) { 
			sb.append(MHL_CTYPE_SEP+MHL_CTYPE_MSGTAG+ MHL_EQUAL + ctMsgTag );
		}

		sb.append(MHL_EOL);

		if(encoding != null) { 
			sb.append(MHL_CTENCODING + MHL_SEP + MHL_SPACE + encoding + MHL_EOL);
		}
		// length starts at 0, so a Content-Length line is written even when no length was set.
		if(length >= 0) { 
			sb.append(MHL_LENGTH + MHL_SEP + MHL_SPACE + length + MHL_EOL);
		}
		sb.append(MHL_EOL);

		dos.write(sb.toString().getBytes("8859_1"));
		if(baMsg != null) {
			// Writes the first length bytes of baMsg; a length larger than the array makes this
			// write throw.
			dos.write(baMsg,0,length);
		}
	}

	public void setContentType(String content) {
		this.content = content ;
	}

	public void setContentTypeMsgTag(String ctMsgTag) {
		this.ctMsgTag = ctMsgTag ;
	}

	public void setContentTypeControl(String ctControl) {
			this.ctControl = ctControl ;
	}

	public void setContentTypeClass(String ctClass) {
			this.ctClass= ctClass ;
	}

	public void setContentTypeDelay(int ctDelay) {
			this.ctDelay = ctDelay ;
	}

	public void setEncoding(String encoding) {
			this.encoding = encoding ;
	}

	public void setLength(int length) {
			this.length = length ;
	}

	public void setMessage(byte[] baMsg) {
			this.baMsg = baMsg ;
	}
}
