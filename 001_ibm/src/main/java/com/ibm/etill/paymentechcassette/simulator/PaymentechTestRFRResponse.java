package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechGroup;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRecord;

import java.text.ParsePosition;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Simulated RFR response: builds a template from XML attributes, then fills in request fields for
 * each detail record.
 */
public class PaymentechTestRFRResponse extends PaymentechTestResponse implements PaymentechFormatConstants, Cloneable {

	// Record Field Offsets
	private static final int MSG_DIV_NUM_FIELD_INDEX	= 1;
	private static final int MSG_MER_ORDERNUM_FIELD_INDEX	= 2;
	private static final int MSG_BATCH_ACTION_FIELD_INDEX	= 3;
	private static final int MSG_MOP_FIELD_INDEX			= 4;
	private static final int MSG_PAN_FIELD_INDEX			= 5;
	private static final int MSG_EXPIRY_FIELD_INDEX			= 6;
	private static final int MSG_AMOUNT_FIELD_INDEX			= 7;
	private static final int MSG_CURRENCY_FIELD_INDEX		= 8;
	private static final int MSG_TRX_TYPE_FIELD_INDEX		= 10;


    public PaymentechTestRFRResponse(Element elem) {
    	super(elem);
		buildResponse(elem);
    }

	/**
	 * Field order fixes the byte offsets used in copy(), for example division number at 1-6 and
	 * amount at 50-61.
	 */
	private void buildResponse(Element elem){
    	Vector	fields	= new Vector(50);

        try{
        	// Load the record elements
			fields.addElement(FIELD_REC_TYPE.copy("S"));
			fields.addElement(FIELD_DIVISION_NUM.copy("000000"));
			fields.addElement(FIELD_MER_ORDERNUM.copy("0000000000000000"));
			fields.addElement(FIELD_BATCH_ACTION_CODE.copy("  "));
			fields.addElement(FIELD_MOP.copy("  "));
			fields.addElement(FIELD_PAN.copy("0000000000000000000"));
			fields.addElement(FIELD_EXPIRY.copy("    "));
			String value = elem.getAttribute("revisedAuthAmount");
			// Twelve zeros is the default, and copy() treats it as "not set" and uses the request
			// amount instead.
			if (value == null || value.trim().equals(""))
				value = "000000000000";		// default
			fields.addElement(FIELD_TRX_AMOUNT.copy(value));
			fields.addElement(FIELD_CURRENCY_CODE.copy( "000" ));
			value = elem.getAttribute("rspReasonCode");
			if (value == null || value.trim().equals(""))
				value = "000";		// default
			fields.addElement(FIELD_RESPONSE_REASON_CODE.copy(value));
			fields.addElement(FIELD_TRX_TYPE.copy( " " ));
			value = elem.getAttribute("cardSecRspCode");
			if (value == null || value.trim().equals(""))
				value = " ";		// default
			fields.addElement(FIELD_CARD_SEC_RSP_CODE.copy(value));
			fields.addElement(FIELD_RESPONSE_DATE.copy(getDate()));
			value = elem.getAttribute("authCode");
			if (value == null || value.trim().equals(""))
				value = "      ";		// default
			fields.addElement(FIELD_AUTH_CODE.copy(value));
			value = elem.getAttribute("avsResponseCode");
			if (value == null || value.trim().equals(""))
				value = "  ";		// default
			fields.addElement(FIELD_AVS_RESPONSE_CODE.copy(value));
			value = elem.getAttribute("depositFlag");
			if (value == null || value.trim().equals(""))
				value = "Y";		// default
			fields.addElement(FIELD_DEPOSIT_FLAG.copy(value));
			fields.addElement(FIELD_FRAUD_INDICATOR.copy( " " ));
			fields.addElement(FIELD_ENCRYPT_FLAG.copy("   "));
			value = elem.getAttribute("rcrngPmtAdvCode");
			if (value == null || value.trim().equals(""))
				value = "00";		// default
			fields.addElement(FIELD_RCRRNG_PMT_ADV_CODE.copy(value));
			fields.addElement(PaymentechRecord.FIELD_SEPARATOR);
			fields.addElement(FIELD_MER_SPACE4.copy("    "));
			fields.addElement(PaymentechRecord.RECORD_SEPARATOR);

			// Load the group elements
			PaymentechGroup 	grp = new PaymentechGroup(0);
			fields.trimToSize();
			PaymentechField[] 	fieldArray = new PaymentechField[fields.size()];
			fields.copyInto(fieldArray);
			grp.addFields(fieldArray);

			// Finally build an RFR record
			PaymentechRecord rec = new PaymentechRecord();
			rec.addGroup(grp);
			setMessageRecord(rec);

		} catch (Exception e) {
	        System.out.println("ERROR - error in RFR response element:  " + e);
        }
    }

