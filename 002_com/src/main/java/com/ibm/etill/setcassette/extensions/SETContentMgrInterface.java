package com.ibm.etill.setcassette.extensions;

import java.io.BufferedOutputStream;

/***
 * This interface defines the methods available to the eTill supplied Content Manager.
 * These methods are available to any Content Manager.
 */
public interface SETContentMgrInterface
{
	/***
	 * Retrieves new content for this customer and sends it, along with any
	 * header info that needs to be sent down, to the wallet's output stream.
	 *
	 * @param protocolData The returned data from the InitReqRes message
	 * @param outStream Wallet's outputStream
	 */

    void getNewContent(
			byte protocolData[],
			BufferedOutputStream outStream);
}
