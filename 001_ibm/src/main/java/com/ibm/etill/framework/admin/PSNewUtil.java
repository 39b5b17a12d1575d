package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.clientapi.Base64utils;

import java.io.UnsupportedEncodingException;

/**
*
* PSNewUtil.java
*
* Provides utility methods for encrypting and decrypting text for server use.
*
*/
public final class PSNewUtil
{
   private static final String COPYRIGHT =
   " Licensed Materials - Property of IBM "
   + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
   + " US Government Users Restricted Rights - "
   + "Use, duplication or  disclosure restricted by GSA ADP Schedule "
   + "Contract with IBM Corp.";


   private static String ISO8859_1 = "ISO8859_1";

   private int[] root_3des_encrypt_key;
   private int[] root_3des_decrypt_key;

 
   /**
    ***************************************************************
    * Constructor that derives the 3DES keys from a password.
    *
    * @param String password The password the keys are derived from.
    ***************************************************************
    */
   public PSNewUtil(String password) 
   {
      // Get the bytes of the password.
      byte[] passwordBytes = Util.passwordBytes(password);

      // The salt is fixed.
      // Each element in the byte[] is set to an int less than 128.
      byte[] salt = new byte[64];

      // Since i stays below 64, i % 128 is just i, so the salt is the bytes 0, 1, ..., 63. Data
      // encrypted earlier can only be decrypted if these values and the fixed key parameters stay
      // the same. PSUtil.initializeClass builds the same salt.
      for(int i=0; i<64; i++)
      {
         salt[i] = (byte)(i % 128);
      }

      // Fixed values for the 
      // following parameters in the Util.passwordBasedKey: 
      //  algorithm = 24, output bits = 0, iterationCount = 20.
      //
      //  Configurable values:  
      //  password bytes = uses the password to make the bytes.
      //  salt bytes = uses the fixed byte array, salt, as filled by above.
      //
      byte[] pbeKey = Util.passwordBasedKey(24, 0, 20, passwordBytes, salt);

      // set the 3des encryption key
      root_3des_encrypt_key = Util.makeKey(true, pbeKey, 0, 8);

      // set the 3des decyrption key
      root_3des_decrypt_key = Util.makeKey(false, pbeKey, 0, 8);
   }


   /***************************************************************
    * encrypt method
    * Accepts a clear text String and returns an encrypted String.
    *
    * @param String cleartext Text to be encrypted.
    * @return String Encrypted text.
    ***************************************************************
    */
   public String encrypt(String cleartext) throws Exception
   {
      // Only the encoding failure is rewrapped. A null cleartext throws NullPointerException, and
      // errors from the cipher propagate unchanged.
      try
      {
         // Turn String into bytes.
         byte[] clearBytes = cleartext.getBytes(ISO8859_1);
          
         // Pad it to a multiple of 8 bytes.
         int pad = 8 - (clearBytes.length % 8);
         // pad is always 1 to 8 and never 0, so decrypt can always read a pad count from the last
         // byte. For example, 13 bytes get pad 3 and become 16 bytes. A 16-byte input gets a whole
         // extra block of eight 8s.
         byte[] padClearBytes = new byte[clearBytes.length + pad];

         System.arraycopy(clearBytes, 0, padClearBytes, 0, clearBytes.length);
         
         // Actually seed the pad array with the pad.
         for (int i=0; i<pad; i++)
         {
            // Every pad byte holds the pad count. decrypt checks all of them, not just the last
            // one.
            padClearBytes[clearBytes.length+i]  = (byte)pad;
         }

         // Encrypt 'em.
         byte[] encBytes = encryptBytes(padClearBytes);
         // Convert the encrypted bytes to a printable Base64 String.
         byte[] enc2Bytes = Base64utils.base64encode(encBytes);
   
         // Base64 output is plain ASCII, so ISO8859_1 maps each byte to one char.
         String enctext = new String(enc2Bytes, ISO8859_1);
         return enctext;
         
      }  catch (UnsupportedEncodingException uee) {
         throw (new RuntimeException(ISO8859_1 + " is not supported"));
      }
   }

   
   
