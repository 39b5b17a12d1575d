package com.ibm.etill.visanetcassette.protocol;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of one VisaNet record (7-bit ASCII), with helpers to build and read
 * fixed-width fields.
 */
public class VisaNetRecord implements VisaNetFormatConstants {

    /**
     * Bytes parsed from a packet are masked to 7 bits. The parity bit is only added in getBytes,
     * and never stored here.
     */
    protected byte[] data;

    public VisaNetRecord(byte[] data) {
        this.data = data;
    }

    /** Copies bytes [start, end) of a packet, leaving out any trailing ETX/ETB. */
    public VisaNetRecord(byte[] packet, int start, int end) throws VisaNetFormatException {
        if (packet == null || start < 0 || end > packet.length || start >= end)
            throw new VisaNetFormatException("Record bounds " + start + ".." + end + " are not valid");
        // Strips every trailing ETX/ETB and ignores the parity bit while doing so. A packet "AB"
        // ETX ETB gives the record "AB". If the range holds only terminators, data ends up empty.
        while (end > start && ((packet[end - 1] & 0x7f) == 0x03 || (packet[end - 1] & 0x7f) == 0x17))
            end--;
        data = new byte[end - start];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (packet[start + i] & 0x7f);
    }

    public int length() {
        return data.length;
    }

    /**
     * The record with room for framing: startBytes free bytes before it and
     * endBytes after it. With parity set, each record byte gets its even parity bit.
     */
    public byte[] getBytes(boolean parity, int startBytes, int endBytes) {
        byte[] bytes = new byte[startBytes + data.length + endBytes];
        for (int i = 0; i < data.length; i++)
            bytes[startBytes + i] = parity ? evenParity(data[i]) : data[i];
        return bytes;
    }

    public String toString() {
        return latin1(data, 0, data.length);
    }

    // ---- helpers for the record classes ----

    static byte evenParity(byte b) {
        int v = b & 0x7f;
        // Sets bit 7 when the low seven bits hold an odd number of ones. 'C' (0x43, three ones)
        // becomes 0xC3; 'A' (0x41, two ones) stays 0x41.
        return (Integer.bitCount(v) % 2 == 0) ? (byte) v : (byte) (v | 0x80);
    }

    static String latin1(byte[] b, int off, int len) {
        char[] c = new char[len];
        for (int i = 0; i < len; i++)
            c[i] = (char) (b[off + i] & 0xff);
        return new String(c);
    }

    /** Text field read from [offset, offset+length), or null when the record is shorter. */
    protected String field(int offset, int length) {
        // A field running past the end gives null, never a shorter string.
        if (offset + length > data.length)
            return null;
        return latin1(data, offset, length);
    }

    /** Variable field number n (0 = fixed part) of an FS-separated record. */
    protected String variableField(int n) {
        int start = 0, count = 0;
        // Runs one step past the end so the last field, which has no trailing separator, is still
        // found. For "TA" FS "X=1", field 0 is "TA", field 1 is "X=1" and field 2 is null.
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == FIELD_SEPARATOR) {
                if (count == n)
                    return latin1(data, start, i - start);
                count++;
                start = i + 1;
            }
        }
        return null;
    }

    static void put(ByteArrayOutputStream out, String value, int length, char pad, boolean left) {
        String v = (value == null) ? "" : value;
        // Longer values are cut on the right. With left set, padding goes after the text (alpha);
        // without it, padding goes before (numeric).
        if (v.length() > length)
            v = v.substring(0, length);
        StringBuffer sb = new StringBuffer();
        if (left) sb.append(v);
        for (int i = v.length(); i < length; i++) sb.append(pad);
        if (!left) sb.append(v);
        write(out, sb.toString());
    }

    static void alpha(ByteArrayOutputStream out, String value, int length) {
        put(out, value, length, ' ', true);
    }

    static void numeric(ByteArrayOutputStream out, long value, int length) {
        // The sign is not written: -42 with length 5 gives "00042".
        put(out, String.valueOf(Math.abs(value)), length, '0', false);
    }

    static void numeric(ByteArrayOutputStream out, String value, int length) {
        put(out, value, length, '0', false);
    }

    static void write(ByteArrayOutputStream out, String s) {
        // Characters above 0x7f lose their high bit, so the output stays 7-bit.
        for (int i = 0; i < s.length(); i++)
            out.write(s.charAt(i) & 0x7f);
    }

    static void separator(ByteArrayOutputStream out) {
        out.write(FIELD_SEPARATOR);
    }
}
