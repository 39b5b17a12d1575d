/*
 * Builds a template authorization response from a TESTCASE element and, for each request, returns
 * a clone whose bytes echo fields from that request. The constructor runs buildResponse, which
 * lays out the record's fields with defaults for blank attributes and stores the record through
 * setMessageRecord. copy serializes that record and parses the request. It overwrites fixed byte
 * ranges with request values and the current date, then wraps the result as a
 * PaymentechAuthResponse or a PaymentechAuthResponseV40 based on request byte 1. Errors in either
 * step are printed rather than thrown.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponseV40;
import com.ibm.etill.paymentechcassette.protocol.PaymentechField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechGroup;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRecord;
import com.ibm.etill.paymentechcassette.protocol.PaymentechResponse;

import java.text.ParsePosition;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Cloneable lets copy use Object.clone, a shallow copy, before giving the clone its own message
 * record.
 */
public class PaymentechTestAuthResponse extends PaymentechTestResponse implements PaymentechSimulatorConstants, Cloneable {

	// Record Field Offsets
	private static final int MSG_FORMAT_CONSTANT_FIELD_INDEX	= 1;
	private static final int MSG_MER_ORDERNUM_FIELD_INDEX		= 2;
	private static final int MSG_MOP_FIELD_INDEX				= 3;
	private static final int MSG_PAN_FIELD_INDEX				= 4;
	private static final int MSG_EXPIRY_FIELD_INDEX				= 5;
	private static final int MSG_DIV_NUM_FIELD_INDEX			= 6;


    public PaymentechTestAuthResponse(Element elem) {
    	super(elem);
		buildResponse(elem);
    }

	/**
	 * The order of fields here fixes the byte layout that copy's hard-coded offsets depend on;
	 * from copy's lengths, record type 1 + format 1 + order number 16 + reason code 3 puts the
	 * date at 21, and auth code 6 + AVS 2 + card security 1 puts the PAN at 36.
	 */
	private void buildResponse(Element elem){
    	Vector	fields = new Vector(50);

        try{
        	// Load the record elements
			fields.addElement(PaymentechFormatConstants.FIELD_REC_TYPE.copy("T"));
			fields.addElement(PaymentechFormatConstants.FIELD_FMT_CONSTANT.copy("6"));
			fields.addElement(PaymentechFormatConstants.FIELD_MER_ORDERNUM.copy("000000"));
			String value = elem.getAttribute("rspReasonCode");
			// Each attribute default applies when the value is empty or only whitespace, because
			// of the trim.
			if (value == null || value.trim().equals(""))
				value = "000";		// default
			fields.addElement(PaymentechFormatConstants.FIELD_RESPONSE_REASON_CODE.copy(value));
			fields.addElement(PaymentechFormatConstants.FIELD_RESPONSE_DATE.copy("000000"));
			value = elem.getAttribute("authCode");
			if (value == null || value.trim().equals(""))
				value = "      ";		// default
			fields.addElement(PaymentechFormatConstants.FIELD_AUTH_CODE.copy(value));
			value = elem.getAttribute("avsResponseCode");
			if (value == null || value.trim().equals(""))
				value = "  ";		// default
			fields.addElement(PaymentechFormatConstants.FIELD_AVS_RESPONSE_CODE.copy(value));
			value = elem.getAttribute("cardSecRspCode");
			if (value == null || value.trim().equals(""))
				value = " ";		// default
			fields.addElement(PaymentechFormatConstants.FIELD_CARD_SEC_RSP_CODE.copy(value));
			fields.addElement(PaymentechFormatConstants.FIELD_PAN.copy("0000000000000000000"));
			fields.addElement(PaymentechFormatConstants.FIELD_EXPIRY.copy("    "));
			fields.addElement(PaymentechFormatConstants.FIELD_MOP.copy("  "));
			value = elem.getAttribute("rcrngPmtAdvCode");
			if (value == null || value.trim().equals(""))
				value = "00";		// default
			fields.addElement(PaymentechFormatConstants.FIELD_RCRRNG_PMT_ADV_CODE.copy(value));
			value = elem.getAttribute("storedValCurBal");
			if (value == null || value.trim().equals(""))
				value = " ";		// default
			fields.addElement(PaymentechFormatConstants.FIELD_STORED_VALUE_CUR_BAL.copy(value));
			value = elem.getAttribute("storedValPrvBal");
			if (value == null || value.trim().equals(""))
				value = " ";		// default
			fields.addElement(PaymentechFormatConstants.FIELD_STORED_VALUE_PRV_BAL.copy(value));
			value = elem.getAttribute("cavvResponseCode");
			if (value == null || value.trim().equals(""))
				value = " ";		// default
			fields.addElement(PaymentechFormatConstants.FIELD_CAVV_RESPONSE_CODE.copy(value));
			// The record separator must stay last so it follows the optional stored-value and CAVV
			// fields.
			fields.addElement(PaymentechRecord.RECORD_SEPARATOR);
			
			// Load the group elements
			PaymentechGroup 	grp = new PaymentechGroup(0);
			fields.trimToSize();
			PaymentechField[] 	fieldArray = new PaymentechField[fields.size()];
			fields.copyInto(fieldArray);
			grp.addFields(fieldArray);

			// Finally build a record
			PaymentechRecord rec = new PaymentechRecord();
			rec.addGroup(grp);
			setMessageRecord(rec);

		} catch (Exception e) {
	        // A failure is only printed; the object is still constructed without the record being
	        // set by this method.
	        System.out.println("ERROR - error in Auth response element:  " + e);
        }

    }

