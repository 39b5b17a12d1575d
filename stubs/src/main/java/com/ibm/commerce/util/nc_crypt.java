// Stand-in for the commerce server's password cipher (com.ibm.commerce.util.nc_crypt): a
// reversible encoding (UTF-8 bytes XORed with the key, or a fixed key when none is given, then
// Base64). Only this project writes and reads the values it makes.
package com.ibm.commerce.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class nc_crypt {
    private static final String DEFAULT_KEY = "nc_crypt";

    public static String encrypt(String clear, String key) {
        if (clear == null) return null;
        try {
            return Base64.getEncoder().encodeToString(xor(clear.getBytes("UTF-8"), key));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String encrypted, String key) {
        if (encrypted == null) return null;
        try {
            return new String(xor(Base64.getDecoder().decode(encrypted), key), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] xor(byte[] data, String key) throws UnsupportedEncodingException {
        byte[] k = (key == null || key.length() == 0 ? DEFAULT_KEY : key).getBytes("UTF-8");
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ k[i % k.length]);
        return out;
    }
}
