package com.ibm.etill.setcassette.extensions;

import com.ibm.etill.archive.Commitable;
import com.ibm.etill.setcassette.parms.AuthReqParms;
import com.ibm.etill.setcassette.parms.AuthRevReqParms;
import com.ibm.etill.setcassette.parms.BatchMessageParms;
import com.ibm.etill.setcassette.parms.CardHolderMessageParms;
import com.ibm.etill.setcassette.parms.PResParms;
import com.ibm.etill.setcassette.parms.ProcessMessageParms;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETOrder;

import java.util.Hashtable;
import java.util.Vector;

/***
 * This interface defines the Extension which must be implemented to handle
 * custom handling of data.
 *
 */
public interface SETExtensionInterface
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
	 * This method allows the Extension to control what OIDs will be used in a
	 * MessageInitiation Process.
	 */
	public boolean supportOIDs(Vector oidVector);

	/***
	 * This method passes any specialized extension data that the Extensions
	 * may have stored in the ConfigData field.
	 * @param extensionData String containing the data that the extension author
	 * put in that field.
	 */
	public void setExtensionData(String extensionData);

	/*
	 * This method is called to obtain the MerchPayCard, PCN and key order info.
	 * @param chMerchant String that uniquely identifies the customer
	 * @param pcn String passed in the request message.
	 * @return String[] An array of Strings if any found, null if none found
	 */
	public String[] extGetPcnFromChMerchant(String chMerchant, String pcn);

	/***
	 * This method is called to set the account number as the primary
	 * account for a particular optionID.
	 * @param chMerchant String that uniquely identifies the customer
	 * @param accntNumber The account number this is the primary account for.
	 * @param optionID The OptionID to set the primary flag for.
	 */
	public void extSetAccountNumberOptionID(
							String chMerchant,
							String accntNumber,
							String optionID,
							String orderKey);	// May be returned if applicable

	/***
	 * This method allows extension data to be prepared for the order description.
	 * @param chMerchant String that uniquely identifies the customer
	 * @param optionID The OptionID for this transaction.
	 * @param parsedSetMessage CardHolderMessageParms Protocol Parms for the message.
	 * @return boolean true if continue, false if must abort.
	 */
	public boolean extPrepareOdExtensions(
						   String chMerchant,
						   String optionID,
						   CardHolderMessageParms parsedSetMessage);

  /***
   * This method allows extension data to be bound to PInitReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aOrder SETOrder from the PInitReq message.
   * @param receivedRecord Commitable received message record.
   * @param protocolParms Hashtable of protocol parms for this message.
   * @return boolean true if continue, false if must abort.
   */
	public boolean extBindProtocolData(
						   SETOrder aOrder,
						   Commitable receivedRecord,
						   java.util.Hashtable protocolParms);

	/*=================================================================*/
	/*
	 * Following Methods are the High Value Implementation Opportunities for
	 * Merchant Side Extension implementation. The Extension class
	 * developer chooses whether to implement these messages.  The return
	 * value is passed on to the message creation routine, or back to the
	 * invoking routine in ETill.  If the exit indicates that the message
	 * is complete, then  the message processing for that message will
	 * be terminated.
	 */
	/*=================================================================*/

	/***
	 * This method allows extension data to be bound to PInitReq, as well as
	 * any server interactions that a specialized extension may need to do.
  	 * @param aProcessParms ProcessMessage protocol parms.
  	 * @param parsedSetMessage SETMessageRecord Protocol Parms by the PInitReq message.
  	 * @return boolean   true, means continue.  False means abort operation, return
  	 * to send invoking routine.
	 */
	public boolean extPostPInitReq(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to PInitRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aCardholderParms CardHolderMessageParms parms for PInitRes message.
   * @param parsedSetMessage SETMessageRecord SET Message Record received
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPrePInitRes(
						CardHolderMessageParms aCardholderParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to PReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aProcessParms ProcessMessage protocol parms
   * @param parsedSetMessage SETMessageRecord Protocol Parms by the PReq message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPostPReq(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/


  /***
   * This method allows extension data to be bound to PRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aPResParms PResMessage Protocol Parms created by the PRes message.
   * @param parsedSetMessage SETMessageRecord Protocol Parms by the PInitReq message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPrePRes(
						PResParms aPResParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to PInqReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aProcessParms ProcessMessage  protocol parms for this interface.
   * @param parsedSetMessage SETMessageRecord Protocol parms from the PInqReq message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPostPInqReq(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to PInqRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aCardholderParms CardHolderMessageParms protocol parms for the PInqRes message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPrePInqRes(CardHolderMessageParms aCardholderParms);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to AuthReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aAuthReqParms AuthReqParms protocol parms for this interface.
   * @param parsedSetMessage A child of SETMessageRecord containing the parms from the received message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */

	public boolean extPreAuthReq(
						AuthReqParms aAuthReqParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to AuthRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aProcessParms ProcessMessage  protocol parms for this interface.
   * @param parsedSetMessage A child of SETMessageRecord containing the parms from the received message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPostAuthRes(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to AuthRevReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aAuthRevReqParms AuthRevReqParms protocol parms for this interface.
   * @param parsedSetMessage A child of SETMessageRecord containing the parms from the received message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */

	public boolean extPreAuthRevReq(
						AuthRevReqParms aAuthRevReqParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to AuthRevRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aProcessParms ProcessMessage  protocol parms for this interface.
   * @param parsedSetMessage A child of SETMessageRecord containing the parms from the received message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPostAuthRevRes(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to CapReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aBatchMessageParms BatchMessageParms protocol parms for this interface.
   * @param parsedSetMessage A child of SETMessageRecord containing the parms from the received message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPreCapReq(
						BatchMessageParms aBatchMessageParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to CapRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aProcessParms ProcessMessage  protocol parms for this interface.
   * @param parsedSetMessage A child of SETMessageRecord containing the parms from the received message.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPostCapRes(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to CapRevReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aBatchMessageParms BatchMessageParms protocol parms for this interface.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPreCapRevReq(BatchMessageParms aBatchMessageParms);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to CapRevRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aProcessParms ProcessMessage  protocol parms for this interface.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPostCapRevRes(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to CredReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aBatchMessageParms BatchMessageParms protocol parms for this interface.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPreCredReq(BatchMessageParms aBatchMessageParms);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to CredRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aProcessParms ProcessMessage  protocol parms for this interface.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPostCredRes(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to CredRevReq, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aBatchMessageParms BatchMessageParms protocol parms for this interface.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPreCredRevReq(BatchMessageParms aBatchMessageParms);

	/*-------------------------------------------------------------------*/

  /***
   * This method allows extension data to be bound to CredRevRes, as well as
   * any server interactions that a specialized extension may need to do.
   * @param aProcessParms ProcessMessage  protocol parms for this interface.
   * @return boolean   true, means continue.  False means abort operation, return
   * to send invoking routine.
   */
	public boolean extPostCredRevRes(
						ProcessMessageParms aProcessParms,
						SETMessageRecord parsedSetMessage);
}
