package com.ibm.etill.framework.xdm;

import java.util.Base64;

/**
 * Base64 encoding and decoding of byte arrays (RFC 2045 alphabet, no line breaks; characters outside
 * the alphabet, such as line ends, are skipped when decoding).
 */
public class Base64utils {

   /**
    * The output is the encoded ASCII bytes, padded with '=' where needed.
    */
   public static byte[] base64encode(byte[] data) {
      return Base64.getEncoder().encode(data);
   }

   public static byte[] base64decode(byte[] data) {
      // Throws IllegalArgumentException when the padding is not valid Base64.
      return Base64.getMimeDecoder().decode(data);
   }
}
