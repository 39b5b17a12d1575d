// Stand-in for the application server's password encoder (com.ibm.ws.security.util.WSEncoderDecoder):
// encode gives the "{xor}" form, the UTF-8 bytes XORed with '_' and Base64-encoded.
package com.ibm.ws.security.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class WSEncoderDecoder {
    public String encode(String clear) {
        if (clear == null) return null;
        try {
            byte[] b = clear.getBytes("UTF-8");
            for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] ^ '_');
            return "{xor}" + Base64.getEncoder().encodeToString(b);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
