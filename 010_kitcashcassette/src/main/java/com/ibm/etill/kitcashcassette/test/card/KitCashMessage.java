/*
 * Wraps one protocol message as raw bytes. Byte 0 is the indicator (CONTINUE or STOP) that decides
 * whether the exchange goes on, byte 1 is the sender's state, byte 2 is the command, and bytes
 * from 3 on are the payload. toString picks a localized description by command.
 */
package com.ibm.etill.kitcashcassette.test.card;

public class KitCashMessage {

	public static final byte AUTH_REQ		 = 'A';
	public static final byte AUTH_RESP		 = 'a';
	public static final byte AMOUNT_REQ		 = 'B';
	public static final byte AMOUNT_RESP	 = 'b';
	public static final byte PAYMENT		 = 'C';
	public static final byte PAYMENT_RESP	 = 'c';

	public static final byte   NO_MSG             = 0x00;
	public static final byte   CONTINUE           = 'X';
	public static final byte   STOP               = 'S';
	public static final byte   PAYMENT_ACCEPTED   = 'Y';
	public static final byte   PAYMENT_REJECTED   = 'N';

	private byte msg[];
	private byte ind;
	public  byte command = NO_MSG;

	/**
	 * A message needs at least two bytes; a two-byte message has no command and keeps NO_MSG.
	 */
	public KitCashMessage(byte msg[]) throws KitCashException {
		if (msg==null || msg.length<2) {
			throw new KitCashException();
		}
		this.msg = msg;
		ind = msg[0];
        if(msg.length>2) {
            command = msg[2];
        }
	}

	/**
	 * Parses everything after byte 2 as hex; for example, the payload "000004d2" gives 1234.
	 */
	public int getAmount() {
		return Integer.parseInt(new String(msg).substring(3), 16);
	}

	/**
	 * Only messages of 11 or more bytes carry an ID, read from bytes 3–10, such as "Card#" plus
	 * three digits. Shorter messages give the t24 text.
	 */
	public String getID() {
		String str = KitCashDriver.text("t24");
		if (msg.length>10) {
			str = new String(msg, 3, 8);
		}
		return str;
	}

    public byte[] getMessage() {
        return this.msg;
    }

	public boolean isComplete() {
		if (ind==STOP) {
			return true;
		}
		return false;
	}

	public boolean toBeForwarded() {
		if (ind==CONTINUE) {
			return true;
		}
		return false;
	}

	public String toString() {
		String str = null;
		switch(command) {
			case NO_MSG :
				str = KitCashDriver.text("t17");
				break;
			case AUTH_REQ :
				str = KitCashDriver.text("t18", new String[] {getID()});
				break;
			case AUTH_RESP :
				str = KitCashDriver.text("t19", new String[] {getID()});
				break;
			case AMOUNT_REQ :
				str = KitCashDriver.text("t20");
				break;
			case AMOUNT_RESP :
				str = KitCashDriver.text("t21", new String[] {String.valueOf(getAmount())});
				break;
			case PAYMENT :
				str = KitCashDriver.text("t22");
				break;
			case PAYMENT_RESP :
				str = KitCashDriver.text("t23");
				break;
			default:
				str = "Msg:" + new String(msg);
		}
		return str;
	}

}