	/**
	 * Merges request detail fields into the template bytes and returns a clone, or null if parsing
	 * or copying fails.
	 */
	public PaymentechTestResponse copy(byte[] request){
    	PaymentechTestRFRResponse newRsp	= null;

        try {
			// get the base response we are going to merge request fields into
			byte[] rspBytes = getMessageRecord().getBytes();

			// Extract the request info we will use
			ParsePosition parsingIndex = new ParsePosition(0);
			PaymentechField[] fields = PaymentechField.parseFields(PaymentechTestcase.DTL_REC_REQUEST_FIELDS, request, 0, request.length, parsingIndex);

			// Get the divNum from the request
			byte[] divNum = fields[MSG_DIV_NUM_FIELD_INDEX].getBytes();
			System.arraycopy(divNum, 0, rspBytes, 1, 6);

			// Get the orderNum from the request
			byte[] orderNum = fields[MSG_MER_ORDERNUM_FIELD_INDEX].getBytes();
			System.arraycopy(orderNum, 0, rspBytes, 7, 16);

			// Get the BatchActionCode from the request
			byte[] actCode = fields[MSG_BATCH_ACTION_FIELD_INDEX].getBytes();
			System.arraycopy(actCode, 0, rspBytes, 23, 2);

			// Get the mop from the request
			byte[] mop = fields[MSG_MOP_FIELD_INDEX].getBytes();
			System.arraycopy(mop, 0, rspBytes, 25, 2);

			// Get the pan from the request
			byte[] pan = fields[MSG_PAN_FIELD_INDEX].getBytes();
			System.arraycopy(pan, 0, rspBytes, 27, 19);

			// Get the expiry from the request
			byte[] expiry = fields[MSG_EXPIRY_FIELD_INDEX].getBytes();
			System.arraycopy(expiry, 0, rspBytes, 46, 4);

			// If the amount was not set from parameters then it is copied from the request
			byte[] amount = new byte[12];
			System.arraycopy(rspBytes, 50, amount, 0, 12);
			// An explicit revisedAuthAmount of all zeros cannot be told apart from the default, so
			// it is also replaced by the request amount.
			if(new String(amount).equals("000000000000")){
				// Get the amount from the request
				amount = fields[MSG_AMOUNT_FIELD_INDEX].getBytes();
				System.arraycopy(amount, 0, rspBytes, 50, 12);
			}

			// Get the currency code from the request
			// if currency is already set then this will override it
			byte[] currency = fields[MSG_CURRENCY_FIELD_INDEX].getBytes();
			// Currency is always taken from the request; no attribute can override it.
			System.arraycopy(currency, 0, rspBytes, 62, 3);

			// Get the trxType from the request
			byte[] trxType = fields[MSG_TRX_TYPE_FIELD_INDEX].getBytes();
			// Offset 68 holds the one-byte transaction type, after the 3-byte response reason code
			// at 65-67.
			System.arraycopy(trxType, 0, rspBytes, 68, 1);

			// Create the response
			PaymentechRFRRecord rsp = new PaymentechRFRRecord(rspBytes);

			// Pass msg into a clone of this class
			newRsp = (PaymentechTestRFRResponse)this.clone();
			newRsp.setMessageRecord(rsp.getMessageRecord());

       	} catch (Exception e) {
            System.out.println("ERROR - error creating RFR response:  " + e);
        }

		return newRsp;
	}
}
