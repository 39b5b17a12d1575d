package com.ibm.etill.framework.io;

/**
 * Wraps a packet of bytes so that it can be traced: toString gives a hex dump, 16 bytes a
 * line, with the printable characters beside it.
 */
public final class ByteArray {

    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        // The array is kept, not copied, so later changes to it show in the dump.
        this.bytes = bytes;
    }

    public String toString() {
        if (bytes == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(bytes.length).append(" bytes");
        for (int line = 0; line < bytes.length; line += 16) {
            sb.append(System.getProperty("line.separator"));
            StringBuffer text = new StringBuffer();
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    // Masks the sign off the byte. For example, byte -61 becomes 195 and prints as
                    // "c3".
                    int b = bytes[i] & 0xff;
                    sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16)).append(' ');
                    // Only 0x20 to 0x7e print as themselves; every other byte shows as '.'.
                    text.append((b >= 0x20 && b < 0x7f) ? (char) b : '.');
                } else {
                    // Pads the missing bytes of a short last line so its text column lines up with
                    // the lines above.
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text);
        }
        return sb.toString();
    }
}
