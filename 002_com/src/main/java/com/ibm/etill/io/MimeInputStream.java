/*
 * Reads one MIME-style message from a TimeOutInputStream. readMime takes the header block up to
 * the blank line and records the version, the content type with its msg-tag, control, class and
 * delay parameters, the encoding and the length, then reads exactly length body bytes into baMsg.
 * Fields are not cleared when readMime starts, so a header absent from the current message keeps
 * the value from an earlier call.
 */
package com.ibm.etill.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public final class MimeInputStream implements MimeConst {
	protected TimeOutInputStream tois;

	private String version ;
	private String content ;
	private String ctMsgTag ;
	private String ctControl ;
	private String ctClass ;
	private int ctDelay ;
	private String encoding ;
	private int length ;
	private byte baMsg[] ; 
    
	private static String Copyright() {
		return(" (c) Copyright Example Vendor 1997, 1998.");
	}

	/**
		Constructor takes the TimeOutInputStream to be used to read in the
		msg. 

		@see com.ibm.etill.io.TimeOutInputStream
	*/
	public MimeInputStream(TimeOutInputStream is) {
		tois = is ;
	}

	/**
		Read in the data from the InputStream.
	*/
	public void readMime() throws IOException {

		baMsg = tois.readUntilStop(MimeConst.MHL_EOHEADER,1,MAX_SIZE_MIMEHEADER);	
		if(baMsg == null) {
			throw new IOException("MimeInputStream->Nothing was read");
		}

		String tmp = new String(baMsg,0,baMsg.length, "8859_1");
		// The delimiter set splits on either CR or LF, so each header line becomes a token and
		// empty pieces are skipped.
		StringTokenizer st1 = new StringTokenizer(tmp,MHL_EOL);
		while( st1.hasMoreTokens() ) {
			StringTokenizer st = new StringTokenizer(st1.nextToken(), MHL_SEP);

			String header = (st.nextToken()).trim();

			if(header.equalsIgnoreCase(MHL_MVERSION)) {
				if(st.hasMoreTokens()) {
					version = (st.nextToken()).trim(); 
				}
			}
			else if(header.equalsIgnoreCase(MHL_CTYPE)) {						// PROCESS Content-Type
				if(st.hasMoreTokens()) {
					// Switching the delimiter to ';' turns the type and each following name=value
					// parameter into separate tokens from the rest of the line.
					content = (st.nextToken(MHL_CTYPE_SEP)).trim();

					while(st.hasMoreTokens()) {
						StringTokenizer st2 = new StringTokenizer(st.nextToken(), MHL_EQUAL);
						header = (st2.nextToken()).trim();
						if(header.equalsIgnoreCase(MHL_CTYPE_MSGTAG)) { 			// msg-tag
							if(st2.hasMoreTokens()) {
								ctMsgTag = (st2.nextToken()).trim(); 
							}
						}
						else if(header.equalsIgnoreCase(MHL_CTYPE_CONTROL)) {   	// control
							if(st2.hasMoreTokens()) {
								ctControl = (st2.nextToken()).trim(); 
							}
						}
						else if(header.equalsIgnoreCase(MHL_CTYPE_CLASS)) { 	// class
							if(st2.hasMoreTokens()) {
								ctClass  = (st2.nextToken()).trim(); 
							}
						}
						else if(header.equalsIgnoreCase(MHL_CTYPE_DELAY)) { 	// delay
							if(st2.hasMoreTokens()) {
								String tmpDelay = (st2.nextToken()).trim(); 
								try {
									// "delay=abc" falls to the catch and becomes 0, the same as no
									// delay.
									ctDelay = Integer.parseInt(tmpDelay);
								}
								catch (NumberFormatException n1) {	 			// Incorrect number, no delay
							    	ctDelay = 0;
								}
							}
						}
					}
				}
			}
			else if(header.equalsIgnoreCase(MHL_CTENCODING)) {				// PROCESS Content-Transfer-Encoding
				if(st.hasMoreTokens()) {
					encoding = (st.nextToken()).trim();
				}
			}
			else if(header.equalsIgnoreCase(MHL_LENGTH)) {
				if(st.hasMoreTokens()) {								// PROCESS Content-Length
					try {
						String tmpLength = (st.nextToken()).trim();
						// A non-numeric length becomes 0, which below means no body is read.
						length = Integer.parseInt(tmpLength);
					}
					catch (NumberFormatException n1) { 						// Incorrect number, set length to 0 (failsafe)
						length = 0; 
					}
				}
			}
		}

		if ( length > 0) {
			// The body is kept as it arrives, so a length the data never reaches is not allocated;
			// readFully, which drops stray bytes after what it reads, takes only the last part.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte chunk[] = new byte [8192] ;
			int remaining = length ;
			// Reads come in chunks while more than 8192 bytes remain. For a length of 20000 with
			// full reads, two chunks leave 3616 bytes for readFully, and a short read just leaves
			// more for the next pass.
			while (remaining > chunk.length) {
				int n = tois.read(chunk, 0, chunk.length);
				if (n < 0) {
					// End of stream before the body is complete is reported as an error rather
					// than retried.
					throw new IOException("MimeInputStream->End of stream reached");
				}
				bos.write(chunk, 0, n);
				remaining -= n ;
			}
			chunk = new byte [remaining] ;
			tois.readFully(chunk);
			bos.write(chunk, 0, remaining);
			// The header bytes held in baMsg are replaced by the body.
			baMsg = bos.toByteArray() ;
		}
		else {
			// A length of zero or less yields no body, so getMessage returns null.
			baMsg = null ;
		}
	}

	public String getMimeVersion() {
		return(version) ;
	}

	public String getContentType()	{
		return(content) ;
	}

	public String getContentTypeMsgTag() {
		return(ctMsgTag) ;
	}

	public String getContentTypeControl() {
		return(ctControl) ;
	}

	public String getContentTypeClass() 	{
		return(ctClass) ;
	}

	public int getContentTypeDelay() 	{
		return(ctDelay) ;
	}

	public String getEncoding() {
		return(encoding) ;
	}

	public int getLength() {
		return(length) ;
	}

	public byte[] getMessage() {
		return(baMsg) ;
	}

}
