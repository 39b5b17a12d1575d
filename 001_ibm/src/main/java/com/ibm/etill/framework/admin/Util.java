package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.log.ETillFrameworkException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key and cipher helpers of PSUtil and PSNewUtil, on the JDK's providers:
 * SHA-1 digests, triple DES in CBC mode, password based key derivation and random bytes.
 * A key made by makeKey is an int[]: the direction (1 encrypt, 0 decrypt) and then the key bytes.
 */
public final class Util {

    /** The crypto level of the framework: "strong" (real encryption) or "weak". */
    public static String cryptoLevel = "strong";

    private static final SecureRandom random = new SecureRandom();

    private Util() {
    }

    /**
     * SHA-1 digest of in[inOff..inOff+len) written to out at outOff (20 bytes).
     * The first argument (a digest context) is not used: each call is a whole digest.
     */
    public static void sha1(Object context, byte[] in, int inOff, int len, byte[] out, int outOff) {
        try {
            // A new digest object is made on each call, so calls share no state. out needs 20 free
            // bytes from outOff.
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(in, inOff, len);
            byte[] digest = sha.digest();
            System.arraycopy(digest, 0, out, outOff, digest.length);
        } catch (GeneralSecurityException e) {
            throw new ETillFrameworkException(e.toString());
        }
    }

    /**
     * Makes a key for one direction from len raw key bytes at off: 8 bytes (single DES,
     * run as triple DES with three equal keys) or 24 bytes (triple DES).
     */
    public static int[] makeKey(boolean encrypt, byte[] rawKey, int off, int len) {
        int[] key = new int[len + 1];
        key[0] = encrypt ? 1 : 0;
        for (int i = 0; i < len; i++) {
            // The mask keeps each stored value in 0..255, so byte -1 is kept as 255.
            key[i + 1] = rawKey[off + i] & 0xff;
        }
        return key;
    }

    /**
     * Triple DES CBC (no padding: len is a multiple of 8) of src[srcOff..srcOff+len) into dst at
     * dstOff, with the key's direction; src and dst may be the same array.
     */
    public static void tripleDesCbc(boolean encrypt, int[] key, byte[] iv,
                                byte[] src, int srcOff, int len, byte[] dst, int dstOff) {
        if ((key[0] == 1) != encrypt) {
            throw new ETillFrameworkException("Key does not match the cipher direction");
        }
        byte[] keyBytes = new byte[24];
        int keyLen = key.length - 1;
        // The key bytes repeat to fill 24. Eight bytes give three equal keys, 16 give K1 K2 K1,
        // and 24 are used as they are. An empty key makes i % 0 throw ArithmeticException.
        for (int i = 0; i < 24; i++) {
            keyBytes[i] = (byte) key[1 + (i % keyLen)];
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(keyBytes, "DESede"), new IvParameterSpec(iv, 0, 8));
            // With NoPadding, a len that is not a multiple of 8 fails here and is rethrown. The
            // result is a separate array, so dst may overlap src.
            byte[] result = cipher.doFinal(src, srcOff, len);
            System.arraycopy(result, 0, dst, dstOff, result.length);
        } catch (GeneralSecurityException e) {
            throw new ETillFrameworkException(e.toString());
        }
    }

    /**
     * The bytes of a password (UTF-8).
     */
    public static byte[] passwordBytes(String password) {
        try {
            return password.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new ETillFrameworkException(e.toString());
        }
    }

    /**
     * Password based key (PBKDF2 with HMAC SHA-1): keyBytes bytes of key (24 for triple DES),
     * or outputBits bits when that is not 0, after iterations rounds over password and salt.
     */
    public static byte[] passwordBasedKey(int keyBytes, int outputBits, int iterations, byte[] password, byte[] salt) {
        // Bits round up to whole bytes, so 100 bits give 13 bytes.
        int length = (outputBits != 0) ? (outputBits + 7) / 8 : keyBytes;
        byte[] result = new byte[length];
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // SecretKeySpec rejects an empty key array, so an empty password is given one zero
            // byte.
            mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, "HmacSHA1"));
            int hLen = mac.getMacLength();
            // Each block yields hLen bytes (20 for SHA-1). 24 bytes take blocks 1 and 2, and the
            // second is cut to 4 bytes.
            for (int block = 1, pos = 0; pos < length; block++, pos += hLen) {
                mac.update(salt);
                mac.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
                byte[] u = mac.doFinal();
                // t must be a separate array, because u is fed back into the next round.
                byte[] t = (byte[]) u.clone();
                for (int i = 1; i < iterations; i++) {
                    u = mac.doFinal(u);
                    for (int j = 0; j < t.length; j++) {
                        t[j] ^= u[j];
                    }
                }
                System.arraycopy(t, 0, result, pos, Math.min(hLen, length - pos));
            }
        } catch (GeneralSecurityException e) {
            throw new ETillFrameworkException(e.toString());
        }
        return result;
    }

    /**
     * Fills buffer[off..off+len) with random bytes.
     */
    public static void trng(byte[] buffer, int off, int len) {
        byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, buffer, off, len);
    }
}
