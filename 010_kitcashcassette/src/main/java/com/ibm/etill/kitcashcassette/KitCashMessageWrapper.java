/*
 * Carries one KitCash exchange between a receiver and a sender: either a message with an amount,
 * or an error. It is sent as a MIME body of CRLF-separated key=value lines. getResponse opens a
 * socket, sends this wrapper through writeMessage and rebuilds the reply with readMessage. Both
 * methods use the same keys (receiver, senderID, msg, error, amount), so what one side writes the
 * other can parse. toString falls back to the error's message whenever contents is null.
 */
package com.ibm.etill.kitcashcassette;

import com.ibm.etill.kitcashcassette.io.MimeInputStream;
import com.ibm.etill.kitcashcassette.io.MimeOutputStream;
import com.ibm.etill.kitcashcassette.io.TimeOutInputStream;
import com.ibm.etill.kitcashcassette.test.card.KitCashDriver;
import com.ibm.etill.kitcashcassette.test.card.KitCashException;
import com.ibm.etill.kitcashcassette.test.card.KitCashMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

public class KitCashMessageWrapper {
	private String senderID;
	/**
	 * Stays 0 unless a value is given; writeMessage omits the amount line for 0 and readMessage
	 * defaults to 0 when it is absent, so zero round-trips.
	 */
	private int amount = 0;

	private KitCashException error;
	private KitCashMessage contents;
	private String receiver;
	public KitCashMessageWrapper(String receiver, String senderID, KitCashMessage contents) {
		this(receiver, senderID, contents, 0);
	}
	private KitCashMessageWrapper(String receiver, String senderID, KitCashMessage contents, int amount) {
		this.receiver = receiver;
		this.senderID = senderID;
		this.contents = contents;
		this.amount = amount;
	}

	/**
	 * Error form: contents stays null and amount stays 0.
	 */
	public KitCashMessageWrapper(String receiver, String senderID, KitCashException error) {
		this.receiver = receiver;
		this.senderID = senderID;
		this.error = error;
	}


	public int getAmount() {
		return amount;
	}

	public KitCashMessage getContents() {
		return contents;
	}

	public KitCashException getError() {
		return error;
	}

	public String getReceiver() {
		return receiver;
	}

	/**
	 * Opens a new socket for each call, writes this wrapper, blocks until one reply wrapper is
	 * read, then closes the socket and its streams. Any IOException from connect, write or read
	 * propagates to the caller.
	 */
	public KitCashMessageWrapper getResponse(String protocolHost, int protocolPort) throws IOException {
		Socket sckt = null;
		System.out.println("Attempting to open socket on host "+protocolHost+" and port "+String.valueOf(protocolPort));
		sckt = new Socket(protocolHost , protocolPort);
		OutputStream os = sckt.getOutputStream();
		InputStream is = sckt.getInputStream();
		System.out.println("Writing message: "+this.toString());
		writeMessage(os);
		KitCashMessageWrapper response = null;
		response = readMessage(is);
		System.out.println("Response read: "+response.toString());
		if (sckt != null) sckt.close();
		if (os != null) os.close();
		if (is != null) is.close();
		return response;
	} 

	public String getSenderID() {
		return senderID;
	}

	/**
	 * Parses the body with StringTokenizer's default whitespace delimiters, so each CRLF line
	 * becomes one token and values must not contain blanks. Unknown keys are skipped. Tokens
	 * without '=' or starting with '=' leave the key empty and are also skipped. A repeated key
	 * overwrites the earlier value.
	 */
	public static KitCashMessageWrapper readMessage(InputStream is) throws IOException {
		TimeOutInputStream tois = new TimeOutInputStream(is, 1024);
		MimeInputStream mis = new MimeInputStream(tois);
		mis.readMime();
		byte[] bmessage = mis.getMessage();
		StringTokenizer st = new StringTokenizer(new String(bmessage));
		String senderIDString = "";
		String receiverString = "";
		int amountInt = 0 ;
		KitCashException errorExc = null;
		KitCashMessage contentsObj = null;
		// Each token is a key=value pair
		while (st.hasMoreTokens()) {
			String aToken = st.nextToken();
			String sender = "", receiver = "";
			// For the token "amount=150", i is 6, the key is "amount" and the value is "150".
			int i = aToken.indexOf('=');
			if (i > 0) {
				sender = aToken.substring(0, i);
				receiver = aToken.substring(i+1);
			}
			if (sender.equals("senderID")) 
				senderIDString = receiver;
			else if (sender.equals("receiver"))
				receiverString = receiver;
			else if (sender.equals("amount"))
				amountInt = Integer.parseInt(receiver);
			else if (sender.equals("error"))
				errorExc = new KitCashException(Short.parseShort(receiver));
			else if (sender.equals("msg"))
			{
				try {
					contentsObj = new KitCashMessage(receiver.getBytes());
				} catch (KitCashException kce) {
					// A msg value that KitCashMessage rejects turns into an IOException carrying
					// the driver text for "e10".
					throw new IOException(KitCashDriver.text("e10"));
				}
			}
		}

		// An error key wins: the result carries only the error and drops any msg or amount that
		// was read.
		if (errorExc != null) {
			KitCashMessageWrapper result = new KitCashMessageWrapper(receiverString, senderIDString, errorExc);
			return result;
		} 
		KitCashMessageWrapper result = new KitCashMessageWrapper(receiverString, senderIDString, contentsObj, amountInt);
		return result;
	}

	public void setAmount(int newValueInt) {
		amount = newValueInt;
	}

	public String toString() {
		String toStringStr = "";
		String contentsStr ;
		if (contents != null)
		    contentsStr = contents.toString();
		else
		    contentsStr = error.getMessage();
		// Formats as receiver/senderID/'contents', for example "shop/42/'...'".
		toStringStr = receiver+"/"+senderID+"/'"+contentsStr+"'";
		return toStringStr;
	}

	/**
	 * Writes lines in a fixed order: receiver, senderID, then msg and error if each is set, then
	 * amount if it is nonzero.
	 */
	public void writeMessage(OutputStream os) throws IOException {
		String body = "";
		body += "receiver="+receiver+"\r\n";
		body += "senderID="+senderID+"\r\n"; 
		if (contents != null)
			body += "msg="+new String(contents.getMessage())+"\r\n";
		if (error != null)
			body += "error="+Short.toString(error.getID())+"\r\n";
		if (amount != 0)
			body += "amount="+amount+"\r\n";

		DataOutputStream dos = new DataOutputStream(os);
		MimeOutputStream mos = new MimeOutputStream(dos);
		mos.setContentType("application/KitCashMessage");
		// Length is taken in chars. Because the body is encoded as ISO-8859-1, one byte per char,
		// it equals the byte count sent.
		mos.setLength(body.length());
		mos.setMessage(body.getBytes("8859_1"));
		mos.writeMime();
		// Flushing after writeMime pushes the request out before getResponse starts blocking on
		// the read.
		os.flush();
	}
}
