package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.ETillFrameworkException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
*
*PSUtil.java
*
*PaySystems can use these utility methods to help with some of the
*requirements of the payment API.
*
*/
public final class PSUtil
{
   private static final String COPYRIGHT =
   " Licensed Materials - Property of IBM "
   + "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "
   + " US Government Users Restricted Rights - "
   + "Use, duplication or  disclosure restricted by GSA ADP Schedule "
   + "Contract with IBM Corp.";

   /**
    * Stays "strong" until initializeClass replaces it with Util.cryptoLevel.
    */
   private static String frameworkCryptoLevel="strong";
   /*
    * Encoding used to convert between Strings and bytes.
    */
   private static String ISO8859_1 = "ISO8859_1";

   /**
    ***************************************************************
    * validateKey method
    *
    * Accepts a KeyAdmin object and returns true if the stored digests
    * still match the keys.
    *
    * @param KeyAdmin
    * @return boolean
    * @exception <code>com.ibm.etill.framework.payapi.ETillAbortOperation</code>
    *            from any exception
    *
    ***************************************************************
    */
   public static boolean validateKey(KeyAdmin keyAdmin) 
      throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "Util.validateKey");
      }
      try
      {
         // 20-byte digests of each key.
         byte[] fstKeyHash = new byte[20];
         byte[] sdKeyHash  = new byte[20];

         // Convert the int arrays into their byte form.
         byte[] fstKeyIntFormat = fromIntToByte(keyAdmin.getFirstKey());
         byte[] sdKeyIntFormat  = fromIntToByte(keyAdmin.getSecondKey());
         
         // The digest covers the "n&n&...&" text from fromIntToByte(int[]). Changing that format
         // makes every stored hash fail to match.
         Util.sha1(null, fstKeyIntFormat, 0, fstKeyIntFormat.length, fstKeyHash, 0);
         Util.sha1(null, sdKeyIntFormat, 0, sdKeyIntFormat.length, sdKeyHash, 0);
         // A stored hash that is null or shorter than 20 bytes throws here. It is reported below
         // as abort 634 rather than returned as false.
         byte[] preFirstKeyHash = keyAdmin.getFirstKeyHash();
         byte[] preSecondKeyHash = keyAdmin.getSecondKeyHash();
         
         // Returns false on the first differing byte. The exit trace is only written when both
         // keys match.
         for (int i=0; i<fstKeyHash.length; i++)
         {
            if (fstKeyHash[i] != preFirstKeyHash[i])
            {
               return false;
            }
         }
         
         for (int i=0; i<sdKeyHash.length; i++)
         {
            if (sdKeyHash[i] != preSecondKeyHash[i])
            {
               return false;
            }
         }
      }  catch (Exception e)  {
         // Any exception, including a null keyAdmin, becomes an ETillAbortOperation.
         ErrorLog.printStackTrace(e);
   
         Vector inserts = new Vector();
         inserts.addElement("validateKey");
         ErrorLog.log("PMFramework", "0812", inserts);
   
         throw new ETillAbortOperation((short)56, (short)634);
      }
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "Util.validateKey");
      }
      return true;
   }
   
   /**
    ***************************************************************
    * generateKeyAdmin method
    *
    * This is a static method that generates a DES or 3DES key and
    * creates a KeyAdmin object to hold the keys.
    *
    * @return KeyAdmin
    * @exception <code>com.ibm.etill.framework.payapi.ETillAbortOperation</code>
    *            from any exception
    *
    ***************************************************************
    */
   public static KeyAdmin generateKeyAdmin(String componentName, String keyType)
      throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "Util.generateKeyAdmin");
      }

      KeyAdmin keyAdmin = new KeyAdmin();

      keyAdmin.setComponentName(componentName);
      keyAdmin.setKeyType(keyType);

      try
      {
         // The comparison is case-sensitive. A null keyType throws NullPointerException, which the
         // catch turns into abort 635.
         if (keyType.equals("DES"))
         {
            // DES uses 8 random bytes. The 3DES branch uses 24, which is three 8-byte keys.
            byte[] des_raw_key = new byte[8];

            // Fill des_raw_key with random data.
            Util.trng(des_raw_key, 0, des_raw_key.length);

            // Encryption key.
            keyAdmin.setFirstKey(Util.makeKey(true, des_raw_key, 0, 8));
            // Decryption key.
            keyAdmin.setSecondKey(Util.makeKey(false, des_raw_key, 0, 8));
         }
         else if (keyType.equals("3DES"))
         {
            byte[] des_raw_key = new byte[24];

            // Fill des_raw_key with random data.
            Util.trng(des_raw_key, 0, des_raw_key.length);

            // Encryption key.
            keyAdmin.setFirstKey(Util.makeKey(true, des_raw_key, 0, 24));
            // Decryption key.
            keyAdmin.setSecondKey(Util.makeKey(false, des_raw_key, 0, 24));
         } // end of 3des key creation
         else // bad keyType
         {
            // Unknown key types log 0811 and abort with 633. The catch below rethrows this
            // unchanged, so it is not turned into 635.
            ErrorLog.logError("PMFramework", "0811", null);
            throw new ETillAbortOperation((short)56, (short)633);
         }
         
         // 20-byte digests of each key.
         byte[] fstKeyHash = new byte[20];
         byte[] sdKeyHash  = new byte[20];

         // Convert the int arrays into their byte form.
         byte[] fstKeyIntFormat = fromIntToByte(keyAdmin.getFirstKey());
         byte[] sdKeyIntFormat  = fromIntToByte(keyAdmin.getSecondKey());
         
         // The hashes use the same unpadded text form that validateKey hashes. Both places must
         // stay in step.
         Util.sha1(null, fstKeyIntFormat, 0, fstKeyIntFormat.length, fstKeyHash, 0);
         Util.sha1(null, sdKeyIntFormat, 0, sdKeyIntFormat.length, sdKeyHash, 0);
         
         keyAdmin.setFirstKeyHash(fstKeyHash);
         keyAdmin.setSecondKeyHash(sdKeyHash);
         
      }  catch (ETillAbortOperation e) {
         throw e;
      }  catch (Exception e) {
         ErrorLog.printStackTrace(e);
   
         Vector inserts = new Vector();
         inserts.addElement("generateKey");
         ErrorLog.log("PMFramework", "0812", inserts);
   
         throw new ETillAbortOperation((short)56, (short)635);
      }
      // The creation time is only set when key generation succeeded.
      keyAdmin.setTimeCreated(KeyAdmin.getTimestamp(System.currentTimeMillis()));
   
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "Util.generateKeyAdmin");
      }
      return keyAdmin;
   }

   
   /**
    ***************************************************************
    * fromDbFormat method
    * This is a static method that  accepts encrypted byte array in String format and returns an eTill 
    * specific key array format.
    *
    * @param byte[] une byte array formated as a String.
    * @return int[] un integer array containing data.
    * @exception <code>com.ibm.etill.framework.payapi.ETillAbortOperation</code>
    *            from any exception
    ***************************************************************
    */
   static int[] fromDbFormat(byte[] keyIn) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "Util.fromDbFormat");
      }
      
      int[] keyOutInt;
      try
      {
         // Uses the static root key that only initializeClass sets, so that method must run first.
         // The caller's keyIn array is overwritten in place.
         byte[] keyOut = decryptBytes(keyIn);
         // Trailing space padding after the last '&' is ignored by the parse.
         keyOutInt = fromByteToInt(keyOut);
        
      }  catch (Exception e)  {
         ErrorLog.printStackTrace(e);
      
         Vector inserts = new Vector();
         inserts.addElement("decrypt");
         ErrorLog.log("PMFramework", "0810", inserts);
      
         throw new ETillAbortOperation((short)56, (short)632);
      }
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "Util.fromDbFormat");
      }
      return keyOutInt;
   }

   /**
    ***************************************************************
    * decryptBytes method
    * 3DES decryption of an array of bytes.  We are fixing the iv array.
    *
    * @param byte[] encBytes Bytes to be decrypted.
    * @return byte[] Decrypted bytes.
    ***************************************************************
    */
   private static byte[] decryptBytes(byte[] encBytes) {
      // Same iv as encryptBytes. Anything written by toDbFormat needs it to decrypt.
      byte[] iv = new byte[8];
      for(int i=0; i<8; i++) {
         iv[i] = (byte)(i % 128);
      }

      // Perform the actual decryption.
      Util.tripleDesCbc(false, root_3des_decrypt_key, iv,
                    encBytes, 0, encBytes.length,
                    encBytes, 0);
      return encBytes; 
   }

   /*
    * This method will accepts a clear byte array and return an object of type int[].
    *
    * @param keyIn A reverse tokenized byte array.
    * @return int[].
    */
   private static int[] fromByteToInt(byte[] keyIn)
   {
      // Convert the reverse tokenized byte array back into a readable ascii string.
      String keyString = null;
      try
      {
         keyString = new String(keyIn, ISO8859_1);
      } catch (UnsupportedEncodingException uee) {
         throw new ETillFrameworkException("'" + ISO8859_1 + "' encoding is not supported.");
      }

      // Each & represents an entry.  Walk through the string counting them to allow exact
      // allocation of int[], the results.
      int size = 0;
      // The number of '&' characters equals the number of entries, because every entry, including
      // the last, is followed by one. For example, "12&-3&   " gives size 2 and values 12 and -3.
      for (int i=0; i < keyString.length(); i++)
      {
        if (keyString.charAt(i) == '&')
           size++;
      }

      // Allocate the resulting int array.
      int[] keyOut = new int[size];
      int keyIndex=0;

      // Look for the & tokens, convert the ascii strings to integer values with the
      // Integer.parseInt method, the entries into keyOut.
      for (int i=0, j=0; i < keyString.length(); i++)
      {
         if (keyString.charAt(i) == '&')
         {
            try
            {
               // Text from j up to the '&' is one entry. "&&" would parse "" and throw
               // NumberFormatException, which fromDbFormat turns into abort 632.
               keyOut[keyIndex++] = Integer.parseInt(keyString.substring(j, i));
               j = i + 1;
            }  catch (NumberFormatException nfe) {
               throw new NumberFormatException();
            }
         }
      }

      return keyOut;
   }
   
   /**
    ***************************************************************
    * toDbFormat method
    * This is a static method that  accepts an eTill specific key array format and returns 
    * encrypted byte array in String format.
    *
    * @param int[] un integer array containing data.
    * @return byte[] une byte array formated as a String.
    * @exception <code>com.ibm.etill.framework.payapi.ETillAbortOperation</code>
    *            from any exception
    ***************************************************************
    */
   static byte[] toDbFormat(int[] keyIn) throws ETillAbortOperation
   {
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionEntry("MPF", "Util.toDbFormat");
      }

      // 1056 is 132 × 8, so the padded text is already a whole number of 3DES blocks. Key text
      // longer than this is clipped by padString, and the entries past the cut are lost.
      int byteSize = 1056;
      
      byte[] keyOutReturn;
      try
      {
         byte[] keyOut = fromIntToByte(keyIn, byteSize);
         // Encrypts the fresh byte array in place.
         keyOutReturn = encryptBytes(keyOut);
        
      }  catch (Exception e)  {
         ErrorLog.printStackTrace(e);
      
         Vector inserts = new Vector();
         inserts.addElement("encrypt");
         ErrorLog.log("PMFramework", "0810", inserts);
      
         throw new ETillAbortOperation((short)56, (short)631);
      }
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "Util.toDbFormat");
      }
      return keyOutReturn;
   }
   
   /*
    * This method will accept an object of type int[] and return a clear byte array.
    *
    * @param keyIn An integer key array.
    * @return byte[].
    */
   private static byte[] fromIntToByte(int[] keyIn)
   {
      // Create a string buffer with room for the ints + & symbols.
      StringBuffer keyStringBuffer = new StringBuffer(1150);
      // Add & symbols between the entries to make it easier to get back to an
      // int[] from a byte[].  Do this within the int[] to byte[] conversion to
      // keep it a little faster and not everything needs to know how we do
      // the conversion as long as the entire process of going to reverse tokens
      // and back is in one place.

      // Convert the int array into an ascii key string.
      keyStringBuffer.append(String.valueOf(keyIn[0]));
      // An empty keyIn throws at keyIn[0] before this loop. For example, {5, -7} becomes "5&-7&".
      // The 1150 above is only a starting capacity.
      for (int i=1; i<keyIn.length; i++)
      {
         keyStringBuffer.append("&");
         keyStringBuffer.append(String.valueOf(keyIn[i]));
      }
      // Stick one on the end for easier search and parse later.
      keyStringBuffer.append("&");

      // Convert the ascii strings to byte arrays.
      byte[] result=new byte[0];
      try
      {
         // Digits, '-' and '&' are each one byte in ISO8859_1, so the byte count equals the
         // character count.
         result = keyStringBuffer.toString().getBytes(ISO8859_1);
      } catch (UnsupportedEncodingException uee) {
	   throw new ETillFrameworkException("'" + ISO8859_1 + "' encoding is not supported.");
      }
      return result;
   }

   
   /**
    ***************************************************************
    * fromIntToByte method
    * This is a private method that  accepts an eTill specific key array format and returns 
    * unencrypted byte array in String format.
    *
    * @param int[] un integer array containing data.
    * @param int define the length of byte[] (result)
    * @return byte[] une byte array formated as a String.
    ***************************************************************
    */
   private static byte[] fromIntToByte(int[] keyIn, int byteArraySize)
   {
      // Builds the same text as fromIntToByte(int[]), then pads it. Only the stored form is
      // padded; the hashed form is not.
      StringBuffer keyStringBuffer = new StringBuffer();
      
      // Add & symbols between the entries to make it easier to get back to an
      // int[] from a byte[].  Do this within the int[] to byte[] conversion to
      // keep it a little faster and not everything needs to know how we do
      // the conversion as long as the entire process of going to reverse tokens
      // and back is in one place.

      // Convert the int array into an ascii key string.
      keyStringBuffer.append(String.valueOf(keyIn[0]));
      for (int i=1; i<keyIn.length; i++)
      {
         keyStringBuffer.append("&");
         keyStringBuffer.append(String.valueOf(keyIn[i]));
      }

      // Stick one on the end for easier search and parse later.  EVEN IF YOU 
      // think byte[].length would give you the answer, remember to check for one more &
      keyStringBuffer.append("&");
      
      // Pad the String with " " to the requested size.
      String keyString = padString(keyStringBuffer.toString(), byteArraySize);

      // Convert the ascii strings to byte arrays.
      byte[] result=new byte[0];
      try
      {
         result = keyString.getBytes(ISO8859_1);
      } catch (UnsupportedEncodingException uee) {
         throw new ETillFrameworkException("'" + ISO8859_1 + "' encoding is not supported.");
      }
      return result;
   }

   
   /**
    ***************************************************************
    * padString Method
    *
    * @param String
    * @param int define the length (in byte) of byte[] (result)
    * @return String well formated.
    ***************************************************************
    */
   private static String padString(String s, int length) 
   {
      // First trim.
      s = s.trim();
      
      // The trim could have made a string smaller than the size specified
      // so..
      for (int i=s.length(); i<length; i++)
      {
         // Appends single spaces until the string reaches length. A string already at or over
         // length gets none.
         s = s + " ";
      }
      
      // Clip the string if it is longer than the requested length.
      if (s.length() > length) 
      {
         // Longer strings are cut to exactly length characters.
         s = s.substring(0, length);
      }
      return s;
   }
   /**
    ***************************************************************
    * encryptBytes method
    * 3DES encryption of an array of bytes.  We are fixing the iv array.
    *
    * @param byte[] clearBytes Bytes to be encrypted.
    * @return byte[] Encrypted bytes.
    ***************************************************************
    */
   private static byte[] encryptBytes(byte[] clearBytes) {
      // Must match the iv in decryptBytes.
      byte[] iv = new byte[8];
      for(int i=0; i<8; i++) {
         iv[i] = (byte)(i % 128);
      }

      // Perform the actual encryption.
      Util.tripleDesCbc(true, root_3des_encrypt_key, iv,
                    clearBytes, 0, clearBytes.length,
                    clearBytes, 0);
      // The argument array is overwritten with the encrypted bytes and returned.
      return clearBytes; 
   }

   /**
    ***************************************************************
    * getFrameworkCryptoLevel method
    * 
    * @return String the framework crypto level
    ***************************************************************
    */
   public static String getFrameworkCryptoLevel()
   {
      return frameworkCryptoLevel;
   }

   /**
    * These statics are shared by every caller in the process. Each call to initializeClass
    * replaces the keys.
    */
   private static byte[] salt = new byte[64];
   private static byte[] pbeKey;
   private static int[] root_3des_encrypt_key;
   private static int[] root_3des_decrypt_key;

   private static byte[] passwordBytes;
   /**
    ***************************************************************
    * initializeClass method
    * Derives the root 3DES keys from the security password.
    *
    * @param String security password
    *
    ***************************************************************
    */
   static void initializeClass(String password)
   {
      if (Trace.isAnyoneTracing()) 
      {
         Trace.traceFunctionEntry("MPF", "Util.initializeClass");
      }
      // Overrides the default "strong" level.
      frameworkCryptoLevel = Util.cryptoLevel;

      // Get the bytes of the password.
      passwordBytes = Util.passwordBytes(password);

      // The salt is fixed.  Each element in the byte[] is set to an int
      // less than 128.
      for(int i=0; i<64; i++)
      {
         // The same salt and parameters as PSNewUtil, so the same password yields the same root
         // keys in both classes.
         salt[i] = (byte)(i % 128);
      }

      // Fixed values for the following parameters in the Util.passwordBasedKey: 
      //  algorithm = 24, output bits = 0, iterationCount = 20.
      //
      //  Configurable values:  
      //  password bytes = uses the password to make the bytes.
      //  salt bytes = uses the fixed byte array, salt, as filled by above.
      //
      pbeKey = Util.passwordBasedKey(24, 0, 20, passwordBytes, salt);

      // set the 3des encryption key
      root_3des_encrypt_key = Util.makeKey(true, pbeKey, 0, 8);

      // set the 3des decyrption key
      root_3des_decrypt_key = Util.makeKey(false, pbeKey, 0, 8);
      if (Trace.isAnyoneTracing())
      {
         Trace.traceFunctionExit("MPF", "Util.initializeClass");
      }
   }
}
