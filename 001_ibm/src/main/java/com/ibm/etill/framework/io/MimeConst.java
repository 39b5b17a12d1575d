/*
 * Names and values for the MIME headers of SET messages: the header keywords, the separators that
 * join a keyword to its value and a media type to its parameters, and the values those parameters
 * can take.
 */
package com.ibm.etill.framework.io;

public interface MimeConst {
	/**
	Size of MIME header. Used to create byte array for reading. 
	*/
	public static final int MAX_SIZE_MIMEHEADER = 1024;

	/**
	Header end of line and separators
	*/
	public static final String MHL_EOL = "\r\n";

	public static final String MHL_SEP = ":";

	/**
	 * Separates the media type from its parameters, each written as name=value with MHL_EQUAL.
	 */
	public static final String MHL_CTYPE_SEP = ";";

	public static final String MHL_SPACE = " ";

	public static final String MHL_EQUAL = "=";

	/**
	 * Two line ends in a row, so "Content-Length: 12\r\n\r\n" ends the header block.
	 */
	public static final String MHL_EOHEADER = MHL_EOL+MHL_EOL;

	public static final String MHL_MVERSION = "MIME-Version";

	public static final String MHL_VERSION = "1.0";

	public static final String MHL_CTYPE = "Content-Type";

	public static final String MHL_CTYPE_APP = "application/set-payment";

	public static final String MHL_CTYPE_TXT = "text/set-transport";

	public static final String MHL_CTYPE_MSGTAG = "msg-tag";

	/**
	 * Values of the control parameter follow; "close" and "echo" each have a reply form, held in
	 * the constant ending in R.
	 */
	public static final String MHL_CTYPE_CONTROL = "control";
	public static final String MHL_CTYPE_CONTROL_CLOSE = "close";
	public static final String MHL_CTYPE_CONTROL_CLOSER = "close-reply";
	public static final String MHL_CTYPE_CONTROL_STATUS = "status";
	public static final String MHL_CTYPE_CONTROL_ECHO = "echo";
	public static final String MHL_CTYPE_CONTROL_ECHOR = "echo-reply";

	/**
	 * Values of the class parameter follow.
	 */
	public static final String MHL_CTYPE_CLASS = "class";
	public static final String MHL_CTYPE_CLASS_FAILED = "failed";
	public static final String MHL_CTYPE_CLASS_RETRY = "retry";
	public static final String MHL_CTYPE_CLASS_INFO = "info";
	public static final String MHL_CTYPE_CLASS_CLOSING = "closing";

	public static final String MHL_CTYPE_DELAY = "delay";

	public static final String MHL_CTENCODING = "Content-Transfer-Encoding";
	public static final String MHL_CTENCODING_BIN = "binary";
	public static final String MHL_CTENCODING_7BIT = "7bit";

	public static final String MHL_LENGTH = "Content-Length";

}
