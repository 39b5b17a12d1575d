package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.Util;
import com.ibm.etill.framework.clientapi.Base64utils;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * This class is a utility for the Paymentech cassette.
 */

public final class PaymentechPSUtil {
	private static String Copyright() {
		return (" Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Ltd 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Examplesoft Ltd.");
	}

	// Encode/decode strings
	private static String ISO8859_1 = "ISO8859_1";

	/**
	 * Encrypt a string with DES algorithm
	 * 
	 * @param value fields to be encrypted
	 * @param length fields length
	 * @param encrypt_key the key in encrypting
	 * @return the encrypted fields
	 * @exception ETillAbortOperation when encryption has failed
	 */

	public static String encrypt(String value, int length, int encrypt_key[]) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPSUtil.encrypt");

		byte work_buff[] = null;

		try {
			// Pad the value with blanks
			String value1 = stringPadding(value, length);

			work_buff = value1.getBytes(ISO8859_1);

			// Encrypt the string

			byte[] iv = new byte[8];

			// fill the 8 bytes iv in some way

			for (int i = 0; i < 8; i++) {
				iv[i] = (byte) (i % 128);
			}

			desCipher(true, encrypt_key, iv, work_buff, 0, work_buff.length, work_buff, 0);
		}

		catch (Exception e) {
			Vector inserts = new Vector();
			inserts.addElement("encrypt");
			ErrorLog.log("Paymentech", "9005", inserts);
			throw new ETillAbortOperation((short) 56, (short) 1008);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPSUtil.encrypt");

		// Convert from byte to string;
		String base64CardholderData = new String();
		try {
			base64CardholderData = new String(Base64utils.base64encode(work_buff), ISO8859_1);
		} catch (UnsupportedEncodingException uee) {
			throw new ETillCassetteException("'ISO8859_1' encoding is not supported.");
		}
		return (base64CardholderData);
	}

	/**
	 * Encrypt a string with DES algorithm
	 * 
	 * @param value fields to be encrypted
	 * @param length fields length
	 * @param encrypt_key the key in encrypting
	 * @param frameworkCryptoLevel Framework crypto level (strong or weak)
	 * @return the encrypted fields
	 * @exception ETillAbortOperation when encryption has failed
	 */

	public static String encrypt(String value, int length, int encrypt_key[], String frameworkCryptoLevel)
		throws ETillAbortOperation {

		String encryptedString = null;

		if (frameworkCryptoLevel.equals("strong")) {

			encryptedString = encrypt(value, length, encrypt_key);
		}

		else {

			// Pad the value with blanks
			String value1 = stringPadding(value, length);
			byte work_buff[];
			try {
				work_buff = value1.getBytes(ISO8859_1);
				encryptedString = new String(Base64utils.base64encode(work_buff), ISO8859_1);
			} catch (UnsupportedEncodingException uee) {
				throw new ETillCassetteException("'ISO8859_1' encoding is not supported.");
			}
		}
		return (encryptedString);
	}

	/**
	 * Decrypt a string with DES algorithm
	 * 
	 * @param value fields to be decrypted
	 * @param decrypt_key the key in decrypting
	 * @param isCryptoStrong Strong (true) or weak (false) crypto mode
	 * @return the decrypted fields
	 * @exception ETillAbortOperation when decryption has failed
	 */

	public static String decrypt(String value, int decrypt_key[], boolean isCryptoStrong) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPSUtil.decrypt");

		byte work_buff[] = null;

		try {
			// Convert from string to byte[];

			work_buff = Base64utils.base64decode(value.getBytes(ISO8859_1));

			// Decrypt the string
			// fill the 8 bytes iv in some way
			if (isCryptoStrong) {
				byte[] iv = new byte[8];
				for (int i = 0; i < 8; i++) {
					iv[i] = (byte) (i % 128);
				}
				desCipher(false, decrypt_key, iv, work_buff, 0, work_buff.length, work_buff, 0);
			}
			
		}

		catch (Exception e) {
			Vector inserts = new Vector();
			inserts.addElement("decrypt");
			ErrorLog.log("Paymentech", "9005", inserts);
			throw new ETillAbortOperation((short) 56, (short) 1008);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPSUtil.decrypt");

		// Convert from byte to string;
		String str = null;
		try {
			str = new String(work_buff, ISO8859_1);
		} catch (UnsupportedEncodingException uee) {
			throw new ETillCassetteException("'ISO8859_1' encoding is not supported.");
		}
		return (str);
	}

	/**
	 * Encrypt a byte array with DES algorithm
	 * 
	 * @param value fields to be encrypted
	 * @param encrypt_key the key in encrypting
	 * @return the encrypted fields
	 * @exception ETillAbortOperation when encryption has failed
	 */

	public static byte[] encrypt(byte[] value, int encrypt_key[]) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPSUtil.encrypt(byte[],int[])");

		byte work_buff[] = null;
		byte encoded[] = null;
		try {
			// Setup the buffer holding the data to encrypt
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Compute the padding
			byte paddedValue[] = byteArrayPadding(value, value.length);

			// Write the length of padding as a long
			long lengthOfPadding = paddedValue.length - value.length;
			dos.writeLong(lengthOfPadding);

			// Write the data
			dos.write(paddedValue, 0, paddedValue.length);

			// Now encrypt all of the data as bits not string characters

			work_buff = new byte[paddedValue.length + 8];
			byte dataToSend[] = baos.toByteArray();

			// Encrypt the string

			byte[] iv = new byte[8];

			// fill the 8 bytes iv in some way

			for (int i = 0; i < 8; i++) {
				iv[i] = (byte) (i % 128);
			}

			desCipher(true, encrypt_key, iv, dataToSend, 0, dataToSend.length, work_buff, 0);

			// Base64 encode the encrypted bytes
			encoded = Base64utils.base64encode(work_buff);
		}