	/**
	 * Merges one request into a copy of the template; returns null if any step throws, including a
	 * request too short to index.
	 */
	public PaymentechTestResponse copy(byte[] request){
		int index=0;
    	PaymentechField[]	fields			= null;
    	PaymentechTestAuthResponse newRsp	= null;

        try {
			// get the base response we are going to merge request fields into
			byte[] rspBytes = getMessageRecord().getBytes();

			// Extract the request info we will use
			ParsePosition parsingIndex = new ParsePosition(0);
			// Online-detail requests are parsed only over their first 72 bytes with a layout that
			// has one extra leading field. The shift of 1 then applies to order number, PAN,
			// expiry and method of payment, but not to the format constant; for example, the order
			// number comes from fields[3] instead of fields[2].
			if(request[MSG_FORMAT_CONSTANT_FIELD_INDEX] == '6') {
			    // Only allow default record length for Online Detail
				index = 1;
				fields = PaymentechField.parseFields(PaymentechTestcase.AUTH_ONLINE_DETAIL_RECORD_ONLY, request, 0, 72, parsingIndex);
			} else
				fields = PaymentechField.parseFields(PaymentechTestcase.AUTH_REQUEST_FIELDS_V40, request, 0, request.length, parsingIndex);

			// Get the fmtType from the request
			byte[] fmtType = fields[MSG_FORMAT_CONSTANT_FIELD_INDEX].getBytes();
			// The request's format byte replaces the template's "6" at response byte 1.
			System.arraycopy(fmtType, 0, rspBytes, 1, 1);

			// Get the orderNum from the request
			byte[] orderNum = fields[MSG_MER_ORDERNUM_FIELD_INDEX + index].getBytes();
			System.arraycopy(orderNum, 0, rspBytes, 2, 16);

			// Get the date
			byte[] date = getDate().getBytes();
			// The date always comes from getDate, not from the request.
			System.arraycopy(date, 0, rspBytes, 21, 6);

			// Get the pan from the request
			byte[] pan = fields[MSG_PAN_FIELD_INDEX + index].getBytes();
			System.arraycopy(pan, 0, rspBytes, 36, 19);

			// Get the expiry from the request
			byte[] expiry = fields[MSG_EXPIRY_FIELD_INDEX + index].getBytes();
			System.arraycopy(expiry, 0, rspBytes, 55, 4);

			// Get the mop from the request
			byte[] mop = fields[MSG_MOP_FIELD_INDEX + index].getBytes();
			System.arraycopy(mop, 0, rspBytes, 59, 2);

			// Create the response
			PaymentechResponse rsp = null;
			// A request with '2' at byte 1 gets a 62-byte response: the first 61 merged bytes
			// followed by a carriage return (0x0d). A '6' request takes the other branch.
			if(request[1] == '2')
			{
				// Create the Version 4 Auth Response from a modified byte[]
				byte[] bytes = new byte[62];
				System.arraycopy(rspBytes, 0, bytes, 0, 61);
				bytes[61] = 0x0d;
				rsp = new PaymentechAuthResponseV40(bytes);
			}
			else
				rsp = new PaymentechAuthResponse(rspBytes);

			// Pass msg into a clone of this class
			newRsp = (PaymentechTestAuthResponse)this.clone();
			newRsp.setMessageRecord(rsp.getMessageRecord());

       	} catch (Exception e) {
            System.out.println("ERROR - error creating Auth response:  " + e);
        }

		return newRsp;
	}
}
