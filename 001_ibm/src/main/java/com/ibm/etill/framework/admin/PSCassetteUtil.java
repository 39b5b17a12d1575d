package com.ibm.etill.framework.admin;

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

/**
 *
 * This class encrypts data on the way into storage and decrypts data
 * on the way out.
 **/

public final class PSCassetteUtil {
	
	/**
	 * Returns copyright notice.
	 */
	private static String Copyright() {
		return " Licensed Materials - Property of Sample Vendor " +
				"(c) Copyright Sample Vendor Ltd 1997, 2001.  All Rights Reserved.   " +
				"US Government Users Restricted Rights - Use, duplication or  disclosure restricted by " +
				"GSA ADP Schedule Contract with Sample Vendor Ltd.";
	}
	
	/** 
	 * Java encoding name for ISO8859-1.
	 */
	private static String ISO8859_1 = "ISO8859_1";

	/**
	 * Encrypts a string (e.g. for use in database storage) by padding it
	 * and converting it into an encrypted Base64-encoded value.
	 *  
	 * @param value the value to encrypt
	 * @param length the length to pad out the value to
     * @param encryptionKey the DES key schedule
	 * @return the encrypted and encoded value.
	 * @throws ETillAbortOperation unrecoverable error occured.
	 */
    public static String encryptString(String value, int length, int[] encryptionKey) throws ETillAbortOperation 
	{
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("", "PSCassetteUtil.encryptString");

		// Java 8859_1 encoding is limited to the char set [ 0x00-0xff ].
		// So use bytes rather than a unicode string for bit manipulation.
		byte [] valueInBytes = (byte []) null;
		try {
			String paddedValue = stringPadding(value,length);
                        valueInBytes = paddedValue.getBytes(ISO8859_1);
			// allocate a 64-bit initialization vector
			byte [] iv = new byte[8];
			for (int i = 0; i < iv.length; i++)
				iv[i] = (byte)(i % 0x80);
		    processDes(true, encryptionKey, iv, valueInBytes, 0, valueInBytes.length, valueInBytes, 0);
		}
		catch (Exception e) {
			ErrorLog.logError("PMFramework", "0814", e);
			throw new ETillAbortOperation((short) 56, (short) 1008);
		}

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("", "PSCassetteUtil.encryptString");

		// Base64 the resulting value
		String result = new String();
                try {
                  	result = new String(Base64utils.base64encode(valueInBytes), ISO8859_1);
                }
                catch (UnsupportedEncodingException uee) {
                  throw new ETillCassetteException("'" +  ISO8859_1 + "' encoding is not supported.");
                }
		return result;
	}
   
    /**
     * Overloaded method for encrypting a string (e.g. for use in database storage).
     * The value is encrypted only when the framework crypto level is "strong";
     * otherwise the padded value is only Base64-encoded.
     *  
     * @param value the value to encrypt
     * @param length the length to pad out the value to
     * @param encryptionKey the DES key schedule
     * @param frameworkCryptoLevel the framework crypto level
     * @return the encrypted and encoded value.
     * @throws ETillAbortOperation unrecoverable error occured.
     */
    public static String encryptString(String value, int length, int[] encryptionKey,
    		String frameworkCryptoLevel) throws ETillAbortOperation 
    {
        String EncryptedString = null;
    	
    	if(frameworkCryptoLevel.equals("strong")){
	        EncryptedString = encryptString(value, length, encryptionKey);
    	} else {
    		String paddedValue = stringPadding(value,length);
	            try {
	              	byte [] valueInBytes = paddedValue.getBytes(ISO8859_1);
	            	EncryptedString = new String(Base64utils.base64encode(valueInBytes), ISO8859_1);
	            }
	            catch (UnsupportedEncodingException uee) {
	              throw new ETillCassetteException("'" +  ISO8859_1 + "' encoding is not supported.");
	            }
    	}
	    return EncryptedString;
	}

    
	/**
	 * Decrypts a string (e.g. retrieved from archive).
	 *  
	 * @param value the value to decrypt and un-encode
	 * @param decryptionKey the DES key schedule
     * @param isCryptoStrong whether the value needs to be decrypted.
	 * @return the decrypted, un-encoded value
	 * @throws ETillAbortOperation unrecoverable error occured.
	 */
	public static String decryptString(String value, int[] decryptionKey, boolean isCryptoStrong) throws ETillAbortOperation 
	{
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("", "PSCassetteUtil.decryptString");

		byte [] valueInBytes = (byte []) null;
		try {
			valueInBytes = Base64utils.base64decode(value.getBytes(ISO8859_1));
			if (isCryptoStrong){
				// allocate a 64-bit initialization vector
				byte [] iv = new byte[8];
				for (int i = 0; i < iv.length; i++)
					iv[i] = (byte)(i % 0x80);
	
				processDes(false, decryptionKey, iv, valueInBytes, 0, valueInBytes.length, valueInBytes, 0);				
			}
		}
		catch (Exception e) {
			ErrorLog.logError("PMFramework", "0815", e);
			throw new ETillAbortOperation((short) 56, (short) 1008);
		}
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("", "PSCassetteUtil.decryptString");
        String result = null;		
        try {
  		    result = new String(valueInBytes, ISO8859_1);
        }
        catch (UnsupportedEncodingException uee) {
  		  throw new ETillCassetteException("'" +  ISO8859_1 + "' encoding is not supported.");
        }
        return result;
	}
	
