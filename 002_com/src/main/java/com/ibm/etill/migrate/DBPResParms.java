package com.ibm.etill.migrate;

import com.ibm.etill.migrate.dbdst.NewBatchItem;
import com.ibm.etill.migrate.dbdst.NewSETBatchItem;
import com.ibm.etill.migrate.dbsrc.OrgOrder;
import com.ibm.etill.migrate.dbsrc.OrgSETMessageRecord;
import com.ibm.etill.setcassette.transaction.SETConstants;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scans all SET messages of one order in stored order. It picks out the PREQ, auth, capture and
 * credit records, writes batch-item rows, and derives a completion code.
 */
public class DBPResParms implements SETConstants
{
	private static String Copyright() { return " (c) Copyright IBM Corporation 1997, 1998."; }

	public boolean HOD_ok = true;
		
	public short authCode = -1;				//auth code of last Auth or AuthRev, -1 if no Auth or AuthRev
		
	public double authRatio = -1;			//auth exchange rate
	public double currConvRate = -1;			//currency conversion exchange rate
	
	public int cardCurr = -1;				//card currency
	
	public short capCode;						//cap code of cap or CapRev

	public double capRatio = -1;			//cap exchange rate
	public byte[] encodedContext;				//encoded context from Auth or AuthRev if Auth/AuthRev ok, else from Preq (null if no Preq)
	public String brandID;
	
	public int completionCode;

	// firstPREQ - null if there was no PREQ
	public OrgSETMessageRecord firstPREQ;			// the first PREQ message


	// lastAuthOrAuthRevRes - null if Auth or AuthRev Res not acknowledged
	public OrgSETMessageRecord lastAuthOrAuthRevRes;	// the last ACK'd Auth or AuthRev response
	//credits - null if no Cred Reqs for thisPreq
	public Vector credits;				// list of Credit Reqs associated with original PREQ

	/**
	 * Completion code used when the first PREQ carries approval code "1".
	 */
	public static final int createOrderFailed = 20;

