/*
 * Runs one transfer as a state machine used on both sides. The payer starts with pay, which emits
 * AUTH_REQ, and the payee starts with receive. Each processMsg call checks that the incoming
 * command fits the current state, advances the state and returns the reply for the other side. The
 * order is AUTH_REQ, AUTH_RESP, AMOUNT_REQ, AMOUNT_RESP, PAYMENT, PAYMENT_RESP. The payee credits
 * its driver on PAYMENT and the payer debits on PAYMENT_RESP. State values are ASCII digits so
 * they can travel as byte 1.
 */
package com.ibm.etill.kitcashcassette.test.card;

public class KitCashTransaction {

	public static final byte IDLE                = '0';
	public static final byte AWAITING_AUTH_REQ   = '1';
	public static final byte AWAITING_AUTH_RESP  = '2';
	public static final byte AWAITING_AMOUNT_REQ = '3';
	public static final byte AWAITING_AMOUNT_RESP= '4';
	public static final byte AWAITING_PAYMENT    = '5';
	public static final byte AWAITING_PAYMENT_RESP='6';

	private int amount;
	private byte state;
	private KitCashDriver driver;

	public KitCashTransaction(KitCashDriver driver) {
		this(driver, IDLE, 0);
	}

	public KitCashTransaction(
		KitCashDriver driver,
		byte state,
		int amount) {
		this.driver = driver;
		this.state = state;
		this.amount = amount;
	}

	public byte getState() {
		return state;
	}

	/**
	 * Rejects a negative amount, or one above the current balance, before any state changes.
	 */
	public KitCashMessage pay(int amount) throws KitCashException {
		if (amount<0) {
			throw new KitCashException(KitCashException.SW_BAD_AMOUNT);
		}
		if (driver.getBalance() < amount) {
			throw new KitCashException(
				KitCashException.SW_INSUFFICIENT_FUNDS);
		}
		this.state = AWAITING_AUTH_RESP;
		this.amount = amount;
		byte msg[] = new byte[11];
		msg[0] = KitCashMessage.CONTINUE;
		msg[1] = state;
		msg[2] = KitCashMessage.AUTH_REQ;
		msg[3] = 'C';
		msg[4] = 'a';
		msg[5] = 'r';
		msg[6] = 'd';
		msg[7] = '#';
		msg[8] = driver.getCardNumber(0);
		msg[9] = driver.getCardNumber(1);
		msg[10] = driver.getCardNumber(2);
		sleep(0);
		  return new KitCashMessage(msg);
	}

	public KitCashMessage processMsg (KitCashMessage msg)	throws KitCashException {
		byte cmd = msg.getMessage()[2];
		byte outmsg[];

	// Each case throws SW_MSG_OUT_OF_SEQUENCE, leaving the state as it was, when the command does
	// not fit the current state.
	switch(cmd) {
	case KitCashMessage.AUTH_REQ:
		if (this.state != AWAITING_AUTH_REQ) {
			throw new KitCashException(KitCashException.SW_MSG_OUT_OF_SEQUENCE);
		}
		this.state = AWAITING_AMOUNT_REQ;
		outmsg = new byte[11];
		outmsg[0] = KitCashMessage.CONTINUE;
		outmsg[1] = state;
		outmsg[2] = KitCashMessage.AUTH_RESP;
		outmsg[3] = 'C';
		outmsg[4] = 'a';
		outmsg[5] = 'r';
		outmsg[6] = 'd';
		outmsg[7] = '#';
		outmsg[8] = driver.getCardNumber(0);
		outmsg[9] = driver.getCardNumber(1);
		outmsg[10] = driver.getCardNumber(2);
		break;

	case KitCashMessage.AMOUNT_REQ: {
		if (this.state != AWAITING_AMOUNT_REQ) {
			throw new KitCashException(KitCashException.SW_MSG_OUT_OF_SEQUENCE);
		}
		this.state = AWAITING_PAYMENT;
		outmsg = new byte[11];
		outmsg[0] = KitCashMessage.CONTINUE;
		outmsg[1] = state;
		outmsg[2] = KitCashMessage.AMOUNT_RESP;
		// Left-pads the amount to eight hex digits: 1234 gives "4d2", then "000004d2", which is
		// sent as bytes 3–10.
		String hexamount = Integer.toHexString(amount);
		int length = hexamount.length();
		for (int i=0;i<8-length;i++) {
			hexamount = "0" + hexamount;
		}
		for (int i=0;i<8;i++) {
			outmsg[3 + i] = (byte)hexamount.charAt(i);
		}
		break; }

	case KitCashMessage.AUTH_RESP:
		if (this.state != AWAITING_AUTH_RESP) {
			throw new KitCashException(KitCashException.SW_MSG_OUT_OF_SEQUENCE);
		}
		this.state = AWAITING_AMOUNT_RESP;
		outmsg = new byte[3];
		outmsg[0] = KitCashMessage.CONTINUE;
		outmsg[1] = state;
		outmsg[2] = KitCashMessage.AMOUNT_REQ;
		break;

	case KitCashMessage.AMOUNT_RESP:
		if (this.state != AWAITING_AMOUNT_RESP) {
			throw new KitCashException(KitCashException.SW_MSG_OUT_OF_SEQUENCE);
		}
		// The payer checks that the payee echoed the amount set in pay; a mismatch leaves the
		// state at AWAITING_AMOUNT_RESP.
		if (amount!=msg.getAmount()) {
			throw new KitCashException(KitCashException.SW_BAD_AMOUNT);
		}
		this.state = AWAITING_PAYMENT_RESP;
		outmsg = new byte[3];
		outmsg[0] = KitCashMessage.CONTINUE;
		outmsg[1] = state;
		outmsg[2] = KitCashMessage.PAYMENT;
		break;

	case KitCashMessage.PAYMENT:
		if (this.state != AWAITING_PAYMENT) {
			throw new KitCashException(KitCashException.SW_MSG_OUT_OF_SEQUENCE);
		}
		// The payee credits before replying STOP with PAYMENT_ACCEPTED, which ends its side.
		driver.credit(amount);
		this.state = IDLE;
		outmsg = new byte[4];
		outmsg[0] = KitCashMessage.STOP;
		outmsg[1] = state;
		outmsg[2] = KitCashMessage.PAYMENT_RESP;
		outmsg[3] = KitCashMessage.PAYMENT_ACCEPTED;
		break;

	case KitCashMessage.PAYMENT_RESP:
		if (this.state != AWAITING_PAYMENT_RESP) {
			throw new KitCashException(KitCashException.SW_MSG_OUT_OF_SEQUENCE);
		}
		// The payer debits only at this point, after the payee has accepted, and answers with a
		// bare STOP.
		driver.debit(amount);
		this.state = IDLE;
		outmsg = new byte[2];
		outmsg[0] = KitCashMessage.STOP;
		outmsg[1] = state;
		break;

	// Any unknown command byte is reported as a corrupt message.
	default: throw new KitCashException(KitCashException.SW_CORRUPT_MSG);
	}
	sleep(0);
	  return new KitCashMessage(outmsg);
	}

	public KitCashMessage receive(int amount)
		throws KitCashException {
		// Prepares the payee to expect AUTH_REQ; the returned two-byte STOP message carries no
		// command.
		this.state = AWAITING_AUTH_REQ;
		this.amount = amount;
		byte msg[] = new byte[2];
		msg[0] = KitCashMessage.STOP;
		msg[1] = state;
		sleep(0);
		  return new KitCashMessage(msg);
	}

	/**
	 * An interruption is swallowed, so callers never see InterruptedException.
	 */
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

}
