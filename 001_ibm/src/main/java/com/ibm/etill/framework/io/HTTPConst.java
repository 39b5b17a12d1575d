/*
 * Constants for building and answering HTTP/1.0 POST requests: the parts of the request line, the
 * line ending, the numeric response codes with longer descriptions, and a table that pairs each
 * code with its reason phrase.
 */
package com.ibm.etill.framework.io;

/*
 * HTTP/1.0 request header layout:
 * POST URI HTTP/1.0\r\n
 * Content-Type: value\r\n
 * Content-Length: body length\r\n
 * \r\n
 *
 */
public interface HTTPConst {
	public static final int MAX_SIZE_HTTPHEADER = 100;

	public static final String POST = "POST";

	public static final String HTTP_VERSION="HTTP/1.0";
    /**
     * Ends the request line and each header line; a second one straight after ends the header, as
     * the layout above shows.
     */
    public static final String HTTP_EOL     = "\r\n";

	// List of response codes
	public static final int RC_WRONG = -1;
	/**
	 * RC_WRONG above is the only code without a row in responseCodeTable or an RCS_ description.
	 */
	public static final int RC_OK = 200;
	public static final int RC_BAD_REQUEST = 400;
	public static final int RC_UNAUTHORIZED = 401;
	public static final int RC_FORBIDDEN = 403;
	public static final int RC_INTERNAL_SERVER_ERROR = 500;
	public static final int RC_NOT_IMPLEMENTED = 501;
	public static final int RC_SERVICE_UNAVAILABLE = 503;

	// Descriptions of the response codes
	public static final String RCS_OK = "SET Gateway has processed the SET request message";
	/**
	 * Each RCS_ string describes the RC_ code of the same suffix at greater length than the reason
	 * phrase in responseCodeTable.
	 */
	public static final String RCS_BAD_REQUEST = "Bad request, check Content-Type field, encoding scheme, message could " +
												 "be too large";
	public static final String RCS_UNAUTHORIZED = "Will come in a future release";
	public static final String RCS_FORBIDDEN = "Request received from an invalid IP address or too many " +
												 "invalid messages received";
	public static final String RCS_INTERNAL_SERVER_ERROR = "Server failed to process SET request message";
	public static final String RCS_NOT_IMPLEMENTED = "Merchant has requested a service for which no Acquirer-Supplied " +
													 "exit has been provided";
	public static final String RCS_SERVICE_UNAVAILABLE = "SET application is inactive";

	/**
	 * Each row is {Integer code, reason phrase}, so the row holding new Integer(403) gives
	 * "Forbidden"; the rows follow the order of the RC_ constants above.
	 */
	public static final Object responseCodeTable [][] ={
		{new Integer(RC_OK), "OK"},
		{new Integer(RC_BAD_REQUEST), "Bad Request"},
		{new Integer(RC_UNAUTHORIZED), "Unauthorized"},
		{new Integer(RC_FORBIDDEN), "Forbidden"},
		{new Integer(RC_INTERNAL_SERVER_ERROR), "Internal Server Error"},
		{new Integer(RC_NOT_IMPLEMENTED), "Not Implemented"},
		{new Integer(RC_SERVICE_UNAVAILABLE), "Service Unavailable"}
    };
	/**
	 * Suits a code with no row in responseCodeTable, such as RC_WRONG (-1).
	 */
	public static final String UNKNOWN = "Unknown response code";

}