	/**
	 * Encrypts bytes (e.g. for use in database storage).
	 *  
	 * @param inputValue the value to encrypt
	 * @param encryptionKey the DES key schedule
	 * @return the encrypted value.
	 * @throws ETillAbortOperation unrecoverable error occured.
	 */
	public static byte[] encryptBytes(byte [] inputValue, int[] encryptionKey) throws ETillAbortOperation 
	{
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("", "PSCassetteUtil.encryptBytes(byte[],int[])");
        
        byte[] encodedValue = (byte[]) null;
        try {
            // Write padded inputValue to a ByteArrayOutputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            byte [] paddedValue = byteArrayPadding(inputValue, inputValue.length);
            dos.writeLong(paddedValue.length - inputValue.length);	// number of padding bytes at the end.
            dos.write(paddedValue, 0, paddedValue.length);

            // Encrypt with DES
            byte [] outputValue = new byte[paddedValue.length+8];;
            byte [] bytesToEncrypt = baos.toByteArray(); 
                
            // allocate a 64-bit initialization vector
            byte [] iv = new byte[8];
            
            for (int i = 0; i < iv.length; i++)
                iv[i] = (byte)(i % 0x80);
            processDes(true, encryptionKey, iv, bytesToEncrypt, 0, bytesToEncrypt.length, outputValue, 0);
            encodedValue = Base64utils.base64encode(outputValue);
        }
        catch (Exception e) {
            ErrorLog.logError("PMFramework", "0814", e);
            throw new ETillAbortOperation((short) 56, (short) 1008);
        }
        
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("", "PSCassetteUtil.encryptBytes(byte[],int[])");

        return encodedValue;
    }

	/**
	 * Decrypts bytes (e.g. retrieved from database).
	 *  
	 * @param inputValue the value to decrypt 
	 * @param decryptionKey the DES key schedule
     * @param isCryptoStrong whether decryption needs to take place.
	 * @return the decrypted value, stripped of the padding
	 * @throws ETillAbortOperation unrecoverable error occured.
	 */
	public static byte[]decryptBytes(byte[] inputValue, int[] decryptionKey, boolean isCryptoStrong) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("", "PSCassetteUtil.decryptBytes(byte[],int[])");    
        
        byte[] result = (byte[]) null;
        