   /***************************************************************
    * encryptBytes method
    * 3DES encryption of an array of bytes.  We are fixing the iv array.
    *
    * @param byte[] clearBytes Bytes to be encrypted.
    * @return byte[] Encrypted bytes.
    ***************************************************************
    */
   private byte[] encryptBytes(byte[] clearBytes) {
      // The iv is the bytes 0 to 7 and must be the same as in decryptBytes. So the same password
      // and clear text always give the same encrypted text.
      byte[] iv = new byte[8];
      for(int i=0; i<8; i++) {
         iv[i] = (byte)(i % 128);
      }

      // Perform the actual encryption.
      Util.tripleDesCbc(true, root_3des_encrypt_key, iv,
                    clearBytes, 0, clearBytes.length,
                    clearBytes, 0);
      // Encryption works in place: the argument array is overwritten and returned. encrypt passes
      // its own padded copy.
      return clearBytes; 
   }

   
   
   /***************************************************************
    * decrypt method
    * Accepts a String of encrypted text and returns the original 
    * clear text String.
    *
    * @param String enctext Encrypted text.
    * @return String Clear text.
    ***************************************************************
    */
   public String decrypt(String enctext) throws Exception
   {
      // Every failure to undo the padding is reported with the same wrong-password message.
      try
      {
         // Turn the String into bytes
         byte[] enc2Bytes = enctext.getBytes(ISO8859_1);

         byte[] encBytes = Base64utils.base64decode(enc2Bytes);

         // Decrypt the bytes.
         byte[] clearBytes = decryptBytes(encBytes);

         // Remove padding.
         int pad = (int)clearBytes[clearBytes.length-1];
         // Bytes are signed, so a decrypted last byte of 128 or more reads as negative and is
         // rejected here. It is rejected along with 0 and anything above 8.
         if (pad < 1 || pad > 8) 
         {
            throw new Exception("Could not decrypt text with the specified password");
         }
         
         // Check each byte in the clear array that 
         // corresponds to a pad byte, to make sure
         // it matches the pad count.
         for (int i=0; i<pad; i++)
         {
            // Each of the last pad bytes must equal the count, as written by encrypt.
            if (clearBytes[clearBytes.length-i-1] != pad)
            { 
               throw new Exception("Could not decrypt text with the specified password");
            }
         }

         // For 16 decrypted bytes with pad 3, the text is the first 13 bytes.
         String text = new String(clearBytes, 0, clearBytes.length-pad, ISO8859_1);

         return text;
         
      }  catch (UnsupportedEncodingException uee)  {
         throw (new RuntimeException(ISO8859_1 + " is not supported"));
      } catch (IndexOutOfBoundsException ioobe) {
         // An empty decoded array makes clearBytes.length-1 equal -1, and that index error ends up
         // here.
         throw new Exception("Could not decrypt text with the specified password");
      }
   }

   
   
   /***************************************************************
    * decryptBytes method
    * 3DES decryption of an array of bytes.  We are fixing the iv array.
    *
    * @param byte[] encBytes Bytes to be decrypted.
    * @return byte[] Decrypted bytes.
    ***************************************************************
    */    
   private byte[] decryptBytes(byte[] encBytes) {
      // Must match the iv in encryptBytes, or the first block decrypts wrongly.
      byte[] iv = new byte[8];

      for(int i=0; i<8; i++) 
      {
         iv[i] = (byte)(i % 128);
      }

      // Perform the actual decryption.
      Util.tripleDesCbc(false, root_3des_decrypt_key, iv,
                    encBytes, 0, encBytes.length,
                    encBytes, 0);

      // Decryption overwrites the decoded array in place.
      return encBytes; 
   }
}
