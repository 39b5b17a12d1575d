package com.ibm.etill.setcassette.extensions;

import com.ibm.etill.payapi.Order;

/***
 * This interface defines the Negotiator which must be implemented to handle
 * custom content.
 *
 */
public interface SETNegotiatorInterface
{
	/***
	 * Main initialization of object.
	 * @param DBDriver String containing the driver to connect to the database with.
	 * @param DatabaseOwnerName String containing the database owner name.
	 * @param DatabaseUser String containing the database user ID to connect to the
	 * database with.
	 * @param DatabasePassword String containing the password to connect to
	 * the database with.
	 */
	public void initialize(String DBDriver, String DatabaseOwnerName,
						   String DatabaseUser, String DatabasePassword);

	/***
	 * This method is called after the initialize.  It copies any
	 * specialized extension data that the Negotiators may have stored in the
	 * ConfigData field.
	 * @param extensionData String containing the data that the extension author
	 * put in that field.
	 */
	public void setExtensionData(String extensionData);

	/***
	 * Returns the negotiator string for this field.
	 * @return string containing the Negotiator String supported by this class.
	 */
	public String getNegotiationTag();

	/***
	 * Process protocol specific negotiation processing.
	 * @param protocolMessage Input protocol buffer from the customer.
	 * @param protocolEcho The protocol Echo field for this Initiation Response for the merchant/wallet.
	 * @param order An order object for the current protocol message.
	 * @return String response to send back to customer.
	 */
	String processInitiationResponse(
		String protocolMessage,
		String protocolEcho,
		Order order);

}