        try {
            byte[] decodedValue = Base64utils.base64decode(inputValue);
            if (isCryptoStrong){
                // allocate a 64-bit initialization vector
                byte[] iv = new byte[8];
                for (int i = 0; i < iv.length; i++)
                    iv[i] = (byte) (i % 0x80);
    
                processDes(false, decryptionKey, iv, decodedValue, 0, decodedValue.length, decodedValue, 0);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(decodedValue);
            DataInputStream dis = new DataInputStream(bais);
            
            // Read the pad length
            long lengthOfPadding = dis.readLong();
            
            // Read the rest into an array of bytes
            byte[] data = new byte[decodedValue.length - 8];
            dis.read(data);
            
            // Take out the bytes before the pad
            int actualDataLength = data.length - (int) lengthOfPadding;
            result = new byte[actualDataLength];
            for (int i = 0; i < actualDataLength; i++)
                result[i] = data[i];
        }
        catch (Exception e) {
            ErrorLog.logError("PMFramework", "0815", e);
            throw new ETillAbortOperation((short) 56, (short) 1008);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("", "PSCassetteUtil.decryptBytes(byte[],int[])");

        return result;
    }

	/**
	 * Pads the byte[] up to the next 8 byte boundary.
	 *  
     * @param value the value to pad out with spaces to a boundary when encoded
	 */
	private static byte[] byteArrayPadding(byte[] value, int length)
	{
        // Audit for segmentation based on block size 8
        int leftOver = length % 8; 
        if (leftOver != 0) {
            // pad the value out until the modulus is zero
            int numberOfBytesToPad = 8 - leftOver;
            int finalPadedLength = length + numberOfBytesToPad;

            byte [] paddedByteArray = new byte[finalPadedLength]; 
            // Space in ASCII
            byte spaceInNonUniCode = 32; 

            for (int i = 0; i < length; i++) 
                paddedByteArray[i] = value[i]; 
            for (int i = length; i < finalPadedLength; i++) 
                paddedByteArray[i] = spaceInNonUniCode; 

            return paddedByteArray; 
        } else // no padding necessary.
            return value;
	}
	/**
	 * Pads the string up to 'length'.
	 *  
     * @param s the string to pad out with spaces to 'length'
	 */
	private static String stringPadding(String s, int length)
	{
		s = s.trim();
		for (int i = s.length(); i < length; i++)
			s = s + ' ';
		if (s.length() > length)
			s = s.substring(0,length);
    
		return s;
	}

	// Reads a big-endian unsigned integer specified over 'count' bytes
   	private static long readMsbf(byte []data, int at, int count) {
      	long result = 0;
      	do {
        	long b = data[at++] & 0xff;
        	--count;
        	result |= b << (count * 8); 
      	} while (count > 0);
      	return result;
    }
    
    // Writes 'value' as a big-endian unsigned integer specified over 'count' bytes
    private static void writeMsbf(int value, byte [] data, int at, int count) {
      	do {
        	--count;
        	data[at++] = (byte)(value >>> (count * 8));
      	} while (count > 0);
    }
    
    // Writes 'value' as a big-endian unsigned integer specified over 'count' bytes
    private static void writeMsbf(long value, byte [] data, int at, int count) {
      	do {
        	--count;
        	data[at++] = (byte)(value >>> (count * 8));
      	} while (count > 0);
    }
    
	// Reads a little-endian unsigned integer specified over 'count' bytes
    private static int readLsbf(byte [] data, int at, int count) {
		int result = 0;
		int i = 0;
		do {
			result |= (data[at+i] & 0xff) << (i*8);
		} while (++i < count);
		return result;
	}
		
	private static int readLsbf(byte[] data, int at) {
		return (data[at]&0xff)|((data[at+1]&0xff)<<8)|((data[at+2]&0xff)<<16)|((data[at+3]&0xff)<<24);
	}
    
    /* Writes 'value' as a little-endian unsigned integer specified over 'count' bytes */
    private static void writeLsbf(int value, byte[] data, int at,int count)
    {
    	int i = 0;
    	do
    	{
    		data[at+i] = (byte)(value>>>(i*8));
     	} while (++i < count);
    }
    
	// Does DES in CBC mode (triple DES with the framework's keys) through the JDK's cipher,
	// chained through the initial value
	static void processDes(boolean encryptNotDecrypt, 
	                       int [] keyBits, 
	                       byte [] initialValue, 
	                       byte [] src, 
	                       int srcOffset, 
	                       int length, 
	                       byte [] dst, 
	                       int dstOffset)
	{
		Util.tripleDesCbc(encryptNotDecrypt, keyBits, initialValue, src, srcOffset, length, dst, dstOffset);
    }

	/*
		Returns bitCount bits from the bit stream packed 7 bits per character,
		starting at bit position startAt in data.
    */
   	static byte getBits(String data, int startAt, int bitCount) {
      	int index = startAt / 7;
      	byte result = (byte)data.charAt(index);
      	int pos = startAt % 7;
      	result &= 127 >>> pos;
      	if ((pos = bitCount - (7 - pos)) > 0)  
        	return (byte)(result<<pos|(byte)data.charAt(index+1)>>>(7-pos));
      	else if (pos < 0)
        	return (byte)(result>>>-pos);
      	return result;
    }
}