		catch (Exception e) {
			ErrorLog.printStackTrace(e);
			Vector inserts = new Vector();
			inserts.addElement("encrypt");
			ErrorLog.log("Paymentech", "9005", inserts);
			throw new ETillAbortOperation((short) 56, (short) 1008);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPSUtil.encrypt(byte[],int[])");

		return encoded; //base64 encoded already

	}

	/**
	 * Decrypt a byte array with DES algorithm
	 * 
	 * @param value fields to be decrypted
	 * @param decrypt_key the key in decrypting
	 * @param isCryptoStrong Strong (true) or weak (false) crypto mode
	 * @return the decrypted fields
	 * @exception ETillAbortOperation when decryption has failed
	 */

	public static byte[] decrypt(byte[] value, int decrypt_key[], boolean isCryptoStrong) throws ETillAbortOperation {

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPSUtil.decrypt(byte[],int[])");

		byte stripped[] = null;

		try {
			byte decoded[] = null;

			decoded = Base64utils.base64decode(value);

			// Decrypt the string
			// fill the 8 bytes iv in some way
			if (isCryptoStrong) {
				byte[] iv = new byte[8];
				for (int i = 0; i < 8; i++) {
					iv[i] = (byte) (i % 128);
				}
				desCipher(false, decrypt_key, iv, decoded, 0, decoded.length, decoded, 0);
			}

			// Extract the length of the encryption padding
			ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
			DataInputStream dis = new DataInputStream(bais);
			long lengthOfPadding = dis.readLong();

			// Move the bytes in the stream minus the length of the padding
			byte unconvertedPacket[] = new byte[decoded.length - 8]; //minus -8- because we first stuffed in 8 bytes of padded length

			dis.read(unconvertedPacket);

			// Remove the padding
			int actualDataLength = unconvertedPacket.length - (int) lengthOfPadding;
			stripped = new byte[actualDataLength];
			for (int i = 0; i < actualDataLength; i++) {
				stripped[i] = unconvertedPacket[i];
			}
		}

		catch (Exception e) {
			ErrorLog.printStackTrace(e);
			Vector inserts = new Vector();
			inserts.addElement("decrypt");
			ErrorLog.log("Paymentech", "9005", inserts);
			throw new ETillAbortOperation((short) 56, (short) 1008);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPSUtil.decrypt(byte[],int[])");

		return stripped;
	}

	/**
	 * Pad a byte array to the next length where length is a multiple of 8
	 */

	private static byte[] byteArrayPadding(byte[] value, int length) {
		int remainder = length % 8;
		int numberOfBytesToPad = 0;
		if (remainder != 0) {
			numberOfBytesToPad = 8 - remainder;

			// Compute the final length
			int finalLength = length + numberOfBytesToPad;

			// The final padded value to be returned
			byte[] paddedByteArray = new byte[finalLength];

			// First fill from the value
			byte space = 0x20;
			for (int i = 0; i < length; i++) {
				paddedByteArray[i] = value[i];
			}

			// Now fill with spaces to the final length
			for (int i = length; i < finalLength; i++) {
				paddedByteArray[i] = space;
			}

			// Return the padded value
			return paddedByteArray;
		}
		return value;
	}

	/**
	 * Pad a string with blank spaces
	 */

	private static String stringPadding(String s, int length) {
		s = s.trim();
		for (int i = s.length(); i < length; i++)
			s = s + " ";
		if (s.length() > length)
			s = s.substring(0, length);
		return s;
	}

	private static long msbf(byte data[], int offset, int length) {
		long value = 0;
		do {
			long t = data[offset++] & 0xff;
			value |= t << 8 * --length;
		} while (length > 0);

		return value;
	}

	private static void msbf(int value, byte data[], int offset, int length) {
		do {
			data[offset++] = (byte) (value >>> 8 * --length);
		} while (length > 0);
	}

	private static void msbf(long value, byte data[], int offset, int length) {
		do {
			data[offset++] = (byte) (value >>> 8 * --length);
		} while (length > 0);
	}

	private static int lsbf(byte a[], int offset, int length) {
		int l = 0;
		int i = 0;
		do {
			l |= (a[offset + i] & 0xff) << 8 * i;
		} while (++i < length);

		return l;
	}

	private static int lsbf(byte a[], int offset) {
		return (a[offset] & 0xff) | ((a[offset + 1] & 0xff) << 8) | ((a[offset + 2] & 0xff) << 16) | ((a[offset + 3] & 0xff) << 24);
	}

	private static void lsbf(int value, byte data[], int offset, int length) {
		int i = 0;
		do {
			data[offset + i] = (byte) (value >>> 8 * i);
		} while (++i < length);
	}

	// The DES Cipher block: DES in CBC mode (triple DES with the framework's keys) through the
	// JDK's cipher, as the framework's PSCassetteUtil does; the packed S-box tables are not shipped.

	static void desCipher(
		boolean encrypt,
		int key[],
		byte iv[],
		byte from[],
		int offset,
		int len,
		byte to[],
		int off) {
		Util.tripleDesCbc(encrypt, key, iv, from, offset, len, to, off);
	} // desCipher

	// Extract n bits starting at bit b from a string packing 7 bits per character
	static byte getBits(String s, int b, int n) {
		int idx = b / 7;
		int shift;
		byte mask = 127;
		byte w = (byte) s.charAt(idx);
		w &= mask >>> (shift = b % 7);
		if ((shift = n - (7 - shift)) > 0)
			return (byte) (w << shift | (byte) s.charAt(idx + 1) >>> (7 - shift));
		if (shift < 0)
			return (byte) (w >>> -shift);

		return w;
	}

} // PaymentechPSUtil