	public DBPResParms(OrgOrder order, Connection c, String destDBOwner, Connection batchConnection, String batchDB2Schema) throws MigException {
		OrgSETMessageRecord record;
		
		Vector setRecords = OrgSETMessageRecord.retrieveSETMessageRecords(order.getMerchantName(), 
			order.getOrderNumber(), null, null, null, (short)-1, (short)-1, c, destDBOwner);
		// With no records, every field keeps its initial value. completionCode then stays 0,
		// because the code block below is never reached.
		if (setRecords == null) {
			return;
		}
			
		
		for (int i = 0; i < setRecords.size(); i++) {
			short type = ((OrgSETMessageRecord)setRecords.elementAt(i)).getMessageType();
			record = (OrgSETMessageRecord)setRecords.elementAt(i);
			switch (type) {
				case 1:
					firstPINITREQ = record;
					break;
				case 3:
					if (firstPREQ == null) {
						firstPREQ = record;
						encodedContext = firstPREQ.getEncodedContext();
					}
					break;
				// A usable auth response must have no internal or idempotency failure, a non-zero
				// amount and no delayed resend time. With capture-now set and a zero capture code,
				// it also counts as the last capture.
				case 8:
					// pick up the first auth, last ack'd auth or auth rev, capture code
					if (record.getInternalFailure() != 0 || record.getIdempotencyFailure() != 0
						|| record.getItemAmount() == 0 || record.getDelayAuthResendTim() != null) {
						          
						break;
					}
					if (firstAuthRes == null) {
						firstAuthRes = record;
					}
					
					lastAuthOrAuthRevRes = record;
					
					if ((lastAuthOrAuthRevRes.getCaptureNow() == 0) 
						|| (lastAuthOrAuthRevRes.getCapCode() != 0)) {        
							
						break;
					}
					lastCapOrCapRevResItem = record;
					break;

				case 10:
					// pick up last ack'd auth or auth rev
					if (record.getInternalFailure() != 0 || record.getIdempotencyFailure() != 0
				 		|| record.getAuthRevCode() != 0 || record.getDelayAuthResendTim() != null) {
					
						break;
				}
				
				// A zero-amount reversal clears lastAuthOrAuthRevRes, meaning the authorization
				// was fully reversed.
				if (record.getItemAmount() == 0) {
					lastAuthOrAuthRevRes = null;
				}
				else {
					lastAuthOrAuthRevRes = record;
				}
				break;
				
				case 1405:
					// pick up last ack'd cap or capRev
					if (record.getInternalFailure() != 0 || record.getIdempotencyFailure() != 0
						|| record.getCapCode() != 0 || record.getItemAmount() == 0) {
					
						break;
					}
					lastCapOrCapRevResItem = record;
					break;
					
					case 1406:
					// pick up last ack'd capRev or creditReq
					if (record.getInternalFailure() != 0 || record.getIdempotencyFailure() != 0
						|| record.getCapRevOrCredCode() != 0) {
				
						break;
						}
				
						// A zero-amount capture reversal clears lastCapOrCapRevResItem. A non-zero
						// amount keeps it as the current capture state.
						if (record.getItemAmount() == 0) {
							lastCapOrCapRevResItem = null;
						}
						else {
							lastCapOrCapRevResItem = record;
						}
						break;
					
			// For a credit request, the record before it in the list (i-1) is given the same
			// credit number. When i is 0, elementAt(-1) throws.
			case 1407:
				if (record.getInternalFailure() != 0 || record.getIdempotencyFailure() != 0
					|| record.getCapRevOrCredCode() != 0 || record.getItemAmount() == 0) {
				
					// Failed credit requests still use up a credit number, so request and
					// neighbour stay paired in allCredNumbers.
					allCredNumbers.put(record.getUniqueKey(), (new Integer(credNumberCounter)).toString());
					allCredNumbers.put(((OrgSETMessageRecord)setRecords.elementAt(i-1)).getUniqueKey(), 
						(new Integer(credNumberCounter)).toString());
					credNumberCounter++;
					break;
				}
				if (credits == null) {
					credits = new Vector(3);
					credNumbers = new Vector(3);
					credTimeCreated = new Vector(3);
				}
				credits.addElement(record);
				credNumbers.addElement((new Integer(credNumberCounter)).toString());
				credTimeCreated.addElement(
					((OrgSETMessageRecord)setRecords.elementAt(i-1)).getTimeReceived());
				allCredNumbers.put(record.getUniqueKey(), (new Integer(credNumberCounter)).toString());
				allCredNumbers.put(((OrgSETMessageRecord)setRecords.elementAt(i-1)).getUniqueKey(), 
					(new Integer(credNumberCounter)).toString());
				credNumberCounter++;
				break;
			// A credit response reuses the number of the first pending credit request with the
			// same amount. A matched request is removed from all three parallel vectors at the
			// same index, so they stay aligned.
			case 1408:
				if (record.getInternalFailure() != 0 || record.getIdempotencyFailure() != (short)0
					|| record.getCapRevOrCredCode() != 0 || record.getItemAmount() == 0) {
				
					boolean credTypeFound = false;
					
					for(int x=0; credits != null && x<credits.size(); x++) {
						if (record.getItemAmount() == 
							((OrgSETMessageRecord)credits.elementAt(x)).getItemAmount()) {
							allCredNumbers.put(record.getUniqueKey(), 
								allCredNumbers.get(((OrgSETMessageRecord)credits.elementAt(x)).getUniqueKey()));
							allCredNumbers.put(((OrgSETMessageRecord)setRecords.
								elementAt(i-1)).getUniqueKey(), 
								allCredNumbers.get(((OrgSETMessageRecord)credits.elementAt(x)).getUniqueKey()));
							credTypeFound = true;
							break;
						}
					}
					// With no amount match, the response gets a new number from the shared
					// counter.
					if (credTypeFound == false) {
						allCredNumbers.put(record.getUniqueKey(), 
							(new Integer(credNumberCounter)).toString());
						allCredNumbers.put(((OrgSETMessageRecord)setRecords.
							elementAt(i-1)).getUniqueKey(), (new Integer(credNumberCounter)).toString());
						credNumberCounter++;
					}
					break;
				}
				// pick up acks
						
				if (credits == null) {
					allCredNumbers.put(record.getUniqueKey(), 
						(new Integer(credNumberCounter)).toString());
					allCredNumbers.put(((OrgSETMessageRecord)setRecords.
						elementAt(i-1)).getUniqueKey(), (new Integer(credNumberCounter)).toString());
					credNumberCounter++;
					break;
				}
				boolean credReqFound = false;
				for(int x=0; x<credits.size(); x++) {
					//check for match on msg amount between credit ack message and 
					//associated credit request msg
					if (record.getItemAmount() == 
						((OrgSETMessageRecord)credits.elementAt(x)).getItemAmount()) {
						//cred number is same as matched credit msg above
						allCredNumbers.put(record.getUniqueKey(), 
							allCredNumbers.get(((OrgSETMessageRecord)credits.elementAt(x)).getUniqueKey()));
						allCredNumbers.put(((OrgSETMessageRecord)setRecords.
							elementAt(i-1)).getUniqueKey(), 
							allCredNumbers.get(((OrgSETMessageRecord)credits.elementAt(x)).getUniqueKey()));
						// Kept so the 1408 insert below can name the matched request as the source
						// message. It is reset there to null.
						credMessage = (OrgSETMessageRecord)credits.elementAt(x);
						credits.removeElementAt(x);
						credNumbers.removeElementAt(x);
						credTimeCreated.removeElementAt(x);
						credReqFound = true;
						break;
					}
				}
				if (credReqFound == false) {
					allCredNumbers.put(record.getUniqueKey(), 
						(new Integer(credNumberCounter)).toString());
					allCredNumbers.put(((OrgSETMessageRecord)setRecords.
						elementAt(i-1)).getUniqueKey(), (new Integer(credNumberCounter)).toString());
					credNumberCounter++;
				}
				break;
			}//end switch
				
			//start switch for insert into new table(s)
			switch(type) {
					
				case 8:
					// Capture-now auths also produce batch items. capMessage is updated for every
					// auth, captured or not.
					if (record.getCaptureNow() != 0) {
						//populate the batch item table
						NewBatchItem dpBatchItem = 
							new NewBatchItem(record);
						dpBatchItem.insertNewRecord(batchConnection);
						//populate the SET batch item table
						new NewSETBatchItem(dpBatchItem, record, null).insertNewRecord(batchConnection);
					}
					//save the cap message for use populating fields of srcMessageID values
					capMessage = record;
					break;
				case 1405: {
					NewBatchItem dpBatchItem = new NewBatchItem(record);
					dpBatchItem.insertNewRecord(batchConnection);
					new NewSETBatchItem(dpBatchItem, record, null).insertNewRecord(batchConnection);
					capMessage = record;
					break;
				}
				case 1406: {
					NewBatchItem dpBatchItem = new NewBatchItem(record);
					dpBatchItem.insertNewRecord(batchConnection);
					// A capture reversal names the previous auth or capture in capMessage as its
					// source.
					new NewSETBatchItem(dpBatchItem, record, capMessage).insertNewRecord(batchConnection);
					capMessage = record;
					break;
				}
				case 1407: {
					NewBatchItem dpBatchItem = new NewBatchItem(record);
					dpBatchItem.insertNewRecord(batchConnection);
					new NewSETBatchItem(dpBatchItem, record, null).insertNewRecord(batchConnection);
					break;
				}
				case 1408: {
					NewBatchItem dpBatchItem = new NewBatchItem(record);
					dpBatchItem.insertNewRecord(batchConnection);
					//the matched credit request is the source message of the credit response
					new NewSETBatchItem(dpBatchItem, record, credMessage).insertNewRecord(batchConnection);
					credMessage = null;
					break;
				}
			}//end switch for populating new tables
		}
			
			
		// The completion code starts from the first PREQ:
		// 1.) If the first PREQ has approval code "1" the code is createOrderFailed
		// 2.) If there is no PREQ the code stays 3
		// 3.) Otherwise the code is 2
		completionCode = 3;
		
		if (firstPREQ != null) {
			if (firstPREQ.getApprovalCode() != null) {
				
				if (firstPREQ.getApprovalCode().equals("1")) {
				
					completionCode = createOrderFailed;
				}
				else {
					completionCode = 2;
				}
			}
			else {
				completionCode = 2;
			}
		}
		
		//The next if statements refine the completion code from the
		//auth, capture and credit messages found above
		
		if (lastAuthOrAuthRevRes != null) {
			if (lastAuthOrAuthRevRes.getMessageType() == 8) {
				authCode = lastAuthOrAuthRevRes.getAuthCode();
			}
			if (lastAuthOrAuthRevRes.getMessageType() == 10) {
				
					authCode = lastAuthOrAuthRevRes.getAuthRevCode();
			}
			if (authCode != 0) {
				completionCode = 1;
			}
			else {
				completionCode = 4;
			}
				
			encodedContext = lastAuthOrAuthRevRes.getEncodedContext();
			
			currConvRate = lastAuthOrAuthRevRes.getCurrConvRate();
			cardCurr = lastAuthOrAuthRevRes.getCardCurrencyCode();
		}
				
		if (lastCapOrCapRevResItem != null) {
			completionCode = 5;
				
			if (lastCapOrCapRevResItem.getMessageType() == 1405 
				|| lastCapOrCapRevResItem.getMessageType() == 8) {
				capCode = lastCapOrCapRevResItem.getCapCode();
			}
			else if (lastCapOrCapRevResItem.getMessageType() == 1406) {
				capCode = lastCapOrCapRevResItem.getCapRevOrCredCode();
			}
		}
		//if there are credit transactions then change the completion code to credited
		if (credits != null && credits.size() != 0) {
	
			completionCode = 6;
		}
	}
	
	/**
	 * Static, so numbering goes on across every order in the run, starting at 82000. Two instances
	 * built at once would share and race on this counter.
	 */
	public static int credNumberCounter = 82000;
	
	public Vector credNumbers;
		// list of credit numbers - each element of vector corresponds to same element in Vector credits
		
	public Vector credTimeCreated;
	public OrgSETMessageRecord firstPINITREQ, firstAuthRes, lastCapOrCapRevResItem;
				
	public OrgSETMessageRecord capMessage;
	public OrgSETMessageRecord credMessage;
		
	//This hashtable is used to store the cred numbers for each cred message.
	//The key will be the message's unique key, the return value will be the cred number
	public static Hashtable allCredNumbers = new Hashtable();
	public short getAuthCode() {return authCode;}
	public short getCapCode() {return capCode;}
	
}
